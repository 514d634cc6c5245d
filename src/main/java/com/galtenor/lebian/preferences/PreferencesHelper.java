/*
 * Gives static, module-keyed access to preference storage. Each put, get, clear, remove and getAll
 * call passes its module name to getPrefs, which maps one of twenty known names to its own
 * PreferencesStore and forwards the operation to it. Each store is created on the first call that
 * names its module and is then kept in a static volatile field for the life of the process, so
 * every later call for that module shares the same instance. Creation uses double-checked locking
 * on the class object, and all modules share that one lock. A module name outside the constant
 * list yields no store, and the public methods then throw NullPointerException.
 */
package com.galtenor.lebian.preferences;

import android.content.Context;
import android.util.Log;

import com.galtenor.lebian.preferences.core.KeyValueEntry;

import java.util.HashMap;
import java.util.Map;

public class PreferencesHelper {

    public static final String TAG = "PreferencesHelper";

    /**
     * Module names accepted by getPrefs. Each name is handed to the PreferencesStore constructor
     * along with the context, and each has its own branch and its own cached field below. A new
     * module needs all three pieces; without them, getPrefs logs an error and returns null for
     * that name.
     */
    public static final String MODULE_HU = "lebian_module_hu";
    public static final String MODULE_BWBXINFO = "lebian_module_bwbxinfo";
    public static final String MODULE_USERINFO = "lebian_module_userinfo";
    public static final String MODULE_EXTRACTINFO = "lebian_module_extractinfo";
    public static final String MODULE_QUERYINFO = "lebian_module_queryinfo";
    public static final String MODULE_GAMEINFO = "lebian_module_gameinfo";
    public static final String MODULE_DLOADERROR = "lebian_module_dloaderror";
    public static final String MODULE_PROMPT = "lebian_module_prompt";
    public static final String MODULE_BASE = "lebian_module_base";
    public static final String MODULE_DOMAIN = "lebian_module_domain";
    public static final String MODULE_MD5INFO = "lebian_module_md5info";
    public static final String MODULE_OVERLAYINFO = "lebian_module_overlayinfo";
    public static final String MODULE_DLOADINFO = "lebian_module_dloadinfo";
    public static final String MODULE_CRASH = "lebian_module_crash";
    public static final String MODULE_UPDATEINFO = "lebian_module_updateinfo";
    public static final String MODULE_BWBXDLOADER_MULTI_THREAD = "lebian_module_bwbxdloader_multi_thread";
    public static final String MODULE_DLOADCOM_MULTI_THREAD1 = "lebian_module_dloadcom_multi_thread1";
    public static final String MODULE_DLOADCOM_MULTI_THREAD2 = "lebian_module_dloadcom_multi_thread2";
    public static final String MODULE_DLOADCOM_SINGLE_THREAD1 = "lebian_module_dloadcom_single_thread1";
    public static final String MODULE_DLOADCOM_SINGLE_THREAD2 = "lebian_module_dloadcom_single_thread2";

    // Preferences version
    private static final int VERSION = 1;
    /**
     * One cached store per module; only getPrefs writes these private fields, and at most once
     * each. The volatile modifier makes a store written inside the lock visible, fully
     * constructed, to threads that read the field outside the lock on the fast path.
     */
    private static volatile PreferencesStore mPrefsHU = null;
    private static volatile PreferencesStore mPrefsBWBXInfo = null;
    private static volatile PreferencesStore mPrefsUserInfo = null;
    private static volatile PreferencesStore mPrefsExtractInfo = null;
    private static volatile PreferencesStore mPrefsQueryInfo = null;
    private static volatile PreferencesStore mPrefsGameInfo = null;
    private static volatile PreferencesStore mPrefsDloadError = null;
    private static volatile PreferencesStore mPrefsPrompt = null;
    private static volatile PreferencesStore mPrefsBase = null;
    private static volatile PreferencesStore mPrefsDomain = null;
    private static volatile PreferencesStore mPrefsMd5Info = null;
    private static volatile PreferencesStore mPrefsOverlayInfo = null;
    private static volatile PreferencesStore mPrefsDloadInfo = null;
    private static volatile PreferencesStore mPrefsCrash = null;
    private static volatile PreferencesStore mPrefsUpdateInfo = null;
    private static volatile PreferencesStore mPrefsBWBXDLMultiThread = null;
    private static volatile PreferencesStore mPrefsDLCOMMultiThread1 = null;
    private static volatile PreferencesStore mPrefsDLCOMMultiThread2 = null;
    private static volatile PreferencesStore mPrefsDLCOMSingleThread1 = null;
    private static volatile PreferencesStore mPrefsDLCOMSingleThread2 = null;

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private PreferencesHelper() {
    }

