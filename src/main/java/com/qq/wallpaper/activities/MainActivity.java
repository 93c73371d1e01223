/*
 * Hosts one top-level fragment at a time in fragment_container, chosen from the navigation drawer.
 * Picking the favourites item shows a new FavoriteFragment, and any other item shows a new
 * MainTabsFragment. Fragments call setToolbar with their own toolbar, then initToolbar to attach
 * the drawer toggle to it.
 */
package com.qq.wallpaper.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.qq.wallpaper.R;

import app.wallpaper.fragments.FavoriteFragment;
import app.wallpaper.fragments.MainTabsFragment;

/**
 * The launcher screen: a drawer that switches between the wallpaper tabs and the favourites.
 * Each shown fragment brings its own toolbar through setToolbar and initToolbar.
 */
public class MainActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                showFragment(item.getItemId() == R.id.drawer_favorite ? new FavoriteFragment() : new MainTabsFragment());
                drawerLayout.closeDrawers();
                return true;
            }
        });
        // On a recreation the fragment manager restores the shown fragment itself, so doing this
        // again would swap the restored one for a fresh instance.
        if (savedInstanceState == null) {
            navigationView.setCheckedItem(R.id.drawer_wallpaper);
            showFragment(new MainTabsFragment());
        }
    }

    private void showFragment(Fragment fragment) {
        // replace removes the fragments the container holds before adding this one, so drawer
        // picks don't pile up.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    public void setToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    public void initToolbar(Toolbar toolbar) {
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // Matches the toggle's icon to whether the drawer is open right now.
        toggle.syncState();
    }
}
