/*
 * Runs as a JUnit test inside Robolectric, started either by a test runner or through main. The
 * preferences that give the SDK the local server's domain and a last_time are written before any
 * activity or service exists. The splash is built next, the services it queued are run to
 * completion, and five seconds of main-looper time pass before MainActivity is built from the
 * intent the splash started. The server is stopped only after that, and the printed report comes
 * from ShadowLog and from SdkManager's stored state.
 */
package com.calleno.esgame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.galtenor.lebian.base.SdkManager;
import com.galtenor.lebian.preferences.PreferencesHelper;
import com.galtenor.lebian.server.UpdateServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the host's part. Serves a main part from the update server stand-in, launches
 * the app from its launcher activity under Robolectric, runs the services it starts, lets the
 * splash run on to MainActivity, makes Unity's first call and prints what happened.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // runClasses goes through the RunWith annotation, so the Robolectric runner sets up the
        // Android environment even when started from main; the exit status is 0 only when every
        // test passed.
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        File parts = Files.createTempDirectory("parts").toFile();
        // One entry, main.txt, goes into main-3.zip; try-with-resources closes the stream, so the
        // archive is complete before the server is created on the folder.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(parts, "main-3.zip")))) {
            zip.putNextEntry(new ZipEntry("main.txt"));
            zip.write("the SDK's main part".getBytes());
        }
        UpdateServer server = new UpdateServer(parts);
        Application app = RuntimeEnvironment.getApplication();
        PreferencesHelper.putString(app, PreferencesHelper.MODULE_BASE, "sDomain", server.getDomain());
        PreferencesHelper.putLong(app, PreferencesHelper.MODULE_BASE, "last_time", System.currentTimeMillis());

        // setup() drives create, start and resume, so the services and delayed steps the splash
        // schedules at launch are queued by the time it returns.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        runStartedServices(app);
        // GameAppTest expects the splash to hand off to MainActivity after about 4.1 s of clock,
        // so five seconds is enough for the started activity intent to be recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(app).getNextStartedActivity();
        // Building from the splash's own intent keeps any extras the splash put on it.
        MainActivity game = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // GameAppTest shows that messages sent before the object is named are dropped, so this
        // naming is what lets Unity receive anything.
        game.setUnityGameObjectName("GameManager");
        server.stop();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AppsFlyerLib.TAG)) {
            System.out.println("AppsFlyer: " + item.msg);
        }
        SdkManager sdk = SdkManager.getInstance(app);
        System.out.println("SDK parts installed in " + sdk.getDownloadDir() + ": main " + sdk.getMainVer()
                + ", must " + sdk.getMustVer() + ", ui " + sdk.getUIVer() + ", vm " + sdk.getVMVer()
                + "; main/ holds " + String.join(", ", new File(sdk.getDownloadDir(), "main").list()));
        System.out.println("Splash finished: " + splash.isFinishing() + "; on screen: "
                + next.getComponent().getClassName());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("Unity received: " + item.msg);
        }
    }

    /** Runs each service the app started, as Android would, and what those start in turn. */
    private static void runStartedServices(Application app) throws Exception {
        Intent intent;
        // getNextStartedService consumes each intent, so a service started by one run here is
        // picked up on a later pass, and the loop ends once none are left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The class is loaded from the component name, so only explicit intents can be run
            // this way; any other class fails the asSubclass cast.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            System.out.println("Service started: " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
            // startCommand(0, 1) passes no flags and start id 1, as the first start of a service
            // would.
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            // an IntentService works on its own thread and stops itself when done
            while (service instanceof android.app.IntentService && !shadowOf(service).isStoppedBySelf()) {
                Thread.sleep(50);
            }
        }
    }
}
