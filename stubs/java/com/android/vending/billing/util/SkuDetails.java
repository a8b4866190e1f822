// Stand-in for the in-app billing helper's SkuDetails: the price shown for a SKU.
package com.android.vending.billing.util;

public class SkuDetails {
	private final String mPrice;

	SkuDetails(String price) {
		mPrice = price;
	}

	public String getPrice() {
		return mPrice;
	}
}
