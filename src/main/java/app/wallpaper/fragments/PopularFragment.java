/*
 * Lists popular wallpapers in a three-column grid, paged from a JSON API through the app's Volley
 * queue. The first page is mirrored into the tbl_popular table, which is read back when no network
 * is reported. onCreateView sets up the views and calls loadPopular. Reaching the bottom of the
 * grid then calls loadMore, a swipe or the snackbar's retry calls refresh, and a tap passes the
 * list to the slider screen. canLoadMore, nextOffset and refreshCount are shared by these
 * callbacks. Together they keep scrolling to one pending page request, carry each page's last "no"
 * value forward, and let replies that predate a refresh be ignored.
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

public class PopularFragment extends Fragment {

    View rootView;
    RelativeLayout parentLayout;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh = null;
    ProgressBar progressBar;

    /**
     * Shown only when the first page is an empty array. Hidden again at the start of each online
     * refresh.
     */
    View noItemLayout;
    WallpaperDatabase wallpaperDb;
    NetworkChecker connectionChecker;

    private WallpaperAdapter adapter;
    private ArrayList<Wallpaper> wallpapers;

    /**
     * Sent as the offset by loadMore. Every parsed item replaces it with its "no" field, so after
     * a page it equals the last readable item's value. refresh leaves it alone, and page one of
     * the reload rewrites it.
     */
    private String nextOffset = "0";
    /**
     * The scroll listener calls loadMore only while this is true. Each page request sets it false.
     * The error listeners, a current first-page reply and the delayed loadMore handler set it
     * back.
     */
    private boolean canLoadMore = true;
    /**
     * Raised by each refresh that clears the grid. A page asked for before it is dropped when it
     * arrives, so that it does not mix with the reloaded list.
     */
    private int refreshCount = 0;

    private InterstitialAd interstitialAd;
    /**
     * Moves through 1, 2, 3 and back to 1, but only on clicks where maybeShowInterstitial's check
     * on interstitialAd passes.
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

        // Unlike a swipe, the initial load started below does not turn the spinner on first. The
        // calls to setRefreshing(false) that follow only hide it.
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.orange,
                R.color.green,
                R.color.blue,
                R.color.red);

        progressBar = rootView.findViewById(R.id.progressBar);
        wallpapers = new ArrayList<>();
        // The offline branch of loadPopular replaces this list and adapter as a pair. Other paths
        // change the list in place and then call notifyDataSetChanged.
        adapter = new WallpaperAdapter(getContext(), wallpapers);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setHasFixedSize(true);

        GridSpacingDecoration gridSpacing = new GridSpacingDecoration(getContext(),
                R.dimen.grid_space_wallpaper);
        recyclerView.addItemDecoration(gridSpacing);
        recyclerView.setAdapter(adapter);

        loadPopular();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls count. canScrollVertically with a positive direction is
                // false once the bottom is reached. Because loadMore clears canLoadMore straight
                // away, repeated scroll events at the bottom start no further requests.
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
                Intent intent = new Intent(getContext(), ActivityImageSlider.class);
                intent.putExtra("POSITION_ID", position);
                // The static SliderImageHolder.images is emptied and refilled with the current
                // grid items just before launch. POSITION_ID, the tapped index, therefore names
                // the same item in that copy; tapping the third item sends 2.
                SliderImageHolder.images.clear();
                SliderImageHolder.images.addAll(wallpapers);
                startActivity(intent);
                // Called once per tap after the slider starts, feeding the adCounter cycle.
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
        // Search opens ActivitySearch. The method returns false for every item, leaving the
        // selection marked as not consumed.
        if (item.getItemId() == R.id.search) {
            startActivity(new Intent(getContext(), ActivitySearch.class));
        }
        return false;
    }

    /**
     * Showing happens immediately. Hiding is posted 200 ms later on a Handler for the calling
     * thread's looper, so even an instant reply leaves the spinner up briefly.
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
     * Loads the first page. Online, it asks for offset 0 and, on a current reply, rebuilds the
     * grid and tbl_popular. Offline, it shows the cached rows and makes no request.
     */
    private void loadPopular() {
        if (connectionChecker.isNetworkAvailable()) {
            // Keeps scroll paging off until the first page has set nextOffset.
            canLoadMore = false;
            // The table is cleared only when page one arrives. A failed request leaves tbl_popular
            // as it was until a later success.
            final int refreshAtRequest = refreshCount;
            // refreshAtRequest captures refreshCount at request time. A refresh in between, say
            // from 2 to 3, makes the reply compare 2 != 3 and return before clearing the table or
            // adding items.
            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                    "https://wallpapers.example/wallpapers//api/api.php?action=get_popular&offset=0", null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            if (refreshAtRequest != refreshCount) {
                                return;
                            }
                            // Cleared before the empty check, so an empty first page leaves
                            // tbl_popular with no rows.
                            wallpaperDb.deleteAll("tbl_popular");
                            setRefreshing(false);
                            canLoadMore = true;
                            // With no items, the no-item view appears and the list stays empty.
                            // canLoadMore is already true, so a later bottom scroll still calls
                            // loadMore.
                            if (response.length() <= 0) {
                                noItemLayout.setVisibility(View.VISIBLE);
                                return;
                            }
                            // A JSONException aborts only the current item. Earlier items remain
                            // in the grid and the table, and later items are still tried.
                            for (int i = 0; i < response.length(); i++) {
                                try {
                                    JSONObject object = response.getJSONObject(i);

                                    // Taken before any other field, so the offset advances even
                                    // for an item whose later fields fail to parse. A last item
                                    // with "no" of "45" makes the next loadMore request offset 45.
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
                                    wallpaperDb.insertWallpaper(wallpapers.get(wallpapers.size() - 1), "tbl_popular");

                                    // Runs inside the loop, so each added item triggers a full
                                    // rebind of the grid.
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
                            // State is restored before isAdded is checked, so a detached fragment
                            // still ends with paging enabled. The Toast needs getResources, which
                            // throws when the fragment is not attached.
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
            // Offline, getPopularWallpapers reads the cached rows, and a new adapter is built on
            // that list. nextOffset keeps its current value for any later loadMore.
            wallpapers = wallpaperDb.getPopularWallpapers("tbl_popular");
            adapter = new WallpaperAdapter(getContext(), wallpapers);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Retry turns the spinner on and calls refresh, which hides it and shows this snackbar again
     * if the network is still absent.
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
     * Builds the interstitial with the unit id from resources and starts a load. The listener's
     * a() override starts a fresh load through AdRequestFactory.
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
     * Fetches the page at nextOffset and appends its items. These later pages are not stored in
     * tbl_popular, so only the first page is available offline.
     */
    private void loadMore() {
        canLoadMore = false;
        progressBar.setVisibility(View.VISIBLE);
        final int refreshAtRequest = refreshCount;
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                "https://wallpapers.example/wallpapers//api/api.php?action=get_popular&offset=" + nextOffset, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {
                        // Handling waits 1500 ms so the progress bar stays visible. canLoadMore is
                        // still false during the wait, so no second request for the same offset
                        // can start.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Loading state is cleared before the stale check, so a reply
                                // dropped because of a refresh still re-enables scroll paging.
                                setRefreshing(false);
                                progressBar.setVisibility(View.GONE);
                                canLoadMore = true;
                                if (refreshAtRequest != refreshCount) {
                                    return;
                                }
                                // An empty page leaves nextOffset unchanged, so the next bottom
                                // scroll repeats the same offset.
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
                        // Same ordering as the first-page error path: state first, then isAdded,
                        // because the snackbar reads resources.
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
     * Online, it hides the no-item view, empties the list in place, raises refreshCount and calls
     * loadPopular after 1000 ms. Offline, it hides the spinner and offers a retry, leaving the
     * grid as it is.
     */
    private void refresh() {
        if (connectionChecker.isNetworkAvailable()) {
            noItemLayout.setVisibility(View.GONE);
            wallpapers.clear();
            adapter.notifyDataSetChanged();
            // Raised after clearing, so every reply requested before this point fails its
            // refreshAtRequest check. That includes a loadMore reply still inside its 1500 ms
            // delay.
            refreshCount++;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadPopular();
                }
            }, 1000);
        } else {
            setRefreshing(false);
            showOfflineSnackbar();
        }
    }

    // Shows the loaded interstitial on every third wallpaper click
    private void maybeShowInterstitial() {
        // adCounter advances only when this check passes. From 1, the first two passing clicks
        // take it to 2 and 3. The third sees 3, calls c() and starts again at 1.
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
