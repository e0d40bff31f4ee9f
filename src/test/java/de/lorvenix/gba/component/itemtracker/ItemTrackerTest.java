/*
 * Robolectric tests of the item tracker component in MainActivity3. They cover map markers for the
 * items after a first location, sign-in with a PIN against PortalStub, sending the device's own
 * position through the switch, answers to RequestLocationEvent, and the activity's permission
 * results. showTracker must run before signIn, awaitMarkers and icon, because it sets the main and
 * tracker fields those helpers read. location() advances the main looper's clock by 10 s on each
 * call before it stamps the fix, so fixes built one after another lie at least 10 s apart in
 * elapsed realtime.
 */
package de.lorvenix.gba.component.itemtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import de.lorvenix.R;
import de.lorvenix.gba.AppTest;
import de.lorvenix.gba.event.CameraAccessGrantedEvent;
import de.lorvenix.gba.event.ExtStorageAccessGrantedEvent;
import de.lorvenix.gba.event.LocationUpdateEvent;
import de.lorvenix.gba.event.RequestLocationEvent;
import de.lorvenix.gba.event.SelectComponentEvent;
import de.lorvenix.gba.navigation.MainActivity3;

import io.paperdb.Paper;

import java.time.Duration;

import org.junit.Test;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import portalstub.PortalStub;

public class ItemTrackerTest extends AppTest {

    /**
     * Set by showTracker; null in tests that don't call it.
     */
    private MainActivity3 main;
    private ItemTrackerFragment tracker;

