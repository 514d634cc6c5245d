/*
 * Robolectric tests of the launch path and the Unity bridge. Each test resets TestState and pauses
 * the choreographer, so frames advance only as idle() moves the clock one frame delay at a time.
 * The splash tests check the timing of the image switch and the hand-off to MainActivity, the
 * AppsFlyer install event on the first launch only, and the from=1 start of BaseService. The
 * MainActivity tests check that Unity messages wait for an object name and that params and the
 * channel name are read correctly.
 */
package com.calleno.esgame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galtenor.lebian.TestState;
import com.galtenor.lebian.base.BaseService;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameAppTest {
    private ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        // reset runs before anything reads TestState, so each test starts from the same state.
        TestState.reset();
        app = shadowOf(RuntimeEnvironment.getApplication());
        // frames only as the clock advances
        ShadowChoreographer.setPaused(true);
    }

    private static SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static int image(SplashActivity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // Relies on the content's first child being a ViewGroup whose first child is the
        // ImageView; any other layout fails this cast.
        ImageView v = (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // getCreatedFromResId gives the resource the drawable came from, so it can be compared
        // with R.drawable ids.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    private static void idle(long ms) {
        Duration frame = ShadowChoreographer.getFrameDelay();
        // Steps run while t is under ms, so the total rounds up to whole frames: at a 16 ms delay,
        // idle(200) takes 13 steps, or 208 ms.
        for (long t = 0; t < ms; t += frame.toMillis()) {
            shadowOf(Looper.getMainLooper()).idleFor(frame);
        }
    }

    /**
     * The first image is expected to last past 1.9 s, the second to be showing by 2.1 s with no
     * activity started yet, and MainActivity to be started with the splash finishing by 4.1 s.
     */
    private void assertSplashThenMain(SplashActivity a) {
        assertEquals(R.drawable.splash_img_0, image(a));
        idle(1900);
        assertEquals(R.drawable.splash_img_0, image(a));
        idle(200);
        assertEquals(R.drawable.splash_img_1, image(a));
        assertNull(app.getNextStartedActivity());
        idle(2000);
        assertEquals(MainActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void firstLaunchTracksInstallStartsCheckAndShowsImagesThenMain() {
        SplashActivity a = launch();
        // Exactly one AppsFlyer line is expected on the first launch: the install event with a
        // null value.
        assertEquals(1, ShadowLog.getLogsForTag("AppsFlyer").size());
        assertEquals("trackEvent SmallPackageInstalled null", ShadowLog.getLogsForTag("AppsFlyer").get(0).msg);
        Intent s = app.getNextStartedService();
        assertEquals(BaseService.class.getName(), s.getComponent().getClassName());
        assertEquals(1, s.getIntExtra("from", 0));
        assertSplashThenMain(a);
    }

    @Test
    public void laterLaunchTracksNothingAndResultRestartsSplash() {
        // After one launch, a second launch is expected to log nothing under the AppsFlyer tag,
        // which ShadowLog.clear isolates.
        launch();
        ShadowLog.clear();
        SplashActivity a = launch();
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").isEmpty());
        // Waits past the hand-off and drops the MainActivity intent it produced, so the result
        // below is expected to restart the image timing from the first image.
        idle(4100);
        app.clearNextStartedActivities();
        a.onActivityResult(1, 0, null);
        assertSplashThenMain(a);
    }

    @Test
    public void unityGetsMessagesOnlyOnceItNamedItsObject() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = c.get();
        assertSame(m, MainActivity.currentActivity);
        // Sent before any name is set, this message is dropped rather than queued: after naming,
        // only the announce URL arrives.
        m.callUnityFunc("onLogoutSuccess", "success");
        assertTrue(TestState.unityMessages().isEmpty());
        m.setUnityGameObjectName("Sdk");
        assertEquals(Arrays.asList("Sdk UpdateWebAnnounceURL http://notice.example/notice.html"),
                TestState.unityMessages());
        c.destroy();
    }

    @Test
    public void parsesUnityParamsAndNamesChannel() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = c.get();
        HashMap<String, String> want = new HashMap<String, String>();
        want.put("goodsId", "21");
        want.put("count", "2");
        // The trailing comma is tolerated, and the number 2 comes back as the string "2".
        assertEquals(want, m.stringToMap("{\"goodsId\":\"21\",\"count\":2,"));
        // Input that isn't JSON yields an empty map rather than an exception.
        assertTrue(m.stringToMap("not json").isEmpty());
        assertEquals("GooglePlay", m.getChannelName());
        c.destroy();
    }
}
