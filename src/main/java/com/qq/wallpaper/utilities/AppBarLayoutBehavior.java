package com.qq.wallpaper.utilities;

import com.google.android.material.appbar.AppBarLayout;

/**
 * The behaviour MainTabsFragment gives its app bar: the app bar's own scrolling behaviour, set in
 * code.
 */
public class AppBarLayoutBehavior extends AppBarLayout.Behavior {
}
