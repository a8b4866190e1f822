/*
 * Works out whether the user is an SMPS subscriber through the ALML license client and stores the
 * answer as a boolean under "is_smpsuser" in the "HomeScreenActivity" shared preferences.
 * getSMPSUserReq turns that answer into a request-parameter fragment. checkIsSMPSUser is gated by
 * a DateUtils check, and checkIsSMPSUser2 first writes false, then binds and requests license
 * authorization. The callback writes true only for apassStatus 1 and then unbinds. One lazily
 * created instance owns the current ALMLClient. getIsSMPSUser lets Define.AU_USER_CONFIG override
 * the stored value.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.smps;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.kddi.market.alml.lib.ALMLClient;

import java.util.Map;

import jp.co.veldavik.android.papelook.hellokittycollage.config.Define;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.ContextManager;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DateUtils;

public class SMPSClient {

	// init
	public static final String REQNAME_SMPS 			= "&is_smpsuser=";
	public static final String IS_SMPSUSER_JOINED 		= "1";
	public static final String IS_SMPSUSER_NOT_JOINED 	= "0";
	/**
	 * Passed as the third argument of authorizeLicense in checkIsSMPSUser2.
	 */
	public static final String SEED = "SEED";
	/**
	 * Created on first use by getSharedInstance and then reused for every static call.
	 */
	public static SMPSClient sharedInstance = null;

	// variables
	public ALMLClient mAlmlClient = null;

	/******************* ALML Client Callback *******************/
	private ALMLClient.IALMLClientCallback mAlmlCallback = new ALMLClient.IALMLClientCallback() {
		// Receives the asynchronous result of authorizeLicense. It logs the account, apass and
		// lifelog statuses and the result code. The stored flag changes only when apassStatus is
		// 1. A result of -6 records a date through DateUtils, and the call ends by unbinding the
		// client that checkIsSMPSUser2 created.
		@Override
		public void onAuthorizeLicenseResult(int result, 
											 String encryptedLicense, 
											 String iv, 
											 Map<String, Object> resultInfo) {
			
			ALog.d("TAG", "onAuthorizeLicenseResult");
			ALog.d("TAG", "license = " + encryptedLicense);
			ALog.d("TAG", "createTime = " + iv);
			// With no resultInfo the method returns before any status is read, so the stored flag
			// keeps the false that checkIsSMPSUser2 wrote before binding.
			if(resultInfo == null) {
				ALog.d("IALMLClientCallback resultInfo", "" + resultInfo);
				return ;
			}
			// アカウントステータスの情報取得
			int account = (Integer)resultInfo.get("accountStatus");
			if (account == 0) {
				ALog.d("accountStatus", "ALML_STATUS_NOT_ACCOUNT_APPLI");
			} else if (1 == account) {
				ALog.d("accountStatus", "ALML_STATUS_JOINED");
			} else if (2 == account) {
				ALog.d("accountStatus", "ALML_STATUS_NOT_JOINED");
			} else if (-1 == account) {
				ALog.d("accountStatus", "ALML_STATUS_ERROR");
			} else {
				ALog.d("accountStatus", "Unknown error.");
			}
			// apassステータスの情報取得
			int apass = (Integer)resultInfo.get("apassStatus");
			if (apass == 0) {
				ALog.d("apassStatus", "ALML_APASS_STATUS_NOT_APASS_APPLI");
			} else if (1 == apass) {
				ALog.d("apassStatus", "ALML_APASS_STATUS_JOINED");
				// This is the only place that writes true. Because checkIsSMPSUser2 clears the
				// flag first, apassStatus 0, 2, -1 or any other value leaves the user stored as
				// not joined.
				setIsSMPSUser(true);
			} else if (2 == apass) {
				ALog.d("apassStatus", "ALML_APASS_STATUS_NOT_JOINED");
			} else if (-1 == apass) {
				ALog.d("apassStatus", "ALML_APASS_STATUS_ERROR");
			} else {
				ALog.d("apassStatus", "Unknown error.");
			}
			// ライフログ有償ステータスの情報取得
			int log = (Integer)resultInfo.get("lifelogStatus");
			if (log == 0) {
				ALog.d("lifelogStatus", "ALML_LOG_STATUS_NOT_APASS_APPLI");
			} else if (1 == log) {
				ALog.d("lifelogStatus", "ALML_LOG_STATUS_LICENSE");
			} else if (2 == log) {
				ALog.d("lifelogStatus", "ALML_LOG_STATUS_NOT_LICENSE");
			} else if (-1 == log) {
				ALog.d("lifelogStatus", "ALML_LOG_STATUS_ERROR");
			} else {
				ALog.d("lifelogStatus", "Unknown error.");
			}
			// Intentの有無を確認
			final Intent intent = (Intent)resultInfo.get("intent");
			if (intent != null) {
				ALog.d("intent", "Intent Exist.");
			} else {
				ALog.d("intent", "Intent Not Exist.");
			}
			// 処理結果コードの情報取得
			if (result == 0) {
				ALog.d("resultCode", "ALML_SUCCESS");
			} else if (-1 == result) {
				ALog.d("resultCode", "ALML_CONNECT_ERROR");
			} else if (-2 == result) {
				ALog.d("resultCode", "ALML_SERVER_ERROR");
			} else if (-3 == result) {
				ALog.d("resultCode", "ALML_SERVER_MAINTENANCE");
			} else if (-4 == result) {
				ALog.d("resultCode", "ALML_AUTH_ERROR");
			} else if (-5 == result) {
				ALog.d("resultCode", "ALML_UPDATING");
			} else if (-6 == result) {
				// The date recorded here is what checkIsSMPSUser consults through DateUtils before
				// it will run another check.
				ALog.d("resultCode", "ALML_NEED_VERSION_UP");
				// NEED VERSION UP時の処理
				DateUtils.setDateGettingALML_NEED_VERSION_UP();
			} else if (-7 == result) {
				ALog.d("resultCode", "ALML_ILLEGAL_ACCESS");
			} else if (-8 == result) {
				ALog.d("resultCode", "ALML_INPUT_ERROR");
			} else if (-9 == result) {
				ALog.d("resultCode", "ALML_CAPTCHA_ERROR");
			} else if (-40 == result) {
				ALog.d("resultCode", "ALML_AUONE_TOKEN_NOT_SETUP");
			} else if (-93 == result) {
				ALog.d("resultCode", "ALML_DISABLED_AUIDSETTING");
			} else if (-98 == result) {
				ALog.d("resultCode", "ALML_MARKET_APP_DISCONNECT");
			} else if (-99 == result) {
				ALog.d("resultCode", "ALML_APPLICATION_ERROR");
			} else {
				ALog.d("resultCode", "Unknown error.");
			}
			
			// 認証処理終了のためアンバインドする
			mAlmlClient.unbind();
		}
	}; // IALMLClientCallback mAlmlCallback
	
	private SMPSClient() {
	}
	
	private static SMPSClient getSharedInstance() {
		if (sharedInstance == null) {
			sharedInstance = new SMPSClient();
		}
		return sharedInstance;
	}
	
	/**
	 * Each call makes a fresh ALMLClient and replaces mAlmlClient, which the callback later
	 * unbinds. Writing false before binding means the flag reads false while authorization is
	 * pending and after any failure. A bind result of 0 starts authorizeLicense, which answers
	 * through mAlmlCallback. Results -1, -2, -99 and any other code are only logged.
	 */
	private void checkIsSMPSUser2() {
		mAlmlClient = new ALMLClient();
		boolean isFlag = false;
		// is smps user
		setIsSMPSUser(false);
		// 1. ALMLクライアントオブジェクトのbindメソッドの呼び出し
		int result = mAlmlClient.bind(ContextManager.getContext());
		if(result == 0) {
			// bind成功 4.へ
			ALog.d("TAG", "Success bind");
			// 4. ALMLクライアントオブジェクトのauthorizeLicenseメソッドの呼び出し
			isFlag = true;
			
			// The app's own package name tells the license service which application to authorize.
			String pkgName = ContextManager.getContext().getPackageName();
			// 7.のライセンス認証の結果をonAuthorizeLicenseResultで受け取る
			mAlmlClient.authorizeLicense(pkgName, mAlmlCallback, SEED);
		} else if (-1 == result) {
			ALog.d("TAG", "This device didn't install au one Market application.");
		} else if (-2 == result) {
			ALog.d("TAG", "Didn't define permission.");
		} else if (-99 == result) {
			ALog.d("TAG", "Unknown Error.");
		} else {
			ALog.d("TAG", "Another Error. result = " + result);
		}
		
		// Unbinding happens here only when bind did not return 0; after a successful bind, the
		// callback does the unbind.
		if (!isFlag) {
			//bind失敗
			mAlmlClient.unbind();
		}
	}
	
    /**
     * Does nothing when the DateUtils check returns false. Otherwise it runs the check on the
     * shared instance, and the result arrives later through the callback.
     */
    public static void checkIsSMPSUser() {
		if(DateUtils.isSpentOneDayWhenGettingALML_NEED_VERSION_UP()==false) return ;
		
		getSharedInstance().checkIsSMPSUser2();
	}
    
	/**
	 * Reads the current flag through getIsSMPSUser, so the fragment reflects the last stored
	 * result or the Define override.
	 */
	public static String getSMPSUserReq() {
		if (getSharedInstance().getIsSMPSUser()) {
			return REQNAME_SMPS + IS_SMPSUSER_JOINED;
		} else {
			return REQNAME_SMPS + IS_SMPSUSER_NOT_JOINED;
		}
	}
	
	/**
	 * With AU_USER the result is always true and with NOT_AU_USER always false. Only ALML_CHECK
	 * reads the preference written by setIsSMPSUser, defaulting to false when the key is absent or
	 * the context is null.
	 */
	private boolean getIsSMPSUser() {
		SharedPreferences sharedPref = null;
		boolean isSmpsUser = false;
		switch(Define.AU_USER_CONFIG) {
		case AU_USER:
			isSmpsUser = true;
			break;
		case NOT_AU_USER:
			isSmpsUser = false;
			break;
		case ALML_CHECK:
			if(ContextManager.getContext()!=null) {
				sharedPref = ContextManager.getContext().getSharedPreferences("HomeScreenActivity",Context.MODE_PRIVATE);
				isSmpsUser = sharedPref.getBoolean("is_smpsuser", false);
			}
			break;
		}
		return isSmpsUser;
	}
	
	/**
	 * Uses the same preferences file and key that getIsSMPSUser reads. commit writes synchronously
	 * before returning.
	 */
	private void setIsSMPSUser(boolean isSmpsUser) {
		SharedPreferences sharedPref = ContextManager.getContext().getSharedPreferences("HomeScreenActivity",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(	"is_smpsuser",
							isSmpsUser);
		editor.commit();
	}
	
}
