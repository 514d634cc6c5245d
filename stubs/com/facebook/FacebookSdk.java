// Stand-in for the Facebook SDK's FacebookSdk: the stand-in has no settings to load.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
	/**
	 * Does nothing here; the real call loads the app ID from the manifest.
	 */
	public static void sdkInitialize(Context context) {
	}
}
