/*
 * Shows wallpaper categories in a one-column list with pull-to-refresh, search filtering and an
 * interstitial ad between category clicks. onCreateView builds the views and calls loadCategories
 * right away. When online, that call fetches the category array through the shared Volley queue
 * and replaces the cached rows in tbl_category; when offline, it reads those cached rows back.
 * Network responses append to the list shared with the adapter in place, so reloadCategories must
 * clear it first. setLoading drives the refresh spinner on every path, and a click passes the
 * category id and name to the detail screen.
 */
package app.wallpaper.fragments;

import android.app.SearchManager;
import android.content.Context;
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

import androidx.appcompat.widget.SearchView;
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
import com.qq.wallpaper.activities.ActivityCategoryDetail;
import com.qq.wallpaper.activities.MyApplication;
import com.qq.wallpaper.utilities.AdRequestFactory;
import com.qq.wallpaper.utilities.GridSpacingDecoration;
import com.qq.wallpaper.utilities.NetworkChecker;
import com.qq.wallpaper.utilities.WallpaperDatabase;
import app.wallpaper.ui.adapters.CategoryAdapter;
import app.wallpaper.ui.models.Category;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryFragment extends Fragment {

    View rootView;
    RelativeLayout rootLayout;
    WallpaperDatabase dbHelper;
    NetworkChecker networkUtils;
    RecyclerView recyclerView;
    private CategoryAdapter adapter;
    ProgressBar progressBar;
    View noItemLayout;
    SwipeRefreshLayout swipeRefreshLayout = null;
    private SearchView searchView;
    /**
     * Backing list given to the adapter. The network path only appends to it, so it holds each
     * category once only because it starts empty and reloadCategories clears it before every
     * refetch.
     */
    private ArrayList<Category> categories;
    private InterstitialAd interstitialAd;
    /**
     * Counts category clicks made while an interstitial is loaded; it starts at 1 and is set back
     * to 1 after each show.
     */
    int adCounter = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_wallpaper, container, false);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.lyt_parent);
        noItemLayout = rootView.findViewById(R.id.lyt_no_item);

        // Without this flag the host never calls onCreateOptionsMenu, so the search view would not
        // be wired up.
        setHasOptionsMenu(true);
        loadInterstitialAd();

        dbHelper = new WallpaperDatabase(getActivity());
        networkUtils = new NetworkChecker(getActivity());

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue, R.color.red);

        // setLoading uses swipeRefreshLayout, so this call must come after its lookup above. The
        // spinner stays on until a response, an error or the offline branch turns it off.
        setLoading(true);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        int padding = getResources().getDimensionPixelOffset(R.dimen.grid_space_wallpaper);
        recyclerView.setPadding(padding, padding, padding, padding);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        categories = new ArrayList<>();
        adapter = new CategoryAdapter(getActivity(), categories);
        // Span count 1 lays the categories out one per row.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        GridSpacingDecoration itemDecoration = new GridSpacingDecoration(getActivity(), R.dimen.grid_space_wallpaper);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);
        recyclerView.setAdapter(adapter);
        // loadCategories must run after the adapter is attached, because it either notifies that
        // adapter as items arrive or replaces it.
        loadCategories();

        /*
         * Reload categories on SwipeRefresh
         */

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Pull-to-refresh goes through reloadCategories rather than loadCategories, so the
                // list is cleared first and the offline case shows the retry snackbar.
                reloadCategories();
            }
        });

        /*
         * On Click Event
         */
        adapter.setOnItemClickListener(new CategoryAdapter.OnCategoryClickListener() {
            @Override
            public void onItemClick(View view, Category category, int pos) {
                // The detail activity reads the category through these two extra keys.
                // showInterstitialAd runs after the start so that this click counts toward the ad.
                Intent intent = new Intent(getActivity(), ActivityCategoryDetail.class);
                intent.putExtra("category_id", category.getCategoryId());
                intent.putExtra("category_name", category.getCategoryName());
                startActivity(intent);
                showInterstitialAd();
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search_category, menu);

        // SearchManager supplies the host activity's searchable configuration. The search item's
        // action view must be an androidx SearchView, or the cast below fails.
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchMenuItem = menu.findItem(R.id.search);

        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

        // Integer.MAX_VALUE lifts the default width cap, so the expanded field can span the
        // toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        // listening to search query text change
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // filter data on listener
                adapter.getFilter().filter(query);
                // Returning false lets SearchView go on with its default submit handling after the
                // filter has run.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Filtering on every text change, not only on submit, makes the list follow the
                // query as it is typed.
                adapter.getFilter().filter(query);
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Turns the spinner on at once but off only after 200 ms, through a Handler bound to the
     * calling thread's looper. Volley delivers responses on the main thread, so the delayed hide
     * runs there too.
     */
    private void setLoading(boolean loading) {
        if (loading) {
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

    private void loadCategories() {
        if (networkUtils.isNetworkConnected()) {
            // Only on success is the cached table emptied and refilled
            // one row per parsed category.
            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, "https://wallpaper-host.example/wallpapers//api/api.php?action=get_category", null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            // The cached table is wiped before parsing, so even an empty but
                            // successful array clears it. A row is written back for each object
                            // that parses.
                            dbHelper.deleteAll("tbl_category");
                            setLoading(false);
                            // An empty array shows the no-item layout; reloadCategories hides it
                            // again before the next fetch.
                            if (response.length() > 0) {
                                for (int i = 0; i < response.length(); i++) {
                                    try {
                                        JSONObject resObj = response.getJSONObject(i);
                                        // All four keys must be present. getString throws
                                        // JSONException for a missing key, and that object is then
                                        // logged and skipped while the loop moves on to the next
                                        // index.
                                        String id = resObj.getString("category_id");
                                        String name = resObj.getString("category_name");
                                        String imgUrl = resObj.getString("category_image");
                                        String count = resObj.getString("total_wallpaper");

                                        categories.add(new Category(id, name, imgUrl, count));

                                        // The element just appended is the one cached, so the
                                        // table rows follow the same order as the list.
                                        dbHelper.addCategory(categories.get(categories.size() - 1), "tbl_category");

                                        // Notifying inside the loop refreshes the whole list once
                                        // per parsed object, so an array of 20 categories triggers
                                        // 20 refreshes.
                                        adapter.notifyDataSetChanged();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                noItemLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The spinner is stopped before the isAdded check. The toast needs
                            // getActivity() and getResources(), which need the fragment to still
                            // be attached when a late error arrives.
                            setLoading(false);
                            if (!isAdded()) {
                                return;
                            }
                            Toast.makeText(getActivity(), getResources().getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
                        }
                    }
            );
            MyApplication.getInstance().addToRequestQueue(jsonArrayRequest);
        } else {
            setLoading(false);
            // When offline, the cached tbl_category rows become a new list and adapter. The
            // categories field now refers to that list, so later reloads clear and fill it instead
            // of the first one.
            categories = dbHelper.getAllCategories("tbl_category");
            adapter = new CategoryAdapter(getActivity(), categories);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Offers a retry that turns the spinner back on and goes through reloadCategories. If the
     * device is still offline, that call stops the spinner and shows this snackbar again.
     */
    private void showOfflineSnackbar() {
        Snackbar snackbar = Snackbar
                .make(rootLayout, getResources().getString(R.string.msg_offline), Snackbar.LENGTH_LONG);
        snackbar.setAction(getResources().getString(R.string.option_retry), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoading(true);
                reloadCategories();
            }
        });
        snackbar.show();
    }

    /**
     * When online, this clears the list and hides the empty state before refetching, because
     * onResponse only appends; the fetch is then posted 1000 ms later. When offline, nothing is
     * cleared: the spinner stops and the retry snackbar appears.
     */
    private void reloadCategories() {
        if (networkUtils.isNetworkConnected()) {
            noItemLayout.setVisibility(View.GONE);
            categories.clear();
            adapter.notifyDataSetChanged();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadCategories();
                }
            }, 1000);
        } else {
            setLoading(false);
            showOfflineSnackbar();
        }
    }

    /**
     * Creates one interstitial each time the view is created and requests its first ad. The
     * listener's a() override asks the same object for another ad.
     */
    private void loadInterstitialAd() {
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

    // Shows the interstitial on every third category click
    private void showInterstitialAd() {
        // Trace with an ad loaded on every click: click 1 moves the counter from 1 to 2, click 2
        // moves it to 3, and click 3 shows the ad and resets it to 1. Clicks made while no ad is
        // loaded leave the counter unchanged.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            if (adCounter == 3) {
                interstitialAd.show();
                adCounter = 1;
            } else {
                adCounter++;
            }
        }
    }
}
