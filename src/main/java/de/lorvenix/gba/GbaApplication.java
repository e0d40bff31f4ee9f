package de.lorvenix.gba;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.lorvenix.R;
import de.lorvenix.de.tellavio.api.chat.Tellavio;
import de.lorvenix.gba.component.loaders.ComponentActivator;
import de.lorvenix.gba.component.loaders.PushNotificationComponentLoader;
import de.lorvenix.gba.event.PushTokenChangedEvent;
import de.lorvenix.gba.push.AsyncPushNotification;
import de.lorvenix.gba.push.NotificationUtilImpl16;
import de.lorvenix.gba.push.NotificationUtilImpl26;
import de.lorvenix.gba.services.DataServiceImpl;
import de.lorvenix.gba.services.DataStore;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.ProjectSpecification;

import de.greenrobot.event.EventBus;

import io.paperdb.Paper;

import java.util.UUID;

import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * The application: creates the event bus, the REST clients, the data service and the loaders once,
 * and gives the settings of res/values/settings.xml.
 */
public class GbaApplication extends Application {

    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private EventBus eventBus;
    private RestTemplate restTemplate;
    private DataStore store;
    private DataServiceImpl dataService;
    private boolean activityStarted;
    private boolean restart = true;
    private View globalProgress;

    @Override
    public void onCreate() {
        super.onCreate();
        Paper.init(this);
        eventBus = new EventBus();
        restTemplate = new RestTemplate();
        MappingJackson2HttpMessageConverter converter = new MappingJackson2HttpMessageConverter();
        converter.setObjectMapper(OBJECT_MAPPER);
        restTemplate.getMessageConverters().add(converter);
        store = new DataStore();
        dataService = new DataServiceImpl(this);
        new PushNotificationComponentLoader().register(this);
        new ComponentActivator(this);
        Tellavio.init(this);
        eventBus.register(this);
    }

    /**
     * A push notification with a picture: the picture is downloaded here, off the main thread.
     */
    public void onEventAsync(AsyncPushNotification notification) {
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new NotificationUtilImpl26() : new NotificationUtilImpl16())
                .showNotification(this, notification.message, notification.playSound, notification.soundId,
                        notification.pIntent, notification.imageURL);
    }

    /**
     * A new push token is assigned to this device at the portal; the returned device info is kept.
     */
    public void onEventAsync(PushTokenChangedEvent event) {
        try {
            DeviceInfo deviceInfo = Tellavio.getTellavioAPI().assignFCMToken(event.token).execute().body();
            if (deviceInfo != null) {
                Paper.book().write("deviceInfo", deviceInfo);
            }
        } catch (Exception e) {
            Log.e(GbaApplication.class.getSimpleName(), "assigning the push token failed", e);
        }
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    public DataStore getStore() {
        return store;
    }

    public DataServiceImpl getDataService() {
        return dataService;
    }

    public void showToast(Activity activity, String message, int gravity) {
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    /**
     * The progress bar of the main screen, while it is shown.
     */
    public void setGlobalProgress(View globalProgress) {
        this.globalProgress = globalProgress;
    }

    public void showGlobalProgress(boolean show) {
        if (globalProgress != null) {
            globalProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Set while an activity that the app started is in front, so leaving the main screen for it is
     * no restart.
     */
    public void setActivityStarted(boolean activityStarted) {
        this.activityStarted = activityStarted;
    }

    /**
     * The main screen is shown (false) or left (true, unless for an activity the app started).
     */
    public void setRestart(boolean restart) {
        if (!restart || !activityStarted) {
            this.restart = restart;
        }
    }

    public boolean isRestart() {
        return restart;
    }

    public boolean weAreOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * The id of the stored project specification.
     */
    public String getAppId() {
        ProjectSpecification specification = Paper.book("global").read(ProjectSpecification.class.getSimpleName(), null);
        return specification != null ? specification.getId() : null;
    }

    public String getAppName() {
        return getString(R.string.app_name);
    }

    public Bitmap getAppIcon() {
        return BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
    }

    public String getServerUrl() {
        return getString(R.string.server_url);
    }

    public String getTrustedServer() {
        return setting(R.string.trusted_server);
    }

    public String getAppGroupId() {
        return getString(R.string.app_group_id);
    }

    /**
     * The app's user at the portal (not getUser(): Context has one of its own).
     */
    public String getAppUser() {
        return getString(R.string.app_user);
    }

    public String getAppPassword() {
        return getString(R.string.app_password);
    }

    public String getPortalUser() {
        return setting(R.string.portal_user);
    }

    public String getPortalPassword() {
        return setting(R.string.portal_password);
    }

    private String setting(int id) {
        String value = getString(id);
        return value.isEmpty() ? null : value;
    }

    /**
     * ANDROID_ID (not getDeviceId(): Context has one of its own since SDK 34).
     */
    public String getAndroidDeviceId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * An id of this installation, made once and kept.
     */
    public String getDeviceId_2() {
        String deviceId = Paper.book().read("deviceId_2", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            Paper.book().write("deviceId_2", deviceId);
        }
        return deviceId;
    }
}
