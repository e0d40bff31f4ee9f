/*
 * Tells whether a string has non-whitespace text; null counts as blank.
 */
package de.lorvenix.gba.utils;

public class StringUtils {

    public static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
