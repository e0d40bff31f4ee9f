package de.lorvenix.portal.dto;

/**
 * A push notification sent to the devices of the current app; exception is set when sending failed.
 */
public class PushNotification {
    private String id;
    private String message;
    public transient Exception exception;

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
