package jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.view.PhotoView;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableAlbum;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableDraftFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItem;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TablePhoto;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableTemplateFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableText;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.BitmapUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.CameraRollUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DecodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;
import org.lorlatix.multitouch.controller.ImageItem;
import org.lorlatix.multitouch.controller.MultiTouchEntity;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {

    private SQLiteDatabase db;

    int mTemplateId;
    private Drawable mBackgroundDrawable;
    public byte[] mPreviewByteSave;
    private String mBackgroundName;
    private int mBackgroundCategoryID;


    private PhotoView photoView;

    private boolean useDraft;

    /**
     * Snapshot of the stored draft and its children as opened. DeleteFromDatabase uses it to
     * restore them.
     */
    private TableDraftFile mDraftNotChange;
    /**
     * Zero means no stored draft is being edited.
     */
    private int mDraftUsedId;

    private TableFile mFileDraftBackup;
    private ArrayList<TableItem> itemListBackup;
    private ArrayList<TablePhoto> photoListBackup;
    private ArrayList<TableText> textListBackup;

    private TableDraftFile currentDraft;

    /**
     * Product identifiers in use, aligned by index with mListProducrUsedCount.
     */
    private ArrayList<String> mListProductUsed;

    private ArrayList<Integer> mListProducrUsedCount;
    private ArrayList<Bitmap> mBitmapDialog;

    private int mMaxZOrder;

    private boolean mIsLoadingPhoto;

    /**
     * Pending delayed album save. It is replaced, after cancelling the previous one, on each
     * template load.
     */
    private SaveDraftToAlbum mSaveDraftAlbumAsync;

    /**
     * Loads preview bitmaps either from product ids in the database or from asset files under
     * item/. Both arrays are index-aligned with imageViews.
     */
    private class LoadItemImages extends AsyncTask<Void, Object, Void> {

        ImageView[] imageViews;
        String[] filenames;
        int[] productIds;

        private LoadItemImages(ImageView[] imageViews, String[] filenames) {
            this.imageViews = imageViews;
            this.filenames = filenames;
            this.productIds = null;
        }

        private LoadItemImages(ImageView[] imageViews, int[] productIds) {
            this.imageViews = imageViews;
            this.filenames = null;
            this.productIds = productIds;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if (productIds != null) {
                for (int i = 0; i < productIds.length; i++) {
                    // Cancellation is checked before each image, so a cancelled task stops between
                    // images, not in the middle of one.
                    if (isCancelled()) return null;
                    try {
                        Boolean isLoaded = false;

                        byte[] itemByte = TableItemProduct.getBytesOfItemById(SessionData.getDb(), productIds[i]);
                        Bitmap b = BitmapUtil.resizePreviewByte(itemByte);

                        // reuse an already loaded bitmap with the same content
                        int k = 0;
                        for (k = 0; k < mBitmapDialog.size(); k++) {
                            if (mBitmapDialog.get(k) != null) {
                                if (mBitmapDialog.get(k).sameAs(b)) {
                                    isLoaded = true;
                                    break;
                                }
                            }

                        }
                        if (!isLoaded) {
                            mBitmapDialog.add(b);
                            publishProgress(imageViews[i], b);
                        } else {
                            // On a match the freshly decoded copy is recycled and the cached
                            // bitmap is shown instead, so the cache keeps one bitmap per distinct
                            // content.
                            b.recycle();
                            publishProgress(imageViews[i], mBitmapDialog.get(k));
                        }
                    } catch (Exception ex) {
                        ALog.e("TAG", "ERROR = " + ex.getMessage());
                    }
                }
            } else if (filenames != null) {
                AssetManager assets = getAssets();
                for (int i = 0; i < filenames.length; i++) {
                    if (isCancelled()) return null;
                    try {
                        InputStream istr = assets.open("item/" + filenames[i]);
                        byte[] buffer = new byte[istr.available()];
                        istr.read(buffer);
                        istr.close();

                        Bitmap b = BitmapUtil.resizePreviewByte(buffer);
                        mBitmapDialog.add(b);
                        publishProgress(imageViews[i], b);
                    } catch (IOException ex) {
                        ALog.e("TAG", "ERROR = " + ex.getMessage());
                    } catch (Exception ex) {
                        ALog.e("TAG", "ERROR = " + ex.getMessage());
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            // Updates are expected as an (ImageView, Bitmap) pair. Anything else is ignored.
            if (values.length != 2) {
                return;
            }
            try {
                ((ImageView) values[0]).setImageBitmap((Bitmap) values[1]);
            } catch (Exception ex) {
                ALog.e("TAG", "ERROR = " + ex.getMessage());
            }
        }
    }


    private class SaveFileToDatabase extends AsyncTask<Void, Integer, Void> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(NewEditPhotoActivity.this);
            dialog.setTitle(getResources().getString(R.string.saving));
            dialog.setMessage("0%");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The screen bitmap goes to the camera roll first. Only then are the draft deleted and
            // the file saved.
            CameraRollUtil.saveBitmapToCameraRoll(NewEditPhotoActivity.this, getBitmapScreen());

            deleteDraft();
            saveToFile(this);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // dismiss can throw if the activity's window is already gone, so a failure is only
                // logged before finishing.
                dialog.dismiss();
            } catch (Exception ex) {
                ALog.e("TAG", "ERROR = " + ex.getMessage());
            }
            // The edit flag is cleared and editedPhoto recorded before the activity finishes.
            SessionData.IS_EDIT_PHOTO = false;
            SharedPreferences.Editor editor = NewEditPhotoActivity.this.getSharedPreferences(SessionData.HK_PREFS, Context.MODE_PRIVATE).edit();
            editor.putBoolean("editedPhoto", true);
            editor.commit();

            finish();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            dialog.setMessage(values[0] + "%");
            ALog.e("onProgressUpdate", "onProgressUpdate===== " + values[0]);
        }

        /**
         * publishProgress is protected final in AsyncTask, so this public wrapper lets saveToFile
         * report percentages.
         */
        public void doProgress(int progress) {
            publishProgress(progress);
        }
    }

    @SuppressLint("NewApi")
    private class LoadTemplateFromDatabase extends AsyncTask<Integer, Void, Void> {

        ProgressDialog dialog;
        ArrayList<TableItem> itemList;
        ArrayList<TablePhoto> photoList;
        ArrayList<TableText> textList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(NewEditPhotoActivity.this);
            dialog.setMessage(getString(R.string.loading));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Integer... params) {
            int templateId = Integer.valueOf(params[0]);

            db = SessionData.getWriteableDb();

            TableTemplateFile currentTemplate = TableTemplateFile.getTemplateByID(db,
                    templateId);
            Log.e("currentTemplate", templateId + " - currentTemplate: " + currentTemplate);
            // With no template for this id nothing is loaded. onPostExecute still runs and creates
            // a draft from whatever the background fields already hold.
            if (currentTemplate == null) return null;
            TableTemplateFile.updateLastUseTime(db,
                    templateId);

            mBackgroundCategoryID = currentTemplate.getBackgroundCategoryId();
            mBackgroundName = currentTemplate.getBackgroundFileName();
            mPreviewByteSave = currentTemplate.getBackgroundBytes();
            // The background is decoded to photoView's current size, so the view must already be
            // measured when this runs.
            mBackgroundDrawable = DecodeImageUtil.decodeBlobToDrawable(mPreviewByteSave, photoView.getWidth(),
                    photoView.getHeight(), NewEditPhotoActivity.this.getResources());


            Log.e("CURRENT TEMPLATE ID", "ID: " + mTemplateId);

            itemList = TableItem.getAllItemsOfTemplate(db,
                    mTemplateId);
            photoList = TablePhoto.getAllPhotosOfTemplate(db,
                    mTemplateId);
            textList = TableText.getAllTextOfTemplate(db,
                    mTemplateId);
            // Both lists are cleared together so their indexes stay aligned.
            mListProducrUsedCount.clear();
            mListProductUsed.clear();
            for (TableItem item : itemList) {
                // mMaxZOrder is never reset here, so it only grows. It ends as the highest z-order
                // among its earlier value and all loaded items, photos and texts.
                if (item.getZOrder() > mMaxZOrder) {
                    mMaxZOrder = item.getZOrder();
                }

                // While editing a photo, item usage is not counted, but the z-order maximum above
                // is still tracked.
                if (SessionData.IS_EDIT_PHOTO) continue;

                // count how often each downloaded product is used
                String filename = item.getItemFilename();
                if (filename == null) continue;
                if (filename.contains("__ITEMDOWNLOADEDPREFIX")) {
                    // The text left after removing the marker must be a decimal id. Anything else
                    // makes parseInt throw NumberFormatException, which nothing here catches.
                    int itemId = Integer.parseInt(filename.replace("__ITEMDOWNLOADEDPREFIX", ""));
                    TableItemProduct itemData = TableItemProduct.getItemById(SessionData.getReadableDb(), itemId);
                    if (itemData == null) continue;
                    TableItemCategory category = TableItemCategory.getCategoryeById(SessionData.getReadableDb(), itemData.getCategoryId());
                    if (category == null) continue;
                    category.getIsDeleted();
                    String productIdentifer = category.getProductIdentifier();
                    ALog.e("PRODUCT IDENTIFIER", productIdentifer + "___");
                    // mListProductUsed and mListProducrUsedCount are index-aligned. For
                    // identifiers A, B, A the lists end as [A, B] and [2, 1].
                    if (!mListProductUsed.contains(productIdentifer)) {
                        mListProductUsed.add(productIdentifer);
                        mListProducrUsedCount.add(1);
                    } else {
                        int i = mListProductUsed.indexOf(productIdentifer);
                        int count = mListProducrUsedCount.get(i);
                        mListProducrUsedCount.set(i, count + 1);
                    }
                }


            }
            for (TablePhoto photo : photoList) {
                if (photo.getZOrder() > mMaxZOrder) {
                    mMaxZOrder = photo.getZOrder();
                }

            }
            for (TableText text : textList) {
                if (text.getZOrder() > mMaxZOrder) {
                    mMaxZOrder = text.getZOrder();
                }
            }
            ALog.d("LOAD LIST SIZE from draft database", "ITEM: " + itemList.size() + " PHOTO: " + photoList.size() + "TEXT: " + textList.size()
                    + ", max order = " + mMaxZOrder);
            photoView.loadTemplateFromDb(itemList, photoList, textList);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ALog.e("TAG", "ERROR = " + ex.getMessage());
            }

            if (mBackgroundDrawable != null) {
                // setBackground exists only from API 16. Older versions use setBackgroundDrawable,
                // which the class-level NewApi suppression allows.
                if (android.os.Build.VERSION.SDK_INT >= 16) {
                    photoView.setBackground(mBackgroundDrawable);
                } else {
                    photoView.setBackgroundDrawable(mBackgroundDrawable);
                }
            }


            photoView.invalidate();

            currentDraft = new TableDraftFile();
            // The new draft takes the next free draft id. Its created and last-update times are
            // the same instant, stored as Date.toString() text.
            currentDraft.setId(TableDraftFile.getNextDraftFileId(db));
            Calendar c = Calendar.getInstance();
            currentDraft.setCreatedTime(c.getTime().toString());
            currentDraft.setLastUpdateTime(c.getTime().toString());
            currentDraft.setBackgroundBytes(mPreviewByteSave);
            currentDraft.setBackgroundCategoryId(mBackgroundCategoryID);
            currentDraft.setBackgroundFileName(mBackgroundName);

            // The draft row is inserted before the image items, and all of it runs on a plain
            // thread off the UI thread.
            Runnable drafRunnable = new Runnable() {
                @Override
                public void run() {
                    TableDraftFile.insertFile(db, currentDraft);

                    ArrayList<MultiTouchEntity> entities = photoView.getmImages();
                    if (entities != null && !entities.isEmpty()) {
                        for (MultiTouchEntity e : entities) {
                            insertImageItem((ImageItem) e);
                        }
                    }

                    // The album autosave is skipped while a photo is loading. Any pending autosave
                    // is cancelled first, so at most one waits at a time.
                    if (!mIsLoadingPhoto) {
                        TableAlbum albumDraft = TableAlbum.getDraftAlbum(db);
                        cancelSaveDraftAsync();
                        mSaveDraftAlbumAsync = new SaveDraftToAlbum();
                        mSaveDraftAlbumAsync.execute(albumDraft);

                        ALog.e("save draft to album", "load template");
                    }

                }
            };

            Thread drafThread = new Thread(drafRunnable);
            drafThread.start();
        }
    }

    private class DeleteFromDatabase extends AsyncTask<Void, Void, Void> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(NewEditPhotoActivity.this);
            dialog.setMessage(getResources().getString(R.string.deleting));
            dialog.setCancelable(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // editing a stored draft: restore its backed-up contents and file
            if (mDraftUsedId != 0) {
                // Order matters here: the draft is restored from its snapshot, then the file
                // linked to it is deleted, then the backed-up file row is inserted again.
                backupDraftFile();
                int fileId = TableFile.getFileIdByDraftId(SessionData.getWriteableDb(), mDraftUsedId);
                ALog.e("file draft id", "delete : " + fileId + " : mDraftUsedId" + mDraftUsedId);
                // A file id of 0 or less means no file is linked to the draft, so nothing is
                // deleted.
                if (fileId > 0) {
                    TableFile.deleteFile(SessionData.getWriteableDb(), fileId);
                }

                TableFile.insertFile(db, mFileDraftBackup);
            } else {
                TableDraftFile currentDraft = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
                if (currentDraft != null) {
                    int fileId = TableFile.getFileIdByDraftId(SessionData.getWriteableDb(), currentDraft.getId());
                    ALog.e("file draft id", "delete : " + fileId + " : draftid" + currentDraft.getId());
                    if (fileId > 0) {
                        TableFile.deleteFile(SessionData.getWriteableDb(), fileId);
                    }
                }
            }
            // The working draft is deleted in both branches.
            deleteDraft();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ALog.e("TAG", "ERROR = " + ex.getMessage());
            }

            boolean userSelectedDraftFile = useDraft;

            finish();

        }

        public void backupDraftFile() {
            ALog.e("DeleteFromDatabase", "backupDraftFile");

            // The draft row is overwritten with its unchanged copy. Its items, photos and texts
            // are cleared, then re-inserted with their original ids.
            TableDraftFile.backupDraftFile(db, mDraftNotChange);
            TableItem.deleteAllItemsOfFile(db, mDraftNotChange.getId());
            TablePhoto.deleteAllPhotosOfFile(db, mDraftNotChange.getId());
            TableText.deleteAllTextsOfFile(db, mDraftNotChange.getId());
            for (TableItem i : itemListBackup) {
                TableItem.insertItemWithId(db, i);
            }
            for (TablePhoto p : photoListBackup) {
                TablePhoto.insertPhotoWithId(db, p);
            }
            for (TableText t : textListBackup) {
                TableText.insertTextWithId(db, t);
            }
        }
    }

    protected class SaveDraftToDatabase extends AsyncTask<Void, Void, Void> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(NewEditPhotoActivity.this);
            dialog.setMessage(getResources().getString(R.string.saving));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            db = SessionData.getReadableDb();

            TableAlbum albumDraft = TableAlbum.getDraftAlbum(db);

            // The pending autosave is cancelled and dropped so it cannot run after this
            // synchronous album save.
            cancelSaveDraftAsync();
            mSaveDraftAlbumAsync = null;
            saveToAlbum(albumDraft, null);
            ALog.e("save draft to album", "save draft click");

            // The old draft is deleted before the current state is saved as a draft.
            deleteDraft();
            saveToDraft();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ALog.e("TAG", "ERROR = " + ex.getMessage());
            }

            // editedPhoto is set only when a stored draft was in use.
            if (useDraft) {
                SharedPreferences.Editor editor = NewEditPhotoActivity.this.getSharedPreferences(SessionData.HK_PREFS, Context.MODE_PRIVATE).edit();
                editor.putBoolean("editedPhoto", true);
                editor.commit();
            }

            finish();
        }
    }

    private class SaveDraftToAlbum extends AsyncTask<TableAlbum, Void, Void> {

        @Override
        protected Void doInBackground(TableAlbum... params) {

            // wait briefly before saving, unless the activity finishes or the task is cancelled
            try {
                if (mIsActivityFinish) {
                    return null;
                }
                ALog.e("sleep save", "begin sleep");
                // Each new autosave cancels the pending one first, so this two-second wait means a
                // burst of loads ends in a single album save for the last one.
                Thread.sleep(2000L);

                // The finish and cancel checks come after the wait. A cancel that interrupts the
                // sleep lands in the catch, so nothing is saved.
                if (mIsActivityFinish || isCancelled()) {
                    return null;
                }
                ALog.e("sleep save", "finish sleep:" + isCancelled());

                saveToAlbum(params[0], null);
                ALog.i("AsyncTask", "not cancel");

            } catch (InterruptedException e) {
                ALog.e("sleep save", "exception sleep");
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }

            return null;
        }
    }
}
