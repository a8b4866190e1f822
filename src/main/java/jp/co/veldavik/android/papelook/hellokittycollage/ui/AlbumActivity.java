/*
 * Lists the saved albums. A background AsyncTask reads them from the database while a progress
 * dialog shows, then sets them into a ListView adapter. Tapping a row opens AlbumDetailActivity
 * for a result with that album's id and name. When the returned intent carries editedAlbum true,
 * the list is loaded again. An AdMob banner is loaded for every locale except Taiwan; in that case
 * mAdView stays null, which is why each lifecycle hook checks it. Every resume also refreshes the
 * default and draft album names in the database.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.AlbumCustomList;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableAlbum;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.AnalyticUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

public class AlbumActivity extends BaseActivity {

    private ListView mLvAlbum;
    /**
     * Assigned by AlbumDownLoader.doInBackground. The click listener indexes it by row position,
     * and that matches because the adapter is built from this same list.
     */
    private ArrayList<TableAlbum> mAlbums;

    private AdView mAdView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.album_screen);

        mLvAlbum = (ListView)findViewById(R.id.lv_AlbumScreen_AlbumName);

        loadPapeLookAlbum();
        
        // 台湾の場合はadMobのロードなし
        boolean isTaiwanLocale = getResources().getConfiguration().locale.equals(Locale.TAIWAN);
        // Locale.equals compares language, country and variant, so only an exact zh_TW locale
        // skips the ad. Other Chinese locales such as zh_CN still load it.
        if(isTaiwanLocale==false) {
	        // Look up the AdView as a resource and load a request.
	        mAdView = (AdView) findViewById(R.id.adMobView);
	        AdRequest adRequest = new AdRequest.Builder().build();
	        mAdView.loadAd(adRequest);
        }
    }
    
    @Override
    protected void onResume() {
    	// Resume the AdView.
    	if(mAdView!=null) mAdView.resume();
    	// update name of Default Album and Draft Album
        TableAlbum.updateDefaultAndDraftName(SessionData.getWriteableDb(), this);
    	super.onResume();
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	// analytics
    	AnalyticUtils.sendView("/AlbumActivity");
    }
    
    @Override
    protected void onPause() {
    	// Pause the AdView.
    	if(mAdView!=null) mAdView.pause();
    	
    	super.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	// Destroy the AdView.
    	if(mAdView!=null) mAdView.destroy();
    }
    
    @Override
    public void onActivityResult(final int requestCode, 
                                 final int resultCode, 
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the detail screen finishes without a result intent, and then nothing
        // reloads. Neither the request code nor the result code is checked, only the editedAlbum
        // extra.
        if(data != null) {
            if(data.getExtras().getBoolean("editedAlbum")){
            	loadPapeLookAlbum();
            }
        }
    }
    
    /**
     * Each call starts a new AlbumDownLoader and sets the click listener again. The listener reads
     * mAlbums at click time, so after a reload it indexes into the newest list.
     */
    private void loadPapeLookAlbum(){
        // AsyncTask load albums

        new AlbumDownLoader(this).execute();

        final Activity context = this;
        mLvAlbum.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, 
                                        View view,
                                        int position, 
                                        long id) {

                    TableAlbum item = mAlbums.get(position);
                    Intent i = new Intent(context, AlbumDetailActivity.class);
                    i.putExtra("id", item.getId());
                    i.putExtra("name", item.getName());
                    // Request code 0 routes the detail screen's result back to onActivityResult,
                    // which decides whether to reload.
                    context.startActivityForResult(i, 0);
                }
            });
    }
   
    @Override
    public void onBtnBackClick(View v) {

        // アクティビティを閉じる
        finish();
    }
   
    /**
     * The Integer parameters and the String result are unused, and doInBackground returns null.
     * onPreExecute and onPostExecute run on the UI thread around the database read in
     * doInBackground.
     */
    private class AlbumDownLoader extends AsyncTask<Integer, String, String> {
        private ProgressDialog pDialog;
        private Context mContext;

        public AlbumDownLoader(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog before loading albums
            pDialog = new ProgressDialog(mContext);
            pDialog.setMessage(mContext.getString(R.string.loadingAlbumMessage));
            pDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot dismiss it before onPostExecute has built the
            // adapter.
            pDialog.setCancelable(false);
            if(!pDialog.isShowing()){
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(Integer... args) {
            // Get list albums
            mAlbums = TableAlbum.getAllAlbums(SessionData.getReadableDb());
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Updating UI

            AlbumCustomList mAlbumCustomList = new AlbumCustomList(
                                                    mContext, mAlbums);
            // A new adapter is created on each load rather than updating the old one.
            mLvAlbum.setAdapter(mAlbumCustomList);
            mAlbumCustomList.notifyDataSetChanged();

            // Close progress dialog
            try {
                // Exceptions from dismiss are logged instead of thrown. One known case is a dialog
                // whose window is no longer attached because the activity has gone away.
                if(pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            } catch(Exception e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            } 
        }
    }
}
