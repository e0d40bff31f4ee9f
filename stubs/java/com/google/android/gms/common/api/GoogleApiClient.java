/*
 * Stand-in for Google Play services' GoogleApiClient (its client needs the Play services app): it
 * connects when the device has Android's LocationManager, to which the location API hands on.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;

import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

    private final Context context;
    private LocationManager locationManager;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        return new ConnectionResult(isConnected() ? ConnectionResult.SUCCESS : ConnectionResult.API_UNAVAILABLE);
    }

    public boolean isConnected() {
        return locationManager != null;
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
