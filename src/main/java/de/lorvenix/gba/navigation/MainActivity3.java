/*
 * Main navigation activity that bridges system callbacks to the application's event bus.
 * Permission results go through EasyPermissions to the @AfterPermissionGranted methods, which post
 * events or answer a pending WebView geolocation callback. Location requests are handled on a
 * background thread by connecting a Google API client and publishing the last known location. They
 * can also start periodic updates delivered to LocationReceiver through a stored PendingIntent,
 * which a stop event later removes. onActivityResult sends scanner, image-crop, camera and
 * file-picker results to their handlers by intent action or request code.
 */
package de.lorvenix.gba.navigation;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.theartofdev.edmodo.cropper.CropImage;

import de.lorvenix.R;
import de.lorvenix.gba.WebViewJavascriptInterface;
import de.lorvenix.gba.component.itemtracker.LocationReceiver;
import de.lorvenix.gba.component.loaders.ComponentActivator;
import de.lorvenix.gba.event.CameraAccessGrantedEvent;
import de.lorvenix.gba.event.ExtStorageAccessGrantedEvent;
import de.lorvenix.gba.event.LocationUpdateEvent;
import de.lorvenix.gba.event.RequestLocationEvent;
import de.lorvenix.gba.event.ResumeEvent;
import de.lorvenix.gba.event.SelectComponentEvent;
import de.lorvenix.gba.event.StopLocationTrackingEvent;
import de.lorvenix.gba.push.PushCommand;
import de.lorvenix.gba.utils.CameraHelper;
import de.lorvenix.gba.utils.SpecialUrlHandler;
import de.lorvenix.portal.dto.PushNotification;

import io.paperdb.Paper;

