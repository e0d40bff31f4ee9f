/*
 * Builds and posts a system notification for a push message, with the app name as title and the
 * message as text. It adds an optional sound and either a picture downloaded from imageUrl or the
 * full message as expanded text. createBuilder and soundUri are protected so subclasses can
 * replace them. The download runs on the calling thread and blocks it; GbaApplication uses this
 * class below Android O and calls it from an async event handler.
 */
package de.lorvenix.gba.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import de.lorvenix.R;
import de.lorvenix.gba.GbaApplication;

import java.io.InputStream;
import java.net.URL;

/**
 * Shows a push message as a notification; with an image URL, the downloaded picture is shown.
 */
public class NotificationUtilImpl16 {

    /**
     * Static and never reset, so successive notifications get distinct ids and none replaces an
     * earlier one.
     */
    private static int notificationId = 100;

    public void showNotification(GbaApplication application, String message, boolean playSound, String soundId, PendingIntent pendingIntent, URL imageUrl) {
        Notification.Builder builder = createBuilder(application)
                .setContentTitle(application.getAppName())
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_settings_input_antenna_white_48dp)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Without playSound no sound is set on the builder.
        if (playSound) {
            builder.setSound(soundUri(application, soundId));
        }
        // Blocking read; a failed or undecodable download gives null and falls back to the
        // big-text style.
        Bitmap picture = imageUrl != null ? download(imageUrl) : null;
        if (picture != null) {
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(picture).setSummaryText(message));
        } else {
            builder.setStyle(new Notification.BigTextStyle().bigText(message));
        }
        NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Post-increment: the first notification uses 100, the next 101.
        notificationManager.notify(notificationId++, builder.build());
    }

    protected Notification.Builder createBuilder(GbaApplication application) {
        return new Notification.Builder(application);
    }

    /**
     * The raw sound soundId when given, else the default notification sound.
     */
    protected Uri soundUri(GbaApplication application, String soundId) {
        if (soundId != null) {
            return Uri.parse("android.resource://" + application.getPackageName() + "/raw/" + soundId);
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    private Bitmap download(URL imageUrl) {
        // try-with-resources closes the stream even when decoding throws.
        try (InputStream in = imageUrl.openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e(NotificationUtilImpl16.class.getSimpleName(), "loading the picture failed", e);
            return null;
        }
    }
}
