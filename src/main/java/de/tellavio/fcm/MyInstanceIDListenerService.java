/*
 * Handles token refresh in the older instance-ID service. The refreshed token is posted to the
 * event bus and then sent to the server through a blocking Retrofit call. A failure is logged and
 * not retried.
 */
package de.tellavio.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.event.PushTokenChangedEvent;
import de.lorvenix.portal.dto.DeviceInfo;

import retrofit2.Call;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(MyInstanceIDListenerService.class.getSimpleName(), "Refreshed token: " + refreshedToken);
        ((GbaApplication)getApplication()).getEventBus().post(new PushTokenChangedEvent(refreshedToken));

        Call<DeviceInfo> call = Tellavio.getTellavioAPI().assignFCMToken(refreshedToken);
        try {
            // execute runs synchronously on the calling thread, and the returned DeviceInfo is
            // ignored.
            call.execute();
        } catch (Exception e) {
            Log.e(MyInstanceIDListenerService.class.getName(), e.getMessage());
        }
    }
}
