/*
 * Carries one location fix; LocationReceiver posts it only with a non-null location.
 */
package de.lorvenix.gba.event;

import android.location.Location;

public class LocationUpdateEvent {
    public final Location location;

    public LocationUpdateEvent(Location location) {
        this.location = location;
    }
}
