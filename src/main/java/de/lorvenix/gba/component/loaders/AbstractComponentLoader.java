/*
 * Base class for loaders that each handle one component type. The constructor only fixes the type.
 * register must run before any event arrives, since it sets application and restTemplate and
 * subscribes the loader. Each LoadComponentEvent reaches every registered loader; each loader
 * ignores other types, calls the subclass's loadComponent on a background thread and posts a
 * non-null result. The helpers build portal URLs and admin headers for subclasses.
 */
package de.lorvenix.gba.component.loaders;

import android.util.Log;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.event.LoadComponentEvent;

import java.util.Collections;

import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/**
 * Loads components of one type: on a {@link LoadComponentEvent} of that type it runs
 * {@link #loadComponent} on a background thread and posts the result on the event bus.
 */
public abstract class AbstractComponentLoader<T> {

    private final Class<T> componentType;
    protected GbaApplication application;
    protected RestTemplate restTemplate;

    protected AbstractComponentLoader(Class<T> componentType) {
        this.componentType = componentType;
    }

    public void register(GbaApplication application) {
        this.application = application;
        this.restTemplate = application.getRestTemplate();
        application.getEventBus().register(this);
    }

    @SuppressWarnings("unused")
    public void onEventAsync(LoadComponentEvent event) {
        // Exact class match: an event naming a subclass of componentType is not handled here.
        if (!componentType.equals(event.componentType)) {
            return;
        }
        try {
            T component = loadComponent(event);
            // A null result posts nothing.
            if (component != null) {
                application.getEventBus().post(component);
            }
        } catch (Exception e) {
            // Failures are only logged, and no event is posted for them.
            Log.e(getClass().getSimpleName(), "loading " + componentType.getSimpleName() + " failed", e);
        }
    }

    protected abstract T loadComponent(LoadComponentEvent event) throws Exception;

    protected String getRestAPIUrl(String path) {
        return application.getServerUrl() + path;
    }

    /**
     * Basic authentication with the portal's (admin) user, and the Device header.
     */
    protected HttpHeaders getAdminHttpSecurityCredentials() {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setAuthorization(new HttpBasicAuthentication(application.getPortalUser(), application.getPortalPassword()));
        // Here the Device header is ANDROID_ID, not the installation id that Tellavio's requests
        // send.
        requestHeaders.add("Device", application.getAndroidDeviceId());
        requestHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        return requestHeaders;
    }
}
