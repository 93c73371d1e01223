/*
 * Stand-in: the ad SDK's InterstitialAd under the short name some of the app's code uses.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class i extends InterstitialAd {
    public i(Context context) {
        super(context);
    }
}
