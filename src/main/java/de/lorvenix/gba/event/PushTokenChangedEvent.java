/*
 * Carries a new push token, which GbaApplication assigns at the portal.
 */
package de.lorvenix.gba.event;

public class PushTokenChangedEvent {
    public final String token;

    public PushTokenChangedEvent(String token) {
        this.token = token;
    }
}
