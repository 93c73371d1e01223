/*
 * Tests of the category list and the category detail screen. Each test drives the UI, lets
 * Start.waitFor run the main looper, and then checks both the grid and what WallpaperDatabase
 * cached under tbl_category or tbl_category_detail. The tests stop the server first and only then
 * go offline: while the server is down the loads fail with toasts, and once offline the screens
 * fill from the cache.
 */
package com.qq.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.wallpaper.fragments.CategoryFragment;
import app.wallpaper.ui.models.Category;
import com.qq.wallpaper.activities.ActivityCategoryDetail;
import com.qq.wallpaper.activities.MainActivity;
import com.qq.wallpaper.utilities.WallpaperDatabase;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CategoryTest extends AppTest {

    @Test
    public void theListIsCachedShownOfflineAndFilteredBySearch() throws Exception {
        MainActivity activity = startApp();
        list(activity, CategoryFragment.class, 4);
        // The cache is read back through a new WallpaperDatabase, so this checks what was written
        // rather than what the adapter holds.
        List<Category> cached = new WallpaperDatabase(activity).getAllCategories("tbl_category");
        assertEquals("Nature", cached.get(0).getCategoryName());
        assertEquals("10", cached.get(3).getTotalWallpaper());

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(0);
        // The search item exists only once the toolbar menu has been inflated for the Category
        // page, so the test waits for it before reading its action view.
        Start.waitFor(() -> ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search) != null);
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.search).getActionView();
        // "ci" narrows the four categories to one without submitting, and clearing the query
        // brings all four back.
        search.setQuery("ci", false);
        list(activity, CategoryFragment.class, 1);
        search.setQuery("", false);
        list(activity, CategoryFragment.class, 4);

        server.stop();
        // A new start with the server stopped produces five toasts; offline, the next start fills
        // the list from the cache written above.
        startApp();
        Start.waitFor(() -> ShadowToast.shownToastCount() == 5);
        setOnline(false);
        list(startApp(), CategoryFragment.class, 4);
    }

    @Test
    public void aClickOpensTheDetailWhichPagesCachesAndShowsTheBanner() throws Exception {
        MainActivity activity = startApp();
        // Position 1 is the second category, which the intent carries as id "2" and name City.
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
        // Scrolling to the bottom asks for the next page; the grid grows from nine to ten, while
        // the cache below still holds only the first nine.
        grid.scrollBy(0, 5000);
        Start.waitFor(() -> grid.getAdapter().getItemCount() == 10);

        // Each category keeps its own first page: opening another leaves this one's cache.
        Intent nature = new Intent().putExtra("category_id", "1").putExtra("category_name", "Nature");
        ActivityCategoryDetail other = Robolectric.buildActivity(ActivityCategoryDetail.class, nature).setup().get();
        Start.waitFor(() -> ((RecyclerView) other.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 9);
        assertEquals(9, new WallpaperDatabase(detail).getWallpapers("2", "tbl_category_detail").size());

        server.stop();
        // With the server stopped, this detail's single load fails with one toast.
        Robolectric.buildActivity(ActivityCategoryDetail.class, intent).setup();
        Start.waitFor(() -> ShadowToast.shownToastCount() == 1);
        setOnline(false);
        ActivityCategoryDetail offline = Robolectric.buildActivity(ActivityCategoryDetail.class, intent).setup().get();
        // Offline, the cached nine are already in the adapter right after setup, with no wait on
        // the looper.
        assertEquals(9, ((RecyclerView) offline.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void anEntryThatFailsToParseIsSkippedAndTheCacheHoldsWhatIsShown() throws Exception {
        // With entries that fail to parse in the data, only three categories survive, and City
        // comes first.
        serveEntriesThatFailToParse();
        MainActivity activity = startApp();
        list(activity, CategoryFragment.class, 3);
        List<Category> cached = new WallpaperDatabase(activity).getAllCategories("tbl_category");
        assertEquals(3, cached.size());
        assertEquals("City", cached.get(0).getCategoryName());

        Intent intent = new Intent().putExtra("category_id", "2").putExtra("category_name", "City");
        ActivityCategoryDetail detail = Robolectric.buildActivity(ActivityCategoryDetail.class, intent).setup().get();
        List<String> shown = shownIds(detail.findViewById(R.id.recyclerView));
        // The grid and the cache must hold the same ids in the same order.
        assertEquals(ids(new WallpaperDatabase(detail).getWallpapers("2", "tbl_category_detail")), shown);
        assertEquals(7, shown.size());
    }

    @Test
    public void aDetailRefreshDropsThePageThatAScrollAskedFor() throws Exception {
        Intent intent = new Intent().putExtra("category_id", "1").putExtra("category_name", "Nature");
        ActivityCategoryDetail detail = Robolectric.buildActivity(ActivityCategoryDetail.class, intent).setup().get();
        RecyclerView grid = detail.findViewById(R.id.recyclerView);
        Start.waitFor(() -> grid.getAdapter().getItemCount() == 9);
        assertRefreshDropsThePendingPage(detail.getWindow().getDecorView(), grid);
    }

    @Test
    public void anEmptyCategoryShowsTheNoItemView() throws Exception {
        // Id 99 matches no wallpaper, so the answer is an empty list.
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
