/*
 * Copies an app database file to the root of external storage on a background thread and reports
 * the outcome in a toast. The constructor takes the database name. doInBackground builds the
 * source path under the system data directory from the package name, creates a target file with
 * the same name and copies into it with copyFile. onPostExecute then shows success or failure from
 * the boolean result on the main thread.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;

public class ExportDatabaseFileTask extends AsyncTask<String, Void, Boolean> {
    private String mDatabaseName;
    private Context mContext;
    private ProgressDialog mDialog;
     
    
    public ExportDatabaseFileTask(Context context, String databaseName) {
        mContext = context;
        mDatabaseName = databaseName;
     }
 
    @Override
    protected void onPreExecute() {
        mDialog = new ProgressDialog(mContext);
        mDialog.setMessage("Export database");
        mDialog.setCanceledOnTouchOutside(false);
     }
 
    @Override
    protected Boolean doInBackground(final String... args) {
        String databasePathString = "/data/" + mContext.getPackageName()
                + "/databases/" + mDatabaseName;        
        // The data directory plus "/data/<package>/databases/<name>" gives the app's database
        // path. A missing source makes FileInputStream throw FileNotFoundException, an
        // IOException, so the task returns false.
        File dbFile = new File(Environment.getDataDirectory() +  databasePathString);
        File exportDir = new File(Environment.getExternalStorageDirectory(), "");
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }
        // An earlier export with the same name is overwritten, because the output stream truncates
        // it.
        File file = new File(exportDir, dbFile.getName());
 
        try {
            file.createNewFile();
            this.copyFile(dbFile, file);
            return true;
        } catch (IOException e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
            return false;
        }
    }
 
    @Override
    protected void onPostExecute(final Boolean success) {
        try {
            if (success) {
                Toast.makeText(mContext, "Export successfully.", Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(mContext, "Export fail.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }
    }
 
    /**
     * Copies the whole file through channels in one transferTo call. The finally closes whichever
     * channels were opened, including the input channel when opening the output fails.
     */
    void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }
}
