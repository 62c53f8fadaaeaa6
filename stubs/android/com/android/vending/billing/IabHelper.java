package com.android.vending.billing;

// Plain stand-in for Google Play in-app billing, which is not rebuilt here: the store answers
// every purchase unpaid. Only a test's own call to answerPaid makes it answer paid.

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(String sku, boolean paid);
	}

	private static boolean paid = false;

	// For tests only: how the store answers the purchases that follow.
	public static void answerPaid(boolean answer) {
		paid = answer;
	}

	// The store's answer reaches the listener later, on the main thread.
	public void launchPurchaseFlow(Activity activity, final String sku, final OnIabPurchaseFinishedListener listener) {
		// No purchase screen opens, unlike the real store flow.
		final boolean answer = paid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(sku, answer);
			}
		});
	}
}
