// Stand-in for Google Play Billing 1.x: a purchase flow's request.
package com.android.billingclient.api;

public class BillingFlowParams {
	final String sku;
	final String type;
	final String developerPayload;

	private BillingFlowParams(String sku, String type, String developerPayload) {
		this.sku = sku;
		this.type = type;
		this.developerPayload = developerPayload;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private String sku;
		private String type;
		private String developerPayload;

		public Builder setSku(String sku) {
			this.sku = sku;
			return this;
		}

		public Builder setType(String type) {
			this.type = type;
			return this;
		}

		public Builder setDeveloperPayload(String developerPayload) {
			this.developerPayload = developerPayload;
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams(sku, type, developerPayload);
		}
	}
}
