/*
 * Handles Firebase Cloud Messaging. New tokens are posted to the app's event bus. Messages are
 * dropped unless addressed to this app and push messages are accepted. A message with a "command"
 * key becomes a PushCommand event. Any other message becomes a notification that opens
 * SplashScreen, posted as an event when it carries a valid image URL and otherwise shown directly.
 */
package de.tellavio.fcm;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.event.PushTokenChangedEvent;
import de.lorvenix.gba.push.AsyncPushNotification;
import de.lorvenix.gba.push.NotificationUtilImpl16;
import de.lorvenix.gba.push.NotificationUtilImpl26;
import de.lorvenix.gba.push.PushCommand;
import de.lorvenix.gba.utils.StringUtils;

import io.paperdb.Paper;

import java.net.URL;
import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        ((GbaApplication)getApplication()).getEventBus().post(new PushTokenChangedEvent(token));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Log.d(MyFcmListenerService.class.getSimpleName(), ">> received push notification");

        GbaApplication app = ((GbaApplication)getApplicationContext());

        String appId = data.get("appId");
        //Es darf nur dann eine Push Nachricht angezeigt werden, wenn diese an diese App gerichtet ist...
        if (!app.getAppId().equals(appId)) {
            return;
        }

        // Defaults to true, so messages are dropped only after an explicit false has been stored.
        if (!Paper.book().read("push_messages_accepted", true)) {
            return;
        }

        String message = data.get("message");
        String componentId = data.get("componentId");
        final String sound = data.get("sound");
        String chatChannelId = data.get("chatChannelId");
        final String imageURL = data.get("imageUrl");
        final String soundId = data.get("soundId");

        // Only the key's presence matters; the command text itself travels in the "message" field.
        if (data.containsKey("command")) {
            PushCommand command = new PushCommand();
            command.setCommand(message);
            command.setComponentId(componentId);
            app.getEventBus().post(command);
        } else {
            Intent intent = new Intent(getApplicationContext(),SplashScreen.class);

            if (componentId != null) {
                intent.putExtra("componentId", componentId);
            }
            if (chatChannelId != null) {
                // The chat channel is stored in its own book rather than passed as an intent
                // extra.
                Paper.book("pushNotificationInput").write("chatChannelId",chatChannelId);
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The request code is the hash of componentId, and a null componentId hashes the text
            // "null". Messages for the same component share one PendingIntent, and
            // FLAG_UPDATE_CURRENT replaces its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), String.valueOf(componentId).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            URL url = null;
            if (StringUtils.isNotBlank(imageURL)) {
                try {
                    // A malformed URL throws before the assignment. url then stays null and the
                    // plain notification below is shown instead.
                    url = new URL(imageURL);
                    AsyncPushNotification asyncInterface = new AsyncPushNotification();
                    asyncInterface.message = message;
                    asyncInterface.playSound = sound!=null;
                    asyncInterface.imageURL = url;
                    asyncInterface.pIntent = pendingIntent;
                    asyncInterface.soundId = soundId;
                    app.getEventBus().post(asyncInterface);
                    return;
                } catch (Exception e) {
                    Log.e(MyFcmListenerService.class.getSimpleName(), e.getMessage());
                }
            }

            (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O ? new NotificationUtilImpl26() : new NotificationUtilImpl16())
                    .showNotification(app, message, sound!=null, soundId, pendingIntent, url);
        }
    }
}
