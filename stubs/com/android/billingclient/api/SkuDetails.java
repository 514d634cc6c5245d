// Stand-in for Google Play Billing 1.x: an item's details, made from its SKU and type only.
package com.android.billingclient.api;

import org.json.JSONObject;

public class SkuDetails {
	private final JSONObject json;

	SkuDetails(JSONObject json) {
		this.json = json;
	}

	public String getSku() {
		return json.optString("productId");
	}

	@Override
	public String toString() {
		return "SkuDetails: " + json;
	}
}
