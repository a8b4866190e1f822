package jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.CategoryFileObject;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.CheckDownloadedFile;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.CustomGalleryAlbumActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.view.PhotoView;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.http.HttpUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.newcropimage.CropImageActivity2;
import jp.co.veldavik.android.papelook.hellokittycollage.sgtk.SGTKClient;
import jp.co.veldavik.android.papelook.hellokittycollage.smps.SMPSClient;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities.DownloadCategoryActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.AddTextDialogFragment;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.BitmapUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DialogUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DownloadUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.EncodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

import org.json.JSONException;
import org.json.JSONObject;
import org.lorlatix.multitouch.controller.ImageItem;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity
{

    public static boolean                                          mIsTemplatePhotoPress;

    private boolean                                                isGetPhoto;

    private Drawable                                              mBackgroundDrawable;

    private int                                                    mMaskId;
    private String                                                 mMaskProductId;
    private float                                                  mMaskRotation;
    private PhotoView photoView;
    private ArrayList<AddTextDialogFragment.FontItem> mFonts;

    public ArrayList<AddTextDialogFragment.FontItem> getmFonts() {
        return mFonts;
    }

    private SaveDataToFile                                         mSaveDataToFile;
    private AsyncTask<Void, Integer, Void>                         mSubAsync;

    public class SaveDataToFile extends AsyncTask<Void, Integer, Void> {

        private boolean       mSuccess = true;
        private final JSONObject jsObj;

        public SaveDataToFile(JSONObject jsonObject) {
            jsObj = jsonObject;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String downloadUrl = "";
            try {
                downloadUrl = jsObj.getString(DownloadCategoryActivity.PACK_URL_TAG);
            } catch (JSONException e) {
                mSuccess = false;
                ALog.e("TAG", "ERROR = " + e.getMessage());
                DialogUtil.showDialog(NewEditPhotoActivity.this, R.string.error, R.string.internet_error_message).show();
                return null;
            }
            ALog.i("ProgressDownload onPostExecute", "DOWNLOAD URL: " + downloadUrl);
            // Keeps everything after the first "=", so ".../get?file=abc.zip" gives "abc.zip";
            // with no "=" the index is -1 and the whole URL is kept.
            String fileName = downloadUrl.substring(downloadUrl.indexOf("=") + 1);
            ALog.d("ProgressDownload onPostExecute", "DOWNLOADED FILENAME: " + fileName);
            mCateData.put("fileName", fileName);

            Uri url = Uri.parse(downloadUrl);
            // A result of -1 means the download was not queued; any other value is the id used
            // below for polling and as the metadata file name.
            mDownloadId = HttpUtils.downloadFile(NewEditPhotoActivity.this, url, mCateData);
            ALog.d("DownloadCategoryActivity.doInBackground", "downloadId=" + mDownloadId);
            if (mDownloadId != -1)
            {
                final CategoryFileObject categoryObj = new CategoryFileObject();
                categoryObj.setProductName(mCateData.get("product_name"));
                categoryObj.setOwner(mCateData.get("owner"));
                categoryObj.setDuration(mCateData.get("duration"));
                categoryObj.setSellType(mCateData.get("sell_type"));
                categoryObj.setSellFrom(mCateData.get("sell_from"));
                categoryObj.setSellTo(mCateData.get("sell_to"));
                categoryObj.setImage(mCateData.get("image"));
                categoryObj.setProductIdentifier(mCateData.get("product_identifier"));
                categoryObj.setProductType(mCateData.get("product_type"));
                categoryObj.setFileName(fileName);

                String imageUrl = mCateData.get("image");
                // A cached preview is encoded and saved right away; otherwise the save waits for
                // the image load, which may finish after this task has returned.
                if (DownloadUtil.existImageCacheWithURL(NewEditPhotoActivity.this, imageUrl)) {
                    ALog.i("URL Image", imageUrl + "  exist");
                    byte[] preview = EncodeImageUtil.encodeBitmap(DownloadUtil.getImageCacheFromURL(NewEditPhotoActivity.this, imageUrl));
                    categoryObj.setPreviewByte(preview);
                    categoryObj.setDownloadedTime(System.currentTimeMillis());
                    saveCateObjToFile(mDownloadId, categoryObj);
                } else {
                    ALog.i("DownloadUtil Image", " DownloadUtil LoadImageTask");
                    new DownloadUtil.LoadImageTask(imageUrl, new DownloadUtil.LoadImageTaskCallback() {

                        @Override
                        public void onLoadImageComplete(Drawable thumb) {
                            byte[] preview = EncodeImageUtil.encodeDrawable(thumb);
                            categoryObj.setPreviewByte(preview);
                            categoryObj.setDownloadedTime(System.currentTimeMillis());
                            saveCateObjToFile(mDownloadId, categoryObj);
                        }
                    }).execute();
                }
            } else {
                mSuccess = false;
            }

            // Checked before the polling task starts, so a cancelled download is not tracked.
            if (isCancelled()) {
                return null;
            }

            // Check downloaded file
            mSubAsync = new AsyncTask<Void, Integer, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    double curDownloaded = 0;
                    final DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                    // The loop ends on reaching 100%, on cancellation, when the network drops, or
                    // when the query returns no row for the id.
                    while (curDownloaded < 100 && !isCancelled()) {
                        Log.e("AsyncTask<Void, Void, Void>", "doInBackground____");
                        if (!HttpUtils.internetAvailable(NewEditPhotoActivity.this)) {
                            break;
                        }
                        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(mDownloadId));
                        if (cursor != null && cursor.moveToFirst()) {
                            int columnTotalSize = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                            int columnDownloadedSize = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                            long totalSize = cursor.getInt(columnTotalSize);
                            long downloaded = cursor.getInt(columnDownloadedSize);
                            // DownloadManager reports -1 while the total size is unknown.
                            if (totalSize != -1) {
                                // For example, 512000 of 2048000 bytes gives 25.0.
                                curDownloaded = (downloaded * 100.0 / totalSize);
                            } else if (downloaded > 0) {
                                // Size unknown while bytes arrive: wait, then stop tracking
                                try {
                                    // Returning here still runs onPostExecute, so the
                                    // downloaded-file check happens anyway.
                                    Thread.sleep(2000);
                                    return null;
                                } catch (InterruptedException e) {
                                    ALog.e("TAG", "ERROR = " + e.getMessage());
                                }
                            }

                            ALog.e("", "progress: " + curDownloaded + "||size:" + totalSize + "||downloaded:" + downloaded);

                            if (!cursor.isClosed() || cursor != null) {
                                cursor.close();
                            }

                            // Rounded for display, so 24.6 shows as 25.
                            publishProgress((int) Math.round(curDownloaded));

                            try {
                                // Polls about ten times a second.
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                ALog.e("TAG", "ERROR = " + e.getMessage());
                            }
                        } else {
                            break;
                        }
                    }

                    return null;
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    // Runs on the UI thread, and mDialog must already exist.
                    String msg = getResources().getString(R.string.msg_download_again) + "\nDownloading " + values[0] + "%";
                    mDialog.setMessage(msg);
                    super.onProgressUpdate(values);
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // This is the polling task's own cancel flag, not the outer task's.
                    if (isCancelled()) {
                        return;
                    }

                    try {
                        new CheckDownloadedFile(NewEditPhotoActivity.this, 25).checkDownload();
                    } catch (Exception e) {
                        ALog.e("TAG", "ERROR = " + e.getMessage());
                    }
                }
            };
            // Uses the thread pool so the long polling loop does not hold up other tasks, such as
            // the preview load, that are queued on the default serial executor.
            if (Build.VERSION.SDK_INT >= 11) {
                mSubAsync.executeOnExecutor(THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                mSubAsync.execute();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ALog.e("DownloadCategoryActivity.SaveDataToFile", "onPostExecute");
            // Only failure is handled here; on success the dialog stays up for the polling task to
            // update.
            if (!mSuccess) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                DialogUtil.showDialog(NewEditPhotoActivity.this, R.string.error, R.string.internet_error_message).show();
                return;
            }
        }

        /**
         * May be called from the preview load callback after doInBackground has returned.
         * isCancelled still reads the outer task's flag.
         */
        private void saveCateObjToFile(final long downLoadId, final CategoryFileObject categoryObj) {
            if (isCancelled()) {
                return;
            }
            ObjectOutputStream outStr = null;
            try {
                final File myDir = NewEditPhotoActivity.this.getDir("papedata", android.content.Context.MODE_PRIVATE);
                if (!myDir.exists()) {
                    myDir.mkdirs();
                }
                // One file per download id, so saving the same id again overwrites the earlier
                // file.
                final File preFile = new File(myDir, downLoadId + "");
                outStr = new ObjectOutputStream(new FileOutputStream(preFile));
                outStr.writeObject(categoryObj);
                ALog.e("SaveDataToFile onPostExecute", "SAVE FILENAME: " + downLoadId);
            } catch (final FileNotFoundException e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            } catch (final IOException e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            } finally {
                // If writeObject fails partway, the partly written file is left in place.
                if (outStr != null) {
                    try {
                        outStr.flush();
                        outStr.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // "Unzipping" progress comes only through doProgress; the download loop reports
            // through the polling task.
            String msg = getResources().getString(R.string.msg_download_again) + "\nUnzipping " + values[0] + "%";
            mDialog.setMessage(msg);
            super.onProgressUpdate(values);
        }

        /**
         * Gives outside code access to the protected publishProgress.
         */
        public void doProgress(int value) {
            publishProgress(value);
        }
    }

    public SaveDataToFile getSaveDataToFile() {
        return mSaveDataToFile;
    }

    private ProgressDialog                        mDialog;
    private HashMap<String, String>                mCateData;
    private long                                   mDownloadId;
    private String mPhotoDirPath;

    private class ProgressDownload extends AsyncTask<String, Void, Void>
    {
        private JSONObject jsObj;

        @Override
        protected Void doInBackground(String... params)
        {
            // params[0] is the product identifier. The user request strings are appended after it.
            String BUY_PRODUCT_URL = "https://shop.collageapp.example/hellokitty/api/buy?client_type=2&type=buy&product_identifier=" + params[0] + SMPSClient.getSMPSUserReq() + SGTKClient
                    .getSGTKUserReq();
            ALog.d("ProgressDownload inBackground", "BUY_PRODUCT_URL: " + BUY_PRODUCT_URL);
            jsObj = HttpUtils.getJSONFromUrl(BUY_PRODUCT_URL);
            ALog.d("ProgressDownload.doInbackground", "jsObj=" + jsObj);
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Also fails when the network has dropped since the fetch, even if JSON came back.
            if (jsObj == null || !HttpUtils.internetAvailable(NewEditPhotoActivity.this)) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                DialogUtil.showDialog(NewEditPhotoActivity.this, R.string.error, R.string.internet_error_message).show();
                return;
            }
            mSaveDataToFile = new SaveDataToFile(jsObj);
            mSaveDataToFile.execute();
        }
    }

    public boolean mIsShowPhotoDialogTemplate;
    public Boolean mDownloadOldStampDefault;
    private Boolean TEST;
    private static NewEditPhotoActivity mActivity;
    private String mBackgroundPath;

    private class LoadItemCategory extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Set on the UI thread before the background load reads categories of the same type.
            SessionData.PRODUCT_TYPE = "stamp";
        }

        @Override
        protected Void doInBackground(Void... params) {
            mItemCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(SessionData.getReadableDb(), "stamp");
            return null;
        }

    }

    /**
     * Resets "has_not_loaded_draft" to false. commit writes synchronously before returning.
     */
    public static void clearPrivatePreferences(Context context) {
        ALog.e("______________CLEAR_PRIVATE_DATA______________", "______________CLEAR_PRIVATE_DATA______________");
        SharedPreferences.Editor editor = context.getSharedPreferences("NewEditPhotoActivity", MODE_PRIVATE).edit();
        editor.putBoolean("has_not_loaded_draft", false);
        editor.commit();
    }

    /**
     * Returns the static field and may be null.
     */
    public static NewEditPhotoActivity getInstance(){
        return mActivity;
    }

    private Bitmap resizeBitMap(Bitmap image, float deviceRatio) {
        float width = image.getWidth();
        float height = image.getHeight();
        // The source is recycled, so callers must use only the returned bitmap. Example: width
        // 400, ratio 1.5, scale 2 gives 300.
        float newWidth = (width * deviceRatio) / SessionData.getScaleDrawableToBitmap();
        float newHeight = (height * deviceRatio) / SessionData.getScaleDrawableToBitmap();

        Bitmap resize = Bitmap.createScaledBitmap(image, (int) newWidth, (int) newHeight, true);
        image.recycle();
        return resize;
    }

    private Bitmap resizeBitMapTemplate(Bitmap image, int splitWidth, int splitHeight) {
        float width = image.getWidth();
        float height = image.getHeight();
        float newWidth = 0;
        float newHeight = 0;
        float deviceWidth = splitWidth;
        float deviceHeight = splitHeight;
        float deviceRatio = deviceWidth / width;
        float deviceRatioHeight = deviceHeight / height;
        // Use the smaller of the two ratios
        if (!(deviceRatio < deviceRatioHeight)) {
            deviceRatio = deviceRatioHeight;
        }
        // && binds tighter than ||, so aspect ratio is kept either when there is no mask id and no
        // mask product id, or when sUseOtherMask is set. Otherwise the image is stretched to fill
        // the split area. Example: 1000x500 into 400x400 gives ratios 0.4 and 0.8, so 0.4 is used,
        // giving 400x200 before scaling.
        if (mMaskId == 0 && (mMaskProductId == null || mMaskProductId.isEmpty())
                || CropImageActivity2.sUseOtherMask) {
            newWidth = (width * deviceRatio) / SessionData.getScaleDrawableToBitmap();
            newHeight = (height * deviceRatio) / SessionData.getScaleDrawableToBitmap();
        } else {
            newWidth = deviceWidth / SessionData.getScaleDrawableToBitmap();
            newHeight = deviceHeight / SessionData.getScaleDrawableToBitmap();
        }
        Bitmap resize = Bitmap.createScaledBitmap(image, (int) newWidth, (int) newHeight, true);
        image.recycle();
        return resize;
    }

    public Bitmap getBitmapScreen() {
        // The bitmap matches the view's current size and is drawn over the given background.
        return photoView.getBitmap(photoView.getWidth(), photoView.getHeight(), mBackgroundDrawable);
    }

    public void displayBar() {
        photoView.displayBar();
    }

    public void showPhotoDialogTemplate() {
        // Buttons are hidden even when the dialog is already showing.
        hideButton();
        // Stops a second dialog from stacking. The flag is cleared on cancel or when an item is
        // picked.
        if (mIsShowPhotoDialogTemplate) {
            return;
        }
        mIsShowPhotoDialogTemplate = true;
        // There must be a selected image here; a null result would throw on the next line.
        ImageItem ci = (ImageItem) photoView.getCurrentSelectedImg();
        mMaskId = ci.getMaskId();
        mMaskProductId = ci.getMaskProductId();
        mMaskRotation = ci.getMaskRotation();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_add_picture);
        builder.setItems(R.array.arrPhotoDialogTemplate, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                ALog.i("PHOTO DIALOG", "ID: " + which);
                doPhotoDialogActionTemplate(which);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                mIsShowPhotoDialogTemplate = false;
            }
        });
        builder.create().show();
    }

    private void doPhotoDialogActionTemplate(int which) {
        mIsShowPhotoDialogTemplate = false;
        mIsTemplatePhotoPress = true;
        switch (which) {
        //Take Photo
        case 0:
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                File image = BitmapUtil.createImageFile(BitmapUtil.createDirectory("temp"));
                // Remembers where the camera writes. If file creation failed this is null and the
                // intent has no EXTRA_OUTPUT.
                mPhotoDirPath = image.getAbsolutePath();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
            } catch (IOException e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
                mPhotoDirPath = null;
            }
            isGetPhoto = true;
            SharedPreferences.Editor editor = getSharedPreferences("NewEditPhotoActivity", MODE_PRIVATE).edit();
            // Stores the image count before leaving for the camera, so it can be read back even if
            // the activity is recreated.
            editor.putInt("size_images_list", photoView.getSizeImagesList());
            editor.commit();
            // Each source uses its own request code, so results can be told apart.
            startActivityForResult(intent, 9998);
            break;
        //Album
        case 1:
            Intent fbintent = new Intent(this, CustomGalleryAlbumActivity.class);
            isGetPhoto = true;
            startActivityForResult(fbintent, 9996);
            break;

        //Gallery Phone
        case 2:
            Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
            isGetPhoto = true;
            gallery.setType("image/*");
            startActivityForResult(gallery, 9997);
            break;

        //back
        case 4:
            mIsTemplatePhotoPress = false;
            // -1 clears the selection.
            photoView.setPositionImageSelected(-1);
            break;
        }
    }

    private void openCropDialog(Bitmap bitmap) {
        if (bitmap == null) {
            Toast.makeText(this, "Can't get this photo!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The bitmap is handed over statically rather than through the intent; only the mask
        // values go in extras.
        CropImageActivity2.setSourceBitmap(bitmap);
        Intent intent = new Intent(NewEditPhotoActivity.this, CropImageActivity2.class);
        intent.putExtra("mask_id", mMaskId);
        intent.putExtra("mask_product_id", mMaskProductId);
        intent.putExtra("mask_rotation", mMaskRotation);
        ALog.e("NewEdit", "photo mask rotation = " + mMaskRotation);
        startActivityForResult(intent, 9993);
    }


    public Boolean isTemplate() {
        ImageItem current = (ImageItem) photoView.getCurrentSelectedImg();
        // With no selected image the answer is false.
        if (current == null) {
            return false;
        }
        return current.isTemplate();
    }

    public boolean isHighFacebookVersion() {
        try {
            // Reads this app's own package version, not another app's.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pinfo.versionName;
            ALog.i("hasFacebookApp", "hasFacebookApp version: " + version);
            // "3.2.1" gives 3 and returns true, while "2.9" returns false. A first part that is
            // not a number throws NumberFormatException, which is not caught here.
            int major = Integer.parseInt(version.split("\\.")[0]);
            if (major >= 3) {
                return true;
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }

        return false;
    }

    public void dismissDownloadingDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        // TEST and mDownloadOldStampDefault are Boolean objects, so a null value throws when
        // unboxed.
        if (!TEST) {
            if (mDownloadOldStampDefault) {
                SharedPreferences pref = getSharedPreferences(SessionData.HK_PREFS, 0);
                SharedPreferences.Editor editor = pref.edit();
                // Clearing the flag stops the default stamp download from running again. The stamp
                // categories are then reloaded.
                editor.putBoolean("PRE_OLD_STAMP_DEFAULT", false);
                editor.commit();
                new LoadItemCategory().execute();
            }
        }
    }

    public String getBackgroundPath()
    {
        return mBackgroundPath;
    }

}
