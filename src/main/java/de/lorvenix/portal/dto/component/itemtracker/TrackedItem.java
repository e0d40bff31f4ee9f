/*
 * Holds one item of an item tracker. Its id, label and marker can only be read, while the tracker,
 * device and pin code it is bound to, its position and the time of that update can also be set.
 */
package de.lorvenix.portal.dto.component.itemtracker;

import java.util.Date;

/**
 * An item of an item tracker; position is [longitude, latitude].
 */
public class TrackedItem {
    private String id;
    private String itemTrackerId;
    private String deviceId;
    private String pinCode;
    private String label;
    private String marker;
    /**
     * Two values, longitude then latitude; the getter and setter pass this very array, so callers
     * share it with the item.
     */
    private double[] position;
    /**
     * A mutable Date, shared by reference in the same way.
     */
    private Date lastPositionUpdate;

    public String getId() {
        return id;
    }

    public String getItemTrackerId() {
        return itemTrackerId;
    }

    public void setItemTrackerId(String itemTrackerId) {
        this.itemTrackerId = itemTrackerId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPinCode() {
        return pinCode;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public String getLabel() {
        return label;
    }

    public String getMarker() {
        return marker;
    }

    public double[] getPosition() {
        return position;
    }

    public void setPosition(double[] position) {
        this.position = position;
    }

    public Date getLastPositionUpdate() {
        return lastPositionUpdate;
    }

    public void setLastPositionUpdate(Date lastPositionUpdate) {
        this.lastPositionUpdate = lastPositionUpdate;
    }
}
