/*
 * Shows a three-column grid of recent wallpapers loaded page by page from a remote JSON endpoint,
 * writing the first page into the local tbl_recent table and reading that table when offline.
 * onCreateView sets up the views and calls loadWallpapers; scrolling to the bottom calls
 * loadMoreWallpapers with lastItemNo as offset, and swipe-to-refresh or the snackbar retry goes
 * through reloadWallpapers. The list, adapter, canLoadMore, lastItemNo and refreshCount are shared
 * between the Volley callbacks and delayed Handler posts. A tap copies the list for the slider
 * activity and may show an interstitial.
 */
package app.wallpaper.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import app.wallpaper.ui.adapters.WallpaperAdapter;
import app.wallpaper.ui.models.Wallpaper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.snackbar.Snackbar;
import com.qq.wallpaper.R;
import com.qq.wallpaper.activities.ActivityImageSlider;
import com.qq.wallpaper.activities.ActivitySearch;
import com.qq.wallpaper.activities.MyApplication;
import com.qq.wallpaper.utilities.AdRequestFactory;
import com.qq.wallpaper.utilities.GridSpacingDecoration;
import com.qq.wallpaper.utilities.NetworkChecker;
import com.qq.wallpaper.utilities.SliderImageHolder;
import com.qq.wallpaper.utilities.WallpaperDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentWallpaperFragment extends Fragment {

    private ArrayList<Wallpaper> wallpapers;
    private WallpaperAdapter adapter;
    private InterstitialAd interstitialAd;
    /**
     * Offset sent with the next page: the "no" of the last object read, set before the rest of
     * that object is parsed. An empty first page leaves the previous value in place.
     */
    private String lastItemNo = "0";
    /**
     * Guards against overlapping requests: set false when a request starts and true again in every
     * response and error path.
     */
    private boolean canLoadMore = true;
    /**
     * Raised by each reload that clears the grid. A page asked for before it is dropped when it
     * arrives, so that it does not mix with the reloaded list.
     */
    private int refreshCount = 0;
    /**
     * Counter used by showInterstitialAd; runs 1, 2, 3 and then back to 1.
     */
    int adShowCount = 1;

    View rootView, emptyView;
    NetworkChecker networkChecker;
    WallpaperDatabase database;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    SwipeRefreshLayout swipeRefreshLayout = null;
    RelativeLayout parentLayout;

    /**
     * Showing the spinner is immediate; hiding it is posted 200 ms later.
     */
    private void setRefreshing(final boolean b) {
        if (b) {
            swipeRefreshLayout.setRefreshing(true);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }, 200);
        }
    }

    // load wallpapers from APIs.
    private void loadWallpapers() {
        // Online fetches offset 0; offline reads tbl_recent through getRecentWallpapers, with no
        // request.
        if (networkChecker.isNetworkConnected()) { // if connected to internet
            canLoadMore = false;
            // Cleared only when the first page arrives. On failure the cache keeps its rows until a
            // later load succeeds.
            final int refreshAtRequest = refreshCount;
            JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, "https://api.example/wallpapers//api/api.php?action=get_recent&offset=0", null, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    // If reloadWallpapers ran after this request was sent, for example raising
                    // refreshCount from 0 to 1, the response is ignored and the cache and spinner
                    // are left alone.
                    if (refreshAtRequest != refreshCount) {
                        return;
                    }
                    // The table is rewritten only from a first page; later pages from
                    // loadMoreWallpapers are never stored, so offline display shows one page at
                    // most.
                    database.clearTable("tbl_recent");
                    setRefreshing(false);
                    canLoadMore = true;
                    if (response.length() > 0) {
                        // A JSONException skips only that object; each parsed item is added to the
                        // list and inserted into the table in the same order.
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);
                                lastItemNo = jsonObject.getString("no");
                                String image_id = jsonObject.getString("image_id");
                                String image_upload = jsonObject.getString("image_upload");
                                String image_url = jsonObject.getString("image_url");
                                String type = jsonObject.getString("type");
                                int view_count = jsonObject.getInt("view_count");
                                int download_count = jsonObject.getInt("download_count");
                                String featured = jsonObject.getString("featured");
                                String tags = jsonObject.getString("tags");
                                String cid = jsonObject.getString("category_id");
                                String category_name = jsonObject.getString("category_name");
                                wallpapers.add(new Wallpaper(image_id, image_upload, image_url, type, view_count, download_count, featured, tags, cid, category_name));
                                database.insertWallpaper(wallpapers.get(wallpapers.size() - 1), "tbl_recent");
                                adapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Shows the no-item view for an empty first page; reloadWallpapers hides
                        // it before loading again.
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Paging and the spinner are reset before the isAdded check, since
                    // getResources() needs an attached fragment and the toast is skipped without
                    // one.
                    canLoadMore = true;
                    setRefreshing(false);
                    if (!isAdded()) {
                        return;
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
                }
            });
            MyApplication.getInstance().addToRequestQueue(request);
        } else {
            setRefreshing(false);
            // Both the list field and the adapter are replaced here, so the grid shows a new
            // adapter over the cached rows.
            wallpapers = database.getRecentWallpapers("tbl_recent");
            adapter = new WallpaperAdapter(getActivity(), wallpapers);
            recyclerView.setAdapter(adapter);
        }
    }

    private void showOfflineMessage() {
        // The retry action turns the spinner on and calls reloadWallpapers, which repeats the
        // connectivity check.
        Snackbar snackbar = Snackbar.make(parentLayout, getResources().getString(R.string.msg_offline), Snackbar.LENGTH_LONG);
        snackbar.setAction(getResources().getString(R.string.option_retry), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRefreshing(true);
                reloadWallpapers();
            }
        });
        snackbar.show();
    }

    private void initInterstitialAd() {
        // Builds the ad, requests its first load, and through the a() override requests a new load
        // each time that callback fires.
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_unit_id));
        interstitialAd.loadAd(AdRequestFactory.buildAdRequest(getActivity()));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void a() {
                interstitialAd.loadAd(AdRequestFactory.buildAdRequest(getActivity()));
            }
        });
    }

    private void loadMoreWallpapers() {
        // Prevents the scroll listener from queuing another page and shows the bottom progress
        // bar.
        canLoadMore = false;
        progressBar.setVisibility(View.VISIBLE);
        final int refreshAtRequest = refreshCount;
        // With lastItemNo at 40, for example, this asks for the page at offset 40.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, "https://api.example/wallpapers//api/api.php?action=get_recent&offset=" + lastItemNo, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(final JSONArray response) {
                // Results are applied only after a 1500 ms delay; canLoadMore stays false until
                // then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(false);
                        progressBar.setVisibility(View.GONE);
                        canLoadMore = true;
                        // Paging is re-enabled before this check, so a page dropped because of a
                        // reload does not block further loading.
                        if (refreshAtRequest != refreshCount) {
                            return;
                        }
                        // Next-page items are appended to the list only; an empty array changes
                        // nothing, including lastItemNo.
                        if (response.length() > 0) {
                            for (int i = 0; i < response.length(); i++) {
                                try {
                                    JSONObject jsonObject = response.getJSONObject(i);
                                    lastItemNo = jsonObject.getString("no");
                                    String image_id = jsonObject.getString("image_id");
                                    String image_upload = jsonObject.getString("image_upload");
                                    String image_url = jsonObject.getString("image_url");
                                    String type = jsonObject.getString("type");
                                    int view_count = jsonObject.getInt("view_count");
                                    int download_count = jsonObject.getInt("download_count");
                                    String featured = jsonObject.getString("featured");
                                    String tags = jsonObject.getString("tags");
                                    String cid = jsonObject.getString("category_id");
                                    String category_name = jsonObject.getString("category_name");
                                    wallpapers.add(new Wallpaper(image_id, image_upload, image_url, type, view_count, download_count, featured, tags, cid, category_name));
                                    adapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }, 1500);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Resets the progress bar and paging first; the snackbar needs the fragment
                // attached.
                progressBar.setVisibility(View.GONE);
                setRefreshing(false);
                canLoadMore = true;
                if (!isAdded()) {
                    return;
                }
                showOfflineMessage();
            }
        });
        MyApplication.getInstance().addToRequestQueue(request);
    }

    private void reloadWallpapers() {
        // Online, the grid is cleared and the first page requested after 1000 ms; offline, the
        // current grid stays and the snackbar offers a retry.
        if (networkChecker.isNetworkConnected()) {
            emptyView.setVisibility(View.GONE);
            wallpapers.clear();
            adapter.notifyDataSetChanged();
            // Raised only on the online path and after the list is cleared, so a pending page that
            // arrives later is ignored instead of being appended to the reloaded list.
            refreshCount++;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadWallpapers();
                }
            }, 1000);
        } else {
            setRefreshing(false);
            showOfflineMessage();
        }
    }

    private void showInterstitialAd() {
        // Runs only when the ad exists and b() returns true; every third such tap calls c().
        // Trace: 1 to 2, 2 to 3, and at 3 c() runs and the count resets to 1.
        if (interstitialAd != null && interstitialAd.b()) {
            if (adShowCount == 3) {
                interstitialAd.c();
                adShowCount = 1;
            } else {
                adShowCount = adShowCount + 1;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Database and networkChecker are created before loadWallpapers needs them, and an adapter
        // is attached first since the offline branch replaces it.
        rootView = inflater.inflate(R.layout.fragment_wallpaper, container, false);
        parentLayout = rootView.findViewById(R.id.lyt_parent);
        emptyView = rootView.findViewById(R.id.lyt_no_item);
        setHasOptionsMenu(true);
        initInterstitialAd();
        database = new WallpaperDatabase(getActivity());
        networkChecker = new NetworkChecker(getActivity());

        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue, R.color.red);
        setRefreshing(true);

        progressBar = rootView.findViewById(R.id.progressBar);

        wallpapers = new ArrayList<>();
        adapter = new WallpaperAdapter(getActivity(), wallpapers);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.setHasFixedSize(true);

        GridSpacingDecoration itemDecoration = new GridSpacingDecoration(getActivity(), R.dimen.grid_space_wallpaper);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);

        // Starts the first load with the spinner already on; both outcomes hide it.
        loadWallpapers();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Any positive argument to canScrollVertically asks about scrolling down, so
                // lastViewItem is 1 only at the bottom of the list.
                int lastViewItem = recyclerView.canScrollVertically(130) ? 0 : 1;
                if (dy > 0) {
                    if (lastViewItem == 1 && canLoadMore) {
                        loadMoreWallpapers();
                    }
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadWallpapers();
            }
        });

        // Set after loadWallpapers, so an adapter replaced by its offline branch still gets the
        // listener.
        adapter.setOnItemClickListener(new WallpaperAdapter.WallpaperClickListener() {
            @Override
            public void onItemClick(View view, Wallpaper wallpaper, int position) {
                Intent intent = new Intent(getActivity(), ActivityImageSlider.class);
                intent.putExtra("POSITION_ID", position);
                // The slider reads the static SliderImageHolder.images, so the current list is
                // copied there and the position indexes that copy.
                SliderImageHolder.images.clear();
                SliderImageHolder.images.addAll(wallpapers);
                startActivity(intent);
                showInterstitialAd();
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search_wallpaper, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.search) {
            startActivity(new Intent(getActivity(), ActivitySearch.class));
        }
        // Returns false for all items, search included, leaving normal menu processing to
        // continue.
        return false;
    }

}
