/*
 * Support for every suite in this document: reset() runs in each setUp before any SDK object is
 * created, and unityMessages() turns the log into the list of Unity calls that the tests compare.
 */
package com.galtenor.lebian;

import com.galtenor.lebian.base.BaseUtil;
import com.galtenor.lebian.base.DownloadManager;
import com.galtenor.lebian.base.SdkManager;
import com.galtenor.lebian.preferences.PreferencesHelper;
import com.galtenor.lebian.preferences.PreferencesStore;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;

/**
 * Test support: each test gets a new application, but the SDK's process-wide singletons keep
 * the first one's Context; reset() forgets them. unityMessages() is what Unity received.
 */
public final class TestState {

    public static void reset() throws Exception {
        // Only these four classes are scanned, so a singleton held anywhere else survives between
        // tests.
        Class<?>[] owners = {BaseUtil.class, SdkManager.class, DownloadManager.class, PreferencesHelper.class};
        for (Class<?> owner : owners) {
            for (Field f : owner.getDeclaredFields()) {
                int m = f.getModifiers();
                // Only static, non-final fields whose type is the class itself or PreferencesStore
                // are nulled; setting a static final field would throw, and other statics keep
                // their values.
                if (Modifier.isStatic(m) && !Modifier.isFinal(m)
                        && (f.getType() == owner || f.getType() == PreferencesStore.class)) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** "gameObject method param" for each message, oldest first. */
    public static List<String> unityMessages() {
        List<String> list = new ArrayList<String>();
        // The result follows log order, so callers can compare it against an exact expected
        // sequence.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            list.add(item.msg);
        }
        return list;
    }
}
