/*
 * Runs as a sticky background service that watches for configured beacons and turns the nearest
 * eligible one into a notification, an event-bus post and a stored "candidate" id. On creation it
 * loads the beacon configuration from the Paper book "beacons"; only when that configuration has
 * entries does it set up the beacon manager and a region bootstrap. Entering the wildcard region
 * binds the manager, which leads to onBeaconServiceConnect starting ranging, and each ranging pass
 * lands in didRangeBeaconsInRegion. Leaving the region unbinds and clears notifications. The
 * configuration, the per-beacon activation dates and the candidate id all share the "beacons"
 * book.
 */
package de.lorvenix.gba.ibeacon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.Log;

import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.portal.dto.Beacon;
import de.lorvenix.portal.dto.Beacons;

import io.paperdb.Paper;

import java.util.Collection;
import java.util.Date;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class BeaconMonitoringService extends Service implements BootstrapNotifier, BeaconConsumer, RangeNotifier {

    /**
     * Compared against each configured beacon's proximity string to pick its activation radius in
     * metres.
     */
    final String PROXIMITY_IMMEDIATE = "immediate";
    final String PROXIMITY_NEAR = "near";
    final String PROXIMITY_FAR = "far";
    RegionBootstrap regionBootstrap;
    /**
     * Null identifiers act as wildcards, so this region matches every beacon the parser
     * recognises.
     */
    Region region=new Region("currentApp",null,null,null);
    GbaApplication application;
    BackgroundPowerSaver backgroundPowerSaver;
    Beacons config;
    NotificationManager notificationManager;
    BeaconManager beaconManager;
    ToneGenerator toneG=null;
    /**
     * Compared by reference to the ranged candidate, so a notification goes out only when the
     * chosen Beacon object changes.
     */
    Beacon lastCandidate=null;

    public BeaconMonitoringService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = ((GbaApplication)getApplicationContext());
        toneG=new ToneGenerator(AudioManager.STREAM_ALARM, 50);
        startMonitoring();
    }

    @Override
    public void onDestroy() {
        // toneG is created in onCreate before anything else can fail, so it is set here.
        toneG.release();
        if (regionBootstrap != null) {
            regionBootstrap.disable();
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which reruns
        // onCreate and so startMonitoring.
        return START_STICKY;
    }

    private void startMonitoring() {
        config = Paper.book("beacons").read("config",null);
        // With no configuration, no bootstrap is created, so the region callbacks that use
        // beaconManager and notificationManager never fire for this service.
        if(config==null || config.map.isEmpty()) {
            return;
        }
        beaconManager = BeaconManager.getInstanceForApplication(this);
        beaconManager.setForegroundScanPeriod(5000l);
        beaconManager.setBackgroundMode(false);
        // The default parsers are cleared so that only this one layout is used.
        beaconManager.getBeaconParsers().clear();
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        regionBootstrap = new RegionBootstrap(this, region);
        backgroundPowerSaver = new BackgroundPowerSaver(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }


    @Override
    public void didEnterRegion(Region region) {
        // Binding leads to onBeaconServiceConnect, where ranging actually begins.
        beaconManager.bind(this);
    }

    @Override
    public void didExitRegion(Region region) {
        beaconManager.unbind(this);
        notificationManager.cancelAll();
    }

    @Override
    public void didDetermineStateForRegion(int i, Region region) {

    }

    @Override
    public void didRangeBeaconsInRegion(Collection<org.altbeacon.beacon.Beacon> collection, Region region) {
        Beacon candidate=null;
        // Starts at 500 m as an upper bound, so any beacon inside its activation radius can become
        // the candidate.
        double dist=500;
        for(org.altbeacon.beacon.Beacon foundBeacon:collection) {
            // keine konfigurierten Beacons behandeln
            String extId=foundBeacon.getId1().toString().toUpperCase()+"/"+String.valueOf(foundBeacon.getId2())+"/"+String.valueOf(foundBeacon.getId3());
            if(!config.extId2intIdMap.containsKey(extId)) {
                Log.d("BEACON",extId+" not configured!");
                continue;
            }
            String intId=config.extId2intIdMap.get(extId);
            // bereits aktive Ziele behandeln
            Date active=Paper.book("beacons").read(intId,null);
            if(active!=null) {
                Log.d("BEACON","beacon "+extId+" schon aktiviert am "+active.toLocaleString());
                continue;
            }
            // Beacon-Config holen
            Beacon beacon=config.map.get(intId);
            if(!beacon.isEnabled()) {
                continue;
            }
            // Aktivierungsbereiche berücksichtigen
            double maxDist=0;
            // Rounds to millimetres, e.g. 1.23456 m gives 1234.56, then 1235, then 1.235 m. With
            // proximity "near" (3.0 m), 1.235 is below both 3.0 and 500, so this beacon becomes
            // the candidate.
            double roundedDist=(double)Math.round(foundBeacon.getDistance()*1000)/1000;
            Log.d("BEACON",extId+" Dist: "+roundedDist+" m ("+foundBeacon.getDistance()+")");

            if(PROXIMITY_IMMEDIATE.equals(beacon.getProximity())) {
                maxDist=0.2;
            } else if(PROXIMITY_NEAR.equals(beacon.getProximity())) {
                maxDist=3.0;
            } else if(PROXIMITY_FAR.equals(beacon.getProximity())) {
                maxDist=20.0;
            }
            if((roundedDist<maxDist) && (roundedDist<dist)) {
                candidate=beacon;
                dist= foundBeacon.getDistance();
            }
        }
        if(candidate!=null) {
            if("clear".equals(candidate.getMessage())) {
                // A "clear" beacon acts only when nearly touching (under 5 mm). It then wipes the
                // whole "beacons" book, including the configuration and the activation dates, and
                // removes every notification. In all cases it stops before the normal activation
                // path.
                if(dist<0.005) {
                    playTone(ToneGenerator.TONE_CDMA_ABBR_ALERT);
                    Paper.book("beacons").destroy();
                    notificationManager.cancelAll();
                }
                return;
            }
            Log.d("BEACON","Aktiviere: "+candidate.getName()+" Dist: "+dist+" m");
            // beim ersten Ranging wird auch eine Benachrichtigung gesendet
            if(lastCandidate!=candidate) {
                notify(candidate);
                lastCandidate = candidate;
            }
            // The candidate id is written on every ranging pass that finds one, not only when it
            // changes.
            Paper.book("beacons").write("candidate",candidate.getId());
            // The event is posted only when the application does not report a restart.
            if(!application.isRestart()) {
                application.getEventBus().post(candidate);
            }
        }

    }

    private void playTone(int toneType) {
        if(toneG!=null) {
            toneG.startTone(toneType, 400);
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        beaconManager.setRangeNotifier(this);
        try {
            // A RemoteException is swallowed, so ranging simply does not start.
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
        }
    }

    /**
     * Es wird eine Notifikation abgesetzt, welche den Benutzer auf ein aktiver Ziel hinweist.
     *
     * @param beacon
     */
    private void notify(Beacon beacon) {
        Notification.Builder nBuild=new Notification.Builder(this);
        nBuild.setContentTitle(application.getAppName())
                .setContentText(beacon.getMessage())
                .setAutoCancel(true)
                .setLights(Color.RED,300,1000)
                .setLargeIcon(application.getAppIcon())
                .setSmallIcon(R.drawable.ic_settings_input_antenna_white_48dp);
        nBuild.setDefaults(Notification.DEFAULT_SOUND);


        Intent runIntent=new Intent(application, SplashScreen.class);
        runIntent.putExtra("beaconId",beacon.getId());
        runIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // beaconId extra with the latest beacon.
        PendingIntent runPendIntent=PendingIntent.getActivity(application,0,runIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        nBuild.setContentIntent(runPendIntent);

        Notification.BigTextStyle noti=new Notification.BigTextStyle(nBuild);
        noti.bigText(beacon.getMessage());

        Notification notification=noti.build();

        // The fixed id 21 makes each new notification replace the previous one.
        notificationManager.notify(21, notification);

    }

}
