/*
 * Stand-in for Google Play services' location priorities, a program of the phone that isn't here.
 */
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
}
