// Stand-in for the in-app billing helper: answers unpaid. Setup succeeds, inventories hold no purchase and
// every purchase flow fails, as no store is reached here. Only a test's own call (addPurchaseForTest) adds a purchase.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private static final String TAG = "IabHelper";

	/** Prices and purchases set by tests; the app itself never sets any. */
	private static final Map<String, SkuDetails> sTestSkuDetails = new HashMap<String, SkuDetails>();
	private static final Map<String, Purchase> sTestPurchases = new HashMap<String, Purchase>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private boolean mSetupDone = false;
	private String mAsyncOperation = null;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Reports success on the main thread, after this call returns. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() {
				mSetupDone = true;
				if (listener != null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
				}
			}
		});
	}

	public boolean isSetupDone() {
		return mSetupDone;
	}

	public void dispose() {
		mSetupDone = false;
		mAsyncOperation = null;
	}

	/** Ends the running asynchronous operation, so a new one may start. */
	public void flagEndAsync() {
		mAsyncOperation = null;
	}

	private void flagStartAsync(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
		if (mAsyncOperation != null) {
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
	}

	/** Reports, on the main thread, an inventory of the given SKUs holding only what tests have set. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		flagStartAsync("refresh inventory");
		final Inventory inv = new Inventory();
		synchronized (IabHelper.class) {
			for (String sku : moreSkus) {
				if (querySkuDetails && sTestSkuDetails.containsKey(sku)) {
					inv.addSkuDetails(sku, sTestSkuDetails.get(sku));
				}
				if (sTestPurchases.containsKey(sku)) {
					inv.addPurchase(sku, sTestPurchases.get(sku));
				}
			}
		}
		mHandler.post(new Runnable() {
			public void run() {
				flagEndAsync();
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	/** No store is reached, so the purchase fails at once as billing unavailable; nothing is bought. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		flagStartAsync("launchPurchaseFlow");
		flagEndAsync();
		if (mDebugLog) {
			Log.d(TAG, "Purchase of " + sku + " failed: billing unavailable.");
		}
		if (listener != null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing unavailable: no purchase screen could be started."), null);
		}
	}

	/** No purchase screen is ever started, so no activity result belongs to this helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Test-only: later inventory queries report this price for the SKU. */
	public static synchronized void setSkuDetailsForTest(String sku, String price) {
		sTestSkuDetails.put(sku, new SkuDetails(price));
	}

	/** Test-only: later inventory queries report the SKU as bought. */
	public static synchronized void addPurchaseForTest(String sku) {
		sTestPurchases.put(sku, new Purchase(System.currentTimeMillis()));
	}

	/** Test-only: forgets every price and purchase tests have set. */
	public static synchronized void clearForTest() {
		sTestSkuDetails.clear();
		sTestPurchases.clear();
	}
}
