/*
 * Started service that takes the location carried in its start intent under KEY_LOCATION_CHANGED,
 * posts it on the event bus and stops again; binding is not supported.
 */
package de.lorvenix.gba.component.itemtracker;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.event.LocationUpdateEvent;

/**
 * Receives the location updates requested for the item tracker and posts each as a
 * {@link LocationUpdateEvent}.
 */
public class LocationReceiver extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without the extra, posts nothing.
        Location location = intent != null ? (Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED) : null;
        if (location != null) {
            ((GbaApplication) getApplication()).getEventBus().post(new LocationUpdateEvent(location));
        }
        // stopSelf(startId) stops only if no later start is pending, so overlapping updates are
        // each handled.
        stopSelf(startId);
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
