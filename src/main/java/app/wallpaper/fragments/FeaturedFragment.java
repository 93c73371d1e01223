/*
 * Lists featured wallpapers in a three-column grid, fetched page by page as JSON arrays through
 * the app's Volley queue. Page one is also copied into the tbl_featured table, and that table
 * fills the grid when no network is reported. onCreateView builds the views and calls
 * loadFeatured. After that, scrolling to the bottom calls loadMore, a swipe or the offline
 * snackbar's retry calls refresh, and a tap hands the list to the slider screen. The callbacks
 * share three fields: canLoadMore blocks a second scroll-triggered request while one is pending,
 * nextOffset carries the last item's "no" value into the next request, and refreshCount marks
 * replies made stale by a refresh.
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

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.snackbar.Snackbar;
import com.qq.wallpaper.R;
import com.qq.wallpaper.activities.ActivityImageSlider;
import com.qq.wallpaper.activities.ActivitySearch;
import com.qq.wallpaper.activities.MyApplication;
import com.qq.wallpaper.utilities.GridSpacingDecoration;
import com.qq.wallpaper.utilities.NetworkChecker;
import com.qq.wallpaper.utilities.SliderImageHolder;
import com.qq.wallpaper.utilities.WallpaperDatabase;
import com.qq.wallpaper.utilities.AdRequestFactory;

import app.wallpaper.ui.adapters.WallpaperAdapter;
import app.wallpaper.ui.models.Wallpaper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedFragment extends Fragment {

    View rootView;
    RelativeLayout parentLayout;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh = null;
    ProgressBar progressBar;

    /**
     * Made visible only when page one comes back as an empty array. refresh hides it again before
     * reloading.
     */
    View noItemLayout;
    WallpaperDatabase wallpaperDb;
    NetworkChecker connectionChecker;

    private WallpaperAdapter adapter;
    private ArrayList<Wallpaper> wallpapers;

    /**
     * Offset for the next loadMore request. It starts at "0" and every parsed item overwrites it
     * with its "no" field, so after a page it holds the last item's value. refresh does not reset
     * it, but page one of the reload overwrites it.
     */
    private String nextOffset = "0";
    /**
     * Gates the scroll listener: false from the start of a page request until its outcome is
     * handled. It is set back to true by the page-one error listener, by a page-one response that
     * is still current, and by both loadMore listeners.
     */
    private boolean canLoadMore = true;
    /**
     * Raised by each refresh that clears the grid. A page asked for before it is dropped when it
     * arrives, so that it does not mix with the reloaded list.
     */
    private int refreshCount = 0;

    private InterstitialAd interstitialAd;
    /**
     * Cycles 1, 2, 3, then back to 1. maybeShowInterstitial changes it only when its check on
     * interstitialAd passes, so clicks made before that are not counted.
     */
    int adCounter = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_wallpaper, container, false);

        parentLayout = rootView.findViewById(R.id.lyt_parent);
        noItemLayout = rootView.findViewById(R.id.lyt_no_item);

        setHasOptionsMenu(true);
        initInterstitialAd();

        wallpaperDb = new WallpaperDatabase(getContext());
        connectionChecker = new NetworkChecker(getContext());

        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.orange,
                R.color.green,
                R.color.blue,
                R.color.red);
        // The spinner stays on until page one is handled. The response or error listener, or the
        // offline branch of loadFeatured, turns it off.
        setRefreshing(true);

        progressBar = rootView.findViewById(R.id.progressBar);
        // wallpapers and adapter are replaced together only in the offline branch of loadFeatured.
        // Elsewhere the list is added to or cleared in place, followed by notifyDataSetChanged.
        wallpapers = new ArrayList<>();
        adapter = new WallpaperAdapter(getContext(), wallpapers);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setHasFixedSize(true);

        GridSpacingDecoration gridSpacing = new GridSpacingDecoration(getContext(),
                R.dimen.grid_space_wallpaper);
        recyclerView.addItemDecoration(gridSpacing);
        recyclerView.setAdapter(adapter);

        loadFeatured();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy > 0 means a downward scroll. canScrollVertically with a positive direction
                // returns false once the grid cannot move further down, so a page is requested
                // only at the bottom and only while canLoadMore is true. loadMore sets it false at
                // once, so more scroll events at the bottom do nothing until that page is handled.
                if (dy > 0) {
                    if (!recyclerView.canScrollVertically(130) && canLoadMore) {
                        loadMore();
                    }
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        adapter.setWallpaperClickListener(new WallpaperAdapter.WallpaperClickListener() {
            @Override
            public void onItemClick(View view, Wallpaper obj, int position) {
                // SliderImageHolder.images is a static list, so it is cleared and refilled with
                // the grid's current items before launch. POSITION_ID is the tapped index and
                // points at the same item in that copy, e.g. index 5 of 40 in both.
                Intent intent = new Intent(getContext(), ActivityImageSlider.class);
                intent.putExtra("POSITION_ID", position);
                SliderImageHolder.images.clear();
                SliderImageHolder.images.addAll(wallpapers);
                startActivity(intent);
                // Runs after the slider is launched. adCounter explains how taps are counted.
                maybeShowInterstitial();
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
        // Only the search item opens a screen. Every item, search included, returns false, which
        // reports the selection as not consumed.
        if (item.getItemId() == R.id.search) {
            startActivity(new Intent(getContext(), ActivitySearch.class));
        }
        return false;
    }

    /**
     * Turns the spinner on at once but turns it off only after 200 ms, posted to a Handler on the
     * calling thread's looper. A fast reply therefore still shows the spinner briefly.
     */
    private void setRefreshing(final boolean refreshing) {
        if (refreshing) {
            swipeRefresh.setRefreshing(true);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            }, 200);
        }
    }

    /**
     * Loads page one. With a network it requests offset 0 and, on success, rebuilds both the grid
     * and the tbl_featured cache from the reply. Without one it fills the grid from the cached
     * rows and sends no request.
     */
    private void loadFeatured() {
        if (connectionChecker.isNetworkAvailable()) {
            // Blocks scroll paging until page one has set nextOffset.
            canLoadMore = false;
            // The table is emptied only when page one arrives. If the request fails, tbl_featured
            // keeps its rows until a later success.
            final int refreshAtRequest = refreshCount;
            // refreshAtRequest records refreshCount now. If refresh runs before the reply, raising
            // the count from 0 to 1, the reply sees 0 != 1 and returns without touching the list
            // or the table.
            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                    "https://wallpapers.example/wallpapers//api/api.php?action=get_featured&offset=0", null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            if (refreshAtRequest != refreshCount) {
                                return;
                            }
                            // Runs before the empty check, so an empty page one also leaves
                            // tbl_featured empty.
                            wallpaperDb.deleteAll("tbl_featured");
                            setRefreshing(false);
                            canLoadMore = true;
                            // An empty page leaves the list empty and shows the no-item view.
                            // canLoadMore is already true, so a bottom scroll still calls loadMore
                            // with the current nextOffset.
                            if (response.length() <= 0) {
                                noItemLayout.setVisibility(View.VISIBLE);
                                return;
                            }
                            // Each item is parsed inside its own try, so a JSONException skips
                            // only that item. Items before it stay in both the list and the table.
                            for (int i = 0; i < response.length(); i++) {
                                try {
                                    JSONObject object = response.getJSONObject(i);

                                    // Read before the other fields, so an item that fails later in
                                    // parsing has already moved the offset. If the last item read
                                    // has a "no" of "20", the next loadMore asks for offset 20.
                                    nextOffset = object.getString("no");
                                    String imageId = object.getString("image_id");
                                    String imageUpload = object.getString("image_upload");
                                    String imageUrl = object.getString("image_url");
                                    String type = object.getString("type");
                                    int viewCount = object.getInt("view_count");
                                    int downloadCount = object.getInt("download_count");
                                    String isFeatured = object.getString("featured");
                                    String tags = object.getString("tags");
                                    String categoryId = object.getString("category_id");
                                    String categoryName = object.getString("category_name");

                                    // The last item is the one just added. The list is
                                    // empty when page one arrives. It is new in onCreateView and
                                    // cleared by refresh.
                                    wallpapers.add(new Wallpaper(imageId, imageUpload,
                                            imageUrl, type, viewCount, downloadCount,
                                            isFeatured, tags, categoryId, categoryName));

                                    // Cache the first page for offline use
                                    wallpaperDb.insertWallpaper(wallpapers.get(wallpapers.size() - 1), "tbl_featured");

                                    // Called once per item, so a page of n items rebinds the whole
                                    // grid n times.
                                    adapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // canLoadMore and the spinner are reset before the isAdded check, so
                            // they recover even if the fragment has been detached. getResources,
                            // needed for the Toast, throws on a detached fragment.
                            canLoadMore = true;
                            setRefreshing(false);
                            if (!isAdded()) {
                                return;
                            }
                            Toast.makeText(getContext(), getResources().getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
                        }
                    });
            MyApplication.getInstance().addToRequestQueue(jsonArrayRequest);
        } else {
            setRefreshing(false);
            // Offline, both the list field and the adapter are replaced with ones built from
            // tbl_featured rows. nextOffset is left as it was, so a later loadMore continues from
            // that value.
            wallpapers = wallpaperDb.getWallpapers("tbl_featured");
            adapter = new WallpaperAdapter(getContext(), wallpapers);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * The retry action turns the spinner on and calls refresh. If the network is still missing,
     * refresh turns the spinner off and shows this snackbar again.
     */
    private void showOfflineSnackbar() {
        Snackbar snackbar = Snackbar.make(parentLayout, getResources().getString(R.string.msg_offline), Snackbar.LENGTH_LONG);
        snackbar.setAction(getResources().getString(R.string.option_retry), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRefreshing(true);
                refresh();
            }
        });
        snackbar.show();
    }

    /**
     * Creates the interstitial, sets its unit id from resources and starts a load. The listener's
     * a() override starts another load with a new request from AdRequestFactory.
     */
    private void initInterstitialAd() {
        interstitialAd = new InterstitialAd(getContext());
        interstitialAd.setAdUnitId(getResources().getString(R.string.admob_interstitial_unit_id));
        interstitialAd.loadAd(AdRequestFactory.buildAdRequest(getContext()));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void a() {
                interstitialAd.loadAd(AdRequestFactory.buildAdRequest(getContext()));
            }
        });
    }

    /**
     * Requests the page at nextOffset and appends it to the grid. Unlike page one, these items are
     * not written to tbl_featured, so the cache holds only page one.
     */
    private void loadMore() {
        canLoadMore = false;
        progressBar.setVisibility(View.VISIBLE);
        final int refreshAtRequest = refreshCount;
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                "https://wallpapers.example/wallpapers//api/api.php?action=get_featured&offset=" + nextOffset, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {
                        // The reply is handled 1500 ms later, which keeps the progress bar
                        // visible. canLoadMore stays false during the wait, so scrolling cannot
                        // request the same offset twice.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Loading state is reset before the stale check, so a page dropped
                                // after a refresh still frees the scroll listener.
                                setRefreshing(false);
                                progressBar.setVisibility(View.GONE);
                                canLoadMore = true;
                                if (refreshAtRequest != refreshCount) {
                                    return;
                                }
                                // An empty page changes nothing. nextOffset stays the same, so the
                                // next bottom scroll asks for that offset again.
                                if (response.length() <= 0) {
                                    return;
                                }
                                for (int i = 0; i < response.length(); i++) {
                                    try {
                                        JSONObject object = response.getJSONObject(i);

                                        nextOffset = object.getString("no");
                                        String imageId = object.getString("image_id");
                                        String imageUpload = object.getString("image_upload");
                                        String imageUrl = object.getString("image_url");
                                        String type = object.getString("type");
                                        int viewCount = object.getInt("view_count");
                                        int downloadCount = object.getInt("download_count");
                                        String isFeatured = object.getString("featured");
                                        String tags = object.getString("tags");
                                        String categoryId = object.getString("category_id");
                                        String categoryName = object.getString("category_name");

                                        wallpapers.add(new Wallpaper(imageId, imageUpload,
                                                imageUrl, type, viewCount, downloadCount,
                                                isFeatured, tags, categoryId, categoryName));
                                        adapter.notifyDataSetChanged();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, 1500);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Follows the same order as the page-one error path: state is reset first,
                        // then isAdded is checked, because the snackbar reads resources.
                        progressBar.setVisibility(View.GONE);
                        setRefreshing(false);
                        canLoadMore = true;
                        if (!isAdded()) {
                            return;
                        }
                        showOfflineSnackbar();
                    }
                });
        MyApplication.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Online, it hides the no-item view, clears the list in place, raises refreshCount and calls
     * loadFeatured after 1000 ms. Offline, it stops the spinner and shows the retry snackbar, and
     * the current items stay.
     */
    private void refresh() {
        if (connectionChecker.isNetworkAvailable()) {
            noItemLayout.setVisibility(View.GONE);
            wallpapers.clear();
            adapter.notifyDataSetChanged();
            // Raised after the clear, so any page requested earlier fails its refreshAtRequest
            // check and is dropped. This includes a loadMore reply still waiting out its 1500 ms
            // delay.
            refreshCount++;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadFeatured();
                }
            }, 1000);
        } else {
            setRefreshing(false);
            showOfflineSnackbar();
        }
    }

    // Shows the loaded interstitial on every third wallpaper click
    private void maybeShowInterstitial() {
        // adCounter moves only when this check passes. Starting from 1, two passing clicks raise
        // it to 2 and then 3. The third finds 3, calls c() and resets it to 1.
        if (interstitialAd != null && interstitialAd.b()) {
            if (adCounter == 3) {
                interstitialAd.c();
                adCounter = 1;
            } else {
                adCounter += 1;
            }
        }
    }
}
