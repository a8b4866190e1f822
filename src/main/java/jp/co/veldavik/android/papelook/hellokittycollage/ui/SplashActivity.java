package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.smps.SMPSClient;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.update.UpdateDatabase;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.ContextManager;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

/**
 * Launcher: checks the licence, then opens the first-run data update while the
 * default data is not yet in, else the home screen.
 */
public class SplashActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		ContextManager.feedContext(getApplicationContext());
		SMPSClient.checkIsSMPSUser();

		SharedPreferences prefs = getSharedPreferences(SessionData.HK_PREFS, MODE_PRIVATE);
		boolean updated = prefs.getBoolean(UpdateDatabase.IS_UPDATED, false)
				&& prefs.getBoolean(UpdateDatabase.IS_UPDATED_TEMP_V8, false);
		startActivityWithoutAnimation(new Intent(this,
				updated ? HomeScreenActivity.class : UpdateDatabaseActivity.class));
		finish();
	}
}
