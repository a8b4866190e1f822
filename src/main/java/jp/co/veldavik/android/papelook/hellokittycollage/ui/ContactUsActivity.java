/*
 * Support screen with four buttons: back closes it, Terms opens TermsActivity and Credits opens
 * CreditsActivity. Comment composes a support email through MyEmail to a single fixed address,
 * with a subject from resources and a body that states the app version, device model and OS
 * release. It also reports a screen view to analytics on each start.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.email.MyEmail;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.AnalyticUtils;

public class ContactUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.contact_screen);
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	// analytics
    	AnalyticUtils.sendView("/ContactUsActivity");
    }
    
    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onBtnBackClick(View v) {

        // アクティビティを閉じる
        finish();
    }

    public void onBtnCommentClick(View v){

        String email = "support@contact.example";
        String[] toArray = {email};
        // No cc or bcc recipients; both are passed to MyEmail as null.
        String[] ccArray = null;
        String[] bccArray = null;
        String subject = getString(R.string.tvStr_Support_papelookSupport);
        String text;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(
                                                        getPackageName(), 0);
            // The format string takes three values in this order: versionName, device model and OS
            // release.
            text = String.format(
                    getString(R.string.edStr_Support_Body_AppVersion),
                    pInfo.versionName, Build.MODEL, Build.VERSION.RELEASE);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, a different body format with only two values, model and
            // release, is used, so the email is still sent without a version.
            text = String.format(getString(R.string.edStr_Support_Body), 
                    Build.MODEL,
                    Build.VERSION.RELEASE);
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }

        MyEmail mainActivity = new MyEmail(this,toArray, ccArray, bccArray, subject, text);

        mainActivity.sendMail();
    }
    
    public void onBtnTermsClick(View v) {
    	Intent intent = new Intent(this, TermsActivity.class);
        startActivity(intent);
    }
    
    public void onBtnCreditClick(View v) {
    	Intent intent = new Intent(this, CreditsActivity.class);
        startActivity(intent);
    }

}
