// Stand-in for Google Analytics' Tracker: hits are accepted and dropped, as no analytics service is used here.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	Tracker(String trackingId) {
	}

	public void setScreenName(String screenName) {
	}

	public void send(Map<String, String> hit) {
	}
}
