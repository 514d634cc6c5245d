/*
 * Forwards calls to the static methods and static fields of
 * com.galtenor.lebian.main.bwbx.BwbxUtil, which it finds at run time through the application class
 * loader returned by BaseUtil. Every method follows the same pattern: load the class without
 * initializing it, look up the declared member by name and exact parameter types, make it
 * accessible and invoke it with a null receiver. Nothing is cached, so each call repeats the
 * lookup. Any failure is caught here and becomes a printed stack trace plus a fallback value,
 * never an exception for the caller. That includes a missing class or member and an exception
 * thrown inside BwbxUtil.
 */
package com.galtenor.lebian.base;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 通过反射桥接到 BwbxUtil
 */
public class BwbxUtilHelper {

    private static final String TAG = BwbxUtilHelper.class.getSimpleName();

    public static void downloadAll(Context context, boolean showProgressDialog) {
        try {
            // The false argument skips static initialization during lookup only. The JVM still
            // initializes BwbxUtil when invoke runs one of its static methods or a static field is
            // read, so its static setup happens at that point.
            Class<?> clazz = Class.forName("com.galtenor.lebian.main.bwbx.BwbxUtil", false,
                    BaseUtil.getAppClassLoader(context));
            // The parameter types must match the target's declared signature exactly, here a
            // single primitive boolean. A signature that differs would not be found, and the call
            // would do nothing beyond printing the trace.
            Method method = clazz.getDeclaredMethod("downloadAll", boolean.class);
            method.setAccessible(true);
            method.invoke(null, showProgressDialog);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * vpnStatus is boxed here, but the target takes a primitive boolean, so invoke unboxes it. A
     * null vpnStatus fails that unboxing inside invoke and is caught like any other failure, so
     * nothing is forwarded.
     */
    public static void downloadAllControl(Context context, Boolean vpnStatus) {
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.main.bwbx.BwbxUtil", false,
                    BaseUtil.getAppClassLoader(context));
            Method method = clazz.getDeclaredMethod("downloadAllControl", Context.class, boolean.class);
            method.setAccessible(true);
            method.invoke(null, context, vpnStatus);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void downloadFullRes(Context context) {
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.main.bwbx.BwbxUtil", false,
                    BaseUtil.getAppClassLoader(context));
            Method method = clazz.getDeclaredMethod("downloadFullRes", Context.class);
            method.setAccessible(true);
            method.invoke(null, context);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads a static boolean field of BwbxUtil by name. A missing field, a field of another type
     * or any access failure returns defaultValue without logging.
     */
    public static boolean getBoolean(Context context, String name,
                                     boolean defaultValue) {
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.main.bwbx.BwbxUtil", false,
                    BaseUtil.getAppClassLoader(context));
            Field field = clazz.getDeclaredField(name);
            // No setAccessible call comes before this read, so the field is read only when
            // reflection permits it as it stands; otherwise the catch below applies.
            return field.getBoolean(null);
        }catch (Exception ex) {

        }
        return defaultValue;
    }

