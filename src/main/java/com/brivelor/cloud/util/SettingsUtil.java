package com.brivelor.cloud.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Every method here uses the one preferences file "com.brivelor.collector.setting", so all keys share
 * one namespace.
 */
public class SettingsUtil {
	public interface PrefKey {
		String EXPIRE_TIME = "expireTime";
		String AD_EXPIRE_TIME = "ad_expire_time";
		String DATA_COLLECTOR_EXPIRE_TIME = "dataCollectorExpireTime";
		String LAST_SETTINGS = "lastSettings";
		String SESSION_CONTINUE_INTERVAL = "session_continue_interval";
	}

	/**
	 * Stores the raw settings string under LAST_SETTINGS. commit() writes synchronously and its
	 * boolean result is ignored.
	 */
	public static synchronized void saveDataCollectorConfig(Context ctx, String setting) {
		SharedPreferences p = ctx.getSharedPreferences("com.brivelor.collector.setting", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit();
		e.putString(PrefKey.LAST_SETTINGS, setting);
		e.commit();
	}

	/**
	 * EXPIRE_TIME holds an absolute deadline that is compared against System.currentTimeMillis().
	 * When no deadline was ever saved, the default of -1 makes this always report a timeout. A
	 * deadline equal to the current time does not count as a timeout.
	 */
	public static boolean isConfigTimeout(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("com.brivelor.collector.setting", Context.MODE_PRIVATE);
		long expire = p.getLong(PrefKey.EXPIRE_TIME, -1);
		if (expire < System.currentTimeMillis()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses the same rule as isConfigTimeout, but reads DATA_COLLECTOR_EXPIRE_TIME. A missing key
	 * means timed out.
	 */
	public static boolean isDataCollectorConfigTimeout(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("com.brivelor.collector.setting", Context.MODE_PRIVATE);
		long expire = p.getLong(PrefKey.DATA_COLLECTOR_EXPIRE_TIME, -1);
		if (expire < System.currentTimeMillis()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses the same rule as isConfigTimeout, but reads AD_EXPIRE_TIME. A missing key means timed
	 * out.
	 */
	public static boolean isAdTimeout(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("com.brivelor.collector.setting", Context.MODE_PRIVATE);
		long expire = p.getLong(PrefKey.AD_EXPIRE_TIME, -1);
		if (expire < System.currentTimeMillis()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The time is stored as given, so callers must pass an absolute deadline in currentTimeMillis
	 * units, not a duration.
	 */
	public static synchronized void saveConfigTimeout(Context ctx, long time) {
		SharedPreferences p = ctx.getSharedPreferences("com.brivelor.collector.setting", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit();
		e.putLong(PrefKey.EXPIRE_TIME, time);
		e.commit();
	}

	public static synchronized void saveDataCollectorConfigTimeout(Context ctx, long time) {
		SharedPreferences p = ctx.getSharedPreferences("com.brivelor.collector.setting", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit();
		e.putLong(PrefKey.DATA_COLLECTOR_EXPIRE_TIME, time);
		e.commit();
	}

	public static synchronized void saveAdTimeout(Context ctx, long time) {
		SharedPreferences p = ctx.getSharedPreferences("com.brivelor.collector.setting", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit();
		e.putLong(PrefKey.AD_EXPIRE_TIME, time);
		e.commit();
	}

	/**
	 * All six keys go into one editor and one commit, so they are written together.
	 */
	public static synchronized void saveChangeConfig(String id, String key, String url, String configURL,
			String agentBuilder, String channel, Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("com.brivelor.collector.setting", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit();
		e.putString("com.brivelor.collector.AppID", id);
		e.putString("com.brivelor.collector.AppKey", key);
		e.putString("com.brivelor.collector.URL", url);
		e.putString("com.brivelor.collector.configURL", configURL);
		e.putString("com.brivelor.collector.agent.builder", agentBuilder);
		e.putString("com.brivelor.change.channel", channel);
		e.commit();
	}

	public static void setSessionContinueInterval(Context ctx, long interval) {
		SharedPreferences p = ctx.getSharedPreferences("com.brivelor.collector.setting", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit();
		e.putLong(PrefKey.SESSION_CONTINUE_INTERVAL, interval);
		e.commit();
	}

	public static long getSessionContinueInterval(Context ctx) {
		SharedPreferences p = ctx.getSharedPreferences("com.brivelor.collector.setting", Context.MODE_PRIVATE);
		// Returns 10000 when no interval was ever set.
		long interval = p.getLong(PrefKey.SESSION_CONTINUE_INTERVAL, 10000L);
		return interval;
	}

	
	/**
	 * Get config URL of data collector only
	 * @param ctx used to retrieve {@link SharedPreferences}
	 * @return the config URL
	 */
	public static String getDataCollectorConfigUrl(final Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(
				"com.brivelor.collector.setting", Context.MODE_PRIVATE);
		// Reads the key written by saveChangeConfig. Returns null if that method never ran.
		return pref.getString("com.brivelor.collector.configURL", null);
	}
	
	/**
	 * Save configuration of Upgrade to {@link SharedPreferences}
	 * @param ctx used to retrieve {@link SharedPreferences}
	 * @param statusEnabled the state in which upgrade is enable
	 * @param url the upgrade config URL
	 */
	public static void saveUpgradeConfig(final Context ctx,
			final boolean statusEnabled, final String url) {
		SharedPreferences pref = ctx.getSharedPreferences(
				"com.brivelor.collector.setting", Context.MODE_PRIVATE);
		SharedPreferences.Editor editPref = pref.edit();
		editPref.putBoolean("com.brivelor.upgrade.status", statusEnabled);
		// Passing a null url to putString removes the key, so getUpgradeConfigURL then falls back
		// to its built-in default.
		editPref.putString("com.brivelor.upgrade.configURL", url);
		editPref.commit();
	}
	
	/**
	 * Check is upgrade enable or not
	 * @param ctx used to retrieve {@link SharedPreferences}
	 * @return true in case upgrade enable, otherwise false
	 */
	public static boolean isUpgradeEnabled(final Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(
				"com.brivelor.collector.setting", Context.MODE_PRIVATE);
		// Upgrade stays disabled until saveUpgradeConfig stores true.
		return pref.getBoolean("com.brivelor.upgrade.status", false);
	}
	
	/**
	 * Get upgrade config url, If this url is not exist, return default value
	 * @param ctx used to retrieve {@link SharedPreferences}
	 * @return upgrade config URL
	 */
	public static String getUpgradeConfigURL(final Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences(
				"com.brivelor.collector.setting", Context.MODE_PRIVATE);
		// The built-in default is used whenever no upgrade URL is stored.
		String upgradeConfigURL = pref
				.getString(
						"com.brivelor.upgrade.configURL",
						"http://change.brivelor.com/apiv31/distribution/upgrade");
		return upgradeConfigURL;
	}
}
