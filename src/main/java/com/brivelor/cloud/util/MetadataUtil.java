/*
 * Reads collector settings by name: the named getters call getDefaultStringValue with fixed keys
 * and defaults. The string lookup uses the same order as the boolean one: manifest meta-data
 * first, then the shared preferences file, then the default. Version code and version name come
 * from the package manager and fall back to 0 and "" when the lookup fails.
 */
package com.brivelor.cloud.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MetadataUtil {
	
	/**
	 * Defaults to an empty string, while app ID, app key and URL default to null.
	 */
	public static String getChannel(Context context) {
		return getDefaultStringValue("com.brivelor.change.channel", "", context);
	}
	
	public static String getAppId(Context context) {
		return getDefaultStringValue("com.brivelor.collector.AppID", null, context);
	}
	
	public static String getAppKey(Context context) {
		return getDefaultStringValue("com.brivelor.collector.AppKey", null, context);
	}
	
	public static String getServerUrl(Context context) {
		return getDefaultStringValue("com.brivelor.collector.URL", null, context);
	}
	
	/**
	 * Manifest meta-data wins; the "com.brivelor.collector.setting" preferences are read only when the
	 * key is absent there, and defVal is used only when both lack it.
	 */
	public static boolean getDefaultBooleanValue(String name, boolean defVal, Context context) {
		ApplicationInfo appInfo = null;
		try {
			appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
		} catch (Exception e) {
		}
		
		// appInfo stays null when getApplicationInfo throws, which sends the lookup straight to
		// the preferences.
		if (appInfo != null && appInfo.metaData != null && appInfo.metaData.containsKey(name)) {
			// A key that holds a non-boolean value gives false here, not defVal.
			defVal = appInfo.metaData.getBoolean(name);
		} else {
			// Mode 0 is MODE_PRIVATE.
			SharedPreferences sp = context.getSharedPreferences("com.brivelor.collector.setting", 0);
			if (sp != null) {
				defVal = sp.getBoolean(name, defVal);
			}
		}
		
		return defVal;
	}
	
	public static String getDefaultStringValue(String name, String defVal, Context context) {
		ApplicationInfo appInfo = null;
		try {
			appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
		} catch (Exception e) {
		}
		
		if (appInfo != null && appInfo.metaData != null && appInfo.metaData.containsKey(name)) {
			// Bundle.getString returns null when the value is not a string. For example, meta-data
			// written as a plain number is stored as an Integer and reads back here as null, not
			// defVal.
			defVal = appInfo.metaData.getString(name);
		} else {
			SharedPreferences sp = context.getSharedPreferences("com.brivelor.collector.setting", 0);
			if (sp != null) {
				defVal = sp.getString(name, defVal);
			}
		}
		
		return defVal;
	}
	
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			// Any exception from the lookup leaves the 0 set above.
			versionCode = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}
	
	public static String getVersionName(Context context) {
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		return versionName;
	}
	
	public static String getDistributionId(Context context) {
		return getDefaultStringValue("com.brivelor.DISTRIBUTION_ID", "", context);
	}
}
