package de.lorvenix.portal.dto;

/**
 * A component of the app, shown in the drawer; activationRequired ones only once the device has activated them.
 */
public class Component {
    private String id;
    private String title;
    private String type;
    private String url;
    private boolean activationRequired;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public boolean isActivationRequired() {
        return activationRequired;
    }
}
