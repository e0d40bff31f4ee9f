package de.lorvenix.gba.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.event.ImageResultEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Camera and gallery images: image files, the camera intent, scaling, and handing a taken or picked
 * image to the page that asked for it.
 */
public class CameraHelper {

    public static final int REQUEST_CODE_CAMERA = 3001;
    public static final int REQUEST_CODE_GALLERY = 3002;

    private final Activity activity;

    public CameraHelper(Activity activity) {
        this.activity = activity;
    }

    public static File createImageFile(String prefix) {
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        try {
            return File.createTempFile(prefix + "_" + System.currentTimeMillis() + "_", ".jpg", dir);
        } catch (IOException e) {
            throw new IllegalStateException("no image file in " + dir, e);
        }
    }

    public static Intent createCameraIntent(String prefix, Uri output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Scales the JPEG in file down to fit maxWidth x maxHeight and writes it back with quality.
     */
    public static void processCameraResult(File file, int maxWidth, int maxHeight, int quality) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            throw new IOException("no image in " + file);
        }
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        try (OutputStream out = new FileOutputStream(file)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }

    /**
     * The camera's picture, returned in the result's "data" extra.
     */
    public void processCameraResult(Intent intent) {
        Bitmap bitmap = (Bitmap) intent.getExtras().get("data");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        handOn((GbaApplication) activity.getApplication(), out.toByteArray());
    }

    public void processGalleryResult(Intent intent) {
        handOn((GbaApplication) activity.getApplication(), intent.getData());
    }

    /**
     * Hands the image behind uri (a picked or cropped one) to the page that asked for it.
     */
    static void handOn(GbaApplication application, Uri image) {
        try (InputStream in = application.getContentResolver().openInputStream(image)) {
            handOn(application, IOUtils.toByteArray(in));
        } catch (Exception e) {
            Log.e(CameraHelper.class.getSimpleName(), "reading the image " + image + " failed", e);
        }
    }

    /**
     * Hands an image to the page that asked for it (WebViewJavascriptInterface is on the bus).
     */
    static void handOn(GbaApplication application, byte[] image) {
        application.getEventBus().post(new ImageResultEvent(Base64.encodeToString(image, Base64.NO_WRAP)));
    }
}
