package de.lorvenix.gba.push;

import android.app.PendingIntent;

import java.net.URL;

/**
 * A push notification with a picture, shown once the picture is downloaded off the main thread.
 */
public class AsyncPushNotification {
    public String message;
    public boolean playSound;
    public URL imageURL;
    public PendingIntent pIntent;
    public String soundId;
}
