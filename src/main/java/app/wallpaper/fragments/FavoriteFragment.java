/*
 * Lists the saved favorite wallpapers and opens the tapped one in the image slider. onCreateView,
 * setUserVisibleHint and onResume each rebuild the list, the adapter and the click listener
 * together from the database, because the listener belongs to each adapter instance. The host must
 * be MainActivity, which gets the toolbar during view creation and initialises it once the
 * activity is created.
 */
package app.wallpaper.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qq.wallpaper.R;
import com.qq.wallpaper.activities.ActivityImageSlider;
import com.qq.wallpaper.activities.MainActivity;
import com.qq.wallpaper.utilities.GridSpacingDecoration;
import com.qq.wallpaper.utilities.SliderImageHolder;
import com.qq.wallpaper.utilities.WallpaperDatabase;
import app.wallpaper.ui.adapters.WallpaperAdapter;
import app.wallpaper.ui.models.Wallpaper;

import java.util.ArrayList;

/**
 * Three-column grid of wallpapers read from the local tbl_favorite table. The list is reloaded
 * when the fragment becomes visible and in onResume().
 */
public class FavoriteFragment extends Fragment {

    WallpaperAdapter adapter;
    WallpaperDatabase dbHelper;
    ArrayList<Wallpaper> favorites;
    RecyclerView recyclerView;
    LinearLayout noFavoriteLayout;
    GridLayoutManager layoutManager;
    private Toolbar toolbar;
    private MainActivity mainActivity;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorite, container, false);
        dbHelper = new WallpaperDatabase(getActivity());
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        noFavoriteLayout = (LinearLayout) rootView.findViewById(R.id.lyt_no_favorite);

        layoutManager = new GridLayoutManager(getActivity(), 3);
        favorites = dbHelper.getAllWallpapers("tbl_favorite");

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        GridSpacingDecoration itemDecoration = new GridSpacingDecoration(getActivity(), R.dimen.grid_space_wallpaper);
        recyclerView.addItemDecoration(itemDecoration);
        adapter = new WallpaperAdapter(getActivity(), favorites);
        recyclerView.setAdapter(adapter);

        setItemClickListener();

        // INVISIBLE hides the empty-state layout but keeps its space in the layout. It is shown
        // only when the table returned no rows.
        noFavoriteLayout.setVisibility(favorites.size() == 0 ? View.VISIBLE : View.INVISIBLE);
        setupToolbar();
        return rootView;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // The cast throws ClassCastException unless the host is MainActivity. The reference is set
        // here, before onCreateView, so setupToolbar can use it.
        mainActivity = (MainActivity) ctx;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mainActivity.initToolbar(toolbar);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The null check skips calls that arrive before onCreateView, while dbHelper and
        // recyclerView are still unset; favorites is first assigned there.
        if (isVisibleToUser && (favorites != null)) {
            favorites = dbHelper.getAllWallpapers("tbl_favorite");
            adapter = new WallpaperAdapter(getActivity(), favorites);
            recyclerView.setAdapter(adapter);
            // A new adapter carries no listener, so clicks are wired again after each swap.
            setItemClickListener();
            noFavoriteLayout.setVisibility(favorites.size() == 0 ? View.VISIBLE : View.INVISIBLE);
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void setupToolbar() {
        toolbar.setTitle(getString(R.string.drawer_favorite));
        mainActivity.setToolbar(toolbar);
    }
    @Override
    public void onResume() {
        if (favorites != null) {
            // The reload runs only when the current adapter already has rows; if the shown list is
            // empty, onResume leaves the screen as it is.
            if (adapter.getItemCount() > 0) {
                favorites = dbHelper.getAllWallpapers("tbl_favorite");
                adapter = new WallpaperAdapter(getActivity(), favorites);
                recyclerView.setAdapter(adapter);
                setItemClickListener();
                noFavoriteLayout.setVisibility(favorites.size() == 0 ? View.VISIBLE : View.INVISIBLE);
            }
        }
        super.onResume();
    }

    public void setItemClickListener() {
        adapter.setOnItemClickListener(new WallpaperAdapter.WallpaperClickListener() {
            @Override
            public void onItemClick(View view, Wallpaper wallpaper, int pos) {
                Intent intent = new Intent(getActivity(), ActivityImageSlider.class);
                intent.putExtra("POSITION_ID", pos);
                // SliderImageHolder.images is a shared static list read by the slider. Clearing it
                // first keeps out the images of a previous screen. POSITION_ID indexes into this
                // same list, since both the adapter and the list come from favorites.
                SliderImageHolder.images.clear();
                SliderImageHolder.images.addAll(favorites);
                startActivity(intent);
            }
        });
    }
}
