/*
 * Stand-in for Google Play services' fused location, a program of the phone that isn't here. It
 * hands out a FusedLocationProviderClient that works on Android's own LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
