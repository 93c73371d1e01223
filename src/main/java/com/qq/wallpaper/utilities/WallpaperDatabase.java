/*
 * Keeps cached and favourite wallpapers and cached categories in one SQLite file through
 * SQLiteOpenHelper. Writers insert one row per call, and deleters remove rows by table, by
 * category id or by image id. There is no deduplication, so callers clear a table before refilling
 * it. Readers query every column, order by the autoincrement id so rows come back in insertion
 * order, and map the columns by position onto the model constructors. The thin aliases all land on
 * deleteAll, insertWallpaper or getWallpapers.
 */
package com.qq.wallpaper.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.wallpaper.ui.models.Category;
import app.wallpaper.ui.models.Wallpaper;

import java.util.ArrayList;

/**
 * The local cache: one table of wallpapers for each list the app shows (tbl_favorite holds the
 * favourites), and tbl_category. Rows are read back in the order they were written.
 */
public class WallpaperDatabase extends SQLiteOpenHelper {
    /**
     * Each name here gets the same eleven-column wallpaper schema in onCreate.
     */
    private static final String[] WALLPAPER_TABLES = {"tbl_recent", "tbl_featured", "tbl_popular", "tbl_random",
            "tbl_category_detail", "tbl_favorite"};

    public WallpaperDatabase(Context context) {
        // onCreate runs only when the file doesn't exist yet, on the first getReadableDatabase or
        // getWritableDatabase call.
        super(context, "wallpaper.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : WALLPAPER_TABLES) {
            // The column order here, id first, is what readWallpapers relies on when it reads
            // indices 1 to 10.
            db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, image_id TEXT, image_upload TEXT,"
                    + " image_url TEXT, type TEXT, view_count INTEGER, download_count INTEGER, featured TEXT, tags TEXT,"
                    + " category_id TEXT, category_name TEXT)");
        }
        db.execSQL("CREATE TABLE tbl_category (id INTEGER PRIMARY KEY AUTOINCREMENT, category_id TEXT,"
                + " category_name TEXT, category_image TEXT, total_wallpaper TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void deleteAll(String table) {
        // A null where clause deletes every row of the table.
        getWritableDatabase().delete(table, null, null);
    }

    public void clearTable(String table) {
        deleteAll(table);
    }

    public void deleteWallpapers(String table, String categoryId) {
        // Removes only that category's rows, leaving other categories cached in the same table.
        getWritableDatabase().delete(table, "category_id = ?", new String[]{categoryId});
    }

    public void deleteFavorite(String imageId) {
        // Deletes every row with that image id, so any duplicates go together.
        getWritableDatabase().delete("tbl_favorite", "image_id = ?", new String[]{imageId});
    }

    public boolean isFavorite(String imageId) {
        // A wallpaper counts as favourite when at least one tbl_favorite row has its image id.
        return !readWallpapers("tbl_favorite", "image_id = ?", imageId).isEmpty();
    }

    public void insertWallpaper(Wallpaper wallpaper, String table) {
        ContentValues values = new ContentValues();
        values.put("image_id", wallpaper.getImageId());
        values.put("image_upload", wallpaper.getImageUpload());
        values.put("image_url", wallpaper.getImageUrl());
        values.put("type", wallpaper.getType());
        values.put("view_count", wallpaper.getViewCount());
        values.put("download_count", wallpaper.getDownloadCount());
        values.put("featured", wallpaper.getFeatured());
        values.put("tags", wallpaper.getTags());
        values.put("category_id", wallpaper.getCategoryId());
        values.put("category_name", wallpaper.getCategoryName());
        // insert returns -1 on failure rather than throwing, and that result is not checked here.
        getWritableDatabase().insert(table, null, values);
    }

    public void addWallpaper(Wallpaper wallpaper, String table) {
        insertWallpaper(wallpaper, table);
    }

    public ArrayList<Wallpaper> getWallpapers(String table) {
        return readWallpapers(table, null);
    }

    /**
     * Takes the category id first and the table second, the reverse of deleteWallpapers, so the
     * two arguments are easy to swap.
     */
    public ArrayList<Wallpaper> getWallpapers(String categoryId, String table) {
        return readWallpapers(table, "category_id = ?", categoryId);
    }

    public ArrayList<Wallpaper> getAllWallpapers(String table) {
        return getWallpapers(table);
    }

    public ArrayList<Wallpaper> getPopularWallpapers(String table) {
        return getWallpapers(table);
    }

    public ArrayList<Wallpaper> getRecentWallpapers(String table) {
        return getWallpapers(table);
    }

    /**
     * With a null selection the empty args array adds no condition; ordering by id returns rows in
     * insertion order.
     */
    private ArrayList<Wallpaper> readWallpapers(String table, String selection, String... args) {
        ArrayList<Wallpaper> wallpapers = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(table, null, selection, args, null, null, "id");
        while (cursor.moveToNext()) {
            // Index 0 is the id column, so the model fields start at index 1.
            wallpapers.add(new Wallpaper(cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getInt(5), cursor.getInt(6), cursor.getString(7),
                    cursor.getString(8), cursor.getString(9), cursor.getString(10)));
        }
        cursor.close();
        return wallpapers;
    }

    public void addCategory(Category category, String table) {
        ContentValues values = new ContentValues();
        values.put("category_id", category.getCategoryId());
        values.put("category_name", category.getCategoryName());
        values.put("category_image", category.getCategoryImage());
        values.put("total_wallpaper", category.getTotalWallpaper());
        getWritableDatabase().insert(table, null, values);
    }

    public ArrayList<Category> getAllCategories(String table) {
        ArrayList<Category> categories = new ArrayList<>();
        // Same positional mapping as readWallpapers: index 0 is id, and indices 1 to 4 are the
        // category fields in the order onCreate declared them.
        Cursor cursor = getReadableDatabase().query(table, null, null, null, null, null, "id");
        while (cursor.moveToNext()) {
            categories.add(new Category(cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4)));
        }
        cursor.close();
        return categories;
    }
}
