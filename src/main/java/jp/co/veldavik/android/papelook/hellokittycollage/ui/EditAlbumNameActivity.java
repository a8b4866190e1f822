/*
 * Creates a new user album from the name typed into a single text field. Done inserts a TableAlbum
 * marked neither default nor draft, hides the soft keyboard, logs an analytics event and closes.
 * Cancel hides the keyboard and closes without saving. Neither path sets a result for the caller.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableAlbum;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.AnalyticUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

public class EditAlbumNameActivity extends BaseActivity {
    
    private EditText mEdAlbum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_save_photo_editalbum);

        mEdAlbum = (EditText)findViewById(R.id.ed_EditAlbum_Name);
        
    }
    
    @Override
    protected void onStart() {
       	super.onStart();
    	// analytics
    	AnalyticUtils.sendView("/EditAlbumNameActivity");
    }

    @Override
    public void onBtnCancelClick(View v) {

        // ｢Cancel｣ボタンを押下した時の処理
        // ソフトキーボードを非表示
        InputMethodManager imm = (InputMethodManager)getSystemService(
                                                Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the field's window token before finishing.
        imm.hideSoftInputFromWindow(mEdAlbum.getWindowToken(), 0);
        // アクティビティを閉じる
        finish();
    }

    /**
     * The name is stored exactly as typed, including an empty string, with no trimming or length
     * check. Insert failures are only logged, and the screen closes either way.
     */
    public void onBtnDoneClick(View v) {

        TableAlbum item = new TableAlbum();
        item.setName(mEdAlbum.getText().toString());
        item.setIsDefault(false);
        item.setIsDraft(false);
        try {
            TableAlbum.insertAlbum(
                            SessionData.getWriteableDb(), item);
        } catch(Exception e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }

        // ｢Done｣ボタンを押下した時の処理

       // ソフトキーボードを非表示
       InputMethodManager imm = (InputMethodManager)getSystemService(
                                                   Context.INPUT_METHOD_SERVICE);
       // The analytics event below is sent even when the insert failed, because the catch above
       // only logs the error.
       imm.hideSoftInputFromWindow(mEdAlbum.getWindowToken(), 0);
       // analytics
       AnalyticUtils.sendEvent("EditAlbumNameActivity", "NewAlbumCreated ", "Done", 1L);
        // アクティビティを閉じる
        finish();
    }

}
