/*
 * Fetches project metadata and the project specification from a portal server over HTTP with Basic
 * authentication, and caches the specification locally with Paper. The constructor takes its
 * collaborators from the application and registers on the event bus, so a LoadComponentEvent
 * asking for ProjectMetadata triggers a background fetch whose result is posted back on the bus.
 * getActiveProjectMetaData returns null on any failure, while loadProjectSpecification falls back
 * to the stored specification.
 */
package de.lorvenix.gba.services;

import android.util.Log;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.portal.dto.ProjectMetadata;
import de.lorvenix.portal.dto.ProjectSpecification;

import io.paperdb.Paper;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Locale;

import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class DataServiceImpl {
    // dependencies
    private GbaApplication context;
    private RestTemplate restTemplate;
    private DataStore dataStore;

    // transient holder
    private String appId;

    /**
     * Path segment placed between the server URL and the app group id and locale.
     */
    private static final String PATH_PROJECT_SPEC = "configureV2/";

    public DataServiceImpl(GbaApplication context) {
        this.context = context;
        dataStore = context.getStore();
        this.appId = context.getAppGroupId();
        restTemplate = context.getRestTemplate();
        // Registering here lets the bus deliver LoadComponentEvent to onEventAsync once
        // construction finishes.
        context.getEventBus().register(this); // register to Event Bus
    }

    /**
     * Receives LoadComponentEvent on a background thread; for ProjectMetadata requests
     * loads the active project metadata and posts it, if loaded, on the event bus.
     */
    @SuppressWarnings("unused")
    public void onEventAsync(LoadComponentEvent event) {
        // Requests for any other component type are ignored, and a failed load posts nothing.
        if (event.componentType.equals(ProjectMetadata.class)) {
            ProjectMetadata meta = getActiveProjectMetaData();
            if (meta != null) {
                context.getEventBus().post(meta);
            }
        }
    }


    private HttpHeaders getHttpSecurityCredentials() {
        HttpHeaders requestHeaders = new HttpHeaders();
        // Portal credentials take precedence, but user and password fall back separately, so a
        // portal user can be paired with the app password when only the portal password is null.
        String user = context.getPortalUser() != null ? context.getPortalUser() : context.getAppUser();
        String password = context.getPortalPassword() != null ? context.getPortalPassword() : context.getAppPassword();
        requestHeaders.setAuthorization(new HttpBasicAuthentication(user, password));
        requestHeaders.add("Device", context.getAndroidDeviceId());
        requestHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        return requestHeaders;
    }

    public ProjectMetadata getActiveProjectMetaData() {
        ProjectMetadata result = null;
        HttpHeaders headers = getHttpSecurityCredentials();
        HttpEntity<String> request = new HttpEntity<String>(headers);
        try {
            // The path is appended with no separator, so the server URL must already end with a
            // slash.
            String url = context.getServerUrl() + "currentApp";
            ResponseEntity<ProjectMetadata> response = restTemplate.exchange(url, HttpMethod.GET, request,
                    ProjectMetadata.class);

            result = response.getBody();
        } catch (Throwable t) {
            // Any Throwable, including network and JSON mapping errors, is logged and leaves the
            // result null.
            Log.e("error loading project ", t.getLocalizedMessage(), t);
        }
        return result;
    }

    public ProjectSpecification loadProjectSpecification(boolean forceRefresh) {
        // Restore saved specification

        ProjectSpecification projectSpecification = Paper.book("global").read(ProjectSpecification.class.getSimpleName(),null);
        // Offline, the cached value is returned even when forceRefresh is set, and it is null if
        // nothing was ever stored.
        if (!context.weAreOnline()) {
            return projectSpecification;
        }
        // A request goes out only when forced or when the cache is empty; otherwise the cached
        // specification is returned unchanged.
        if (forceRefresh || projectSpecification == null) {
            // full reload requested
            HttpHeaders headers = getHttpSecurityCredentials();

            HttpEntity<String> request = new HttpEntity<String>(headers);
            String localeString = Locale.getDefault().toString();
            try {
                // For a default locale of en_US the encoded value stays en_US; if encoding throws,
                // the raw locale string is used.
                localeString = URLEncoder.encode(localeString, "UTF-8");
            } catch (Throwable t) {
                localeString = Locale.getDefault().toString();
            }

            // For example, serverUrl + "configureV2/" + groupId + "/en_US"; the group id comes
            // from the application, not from the appId field.
            String url = context.getServerUrl() + PATH_PROJECT_SPEC + context.getAppGroupId() + "/" + localeString;
            try {
                ResponseEntity<ProjectSpecification> response = restTemplate.exchange(url, HttpMethod.GET, request,
                        ProjectSpecification.class);
                ProjectSpecification loaded = response.getBody();
                // A null body throws here, and the catch below keeps the cached specification
                // without writing anything.
                appId = loaded.getId();
                projectSpecification = loaded;
                // Written under the same key read at the start, so later offline calls return this
                // specification.
                Paper.book("global").write(ProjectSpecification.class.getSimpleName(), projectSpecification);
            } catch (Throwable e) {
                Log.e(DataServiceImpl.class.getSimpleName(), e.getLocalizedMessage(), e);
            }
        }
        return projectSpecification;
    }

}
