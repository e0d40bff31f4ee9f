/*
 * Sends the PushNotification given as the first argument of a LoadComponentEvent to the backend by
 * POST at pushNotification/ followed by the app id, with admin credentials, and returns the
 * server's reply.
 */
package de.lorvenix.gba.component.loaders;

import de.lorvenix.gba.event.LoadComponentEvent;
import de.lorvenix.portal.dto.PushNotification;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

/**
 * posts a {@link PushNotification} for the current app to the backend
 *
 */
public class PushNotificationComponentLoader extends AbstractComponentLoader<PushNotification> {

    public PushNotificationComponentLoader() {
        super(PushNotification.class);
    }

    @Override
    protected PushNotification loadComponent(LoadComponentEvent event) throws Exception {
        final String PUSH_NOTIFICATION_REST_API_URL = getRestAPIUrl("pushNotification/" + application.getAppId());

        PushNotification pushNotification = (PushNotification) event.args.get(0);
        try {
            HttpEntity<PushNotification> entity = new HttpEntity<>(pushNotification, getAdminHttpSecurityCredentials());
            ResponseEntity<PushNotification> exchange = restTemplate.exchange(PUSH_NOTIFICATION_REST_API_URL, HttpMethod.POST, entity, PushNotification.class);
            // The response body replaces the object that was sent.
            pushNotification = exchange.getBody();
        } catch (Exception e) {
            // Errors are not thrown: the object that was sent comes back with its exception field
            // set, which callers must check.
            pushNotification.exception = e;
        }

        return pushNotification;
    }

}
