/*
 * Tracks which SDK parts are installed and at what version, keeping an int array in memory in step
 * with the base module's preferences. The constructor loads the array; every version change goes
 * through setVersion, which writes both the array and the preference. reload(true) reconciles both
 * with the disk by forgetting any part whose folder vanished, and prepare() creates the root
 * folder before doing so. copyFromCache copies parts between the process's manager and a separate
 * one, copying the folder before recording the version and flag.
 */
package com.galtenor.lebian.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galtenor.lebian.log.Logger;
import com.galtenor.lebian.preferences.PreferencesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The installed parts of the SDK (main, must, ui, vm): each is unzipped into its folder under
 * getDownloadDir(), its version and flag are kept in the base preferences. The process's manager
 * uses files/lebian/; the separate one for another SDK version uses files/lebian_v2/ and "v2_"
 * before its keys.
 */
public class SdkManager {
    public static final String TAG = SdkManager.class.getSimpleName();

    private static final String MODULE = "lebian_module_base";
    /**
     * A part's index selects its slot in versions and its key names: index 2 gives "ui_ver" and
     * "ui_flag", or "v2_ui_ver" and "v2_ui_flag" under the separate prefix.
     */
    private static final String[] PARTS = {"main", "must", "ui", "vm"};

    /**
     * Created lazily by getInstance; newInstance never stores here, so each of its calls yields a
     * manager with its own array.
     */
    private static SdkManager instance;

    private final Context context;
    private final String prefix;
    private final String dir;
    /**
     * 0 means not installed; the getters read only this array and never go back to preferences
     * until reload runs.
     */
    private final int[] versions = new int[PARTS.length];

    private SdkManager(Context c, boolean separate) {
        // The application context is kept, since the process-wide instance outlives whatever
        // context first asked for it.
        context = c.getApplicationContext();
        prefix = separate ? "v2_" : "";
        // dir always ends in '/', so part folders are built by concatenation, such as
        // <files>/lebian/main/.
        dir = new File(context.getFilesDir(), separate ? "lebian_v2" : "lebian").getAbsolutePath() + "/";
        // reload(false) only reads preferences; the disk is not compared until prepare or
        // reload(true) runs.
        reload(false);
    }

    /**
     * synchronized so two threads racing the first call get one manager; the Context of that first
     * call is the one used.
     */
    public synchronized static SdkManager getInstance(Context c) {
        if (instance == null) {
            instance = new SdkManager(c, false);
        }
        return instance;
    }

    /**
     * A new manager; with separate, the one for another SDK version, with its own folder and state.
     */
    public static SdkManager newInstance(Context c, boolean separate) {
        return new SdkManager(c, separate);
    }

    public String getDownloadDir() {
        return dir;
    }

    public int getMainVer() {
        return versions[0];
    }

    public int getMustVer() {
        return versions[1];
    }

    public int getUIVer() {
        return versions[2];
    }

    public int getVMVer() {
        return versions[3];
    }

    public void setMainVer(int version) {
        setVersion(0, version);
    }

    public void setMustVer(int version) {
        setVersion(1, version);
    }

    public void setUIVer(int version) {
        setVersion(2, version);
    }

    public void setVMVer(int version) {
        setVersion(3, version);
    }

    public void setMainFlag(String flag) {
        setFlag(0, flag);
    }

    public void setMustFlag(String flag) {
        setFlag(1, flag);
    }

    public void setUIFlag(String flag) {
        setFlag(2, flag);
    }

    public void setVMFlag(String flag) {
        setFlag(3, flag);
    }

    /**
     * True once the main part is installed: a version and its folder.
     */
    public boolean sdkExists() {
        // Only the main part counts here; the must, ui and vm versions have no effect on the
        // result.
        return versions[0] > 0 && new File(dir + PARTS[0] + "/").isDirectory();
    }

