/*
 * Launcher activity that loads the project specification on a background thread through the data
 * service and caches its beacon config in the "beacons" Paper book. It then starts
 * BeaconMonitoringService, switches to the UI thread to open MainActivity3, and finishes itself.
 */
package de.lorvenix.gba.component;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.ibeacon.BeaconMonitoringService;
import de.lorvenix.gba.navigation.MainActivity3;
import de.lorvenix.portal.dto.ProjectSpecification;

import io.paperdb.Paper;

/**
 * The launcher: loads the project specification (the portal's when online, the cached one when
 * offline), starts the beacon service and opens the main screen.
 */
public class SplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final GbaApplication application = (GbaApplication) getApplication();
        // The load may go to the network, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ProjectSpecification specification = application.getDataService().loadProjectSpecification(true);
                // A null specification or null beacons keeps any config cached earlier.
                if (specification != null && specification.getBeacons() != null) {
                    Paper.book("beacons").write("config", specification.getBeacons());
                }
                startService(new Intent(application, BeaconMonitoringService.class));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent main = new Intent(SplashScreen.this, MainActivity3.class);
                        // CLEAR_TOP with SINGLE_TOP reuses a running main screen, which then gets
                        // these extras through onNewIntent.
                        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Only these two extras are forwarded; MainActivityBase.takeExtras reads
                        // them to select a component or show a beacon.
                        for (String extra : new String[]{"componentId", "beaconId"}) {
                            if (getIntent().hasExtra(extra)) {
                                main.putExtra(extra, getIntent().getStringExtra(extra));
                            }
                        }
                        startActivity(main);
                        finish();
                    }
                });
            }
        }).start();
    }
}
