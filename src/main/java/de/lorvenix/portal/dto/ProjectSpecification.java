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

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Component> getComponents() {
        return components;
    }

    public void setComponents(List<Component> components) {
        this.components = components;
    }

    public Beacons getBeacons() {
        return beacons;
    }

    public void setBeacons(Beacons beacons) {
        this.beacons = beacons;
    }
}
