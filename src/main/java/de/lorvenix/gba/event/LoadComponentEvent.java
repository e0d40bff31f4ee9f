package de.lorvenix.gba.event;

import java.util.Arrays;
import java.util.List;

/**
 * Asks the loader of componentType to load it; args are handed to the loader.
 */
public class LoadComponentEvent {
    public final Class<?> componentType;
    public final List<Object> args;

    public LoadComponentEvent(Class<?> componentType, Object... args) {
        this.componentType = componentType;
        this.args = Arrays.asList(args);
    }
}
