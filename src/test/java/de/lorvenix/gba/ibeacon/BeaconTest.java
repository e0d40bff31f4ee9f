/*
 * Tests BeaconMonitoringService by handing it ranged beacons built with the AltBeacon library, all
 * of the configured UUID. The first test checks that one nearby beacon is chosen: it gets
 * notification 21 and a dialog, its id is stored as "candidate" in the "beacons" book, and leaving
 * the region removes the notification. The second test covers the service without a stored config,
 * passes whose beacons don't lead to a notification, and a launch intent carrying a beaconId
 * extra.
 */
package de.lorvenix.gba.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import de.lorvenix.gba.AppTest;

import io.paperdb.Paper;

import java.util.Arrays;

import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class BeaconTest extends AppTest {

    /**
     * Each test builds its own service; range() and the region calls use this field.
     */
    private BeaconMonitoringService service;

    /**
     * A pass of the radio: beacons of the configured UUID as major/minor/rssi triples (tx power -59;
     * rssi -30 is about 1 mm away, -50 0.19 m, -59 0.97 m, -80 4 m).
     */
    private void range(int... beacons) {
        // Set on each call, so the distances in the doc comment hold whatever calculator an
        // earlier test left behind.
        org.altbeacon.beacon.Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
        // Integer division drops incomplete triples; for example, ten values give three beacons
        // and the tenth value is ignored.
        org.altbeacon.beacon.Beacon[] found = new org.altbeacon.beacon.Beacon[beacons.length / 3];
        for (int i = 0; i < found.length; i++) {
            found[i] = new org.altbeacon.beacon.Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6")
                    .setId2(String.valueOf(beacons[3 * i])).setId3(String.valueOf(beacons[3 * i + 1]))
                    .setTxPower(-59).setRssi(beacons[3 * i + 2]).build();
        }
        service.didRangeBeaconsInRegion(Arrays.asList(found), service.region);
    }

    private static Notification notification() {
        // 21 is the id the service posts under; the shadow returns null when no notification with
        // that id exists.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(21);
    }

    @Test
    public void nearestEligibleBeaconIsNotifiedShownAndActivatedOnce() throws Exception {
        launch(null);
        service = Robolectric.buildService(BeaconMonitoringService.class).create().get();

        // 7/7 is as near as 1/3, yet the notified beacon is "stage".
        range(1, 1, -59, 1, 2, -50, 1, 3, -30, 7, 7, -30);
        assertEquals("Gleich beginnt der Vortrag.", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("stage", shadowOf(notification().contentIntent).getSavedIntent().getStringExtra("beaconId"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("stage", Paper.book("beacons").read("candidate"));

        // In a pass without the two nearest beacons, the notification text changes to another
        // beacon's.
        range(1, 1, -59, 1, 2, -50);
        assertEquals("Willkommen im Forum!", notification().extras.getString(Notification.EXTRA_TEXT));
        service.didExitRegion(service.region);
        assertNull(notification());
    }

    @Test
    public void beaconRules() throws Exception {
        service = Robolectric.buildService(BeaconMonitoringService.class).create().get();
        // Without a config written to the "beacons" book, the service creates no beacon manager.
        assertNull(service.beaconManager);
        Paper.book("beacons").write("config", app().getDataService().loadProjectSpecification(true).getBeacons());
        // Built again after the config is written, so that creation reads it.
        service = Robolectric.buildService(BeaconMonitoringService.class).create().get();
        Probe probe = new Probe();

        // 1/1 at about 4 m and 9/9 at 0.19 m give no notification.
        range(1, 1, -80, 9, 9, -50);
        assertNull(notification());
        range(1, 1, -59);
        assertEquals("entrance", Paper.book("beacons").read("candidate"));
        // The probe saw no events, although 1/1 at about 1 m became the candidate "entrance".
        assertTrue(probe.events.isEmpty());

        range(9, 9, -30);
        assertNull(notification());
        assertNull(Paper.book("beacons").read("config"));

        launch(new Intent().putExtra("beaconId", "stage"));
        // A launch with the beaconId extra leaves an entry under that id in the "beacons" book.
        assertTrue(Paper.book("beacons").contains("stage"));
    }
}
