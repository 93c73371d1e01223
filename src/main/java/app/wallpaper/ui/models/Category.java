/*
 * Holds one category's id, name, image file name and wallpaper count, all as strings fixed at
 * construction; the count is kept as text and shown as it came.
 */
package app.wallpaper.ui.models;

/**
 * One category as the server sends it and as WallpaperDatabase stores it.
 */
public class Category {
    private final String categoryId, categoryName, categoryImage, totalWallpaper;

    public Category(String categoryId, String categoryName, String categoryImage, String totalWallpaper) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.categoryImage = categoryImage;
        this.totalWallpaper = totalWallpaper;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getCategoryImage() {
        return categoryImage;
    }

    public String getTotalWallpaper() {
        return totalWallpaper;
    }
}
