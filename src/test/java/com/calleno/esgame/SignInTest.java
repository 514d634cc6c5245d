/*
 * Robolectric tests that drive MainActivity through Google and Facebook sign-in and check each
 * line sent to Unity, which is read back from the log through TestState.unityMessages(). start()
 * builds a set-up activity, gives it the Unity object name "Sdk" and clears the log; answer() then
 * plays back the result of the activity that the sign-in started for result. Every controller
 * built is kept in `built` so tearDown can destroy it, and tearDown then clears the shared
 * Facebook token and signs Google out, so no login carries over into the next test.
 */
package com.calleno.esgame;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.galtenor.lebian.TestState;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * Controllers made by start(), destroyed in tearDown; a test that destroys one itself must
	 * remove it from this list first, so it is not destroyed twice.
	 */
	private final List<ActivityController<MainActivity>> built = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Each test gets a new application, so SDK singletons that still hold an earlier Context
		// are dropped before any activity is built.
		TestState.reset();
	}

	@After
	public void tearDown() {
		// The activities are destroyed first, and only then is the shared Facebook and Google
		// sign-in state reset.
		for (ActivityController<MainActivity> c : built) c.destroy();
		AccessToken.setCurrentAccessToken(null);
		Profile.fetchProfileForCurrentAccessToken();
		GoogleSignIn.getClient(null, null).signOut();
	}

	private MainActivity start() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		built.add(c);
		// This name is the first word of every Unity message, which is why login() and the logout
		// line both begin with "Sdk".
		c.get().setUnityGameObjectName("Sdk");
		// Clearing drops whatever setup logged, so the MainActivity.TAG lines and unityMessages()
		// show only what the test itself triggers.
		ShadowLog.clear();
		return c.get();
	}

	/**
	 * Builds the exact onLoginSuccess line, with the token used as both userToken and
	 * channelToken; for example login("g1", "g1", "gt", "GP") is the expected Google line.
	 */
	private static String login(String name, String id, String token, String prefix) {
		return "Sdk onLoginSuccess {\"userName\":\"" + name + "\",\"userId\":\"" + id + "\",\"userToken\":\"" + token
				+ "\",\"channelToken\":\"" + token + "\",\"msg\":\"success\",\"prefix\":\"" + prefix + "\"}";
	}

	/**
	 * Pops the next activity started for result and checks its action and request code, then
	 * returns RESULT_OK with the data, or RESULT_CANCELED when data is null.
	 */
	private static void answer(Activity a, String action, int code, Intent data) {
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(action, r.intent.getAction());
		assertEquals(code, r.requestCode);
		shadowOf(a).receiveResult(r.intent, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
	}

	@Test
	public void googleSignInAutoLoginAndLogout() {
		MainActivity a = start();
		assertFalse(a.checkAutoLogin());
		a.requestLogin();
		// A null result cancels the sign-in: nothing is logged in, nothing reaches Unity, and the
		// last MainActivity.TAG line records the failure.
		answer(a, GoogleSignInClient.ACTION_SIGN_IN, 9001, null);
		assertFalse(a.IsLoggedIn());
		assertTrue(TestState.unityMessages().isEmpty());
		assertEquals("signInResult:failed code=16 CANCELED",
				ShadowLog.getLogsForTag(MainActivity.TAG).get(ShadowLog.getLogsForTag(MainActivity.TAG).size() - 1).msg);

		a.requestLogin();
		answer(a, GoogleSignInClient.ACTION_SIGN_IN, 9001,
				new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g1").putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "gt"));
		assertTrue(a.IsLoggedIn());
		assertEquals(Arrays.asList(login("g1", "g1", "gt", "GP")), TestState.unityMessages());
		// start() clears the log, so the login entry in the final list below comes from b's own
		// auto-login, not from a's sign-in.
		MainActivity b = start();
		assertTrue(b.checkAutoLogin());
		assertTrue(b.IsLoggedIn());
		b.requestLogout();
		assertFalse(b.IsLoggedIn());
		// After logout, auto-login finds no account, and no further message follows the logout
		// line.
		assertFalse(b.checkAutoLogin());
		assertEquals(Arrays.asList(login("g1", "g1", "gt", "GP"), "Sdk onLogoutSuccess success"), TestState.unityMessages());
	}

	@Test
	public void facebookLoginReportsOncePerLogin() {
		MainActivity a = start();
		Intent account = new Intent().putExtra(LoginManager.EXTRA_USER_ID, "f1")
				.putExtra(LoginManager.EXTRA_NAME, "Ann").putExtra(LoginManager.EXTRA_TOKEN, "ft");
		// Two logins on the same activity must each add exactly one message (a count of 1, then
		// 2), and each must leave the latest dialog closed.
		for (int i = 1; i <= 2; i++) {
			a.facebookLogin();
			answer(a, LoginManager.ACTION_LOGIN, LoginManager.REQUEST_CODE, account);
			// Running the pending main-looper work first lets any posted Unity message arrive
			// before the messages are counted.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(i, TestState.unityMessages().size());
			assertEquals(login("Ann", "f1", "ft", "FB"), TestState.unityMessages().get(i - 1));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void facebookAutoLoginNeedsLiveToken() {
		// An expiry of Long.MAX_VALUE keeps the token live, and the profile is fetched before
		// start() so the activity can already see it.
		AccessToken.setCurrentAccessToken(new AccessToken("ft", "f1", "Ann", Long.MAX_VALUE));
		Profile.fetchProfileForCurrentAccessToken();
		MainActivity a = start();
		assertTrue(a.checkAutoLoginFB());
		// An expiry one millisecond in the past, and likewise a null token, makes checkAutoLoginFB
		// false and sends nothing, so only the first check appears in the list.
		AccessToken.setCurrentAccessToken(new AccessToken("old", "f1", "Ann", System.currentTimeMillis() - 1));
		assertFalse(a.checkAutoLoginFB());
		AccessToken.setCurrentAccessToken(null);
		assertFalse(a.checkAutoLoginFB());
		assertEquals(Arrays.asList(login("Ann", "f1", "ft", "FB")), TestState.unityMessages());
	}

	@Test
	public void destroyedActivityStopsProfileTracker() {
		start();
		// Removed from `built` so tearDown does not destroy it again; a token and profile change
		// after destruction must then reach Unity as nothing.
		built.remove(0).destroy();
		AccessToken.setCurrentAccessToken(new AccessToken("ft", "f1", "Ann", Long.MAX_VALUE));
		Profile.fetchProfileForCurrentAccessToken();
		assertTrue(TestState.unityMessages().isEmpty());
	}
}
