/*
 * Handles links that a page's web client passes on. gba:activate either posts the code from its
 * code= parameter on the event bus or starts a QR scan, gba:camera starts the camera into a new
 * image file, and any other scheme opens as an ACTION_VIEW intent. Static fields carry the
 * application and that file from handle to the later processCameraResult calls, so handle must run
 * first.
 */
package de.lorvenix.gba.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.WebView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.theartofdev.edmodo.cropper.CropImage;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.loaders.ComponentActivator;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Links of a page that the app handles itself: gba: links, and tel: and mailto:, which an outside
 * app opens.
 */
public class SpecialUrlHandler {

    public static final int CAMERA_RESULT = 8112;

    /**
     * Set while a QR code is scanned for activation: the link that asked for it.
     */
    public static String lastQRActivator;

    /**
     * File of the latest gba:camera link; a second link before the result arrives replaces it.
     */
    private static File lastFile;
    /**
     * Set on each handle call and read by processCameraResult(Intent), which has no activity of
     * its own.
     */
    private static GbaApplication application;

    public static boolean canHandle(String url) {
        return url.startsWith("gba:") || url.startsWith("tel:") || url.startsWith("mailto:");
    }

    /**
     * @return whether the page is to be reloaded
     */
    public static boolean handle(String url, String title, Activity activity, WebView view) {
        application = (GbaApplication) activity.getApplication();
        if (url.startsWith("gba:activate")) {
            // The code is all the text after the 5 characters of code=, URL-decoded, so
            // gba:activate?code=VIP-2026 gives VIP-2026.
            int code = url.indexOf("code=");
            if (code >= 0) {
                application.getEventBus().post(new ComponentActivator.ActivationCode(Uri.decode(url.substring(code + 5))));
            } else {
                lastQRActivator = url;
                IntentIntegrator integrator = new IntentIntegrator(activity);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                integrator.setPrompt(title != null ? title : "");
                application.setActivityStarted(true);
                integrator.initiateScan();
            }
        } else if (url.startsWith("gba:camera")) {
            lastFile = CameraHelper.createImageFile("special");
            // The camera app writes through a content URI of this package's FileProvider, which it
            // may read and write because of the intent's grant flags.
            Uri resource = FileProvider.getUriForFile(activity, application.getPackageName() + ".fileprovider", lastFile);
            application.setActivityStarted(true);
            activity.startActivityForResult(CameraHelper.createCameraIntent("special", resource), CAMERA_RESULT);
        } else if (!url.startsWith("gba:")) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        return false;
    }

    /**
     * The photo of gba:camera.
     */
    public static void processCameraResult(Intent data) {
        try {
            // Shrinks the photo in place to fit 900x600; an 1800x1200 photo gets scale 0.5 and
            // becomes 900x600.
            CameraHelper.processCameraResult(lastFile, 900, 600, 90);
            CameraHelper.handOn(application, FileUtils.readFileToByteArray(lastFile));
        } catch (Exception e) {
            Log.e(SpecialUrlHandler.class.getSimpleName(), "reading the photo failed", e);
        }
    }

    /**
     * The cropped image of the image picker.
     */
    public static void processCameraResult(GbaApplication app, CropImage.ActivityResult result) {
        CameraHelper.handOn(app, result.getUri());
    }
}
