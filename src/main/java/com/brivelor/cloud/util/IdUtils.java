/*
 * Looks up view ID values by name at run time by reflecting on the host app's generated R$id
 * class, located from the application package name. Each public method reads one static int field
 * of that class. It returns the field's value, or 0 after printing the stack trace when the class
 * or the field can't be found. The class is looked up again on each call.
 */
package com.brivelor.cloud.util;

import android.content.Context;

public class IdUtils {
	
	private static Class getIdOwnerClass(Context context) throws ClassNotFoundException {
		// Class.forName throws ClassNotFoundException when no class with this name exists in that
		// package, and each caller catches it.
		return Class.forName(context.getApplicationContext().getPackageName() + ".R$id");
	}
	
	public static int kii_cloud_progress_bar(Context context) {
		int realID = 0;
		try {
			Class idClazz = getIdOwnerClass(context);
			if (idClazz != null) {
				// The field is static, so the object passed to get is ignored. The returned
				// Integer is unboxed into realID.
				realID = (Integer) idClazz.getField("kii_cloud_progress_bar").get(idClazz);
			}
		} catch (Exception e) {
			// The method still returns 0 here, and 0 is not a valid resource ID, so callers can
			// test for it.
			e.printStackTrace();
		}
		
		return realID;
	}
	
	public static int kii_cloud_progress_text(Context context) {
		int realID = 0;
		try {
			Class idClazz = getIdOwnerClass(context);
			if (idClazz != null) {
				realID = (Integer) idClazz.getField("kii_cloud_progress_text").get(idClazz);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return realID;
	}
	
	public static int kii_cloud_title(Context context) {
		int realID = 0;
		try {
			Class idClazz = getIdOwnerClass(context);
			if (idClazz != null) {
				realID = (Integer) idClazz.getField("kii_cloud_title").get(idClazz);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return realID;
	}

	public static int kii_cloud_description(Context context) {
		int realID = 0;
		try {
			Class idClazz = getIdOwnerClass(context);
			if (idClazz != null) {
				realID = (Integer) idClazz.getField("kii_cloud_description").get(idClazz);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return realID;
	}

	public static int kii_cloud_appIcon(Context context) {
		int realID = 0;
		try {
			Class idClazz = getIdOwnerClass(context);
			if (idClazz != null) {
				realID = (Integer) idClazz.getField("kii_cloud_appIcon").get(idClazz);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return realID;
	}
}
