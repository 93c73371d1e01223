/*
 * Stand-in: the ad SDK's AdListener under the short name some of the app's code uses.
 */
package com.google.android.gms.ads;

public class b_2 extends AdListener {
}
