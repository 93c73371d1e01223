/*
 * Stand-in for the ad SDK's AdRequest (the SDK is not served by Maven's registry): a request
 * carries nothing here, as no ad is fetched.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
