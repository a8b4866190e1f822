package jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.view.PhotoView;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.http.HttpUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.memory.MemoryManager;
import jp.co.veldavik.android.papelook.hellokittycollage.newcropimage.CropImageActivity2;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.HomeScreenActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.SavePhotoActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.web.WebStoreActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.AddTextDialogFragment;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.TextDrawable;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.BitmapUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DecodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DialogUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.EncodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;
import org.lorlatix.multitouch.controller.ImageEntity;
import org.lorlatix.multitouch.controller.ImageItem;
import org.lorlatix.multitouch.controller.MultiTouchEntity;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {

    public static Boolean sIsNotSave = true;

    private ArrayList<AddTextDialogFragment.FontItem> mFonts;

    private RelativeLayout mRlHelpScreen;

    public static boolean sIsShowingTextDialog;

    private Drawable mBackgroundDrawable;

    public MultiTouchEntity mCurrentSelectedImg;

    private Button mBtnNewScreenOk;

    public Boolean isNewBackground = false;

    /**
     * Index-aligned with mListProducrUsedCount: the count at position i belongs to the identifier
     * at position i. Entries are only ever appended and never removed, so each identifier appears
     * once and a count can fall to zero while its identifier stays listed.
     */
    private ArrayList<String> mListProductUsed;
    private ArrayList<Integer> mListProducrUsedCount;

    // check ve dung luong
    private Boolean mOutHeapSize;

    private String mBackgroundPath;

    private String mBackgroundProductIdentifier;

    private AddTextDialogFragment mTextDialog;

    private PhotoView photoView;

    String IF_IS_GET_IMAGE_FROM_WEB;

    public void onBtnMenuAddTextClick(android.view.View view) {
        ALog.d("NewPhotoScreenActivity", "onBtnAddTextClick");

        // The help overlay is hidden on first use and dropped, so this runs only once.
        if (mRlHelpScreen != null) {
            mRlHelpScreen.setVisibility(View.GONE);
            mRlHelpScreen = null;
        }

        // Adding text needs at least one font, because the first style of the first font is the
        // default.
        if (mFonts == null || mFonts.size() == 0) {
            DialogUtil.showDialog(NewEditPhotoActivity.this, R.string.loading,
                    R.string.loading_font).show();
            return;
        }

        sIsShowingTextDialog = true;
        hideButton();

        // Marks the drawable as new text, not an edit of an existing one.
        TextDrawable.isOldText = false;
        AddTextDialogFragment.FontItem fontItem = mFonts.get(0);

        TextDrawable textDrawable = new TextDrawable("",
                                                     TextDrawable.DEFAULT_TEXT_COLOR,
                                                     TextDrawable.DEFAULT_TEXT_SIZE,
                                                     ((AddTextDialogFragment.StyleItem) fontItem.getStyles().get(0)).getTf(),
                                                     fontItem.getName(), "-",
                                                     1);

        mTextDialog = new AddTextDialogFragment(NewEditPhotoActivity.this, textDrawable, mFonts,
                new AddTextDialogFragment.OnFinishCallback() {
                    @Override
                    public void onFinished(TextDrawable drawable, String productIdentifier) {

                        ALog.e("font product identifier", productIdentifier + "_");
                        // Only a non-null identifier is counted. A text with no product is still
                        // placed on the view.
                        photoView.addImage(drawable, productIdentifier,
                                ImageEntity.ImageEntityType.TEXT);
                        if (productIdentifier != null) {
                            if (!mListProductUsed.contains(productIdentifier)) {
                                mListProductUsed.add(productIdentifier);
                                mListProducrUsedCount.add(1);
                            } else {
                                int indexProduct = mListProductUsed.indexOf(productIdentifier);
                                int count = mListProducrUsedCount.get(indexProduct);
                                mListProducrUsedCount.set(indexProduct, count + 1);
                            }
                        }
                        // Draft writes run off the UI thread so the dialog callback returns at
                        // once.
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                saveImageItemDraft();
                            }
                        };

                        new Thread(runnable).start();
                    }
                });

        mTextDialog.show(getSupportFragmentManager(), "");
    }

    public void onBtnFontPlusClick() {
        // Once either check sets mOutHeapSize, nothing here clears it, so every later tap shows
        // the error.
        if (MemoryManager.gonnaOutOfHeapSize()) {
            mOutHeapSize = true;
        }
        if (mOutHeapSize) {
            DialogUtil.showDialog(this, getString(R.string.error),
                    getString(R.string.out_heap_size), new DialogUtil.DialogOnClickListener() {
                        @Override
                        public void onOKButtonOnClick() {
                        }
                    });
        } else {

            if (HttpUtils.internetAvailable(this)) {
                Boolean isHaveGoogleAccount = false;
                // The store needs a Google account; any account of type "com.google" is enough.
                Account[] accounts = AccountManager.get(this).getAccounts();
                for (Account account : accounts) {
                    if (account.type.equals("com.google")) {
                        isHaveGoogleAccount = true;
                    }
                }
                if (!isHaveGoogleAccount) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.error));
                    builder.setMessage(getString(R.string.setup_ggPlay));
                    builder.setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opening the market: URI fails with ActivityNotFoundException
                                    // when no store app handles it, so the http store page is
                                    // opened instead.
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                                .parse("market://details?id=")));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                                .parse("http://play.google.com/store/apps/details?id=")));
                                    }
                                }
                            });

                    builder.setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                }
                            });

                    builder.create().show();
                } else {
                    // The current font count is stored before the store opens.
                    HomeScreenActivity.sIsNewFont = false;
                    SessionData.getPrefs().edit()
                            .putInt("number_font", HomeScreenActivity.sNumberFont)
                            .commit();
                    SessionData.PRODUCT_TYPE = "font";

                    // Request code 255 identifies the store's result in onActivityResult.
                    startActivityForResult(
                            new Intent(NewEditPhotoActivity.this, WebStoreActivity.class), 255);
                }
            } else {
                DialogUtil.showDialog(this, R.string.error, R.string.internet_error_message)
                        .show();
            }
        }
    }

    public void onBtnMenuRedoClick(android.view.View view) {
        ALog.d("NewPhotoScreenActivity", "onBtnMenuRedoClick");

        // An IndexOutOfBoundsException from redo is logged and swallowed, so the tap does nothing.
        try {
            photoView.redo();

        } catch (IndexOutOfBoundsException e) {
            ALog.e("Redo: index out of bound exception", "Redo button: index out of bound exception");
            e.printStackTrace();
        }
    }

    public void onBtnNewScreenCancel(View view){
        sIsNotSave = false;
        // Pending draft writes are cancelled before the cancel dialog, as in onBackPressed. Only
        // this path clears sIsNotSave.
        cancelSaveDraftAsync();
        showCancelDialog();
    }

    public void onBtnNewScreenTutorial(View view){
        Intent intent = new Intent(NewEditPhotoActivity.this,TutorialScreenActivity.class);
        startActivityForResult(intent,9992);
    }

    public void onBtnNewScreenOk(View view){
        ALog.i("NEW SCREEN OK BUTTON", "onBtnNewScreenOk");

        // Pending draft writes are stopped before the final save starts.
        cancelSaveDraftAsync();


        ArrayList<String> listProductUsedTemp = new ArrayList<String>() ;
        // indexOf finds the right slot because identifiers are unique. Products whose count has
        // dropped to zero (every use deleted or re-edited away) are left out. For example, ids [a,
        // b] with counts [2, 0] pass only a on.
        for (String item : mListProductUsed) {
            int indexProduct = mListProductUsed.indexOf(item);
            ALog.e("item product count", mListProducrUsedCount.get(indexProduct) + " _");
            if (mListProducrUsedCount.get(indexProduct) > 0) {
                listProductUsedTemp.add(item);
            }
        }

        // The background product is added without a count check, after the filtered items.
        if (mBackgroundProductIdentifier != null) {
            listProductUsedTemp.add(mBackgroundProductIdentifier);
        }

        ALog.e("item product length", mListProductUsed.size() + " _");

        mBtnNewScreenOk = (Button)findViewById(R.id.btnNewScreenOk);
        // Disabled so a second tap cannot start a second save.
        mBtnNewScreenOk.setEnabled(false);
        sIsNotSave = false;
        // Redraw with selection cleared.
        PhotoView.sSelected = false;
        photoView.invalidate();

        // New photos go to SavePhotoActivity with the product list. Edits drop the draft and write
        // straight to the database.
        if (!SessionData.IS_EDIT_PHOTO) {
            // New image
            ALog.i("NEW SCREEN OK BUTTON", "NEW PHOTO");
            Intent intent = new Intent(NewEditPhotoActivity.this, SavePhotoActivity.class);
            intent.putStringArrayListExtra("list_product", listProductUsedTemp);
            startActivityForResult(intent, 9994);
        } else {
            // Update edit image
            ALog.i("NEW SCREEN OK BUTTON", "EDIT PHOTO");
            deleteDraft();

            // Save To Database
            new SaveFileToDatabase().execute();
        }
    }

    public void onClickMoveToTrash(View view){

        if (mCurrentSelectedImg != null) {
            String productIdentifier = null;
            String imagePath = ((ImageItem) mCurrentSelectedImg).getmFileName();
            // Downloaded items store their id as this prefix plus the number. For example,
            // "__ITEMDOWNLOADEDPREFIX42" gives id 42. The product identifier comes from the item's
            // category.
            if (imagePath != null && imagePath.contains("__ITEMDOWNLOADEDPREFIX")) {
                int idItem = Integer.parseInt(imagePath.replace(
                        "__ITEMDOWNLOADEDPREFIX", ""));
                TableItemProduct item = TableItemProduct.getItemById(SessionData.getReadableDb(),
                        idItem);
                TableItemCategory category = TableItemCategory.getCategoryeById(
                        SessionData.getReadableDb(), item.getCategoryId());
                productIdentifier = category.getProductIdentifier();
            }

            // Text items carry their own identifier, which replaces any value found from the path.
            if (((ImageItem) mCurrentSelectedImg).getmType()
                    .equals(ImageEntity.ImageEntityType.TEXT)) {
                productIdentifier = ((ImageItem) mCurrentSelectedImg).getmProductIdentifier();
            }

            ALog.e("PRODUCT IDENTIFIER", productIdentifier + "___");

            // The usage count drops before the item is removed from the view and the draft. A null
            // or unknown identifier leaves the counts unchanged.
            if (mListProductUsed.contains(productIdentifier)) {
                int indexProduct = mListProductUsed.indexOf(productIdentifier);
                int count = mListProducrUsedCount.get(indexProduct);
                mListProducrUsedCount.set(indexProduct, count - 1);
            }
            photoView.delete(mCurrentSelectedImg);
            deleteImageItemDraft((ImageItem) mCurrentSelectedImg);
        }

        hideButton();

    }

    public void onClickMoveToFront(View view){

        if (mCurrentSelectedImg != null) {
            photoView.moveToFront(mCurrentSelectedImg);
        }

    }

    public void onClickMoveToBottom(View view){

        if (mCurrentSelectedImg != null) {
            photoView.moveToBottom(mCurrentSelectedImg);
        }

    }

    public void onClickEditText(View view){

        // Unlike adding text, only a null font list is rejected here.
        if (mFonts == null) {
            DialogUtil.showDialog(NewEditPhotoActivity.this, R.string.loading,
                    R.string.loading_font).show();
            return;
        }

        sIsShowingTextDialog = true;

        if (mCurrentSelectedImg != null) {
            final ImageItem item = (ImageItem) mCurrentSelectedImg;

            String productidentifie = item.getmProductIdentifier();
            ALog.e("old text prouct", productidentifie + "_");
            // The old product loses one use before the dialog opens, and onFinished adds one to
            // the new product. Choosing the same font therefore leaves the count where it was.
            if (mListProductUsed.contains(productidentifie)) {
                int indexProduct = mListProductUsed.indexOf(productidentifie);
                int count = mListProducrUsedCount.get(indexProduct);
                mListProducrUsedCount.set(indexProduct, count - 1);
            }
            Drawable dr = item.getmDrawable();

            // check text dialog hay text normal.
            if (dr instanceof TextDrawable) {
                final TextDrawable myDrawable = (TextDrawable) dr;
                // Snapshot of the text before the dialog receives myDrawable. The pre-edit state
                // survives even if the dialog changes myDrawable in place, and it is what editText
                // receives.
                final TextDrawable oldText = new TextDrawable(myDrawable);

                ALog.i("text ole", "oldText:" + oldText.getFontName());

                mTextDialog = new AddTextDialogFragment(NewEditPhotoActivity.this, myDrawable,
                        mFonts, new AddTextDialogFragment.OnFinishCallback() {

                    @Override
                    public void onFinished(TextDrawable drawable, final String productIdentifier) {

                        ALog.e("new text prouct", productIdentifier + "_");
                        photoView.editText(mCurrentSelectedImg, oldText, productIdentifier);

                        hideButton();

                        if (!mListProductUsed.contains(productIdentifier)) {
                            mListProductUsed.add(productIdentifier);
                            mListProducrUsedCount.add(1);
                        } else {
                            int indexProduct = mListProductUsed.indexOf(productIdentifier);
                            int count = mListProducrUsedCount.get(indexProduct);
                            mListProducrUsedCount.set(indexProduct, count + 1);
                        }

                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                updateMetadataImageItemDraft(item);
                            }
                        };

                        new Thread(runnable).start();

                    }
                });
                mTextDialog.show(getSupportFragmentManager(), "");
            }
        }

    }

    public void onClickPhotoClip(View view){

        if (MemoryManager.gonnaOutOfHeapSize()) {
            mOutHeapSize = true;
        }
        if (mOutHeapSize) {
            DialogUtil.showDialog(this, getString(R.string.error),
                    getString(R.string.out_heap_size_clip), new DialogUtil.DialogOnClickListener() {
                        @Override
                        public void onOKButtonOnClick() {
                        }
                    });

        } else {
            if (mCurrentSelectedImg != null) {
                // The bitmap is handed over through a static setter, not the intent. 9993
                // identifies the crop result.
                CropImageActivity2.setSourceBitmap(EncodeImageUtil
                        .drawableToBitmap(((ImageItem) mCurrentSelectedImg).getmDrawable()));
                startActivityForResult(new Intent(this, CropImageActivity2.class), 9993);
                // true hien thi hieu ung slide tu duoi len
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_to_top);
            }

        }

    }

    public void onClickBarOk(View view){

        hideButton();
        // Restores multitouch and clears selection, then redraws.
        photoView.mIsMultitouch = true;
        PhotoView.sIsSelectObject = false;
        photoView.invalidate();


    }

    @Override
    public void onBackPressed() {
        cancelSaveDraftAsync();
        showCancelDialog();
    }

    public void addBackgroundToScreen() {
        ALog.i("", "addBackgroundToScreen mBackgroundPath: "+mBackgroundPath);
        try {
            // A path containing the IF_IS_GET_IMAGE_FROM_WEB marker is loaded asynchronously.
            // Every other path is treated as a local file.
            if (mBackgroundPath.indexOf(IF_IS_GET_IMAGE_FROM_WEB) != -1) {
                if (HttpUtils.internetAvailable(this)) {
                    new LoadingBackgroundFromWeb().execute(mBackgroundPath);

                } else {
                    DialogUtil.showDialog(this, R.string.error, R.string.internet_error_message)
                            .show();
                }
            } else {

                Bitmap backgroundBitMap = BitmapUtil.getBitmapFromSdCard(mBackgroundPath,
                        getResources());
                // The local image is re-encoded losslessly as PNG into a temp file. From here on,
                // mBackgroundPath points to that copy, not to the source.
                File file = BitmapUtil.createImageFile(BitmapUtil.createDirectory("temp"));
                FileOutputStream out = new FileOutputStream(file);
                backgroundBitMap.compress(Bitmap.CompressFormat.PNG, 100, out);
                mBackgroundPath = file.getAbsolutePath();
                out.flush();
                out.close();
                backgroundBitMap.recycle();
                // The decode is sized to the view. Before layout, getWidth and getHeight return 0.
                float width = photoView.getWidth();
                float height = photoView.getHeight();
                mBackgroundDrawable = DecodeImageUtil.decodeFileToDrawable(this, mBackgroundPath,
                        width, height);

                // setBackground exists only from API 16, so older devices use
                // setBackgroundDrawable. This runtime check is why the class suppresses NewApi
                // lint.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    photoView.setBackgroundDrawable(mBackgroundDrawable);
                } else {
                    photoView.setBackground(mBackgroundDrawable);
                }

            }
        } catch (IOException e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        } catch (Exception e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }
    }

    public void setBackgroundFromStack(Drawable drawable) {
        // A null drawable means no background: the flag is reset and the view is painted white.
        if (drawable == null) {
            isNewBackground = false;
        }
        mBackgroundDrawable = drawable;

        // The draft update starts on its own thread before the view is changed.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                updateBackgroundDraft();
            }
        };

        new Thread(runnable).start();

        if (mBackgroundDrawable == null) {
            photoView.setBackgroundColor(Color.WHITE);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                photoView.setBackgroundDrawable(mBackgroundDrawable);
            } else {

                photoView.setBackground(mBackgroundDrawable);
            }
        }
    }
}
