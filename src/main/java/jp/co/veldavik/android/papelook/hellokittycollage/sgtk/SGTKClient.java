package jp.co.veldavik.android.papelook.hellokittycollage.sgtk;

import android.content.Context;

import jp.co.veldavik.android.papelook.hellokittycollage.utils.ContextManager;

/**
 * SGTK membership, kept like the SMPS one in the "HomeScreenActivity" preferences under
 * "is_sgtkuser" (HomeScreenActivity.PREFERENCES_IS_SGTKUSER).
 */
public class SGTKClient {

	private static final String REQNAME_SGTK = "&is_sgtkuser=";

	/**
	 * Returns the query fragment "&is_sgtkuser=1" for a member and "&is_sgtkuser=0" otherwise
	 * (also when the flag is unset or no context has been fed yet).
	 */
	public static String getSGTKUserReq() {
		Context context = ContextManager.getContext();
		boolean isSgtkUser = context != null && context.getSharedPreferences("HomeScreenActivity",
				Context.MODE_PRIVATE).getBoolean("is_sgtkuser", false);
		return REQNAME_SGTK + (isSgtkUser ? "1" : "0");
	}
}
