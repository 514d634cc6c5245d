/*
 * Static helpers for an Android app layer. They extract zip entries and APK background images,
 * delete files, hash files with MD5, and detect foreground state and the top activity through
 * ActivityManager or reflection into ActivityThread. They also stop services and kill processes of
 * this uid, and start services, using foreground start on newer platforms. A lazily created
 * singleton holds the first Context passed to getInstance; its instance methods read manifest
 * meta-data, stored preferences and global settings to build channel ids, version numbers and
 * service URLs. getUrlRoot calls getSecId, so each URL it builds depends on the preference store
 * and manifest lookups done there.
 */
package com.galtenor.lebian.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.galtenor.lebian.log.Logger;
import com.galtenor.lebian.preferences.PreferencesHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Mixes stateless static helpers with a singleton whose instance methods need the Context captured
 * by getInstance, so getInstance must run before any instance method.
 */
public class BaseUtil {

    /**
     * Simple class name, used as the log tag by static and instance helpers alike.
     */
    public static final String logTag = BaseUtil.class.getSimpleName();

    /**
     * Calls the hidden SystemProperties.get(key, default) through reflection with an empty
     * default; a missing class or method, a denied call or a null result all yield an empty
     * string, so callers cannot tell an unset property from a failed lookup.
     */
    public static String getSystemProperty(String prop) {
        try {
            Class clz = Class.forName("android.os.SystemProperties");
            Method get = clz.getDeclaredMethod("get", String.class, String.class);
            get.setAccessible(true);
            String value = (String) get.invoke(null, prop, "");
            if (value != null) {
                return value;
            }
        } catch (Exception e) {

        }
        return "";
    }

    /**
     * 解压zip文件到指定文件夹
     */
    public static void unzipTo(File src, String folder) throws IOException {
        // Every entry path below is built by plain concatenation, so the target must end with a
        // separator: folder /a/out becomes /a/out/ and entry x.txt maps to /a/out/x.txt.
        String dir = folder;
        if (!dir.endsWith(File.separator)) {
            dir += File.separator;
        }
        ZipFile zf = new ZipFile(src);
        ZipEntry ze = null;
        InputStream zi = null;
        OutputStream os = null;
        Enumeration<? extends ZipEntry> zes = zf.entries();
        byte[] buf = new byte[1024];
        try {
            while (zes.hasMoreElements()) {
                ze = zes.nextElement();
                // Each entry is checked before anything is written for it; a name such as ../x
                // resolves outside dir and aborts the whole extraction with an IOException,
                // leaving entries already extracted in place.
                if (!isInsideFolder(dir, ze.getName())) {
                    throw new IOException("Zip entry outside target folder: " + ze.getName());
                }
                if (ze.isDirectory()) {
                    String endir = dir + ze.getName();

                    // Creates only the last directory level; parents of file entries are created
                    // separately by mkdirs below.
                    new File(endir).mkdir();
                } else {
                    new File(dir + ze.getName()).getParentFile().mkdirs();
                    // Data goes to name.tmp first, and the existing target is deleted and replaced
                    // only after the copy finished, so a failed read throws before the previous
                    // file is touched.
                    os = new BufferedOutputStream(new FileOutputStream(dir + ze.getName() + ".tmp"));
                    try {
                        zi = new BufferedInputStream(zf.getInputStream(ze));
                        int readLen = 0;
                        // Copies in 1024-byte chunks through one buffer shared by all entries;
                        // read returns -1 at the end of the entry.
                        while ((readLen = zi.read(buf, 0, 1024)) != -1) {
                            os.write(buf, 0, readLen);
                        }
                        os.flush();
                    } finally {
                        // closed on a failed read or write as well; the entry stream closes with zf
                        os.close();
                    }
                    zi.close();

                    File old = new File(dir + ze.getName());
                    old.delete();

                    new File(dir + ze.getName() + ".tmp").renameTo(old);
                }
            }
        } finally {
            zf.close();
        }
    }

