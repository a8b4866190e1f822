package com.brivelor.cloud.collector;

import android.content.Context;

import com.brivelor.cloud.util.ServerWrapper;
import com.brivelor.cloud.util.SettingsUtil;

import org.json.JSONObject;

/**
 * The collector config the server hands out (prefs "lastSettings"), e.g.
 * {"refresh_interval":ms,"watchdog_interval_active":sec,"usage_info":{"enabled":true,"interval":ms},…}.
 * Fetched again from the collector config URL once it has expired.
 */
public class Setting {

	private JSONObject mConfig;

	public Setting(Context context) {
		final String url = SettingsUtil.getDataCollectorConfigUrl(context);
		if (url != null && SettingsUtil.isDataCollectorConfigTimeout(context)) {
			String config = ServerWrapper.getConfigStringFromServer(context, url);
			try {
				SettingsUtil.saveDataCollectorConfigTimeout(context,
						new JSONObject(config).getLong("refresh_interval") + System.currentTimeMillis());
				SettingsUtil.saveDataCollectorConfig(context, config);
			} catch (Exception e) {
				// Not fetched; the last stored config stays in use.
			}
		}
		try {
			mConfig = new JSONObject(context.getSharedPreferences("com.brivelor.collector.setting",
					Context.MODE_PRIVATE).getString(SettingsUtil.PrefKey.LAST_SETTINGS, "{}"));
		} catch (Exception e) {
			mConfig = new JSONObject();
		}
	}

	/** Seconds between watch-dog alarms while the agent runs; 300 unless the config says. */
	public int getWatchDogIntervalActive() {
		return mConfig.optInt("watchdog_interval_active", 300);
	}

	/** A category is collected only when the config turns it on. */
	public boolean isEnabled(String category) {
		JSONObject c = mConfig.optJSONObject(category);
		return c != null && c.optBoolean("enabled");
	}

	/** Upload interval in ms, one day unless the config says; negative turns device and usage upload off and makes custom events due at every send. */
	public long getUploadInterval(String category) {
		JSONObject c = mConfig.optJSONObject(category);
		return c != null ? c.optLong("interval", 86400000L) : 86400000L;
	}
}
