package jp.co.veldavik.android.papelook.hellokittycollage.http;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import jp.co.veldavik.android.papelook.hellokittycollage.ConnectionDetector;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;

/**
 * Blocking HTTP calls for background tasks; every failure (network, HTTP error status, a body that
 * is not the expected JSON) gives null, or -1 for a download.
 */
public class HttpUtils {

	private static final String TAG = "HttpUtils";
	private static final int TIMEOUT = 15000;
	/** Sub-folder of the public Downloads folder that CheckDownloadedFile reads the packs from. */
	private static final String DOWNLOAD_FOLDER = "hellokitty";

	public static JSONObject getJSONFromUrl(String url) {
		return toObject(request(url));
	}

	public static JSONArray getJSONArrayFromUrl(String url) {
		String body = request(url);
		try {
			return body == null ? null : new JSONArray(body);
		} catch (JSONException e) {
			ALog.e(TAG, "ERROR = " + e.getMessage());
			return null;
		}
	}

	public static JSONObject postData(String url, String storeId, int clientType, String osVersion, String country,
			String token) {
		return toObject(request(url, "store_id", storeId, "client_type", String.valueOf(clientType), "os_version",
				osVersion, "country", country, "token", token));
	}

	public static JSONObject postUserToken(String url, String storeId) {
		return toObject(request(url, "store_id", storeId));
	}

	public static boolean internetAvailable(Context context) {
		return new ConnectionDetector(context).isConnectingToInternet();
	}

	/**
	 * Enqueues the download of uri into Downloads/DOWNLOAD_FOLDER/info["fileName"]; returns the
	 * DownloadManager id, or -1 when it cannot be enqueued.
	 */
	public static long downloadFile(Context context, Uri uri, Map<String, String> info) {
		try {
			DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setTitle(info.get("product_name"));
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
					DOWNLOAD_FOLDER + "/" + info.get("fileName"));
			return ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
		} catch (Exception e) {
			ALog.e(TAG, "ERROR = " + e.getMessage());
			return -1;
		}
	}

	private static JSONObject toObject(String body) {
		try {
			return body == null ? null : new JSONObject(body);
		} catch (JSONException e) {
			ALog.e(TAG, "ERROR = " + e.getMessage());
			return null;
		}
	}

	/**
	 * GET url, or with name/value pairs POST them as a form. Returns the body of a 2xx answer, else
	 * null.
	 */
	private static String request(String url, String... form) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (form.length > 0) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < form.length; i += 2) {
					sb.append(i == 0 ? "" : "&").append(form[i]).append('=')
							.append(URLEncoder.encode(form[i + 1] == null ? "" : form[i + 1], "UTF-8"));
				}
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(sb.toString().getBytes("UTF-8"));
				os.close();
			}
			int status = conn.getResponseCode();
			if (status / 100 != 2) {
				ALog.e(TAG, "HTTP " + status + " for " + url);
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = is.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			is.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			ALog.e(TAG, "ERROR = " + e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
