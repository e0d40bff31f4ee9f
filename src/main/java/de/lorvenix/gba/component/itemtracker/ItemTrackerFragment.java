/*
 * Shows a map of tracked items for the component in componentRef, refreshes it every 10 seconds,
 * and can upload this device's own position. On view creation it checks location and storage
 * permissions and GPS, then posts a RequestLocationEvent. While the map is uninitialized, each
 * LocationUpdateEvent schedules checkForUpdates, which posts UpdateMarkers every 10 s; that
 * handler sets up the map once, then reloads all items as markers. A menu entry registers the
 * device with a PIN and stores the returned TrackedItem in the Paper book "itemTracker" under
 * componentRef, and the upload reads that stored item. currentLocation, initialized and
 * sendOwnPosition are shared between background and main-thread handlers.
 */
package de.lorvenix.gba.component.itemtracker;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import de.lorvenix.R;
import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.GbaFragment;
import de.lorvenix.gba.event.ExtStorageAccessGrantedEvent;
import de.lorvenix.gba.event.LocationUpdateEvent;
import de.lorvenix.gba.event.RequestLocationEvent;
import de.lorvenix.gba.event.SelectComponentEvent;
import de.lorvenix.gba.event.StopLocationTrackingEvent;
import de.lorvenix.portal.dto.component.itemtracker.TrackedItem;

import io.paperdb.Paper;

