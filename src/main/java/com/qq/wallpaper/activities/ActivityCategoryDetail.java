/*
 * Shows the wallpapers of one category, whose id and name come from the launching intent, in a
 * three-column grid filled page by page from a JSON endpoint through the app's Volley queue.
 * loadCategoryDetail fetches the first page and mirrors it into the local database, or shows the
 * cached rows when offline. Scrolling to the bottom calls loadMore, which appends the page after
 * lastNo. Pull-to-refresh and the offline snackbar's retry both go through refreshList, which
 * empties the grid and raises refreshCount so older replies are ignored. The scroll listener
 * starts loadMore only while isLoading is true; each request sets it false and its reply or error
 * sets it back.
 */
package com.qq.wallpaper.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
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
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.qq.wallpaper.R;
import com.qq.wallpaper.utilities.AdRequestFactory;
import com.qq.wallpaper.utilities.GridSpacingDecoration;
import com.qq.wallpaper.utilities.NetworkChecker;
import com.qq.wallpaper.utilities.SliderImageHolder;
import com.qq.wallpaper.utilities.WallpaperDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCategoryDetail extends AppCompatActivity {
    String categoryId, categoryName;
    RecyclerView recyclerView;
    private WallpaperAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout = null;
    ProgressBar loadingProgress;
    private ArrayList<Wallpaper> wallpapers;
    /**
     * Offset sent with the next loadMore request. It starts at "0", and each parsed object's "no"
     * overwrites it before that object's other fields are read, so it ends at the last object in a
     * page that has one.
     */
    private String lastNo = "0";
    /**
     * True when a new page may be requested. The scroll listener checks it before calling
     * loadMore, so a second page request is not started while one is waiting.
     */
    private boolean isLoading = true;
    /**
     * Raised by each refresh that clears the grid. A page asked for before it is dropped when it
     * arrives, so that it does not mix with the reloaded list.
     */
    private int refreshCount = 0;
    RelativeLayout parentLayout;
    View noItemView;
    private AdView adView;
    WallpaperDatabase database;
    NetworkChecker connectionChecker;

    /**
     * Showing takes effect at once, but hiding is posted 200 ms later on the current thread's
     * looper, so a show that happens inside that window is undone when the pending hide runs.
     */
    private void setRefreshIndicator(boolean show) {
        if (show) {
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

    /**
     * Loads the first page (offset 0). When online, this category's cached rows are deleted when
     * it arrives, and only this first page is written back. When offline, the cached rows
     * are shown instead.
     */
    private void loadCategoryDetail() {
        if (connectionChecker.isNetworkConnected()) {
            isLoading = false;
            // Captures the refresh generation when the request is made; refreshList raises
            // refreshCount before calling here, so this value is the newest one.
            final int refreshAtRequest = refreshCount;
            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, "https://api.example/wallpapers//api/api.php?action=get_category_detail&id="
                    + categoryId + "&offset=" + "0", null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            // A reply from before a later refresh returns here without touching
                            // the cache, the list or the indicators, which the newer request will
                            // set.
                            if (refreshAtRequest != refreshCount) {
                                return;
                            }
                            // The cache for this category is emptied only when a reply arrives, so
                            // a failed request leaves the previously cached rows available
                            // offline.
                            database.deleteWallpapers("tbl_category_detail", categoryId);
                            setRefreshIndicator(false);
                            isLoading = true;
                            // An empty first page shows the no-item view and leaves the cache
                            // empty, since the delete above has already run.
                            if (response.length() <= 0) {
                                noItemView.setVisibility(View.VISIBLE);
                            } else {
                                for (int i = 0; i < response.length(); i++) {
                                    try {
                                        JSONObject object = response.getJSONObject(i);
                                        lastNo = object.getString("no");
                                        String imageId = object.getString("image_id");
                                        String imageUpload = object.getString("image_upload");
                                        String imageUrl = object.getString("image_url");
                                        String imageType = object.getString("type");
                                        int viewCount = object.getInt("view_count");
                                        int downloadCount = object.getInt("download_count");
                                        String featured = object.getString("featured");
                                        String tags = object.getString("tags");
                                        // These locals shadow the categoryId and categoryName
                                        // fields, so the fields used by the cache delete and the
                                        // next request keep the values from the intent.
                                        String categoryId = object.getString("category_id");
                                        String categoryName = object.getString("category_name");

                                        wallpapers.add(new Wallpaper(imageId, imageUpload, imageUrl, imageType, viewCount, downloadCount, featured, tags, categoryId, categoryName));
                                        // The last item is the one just added. The list
                                        // started empty. onCreate and refreshList leave it empty
                                        // before this callback runs.
                                        database.addWallpaper(wallpapers.get(wallpapers.size() - 1), "tbl_category_detail");
                                        adapter.notifyDataSetChanged();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Clears the waiting flag so scrolling can start loadMore again, and keeps
                    // whatever the grid already shows.
                    isLoading = true;
                    setRefreshIndicator(false);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
                }
            });
            MyApplication.getInstance().addToRequestQueue(jsonArrayRequest);
        } else {
            setRefreshIndicator(false);
            // Replaces both the list and the adapter with fresh objects built from the cache, so
            // later refreshes, appends and item clicks work on this new list.
            wallpapers = database.getWallpapers(categoryId, "tbl_category_detail");
            adapter = new WallpaperAdapter(this, wallpapers);
            recyclerView.setAdapter(adapter);
        }
    }

    private void showOfflineSnackbar() {
        Snackbar snackbar = Snackbar.make(parentLayout, getResources().getString(R.string.msg_offline), Snackbar.LENGTH_LONG);
        snackbar.setAction(getResources().getString(R.string.option_retry), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the spinner at once; if the device is still offline, refreshList hides it
                // again and brings the snackbar back.
                setRefreshIndicator(true);
                refreshList();
            }
        });
        snackbar.show();
    }

    private void setupAdView() {
        // The ad starts loading before the listener is attached. The listener only changes
        // visibility: a(int) hides the ad view, d() shows it, and the other callbacks do nothing.
        adView = (AdView) findViewById(R.id.adView);
        adView.loadAd(AdRequestFactory.buildAdRequest(this));
        adView.setAdListener(new AdListener() {
            @Override
            public void a(int errorCode) {
                adView.setVisibility(View.GONE);
            }

            @Override
            public void a() {

            }

            @Override
            public void d() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void e() {

            }

            @Override
            public void c() {

            }
        });
    }

    /**
     * Requests the page that follows lastNo. Items from it are added to the grid but not written
     * to the database, so the cache holds only the first page.
     */
    private void loadMore() {
        isLoading = false;
        loadingProgress.setVisibility(View.VISIBLE);
        final int refreshAtRequest = refreshCount;
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, "https://api.example/wallpapers//api/api.php?action=get_category_detail&id="
                + categoryId + "&offset=" + lastNo, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {
                        // Keeps the progress bar visible for a moment before showing the next page
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The spinner, progress bar and flag are reset before the
                                // generation check, so even a page that is discarded after a
                                // refresh stops the indicators.
                                setRefreshIndicator(false);
                                loadingProgress.setVisibility(View.GONE);
                                isLoading = true;
                                if (refreshAtRequest != refreshCount) {
                                    return;
                                }
                                // An empty page adds nothing and leaves lastNo as it was, so the
                                // next scroll to the bottom asks for the same offset again.
                                if (response.length() <= 0) {
                                    return;
                                }
                                for (int i = 0; i < response.length(); i++) {
                                    try {
                                        JSONObject object = response.getJSONObject(i);
                                        lastNo = object.getString("no");
                                        String imageId = object.getString("image_id");
                                        String imageUpload = object.getString("image_upload");
                                        String imageUrl = object.getString("image_url");
                                        String imageType = object.getString("type");
                                        int viewCount = object.getInt("view_count");
                                        int downloadCount = object.getInt("download_count");
                                        String featured = object.getString("featured");
                                        String tags = object.getString("tags");
                                        String categoryId = object.getString("category_id");
                                        String categoryName = object.getString("category_name");
                                        wallpapers.add(new Wallpaper(imageId, imageUpload, imageUrl, imageType, viewCount, downloadCount, featured, tags, categoryId, categoryName));
                                        // The grid is told to redraw after each added item rather
                                        // than once per page.
                                        adapter.notifyDataSetChanged();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, 1500);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike a first-page failure, a failed append shows the offline snackbar, whose
                // retry reloads the whole list.
                loadingProgress.setVisibility(View.GONE);
                setRefreshIndicator(false);
                isLoading = true;
                showOfflineSnackbar();
            }
        });
        MyApplication.getInstance().addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Online, the grid is emptied at once, then the first page is reloaded after a one-second
     * pause. Offline, the list is kept as is and only the snackbar is shown.
     */
    private void refreshList() {
        if (connectionChecker.isNetworkConnected()) {
            noItemView.setVisibility(View.GONE);
            wallpapers.clear();
            adapter.notifyDataSetChanged();
            // Raising the generation here, before the reload is posted, makes any first page or
            // appended page already waiting get dropped when it arrives. For example, a loadMore
            // sent with refreshCount 0 is ignored once this makes it 1.
            refreshCount++;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadCategoryDetail();
                }
            }, 1000);
        } else {
            setRefreshIndicator(false);
            showOfflineSnackbar();
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is set only when the toolbar became the action bar; categoryName may be null
        // if the intent carried no such extra.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(categoryName);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_detail);
        parentLayout = (RelativeLayout) findViewById(R.id.lyt_parent);
        noItemView = findViewById(R.id.lyt_no_item);
        database = new WallpaperDatabase(this);
        connectionChecker = new NetworkChecker(this);
        Intent intent = getIntent();
        categoryId = intent.getStringExtra("category_id");
        categoryName = intent.getStringExtra("category_name");
        setupToolbar();
        setupAdView();
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue, R.color.red);
        // Must come after swipeRefreshLayout is found, because setRefreshIndicator uses that field
        // directly.
        setRefreshIndicator(true);
        loadingProgress = (ProgressBar) findViewById(R.id.progressBar);
        // The list and adapter must exist before loadCategoryDetail, because its reply adds to
        // this list and notifies this adapter.
        wallpapers = new ArrayList<>();
        adapter = new WallpaperAdapter(this, wallpapers);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Three columns; the decoration adds the spacing from the grid_space_wallpaper dimension
        // between cells.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setHasFixedSize(true);
        GridSpacingDecoration gridSpacing = new GridSpacingDecoration(this, R.dimen.grid_space_wallpaper);
        recyclerView.addItemDecoration(gridSpacing);
        recyclerView.setAdapter(adapter);
        loadCategoryDetail();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    // Only the sign of the argument matters here: a positive value asks whether
                    // the list can still scroll down, so this fires when a downward scroll has
                    // reached the bottom and no page is waiting.
                    if (!recyclerView.canScrollVertically(130) && isLoading) {
                        loadMore();
                    }
                }
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });
        adapter.setOnItemClickListener(new WallpaperAdapter.WallpaperClickListener() {
            @Override
            public void onItemClick(View view, Wallpaper wallpaper, int position) {
                Intent intent = new Intent(getApplicationContext(), ActivityImageSlider.class);
                intent.putExtra("POSITION_ID", position);
                // The shared static holder is cleared and refilled with the list as it is at click
                // time, so the slider opens at the clicked position within the same order the grid
                // shows.
                SliderImageHolder.images.clear();
                SliderImageHolder.images.addAll(wallpapers);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_wallpaper, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button, and the search item opens
        // ActivitySearch; any other item goes to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.search:
                Intent intent = new Intent(getApplicationContext(), ActivitySearch.class);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
