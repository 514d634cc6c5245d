/*
 * Subclasses pass in a Provider whose SharedPreferences are fetched once at construction and then
 * used for every read and write. Each write opens its own editor and commits it synchronously, so
 * a value is stored before the call returns, but several puts become separate commits. entries()
 * takes a snapshot of every stored value as text.
 */
package com.galtenor.lebian.preferences.core;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Typed access to one module's values, kept by the provider's SharedPreferences.
 */
public abstract class BasePreferences<P extends BasePreferences.Provider> {

    public interface Provider {
        SharedPreferences getSharedPreferences();
    }

    private final SharedPreferences prefs;

    protected BasePreferences(P provider) {
        prefs = provider.getSharedPreferences();
    }

    public void putString(String key, String value) {
        // commit blocks the caller until the write finishes, and its boolean result is ignored by
        // every write method here.
        prefs.edit().putString(key, value).commit();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void clear() {
        prefs.edit().clear().commit();
    }

    public void remove(String key) {
        prefs.edit().remove(key).commit();
    }

    public List<KeyValueEntry> entries() {
        List<KeyValueEntry> list = new ArrayList<KeyValueEntry>();
        // getAll returns values of every stored type, and String.valueOf turns each into text; an
        // int 3 becomes "3".
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            list.add(new KeyValueEntry(e.getKey(), String.valueOf(e.getValue())));
        }
        return list;
    }
}
