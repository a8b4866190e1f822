package jp.co.veldavik.android.papelook.hellokittycollage.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.brivelor.cloud.cncollector.CnAgent;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.SplashActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.BackgroundPickerActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

/**
 * Base class for all other Activities. It is used for handling custom
 * Activity's animations, back button press and cancel button press
 */
public abstract class BaseActivity extends FragmentActivity {

	/**
	 * True only between onPause and the next onResume; isPaused() reports it.
	 */
	private boolean mPaused = false;

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When app be killed by OS, or app be shown from background, the Application's data is clear
		// So check Application's data - if data is null - re-init app's data
		if (SessionData.getApplicationContext() == null) {
			// This runs only when the stored context is null. Cleared first, then rebuilt with
			// this Activity as the context.
			SessionData.clearAllSessionData();
			SessionData.initAllSessionData(this);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		CnAgent.onResume(this);
		
		ALog.e("ACTIVTIY : ", getClass().getSimpleName() + "");
		
		mPaused = false;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		CnAgent.onPause(this);
		
		mPaused = true;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
	}

	/**
	 * Launch {@link Activity} normally from current {@link Activity}<br>
	 * with siding animation.
	 * 
	 * @param intent
	 *            The intent of {@link Activity} <br>
	 *            using {@link Intent} to pass data between {@link Activity}s.
	 */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);

		// The override must come right after the start call, because it applies only to the
		// transition just requested.
		overridePendingTransition(R.anim.slice_in_right, R.anim.slice_out_left);
	}

	/**
	 * Launch {@link Activity} normally from current {@link Activity}<br>
	 * with siding animation.
	 * 
	 * @param intent
	 *            The intent of {@link Activity} <br>
	 *            using {@link Intent} to pass data between {@link Activity}s.
	 * @param  requestCode
     *          Request code to identify request activity
     * 
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);

		overridePendingTransition(R.anim.slice_in_right, R.anim.slice_out_left);
	}
	
	
	
	/**
	 * When {@link BaseActivity} extended by {@link Activity}<br>
	 * releasing that extended {@link Activity}
	 * 
	 *   @see SplashActivity
	 */
	@Override
	public void finish() {
		super.finish();
		
		// SplashActivity keeps the default exit. BackgroundPickerActivity slides down while the
		// screen beneath holds. Every other screen slides back to the right, reversing the
		// startActivity slide.
		if(!this.getClass().equals(SplashActivity.class)){
			if(this.getClass().equals(BackgroundPickerActivity.class)) {
				overridePendingTransition(R.anim.hold, R.anim.slide_out_bottom);
			} else {
				overridePendingTransition(R.anim.slice_in_left, R.anim.slice_out_right);
			}
		}
	}
	
	/**
	 * Launch {@link Activity} normally from current {@link Activity}<br>
	 * without animation.
	 * 
	 * @param intent
	 *            The intent of {@link Activity} <br>
	 *            using {@link Intent} to pass data between {@link Activity}s.
	 */
	public void startActivityWithoutAnimation(Intent intent) {
		// Calls the framework method directly, skipping this class's override, so no custom
		// transition is set.
		super.startActivity(intent);
	}
	
	/**
	 * Launch {@link Activity} normally from current {@link Activity}<br>
	 * without animation
	 * 
	 * @param intent
	 *            The intent of {@link Activity} <br>
	 *            using {@link Intent} to pass data between {@link Activity}s.
	 * @param requestCode
     *          Request code to identify request activity
	 */
	public void startActivityForResultWithoutAnimation(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * When {@link BaseActivity} extended by {@link Activity}<br>
	 * releasing that extended {@link Activity} without animation
	 */
	public void finishWithoutAnimation() {
		// Calls the framework finish() directly, so none of the exit transitions above are
		// applied.
		super.finish();
	}
	
	
	/**
	 * Check if Activity is paused or not
	 * 
	 * @return true if Activity is paused. Otherwise, false
	 */
	public boolean isPaused() {
		return mPaused;
	}
	
	
	/**
     * Handle when click back button of view
     * 
     * @param view
     *			The view from view that click back button
     */
    public void onBtnBackClick(View view) {
        // Back and cancel both go through finish(), so they get the same class-specific exit
        // animation.
        finish();
    }
    
    
    /**
     * Handle when click cancel button of view 
     * 
     * @param view
     *			The view from view that click cancel button
     */
    public void onBtnCancelClick(View view) {
        finish();
    }
	
}
