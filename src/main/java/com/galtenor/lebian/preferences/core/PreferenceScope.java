/*
 * Names the scope a provider is opened with; USER is the only value.
 */
package com.galtenor.lebian.preferences.core;

public enum PreferenceScope {
    USER
}
