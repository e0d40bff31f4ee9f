/*
 * Builds the single Retrofit proxy for the portal's device endpoints once, at application start,
 * and keeps it in a static field that other code reads through getTellavioAPI. init adds an OkHttp
 * interceptor that puts the installation id on each request and a callback executor bound to the
 * main looper. It also registers two converters in order: scalars first, so plain String bodies
 * and replies pass as text, then Jackson for the DTOs. GbaApplication.onCreate calls init before
 * anything reads the proxy; the shown callers run execute() synchronously inside async event
 * handlers.
 */
package de.lorvenix.de.tellavio.api.chat;

import android.os.Handler;
import android.os.Looper;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.loaders.ComponentActivator;
import de.lorvenix.portal.dto.DeviceInfo;
import de.lorvenix.portal.dto.component.itemtracker.TrackedItem;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit client of the portal's device API on the server url; every request carries the Device
 * header. Callbacks run on the main thread, as on a device.
 */
public class Tellavio {

    public interface TellavioAPI {
        /**
         * The token is sent as plain text, not as a quoted JSON string, because the scalars
         * converter is registered before Jackson.
         */
        @POST("device/token")
        Call<DeviceInfo> assignFCMToken(@Body String token);

        @POST("activation/{code}")
        Call<ComponentActivator.ComponentActivatorResponse> activate(@Path("code") String code);

        @POST("itemtracker/{itemTrackerId}/register")
        Call<TrackedItem> registerToTrackedItem(@Path("itemTrackerId") String itemTrackerId, @Body TrackedItem item);

        /**
         * The reply is read as raw text by the scalars converter.
         */
        @POST("itemtracker/position")
        Call<String> postCurrentPosition(@Body TrackedItem item);

        @GET("itemtracker/{itemTrackerId}/items")
        Call<List<TrackedItem>> loadAllItems(@Path("itemTrackerId") String itemTrackerId);
    }

    private static TellavioAPI tellavioAPI;

    public static void init(final GbaApplication application) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                // Evaluated per request: getDeviceId_2 creates and stores a UUID on its first
                // call, so every request of one installation carries the same id.
                Request request = chain.request().newBuilder().header("Device", application.getDeviceId_2()).build();
                return chain.proceed(request);
            }
        }).build();
        final Handler mainThread = new Handler(Looper.getMainLooper());
        tellavioAPI = new Retrofit.Builder()
                .baseUrl(application.getServerUrl())
                .client(client)
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        // This executor only runs enqueue() callbacks; execute() returns on the
                        // calling thread.
                        mainThread.post(command);
                    }
                })
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create(GbaApplication.OBJECT_MAPPER))
                .build()
                .create(TellavioAPI.class);
    }

    public static TellavioAPI getTellavioAPI() {
        // Null until init has run.
        return tellavioAPI;
    }
}