    /**
     * Returns -1 when the call fails. The cast unboxes the returned Long, so a null result also
     * lands in the catch and keeps -1.
     */
    public static long getCurrentDlSize(Context context) {
        long total = -1;
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.main.bwbx.BwbxUtil", false,
                    BaseUtil.getAppClassLoader(context));
            Method method = clazz.getDeclaredMethod("getCurrentDlSize");
            method.setAccessible(true);
            total = (long) method.invoke(null);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return total;
    }

    /**
     * Same lookup as getBoolean, but for an int field. getInt also accepts byte, short and char
     * fields by widening; any other type returns defaultValue.
     */
    public static int getInt(Context context, String name, int defaultValue) {
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.main.bwbx.BwbxUtil", false,
                    BaseUtil.getAppClassLoader(context));
            Field field = clazz.getDeclaredField(name);
            return field.getInt(null);
        }catch (Exception ex) {

        }
        return defaultValue;
    }

    /**
     * The target name differs from this method's name: this calls BwbxUtil.getCurrCachePath. Null
     * comes back if that call fails or itself returns null.
     */
    public static String getResCachePath(Context context) {
        String path = null;
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.main.bwbx.BwbxUtil", false,
                    BaseUtil.getAppClassLoader(context));
            Method method = clazz.getDeclaredMethod("getCurrCachePath");
            method.setAccessible(true);
            path = (String) method.invoke(null);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return path;
    }

    /**
     * field.get(null) returns the boxed value of a static field of any type, and toString turns it
     * into text; for example, an int field holding 3 comes back as "3". A field whose value is
     * null throws in toString and yields defaultValue, the same as a missing field.
     */
    public static String getString(Context context, String name,
                                   String defaultValue) {
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.main.bwbx.BwbxUtil", false,
                    BaseUtil.getAppClassLoader(context));
            Field field = clazz.getDeclaredField(name);
            return field.get(null).toString();
        }catch (Exception ex) {

        }
        return defaultValue;
    }

    /**
     * A result of -1 means either that the bridge failed or that the target itself returned -1.
     */
    public static long getTotalSize(Context context, boolean vpnStatus) {
        long total = -1;
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.main.bwbx.BwbxUtil", false,
                    BaseUtil.getAppClassLoader(context));
            Method method = clazz.getDeclaredMethod("getTotalSize", boolean.class);
            method.setAccessible(true);
            total = (long) method.invoke(null, vpnStatus);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return total;
    }

    /**
     * Passes the Context and the Application through unchanged. Like the other void bridges, it
     * reports no failure, so the caller cannot tell whether BwbxUtil received them.
     */
    public static void init(Context context, Application app) {
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.main.bwbx.BwbxUtil", false,
                    BaseUtil.getAppClassLoader(context));
            Method method = clazz.getDeclaredMethod("init", Context.class, Application.class);
            method.setAccessible(true);
            method.invoke(null, context, app);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Defaults to false, so a failed lookup or invocation reads as "not finished".
     */
    public static boolean isDownloadFinished(Context context) {
        boolean finish = false;
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.main.bwbx.BwbxUtil", false,
                    BaseUtil.getAppClassLoader(context));
            Method method = clazz.getDeclaredMethod("isDownloadFinished", Context.class);
            method.setAccessible(true);
            finish = (boolean) method.invoke(null, context);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return finish;
    }

    /**
     * The BwbxUtil method takes no argument; the Context is used here only to find the class
     * loader. Returns false on failure.
     */
    public static boolean isSmallPkg(Context context) {
        boolean smallPkg = false;
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.main.bwbx.BwbxUtil", false,
                    BaseUtil.getAppClassLoader(context));
            Method method = clazz.getDeclaredMethod("isSmallPkg");
            method.setAccessible(true);
            smallPkg = (boolean) method.invoke(null);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return smallPkg;
    }

    public static void setShowProgressImmediately(Context context,
                                                  boolean show) {
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.main.bwbx.BwbxUtil", false,
                    BaseUtil.getAppClassLoader(context));
            Method method = clazz.getDeclaredMethod("setShowProgressImmediately", boolean.class);
            method.setAccessible(true);
            method.invoke(null, show);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void showDownloadRemainingRes(Context context) {
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.main.bwbx.BwbxUtil", false,
                    BaseUtil.getAppClassLoader(context));
            Method method = clazz.getDeclaredMethod("showDownloadRemainingRes", Context.class);
            method.setAccessible(true);
            method.invoke(null, context);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns -1 when the bridge fails; any other value is whatever BwbxUtil.singleFileDownload
     * returned for index.
     */
    public static int singleFileDownload(Context context, String index) {
        int status = -1;
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.main.bwbx.BwbxUtil", false,
                    BaseUtil.getAppClassLoader(context));
            Method method = clazz.getDeclaredMethod("singleFileDownload", String.class);
            method.setAccessible(true);
            status = (int) method.invoke(null, index);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return status;
    }

    /**
     * Forwards state and num as two ints in that order; the target must declare (int, int) for the
     * lookup to succeed, and userClick below has the same requirement.
     */
    public static void userAction(Context context, int state, int num) {
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.main.bwbx.BwbxUtil", false,
                    BaseUtil.getAppClassLoader(context));
            Method method = clazz.getDeclaredMethod("userAction", int.class, int.class);
            method.setAccessible(true);
            method.invoke(null, state, num);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void userClick(Context context, int state, int num) {
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.main.bwbx.BwbxUtil", false,
                    BaseUtil.getAppClassLoader(context));
            Method method = clazz.getDeclaredMethod("userClick", int.class, int.class);
            method.setAccessible(true);
            method.invoke(null, state, num);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The target takes no arguments; the Context only locates the class loader, the same as in
     * userRetry below.
     */
    public static void userDownload(Context context) {
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.main.bwbx.BwbxUtil", false,
                    BaseUtil.getAppClassLoader(context));
            Method method = clazz.getDeclaredMethod("userDownload");
            method.setAccessible(true);
            method.invoke(null);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void userRetry(Context context) {
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.main.bwbx.BwbxUtil", false,
                    BaseUtil.getAppClassLoader(context));
            Method method = clazz.getDeclaredMethod("userRetry");
            method.setAccessible(true);
            method.invoke(null);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
