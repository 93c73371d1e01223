/*
 * Starts MainActivity with plain Robolectric and checks the toolbar title and the five tab titles
 * in order. The wait is there because the tabs are present only after the looper has run.
 */
package com.qq.wallpaper;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.qq.wallpaper.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheTitledToolbarAndFiveTabsOnRecent() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Start.waitFor(() -> ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount() == 5);
        assertEquals(activity.getString(R.string.app_name), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        String[] titles = {"Category", "Recent", "Featured", "Popular", "Shuffle"};
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText());
        }
        // Index 1 is Recent, the tab selected at start.
        assertEquals(1, tabs.getSelectedTabPosition());
    }
}
