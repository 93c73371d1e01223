/*
 * Searches the server for a submitted query and shows the results in a three-column thumbnail
 * grid. The activity owns the list behind the WallpaperAdapter: each reply clears and refills it,
 * then notifies the adapter and shows the empty view when nothing parsed. A click copies the
 * current results into SliderImageHolder and opens ActivityImageSlider at the clicked index, so
 * the slider pages through exactly this result set.
 */
package com.qq.wallpaper.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.qq.wallpaper.R;
import com.qq.wallpaper.utilities.GridSpacingDecoration;
import com.qq.wallpaper.utilities.SliderImageHolder;
import app.wallpaper.ui.adapters.WallpaperAdapter;
import app.wallpaper.ui.models.Wallpaper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds wallpapers by a typed word: the server matches it on their tags and category names.
 */
public class ActivitySearch extends AppCompatActivity {
    /**
     * Shared with the adapter, which keeps a reference to it, so it is edited in place and never
     * reassigned.
     */
    private final ArrayList<Wallpaper> wallpapers = new ArrayList<>();
    private WallpaperAdapter adapter;
    private View noItemView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        noItemView = findViewById(R.id.lyt_no_item);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.addItemDecoration(new GridSpacingDecoration(this, R.dimen.grid_space_wallpaper));
        adapter = new WallpaperAdapter(this, wallpapers);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new WallpaperAdapter.WallpaperClickListener() {
            @Override
            public void onItemClick(View view, Wallpaper wallpaper, int position) {
                Intent intent = new Intent(getApplicationContext(), ActivityImageSlider.class);
                // The position indexes wallpapers, which is why the whole list, in the same order,
                // goes into the holder just below.
                intent.putExtra("POSITION_ID", position);
                // Cleared before filling so entries from an earlier grid don't stay behind the new
                // ones.
                SliderImageHolder.images.clear();
                SliderImageHolder.images.addAll(wallpapers);
                startActivity(intent);
            }
        });
        SearchView searchView = findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Returning false leaves typing to SearchView's default handling; only a submit
                // sends a request.
                return false;
            }
        });
    }

    private void search(String query) {
        // Uri.encode escapes the query, e.g. "blue sky" becomes "blue%20sky". MyApplication's URL
        // rewriter replaces the host with the configured server and keeps the path and query.
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, "https://api.example/wallpapers//api/api.php?action=get_search&search="
                + Uri.encode(query), null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Clearing inside the response keeps the old results on screen until new ones
                // arrive, and a failed request leaves them untouched.
                wallpapers.clear();
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject o = response.getJSONObject(i);
                        wallpapers.add(new Wallpaper(o.getString("image_id"), o.getString("image_upload"), o.getString("image_url"),
                                o.getString("type"), o.getInt("view_count"), o.getInt("download_count"), o.getString("featured"),
                                o.getString("tags"), o.getString("category_id"), o.getString("category_name")));
                    } catch (JSONException e) {
                        // An entry missing a key or holding a wrong type throws JSONException and
                        // is skipped while the others still go in; e.g. ten entries with one bad
                        // give nine cells.
                        e.printStackTrace();
                    }
                }
                adapter.notifyDataSetChanged();
                // Volley delivers responses on the main thread, so the views can be changed here
                // directly.
                noItemView.setVisibility(wallpapers.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getString(R.string.msg_network_error), Toast.LENGTH_SHORT).show();
            }
        });
        MyApplication.getInstance().addToRequestQueue(request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
