/*
 * Holds the name string of the project's MAPS_RECEIVE permission.
 */
package de.tellavio.project.forum_vergabe;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE = "de.tellavio.project.forum_vergabe.permission.MAPS_RECEIVE";
  }
}
