// Stand-in for the Facebook SDK's AccessToken: a token, the account (id, name) it was issued for, and its expiry.
package com.facebook;

public class AccessToken {
	private static volatile AccessToken current;

	private final String token;
	final String userId;
	final String name;
	private final long expires;

	/** expires: epoch milliseconds. */
	public AccessToken(String token, String userId, String name, long expires) {
		this.token = token;
		this.userId = userId;
		this.name = name;
		this.expires = expires;
	}

	public String getToken() {
		return token;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() >= expires;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	/**
	 * The token is kept in memory only; the real SDK also persists it across restarts.
	 */
	public static void setCurrentAccessToken(AccessToken accessToken) {
		current = accessToken;
	}
}
