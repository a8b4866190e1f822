package jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.config.Define;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.CustomGalleryAlbumActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.view.PhotoView;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableAlbum;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableDraftFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItem;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TablePhoto;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableText;
import jp.co.veldavik.android.papelook.hellokittycollage.memory.MemoryManager;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.SavePhotoActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.AddTextDialogFragment.FontItem;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.AddTextDialogFragment.StyleItem;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.TextDrawable;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.BitmapUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DialogUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.EncodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.NewXmlReader;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.ParcelableBundleArrayList;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;
import org.lorlatix.multitouch.controller.ImageEntity;
import org.lorlatix.multitouch.controller.ImageItem;
import org.lorlatix.multitouch.controller.MultiTouchEntity;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity{

    private PhotoView photoView;

    // Album and file
    private String mPhotoDirPath;
    private int mDraftUsedId;

    private boolean isGetPhoto;

    // Bar Menu
    private LinearLayout llMenuLayout;

    // Edit
    private Button mBtnCloseEditBar;
    private float mAngleLine1;
    public ImageView mImgvPin;
    public MultiTouchEntity mCurrentSelectedImg;
    private float mSelectedAngle;
    private double mD1;
    private float mSelectedImgScale;

    // Bar
    private LinearLayout mLlBarEdit;
    private RelativeLayout mRlBarCrop;
    private RelativeLayout mRlBarText;
    private RelativeLayout mRlHelpScreen;


    private SQLiteDatabase db;

    private static NewEditPhotoActivity mActivity;

    private String mBackgroundPath;
    private int mBackgroundCategoryID;
    private String mBackgroundName;
    private ArrayList<TableItemCategory> mFontCategoryList;
    private Drawable mBackgroundDrawable;
    private boolean mPossibleDestroy;

    private SaveDraftToAlbum mSaveDraftAlbumAsync;
    private Boolean mOutHeapSize;
    private BroadcastReceiver mReceiver;

    /**
     * cancel(true) only raises the flag; saveToAlbum notices it at its isCancelled checks between
     * steps.
     */
    public void cancelSaveDraftAsync() {
        if (mSaveDraftAlbumAsync != null) {
            mSaveDraftAlbumAsync.cancel(true);
            ALog.i("cancelSaveDraftAsync", "mSaveDraftAlbumAsync iscancel:" + mSaveDraftAlbumAsync.isCancelled());
        }
    }

    /**
     * Once this is null, the cancellation checks in saveToAlbum can no longer stop a draft save.
     */
    public void setNullSaveDraftAsync() {
        mSaveDraftAlbumAsync = null;
    }

    public byte[] createPreviewBytes() {
        Bitmap previewImage = getBitmapScreen();
        byte[] encodedBg = EncodeImageUtil.encodeBitmap(previewImage);
        return encodedBg;
    }

    /*
     * Saves the current collage into the given album. Without a save task the
     * collage is stored as the draft's file and the save stops once the draft
     * task is cancelled; with a save task a new file is written and progress
     * is reported to it.
     */
    public void saveToAlbum(TableAlbum album, SavePhotoActivity.SaveToAlbum saveTask) {
        ALog.e("NewEditPhotoActivity", "Save Draft ------ ");
        // While SessionData.IS_EDIT_PHOTO is set, nothing is saved, including for an explicit save
        // task.
        if (SessionData.IS_EDIT_PHOTO) {
            return;
        }

        // A cancelled draft task stops a draft save before any database work. Saves with a save
        // task ignore cancellation.
        if (mSaveDraftAlbumAsync != null && mSaveDraftAlbumAsync.isCancelled() && saveTask == null) {
            return;
        }

        db = SessionData.getWriteableDb();

        ArrayList<MultiTouchEntity> m_tmpImageList = photoView.getmImages();
        // One step for the file row plus one per entity, and integer division drops the remainder.
        // For example, 6 entities give 7 steps of 14, which would stop at 98 without the final 100
        // forced below. An empty canvas gives a single step of 100.
        int number_of_tasks = m_tmpImageList.size() + 1;
        int progressStep = 100 / number_of_tasks;

        int draftUsedID = mDraftUsedId;
        // An id of 0 means no draft is tracked yet, so the stored draft file is used when one
        // exists.
        if (draftUsedID == 0) {
            TableDraftFile draftFile = TableDraftFile.getDraftFile(db);
            if (draftFile != null) {
                draftUsedID = draftFile.getId();
            }
        }

        try {
            TableFile tableFile = new TableFile();
            int fileID = TableFile.getFileIdByDraftId(db, draftUsedID);
            // A draft save reuses the draft's existing row. A save task always starts from a fresh
            // TableFile, and the draft's row id is passed to deleteFile.
            if (fileID >= 0 && saveTask == null) {
                tableFile = TableFile.getFileByID(db, fileID);
            } else {
                TableFile.deleteFile(db, fileID);
            }

            ALog.i("draftFile.getId()", "_" + draftUsedID);
            tableFile.setAlbumId(album.getId());
            // Only draft saves link the row to the draft, so a copy written for a save task is not
            // tied to it.
            if (draftUsedID != 0 && saveTask == null) {
                tableFile.setDraftId(draftUsedID);
            }

            tableFile.setBackgroundBytes(EncodeImageUtil
                    .encodeDrawablePreview(mBackgroundDrawable));
            ALog.i("SAVETOALBUM", "BACKGROUND PATH: " + mBackgroundPath);

            Calendar calendar = Calendar.getInstance();
            tableFile.setCreatedTime(calendar.getTime().toString());
            tableFile.setLastUpdateTime(calendar.getTime().toString());

            Bitmap previewImageTmp = null;
            // The laid-out width is preferred. Before layout, the view's own stored size is used
            // instead. If both are zero, no preview bitmap is built and null is encoded.
            if (photoView.getWidth() > 0) {
                previewImageTmp = photoView.getBitmap(photoView.getWidth(),
                        photoView.getHeight(), mBackgroundDrawable);
            } else {
                if (photoView.getmHeight() > 0) {
                    previewImageTmp = photoView.getBitmap(
                            photoView.getmWidth(), photoView.getmHeight(),
                            mBackgroundDrawable);
                }
            }
            tableFile.setPreviewBytes(EncodeImageUtil
                    .encodeBitmapPreview(previewImageTmp));
            tableFile.setBackgroundCategoryId(mBackgroundCategoryID);
            tableFile.setBackgroundFileName(mBackgroundName);
            tableFile.setIsDeleted(0);

            // The cancellation check is repeated after the slow bitmap encoding, so a cancelled
            // draft save does not write the file row.
            if (mSaveDraftAlbumAsync != null && mSaveDraftAlbumAsync.isCancelled() && saveTask == null) {
                return;
            }

            if (fileID > 0 && saveTask == null) {
                TableFile.updateFile(db, tableFile);
            } else {
                TableFile.insertFile(db, tableFile);
                // The id of the inserted row is read back as the last id, and the entity rows
                // below depend on it.
                fileID = TableFile.getLastFileIdInDb(SessionData
                        .getWriteableDb());
            }

            ALog.e("NEW FILE", "ID: " + fileID);

            // Do progress
            if (saveTask != null) {
                saveTask.doProgress(progressStep);
            }
            int progress = progressStep;
            for (int i = 0; i < m_tmpImageList.size(); i++) {
                // Cancellation is polled once per entity, and only for draft saves. A cancelled
                // draft save keeps the file row and whatever entities were inserted before the
                // check.
                if (mSaveDraftAlbumAsync != null && mSaveDraftAlbumAsync.isCancelled() && saveTask == null) {
                    return;
                }

                MultiTouchEntity img = m_tmpImageList.get(i);
                // Every entity is cast to ImageItem, so the list must hold only ImageItem
                // instances; other types throw here.
                if ((((ImageItem) img).getmType() == ImageEntity.ImageEntityType.ITEM)) {
                    TableItem item = new TableItem();
                    item.setFileId(fileID);
                    item.setItemFilename(((ImageItem) img).getmFileName());
                    ALog.e("SAVE ITEM", "PATH: "+((ImageItem) img).getmFileName());
                    item.setPosX(img.getCenterX());
                    item.setPosY(img.getCenterY());
                    item.setZoomLevel(img.getScaleX());
                    item.setRotation(img.getAngle());
                    // The list index is stored as the z-order for every entity type, so the order
                    // of getmImages() is the stacking order that gets saved.
                    item.setZOrder(i);
                    TableItem.insertItem(db, item);

                } else if ((((ImageItem) img).getmType() == ImageEntity.ImageEntityType.PHOTO)) {
                    TablePhoto photo = new TablePhoto();

                    byte[] bytes = EncodeImageUtil
                            .encodeDrawable(((ImageItem) img)
                                    .getmDrawable());
                    photo.setFileId(fileID);
                    photo.setBytes(bytes);
                    photo.setPosX(img.getCenterX());
                    photo.setPosY(img.getCenterY());
                    // For Facebook photos the stored zoom is divided by the drawable-to-bitmap
                    // factor. For example, an on-screen scale of 1.5 with a factor of 0.5 is
                    // stored as 3.0.
                    if (img.getIsFacebook()) {
                        float backgroundMin = SessionData
                                .getScaleDrawableToBitmap();
                        photo.setZoomLevel(img.getScaleX()
                                / backgroundMin);
                    } else {
                        photo.setZoomLevel(img.getScaleX());
                    }
                    photo.setRotation(img.getAngle());
                    photo.setZOrder(i);
                    ALog.e("PHOTO SCALE 6 ", img.getScaleX()
                            + " --------- " + photo.getZoomLevel());

                    TablePhoto.insertPhoto(db, photo);

                } else if ((((ImageItem) img).getmType() == ImageEntity.ImageEntityType.TEXT)) {
                    TableText text = new TableText();
                    // A TEXT entity's drawable must be a TextDrawable; the cast throws otherwise.
                    TextDrawable textDrawable = (TextDrawable) ((ImageItem) img).getmDrawable();

                    text.setFileId(fileID);
                    text.setColor(textDrawable.getTextColor());
                    text.setFont(textDrawable.getFontName());
                    text.setStyle(textDrawable.getFontStyle());
                    text.setText(textDrawable.getText());
                    text.setFontSize(textDrawable.getTextSize());
                    text.setPosX(img.getCenterX());
                    text.setPosY(img.getCenterY());
                    text.setZoomLevel(img.getScaleX());
                    text.setRotation(img.getAngle());
                    text.setZOrder(i);
                    text.setNewVersion(1);

                    ALog.v("TEXT FONT SIZE", "" + textDrawable.getTextSize());
                    ALog.v("TEXT SCALE", "" + img.getScaleX());

                    TableText.insertText(db, text);
                }
                progress += progressStep;

                if (saveTask != null) {
                    // The last entity reports 100 rather than the accumulated value, which absorbs
                    // the remainder lost in the division.
                    if (i != (m_tmpImageList.size() - 1)) {
                        saveTask.doProgress(progress);
                    } else {
                        saveTask.doProgress(100);
                    }
                }
            }

        } catch (SQLiteFullException e) {
            showDialogDiskIsFull();
        }
    }

    public void showPhotoDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_add_picture);
        builder.setItems(R.array.arrPhotoDialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ALog.i("PHOTO DIALOG", "ID: " + which);
                doPhotoDialogAction(which);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @SuppressWarnings("deprecation")
    private void doPhotoDialogAction(int which)
    {
        switch (which)
        {
            case 0:
                Intent iPhoto = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                try {
                    File imageFile = BitmapUtil.createImageFile(BitmapUtil
                            .createDirectory("temp"));
                    // The capture path is kept so the result can be found later. If the file
                    // cannot be created, the path is null and the intent carries no EXTRA_OUTPUT.
                    mPhotoDirPath = imageFile.getAbsolutePath();
                    iPhoto.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(imageFile));
                } catch (IOException e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                    mPhotoDirPath = null;
                }
                isGetPhoto = true;

                // The image count goes to preferences and is committed before the camera starts; a
                // field would not outlive the activity being destroyed while the camera is open.
                SharedPreferences sPreference = getSharedPreferences("NewEditPhotoActivity", MODE_PRIVATE);
                SharedPreferences.Editor edit = sPreference.edit();
                edit.putInt("size_images_list", photoView.getSizeImagesList());
                edit.commit();

                // Request codes 9998, 9996 and 9997 tell camera, gallery and content-picker
                // results apart, and must match the result handling.
                startActivityForResult(iPhoto, 9998);
                break;
            case 1:
                Intent iGrallery = new Intent(this,
                        CustomGalleryAlbumActivity.class);
                isGetPhoto = true;
                startActivityForResult(iGrallery, 9996);
                break;

            case 2:
                Intent iFacebook = new Intent(
                        Intent.ACTION_GET_CONTENT);
                isGetPhoto = true;
                iFacebook.setType("image/*");
                startActivityForResult(iFacebook, 9997);
                break;
            default:
                break;
        }
    }

    public void displayButton(int id, ImageEntity.ImageEntityType imgType, MultiTouchEntity _img) {

        // The arguments are ignored; the selection is taken from photoView, and nothing is shown
        // when it is null.
        mCurrentSelectedImg = photoView.getCurrentSelectedImg();
        ALog.i("", "type current: " + mCurrentSelectedImg);
        if (mCurrentSelectedImg == null) {
            return;
        }

        ImageEntity.ImageEntityType type = ((ImageItem) mCurrentSelectedImg)
                .getmType();
        mLlBarEdit.setVisibility(View.VISIBLE);
        mBtnCloseEditBar.setVisibility(View.VISIBLE);
        if (photoView.redoable()) {
            undoBarEnable();
        } else {
            undoBarDisable();
        }
        ALog.i("", "type: " + type);
        // Items show neither bar, photos show the crop bar, and every other type is treated as
        // text.
        if (type == ImageEntity.ImageEntityType.ITEM) {
            mRlBarText.setVisibility(View.INVISIBLE);
            mRlBarCrop.setVisibility(View.INVISIBLE);
        } else if (type == ImageEntity.ImageEntityType.PHOTO) {
            mRlBarText.setVisibility(View.INVISIBLE);
            mRlBarCrop.setVisibility(View.VISIBLE);
        } else {
            mRlBarText.setVisibility(View.VISIBLE);
            mRlBarCrop.setVisibility(View.INVISIBLE);
        }
        llMenuLayout.setVisibility(View.INVISIBLE);
    }

    public void hideButton() {

        llMenuLayout.setVisibility(View.VISIBLE);
        mLlBarEdit.setVisibility(View.INVISIBLE);
        mBtnCloseEditBar.setVisibility(View.INVISIBLE);
        mImgvPin.setVisibility(View.INVISIBLE);
        mCurrentSelectedImg = null;
    }

    public void displayPin(int x, int y, ImageEntity.ImageEntityType _imgType,
            MultiTouchEntity _img) {
        //Check exist image
        if (_img == null) {
            return;
        }

        mCurrentSelectedImg = _img;
        // Layout position pin button
        RelativeLayout.LayoutParams lpPin = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pin
        float pinX = x - mImgvPin.getWidth()/2;
        // The pin is centred on the touch and then clamped inside photoView. For example, with a
        // width of 1080 and a 60 px pin, maxX is 1020, and a touch at x=10 gives -20, which is
        // clamped to 0.
        float pinY = y - mImgvPin.getHeight()/2;
        int maxX = photoView.getMeasuredWidth() - mImgvPin.getWidth();
        int maxY = photoView.getMeasuredHeight() - mImgvPin.getHeight();

        if (pinX < 0) {
            pinX = 0;
        } else if (pinX > maxX) {
            pinX = maxX;
        }

        if (pinY < 0) {
            pinY = 0;
        } else if (pinY > maxY) {
            pinY = maxY;
        }

        if (_imgType == ImageEntity.ImageEntityType.ITEM) {
            lpPin.setMargins((int) pinX, (int) pinY, 0, 0);
        } else if (_imgType == ImageEntity.ImageEntityType.PHOTO) {
            lpPin.setMargins((int) pinX, (int) pinY, 0, 0);
        } else {
            lpPin.setMargins((int) pinX, (int) pinY, 0, 0);
        }

        mImgvPin.setLayoutParams(lpPin);
        mImgvPin.setVisibility(View.VISIBLE);

        /*
         *    *                       y
         *    *       p(x, y)________/
         *    *              /      /|
         *    *             /     /  |
         *    *             l   l    |
         *    *           /     /    |
         *    *         /    / d1    |
         *    *       /____ /_______x1|
         *    *   image(c_x, c_y)  x
         *    */

        float centerPinX = pinX + mImgvPin.getWidth()/2;
        float centerPinY = pinY + mImgvPin.getHeight()/2;

        // length from center pin button to center image
        mD1 = Math.sqrt(Math.pow((_img.getCenterX() - centerPinX), 2)
                + Math.pow((_img.getCenterY() - centerPinY), 2));

        mSelectedImgScale = _img.getScaleX();

        // Cal angle line1
        float x1 = (_img.getCenterX() - centerPinX);
        float y1 = (_img.getCenterY() - centerPinY);
        // atan2 gives radians in -π..π, measured from the pin centre towards the image centre.
        mAngleLine1 = (float) Math.atan2(y1, x1);

        mSelectedAngle = _img.getAngle();
    }

    @Override
    protected void onDestroy() {
        // Temp images are cleared only when mPossibleDestroy is set. The receiver is nulled after
        // unregistering so a second pass does not unregister it twice.
        if (mPossibleDestroy) {
            BitmapUtil.clearImageTemp(this);
        }

        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        // Clearing the static reference keeps the destroyed activity from being held by the class.
        mActivity = null;
        ALog.e("onDestroy", "onDestroy onDestroy onDestroy: " + mPossibleDestroy);
        super.onDestroy();
    }

    public void readFontFromSdcard() {
        ALog.e("readFontFromSdcard", "readFontFromSdcard readFontFromSdcard");
        if (mFontCategoryList != null && mFontCategoryList.size() > 0) {
            new LoadFontProduct().execute();
        }
    }

    private ArrayList<FontItem> readFontsList() {
        // Loading fonts from storage runs asynchronously and only when font categories exist; the
        // asset list below does not wait for it.
        readFontFromSdcard();
        ArrayList<FontItem> fontItems = new ArrayList<FontItem>();
        try
        {
            InputStream inputStream = getAssets().open("fonts/fonts.xml");
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            String xmlString = new String(buffer);
            NewXmlReader xmlReader = new NewXmlReader();
            Bundle bundlePart = xmlReader.getBundleFromXML(xmlString);
            bundlePart = bundlePart.getBundle("font-list");
            Parcelable parcelable = bundlePart.getParcelable("font");
            // The XML reader yields a single Bundle for one element and a
            // ParcelableBundleArrayList for several, so both shapes are handled.
            if (parcelable instanceof Bundle)
            {
                FontItem fontItem = parseFontBundle((Bundle) parcelable);
                fontItems.add(fontItem);
            }
            else
            {
                ParcelableBundleArrayList list = (ParcelableBundleArrayList) parcelable;
                for (int i = 0; i < list.size(); ++i)
                {
                    Bundle bundle = list.get(i);
                    fontItems.add(parseFontBundle(bundle));
                }
            }
        }
        catch (IOException e)
        {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }

        return fontItems;
    }

    private FontItem getFontFromSdcard(String fontName, String fontStyle, String fontStyleName) {
        FontItem font = new FontItem(fontName);
        StyleItem style = getStyleFromSdcard(fontStyle, fontStyleName);
        font.addStyle(style);
        return font;
    }

    private StyleItem getStyleFromSdcard(String fontStyleName, String fontStyle) {
        return new StyleItem(this, fontStyleName, fontStyle);
    }

    private FontItem parseFontBundle(Bundle bundle)
    {
        FontItem fontItem = new FontItem(bundle.getString("name"));
        Bundle styleParts = bundle.getBundle("style-list");
        Parcelable parcelable = styleParts.getParcelable("style");
        // Style lists have the same single-or-list shape as font lists.
        if (parcelable instanceof Bundle)
        {
            StyleItem styleItem = parseStyleBundle((Bundle) parcelable);
            fontItem.addStyle(styleItem);
        }
        else
        {
            ParcelableBundleArrayList list = (ParcelableBundleArrayList) parcelable;
            for (int i = 0; i < list.size(); ++i)
            {
                Bundle bundle1 = list.get(i);
                fontItem.addStyle(parseStyleBundle(bundle1));
            }
        }
        return fontItem;
    }

    private StyleItem parseStyleBundle(Bundle bundle)
    {
        return new StyleItem(this, bundle.getString("name"), bundle.getString("res"));
    }


    public void onBtnMenuItemClick(View v) {
        ALog.d("NewPhotoScreenActivity", "onBtnMenuItemClick");
        // The help overlay is hidden and dropped on the first menu use, so later clicks skip it.
        if (mRlHelpScreen != null) {
            mRlHelpScreen.setVisibility(View.GONE);
            mRlHelpScreen = null;
        }
        SessionData.PRODUCT_TYPE = "stamp";
        hideButton();
        itemPickDialogNewUI();
    }

    public void onBtnMenuBackgroundClick(View v) {
        ALog.d("NewPhotoScreenActivity", "onBtnMenuBackgroundClick");
        if (mRlHelpScreen != null) {
            mRlHelpScreen.setVisibility(View.GONE);
            mRlHelpScreen = null;
        }

        // The flag is never reset here; once low memory has been seen, every later background or
        // picture attempt shows the error dialog.
        if (MemoryManager.gonnaOutOfHeapSize()) {
            mOutHeapSize = true;
        }
        if (mOutHeapSize) {
            DialogUtil.showDialog(this, getString(R.string.error), getString(R.string.out_heap_size_background),
                    new DialogUtil.DialogOnClickListener() {

                        @Override
                        public void onOKButtonOnClick() {
                        }
                    });
        } else {
            SessionData.PRODUCT_TYPE = "background";
            hideButton();
            backgroundPickDialogNewUI();
        }
    }

    public void onBtnMenuAddPictureClick(View v) {
        if (mRlHelpScreen != null) {
            mRlHelpScreen.setVisibility(View.GONE);
            mRlHelpScreen = null;
        }

        // -1 clears the photo selection before a new picture is added.
        photoView.setPositionImageSelected(-1);
        ALog.d("NewPhotoScreenActivity", "onBtnMenuAddPictureClick");

        if (MemoryManager.gonnaOutOfHeapSize()) {
            mOutHeapSize = true;
        }

        if (mOutHeapSize) {
            DialogUtil.showDialog(this, getString(R.string.error),
                    getString(R.string.out_heap_size),
                    new DialogUtil.DialogOnClickListener() {

                        @Override
                        public void onOKButtonOnClick() {
                        }
                    });
        } else if (photoView.getNumberPhoto() >= Define.NUMBER_IMAGE_ADD_MAX && !Define.NOT_LIMIT_IMAGE) {
            DialogUtil.showDialog(this, getString(R.string.error),
                    String.format(getString(R.string.larger_than_max), Define.NUMBER_IMAGE_ADD_MAX),
                    new DialogUtil.DialogOnClickListener() {

                        @Override
                        public void onOKButtonOnClick() {
                        }
                    });
        } else {
            hideButton();
            showPhotoDialog();
        }
    }

}
