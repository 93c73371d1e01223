/*
 * Binds a list of wallpapers to thumbnail cells, each loading its image by file name from the
 * server's upload path through the app-wide loader. The adapter keeps the list it was given
 * without copying it, so the owning screen fills or clears that list and then calls
 * notifyDataSetChanged. A click on a cell hands the wallpaper and its current position to the
 * listener set through either setter.
 */
package app.wallpaper.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.qq.wallpaper.R;
import com.qq.wallpaper.activities.MyApplication;
import app.wallpaper.ui.models.Wallpaper;

import java.util.ArrayList;

/**
 * Grid cells of wallpaper thumbnails, loaded from the server. The list is the caller's own, so
 * its changes show after notifyDataSetChanged.
 */
public class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.ViewHolder> {

    public interface WallpaperClickListener {
        void onItemClick(View view, Wallpaper wallpaper, int position);
    }

    private final Context context;
    private final ArrayList<Wallpaper> wallpapers;
    private WallpaperClickListener clickListener;

    public WallpaperAdapter(Context context, ArrayList<Wallpaper> wallpapers) {
        this.context = context;
        this.wallpapers = wallpapers;
    }

    public void setOnItemClickListener(WallpaperClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Same effect as setOnItemClickListener; both set the one listener field, so the later call
     * wins.
     */
    public void setWallpaperClickListener(WallpaperClickListener clickListener) {
        setOnItemClickListener(clickListener);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_wallpaper, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Wallpaper wallpaper = wallpapers.get(position);
        MyApplication app = MyApplication.getInstance();
        holder.image.setImageUrl(app.getUploadUrl(wallpaper.getImageUpload()), app.getImageLoader());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // A click does nothing until a listener is set; the position is taken at click
                    // time, and callers use it as an index into the same list they gave this
                    // adapter.
                    clickListener.onItemClick(view, wallpaper, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the caller's list live, so the count changes as soon as the caller edits it,
        // though the grid only redraws after the caller notifies.
        return wallpapers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final NetworkImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
        }
    }
}
