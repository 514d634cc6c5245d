// Stand-in for Google Play Billing 1.x: the consume listener.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(int responseCode, String purchaseToken);
}
