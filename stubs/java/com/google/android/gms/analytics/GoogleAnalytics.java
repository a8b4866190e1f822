// Stand-in for Google Analytics' GoogleAnalytics: hands out trackers; nothing is dispatched.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public void setLocalDispatchPeriod(int seconds) {
		// Nothing is dispatched, so the period has no effect.
	}
}
