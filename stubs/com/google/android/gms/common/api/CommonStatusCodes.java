// Stand-in for Google Play services' CommonStatusCodes.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
	public static final int CANCELED = 16;

	public static String getStatusCodeString(int statusCode) {
		switch (statusCode) {
			case CANCELED:
				return "CANCELED";
			default:
				return "unknown status code: " + statusCode;
		}
	}
}
