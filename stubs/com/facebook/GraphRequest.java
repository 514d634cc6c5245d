// Stand-in for the Facebook SDK's GraphRequest: the "me" request, answered from the token's account on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final AccessToken token;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
		this.token = token;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
		return new GraphRequest(token, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/** The object holds the asked "fields" (comma-separated; id and name by default); none without a live token. */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(me(), new GraphResponse());
			}
		});
	}

	private JSONObject me() {
		if (token == null || token.isExpired()) {
			return null;
		}
		JSONObject object = new JSONObject();
		try {
			// Any field other than id or name is dropped silently; the real Graph API would return
			// it.
			for (String field : parameters.getString("fields", "id,name").split(",")) {
				field = field.trim();
				if (field.equals("id")) {
					object.put("id", token.userId);
				} else if (field.equals("name")) {
					object.put("name", token.name);
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return object;
	}
}