    /**
     * With permitted false nothing is granted, and the activity then asks for the permissions
     * itself, with request code 9665 (see the last test).
     */
    private void showTracker(boolean permitted) throws Exception {
        if (permitted) {
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        main = launch(null).get();
        // Switches the content frame to the tracker through the event bus rather than through the
        // navigation UI.
        app().getEventBus().post(new SelectComponentEvent("tracker"));
        shown(main);
        // The cast fails if the content frame holds another component's fragment.
        tracker = (ItemTrackerFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The fix is given wall time and elapsed realtime, but no accuracy or other fields.
     */
    private static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        // Updates come at the requested interval (10 s) at the most.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Read after the idle, so this stamp is 10 s past the previous fix's. For example, two
        // calls give stamps that differ by at least 10,000,000,000 ns.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Sends the PIN through the fragment's own options menu: it inflates the menu into a RoboMenu,
     * clicks the "Anmelden" item and confirms the dialog that opens.
     */
    private void signIn(String pin) {
        RoboMenu menu = new RoboMenu(main);
        tracker.onCreateOptionsMenu(menu, null);
        ((RoboMenuItem) menu.findMenuItem("Anmelden")).click();
        // The click must have opened a MaterialDialog as the latest dialog; any other dialog type
        // makes this cast fail.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(pin);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Runs the main looper on, 100 ms at a time, as the refresh cycle waits. */
    private void awaitMarkers(int count) throws Exception {
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Compares the count exactly and counts overlays of any kind, so one extra overlay
            // also keeps the wait going.
            return tracker.map.getOverlays().size() == count;
        });
    }

    private int icon(int marker) {
        // Reads the osmdroid Marker's private icon field by reflection; the overlay at that index
        // must be a Marker.
        Drawable icon = ReflectionHelpers.getField(tracker.map.getOverlays().get(marker), "mIcon");
        return shadowOf(icon).getCreatedFromResId();
    }

    @Test
    public void firstLocationShowsTheItemsAsMarkersUntilLeft() throws Exception {
        showTracker(true);

        app().getEventBus().post(new LocationUpdateEvent(location(52.5, 13.4)));
        // PortalStub serves two items here, so two markers are expected.
        awaitMarkers(2);

        // The taxi's coordinates come from the portal data and not from the device's fix at 52.5,
        // 13.4.
        Marker taxi = (Marker) tracker.map.getOverlays().get(0);
        assertEquals(52.52, taxi.getPosition().getLatitude(), 1e-9);
        assertEquals(13.405, taxi.getPosition().getLongitude(), 1e-9);
        assertEquals(R.drawable.taxi, icon(0));
        assertEquals(R.drawable.ice_truck, icon(1));

        signIn("1234");
        app().getEventBus().post(new SelectComponentEvent("news"));
        main.getSupportFragmentManager().executePendingTransactions();
        // Created after leaving the tracker, so it records only events posted from then on.
        Probe probe = new Probe();
        await(() -> Paper.book("itemTracker").read("tracker") != null);
        // Gives the main looper 20 s of time in which a still-scheduled refresh would post
        // UpdateMarkers; the assertion checks that none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(probe.events.stream().noneMatch(ItemTrackerFragment.UpdateMarkers.class::isInstance));
    }

    @Test
    public void signInWithTheRightPinShowsThePositionCardAWrongOneFails() throws Exception {
        showTracker(true);

        signIn("0000");
        // The wrong PIN 0000 ends in this toast.
        await(() -> "Registrierung fehlgeschlagen!".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed sign-in nothing is stored under "tracker".
        assertEquals(null, Paper.book("itemTracker").read("tracker"));

        signIn("1234");
        await(() -> Paper.book("itemTracker").read("tracker") != null);
        assertEquals(View.VISIBLE, tracker.getView().findViewById(R.id.tracker_position_card).getVisibility());
        // A successful sign-in links the portal item taxi-1 to this device's id.
        assertEquals(app().getDeviceId_2(), PortalStub.item("tracker", "taxi-1").get("deviceId").asText());
    }

    @Test
    public void switchSendsTheOwnPositionUntilSwitchedOff() throws Exception {
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Set before launch so that a last known GPS location exists when the switch is turned on.
        shadowOf(locationManager).simulateLocation(location(52.0, 13.0));
        showTracker(true);
        signIn("1234");
        await(() -> Paper.book("itemTracker").read("tracker") != null);

        ((Switch) tracker.getView().findViewById(R.id.tracker_switch)).setChecked(true);
        // Passes once the portal item has a lastPositionUpdate field.
        await(() -> PortalStub.item("tracker", "taxi-1").get("lastPositionUpdate"));
        // The position is stored longitude first: the fix at latitude 52.0 and longitude 13.0
        // becomes [13.0,52.0].
        assertEquals("[13.0,52.0]", PortalStub.item("tracker", "taxi-1").get("position").toString());

        // Turning the switch on registers GPS updates with the LocationManager.
        await(() -> !shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // Cleared so that the next started service is the one started by the following fix.
        shadowOf(app()).clearStartedServices();
        shadowOf(locationManager).simulateLocation(location(52.1, 13.1));
        // Robolectric records the service the fix's PendingIntent starts but doesn't run it, so
        // the test builds LocationReceiver with that intent and runs startCommand by hand.
        Robolectric.buildService(LocationReceiver.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
        await(() -> PortalStub.item("tracker", "taxi-1").get("position").toString().equals("[13.1,52.1]"));
        await(() -> ((TextView) tracker.getView().findViewById(R.id.tracker_position)).getText().toString().startsWith("zuletzt am "));

        ((Switch) tracker.getView().findViewById(R.id.tracker_switch)).setChecked(false);
        // Switching off removes the GPS updates again.
        await(() -> shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        shadowOf(app()).clearStartedServices();
        shadowOf(locationManager).simulateLocation(location(52.2, 13.2));
        // Once updates are removed, a new fix starts no service.
        assertEquals(null, shadowOf(app()).getNextStartedService());
        app().getEventBus().post(new LocationUpdateEvent(location(52.3, 13.3)));
        // No state change can be awaited when nothing should happen, so the test sleeps for 500 ms
        // and then checks that the position is still the one from the last fix sent while on.
        Thread.sleep(500);
        assertEquals("[13.1,52.1]", PortalStub.item("tracker", "taxi-1").get("position").toString());
    }

    @Test
    public void requestLocationPostsTheLastLocationOnlyWithThePermission() throws Exception {
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(52.0, 13.0));
        launch(null);
        Probe probe = new Probe();

        // No location permission has been granted yet.
        app().getEventBus().post(new RequestLocationEvent());
        Thread.sleep(500);
        // Only one event reaches the probe after the first request. Once the permission is
        // granted, the answer is a LocationUpdateEvent carrying the simulated fix.
        assertEquals(1, probe.events.size());

        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app().getEventBus().post(new RequestLocationEvent());
        assertEquals(52.0, probe.await(LocationUpdateEvent.class).location.getLatitude(), 0);
    }

    @Test
    public void permissionResultsPostTheirEventsAndAskForGps() throws Exception {
        showTracker(false);
        // 9665 is the request code of the location and storage request; the camera's request uses
        // 9765.
        assertEquals(9665, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // GPS is turned off so that the granted location permission leads to the "Hinweis" dialog.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Probe probe = new Probe();

        // The grant results 0 equal PackageManager.PERMISSION_GRANTED.
        main.onRequestPermissionsResult(9665, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0, 0});
        assertEquals("Hinweis", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        shown(main);
        // After the result, the content frame holds a fragment other than the tracker that
        // showTracker found.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) != tracker);
        probe.await(ExtStorageAccessGrantedEvent.class);

        main.onRequestPermissionsResult(9765, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        probe.await(CameraAccessGrantedEvent.class);
    }
}
