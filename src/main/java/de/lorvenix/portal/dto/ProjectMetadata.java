/*
 * A project's id and name, readable through getters only.
 */
package de.lorvenix.portal.dto;

public class ProjectMetadata {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