    /**
     * Reads the parts' stored versions again; with check, a part whose folder is gone is forgotten,
     * so that the next query asks for it again.
     */
    public void reload(boolean check) {
        for (int i = 0; i < PARTS.length; i++) {
            versions[i] = PreferencesHelper.getInt(context, MODULE, prefix + PARTS[i] + "_ver", 0);
            // Parts at version 0 are skipped, so a part already forgotten is not logged again.
            if (check && versions[i] > 0 && !new File(dir + PARTS[i] + "/").isDirectory()) {
                Logger.log(TAG, "no folder, forget " + PARTS[i]);
                // setVersion also stores 0, so the part stays forgotten for later managers and
                // runs.
                setVersion(i, 0);
                PreferencesHelper.remove(context, MODULE, prefix + PARTS[i] + "_flag");
            }
        }
    }

    /**
     * The SDK is still absent after a check: readies the folders for the next one.
     */
    public void prepare() {
        // Only the root folder is created, not the part folders, so reload(true) still forgets any
        // part whose own folder is gone.
        new File(dir).mkdirs();
        reload(true);
    }

    /**
     * Starts the main part's service with the bundle's values as extras.
     */
    public void startBg(Bundle params) {
        // Any exception from building or starting the intent, such as an unset bundle, is logged
        // and swallowed, so callers get no sign that the service did not start.
        try {
            Intent intent = new Intent("com.galtenor.lebian.action.BGService");
            // The component is named by a string, so no compile-time reference to the main part's
            // class is needed; setPackage limits the intent to this app.
            intent.setComponent(new ComponentName(context, "com.galtenor.lebian.main.BGService"));
            intent.setPackage(context.getPackageName());
            intent.putExtras(params);
            BaseUtil.startService(intent, context);
        } catch (Exception e) {
            Logger.log(TAG, "startBg e=" + e);
        }
    }

    /**
     * Copies the installed parts of one manager (folders, versions and flags) into the other.
     */
    public static void copyFromCache(SdkManager from, SdkManager to) {
        for (int i = 0; i < PARTS.length; i++) {
            File src = new File(from.dir + PARTS[i] + "/");
            // A part the source lacks, or whose folder is gone, is skipped and leaves the target's
            // copy of that part as it was.
            if (from.versions[i] <= 0 || !src.isDirectory()) {
                continue;
            }
            File dest = new File(to.dir + PARTS[i] + "/");
            try {
                // The target folder is emptied first, so no files from an older version remain
                // next to the copied ones.
                BaseUtil.deleteRecursive(dest);
                copyDir(src, dest);
                // Version and flag are written only after copyDir succeeds; on an IOException they
                // keep their old values, while the folder may already be emptied or partly filled.
                to.setVersion(i, from.versions[i]);
                // The flag is read under the source's prefix and written under the target's, so
                // copying from the v2 manager turns "v2_main_flag" into "main_flag".
                to.setFlag(i, PreferencesHelper.getString(from.context, MODULE, from.prefix + PARTS[i] + "_flag", null));
            } catch (IOException e) {
                Logger.log(TAG, "copyFromCache " + PARTS[i] + " e=" + e);
            }
        }
    }

    private void setVersion(int part, int version) {
        versions[part] = version;
        PreferencesHelper.putInt(context, MODULE, prefix + PARTS[part] + "_ver", version);
    }

    private void setFlag(int part, String flag) {
        PreferencesHelper.putString(context, MODULE, prefix + PARTS[part] + "_flag", flag);
    }

    private static void copyDir(File src, File dest) throws IOException {
        dest.mkdirs();
        File[] children = src.listFiles();
        if (children == null) {
            // listFiles gives null when src cannot be listed; turning that into an IOException
            // lets copyFromCache log it and go on with the next part.
            throw new IOException("cannot list " + src);
        }
        // One buffer serves every file at this level; each nested folder gets its own through
        // recursion.
        byte[] buf = new byte[4096];
        for (File child : children) {
            File target = new File(dest, child.getName());
            if (child.isDirectory()) {
                copyDir(child, target);
                continue;
            }
            InputStream is = new FileInputStream(child);
            OutputStream os = new FileOutputStream(target);
            try {
                int read;
                while ((read = is.read(buf)) != -1) {
                    os.write(buf, 0, read);
                }
            } finally {
                is.close();
                os.close();
            }
        }
    }
}
