/*
 * Carries one wallpaper's fields unchanged from a server reply or a cache row, each set once in
 * the constructor. The two counts are ints, read with getInt from JSON and from the cursor, while
 * featured is kept as a string.
 */
package app.wallpaper.ui.models;

/**
 * One wallpaper as the server sends it (less its page place "no") and as WallpaperDatabase
 * stores it.
 */
public class Wallpaper {
    private final String imageId, imageUpload, imageUrl, type;
    private final int viewCount, downloadCount;
    private final String featured, tags, categoryId, categoryName;

    /**
     * The argument order matches the column order WallpaperDatabase writes and reads back, so
     * cursor indices 1 to 10 map onto it in sequence.
     */
    public Wallpaper(String imageId, String imageUpload, String imageUrl, String type, int viewCount,
                     int downloadCount, String featured, String tags, String categoryId, String categoryName) {
        this.imageId = imageId;
        this.imageUpload = imageUpload;
        this.imageUrl = imageUrl;
        this.type = type;
        this.viewCount = viewCount;
        this.downloadCount = downloadCount;
        this.featured = featured;
        this.tags = tags;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
    }

    public String getImageId() {
        return imageId;
    }

    /**
     * The file name under the server's upload folder; MyApplication.getUploadUrl turns it into the
     * address the image views load.
     */
    public String getImageUpload() {
        return imageUpload;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getType() {
        return type;
    }

    public int getViewCount() {
        return viewCount;
    }

    public int getDownloadCount() {
        return downloadCount;
    }

    public String getFeatured() {
        return featured;
    }

    public String getTags() {
        return tags;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
