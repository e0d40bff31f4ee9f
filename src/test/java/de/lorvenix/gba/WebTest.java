/*
 * Drives the main screen's web component under Robolectric: its cookies and cache mode, the links
 * its web client takes over, the assets it serves and its error page, the page's prompts and file
 * chooser, and the App JavaScript interface. It also covers the image paths (camera, picker with
 * cropper, gallery), whose result reaches the page as base64 JPEG in a javascript:onImageResult
 * call, and activation by QR scan and by link. Each test calls web first, which fills the fields
 * that started and pageImage read.
 */
package de.lorvenix.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import de.lorvenix.R;
import de.lorvenix.gba.component.WebComponentFragment;
import de.lorvenix.gba.event.ResumeEvent;
import de.lorvenix.gba.navigation.MainActivity3;
import de.lorvenix.gba.utils.CameraHelper;
import de.lorvenix.gba.utils.SpecialUrlHandler;
import de.lorvenix.portal.dto.DeviceInfo;

import io.paperdb.Paper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class WebTest extends AppTest {

    private ActivityController<MainActivity3> controller;
    private MainActivity3 main;
    private WebView webView;

    /**
     * Grants camera, storage and fine location only when permitted is true, so a test takes either
     * the granted path or the request path. It then launches the app and returns the shadow of the
     * shown WebComponentFragment's web view.
     */
    private ShadowWebView web(boolean permitted) throws Exception {
        if (permitted) {
            shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        controller = launch(null);
        main = controller.get();
        webView = ((WebComponentFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getWebView();
        return shadowOf(webView);
    }

    /**
     * Takes started-for-result intents from the activity's queue until one has requestCode,
     * dropping those before it; throws if none matches.
     */
    private Intent started(int requestCode) {
        for (ShadowActivity.IntentForResult started; (started = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            if (started.requestCode == requestCode) {
                return started.intent;
            }
        }
        throw new AssertionError("not started: " + requestCode);
    }

    /**
     * A picture of that size in file, or, without a file, as the camera takes it (into the one
     * image file that the app made).
     */
    private static Uri picture(File file, int width, int height) throws Exception {
        // External Pictures is the folder that CameraHelper.createImageFile writes into, so its
        // first file is the one the camera was pointed at.
        if (file == null) {
            file = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).listFiles()[0];
        }
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /** The size of the image that the page got in its last javascript: call. */
    private String pageImage(String identifier) throws Exception {
        // Waits until the last loaded URL is the onImageResult call for identifier; calls for any
        // other identifier keep it waiting.
        String url = await(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:onImageResult('" + identifier + "', '") ? shadowOf(webView).getLastLoadedUrl() : null);
        // Splitting javascript:onImageResult('bild1', 'DATA') on quotes gives
        // javascript:onImageResult(, bild1, the comma, DATA and ), so index 3 is the base64 image.
        byte[] jpeg = Base64.decode(url.split("'")[3], Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void webScreenIsConfiguredWithCookiesAndCacheMode() throws Exception {
        Paper.book().write("deviceInfo", GbaApplication.OBJECT_MAPPER.readValue("{\"connectToken\":\"ct\",\"webToken\":{\"tokenValue\":\"wt\"}}", DeviceInfo.class));
        assertEquals("http://localhost:18080/component/news", web(false).getLastLoadedUrl());

        String cookies = android.webkit.CookieManager.getInstance().getCookie("http://localhost:18080/");
        assertTrue(cookies, cookies.contains("appId=forum_vergabe") && cookies.contains("deviceId=" + app().getDeviceId_2())
                && cookies.contains("connectToken=ct") && cookies.contains("componentId=news"));
        assertTrue(android.webkit.CookieManager.getInstance().getCookie("http://127.0.0.1:18080/").contains("webToken=wt"));
        // While online the view bypasses the cache; once the network is cut and the view is
        // configured again, it prefers cached content.
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());

        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WebViewCofigurer.configureWebViewWithDefaults(main, (WebComponentFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
    }

    @Test
    public void specialUrlsEmbeddedAssetsAndErrorPage() throws Exception {
        ShadowWebView page = web(true);

        // Portal links stay in the web view; tel: is taken over and opened by an outside activity
        // with that URI as its data.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost:18080/component/vip"));
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:0301234"));
        assertEquals(Uri.parse("tel:0301234"), shadowOf(main).getNextStartedActivity().getData());
        // Starts the capture for CAMERA_RESULT; its EXTRA_OUTPUT URI is kept so the FileProvider
        // authority can be checked later.
        page.getWebViewClient().shouldOverrideUrlLoading(webView, "gba:camera");
        Uri output = started(SpecialUrlHandler.CAMERA_RESULT).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // An 1800x1200 photo comes back to the page as 900x600, at scale 0.5.
        picture(null, 1800, 1200);
        main.onActivityResult(SpecialUrlHandler.CAMERA_RESULT, Activity.RESULT_OK, new Intent());
        assertEquals("900x600", pageImage("bild1"));
        assertTrue(output.toString().startsWith("content://de.tellavio.project.forum_vergabe.fileprovider/"));

        // jQuery 2.2.0 is answered locally with a JavaScript MIME type; for jQuery Mobile,
        // shouldInterceptRequest gives null, so the view loads it itself.
        WebResourceResponse jquery = page.getWebViewClient().shouldInterceptRequest(webView, "http://cdn.example/jquery-2.2.0.min.js");
        assertEquals("application/javascript", jquery.getMimeType());
        assertTrue(new String(IOUtils.toByteArray(jquery.getData()), "UTF-8").contains("jQuery v2.2.0"));
        assertNull(page.getWebViewClient().shouldInterceptRequest(webView, "http://cdn.example/jquery.mobile-1.4.5.min.js"));
        page.getWebViewClient().onReceivedError(webView, -2, "offline", "http://localhost:18080/component/news");
        assertEquals("file:///android_asset/Verbindungsprobleme.html", page.getLastLoadedUrl());
    }

    @Test
    public void pagePromptsAndTheAppInterface() throws Exception {
        // Every sound reports a 200 ms duration and no prepare delay, so the MediaPlayer can start
        // playing.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowWebView page = web(false);
        WebViewJavascriptInterface app = (WebViewJavascriptInterface) page.getJavascriptInterface("App");
        boolean[] allowed = new boolean[1];
        page.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost:18080", (origin, allow, retain) -> allowed[0] = allow);
        // Nothing is granted, so takePicture requests permissions, with request code 9765.
        app.takePicture("bild1");
        assertEquals(9765, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The granted location result for request 9865 is what answers the pending geolocation
        // prompt with allow.
        main.onRequestPermissionsResult(9865, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertTrue(allowed[0]);

        Uri[] chosen = new Uri[1];
        // The chooser starts ACTION_GET_CONTENT for request 2333, and the data URI of that result
        // goes to the page's callback.
        page.getWebChromeClient().onShowFileChooser(webView, uris -> chosen[0] = uris[0], null);
        assertEquals(Intent.ACTION_GET_CONTENT, started(2333).getAction());
        main.onActivityResult(2333, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertEquals(Uri.parse("content://files/1"), chosen[0]);

        app.openAttachmentPicker();
        started(WebViewJavascriptInterface.FILE_ATTACHMENT_PICKER_RESULT);
        // Request 2334 hands the picked file on as onAttachmentResult, starting with the temp
        // file's picked prefix; a .txt name holding JPEG data is enough.
        main.onActivityResult(2334, Activity.RESULT_OK, new Intent().setData(picture(File.createTempFile("picked", ".txt"), 2, 2)));
        assertTrue(page.getLastLoadedUrl().startsWith("javascript:onAttachmentResult('picked"));

        app.playAudio("chatSendAudio");
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(app, "mediaPlayer")).isPlaying());
        app.playAudio("other");
        app.openCodeScanner();
        // 49374 is the request code of the zxing IntentIntegrator; the apostrophe and newline
        // reach the page escaped inside the JavaScript string.
        main.onActivityResult(49374, Activity.RESULT_OK, new Intent("com.google.zxing.client.android.SCAN")
                .putExtra("SCAN_RESULT", "it's\nok").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals("javascript:onScanResult('QR_CODE', 'it\\'s\\nok')", page.getLastLoadedUrl());
    }

    @Test
    public void takePictureAndImagePickerHandTheImageToThePage() throws Exception {
        web(true);
        WebViewJavascriptInterface.instance.takePicture("bild2");
        started(WebViewJavascriptInterface.CAMERA_RESULT);
        // A 600x1200 photo reaches the page halved, as 300x600, and the result intent can be null.
        picture(null, 600, 1200);
        main.onActivityResult(WebViewJavascriptInterface.CAMERA_RESULT, Activity.RESULT_OK, null);
        assertEquals("300x600", pageImage("bild2"));

        // The picker starts for request 200, and its picked 400x300 image goes on to the cropper
        // for request 203. Feeding the cropper's own result intent back gives the page a 900x900
        // image.
        WebViewJavascriptInterface.instance.openImagePicker();
        started(200);
        main.onActivityResult(200, Activity.RESULT_OK, new Intent().setData(picture(File.createTempFile("picked", ".jpg"), 400, 300)));
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, started(203)).create().get();
        main.onActivityResult(203, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        assertEquals("900x900", pageImage("bild1"));

        // Gallery (3002) and camera thumbnail (3001) results reach the page at their own sizes,
        // 30x20 and 40x30, with no scaling.
        main.onActivityResult(CameraHelper.REQUEST_CODE_GALLERY, Activity.RESULT_OK, new Intent().setData(picture(File.createTempFile("picked", ".jpg"), 30, 20)));
        assertEquals("30x20", pageImage("bild1"));
        main.onActivityResult(CameraHelper.REQUEST_CODE_CAMERA, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        assertEquals("40x30", pageImage("bild1"));
        // Registered before the result of request 157, so the ResumeEvent that follows is
        // recorded.
        Probe probe = new Probe();
        main.onActivityResult(157, Activity.RESULT_OK, null);
        probe.await(ResumeEvent.class);
    }

    @Test
    public void activationByQrCodeAndByLink() throws Exception {
        ShadowWebView page = web(false);
        // Without code= the link starts a QR scan, and a scan of UNKNOWN ends in the QR activation
        // error toast.
        page.getWebViewClient().shouldOverrideUrlLoading(webView, "gba:activate");
        main.onActivityResult(49374, Activity.RESULT_OK, new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_RESULT", "UNKNOWN"));
        await(() -> main.getString(R.string.activation_error_qr).equals(ShadowToast.getTextOfLatestToast()));

        page.getWebViewClient().shouldOverrideUrlLoading(webView, "gba:activate");
        // A scan of VIP-2026 activates the component: the success toast appears, VIP-Bereich is
        // shown and lastQRActivator is cleared.
        main.onActivityResult(49374, Activity.RESULT_OK, new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_RESULT", "VIP-2026"));
        await(() -> main.getString(R.string.activation_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("VIP-Bereich", main.getTitle());
        assertNull(SpecialUrlHandler.lastQRActivator);

        // Reset so that the last null check sees only toasts from the link activation.
        ShadowToast.reset();
        main.onActivityResult(4711, Activity.RESULT_OK, new Intent().putExtra("componentId", "news"));
        controller.pause().resume();
        assertEquals("Neuigkeiten", main.getTitle());
        // A code= link activates with no scan and shows VIP-Bereich without any toast.
        page.getWebViewClient().shouldOverrideUrlLoading(webView, "gba:activate?code=VIP-2026");
        await(() -> "VIP-Bereich".equals(main.getTitle()));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
