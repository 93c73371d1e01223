/*
 * Pages through a snapshot of SliderImageHolder.images with a ViewPager, one NetworkImageView per
 * page, starting at the index in the POSITION_ID extra. The current page decides which wallpaper
 * the favourite menu item acts on. Its title comes from a database lookup each time the menu is
 * built. A page change and a toggle both invalidate the menu so the title follows. Toggling adds a
 * row to tbl_favorite or deletes the rows with that image id.
 */
package com.qq.wallpaper.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.NetworkImageView;
import com.qq.wallpaper.R;
import com.qq.wallpaper.utilities.SliderImageHolder;
import com.qq.wallpaper.utilities.WallpaperDatabase;
import app.wallpaper.ui.models.Wallpaper;

import java.util.ArrayList;

/**
 * Full-size pages over SliderImageHolder.images, opening at POSITION_ID. The toolbar action marks
 * the shown wallpaper favourite (tbl_favorite) or unmarks it.
 */
public class ActivityImageSlider extends AppCompatActivity {
    private ViewPager viewPager;
    private WallpaperDatabase database;
    /** A copy: the next grid click refills the holder while this slider may still be open. */
    private final ArrayList<Wallpaper> images = new ArrayList<>(SliderImageHolder.images);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_slider);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Constructing the helper opens nothing yet; the file and its tables are created on the
        // first read or write, which is the favourite lookup when the menu is built.
        database = new WallpaperDatabase(this);
        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as its key, so a page matches its
                // key by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Pages are built in code and not recycled: destroyItem removes the view, and a
                // revisit creates and loads a new one, where the image loader's memory cache can
                // spare a refetch.
                NetworkImageView image = new NetworkImageView(ActivityImageSlider.this);
                MyApplication app = MyApplication.getInstance();
                image.setImageUrl(app.getUploadUrl(images.get(position).getImageUpload()), app.getImageLoader());
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Set after the adapter so the pager has pages to move to; without the extra it opens at
        // index 0.
        viewPager.setCurrentItem(getIntent().getIntExtra("POSITION_ID", 0));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Rebuilds the menu so the favourite title matches the wallpaper now shown.
                invalidateOptionsMenu();
            }
        });
    }

    private Wallpaper shownWallpaper() {
        // Reads the pager's current index into the copy the pages were built from, so the index
        // and the wallpaper agree.
        return images.get(viewPager.getCurrentItem());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_slider, menu);
        // Queried on every build rather than cached, so a favourite changed on another screen
        // shows the next time this menu is rebuilt.
        boolean favorite = database.isFavorite(shownWallpaper().getImageId());
        menu.findItem(R.id.favorite).setTitle(favorite ? R.string.favorite_remove : R.string.favorite_add);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.favorite) {
            Wallpaper wallpaper = shownWallpaper();
            // Checking before inserting keeps this path from adding a second tbl_favorite row for
            // a wallpaper already there.
            if (database.isFavorite(wallpaper.getImageId())) {
                database.deleteFavorite(wallpaper.getImageId());
            } else {
                database.addWallpaper(wallpaper, "tbl_favorite");
            }
            invalidateOptionsMenu();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
