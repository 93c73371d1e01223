package com.qq.wallpaper.utilities;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

/**
 * Builds the request every ad of the app loads with.
 */
public class AdRequestFactory {
    public static AdRequest buildAdRequest(Context context) {
        return new AdRequest.Builder().build();
    }
}
