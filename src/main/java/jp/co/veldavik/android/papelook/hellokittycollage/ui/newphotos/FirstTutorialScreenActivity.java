/*
 * Shows a static first-run tutorial layout that the user dismisses with a close button.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos;

import android.os.Bundle;
import android.view.View;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;

public class FirstTutorialScreenActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_tutorial_layout);
	}

	/**
	 * Closes through finishWithoutAnimation, so the default exit transition is skipped.
	 */
	@Override
	public void finish() {
		super.finishWithoutAnimation();
	}

	public void onClickTutorialClose(View v) {
		finish();
	}
}
