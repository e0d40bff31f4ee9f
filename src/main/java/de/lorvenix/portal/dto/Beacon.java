/*
 * Holds one beacon's configuration read-only; with no setters, its private fields are filled only
 * through reflection, as a deserializer does.
 */
package de.lorvenix.portal.dto;

/**
 * A configured beacon; proximity is immediate, near or far.
 */
public class Beacon {
    private String id;
    private String name;
    private String message;
    private String proximity;
    /**
     * False unless the data sets it.
     */
    private boolean enabled;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public String getProximity() {
        return proximity;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
