/*
 * Stand-in for Google Play services' location API (its client needs the Play services app): the
 * fused location API hands on to Android's LocationManager and its GPS provider.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

    public static final Object API = "LocationServices.API";

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    @SuppressLint("MissingPermission")
    public static class FusedLocationProviderApi {

        public Location getLastLocation(GoogleApiClient client) {
            return client.getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
            client.getLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, callbackIntent);
        }

        public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            client.getLocationManager().removeUpdates(callbackIntent);
        }
    }
}
