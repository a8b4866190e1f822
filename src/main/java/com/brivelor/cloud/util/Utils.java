/*
 * Static helpers for logging gated by the mDebug flag, permission, storage and network checks,
 * uppercase MD5 hex hashing, and a device identifier. getEncodedDeviceId calls getDeviceIDHash,
 * hashes the result with MD5 and caches it in mDeviceId, so later calls return the stored value.
 * The public mDebug flag is shared by both logging methods and by logError's stack-trace output.
 */
package com.brivelor.cloud.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Utils {

	/** Log tag */
	private final static String	TAG				= "KII_CLOUD";

	/**
	 * This cache is empty until the first successful getEncodedDeviceId call and is reused after
	 * that.
	 */
	private static String		mDeviceId;

	public static void logError(String msg, Throwable throwable)
	{
		Log.e(TAG, msg);
		// The message is always logged, but the stack trace is printed only while mDebug is true.
		if (throwable != null && mDebug) {
			throwable.printStackTrace();
		}
	}

	public static void logDebug(String msg)
	{
		if (mDebug) {
			Log.d(TAG, msg);
		}
	}

	public static boolean isPermissionGranted(Context context, String permission)
	{
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isSdCardWritable(Context context)
	{
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			// We can read and write to sdcard, check permission
			return isPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		return false;
	}

	public static boolean isOnline(Context context)
	{
		// Without ACCESS_NETWORK_STATE the network state cannot be queried, so the method reports
		// online.
		if (!isPermissionGranted(context, Manifest.permission.ACCESS_NETWORK_STATE))
		{
			return true;
		}

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null)
		{
			return false;
		}
		return info.isConnected();
	}

	public static String getDateTime()
	{
		java.util.Date fFrom = new java.util.Date();
		// getDate is the day of the month and getTime is epoch milliseconds, so day 7 at 1000 ms
		// gives "7 1000".
		return fFrom.getDate() + " " + fFrom.getTime();
	}

	public static String MD5(String str) {
		// A null or empty input returns null.
		if (str == null || str.length() <= 0) {
			return null;
		}
		
		MessageDigest md5;

		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.update(str.getBytes(), 0, str.length());
			// A signum of 1 makes the digest a positive number, and %032X pads it to 32 uppercase
			// hex digits. For example, a digest starting with byte 0x0F keeps its leading "0F".
			str = String.format("%032X", new BigInteger(1, md5.digest()));
		} catch (NoSuchAlgorithmException e) {
		}

		// If MD5 is unavailable, str still holds the input and is returned unhashed.
		return str;
	}
	
	public static String getEncodedDeviceId(Context context) {
		try {
			if( TextUtils.isEmpty(mDeviceId)){
				String deviceID = getDeviceIDHash(context);
				deviceID = MD5(deviceID);
				if( deviceID==null ){
					mDeviceId = "00000000000000000000000000000000";
				}
				mDeviceId = deviceID.toUpperCase(Locale.US);
			}
			return mDeviceId;
		} catch (Exception e) {
			// Any exception during lookup or hashing returns the 32-zero fallback.
			return "00000000000000000000000000000000";
		}
	}
	
	private static String getDeviceIDHash(Context context){
		String deviceId = null;
		// Every emulator hashes the same fixed string, so all emulators get one shared id.
		if( isEmulator() )
			return "emulator";
		// ANDROID_ID is tried first. The telephony device id is read only when ANDROID_ID is null.
		deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if(deviceId == null){
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if(tm != null){
				deviceId  = tm.getDeviceId();
			}
		}
		if( deviceId==null) {
			deviceId = "00000000000000000000000000000000";
		}
		return deviceId;
	}
	
	public static boolean isEmulator() {
		// All three build values must match for the device to count as an emulator.
		return Build.BOARD.equals("unknown")
				&& Build.DEVICE.equals("generic") 
				&& Build.BRAND.equals("generic");
	}
	
	/**
	 * Defaults to true, so debug logging stays on until a caller sets this to false.
	 */
	public static boolean mDebug = true;

}
