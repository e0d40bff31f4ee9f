package de.lorvenix.portal.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * The beacon configuration: beacons by internal id, and the internal id of each beacon key
 * (UPPERCASE-ID1/ID2/ID3).
 */
public class Beacons {
    public Map<String, Beacon> map = new HashMap<>();
    public Map<String, String> extId2intIdMap = new HashMap<>();
}
