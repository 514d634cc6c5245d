/*
 * An immutable pair of a preference key and its value as text, the form in which
 * BasePreferences.entries() reports stored values.
 */
package com.galtenor.lebian.preferences.core;

public final class KeyValueEntry {

    private final String key;
    private final String value;

    public KeyValueEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
