/*
 * Tests of the four wallpaper tabs, each backed by its own cache table. They cover paging: nine
 * per load, the next page on a scroll to the bottom, and only the first page cached. They also
 * cover each tab's order and filter, the cache fallback offline and after network errors, and
 * skipping entries that fail to parse. A refresh during a pending page and the interstitial on
 * every third click are tested too. TABS and TABLES are parallel, so index i pairs a fragment
 * class with its cache table.
 */
package com.qq.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.wallpaper.fragments.FeaturedFragment;
import app.wallpaper.fragments.PopularFragment;
import app.wallpaper.fragments.RandomWallpaperFragment;
import app.wallpaper.fragments.RecentWallpaperFragment;
import app.wallpaper.ui.models.Wallpaper;
import com.android.volley.RequestQueue;
import com.qq.wallpaper.activities.MainActivity;
import com.qq.wallpaper.activities.MyApplication;
import com.qq.wallpaper.utilities.SliderImageHolder;
import com.qq.wallpaper.utilities.WallpaperDatabase;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class WallpaperTabsTest extends AppTest {
    private static final List<Class<? extends Fragment>> TABS = List.of(RecentWallpaperFragment.class,
            FeaturedFragment.class, PopularFragment.class, RandomWallpaperFragment.class);
    private static final String[] TABLES = {"tbl_recent", "tbl_featured", "tbl_popular", "tbl_random"};

    @Test
    public void eachTabShowsAndCachesPageOneThenLoadsTheNextAtTheBottom() throws Exception {
        MainActivity activity = startApp();
        WallpaperDatabase database = new WallpaperDatabase(activity);
        for (int tab = 0; tab < 4; tab++) {
            RecyclerView grid = list(activity, TABS.get(tab), 9);
            assertEquals(9, database.getWallpapers(TABLES[tab]).size());
            grid.scrollBy(0, 5000);
            // After the scroll each grid holds eighteen, two pages of nine, except Featured, whose
            // list has thirteen: nine plus four.
            list(activity, TABS.get(tab), tab == 1 ? 13 : 18);
            assertEquals(9, database.getWallpapers(TABLES[tab]).size());
        }
        List<Wallpaper> recent = database.getWallpapers("tbl_recent");
        // Recent is newest first by image_id, so the cached first page runs from 40 down to 32.
        assertEquals("40", recent.get(0).getImageId());
        assertEquals("32", recent.get(8).getImageId());
        for (Wallpaper wallpaper : database.getWallpapers("tbl_featured")) {
            assertEquals("yes", wallpaper.getFeatured());
        }
        List<Wallpaper> popular = database.getWallpapers("tbl_popular");
        // Popular is ordered by view count, highest first; equal counts may come in either order,
        // hence the >=.
        for (int i = 1; i < popular.size(); i++) {
            assertTrue(popular.get(i - 1).getViewCount() >= popular.get(i).getViewCount());
        }
        // The second page starts after the first: the slider gets all eighteen, none twice.
        click(list(activity, RecentWallpaperFragment.class, 18), 9);
        assertEquals("31", SliderImageHolder.images.get(9).getImageId());
        assertEquals(18, new HashSet<>(ids(SliderImageHolder.images)).size());
    }

    @Test
    public void offlineTheGridsComeFromTheCacheAndRefreshOffersRetry() throws Exception {
        MainActivity online = startApp();
        for (Class<? extends Fragment> tab : TABS) {
            list(online, tab, 9);
        }
        setOnline(false);
        MainActivity activity = startApp();
        for (Class<? extends Fragment> tab : TABS) {
            list(activity, tab, 9);
        }
        RecyclerView shuffle = list(activity, RandomWallpaperFragment.class, 9);
        // Offline, a Shuffle refresh first empties the grid, and then the nine come back.
        refresh(Start.fragment(activity, RandomWallpaperFragment.class).getView());
        assertEquals(0, shuffle.getAdapter().getItemCount());
        list(activity, RandomWallpaperFragment.class, 9);

        RecyclerView recent = list(activity, RecentWallpaperFragment.class, 9);
        // On Recent the offline refresh offers a Retry snackbar; back online, Retry empties the
        // grid and reloads nine.
        refresh(Start.fragment(activity, RecentWallpaperFragment.class).getView());
        assertEquals("Retry", snackbarAction(recent).getText().toString());
        setOnline(true);
        snackbarAction(recent).performClick();
        assertEquals(0, recent.getAdapter().getItemCount());
        list(activity, RecentWallpaperFragment.class, 9);
    }

    @Test
    public void networkErrorsShowTheErrorMessageOrRetryAndKeepTheCache() throws Exception {
        MainActivity activity = startApp();
        for (Class<? extends Fragment> tab : TABS) {
            list(activity, tab, 9);
        }
        RecyclerView grid = list(activity, RecentWallpaperFragment.class, 9);
        // With the server stopped, the scroll's next-page load fails and the grid offers Retry.
        server.stop();
        grid.scrollBy(0, 5000);
        assertEquals("Retry", snackbarAction(grid).getText().toString());

        // A new start with the server stopped ends on the network error toast; offline afterwards
        // every tab still shows nine, so the failures left the cache in place.
        startApp();
        Start.waitFor(() -> ShadowToast.shownToastCount() == 5);
        assertEquals(activity.getString(R.string.msg_network_error), ShadowToast.getTextOfLatestToast());
        setOnline(false);
        MainActivity offline = startApp();
        for (Class<? extends Fragment> tab : TABS) {
            list(offline, tab, 9);
        }
    }

    @Test
    public void leavingBeforeThePageFailsDoesNotCrash() throws Exception {
        // A loopback socket that is bound but never accepts leaves the app's requests waiting with
        // no answer.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Start.setServerUrl("http://localhost:" + silent.getLocalPort());
            AtomicInteger finished = new AtomicInteger();
            MyApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    finished.incrementAndGet();
                }
            });
            ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
            Start.waitFor(() -> Start.fragment(app.get(), RandomWallpaperFragment.class) != null);
            // The activity is torn down while the requests wait, and closing the socket then makes
            // them fail. Waiting for five finished requests lets their callbacks run after the
            // screens are gone, which must not throw.
            app.pause().stop().destroy();
            silent.close();
            Start.waitFor(() -> finished.get() == 5);
        }
    }

    @Test
    public void anEntryThatFailsToParseIsSkippedAndTheCacheHoldsWhatIsShown() throws Exception {
        serveEntriesThatFailToParse();
        MainActivity activity = startApp();
        WallpaperDatabase database = new WallpaperDatabase(activity);
        // Waits until the Shuffle fragment exists, then compares each tab's shown ids with its
        // cache table.
        Start.waitFor(() -> Start.fragment(activity, RandomWallpaperFragment.class) != null);
        for (int tab = 0; tab < 4; tab++) {
            RecyclerView grid = Start.fragment(activity, TABS.get(tab)).getView().findViewById(R.id.recyclerView);
            List<String> shown = shownIds(grid);
            assertEquals(ids(database.getWallpapers(TABLES[tab])), shown);
        }
        // Entries 40 and 35 are skipped, leaving seven in newest-first order.
        assertEquals(List.of("39", "38", "37", "36", "34", "33", "32"), ids(database.getWallpapers("tbl_recent")));
    }

    @Test
    public void aRefreshDropsThePageThatAScrollAskedFor() throws Exception {
        MainActivity activity = startApp();
        for (Class<? extends Fragment> tab : TABS) {
            RecyclerView grid = list(activity, tab, 9);
            assertRefreshDropsThePendingPage(Start.fragment(activity, tab).getView(), grid);
        }
    }

    @Test
    public void everyThirdWallpaperClickShowsTheInterstitial() throws Exception {
        RecyclerView grid = list(startApp(), RecentWallpaperFragment.class, 9);
        assertOnlyTheThirdClickShowsTheInterstitial(grid);
    }
}
