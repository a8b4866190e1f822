/*
 * Picks a target photo size from the app's maximum heap: a larger heap selects a larger size
 * string resource, which is then parsed as an int.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.utils;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;

public class SizeUtil {

	public static int getPhotoRequiredSize() {
		// maxMemory is in bytes, and dividing by 1048576 gives whole megabytes. A 96 MB heap
		// passes the 80 test and selects the large size, while exactly 80 falls through to medium.
		long maxHeapSizeMB = Runtime.getRuntime().maxMemory() / 1048576L;

		Integer photoRequiredSize;

		// Select proper photoRequiredSize based on HeapSize
		if (maxHeapSizeMB > 120) {
			ALog.d("DimenType", "DimenType: VeryLarge");
			photoRequiredSize = R.string.photo_required_size_very_large;
		} else if (maxHeapSizeMB > 80) {
			ALog.d("DimenType", "DimenType: Large");
			photoRequiredSize = R.string.photo_required_size_large;
		} else if (maxHeapSizeMB > 40) {
			ALog.d("DimenType", "DimenType: Medium");
			photoRequiredSize = R.string.photo_required_size_medium;
		} else {
			ALog.d("DimenType", "DimenType: Small");
			photoRequiredSize = R.string.photo_required_size_small;
		}

		// Needs SessionData.initAllSessionData to have run first. The resource must hold a plain
		// integer, or parseInt throws NumberFormatException.
		String strPhotoRequiredSize = SessionData.getApplicationContext()
				.getResources().getString(photoRequiredSize);
		int iPhotoRequiredSize = Integer.parseInt(strPhotoRequiredSize);

		ALog.d("DimenType", "Size: " + iPhotoRequiredSize);

		return iPhotoRequiredSize;
	}

}
