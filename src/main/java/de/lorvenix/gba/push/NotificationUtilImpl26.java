/*
 * On Android O and later, each builder request first registers the push channel, named after the
 * app with default importance, then returns a builder bound to that channel.
 */
package de.lorvenix.gba.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import de.lorvenix.gba.GbaApplication;

/**
 * Android O and later: notifications go through the app's push channel.
 */
@TargetApi(Build.VERSION_CODES.O)
public class NotificationUtilImpl26 extends NotificationUtilImpl16 {

    /**
     * Used by both the channel registration and the builder, so the two always name the same
     * channel.
     */
    static final String CHANNEL_ID = "push";

    @Override
    protected Notification.Builder createBuilder(GbaApplication application) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, application.getAppName(), NotificationManager.IMPORTANCE_DEFAULT);
        ((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        return new Notification.Builder(application, CHANNEL_ID);
    }
}
