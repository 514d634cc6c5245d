/*
 * Opens, once per provider, the app-private SharedPreferences file named after the module, for a
 * BasePreferences subclass to read and write through.
 */
package com.galtenor.lebian.preferences.provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.galtenor.lebian.preferences.core.BasePreferences;
import com.galtenor.lebian.preferences.core.PreferenceScope;

/**
 * Each module's values live in the SharedPreferences file named after the module.
 */
public final class SharedPrefsProvider implements BasePreferences.Provider {

    private final SharedPreferences prefs;

    public SharedPrefsProvider(Context context, String module, PreferenceScope scope) {
        // scope is not used, so every scope opens the same file for a given module.
        prefs = context.getSharedPreferences(module, Context.MODE_PRIVATE);
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return prefs;
    }
}
