/*
 * Wraps one named SharedPreferences file, opened in multi-process mode from Honeycomb on, with a
 * single editor reused by every put. put stages a value of a supported boxed type and commits it
 * synchronously, retrying a failed commit.
 */
package com.galtenor.lebian.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public final class PreferenceHelper {

    private SharedPreferences prefs = null;
    private SharedPreferences.Editor editor = null;

    /**
     * Counts failed commits within one put call and is reset to 0 before put returns.
     */
    int retryCount = 0;

    public PreferenceHelper(Context context, String name) {
        prefs = context.getSharedPreferences(name, Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public final Object get(String key) {
        // Returns the stored boxed value, or null when the key is absent.
        return prefs.getAll().get(key);
    }

    public final boolean put(String key, Object value) {
        boolean result = true;
        if (value instanceof Boolean) {
            editor.putBoolean(key, (boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (float) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (int) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (long) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        }
        // At most three commits in total: if all three return false, retryCount reaches 3 and put
        // returns false. A value of any other type, including null, stages nothing, but a commit
        // still runs.
        do {
            result = editor.commit();
            if (result) {
                break;
            } else {
                retryCount++;
            }
        } while (retryCount < 3);
        retryCount = 0;

        return result;
    }

}
