/*
 * Stand-in for Google Play services' LocationRequest: interval and priority of location updates.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;
    private int priority;

    public LocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
