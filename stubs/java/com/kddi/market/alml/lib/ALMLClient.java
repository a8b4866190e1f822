// Stand-in for the au Market licence library's ALMLClient: always refuses. The market app is absent here,
// so bind fails, and a licence request reports a failure with every status not joined. Nothing makes it grant.
package com.kddi.market.alml.lib;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ALMLClient {
	/** bind: the au Market app is not installed. */
	private static final int BIND_NO_MARKET_APP = -1;
	/** authorizeLicense: not connected to the au Market app. */
	private static final int RESULT_MARKET_APP_DISCONNECT = -98;
	private static final int STATUS_NOT_JOINED = 2;

	public interface IALMLClientCallback {
		void onAuthorizeLicenseResult(int result, String encryptedLicense, String iv, Map<String, Object> resultInfo);
	}

	public int bind(Context context) {
		return BIND_NO_MARKET_APP;
	}

	public void authorizeLicense(String packageName, IALMLClientCallback callback, String seed) {
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("accountStatus", STATUS_NOT_JOINED);
		info.put("apassStatus", STATUS_NOT_JOINED);
		info.put("lifelogStatus", STATUS_NOT_JOINED);
		info.put("intent", null);
		callback.onAuthorizeLicenseResult(RESULT_MARKET_APP_DISCONNECT, null, null, info);
	}

	public void unbind() {
	}
}
