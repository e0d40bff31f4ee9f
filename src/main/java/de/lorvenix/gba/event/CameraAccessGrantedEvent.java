/*
 * An empty event class, told apart from others only by its type.
 */
package de.lorvenix.gba.event;

public class CameraAccessGrantedEvent {
}
