/*
 * Builds the tabbed home screen: a scrollable TabLayout bound to a ViewPager whose pages are the
 * category, recent, featured, popular and shuffle fragments. The page count and the pager's
 * offscreen limit both come from pageLimit. With five pages, no page is more than four away from
 * the current one, so each page stays alive once created. The toolbar is handed to MainActivity
 * during view creation and initialised once the activity is created.
 */
package app.wallpaper.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.qq.wallpaper.R;
import com.qq.wallpaper.activities.MainActivity;
import com.qq.wallpaper.utilities.AppBarLayoutBehavior;

/**
 * Hosts the five main tabs.
 */
public class MainTabsFragment extends Fragment {
    public TabLayout tabLayout;
    public ViewPager viewPager;
    /**
     * Serves as both the tab count in getCount and the offscreen page limit. Adding a tab means
     * raising this value and adding a case to both switches in TabPagerAdapter.
     */
    public static int pageLimit = 5;
    private Toolbar toolbar;
    private MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_layout, container, false);

        AppBarLayout appBarLayout = (AppBarLayout) rootView.findViewById(R.id.tab_appbar_layout);
        // The cast requires the app bar's parent to be a CoordinatorLayout. The behavior set here
        // replaces whatever behavior the app bar had.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        params.setBehavior(new AppBarLayoutBehavior());

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabGravity(1);

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        viewPager.setOffscreenPageLimit(pageLimit);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        setupToolbar();

        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager()));

        // Posting defers the binding to a runnable queued on the UI thread, which runs after
        // onCreateView returns. The pager then opens on position 1, the recent tab, instead of the
        // category tab.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                viewPager.setCurrentItem(1);
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        // The cast requires MainActivity as host. It is set before onCreateView so setupToolbar
        // can call it there.
        mainActivity = (MainActivity) ctx;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mainActivity.initToolbar(toolbar);
    }

    private void setupToolbar() {
        toolbar.setTitle(getString(R.string.app_name));
        mainActivity.setToolbar(toolbar);
    }

    public class TabPagerAdapter extends FragmentStatePagerAdapter {

        private TabPagerAdapter(FragmentManager fm) {
            super(fm, 1);
        }

        @Override
        public int getCount() {
            return pageLimit;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same positions as getItem, so the two switches must stay aligned;
            // any position outside 0–4 gives null.
            switch (position) {
                case 0:
                    return getResources().getString(R.string.tab_category);
                case 1:
                    return getResources().getString(R.string.tab_recent);
                case 2:
                    return getResources().getString(R.string.tab_featured);
                case 3:
                    return getResources().getString(R.string.tab_popular);
                case 4:
                    return getResources().getString(R.string.tab_shuffle);
                default:
                    return null;
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment for the position; the page order here must match the
            // titles above.
            switch (position) {
                case 0:
                    return new CategoryFragment();
                case 1:
                    return new RecentWallpaperFragment();
                case 2:
                    return new FeaturedFragment();
                case 3:
                    return new PopularFragment();
                case 4:
                    return new RandomWallpaperFragment();
                default:
                    return null;

            }
        }

    }
}
