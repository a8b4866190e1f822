// Stand-in for the AppDriver SDK's ADAService: the offer wall service is not used here, so nothing opens.
package net.adways.appdriver.sdk;

import android.app.Activity;

public class ADAService {

	public static void setup(Activity activity, int appId, String siteKey) {
	}

	public static void openOfferWall(Activity activity, int mediaId, String userIdentifier) {
	}
}
