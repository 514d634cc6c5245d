/*
 * Robolectric tests that call BaseService.onHandleIntent directly, with a local UpdateServer
 * serving zips from a temporary folder, and check which parts get installed and which follow-up
 * services are started. setUp stores the server's domain and stamps both last-time keys as now.
 * run() zeroes last_chksdk so every call queries the server again, and next() and bg() pop started
 * services in order, checking their class and target.
 */
package com.galtenor.lebian.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.galtenor.lebian.LebianSdk;
import com.galtenor.lebian.TestState;
import com.galtenor.lebian.preferences.PreferencesHelper;
import com.galtenor.lebian.server.UpdateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BaseServiceTest {
    /**
     * Preferences file that every update key in these tests lives in.
     */
    private static final String B = "lebian_module_base";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File dir;
    private UpdateServer server;

    @Before public void setUp() throws Exception {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
        dir = tmp.newFolder();
        server = new UpdateServer(dir);
        domain(server.getDomain());
    }

    @After public void tearDown() {
        server.stop();
    }

    private void domain(String d) {
        PreferencesHelper.putString(app, B, "sDomain", d);
        PreferencesHelper.putLong(app, B, "last_time", System.currentTimeMillis());
        PreferencesHelper.putLong(app, B, "v2_last_time", System.currentTimeMillis());
    }

    /**
     * One entry named after the zip, holding its own name; installing main-3.zip therefore leaves
     * main/main-3.zip.txt, and the digit in the file name is the version the tests expect.
     */
    private File zip(String name) throws Exception {
        File f = new File(dir, name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry(name + ".txt"));
            z.write(name.getBytes());
        }
        return f;
    }

    private Intent from(int f) {
        return new Intent().putExtra("from", f);
    }

    private void run(Intent i) {
        // A zero last_chksdk makes the service treat its last query as long past; LaunchCheckTest
        // sets it to now to skip the query.
        PreferencesHelper.putLong(app, B, "last_chksdk", 0);
        // Called on the test thread, so by the time it returns, the services it started are
        // already queued for next().
        Robolectric.buildService(BaseService.class).create().get().onHandleIntent(i);
    }

    private Intent next(String cls) {
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(cls, i.getComponent().getClassName());
        return i;
    }

    private Intent bg(String target) {
        Intent i = next("com.galtenor.lebian.main.BGService");
        assertEquals(target, i.getStringExtra("target"));
        return i;
    }

    private static boolean has(SdkManager m, String file) {
        // getDownloadDir() is joined with no separator added, so these paths resolve only because
        // the directory string ends with one.
        return new File(m.getDownloadDir() + file).isFile();
    }

    private int mainVer() {
        // newInstance reads the versions back afresh instead of using the manager cached by
        // getInstance.
        return SdkManager.newInstance(app, false).getMainVer();
    }

    @Test public void launchInstallsOfferedPartsThenForwardsToRescue() throws Exception {
        for (String z : new String[] {"main-3.zip", "must-2.zip", "ui-1.zip", "vm-4.zip"}) zip(z);
        // twiceLoad queues a BaseService start, and that same intent is run twice: the first run
        // installs all four parts and has BGService start the game, and the second forwards the
        // launch intent to RescueService.
        LebianSdk.twiceLoad(app);
        Intent launch = next(BaseService.class.getName());
        run(launch);
        SdkManager m = SdkManager.newInstance(app, false);
        assertEquals(Arrays.asList(3, 2, 1, 4), Arrays.asList(m.getMainVer(), m.getMustVer(), m.getUIVer(), m.getVMVer()));
        for (String p : new String[] {"main/main-3", "must/must-2", "ui/ui-1", "vm/vm-4"}) assertTrue(p, has(m, p + ".zip.txt"));
        assertTrue(bg(null).getBooleanExtra("startGame", false));
        run(launch);
        assertEquals(launch, bg("RescueService").getParcelableExtra("intent"));
    }

    @Test public void badMd5IsDroppedAndPartialDownloadResumes() throws Exception {
        File f = zip("main-3.zip"), bad = new File(tmp.getRoot(), "bad");
        byte[] z = Files.readAllBytes(f.toPath()), b = z.clone();
        // Flipping one bit of the first byte gives a copy with a different MD5.
        b[0] ^= 1;
        String dl = SdkManager.getInstance(app).getDownloadDir(), dload = dl + "main-3.zip.dload";
        // The log stream is replaced to catch the moment the service logs a line with "vmd5=",
        // after the list and its MD5 have been read; the bad copy then replaces the served file.
        PrintStream old = ShadowLog.stream;
        // the server's file changes once the service has read the list
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override public void println(String s) {
                if (s.contains("vmd5=")) bad.renameTo(f);
            }
        };
        try {
            Files.write(bad.toPath(), b);
            // The first download fetches the bad bytes, so the part is rejected: no version, no
            // .dload left behind and no main directory.
            run(from(1));
            assertEquals(0, mainVer());
            assertFalse(new File(dload).exists());
            assertFalse(new File(dl + "main").exists());
            Files.write(f.toPath(), z);
            Files.write(bad.toPath(), b);
            // A 10-byte .dload of the good file is left behind; since the bad copy differs only in
            // byte 0, resuming from byte 10 rebuilds the good file and matches the MD5, while a
            // full download would fail.
            Files.write(new File(dload).toPath(), Arrays.copyOf(z, 10));
            run(from(1));
            assertEquals(3, mainVer());
        } finally {
            ShadowLog.stream = old;
        }
    }

    @Test public void deadDomainAsksCheckDomainAndRetriesThere() throws Exception {
        zip("main-3.zip");
        // Binding port 0 and closing the socket yields a local port with nothing listening, so the
        // stored domain is dead.
        try (ServerSocket s = new ServerSocket(0)) {
            domain("127.0.0.1:" + s.getLocalPort() + "/");
        }
        // With the proxy pointed at the update server, requests made after the dead domain fails
        // can reach the server, and the test expects sDomain to be rewritten to the server's own
        // domain.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getPort());
        try {
            run(from(1));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        assertEquals(server.getDomain(), PreferencesHelper.getString(app, B, "sDomain", null));
        assertEquals(3, mainVer());
    }

    @Test public void connectivityChangeRechecksOncePerInterval() throws Exception {
        zip("main-3.zip");
        // A connectivity broadcast queues BaseService with from=2.
        new BaseReceiver().onReceive(app, new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        Intent nw = next(BaseService.class.getName());
        assertEquals(2, nw.getIntExtra("from", 0));
        run(nw);
        assertEquals(3, mainVer());
        assertTrue(bg(null).getBooleanExtra("checkPeriod", false));
        // main-4 is now served, but an immediate second run keeps version 3 because the last
        // network check is too recent.
        zip("main-4.zip");
        run(nw);
        assertEquals(3, mainVer());
        // Setting nw_interval to 1 and backdating last_chk_nw by 61000 ms lets the third run check
        // again and install main-4.
        PreferencesHelper.putInt(app, B, "nw_interval", 1);
        PreferencesHelper.putLong(app, B, "last_chk_nw", System.currentTimeMillis() - 61000);
        run(nw);
        assertEquals(4, mainVer());
    }

    @Test public void otherSdkVersionFillsSeparateManagerOwnVersionCopies() throws Exception {
        zip("main-3.zip");
        zip("zip-1.zip");
        // A different sdkVersion downloads into the separate manager from newInstance(app, true):
        // main 3 arrives there but no vm part, and the service's own main stays at 0.
        run(from(4).putExtra("sdkVersion", 1));
        SdkManager v2 = SdkManager.newInstance(app, true);
        assertEquals(3, v2.getMainVer());
        assertTrue(has(v2, "main/main-3.zip.txt"));
        assertEquals(0, v2.getVMVer());
        assertFalse(new File(v2.getDownloadDir() + "vm").exists());
        assertEquals(0, mainVer());
        SdkManager own = SdkManager.getInstance(app);
        // With sdkVersion equal to the own build number, the installed main 5, including its file
        // c, is copied into the separate manager.
        new File(own.getDownloadDir() + "main").mkdirs();
        new File(own.getDownloadDir() + "main/c").createNewFile();
        own.setMainVer(5);
        run(from(4).putExtra("sdkVersion", BaseUtil.getBuildNumber()));
        v2 = SdkManager.newInstance(app, true);
        assertEquals(5, v2.getMainVer());
        assertTrue(has(v2, "main/c"));
    }

    @Test public void actionsForwardedOnceSdkPresent() throws Exception {
        Intent crash = new Intent("com.galtenor.kxqp.platform.action.CRASH_REPORT");
        Intent wake = new Intent("com.galtenor.lebian.action.BaseService").putExtra("reason", "wakeup");
        // While no main part is installed, neither the crash intent nor the wakeup intent starts
        // any service.
        run(crash);
        run(wake);
        assertNull(shadowOf(app).getNextStartedService());
        SdkManager m = SdkManager.getInstance(app);
        new File(m.getDownloadDir() + "main").mkdirs();
        m.setMainVer(1);
        // Once main exists at version 1, each intent reaches BGService unchanged, with the target
        // chosen by its action or reason.
        run(crash);
        assertEquals(crash, bg("CrashReportService").getParcelableExtra("intent"));
        run(wake);
        assertEquals(wake, bg("StartQueryService").getParcelableExtra("intent"));
    }
}
