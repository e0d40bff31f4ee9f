/*
 * Stand-in for Google Play services' LocationRequest: interval and priority of location updates.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;

    public LocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    /**
     * The GPS provider that this stand-in hands on to is the high-accuracy one.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
