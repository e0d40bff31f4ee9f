/*
 * Names a component by id; MainActivityBase shows that component's screen.
 */
package de.lorvenix.gba.event;

public class SelectComponentEvent {
    public final String componentId;

    public SelectComponentEvent(String componentId) {
        this.componentId = componentId;
    }
}
