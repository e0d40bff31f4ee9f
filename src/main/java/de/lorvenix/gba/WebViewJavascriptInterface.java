/*
 * Bridges page JavaScript to native features: camera, image and attachment pickers, code scanner,
 * sounds and the WebView file chooser. One shared instance is rebound to the current activity and
 * WebView on each getInstance call. Launch methods start activities under fixed request codes and
 * remember any pending state. The matching process methods take the returned Intent, and scan and
 * image events arrive through the event bus. Results reach the page by loading javascript: URLs
 * that call onImageResult, onAttachmentResult or onScanResult.
 */
package de.lorvenix.gba;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.theartofdev.edmodo.cropper.CropImage;

import de.lorvenix.R;
import de.lorvenix.gba.event.ImageResultEvent;
import de.lorvenix.gba.utils.CameraHelper;
import de.lorvenix.gba.utils.SpecialUrlHandler;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import pub.devrel.easypermissions.EasyPermissions;

public class WebViewJavascriptInterface {

    private Activity activity;
    private GbaApplication application;
    private WebView caller;
    /**
     * A static singleton shared by every configured WebView. It points at whichever activity and
     * WebView were bound last.
     */
    public static WebViewJavascriptInterface instance;
    public static final int FILE_CHOOSER_RESULT = 2333;
    public static final int FILE_ATTACHMENT_PICKER_RESULT = 2334;
    public static final int CAMERA_RESULT = 8111;

    /**
     * Pending state lives from a launch until its result is processed. Only one camera capture and
     * one file-chooser callback can be pending at a time.
     */
    private File lastFile;
    private String lastIdentifier;
    private ValueCallback<Uri[]> filePathCallback;
    private MediaPlayer mediaPlayer;

    public static WebViewJavascriptInterface getInstance(GbaApplication application,Activity activity, WebView caller) {
        if (WebViewJavascriptInterface.instance==null) {
            WebViewJavascriptInterface.instance = new WebViewJavascriptInterface();
        }
        instance.setContext(application,activity,caller);
        return WebViewJavascriptInterface.instance;
    }

    /**
     * Registers with the event bus only once, however often it is rebound. The send sound player
     * is released and recreated on every call, so only one player is held.
     */
    public void setContext(GbaApplication appContext, Activity activity, WebView caller) {
        this.activity = activity;
        this.caller = caller;
        this.application = appContext;
        if (!application.getEventBus().isRegistered(this)) {
            application.getEventBus().register(this);
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = MediaPlayer.create(application,R.raw.mail_send);

    }


    @JavascriptInterface
    public void takePicture(String identifier)
    {
        // Without both permissions, the permissions are only requested under code 9765. Nothing is
        // captured, so the page must call again after they are granted.
        if (EasyPermissions.hasPermissions(activity, Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            lastFile = CameraHelper.createImageFile("webview");
            lastIdentifier = identifier;
            // The FileProvider authority is the package name plus ".fileprovider" and must match
            // the provider declared for the app.
            Uri resource = FileProvider.getUriForFile(activity, application.getPackageName() + ".fileprovider", lastFile);
            Intent cameraIntent = CameraHelper.createCameraIntent("webview",resource);
            application.setActivityStarted(true);
            activity.startActivityForResult(cameraIntent, CAMERA_RESULT);
        } else {
            EasyPermissions.requestPermissions(
                    activity,
                    activity.getString(R.string.resourceuploadfragment_camera_rationale),
                    9765,
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

    }

    @JavascriptInterface
    public void openImagePicker() {
        if (EasyPermissions.hasPermissions(activity, Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            application.setActivityStarted(true);
            CropImage.startPickImageActivity(activity);
        } else {
            EasyPermissions.requestPermissions(
                    activity,
                    activity.getString(R.string.resourceuploadfragment_camera_rationale),
                    9765,
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

    }

    @JavascriptInterface
    public void openAttachmentPicker() {
        Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.setType("*/*");

        activity.startActivityForResult(
                chooseFile,
                FILE_ATTACHMENT_PICKER_RESULT);
    }

    /**
     * The whole attachment is read into memory. NO_WRAP keeps the Base64 text on one line, and its
     * characters need no escaping. Any failure is logged and the page gets no callback.
     */
    public void processAttachmentPickerResult(Intent data) {
        try (InputStream in = application.getContentResolver().openInputStream(data.getData())) {
            String content = Base64.encodeToString(IOUtils.toByteArray(in), Base64.NO_WRAP);
            caller.loadUrl("javascript:onAttachmentResult('" + escapeJs(data.getData().getLastPathSegment()) + "', '" + content + "')");
        } catch (Throwable ex) {
            Log.e("Fehler",ex.getMessage());
        }
    }

    @JavascriptInterface
    public void playAudio(String sound) {
        // Only "chatSendAudio" uses the preloaded player. Any other value plays the default
        // notification ringtone.
        if ("chatSendAudio".equals(sound)) {
            try {
                mediaPlayer.start();
            } catch (Exception ex) {
                Log.e(WebViewJavascriptInterface.class.getSimpleName(), "error playing audio");
            }
        } else {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(activity, notification);
            r.play();
        }
    }


    @JavascriptInterface
    public void openCodeScanner() {
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integrator.setPrompt("");
        integrator.setBeepEnabled(true);
        // The last QR activator is cleared before a new scan starts.
        SpecialUrlHandler.lastQRActivator = null;
        integrator.initiateScan();
    }



    /**
     * Called on the main thread when an IntentResult is posted to the bus. A null format or
     * content reaches the page as the text "null".
     */
    public void onEventMainThread(IntentResult result) {
        caller.loadUrl("javascript:onScanResult('" + escapeJs(result.getFormatName()) + "', '" + escapeJs(result.getContents()) + "')");
    }

    public void onEventMainThread(ImageResultEvent event) {
        caller.loadUrl("javascript:onImageResult('bild1', '" + event.content + "')");
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // Backslashes are doubled first so the backslashes added by later replacements are not
        // doubled again. Example: it's becomes it\'s.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    public void processCameraResult(Intent data) {
        try {
            // Errors while processing or reading the captured file are swallowed, and the page
            // then gets no onImageResult.
            CameraHelper.processCameraResult(lastFile, 900, 600, 90);
            String content = Base64.encodeToString(FileUtils.readFileToByteArray(lastFile), Base64.DEFAULT);

            caller.loadUrl("javascript:onImageResult('" + escapeJs(lastIdentifier) + "', '" + content + "')");
        } catch (Exception ex) {

        }
    }

    public void showFileChooser(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
        Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.setType("*/*");

        activity.startActivityForResult(
                chooseFile,
                FILE_CHOOSER_RESULT);
    }

    /**
     * Expects a non-null result Intent and a callback stored earlier by showFileChooser. It always
     * delivers exactly one URI.
     */
    public void processFileChooserResult(Intent data) {
       Uri[] uris = new Uri[1];
       uris[0] = data.getData();
       filePathCallback.onReceiveValue(uris);

    }
}
