/*
 * Resolves a layout resource ID by name by reflecting on the host app's R$layout class. It returns
 * 0 when the class or the field can't be found.
 */
package com.brivelor.cloud.util;

import android.content.Context;

public class LayoutUtils {

	private static Class getLayoutOwnerClass(Context context) throws ClassNotFoundException {
		return Class.forName(context.getApplicationContext().getPackageName() + ".R$layout");
	}
	
	public static int kii_cloud_download_notification(Context context) {
		int realID = 0;
		try {
			Class idClazz = getLayoutOwnerClass(context);
			if (idClazz != null) {
				// A static field read, so the argument to get is ignored.
				realID = (Integer) idClazz.getField("kii_cloud_download_notification").get(idClazz);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return realID;
	}

}
