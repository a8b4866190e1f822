/*
 * Application subclass that registers CnAgent with the application context once, when the process
 * starts and before any activity is created.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities;

import android.annotation.TargetApi;
import android.app.Application;

import com.brivelor.cloud.cncollector.CnAgent;

public class UILApplication extends Application {

    public static final String TAG = "kiip";

    public final boolean DEVELOPER_MODE = false;

    @TargetApi(9)
    @Override
    public void onCreate() {
        super.onCreate();
        CnAgent.register(getApplicationContext());
    }
}
