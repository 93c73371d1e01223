/*
 * Checks favourites end to end. A click in the Recent grid opens the image slider at that
 * position, and the slider's toolbar action marks the wallpaper. The Favorites drawer page then
 * lists it, and unmarking it there leaves the page empty once it is rebuilt. The helpers settle
 * the main looper before reading menu titles or after a drawer switch.
 */
package com.qq.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.wallpaper.fragments.FavoriteFragment;
import app.wallpaper.fragments.RecentWallpaperFragment;
import com.google.android.material.navigation.NavigationView;
import com.qq.wallpaper.activities.ActivityImageSlider;
import com.qq.wallpaper.activities.MainActivity;
import com.qq.wallpaper.utilities.SliderImageHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SliderAndFavoritesTest extends AppTest {

    /**
     * Checks that the slider intent carries the clicked position under POSITION_ID, with -1 if
     * absent, before building the slider from it.
     */
    private static ActivityImageSlider openSlider(MainActivity activity, int position) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityImageSlider.class.getName(), intent.getComponent().getClassName());
        assertEquals(position, intent.getIntExtra("POSITION_ID", -1));
        return Robolectric.buildActivity(ActivityImageSlider.class, intent).setup().get();
    }

    private static CharSequence favoriteAction(ActivityImageSlider slider) throws Exception {
        // An always-true condition skips the loop but still idles the main looper once, so the
        // menu's title update has run before the title is read.
        Start.waitFor(() -> true);
        return ((Toolbar) slider.findViewById(R.id.toolbar)).getMenu().findItem(R.id.favorite).getTitle();
    }

    private static void drawer(MainActivity activity, int item) throws Exception {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        // The same always-true wait just lets the page switch that the drawer started run.
        Start.waitFor(() -> true);
    }

    @Test
    public void aMarkedWallpaperShowsInFavoritesUntilUnmarked() throws Exception {
        MainActivity activity = startApp();
        click(list(activity, RecentWallpaperFragment.class, 9), 2);
        ActivityImageSlider slider = openSlider(activity, 2);
        ViewPager pager = slider.findViewById(R.id.viewpager);
        assertEquals(2, pager.getCurrentItem());
        // Position 2 of the newest-first Recent list is image 38, after 40 and 39.
        assertEquals("38", SliderImageHolder.images.get(2).getImageId());
        for (int i = 0; i < pager.getChildCount(); i++) {
            // ViewPager keeps neighbouring pages as children; the one whose left edge equals the
            // scroll offset is the page in view.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                // The shown page is the City wallpaper's image, the server's city.png.
                ImageView page = (ImageView) pager.getChildAt(i);
                Start.waitFor(() -> page.getDrawable() != null);
                assertEquals(Color.rgb(69, 90, 100), ((BitmapDrawable) page.getDrawable()).getBitmap().getPixel(0, 0));
            }
        }
        assertEquals("Add favorite", favoriteAction(slider));
        shadowOf(slider).clickMenuItem(R.id.favorite);
        assertEquals("Remove favorite", favoriteAction(slider));

        drawer(activity, R.id.drawer_favorite);
        assertEquals(activity.getString(R.string.drawer_favorite), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        click(list(activity, FavoriteFragment.class, 1), 0);
        ActivityImageSlider favorite = openSlider(activity, 0);
        assertEquals("38", SliderImageHolder.images.get(0).getImageId());
        shadowOf(favorite).clickMenuItem(R.id.favorite);
        assertEquals("Add favorite", favoriteAction(favorite));

        drawer(activity, R.id.drawer_wallpaper);
        list(activity, RecentWallpaperFragment.class, 9);
        // Leaving and re-entering Favorites rebuilds the list, which now holds nothing and shows
        // the empty view.
        drawer(activity, R.id.drawer_favorite);
        list(activity, FavoriteFragment.class, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_no_favorite).getVisibility());
    }
}
