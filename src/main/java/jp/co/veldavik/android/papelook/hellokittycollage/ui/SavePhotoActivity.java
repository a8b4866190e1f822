package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableAlbum;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.NewEditPhotoActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

/**
 * Saves the editor's collage into an album the user picks (or creates), then returns RESULT_OK.
 */
public class SavePhotoActivity extends BaseActivity {

    private LinearLayout mLlListAlbum;
    private ArrayList<TableAlbum> mAlbums;
    private int mSelectedAlbumId = -1;
    /** Highest album id before "new album" was tapped; a larger id is the album just made. */
    private int mLastAlbumId = Integer.MAX_VALUE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_save_photo);

        mLlListAlbum = (LinearLayout) findViewById(R.id.llHomeSaveListAlbum);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume so an album made in EditAlbumNameActivity shows up.
        mAlbums = TableAlbum.getAllAlbumsWithoutDraft(SessionData.getReadableDb());
        for (TableAlbum album : mAlbums) {
            // The default album comes first and is picked at the start.
            if (mSelectedAlbumId == -1 || album.getId() > mLastAlbumId) {
                mSelectedAlbumId = album.getId();
            }
        }
        mLastAlbumId = Integer.MAX_VALUE;
        showAlbums();
    }

    private void showAlbums() {
        mLlListAlbum.removeAllViews();
        for (final TableAlbum album : mAlbums) {
            View row = getLayoutInflater().inflate(R.layout.home_save_list_album, mLlListAlbum, false);
            ((TextView) row.findViewById(R.id.tv_HomeSave_AlbumName)).setText(album.getName());
            ((CheckBox) row.findViewById(R.id.ck_HomeSave_Album)).setChecked(album.getId() == mSelectedAlbumId);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedAlbumId = album.getId();
                    showAlbums();
                }
            });
            mLlListAlbum.addView(row);
        }
    }

    public void onNewAlbumClick(View v) {
        mLastAlbumId = 0;
        for (TableAlbum album : mAlbums) {
            mLastAlbumId = Math.max(mLastAlbumId, album.getId());
        }
        startActivity(new Intent(this, EditAlbumNameActivity.class));
    }

    public void onBtnSaveClick(View v) {
        for (TableAlbum album : mAlbums) {
            if (album.getId() == mSelectedAlbumId) {
                v.setEnabled(false);
                new SaveToAlbum().execute(album);
                return;
            }
        }
    }

    /**
     * Runs the editor's saveToAlbum on a worker thread and shows the percentages it reports.
     */
    public class SaveToAlbum extends AsyncTask<TableAlbum, Integer, Boolean> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(SavePhotoActivity.this);
            dialog.setTitle(getResources().getString(R.string.tvStr_HomeSave_Save));
            dialog.setMessage("0%");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(TableAlbum... albums) {
            NewEditPhotoActivity editor = NewEditPhotoActivity.getInstance();
            // The editor may have been destroyed while this screen was open.
            if (editor == null) {
                return false;
            }
            try {
                editor.saveToAlbum(albums[0], this);
                return true;
            } catch (Exception e) {
                ALog.e("SavePhotoActivity", "ERROR = " + e.getMessage());
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            dialog.setMessage(values[0] + "%");
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            dialog.dismiss();
            if (saved) {
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(SavePhotoActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                findViewById(R.id.bt_HomeSave_Save).setEnabled(true);
            }
        }

        /**
         * publishProgress is protected final in AsyncTask; saveToAlbum reports through this.
         */
        public void doProgress(int percent) {
            publishProgress(percent);
        }
    }
}