import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity3 extends MainActivityBase {

    /**
     * When the callback is non-null, a location permission grant is returned through it for this
     * origin instead of a location request being posted.
     */
    public static String activeLocationOrigin;
    public static GeolocationPermissions.Callback activeLocationPermissionsCallback;

    private CameraHelper cameraHelper;
    private GoogleApiClient googleApiClient;
    private PendingIntent pendingLocationTrackingIntent;

    public MainActivity3() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cameraHelper = new CameraHelper(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the inherited drawer toggle in step with orientation and other configuration
        // changes.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()== android.R.id.home) {
            // The home/up button is handled only by the drawer toggle.
            return mDrawerToggle.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    public void onEventMainThread(ComponentActivator.ComponentActivatorResponse response) {
        String message = null;
        if (response.success) {
            adjustMenuVisibility(response.deviceInfo);
            message = getString(R.string.activation_success);
        } else {
            message = getString(R.string.activation_error_qr);
        }
        // Success toasts can be suppressed with quiet, but failure toasts are always shown.
        if (!response.quiet || !response.success) {
            appContext.showToast(this, message, Gravity.CENTER);
        }
        if (response.success) {
            // Selects the first activated component, so a successful response is expected to carry
            // at least one.
            appContext.getEventBus().post(new SelectComponentEvent(response.activatedComponents.get(0)));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // EasyPermissions calls the annotated method below whose code matches requestCode once all
        // of its permissions are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @AfterPermissionGranted(9665)
    public void onExtStoragePermissionGranted() {
        appContext.getEventBus().post(new ExtStorageAccessGrantedEvent());
    }

    @AfterPermissionGranted(9765)
    public void onCameraPermissionGranted() {
        appContext.getEventBus().post(new CameraAccessGrantedEvent());
    }

    @AfterPermissionGranted(9865)
    public void onLocationPermissionGranted() {
        if (activeLocationPermissionsCallback != null) {
            // Both arguments are true, so the geolocation grant is allowed and retained.
            activeLocationPermissionsCallback.invoke(activeLocationOrigin, true, true);
        } else {
            appContext.getEventBus().post(new RequestLocationEvent());
        }
    }

    /**
     * Runs off the main thread, which blockingConnect requires. The client is built once and then
     * reused by later requests and by the stop handler.
     */
    public void onEventBackgroundThread(RequestLocationEvent rle) {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        ConnectionResult r = googleApiClient.blockingConnect(5l, TimeUnit.SECONDS);
        // Gives up quietly on a failed or timed-out connection (5 s) or without fine location
        // permission.
        if (!r.isSuccess() || !googleApiClient.isConnected() || !EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        Location lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

        if (lastKnownLocation != null) {
            appContext.getEventBus().post(new LocationUpdateEvent(lastKnownLocation));
        }
        if (rle.startListener) {
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(10_000); // 10 sec
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Stored so that StopLocationTrackingEvent can remove exactly these updates. Request
            // code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent.
            pendingLocationTrackingIntent = PendingIntent.getService(this, 0, new Intent(this, LocationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, pendingLocationTrackingIntent);
        }
    }

    public void onEventBackgroundThread(PushCommand command) {
        // The match ignores case and removes only the entry stored under this component's id.
        if ("CLEAR-BONUSBOOKLET".equalsIgnoreCase(command.getCommand())) {
            Paper.book("bonusbooklet").delete(command.getComponentId());
        }
    }

    public void onEventBackgroundThread(StopLocationTrackingEvent stle) {
        // With no client, updates were never requested from this activity, so there is nothing to
        // remove.
        if (googleApiClient == null) {
            return;
        }
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, pendingLocationTrackingIntent);

    }


    public void onEventMainThread(PushNotification pushNotification) {
        appContext.showToast(this, pushNotification.getMessage(), Gravity.TOP);
    }

    /**
     * Handles results of barcode scanning, image picking, cropping and camera requests.
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Reset before the result check, so the flag is also cleared when the user cancels.
        appContext.setActivityStarted(false);
        // Starts as an empty string so the equals check below works when there is no intent or
        // action.
        String action = "";
        if (resultCode != RESULT_OK) {
            return;
        }
        if (intent != null && intent.getAction() != null) {
            action = intent.getAction();
        }
        // A scan result is recognised by its intent action before any request code is checked.
        if (action.equals("com.google.zxing.client.android.SCAN")) {
            IntentResult result = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, intent);
            appContext.getEventBus().post(result);
        } else if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            Uri imageUri = CropImage.getPickImageResultUri(this, intent);

            // The picked image is sent on to the cropper, whose result comes back under
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity(imageUri)
                    .setRequestedSize(900, 900)
                    .setActivityTitle("Bild anpassen")
                    .setAllowRotation(true)
                    .start(this);
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult activityResult = CropImage.getActivityResult(intent);
            SpecialUrlHandler.processCameraResult(appContext, activityResult);
        } else if (requestCode == CameraHelper.REQUEST_CODE_CAMERA) {
            cameraHelper.processCameraResult(intent);
        } else if (requestCode == WebViewJavascriptInterface.CAMERA_RESULT) {
            WebViewJavascriptInterface.instance.processCameraResult(intent);
        } else if (requestCode == WebViewJavascriptInterface.FILE_CHOOSER_RESULT) {
            WebViewJavascriptInterface.instance.processFileChooserResult(intent);
        } else if (requestCode == WebViewJavascriptInterface.FILE_ATTACHMENT_PICKER_RESULT) {
            WebViewJavascriptInterface.instance.processAttachmentPickerResult(intent);
        } else if (requestCode == SpecialUrlHandler.CAMERA_RESULT) {
            SpecialUrlHandler.processCameraResult(intent);
        } else if (requestCode == CameraHelper.REQUEST_CODE_GALLERY) {
            cameraHelper.processGalleryResult(intent);
        } else if (requestCode == 157) {
            appContext.getEventBus().post(new ResumeEvent());
        } else if (requestCode == 1812) {
            appContext.getEventBus().post(new ResumeEvent());
        } else if (intent != null && intent.getExtras() != null) {
            String componentId = intent.getExtras().getString("componentId");
            if (componentId != null) {
                selectComponentIdOnResume = componentId;
            }
        }
    }

}
