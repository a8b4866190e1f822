/*
 * Minimal activity that only runs BaseActivity's onCreate and sets no layout of its own.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import android.os.Bundle;

import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;

public class ExampleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
