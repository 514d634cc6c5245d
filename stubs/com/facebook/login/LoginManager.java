// Stand-in for the Facebook SDK's LoginManager: sends the login Intent for result and reads the account from the answer.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
	public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
	public static final int REQUEST_CODE = 0xFB;
	/** Extra of the login Intent: the asked read permissions. */
	public static final String EXTRA_PERMISSIONS = "permissions";
	/** Result extras: the account's id and name, its token, the token's expiry (epoch ms; none: it never expires), or an error. */
	public static final String EXTRA_USER_ID = "userId";
	public static final String EXTRA_NAME = "name";
	public static final String EXTRA_TOKEN = "token";
	public static final String EXTRA_EXPIRES = "expires";
	public static final String EXTRA_ERROR = "error";

	private static final LoginManager INSTANCE = new LoginManager();

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
		// The real manager opens its own login activity or the Facebook app; here only a handler
		// for this action can answer.
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.register(REQUEST_CODE, new CallbackManager.ResultHandler() {
			public void onActivityResult(int resultCode, Intent data) {
				String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
				if (error != null) {
					callback.onError(new FacebookException(error));
				} else if (resultCode != Activity.RESULT_OK || data == null
						|| TextUtils.isEmpty(data.getStringExtra(EXTRA_TOKEN)) || TextUtils.isEmpty(data.getStringExtra(EXTRA_USER_ID))) {
					callback.onCancel();
				} else {
					// Unlike the real manager, success here does not set the current access token
					// or the current profile.
					callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(EXTRA_TOKEN),
							data.getStringExtra(EXTRA_USER_ID), data.getStringExtra(EXTRA_NAME),
							data.getLongExtra(EXTRA_EXPIRES, Long.MAX_VALUE))));
				}
			}
		});
	}
}
