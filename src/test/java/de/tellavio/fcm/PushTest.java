/*
 * Tests push handling through MyFcmListenerService, driven by the FirebaseMessagingService shown
 * among the stubs. In that class an intent with the NEW_TOKEN action calls onNewToken, and any
 * other intent with extras becomes a RemoteMessage. Messages count only when their appId is
 * app-4711 and "push_messages_accepted" is true. The tests cover the notification's channel,
 * title, sound and tap target, command and image messages, and the token sent to PortalStub.
 * Further tests send a PushNotification, with and without admins, and load ProjectMetadata and the
 * ProjectSpecification under their cache and connectivity rules.
 */
package de.tellavio.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.firebase.iid.FirebaseInstanceId;

import de.greenrobot.event.SubscriberExceptionEvent;
import de.lorvenix.gba.AppTest;
import de.lorvenix.gba.component.itemtracker.ItemTrackerFragment;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.gba.navigation.MainActivity3;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.ProjectMetadata;
import de.lorvenix.portal.dto.ProjectSpecification;
import de.lorvenix.portal.dto.PushNotification;

import io.paperdb.Paper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import portalstub.PortalStub;

public class PushTest extends AppTest {

    /**
     * Takes key/value pairs as string extras. An odd count throws ArrayIndexOutOfBoundsException;
     * for example, ("appId", "x", "message") fails at data[3]. With no pairs the intent has no
     * extras, so no message is delivered.
     */
    private static void receive(String... data) {
        Intent intent = new Intent();
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        // The intent has no action, so it is delivered as a message and not as a new token.
        Robolectric.buildService(MyFcmListenerService.class, intent).create().startCommand(0, 1);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void messageForThisAppIsNotifiedAndOpensItsComponent() throws Exception {
        // Loads the specification first; the notification title asserted below matches its project
        // name.
        app().getDataService().loadProjectSpecification(true);
        receive("appId", "other-app", "message", "Hallo");
        // Written after the first message, so messages with the wrong appId and with acceptance
        // off both yield no notification.
        Paper.book().write("push_messages_accepted", false);
        receive("appId", "app-4711", "message", "Hallo");
        assertEquals(0, shadowOf(notifications()).size());

        Paper.book().write("push_messages_accepted", true);
        // Besides the text, this message names the component to open, a raw sound resource and a
        // chat channel.
        receive("appId", "app-4711", "message", "Hallo", "componentId", "tracker", "sound", "1", "soundId", "mail_send", "chatChannelId", "c7");

        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("push", notification.getChannelId());
        assertEquals("Forum Vergabe", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hallo", notification.extras.getString(Notification.EXTRA_TEXT));
        // The sound Uri is built from the app's package and the raw resource named by soundId.
        assertEquals("android.resource://de.tellavio.project.forum_vergabe/raw/mail_send", notification.sound.toString());
        assertEquals("c7", Paper.book("pushNotificationInput").read("chatChannelId"));
        // A later message for "news" must not change where the first notification leads.
        receive("appId", "app-4711", "message", "Neu", "componentId", "news");
        notification.contentIntent.send();
        // Sending the PendingIntent only records the activity start, so the test launches the
        // activity itself with that intent.
        MainActivity3 main = launch(shadowOf(app()).getNextStartedActivity()).get();
        assertEquals(ItemTrackerFragment.class, shown(main));
    }

    @Test
    public void commandAndPictureMessages() throws Exception {
        launch(null);
        Paper.book("bonusbooklet").write("news", "3 Stempel");
        // The "command" extra marks this as a command, and its message CLEAR-BONUSBOOKLET removes
        // the "news" entry from the "bonusbooklet" book.
        receive("appId", "app-4711", "command", "", "message", "CLEAR-BONUSBOOKLET", "componentId", "news");
        await(() -> !Paper.book("bonusbooklet").contains("news"));

        receive("appId", "app-4711", "message", "Bild", "imageUrl", "http://localhost:18080/image/cake.png");
        // The await returns the first notification once one exists, since null keeps it waiting.
        Notification notification = await(() -> shadowOf(notifications()).getAllNotifications().isEmpty() ? null : shadowOf(notifications()).getAllNotifications().get(0));
        // The notification carries the image loaded from imageUrl as its big picture.
        assertEquals(160, ((Bitmap) notification.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
    }

    @Test
    public void newTokenIsAssignedAtThePortal() throws Exception {
        // The NEW_TOKEN action makes the service hand "t-1" to onNewToken.
        Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t-1");
        Robolectric.buildService(MyFcmListenerService.class, token).create().startCommand(0, 1);

        // Passes once a DeviceInfo is stored in the default book; its connect token equals the one
        // the portal holds for this device.
        DeviceInfo deviceInfo = await(() -> Paper.book().<DeviceInfo>read("deviceInfo", null));
        assertEquals(PortalStub.devices.get(app().getDeviceId_2()).get("connectToken").asText(), deviceInfo.getConnectToken());
        assertEquals("t-1", PortalStub.devices.get(app().getDeviceId_2()).get("fcmToken").asText());

        // Each start of this service is a token refresh, which sends FirebaseInstanceId's token, a
        // random UUID made once per process.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        await(() -> PortalStub.devices.get(app().getDeviceId_2()).get("fcmToken").asText().equals(FirebaseInstanceId.getInstance().getToken()));
    }

    @Test
    public void pushNotificationIsSentWithTheAdminCredentials() throws Exception {
        launch(null);
        PushNotification notification = new PushNotification();
        notification.setMessage("Neue Termine");
        app().getEventBus().post(new LoadComponentEvent(PushNotification.class, notification));

        await(() -> "Neue Termine".equals(ShadowToast.getTextOfLatestToast()));
        // The portal recorded the sent notification under the id "n1".
        assertEquals("n1", PortalStub.notifications.get(0).get("id").asText());

        // putArray replaces "admins" with an empty array, after which sending fails and the
        // notification object's exception field is set.
        PortalStub.data.putArray("admins");
        app().getEventBus().post(new LoadComponentEvent(PushNotification.class, notification));
        await(() -> notification.exception);
    }

    @Test
    public void projectMetadataIsLoaded() throws Exception {
        Probe probe = new Probe();
        app().getEventBus().post(new LoadComponentEvent(ProjectMetadata.class));

        assertEquals("forum_vergabe", probe.await(ProjectMetadata.class).getName());
        PortalStub.data.with("users").put("portal-admin", "changed");
        app().getEventBus().post(new LoadComponentEvent(ProjectMetadata.class));
        // A failure would surface as a SubscriberExceptionEvent; nothing can be awaited when none
        // is expected, so the test sleeps for 500 ms.
        Thread.sleep(500);
        assertTrue(probe.events.stream().noneMatch(SubscriberExceptionEvent.class::isInstance));
    }

    @Test
    public void specificationIsLoadedByItsRules() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, with nothing cached yet, the load with true gives null.
        assertNull(app().getDataService().loadProjectSpecification(true));
        shadowOf(cm).setActiveNetworkInfo(online);

        // The portal's specification starts with three components.
        assertEquals(3, app().getDataService().loadProjectSpecification(false).getComponents().size());
        PortalStub.data.with("specifications").with("forum_vergabe").withArray("components").remove(0);
        // After one component is removed on the portal, the load with false still gives the
        // earlier three, while the load with true gives the portal's current two.
        assertEquals(3, app().getDataService().loadProjectSpecification(false).getComponents().size());
        assertEquals(2, app().getDataService().loadProjectSpecification(true).getComponents().size());
        PortalStub.data.with("users").put("portal-admin", "changed");
        // After the portal-admin entry changes, the load with true still gives two components, and
        // a copy is kept in the "global" book.
        ProjectSpecification cached = app().getDataService().loadProjectSpecification(true);
        assertEquals(2, cached.getComponents().size());
        assertNotNull(Paper.book("global").read("ProjectSpecification"));
    }
}
