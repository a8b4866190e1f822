/*
 * Looks up string resource ids at runtime through reflection on the host application's generated
 * R$string class, so this code can use strings that the app defines. Each public method gets the
 * application's package name, loads that package's R$string class, reads one static int field by
 * name and returns it. Any failure, such as a missing class or field, is printed and makes the
 * method return 0, which callers should read as "no resource". No state is kept between calls, and
 * the class is looked up again on every call.
 */
package com.brivelor.cloud.util;

import android.content.Context;

public class StringUtils {
	private static Class getStringOwnerClass(final Context ctx)
			throws ClassNotFoundException {
		// The application context's package is used, so for a package "a.b" the class loaded is
		// "a.b.R$string". If that class does not exist, ClassNotFoundException propagates to the
		// caller.
		String pkgName = ctx.getApplicationContext().getPackageName();
		// The '$' is needed because R.string is a nested class, and nested classes use '$' in
		// their binary name.
		Class<?> result = Class.forName(pkgName + ".R$string");
		
		return result;
	}
	
	public static int kii_update_only_on_wifi(final Context ctx) {
		// Stays 0 unless the reflective lookup succeeds.
		int result = 0;
		
		try {
			Class<?> clazz = getStringOwnerClass(ctx);
			if (clazz != null) {
				// The field is static, so the argument to get is ignored. A missing field throws
				// NoSuchFieldException, which is caught below.
				result = Integer.class.cast(clazz.getField("kii_update_only_on_wifi").get(clazz));
			}
		} catch(Exception e) {
			// Errors are only printed, so a misnamed resource shows up as a 0 id and a stack
			// trace, not as a crash here.
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Uses the same lookup pattern as above for a different field name, and so do the methods that
	 * follow.
	 */
	public static int kii_network_unavailable(final Context ctx) {
		int result = 0;
		
		try {
			Class<?> clazz = getStringOwnerClass(ctx);
			if (clazz != null) {
				result = Integer.class.cast(clazz.getField("kii_network_unavailable").get(clazz));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static int kii_update_available(final Context ctx) {
		int result = 0;
		
		try {
			Class<?> clazz = getStringOwnerClass(ctx);
			if (clazz != null) {
				result = Integer.class.cast(clazz.getField("kii_update_available").get(clazz));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static int kii_cloud_download_failed(final Context ctx) {
		int result = 0;
		
		try {
			Class<?> clazz = getStringOwnerClass(ctx);
			if (clazz != null) {
				result = Integer.class.cast(clazz.getField("kii_cloud_download_failed").get(clazz));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static int kii_cloud_download_notification_prefix(final Context ctx) {
		int result = 0;
		
		try {
			Class<?> clazz = getStringOwnerClass(ctx);
			if (clazz != null) {
				result = Integer.class.cast(clazz.getField("kii_cloud_download_notification_prefix").get(clazz));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static int kii_cloud_downloading(final Context ctx) {
		int result = 0;
		
		try {
			Class<?> clazz = getStringOwnerClass(ctx);
			if (clazz != null) {
				result = Integer.class.cast(clazz.getField("kii_cloud_downloading").get(clazz));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static int kii_cloud_download_success(final Context ctx) {
		int result = 0;
		
		try {
			Class<?> clazz = getStringOwnerClass(ctx);
			if (clazz != null) {
				result = Integer.class.cast(clazz.getField("kii_cloud_download_success").get(clazz));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static int kii_update_mandatory(final Context ctx) {
		int result = 0;
		
		try {
			Class<?> clazz = getStringOwnerClass(ctx);
			if (clazz != null) {
				result = Integer.class.cast(clazz.getField("kii_update_mandatory").get(clazz));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static int kii_update_optional(final Context ctx) {
		int result = 0;
		
		try {
			Class<?> clazz = getStringOwnerClass(ctx);
			if (clazz != null) {
				result = Integer.class.cast(clazz.getField("kii_update_optional").get(clazz));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
