/*
 * Runs under Robolectric and checks that calls made through BwbxUtilHelper, BaseUtil and
 * BaseService show up as state in BwbxUtil, GameUtil and BGService. Before each test, TestState is
 * reset and every non-final public field of BwbxUtil and GameUtil is recorded; each boolean field
 * is then set to false. After each test those recorded values are written back, so static changes
 * made by one test do not carry into the next. The assertions read results from those static
 * fields, from the values returned by the helper getters, and from BGService.received.
 */
package com.galtenor.lebian.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.galtenor.lebian.base.BwbxUtilHelper.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import com.galtenor.lebian.TestState;
import com.galtenor.lebian.main.BGService;
import com.galtenor.lebian.main.GameUtil;
import com.galtenor.lebian.main.bwbx.BwbxUtil;
import com.galtenor.lebian.preferences.PreferencesHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainPartJoinsTest {

    /**
     * Each non-final public field of BwbxUtil and GameUtil, mapped to the value it had before the
     * test; restore writes every entry back.
     */
    private final Map<Field, Object> saved = new HashMap<>();
    private Application c;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        c = RuntimeEnvironment.getApplication();
        // getFields gives only public fields, inherited ones included; get(null) and set(null,
        // ...) use them as static fields.
        for (Class<?> k : new Class<?>[] {BwbxUtil.class, GameUtil.class}) {
            for (Field f : k.getFields()) {
                if (!Modifier.isFinal(f.getModifiers())) {
                    saved.put(f, f.get(null));
                }
                // Booleans start false, so every flag begins each test from the same known state.
                if (f.getType() == boolean.class) {
                    f.set(null, false);
                }
            }
        }
    }

    @After
    public void restore() throws Exception {
        for (Map.Entry<Field, Object> e : saved.entrySet()) {
            e.getKey().set(null, e.getValue());
        }
    }

    @Test
    public void bwbxHelperReachesMainPart() {
        // These values are set directly so that the matching getters below can be checked against
        // them: 11, 12 and 2.
        BwbxUtil.currentDlSize = 11;
        BwbxUtil.totalSize = 12;
        BwbxUtil.singleFileStatus = 2;
        BwbxUtil.downloadFinished = true;
        // The counters are not reset, so the test records them first and expects one more each: a
        // value of 4 before means 5 after.
        int d = BwbxUtil.userDownloads, r = BwbxUtil.userRetries;
        init(c, c);
        downloadAll(c, true);
        downloadAllControl(c, true);
        downloadFullRes(c);
        setShowProgressImmediately(c, true);
        showDownloadRemainingRes(c);
        userAction(c, 3, 4);
        userClick(c, 5, 6);
        userDownload(c);
        userRetry(c);
        // Each name is read with default false, so a value that was never stored fails, and the
        // name is the failure message.
        for (String f : "downloadAllRequested showProgressDialog vpnStatus fullResRequested showProgressImmediately remainingResShown".split(" ")) {
            assertTrue(f, getBoolean(c, f, false));
        }
        // The string alternates key and expected number: ints[i] is the key and ints[i + 1] its
        // value. With d = 4, for example, the pair is userDownloads 5.
        String[] ints = ("actionState 3 actionNum 4 clickState 5 clickNum 6 userDownloads " + (d + 1)
                + " userRetries " + (r + 1)).split(" ");
        for (int i = 0; i < ints.length; i += 2) {
            assertEquals(ints[i], Integer.parseInt(ints[i + 1]), getInt(c, ints[i], 0));
        }
        // A key that was never stored gives back the default passed in, 9.
        assertEquals(9, getInt(c, "none", 9));
        assertEquals(c.getFilesDir().getAbsolutePath(), getResCachePath(c));
        assertEquals(BwbxUtil.cachePath, getString(c, "cachePath", null));
        assertTrue(isSmallPkg(c));
        assertTrue(isDownloadFinished(c));
        assertEquals(11, getCurrentDlSize(c));
        assertEquals(12, getTotalSize(c, true));
        // singleFileDownload returns the status set above, 2, and its argument must be the last
        // entry in BwbxUtil.singleFiles.
        assertEquals(2, singleFileDownload(c, "7"));
        assertEquals("7", BwbxUtil.singleFiles.get(BwbxUtil.singleFiles.size() - 1));
    }

    @Test
    public void switchToDownloadFullResReachesGameUtil() {
        Bundle b = new Bundle();
        BaseUtil.switchToDownloadFullRes(c, 3, b);
        assertEquals(3, GameUtil.lastType);
        assertSame(b, GameUtil.lastBundle);
        // Without a bundle GameUtil records a null bundle, and the overload with no type records
        // type 1.
        BaseUtil.switchToDownloadFullRes(c, 2);
        assertEquals(2, GameUtil.lastType);
        assertNull(GameUtil.lastBundle);
        BaseUtil.switchToDownloadFullRes(c);
        assertEquals(1, GameUtil.lastType);
    }

    @Test
    public void crashReportReachesBGService() throws Exception {
        PreferencesHelper.putInt(c, "lebian_module_base", "main_ver", 1);
        new File(c.getFilesDir(), "lebian/main").mkdirs();
        Intent crash = new Intent("com.galtenor.kxqp.platform.action.CRASH_REPORT");
        // onHandleIntent is called directly on the created service, so it runs on the test thread.
        Robolectric.buildService(BaseService.class).create().get().onHandleIntent(crash);
        // Robolectric only records started services and does not run them, so the recorded Intent
        // is taken and its target service is built and started by class name.
        Intent sent = shadowOf(c).getNextStartedService();
        Robolectric.buildService(Class.forName(sent.getComponent().getClassName()).asSubclass(Service.class), sent)
                .create().startCommand(0, 1);
        // The last Intent BGService received must name CrashReportService and carry the original
        // crash Intent as its intent extra.
        Intent got = BGService.received.get(BGService.received.size() - 1);
        assertEquals("CrashReportService", got.getStringExtra("target"));
        assertEquals(crash.getAction(), got.<Intent>getParcelableExtra("intent").getAction());
    }
}
