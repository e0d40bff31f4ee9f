/*
 * Wraps one token string, readable through its getter only.
 */
package de.lorvenix.portal.dto;

public class WebToken {
    private String tokenValue;

    public String getTokenValue() {
        return tokenValue;
    }
}
