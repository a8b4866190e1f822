// Stand-in for the in-app billing helper's Purchase: an owned SKU (only tests create one).
package com.android.vending.billing.util;

public class Purchase {
	private final long mPurchaseTime;

	Purchase(long purchaseTime) {
		mPurchaseTime = purchaseTime;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}
}
