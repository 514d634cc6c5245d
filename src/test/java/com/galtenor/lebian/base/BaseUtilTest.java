/*
 * Robolectric tests of BaseUtil's static helpers and its configuration instance: zip extraction
 * and MD5, background images pulled from an APK, URL building per area and scheme, foreground
 * detection, activity and orientation queries, and killing game processes. Tests change static
 * GlobalSettings fields and Build.VERSION.SDK_INT, so restore() puts them back after every test.
 */
package com.galtenor.lebian.base;

import android.app.*;
import android.app.ActivityManager.*;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.os.Build;
import com.galtenor.lebian.TestState;
import com.galtenor.lebian.preferences.PreferencesHelper;
import com.galtenor.open.GlobalSettings;
import java.io.*;
import java.nio.file.Files;
import java.util.zip.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import static com.galtenor.lebian.base.BaseUtil.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseUtilTest {
    /**
     * Fresh per test instance; am is the shadow through which tests fake running tasks, processes
     * and services.
     */
    Application app = RuntimeEnvironment.getApplication();
    String dir = app.getCacheDir() + "/", pkg = app.getPackageName();
    int uid = android.os.Process.myUid();
    ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));

    @Before public void setUp() throws Exception {
        TestState.reset();
    }

    /**
     * Puts back the static values tests overwrite: area 2 and scheme 0 are the values
     * GlobalSettingsHelperTest reads as configured, and SDK 35 matches the build property checked
     * at the end of activitiesOrientationAndProperties.
     */
    @After public void restore() throws Exception {
        set("SELECTED_AREA", 2);
        set("USE_HTTP_OR_HTTPS", 0);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    static void set(String name, int v) throws Exception {
        GlobalSettings.class.getDeclaredField(name).setInt(null, v);
    }

    /**
     * Each entry's content is its own name, so an extracted file shows where it came from when
     * read back.
     */
    File zip(String name, String... entries) throws IOException {
        File f = new File(dir + name);
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
        for (String e : entries) {
            z.putNextEntry(new ZipEntry(e));
            z.write(e.getBytes());
        }
        z.close();
        return f;
    }

    static String read(String f) throws IOException {
        return new String(Files.readAllBytes(new File(f).toPath()));
    }

    @Test public void files() throws Exception {
        // The "d/" entry is a directory entry; the file lands at out/d/e/f.
        unzipTo(zip("a.zip", "d/", "d/e/f"), dir + "out");
        assertEquals("02dfcae07de812c811ec5912ffe00e0f", getFileMd5(dir + "out/d/e/f"));
        assertNull(getFileMd5(dir + "none"));
        try {
            // An entry named "../out2/x" would leave the target directory, and unzipTo must refuse
            // it with an IOException.
            unzipTo(zip("b.zip", "../out2/x"), dir + "out");
            fail();
        } catch (IOException expected) {
        }
        assertTrue(deleteRecursive(new File(dir + "out")) && !new File(dir + "out").exists());
        assertFalse(hasTryFlag(app));
        String v4 = "res/drawable-nodpi-v4/lebian_main_background_normal", bg = dir + "bg/lebian_main_background_normal_";
        // From an APK with _0, _1 and plain entries, the _1 image is saved as 1.jpg and the plain
        // one as 2.jpg.
        extractBackgroundFromApk(zip("1.apk", v4 + "_0.jpg", v4 + "_1.jpg", v4 + ".jpg").getPath(), dir + "bg");
        assertEquals(v4 + "_1.jpg", read(bg + "1.jpg"));
        assertEquals(v4 + ".jpg", read(bg + "2.jpg"));
        new File(dir + "bg/keep").createNewFile();
        // Only the extracted images are removed; the unrelated file "keep" stays.
        deleteBackgroundFiles(new File(dir + "bg"));
        assertArrayEquals(new String[]{"keep"}, new File(dir + "bg").list());
        String nodpi = "res/drawable-nodpi/lebian_main_background_normal.jpg";
        // An APK with only the drawable-nodpi image yields 0.jpg.
        extractBackgroundFromApk(zip("2.apk", nodpi).getPath(), dir + "bg");
        assertEquals(nodpi, read(bg + "0.jpg"));
    }

    @Test public void configurationAndUrlsForEachAreaAndScheme() throws Exception {
        BaseUtil util = BaseUtil.getInstance(app);
        assertEquals(800101, util.getMainChannelId());
        assertEquals("GooglePlay", util.getClientChannelId());
        assertEquals(-1, util.getApkVersion(dir + "none", false));
        assertEquals(209, util.getAppCode());
        assertEquals("esgame", util.getSecId());
        String[] n = {"cn", "hk", "tw", "sg"};
        for (int h = 0; h < 2; h++) {
            for (int a = 0; a < 4; a++) {
                set("SELECTED_AREA", a);
                set("USE_HTTP_OR_HTTPS", h);
                String p = h == 0 ? "http://" : "https://", d = h == 0 ? ".ota-host.example/" : ".ota-secure.example/";
                assertEquals(p + n[a] + (h == 0 ? "" : "s") + ".api-host.example/getbk.php", util.getApiUrl());
                assertEquals(p + "log.ds" + n[a] + d, util.getLogUrl());
                assertEquals(a == 2 ? "http://sdktw.ota-net.example/" : p + "esgamer" + n[a] + d, util.getUrlRoot());
            }
        }
        set("SELECTED_AREA", 2);
        PreferencesHelper.putString(app, "lebian_module_base", "sDomain", "127.0.0.1:9/");
        assertEquals("https://127.0.0.1:9/", util.getUrlRoot());
        // A stored LEBIAN_SECID overrides the built-in "esgame" and is returned untrimmed.
        PreferencesHelper.putString(app, "lebian_module_extractinfo", "LEBIAN_SECID", " s ");
        assertEquals(" s ", util.getSecId());
    }

    /**
     * Makes this component the top activity of the only running task.
     */
    void top(String p, String c) {
        RunningTaskInfo t = new RunningTaskInfo();
        t.topActivity = new ComponentName(p, c);
        am.setTasks(asList(t));
    }

    boolean startedInForeground() {
        startService(new Intent(app, BaseService.class), app);
        // The "startForground" extra, spelled as in the code, is what marks a start as a
        // foreground start.
        return shadowOf(app).getNextStartedService().hasExtra("startForground");
    }

    RunningAppProcessInfo proc(String name, int pid, int uid) {
        RunningAppProcessInfo p = new RunningAppProcessInfo(name, pid, null);
        p.uid = uid;
        p.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        return p;
    }

    @Test public void foregroundAndStartService() {
        RunningAppProcessInfo me = proc(pkg, 1, uid);
        am.setProcesses(asList(me));
        top("o", "O");
        // With another app's activity on top, the app is neither on top nor in the foreground, and
        // startService asks for a foreground start.
        assertEquals("O", getTopActivity(app));
        assertFalse(isAppOnTop(app) || isForeground(app));
        assertTrue(startedInForeground());
        // Another package's GrantPermissionsActivity on top still counts as the app being in the
        // foreground.
        top("o", "o.GrantPermissionsActivity");
        assertTrue(isForeground(app));
        top(pkg, "M");
        assertTrue(isAppOnTop(app) && isForeground(app));
        assertFalse(startedInForeground());
        // A cached importance ends foreground status at SDK 35, but at SDK 19 isForeground still
        // says true, and startService then does not ask for a foreground start even with another
        // app on top.
        me.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        assertFalse(isForeground(app));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        assertTrue(isForeground(app));
        top("o", "O");
        assertFalse(startedInForeground());
    }

    @Test public void activitiesOrientationAndProperties() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // With no argument, getTopActivity returns the last activity set up; finishActivitys then
        // finishes every open one.
        assertSame(a, getTopActivity());
        Activity b = Robolectric.buildActivity(Activity.class).setup().get();
        finishActivitys();
        assertTrue(a.isFinishing() && b.isFinishing());
        ActivityInfo info = app.getPackageManager().getActivityInfo(new ComponentName(pkg, pkg + ".MainActivity"), 0);
        // SENSOR_LANDSCAPE counts as landscape; SplashActivity declares no orientation and counts
        // as landscape only once the configuration is "+land".
        info.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        assertTrue(isLandscape(app, pkg + ".MainActivity"));
        assertFalse(isLandscape(app, pkg + ".SplashActivity"));
        RuntimeEnvironment.setQualifiers("+land");
        assertTrue(isLandscape(app, pkg + ".SplashActivity"));
        assertEquals("35", getSystemProperty("ro.build.version.sdk"));
    }

    @Test public void killGameProcessesSparesSdkProcesses() {
        // Only pid 11, the main process under the own uid, is killed: the :lebian.x, :lbcore and
        // :lbmain processes and the other uid are spared, and service S in the main process is
        // stopped.
        am.setProcesses(asList(proc(pkg, 11, uid), proc(pkg + ":lebian.x", 12, uid),
                proc(pkg + ":lbcore", 13, uid), proc(pkg + ":lbmain", 14, uid), proc(pkg, 15, uid + 1)));
        RunningServiceInfo s = new RunningServiceInfo();
        s.uid = uid;
        s.process = pkg;
        s.service = new ComponentName(pkg, "S");
        am.setServices(asList(s));
        killGameProcesses(app);
        assertTrue(ShadowProcess.wasKilled(11));
        for (int pid = 12; pid < 16; pid++) assertFalse(ShadowProcess.wasKilled(pid));
        assertEquals("S", shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
