/*
 * Fetches this app's remote configuration and stores it locally. Call init first: it loads the
 * shared static distribution ID, which fetchConfig appends to its URL. fetchConfig posts device
 * details and, on an OK reply, hands the JSON to parseConfig. parseConfig passes the analytics
 * settings to SettingsUtil, makes a second request for the data-collector config, records refresh
 * deadlines, and saves ad and upgrade settings. getUpdateCheckUrl later builds a GET URL from the
 * saved upgrade base URL.
 */
package com.brivelor.cloud.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerWrapper {
	/**
	 * Stays "" until init runs, so a fetchConfig call before init builds its URL with no ID.
	 */
	private static String distributionId = "";
	private static int URL_CONNECTION_TIMEOUT_SEC = 5;
	/**
	 * 5 seconds, giving 5000 ms for both the connect and the read timeout.
	 */
	private static int CONNECTION_TIMEOUT = URL_CONNECTION_TIMEOUT_SEC * 1000;
	private static int READ_TIMEOUT = URL_CONNECTION_TIMEOUT_SEC * 1000;
	
	/**
	 * 172800000 ms is two days; in this class it is only returned by getConfigTimeOut.
	 */
	private static long configTimeOut = 172800000; 
	
	public static void init(Context context) {
		distributionId = MetadataUtil.getDistributionId(context);
		// Throws during startup when neither the manifest nor the preferences hold an ID.
		if (TextUtils.isEmpty(distributionId)) {
			throw new RuntimeException("Missing distribution id");
		}
		// fetchConfig blocks on network I/O in the calling thread, so init must be called off the
		// main thread.
		fetchConfig(context);
	}
	
	public static String fetchConfig(Context context) {
		String configReturn = null;
		HttpURLConnection httpUrlConn = null;
		try {
			URL httpUrl = new URL("https://service.example/apiv31/distribution/info/" + distributionId);
			httpUrlConn = (HttpURLConnection) httpUrl.openConnection();
			httpUrlConn.setRequestMethod("POST");
			httpUrlConn.setRequestProperty("User-Agent", "Kii-Change-SDKv3");
			String configStr = getConfigString(context);
			httpUrlConn.setConnectTimeout(CONNECTION_TIMEOUT);
			httpUrlConn.setReadTimeout(READ_TIMEOUT);
			httpUrlConn.setDoInput(true);
			httpUrlConn.setDoOutput(true);
			
			// getOutputStream opens the connection, and write closes the stream, so the body is
			// sent before the response code is read.
			OutputStream out = httpUrlConn.getOutputStream();
			write(out, configStr);
			
			// Any status other than 200 leaves configReturn null, and the error body is only
			// logged.
			if (httpUrlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = httpUrlConn.getInputStream();
				configReturn = read(in);
			} else {
				// getErrorStream can return null when the server sent no body. read then throws,
				// and the catch below handles it.
				InputStream inputStream = httpUrlConn.getErrorStream();
				String errorMessage = read(inputStream);
				Utils.logDebug("get error message: " + errorMessage);
			}
			// the response carries the app key, so only its size is logged
			Log.d("CnAgent", "fetchConfig: " + (configReturn == null ? null : configReturn.length() + " chars"));
			
			// A null or empty reply makes this throw, and parseConfig is skipped, so nothing is
			// saved.
			JSONObject configJson = new JSONObject(configReturn);
			
			parseConfig(context, configJson);
			
		} catch (Exception e) {
			// Every failure ends here. configReturn keeps whatever text was read, so a non-null
			// return does not mean parseConfig finished.
			e.printStackTrace();
		} finally {
			if (httpUrlConn != null) {
				httpUrlConn.disconnect();
			}
		}
		
		return configReturn;
	}
	
	private static void parseConfig(Context context, JSONObject configJson) throws JSONException {
		// optString gives "" for a missing key, so a missing app_id yields a path like
		// "h/apps//events".
		String appId = configJson.optString("app_id");
		String appKey = configJson.optString("app_key");
		String channel = MetadataUtil.getDistributionId(context);
		JSONObject analytic = configJson.optJSONObject("analytic");
		// With api_url "h" and app_id "a1", this gives "h/apps/a1/events".
		String apiUrl = String.format("%s/apps/%s/events", analytic.optString("api_url"), appId);
		String configUrl = analytic.optString("config_url");
		
		// save analytic config
		SettingsUtil.saveChangeConfig(appId, appKey, apiUrl, configUrl, null, channel, context);
		// retrieve data collector config
		String dataCollectorConfig = getConfigStringFromServer(context, configUrl);
		// The deadline is now plus the collector config's refresh_interval. A null second reply or
		// a missing refresh_interval throws here. At that point the analytics settings are already
		// saved, but the collector config, deadlines, ads and upgrade settings are not.
		SettingsUtil.saveDataCollectorConfigTimeout(context, new JSONObject(dataCollectorConfig).getLong("refresh_interval") + System.currentTimeMillis());
		SettingsUtil.saveDataCollectorConfig(context, dataCollectorConfig);
		// Stored as an absolute time: refresh_interval 3600000 read at time T is saved as T +
		// 3600000.
		SettingsUtil.saveConfigTimeout(context, System.currentTimeMillis() + configJson.getLong("refresh_interval"));
		
		// optString turns a nested object into its JSON text, which initAd then parses again.
		String adConfig = configJson.optString("ads");
		if (!TextUtils.isEmpty(adConfig)) {
			initAd(context, adConfig);
		}
		
		JSONObject upgrade = configJson.optJSONObject("apk_update");
		// optBoolean gives false when "enabled" is absent.
		boolean activated = upgrade.optBoolean("enabled");
		String upgradeConf = upgrade.optString("config_url");
		SettingsUtil.saveUpgradeConfig(context, activated, upgradeConf);
	}
	
	/**
	 * Sends the app ID and key read through MetadataUtil as request headers. Returns null on any
	 * non-200 status or exception.
	 */
	public static String getConfigStringFromServer(Context context, String configUrl) {
		String configReturn = null;
		HttpURLConnection httpUrlConn = null;
		try {
			URL httpUrl = new URL(configUrl);
			httpUrlConn = (HttpURLConnection) httpUrl.openConnection();
			httpUrlConn.setRequestMethod("GET");
			httpUrlConn.setRequestProperty("User-Agent", "Kii-Change-SDKv3");
			httpUrlConn.setRequestProperty("X-Kii-AppID", MetadataUtil.getAppId(context)); 
			httpUrlConn.setRequestProperty("X-Kii-AppKey", MetadataUtil.getAppKey(context));
			httpUrlConn.setConnectTimeout(CONNECTION_TIMEOUT);
			httpUrlConn.setReadTimeout(READ_TIMEOUT);
			httpUrlConn.setDoInput(true);
			httpUrlConn.setDoOutput(false);
			
			if (httpUrlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = httpUrlConn.getInputStream();
				configReturn = read(in);
			} else {
				InputStream inputStream = httpUrlConn.getErrorStream();
				String errorMessage = read(inputStream);
				Utils.logDebug("get error message: " + errorMessage);
			}
			Log.d("CnAgent", "getConfigStringFromServer: " + configReturn);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpUrlConn != null) {
				httpUrlConn.disconnect();
			}
		}

		return configReturn;
	}
	
	private static void initAd(Context context, String adConf) throws JSONException {
		Utils.logDebug("init Ad, ad is " + adConf);
		JSONObject adConfigJson = new JSONObject(adConf);
		String adwhirlKey = adConfigJson.optString("app_id");
		Utils.logDebug("init Ad, adwhirlKey is " + adwhirlKey);
		// An empty key returns before the editor is opened, so any earlier saved ad settings stay
		// unchanged.
		if (TextUtils.isEmpty(adwhirlKey))
			return;
		
		SharedPreferences.Editor editor = context.getSharedPreferences("com.brivelor.collector.setting", 0).edit();
		String api = adConfigJson.optString("api");
		String url = adConfigJson.optString("config_url");
		Utils.logDebug("api is " + api);
		Utils.logDebug("url is " + url);
		editor.putString("adwhirl_api", api);
		editor.putString("adwhirl_url", url);
		editor.putString("adwhirl_key", adwhirlKey);
		// commit writes to disk on the calling thread. Its success result is ignored.
		editor.commit();
	}

	private static void write(OutputStream out, String data) throws IOException {
		// Closing the writer also closes the connection's output stream.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
		writer.write(data);
		writer.flush();
		writer.close();
	}

	private static String read(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		// readLine drops line breaks, so a multi-line reply is joined into one line, which JSON
		// parsing still accepts.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 1000);
		for (String line = reader.readLine(); line != null; line = reader.readLine())
			sb.append(line);
		// Only the source stream is closed; the reader wrapping it is not closed separately.
		in.close();
		return sb.toString();
	}
	
	public static long getConfigTimeOut() {
		return configTimeOut;
	}
	
	private static String getConfigString(Context context) throws JSONException, UnsupportedEncodingException {
		JSONObject j = new JSONObject();
		
		
		// Gives a body like {"verCode":12,"deviceModel":"M","androidVer":23,"deviceId":"D"}.
		j.put("verCode", MetadataUtil.getVersionCode(context));
		j.put("deviceModel", android.os.Build.MODEL);
		j.put("androidVer", android.os.Build.VERSION.SDK_INT);
		j.put("deviceId", Utils.getEncodedDeviceId(context));
		return j.toString();
	}
	
	/**
	 * With saved base B, ID d, version 12 and SDK 23, this gives
	 * "B/d?verCode=12&deviceId=D&androidVer=23&deviceModel=M". The device ID is inserted as Utils
	 * returns it.
	 */
	public static String getUpdateCheckUrl(Context context) throws UnsupportedEncodingException {
		String id = MetadataUtil.getDistributionId(context);
		int verCode = MetadataUtil.getVersionCode(context);
		String deviceId = Utils.getEncodedDeviceId(context);
		int sdkVersion = android.os.Build.VERSION.SDK_INT ;
		String model = android.os.Build.MODEL;
		// Only the model is URL-encoded here: "Model X1" becomes "Model+X1".
		String modelURLEncoded = URLEncoder.encode(model, "utf-8");
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(SettingsUtil.getUpgradeConfigURL(context));
		urlBuilder.append("/" + id + "?verCode=" + verCode + "&deviceId=" + deviceId + "&androidVer=" + sdkVersion + "&deviceModel=" + modelURLEncoded);
		
		return urlBuilder.toString();
	}
}
