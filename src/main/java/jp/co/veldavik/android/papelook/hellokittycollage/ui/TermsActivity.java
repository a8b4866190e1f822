/*
 * Shows the terms text, fetched as JSON from a fixed URL, and closes the screen when the network
 * or the data is missing. onCreate first checks for a connected mobile or Wi-Fi network; if there
 * is none, it shows a dialog whose button finishes the activity. Otherwise FetchingTermData shows
 * a modal progress dialog, downloads the JSON on a background thread, and then, on the UI thread,
 * either puts the "tos" value into the text view or shows the failure dialog from
 * notifyGetDataFailure.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.http.HttpUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DialogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show Terms screen
 */
public class TermsActivity extends BaseActivity {

    /**
     * Name of the JSON field whose string value becomes the displayed terms text.
     */
    private static String CONTENT_KEY = "tos";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set here, because onPostExecute later looks up tvTerms in it.
        setContentView(R.layout.contact_terms);

        // Check Internet connection
        if (internetAvailable()) {
            // Fetch data
            new FetchingTermData().execute();

        } else {
            // When neither network type is connected, no request is made, and the close button
            // ends the activity.
            DialogUtil.showDialogOkClick(TermsActivity.this, R.string.error,
                    R.string.internet_error_message, R.string.close,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        }

    }

    /**
     * Shown when no usable JSON came back. Pressing OK dismisses the dialog and finishes the activity.
     */
    public void notifyGetDataFailure() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(this.getResources().getString(R.string.notify_get_data_fail));
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Check Internet connection
     */
    private boolean internetAvailable() {
        // Only the mobile and Wi-Fi types are checked, so a connection of any other type makes
        // this method return false.
        ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo gPRS = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wiFi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Devices without a mobile or Wi-Fi radio return null for that type
        if ((gPRS != null && gPRS.getState() == NetworkInfo.State.CONNECTED)
                || (wiFi != null && wiFi.getState() == NetworkInfo.State.CONNECTED)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBtnBackClick(View v) {
        // Back handling is passed to the default behaviour, which finishes this activity.
        super.onBackPressed();
    }

    /**
     * Fetch data from HTTP
     */
    private class FetchingTermData extends AsyncTask<Void, Void, Void> {

        /**
         * Written in doInBackground on the worker thread and read in onPostExecute on the UI
         * thread; null is treated as a failed fetch.
         */
        private JSONObject mJSONObj;

        private ProgressDialog mProgress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgress = new ProgressDialog(TermsActivity.this);
            mProgress.setMessage("Loading...");
            // The dialog cannot be cancelled, so it blocks the screen until onPostExecute
            // dismisses it.
            mProgress.setCancelable(false);
            mProgress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String url = "http://terms.example/api/1/girl/legal/tos";
            // This is the only network call, and it runs off the UI thread.
            mJSONObj = HttpUtils.getJSONFromUrl(url);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                ALog.i("Loaded Term", "Loaded Term");
                // The dialog is dismissed before branching, so it is gone on both the success and
                // failure paths.
                mProgress.dismiss();

                if (mJSONObj != null) {
                    // Throws JSONException if the key is absent; that case is logged and the
                    // failure dialog is shown.
                    String tos = mJSONObj.getString(CONTENT_KEY);
                    
                    TextView tvTerms = (TextView)findViewById(R.id.tvTerms);
                    tvTerms.setText(tos);

                } else {
                    notifyGetDataFailure();
                }

            } catch (JSONException e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
                notifyGetDataFailure();
            }
        }
    }
}
