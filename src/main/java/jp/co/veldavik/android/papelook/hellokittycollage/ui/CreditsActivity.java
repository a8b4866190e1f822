/*
 * Shows the static credits layout, reports a "/CreditsActivity" screen view to analytics each time
 * it starts, and closes on the back button, returning to the screen that opened it.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import android.os.Bundle;
import android.view.View;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.AnalyticUtils;

public class CreditsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.contact_credits);
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	// analytics
    	AnalyticUtils.sendView("/CreditsActivity");
    }
    
    @Override
    public void onBtnBackClick(View v) {

        // アクティビティを閉じる
        finish();
    }

}
