/*
 * Stand-in for Google Play services' fused location callback, a program of the phone that isn't
 * here; FusedLocationProviderClient calls it with each batch of fixes.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
