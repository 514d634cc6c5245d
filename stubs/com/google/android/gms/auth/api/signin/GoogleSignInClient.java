// Stand-in for Google sign-in's GoogleSignInClient: the sign-in screen's Intent, and sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
	/** The action of the Intent that asks the sign-in screen for an account. */
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";

	GoogleSignInClient() {
	}

	/** The screen answers with the account in the result's extras (see GoogleSignIn.EXTRA_ID). */
	public Intent getSignInIntent() {
		return new Intent(ACTION_SIGN_IN);
	}

	public Task<Void> signOut() {
		GoogleSignIn.lastAccount = null;
		return Task.forResult(null);
	}
}