    /**
     * Returns the lazily created store of the given module, or null if the module is unknown.
     */
    private static PreferencesStore getPrefs(Context c, String module) {
        // Branches compare with module.equals, so a null module throws NullPointerException before
        // any branch is taken. Example: on the first call for MODULE_HU, mPrefsHU is null, so the
        // thread locks, checks again and builds the store with this call's context. Every later
        // call returns mPrefsHU without locking and never uses its context.
        if (module.equals(MODULE_HU)) {
            if (mPrefsHU == null) {
                // Every module synchronizes on PreferencesHelper.class, so building one module's
                // store can briefly block a thread that is building another's.
                synchronized (PreferencesHelper.class) {
                    // Second check inside the lock: if two threads both saw null above, only the
                    // first to enter builds the store, and the second reuses it.
                    if (mPrefsHU == null) {
                        mPrefsHU = new PreferencesStore(c, module);
                    } 
                }
            }
            return mPrefsHU;
        } else if (module.equals(MODULE_BWBXINFO)) {
            if (mPrefsBWBXInfo == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsBWBXInfo == null) {
                        mPrefsBWBXInfo = new PreferencesStore(c, module);
                    }
                }
            }
            return mPrefsBWBXInfo;
        } else if (module.equals(MODULE_USERINFO)) {
            if (mPrefsUserInfo == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsUserInfo == null) {
                        mPrefsUserInfo = new PreferencesStore(c, module);
                    }
                }
            }
            return mPrefsUserInfo;
        } else if (module.equals(MODULE_EXTRACTINFO)) {
            if (mPrefsExtractInfo == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsExtractInfo == null) {
                        mPrefsExtractInfo = new PreferencesStore(c, module);
                    }
                }
            }
            return mPrefsExtractInfo;
        } else if (module.equals(MODULE_QUERYINFO)) {
            if (mPrefsQueryInfo == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsQueryInfo == null) {
                        mPrefsQueryInfo = new PreferencesStore(c, module);
                    }
                }
            }
            return mPrefsQueryInfo;
        } else if (module.equals(MODULE_GAMEINFO)) {
            if (mPrefsGameInfo == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsGameInfo == null) {
                        mPrefsGameInfo = new PreferencesStore(c, module);
                    }
                }
            }
            return mPrefsGameInfo;
        } else if (module.equals(MODULE_DLOADERROR)) {
            if (mPrefsDloadError == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsDloadError == null) {
                        mPrefsDloadError = new PreferencesStore(c, module);
                    }
                }
            }
            return mPrefsDloadError;
        } else if (module.equals(MODULE_PROMPT)) {
            if (mPrefsPrompt == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsPrompt == null) {
                        mPrefsPrompt = new PreferencesStore(c, module);
                    }
                }
            }
            return mPrefsPrompt;
        } else if (module.equals(MODULE_BASE)) {
            if (mPrefsBase == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsBase == null) {
                        mPrefsBase = new PreferencesStore(c, module);
                    }
                }
            }
            return mPrefsBase;
        } else if (module.equals(MODULE_DOMAIN)) {
            if (mPrefsDomain == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsDomain == null) {
                        mPrefsDomain = new PreferencesStore(c, module);
                    }
                }
            }
            return mPrefsDomain;
        } else if (module.equals(MODULE_MD5INFO)) {
            if (mPrefsMd5Info == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsMd5Info == null) {
                        mPrefsMd5Info = new PreferencesStore(c, module);
                    }
                }
            }
            return mPrefsMd5Info;
        } else if (module.equals(MODULE_OVERLAYINFO)) {
            if (mPrefsOverlayInfo == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsOverlayInfo == null) {
                        mPrefsOverlayInfo = new PreferencesStore(c, module);
                    }
                }
            }
            return mPrefsOverlayInfo;
        } else if (module.equals(MODULE_DLOADINFO)) {
            if (mPrefsDloadInfo == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsDloadInfo == null) {
                        mPrefsDloadInfo = new PreferencesStore(c, module);
                    }
                }
            }
            return mPrefsDloadInfo;
        } else if (module.equals(MODULE_CRASH)) {
            if (mPrefsCrash == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsCrash == null) {
                        mPrefsCrash = new PreferencesStore(c, module);
                    }
                }
            }
            return mPrefsCrash;
        } else if (module.equals(MODULE_UPDATEINFO)) {
            if (mPrefsUpdateInfo == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsUpdateInfo == null) {
                        mPrefsUpdateInfo = new PreferencesStore(c, module);
                    }
                }
            }
            return mPrefsUpdateInfo;
        } else if (module.equals(MODULE_BWBXDLOADER_MULTI_THREAD)) {
            if (mPrefsBWBXDLMultiThread == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsBWBXDLMultiThread == null) {
                        mPrefsBWBXDLMultiThread = new PreferencesStore(c, module);
                    }
                }
            }
            return mPrefsBWBXDLMultiThread;
        } else if (module.equals(MODULE_DLOADCOM_MULTI_THREAD1)) {
            if (mPrefsDLCOMMultiThread1 == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsDLCOMMultiThread1 == null) {
                        mPrefsDLCOMMultiThread1 = new PreferencesStore(c, module);
                    }
                }
            }
            return mPrefsDLCOMMultiThread1;
        } else if (module.equals(MODULE_DLOADCOM_MULTI_THREAD2)) {
            if (mPrefsDLCOMMultiThread2 == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsDLCOMMultiThread2 == null) {
                        mPrefsDLCOMMultiThread2 = new PreferencesStore(c, module);
                    }
                }
            }
            return mPrefsDLCOMMultiThread2;
        } else if (module.equals(MODULE_DLOADCOM_SINGLE_THREAD1)) {
            if (mPrefsDLCOMSingleThread1 == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsDLCOMSingleThread1 == null) {
                        mPrefsDLCOMSingleThread1 = new PreferencesStore(c, module);
                    }
                }
            }
            return mPrefsDLCOMSingleThread1;
        } else if (module.equals(MODULE_DLOADCOM_SINGLE_THREAD2)) {
            if (mPrefsDLCOMSingleThread2 == null) {
                synchronized (PreferencesHelper.class) {
                    if (mPrefsDLCOMSingleThread2 == null) {
                        mPrefsDLCOMSingleThread2 = new PreferencesStore(c, module);
                    }
                }
            }
            return mPrefsDLCOMSingleThread2;
        } else {
            // Unknown module: the error is only logged, any exception thrown by logging is caught
            // and printed, and control falls through to return null.
            try {
                Log.e(TAG, "Module not found, please add your custom module");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only for an unrecognized module. Every public method dereferences this result
        // directly, except remove with a null key, so those calls throw NullPointerException here.
        return null;
    }

    /**
     * Stores a String value in Preferences
     */
    public static void putString(Context c, String module, String key,
            String value) {
        // The first call for a module also creates its store, using this call's context; later
        // calls reuse that store.
        getPrefs(c, module).putString(key, value);
    }

    /**
     * Stores a int value in Preferences
     */
    public static void putInt(Context c, String module, String key, int value) {
        getPrefs(c, module).putInt(key, value);
    }

    /**
     * Stores a long value in Preferences
     */
    public static void putLong(Context c, String module, String key, long value) {
        getPrefs(c, module).putLong(key, value);
    }

    /**
     * Stores a Boolean value in Preferences
     */
    public static void putBoolean(Context c, String module, String key,
            boolean value) {
        getPrefs(c, module).putBoolean(key, value);
    }

    /**
     * Get the String value from Preferences
     */
    public static String getString(Context c, String module, String key,
            String defaultValue) {
        // The default is passed through unchanged to the module's store, which decides when to
        // return it.
        return getPrefs(c, module).getString(key, defaultValue);
    }

    /**
     * Get the int value from Preferences
     */
    public static int getInt(Context c, String module, String key,
            int defaultValue) {
        return getPrefs(c, module).getInt(key, defaultValue);
    }

    /**
     * Get the long value from Preferences
     */
    public static long getLong(Context c, String module, String key,
            long defaultValue) {
        return getPrefs(c, module).getLong(key, defaultValue);
    }

    /**
     * Get the Boolean value from Preferences
     */
    public static boolean getBoolean(Context c, String module, String key,
            boolean defaultValue) {
        return getPrefs(c, module).getBoolean(key, defaultValue);
    }

    /**
     * Clear the all values from Preferences
     */
    public static void clear(Context c, String module) {
        // Clears only this module's store. The cached store object stays in its field and is
        // reused by later calls.
        getPrefs(c, module).clear();
    }

    /**
     * Remove the value with key from Preferences
     */
    public static void remove(Context c, String module, String key) {
        // getPrefs runs before the key check, so the module's store is created even when key is
        // null and nothing is removed.
        PreferencesStore store = getPrefs(c, module);
        // A null key is skipped. With an unknown module, skipping also avoids dereferencing the
        // null store, so remove(c, unknownModule, null) returns without error.
        if (key != null) {
            store.remove(key);
        }
    }

    /**
     * Get all saved values
     */
    public static Map<String, String> getAll(Context c, String module) {
        // A new HashMap is built on each call, so changes to the returned map do not reach the
        // store, and an empty store gives an empty map.
        Map<String, String> r = new HashMap<String, String>();

        // Each entry's key and value are copied into r. The store's iteration order is not kept,
        // because HashMap has no defined order.
        for (KeyValueEntry entry : getPrefs(c, module).entries()) {
            r.put(entry.getKey(), entry.getValue());
        }

        return r;
    }
}
