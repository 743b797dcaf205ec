// Stand-in for play-services-location (not served here): how often and how far apart location
// updates are wanted.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    /**
     * Both default to 0 here; in the real request the fastest interval defaults to a sixth of the
     * interval.
     */
    long interval, fastestInterval;
    int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    float smallestDisplacement;

    public LocationRequest setInterval(long millis) { interval = millis; return this; }

    public LocationRequest setFastestInterval(long millis) { fastestInterval = millis; return this; }

    public LocationRequest setPriority(int priority) { this.priority = priority; return this; }

    public LocationRequest setSmallestDisplacement(float meters) { smallestDisplacement = meters; return this; }
}