    /**
     * Both paths are canonicalised, resolving .. segments and symbolic links, then the target must
     * equal base or start with base plus a separator. The appended separator keeps a sibling such
     * as /a/outx from matching base /a/out; for example base /a/out/ with name ../b resolves to
     * /a/b and fails.
     */
    private static boolean isInsideFolder(String base, String name) throws IOException {
        File baseDir = new File(base).getCanonicalFile();
        File target = new File(base + name).getCanonicalFile();
        String basePath = baseDir.getPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return target.equals(baseDir) || target.getPath().startsWith(basePath);
    }

    /**
     * 从apk的res/dest1目录中解压背景图片到dest2文件夹
     */
    private static void extractBackgroundImages(File src, String dest1, String dest2) throws IOException {

        // Scans res/<dest1>/lebian_main_background_normal_<i>.jpg for i = 0, 1, 2 and so on,
        // copying each into dest2 under the same name; dest2 must already end with a separator,
        // since names are appended to it directly. A missing index 0 does not stop the scan: with
        // only _1 in the APK, i=0 finds nothing, i=1 is copied, and i=2 ends the loop.
        int i = 0;
        // An existing destination folder is reused, so files not overwritten below stay there.
        if (!new File(dest2).exists()) {
            new File(dest2).mkdirs();
        }
        ZipFile zf = new ZipFile(src);
        try {
            while (true) {
                ZipEntry ze = zf.getEntry("res/" + dest1 + "/lebian_main_background_normal_" + i + ".jpg");
                if (ze != null) {
                    InputStream zi = null;
                    OutputStream os = null;
                    byte[] buf = new byte[1024];
                    File f = new File(dest2 + "lebian_main_background_normal_" + i + ".jpg");
                    // Any existing copy of this index is removed first, so each extracted image
                    // replaces the old one.
                    if (f != null && f.exists()) {
                        f.delete();
                    }
                    os = new BufferedOutputStream(new FileOutputStream(dest2 + "lebian_main_background_normal_" + i + ".jpg"));
                    try {
                        zi = new BufferedInputStream(zf.getInputStream(ze));
                        int readLen = 0;
                        while ((readLen = zi.read(buf, 0, 1024)) != -1) {
                            os.write(buf, 0, readLen);
                        }
                        os.flush();
                    } finally {
                        os.close();
                    }
                    zi.close();
                } else {
                    // Reached only once the indexed scan ends above index zero; at i==0 a missing
                    // entry just moves on to index 1.
                    if (i > 0) {
                        // After the numbered images, the single unnumbered background is copied as
                        // well, but stored under an indexed name.
                        ze = zf.getEntry("res/" + dest1 + "/lebian_main_background_normal.jpg");
                        if (ze != null) {
                            InputStream zi = null;
                            OutputStream os = null;
                            byte[] buf = new byte[1024];
                            // A leftover unnumbered file in dest2 is removed.
                            File f = new File(dest2 + "lebian_main_background_normal.jpg");
                            if (f != null && f.exists()) {
                                f.delete();
                            }
                            // Target index: _0 when dest2 holds no _0 file, otherwise the first
                            // index past the scanned ones. For example, APK entries _0 and _1 plus
                            // the unnumbered image give i=2, so the unnumbered one is written as
                            // _2; with no numbered entries it becomes _0.
                            int index = 0;
                            f = new File(dest2 + "lebian_main_background_normal_" + index + ".jpg");
                            if (f != null && f.exists()) {
                                index = i;
                            }
                            os = new BufferedOutputStream(new FileOutputStream(dest2 + "lebian_main_background_normal_" + index + ".jpg"));
                            try {
                                zi = new BufferedInputStream(zf.getInputStream(ze));
                                int readLen = 0;
                                while ((readLen = zi.read(buf, 0, 1024)) != -1) {
                                    os.write(buf, 0, readLen);
                                }
                                os.flush();
                            } finally {
                                os.close();
                            }
                            zi.close();
                        }
                        // The loop ends here whether or not the unnumbered entry exists.
                        break;
                    }
                }
                i++;
            }
        } finally {
            // closed on every exit, a failed copy included, with the entry streams opened from it
            zf.close();
        }
    }

