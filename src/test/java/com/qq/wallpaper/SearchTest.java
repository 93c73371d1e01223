/*
 * Opens the search screen from the main toolbar's search item and checks that a submitted query
 * either fills the grid with matches or shows the no-item view.
 */
package com.qq.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import app.wallpaper.fragments.RecentWallpaperFragment;
import com.qq.wallpaper.activities.ActivitySearch;
import com.qq.wallpaper.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchTest extends AppTest {

    @Test
    public void aQueryShowsItsMatchesOrTheNoItemView() throws Exception {
        MainActivity activity = startApp();
        list(activity, RecentWallpaperFragment.class, 9);
        shadowOf(activity).clickMenuItem(R.id.search);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivitySearch search = Robolectric.buildActivity(ActivitySearch.class, intent).setup().get();
        SearchView field = search.findViewById(R.id.searchView);
        RecyclerView grid = search.findViewById(R.id.recyclerView);
        View noItem = search.findViewById(R.id.lyt_no_item);

        field.setQuery("nature", true);
        Start.waitFor(() -> grid.getAdapter().getItemCount() == 10);
        assertEquals(View.GONE, noItem.getVisibility());
        // No tag or category name contains "nothing", so the grid empties and the no-item view
        // becomes visible.
        field.setQuery("nothing", true);
        Start.waitFor(() -> grid.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, noItem.getVisibility());
    }
}
