// Stand-in for Google sign-in's GoogleSignIn: reads the account from the sign-in screen's result and keeps the last one.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
	/** Result extras of the sign-in screen: the account's id (required) and its ID token. */
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_ID_TOKEN = "idToken";

	static volatile GoogleSignInAccount lastAccount;

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient();
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		return lastAccount;
	}

	/** A result without an account id is a cancelled sign-in. */
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		String id = data == null ? null : data.getStringExtra(EXTRA_ID);
		if (TextUtils.isEmpty(id)) {
			return Task.forException(new ApiException(CommonStatusCodes.CANCELED));
		}
		GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_ID_TOKEN));
		lastAccount = account;
		return Task.forResult(account);
	}
}
