/*
 * Reconciles pending pack downloads with the system DownloadManager and installs the finished
 * ones. Each pending download has a record file in the private "papedata" directory, named by its
 * download id and holding a serialized CategoryFileObject. RestoreDownloadFile asks the store
 * service for a pack URL, enqueues the download and writes that record. checkDownload later reads
 * each record, queries the download's status, and for a completed zip under the public Downloads
 * "hellokitty" folder starts UnzipFileAsync. That task writes the category row, unpacks the zip
 * into the database, registers fonts, and reports back to the screen chosen by mFromActivity
 * through its static getInstance(), always null-checked first.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.custom;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.http.HttpUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.sgtk.SGTKClient;
import jp.co.veldavik.android.papelook.hellokittycollage.smps.SMPSClient;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.HomeScreenActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.PreviewPhotoActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.TemplateScreenActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities.DownloadCategoryActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.web.WebStoreActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.AddTextDialogFragment;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.NewEditPhotoActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.Decompress;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DialogUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckDownloadedFile {
    /**
     * Origin codes passed to the constructor; the branches below compare mFromActivity against
     * them to decide which screen gets callbacks, and a code matched by no branch gets none.
     */
    public static final int FROM_HOMESCREEN = 21;
    public static final int FROM_TEMPLATESCREEN = 22;
    public static final int FROM_DOWNLOAD_CATEGORY = 23;
    public static final int FROM_PREVIEW_PHOTO = 24;
    public static final int FROM_NEW_EDIT_PHOTO = 25;
    public static final int FROM_PREVIEW_PHOTO_NEW = 26;
    public static final int FROM_WEB_STORE = 27;

    /**
     * Used to reach the private record directory, the download and connectivity services, string
     * resources, and to build every dialog shown here.
     */
    private Context mContext;

    /**
     * One of the FROM_* codes, read by checkDownload and by both tasks' onPostExecute to route
     * results.
     */
    private int mFromActivity;

    public CheckDownloadedFile(Context context, int fromActivity) {
        this.mContext = context;
        this.mFromActivity = fromActivity;
    }

    /**
     * Synchronized on this instance, so two calls on the same object cannot interleave their scans
     * and deletions of the record files; separate instances are not excluded from each other.
     */
    public synchronized void checkDownload() {

        ALog.i("CHECK FILE DOWNLOAD", "START");
        // getDir creates the directory if needed; it holds one record file per outstanding
        // download.
        File dir = mContext.getDir("papedata", Context.MODE_PRIVATE);

        // listFiles gives null when the path cannot be listed, but an empty array when there are
        // no records, in which case the loop runs zero times and no screen is notified.
        File[] fileArray = dir.listFiles();

        // With nothing to list, the two store screens are told to close their saving dialog and
        // restore their download button.
        if (fileArray == null) {
            ALog.i("CHECK FILE DOWNLOAD", "FILE NULL");

            if (mFromActivity == FROM_DOWNLOAD_CATEGORY) {
                if (DownloadCategoryActivity.getInstance() != null) {
                    DownloadCategoryActivity.getInstance()
                            .dismissSavedDataDialog();
                    DownloadCategoryActivity.getInstance()
                            .setDownloadButton();
                }
            }

            if (mFromActivity == FROM_WEB_STORE) {
                if (WebStoreActivity.getInstance() != null) {
                    WebStoreActivity.getInstance()
                            .dismissSavedDataDialog();
                    WebStoreActivity.getInstance().setDownloadButton();
                }
            }

            return;
        }
        ALog.i("CHECK FILE DOWNLOAD", "FILE:" + fileArray.length);
        // 1-based position of the current record, used in the failed branch to tell the last
        // listed record from earlier ones.
        int index = 0;

        for (File file : fileArray) {
            index++;
            // Record names must parse as an int; a non-numeric name throws NumberFormatException,
            // which nothing here catches, so the rest of the scan is skipped.
            long downloadId = Integer.parseInt(file.getName());
            ALog.i("CHECK FILE DOWNLOAD", file.getName());
            DownloadManager downloadManager = (DownloadManager) mContext
                    .getSystemService(Context.DOWNLOAD_SERVICE);

            // Filtered by a single id, so the cursor holds zero or one row.
            Cursor c = downloadManager
                    .query(new DownloadManager.Query()
                            .setFilterById(downloadId));

            CategoryFileObject object = null;
            ObjectInputStream ois = null;
            try {
                // Any failure to open or deserialize the record leaves object null, which the
                // check below treats as an unreadable record.
                ois = new ObjectInputStream(new FileInputStream(file));

                object = (CategoryFileObject) ois.readObject();
            } catch (StreamCorruptedException e) {
                ALog.e("TAG","ERROR = " + e.getMessage());
                object = null;
            } catch (FileNotFoundException e) {
                ALog.e("TAG","ERROR = " + e.getMessage());
                object = null;
            } catch (IOException e) {
                ALog.e("TAG","ERROR = " + e.getMessage());
                object = null;
            } catch (ClassNotFoundException e) {
                ALog.e("TAG","ERROR = " + e.getMessage());
                object = null;
            } finally {
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // An unreadable record is deleted so it is not retried, while a readable record with a
            // null cursor is kept for a later scan.
            if (object == null || c == null) {
                if (object == null) {
                    file.delete();
                }
                if (c != null) {
                    c.close();
                }
                continue;
            }

            // No row means DownloadManager has no entry for this id, so the record is dropped at
            // the else branch below.
            if (c.moveToFirst()) {

                ALog.d("checkDownload", "Move to First");

                // Need to check error with case
                int status = c.getInt(c
                        .getColumnIndex(DownloadManager.COLUMN_STATUS));

                ALog.d("CheckDownloadedFile", "status=" + status);
                // Paused and pending downloads keep their record untouched so a later call checks
                // them again.
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                        ALog.d("CheckDownloadedFile",
                                "DownloadManager.STATUS_PAUSE");
                        break;

                    case DownloadManager.STATUS_PENDING:
                        ALog.d("CheckDownloadedFile",
                                "DownloadManager.STATUS_PENDING");
                        break;

                    case DownloadManager.STATUS_RUNNING:
                        ALog.d("CheckDownloadedFile",
                                "DownloadManager.STATUS_RUNNING");
                        // A running download whose byte counts match is treated as finished by
                        // falling through into the success case; for example total 5000 and
                        // received 5000 falls through, while 4000 of 5000 breaks and keeps the
                        // record.
                        int totalSizeColumn = c
                                .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                        int bytesSoFarColumn = c
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        int totalSize = c.getInt(totalSizeColumn);
                        int downloadedSize = c.getInt(bytesSoFarColumn);

                        if (totalSize != downloadedSize) {

                            break;
                        }

                        // All bytes received: handle it like a finished download
                    case DownloadManager.STATUS_SUCCESSFUL:

                        // The zip is looked up at the public Downloads directory plus
                        // "/hellokitty/" plus the recorded file name, e.g. "pack.zip" gives
                        // "<Downloads>/hellokitty/pack.zip".
                        String fileName = object.getFileName();

                        ALog.d("CheckDownloadedFile",
                                "DownloadManager.STATUS_SUCCESSFUL: "
                                        + fileName);

                        String mPath = Environment
                                .getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_DOWNLOADS)
                                .getAbsolutePath() + "/hellokitty/" + fileName;
                        File f = new File(mPath);

                        ALog.d("checkDownload", "File : " + mPath + "||"
                                + file.getPath() + "\n File Exit:"
                                + f.exists());

                        // The record is deleted right after the task starts, so a later scan
                        // cannot start a second unzip of the same pack; the task carries
                        // everything it needs in object.
                        if (f.exists()) {
                            UnzipFileAsync unzipAsync = new UnzipFileAsync(
                                    mPath, f, object);
                            unzipAsync.execute();
                            file.delete();
                        } else {
                            file.delete();

                            if (mFromActivity == FROM_DOWNLOAD_CATEGORY) {
                                if (DownloadCategoryActivity.getInstance() != null) {
                                    DownloadCategoryActivity.getInstance()
                                            .setDownloadButton();
                                }
                            }

                            if (mFromActivity == FROM_WEB_STORE) {
                                if (WebStoreActivity.getInstance() != null) {
                                    WebStoreActivity.getInstance()
                                            .setDownloadButton();
                                }
                            }

                            // The template screen gets an internet error dialog; every other
                            // origin, including the store screens and origins with no screen
                            // branch, gets the generic download-failed dialog.
                            if (mFromActivity == FROM_TEMPLATESCREEN) {
                                if (TemplateScreenActivity.getInstance() != null) {
                                    TemplateScreenActivity.getInstance()
                                            .dismissDownloadingDialog();
                                    Dialog dialog = DialogUtil.showDialog(mContext, R.string.error, R.string.internet_error_message);
                                    if (dialog != null) {
                                        dialog.show();
                                    }
                                }
                            }else {
                                Dialog dialog = DialogUtil.showDialog(mContext, R.string.download, R.string.failed_to_download_file_without_download_again);
                                if (dialog != null) {
                                    // A failure to show the dialog is only logged, so the scan of
                                    // the remaining records continues.
                                    try {
                                        dialog.show();
                                    } catch (Exception e) {
                                        ALog.e("TAG","ERROR = " + e.getMessage());
                                    }
                                }
                            }
                        }

                        break;

                    case DownloadManager.STATUS_FAILED:
                        // Only the mobile network state is checked; CONNECTED or CONNECTING counts
                        // as available, and a device with no mobile network info counts as
                        // unavailable.
                        ConnectivityManager cmr = (ConnectivityManager) mContext
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo mobileInfo = cmr.getNetworkInfo(
                                ConnectivityManager.TYPE_MOBILE);
                        NetworkInfo.State mobile = mobileInfo != null ? mobileInfo.getState() : null;
                        boolean mobileAvailable = false;
                        if (mobile == NetworkInfo.State.CONNECTED
                                || mobile == NetworkInfo.State.CONNECTING) {
                            mobileAvailable = true;
                        }

                        // True on API level 19 and above; it gates the mobile-data retry rule
                        // below.
                        boolean checkGalaxy = (Build.VERSION.SDK_INT >= 19);

                        int reasonIndex = c
                                .getColumnIndex(DownloadManager.COLUMN_REASON);
                        ALog.d("CheckDownloadedFile",
                                "DownloadManager.STATUS_FAILED REASON:"
                                        + c.getInt(reasonIndex));
                        // A failure is retried when the reason is an unhandled HTTP code on any
                        // network, or for any reason when mobile data is up on API 19+; for
                        // example a failure on API 21 over mobile data is retried, while the same
                        // failure with mobile data down falls to the failure handling below.
                        if (c.getInt(reasonIndex) == DownloadManager.ERROR_UNHANDLED_HTTP_CODE
                                || (mobileAvailable == true && checkGalaxy == true)) {

                            // Each origin with a retry hook is asked to start the download again;
                            // the record is deleted whatever the origin.
                            if (mFromActivity == FROM_DOWNLOAD_CATEGORY) {
                                if (DownloadCategoryActivity.getInstance() != null) {
                                    DownloadCategoryActivity.getInstance()
                                            .redownloadWhenSpecialError();
                                }
                            }

                            if (mFromActivity == FROM_WEB_STORE) {
                                if (WebStoreActivity.getInstance() != null) {
                                    WebStoreActivity.getInstance()
                                            .redownloadWhenSpecialError();
                                }
                            }

                            if (mFromActivity == FROM_TEMPLATESCREEN) {
                                if (TemplateScreenActivity.getInstance() != null) {
                                    TemplateScreenActivity.getInstance()
                                            .downloadAgain();
                                }
                            }

                            file.delete();

                            break;
                        }

                        // Non-retryable failure: the store screens are reset regardless of the
                        // record's position in the listing.
                        if (mFromActivity == FROM_DOWNLOAD_CATEGORY) {
                            if (DownloadCategoryActivity.getInstance() != null) {
                                DownloadCategoryActivity.getInstance()
                                        .dismissSavedDataDialog();
                                DownloadCategoryActivity.getInstance()
                                        .setDownloadButton();
                            }
                        }

                        if (mFromActivity == FROM_WEB_STORE) {
                            if (WebStoreActivity.getInstance() != null) {
                                WebStoreActivity.getInstance()
                                        .dismissSavedDataDialog();
                                WebStoreActivity.getInstance()
                                        .setDownloadButton();
                            }
                        }

                        // Only the last record in the listing raises a dialog; earlier failed
                        // records are deleted silently, so with three failed records one dialog
                        // appears; "last" follows listFiles order, which is unspecified.
                        if (index < fileArray.length) {
                            file.delete();
                        } else {
                            if (mFromActivity == FROM_TEMPLATESCREEN) {
                                if (TemplateScreenActivity.getInstance() != null) {
                                    TemplateScreenActivity.getInstance().dismissDownloadingDialog();
                                }
                            }

                            // The dialog is built before the record is deleted and shown
                            // afterwards; a failure to show is logged and the scan ends normally.
                            Dialog dialog = DialogUtil.showDialog(mContext,
                                    R.string.download, R.string.failed_to_download_file_without_download_again);

                            file.delete();

                            if (dialog != null) {
                                try {
                                    dialog.show();
                                } catch (Exception e) {
                                    ALog.e("TAG","ERROR = " + e.getMessage());
                                }
                            }
                        }
                        break;
                }
            } else {
                file.delete();
            }
            // Closes the cursor on every path that reached the status check; the early continue
            // closes its own cursor.
            c.close();

        }
    }

    /**
     * Copies src to dst in 1 KB chunks until read returns -1 at end of stream, overwriting any
     * existing dst.
     */
    private void copy(File src, File dst) throws FileNotFoundException,
            IOException {
        ALog.e("copy", "src:" + src.exists());

        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Builds the string map under the same keys RestoreDownloadFile reads back; preview bytes are
     * not included and travel separately.
     */
    private Map<String, String> setMapInfo(CategoryFileObject object) {
        Map<String, String> info = new HashMap<String, String>();
        info.put("product_name", object.getProductName());
        info.put("owner", object.getOwner());
        info.put("image", object.getImage());
        info.put("sell_type", object.getSellType());
        info.put("sell_from", object.getSellFrom());
        info.put("sell_to", object.getSellTo());
        info.put("duration", object.getDuration());
        info.put("product_identifier", object.getProductIdentifier());
        info.put("product_type", object.getProductType());
        info.put("fileName", object.getFileName());
        return info;
    }

    /**
     * Does the database and unzip work off the UI thread and reports the boolean result to the
     * origin screen on the UI thread.
     */
    private class UnzipFileAsync extends AsyncTask<Void, Void, Boolean> {
        private File f;
        private String mPath;
        private CategoryFileObject cfo;

        /**
         * path and f name the same zip, since checkDownload builds f from mPath.
         */
        public UnzipFileAsync(String path, File f, CategoryFileObject object) {
            this.mPath = path;
            this.f = f;
            ALog.e("UnzipFileAsync", "file exist: " + f.exists() + ", path: " + f.getAbsolutePath());
            cfo = object;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean bResult;
            boolean isAdd = false;
            ALog.e("cfo.getProductIdentifier", cfo.getProductIdentifier());
            // Looks up an existing category by product identifier so a re-download updates that
            // row instead of adding a second one.
            TableItemCategory category = TableItemCategory.getItemCategoryByIdentifier(SessionData.getDb(), cfo.getProductIdentifier());

            if (category == null) {
                category = new TableItemCategory();
                isAdd = true;
            }

            category.setName(cfo.getProductName());
            category.setOwner(cfo.getOwner());
            category.setPreview(cfo.getPreviewByte());
            category.setSellFrom(cfo.getSellFrom());
            category.setSellTo(cfo.getSellTo());
            category.setSellType(cfo.getSellType());
            // duration must be an integer string; anything else throws NumberFormatException here,
            // before any database write.
            category.setDuration(Integer.parseInt(cfo.getDuration()));
            category.setProductType(cfo.getProductType());
            category.setProductIdentifier(cfo.getProductIdentifier());
            category.setDownloadedTime(cfo.getDownloadedTime());
            // Clears the deleted flag so a category removed earlier is restored on re-download.
            category.setIsDeleted(0);

            // For an existing row this is its id; for a new one it is replaced by the id the
            // insert returns.
            long catId = category.getId();


            if (!isAdd) {
                ALog.e("checkdl", "updateItemCategory");
                TableItemCategory.updateItemCategory(SessionData.getDb(), category);
            } else {
                ALog.e("checkdl", "insertItemCategory");
                catId = TableItemCategory.insertItemCategory(SessionData.getWriteableDb(), category);
            }


            try {
                ALog.e("unzipFile", "zipFile exist:" + f.exists() + ", path: " + f.getAbsolutePath());

                // The id is narrowed to int for the unzip; running out of memory is caught and
                // treated like a failed unzip.
                bResult = Decompress.unzipToDatabase(
                        SessionData.getWriteableDb(), (int) catId, f,
                        cfo.getProductType(), mPath);
            } catch (OutOfMemoryError e) {
                bResult = false;
            }

            ALog.e("TAG", "UnzipSuccessFlag = "+bResult);

            // On failure the category row is deleted by id, including a row that existed before
            // and was just updated.
            if (bResult == false) {
                // delete catId
                try {
                    TableItemCategory.deleteCategory(SessionData.getWriteableDb(), (int) catId);
                } catch (Exception e) {
                    ALog.e("TAG", "ERROR = "+e.getMessage());
                }
            }else {
                // A new category only got its id from the insert, so it is set before the font
                // list reads items by that id.
                if (cfo.getProductType().equals("font")) {
                    category.setId((int) catId);
                    addFontToList(category);
                }
            }


            return bResult;
        }

        @Override
        protected void onPostExecute(Boolean bResult) {
            super.onPostExecute(bResult);
            // The zip is removed once processed; if the delete fails it is scheduled for deletion
            // when the VM exits.
            if (f.exists())
            {
                Log.e("delete", "delete file: , path: " + f.getAbsolutePath());
                if(!f.delete()){
                    ALog.e("File not deleted","not delete");
                    f.deleteOnExit();
                }
            } else {
            	// Zip already gone after a failed unzip on the template screen with no earlier
            	// image error: the pack is downloaded again and the result notifications below are
            	// skipped.
            	if(!bResult && mFromActivity == FROM_TEMPLATESCREEN && TemplateScreenActivity.getInstance() != null && !TemplateScreenActivity.getInstance().getHasErrorImageTemp()) {
            		ALog.i("CheckDownloadFile", "download again template pack because file deleted.");
            		TemplateScreenActivity.getInstance().downloadAgain();
            		return;
            	}
            }
            
            
            try {
                ALog.e("CheckDownloadFile Unzip", "PreviewPhotoActivity: "
                        + PreviewPhotoActivity.getInstance()
                        + "\nTemplateScreenActivity: "
                        + TemplateScreenActivity.getInstance()
                        + "\nDownloadCategoryActivity: "
                        + DownloadCategoryActivity.getInstance()
                        + "\nHomeScreenActivity: "
                        + HomeScreenActivity.getInstance());

                // Routes the result to the origin screen; any exception in these callbacks or
                // dialogs is caught below and only logged.
                switch (mFromActivity) {
                    case FROM_HOMESCREEN:
                        if (HomeScreenActivity.getInstance() != null) {
                            if (bResult == true) {
                                HomeScreenActivity.getInstance()
                                        .downloadProducts();
                            } else {

                                HomeScreenActivity.getInstance()
                                        .dismissDownloadingDialog();
                            }
                        }
                        break;
                    case FROM_TEMPLATESCREEN:
                        if (TemplateScreenActivity.getInstance() != null) {
                            if (bResult == true) {
                                TemplateScreenActivity.getInstance()
                                        .downloadProducts();
                            } else {
                                TemplateScreenActivity.getInstance()
                                        .dismissDownloadingDialog();

                                // The template screen shows an internet error on failure, after
                                // closing its progress dialog.
                                DialogUtil.showDialog(mContext, R.string.error, R.string.internet_error_message).show();
                            }
                        }
                        break;

                    case FROM_DOWNLOAD_CATEGORY:
                        if (DownloadCategoryActivity.getInstance() != null) {
                            // On failure the category screen gets its button back and a
                            // failed-download dialog built on that screen's own instance.
                            if (bResult == false) {
                                DownloadCategoryActivity.getInstance()
                                        .dismissSavedDataDialog();
                                DownloadCategoryActivity.getInstance()
                                        .setDownloadButton();

                                DialogUtil.showDialog(DownloadCategoryActivity.getInstance(), R.string.download,
                                        R.string.failed_to_download_file_without_download_again).show();
                            } else {
                                // On success the category screen closes its dialog, disables
                                // download, and marks the category as downloaded.
                                DownloadCategoryActivity.getInstance()
                                        .dismissSavedDataDialogWhenSuccess();
                                DownloadCategoryActivity.getInstance()
                                        .disableDownloadButton();
                                DownloadCategoryActivity.getInstance().setDownloadedCategory(
                                        true);
                            }
                        }
                        break;

                    case FROM_WEB_STORE:
                        if (WebStoreActivity.getInstance() != null) {
                            if (bResult == false) {
                                WebStoreActivity.getInstance()
                                        .dismissSavedDataDialog();
                                WebStoreActivity.getInstance()
                                        .setDownloadButton();

                                DialogUtil.showDialog(WebStoreActivity.getInstance(), R.string.download,
                                        R.string.failed_to_download_file_without_download_again).show();
                            } else {
                                // The web store only closes its dialog on success; unlike the
                                // category screen it does not change its button.
                                WebStoreActivity.getInstance()
                                        .dismissSavedDataDialogWhenSuccess();
                            }
                        }
                        break;
                    case FROM_PREVIEW_PHOTO:
                        if (PreviewPhotoActivity.getInstance() != null) {
                            if (bResult == true) {
                                PreviewPhotoActivity.getInstance()
                                        .downloadProducts();
                            } else {
                                PreviewPhotoActivity.getInstance()
                                        .dismissDownloadingDialog();
                            }
                        }
                        break;

                    // The edit-photo screen closes its dialog whatever the result.
                    case FROM_NEW_EDIT_PHOTO:
                        if (NewEditPhotoActivity.getInstance() != null) {
                            NewEditPhotoActivity.getInstance()
                                    .dismissDownloadingDialog();
                        }
                        break;
                }

            } catch (Exception e) {
                ALog.e("TAG", "ERROR = "+e.getMessage());
            }
        }

    }

    /**
     * Asks the store service for a pack URL in the background, then on the UI thread enqueues the
     * download and writes the record file that checkDownload reads later.
     */
    private class RestoreDownloadFile extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private Map<String, String> info;
        private JSONObject jsObj;
        private byte[] preview;
        private File file;

        public RestoreDownloadFile(Map<String, String> info, byte[] preview, File file) {
            this.info = info;
            this.preview = preview;
            this.file = file;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created in every case, so the dismiss in onPostExecute always has an
            // object, but it is only shown when no template screen instance exists.
            dialog = new ProgressDialog(mContext);
            dialog.setMessage(mContext.getResources().getString(R.string.loading));
            dialog.setCancelable(false);
            if (TemplateScreenActivity.getInstance() == null) {
                dialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Without a product identifier no request is made and jsObj stays null, which leads
            // onPostExecute to its error branch.
            String product_identifier = info.get("product_identifier");
            if (product_identifier != null) {
                // The request carries the client type, the buy type, the product identifier and
                // the user query fragments from the two client classes.
                String BUY_PRODUCT_URL = "http://store.example/hellokitty/"
                        + "api/buy?"
                        + "client_type=" + "2"
                        + "&type=" + "buy"
                        + "&" + "product_identifier" + "=" + product_identifier
                        + SMPSClient.getSMPSUserReq()
                        + SGTKClient.getSGTKUserReq();

                ALog.d("RestoreDownloadFile inBackground",
                        "BUY_PRODUCT_URL: " + BUY_PRODUCT_URL);

                // The response may be null; onPostExecute checks for that before reading it.
                jsObj = HttpUtils.getJSONFromUrl(BUY_PRODUCT_URL);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.dismiss();
            String product_identifier = info.get("product_identifier");
            if ((product_identifier != null) && (jsObj != null)) {
                try {
                    String download_url = jsObj.getString(DownloadCategoryActivity.PACK_URL_TAG);
                    ALog.d("RestoreDownloadFile onPostExecute", "DOWNLOAD URL: " + download_url);
                    String start_tag = "=";
                    // The file name is everything after the first '='; for example "a?f=pack.zip"
                    // gives "pack.zip", and a URL with no '=' gives the whole URL because indexOf
                    // returns -1 and adding 1 gives 0.
                    String fileName = download_url.substring(download_url.indexOf(start_tag) + 1);
                    ALog.d("RestoreDownloadFile onPostExecute", "DOWNLOADED FILENAME: " + fileName);

                    // The map's fileName is updated before enqueuing so HttpUtils.downloadFile
                    // receives it.
                    info.put("fileName", fileName);

                    Uri uri = Uri.parse(download_url);

                    // -1 means no download was enqueued; the method returns without writing a
                    // record and without deleting this.file.
                    long mDownloadId = HttpUtils.downloadFile(mContext, uri, info);
                    if (mDownloadId == -1) {
                        return;
                    }

                    // The record mirrors the info map plus the file name and preview bytes;
                    // checkDownload later reads it back to build the category row.
                    CategoryFileObject object = new CategoryFileObject();
                    object.setProductName(info.get("product_name"));
                    object.setOwner(info.get("owner"));
                    object.setDuration(info.get("duration"));
                    object.setSellType(info.get("sell_type"));
                    object.setSellFrom(info.get("sell_from"));
                    object.setSellTo(info.get("sell_to"));
                    object.setImage(info.get("image"));
                    object.setProductIdentifier(info.get("product_identifier"));
                    object.setProductType(info.get("product_type"));
                    ALog.d("RestoreDownloadFile onPostExecute", "product_type"+info.get("product_type"));
                    object.setFileName(fileName);
                    object.setPreviewByte(preview);

                    ObjectOutputStream objOutput = null;
                    try {
                        File dir = mContext.getDir("papedata",
                                Context.MODE_PRIVATE);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        // Named by the download id in decimal so checkDownload can parse it back
                        // into the id it queries.
                        File file = new File(dir, mDownloadId + "");

                        objOutput = new ObjectOutputStream(new FileOutputStream(file));
                        objOutput.writeObject(object);

                        ALog.d("SaveDataToFile onPostExecute", "SAVE FILENAME: " + mDownloadId);

                    } catch (FileNotFoundException e) {
                        ALog.e("TAG", "ERROR = "+e.getMessage());
                    } catch (IOException e) {
                        ALog.e("TAG", "ERROR = "+e.getMessage());
                    } finally {
                        if (objOutput != null) {
                            try {
                                // Flushed and closed in finally so a partly written record is
                                // closed even when writeObject fails.
                                objOutput.flush();
                                objOutput.close();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                        }
                        // this.file is the file given to the constructor, not the local record
                        // file above; it is deleted once the record write has been attempted,
                        // whether or not it succeeded.
                        if (this.file.exists()) {
                            this.file.delete();
                        }
                    }
                } catch (JSONException e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
            } else {
                // No identifier or no response: only the template screen is told, by closing its
                // dialog and showing an internet error.
                if (mFromActivity == FROM_TEMPLATESCREEN) {
                    if (TemplateScreenActivity.getInstance() != null) {
                        TemplateScreenActivity.getInstance().dismissDownloadingDialog();
                        DialogUtil.showDialog(mContext, R.string.error, R.string.internet_error_message).show();
                    }
                }
            }

        }
    }

    /**
     * Builds one font entry from a downloaded font category and puts it at the front of the shared
     * font list; the item names read here are file paths whose base names give the font and style.
     */
    public void addFontToList(TableItemCategory downloadedCategory) {
        ALog.e("addFontToList", "category: "+downloadedCategory.getId());
        ArrayList<TableItemProduct> lstFontItem = TableItemProduct.getAllItemsOfCategoryWithoutBytes(SessionData.getReadableDb(), downloadedCategory.getId());
        List<String> lstFontPaths = new ArrayList<String>();

        for (int i = 0; i < lstFontItem.size(); i ++) {
        	String dirFont = lstFontItem.get(i).getName();
        	lstFontPaths.add(dirFont);
        	ALog.e("", i+ " - dirFont: "+dirFont);
        }

        String fontPreDir = null;
        AddTextDialogFragment.FontItem downloadedFontItem = null;
        // Only a path equal to the previous one is skipped, so repeats that are not adjacent are
        // processed again.
        for (String fontDir : lstFontPaths) {
            if (!fontDir.equals(fontPreDir)) {
                File root = Environment.getExternalStorageDirectory();
                File newDir = new File(root.toString()
                        + "/Hello Kitty Collage/hellokittyfont");
                String keySplit = newDir.toString() + "/";
                ALog.e("keySplit", "keySplit: " + keySplit);
                // The path is split on the font directory prefix and then on "_"; for example
                // ".../hellokittyfont/Kitty_Bold.ttf" gives font "Kitty" and style "Bold", while
                // "Kitty.ttf" gives font "Kitty" and style "-".
                String[] tempArr = fontDir.split(keySplit);
                if (tempArr.length > 1) {
                    tempArr = tempArr[1].split("_");
                } else {
                    tempArr = tempArr[0].split("_");
                }

                String font_name = "";
                String style_name = "";

                if (tempArr.length >= 2) {
                    font_name = tempArr[0];
                    style_name = tempArr[1]
                            .split(".ttf|.TTF|.otf|.OTF")[0];
                } else {
                    font_name = tempArr[0]
                            .split(".ttf|.TTF|.otf|.OTF")[0];
                    style_name = "-";
                }

                ALog.e("Check download", " ******* Font dir: " + fontDir + " - Font name : " + font_name + "- Font style: " + style_name);

                // The first path creates the font entry and later paths only add styles to it, so
                // every style lands under the first path's font name.
                if (downloadedFontItem == null) {
                    downloadedFontItem = getFontFromSdcard(
                            font_name, style_name, fontDir);
                } else {
                    downloadedFontItem
                            .addStyle(getStyleFromSdcard(style_name,
                                    fontDir));
                }
            }
            fontPreDir = fontDir;
        } // end for loop

        // Nothing is added when the category had no items, and the entry is only inserted, at
        // index 0, when the shared list exists.
        if (downloadedFontItem != null) {
            downloadedFontItem
                    .setProductIdentifier(downloadedCategory
                            .getProductIdentifier());
            if (HomeScreenActivity.sFonts != null) {
                HomeScreenActivity.sFonts.add(0, downloadedFontItem);
            }
        }

    }

    /**
     * Wraps a single style in a new font entry; later styles are added by addFontToList.
     */
    private AddTextDialogFragment.FontItem getFontFromSdcard(String font_name,
                                         String style_name, String path) {
        AddTextDialogFragment.FontItem fontItem = new AddTextDialogFragment.FontItem(font_name);
        AddTextDialogFragment.StyleItem styleItem = getStyleFromSdcard(style_name, path);
        fontItem.addStyle(styleItem);
        return fontItem;
    }

    /**
     * Builds a style from the font file at path, using the context held by this instance.
     */
    private AddTextDialogFragment.StyleItem getStyleFromSdcard(String style_name, String path) {
        return new AddTextDialogFragment.StyleItem(mContext, style_name, path);
    }
}
