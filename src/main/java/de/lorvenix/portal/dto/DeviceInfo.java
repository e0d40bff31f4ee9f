package de.lorvenix.portal.dto;

import java.util.List;

/**
 * What the portal knows of this device: its tokens and the components it has activated.
 */
public class DeviceInfo {
    private String connectToken;
    private WebToken webToken;
    private List<String> components;

    public String getConnectToken() {
        return connectToken;
    }

    public WebToken getWebToken() {
        return webToken;
    }

    public List<String> getComponents() {
        return components;
    }
}
