package de.lorvenix.gba.event;

/**
 * A taken or picked image (Base64 JPEG) for the page that asked for it.
 */
public class ImageResultEvent {
    public final String content;

    public ImageResultEvent(String content) {
        this.content = content;
    }
}
