/*
 * Supplies the product key and code that its proxy base class asks for, and records each created
 * instance as the current one.
 */
package com.calleno.esgame;

import android.os.Bundle;

/**
 * The game's Unity activity.
 */
public class MainActivity extends QuickUnityPlayerproxyActivity
{
	public static final String PRODUCT_KEY = "com.cyfun.endlessstrike";
	public static final String PRODUCT_CODE = "EndlessStrike";

	/**
	 * Static and not cleared in this class, so it keeps pointing at the newest created instance.
	 */
	public static MainActivity currentActivity;

	@Override
	protected void onCreate(Bundle bundle)
	{
		// Set first: the Facebook login callback shows its dialog and toasts on it.
		currentActivity = this;
		super.onCreate(bundle);
	}

	@Override
	public String getProductKey() {
		return PRODUCT_KEY;
	}

	@Override
	public String getProductCode() {
		return PRODUCT_CODE;
	}
}
