/*
 * Shows a three-column grid of wallpapers fetched as JSON pages from a remote endpoint, keeps the
 * first page in the local tbl_random table, and shows that table instead when there is no network.
 * onCreateView builds the views and calls loadWallpapers for the first page. Scrolling to the
 * bottom calls loadMoreWallpapers with lastItemNo as the offset, and swipe-to-refresh or the
 * offline snackbar's retry goes through reloadWallpapers. The list, adapter, canLoadMore,
 * lastItemNo and refreshCount are shared by the Volley listeners and delayed Handler posts.
 * Tapping a tile copies the list for the slider activity and may show an interstitial.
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

public class RandomWallpaperFragment extends Fragment {

    private ArrayList<Wallpaper> wallpapers;
    private WallpaperAdapter adapter;
    private InterstitialAd interstitialAd;
    /**
     * Offset for the next page: the "no" value of the last object read. It is written before the
     * other fields are parsed, so an object that then throws JSONException still moves the offset.
     * A reload does not reset it; the new first page overwrites it, except when that page is
     * empty, in which case the old value stays.
     */
    private String lastItemNo = "0";
    /**
     * False while a first-page or next-page request is pending, so the scroll listener cannot
     * start a second request; each success and error path sets it back to true.
     */
    private boolean canLoadMore = true;
    /**
     * Raised by each reload that clears the grid. A page asked for before it is dropped when it
     * arrives, so that it does not mix with the reloaded list.
     */
    private int refreshCount = 0;
    /**
     * Counts taps that pass the check in showInterstitialAd, cycling 1, 2, 3 and back to 1.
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
     * Turns the swipe spinner on at once but off only through a 200 ms post, so even a very fast
     * response leaves the spinner visible briefly.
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

    // load json data.
    private void loadWallpapers() {
        // Online, the first page is requested at offset 0; offline, the cached rows are shown with
        // no request.
        if (networkChecker.isNetworkConnected()) { // if connected to internet
            canLoadMore = false;
            // The table is emptied only when the first page arrives. If the request fails, the
            // cache keeps its rows until a later load succeeds.
            final int refreshAtRequest = refreshCount;
            JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, "https://api.example/wallpapers//api/api.php?action=get_random&offset=0", null, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    // A reload after this request was sent has raised refreshCount, for example
                    // from 2 to 3, so the page is dropped without touching the cache, the spinner
                    // or canLoadMore; the reload's own request sets them later.
                    if (refreshAtRequest != refreshCount) {
                        return;
                    }
                    // Only the first page rewrites the cache; loadMoreWallpapers never inserts, so
                    // the table holds just the latest first page.
                    database.clearTable("tbl_random");
                    setRefreshing(false);
                    canLoadMore = true;
                    if (response.length() > 0) {
                        // Each object is parsed on its own: one with a missing or mistyped field
                        // is logged and skipped while the rest still load, and each item is
                        // inserted into the table right after it is appended, so list and table
                        // keep the same order.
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
                                database.insertWallpaper(wallpapers.get(wallpapers.size() - 1), "tbl_random");
                                adapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // An empty array shows the no-item view; reloadWallpapers hides it again
                        // before the next online load.
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Paging is re-enabled even on failure. The isAdded check comes before
                    // getResources(), which needs the fragment attached, so no toast is shown once
                    // it is gone.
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
            // Replaces both the list field and the adapter with new ones over the cached rows, so
            // code still holding the old list or adapter no longer affects the grid.
            wallpapers = database.getWallpapers("tbl_random");
            adapter = new WallpaperAdapter(getActivity(), wallpapers);
            recyclerView.setAdapter(adapter);
        }
    }

    // show network offline.
    private void showOfflineMessage() {
        // Retry shows the spinner and goes through reloadWallpapers, which checks connectivity
        // again before loading.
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
        // The ad object is built and a first load requested here; the listener's a() override asks
        // for another load with a freshly built request.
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
        // Blocks further scroll triggers and shows the bottom progress bar until the response or
        // error handler resets both.
        canLoadMore = false;
        progressBar.setVisibility(View.VISIBLE);
        final int refreshAtRequest = refreshCount;
        // The offset comes from lastItemNo: if the last object read had "no" 40, this asks for
        // offset 40.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, "https://api.example/wallpapers//api/api.php?action=get_random&offset=" + lastItemNo, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(final JSONArray response) {
                // The response is held for 1500 ms before the list is touched, and canLoadMore
                // stays false for that whole wait.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(false);
                        progressBar.setVisibility(View.GONE);
                        canLoadMore = true;
                        // The progress bar and canLoadMore are reset before the staleness check,
                        // so a dropped page does not leave paging blocked.
                        if (refreshAtRequest != refreshCount) {
                            return;
                        }
                        // Later pages go only into the list, never into the cache; an empty array
                        // appends nothing and leaves lastItemNo unchanged.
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
                // Paging state is reset first so that scrolling can retry; the snackbar needs the
                // fragment attached, hence the isAdded check.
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

    private void setAdapterClickListener() {
        // The listener belongs to the adapter current at this call; loadOfflineWallpapers builds a
        // new adapter and so calls this again.
        adapter.setOnItemClickListener(new WallpaperAdapter.WallpaperClickListener() {
            @Override
            public void onItemClick(View view, Wallpaper wallpaper, int position) {
                Intent intent = new Intent(getActivity(), ActivityImageSlider.class);
                intent.putExtra("POSITION_ID", position);
                // The slider activity gets its images from the static SliderImageHolder.images, so
                // the whole current list is copied there before it starts, and the tapped position
                // indexes into that copy.
                SliderImageHolder.images.clear();
                SliderImageHolder.images.addAll(wallpapers);
                startActivity(intent);
                showInterstitialAd();
            }
        });
    }

    // 刷新壁纸数据
    private void reloadWallpapers() {
        // Raised before the connectivity check, so a pending page from before the reload is
        // dropped on both the online and the offline path.
        refreshCount++;
        if (networkChecker.isNetworkConnected()) {
            emptyView.setVisibility(View.GONE);
            // The grid is emptied and redrawn at once; the first page is requested only after 1000
            // ms.
            wallpapers.clear();
            adapter.notifyDataSetChanged();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadWallpapers();
                }
            }, 1000);
        } else {
            loadOfflineWallpapers();
        }
    }

    // show the wallpapers cached in the database.
    private void loadOfflineWallpapers() {
        // Empties the grid now, and after 1000 ms swaps in a new list and adapter read from
        // tbl_random, then attaches the click listener again because it was set on the old
        // adapter.
        wallpapers.clear();
        adapter.notifyDataSetChanged();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setRefreshing(false);
                wallpapers = database.getWallpapers("tbl_random");
                adapter = new WallpaperAdapter(getActivity(), wallpapers);
                recyclerView.setAdapter(adapter);
                setAdapterClickListener();
            }
        }, 1000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: database and networkChecker must exist before loadWallpapers runs, and
        // the adapter is attached first because the offline branch of loadWallpapers replaces it.
        rootView = inflater.inflate(R.layout.fragment_wallpaper, container, false);
        parentLayout = rootView.findViewById(R.id.lyt_parent);
        emptyView = rootView.findViewById(R.id.lyt_no_item);
        setHasOptionsMenu(true);
        initInterstitialAd(); // load interstitial ad
        database = new WallpaperDatabase(getActivity());
        networkChecker = new NetworkChecker(getActivity());

        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue, R.color.red);
        setRefreshing(true); // show swipe loading

        progressBar = rootView.findViewById(R.id.progressBar);

        wallpapers = new ArrayList<>();
        adapter = new WallpaperAdapter(getActivity(), wallpapers);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recyclerView.setHasFixedSize(true);

        GridSpacingDecoration itemDecoration = new GridSpacingDecoration(getActivity(), R.dimen.grid_space_wallpaper);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);

        // Runs while the spinner shown above is still on; every branch turns it off.
        loadWallpapers();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically treats any positive argument as downward, so lastviewitem is
                // 1 only when the list cannot scroll further down.
                int lastviewitem = recyclerView.canScrollVertically(130) ? 0 : 1;
                if (dy > 0) {
                    if (lastviewitem == 1 && canLoadMore) {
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

        // Runs after loadWallpapers, so if its offline branch already replaced the adapter, the
        // listener lands on the replacement.
        setAdapterClickListener();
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
        // Returns false for every item, search included, so normal menu processing continues.
        return false;
    }

    private void showInterstitialAd() {
        // Acts only when the ad exists and b() returns true; then every third such tap calls c().
        // Trace: count 1 becomes 2, 2 becomes 3, and at 3 c() runs and the count goes back to 1.
        if (interstitialAd != null && interstitialAd.b()) {
            if (adShowCount == 3) {
                interstitialAd.c();
                adShowCount = 1;
            } else {
                adShowCount = adShowCount + 1;
            }
        }
    }

}
