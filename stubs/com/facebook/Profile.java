// Stand-in for the Facebook SDK's Profile: the current token's account as a profile.
package com.facebook;

public class Profile {
	private static volatile Profile current;

	private final String id;
	private final String name;

	Profile(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public static Profile getCurrentProfile() {
		return current;
	}

	/** Makes the current profile from the current token's account (none without a token) and tells the trackers. */
	public static void fetchProfileForCurrentAccessToken() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		Profile old = current;
		// The profile is made at once here; the real SDK fetches it from the Graph API
		// asynchronously.
		current = token == null ? null : new Profile(token.userId, token.name);
		ProfileTracker.profileChanged(old, current);
	}
}
