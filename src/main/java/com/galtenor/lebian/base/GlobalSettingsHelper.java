/*
 * Reads static setting fields by reflection from a GlobalSettings class found through the app's
 * class loader. Any failure, such as a missing class or field, an instance field or a wrong type,
 * prints the stack trace. The fallback is then 0 for ints or the caller's default for booleans.
 */
package com.galtenor.lebian.base;

import android.content.Context;

import java.lang.reflect.Field;

public final class GlobalSettingsHelper {
    public static int getGlobalInt(Context ctx, String settingName) {
        try {
            Class<?> settings = Class.forName("com.galtenor.open.GlobalSettings",
                    false, BaseUtil.getAppClassLoader(ctx));
            Field field = settings.getDeclaredField(settingName);
            return field.getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static boolean getGlobalBoolean(Context ctx, String settingName, boolean def) {
        try {
            Class<?> settings = Class.forName("com.galtenor.open.GlobalSettings",
                    false, BaseUtil.getAppClassLoader(ctx));
            Field field = settings.getDeclaredField(settingName);
            return field.getBoolean(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return def;
    }
}
