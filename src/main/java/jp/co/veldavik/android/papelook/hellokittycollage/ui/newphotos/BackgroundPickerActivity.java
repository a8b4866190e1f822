/*
 * Shows a picker for collage backgrounds: a horizontal strip of category thumbnails above a grid
 * of that category's products, plus entry points to the phone gallery and the featured store.
 * LoadBackgroundCategory reads the category list, and initBackgroundCategory then builds the strip
 * and starts a LoadBackgroundProduct for the first strip entry. Each later tap on a category
 * replaces the running product task through loadBackgroundCategoryAsync, so only the newest task
 * stays live. The tasks share mFileName and mImageAdapter with the UI thread, and the ViewSwitcher
 * flips between a progress view and the grid while a task runs. A gallery pick ends the activity
 * with the chosen file path, while returning from the store rebuilds the strip from the database.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ImageAdapter;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.http.HttpUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.HomeScreenActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities.FeaturedActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.BitmapUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DialogUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

public class BackgroundPickerActivity extends BaseActivity {
    private ImageAdapter mImageAdapter;
    /**
     * Names handed to ImageAdapter, written by whichever task ran last; for products it holds one
     * entry per item in backgroundProductList, in the same order.
     */
    private String[] mFileName;
    private GridView mGrvBackgroundPicker;
    /**
     * Null until LoadBackgroundCategory finishes its background step.
     */
    private ArrayList<TableItemCategory> mBackgroundCategoryList = null;

    private LinearLayout mLlHsvBackgroundPicker;
    /**
     * Position of the selected entry among mLlHsvBackgroundPicker's children, not an index into
     * mBackgroundCategoryList; 0 matches the first child, which initBackgroundCategory highlights.
     */
    private int mCurrentBackgroundCategoryIndex = 0;

    private ViewSwitcher mVsherBackgroundPicker;
    private static int GET_BACKGROUND_GALLERY_REQUEST_CODE = 1000;
    private static int VIEW_FEATURE_REQUEST_CODE = 1001;
    /**
     * Child positions inside mVsherBackgroundPicker: 0 is the progress view and 1 is the grid.
     */
    private final int PROGRESS_VIEW = 0;
    private final int LISTVIEW_VIEW = 1;
    /**
     * The product-loading task currently running, kept so the next category tap can cancel it.
     */
    private AsyncTask<Void, Void, Void> mLoadBackgroundCategoryAsync;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_picker);
        ImageView imgvBuyBackgroundPicker = (ImageView) findViewById(R.id.imgvBuyBackgroundPicker);
        HomeScreenActivity.sIsNewBackground.booleanValue();
        mGrvBackgroundPicker = (GridView) findViewById(R.id.grvBackgroundPicker);
        mLlHsvBackgroundPicker = (LinearLayout) findViewById(R.id.llHsvBackgroundPicker);
        mVsherBackgroundPicker = (ViewSwitcher) findViewById(R.id.vsherBackgroundPicker);

        new LoadBackgroundCategory().execute();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs a garbage collection after the activity finishes, which may release the preview
        // bitmaps that the strip holds.
        System.gc();
    }

    /**
     * Builds one ImageView per category from its stored image bytes, which are read and resized
     * here on the UI thread. Each view is inserted at child 0, so the last category in the list
     * ends up leftmost. With three categories, list position 0 lands at child 2 and position 2 at
     * child 0. Any child that is already in the layout is pushed behind them.
     */
    private void initBackgroundCategory() {
        int padding;
        Bitmap bmImgFrame;
        LinearLayout.LayoutParams params;
        int ImageWidth = getResources().getDimensionPixelSize(R.dimen.item_picker_width);
        params = new LinearLayout.LayoutParams(ImageWidth, ImageWidth);
        padding = getResources().getDimensionPixelSize(R.dimen.small_padding);

        if (mBackgroundCategoryList != null && mBackgroundCategoryList.size() > 0) {

            for (int i = 0; i < mBackgroundCategoryList.size(); i++) {
                TableItemCategory item = mBackgroundCategoryList.get(i);
                bmImgFrame = BitmapUtil.resizePreviewByte(TableItemCategory.getBytesOfCategoryById(SessionData.getDb(), item.getId()));
                ImageView v = new ImageView(BackgroundPickerActivity.this);
                v.setLayoutParams(params);
                v.setScaleType(ImageView.ScaleType.FIT_CENTER);
                v.setPadding(0, padding, 0, padding);
                v.setImageBitmap(bmImgFrame);
                final int pos = i;
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // views are added at index 0, so the layout order is the reverse of the list
                        int onClickedIndex = mBackgroundCategoryList.size() - pos - 1;

                        // Tapping the category that is already selected does not restart the
                        // product load.
                        if (mCurrentBackgroundCategoryIndex == onClickedIndex)
                            return;

                        ALog.e("BackgroundPickerActivity", "showDefaultBackground__onClickedIndex: " + onClickedIndex);
                        mCurrentBackgroundCategoryIndex = onClickedIndex;

                        // Clears the highlight on every child, the trailing default-background
                        // entry included, before marking the tapped one.
                        for (int i = 0; i < mLlHsvBackgroundPicker.getChildCount(); i++) {
                            mLlHsvBackgroundPicker.getChildAt(i).setBackgroundColor(Color.parseColor("#555555"));
                        }

                        view.setBackgroundColor(Color.parseColor("#4C4C4C"));
                        // Reuses the captured item, so the load always uses the category this view
                        // was built from.
                        loadBackgroundCategoryAsync(new LoadBackgroundProduct(item.getId()));
                    }
                });
                mLlHsvBackgroundPicker.addView(v, 0);
            }

            // Loads products for the last list entry, which the reversed insertion placed at child
            // 0. This keeps the grid in step with the highlight applied below.
            int cateIndex = mBackgroundCategoryList.size() - 1;
            TableItemCategory item = mBackgroundCategoryList.get(cateIndex);
            loadBackgroundCategoryAsync(new LoadBackgroundProduct(item.getId()));
        }

        // Runs even when there are no categories. In that case it only highlights whatever child
        // the layout already holds at position 0.
        for (int i = 0; i < mLlHsvBackgroundPicker.getChildCount(); i++) {

            if (i == 0) {
                mLlHsvBackgroundPicker.getChildAt(i).setBackgroundColor(Color.parseColor("#4C4C4C"));
            } else {
                mLlHsvBackgroundPicker.getChildAt(i).setBackgroundColor(Color.parseColor("#555555"));
            }
        }
    }

    /**
     * An AsyncTask can run only once, so every caller passes a fresh instance. Cancelling the
     * previous task with interruption lets the new category's results take over the grid, but a
     * task that has already finished is cancelled as well, which is harmless.
     */
    private void loadBackgroundCategoryAsync(AsyncTask<Void, Void, Void> asyncTask) {
        if (mLoadBackgroundCategoryAsync != null && !mLoadBackgroundCategoryAsync.isCancelled()) {
            mLoadBackgroundCategoryAsync.cancel(true);
        }

        mLoadBackgroundCategoryAsync = asyncTask;
        mLoadBackgroundCategoryAsync.execute();
    }

    /**
     * Checks the network first, then looks for a device account of type "com.google". Only with
     * such an account does it open FeaturedActivity. Without one, it offers to open the store
     * listing instead.
     */
    public void viewFeature(View v) {
        if (HttpUtils.internetAvailable(this)) {
            Account[] accounts = AccountManager.get(this).getAccounts();
            Boolean isExists = false;
            // The loop does not break early, so it checks every account; any single match is
            // enough.
            for (Account account : accounts) {
                if (account.type.equals("com.google")) {
                    isExists = true;
                }
            }

            if (!isExists) {// doesn't exist
                // setup google play before opening the featured store
                AlertDialog.Builder builder = new AlertDialog.Builder(BackgroundPickerActivity.this);
                builder.setTitle(getString(R.string.error));
                builder.setMessage(getString(R.string.setup_ggPlay));
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Tries the store app's market URI first. If no activity can handle
                            // it, the web address is opened instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=")));
                        }
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                HomeScreenActivity.sIsNewBackground = false;
                // Saves the current background count before leaving for the store and clears the
                // new-background flag.
                SessionData.getPrefs().edit().putInt("number_background", HomeScreenActivity.sNumberBackground).commit();
                // The product type is shared session state, and FeaturedActivity is started right
                // after it is set to background.
                SessionData.PRODUCT_TYPE = "background";
                startActivityForResult(new Intent(this, FeaturedActivity.class), VIEW_FEATURE_REQUEST_CODE);
            }

        } else {
            DialogUtil.showDialog(this, R.string.error, R.string.internet_error_message).show();
        }

    }

    public void getFromGallery(View v) {
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), GET_BACKGROUND_GALLERY_REQUEST_CODE);
    }

    /**
     * Selects the entry that sits after all category views, which is child position size (or 0
     * when the list is null). It updates only the selection index and the highlight, and starts no
     * product load.
     */
    public void showDefaultBackground(View v) {
        int onClickedIndex = mBackgroundCategoryList != null ? mBackgroundCategoryList.size() : 0;

        if (mCurrentBackgroundCategoryIndex == onClickedIndex)
            return;

        ALog.e("BackgroundPickerActivity", "showDefaultBackground__onClickedIndex: " + onClickedIndex);
        mCurrentBackgroundCategoryIndex = onClickedIndex;

        for (int i = 0; i < mLlHsvBackgroundPicker.getChildCount(); i++) {
            mLlHsvBackgroundPicker.getChildAt(i).setBackgroundColor(Color.parseColor("#555555"));
        }

        v.setBackgroundColor(Color.parseColor("#4C4C4C"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GET_BACKGROUND_GALLERY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (null != data) {
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    // Resolves the picked content URI to a file path through the DATA column of
                    // the media store and reads the first row.
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String imgDecodableString = cursor.getString(columnIndex);
                    cursor.close();

                    Intent intent = new Intent();
                    // Hands the path back to the caller with is_gallery set to true, then closes
                    // this picker.
                    intent.putExtra("path", imgDecodableString);
                    intent.putExtra("is_gallery", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }

        // Runs for any result code, including a cancelled return from the store.
        if (requestCode == VIEW_FEATURE_REQUEST_CODE) {
            // Removes every child except the last one, which is the trailing default-background
            // entry, and then rebuilds the category views from a fresh query.
            mLlHsvBackgroundPicker.removeViews(0, mLlHsvBackgroundPicker.getChildCount() - 1);

            new LoadBackgroundCategory().execute();
        }
    }

    /**
     * Fills the grid with the file names under the asset folder "background" and passes a null
     * product list to ImageAdapter. If listing the folder fails, mFileName keeps its previous
     * value.
     */
    private class LoadDefaultBgImages extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mVsherBackgroundPicker.setDisplayedChild(PROGRESS_VIEW);
        }

        @Override
        protected Void doInBackground(Void... params) {
            AssetManager assetManager = getAssets();
            try {
                mFileName = assetManager.list("background");
            } catch (IOException e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mImageAdapter = new ImageAdapter(BackgroundPickerActivity.this, null, mFileName, mGrvBackgroundPicker.getWidth());
            mGrvBackgroundPicker.setAdapter(mImageAdapter);
            mImageAdapter.notifyDataSetChanged();
            mVsherBackgroundPicker.setDisplayedChild(LISTVIEW_VIEW);
        }
    }

    /**
     * Shows a non-cancelable progress dialog while the category rows, without their image bytes,
     * are read on a worker thread. The strip is built only after the dialog closes.
     */
    private class LoadBackgroundCategory extends AsyncTask<Void, Void, Void> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            SessionData.PRODUCT_TYPE = "background";

            dialog = new ProgressDialog(BackgroundPickerActivity.this);
            dialog.setMessage(getResources().getString(R.string.loading));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            mBackgroundCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(SessionData.getReadableDb());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Dismissal errors are logged rather than thrown, so initBackgroundCategory still
                // runs.
                dialog.dismiss();
            } catch (Exception e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }
            initBackgroundCategory();
        }
    }

    /**
     * Loads the products of one category into the grid. The instance runs once, through
     * loadBackgroundCategoryAsync.
     */
    private class LoadBackgroundProduct extends AsyncTask<Void, Void, Void> {
        private final int id;
        private ArrayList<TableItemProduct> backgroundProductList;

        public LoadBackgroundProduct(int id) {
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mVsherBackgroundPicker.setDisplayedChild(PROGRESS_VIEW);
        }

        @Override
        protected Void doInBackground(Void... params) {
            backgroundProductList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(SessionData.getReadableDb(), id);

            // Walks backward so that removing an entry does not shift the positions still to be
            // visited. Null rows and rows whose name contains "thumbnails" are dropped.
            for (int i = backgroundProductList.size() - 1; i >= 0; i--) {
                TableItemProduct itemProduct = backgroundProductList.get(i);

                if (itemProduct == null || itemProduct.getName().contains("thumbnails")) {
                    backgroundProductList.remove(i);
                }
            }

            ArrayList<String> pdownloadedIdList = new ArrayList<String>();

            for (int i = 0; i < backgroundProductList.size(); i++) {
                // Builds one prefixed name per remaining product, so mFileName and
                // backgroundProductList stay aligned by position.
                pdownloadedIdList.add("__ITEMDOWNLOADEDPREFIX" + backgroundProductList.get(i).getId());
            }

            mFileName = pdownloadedIdList.toArray(new String[pdownloadedIdList.size()]);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Sizes the adapter from the grid's current width.
            mImageAdapter = new ImageAdapter(BackgroundPickerActivity.this, backgroundProductList, mFileName, mGrvBackgroundPicker.getWidth());
            mGrvBackgroundPicker.setAdapter(mImageAdapter);
            mImageAdapter.notifyDataSetChanged();
            mVsherBackgroundPicker.setDisplayedChild(LISTVIEW_VIEW);
        }
    }
}
