package de.lorvenix.portal.dto;

import java.util.List;

/**
 * The app's specification as the portal configures it: its components and beacons.
 */
public class ProjectSpecification {
    private String id;
    private String name;
    private List<Component> components;
    private Beacons beacons;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Component> getComponents() {
        return components;
    }

    public Beacons getBeacons() {
        return beacons;
    }
}