import java.util.Date;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import pub.devrel.easypermissions.EasyPermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ItemTrackerFragment extends GbaFragment {

    /**
     * Assigned in onViewCreated; zoom, tiles and controls are configured once, on the first
     * UpdateMarkers.
     */
    MapView map;
    /**
     * Written by the background location handler and read on the main thread to center the map;
     * stays null until the first update arrives.
     */
    Location currentLocation;
    /**
     * False until the first UpdateMarkers runs; while false, every location update reschedules the
     * polling runnable, and after that the runnable repeats on its own.
     */
    boolean initialized = false;
    /**
     * Toggled by the switch; while true, each location update is uploaded to the server.
     */
    boolean sendOwnPosition = false;

    /**
     * Handler() binds to the Looper of the thread that builds the fragment, so the runnable runs
     * there.
     */
    private Handler customHandler = new Handler();
    /**
     * Posts UpdateMarkers, then reposts itself 10000 ms later, so the refresh repeats every 10 s
     * until onDestroy removes it.
     */
    private Runnable checkForUpdates = new Runnable() {
        public void run() {
            application.getEventBus().post(new UpdateMarkers());
            customHandler.postDelayed(checkForUpdates, 10000);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the login entry never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        application.setActivityStarted(true);
    }

    @Override
    public void onDestroy() {
        // Removing the pending runnable stops the 10 s chain; otherwise it would keep posting
        // UpdateMarkers after the fragment is gone.
        customHandler.removeCallbacks(checkForUpdates);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.itemtracker_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // osmdroid sends this user agent with tile requests, so it is set before the map can load
        // tiles.
        OpenStreetMapTileProviderConstants.setUserAgentValue(application.getPackageName());
        map = view.findViewById(R.id.trackermap);
        Switch trackerSwitch = view.findViewById(R.id.tracker_switch);
        trackerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // Set before the request, whose first location may arrive on another thread
                    // at once.
                    sendOwnPosition = true;
                    application.getEventBus().post(new RequestLocationEvent(true));
                    view.findViewById(R.id.tracker_send_indicator).setVisibility(View.VISIBLE);
                } else {
                    application.getEventBus().post(new StopLocationTrackingEvent());
                    view.findViewById(R.id.tracker_send_indicator).setVisibility(View.INVISIBLE);
                    sendOwnPosition = false;
                }
            }
        });

        // Each new view starts without uploading until the switch is turned on.
        sendOwnPosition = false;
        permissionCheck();

    }

    /**
     * check for rights and location service
     */
    private void permissionCheck() {
        // Both permissions are checked together; if either is missing, both are requested with
        // code 9665.
        if (EasyPermissions.hasPermissions(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            // With GPS on, location updates are requested at once; otherwise a dialog asks the
            // user to enable it, and any button posts a request anyway.
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                application.getEventBus().post(new RequestLocationEvent(false));
            else {
                new MaterialDialog.Builder(getActivity()).title("Hinweis").content("Bitte aktivieren Sie die Standortdienste auf Ihrem Gerät und starten Sie die App neu!").positiveText("OK").onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        application.getEventBus().post(new RequestLocationEvent(true));
                    }
                }).show();
            }
        } else {
            // After ExtStorageAccessGrantedEvent arrives, its handler below reruns this whole
            // check.
            EasyPermissions.requestPermissions(
                    getActivity(),
                    "Wir benötigen den aktuellen Standort, um den initialen Kartenausschnitt optimal zu bestimmen. Weiterhin werden Kartendaten auf dem Gerät gespeichert, um den Aufbau der Darstellung zu beschleunigen und den Netzwerkverkehr zu reduzieren.",
                    9665,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE
            );
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Overflow-only entry (SHOW_AS_ACTION_NEVER) that opens the PIN dialog; returning true
        // marks the click as consumed.
        menu.add("Anmelden")
                .setIcon(R.drawable.ic_local_taxi_white_48dp)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        showPinDialog();
                        return true;
                    }
                })
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    /**
     * Masked text input; the entered text is passed unchanged as the PIN to registerDevice.
     */
    private void showPinDialog() {
        new MaterialDialog.Builder(getActivity())
                .title("Anmeldung")
                .content("Bitte geben Sie den Anmeldecode ein")
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .input("", "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        registerDevice(input.toString());
                    }
                })
                .show();
    }

    /**
     * Sends component ref, device id and PIN asynchronously; Retrofit gives a null body for
     * non-2xx responses, which is treated as a failed registration just like a network failure.
     */
    private void registerDevice(final String pinCode) {
        TrackedItem item = new TrackedItem();
        item.setItemTrackerId(componentRef);
        item.setDeviceId(application.getDeviceId_2());
        item.setPinCode(pinCode);

        Tellavio.getTellavioAPI().registerToTrackedItem(componentRef, item).enqueue(new Callback<TrackedItem>() {
            @Override
            public void onResponse(Call<TrackedItem> call, Response<TrackedItem> response) {
                TrackedItem item = response.body();
                if (item == null) {
                    showError("Registrierung fehlgeschlagen!");
                } else {
                    // The server's returned item, not the one sent, is stored; the upload path
                    // reads it back as the template for every position post.
                    Paper.book("itemTracker").write(componentRef, item);
                    // The view may already be destroyed when the asynchronous callback arrives.
                    if (getView() != null)
                    getView().findViewById(R.id.tracker_position_card).setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onFailure(Call<TrackedItem> call, Throwable t) {
                showError("Registrierung fehlgeschlagen!");
            }
        });

    }

    /**
     * is registered into component
     */
    private boolean isTrackedDevice(){
        // Registration counts as present when any item is stored under componentRef; used on map
        // setup to show the position card.
        TrackedItem item = Paper.book("itemTracker").read(componentRef);
        return item != null;
    }

    private void showError(String message) {
        // Guard needed because callers are asynchronous callbacks that can fire after the fragment
        // is detached.
        if (isAdded())
        application.showToast(getActivity(), message, Gravity.CENTER);
    }


    /**
     * GPS location device-wide updates
     */
    public void onEventBackgroundThread(LocationUpdateEvent event) {
        application.setActivityStarted(true);
        currentLocation = event.location;

        if (sendOwnPosition) {
            TrackedItem item = Paper.book("itemTracker").read(componentRef);
            item.setLastPositionUpdate(null);
            item.setDeviceId(application.getDeviceId_2());
            // Stored as longitude then latitude: for lat 52.5, lon 13.4 the array is {13.4, 52.5};
            // the marker code reads it back in that order.
            item.setPosition(new double[]{currentLocation.getLongitude(), currentLocation.getLatitude()});

            Call<String> call = Tellavio.getTellavioAPI().postCurrentPosition(item);
            try {
                // Posted before the request, so the "last update" text changes even when the
                // upload throws; such exceptions are only logged.
                application.getEventBus().post(new PositionRefresh(currentLocation));
                call.execute();
            } catch (Exception e) {
                Log.e(ItemTrackerFragment.class.getSimpleName(), "Problem", e);
            }
        }


        // Each update before initialization restarts a 100 ms countdown, so the first map setup
        // runs shortly after locations start arriving.
        if (!initialized) {
            customHandler.removeCallbacks(checkForUpdates);
            customHandler.postDelayed(checkForUpdates, 100);
        }
    }

    public void onEventMainThread(PositionRefresh event) {
        if (!isAdded()) return;
        TextView text = getView().findViewById(R.id.tracker_position);
        // Shows the device's current local time when the refresh is handled, not the location's
        // own timestamp.
        text.setText("zuletzt am " + new Date().toLocaleString());
    }
    public void onEventMainThread(UpdateMarkers event) {

        // Hidden again in every path of the callback below, including a null body and a failure.
        application.showGlobalProgress(true);

        /*
         * Init
         */
        if (!initialized) {
            // One-time setup, flagged first so later UpdateMarkers events skip it.
            initialized = true;
            map.setBuiltInZoomControls(true);
            map.setMultiTouchControls(true);
            map.setTilesScaledToDpi(true);
            map.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);

            IMapController mapController = map.getController();
            mapController.setZoom(12);
            // Centered only when a location has already arrived; GeoPoint takes latitude first.
            if(currentLocation != null)
            mapController.setCenter(new GeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude()));

            if(isTrackedDevice())
                getView().findViewById(R.id.tracker_position_card).setVisibility(View.VISIBLE);
        }

        /*
         * Refresh
         */
        Tellavio.getTellavioAPI().loadAllItems(componentRef).enqueue(new Callback<List<TrackedItem>>() {
            @Override
            public void onResponse(Call<List<TrackedItem>> call, Response<List<TrackedItem>> response) {
                // A null body (for example a non-2xx reply) leaves the existing markers in place.
                List<TrackedItem> items = response.body();
                if (items == null) {
                    application.showGlobalProgress(false);
                    return;
                }
                // All overlays are dropped and rebuilt on each refresh, so only the freshly loaded
                // items remain on the map.
                map.getOverlays().clear();

                for (TrackedItem item : items) {
                    Marker marker = new Marker(map);
                    marker.setTitle(item.getLabel());
                    // Position is stored as {longitude, latitude} while GeoPoint wants latitude
                    // first, hence index 1 before 0.
                    marker.setPosition(new GeoPoint(item.getPosition()[1], item.getPosition()[0]));

                    // Both hyphen and underscore spellings map to the same icons; an unknown or
                    // null marker falls to the car icon.
                    if ("taxi".equals(item.getMarker())) {
                        marker.setIcon(getResources().getDrawable(R.drawable.taxi));
                    } else if ("car".equals(item.getMarker())) {
                        marker.setIcon(getResources().getDrawable(R.drawable.itemtracker_car));
                    } else if ("ice-truck".equals(item.getMarker()) || "ice_truck".equals(item.getMarker())) {
                        marker.setIcon(getResources().getDrawable(R.drawable.ice_truck));
                    } else if ("ice-bike".equals(item.getMarker()) || "ice_bike".equals(item.getMarker())) {
                        marker.setIcon(getResources().getDrawable(R.drawable.ice_bike));
                    } else {
                        marker.setIcon(getResources().getDrawable(R.drawable.itemtracker_car));
                    }

                    map.getOverlays().add(marker);

                }
                // Forces a redraw so the replaced overlays become visible.
                map.invalidate();
                application.showGlobalProgress(false);
            }

            @Override
            public void onFailure(Call<List<TrackedItem>> call, Throwable t) {
                application.showGlobalProgress(false);
            }
        });


    }

    /**
     * Reruns the permission and GPS check after access was granted, then posts
     * SelectComponentEvent for this component.
     */
    public void onEventMainThread(ExtStorageAccessGrantedEvent event){
        permissionCheck();
        application.getEventBus().post(new SelectComponentEvent(componentRef));
    }

    /**
     * Carries no data; only its arrival triggers the map refresh.
     */
    public static class UpdateMarkers {
    }

    /**
     * The main-thread handler uses only its arrival, not the carried location.
     */
    public static class PositionRefresh {
        public Location location;
        PositionRefresh(Location location){
            this.location = location;
        }
    }
}
