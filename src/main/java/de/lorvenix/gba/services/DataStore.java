/*
 * Declares a class with no fields or methods.
 */
package de.lorvenix.gba.services;

public class DataStore {
}
