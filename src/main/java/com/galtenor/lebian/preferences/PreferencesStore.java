/*
 * Binds a module name to a SharedPrefsProvider at USER scope and hands that provider to
 * BasePreferences, whose inherited operations PreferencesHelper calls through this final class.
 */
package com.galtenor.lebian.preferences;

import android.content.Context;

import com.galtenor.lebian.preferences.core.BasePreferences;
import com.galtenor.lebian.preferences.core.PreferenceScope;
import com.galtenor.lebian.preferences.provider.SharedPrefsProvider;

public final class PreferencesStore extends BasePreferences<SharedPrefsProvider> {

    public PreferencesStore(Context c, String module) {
        this(c, module, PreferenceScope.USER);
    }

    private PreferencesStore(Context c, String module, PreferenceScope scope) {
        super(new SharedPrefsProvider(c, module, scope));
    }
}
