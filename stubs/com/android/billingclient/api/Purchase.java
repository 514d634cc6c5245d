// Stand-in for Google Play Billing 1.x: a purchase, signed with a Base64 SHA-256 digest of its JSON.
package com.android.billingclient.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;

public class Purchase {
	private final JSONObject json;
	private final String signature;
	final String type;

	Purchase(JSONObject json, String type) {
		this.json = json;
		this.type = type;
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(json.toString().getBytes(StandardCharsets.UTF_8));
			// Real purchases carry Play's RSA signature, and this digest fails any check against
			// the app's public key.
			this.signature = Base64.getEncoder().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getSku() {
		return json.optString("productId");
	}

	public String getOriginalJson() {
		return json.toString();
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "Purchase. Json: " + json;
	}

	public static class PurchasesResult {
		private final int responseCode;
		private final List<Purchase> purchases;

		PurchasesResult(int responseCode, List<Purchase> purchases) {
			this.responseCode = responseCode;
			this.purchases = purchases;
		}

		public int getResponseCode() {
			return responseCode;
		}

		public List<Purchase> getPurchasesList() {
			return purchases;
		}
	}
}
