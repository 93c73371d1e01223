/*
 * Shows categories in a RecyclerView and narrows them by name through an android.widget.Filter.
 * The full list stays in categories, while shown is the list the rows read. The filter builds a
 * new list from categories, and publishResults swaps it into shown and redraws. Binding loads each
 * image through MyApplication's shared loader. It also wires a click that passes the category and
 * its adapter position at click time to the listener, if one is set.
 */
package app.wallpaper.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.qq.wallpaper.R;
import com.qq.wallpaper.activities.MyApplication;
import app.wallpaper.ui.models.Category;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of categories with their image, name and wallpaper count. The filter shows the categories
 * whose name holds the typed text; an empty text shows them all.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> implements Filterable {

    /**
     * Receives the clicked row's view, its category and the adapter position read when the click
     * happens.
     */
    public interface OnCategoryClickListener {
        void onItemClick(View view, Category category, int position);
    }

    private final Context context;
    private final ArrayList<Category> categories;
    /**
     * Starts as the very same list object as categories, so changes the caller makes to that list
     * show here until a filter result replaces it.
     */
    private List<Category> shown;
    private OnCategoryClickListener clickListener;

    public CategoryAdapter(Context context, ArrayList<Category> categories) {
        this.context = context;
        this.categories = categories;
        this.shown = categories;
    }

    public void setOnItemClickListener(OnCategoryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_category, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Category category = shown.get(position);
        MyApplication app = MyApplication.getInstance();
        // The stored file name becomes a full address under the server's upload path, and the
        // shared loader with its memory cache fetches it.
        holder.image.setImageUrl(app.getUploadUrl(category.getCategoryImage()), app.getImageLoader());
        holder.name.setText(category.getCategoryName());
        // The count is a String, so setText shows it as text; an int here would be read as a
        // resource id.
        holder.count.setText(category.getTotalWallpaper());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // The position is read at click time, not at bind time, so it follows any
                    // moves made since this row was bound.
                    clickListener.onItemClick(view, category, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence text) {
                // Lower-casing both sides with Locale.ROOT makes the match case-insensitive and
                // independent of the device language; e.g. the query "Nat" matches "Nature".
                String query = text.toString().toLowerCase(Locale.ROOT);
                List<Category> matches = new ArrayList<>();
                for (Category category : categories) {
                    if (category.getCategoryName().toLowerCase(Locale.ROOT).contains(query)) {
                        matches.add(category);
                    }
                }
                FilterResults results = new FilterResults();
                // An empty query hands back categories itself rather than the matches copy, so the
                // rows share the full list again; contains("") would match every entry anyway.
                results.values = query.isEmpty() ? categories : matches;
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence text, FilterResults results) {
                // Filter runs performFiltering off the main thread and this method on the main
                // thread, so shown is only replaced on the thread where the adapter reads it.
                shown = (List<Category>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final NetworkImageView image;
        final TextView name, count;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            name = itemView.findViewById(R.id.name);
            count = itemView.findViewById(R.id.count);
        }
    }
}