    /**
     * Extracts background images from the APK at path into folder, starting with the
     * drawable-nodpi-v4 resource folder; a missing APK does nothing, and IO errors are logged and
     * swallowed, never thrown.
     */
    public static void extractBackgroundFromApk(String path, String folder) {
        File src = new File(path);
        if (src.exists()) {
            // extractBackgroundImages appends file names directly to the folder, so a trailing
            // separator is added here.
            if (!folder.endsWith("/")) folder += File.separator;
            try {
                extractBackgroundImages(src, "drawable-nodpi-v4", folder);
            } catch (IOException e) {
                Log.e("unzip", e.getMessage());
                e.printStackTrace();
            }
            // The "drawable-nodpi" directory is tried as well whenever the "-v4" pass left no
            // background in folder; extractBackgroundImages writes indexed files only.
            File f = new File(folder + "lebian_main_background_normal_0.jpg");
            if (f == null || !f.exists()) {
                try {
                    extractBackgroundImages(src, "drawable-nodpi", folder);
                } catch (IOException e) {
                    Log.e("unzip_v4", e.getMessage());
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * 检查assets中是否存在tryflag文件
     */
    public static boolean hasTryFlag(Context context) {
        // Opening and at once closing the asset is the existence test; any IOException, a missing
        // asset included, leaves false.
        boolean exists = false;
        try {
            context.getAssets().open("tryflag").close();
            exists = true;
        } catch (IOException ignored) {
        }
        return exists;
    }

    /**
     * Deletes children depth-first, then the entry itself. The first child that cannot be deleted
     * stops the walk and returns false, leaving that directory and its remaining children on disk;
     * a directory whose list() returns null is still tried as a plain delete.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        boolean rv = false;
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (!deleteRecursive(new File(fileOrDirectory, children[i]))) {
                        return rv;
                    }
                }
            }
        }
        rv = fileOrDirectory.delete();
        return rv;
    }

    /**
     * Returns a fixed build number held in the code.
     */
    public static int getBuildNumber() {
        return 180902;
    }

    /**
     * Returns the lowercase hex MD5 of the file, or null for a null or empty path, a missing file,
     * or any read or digest failure, which is printed, not thrown.
     */
    public static String getFileMd5(String path) {
        String value = null;
        if (path == null || path.length() == 0) {
            return null;
        }
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        byte[] buffer = new byte[1024];
        int len;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(file);
            try {
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            byte[] bytes = digest.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // Adding 0x100 forces three hex digits so substring(1) keeps two with a leading
                // zero: byte 0x0a gives 266, "10a", then "0a"; byte -1 masks to 255, gives 511,
                // "1ff", then "ff".
                sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            value = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Deletes only the direct children whose name contains the background prefix, such as an
     * extracted lebian_main_background_normal_0.jpg; subdirectories are not entered, failed
     * deletes are ignored, and a non-directory argument does nothing.
     */
    public static void deleteBackgroundFiles(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (children[i].contains("lebian_main_background_normal")) {

                        new File(fileOrDirectory, children[i]).delete();
                    }
                }
            }
        }
    }

    /**
     * 检测当前APP是否位于前台。
     *
     * @return 前台true，后台false
     */
    public static boolean isAppOnTop(Context context) {
        // Get the Activity Manager
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Get a list of running tasks, we are only interested in the last one,
        // the top most so we give a 1 as parameter so we only get the topmost.
        List<ActivityManager.RunningTaskInfo> task = manager.getRunningTasks(1);
        // Get the info we need for comparison.
        if (!task.isEmpty()) {
            // Only the package of the top activity is compared, so any activity of this app on top
            // counts.
            String runpackageName = task.get(0).topActivity.getPackageName();
            Logger.log(logTag, "runPackageName=" + runpackageName);
            // The length test rejects an empty package name before the equality check.
            if (runpackageName.length() > 0 && runpackageName.equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the USE_BWBX global flag, false when unset; getAppCode tests the same flag.
     */
    public static boolean isBwbxEnabled(Context context) {
        return GlobalSettingsHelper.getGlobalBoolean(context, "USE_BWBX", false);
    }

    /**
     * 获取应用的classloader
     */
    public static ClassLoader getAppClassLoader(Context context) {
        // Prefers the application context's loader and falls back to the given context's loader
        // when no application context exists yet.
        ClassLoader loader = null;
        if (context.getApplicationContext() != null) {
            loader = context.getApplicationContext().getClassLoader();
        } else {
            loader = context.getClassLoader();
        }
        return loader;
    }

    /**
     * Finishes every activity found in the process's ActivityThread records; when reflection fails
     * the list is empty and nothing is finished.
     */
    public static void finishActivitys() {
        List<Activity> paList = getAllActivities();

        for (Activity activity : paList) {
            Logger.log(logTag, "gactivity:" + activity);
            activity.finish();
        }
    }

    /**
     * Reads ActivityThread.currentActivityThread() and its mActivities map by reflection,
     * collecting the activity field of each record. Any failure is logged and returns what was
     * gathered so far, possibly an empty list.
     */
    @SuppressWarnings("all")
    private static List<Activity> getAllActivities() {
        List<Activity> activityList = new ArrayList<Activity>();
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                Activity activity = (Activity) activityField.get(activityRecord);
                activityList.add(activity);
            }
        } catch (Exception e) {
            Logger.log(logTag, "getTopActivitys");
            e.printStackTrace();
        }
        return activityList;
    }

    /**
     * Created on the first getInstance call; the Context of that first call is kept for every
     * later call, and contexts passed afterwards are ignored.
     */
    private static BaseUtil instance = null;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    synchronized public static BaseUtil getInstance(Context context) {
        if (instance == null) {
            instance = new BaseUtil(context);
        }
        return instance;
    }

    /**
     * Returns the first activity record in mActivities whose paused flag is false, read by
     * reflection; with several unpaused records the map's iteration order decides, and no match or
     * any reflection failure gives null.
     */
    public static Activity getTopActivity() {
        try {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pauseField = activityRecordClass.getDeclaredField("paused");
                pauseField.setAccessible(true);
                if (!pauseField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (Exception e) {
            Logger.log(logTag, "getTopActivity");
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Captured by the first getInstance call and read by all instance methods for package,
     * meta-data and settings lookups.
     */
    private Context context;

    private BaseUtil(Context context) {
        this.context = context;
    }

    /**
     * Returns the class name of the top activity in the first task from getRunningTasks(1), or
     * null when no task is returned.
     */
    public static String getTopActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Get a list of running tasks, we are only interested in the last one,
        // the top most so we give a 1 as parameter so we only get the topmost.
        List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
        // Get the info we need for comparison.
        if (!task.isEmpty()) {
            return task.get(0).topActivity.getClassName();
        }
        return null;
    }

    /**
     * Decides foreground by the top task's activity. On API 21 and up, a process of this uid must
     * also report IMPORTANCE_FOREGROUND before the top task is checked; older versions check the
     * top task alone.
     */
    public static boolean isForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int uid = android.os.Process.myUid();
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.uid == uid && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    // The task query repeats for each foreground process of this uid; the first
                    // match returns true, and a mismatch moves on to the next process.
                    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                    if (!tasks.isEmpty()) {
                        ComponentName topActivity = tasks.get(0).topActivity;
                        String pkgName = topActivity.getPackageName();
                        // 这些渠道包名或权限申请页面位于顶部时也视为前台
                        if (pkgName.equals(context.getPackageName()) || pkgName.equals("com.gionee.gsp")
                                || pkgName.equals("com.xiaomi.gamecenter.sdk.service")
                                || pkgName.equals("com.huawei.gamebox") || topActivity.getClassName().contains("GrantPermissionsActivity")) {
                            Logger.log(logTag, "is forwardground pkg=" + pkgName);
                            return true;
                        } else {
                            Logger.log(logTag, "top=" + topActivity.getClassName() + ", pkg=" + pkgName);
                        }
                    }
                }
            }
        } else {
            // Same package list and permission-page test as the branch above; the two must change
            // together.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (!tasks.isEmpty()) {
                ComponentName topActivity = tasks.get(0).topActivity;
                String pkgName = topActivity.getPackageName();
                if (pkgName.equals(context.getPackageName()) || pkgName.equals("com.gionee.gsp")
                        || pkgName.equals("com.xiaomi.gamecenter.sdk.service")
                        || pkgName.equals("com.huawei.gamebox") || topActivity.getClassName().contains("GrantPermissionsActivity")) {
                    Logger.log(logTag, "is forwardground pkg=" + pkgName);
                    return true;
                } else {
                    Logger.log(logTag, "top=" + topActivity.getClassName() + ", pkg=" + pkgName);
                }
            }
        }
        Logger.log(logTag, "is not forwardground");
        return false;
    }

    public static boolean isLandscape(Context activityContext, String componentName) {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        try {
            ComponentName component = new ComponentName(activityContext.getPackageName(),
                    componentName);
            PackageManager packageManager = activityContext.getPackageManager();
            // A failed lookup leaves SCREEN_ORIENTATION_UNSPECIFIED, so a missing component falls
            // back to the current configuration.
            orientation = packageManager.getActivityInfo(component, PackageManager.MATCH_DEFAULT_ONLY).screenOrientation;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("SwitchView", "isLandscape: err");
            e.printStackTrace();
        }
        Log.d("SwitchView", "orientation : " + orientation);
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            return activityContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        }
        // Only the three landscape constants return true; portrait, sensor, user and other
        // explicit values return false without consulting the current configuration.
        return (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    }

    /**
     * 停止并杀掉同一uid下除 :lebian.、:lbcore、:lbmain 之外的服务和进程
     */
    public static void killGameProcesses(Context context) {
        // Two passes over this uid: first stop every running service whose process name neither
        // contains :lebian. nor ends with :lbcore or :lbmain, then kill every process whose name
        // matches none of these. All services are stopped before any process is killed, and errors
        // in the first pass are dropped without logging.
        try {
            int uid = android.os.Process.myUid(); //获取当前uid
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); //用于处理进程
            List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(3000); //获取前三千个正在运行的服务
            for (ActivityManager.RunningServiceInfo service : services) { //遍历服务
                if (service.uid == uid) {
                    if (!service.process.contains(":lebian.") && !service.process.endsWith(":lbcore") && !service.process.endsWith(":lbmain")) {
                        Intent intent = new Intent();
                        intent.setComponent(service.service);
                        context.stopService(intent);
                        Logger.log(BaseUtil.logTag, "stop services in pid=" + service.pid + ", pname=" + service.process);
                    }
                }
            }
        } catch (Exception e) {
        }
        try {
            int uid = android.os.Process.myUid();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); //用于处理进程
            List<ActivityManager.RunningAppProcessInfo> ps = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo info : ps) {
                if (info.uid == uid) { //判断运行进程的uid
                    Logger.log(BaseUtil.logTag, "alive " + info.processName + ", pid=" + info.pid);
                    if (info.processName.contains(":lebian.") || info.processName.endsWith(":lbcore") || info.processName.endsWith(":lbmain")) {

                    } else {
                        // The calling process is killed as well when its own name matches none of
                        // the kept patterns, so code after this call may never run in such a
                        // process.
                        android.os.Process.killProcess(info.pid);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动服务；Android 8.0及以上且应用不在前台时以前台服务方式启动
     */
    public static void startService(Intent intent, Context context) {
        // Foreground start is used only when the device and the app's target SDK are both Android
        // 8.0 (API 26) or higher and isForeground returns false; every other case uses plain
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O
                && !isForeground(context)) {
            // The extra is set before the start attempt, so it also reaches the service when the
            // reflective call fails and plain startService runs instead.
            intent.putExtra("startForground", true);

            try {
                Logger.log(logTag, "startForegroundService: ");
                Class<?> clazz = Class.forName("android.content.Context");
                // Looked up by name on Context and invoked reflectively; a missing method or an
                // exception from the call falls back to startService with the same intent.
                Method method = clazz.getDeclaredMethod("startForegroundService", Intent.class);
                method.setAccessible(true);
                method.invoke(context, intent);
            } catch (Exception e) {
                Logger.log(logTag, "startForegroundService err");
                e.printStackTrace();
                context.startService(intent);
            }
        } else {
            context.startService(intent);
        }
    }

    /**
     * Defaults type to 1 and the bundle to null.
     */
    public static void switchToDownloadFullRes(Context context) {
        switchToDownloadFullRes(context, 1);
    }

    public static void switchToDownloadFullRes(Context context, int type) {
        switchToDownloadFullRes(context, type, null);
    }

    /**
     * Loads GameUtil by name through the app class loader and invokes its static
     * switchToDownloadFullRes(Context, int, Bundle); a missing class or method, or an exception
     * from the call, is printed and swallowed, so callers get no failure signal.
     */
    public static void switchToDownloadFullRes(Context context, int type, Bundle bundle) {
        Logger.log(logTag, "switchToDownloadFullRes enter");
        try {
            ClassLoader loader = getAppClassLoader(context);
            Class<?> clazz = Class.forName("com.galtenor.lebian.main.GameUtil", false, loader);
            Method method = clazz.getDeclaredMethod("switchToDownloadFullRes",
                    new Class<?>[]{Context.class, int.class, Bundle.class});
            method.setAccessible(true);
            method.invoke(null, new Object[]{context, type, bundle});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when the file is missing and 0 when the archive cannot be parsed, since a null
     * package info throws and is caught. Unless ignoreMetaData is set, a positive LEBIAN_VERCODE
     * meta-data value wins over versionCode: meta-data 5 with versionCode 3 gives 5, while
     * meta-data 0 or absent gives 3.
     */
    public final int getApkVersion(String path, boolean ignoreMetaData) {
        File apkFile = new File(path);
        if (!apkFile.exists()) {
            return -1;
        }

        int version = 0;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
            if (!ignoreMetaData) {
                Bundle bundle = info.applicationInfo.metaData;
                if (bundle != null) {
                    version = bundle.getInt("LEBIAN_VERCODE", 0);
                }
            }
            if (version <= 0) {
                version = info.versionCode;
            }
        } catch (Exception ignored) {
        }

        return version;
    }

    public final String getApiUrl() {
        int area = GlobalSettingsHelper.getGlobalInt(context, "SELECTED_AREA");
        int https = GlobalSettingsHelper.getGlobalInt(context, "USE_HTTP_OR_HTTPS");

        String sName = "cn";
        switch (area) {
            case 1:
                sName = "hk";
                break;
            case 2:
                sName = "tw";
                break;
            case 3:
                sName = "sg";
                break;
        }

        String http = "http://";
        if (https != 0) {
            http = "https://";
            sName = sName + "s";
        }

        return http + sName + ".api-host.example/getbk.php";
    }

    /**
     * Reads the integer MainChId meta-data. A missing package entry or absent meta-data bundle
     * throws RuntimeException, while a bundle without the key yields 0, since Bundle.getInt
     * defaults to 0.
     */
    public final int getMainChannelId() {
        int mainChannelId = 0;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            mainChannelId = info.metaData.getInt("MainChId");
        } catch (Exception e) {
            throw new RuntimeException("No meta-data MainChId found in manifest");
        }
        return mainChannelId;
    }

    /**
     * Returns ClientChId meta-data as text whatever type the manifest stored, so an integer 12
     * becomes "12". The getInt retry uses -123456 only as a no-value marker. Lookup failures are
     * logged, any missing value becomes "0", and the result is trimmed.
     */
    public final String getClientChannelId() {
        String clientId = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            Object o = metaData.get("ClientChId");
            clientId = o == null ? null : String.valueOf(o);
            if (clientId == null) {
                int i = metaData.getInt("ClientChId", -123456);
                if (i != -123456) {
                    clientId = String.valueOf(i);
                }
            }
        } catch (Exception e) {
            Logger.log(logTag, "getClientChId e:" + e);
        }
        if (clientId == null) {
            clientId = "0";
        }
        return clientId.trim();
    }

    /**
     * Prefers LEBIAN_SECID from the lebian_module_extractinfo preferences, then the manifest
     * meta-data value, which is trimmed; a stored preference value is returned untrimmed. Null or
     * empty from both sources gives the fixed default.
     */
    public final String getSecId() {
        String secId = null;
        try {
            secId = PreferencesHelper.getString(context, "lebian_module_extractinfo", "LEBIAN_SECID", null);
            if(secId == null){
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = info.metaData;
                boolean hasSecId = bundle.containsKey("LEBIAN_SECID");
                if(hasSecId) {
                    Object value = bundle.get("LEBIAN_SECID");
                    secId = String.valueOf(value);
                    secId = secId.trim();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (secId == null || secId.length() == 0) {
            secId = "def.d";
        }
        return secId;
    }

    /**
     * Returns one of two fixed codes, chosen by the same USE_BWBX flag that isBwbxEnabled reads.
     */
    public final int getAppCode() {
        return GlobalSettingsHelper.getGlobalBoolean(context, "USE_BWBX", false) ? 209 : 109;
    }

    public String getLogUrl() {
        String domain = PreferencesHelper.getString(context, "lebian_module_base", "lDomain", null);
        int area = GlobalSettingsHelper.getGlobalInt(context, "SELECTED_AREA");
        int httpsEnabled = GlobalSettingsHelper.getGlobalInt(context, "USE_HTTP_OR_HTTPS");
        if (domain == null || domain.length() == 0) {
            domain = (httpsEnabled == 0) ? ".ota-host.example/" : ".ota-secure.example/";
        }

        String prefix = "";
        switch (area) {
            case 0:
                prefix = "log.dscn";
                break;
            case 1:
                prefix = "log.dshk";
                break;
            case 2:
                prefix = "log.dstw";
                break;
            case 3:
                prefix = "log.dssg";
                break;
            default:
                prefix = "log.dscn";
                break;
        }
        return (httpsEnabled == 0 ? "http://" : "https://") + prefix + domain;
    }

    /**
     * Uses the default directory segment r.
     */
    public String getUrlRoot() {
        return getUrlRoot("r");
    }

    public String getUrlRoot(String dir) {
        // sDomain is read from the module that checkDomain stores it in, as lDomain in getLogUrl.
        String domain = PreferencesHelper.getString(context, "lebian_module_base", "sDomain", null);
        int area = GlobalSettingsHelper.getGlobalInt(context, "SELECTED_AREA");
        int https = GlobalSettingsHelper.getGlobalInt(context, "USE_HTTP_OR_HTTPS");
        Log.d(logTag, "getUrlRoot: https=" + https);
        String sName = "cn";
        switch (area) {
            case 1:
                sName = "hk";
                break;
            case 2:
                sName = "tw";
                break;
            case 3:
                sName = "sg";
                break;
        }
        String http = "http://";
        if (https != 0) {
            http = "https://";
        }
        String url = "";
        if (area != 2) {
            if (domain == null || domain.length() == 0) {
                domain = (https == 0) ? ".ota-host.example/" : ".ota-secure.example/";
            }
            url = http + getSecId() + dir + sName + domain;
        } else {
            // Area 2 ignores secId, dir and region: a fixed plain-http address is used unless
            // sDomain is stored, in which case the scheme plus that stored value, even an empty
            // one, forms the whole URL.
            url = "http://sdktw.ota-net.example/";
            if (domain != null) {
                url = http + domain;
            }
        }
        return url;
    }
}
