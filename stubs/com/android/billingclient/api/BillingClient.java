// Stand-in for Google Play Billing 1.x: no store behind it, every purchase flow ends cancelled (unpaid).
// The one way to pay is a test's own call: payNextFlow(sku) makes the next flow for that SKU end paid.
// Owned purchases are kept for the whole process, as the store would, until consumed.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
	public interface BillingResponse {
		int OK = 0;
		int USER_CANCELED = 1;
		int DEVELOPER_ERROR = 5;
		int ITEM_ALREADY_OWNED = 7;
		int ITEM_NOT_OWNED = 8;
	}

	public interface SkuType {
		String INAPP = "inapp";
		String SUBS = "subs";
	}

	private static final Set<String> paidSkus = new HashSet<String>();
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();

	private final PurchasesUpdatedListener listener;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	/** The test's hook: the next purchase flow for this SKU ends paid instead of cancelled. */
	public static synchronized void payNextFlow(String sku) {
		paidSkus.add(sku);
	}

	/**
	 * The context is ignored here; the real builder keeps it so it can bind the Play Store billing
	 * service.
	 */
	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		/**
		 * This stub does not check the listener; the real builder throws IllegalArgumentException
		 * when no listener was set.
		 */
		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	public void startConnection(BillingClientStateListener stateListener) {
		// The answer is OK, given at once on the caller's thread; the real client answers only
		// after the Play Store service connects.
		stateListener.onBillingSetupFinished(BillingResponse.OK);
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
		List<SkuDetails> details = new ArrayList<SkuDetails>();
		for (String sku : params.skus) {
			// Every SKU gets details here; the real store answers asynchronously and also gives
			// prices.
			details.add(new SkuDetails(json("productId", sku, "type", params.type)));
		}
		detailsListener.onSkuDetailsResponse(BillingResponse.OK, details);
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		List<Purchase> purchases = new ArrayList<Purchase>();
		synchronized (BillingClient.class) {
			for (Purchase purchase : owned.values()) {
				if (purchase.type.equals(skuType)) {
					purchases.add(purchase);
				}
			}
		}
		return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
	}

	public int launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (params.sku == null || params.sku.isEmpty()) {
			return BillingResponse.DEVELOPER_ERROR;
		}
		final Purchase purchase;
		synchronized (BillingClient.class) {
			for (Purchase p : owned.values()) {
				if (p.getSku().equals(params.sku)) {
					return BillingResponse.ITEM_ALREADY_OWNED;
				}
			}
			if (paidSkus.remove(params.sku)) {
				String type = params.type != null ? params.type : SkuType.INAPP;
				String token = UUID.randomUUID().toString();
				purchase = new Purchase(json("productId", params.sku, "developerPayload", params.developerPayload,
						"purchaseToken", token), type);
				owned.put(token, purchase);
			} else {
				purchase = null;
			}
		}
		// The user's answer on the purchase screen comes later, on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (purchase != null) {
					listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
				} else {
					listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
				}
			}
		});
		return BillingResponse.OK;
	}

	public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
		boolean consumed;
		synchronized (BillingClient.class) {
			consumed = purchaseToken != null && owned.remove(purchaseToken) != null;
		}
		// This stub answers synchronously; the real client answers asynchronously.
		consumeListener.onConsumeResponse(consumed ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED, purchaseToken);
	}

	private static JSONObject json(String... keysAndValues) {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				json.put(keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}
}
