package com.qq.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.wallpaper.fragments.CategoryFragment;
import app.wallpaper.fragments.MainTabsFragment;
import app.wallpaper.ui.models.Category;
import com.qq.wallpaper.activities.ActivityCategoryDetail;
import com.qq.wallpaper.activities.MainActivity;
import com.qq.wallpaper.utilities.WallpaperDatabase;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CategoryTest extends AppTest {

    @Test
    public void theListIsCachedShownOfflineAndFilteredBySearch() throws Exception {
        MainActivity activity = startApp();
        list(activity, CategoryFragment.class, 4);
        List<Category> cached = new WallpaperDatabase(activity).getAllCategories("tbl_category");
        assertEquals("Nature", cached.get(0).getCategoryName());
        assertEquals("10", cached.get(3).getTotalWallpaper());

        MainTabsFragment.viewPager.setCurrentItem(0);
        Start.waitFor(() -> ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search) != null);
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.search).getActionView();
        search.setQuery("ci", false);
        list(activity, CategoryFragment.class, 1);
        search.setQuery("", false);
        list(activity, CategoryFragment.class, 4);

        setOnline(false);
        list(startApp(), CategoryFragment.class, 4);
    }

    @Test
    public void aClickOpensTheDetailWhichPagesCachesAndShowsTheBanner() throws Exception {
        MainActivity activity = startApp();
        click(list(activity, CategoryFragment.class, 4), 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("2", intent.getStringExtra("category_id"));
        assertEquals("City", intent.getStringExtra("category_name"));

        ActivityCategoryDetail detail = Robolectric.buildActivity(ActivityCategoryDetail.class, intent).setup().get();
        assertEquals("City", ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle());
        RecyclerView grid = detail.findViewById(R.id.recyclerView);
        Start.waitFor(() -> grid.getAdapter().getItemCount() == 9);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.adView).getVisibility());
        assertEquals(9, new WallpaperDatabase(detail).getWallpapers("2", "tbl_category_detail").size());
        grid.scrollBy(0, 5000);
        Start.waitFor(() -> grid.getAdapter().getItemCount() == 10);

        // Each category keeps its own first page: opening another leaves this one's cache.
        Intent nature = new Intent().putExtra("category_id", "1").putExtra("category_name", "Nature");
        ActivityCategoryDetail other = Robolectric.buildActivity(ActivityCategoryDetail.class, nature).setup().get();
        Start.waitFor(() -> ((RecyclerView) other.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 9);
        assertEquals(9, new WallpaperDatabase(detail).getWallpapers("2", "tbl_category_detail").size());

        setOnline(false);
        ActivityCategoryDetail offline = Robolectric.buildActivity(ActivityCategoryDetail.class, intent).setup().get();
        assertEquals(9, ((RecyclerView) offline.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void anEmptyCategoryShowsTheNoItemView() throws Exception {
        Intent intent = new Intent().putExtra("category_id", "99").putExtra("category_name", "None");
        ActivityCategoryDetail detail = Robolectric.buildActivity(ActivityCategoryDetail.class, intent).setup().get();
        Start.waitFor(() -> detail.findViewById(R.id.lyt_no_item).getVisibility() == View.VISIBLE);
    }

    @Test
    public void everyThirdCategoryClickShowsTheInterstitial() throws Exception {
        RecyclerView categories = list(startApp(), CategoryFragment.class, 4);
        assertOnlyTheThirdClickShowsTheInterstitial(categories);
    }
}
