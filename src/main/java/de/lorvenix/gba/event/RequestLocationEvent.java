package de.lorvenix.gba.event;

/**
 * Asks for the last known location; with startListener, location updates are requested as well.
 */
public class RequestLocationEvent {
    public final boolean startListener;

    public RequestLocationEvent() {
        this(false);
    }

    public RequestLocationEvent(boolean startListener) {
        this.startListener = startListener;
    }
}
