/*
 * Runs the collage editing screen: a PhotoView canvas holds photos, stickers (items), texts and a
 * background, and each change is copied into a draft row and its item, photo and text rows in the
 * local SQLite database. onCreate chooses how the canvas is filled: from a template, a stored
 * draft, a stored file in edit mode, or empty. Each of those paths ends in a loader task that
 * fills PhotoView and sets currentDraft. Later edits go through saveImageItemDraft,
 * updateMetadataImageItemDraft, deleteImageItemDraft or updateBackgroundDraft, and each of these
 * restarts a delayed SaveDraftToAlbum task that copies the whole canvas into the draft album.
 * Results from the camera, gallery, crop and store screens return through onActivityResult, while
 * flags kept in the "NewEditPhotoActivity" shared preferences let a recreated screen reload its
 * pending draft.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.config.Define;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.CategoryFileObject;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.CheckDownloadedFile;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.CustomGalleryAlbumActivity;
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
import jp.co.veldavik.android.papelook.hellokittycollage.http.HttpUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.memory.MemoryManager;
import jp.co.veldavik.android.papelook.hellokittycollage.newcropimage.CropImageActivity2;
import jp.co.veldavik.android.papelook.hellokittycollage.sgtk.SGTKClient;
import jp.co.veldavik.android.papelook.hellokittycollage.smps.SMPSClient;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.HomeScreenActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.SavePhotoActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities.DownloadCategoryActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.web.WebStoreActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.AddTextDialogFragment;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.AddTextDialogFragment.FontItem;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.AddTextDialogFragment.StyleItem;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.TextDrawable;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.newUI.CirclePageIndicator;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.newUI.ScreenSlidePageFragment;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.update.UpdateDatabase;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.AnalyticUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.BitmapUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.CameraRollUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.ContextManager;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DecodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DialogUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DownloadUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.EncodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.NewXmlReader;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.ParcelableBundleArrayList;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;
import org.json.JSONException;
import org.json.JSONObject;
import org.lorlatix.multitouch.controller.ImageEntity;
import org.lorlatix.multitouch.controller.ImageItem;
import org.lorlatix.multitouch.controller.MultiTouchEntity;

/**
 * This is where you edit photos.
 * NewApi lint is suppressed class-wide; executeOnExecutor below is reached only on HONEYCOMB or
 * later.
 */
@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {

    /**
     * Progress dialog handed to the UpdateDatabase task started in onCreate. onPause dismisses it
     * and sets the field to null, so it only covers the time before the first pause of this
     * instance.
     */
    ProgressDialog mDialogUpdate;
    /**
     * Name of the preferences file that carries editing state across recreation of this screen.
     * Several methods spell the same name as the literal "NewEditPhotoActivity", and
     * clearPrivatePreferences writes into it from outside, so all of them must keep using the same
     * name.
     */
    public static final String PREFS_NAME = "NewEditPhotoActivity";

    /**
     * Request codes handed to startActivityForResult. onActivityResult switches on them, so every
     * value must stay distinct from the other codes in this class. This one is the camera capture,
     * whose output goes to the file named by mPhotoDirPath.
     */
    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 9998;

    /**
     * Store screen opened for stamps from the item pickers. Its result, whatever the result code,
     * reruns LoadItemCategory, so packs bought in the store show up the next time a picker is
     * built.
     */
    public static final int VIEW_FEATURE_REQUEST_CODE = 9990;

    /**
     * Store screen opened for backgrounds from onMoreBackgroundClick. Its result reruns
     * LoadBackgroundCategory regardless of the result code.
     */
    public static final int VIEW_FEATURE_REQUEST_CODE_BACKGROUND = 1001;

    /**
     * Tutorial opened from the help button; its result only resets the window animations.
     */
    public static final int TUTORIAL_REQUEST_CODE = 9992;

    /**
     * First-use tutorial launched from onCreate. Its result clears the first-use flag in
     * SessionData and stores that value under "first" in the HK preferences.
     */
    public static final int FIRST_TUTORIAL_REQUEST_CODE = 9991;

    /**
     * Crop screen request. It serves both the clip button for a selected photo and the fitting of
     * a new photo into a template slot; the result replaces the selected entity's drawable with
     * the cropped bitmap.
     */
    public static final int CROP_PHOTO_REQUEST_CODE = 9993;

    /**
     * SavePhotoActivity request. RESULT_OK deletes the working draft, brings the home screen back
     * to the top and finishes this screen; any other result only resets sIsNotSave.
     */
    public static final int SAVE_PHOTO_REQUEST_CODE = 9994;

    public static final int FACEBOOK_ALBUMS_PICKER_REQUEST_CODE = 9995;

    /** When chose an image from library of device: Gallery / Local photos */
    public static final int GET_IMAGE_GALLERY_REQUEST_CODE = 9996; // from library of device.

    /**
     * System content picker request. receiveImg replays images shared in from other apps through
     * this same code, so a gallery pick and a share use one result handler.
     */
    public static final int GET_IMAGE_GALLERY_DEVICE_REQUEST_CODE = 9997; // from library of device.

    /**
     * Store screen opened for fonts from onBtnFontPlusClick; the result reruns LoadFontCategory,
     * which chains LoadFontProduct to rebuild mFonts.
     */
    public static final int GET_FONT_REQUEST_CODE = 255;

    /**
     * System image picker opened by getBackgroundFromGallery. The chosen URI is turned into a file
     * path through the "_data" column and then shown with showBackgroundFromGallery.
     */
    public static final int GET_BACKGROUND_GALLERY_REQUEST_CODE = 1000;

    /**
     * Background chooser request; its result carries the chosen key in the "path" extra and
     * whether that key is a gallery file in "is_gallery".
     */
    public static final int BACKGROUND_REQUEST_CODE = 9999;

    /**
     * Sentinel meaning that no DownloadManager entry exists. The download dialog's cancel handler
     * removes the entry only when mDownloadId differs from it.
     */
    public static final long DOWNLOAD_ID_NONE = -1L;

    /**
     * Offset step for adding several photos at once. The multi-select loaders add the literal 50
     * to mTranslate for each photo, which matches this value.
     */
    public static final int TRANSLATE_STEP = 50;

    /**
     * Extra keys of the background chooser result. onActivityResult reads the same names as
     * literals ("path", "is_gallery"), so changing a constant alone would not change what is read.
     */
    public static final String BACKGROUND_PATH_KEY = "path";

    /**
     * Preferences file and key of the first-run flag. onCreate launches
     * FirstTutorialScreenActivity while the flag is true, its default, and writes false at once,
     * so the tutorial appears a single time even if it is left early.
     */
    public static final String FIRST_USE_PREF_NAME = "firstUsePrefName";

    public static final String FIRST_USE_KEY = "firstUse";

    /**
     * Key in SessionData.HK_PREFS with default true. itemPickDialogNewUI and
     * dismissDownloadingDialog write false once a stamp pack with a fixed identifier is present or
     * has been downloaded again.
     */
    public static final String PRE_OLD_STAMP_DEFAULT = "PRE_OLD_STAMP_DEFAULT";

    /**
     * Written by onSaveInstanceState: true when the draft has no background bytes and the canvas
     * has no entities. The crop result then skips reloading the draft after recreation.
     */
    public static final String DRAFT_EMPTY = "draft_empty";

    /**
     * Extra key of the product identifier list handed to SavePhotoActivity; onBtnNewScreenOk uses
     * the same literal.
     */
    public static final String LIST_PRODUCT_KEY = "list_product";

    /**
     * Preference key holding whether a draft existed when state was saved. It is read back on
     * recreation, and onRestoreInstanceState resets the stored value after reading, so only one
     * recreation acts on it.
     */
    public static final String HAS_NOT_LOADED_DRAFT = "has_not_loaded_draft";

    public static final String IS_FROM_GALLERY_KEY = "is_gallery";

    /**
     * Edit-mode flag saved with the instance state. onCreate copies it into
     * SessionData.IS_EDIT_PHOTO and immediately writes false, so it applies only to the first
     * creation after it was saved.
     */
    public static final String PREFERENCES_IS_EDIT_PHOTO = "is_edit_photo";

    /**
     * Set true at the end of onCreate and cleared at the end of onResume and at the top of
     * onActivityResult. Because onActivityResult runs before onResume, a returning result clears
     * it first and handles the draft reload itself, which leaves onResume to reload only when no
     * result came back.
     */
    public static final String PREFERENCES_IS_CAPTURE = "is_capture_photo";

    /**
     * Carries mIsTemplatePhotoPress across recreation so a returning photo can still be recognised
     * as meant for a template slot.
     */
    public static final String TEMPLATE_PHOTO_PRESS = "template_photo_press";

    /**
     * Camera output path saved while a capture is in progress. onRestoreInstanceState and the
     * capture result read it back, and LoadDraftFromDatabase adds the photo at this path when its
     * mHasNotLoad flag is set.
     */
    public static final String PREFERENCES_IMAGE = "image_path";

    /**
     * Number of canvas entities, written just before the camera opens.
     */
    public static final String PREFERENCES_SIZE_IMAGES_LIST = "size_images_list";

    /**
     * Height-to-width ratio the canvas gets when the screen has room for it; e.g. a canvas 720 px
     * wide becomes 720 * 1.37 = 986.4, truncated to 986 px high.
     */
    public static final float BACKGROUND_ASPECT_RATIO = 1.37f;

    /**
     * Keys of the canvas size stored in onSaveInstanceState and applied to photoView in
     * initWidgets before the first layout. Both places use the literal spellings, so a stored
     * width is only found under "phtotoview_width" exactly as written.
     */
    public static final String PHOTOVIEW_WIDTH = "phtotoview_width";

    public static final String PHOTOVIEW_HEIGHT = "photoview_height";

    /**
     * Extra keys read by CropImageActivity2 so it can draw the mask of the template slot being
     * filled; openCropDialog puts them with the same literals.
     */
    public static final String MASK_ID = "mask_id";

    public static final String MASK_PRODUCT_ID = "mask_product_id";

    public static final String MASK_ROTATION = "mask_rotation";

    private final String TAG = "NewPhotoScreenActivity";

    /**
     * Category id of the current background: -1 when there is none or it comes from assets or the
     * gallery, -2 after a draft's background pack turned out expired or deleted. The save methods
     * mark the stored row deleted (isDeleted 1) when this value is -2 or lower.
     */
    private int mBackgroundCategoryID = -1;

    /**
     * Category lists loaded without icon bytes, filled by the category loader tasks and the font
     * loaders. The pickers read whatever list has arrived when they open, and null means it has
     * not been loaded yet.
     */
    private ArrayList<TableItemCategory> mItemCategoryList = null;

    private ArrayList<TableItemCategory> mBackgroundCategoryList = null;

    private ArrayList<TableItemCategory> mFontCategoryList = null;

    private final String mItemFolder = "item/";
    private final String mBackgroundFolder = "background/";

    /**
     * Absolute path of the temporary file the camera writes into. It is set before the capture
     * starts, stored in preferences by onSaveInstanceState while isGetPhoto is true, and read back
     * after recreation.
     */
    private String mPhotoDirPath = null;

    /**
     * Database handle shared by nearly every method. Most methods reassign it from SessionData
     * before use, and worker threads and tasks assign it as well, so its value is whatever handle
     * was assigned last.
     */
    private SQLiteDatabase db;

    private PhotoView photoView;

    /**
     * Working draft row that the canvas is mirrored into. The first saved entity or background
     * change creates it, the loader tasks replace it, and whether it is null decides the
     * HAS_NOT_LOADED_DRAFT value written in onSaveInstanceState. insertImageItem and its variants
     * read its id and need it non-null.
     */
    private TableDraftFile currentDraft = null;

    /**
     * Zero means no stored draft is being edited.
     * Negative ids are loaded directly in onResume.
     */
    private int mDraftUsedId = 0; // Not used draft

    /**
     * This starts at FILE_ID_NONE, which means no stored file is being edited. It is
     * replaced by the "id" extra in edit mode.
     */
    private int mCurrentFileId = FILE_ID_NONE;

    /**
     * True from the moment a photo source is launched until the next onSaveInstanceState, which
     * stores mPhotoDirPath and clears the flag.
     */
    private boolean isGetPhoto = false;

    private LinearLayout llMenuLayout;

    public MultiTouchEntity mCurrentSelectedImg; // for keeping track if any img/text is already selected

    /**
     * Set false by onSaveInstanceState and true again by finish(). onDestroy clears the temporary
     * image folder only while it is true, so a destroy that will be followed by recreation keeps
     * the camera file the pending result still needs.
     */
    private boolean mPossibleDestroy = true;

    /**
     * Baseline of a pin drag, captured in displayPin: the selected entity's scale and angle, and
     * the angle of the line from its centre to the pin centre. The pin listener applies changes to
     * these baselines, not to the live values.
     */
    private float mSelectedImgScale, mSelectedAngle, mAngleLine1;

    /**
     * Distance from the entity centre to the pin centre at grab time (mD1) and during the current
     * move (mD2); the ratio mD2 / mD1 is the factor applied to the baseline scale.
     */
    private double mD1, mD2;

    private RelativeLayout mRlBarCrop, mRlBarText, mRlBarUndo;

    private RelativeLayout mRlHelpScreen;

    /**
     * Placeholder for mCurrentFileId while no stored file is being edited. saveToFile looks the
     * file up by mCurrentFileId, so that lookup only means something after edit mode replaced this
     * value with the "id" extra.
     */
    private final static int FILE_ID_NONE = 100000;

    /**
     * Distance between the finger's raw position and the pin's top-left corner at ACTION_DOWN.
     * Subtracting it on every move keeps the pin under the same point of the finger instead of
     * snapping its corner to the touch.
     */
    private int mDetaTouchX, mDetaTouchY;

    /**
     * Running offset passed to PhotoView.addImage when several photos arrive together, so each one
     * lands 50 further along than the one before instead of exactly on top of it.
     */
    private int mTranslate = 0;

    /** Is load draft phase */
    private boolean mIsLoadingPhoto = false;

    /**
     * Container that shows one picker at a time. The stamp or background pager layout is swapped
     * in with removeAllViews and addView, and setting the container GONE closes whichever picker
     * is showing.
     */
    private FrameLayout mFlPager;

    private ViewPager mItemPager;
    private LinearLayout mLlItemPager;

    private ViewPager mBackgroundPager;
    private LinearLayout mLlBackgroundPager;

    /**
     * Selected category counted from the end of the list (size - index - 1), matching the reversed
     * order of the tiles. A click on the category already selected returns early; each picker
     * resets this to 0, which is the index of the preselected last category.
     */
    private int mCurrentItemCategoryIndex = 0;

    /**
     * Highest z-order in use. The loaders raise it to the largest stored value and
     * saveImageItemDraft increments it before giving it to a new entity; starting at -1 makes the
     * first entity of an empty collage get 0.
     */
    private int mMaxZOrder = -1;

    private Drawable mBackgroundDrawable;
    /**
     * Product keys aligned with the background pager positions, built by LoadBackgroundProductNew.
     * The entry at 0 is null and stands for no background, and backgroundProductOnClick indexes it
     * by the clicked position.
     */
    private String[] mBackgroundFileName;
    private String mBackgroundName;
    private String mBackgroundPath;
    private String mBackgroundProductIdentifier;
    /**
     * Asset path of the last default item picked; the default item click handlers write it just
     * before opening the asset.
     */
    private String mCurrItemPath;
    /**
     * File names listed under assets/item by the default item loaders; the click handlers index it
     * by thumbnail position.
     */
    private String[] mFileNames;

    /**
     * Fonts offered by the text dialog: fonts from downloaded packs first, then the built-in ones
     * from assets/fonts/fonts.xml. LoadFontProduct also publishes the list through
     * HomeScreenActivity.sFonts, which onCreate reuses to skip loading.
     */
    private ArrayList<AddTextDialogFragment.FontItem> mFonts;

    public ImageView mImgvPin;

    /**
     * Latest task of each background job, kept so a newer request can cancel the older one and the
     * download dialog's cancel handler can stop every download stage.
     */
    private AsyncTask<Void, Void, Void> mLoadBackgroundCategoryAsync;
    private LoadDraftFromDatabase mLoadDraft;
    private AsyncTask<Void, Void, Void> mLoadItemCategoryAsync;
    private LoadTemplateFromDatabase mLoadTemplate;
    private ProgressDownload mProgressDownload;
    private SaveDataToFile mSaveDataToFile;
    private AsyncTask<Void, Integer, Void> mSubAsync;

    /**
     * True when the screen was opened from a stored draft. It selects the cancel menu that is
     * shown and makes saveToDraft rewrite the current draft under its own id instead of creating a
     * new one.
     */
    private boolean useDraft;

    /**
     * Provide other activities to know that MainScreen has not loaded draft but user has selected
     * Decides whether checkTemplateHasDeletedItem loads the template (false) or the stored draft
     * (true).
     */
    public boolean mHasNotLoadedDraft = false;

    /**
     * True when the last background result was a gallery file; LoadDraftFromDatabase then applies
     * that background again after loading a draft.
     */
    public boolean mIsGalleryBackground = false;

    /**
     * Device-gallery photo picked while a draft reload was pending; LoadDraftFromDatabase adds it
     * to the canvas after loading. The empty string means there is none, and onCreate resets it.
     */
    public String mPicturePath = "";

    /* Ramdom background */
    private ArrayList<String> mListSelectPath = new ArrayList<String>();

    /**
     * Debounced album save currently scheduled, if any. Every edit cancels it and starts a new
     * one, so a burst of edits ends in a single save two seconds after the last; saveToAlbum
     * checks its cancelled state between writes.
     */
    private SaveDraftToAlbum mSaveDraftAlbumAsync = null;

    /**
     * Parallel lists: the product identifier of each pack used on the canvas, and how many
     * entities use it, index for index. Adds increment, trash and text edits decrement, and
     * onBtnNewScreenOk passes on the identifiers whose count is still above zero.
     */
    private ArrayList<String> mListProductUsed = new ArrayList<String>();

    private ArrayList<Integer> mListProducrUsedCount = new ArrayList<Integer>();

    Boolean mIsRestore = false;

    // check ve dung luong
    private Boolean mOutHeapSize = false;

    /**
     * Copy of the last touch on the old dialog's horizontal strip. MotionEvent.obtain makes a
     * separate event, so it stays usable after the original is recycled; category clicks replay it
     * as ACTION_DOWN.
     */
    private MotionEvent mHsvTouchEvent = null;

    /* Template */
    int mTemplateId;
    /**
     * True when opened from a template (the "use_template" extra); onResume skips its own draft
     * reload in that case.
     */
    public Boolean mIsTemplate;
    private Button mBtnCloseEditBar;
    /**
     * Substring that marks a path as a web address: any path containing "http" is downloaded
     * instead of read from storage.
     */
    String IF_IS_GET_IMAGE_FROM_WEB = "http";

    /**
     * Mask of the template slot being filled, copied from the selected entity in
     * showPhotoDialogTemplate and sent to the crop screen by openCropDialog. resizeBitMapTemplate
     * reads the id and product id to decide between keeping the aspect ratio and stretching to the
     * slot.
     */
    private int mMaskId = -1;
    private String mMaskProductId = "";
    private float mMaskRotation = 0.0F;
    /**
     * Static handle returned by getInstance so other screens can reach the running editor. It is
     * set at the end of initWidgets and cleared in onDestroy, so it is null while no editor
     * exists.
     */
    private static NewEditPhotoActivity mActivity;

    /**
     * Stops the template photo dialog from opening twice; it is set when the dialog opens and
     * cleared when a choice is made or the dialog is cancelled.
     */
    public boolean mIsShowPhotoDialogTemplate = false;

    /**
     * Thumbnails decoded by LoadItemImages for the pickers. A new thumbnail equal in content to a
     * stored one is replaced by the stored one, and the old dialog recycles all of them when it is
     * dismissed.
     */
    private ArrayList<Bitmap> mBitmapDialog = new ArrayList<Bitmap>();

    /**
     * Set by finish() and cleared in onResume. updateBackgroundDraft, saveImageItemDraft and
     * SaveDraftToAlbum return early while it is set, so no new draft write starts once the screen
     * begins closing.
     */
    boolean mIsActivityFinish = false;

    /**
     * Allows missing category icons to be requested from the server. onResume sets it true and
     * closing a picker sets it false, so each visit to the screen requests icons only while its
     * first picker is open.
     */
    private boolean mFirstItemClick = true;

    /**
     * OK button; onBtnNewScreenOk disables it while the save starts and onResume enables it again.
     */
    private Button mBtnNewScreenOk;
    Intent mSharedIntent;
    public static Boolean sIsNotSave = true;// No cause any changes
    public static Boolean sFromFacebook = false;
    /**
     * Encoded background bytes as loaded from the draft, the template or the product row.
     * saveToFile writes these back when isNewBackground is false, so an unchanged background is
     * stored without encoding the drawable again.
     */
    public byte[] mPreviewByteSave;

    /**
     * Background has changed
     */
    public Boolean isNewBackground = false;
    /**
     * Text dialog currently shown; onPause, onResume and LoadFontProduct forward lifecycle state
     * and font updates to it.
     */
    private AddTextDialogFragment mTextDialog;
    /**
     * Set when a text dialog opens; onResume and LoadFontProduct use it to decide whether to
     * forward to mTextDialog.
     */
    public static boolean sIsShowingTextDialog = false;

    /**
     * True while a photo is being picked for a template slot. Result handlers show an error
     * instead when a draft reload interrupts the pick, and each photo result clears the flag.
     */
    public static boolean mIsTemplatePhotoPress = false;

    private LinearLayout mLlBarEdit;

    /**
     * Product details fetched by GetCategoryTask (name, owner, image URL, sale fields, identifier,
     * type). SaveDataToFile adds the file name and copies the values into the CategoryFileObject
     * it saves.
     */
    private HashMap<String, String> mCateData = new HashMap<String, String>();

    /**
     * DOWNLOAD_ID_NONE means no download is running.
     */
    private long mDownloadId = DOWNLOAD_ID_NONE;
    /**
     * Download progress dialog created by GetCategoryTask; the download tasks write percentages
     * into it and the failure paths dismiss it.
     */
    private ProgressDialog mDialog;

    /**
     * While true, dismissDownloadingDialog skips updating the default stamp flag.
     */
    private Boolean TEST = false;

    /**
     * Set by GetCategoryTask when the fixed stamp pack is the one being downloaded;
     * dismissDownloadingDialog then clears PRE_OLD_STAMP_DEFAULT and reloads the stamp categories.
     */
    public Boolean mDownloadOldStampDefault = false;

    /**
     * Rows of the stored draft as first loaded, filled by LoadDraftFromDatabase.
     * DeleteFromDatabase writes them back under their original ids when the user discards changes
     * to that draft.
     */
    private ArrayList<TableItem> itemListBackup = new ArrayList<TableItem>();
    private ArrayList<TablePhoto> photoListBackup = new ArrayList<TablePhoto>();
    private ArrayList<TableText> textListBackup = new ArrayList<TableText>();

    /**
     * Snapshot of a stored draft's album file and header, taken when a draft with a negative id is
     * loaded; DeleteFromDatabase restores both when the changes are discarded.
     */
    private TableFile mFileDraftBackup;
    private TableDraftFile mDraftNotChange;

    /**
     * Listener with empty callbacks, set on both page indicators.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }
    };

    /**
     * True once the canvas was resized to the full BACKGROUND_ASPECT_RATIO. Product backgrounds
     * are then decoded whole instead of decoded and cropped to the canvas.
     */
    private boolean mIsShowAllBackground = false;

    /**
     * Receiver that closes this screen when the home screen announces that it opened; registered
     * once in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mReceiver = null;

    /**
     * Builds the screen and decides how the canvas is filled. initWidgets must run before any
     * loader because every loader writes into photoView, and db must be assigned before
     * checkTemplateHasDeletedItem, which reads the field directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ContextManager.feedContext(getApplicationContext());

        ALog.e("NewEditPhotoActivity", "NewEditPhotoActivity onCreate");

        this.setContentView(R.layout.activity_new_photo_screen);

        // The update task gets its own progress dialog, which onPause dismisses.
        mDialogUpdate = new ProgressDialog(NewEditPhotoActivity.this);
        new UpdateDatabase(NewEditPhotoActivity.this, true, mDialogUpdate).execute();

        // Static flags outlive a screen instance, so they are reset here for the new one.
        sFromFacebook = false;
        PhotoView.sIsSelectObject = true;
        sIsNotSave = true;
        MemoryManager.sStartAvaiMemory = 0;

        /* *************************************** CHECK COUNTRY */
        String country;
        // Country code, display name and ISO3 code joined with underscores; the result is only
        // logged.
        country = getResources().getConfiguration().locale.getCountry()
                + "_"
                + getResources().getConfiguration().locale.getDisplayCountry()
                + "_"
                + getResources().getConfiguration().locale.getISO3Country();

        ALog.d("Country", country);

        // Restore preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();

        // Edit mode is restored from preferences a single time: the stored value is read and
        // overwritten with false in the same step.
        SessionData.IS_EDIT_PHOTO = settings.getBoolean(PREFERENCES_IS_EDIT_PHOTO, false);
        editor.putBoolean(PREFERENCES_IS_EDIT_PHOTO, false);
        editor.commit();

        mHasNotLoadedDraft = settings.getBoolean(HAS_NOT_LOADED_DRAFT, false);
        // Arms the flag that onResume checks before reloading a pending draft; onActivityResult
        // clears it when a result arrives first.
        settings.edit().putBoolean(PREFERENCES_IS_CAPTURE, true).commit();

        String model = android.os.Build.MODEL;

        ALog.e("", "Run oncreateeee - mPhotoDirPath: " + mPhotoDirPath + " - MODEL: " + model);

        // Views must exist before the loaders below run, since those write into photoView and the
        // pickers.
        initWidgets();

        // load Items, backgrounds and fonts
        new LoadItemCategory().execute();

        // Stamp and background categories load in the background. Each task sets
        // SessionData.PRODUCT_TYPE in onPreExecute, which runs inside execute(), so after these
        // two calls it holds "background" until loadFontCategory or a picker changes it.
        new LoadBackgroundCategory().execute();

        // Fonts already loaded by the home screen are reused; only when none are cached does
        // loadFontCategory read them, synchronously on the UI thread.
        mFonts = HomeScreenActivity.sFonts;
        if (mFonts == null) {
            // Load Font category
            loadFontCategory();
        }

        mListSelectPath.clear(); // clear random background

        mPicturePath = ""; // clear download background

        mIsTemplate = this.getIntent().getBooleanExtra("use_template", false);

        String type = this.getIntent().getType();

        // Content shared in as a JPEG always starts a new collage, overriding the stored edit
        // flag.
        if (type != null) {
            if (type.equals("image/jpeg")) {
                SessionData.IS_EDIT_PHOTO = false;
            }
        }

        db = SessionData.getWriteableDb();

        // Three entry paths: a template, a new collage (possibly opened from a stored draft), or
        // editing a stored file. Each ends in a task that fills the canvas and sets currentDraft.
        if (mIsTemplate) {

            // -100 is the fallback when the intent carries no template id.
            mTemplateId = this.getIntent().getIntExtra("template_id", -100);

            Log.e("mIsTemplate", "mTemplateId: " + mTemplateId);

            checkTemplateHasDeletedItem();
        }
        else if (SessionData.IS_EDIT_PHOTO == false) {
            ALog.e("ONCREATE", "!IS_EDIT_PHOTO: " + SessionData.IS_EDIT_PHOTO);

            useDraft = this.getIntent().getBooleanExtra("use_draft", false);

            ALog.e("USE DRAFT", "" + useDraft);

            if (useDraft) {
                // Stored drafts arrive with their id; otherwise mDraftUsedId stays 0, which
                // deleteDraft and DeleteFromDatabase read as no stored draft.
                mDraftUsedId = this.getIntent().getIntExtra("draft_id", 0);
                ALog.e("mDraftUsedId", "_" + mDraftUsedId);

                mLoadDraft = new LoadDraftFromDatabase();
                mLoadDraft.execute(mDraftUsedId);
            } else if (this.getIntent() == null
                    || this.getIntent().getData() == null && (this.getIntent().getType() == null
                    || this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM) == null)) {
                //
                // Check First Tutorial Screen will be start or not - First Using
                //
                SharedPreferences firstUsePref = getSharedPreferences(FIRST_USE_PREF_NAME, 0);
                // Only a plain launch, with neither a data URI nor shared content, reaches the
                // first-use tutorial; the flag is written false as soon as the tutorial starts.
                if (firstUsePref.getBoolean(FIRST_USE_KEY, true)) {
                    Intent intent = new Intent(this, FirstTutorialScreenActivity.class);
                    startActivityForResultWithoutAnimation(intent, FIRST_TUTORIAL_REQUEST_CODE);
                    // Mark the first tutorial is finished
                    firstUsePref.edit().putBoolean(FIRST_USE_KEY, false).commit();
                }
            }
        } else {

            // Edit mode: the "id" extra names the stored file, so getExtras() must not be null on
            // this path.
            int id = this.getIntent().getExtras().getInt("id");
            mCurrentFileId = id;

            // When a draft is still waiting after recreation, the stored file is not copied again;
            // onResume or a result handler reloads that draft instead.
            mHasNotLoadedDraft = settings.getBoolean(HAS_NOT_LOADED_DRAFT, false);
            editor.commit();

            // Load the file only when no draft is waiting to be loaded.
            if (!mHasNotLoadedDraft) {
                ALog.e("ONCREATE", "IS_EDIT_PHOTO: " + SessionData.IS_EDIT_PHOTO);
                ALog.i("EDIT PHOTO", "ID :" + id);

                // Load photo async
                AsyncTask<Integer, Void, Void> loadPhotoAsync = new LoadFileFromDatabase();
                loadPhotoAsync.execute(id);
            }
        }

        // Registered once per instance; onDestroy unregisters it.
        if(mReceiver == null){
            // Finish this screen when the home screen is opened.
            IntentFilter filter = new IntentFilter(
                    "jp.co.veldavik.android.papelook.hellokittycollage.broadcastsender.HOME_SCREEN_ACTIVITY_OPENED");

            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    NewEditPhotoActivity.this.finish();
                }
            };

            registerReceiver(mReceiver, filter);
        }
    }

    /**
     * Runs after onActivityResult when coming back from another screen, so it sees flags those
     * handlers already cleared. It reloads a pending draft, enables OK again, resumes the text
     * dialog and picks up shared images.
     */
    @Override
    protected void onResume() {
        mIsActivityFinish = false;
        // Allows icon requests again for the next picker opened in this visit.
        mFirstItemClick = true; // Reset key when get back from other activities.
        super.onResume();
        ContextManager.feedContext(getApplicationContext());

        ALog.i("onResume",
                "onResume MemoryManager: " + MemoryManager.getAvaiMemory(this) + " ---- getCpuUsage: "
                        + MemoryManager.getCpuUsage());

        // Tells shared session code that this editor is the screen to return to.
        SessionData.setmFlagScreen(Define.BACK_TO_NEW_EDIT_PHOTO);

        // Restore preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        Boolean isCapturePhoto = settings.getBoolean(NewEditPhotoActivity.PREFERENCES_IS_CAPTURE, false);

        // A pending draft is reloaded here only when no result handler ran since creation (the
        // capture flag is still true) and the screen is not showing a template; otherwise the
        // result handler has already reloaded it.
        if (mHasNotLoadedDraft == true && isCapturePhoto == true && mIsTemplate == false) {
            mHasNotLoadedDraft = false;

            // Negative ids are stored drafts loaded by id; otherwise the single working draft row
            // is looked up.
            if (mDraftUsedId < 0) {
                LoadDraftFromDatabase mLoadDraft = new LoadDraftFromDatabase(true);
                mLoadDraft.execute(mDraftUsedId);

                ALog.e("onResume", "LoadDraftFromDatabase : draft id " + mDraftUsedId);
            } else {
                SQLiteDatabase db = SessionData.getWriteableDb();
                TableDraftFile currentDraft = TableDraftFile.getDraftFile(db);
                if (currentDraft != null) {
                    LoadDraftFromDatabase mLoadDraft = new LoadDraftFromDatabase(true);
                    mLoadDraft.execute(currentDraft.getId());
                    ALog.e("onResume", "LoadDraftFromDatabase");
                }
            }
        }

        // Reset this value at the end of onResume()
        settings.edit().putBoolean(PREFERENCES_IS_CAPTURE, false).commit();

        // Enables OK again; onBtnNewScreenOk disables it when it opens the save screen.
        mBtnNewScreenOk.setEnabled(true);

        // Resume the text dialog if it was showing.
        if (sIsShowingTextDialog == true) {
            ALog.e("onResume", "sIsShowingTextDialog: true");
            if (mTextDialog != null) {
                mTextDialog.onResumeFromActivity();
            }
        }

        //handle share image from other apps
        mSharedIntent = this.getIntent();

        // Content shared through EXTRA_STREAM is copied into the intent's data, so the single
        // check below covers both ways of sharing.
        if (mSharedIntent.getType() != null) {

            Uri uri = mSharedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                mSharedIntent.setData(uri);
            }
        }

        if (mSharedIntent.getData() != null) {
            // The shared image is handled a second later through receiveImg, which reuses the
            // device-gallery result path.
            new Handler().postDelayed(receiveImg, 1000);
        }
    }

    /**
     * Keeps the newest intent so the next onResume sees newly shared content instead of the intent
     * the screen was created with.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Runs the shared intent through the device-gallery result handler as a successful pick, then
     * clears its data so later resumes do not add the same image again.
     */
    private final Runnable receiveImg = new Runnable() {
        public void run() {
            onActivityResult(GET_IMAGE_GALLERY_DEVICE_REQUEST_CODE, Activity.RESULT_OK, mSharedIntent);
            mSharedIntent.setData(null);
        }
    };

    /**
     * Leaves the text dialog ready to be restored and closes the update progress dialog.
     */
    @Override
    protected void onPause() {
        ALog.e("onPause", "onPause");
        super.onPause();

        // close dialog text if it is showing
        if (mTextDialog != null) {
            mTextDialog.reloadPreviousHeight_mRlRoot();
            mTextDialog.onPauseFromActivity();
        }

        if (mDialogUpdate != null) {
            mDialogUpdate.dismiss();
        }
        mDialogUpdate = null;
    }

    @Override
    protected void onRestart() {
        ALog.e("onRestart", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onStop() {
        ALog.e("onStop", "onStop");
        super.onStop();

    }

    /**
     * Reads back what onSaveInstanceState put in preferences: the camera path, the pending-draft
     * flag and the template-slot flag. The stored pending-draft flag is reset after reading so a
     * later creation does not reload again.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore preferences
        mIsRestore = true;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        mPhotoDirPath = settings.getString(PREFERENCES_IMAGE, null);
        SharedPreferences.Editor editor = settings.edit();

        mHasNotLoadedDraft = settings.getBoolean(HAS_NOT_LOADED_DRAFT, false);

        mIsTemplatePhotoPress = settings.getBoolean(TEMPLATE_PHOTO_PRESS, false);

        editor.putBoolean(HAS_NOT_LOADED_DRAFT, false);
        editor.commit();

        ALog.e("onRestoreInstanceState", "onRestoreInstanceState:" + mPhotoDirPath);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Save draft photo to album
     */
    private class SaveDraftToAlbum extends AsyncTask<TableAlbum, Void, Void> {
        /**
         * Waits two seconds, then copies the canvas into the draft album. Every edit cancels this
         * task with interruption and starts another, so for all but the last edit of a burst the
         * sleep ends in the catch and only one save runs.
         */
        @Override
        protected Void doInBackground(TableAlbum... albums) {
            try {
                if (mIsActivityFinish) {
                    return null;
                }

                ALog.e("sleep save", "begin sleep");
                Thread.sleep(2000);

                if (mIsActivityFinish || isCancelled()) {
                    return null;
                }

                ALog.e("sleep save", "finish sleep:" + isCancelled());
                // saveToAlbum checks cancellation again between writes, so a cancel arriving
                // during the save stops it part way.
                saveToAlbum(albums[0], null);
                ALog.i("AsyncTask", "not cancel");
            } catch (InterruptedException e) {
                ALog.e("sleep save", "exception sleep");
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Reads the background categories without icon bytes into mBackgroundCategoryList; the
     * background picker uses whatever list is there when it opens.
     */
    private class LoadBackgroundCategory extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {
            super.onPreExecute();
            SessionData.PRODUCT_TYPE = "background";
        }

        @Override
        protected Void doInBackground(Void... params) {
            mBackgroundCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(
                    SessionData.getReadableDb(),
                    "background");

            return null;
        }
    }

    /**
     * Reads the stamp categories without icon bytes into mItemCategoryList; store and background
     * results run it again to refresh the list.
     */
    private class LoadItemCategory extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {
            super.onPreExecute();
            SessionData.PRODUCT_TYPE = "stamp";
        }

        @Override
        protected Void doInBackground(Void... params) {
            mItemCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(
                    SessionData.getReadableDb(),
                    "stamp");

            return null;
        }
    }

	/**
	 * Writes state to shared preferences rather than to outState, because onCreate and
	 * onRestoreInstanceState read these values on the next creation; commit writes them before the
	 * method returns.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// A recreation may follow this call, so onDestroy must keep the temporary images.
		mPossibleDestroy  = false;

		ALog.e("NewEditPhotoActivity onSaveInstanceState", "NewEditPhotoActivity onSaveInstanceState");
		SharedPreferences preferences = getSharedPreferences("NewEditPhotoActivity", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		//Save loaded draft
		if (currentDraft == null) {
			// A non-null draft means something was saved; true makes the next creation reload it
			// once a result comes back.
			editor.putBoolean("has_not_loaded_draft", false);
		}else{
			editor.putBoolean("has_not_loaded_draft", true);
		}

		// The camera path is stored only while a photo source is open, and only once per launch.
		if (isGetPhoto) {
			editor.putString("image_path", mPhotoDirPath);
			isGetPhoto = false;
		}

		// The saved canvas size lets initWidgets size photoView before its first layout after
		// recreation.
		editor.putInt("phtotoview_width", photoView.getWidth());
		editor.putInt("photoview_height", photoView.getHeight());
		editor.putBoolean("is_edit_photo", SessionData.IS_EDIT_PHOTO);
		// Writes the capture flag back with its current value.
		editor.putBoolean("is_capture_photo",preferences.getBoolean("is_capture_photo", false));

		ArrayList<MultiTouchEntity> mImages = photoView.getmImages();
		ALog.e("images size", ""+mImages.size());
		// True when the draft has background bytes or the canvas has entities; otherwise
		// draft_empty is set and the crop result skips the reload.
		if (currentDraft != null && currentDraft.getBackgroundBytes() != null || mImages != null && mImages.size() != 0) {
			editor.putBoolean("draft_empty", false);
		}else{
			ALog.e("images size", ""+mImages.size()+ " Luu draft");
			editor.putBoolean("draft_empty", true);
		}
		editor.putBoolean("template_photo_press", mIsTemplatePhotoPress);
		editor.commit();


		ALog.e("onSaveInstanceState", "onSaveInstanceState: "+ mPhotoDirPath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Send screen view
		AnalyticUtils.sendView("/NewEditPhotoActivity");
	}

	/**
	 * Marks the screen as finishing before anything else so background draft writers see the flag,
	 * drops the drawing cache, and recycles the pin's bitmap before the platform finish runs.
	 */
	@Override
	public void finish() {
		ALog.e("finish", "finish finish finish");
		mIsActivityFinish = true;
		mPossibleDestroy = true;

		photoView.destroyDrawingCache();
		BitmapDrawable bd =  (BitmapDrawable) mImgvPin.getDrawable();
		if(bd!=null){
			try {
				Bitmap bitmap = bd.getBitmap();
				if(bitmap!=null)
					bitmap.recycle();
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
		}
		System.gc();

		super.finish();
	}

	/**
	 * Makes the undo bar respond to clicks.
	 */
	private void undoBarEnable(){
		mRlBarUndo.setClickable(true);
	}

	private void undoBarDisable(){
		mRlBarUndo.setClickable(false);
	}

	/**
	 * Looks up the views, inflates both picker layouts once for reuse, wires the pin drag and fits
	 * the canvas to the background ratio after the first layout; it also publishes this instance
	 * through mActivity.
	 */
	private void initWidgets(){
		
		mRlBarCrop = (RelativeLayout) findViewById(R.id.bar_crop);
		mRlBarUndo = (RelativeLayout) findViewById(R.id.bar_undo);
		mRlBarText = (RelativeLayout) findViewById(R.id.bar_text);
		
		photoView = (PhotoView) findViewById(R.id.photoView);
		mLlBarEdit = (LinearLayout) findViewById(R.id.llBarEdit);
		llMenuLayout = (LinearLayout) findViewById(R.id.llMenuLayout);
		mBtnCloseEditBar = (Button) findViewById(R.id.btn_close_bar_edit);
		mBtnNewScreenOk = (Button) findViewById(R.id.btnNewScreenOk);

		mImgvPin = (ImageView) findViewById(R.id.imgvPin);
		
		mFlPager = (FrameLayout) findViewById(R.id.fl_edit_area);
		// Hidden until a menu button puts a picker into it.
		mFlPager.setVisibility(View.GONE);
		LayoutInflater inflater = LayoutInflater.from(this);
		
		
		// Both picker layouts are inflated once without a parent and swapped into mFlPager
		// whenever a picker opens.
		mLlItemPager = (LinearLayout) inflater.inflate(R.layout.dialog_item_pick_new_ui, null);
		mItemPager = (ViewPager)mLlItemPager.findViewById(R.id.pager_item);
		
		
		mLlBackgroundPager = (LinearLayout) inflater.inflate(R.layout.dialog_background_pick_new_ui, null);
		mBackgroundPager = (ViewPager)mLlBackgroundPager.findViewById(R.id.pager_background);
		
		// Japanese locales label the button with done_text, all others with ok.
		if (getResources().getConfiguration().locale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
			mBtnNewScreenOk.setText(R.string.done_text);
		}else{
			mBtnNewScreenOk.setText(R.string.ok);
		}
		
		// Dragging the pin scales and rotates the selected image around its center
		mImgvPin.setOnTouchListener(new View.OnTouchListener() {

			// Every touch on the pin cancels a pending draft save; ACTION_UP stores the new scale
			// and angle, which starts a fresh one.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				cancelSaveDraftAsync();
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ALog.e("ACTION", "DOWN");
					// Remembers where inside the pin the finger landed.
					mDetaTouchX = (int) (event.getRawX() - mImgvPin.getLeft());
					mDetaTouchY = (int) (event.getRawY() - mImgvPin.getTop());
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					ALog.e("ACTION", "MOVE");

					RelativeLayout.LayoutParams imgvPinLayoutParams = (RelativeLayout.LayoutParams)mImgvPin.getLayoutParams();
					// New top-left of the pin, clamped so the whole pin stays inside the canvas;
					// e.g. a canvas 720 wide and a pin 60 wide allow x from 0 to 660.
					int x = (int) (event.getRawX() - mDetaTouchX);
					int y = (int) (event.getRawY() - mDetaTouchY);

					int widthView = photoView.getMeasuredWidth() - mImgvPin.getWidth();
					int heightView = photoView.getMeasuredHeight() - mImgvPin.getHeight();

					if (x < 0) x = 0;
					else if (x > widthView) x = widthView;

					if (y < 0) y = 0;
					else if (y > heightView) y = heightView;

					if (imgvPinLayoutParams != null && mImgvPin != null) {

						imgvPinLayoutParams.leftMargin = x;
						imgvPinLayoutParams.topMargin = y;
						mImgvPin.setLayoutParams(imgvPinLayoutParams);

					}

					// Scale follows the pin's distance from the entity centre: grabbed at 100 px
					// with scale 1.0 and moved out to 150 px, the factor is 1.5 and the new scale
					// 1.5.
					float touchX = x + (mImgvPin.getWidth()/2);
					float touchY = y + (mImgvPin.getHeight()/2);

					mCurrentSelectedImg = photoView.getCurrentSelectedImg();
					double dxSquared = Math.pow((mCurrentSelectedImg.getCenterX() - touchX), 2);
					double dySquared = Math.pow((mCurrentSelectedImg.getCenterY() - touchY), 2);
					mD2 = Math.sqrt(dxSquared + dySquared);
					float touchScale = (float) (mD2 / mD1);
					float newScale = mSelectedImgScale * touchScale;
					float newPosY = mCurrentSelectedImg.getCenterY() - touchY;
					float newPosX = mCurrentSelectedImg.getCenterX() - touchX;
					// Rotation adds how far the centre-to-pin line has turned since the grab,
					// measured with atan2 in radians, to the angle the entity had when it was
					// grabbed.
					float pinAngle = (float) Math.atan2(newPosY, newPosX);
					float angleChange =  (pinAngle-mAngleLine1);
					float newAngle = mSelectedAngle + angleChange;


					photoView.setPinTransform(mCurrentSelectedImg, newScale, newAngle);

					ALog.e("SCALE", "SCALE: " + newScale);
					ALog.e("D1 D2", "D1 D2: " + mD1 + ", " + mD2);
					ALog.e("TOUCH_IN_ARROW", "XY: " + mCurrentSelectedImg.getCenterX() + ", " + mCurrentSelectedImg.getCenterY());

				}else if(event.getAction() == MotionEvent.ACTION_UP){
					// Stores the final transform once the drag ends; this also reschedules the
					// album save.
					updateMetadataImageItemDraft((ImageItem)mCurrentSelectedImg);
				}

				return true;
			}
		});
		
		SharedPreferences preferences = getSharedPreferences("NewEditPhotoActivity", MODE_PRIVATE);

		ALog.e("photoview size Prefs", preferences.getInt("phtotoview_width", 0)+":"+photoView.getHeight());

		// A canvas size saved before recreation is applied before layout, so code that runs first
		// already has dimensions to work with.
		if (preferences.getInt("phtotoview_width", 0) > 0) {
			photoView.setWidth(preferences.getInt("phtotoview_width", 0));
			photoView.setHeight(preferences.getInt("photoview_height", 0));
		}
		// Runs once after the first layout and then removes itself. It sizes the canvas to
		// BACKGROUND_ASPECT_RATIO when the screen has room and records the resulting size in
		// PhotoView.
		photoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				// Statusbar height
				int resourceId = NewEditPhotoActivity.this.getResources().getIdentifier("status_bar_height", "dimen", "android");
				// Status bar height from the platform dimension, or 0 when that resource does not
				// exist.
				int statusBarHeight = 0;
				if (resourceId > 0) {
					statusBarHeight = NewEditPhotoActivity.this.getResources().getDimensionPixelSize(resourceId);
				}

				// Photoview size
				DisplayMetrics displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

				RelativeLayout rlTopbar = (RelativeLayout) findViewById(R.id.rl_top_bar);
				// Vertical room available for the canvas: screen height minus the top bar, the
				// menu bar and the status bar.
				int contentSpaceSize = displayMetrics.heightPixels - rlTopbar.getHeight() - llMenuLayout.getHeight() - statusBarHeight;

				ALog.e("photoview size", photoView.getWidth()+":"+photoView.getHeight()+"||"+contentSpaceSize);

				FrameLayout rootLayoutPhoto = (FrameLayout) findViewById(R.id.flPhotoView);
				
				// A canvas flatter than the ratio (e.g. 720 x 900 gives 1.25) lets the photo area
				// extend under the top bar, which turns transparent with see-through buttons; the
				// bar's height is then added back to the available room.
				if ((float)photoView.getHeight()/photoView.getWidth() < BACKGROUND_ASPECT_RATIO) {
					RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					layoutParams2.addRule(RelativeLayout.ABOVE, llMenuLayout.getId());
					layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					rootLayoutPhoto.setLayoutParams(layoutParams2);
					int topBarSize = rlTopbar.getHeight();
					
					rlTopbar.setBackgroundColor(Color.TRANSPARENT);
					((Button)findViewById(R.id.btnNewScreenCancel)).setBackgroundResource(R.drawable.edit_btn_cancel_ios4_trans60);
					((ImageButton)findViewById(R.id.btnHelp)).setImageResource(R.drawable.edit_icon_help_trans60);
					mBtnNewScreenOk.setBackgroundResource(R.drawable.edit_btn_save_ios4_trans_60);
					mBtnNewScreenOk.setTextColor(Color.WHITE);
					
					contentSpaceSize += topBarSize;
				}

				ALog.e("photoview size-again", photoView.getWidth()+":"+contentSpaceSize);
				// With room for a full-ratio canvas (e.g. width 720 and room 1000 give 1.39, at
				// least 1.37), the height becomes width * 1.37 and backgrounds are later shown
				// whole; otherwise the laid-out size is kept and backgrounds are cropped to it.
				if ((float)contentSpaceSize/photoView.getWidth() >= BACKGROUND_ASPECT_RATIO) {

					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(photoView.getWidth(), (int) (photoView.getWidth() * BACKGROUND_ASPECT_RATIO), Gravity.CENTER);
					// Extra room pushes the canvas to the bottom; without extra room the area
					// around it gets a dark grey fill.
					if (contentSpaceSize > photoView.getHeight()) {
						layoutParams.gravity = Gravity.BOTTOM;
					}else{
						rootLayoutPhoto.setBackgroundColor(Color.DKGRAY);
					}

					photoView.setLayoutParams(layoutParams);
					photoView.requestLayout();
					photoView.invalidate();
					
					mIsShowAllBackground = true;

					ALog.e("photoview size-aspect", photoView.getWidth()+":"+photoView.getHeight()+"||"+layoutParams.height);

					photoView.setWidth(layoutParams.width);
					photoView.setHeight(layoutParams.height);
				}else{
					photoView.setWidth(photoView.getWidth());
					photoView.setHeight(photoView.getHeight());

				}
				// Starts with the main menu visible and nothing selected.
				hideButton();

				ViewTreeObserver obs = photoView.getViewTreeObserver();
				// removeOnGlobalLayoutListener exists from API 16; older systems only have the
				// earlier name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					obs.removeOnGlobalLayoutListener(this);					
				} else {
					obs.removeGlobalOnLayoutListener(this);
				}

			}
		});
		
	
		// Published last, after every view field is set.
		mActivity = this;
	}

	/**
	 * Full-screen dialog version of the stamp picker; the menu button opens itemPickDialogNewUI
	 * instead. Category tiles fill a horizontal strip, and LoadItemProduct fills three table rows
	 * with the selected category's products.
	 */
	@SuppressWarnings("deprecation")
	private void itemPickDialog(){
		
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.dialog_item_pick);
		
		final RelativeLayout rlOldStamp = (RelativeLayout) dialog.findViewById(R.id.rlOldStamp);
		rlOldStamp.setVisibility(View.GONE);
		
		// Closing the dialog ends the first-picker window for icon requests and recycles every
		// thumbnail decoded for it.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				mFirstItemClick = false;
				if (mBitmapDialog.size() > 0) {
					for (Bitmap bitmap : mBitmapDialog) {
						if (bitmap != null) {
							bitmap.recycle();
						}
					}
				}
			}
		});

		final RelativeLayout rlRootOnTop = (RelativeLayout) dialog
				.findViewById(R.id.rlRootOnTop);

		// Tapping the dim area around the content closes the dialog.
		rlRootOnTop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		mCurrentItemCategoryIndex = 0;
		
		// swallow clicks on the content area so they do not reach the root
		View llShowArea = dialog.findViewById(R.id.llShowArea);
		llShowArea.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});

		final ViewSwitcher vscherItem = (ViewSwitcher) dialog
				.findViewById(R.id.vscherItem);
		final HorizontalScrollView hsvItem = (HorizontalScrollView) dialog
				.findViewById(R.id.hsv_item);

		vscherItem.setDisplayedChild(0);

		final LinearLayout llItemCategory = (LinearLayout) dialog
				.findViewById(R.id.llItemCategory);

		int sizeItem = getResources().getDimensionPixelSize(
				R.dimen.item_picker_width);

		LinearLayout.LayoutParams parasItemCategory = new LinearLayout.LayoutParams(
				sizeItem, sizeItem);

		final ArrayList<ImageView> imgvItemCategory = new ArrayList<ImageView>();

		final TextView tvStampCategoryName = (TextView) dialog
				.findViewById(R.id.tvStampCategoryName);

		// Keeps a copy of the latest strip touch for replay after a category click; returning
		// false leaves normal scrolling untouched.
		hsvItem.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mHsvTouchEvent = MotionEvent.obtain(event);
				return false;
			}
		});

		// A placeholder tile goes in at index 0 first; each category tile is inserted at 0 too, so
		// the placeholder ends up last and the categories appear in reverse list order.
		Bitmap bitmap = EncodeImageUtil.drawableToBitmap(getResources().getDrawable(
				R.drawable.sns_null));

		ImageView imgvCategory = new ImageView(this);
		LinearLayout.LayoutParams llparas = new LinearLayout.LayoutParams(
				sizeItem, sizeItem);
		imgvCategory.setPadding(10, 10, 10, 10);
		imgvCategory.setLayoutParams(llparas);
		imgvCategory.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imgvCategory.setImageBitmap(bitmap);

		llItemCategory.addView(imgvCategory, 0);

		if (mItemCategoryList != null && mItemCategoryList.size() > 0) {
			for (int i = 0; i < mItemCategoryList.size(); i++) {
				
				final TableItemCategory categoryItem = mItemCategoryList.get(i);

				ALog.e("NAME NAME", i + "  mItemCategoryList NAME: "
						+ categoryItem.getName());

				// Categories whose products are all gone are deleted from the database and get no
				// tile.
				if (TableItemProduct.countItemsOfCategory(
						SessionData.getReadableDb(), categoryItem.getId()) == 0) {
					TableItemCategory.deleteCategory(
							SessionData.getWriteableDb(), categoryItem.getId());
					continue;
				}

				Bitmap bmCategory = null;

				byte[] array = TableItemCategory.getBytesOfCategoryById(
						SessionData.getDb(), categoryItem.getId());
				bmCategory = BitmapUtil.resizePreviewByte(array);

				// A category without a stored icon gets one requested from the server, but only
				// while the first picker of this visit is open. The tile stays blank now and shows
				// the icon the next time the picker is built.
				if (bmCategory == null && mFirstItemClick) {
					// executeOnExecutor with the thread pool lets icon requests run side by side;
					// before API 11 only execute() exists.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

						new LoadIconOfPack(categoryItem.getId())
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
										new String[] { categoryItem.getProductIdentifier() });
					} else {

						new LoadIconOfPack(categoryItem.getId())
								.execute(new String[] { categoryItem.getProductIdentifier() });
					}

				}

				ImageView imgv = new ImageView(this);
				LinearLayout.LayoutParams llparas1 = new LinearLayout.LayoutParams(
						sizeItem, sizeItem);
				imgv.setPadding(10, 10, 10, 10);
				imgv.setLayoutParams(llparas1);
				imgv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imgv.setLayoutParams(parasItemCategory);
				imgv.setImageBitmap(bmCategory);

				imgvItemCategory.add(imgv);

				final int index = i;

				imgv.setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								rlOldStamp.setVisibility(View.GONE);

								// Tiles are in reverse order, so the list index is mirrored: with
								// 5 categories, index 0 gives n = 4 and index 4 gives n = 0.
								final int n = mItemCategoryList.size()
										- index - 1;

								ALog.e("NormalCategory", "onClick at index: "
										+ n);

								// normal category
								if (mCurrentItemCategoryIndex == n) {
									return;
								}
								

								ALog.e("NormalCategory",
										"Load normal category");

								mCurrentItemCategoryIndex = n;

								vscherItem.setDisplayedChild(0);
								// Marks the clicked tile and resets every other tile's colour.
								v.setBackgroundColor(Color.parseColor("#4C4C4C"));

								for (int j = 0; j < imgvItemCategory.size(); j++) {
									if (imgvItemCategory.get(j) != v) {
										imgvItemCategory.get(j)
												.setBackgroundColor(Color
														.parseColor("#555555"));
									}
								}

								ALog.e("",
										"v.getId(): " + v.getId());
								tvStampCategoryName.setText(categoryItem
										.getName());
								// Replaces any product load still running for the dialog with this
								// category's.
								loadItemCategoryAsync(new LoadItemProduct(
										dialog, categoryItem.getId(),
										categoryItem.getProductIdentifier()));

								// Feeds the saved strip touch back as ACTION_DOWN; the
								// onTouchEvent call inside the log message sends it a second time.
								if (mHsvTouchEvent != null) {
									mHsvTouchEvent
											.setAction(MotionEvent.ACTION_DOWN);
									hsvItem.onTouchEvent(mHsvTouchEvent);
									ALog.e("TOUCH",
											" Touch:"
													+ hsvItem
															.onTouchEvent(mHsvTouchEvent));
								}
							}
						});
				llItemCategory.addView(imgv, 0);

				// The last list entry is the leftmost tile and starts highlighted.
				if (index == mItemCategoryList.size() - 1) {
					imgv.setBackgroundColor(Color.parseColor("#4C4C4C"));
					tvStampCategoryName.setText(categoryItem.getName());
				}
			}
			// Preloads the products of that last category so the dialog opens with content.
			int count = mItemCategoryList.size() - 1;
			if (count >= 0) {
				((TextView) dialog.findViewById(R.id.tvStampCategoryName))
						.setText(mItemCategoryList.get(count).getName());
				loadItemCategoryAsync(new LoadItemProduct(dialog,
						mItemCategoryList.get(count).getId(),
						mItemCategoryList.get(count).getProductIdentifier()));
			}
		} else {
			vscherItem.setDisplayedChild(0);
		}

		TextView tvItemClose = (TextView) dialog.findViewById(R.id.tvItemClose);

		ImageView moreButton = (ImageView) dialog
				.findViewById(R.id.imgvMoreItemProduct);

		HomeScreenActivity.sIsNewStamp.booleanValue();

		tvItemClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					dialog.dismiss();
				} catch (Exception ex) {
					ALog.e("TAG", "ERROR = " + ex.getMessage());
				}
			}
		});

		// Click more item
		moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Once the heap was reported nearly full, the store is not opened.
				if (mOutHeapSize) {
					DialogUtil.showDialog(NewEditPhotoActivity.this, getString(R.string.error),
							getString(R.string.out_heap_size),
							new DialogUtil.DialogOnClickListener() {

								@Override
								public void onOKButtonOnClick() {
								}
							});
				} else if (HttpUtils.internetAvailable(NewEditPhotoActivity.this)) {
					// The store opens only when an account of type "com.google" exists; otherwise
					// a dialog offers to open the store listing.
					Boolean isGooglePlayAccessible = false;
					// Kiem tra tai khoan GG ma khong phai tai "Gmail"
					AccountManager manager = AccountManager.get(NewEditPhotoActivity.this);
					Account[] accounts = manager.getAccounts();

					for (Account account : accounts) {
						if (account.type.equals("com.google")) {
							isGooglePlayAccessible = true;
						}
					}

					if (!isGooglePlayAccessible) {
						AlertDialog.Builder builder = new AlertDialog.Builder(NewEditPhotoActivity.this);
						builder.setTitle(getString(R.string.error));
						builder.setMessage(getString(R.string.setup_ggPlay));
						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									// If no app handles the market: link, the http form of the
									// same listing is opened.
									startActivity(new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("market://details?id="
															+ "")));
								} catch (ActivityNotFoundException anfe) {
									startActivity(new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("http://play.google.com/store/apps/details?id="
															+ "")));
								}

							}
						});

						builder.setNegativeButton("No",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								});
						builder.create().show();
					} else {
						// Clears the new-stamp badge and stores the stamp count the user has now
						// seen before the store opens.
						HomeScreenActivity.sIsNewStamp = false;
						SessionData
								.getPrefs()
								.edit()
								.putInt(
										"number_stamp",
										HomeScreenActivity.sNumberStamp).commit();
						SessionData.PRODUCT_TYPE = "stamp";
						Intent i = new Intent(NewEditPhotoActivity.this, WebStoreActivity.class);
						startActivityForResult(i, VIEW_FEATURE_REQUEST_CODE);
					}
				} else {
					DialogUtil.showDialog(NewEditPhotoActivity.this, R.string.error,
							R.string.internet_error_message).show();
				}
				// The dialog closes whichever branch ran.
				dialog.dismiss();

			}
		});

		try {
			dialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Shows the stamp picker inside mFlPager: category tiles across a strip and the selected
	 * category's products in mItemPager pages. The layout is reused between openings, so tiles and
	 * pager views from the last opening are removed first.
	 */
	private void itemPickDialogNewUI() {
		mFlPager.setVisibility(View.VISIBLE);
		mFlPager.removeAllViews();
		mFlPager.addView(mLlItemPager);
		
		mItemPager.removeAllViews();

		final RelativeLayout rlOldStamp = (RelativeLayout) mLlItemPager
				.findViewById(R.id.rlOldStamp);
		rlOldStamp.setVisibility(View.GONE);

		final CirclePageIndicator indicator = (CirclePageIndicator) mLlItemPager
				.findViewById(R.id.indicator);

		mCurrentItemCategoryIndex = 0;
		// swallow clicks on the content area
		View llShowArea = mLlItemPager
				.findViewById(R.id.llShowArea);
		llShowArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		final ViewSwitcher vscherItem = (ViewSwitcher) mLlItemPager
				.findViewById(R.id.vscherItem);

		vscherItem.setDisplayedChild(0);

		final LinearLayout llItemCategory = (LinearLayout) mLlItemPager
				.findViewById(R.id.llItemCategory);
		llItemCategory.removeAllViews();

		int sizeItem = getResources().getDimensionPixelSize(
				R.dimen.item_picker_width);
		// 8 dp of padding converted to pixels; e.g. density 2.0 gives 16.
		int padding = (int) (getResources().getDisplayMetrics().density * 8);

		LinearLayout.LayoutParams parasItemCategory = new LinearLayout.LayoutParams(
				sizeItem, sizeItem);

		final ArrayList<ImageView> imgvItemCategory = new ArrayList<ImageView>();

		final TextView tvStampCategoryName = (TextView) mLlItemPager
				.findViewById(R.id.tvStampCategoryName);

		Bitmap bitmap = EncodeImageUtil.drawableToBitmap(getResources().getDrawable(
				R.drawable.sns_null));

		ImageView imgvCategory = new ImageView(this);
		LinearLayout.LayoutParams llparas = new LinearLayout.LayoutParams(
				sizeItem, sizeItem);
		imgvCategory.setPadding(padding, padding, padding, padding);
		imgvCategory.setLayoutParams(llparas);
		imgvCategory.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imgvCategory.setImageBitmap(bitmap);

		llItemCategory.addView(imgvCategory, 0);

		// clear the default old stamp flag once its pack is in the category list
		SharedPreferences mPreferences = getSharedPreferences(
				SessionData.HK_PREFS, Context.MODE_PRIVATE);
		// While the default-stamp flag is still true, the category list is searched for a fixed
		// pack identifier, and the flag is cleared once that pack is found.
		Boolean isDefaultExist = mPreferences.getBoolean(
				"PRE_OLD_STAMP_DEFAULT", true);
		if (isDefaultExist) {
			boolean isEVERBLUEExist = false;
			if (mItemCategoryList != null) {
				for (int i = 0; i < mItemCategoryList.size(); i++) {
					if (mItemCategoryList
							.get(i)
							.getProductIdentifier()
							.equals("%7B8107BF1C-E5B8-2773-4DAA-7AC6033AD49C%7D")) {
						isEVERBLUEExist = true;
					}
				}
			}
			if (isEVERBLUEExist) {
				mPreferences.edit().putBoolean("PRE_OLD_STAMP_DEFAULT", false)
						.commit();
			}
		}

		if (mItemCategoryList != null && mItemCategoryList.size() > 0) {
			for (int i = 0; i < mItemCategoryList.size(); i++) {
				final TableItemCategory categoryItem = mItemCategoryList.get(i);

				ALog.e("NAME NAME", i + "  mItemCategoryList NAME: "
						+ categoryItem.getName());

				// Empty categories are deleted and get no tile, as in the old picker.
				if (TableItemProduct.countItemsOfCategory(
						SessionData.getReadableDb(), categoryItem.getId()) == 0) {
					TableItemCategory.deleteCategory(
							SessionData.getWriteableDb(), categoryItem.getId());
					continue;
				}

				Bitmap bmCategory = null;

				byte[] array = TableItemCategory.getBytesOfCategoryById(
						SessionData.getDb(), categoryItem.getId());
				bmCategory = BitmapUtil.resizePreviewByte(array);

				// Icons missing from the database are requested once per visit; the tile stays
				// blank until the picker is built again.
				if (bmCategory == null && mFirstItemClick) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

						new LoadIconOfPack(categoryItem.getId())
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
										new String[] { categoryItem.getProductIdentifier() });
					} else {

						new LoadIconOfPack(categoryItem.getId())
								.execute(new String[] { categoryItem.getProductIdentifier() });
					}
				}

				ImageView imgv = new ImageView(this);
				LinearLayout.LayoutParams llparas1 = new LinearLayout.LayoutParams(
						sizeItem, sizeItem);

				imgv.setPadding(padding, padding, padding, padding);
				imgv.setLayoutParams(llparas1);
				imgv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imgv.setLayoutParams(parasItemCategory);
				imgv.setImageBitmap(bmCategory);

				imgvItemCategory.add(imgv);

				final int index = i;

				imgv.setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								// A category click shows the pager and its dots, which may have
								// been hidden.
								indicator.setVisibility(View.VISIBLE);
								mItemPager.setVisibility(View.VISIBLE);

								rlOldStamp.setVisibility(View.GONE);

								// Mirrored index, as tiles are inserted in reverse: 5 categories
								// and index 1 give n = 3.
								final int n = mItemCategoryList.size()
										- index - 1;

								ALog.e("NormalCategory", "onClick at index: "
										+ n);

								// normal category
								if (mCurrentItemCategoryIndex == n) {
									return;
								}

								ALog.e("NormalCategory",
										"Load normal category");

								mCurrentItemCategoryIndex = n;

								vscherItem.setDisplayedChild(0);
								// Highlights the clicked tile with translucent black and clears
								// all others to transparent.
								v.setBackgroundColor(Color.parseColor("#66000000"));

								for (int j = 0; j < imgvItemCategory.size(); j++) {
									if (imgvItemCategory.get(j) != v) {
										imgvItemCategory.get(j)
												.setBackgroundColor(
														Color.TRANSPARENT);
									}
								}

								ALog.e("",
										"v.getId(): " + v.getId());
								tvStampCategoryName.setText(categoryItem
										.getName());
								
								// Starts the product load for the clicked category, cancelling the
								// previous one.
								loadItemCategoryAsync(new LoadItemProductNew(
										mLlItemPager, categoryItem.getId(),
										categoryItem.getProductIdentifier()));

								if (mHsvTouchEvent != null) {
									mHsvTouchEvent
											.setAction(MotionEvent.ACTION_DOWN);
								}
							}
						});
				llItemCategory.addView(imgv, 0);

				// The last category is the leftmost tile; it starts highlighted and its products
				// are loaded below.
				if (i == mItemCategoryList.size() - 1) {
					imgv.setBackgroundColor(Color.parseColor("#66000000"));
					tvStampCategoryName.setText(categoryItem.getName());
				}
			}

			int count = mItemCategoryList.size() - 1;
			if (count >= 0) {
				((TextView) mLlItemPager.findViewById(R.id.tvStampCategoryName))
						.setText(mItemCategoryList.get(count).getName());
				
				loadItemCategoryAsync(new LoadItemProductNew(mLlItemPager,
						mItemCategoryList.get(count).getId(), mItemCategoryList
								.get(count).getProductIdentifier()));
			}
		} else {
			vscherItem.setDisplayedChild(0);
		}

		TextView tvItemClose = (TextView) mLlItemPager
				.findViewById(R.id.tvItemClose);

		ImageView moreButton = (ImageView) mLlItemPager
				.findViewById(R.id.imgvMoreItemProduct);

		// Shows the new badge on the more button while the home screen has flagged new stamps.
		if (HomeScreenActivity.sIsNewStamp == true) {
			((ImageView) mLlItemPager.findViewById(R.id.iv_more_item_new))
					.setVisibility(View.VISIBLE);
		}

		tvItemClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					mFlPager.setVisibility(View.GONE);
					// Closing the picker ends the icon-request window.
					mFirstItemClick = false;
				} catch (Exception ex) {
					ALog.e("TAG", "ERROR = " + ex.getMessage());
				}
			}
		});

		// Click more item
		moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOutHeapSize) {
					DialogUtil.showDialog(NewEditPhotoActivity.this, getString(R.string.error),
							getString(R.string.out_heap_size),
							new DialogUtil.DialogOnClickListener() {

								@Override
								public void onOKButtonOnClick() {
								}
							});
				} else if (HttpUtils.internetAvailable(NewEditPhotoActivity.this)) {
					Boolean isGooglePlayAccessible = false;
					// Kiem tra tai khoan GG ma khong phai tai "Gmail"
					AccountManager manager = AccountManager.get(NewEditPhotoActivity.this);
					Account[] accounts = manager.getAccounts();

					for (Account account : accounts) {
						if (account.type.equals("com.google")) {
							isGooglePlayAccessible = true;
						}
					}

					if (!isGooglePlayAccessible) {
						AlertDialog.Builder builder = new AlertDialog.Builder(NewEditPhotoActivity.this);
						builder.setTitle(getString(R.string.error));
						builder.setMessage(getString(R.string.setup_ggPlay));
						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									startActivity(new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("market://details?id="
															+ "")));
								} catch (ActivityNotFoundException anfe) {
									startActivity(new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("http://play.google.com/store/apps/details?id="
															+ "")));
								}

							}
						});

						builder.setNegativeButton("No",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								});
						builder.create().show();
					} else {
						
						HomeScreenActivity.sIsNewStamp = false;
						SessionData
								.getPrefs()
								.edit()
								.putInt(
										"number_stamp",
										HomeScreenActivity.sNumberStamp).commit();
						SessionData.PRODUCT_TYPE = "stamp";
						
						Intent i = new Intent(NewEditPhotoActivity.this, WebStoreActivity.class);
						startActivityForResult(i, VIEW_FEATURE_REQUEST_CODE);
					}
				} else {
					DialogUtil.showDialog(NewEditPhotoActivity.this, R.string.error,
							R.string.internet_error_message).show();
				}
				// Closes the picker and ends the icon-request window whichever branch ran.
				mFlPager.setVisibility(View.GONE);
				mFirstItemClick = false;
			}
		});
	}

    /**
     * Shows the background picker inside mFlPager: one tile per non-empty background category and
     * the selected category's products in mBackgroundPager. The last category is preselected and
     * its products load at once.
     */
    private void backgroundPickDialogNewUI()
    {
    	mFlPager.setVisibility(View.VISIBLE);
    	mFlPager.removeAllViews();
        mFlPager.addView(mLlBackgroundPager);
        mBackgroundPager.removeAllViews();
    	// Found through the activity's views, which include the picker layout now that it sits in
    	// mFlPager.
    	final ImageView imv_new_background=(ImageView)findViewById(R.id.iv_new_background);
    	if(HomeScreenActivity.sIsNewBackground==true)
    	{
    		imv_new_background.setVisibility(View.VISIBLE);
    	}
    	
        final CirclePageIndicator indicator=(CirclePageIndicator)mLlBackgroundPager.findViewById(R.id.indicator);
        final View mllShowArea=mLlBackgroundPager.findViewById(R.id.llShowArea);
        mllShowArea.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
            }
        });
        final TextView mTvClose=(TextView)mLlBackgroundPager.findViewById(R.id.tvClose);
        mTvClose.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                try 
                {
                    mFlPager.setVisibility(View.GONE);
                } 
                catch (Exception e) 
                {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
            }
        });
        mCurrentItemCategoryIndex=0;
        final ViewSwitcher vsherBg = (ViewSwitcher)mLlBackgroundPager.findViewById(R.id.vscherBackground);
        vsherBg.setDisplayedChild(0);
        final LinearLayout llBackgroundCategory=(LinearLayout)mLlBackgroundPager.findViewById(R.id.llBackgroundCategory);
        llBackgroundCategory.removeAllViews();
        
        // Tile size from the dimension resource, and 8 dp of padding in pixels; e.g. density 3.0
        // gives 24.
        int itemSize = (int) getResources().getDimensionPixelSize(R.dimen.item_picker_width);
        int itemSize12DP = (int) (8 * getResources().getDisplayMetrics().density);
        
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemSize, itemSize);
        final ArrayList<ImageView> imv = new ArrayList<ImageView>();
        
        final TextView tvBackgroundName=(TextView)mLlBackgroundPager.findViewById(R.id.tvBackgroundName);
        //if list category not null and size > 0
		if (mBackgroundCategoryList != null && mBackgroundCategoryList.size() > 0)
		{
			//add category icons
			int length = mBackgroundCategoryList.size();
			// Empty categories are deleted from the database and skipped; every other category
			// gets a tile.
			for (int i = 0; i < length; i++)
			{
				//get category i
				final TableItemCategory category = mBackgroundCategoryList.get(i);
				//count number of element in this category, if this category has no background
				if (TableItemProduct.countItemsOfCategory(SessionData.getReadableDb(), category.getId()) == 0)
				{
					//delete category in db
					TableItemCategory.deleteCategory(SessionData.getWriteableDb(), category.getId());
				}
				//otherwise show its icon
				else
				{
					//get byte[] array of category
					byte[] bytes = TableItemCategory.getBytesOfCategoryById(SessionData.getDb(), category.getId());
					//decode bytes[] of category to bitmap and resize bitmap
					Bitmap itemPreview = BitmapUtil.resizePreviewByte(bytes);
					if (itemPreview != null)
					{
						// Icons are cut to the square at their top, with the width used as both
						// sides.
						itemPreview = Bitmap.createBitmap(itemPreview, 0, 0, itemPreview.getWidth(), itemPreview.getWidth());
					}
					
					// Missing icons are requested once per visit, as in the stamp picker.
					if (itemPreview == null && mFirstItemClick)
					{
						if (Build.VERSION.SDK_INT >= 11)
							new LoadIconOfPack(category.getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, category.getProductIdentifier());
						else
							new LoadIconOfPack(category.getId()).execute(category.getProductIdentifier());
					}

					ImageView mIvItem = new ImageView(this);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemSize, itemSize);

					mIvItem.setPadding(itemSize12DP, itemSize12DP, itemSize12DP, itemSize12DP);
					mIvItem.setLayoutParams(lp);
					mIvItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
					mIvItem.setLayoutParams(params);
					mIvItem.setImageBitmap(itemPreview);
					
					imv.add(mIvItem);
					final ImageView mview = mIvItem;
	                final int  currentItem = i;
	                final ViewSwitcher vscherBg1 = vsherBg;
	                final CirclePageIndicator indicator1=indicator;
	                final TextView tv=tvBackgroundName;
					mIvItem.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
						    indicator1.setVisibility(View.VISIBLE);
						    // A category click shows the pager and its dots, which may have been
						    // hidden.
						    mBackgroundPager.setVisibility(View.VISIBLE);
                            // Clears the pager fragments' last checked view before the category
                            // changes.
                            ScreenSlidePageFragment.sLastIvChecked=null;
                            // Mirrored index, since tiles are inserted at the front: with 4
                            // categories, item 0 gives j = 3.
                            int  j= (mBackgroundCategoryList.size()- currentItem) - 1;
                            ALog.e("NormalCategory", "onClick at index: " + j);
						    
							// Clicking the category already shown does nothing; the preselected
							// one matches the reset value 0.
							if (mCurrentItemCategoryIndex == j)
								return;
							
							ALog.e("NormalCategory", "Load normal category");
							mCurrentItemCategoryIndex = j;
							vscherBg1.setDisplayedChild(0);
							v.setBackgroundColor(Color.parseColor("#66000000"));
							for (int i = 0; i < imv.size(); i++) 
							{
								if (imv.get(i) == v)
									continue;
								imv.get(i).setBackgroundColor(0);
								
							}

							ALog.e("", "v.getId(): " + v.getId());
		                    tv.setText(category.getName());
							//load product for category
							loadBackgroundCategoryAsync(new LoadBackgroundProductNew(mLlBackgroundPager, category.getId(),
									category.getProductIdentifier()));
						}
					});
					
					// Inserted at the front, so tiles run in reverse list order.
					llBackgroundCategory.addView(mview,0);
					if(currentItem==mBackgroundCategoryList.size()-1)
					{
					    mIvItem.setBackgroundColor(Color.parseColor("#66000000"));
					    tvBackgroundName.setText(category.getName());
					}
				}
			}

			//get category last
			int j = mBackgroundCategoryList.size() - 1;
			//load background product, pass layout(mLlBackgroundPager), category and its productIdentifier to menu
			loadBackgroundCategoryAsync(new LoadBackgroundProductNew(mLlBackgroundPager,mBackgroundCategoryList.get(j).getId(),
			        mBackgroundCategoryList.get(j).getProductIdentifier()));
		}
    }

    /**
     * Returns true when a picker was showing and is now hidden, false when none was. Hiding the
     * stamp picker also ends the icon-request window.
     */
    public boolean hidePagerDialog()
    {
        if (mFlPager.isShown()) 
        {
            if (mLlItemPager.isShown()) 
            {
                mFirstItemClick = false;
            }
            mFlPager.setVisibility(View.GONE);
            return true;
        }
        return false;
        
    }

    /**
     * Opens the store for backgrounds under the same account check as the stamp store; the picker
     * closes in every case.
     */
    public void onMoreBackgroundClick(View v)
    {
    	if (HttpUtils.internetAvailable(NewEditPhotoActivity.this)) 
        {
            Boolean isLogin = false;
            Account[] accounts = AccountManager.get(NewEditPhotoActivity.this).getAccounts();
            for (Account account : accounts) 
            {
                if (account.type.equals("com.google")) 
                {
                    isLogin = true;
                }
            }
            if (!isLogin) 
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(NewEditPhotoActivity.this);
                builder.setTitle(getString(R.string.error));
                builder.setMessage(getString(R.string.setup_ggPlay));
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int arg1) 
                    {
                        try 
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=")));
                        } 
                        catch (ActivityNotFoundException e) 
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=")));
                        }
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int arg1) 
                    {
                        
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } 
            else 
            {
            	
            	// Clears the new-background badge and stores the background count the user has
            	// seen.
            	HomeScreenActivity.sIsNewBackground=false;
                SessionData.getPrefs().edit().putInt("number_background", HomeScreenActivity.sNumberBackground).commit();
                SessionData.PRODUCT_TYPE = "background";
                startActivityForResult(new Intent(NewEditPhotoActivity.this, WebStoreActivity.class), VIEW_FEATURE_REQUEST_CODE_BACKGROUND);
            }
        } 
        else 
        {
            DialogUtil.showDialog(NewEditPhotoActivity.this, R.string.error, R.string.internet_error_message).show();
        }
    	mFlPager.setVisibility(View.GONE);
    	
    }

    /**
     * Asks the system picker for an image from external media; the result arrives as
     * GET_BACKGROUND_GALLERY_REQUEST_CODE.
     */
    public void getBackgroundFromGallery(View v)
    {
    	Intent i = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, GET_BACKGROUND_GALLERY_REQUEST_CODE);
    }

    /**
     * Keeps one product load running: the previous task is cancelled, and its onCancelled stops
     * any thumbnail task it started, before the new one begins. Synchronized so the
     * replace-and-start cannot interleave between callers; the thread pool keeps the task from
     * queuing behind others on the serial executor that execute() uses from API 11 on.
     */
    private synchronized void loadItemCategoryAsync(AsyncTask<Void, Void, Void> task)
    {
        if (mLoadItemCategoryAsync != null && !mLoadItemCategoryAsync.isCancelled())
            mLoadItemCategoryAsync.cancel(true);

        mLoadItemCategoryAsync = task;

        if (Build.VERSION.SDK_INT >= 11)
            mLoadItemCategoryAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            mLoadItemCategoryAsync.execute();
    }

    /**
     * Same replace-and-cancel rule for background products, but the new task goes through
     * execute(), on the default executor.
     */
    private void loadBackgroundCategoryAsync(AsyncTask<Void, Void, Void> task)
    {
        if (mLoadBackgroundCategoryAsync != null && !mLoadBackgroundCategoryAsync.isCancelled())
            mLoadBackgroundCategoryAsync.cancel(true);

        mLoadBackgroundCategoryAsync = task;

        mLoadBackgroundCategoryAsync.execute();
    }

    /**
     * Builds mFonts on the calling thread: one FontItem per downloaded font category, reading from
     * the last category to the first, followed by the built-in fonts in assets/fonts/fonts.xml.
     * LoadFontCategory together with LoadFontProduct does the same work in the background.
     */
    private void loadFontCategory()
    {
        SessionData.PRODUCT_TYPE = "font";
        mFontCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(SessionData.getReadableDb(), SessionData.PRODUCT_TYPE);
        
        //Add font item menu
        ArrayList<AddTextDialogFragment.FontItem> fontInSdcards = new ArrayList<AddTextDialogFragment.FontItem>();
        if (mFontCategoryList != null && mFontCategoryList.size() > 0) 
        {
            for (int i = mFontCategoryList.size() - 1; i >=0 ; i--)
            {
                //get category i
                TableItemCategory category=mFontCategoryList.get(i);
                //get category id
                int categoryId=category.getId();
                //get all items of category with categoryId
                ArrayList<TableItemProduct> itemList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(SessionData.getReadableDb(), categoryId);
                String dirFont;
                String key = null;
                AddTextDialogFragment.FontItem item = null;

                //sort the font file names
                List<String> list =  new ArrayList<String>();
                // Collects the stored file path of every font file in the category.
                for (int j = 0; j < itemList.size(); j++)
                {
                    TableItemProduct childItem = itemList.get(j);
                    dirFont=childItem.getName();
                    list.add(dirFont);
                    ALog.e("", j + " - dirFont: " + dirFont);
                }
                // Sorting puts the files of one family side by side; equal consecutive names are
                // skipped by comparing each with key.
                Collections.sort(list);
                for (String keySet : list)
                {
                    if (keySet.equals(key)) 
                        continue;
                    key = keySet;
                    
                    File dir=Environment.getExternalStorageDirectory();
                    // Removes the external font folder prefix from the stored path. split treats
                    // the prefix as a regular expression, and when the prefix does not occur the
                    // whole name is kept.
                    String keySplit=new File(dir.toString()+"/Hello Kitty Collage/hellokittyfont").toString()+"/";
                    ALog.e("keySplit", "keySplit: " + keySplit);
                    String[] fontList=key.split(keySplit);
                    String s;
                    if(fontList.length>1)
                    {
                        s=fontList[1];
                    }
                    else
                    {
                        s=fontList[0];
                    }
                    // Names follow family_style.ext: "Round_Bold.ttf" gives font "Round" and style
                    // "Bold"; "Round.ttf" gives font "Round" and style "-". The dots in the
                    // extension pattern match any character.
                    fontList=s.split("_");
                    String fontName;
                    String style;
                    if (fontList.length >= 2) 
                    {
                        fontName = fontList[0];
                        String[] styles = fontList[1].split(".ttf|.TTF|.otf|.OTF");
                        style = styles[0];
                    }
                    else 
                    {
                        String[] styles = fontList[0].split(".ttf|.TTF|.otf|.OTF");
                        fontName = styles[0];
                        style = "-";
                    }
                    ALog.e("", " ******* Font dir: " + key + " - Font name : " + fontName + "- Font style: " + style);
                    // The first file creates the FontItem and later files become its styles, so
                    // each category yields one font whatever family names its files carry.
                    if (item == null) 
                    {
                        item = getFontFromSdcard(fontName, style, key);
                    }
                    else
                    {
                        item.addStyle(getStyleFromSdcard(style, key));
                    }
                }
                if (item != null) 
                {
                    // The pack identifier travels with the font so texts using it can count the
                    // pack as used.
                    item.setProductIdentifier(mFontCategoryList.get(i).getProductIdentifier());
                    fontInSdcards.add(item);
                }
            }
        }
        
        
      //Add font item normal
        
        try
        {
            // The whole asset is read into one buffer sized by available() and parsed as a string.
            AssetManager assetManager = this.getAssets();
            InputStream is = assetManager.open("fonts/fonts.xml");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String data = new String(buffer);

            String rootTag = "font-list";
            Bundle bundle = new NewXmlReader().getBundleFromXML(data);
            Bundle fontList = bundle.getBundle(rootTag);
            Parcelable childBundleInfo = fontList.getParcelable("font");
            // A single <font> entry comes back as a Bundle and several as a
            // ParcelableBundleArrayList; both are parsed the same way.
            if (childBundleInfo instanceof Bundle)
            {

                Bundle fontBundle = (Bundle) childBundleInfo;
                AddTextDialogFragment.FontItem item = parseFontBundle(fontBundle);
                fontInSdcards.add(item);
            }
            else 
            {
                ParcelableBundleArrayList fonts = (ParcelableBundleArrayList) childBundleInfo;
                int length = fonts.size();
                for (int j = 0; j < length; j++)
                {
                    Bundle fontBundle = fonts.get(j);
                    AddTextDialogFragment.FontItem item = parseFontBundle(fontBundle);
                    fontInSdcards.add(item);
                }
            }
        }
        catch (IOException e)
        {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }
        // The font list is replaced in one assignment after everything is built.
        mFonts=fontInSdcards;
    }

    /**
     * Adds a downloaded sticker by product row: decodes its stored bytes, counts its pack as used,
     * places it on the canvas and saves it to the draft.
     */
    public void itemProductOnClick(TableItemProduct product)
    {
        TableItemCategory category = TableItemCategory.getCategoryeById(SessionData.getDb(), product.getCategoryId());
        String igPackageName = category.getProductIdentifier();

        Drawable drawableInCrop = null;
        try
        {
            byte[] drawableInByte = TableItemProduct.getBytesOfItemById(SessionData.getDb(), product.getId());
            drawableInCrop = DecodeImageUtil.decodeBlobToDrawble(drawableInByte, this.getResources());
        }
        catch (Exception e)
        {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }
        
        // A decode failure leaves the drawable null, and then nothing is added or counted.
        if (drawableInCrop != null) 
        {
            // The parallel lists stay aligned: a new identifier gets count 1 at the same index.
            if (!mListProductUsed.contains(igPackageName))
            {
                mListProductUsed.add(igPackageName);
                mListProducrUsedCount.add(1);
            }
            else
            {
                int index=mListProductUsed.indexOf(igPackageName);
                int count=mListProducrUsedCount.get(index);
                mListProducrUsedCount.set(index, count+1);
            }
            // Item names encode the product row id after a marker, e.g. id 42 gives
            // "__ITEMDOWNLOADEDPREFIX42"; later code removes the marker and parses the id back
            // with Integer.parseInt.
            String itemname="__ITEMDOWNLOADEDPREFIX"+product.getId();
            ALog.i("item name", itemname);
            photoView.addImage(drawableInCrop, ImageEntity.ImageEntityType.ITEM, itemname);
            // Saved off the UI thread; saveImageItemDraft is synchronized, so several quick adds
            // are written one after another.
            Runnable runnable = new Runnable()
            {

                public void run()
                {
                    saveImageItemDraft();
                }
            };
            new Thread(runnable).start();
        }
    }

    /**
     * Change background of image.
     * 
     * @param position Position of background that is inside mBackgroundFileName.
     */
    public void backgroundProductOnClick(int position,TableItemProduct product)
    {
    	// The current background is pushed for undo before it is replaced, including when the new
    	// choice is no background.
    	photoView.pushChangeBackgroundToStack(mBackgroundDrawable);
    	isNewBackground=true;
        // Position 0 holds null and means no background: the fields are cleared, the draft is
        // updated on a worker thread and the canvas turns white.
        String header = mBackgroundFileName[position];
        if (header == null)
        {
        	isNewBackground=false;
            mBackgroundPath = null;
            mBackgroundCategoryID = -1;
            mBackgroundDrawable = null;
            mBackgroundProductIdentifier = null;
            Runnable runnable = new Runnable()
            {

                public void run()
                {
                    updateBackgroundDraft();
                }
            };
            new Thread(runnable).start();
            
            if (mBackgroundDrawable == null)
            {
                photoView.setBackgroundColor(Color.WHITE);
            }
            else
            {
                if (Build.VERSION.SDK_INT >= 16)
                {
                    photoView.setBackground(mBackgroundDrawable);
                }
                else
                {
                    photoView.setBackgroundDrawable(mBackgroundDrawable);
                }
            }
            return;
        }

        // Current canvas size, used as the decode target.
        int deviceWidth = photoView.getWidth();
        int deviceHeight = photoView.getHeight();

       // Product keys are loaded from the database; any other name is an asset under background/.
       if(header.contains("__ITEMDOWNLOADEDPREFIX"))
        {
            mBackgroundPath = header;
            TableItemProduct tableItem = TableItemProduct.getItemById(SessionData.getReadableDb(), Integer.parseInt(mBackgroundPath
                    .replace("__ITEMDOWNLOADEDPREFIX", "")));
            // The whole image when the canvas has the background's ratio, otherwise decoded and
            // cropped to the canvas size.
            if (mIsShowAllBackground)
            {
                mBackgroundDrawable = DecodeImageUtil.decodeBlobToDrawable(tableItem.getItemBytes(), deviceWidth, deviceHeight, this.getResources());
            }
            else
            {
                mBackgroundDrawable = DecodeImageUtil.decodeAndCropBackground(tableItem.getItemBytes(), deviceWidth, deviceHeight, this.getResources());
            }
            mBackgroundCategoryID = tableItem.getCategoryId();
            mBackgroundName = tableItem.getName();
            try
            {
                // The pack identifier is counted as used when the collage is saved.
                mBackgroundProductIdentifier = TableItemCategory
                        .getCategoryeById(SessionData.getReadableDb(), tableItem.getCategoryId()).getProductIdentifier();
                ALog.e("PRODUCT IDENTIFIER", mBackgroundProductIdentifier + "___");
                Runnable runnable = new Runnable()
                {

                    public void run()
                    {
                        updateBackgroundDraft();
                    }
                };
                new Thread(runnable).start();
            }
            catch (IllegalArgumentException e)
            {
                ALog.i("Failure delivering result ResultInfo", "Failure delivering result ResultInfo");
            }
        }
        else
        {
            // Built-in backgrounds have no category and no name.
            mBackgroundPath = "background/" + header;

            AssetManager manager = getAssets();
            
            InputStream is;
            try
            {
                is = manager.open(mBackgroundPath);
                mBackgroundDrawable = DecodeImageUtil.decodeStreamToDrawable(is, deviceWidth, deviceHeight, this.getResources());
                mBackgroundCategoryID = -1;
                mBackgroundName = "";
                Runnable runnable = new Runnable()
                {

                    public void run()
                    {
                        updateBackgroundDraft();
                    }
                };
                new Thread(runnable).start();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // A failed decode leaves a white canvas.
        if (mBackgroundDrawable == null)
        {
            photoView.setBackgroundColor(Color.WHITE);
        }
        else
        {
            if (Build.VERSION.SDK_INT >= 16)
            {
                photoView.setBackground(mBackgroundDrawable);
            }
            else
            {
                photoView.setBackgroundDrawable(mBackgroundDrawable);
            }
        }
    }

    /**
     * Show background from gallery
     * 
     * @param backgroundPath background path
     */
    public void showBackgroundFromGallery(String backgroundPath)
    {
        // Gallery backgrounds carry no category and no name.
        mBackgroundPath = backgroundPath;
        mBackgroundCategoryID = -1;
        mBackgroundName = "";
        // A draft reload pending after recreation runs instead of applying the picture right now.
        if (mHasNotLoadedDraft)
        {
            mHasNotLoadedDraft = false;
            if (mDraftUsedId < 0)
            {
                LoadDraftFromDatabase task = new LoadDraftFromDatabase(true);
                task.execute(mDraftUsedId);
                ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
            }
            else
            {
                // Without a stored draft, the working draft row is reloaded if it exists.
                TableDraftFile tableDraft = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
                if (tableDraft != null)
                {
                    LoadDraftFromDatabase task = new LoadDraftFromDatabase(true);
                    task.execute(tableDraft.getId());
                    ALog.e("onActivityResult", "mRunDraft true");
                }
            }
        }
        else
        {
            addBackgroundToScreen();
        }
        // Shows the current drawable, which addBackgroundToScreen has replaced on success.
        if (mBackgroundDrawable == null)
        {
            photoView.setBackgroundColor(Color.WHITE);
        }
        else
        {
            if (Build.VERSION.SDK_INT >= 16)
            {
                photoView.setBackground(mBackgroundDrawable);
            }
            else
            {
                photoView.setBackgroundDrawable(mBackgroundDrawable);
            }
        }
    }

	/**
	 * showCancelDialog
	 * 
	 */
	private void showCancelDialog() {
		// Edit mode always offers the edit menu.
		if(SessionData.IS_EDIT_PHOTO){//edit
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.draft_album_name);
			builder.setItems(R.array.arrEditPhotoDialog,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ALog.i("PHOTO DIALOG", "ID: " + which);
							doCancelDialogAction(which);
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}else{//new
			// A new collage with no background change and no entities ends without asking; its
			// working draft and any album file linked to it are deleted first.
			if (!useDraft) {
			
				ALog.i("Current Draft", "ID: " + currentDraft);
				ArrayList<MultiTouchEntity> list = photoView.getmImages();
				// Read as isNewBackground, or a draft with a background drawable, or a non-empty
				// canvas.
				if (isNewBackground || (currentDraft != null) && (mBackgroundDrawable != null)
						|| (list != null && list.size() > 0)) {

				} else {
					if (currentDraft != null) {
						cancelSaveDraftAsync();
						TableDraftFile draftFile = TableDraftFile
								.getDraftFile(db);
						if (draftFile != null) {
							int draftId = draftFile.getId();
							int fileId = TableFile.getFileIdByDraftId(db,
									draftId);
							// When a linked file exists but deleteFile removes no row, the screen
							// stays open.
							if (fileId >= 0 && TableFile.deleteFile(db,
									fileId) == 0) {
								return;
							}
						}
						deleteDraft();
					}
					finish();
					return;
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.draft_album_name);
			// A stored draft gets the edit menu and a fresh collage the draft menu.
			builder.setItems(useDraft ? R.array.arrEditPhotoDialog
					: R.array.arrDraftDialog,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ALog.i("PHOTO DIALOG", "ID: " + which);
							doCancelDialogAction(which);
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

	}

	/**
	 * Do Action Cancel Dialog
	 * 
	 */
	private void doCancelDialogAction(int which) {
		// Every choice cancels the pending auto-save first, since both outcomes write or delete
		// the draft themselves.
		cancelSaveDraftAsync();

		ALog.e("CANCEL ACTION", "" + which);
		// New collage: 0 saves it as a stored draft and 1 discards it; other choices close the
		// dialog and leave the screen open.
		if(!SessionData.IS_EDIT_PHOTO){//new
			switch (which) {
			case 0:
				new SaveDraftToDatabase().execute();
				break;

			case 1:
				new DeleteFromDatabase().execute();
				break;

			default:
				break;
			}
		}else{
			// Edit mode removes the working draft first; then 0 saves into the stored file and 1
			// discards.
			deleteDraft();
			switch (which) {
			case 0:
				new SaveFileToDatabase().execute();
				break;
			case 1:
				new DeleteFromDatabase().execute();
				break;

			default:
				break;
			}
		}

		
	}

	/**
	 * Save Background to Draft
	 * 
	 */
	synchronized private void updateBackgroundDraft() {
		// Runs on worker threads and is synchronized with saveImageItemDraft, so draft creation
		// and writes do not interleave. Does nothing once the screen is finishing.
		if(mIsActivityFinish){
			return;
		}
		ALog.e("updateBackgroundDraft", "updateBackgroundDraft");
		db = SessionData.getWriteableDb();
		// Updates the background columns of the existing draft, or creates the draft row with this
		// background when nothing was saved yet.
		if (currentDraft != null) {
			currentDraft.setBackgroundBytes(EncodeImageUtil
					.encodeDrawable(mBackgroundDrawable));
			currentDraft.setBackgroundCategoryId(mBackgroundCategoryID);
			currentDraft.setBackgroundFileName(mBackgroundName);
			// Checked again after the encoding, which can take a while.
			if(mIsActivityFinish){
				return;
			}
			try {
				TableDraftFile.updateDraftFile(db, currentDraft);
			} catch (SQLiteFullException e) {
				showDialogDiskIsFull();
			}
		} else {
			currentDraft = new TableDraftFile();
			// New drafts take the id from getNextDraftFileId and record the creation time as text.
			currentDraft.setId(TableDraftFile.getNextDraftFileId(db));
			Calendar cal = Calendar.getInstance();
			currentDraft.setCreatedTime(cal.getTime().toString());
			currentDraft.setLastUpdateTime(cal.getTime().toString());
			currentDraft.setBackgroundBytes(EncodeImageUtil
					.encodeDrawable(mBackgroundDrawable));
			currentDraft.setBackgroundCategoryId(mBackgroundCategoryID);
			currentDraft.setBackgroundFileName(mBackgroundName);
			if(mIsActivityFinish){
				return;
			}
			TableDraftFile.insertFile(db, currentDraft);
		}

		// Schedules the debounced copy into the draft album.
		TableAlbum album = TableAlbum.getDraftAlbum(db);
		cancelSaveDraftAsync();
		mSaveDraftAlbumAsync = new SaveDraftToAlbum();
		mSaveDraftAlbumAsync.execute(album);
		ALog.e("save draft to album", "updateBackgroundDraft");
	}

	/**
	 * Insert new ImageItem to Draft
	 * 
	 */
	public synchronized void saveImageItemDraft() {
		// Writes the newest unsaved canvas entity to the draft, creating the draft row on first
		// use, then reschedules the album save. Called on worker threads after each add;
		// synchronized so concurrent adds cannot create two drafts.
		if(mIsActivityFinish){
			return;
		}
		ArrayList<MultiTouchEntity> list = photoView.getmImages();
		// Nothing to save on an empty canvas.
		if (list == null || list.isEmpty()) {
			return;
		}

		db = SessionData.getWriteableDb();
		if (currentDraft == null) {
			currentDraft = new TableDraftFile();
			currentDraft.setId(TableDraftFile.getNextDraftFileId(db));
			Calendar cal = Calendar.getInstance();
			currentDraft.setCreatedTime(cal.getTime().toString());
			currentDraft.setLastUpdateTime(cal.getTime().toString());
			TableDraftFile.insertFile(db, currentDraft);
		}
		ALog.d("saveImageItemDraft", "id = " + currentDraft.getId());

		/* Get the oldest imageItem in list not yet in the database (no row id), else the last, then add it */
		ImageItem item = (ImageItem) list.get(list.size() - 1);
		// Inserted entities carry their database id, while 0 marks one not yet written.
		for (int i = 0; i < list.size(); i++) {
			if (((ImageItem) list.get(i)).getId() == 0) {
				item = (ImageItem) list.get(i);
				break;
			}
		}
		// Each save raises the maximum z-order by one: after loading rows with orders 0 to 3, the
		// next entity gets 4.
		mMaxZOrder++;
		item.setZOrder(mMaxZOrder);
		insertImageItem(item);

		// During a batch of gallery photos the album save is left until the batch ends.
		if (!mIsLoadingPhoto) {
			TableAlbum album = TableAlbum.getDraftAlbum(db);
			cancelSaveDraftAsync();
			// A task that has started or finished is replaced by a fresh one, which is run; a task
			// still pending is left as it is.
			if (mSaveDraftAlbumAsync != null) {
				if (mSaveDraftAlbumAsync.getStatus() != AsyncTask.Status.PENDING) {
					mSaveDraftAlbumAsync = new SaveDraftToAlbum();
					if(mSaveDraftAlbumAsync.getStatus() == AsyncTask.Status.PENDING){
						mSaveDraftAlbumAsync = new SaveDraftToAlbum();
						mSaveDraftAlbumAsync.execute(album);
					}					
				}
			} else {
				// First save of this instance; an IllegalStateException thrown by execute is
				// ignored.
				mSaveDraftAlbumAsync = new SaveDraftToAlbum();
				try {
					mSaveDraftAlbumAsync.execute(album);
				} catch (IllegalStateException e) {

				}

			}
			ALog.e("save draft to album", "saveImageItemDraft");
		}

	}

	/**
	 * Insert the image item to the table with ID
	 * 
	 * @param item
	 */
	public long insertImageItemWithId(ImageItem item) {
		// Writes an entity under its existing id into the item, photo or text table according to
		// its kind and returns the insert result, or -1 for any other kind. Needs currentDraft
		// set, since the row joins that draft.
		db = SessionData.getWriteableDb();

		// Insert ImageItem with ID
		if (item.getmType() == ImageEntity.ImageEntityType.ITEM) {
			TableItem itemDraft = new TableItem();
			itemDraft.setId((int) item.getId());
			itemDraft.setFileId(currentDraft.getId());
			itemDraft.setItemFilename(item.getmFileName());

			ALog.e("SAVE ITEM", "PATH: " + item.getmFileName());
			itemDraft.setPosX(item.getCenterX());
			itemDraft.setPosY(item.getCenterY());
			itemDraft.setZoomLevel(item.getScaleX());
			itemDraft.setRotation(item.getAngle());
			itemDraft.setZOrder(item.getZOrder());
			return TableItem.insertItemWithId(db, itemDraft);
		}
		// Photo rows store the encoded drawable pixels together with the transform.
		if (item.getmType() == ImageEntity.ImageEntityType.PHOTO) {
			TablePhoto photoDraft = new TablePhoto();
			byte[] bytePhoto = EncodeImageUtil.encodeDrawable(item
					.getmDrawable());
			photoDraft.setId((int) item.getId());
			photoDraft.setFileId(currentDraft.getId());
			photoDraft.setBytes(bytePhoto);
			photoDraft.setPosX(item.getCenterX());
			photoDraft.setPosY(item.getCenterY());
			photoDraft.setZoomLevel(item.getScaleX());
			photoDraft.setRotation(item.getAngle());
			photoDraft.setZOrder(item.getZOrder());
			ALog.e("PHOTO SCALE 1 ", "SCALEX 1: " + item.getScaleX());

			return TablePhoto.insertPhotoWithId(db, photoDraft);
		}
		if (item.getmType() == ImageEntity.ImageEntityType.TEXT) {
			TableText textDraft = new TableText();
			TextDrawable textDrawable = (TextDrawable) item.getmDrawable();
			textDraft.setId((int) item.getId());
			textDraft.setFileId(currentDraft.getId());
			textDraft.setColor(textDrawable.getTextColor());
			textDraft.setFont(textDrawable.getFontName());
			textDraft.setStyle(textDrawable.getFontStyle());
			textDraft.setText(textDrawable.getText());
			textDraft.setFontSize(textDrawable.getTextSize());
			textDraft.setPosX(item.getCenterX());
			textDraft.setPosY(item.getCenterY());
			textDraft.setZoomLevel(item.getScaleX());
			textDraft.setRotation(item.getAngle());
			textDraft.setZOrder(item.getZOrder());
			textDraft.setProductIdentifier(item.getmProductIdentifier());
			ALog.v("TEXT FONT SIZE", "" + textDrawable.getTextSize());
			ALog.v("TEXT SCALE", "" + item.getScaleX());
			long id = TableText.insertTextWithId(db, textDraft);
			// Only the text branch stores the returned id back in the entity.
			item.setId(id);
			return id;
		}
		return -1;
	}

	/**
	 * Insert the image item to the table
	 * 
	 * @param item
	 */
	public long insertImageItem(ImageItem item) {
		// Same mapping, but the database chooses the id and it is written back into the entity,
		// which is how saveImageItemDraft later tells saved entities from new ones.
		db = SessionData.getWriteableDb();
		if (item.getmType() == ImageEntity.ImageEntityType.ITEM) {
			TableItem itemDraft = new TableItem();
			itemDraft.setFileId(currentDraft.getId());
			itemDraft.setItemFilename(item.getmFileName());

			ALog.e("SAVE ITEM", "PATH: " + item.getmFileName());
			itemDraft.setPosX(item.getCenterX());
			itemDraft.setPosY(item.getCenterY());
			itemDraft.setZoomLevel(item.getScaleX());
			itemDraft.setRotation(item.getAngle());
			itemDraft.setZOrder(item.getZOrder());
			long idItem = TableItem.insertItem(db, itemDraft);
			item.setId(idItem);
			return idItem;
		}
		if (item.getmType() == ImageEntity.ImageEntityType.PHOTO) {
			TablePhoto photoDraft = new TablePhoto();
			Drawable photoDrawable = item.getmDrawable();
			byte[] bytePhoto = EncodeImageUtil.encodeDrawable(photoDrawable);
			// When the full encoding returns null, the preview encoding is stored instead.
			if (bytePhoto == null) {
				bytePhoto = EncodeImageUtil
						.encodeDrawablePreview(photoDrawable);
			}
			photoDraft.setFileId(currentDraft.getId());
			photoDraft.setBytes(bytePhoto);
			photoDraft.setPosX(item.getCenterX());
			photoDraft.setPosY(item.getCenterY());
			photoDraft.setZoomLevel(item.getScaleX());
			photoDraft.setRotation(item.getAngle());
			photoDraft.setZOrder(item.getZOrder());

			// Template slots also store their mask so the slot can be rebuilt when loaded.
			if (item.isTemplate()) {
				ALog.e("entity.isTemplate", "AAAA");
				photoDraft.setIsTempPhoto(1);
				photoDraft.setMaskId(item.getMaskId());
				photoDraft.setMaskProductId(item.getMaskProductId());
			}
			ALog.e("PHOTO SCALE 2 ", "SCALEX 2: " + item.getScaleX());

			long idPhoto = TablePhoto.insertPhoto(db, photoDraft);

			item.setId(idPhoto);
			return idPhoto;
		}
		if (item.getmType() == ImageEntity.ImageEntityType.TEXT) {
			TableText textDraft = new TableText();
			TextDrawable textDrawable = (TextDrawable) item.getmDrawable();
			textDraft.setFileId(currentDraft.getId());
			textDraft.setColor(textDrawable.getTextColor());
			textDraft.setFont(textDrawable.getFontName());
			textDraft.setStyle(textDrawable.getFontStyle());
			textDraft.setText(textDrawable.getText());
			textDraft.setFontSize(textDrawable.getTextSize());
			textDraft.setPosX(item.getCenterX());
			textDraft.setPosY(item.getCenterY());
			textDraft.setZoomLevel(item.getScaleX());
			textDraft.setRotation(item.getAngle());
			textDraft.setZOrder(item.getZOrder());
			textDraft.setProductIdentifier(item.getmProductIdentifier());
			ALog.v("TEXT FONT SIZE", "" + textDrawable.getTextSize());
			ALog.v("TEXT SCALE", "" + item.getScaleX());
			long id = TableText.insertText(db, textDraft);
			item.setId(id);
			return id;
		}
		return -1;
	}

	/**
	 * Delete the image item from table
	 * 
	 * @param item
	 */
	public void deleteImageItemDraft(ImageItem item) {
		// Deletes the row of the entity's kind by its id, then reschedules the album save.
		db = SessionData.getWriteableDb();
		if (item.getmType() == ImageEntity.ImageEntityType.ITEM) {
			TableItem.deleteItem(db, item.getId());
		} else if (item.getmType() == ImageEntity.ImageEntityType.PHOTO) {
			TablePhoto.deletePhoto(db, item.getId());
		} else if (item.getmType() == ImageEntity.ImageEntityType.TEXT) {
			TableText.deleteText(db, item.getId());
		}

		TableAlbum album = TableAlbum.getDraftAlbum(db);
		
		cancelSaveDraftAsync();
		mSaveDraftAlbumAsync = new SaveDraftToAlbum();
		mSaveDraftAlbumAsync.execute(album);
		ALog.e("save draft to album", "deleteImageItemDraft");
	}

	/**
	 * Save all image metadata to the draft
	 */
	public void updateAllMetadataImageItemDraft() {
		// Writes the transform of every entity; each call reschedules the album save, so only the
		// last schedule survives.
		ArrayList<MultiTouchEntity> en = photoView.getmImages();
		if (en == null || en.isEmpty()) {
			return;
		}

		/* Updata the all metadata of image in canvas */
		for (MultiTouchEntity img : en) {
			ImageItem item = (ImageItem) img;
			updateMetadataImageItemDraft(item);
		}
	}

	/**
	 * Update the metadata of the image item
	 * 
	 * @param item
	 */
	public void updateMetadataImageItemDraft(ImageItem item) {
		// Updates the stored transform of one entity by its id, plus content and style for text;
		// z-order is not written. Does nothing for a null entity or an empty canvas, and uses db
		// as last assigned.
		ArrayList<MultiTouchEntity> en = photoView.getmImages();
		if (en == null || en.isEmpty() || item == null) {
			return;
		}

		if (item.getmType() == ImageEntity.ImageEntityType.ITEM) {
			TableItem itemDraft = new TableItem();
			itemDraft.setId((int) item.getId());
			itemDraft.setPosX(item.getCenterX());
			itemDraft.setPosY(item.getCenterY());
			itemDraft.setZoomLevel(item.getScaleX());
			itemDraft.setRotation(item.getAngle());
			TableItem.updateItemStatus(db, itemDraft);
			ALog.d("updateMetadataImageItemDraft", "ITEM id = " + item.getId());
		} else if (item.getmType() == ImageEntity.ImageEntityType.PHOTO) {
			TablePhoto photoDraft = new TablePhoto();
			photoDraft.setId((int) item.getId());
			photoDraft.setPosX(item.getCenterX());
			photoDraft.setPosY(item.getCenterY());
			photoDraft.setZoomLevel(item.getScaleX());
			photoDraft.setRotation(item.getAngle());
			ALog.e("PHOTO SCALE 3", "SCALEX 3 : " + item.getScaleX());
			// Records the photo's rotation in SessionData as well.
			SessionData.setRotationImage(photoDraft.getRotation());
			try {
				TablePhoto.updateMetadataOfPhoto(db, photoDraft);
			} catch (SQLiteFullException sqle) {
				showDialogDiskIsFull();
			}
			ALog.d("updateMetadataImageItemDraft", "PHOTO id = " + item.getId());
		} else if (item.getmType() == ImageEntity.ImageEntityType.TEXT) {
			TableText textDraft = new TableText();
			TextDrawable textDrawable = (TextDrawable) item.getmDrawable();
			textDraft.setId((int) item.getId());
			textDraft.setColor(textDrawable.getTextColor());
			textDraft.setFont(textDrawable.getFontName());
			textDraft.setStyle(textDrawable.getFontStyle());
			textDraft.setText(textDrawable.getText());
			textDraft.setFontSize(textDrawable.getTextSize());
			textDraft.setPosX(item.getCenterX());
			textDraft.setPosY(item.getCenterY());
			textDraft.setZoomLevel(item.getScaleX());
			textDraft.setRotation(item.getAngle());
			textDraft.setProductIdentifier(item.getmProductIdentifier());
			TableText.updateText(db, textDraft);
			ALog.d("updateMetadataImageItemDraft", "TEXT id = " + item.getId());
		}

		TableAlbum album = TableAlbum.getDraftAlbum(db);
		cancelSaveDraftAsync();
		mSaveDraftAlbumAsync = new SaveDraftToAlbum();
		mSaveDraftAlbumAsync.execute(album);
		ALog.e("save draft to album", "updateMetadataImageItemDraft");
	}

	/**
	 * showDialogDiskIsFull
	 * 
	 */
	public void showDialogDiskIsFull() {
		// Builds an alert with the disk-full message and an OK button that dismisses it.
		AlertDialog dialog;
		dialog = new AlertDialog.Builder(this).create();
		dialog.setMessage(getResources().getString(
				R.string.dialog_disk_is_full));
		dialog.setButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}

	/**
	 * Turns the canvas into a stored draft: a header row with a negative id, then new item, photo
	 * and text rows whose z-order is their list position.
	 */
	private void saveToDraft() {
		db = SessionData.getWriteableDb();
		ArrayList<MultiTouchEntity> objs = photoView.getmImages();
		TableDraftFile draft = new TableDraftFile();

		// Re-saving a stored draft deletes its header and inserts the updated one under the same
		// id.
		if (useDraft && currentDraft != null) {
			draft = currentDraft;
			Calendar cal = Calendar.getInstance();
			draft.setLastUpdateTime(cal.getTime().toString());
			draft.setBackgroundBytes(EncodeImageUtil
					.encodeDrawable(mBackgroundDrawable));
			draft.setBackgroundCategoryId(mBackgroundCategoryID);
			draft.setBackgroundFileName(mBackgroundName);
			// A background category of -2 or lower marks the draft's background as deleted.
			if (mBackgroundCategoryID > -2) {
				draft.setIsDeleted(0);
			} else {
				draft.setIsDeleted(1);
			}
			TableDraftFile.deleteDraftFile(db, currentDraft.getId());
			TableDraftFile.insertFile(db, draft);
			currentDraft = draft;
			ALog.e("DRAFT OLD useDraft", "ID: " + currentDraft.getId());
			ALog.e("DRAFT NEW useDraft", "ID: " + draft.getId());
			ALog.e("DRAFT", "UPDATE OLD");
		} else {
			// New stored drafts go below the smallest existing id: a minimum of 0 gives -2, a
			// minimum of -5 gives -6.
			int id = TableDraftFile.getMinIdOfDraftFiles(db);
			if (id == 0) {
				draft.setId(-2);
				Calendar cal = Calendar.getInstance();
				draft.setCreatedTime(cal.getTime().toString());
				draft.setLastUpdateTime(cal.getTime().toString());
				draft.setBackgroundBytes(EncodeImageUtil
						.encodeDrawable(mBackgroundDrawable));
				draft.setBackgroundCategoryId(mBackgroundCategoryID);
				draft.setBackgroundFileName(mBackgroundName);
				if (mBackgroundCategoryID > -2) {
					draft.setIsDeleted(0);
				} else {
					draft.setIsDeleted(1);
				}
				TableDraftFile.insertFile(db, draft);
				ALog.e("DRAFT NEW !useDraft", "ID: " + draft.getId());
				ALog.e("DRAFT !useDraft", "INSERT NEW");
			} else {
				draft.setId(id - 1);
				Calendar cal = Calendar.getInstance();
				draft.setCreatedTime(cal.getTime().toString());
				draft.setLastUpdateTime(cal.getTime().toString());
				draft.setBackgroundBytes(EncodeImageUtil
						.encodeDrawable(mBackgroundDrawable));
				draft.setBackgroundCategoryId(mBackgroundCategoryID);
				draft.setBackgroundFileName(mBackgroundName);
				if (mBackgroundCategoryID > -2) {
					draft.setIsDeleted(0);
				} else {
					draft.setIsDeleted(1);
				}
				TableDraftFile.insertFile(db, draft);
				ALog.e("DRAFT NEWWW !temp", "ID: " + draft.getId());
				ALog.e("DRAFT !temp", "INSERT NEW");
			}

		}

		// Child rows are always inserted fresh for the chosen draft id.
		for (int i = 0; i < objs.size(); i++) {
			MultiTouchEntity entity = objs.get(i);
			ImageItem img = (ImageItem) entity;

			if (img.getmType() == ImageEntity.ImageEntityType.ITEM) {

				TableItem item = new TableItem();
				item.setFileId(draft.getId());
				item.setItemFilename(img.getmFileName());
				ALog.e("SAVE ITEM", "PATH: " + img.getmFileName());
				item.setPosX(entity.getCenterX());
				item.setPosY(entity.getCenterY());
				item.setZoomLevel(entity.getScaleX());
				item.setRotation(entity.getAngle());
				item.setZOrder(i);
				TableItem.insertItem(db, item);

			} else if (img.getmType() == ImageEntity.ImageEntityType.PHOTO) {

				TablePhoto photo = new TablePhoto();
				byte[] bytes = EncodeImageUtil.encodeDrawable(img.getmDrawable());
				photo.setFileId(draft.getId());
				photo.setBytes(bytes);
				photo.setPosX(entity.getCenterX());
				photo.setPosY(entity.getCenterY());
				float x = entity.getScaleX();

				// Photo zoom is stored multiplied by the drawable-to-bitmap factor; e.g. scale 0.5
				// with factor 2.0 stores 1.0.
				photo.setZoomLevel((x)
						* SessionData.getScaleDrawableToBitmap());
				photo.setRotation(entity.getAngle());
				photo.setZOrder(i);
				ALog.e("PHOTO SCALE 4 ", "SCALEX 4: " + photo.getZoomLevel()
						+ "||" + SessionData.getScaleDrawableToBitmap());
				TablePhoto.insertPhoto(db, photo);

			} else if (img.getmType() == ImageEntity.ImageEntityType.TEXT) {

				TableText text = new TableText();
				TextDrawable textDrawable = (TextDrawable) img.getmDrawable();
				text.setFileId(draft.getId());
				text.setColor(textDrawable.getTextColor());
				text.setFont(textDrawable.getFontName());
				text.setStyle(textDrawable.getFontStyle());
				text.setText(textDrawable.getText());
				text.setFontSize(textDrawable.getTextSize());
				text.setPosX(entity.getCenterX());
				text.setPosY(entity.getCenterY());
				text.setZoomLevel(entity.getScaleX());
				text.setRotation(entity.getAngle());
				text.setZOrder(i);
				// Texts saved here are marked as new-version text.
				text.setNewVersion(1);
				text.setProductIdentifier(img.getmProductIdentifier());
				ALog.v("TEXT FONT SIZE", "" + textDrawable.getTextSize());
				ALog.v("TEXT SCALE", "" + entity.getScaleX());
				TableText.insertText(db, text);

			}
		}
		ALog.e("finish", "finish save DRAFT");
	}

	/**
	 * Edit-mode save: overwrites the stored file named by mCurrentFileId, deletes all its child
	 * rows and writes the canvas entities again, reporting progress to the task. Runs on the
	 * task's worker thread.
	 */
	private void saveToFile(SaveFileToDatabase task) {
		db = SessionData.getWriteableDb();
		ArrayList<MultiTouchEntity> objs = photoView.getmImages();

		// Progress is split into size + 1 steps, one for the header and one per entity; e.g. 3
		// entities give 100 / 4 = 25, and the last entity reports 100 so rounding never leaves it
		// short. An empty canvas gives a single step of 100 and no loop.
		int progress = 100 / (objs.size() + 1);
		int progressCurrent = 0;

		Calendar cal = Calendar.getInstance();
		TableFile file = TableFile.getFileByID(db, mCurrentFileId);
		file.setLastUpdateTime(cal.getTime().toString());
		
		// A changed background is encoded again; an unchanged one reuses the bytes it was loaded
		// from.
		if (isNewBackground) {
			ALog.e("mBackgroundDrawable", "mBackgroundDrawable NEWWWWWW");
			file.setBackgroundBytes(EncodeImageUtil.encodeDrawable(mBackgroundDrawable));
		} else {
			ALog.e("mBackgroundDrawable", "mBackgroundDrawable SAVEEEEEEEEEE");
			file.setBackgroundBytes(mPreviewByteSave);
		}

		// The preview is drawn from the current canvas.
		file.setPreviewBytes(createPreviewBytes());
		file.setBackgroundCategoryId(mBackgroundCategoryID);
		file.setBackgroundFileName(mBackgroundName);

		if (mBackgroundCategoryID > -2) {
			file.setIsDeleted(0);
		} else {
			file.setIsDeleted(1);
		}

		// Header first, then every old child row is deleted before the new ones are written.
		TableFile.updateFile(db, file);
		TableItem.deleteAllItemsOfFile(db, file.getId());
		TablePhoto.deleteAllPhotosOfFile(db, file.getId());
		TableText.deleteAllTextsOfFile(db, file.getId());

		task.doProgress(progress);
		progressCurrent = progress;

		for (int i = 0; i < objs.size(); i++) {
			MultiTouchEntity entity = objs.get(i);
			ImageItem img = (ImageItem) entity;

			if (img.getmType() == ImageEntity.ImageEntityType.ITEM) {

				TableItem item = new TableItem();
				item.setFileId(file.getId());
				item.setItemFilename(img.getmFileName());
				ALog.e("SAVE ITEM", "PATH: " + img.getmFileName());
				item.setPosX(entity.getCenterX());
				item.setPosY(entity.getCenterY());
				item.setZoomLevel(entity.getScaleX());
				item.setRotation(entity.getAngle());
				item.setZOrder(i);
				TableItem.insertItem(db, item);

			} else if (img.getmType() == ImageEntity.ImageEntityType.PHOTO) {

				TablePhoto photo = new TablePhoto();
				byte[] bytes = EncodeImageUtil.encodeDrawable(img.getmDrawable());
				photo.setFileId(file.getId());
				photo.setBytes(bytes);
				photo.setPosX(entity.getCenterX());
				photo.setPosY(entity.getCenterY());
				photo.setZoomLevel(entity.getScaleX());
				photo.setRotation(entity.getAngle());
				photo.setZOrder(i);
				ALog.e("PHOTO SCALE 5 ", "SCALEX 5: " + entity.getScaleX());
				TablePhoto.insertPhoto(db, photo);

			} else if (img.getmType() == ImageEntity.ImageEntityType.TEXT) {

				TableText text = new TableText();
				TextDrawable textDrawable = (TextDrawable) img.getmDrawable();
				text.setFileId(file.getId());
				text.setColor(textDrawable.getTextColor());
				text.setFont(textDrawable.getFontName());
				text.setStyle(textDrawable.getFontStyle());
				text.setText(textDrawable.getText());
				text.setFontSize(textDrawable.getTextSize());
				text.setPosX(entity.getCenterX());
				text.setPosY(entity.getCenterY());
				text.setZoomLevel(entity.getScaleX());
				text.setRotation(entity.getAngle());
				text.setZOrder(i);
				text.setNewVersion(textDrawable.getNewVersion());
				text.setProductIdentifier(img.getmProductIdentifier());
				ALog.v("TEXT FONT SIZE", "" + textDrawable.getTextSize());
				ALog.v("TEXT SCALE", "" + entity.getScaleX());
				TableText.insertText(db, text);

			}

			progressCurrent = progressCurrent + progress;

			if (i == objs.size() - 1) {
				task.doProgress(100);
			} else {
				task.doProgress(progressCurrent);
			}
		}

	}

	/**
	 * Same save without progress reporting; z-order again follows list position.
	 */
	private void saveToFile() {
		db = SessionData.getWriteableDb();
		ArrayList<MultiTouchEntity> objs = photoView.getmImages();

		int progress = 100 / (objs.size() + 1);

		Calendar cal = Calendar.getInstance();
		TableFile file = TableFile.getFileByID(db, mCurrentFileId);
		file.setLastUpdateTime(cal.getTime().toString());
		
		if (isNewBackground) {
			ALog.e("mBackgroundDrawable", "mBackgroundDrawable NEWWWWWW");
			file.setBackgroundBytes(EncodeImageUtil.encodeDrawable(mBackgroundDrawable));
		} else {
			ALog.e("mBackgroundDrawable", "mBackgroundDrawable SAVEEEEEEEEEE");
			file.setBackgroundBytes(mPreviewByteSave);
		}

		file.setPreviewBytes(createPreviewBytes());
		file.setBackgroundCategoryId(mBackgroundCategoryID);
		file.setBackgroundFileName(mBackgroundName);

		if (mBackgroundCategoryID > -2) {
			file.setIsDeleted(0);
		} else {
			file.setIsDeleted(1);
		}

		TableFile.updateFile(db, file);
		TableItem.deleteAllItemsOfFile(db, file.getId());
		TablePhoto.deleteAllPhotosOfFile(db, file.getId());
		TableItem.deleteAllItemsOfFile(db, file.getId());

		for (int i = 0; i < objs.size(); i++) {
			MultiTouchEntity entity = objs.get(i);
			ImageItem img = (ImageItem) entity;

			if (img.getmType() == ImageEntity.ImageEntityType.ITEM) {

				TableItem item = new TableItem();
				item.setFileId(file.getId());
				item.setItemFilename(img.getmFileName());
				ALog.e("SAVE ITEM", "PATH: " + img.getmFileName());
				item.setPosX(entity.getCenterX());
				item.setPosY(entity.getCenterY());
				item.setZoomLevel(entity.getScaleX());
				item.setRotation(entity.getAngle());
				item.setZOrder(i);
				TableItem.insertItem(db, item);

			} else if (img.getmType() == ImageEntity.ImageEntityType.PHOTO) {

				TablePhoto photo = new TablePhoto();
				byte[] bytes = EncodeImageUtil.encodeDrawable(img.getmDrawable());
				photo.setFileId(file.getId());
				photo.setBytes(bytes);
				photo.setPosX(entity.getCenterX());
				photo.setPosY(entity.getCenterY());
				photo.setZoomLevel(entity.getScaleX());
				photo.setRotation(entity.getAngle());
				photo.setZOrder(i);
				ALog.e("PHOTO SCALE 5 ", "SCALEX 5: " + entity.getScaleX());
				TablePhoto.insertPhoto(db, photo);

			} else if (img.getmType() == ImageEntity.ImageEntityType.TEXT) {

				TableText text = new TableText();
				TextDrawable textDrawable = (TextDrawable) img.getmDrawable();
				text.setFileId(file.getId());
				text.setColor(textDrawable.getTextColor());
				text.setFont(textDrawable.getFontName());
				text.setStyle(textDrawable.getFontStyle());
				text.setText(textDrawable.getText());
				text.setFontSize(textDrawable.getTextSize());
				text.setPosX(entity.getCenterX());
				text.setPosY(entity.getCenterY());
				text.setZoomLevel(entity.getScaleX());
				text.setRotation(entity.getAngle());
				text.setZOrder(i);
				text.setNewVersion(textDrawable.getNewVersion());
				text.setProductIdentifier(img.getmProductIdentifier());
				ALog.v("TEXT FONT SIZE", "" + textDrawable.getTextSize());
				ALog.v("TEXT SCALE", "" + entity.getScaleX());
				TableText.insertText(db, text);

			}
		}

	}

	/**
	 * Deletes the working draft row only when no stored draft is being edited (mDraftUsedId 0);
	 * stored drafts are kept.
	 */
	public void deleteDraft() {
		if (mDraftUsedId == 0) {
			TableDraftFile file = TableDraftFile
					.getDraftFile(SessionData.getWriteableDb());
			if (file != null) {
				db = SessionData.getWriteableDb();

				ALog.e("DRAFT OLD DELETE", "ID: " + file.getId());
				int id = file.getId();
				try {
					TableDraftFile.deleteDraftFile(db, id);
				} catch (SQLiteFullException e) {
					showDialogDiskIsFull();
				}

			}
		}
	}

	/**
	 * Lists the deleted categories a template still uses: packs of its stickers, packs of its text
	 * fonts, and its background pack. If any exist the user is asked to restore them; otherwise
	 * the template, or a draft waiting after recreation, is loaded.
	 */
	public void checkTemplateHasDeletedItem() {
		ArrayList<TableItem> listItem = TableItem.getAllItemsOfTemplate(db, mTemplateId);
		ArrayList<TableText> listText = TableText.getAllTextOfTemplate(db, mTemplateId);
		ArrayList<TableItemCategory> cateDeletedList = new ArrayList<TableItemCategory>();
		ArrayList<Integer> cateIdDeletedList = new ArrayList<Integer>();
		for (TableItem tableItem : listItem) {
			String fileName = tableItem.getItemFilename();
			// Only downloaded stickers belong to a pack; the row id follows the marker.
			if (fileName != null && fileName.contains("__ITEMDOWNLOADEDPREFIX")) {
				int itemId = Integer.parseInt(fileName.replace(
						"__ITEMDOWNLOADEDPREFIX", ""));
				TableItemProduct item = TableItemProduct.getItemById(
						SessionData.getReadableDb(), itemId);
				if (item == null)
					continue;
				TableItemCategory stamp = TableItemCategory.getCategoryeById(
						SessionData.getReadableDb(), item.getCategoryId());
				// Each category appears once, tracked by id.
				if (stamp != null && stamp.getIsDeleted() > 0) {
					if (cateIdDeletedList.contains(stamp.getId()))
						continue;
					ALog.i("checkTemplateHasDeletedItem",
							"stamp:" + stamp + "||"
									+ stamp.getProductIdentifier());
					cateDeletedList.add(stamp);
					cateIdDeletedList.add(stamp.getId());
				}
			}
		}

		for (TableText tableText : listText) {
			// Texts in built-in fonts have no identifier and are skipped.
			if (tableText.getProductIdentifier() == null)
				continue;
			int catIdFont = TableItemCategory.getCateIdByIdentifier(db,
					tableText.getProductIdentifier());
			TableItemCategory cate = TableItemCategory.getCategoryeById(db,
					catIdFont);
			if (cate != null && cate.getIsDeleted() > 0) {
				if (cateIdDeletedList.contains(cate.getId()))
					continue;
				cateDeletedList.add(cate);
				cateIdDeletedList.add(cate.getId());
			}
		}

		// The background's category is added without the duplicate check.
		int catBgId = TableTemplateFile.getBackgroundCategoryIdById(db,
				mTemplateId);
		TableItemCategory cate = TableItemCategory.getCategoryeById(db,
				catBgId);
		if (cate != null && cate.getIsDeleted() > 0) {
			cateDeletedList.add(cate);
		}

		if (!cateDeletedList.isEmpty()) {
			showDialogDownloadDeletedItem(cateDeletedList);
		} else {
			// Without a pending draft the template loads; with one, the working draft loads
			// instead.
			if (!mHasNotLoadedDraft) {
				mLoadTemplate = new LoadTemplateFromDatabase();
				mLoadTemplate.execute(mTemplateId);
			} else {
				TableDraftFile file = TableDraftFile
						.getDraftFile(SessionData.getWriteableDb());
				if (file != null) {
					mLoadDraft = new LoadDraftFromDatabase(true);
					mLoadDraft.execute(file.getId());
					ALog.e("LoadDraftFromDatabase", "template");
				}
			}
		}
	}

	/**
	 * No closes the screen. Yes clears the deleted flag of each category and its products, adds
	 * stamp and background categories back to the in-memory lists, rebuilds fonts when a font pack
	 * was among them, and then loads the template or pending draft.
	 */
	public void showDialogDownloadDeletedItem(final ArrayList<TableItemCategory> cateDeletedList) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_need_download_deleted_item);
		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							dialog.dismiss();
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
						finish();
					}
				});
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
							ProgressDialog proDialog = new ProgressDialog(NewEditPhotoActivity.this);
							@Override
							protected void onPreExecute() {
								proDialog.setMessage(getResources().getString(R.string.redownloading));
								proDialog.setCancelable(false);
								proDialog.show();
							};
							@Override
							protected Void doInBackground(
									Void... params) {
								ALog.i("CAte LIST", ""+cateDeletedList.size());
								boolean isExistFont = false;
								for (TableItemCategory cate : cateDeletedList) {
									// Clears the flags on the category and on all its products in
									// the database.
									TableItemCategory.updateIsDeleted(db, cate.getId(), 0);
									TableItemProduct.updateIsDeletedColumnForAllRows(db, cate.getId(), 0);
									String cateType = cate.getProductType();
									if (cateType.equals("stamp")) {
										// The pickers read these lists when they next open, so the
										// restored packs appear there.
										mItemCategoryList.add(cate);
									} else if (cateType.equals("background")) {
										mBackgroundCategoryList.add(cate);
									} else if (cateType.equals("font")) {
										isExistFont = true;
									}							
								}

								// Fonts are rebuilt on this worker thread with the synchronous
								// loader.
								if (isExistFont) {
									loadFontCategory();
								}
								return null;
							}
							@Override
							protected void onPostExecute(Void result) {
								proDialog.dismiss();
								// Same choice as the direct path in checkTemplateHasDeletedItem.
								if (!mHasNotLoadedDraft) {
									mLoadTemplate = new LoadTemplateFromDatabase();
									mLoadTemplate.execute(mTemplateId);
								} else {
									TableDraftFile file = TableDraftFile
											.getDraftFile(SessionData.getWriteableDb());
									if (file != null) {
										mLoadDraft = new LoadDraftFromDatabase(true);
										mLoadDraft.execute(file.getId());
										ALog.e("LoadDraftFromDatabase", "template");
									}
								}
							}
						};

						// Thread pool from API 11 on, so this task is not queued behind others.
						if (Build.VERSION.SDK_INT >= 11) {
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							task.execute();
						}						
					}
				});
		builder.create().show();
	}

    /**
     * Cancels with interruption: a task asleep in its two-second wait ends at once, and
     * saveToAlbum stops at its next check.
     */
    public void cancelSaveDraftAsync() {
        if (mSaveDraftAlbumAsync != null) {
            mSaveDraftAlbumAsync.cancel(true);
            ALog.i("cancelSaveDraftAsync", "mSaveDraftAlbumAsync iscancel:" + mSaveDraftAlbumAsync.isCancelled());
        }
    }

    /**
     * Lets saveToAlbum run to the end, since its cancellation checks need a non-null task.
     */
    public void setNullSaveDraftAsync() {
        mSaveDraftAlbumAsync = null;
    }

    /**
     * Draws the canvas at its current size and encodes it.
     */
    public byte[] createPreviewBytes() {
        Bitmap previewImage = getBitmapScreen();
        return EncodeImageUtil.encodeBitmap(previewImage);
    }

    /*
     * Saves the current collage into the given album. Without a save task the
     * collage is stored as the draft's file and the save stops once the draft
     * task is cancelled; with a save task a new file is written and progress
     * is reported to it.
     */
    public void saveToAlbum(TableAlbum album, SavePhotoActivity.SaveToAlbum saveTask) {
        ALog.e("NewEditPhotoActivity", "Save Draft ------ ");
        // Edit mode is saved through saveToFile, so nothing is written here.
        if (SessionData.IS_EDIT_PHOTO) {
            return;
        }

        // A cancelled auto-save (no saveTask) stops here, and again before the header and before
        // each entity are written.
        if (mSaveDraftAlbumAsync != null && mSaveDraftAlbumAsync.isCancelled() && saveTask == null) {
            return;
        }

        db = SessionData.getWriteableDb();

        ArrayList<MultiTouchEntity> m_tmpImageList = photoView.getmImages();
        // Progress steps: one for the header and one per entity; e.g. 4 entities give 100 / 5 =
        // 20.
        int number_of_tasks = m_tmpImageList.size() + 1;
        int progressStep = 100 / number_of_tasks;

        // Without a stored draft, the working draft's id is the one that links the album file.
        int draftUsedID = mDraftUsedId;
        if (draftUsedID == 0) {
            TableDraftFile draftFile = TableDraftFile.getDraftFile(db);
            // No working draft leaves the id at 0.
            if (draftFile != null) {
                draftUsedID = draftFile.getId();
            }
        }

        try {
            TableFile tableFile = new TableFile();
            // An auto-save updates the file already linked to the draft; an explicit save deletes
            // any linked file and writes a new one.
            int fileID = TableFile.getFileIdByDraftId(db, draftUsedID);
            if (fileID >= 0 && saveTask == null) {
                tableFile = TableFile.getFileByID(db, fileID);
            } else {
                TableFile.deleteFile(db, fileID);
            }

            ALog.i("draftFile.getId()", "_" + draftUsedID);
            tableFile.setAlbumId(album.getId());
            // Only auto-saves link the file to the draft.
            if (draftUsedID != 0 && saveTask == null) {
                tableFile.setDraftId(draftUsedID);
            }

            // The background is stored with the preview encoder.
            tableFile.setBackgroundBytes(EncodeImageUtil
                    .encodeDrawablePreview(mBackgroundDrawable));
            ALog.i("SAVETOALBUM", "BACKGROUND PATH: " + mBackgroundPath);

            Calendar calendar = Calendar.getInstance();
            tableFile.setCreatedTime(calendar.getTime().toString());
            tableFile.setLastUpdateTime(calendar.getTime().toString());

            Bitmap previewImageTmp = null;
            // Preview at the measured canvas size, or at the size PhotoView remembered when not
            // yet laid out; with neither, the preview is null.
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

            if (mSaveDraftAlbumAsync != null && mSaveDraftAlbumAsync.isCancelled() && saveTask == null) {
                return;
            }

            // An existing linked file for an auto-save is updated; otherwise a new row is inserted
            // and its id read back for the child rows.
            if (fileID > 0 && saveTask == null) {
                TableFile.updateFile(db, tableFile);
            } else {
                TableFile.insertFile(db, tableFile);
                fileID = TableFile.getLastFileIdInDb(SessionData
                        .getWriteableDb());
            }

            ALog.e("NEW FILE", "ID: " + fileID);

            // Do progress
            if (saveTask != null) {
                // The header counts as the first progress step.
                saveTask.doProgress(progressStep);
            }
            int progress = progressStep;
            for (int i = 0; i < m_tmpImageList.size(); i++) {
                if (mSaveDraftAlbumAsync != null && mSaveDraftAlbumAsync.isCancelled() && saveTask == null) {
                    return;
                }

                MultiTouchEntity img = m_tmpImageList.get(i);
                if ((((ImageItem) img).getmType() == ImageEntity.ImageEntityType.ITEM)) {
                    TableItem item = new TableItem();
                    item.setFileId(fileID);
                    item.setItemFilename(((ImageItem) img).getmFileName());
                    ALog.e("SAVE ITEM", "PATH: "+((ImageItem) img).getmFileName());
                    item.setPosX(img.getCenterX());
                    item.setPosY(img.getCenterY());
                    item.setZoomLevel(img.getScaleX());
                    item.setRotation(img.getAngle());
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
                    // Entities flagged by getIsFacebook() store their zoom divided by the
                    // drawable-to-bitmap factor; e.g. scale 2.0 with factor 2.0 stores 1.0.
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
                    // The last entity reports 100.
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

    /**
     * Lists the photo sources; the index of the tapped entry goes to doPhotoDialogAction.
     */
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

    /**
     * 0 opens the camera with a temporary output file, 1 the in-app album picker that returns
     * several paths, 2 the system content picker. Each sets isGetPhoto so the next saved state
     * stores the camera path.
     */
    @SuppressWarnings("deprecation")
    private void doPhotoDialogAction(int which)
    {
        switch (which)
        {
            case 0:
                Intent iPhoto = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                try {
                    // The camera writes into a new file in the temp folder; if it cannot be
                    // created, the path is null and the camera gets no output extra.
                    File imageFile = BitmapUtil.createImageFile(BitmapUtil
                            .createDirectory("temp"));
                    mPhotoDirPath = imageFile.getAbsolutePath();
                    iPhoto.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(imageFile));
                } catch (IOException e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                    mPhotoDirPath = null;
                }
                isGetPhoto = true;

                SharedPreferences sPreference = getSharedPreferences("NewEditPhotoActivity", MODE_PRIVATE);
                SharedPreferences.Editor edit = sPreference.edit();
                // Stores the entity count before leaving for the camera.
                edit.putInt("size_images_list", photoView.getSizeImagesList());
                edit.commit();

                startActivityForResult(iPhoto, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
                break;
            case 1:
                Intent galleryIntent = new Intent(this,
                        CustomGalleryAlbumActivity.class);
                isGetPhoto = true;
                startActivityForResult(galleryIntent, GET_IMAGE_GALLERY_REQUEST_CODE);
                break;

            case 2:
                Intent contentPickerIntent = new Intent(
                        Intent.ACTION_GET_CONTENT);
                isGetPhoto = true;
                contentPickerIntent.setType("image/*");
                startActivityForResult(contentPickerIntent, GET_IMAGE_GALLERY_DEVICE_REQUEST_CODE);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the edit bar for the entity PhotoView has selected: crop for photos, text editing for
     * text, neither for stickers, and the main menu hides. The parameters are not read; the
     * selection comes from photoView, and nothing changes when it has none.
     */
    public void displayButton(int id, ImageEntity.ImageEntityType imgType, MultiTouchEntity _img) {

        mCurrentSelectedImg = photoView.getCurrentSelectedImg();
        ALog.i("", "type current: " + mCurrentSelectedImg);
        if (mCurrentSelectedImg == null) {
            return;
        }

        ImageEntity.ImageEntityType type = ((ImageItem) mCurrentSelectedImg)
                .getmType();
        mLlBarEdit.setVisibility(View.VISIBLE);
        mBtnCloseEditBar.setVisibility(View.VISIBLE);
        // The undo bar is clickable only while PhotoView reports something to redo.
        if (photoView.redoable()) {
            undoBarEnable();
        } else {
            undoBarDisable();
        }
        ALog.i("", "type: " + type);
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

    /**
     * Restores the main menu, hides the edit bar, close button and pin, and forgets the selection.
     */
    public void hideButton() {

        llMenuLayout.setVisibility(View.VISIBLE);
        mLlBarEdit.setVisibility(View.INVISIBLE);
        mBtnCloseEditBar.setVisibility(View.INVISIBLE);
        mImgvPin.setVisibility(View.INVISIBLE);
        mCurrentSelectedImg = null;
    }

    /**
     * Places the pin centred on the given point, clamped inside the canvas, and records the
     * baseline the pin drag measures against: distance, line angle, and the entity's scale and
     * angle.
     */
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
        // E.g. a 60 px pin at (400, 300) gets its top-left at (370, 270).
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

        // Every entity kind gets the same margins.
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

        // Baseline scale and angle; the drag multiplies and adds to these.
        mSelectedImgScale = _img.getScaleX();

        // Cal angle line1
        float x1 = (_img.getCenterX() - centerPinX);
        float y1 = (_img.getCenterY() - centerPinY);
        // E.g. a pin centre 100 px to the right of the entity centre gives x1 = -100, y1 = 0 and
        // an angle of pi.
        mAngleLine1 = (float) Math.atan2(y1, x1);

        mSelectedAngle = _img.getAngle();
    }

    /**
     * Temporary images are cleared only when no recreation follows (see mPossibleDestroy); the
     * receiver and the static instance are released.
     */
    @Override
    protected void onDestroy() {
        if (mPossibleDestroy) {
            BitmapUtil.clearImageTemp(this);
        }

        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        mActivity = null;
        ALog.e("onDestroy", "onDestroy onDestroy onDestroy: " + mPossibleDestroy);
        super.onDestroy();
    }

    /**
     * Starts LoadFontProduct only when font categories are known.
     */
    public void readFontFromSdcard() {
        ALog.e("readFontFromSdcard", "readFontFromSdcard readFontFromSdcard");
        if (mFontCategoryList != null && mFontCategoryList.size() > 0) {
            new LoadFontProduct().execute();
        }
    }

    /**
     * Starts the background font load and meanwhile returns only the built-in fonts from assets.
     */
    private ArrayList<FontItem> readFontsList() {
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

    /**
     * Creates a font with one style; the style name and then the file path go to StyleItem, the
     * same order parseStyleBundle uses for name and resource.
     */
    private FontItem getFontFromSdcard(String fontName, String fontStyle, String fontStyleName) {
        FontItem font = new FontItem(fontName);
        StyleItem style = getStyleFromSdcard(fontStyle, fontStyleName);
        font.addStyle(style);
        return font;
    }

    private StyleItem getStyleFromSdcard(String fontStyleName, String fontStyle) {
        return new StyleItem(this, fontStyleName, fontStyle);
    }

    /**
     * Builds a FontItem from a <font> entry: its "name", and each <style> under "style-list",
     * which may be one Bundle or a list.
     */
    private FontItem parseFontBundle(Bundle bundle)
    {
        FontItem fontItem = new FontItem(bundle.getString("name"));
        Bundle styleParts = bundle.getBundle("style-list");
        Parcelable parcelable = styleParts.getParcelable("style");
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

    /**
     * Each style has a display name and a resource reference.
     */
    private StyleItem parseStyleBundle(Bundle bundle)
    {
        return new StyleItem(this, bundle.getString("name"), bundle.getString("res"));
    }

    /**
     * Hides any help overlay and the edit bar, then opens the stamp picker.
     */
    public void onBtnMenuItemClick(View v) {
        ALog.d("NewPhotoScreenActivity", "onBtnMenuItemClick");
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

        // Once the heap is reported nearly full, the flag stays set and backgrounds can no longer
        // be picked.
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

    /**
     * Opens the photo source dialog unless memory is short or the photo limit is reached; the
     * limit is skipped when Define.NOT_LIMIT_IMAGE is set.
     */
    public void onBtnMenuAddPictureClick(View v) {
        if (mRlHelpScreen != null) {
            mRlHelpScreen.setVisibility(View.GONE);
            mRlHelpScreen = null;
        }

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

    /**
     * Opens the text dialog for a new text in the first style of the first font, with default
     * colour and size. When it finishes, the text is added, its font pack counted, and the entity
     * saved to the draft on a worker thread.
     */
    public void onBtnMenuAddTextClick(android.view.View view) {
        ALog.d("NewPhotoScreenActivity", "onBtnAddTextClick");

        if (mRlHelpScreen != null) {
            mRlHelpScreen.setVisibility(View.GONE);
            mRlHelpScreen = null;
        }

        // Fonts may still be loading; the user is told and nothing opens.
        if (mFonts == null || mFonts.size() == 0) {
            DialogUtil.showDialog(NewEditPhotoActivity.this, R.string.loading,
                    R.string.loading_font).show();
            return;
        }

        sIsShowingTextDialog = true;
        hideButton();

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
                        photoView.addImage(drawable, productIdentifier,
                                ImageEntity.ImageEntityType.TEXT);
                        // Built-in fonts have no identifier and are not counted.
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

    /**
     * Opens the font store with the same memory and account checks as the other stores.
     */
    public void onBtnFontPlusClick() {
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
                    HomeScreenActivity.sIsNewFont = false;
                    SessionData.getPrefs().edit()
                            .putInt("number_font", HomeScreenActivity.sNumberFont)
                            .commit();
                    SessionData.PRODUCT_TYPE = "font";

                    // GET_FONT_REQUEST_CODE identifies the store's result in onActivityResult.
                    startActivityForResult(
                            new Intent(NewEditPhotoActivity.this, WebStoreActivity.class), GET_FONT_REQUEST_CODE);
                }
            } else {
                DialogUtil.showDialog(this, R.string.error, R.string.internet_error_message)
                        .show();
            }
        }
    }

    /**
     * redo may throw IndexOutOfBoundsException; it is logged and the canvas left as it was.
     */
    public void onBtnMenuRedoClick(android.view.View view) {
        ALog.d("NewPhotoScreenActivity", "onBtnMenuRedoClick");

        try {
            photoView.redo();

        } catch (IndexOutOfBoundsException e) {
            ALog.e("Redo: index out of bound exception", "Redo button: index out of bound exception");
            e.printStackTrace();
        }
    }

    /**
     * Marks that a decision is being made, cancels the pending auto-save and shows the cancel
     * dialog.
     */
    public void onBtnNewScreenCancel(View view){
        sIsNotSave = false;
        cancelSaveDraftAsync();
        showCancelDialog();
    }

    /**
     * The tutorial's result only resets window animations.
     */
    public void onBtnNewScreenTutorial(View view){
        Intent intent = new Intent(NewEditPhotoActivity.this,TutorialScreenActivity.class);
        startActivityForResult(intent, TUTORIAL_REQUEST_CODE);
    }

    /**
     * Collects the packs still in use, then either opens SavePhotoActivity for a new collage or
     * saves straight into the stored file in edit mode. The button stays disabled until onResume.
     */
    public void onBtnNewScreenOk(View view){
        ALog.i("NEW SCREEN OK BUTTON", "onBtnNewScreenOk");

        cancelSaveDraftAsync();


        ArrayList<String> listProductUsedTemp = new ArrayList<String>() ;
        for (String item : mListProductUsed) {
            // indexOf finds the first match, which works because every adder puts each identifier
            // in once.
            int indexProduct = mListProductUsed.indexOf(item);
            ALog.e("item product count", mListProducrUsedCount.get(indexProduct) + " _");
            if (mListProducrUsedCount.get(indexProduct) > 0) {
                listProductUsedTemp.add(item);
            }
        }

        // The background's pack counts whenever one is set.
        if (mBackgroundProductIdentifier != null) {
            listProductUsedTemp.add(mBackgroundProductIdentifier);
        }

        ALog.e("item product length", mListProductUsed.size() + " _");

        mBtnNewScreenOk = (Button)findViewById(R.id.btnNewScreenOk);
        mBtnNewScreenOk.setEnabled(false);
        sIsNotSave = false;
        PhotoView.sSelected = false;
        photoView.invalidate();

        if (!SessionData.IS_EDIT_PHOTO) {
            // New image
            ALog.i("NEW SCREEN OK BUTTON", "NEW PHOTO");
            Intent intent = new Intent(NewEditPhotoActivity.this, SavePhotoActivity.class);
            intent.putStringArrayListExtra("list_product", listProductUsedTemp);
            startActivityForResult(intent, SAVE_PHOTO_REQUEST_CODE);
        } else {
            // Update edit image
            ALog.i("NEW SCREEN OK BUTTON", "EDIT PHOTO");
            deleteDraft();

            // Save To Database
            new SaveFileToDatabase().execute();
        }
    }

    /**
     * Finds the pack of the selected entity (sticker category or text font), lowers its use count,
     * removes the entity from the canvas and deletes its draft row, then hides the edit bar.
     */
    public void onClickMoveToTrash(View view){

        if (mCurrentSelectedImg != null) {
            String productIdentifier = null;
            String imagePath = ((ImageItem) mCurrentSelectedImg).getmFileName();
            // Only downloaded stickers have a pack; built-in asset items keep a null identifier.
            if (imagePath != null && imagePath.contains("__ITEMDOWNLOADEDPREFIX")) {
                int idItem = Integer.parseInt(imagePath.replace(
                        "__ITEMDOWNLOADEDPREFIX", ""));
                TableItemProduct item = TableItemProduct.getItemById(SessionData.getReadableDb(),
                        idItem);
                TableItemCategory category = TableItemCategory.getCategoryeById(
                        SessionData.getReadableDb(), item.getCategoryId());
                productIdentifier = category.getProductIdentifier();
            }

            if (((ImageItem) mCurrentSelectedImg).getmType()
                    .equals(ImageEntity.ImageEntityType.TEXT)) {
                productIdentifier = ((ImageItem) mCurrentSelectedImg).getmProductIdentifier();
            }

            ALog.e("PRODUCT IDENTIFIER", productIdentifier + "___");

            if (mListProductUsed.contains(productIdentifier)) {
                int indexProduct = mListProductUsed.indexOf(productIdentifier);
                int count = mListProducrUsedCount.get(indexProduct);
                mListProducrUsedCount.set(indexProduct, count - 1);
            }
            // Removed from the canvas first, then from the draft, which also reschedules the album
            // save.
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

    /**
     * Edits the selected text: its pack is uncounted now and the chosen font's pack counted when
     * the dialog finishes, so switching fonts moves the count.
     */
    public void onClickEditText(View view){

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
            if (mListProductUsed.contains(productidentifie)) {
                int indexProduct = mListProductUsed.indexOf(productidentifie);
                int count = mListProducrUsedCount.get(indexProduct);
                mListProducrUsedCount.set(indexProduct, count - 1);
            }
            Drawable dr = item.getmDrawable();

            // check text dialog hay text normal.
            if (dr instanceof TextDrawable) {
                final TextDrawable myDrawable = (TextDrawable) dr;
                // Copy of the text before editing, handed to photoView.editText along with the
                // result.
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
                                // item was captured when the dialog opened, because hideButton
                                // clears mCurrentSelectedImg.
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

    /**
     * Hands the selected photo's bitmap to the crop screen through a static setter and opens it
     * sliding up; the crop result replaces the photo. Refused once memory is short.
     */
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
                CropImageActivity2.setSourceBitmap(EncodeImageUtil
                        .drawableToBitmap(((ImageItem) mCurrentSelectedImg).getmDrawable()));
                startActivityForResult(new Intent(this, CropImageActivity2.class), CROP_PHOTO_REQUEST_CODE);
                // true hien thi hieu ung slide tu duoi len
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_to_top);
            }

        }

    }

    /**
     * Closes the edit bar and turns off object selection in PhotoView.
     */
    public void onClickBarOk(View view){

        hideButton();
        photoView.mIsMultitouch = true;
        PhotoView.sIsSelectObject = false;
        photoView.invalidate();


    }

    /**
     * Back behaves like the cancel button.
     */
    @Override
    public void onBackPressed() {
        cancelSaveDraftAsync();
        showCancelDialog();
    }

    /**
     * Shows the background at mBackgroundPath: a path containing "http" is downloaded by
     * LoadingBackgroundFromWeb, a local file is copied to a PNG in the temp folder and decoded at
     * canvas size from that copy. Any exception is logged and the background left unchanged.
     */
    public void addBackgroundToScreen() {
        ALog.i("", "addBackgroundToScreen mBackgroundPath: "+mBackgroundPath);
        try {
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
                File file = BitmapUtil.createImageFile(BitmapUtil.createDirectory("temp"));
                FileOutputStream out = new FileOutputStream(file);
                backgroundBitMap.compress(Bitmap.CompressFormat.PNG, 100, out);
                // From here on mBackgroundPath names the copy in the temp folder.
                mBackgroundPath = file.getAbsolutePath();
                out.flush();
                out.close();
                backgroundBitMap.recycle();
                float width = photoView.getWidth();
                float height = photoView.getHeight();
                mBackgroundDrawable = DecodeImageUtil.decodeFileToDrawable(this, mBackgroundPath,
                        width, height);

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

    /**
     * Applies a background taken from the undo stack, updates the draft on a worker thread and
     * paints white for null; a null drawable also clears isNewBackground.
     */
    public void setBackgroundFromStack(Drawable drawable) {
        if (drawable == null) {
            isNewBackground = false;
        }
        mBackgroundDrawable = drawable;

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

	/**
	 * Reloads font categories in the background and then rebuilds the font list with
	 * LoadFontProduct.
	 */
	private class LoadFontCategory extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			SessionData.PRODUCT_TYPE = "font";
		}

		@Override
		protected Void doInBackground(Void... params) {
			mFontCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(SessionData.getReadableDb(),
					"font");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			new LoadFontProduct().execute();
			super.onPostExecute(result);
		}
	}

	/**
	 * Each branch that can follow a recreation first reloads a pending draft (mHasNotLoadedDraft):
	 * by id for a stored draft, otherwise the working draft. This runs before onResume, so
	 * clearing the capture flag below keeps onResume from loading the draft a second time.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		ALog.e("onActivityResult", "onActivityResultttttttttttttt !" + mHasNotLoadedDraft);
		SharedPreferences sp = this.getSharedPreferences("NewEditPhotoActivity", 0);
		sp.edit().putBoolean("is_capture_photo", false).commit();
		switch (requestCode) {
		case VIEW_FEATURE_REQUEST_CODE_BACKGROUND:
			ALog.e("onActivityResult", "VIEW_FEATURE_REQUEST_CODE_BACKGROUND");
			new LoadBackgroundCategory().execute();
			break;
		case VIEW_FEATURE_REQUEST_CODE:
			ALog.e("onActivityResult", "VIEW_FEATURE_REQUEST_CODE");
			new LoadItemCategory().execute();
			break;
		case GET_FONT_REQUEST_CODE:
			ALog.e("onActivityResult", "GET_FONT_REQUEST_CODE");
			new LoadFontCategory().execute();
			break;
		case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
			ALog.e("onActivityResult", "CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE, mPhotoDirPath: " + mPhotoDirPath);
			// Any result other than cancelled counts as a captured photo.
			if (resultCode != RESULT_CANCELED) {
				ALog.e("RESULT_CANCELED", "RESULT_CANCELED false");
				// After recreation the field is empty and the path comes from preferences.
				if (mPhotoDirPath == null) {
					mPhotoDirPath = getSharedPreferences("NewEditPhotoActivity", 0).getString("image_path", "");
				}
				if (mHasNotLoadedDraft) {
					mHasNotLoadedDraft = false;
					// A draft load still running is closed and cancelled; the reload below
					// replaces it.
					if (mLoadDraft != null) {
						mLoadDraft.dialog.dismiss();
						mLoadDraft.cancel(true);
					}
					// A template-slot photo cannot be placed across a reload, so an error is
					// shown; otherwise the field is cleared and LoadDraftFromDatabase adds the
					// camera photo from preferences.
					if (mIsTemplatePhotoPress) {
						mIsTemplatePhotoPress = false;
						DialogUtil.showDialog(NewEditPhotoActivity.this, R.string.error, R.string.get_image_error_message)
								.show();
					} else {
						mPhotoDirPath = null;
					}
					if (mDraftUsedId < 0) {
						new LoadDraftFromDatabase(true).execute(mDraftUsedId);
						ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
					} else {
						TableDraftFile draftFile = null;
						draftFile = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
						if (draftFile != null) {
							new LoadDraftFromDatabase(true).execute(draftFile.getId());
							ALog.e("onActivityResult", "mRunDraft true");
						}

					}
				} else {
					try {
						// A selected template slot sends the photo through the crop screen with
						// its mask; otherwise it is added as a new photo.
						ImageItem currentSelected = (ImageItem) photoView.getCurrentSelectedImg();
						if (currentSelected != null) {
							if (currentSelected.isTemplate()) {
								openCropDialog(BitmapUtil.getBitmapFromSdCard(mPhotoDirPath, getResources()));
							} else {
								photoView.addImage(BitmapUtil.getDrawableFromSdCard(mPhotoDirPath, getResources()),
										ImageEntity.ImageEntityType.PHOTO);
							}
						} else {
							photoView.addImage(BitmapUtil.getDrawableFromSdCard(mPhotoDirPath, getResources()),
									ImageEntity.ImageEntityType.PHOTO);
						}
						Runnable runnable = new Runnable() {

							@Override
							public void run() {
								saveImageItemDraft();
							}
						};
						Thread thread = new Thread(runnable);
						thread.start();
					} catch (Exception e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
				}
			} else if (resultCode == RESULT_CANCELED) {
				if (mHasNotLoadedDraft) {
					mHasNotLoadedDraft = false;
					if (mDraftUsedId < 0) {
						new LoadDraftFromDatabase(true).execute(mDraftUsedId);
						ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
					} else {
						TableDraftFile draftFile = null;
						draftFile = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
						if (draftFile != null) {
							new LoadDraftFromDatabase(true).execute(draftFile.getId());
							ALog.e("onActivityResult", "mRunDraft true");
						}

					}
				}
				ALog.e("RESULT_CANCELED", "RESULT_CANCELED false");
			}
			mIsTemplatePhotoPress = false;

			break;
		case GET_BACKGROUND_GALLERY_REQUEST_CODE: // background picked from the device gallery
			if (resultCode == RESULT_OK && data != null) {
				Uri selectedImage = data.getData();
				// The file path comes from the media store's "_data" column.
				String[] filePathColumn = { "_data" };
				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				// The current background is pushed for undo before the gallery picture replaces
				// it.
				photoView.pushChangeBackgroundToStack(mBackgroundDrawable);
				isNewBackground = true;
				showBackgroundFromGallery(picturePath);
			} else if (resultCode == RESULT_CANCELED) {
				if (mHasNotLoadedDraft) {
					mHasNotLoadedDraft = false;
					if (mDraftUsedId < 0) {
						new LoadDraftFromDatabase(true).execute(mDraftUsedId);
						ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
					} else {
						TableDraftFile draftFile = null;
						draftFile = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
						if (draftFile != null) {
							new LoadDraftFromDatabase(true).execute(draftFile.getId());
							ALog.e("onActivityResult", "mRunDraft true");
						}

					}
				}
			}
			break;
		case SAVE_PHOTO_REQUEST_CODE:
			ALog.e("onActivityResult", "SAVE_PHOTO_REQUEST_CODE");
			if (resultCode == RESULT_OK) {
				ALog.i("SAVE_PHOTO_REQUEST_CODE", "RESULT_OK");
				// Saved from SavePhotoActivity: the working draft is no longer needed and the home
				// screen is brought back.
				deleteDraft();
				Intent i = new Intent(this, HomeScreenActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				finish();
			} else {
				ALog.i("SAVE_PHOTO_REQUEST_CODE", "RESULT_CANCEL");
			}
			sIsNotSave = true;
			break;
		case FIRST_TUTORIAL_REQUEST_CODE:
			ALog.e("onActivityResult", "FIRST_TUTORIAL_REQUEST_CODE");
			// The first-use tutorial finished; that is recorded in the session and in the HK
			// preferences.
			SharedPreferences.Editor editor = getSharedPreferences(SessionData.HK_PREFS, 0).edit();
			SessionData.setFirstUse(false);
			editor.putBoolean("first", SessionData.isFirstUse());
			editor.commit();
			getWindow().setWindowAnimations(0);
			break;

		case TUTORIAL_REQUEST_CODE: // RESULT CANCEL
			ALog.e("onActivityResult", "RESULT CANCEL");
			getWindow().setWindowAnimations(0);
			break;

		case BACKGROUND_REQUEST_CODE:
			ALog.e("onActivityResult", "BACKGROUND_REQUEST_CODE");
			if (resultCode == RESULT_OK && data != null) {
				photoView.pushChangeBackgroundToStack(mBackgroundDrawable);
				isNewBackground = true;
				// The key is either a file path (gallery) or a product key or asset name.
				String key = data.getStringExtra("path");
				mIsGalleryBackground = data.getBooleanExtra("is_gallery", false);
				// Gallery files go through addBackgroundToScreen unless a draft reload comes
				// first.
				if (mIsGalleryBackground) {
					mBackgroundPath = key;
					mBackgroundCategoryID = -1;
					mBackgroundName = "";
					if (mHasNotLoadedDraft) {
						mHasNotLoadedDraft = false;
						if (mDraftUsedId < 0) {
							new LoadDraftFromDatabase(true).execute(mDraftUsedId);
							ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
						} else {
							TableDraftFile draftFile = null;
							draftFile = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
							if (draftFile != null) {
								new LoadDraftFromDatabase(true).execute(draftFile.getId());
								ALog.e("onActivityResult", "mRunDraft true");
							}

						}
					} else {
						addBackgroundToScreen();
					}
					ALog.e("onActivityResult", "BACKGROUND_REQUEST_CODE mIsGalleryBackground");
				} else {
					ALog.e("onActivityResult", "BACKGROUND_REQUEST_CODE NOT NOT mIsGalleryBackground");
					// The decode target is the canvas size.
					float height = photoView.getHeight();
					float width = photoView.getWidth();
					if (key.contains("__ITEMDOWNLOADEDPREFIX")) {
						mBackgroundPath = key;
						TableItemProduct product = TableItemProduct.getItemById(SessionData.getReadableDb(),
								Integer.parseInt(mBackgroundPath.replace("__ITEMDOWNLOADEDPREFIX", "")));
						// Product backgrounds are cropped to the canvas unless it has the full
						// background ratio.
						if (!mIsShowAllBackground) {
							mBackgroundDrawable = DecodeImageUtil.decodeAndCropBackground(product.getItemBytes(),
									(int) width, (int) height, getResources());
						} else {
							mBackgroundDrawable = DecodeImageUtil.decodeBlobToDrawable(product.getItemBytes(),
									(int) width, (int) height, getResources());
						}
						mBackgroundCategoryID = product.getCategoryId();
						mBackgroundName = product.getName();
						try {
							String product_identifier = TableItemCategory
									.getCategoryeById(SessionData.getReadableDb(), product.getCategoryId())
									.getProductIdentifier();
							ALog.e("PRODUCT IDENTIFIER", product_identifier + "___");
							mBackgroundProductIdentifier = product_identifier;

							Runnable runnable = new Runnable() {

								@Override
								public void run() {
									updateBackgroundDraft();
								}
							};
							Thread thread = new Thread(runnable);
							thread.start();
						} catch (IllegalArgumentException e) {
							ALog.i("Failure delivering result ResultInfo", "Failure delivering result ResultInfo");
						}
					} else {
						// Other keys are asset names under background/.
						mBackgroundPath = "background/" + key;
						AssetManager assetManager = getAssets();
						InputStream is;
						try {
							is = assetManager.open(mBackgroundPath);
							mBackgroundDrawable = DecodeImageUtil.decodeStreamToDrawable(is, (int) width, (int) height,
									getResources());
							mBackgroundCategoryID = -1;
							mBackgroundName = "";
							Runnable runnable = new Runnable() {

								@Override
								public void run() {
									updateBackgroundDraft();
								}
							};
							Thread thread = new Thread(runnable);
							thread.start();

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// A null drawable is passed through as well.
				int sdk = Build.VERSION.SDK_INT;
				if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
					photoView.setBackground(mBackgroundDrawable);
				} else {
					photoView.setBackgroundDrawable(mBackgroundDrawable);
				}
			} else if (resultCode == RESULT_CANCELED) {
				if (mHasNotLoadedDraft) {
					mHasNotLoadedDraft = false;
					if (mDraftUsedId < 0) {
						new LoadDraftFromDatabase(true).execute(mDraftUsedId);
						ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
					} else {
						TableDraftFile draftFile = null;
						draftFile = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
						if (draftFile != null) {
							new LoadDraftFromDatabase(true).execute(draftFile.getId());
							ALog.e("onActivityResult", "mRunDraft true");
						}

					}
				}
				ALog.e("RESULT_CANCELED", "RESULT_CANCELED false");
			}
			// Every background result ends by reloading the stamp categories with the product type
			// reset.
			SessionData.PRODUCT_TYPE = "stamp";
			new LoadItemCategory().execute();
			break;

		case GET_IMAGE_GALLERY_DEVICE_REQUEST_CODE:
			ALog.e("onActivityResult", "GET_IMAGE_GALLERY_DEVICE_REQUEST_CODE- data: ");
			if (resultCode == RESULT_OK && data != null) {
				Uri selectedImage = data.getData();
				String picturePath = null;
				// content URIs are resolved through the "_data" column and other schemes use the
				// URI path; with no row, the path stays null and nothing is added.
				if (selectedImage.getScheme().startsWith("content")) {
					String[] filePathColumn = { "_data" };
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					try {
						cursor.moveToFirst();
					} catch (NullPointerException e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
					ALog.e("onActivityResult", "cursor.moveToFirst()");
					if (cursor.getCount() > 0) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						picturePath = cursor.getString(columnIndex);
						cursor.close();
					}

				} else {
					picturePath = selectedImage.getPath();
				}

				if (picturePath != null) {

					// A running draft load is cancelled before either branch below.
					if (mLoadDraft != null) {
						mLoadDraft.dialog.dismiss();
						mLoadDraft.cancel(true);
					}
					if (mHasNotLoadedDraft) {
						mHasNotLoadedDraft = false;
						if (mIsTemplatePhotoPress) {
							mIsTemplatePhotoPress = false;
							DialogUtil.showDialog(NewEditPhotoActivity.this, R.string.error,
									R.string.get_image_error_message).show();
						} else {
							// Kept for LoadDraftFromDatabase, which adds it after loading.
							mPicturePath = picturePath;
						}
						if (mDraftUsedId < 0) {
							new LoadDraftFromDatabase(true).execute(mDraftUsedId);
							ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
						} else {
							TableDraftFile draftFile = null;
							draftFile = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
							if (draftFile != null) {
								new LoadDraftFromDatabase(true).execute(draftFile.getId());
								ALog.e("onActivityResult", "mRunDraft true");
							}

						}
					} else {
						if (picturePath != null) {
							// Web paths are downloaded by LoadingPhotoFb.
							if (picturePath.indexOf(IF_IS_GET_IMAGE_FROM_WEB) != -1) {
								if (HttpUtils.internetAvailable(this)) {
									new LoadingPhotoFb().execute(picturePath);
								} else {
									DialogUtil.showDialog(this, R.string.error, R.string.internet_error_message)
											.show();
								}
							} else {
								ImageItem currentSelected = (ImageItem) photoView.getCurrentSelectedImg();
								if (currentSelected != null) {
									if (currentSelected.isTemplate()) {
										openCropDialog(BitmapUtil.getBitmapFromSdCard(picturePath, getResources()));
									} else {
										photoView.addImage(BitmapUtil.getDrawableFromSdCard(picturePath, getResources()),
												ImageEntity.ImageEntityType.PHOTO);
									}
								} else {
									photoView.addImage(BitmapUtil.getDrawableFromSdCard(picturePath, getResources()),
											ImageEntity.ImageEntityType.PHOTO);
								}
								Runnable runnable = new Runnable() {

									@Override
									public void run() {
										saveImageItemDraft();
									}
								};
								Thread thread = new Thread(runnable);
								thread.start();
							}
						}
					}
					ALog.e("onActivityResult", "photoView.toString(): " + picturePath);
				}
			} else {
				if (mHasNotLoadedDraft) {
					mHasNotLoadedDraft = false;
					if (mDraftUsedId < 0) {
						new LoadDraftFromDatabase(true).execute(mDraftUsedId);
						ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
					} else {
						TableDraftFile draftFile = null;
						draftFile = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
						if (draftFile != null) {
							new LoadDraftFromDatabase(true).execute(draftFile.getId());
							ALog.e("onActivityResult", "mRunDraft true");
						}

					}
				}
			}
			mIsTemplatePhotoPress = false;
			break;

		case GET_IMAGE_GALLERY_REQUEST_CODE:
			ALog.e("onActivityResult", "GET_IMAGE_GALLERY_REQUEST_CODE- data: ");
			if (resultCode == RESULT_OK && data != null) {
				if (mLoadDraft != null) {
					mLoadDraft.dialog.dismiss();
					mLoadDraft.cancel(true);
				}
				// Paths chosen in the album picker; after a reload, LoadDraftFromDatabase adds
				// them.
				mListSelectPath = data.getStringArrayListExtra("gallery_list_path");
				if (mHasNotLoadedDraft) {
					mHasNotLoadedDraft = false;
					if (mIsTemplatePhotoPress) {
						mIsTemplatePhotoPress = false;
						DialogUtil.showDialog(NewEditPhotoActivity.this, R.string.error, R.string.get_image_error_message)
								.show();
					}
					if (mDraftUsedId < 0) {
						new LoadDraftFromDatabase(true).execute(mDraftUsedId);
						ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
					} else {
						TableDraftFile draftFile = null;
						draftFile = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
						if (draftFile != null) {
							new LoadDraftFromDatabase(true).execute(draftFile.getId());
							ALog.e("onActivityResult", "mRunDraft true");
						}

					}
				} else {
					mTranslate = 0;
					// Decodes the chosen files in the background and adds each on the UI thread
					// through publishProgress, stopping at the photo limit.
					new AsyncTask<Void, Drawable, Void>() {
						private ProgressDialog dialog;
						private Boolean outMaxImage = false;

						@Override
						protected void onPreExecute() {
							dialog = new ProgressDialog(NewEditPhotoActivity.this);
							dialog.setMessage(getResources().getString(R.string.loading));
							dialog.setCancelable(false);
							dialog.show();
						}

						@Override
						protected Void doInBackground(Void... params) {
							// Set while photos arrive so saveImageItemDraft leaves the album save
							// until the end.
							mIsLoadingPhoto = true;
							int numberPhoto = photoView.getNumberPhoto();
							for (int i = 0; i < mListSelectPath.size(); i++) {
								String picturePath = mListSelectPath.get(i);
								// i + photos already placed + 1 is the count after this photo;
								// with a limit of 10 and 8 placed, i = 2 stops the loop.
								if (i + numberPhoto + 1 > Define.NUMBER_IMAGE_ADD_MAX && !Define.NOT_LIMIT_IMAGE) {
									outMaxImage = true;
									mIsLoadingPhoto = false;
									break;
								} else if (i == mListSelectPath.size() - 1) {
									mIsLoadingPhoto = false;
								}
								Drawable drawable = BitmapUtil.getDrawableFromSdCard(picturePath, getResources());
								publishProgress(drawable);
							}
							return null;
						}

						int count = 0;

						@Override
						protected void onProgressUpdate(Drawable... values) {
							// Once out of heap, one dialog is shown and the remaining photos are
							// dropped.
							if (mOutHeapSize) {
								if (count == 0)
									DialogUtil.showDialog(NewEditPhotoActivity.this, getString(R.string.error),
											getString(R.string.out_heap_size), new DialogUtil.DialogOnClickListener() {
												@Override
												public void onOKButtonOnClick() {

												}
											});
								count++;
							} else {
								// Each photo lands 50 further along than the one before.
								mTranslate = mTranslate + 50;
								ImageItem currentSelected = (ImageItem) photoView.getCurrentSelectedImg();
								if (currentSelected != null) {
									if (currentSelected.isTemplate()) {
										openCropDialog(EncodeImageUtil.drawableToBitmap(values[0]));
									} else {
										photoView.addImage(values[0], ImageEntity.ImageEntityType.PHOTO, mTranslate);
									}
								} else {
									photoView.addImage(values[0], ImageEntity.ImageEntityType.PHOTO, mTranslate);
								}

								Runnable runnable = new Runnable() {

									@Override
									public void run() {
										saveImageItemDraft();
									}
								};
								Thread thread = new Thread(runnable);
								thread.start();
							}
							super.onProgressUpdate(values);
						}

						@Override
						protected void onPostExecute(Void result) {
							dialog.dismiss();
							mIsLoadingPhoto = false;
							if (outMaxImage && !Define.NOT_LIMIT_IMAGE) {
								DialogUtil.showDialog(NewEditPhotoActivity.this, getString(R.string.error),
										String.format(getString(R.string.larger_than_max), Define.NUMBER_IMAGE_ADD_MAX),
										new DialogUtil.DialogOnClickListener() {

											@Override
											public void onOKButtonOnClick() {

											}
										});
							}
							super.onPostExecute(result);
						}
					}.execute();
				}
			} else {
				// Cancelled or empty result.
				DialogUtil.alert(getApplicationContext(), getString(R.string.get_image_error));
				if (mHasNotLoadedDraft) {
					mHasNotLoadedDraft = false;
					if (mDraftUsedId < 0) {
						new LoadDraftFromDatabase(true).execute(mDraftUsedId);
						ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
					} else {
						TableDraftFile draftFile = null;
						draftFile = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
						if (draftFile != null) {
							new LoadDraftFromDatabase(true).execute(draftFile.getId());
							ALog.e("onActivityResult", "mRunDraft true");
						}

					}
				}

			}
			mIsTemplatePhotoPress = false;
			break;

		case CROP_PHOTO_REQUEST_CODE:
			// Captured before the reload below, which may replace PhotoView's contents.
			mCurrentSelectedImg = photoView.getCurrentSelectedImg();
			ALog.e("onActivityResult", "CROP_PHOTO_REQUEST_CODE \n" + SessionData.getScaleImage() + "\n"
					+ SessionData.getRotationImage());
			if (mHasNotLoadedDraft) {
				mHasNotLoadedDraft = false;
				sp = this.getSharedPreferences("NewEditPhotoActivity", 0);
				ALog.e("draft_empty", "" + sp.getBoolean("draft_empty", false));
				// Skipped when the saved state recorded an empty draft.
				if (!sp.getBoolean("draft_empty", false)) {
					if (mDraftUsedId < 0) {
						new LoadDraftFromDatabase(true).execute(mDraftUsedId);
						ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
					} else {
						TableDraftFile draftFile = null;
						draftFile = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
						if (draftFile != null) {
							new LoadDraftFromDatabase(true).execute(draftFile.getId());
							ALog.e("onActivityResult", "mRunDraft true");
						}
					}
				}
			}
			if (resultCode == RESULT_OK) {
				ALog.i("ON RESULT", "CROP_PHOTO_REQUEST_CODE OK");

				if (mCurrentSelectedImg == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Error").setMessage(R.string.msg_error_crop).setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				} else {
					try {
						Bitmap bitmap = CropImageActivity2.getCroppedBitmap();
						Bitmap result;
						// Template slots are fitted to the slot size; other photos are scaled by 1
						// / SessionData.getScaleImage() and the drawable-to-bitmap factor.
						if (((ImageItem) mCurrentSelectedImg).isTemplate()) {
							result = resizeBitMapTemplate(bitmap, mCurrentSelectedImg.getWidth(),
									mCurrentSelectedImg.getHeight());
						} else {
							result = resizeBitMap(bitmap, (1.0f / SessionData.getScaleImage()));
						}
						if (result != null) {
							CropImageActivity2.clearCroppedBitmap();
							Drawable drawable = new BitmapDrawable(getResources(), result);
							// Id and list position are taken before the drawable is swapped, to
							// update the row and to read back the stored drawable.
							final long id = ((ImageItem) mCurrentSelectedImg).getId();
							int position = photoView.getmImages().indexOf(mCurrentSelectedImg);
							photoView.setCroppedImaged(mCurrentSelectedImg, drawable);
							Drawable d = ((ImageItem) photoView.getmImages().get(position)).getmDrawable();
							ALog.i("crop result",
									"drawable :" + drawable.getIntrinsicHeight() + " d:" + d.getIntrinsicHeight());
							// Encodes the drawable as PhotoView now holds it.
							final byte[] photoData = EncodeImageUtil.encodeDrawable(d);
							Runnable runnable = new Runnable() {

								@Override
								public void run() {
									// The row gets the new pixels and loses its template flag, and
									// the album save is rescheduled, all on a worker thread.
									TablePhoto.updatePhotoBytes(db, (int) id, photoData);
									TablePhoto.updateIsTemplate(db, (int) id, false);
									TableAlbum ta = TableAlbum.getDraftAlbum(db);
									cancelSaveDraftAsync();
									mSaveDraftAlbumAsync = new SaveDraftToAlbum();
									mSaveDraftAlbumAsync.execute(ta);
									ALog.e("save draft to album", "updatePhotoBytes CROP");
								}
							};

							new Thread(runnable).start();
							displayBar();
						}
					} catch (IllegalArgumentException ex) {
						ALog.i("Failure delivering result ResultInfo", "Failure delivering result ResultInfo");
					}
				}
			} else {
				ALog.i("ON RESULT", "CROP_PHOTO_REQUEST_CODE CANCEL");
			}
			break;
		default:
			break;
		}
	}

    public ArrayList<AddTextDialogFragment.FontItem> getmFonts() {
        return mFonts;
    }

    /**
     * Second step of a re-download: reads the pack URL from the reply, starts the download through
     * HttpUtils, saves a description of the pack under the download id, and starts a task that
     * polls progress into mDialog.
     */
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
                // the error dialog is shown in onPostExecute
                return null;
            }
            ALog.i("ProgressDownload onPostExecute", "DOWNLOAD URL: " + downloadUrl);
            // The file name is the URL text after the first "="; e.g. "...?file=pack.zip" gives
            // "pack.zip", and a URL without "=" is kept whole.
            String fileName = downloadUrl.substring(downloadUrl.indexOf("=") + 1);
            ALog.d("ProgressDownload onPostExecute", "DOWNLOADED FILENAME: " + fileName);
            mCateData.put("fileName", fileName);

            Uri url = Uri.parse(downloadUrl);
            mDownloadId = HttpUtils.downloadFile(NewEditPhotoActivity.this, url, mCateData);
            ALog.d("DownloadCategoryActivity.doInBackground", "downloadId=" + mDownloadId);
            // The description is built only for a download that started.
            if (mDownloadId != DOWNLOAD_ID_NONE)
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
                // Preview from the image cache when present, otherwise loaded asynchronously;
                // either way the description is saved once the preview is there.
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

            // Cancelled before polling starts.
            if (isCancelled()) {
                return null;
            }

            // Check downloaded file
            mSubAsync = new AsyncTask<Void, Integer, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    double curDownloaded = 0;
                    final DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                    // The loop ends on reaching 100%, on cancellation, when the network drops, when
                    // the download has failed or finished, or when the query returns no row for the id.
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
                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            if (status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_SUCCESSFUL) {
                                cursor.close();
                                break;
                            }
                            // Percent from bytes: 512,000 of 2,048,000 gives 25.0.
                            if (totalSize != -1) {
                                curDownloaded = (downloaded * 100.0 / totalSize);
                            } else if (downloaded > 0) {
                                // Size unknown while bytes arrive: wait, then stop tracking
                                try {
                                    Thread.sleep(2000);
                                    cursor.close();
                                    return null;
                                } catch (InterruptedException e) {
                                    ALog.e("TAG", "ERROR = " + e.getMessage());
                                }
                            }

                            ALog.e("", "progress: " + curDownloaded + "||size:" + totalSize + "||downloaded:" + downloaded);

                            if (!cursor.isClosed() || cursor != null) {
                                cursor.close();
                            }

                            // Reports the rounded percent and polls again after 100 ms.
                            publishProgress((int) Math.round(curDownloaded));

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                ALog.e("TAG", "ERROR = " + e.getMessage());
                            }
                        } else {
                            if (cursor != null) {
                                cursor.close();
                            }
                            break;
                        }
                    }

                    return null;
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    String msg = getResources().getString(R.string.msg_download_again) + "\nDownloading " + values[0] + "%";
                    mDialog.setMessage(msg);
                    super.onProgressUpdate(values);
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (isCancelled()) {
                        return;
                    }

                    try {
                        // Polling ended without cancellation; CheckDownloadedFile handles the
                        // finished download.
                        new CheckDownloadedFile(NewEditPhotoActivity.this, CheckDownloadedFile.FROM_NEW_EDIT_PHOTO).checkDownload();
                    } catch (Exception e) {
                        ALog.e("TAG", "ERROR = " + e.getMessage());
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= 11) {
                mSubAsync.executeOnExecutor(THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                mSubAsync.execute();
            }
            return null;
        }

        /**
         * Failure covers a reply without a URL and a download that did not start.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ALog.e("DownloadCategoryActivity.SaveDataToFile", "onPostExecute");
            if (!mSuccess) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                DialogUtil.showDialog(NewEditPhotoActivity.this, R.string.error, R.string.internet_error_message).show();
                return;
            }
        }

        /**
         * Serializes the description into the app-private "papedata" directory under a file named
         * by the download id, e.g. id 57 gives papedata/57. Does nothing after cancellation.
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
                final File preFile = new File(myDir, downLoadId + "");
                outStr = new ObjectOutputStream(new FileOutputStream(preFile));
                outStr.writeObject(categoryObj);
                ALog.e("SaveDataToFile onPostExecute", "SAVE FILENAME: " + downLoadId);
            } catch (final FileNotFoundException e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            } catch (final IOException e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            } finally {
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

        /**
         * Reached through doProgress; the message reports unzipping.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            String msg = getResources().getString(R.string.msg_download_again) + "\nUnzipping " + values[0] + "%";
            mDialog.setMessage(msg);
            super.onProgressUpdate(values);
        }

        public void doProgress(int value) {
            publishProgress(value);
        }
    }

    public SaveDataToFile getSaveDataToFile() {
        return mSaveDataToFile;
    }

    /**
     * First network step of a re-download: asks the buy URL for the product and hands the JSON
     * reply to SaveDataToFile. A missing reply or lost connection closes the dialog and shows a
     * network error.
     */
    private class ProgressDownload extends AsyncTask<String, Void, Void>
    {
        private JSONObject jsObj;

        @Override
        protected Void doInBackground(String... params)
        {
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

    /**
     * Clears the pending-draft flag so the next creation does not reload a draft.
     */
    public static void clearPrivatePreferences(Context context) {
        ALog.e("______________CLEAR_PRIVATE_DATA______________", "______________CLEAR_PRIVATE_DATA______________");
        SharedPreferences.Editor editor = context.getSharedPreferences("NewEditPhotoActivity", MODE_PRIVATE).edit();
        editor.putBoolean("has_not_loaded_draft", false);
        editor.commit();
    }

    /**
     * Returns the running editor, or null when none exists.
     */
    public static NewEditPhotoActivity getInstance(){
        return mActivity;
    }

    /**
     * Scales by deviceRatio divided by the drawable-to-bitmap factor and recycles the input; e.g.
     * 400 x 300 with ratio 2 and factor 2 stays 400 x 300. The caller must not use the input
     * afterwards.
     */
    private Bitmap resizeBitMap(Bitmap image, float deviceRatio) {
        float width = image.getWidth();
        float height = image.getHeight();
        float newWidth = (width * deviceRatio) / SessionData.getScaleDrawableToBitmap();
        float newHeight = (height * deviceRatio) / SessionData.getScaleDrawableToBitmap();

        Bitmap resize = Bitmap.createScaledBitmap(image, (int) newWidth, (int) newHeight, true);
        image.recycle();
        return resize;
    }

    /**
     * Fits a cropped bitmap to a template slot, keeping the smaller of the width and height
     * ratios: 800 x 600 into a 400 x 400 slot gives 0.5 and 0.667, so 0.5. The input is recycled.
     */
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
        // Without a mask (id 0 and no product id), or when the crop screen used another mask, the
        // aspect ratio is kept (800 x 600 becomes 400 x 300); otherwise the bitmap takes the slot
        // size exactly. Both are then divided by the drawable-to-bitmap factor.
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

    /**
     * Draws the canvas with the current background at its measured size.
     */
    public Bitmap getBitmapScreen() {
        return photoView.getBitmap(photoView.getWidth(), photoView.getHeight(), mBackgroundDrawable);
    }

    public void displayBar() {
        photoView.displayBar();
    }

    /**
     * Opens the photo source dialog for the selected template slot and copies its mask, which
     * openCropDialog later sends to the crop screen. Needs a selected entity; a second call while
     * the dialog is open returns early.
     */
    public void showPhotoDialogTemplate() {
        hideButton();
        if (mIsShowPhotoDialogTemplate) {
            return;
        }
        mIsShowPhotoDialogTemplate = true;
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

    /**
     * Same sources as doPhotoDialogAction with mIsTemplatePhotoPress set, so the result goes to
     * the crop screen. Choice 4 clears the flag and the selection; choice 3 matches no case.
     */
    private void doPhotoDialogActionTemplate(int which) {
        mIsShowPhotoDialogTemplate = false;
        mIsTemplatePhotoPress = true;
        switch (which) {
        //Take Photo
        case 0:
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                File image = BitmapUtil.createImageFile(BitmapUtil.createDirectory("temp"));
                mPhotoDirPath = image.getAbsolutePath();
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
            } catch (IOException e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
                mPhotoDirPath = null;
            }
            isGetPhoto = true;
            SharedPreferences.Editor editor = getSharedPreferences("NewEditPhotoActivity", MODE_PRIVATE).edit();
            editor.putInt("size_images_list", photoView.getSizeImagesList());
            editor.commit();
            startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            break;
        //Album
        case 1:
            Intent albumIntent = new Intent(this, CustomGalleryAlbumActivity.class);
            isGetPhoto = true;
            startActivityForResult(albumIntent, GET_IMAGE_GALLERY_REQUEST_CODE);
            break;

        //Gallery Phone
        case 2:
            Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
            isGetPhoto = true;
            gallery.setType("image/*");
            startActivityForResult(gallery, GET_IMAGE_GALLERY_DEVICE_REQUEST_CODE);
            break;

        //back
        case 4:
            mIsTemplatePhotoPress = false;
            photoView.setPositionImageSelected(-1);
            break;
        }
    }

    /**
     * Passes the bitmap to the crop screen through its static setter, with the slot's mask; a null
     * bitmap shows a toast instead.
     */
    private void openCropDialog(Bitmap bitmap) {
        if (bitmap == null) {
            Toast.makeText(this, "Can't get this photo!", Toast.LENGTH_SHORT).show();
            return;
        }
        CropImageActivity2.setSourceBitmap(bitmap);
        Intent intent = new Intent(NewEditPhotoActivity.this, CropImageActivity2.class);
        intent.putExtra("mask_id", mMaskId);
        intent.putExtra("mask_product_id", mMaskProductId);
        intent.putExtra("mask_rotation", mMaskRotation);
        ALog.e("NewEdit", "photo mask rotation = " + mMaskRotation);
        startActivityForResult(intent, CROP_PHOTO_REQUEST_CODE);
    }

    /**
     * False when nothing is selected.
     */
    public Boolean isTemplate() {
        ImageItem current = (ImageItem) photoView.getCurrentSelectedImg();
        if (current == null) {
            return false;
        }
        return current.isTemplate();
    }

    /**
     * Reads this app's own versionName and returns true when its first dot-separated part is 3 or
     * more: "3.2.1" gives true, "2.9" false, and a missing package false.
     */
    public boolean isHighFacebookVersion() {
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pinfo.versionName;
            ALog.i("hasFacebookApp", "hasFacebookApp version: " + version);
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

    /**
     * Closes the download dialog; when the fixed stamp pack was the one downloaded, clears the
     * default-stamp flag and reloads the stamp categories.
     */
    public void dismissDownloadingDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (!TEST) {
            if (mDownloadOldStampDefault) {
                SharedPreferences pref = getSharedPreferences(SessionData.HK_PREFS, 0);
                SharedPreferences.Editor editor = pref.edit();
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

	/**
	 * First stage of re-downloading a pack: shows a cancelable progress dialog, fetches the
	 * product's details into mCateData and passes its identifier to ProgressDownload.
	 */
	private class GetCategoryTask extends AsyncTask<String, Void, Void>{
		JSONObject obj;

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(NewEditPhotoActivity.this);
			String text = getResources().getString(R.string.msg_download_again) + "\nDownloading 0%";
			mDialog.setMessage(text);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);

			mDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			// Cancelling stops every stage that exists and removes the DownloadManager entry once
			// one was created.
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mProgressDownload != null) {
						mProgressDownload.cancel(true);
					}

					if (mSaveDataToFile != null) {
						mSaveDataToFile.cancel(true);
					}

					if (mSubAsync != null) {
						mSubAsync.cancel(true);
					}

					if (mDownloadId != DOWNLOAD_ID_NONE) {
						DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
						manager.remove(mDownloadId);

					}
					Log.e("ProgressDownload", "canceled click");
				}
			});
			mDialog.show();

			super.onPreExecute();
		};

		@Override
		protected Void doInBackground(String... params) {
			// Details from an earlier download are cleared first.
			mCateData.clear();
			if (params[0].equals("%7B8107BF1C-E5B8-2773-4DAA-7AC6033AD49C%7D")) {
				mDownloadOldStampDefault = true;
			}
			String urlProduct = "http://api.stamp-server.example/hellokitty/api/get_product_detail_v2?client_type=2&with_bg_color=1&product_identifier=" + params[0] + SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();
			ALog.e("Url", "" + urlProduct);
			obj = HttpUtils.getJSONFromUrl(urlProduct);
			ALog.e("JSON", "" + obj);
			if (obj != null) {
				try {
					mCateData.put("categoryId", obj.getString("categoryId"));
					mCateData.put("product_name", obj.getString("product_name"));
					mCateData.put("owner", obj.getString("owner"));
					mCateData.put("image", obj.getString("image").replace("\\", ""));
					mCateData.put("sell_type", obj.getString("sell_type"));										
					mCateData.put("sell_from", obj.getString("sell_from"));
					mCateData.put("sell_to", obj.getString("sell_to"));
					mCateData.put("duration", obj.getString("duration"));
					// The identifier is URL-encoded because ProgressDownload appends it to a URL.
					String encoded = obj.getString("product_identifier");
					try {
						encoded = URLEncoder.encode(encoded, "utf-8");
					} catch (UnsupportedEncodingException e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
					mCateData.put("product_identifier", encoded);
					mCateData.put("product_type", obj.getString("product_type"));
					mCateData.put("intro_imagr1_url", obj.getString("intro_imagr1_url"));
					mCateData.put("intro_imagr2_url", obj.getString("intro_imagr2_url"));
					mCateData.put("description_html", obj.getString("description_html"));
				} catch (Exception e) {
					e.printStackTrace();
					obj = null;
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (obj == null) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				Toast.makeText(NewEditPhotoActivity.this, getResources().getString(R.string.item_has_been_deleted_from_server), Toast.LENGTH_SHORT).show();				
				return;
			}
			mProgressDownload = new ProgressDownload();
			mProgressDownload.execute(mCateData.get("product_identifier"));

		};
	}

	/**
	 * Downloads a photo from a web path; a selected template slot receives it through the crop
	 * screen, otherwise it is added as a new photo. A failed download shows a toast.
	 */
	private class LoadingPhotoFb extends AsyncTask<String, Void, Drawable>{
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog=new ProgressDialog(NewEditPhotoActivity.this);
			dialog.setMessage(getResources().getString(R.string.please_wait));
			dialog.setCancelable(false);
			dialog.show();
		}
		@Override
		protected Drawable doInBackground(String... params) {
			return DownloadUtil.loadImageFromWebOperations(params[0] , true);			
		}
		@Override
		protected void onPostExecute(Drawable result) {
			try {
				dialog.dismiss();
			} catch(Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}

			ImageItem item = (ImageItem) photoView.getCurrentSelectedImg();
			if(item != null){
				if(item.isTemplate() && result != null){//photo view shape
					openCropDialog(((BitmapDrawable) result).getBitmap());
				}
				else{//photo view rectangle
					if(result != null){
						photoView.addImage(result, ImageEntity.ImageEntityType.PHOTO);
					}
					else{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_fb_error),
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else{
				if(result != null){
					photoView.addImage(result, ImageEntity.ImageEntityType.PHOTO);
				}
				else{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_fb_error),
							Toast.LENGTH_LONG).show();
				}

			}

			// The draft save runs whichever branch ran.
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					saveImageItemDraft();
				}
			};

			Thread thread = new Thread(runnable);
			thread.start();
		}
	}

	/**
	 * Downloads a background, saves it to the camera roll, decodes that file at canvas size and
	 * shows it; a null result leaves the background unchanged.
	 */
	private class LoadingBackgroundFromWeb extends AsyncTask<String, Void, Drawable>{
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog=new ProgressDialog(NewEditPhotoActivity.this);
			dialog.setMessage(getResources().getString(R.string.please_wait));
			dialog.setCancelable(false);
			dialog.show();
		}
		@Override
		protected Drawable doInBackground(String... params) {
			String url = params[0];
			ALog.e("","LoadingBackgroundFromWeb url: "+url);
			Drawable drawable = DownloadUtil.loadImageFromWebOperations(url , true); 
			String file = CameraRollUtil.saveDrawableToCameraRoll(NewEditPhotoActivity.this, drawable);
			float w = photoView.getWidth();
			float h = photoView.getHeight();		
			Drawable bitmapDrawable = DecodeImageUtil.decodeFileToDrawable(NewEditPhotoActivity.this, file, w, h);
			
			return bitmapDrawable;			
		}
		@Override
		protected void onPostExecute(Drawable result) {
			try {
				dialog.dismiss();
			} catch(Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			if (result != null){				
				mBackgroundDrawable = result;	
				if (Build.VERSION.SDK_INT >= 16){
					photoView.setBackground(mBackgroundDrawable);
				}
				else
					photoView.setBackgroundDrawable(mBackgroundDrawable);
			}
		}
	}

	/**
	 * Edit mode: copies the stored file into a new working draft in the background, then
	 * LoadDraftFromDatabase fills the canvas from that working draft.
	 */
	@SuppressLint("NewApi")
	private class LoadFileFromDatabase extends AsyncTask<Integer, Void, Void>{
		ProgressDialog dialog;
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
			try{
				int positionDraft = params[0];

				db = SessionData.getWriteableDb();
				currentDraft = TableDraftFile.newDraftFileFromFile(db, positionDraft);

				ALog.i("edit create draft id", currentDraft.getId()+ "_");
			}
			catch (Exception e){
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				dialog.dismiss();
			}catch(Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}

			// Loads whatever working draft exists, even when the copy failed.
			TableDraftFile draft = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
			if (draft != null) {
				ALog.i("edit end draft", draft.getId() + "_");
				LoadDraftFromDatabase loadTask = new LoadDraftFromDatabase();
				loadTask.execute(draft.getId());
			}

		}
	}

	/**
	 * Background version of loadFontCategory: fonts from downloaded categories, reading the last
	 * category first, then built-in fonts appended on the UI thread. Publishes the list to mFonts,
	 * the home screen cache and an open text dialog.
	 */
	private class LoadFontProduct extends AsyncTask<Void, Void, ArrayList<FontItem>>{
		LoadItemImages loadItemImagesAsync;
		private ArrayList<TableItemProduct> itemProductList;
		@Override
		protected void onCancelled() {
			if (loadItemImagesAsync != null) {
				loadItemImagesAsync.cancel(true);
			}
			super.onCancelled();
		}		
		@Override
		protected ArrayList<FontItem> doInBackground(Void... params) {
			ArrayList<FontItem> result = new ArrayList<FontItem>();
			if(mFontCategoryList != null){// has font in sdcard
				if(mFontCategoryList.size() > 0){					
					for(int i = mFontCategoryList.size() - 1; i >= 0; i--) {
						TableItemCategory temp = mFontCategoryList.get(i);
						int categoryId = temp.getId();
						itemProductList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(SessionData.getReadableDb(), categoryId);
						List<String> fontsList = new ArrayList<String>();

						for(int k =0; k < itemProductList.size(); k++){
							TableItemProduct itemProduct = itemProductList.get(k);
							String dirFont = itemProduct.getName();
							fontsList.add(dirFont);
							ALog.e("", k + " - dirFont: " + dirFont);
						}
						Collections.sort(fontsList);
						
						String key = null;
						FontItem fontBundle = null;

						Iterator it = fontsList.iterator();
						while (it.hasNext()) {
							String dirFont = (String) it.next();
							// Skips a name equal to the previous one; the split rules match
							// loadFontCategory.
							if(!dirFont.equals(key)){
								File root = Environment.getExternalStorageDirectory();
								File hello_dir = new File(root.toString() + "/Hello Kitty Collage/hellokittyfont");
								String keySplit = hello_dir.toString() + "/";

								ALog.e("keySplit", "keySplit: " + keySplit);
								String[] splitDir = dirFont.split(keySplit);
								String temps;
								if(splitDir.length > 1){
									temps = splitDir[1];
								}
								else{
									temps = splitDir[0];
								}

								splitDir = temps.split("_");
								String fontName;
								String fontStyle;	
								if(splitDir.length >= 2){

									fontName = splitDir[0];
									fontStyle = splitDir[1].split(".ttf|.TTF|.otf|.OTF")[0];
								} else {
									fontName = splitDir[0].split(".ttf|.TTF|.otf|.OTF")[0];							
									fontStyle = "-";
								}
								ALog.e("", " ******* Font dir: " + dirFont + " - Font name : " + fontName + "- Font style: " + fontStyle);							
								if(fontBundle == null){
									fontBundle = getFontFromSdcard(fontName, fontStyle, dirFont);
								}
								else{									
									fontBundle.addStyle(getStyleFromSdcard(fontStyle, dirFont));									
								}

								key = dirFont;
							}
						}
						
						if(fontBundle != null) {
							fontBundle.setProductIdentifier(temp.getProductIdentifier());
							result.add(fontBundle);
						}
					}


				}			
			}
			return result;
		}
		@Override
		protected void onPostExecute(ArrayList<FontItem> result) {
			super.onPostExecute(result);
			// A cancelled load leaves the old list in place.
			if(isCancelled()){
				return;
			}
			try {
				InputStream iS = getAssets().open("fonts/fonts.xml");
				int size = iS.available();
				byte[] buffer = new byte[size];
				iS.read(buffer);
				iS.close();
				String xml = new String(buffer);
				NewXmlReader reader = new NewXmlReader();
				Bundle bundle = reader.getBundleFromXML(xml);
				Bundle fontListBundle = bundle.getBundle("font-list");
				Parcelable parcelable = fontListBundle.getParcelable("font");
				if (parcelable instanceof Bundle) {
					Bundle fontbundle = (Bundle) parcelable;
					result.add(parseFontBundle(fontbundle));					
				} else {
					ParcelableBundleArrayList list = (ParcelableBundleArrayList) parcelable;
					for (int i = 0; i < list.size(); i++) {
						Bundle fontbundle = (Bundle) list.get(i);
						result.add(parseFontBundle(fontbundle));						
					}
				}
			} catch (IOException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			mFonts = result;
			HomeScreenActivity.sFonts = mFonts;
			if(sIsShowingTextDialog) {
				ALog.e("loadfontproduct","sIsShowingTextDialog: true");
				if(mTextDialog != null)					
					mTextDialog.updateFontList(mFonts);
			}
		}}

	/**
	 * Fills the canvas from a draft: a negative id loads that stored draft and takes snapshots for
	 * discarding, other ids load the working draft. It decides the background, dropping it when
	 * its pack expired or was deleted, counts packs in use and finds the highest z-order;
	 * onPostExecute then adds photos picked while the reload was pending.
	 */
	@SuppressLint("NewApi")
	private class LoadDraftFromDatabase extends AsyncTask<Integer, Void, Void> {

		ProgressDialog dialog;
		ArrayList<TableItem> itemList = new ArrayList<TableItem>();
		ArrayList<TablePhoto> photoList = new ArrayList<TablePhoto>();
		ArrayList<TableText> textList = new ArrayList<TableText>();
		String categoryName;
		int backgroundStatus = 0;
		/**
		 * True for reloads after recreation; onPostExecute then adds the camera photo saved in
		 * preferences.
		 */
		public Boolean mHasNotLoad = false;

		public LoadDraftFromDatabase() {
		}

		public LoadDraftFromDatabase(Boolean next) {
			mHasNotLoad = next;
		}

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

			int draftId = Integer.valueOf(params[0]);
			db = SessionData.getWriteableDb();

			// Stored drafts: header and album file are kept aside so DeleteFromDatabase can
			// restore them.
			if (draftId < 0) {

				currentDraft = TableDraftFile.getFileByID(db, draftId);
				mDraftNotChange = new TableDraftFile();
				mDraftNotChange.setBackgroundBytes(currentDraft
						.getBackgroundBytes());
				mDraftNotChange.setId(currentDraft.getId());
				mDraftNotChange.setLastUpdateTime(currentDraft
						.getLastUpdateTime());
				mDraftNotChange.setBackgroundCategoryId(currentDraft
						.getBackgroundCategoryId());
				mDraftNotChange.setBackgroundFileName(currentDraft
						.getBackgroundFileName());
				mDraftNotChange.setIsDeleted(currentDraft.getIsDeleted());

				int fileDraftId = TableFile.getFileIdByDraftId(db, draftId);
				mFileDraftBackup = TableFile.getFileByID(db, fileDraftId);

			} else {
				currentDraft = TableDraftFile.getDraftFile(db);
			}

			// No draft row: the canvas stays as it is, and onPostExecute still adds any pending
			// photos.
			if (currentDraft == null) {
				return null;
			}

			// LOAD BACKGROUND
			mBackgroundCategoryID = currentDraft.getBackgroundCategoryId();
			mBackgroundName = currentDraft.getBackgroundFileName();

			// Categories of 0 or above come from a pack and are checked for expiry and deletion.
			if (mBackgroundCategoryID > -1) {
				TableItemCategory itemCategory = TableItemCategory
						.getCategoryeById(SessionData.getWriteableDb(),
								mBackgroundCategoryID);

				if (itemCategory != null) {
					categoryName = itemCategory.getName();

					// CHECK EXPIRED TIME
					int duration = itemCategory.getDuration(); // DAY
					long now = System.currentTimeMillis();
					long backgroundDownloadTime = itemCategory
							.getDownloadedTime();
					// Days since download: milliseconds divided by 86,400,000 (8.64E07); e.g. 10
					// days gives 10, which is past a duration of 7.
					int leng = (int) ((now - backgroundDownloadTime) / 8.64E07);

					// An expired pack drops the background: category -2, and unless the pack is
					// already marked deleted, the draft's background is cleared and marked
					// deleted.
					if (duration > 0 && duration < leng) {
						backgroundStatus = 1;
						mBackgroundDrawable = null;
						mBackgroundCategoryID = -2;

						if (itemCategory.getIsDeleted() <= 0) {
							TableDraftFile.updateBackground(
									SessionData.getWriteableDb(),
									currentDraft.getId(), null);

							TableDraftFile.updateIsDeletedColumn(
									SessionData.getWriteableDb(),
									currentDraft.getId(), 1);
						}

					} else {

						int isDelete = itemCategory.getIsDeleted();

						// A deleted pack drops the background the same way, always updating the
						// draft.
						if (isDelete > 0) {

							mBackgroundDrawable = null;
							backgroundStatus = 2;
							mBackgroundCategoryID = -2;
							TableDraftFile.updateBackground(
									SessionData.getWriteableDb(),
									currentDraft.getId(), null);
							TableDraftFile.updateIsDeletedColumn(
									SessionData.getWriteableDb(),
									currentDraft.getId(), 1);

						} else {
							// LOAD ITEM PRODUCT TABLE AND SET BACKGROUND
							TableItemProduct tempProduct = TableItemProduct
									.getItemProduct(db, itemCategory.getId(),
											mBackgroundName);
							// Pixels come from the product row named in the draft; if none
							// matches, mPreviewByteSave keeps its previous value.
							if (tempProduct != null) {
								mPreviewByteSave = tempProduct.getItemBytes();
							}
							mBackgroundDrawable = DecodeImageUtil
									.decodeBlobToDrawable(mPreviewByteSave, -1,
											-1, getResources());

						}
					}
				} else {
					// A category no longer in the database falls back to the bytes saved in the
					// draft.
					mPreviewByteSave = currentDraft.getBackgroundBytes();
					mBackgroundDrawable = DecodeImageUtil
							.decodeBlobToDrawable(mPreviewByteSave, -1, -1,
									getResources());
				}

			} else {

				mPreviewByteSave = currentDraft.getBackgroundBytes();
				mBackgroundDrawable = DecodeImageUtil.decodeBlobToDrawable(
						mPreviewByteSave, -1, -1, getResources());
			}

			// LOAD ALL IMAGES / PHOTOS / TEXTS

			if (currentDraft != null) {

				int currentDraftId = currentDraft.getId();

				ALog.e("CURRENT DRAFT ID", "ID: " + currentDraftId);

				itemList = TableItem.getAllItemsOfFile(db, currentDraftId);
				photoList = TablePhoto.getAllPhotosOfFile(db, currentDraftId);
				textList = TableText.getAllTextOfFile(db, currentDraftId);

				// Backups grow with every load made by this instance.
				itemListBackup.addAll(itemList);
				photoListBackup.addAll(photoList);
				textListBackup.addAll(textList);

				// Use counts are rebuilt from the loaded items.
				mListProducrUsedCount.clear();
				mListProductUsed.clear();

				int itemCount = itemList.size();
				for (int i = 0; i < itemCount; i++) {

					TableItem tempItem = itemList.get(i);
					int itemOrder = tempItem.getZOrder();
					if (itemOrder > mMaxZOrder) {
						mMaxZOrder = itemOrder;
					}

					// FOR COUNTING PRODUCT
					if (!SessionData.IS_EDIT_PHOTO) {
						String itemFileName = tempItem.getItemFilename();
						if (itemFileName
								.contains("__ITEMDOWNLOADEDPREFIX")) {

							String doWith = itemFileName.replace(
									"__ITEMDOWNLOADEDPREFIX", "");

							int itemDownloadedID = Integer.parseInt(doWith);
							TableItemProduct tempItemProduct = TableItemProduct
									.getItemById(
											SessionData.getReadableDb(),
											itemDownloadedID);
							if (tempItemProduct != null) {
								int categoryID = tempItemProduct
										.getCategoryId();
								TableItemCategory tempCategory = TableItemCategory
										.getCategoryeById(
												SessionData.getReadableDb(),
												categoryID);
								if (tempCategory != null) {
									String productIdentify = tempCategory
											.getProductIdentifier();
									ALog.e("PRODUCT IDENTIFIER",
											productIdentify + "___");
									if (!mListProductUsed.contains(productIdentify)) {
										mListProductUsed.add(productIdentify);
										mListProducrUsedCount.add(1);
									} else {
										int index = mListProductUsed
												.indexOf(productIdentify);
										int currentCount = mListProducrUsedCount
												.get(index);
										mListProducrUsedCount.set(index,
												currentCount + 1);
									}
								}
							}
						}

					}

				}

				int photoCount = photoList.size();
				for (int i = 0; i < photoCount; i++) {
					TablePhoto tempPhoto = photoList.get(i);
					int photoOrder = tempPhoto.getZOrder();
					if (photoOrder > mMaxZOrder) {
						mMaxZOrder = photoOrder;
					}
				}

				int textCount = textList.size();
				for (int i = 0; i < textCount; i++) {
					TableText tempText = textList.get(i);
					int textOrder = tempText.getZOrder();
					if (textOrder > mMaxZOrder) {
						mMaxZOrder = textOrder;
					}
				}

				ALog.d("LOAD LIST SIZE from draft database", "ITEM: "
						+ itemList.size() + " PHOTO: " + photoList.size()
						+ "TEXT: " + textList.size() + ", max order = "
						+ mMaxZOrder);

				// loadFromDb is called from this worker thread.
				photoView.loadFromDb(itemList, photoList, textList);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			try {
				dialog.dismiss();
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}

			ALog.e("LOAD BACKGROUND", "PATH: " + mBackgroundPath);

			if (mBackgroundDrawable != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					photoView.setBackground(mBackgroundDrawable);
				} else {
					photoView.setBackgroundDrawable(mBackgroundDrawable);
				}
			}

			photoView.invalidate();

			// Gallery photo picked while the reload was pending.
			if (!mPicturePath.equals("")) {
				photoView.addImage(
						BitmapUtil.getDrawableFromSdCard(mPicturePath,
								getResources()), ImageEntity.ImageEntityType.PHOTO);

				Runnable runnable = new Runnable() {
					public void run() {
						saveImageItemDraft();
					}
				};

				Thread myThread = new Thread(runnable);
				myThread.start();

			}

			// Album photos restored after recreation are added with offsets 100, 150, 200 and so
			// on.
			mTranslate = 50;
			for (String pathMulti : mListSelectPath) {

				mTranslate += 50;
				photoView.addImage(
						BitmapUtil.getDrawableFromSdCard(pathMulti,
								getResources()), ImageEntity.ImageEntityType.PHOTO,
						mTranslate);

				Runnable runnable = new Runnable() {
					public void run() {
						saveImageItemDraft();
					}
				};

				Thread myThread = new Thread(runnable);
				myThread.start();

			}
			if (mHasNotLoad) {
				SharedPreferences prefCameraPath = getSharedPreferences(
						"NewEditPhotoActivity", Context.MODE_PRIVATE);
				String picturePath = prefCameraPath.getString("image_path", "");
				Drawable target = BitmapUtil.getDrawableFromSdCard(picturePath,
						getResources());
				ALog.e("LoadDraftFromDatabase", "picturePath Camera: "
						+ picturePath);

				// Empty means no camera photo was saved.
				if (!picturePath.equals("")) {
					photoView.addImage(target, ImageEntity.ImageEntityType.PHOTO);
					Runnable runnable = new Runnable() {
						public void run() {
							saveImageItemDraft();
						}
					};

					Thread myThread = new Thread(runnable);
					myThread.start();
				}

				ALog.e("LoadDraftFromDatabase", "photoView.getSizeImagesList(): "
						+ photoView.getSizeImagesList());
			}

			ALog.e("LoadDraftFromDatabase",
					"mIsGalleryBackground = " + mIsGalleryBackground
							+ " === mBackgroundPath: " + mBackgroundPath);

			// A gallery background is applied again on top of the draft.
			if (mIsGalleryBackground) {
				addBackgroundToScreen();
			}
		}
	}

    /**
     * Decodes thumbnails into a row of ImageViews, from product rows by id or from assets under
     * item/ by name, and posts each bitmap with its view through publishProgress. Stops between
     * thumbnails once cancelled.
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
            // Product mode reads each stored image by id and shrinks it to a preview.
            if (productIds != null) {
                for (int i = 0; i < productIds.length; i++) {
                    if (isCancelled()) return null;
                    try {
                        Boolean isLoaded = false;

                        byte[] itemByte = TableItemProduct.getBytesOfItemById(SessionData.getDb(), productIds[i]);
                        Bitmap b = BitmapUtil.resizePreviewByte(itemByte);

                        // reuse an already loaded bitmap with the same content
                        int k = 0;
                        // A thumbnail with the same size and pixels as one already decoded is
                        // recycled and the earlier bitmap is shown instead.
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
                        // Asset mode reads item/<name> whole into a buffer before decoding.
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
            // Values always arrive as a view and bitmap pair.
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

    /**
     * Edit-mode save: stores a copy of the canvas in the camera roll, removes the working draft,
     * rewrites the stored file with progress in a dialog, and finishes the screen.
     */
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
            CameraRollUtil.saveBitmapToCameraRoll(NewEditPhotoActivity.this, getBitmapScreen());

            deleteDraft();
            saveToFile(this);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                ALog.e("TAG", "ERROR = " + ex.getMessage());
            }
            // Leaves edit mode and tells the home screen that a photo was edited.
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

        public void doProgress(int progress) {
            publishProgress(progress);
        }
    }

    /**
     * Fills the canvas from a template: background, items, photos and texts, with pack counting
     * and the highest z-order, and marks the template as used. onPostExecute turns the result into
     * a new working draft.
     */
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
            // A template id with no row leaves the canvas empty.
            if (currentTemplate == null) return null;
            TableTemplateFile.updateLastUseTime(db,
                    templateId);

            mBackgroundCategoryID = currentTemplate.getBackgroundCategoryId();
            mBackgroundName = currentTemplate.getBackgroundFileName();
            mPreviewByteSave = currentTemplate.getBackgroundBytes();
            mBackgroundDrawable = DecodeImageUtil.decodeBlobToDrawable(mPreviewByteSave, photoView.getWidth(),
                    photoView.getHeight(), NewEditPhotoActivity.this.getResources());


            Log.e("CURRENT TEMPLATE ID", "ID: " + mTemplateId);

            itemList = TableItem.getAllItemsOfTemplate(db,
                    mTemplateId);
            photoList = TablePhoto.getAllPhotosOfTemplate(db,
                    mTemplateId);
            textList = TableText.getAllTextOfTemplate(db,
                    mTemplateId);
            mListProducrUsedCount.clear();
            mListProductUsed.clear();
            for (TableItem item : itemList) {
                if (item.getZOrder() > mMaxZOrder) {
                    mMaxZOrder = item.getZOrder();
                }

                if (SessionData.IS_EDIT_PHOTO) continue;

                // count how often each downloaded product is used
                String filename = item.getItemFilename();
                if (filename == null) continue;
                if (filename.contains("__ITEMDOWNLOADEDPREFIX")) {
                    int itemId = Integer.parseInt(filename.replace("__ITEMDOWNLOADEDPREFIX", ""));
                    TableItemProduct itemData = TableItemProduct.getItemById(SessionData.getReadableDb(), itemId);
                    if (itemData == null) continue;
                    TableItemCategory category = TableItemCategory.getCategoryeById(SessionData.getReadableDb(), itemData.getCategoryId());
                    if (category == null) continue;
                    category.getIsDeleted();
                    String productIdentifer = category.getProductIdentifier();
                    ALog.e("PRODUCT IDENTIFIER", productIdentifer + "___");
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
                if (android.os.Build.VERSION.SDK_INT >= 16) {
                    photoView.setBackground(mBackgroundDrawable);
                } else {
                    photoView.setBackgroundDrawable(mBackgroundDrawable);
                }
            }


            photoView.invalidate();

            // The template becomes a new working draft: the next draft id, the template's
            // background, and every loaded entity inserted as new rows on a worker thread.
            currentDraft = new TableDraftFile();
            currentDraft.setId(TableDraftFile.getNextDraftFileId(db));
            Calendar c = Calendar.getInstance();
            currentDraft.setCreatedTime(c.getTime().toString());
            currentDraft.setLastUpdateTime(c.getTime().toString());
            currentDraft.setBackgroundBytes(mPreviewByteSave);
            currentDraft.setBackgroundCategoryId(mBackgroundCategoryID);
            currentDraft.setBackgroundFileName(mBackgroundName);

            Runnable drafRunnable = new Runnable() {
                @Override
                public void run() {
                    TableDraftFile.insertFile(db, currentDraft);

                    ArrayList<MultiTouchEntity> entities = photoView.getmImages();
                    if (entities != null && !entities.isEmpty()) {
                        for (MultiTouchEntity e : entities) {
                            // currentDraft is assigned above before the thread starts, as
                            // insertImageItem needs its id.
                            insertImageItem((ImageItem) e);
                        }
                    }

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

    /**
     * Discards the session. For a stored draft, its snapshot and rows are restored and its album
     * file replaced by the backup; otherwise the working draft's album file is deleted. The
     * working draft is then removed and the screen finishes.
     */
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
                backupDraftFile();
                int fileId = TableFile.getFileIdByDraftId(SessionData.getWriteableDb(), mDraftUsedId);
                ALog.e("file draft id", "delete : " + fileId + " : mDraftUsedId" + mDraftUsedId);
                // Only a linked file with a positive id is deleted.
                if (fileId > 0) {
                    TableFile.deleteFile(SessionData.getWriteableDb(), fileId);
                }

                // The backup is inserted again after the current linked file is removed.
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

        /**
         * Writes the header snapshot back and replaces the draft's rows with those loaded at
         * start, under their original ids.
         */
        public void backupDraftFile() {
            ALog.e("DeleteFromDatabase", "backupDraftFile");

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

    /**
     * Saves for later: writes the album file synchronously, then turns the working draft into a
     * stored draft through saveToDraft, and finishes.
     */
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
            // saveToAlbum and saveToDraft assign a writable handle before writing.
            db = SessionData.getReadableDb();

            TableAlbum albumDraft = TableAlbum.getDraftAlbum(db);

            cancelSaveDraftAsync();
            // With no task, saveToAlbum's cancellation checks pass and the save runs to the end.
            mSaveDraftAlbumAsync = null;
            saveToAlbum(albumDraft, null);
            ALog.e("save draft to album", "save draft click");

            // The working draft is removed before saveToDraft writes its stored copy.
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

            // Only a stored draft reports an edit to the home screen.
            if (useDraft) {
                SharedPreferences.Editor editor = NewEditPhotoActivity.this.getSharedPreferences(SessionData.HK_PREFS, Context.MODE_PRIVATE).edit();
                editor.putBoolean("editedPhoto", true);
                editor.commit();
            }

            finish();
        }
    }

	/**
	 * A pager adapter that shows the products in pages of ScreenSlidePageFragment
	 * objects: 4 products per page for backgrounds, 8 otherwise.
	 */
	private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
		/**
		 * Products shown across the pages; getCount divides them into pages.
		 */
		private ArrayList<TableItemProduct> products;

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public ScreenSlidePagerAdapter(FragmentManager fm, ArrayList<TableItemProduct> list) {
			super(fm);

			products = list;
			ALog.e("ScreenSlidePagerAdapter", "size :" + products.size());
			getItem(0);
		}

		@Override
		public Fragment getItem(int position) {

			return ScreenSlidePageFragment.create(position, products);
		}

		@Override
		public int getCount() {
			// (n + 3) / 4 rounds up: 9 backgrounds give 3 pages, 8 give 2; (n + 7) / 8 likewise
			// gives 3 pages for 17 stamps.
			if (SessionData.PRODUCT_TYPE == "background") {
				return (products.size() + 3) / 4;
			} else {
				return (products.size() + 7) / 8;
			}
		}
	}

	/**
	 * Loads one stamp category's products and shows them in mItemPager through
	 * ScreenSlidePagerAdapter, with the dots indicator bound to page 0.
	 */
	private class LoadItemProductNew extends AsyncTask<Void, Void, Void> {

		private final View view;
		private final int cateId;
		private String cateProductIdentifier;
		private ArrayList<TableItemProduct> itemProductList;
		LoadItemImages loadItemImagesAsync;

		public LoadItemProductNew(View dialog, int cateId, String cateProductIdentifier) {
			this.view = dialog;
			this.cateId = cateId;
			this.cateProductIdentifier = cateProductIdentifier;
		}

		@Override
		protected void onCancelled() {
			if (loadItemImagesAsync != null) {
				loadItemImagesAsync.cancel(true);
			}
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void... params) {
			ALog.e("LoadItemProduct", "start_doInBackground");
			itemProductList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(SessionData.getReadableDb(),
					cateId);
			ALog.e("LoadItemProduct", "end_doInBackground");
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			if (isCancelled()) {
				return;
			}
			ViewSwitcher viewSwitcher = (ViewSwitcher) view.findViewById(R.id.vscherItem);
			final int padding = getResources().getDimensionPixelSize(R.dimen.item_picker_width);
			ScreenSlidePagerAdapter beautItemAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(),
					itemProductList);
			mItemPager.setAdapter(beautItemAdapter);
			CirclePageIndicator mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
			mIndicator.invalidate();
			mIndicator.setViewPager(mItemPager, 0);
			mIndicator.setOnPageChangeListener(pageChangeListener);
			TableRow.LayoutParams lp = new TableRow.LayoutParams(padding, padding);
			lp.setMargins(10, 10, 10, 10);

			// The loop steps i in the body as well as in the header, so each product is visited
			// once and gets one view and click handler.
			ImageView[] viewIds = new ImageView[itemProductList.size()];
			// array to preview image decode
			int[] arrayResIdToDecode = new int[itemProductList.size()];
			for (int i = 0; i < itemProductList.size(); i++) {

				ImageView imgProduct1 = new ImageView(NewEditPhotoActivity.this);
				imgProduct1.setScaleType(ImageView.ScaleType.FIT_CENTER);
				ImageView imgProduct2 = new ImageView(NewEditPhotoActivity.this);
				imgProduct2.setScaleType(ImageView.ScaleType.FIT_CENTER);
				ImageView imgProduct3 = new ImageView(NewEditPhotoActivity.this);
				imgProduct3.setScaleType(ImageView.ScaleType.FIT_CENTER);

				final TableItemProduct product1 = itemProductList.get(i);
				viewIds[i] = imgProduct1;
				arrayResIdToDecode[i] = product1.getId();
				imgProduct1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						// DISPLAY THE ITEM STICKER ON PHOTO
						Drawable image = null;
						try {
							image = DecodeImageUtil.decodeBlobToDrawble(
									TableItemProduct.getBytesOfItemById(SessionData.getDb(), product1.getId()),
									getResources());
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
							image = null;
						}

						// A decoded sticker counts its pack, is placed with its marker name and
						// saved to the draft; the picker closes either way.
						if (image != null) {
							if (!mListProductUsed.contains(cateProductIdentifier)) {
								mListProductUsed.add(cateProductIdentifier);
								mListProducrUsedCount.add(1);
							} else {
								int productPostion = mListProductUsed.indexOf(cateProductIdentifier);
								int productUsedOld = mListProducrUsedCount.get(productPostion);
								mListProducrUsedCount.set(productPostion, ++productUsedOld);
							}
							String scrapItemId = "__ITEMDOWNLOADEDPREFIX" + product1.getId();
							ALog.i("item name", scrapItemId);

							photoView.addImage(image, ImageEntity.ImageEntityType.ITEM, scrapItemId);
							Runnable saveImage = new Runnable() {
								@Override
								public void run() {
									saveImageItemDraft();
								}
							};
							Thread saveThread = new Thread(saveImage);
							saveThread.start();

						}
						try {
							view.setVisibility(View.GONE);
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}
				});
				imgProduct1.setLayoutParams(lp);
				i++;
				if (i >= itemProductList.size()) {
					break;
				}
				final TableItemProduct product2 = itemProductList.get(i);
				viewIds[i] = imgProduct2;
				arrayResIdToDecode[i] = product2.getId();
				imgProduct2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						// DISPLAY THE ITEM STICKER ON PHOTO
						Drawable image = null;
						try {
							image = DecodeImageUtil.decodeBlobToDrawble(
									TableItemProduct.getBytesOfItemById(SessionData.getDb(), product2.getId()),
									getResources());
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
							image = null;
						}

						if (image != null) {
							if (!mListProductUsed.contains(cateProductIdentifier)) {
								mListProductUsed.add(cateProductIdentifier);
								mListProducrUsedCount.add(1);
							} else {
								int productPostion = mListProductUsed.indexOf(cateProductIdentifier);
								int productUsedOld = mListProducrUsedCount.get(productPostion);
								mListProducrUsedCount.set(productPostion, ++productUsedOld);
							}
							String scrapItemId = "__ITEMDOWNLOADEDPREFIX" + product2.getId();

							photoView.addImage(image, ImageEntity.ImageEntityType.ITEM, scrapItemId);
							Runnable saveImage = new Runnable() {
								@Override
								public void run() {
									saveImageItemDraft();
								}
							};
							Thread saveThread = new Thread(saveImage);
							saveThread.start();

						}
						try {
							view.setVisibility(View.GONE);
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}
				});
				imgProduct2.setLayoutParams(lp);
				i++;
				if (i >= itemProductList.size()) {
					break;
				}
				final TableItemProduct product3 = itemProductList.get(i);
				viewIds[i] = imgProduct3;
				arrayResIdToDecode[i] = product3.getId();
				imgProduct3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						// DISPLAY THE ITEM STICKER ON PHOTO
						Drawable image = null;
						try {
							image = DecodeImageUtil.decodeBlobToDrawble(
									TableItemProduct.getBytesOfItemById(SessionData.getDb(), product3.getId()),
									getResources());
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
							image = null;
						}

						if (image != null) {
							if (!mListProductUsed.contains(cateProductIdentifier)) {
								mListProductUsed.add(cateProductIdentifier);
								mListProducrUsedCount.add(1);
							} else {
								int productPostion = mListProductUsed.indexOf(cateProductIdentifier);
								int productUsedOld = mListProducrUsedCount.get(productPostion);
								mListProducrUsedCount.set(productPostion, ++productUsedOld);
							}
							String scrapItemId = "__ITEMDOWNLOADEDPREFIX" + product3.getId();

							photoView.addImage(image, ImageEntity.ImageEntityType.ITEM, scrapItemId);
							Runnable saveImage = new Runnable() {
								@Override
								public void run() {
									saveImageItemDraft();
								}
							};
							Thread saveThread = new Thread(saveImage);
							saveThread.start();

						}
						try {
							view.setVisibility(View.GONE);
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}
				});
				imgProduct3.setLayoutParams(lp);

			}
			// Switches from the loading view to the pager.
			viewSwitcher.setDisplayedChild(1);
		}

	}

	/**
	 * Old-dialog version: places the category's products into three table rows and starts
	 * LoadItemImages for their thumbnails.
	 */
	private class LoadItemProduct extends AsyncTask<Void, Void, Void> {

		private final Dialog dialog;
		private final int cateId;
		private String cateProductIdentifier;
		private ArrayList<TableItemProduct> itemProductList;
		LoadItemImages loadItemImagesAsync;

		public LoadItemProduct(Dialog dialog, int cateId, String cateProductIdentifier) {
			this.dialog = dialog;
			this.cateId = cateId;
			this.cateProductIdentifier = cateProductIdentifier;
		}

		@Override
		protected void onCancelled() {
			if (loadItemImagesAsync != null) {
				loadItemImagesAsync.cancel(true);
			}
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void... params) {
			ALog.e("LoadItemProduct", "start_doInBackground");
			itemProductList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(SessionData.getReadableDb(),
					cateId);
			ALog.e("LoadItemProduct", "end_doInBackground");
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			if (isCancelled()) {
				return;
			}
			ViewSwitcher viewSwitcher = (ViewSwitcher) dialog.findViewById(R.id.vscherItem);
			HorizontalScrollView hsvItem = (HorizontalScrollView) dialog.findViewById(R.id.hsv_item);
			TableRow tr1 = (TableRow) dialog.findViewById(R.id.tableRow1);
			TableRow tr2 = (TableRow) dialog.findViewById(R.id.tableRow2);
			TableRow tr3 = (TableRow) dialog.findViewById(R.id.tableRow3);
			int padding = getResources().getDimensionPixelSize(R.dimen.item_picker_width);
			tr1.setVisibility(View.VISIBLE);
			tr2.setVisibility(View.VISIBLE);
			tr3.setVisibility(View.VISIBLE);
			tr1.removeAllViews();
			tr2.removeAllViews();
			tr3.removeAllViews();
			TableRow.LayoutParams lp = new TableRow.LayoutParams(padding, padding);
			lp.setMargins(10, 10, 10, 10);

			ImageView[] viewIds = new ImageView[itemProductList.size()];
			// array to preview image decode
			int[] arrayResIdToDecode = new int[itemProductList.size()];
			// Products fill the rows in turn: indices 0, 3, 6 go to row 1, indices 1, 4, 7 to row
			// 2 and 2, 5, 8 to row 3, so the strip grows sideways.
			for (int i = 0; i < itemProductList.size(); i++) {

				ImageView imgProduct1 = new ImageView(NewEditPhotoActivity.this);
				imgProduct1.setScaleType(ImageView.ScaleType.FIT_CENTER);
				ImageView imgProduct2 = new ImageView(NewEditPhotoActivity.this);
				imgProduct2.setScaleType(ImageView.ScaleType.FIT_CENTER);
				ImageView imgProduct3 = new ImageView(NewEditPhotoActivity.this);
				imgProduct3.setScaleType(ImageView.ScaleType.FIT_CENTER);

				final TableItemProduct product1 = itemProductList.get(i);
				viewIds[i] = imgProduct1;
				arrayResIdToDecode[i] = product1.getId();
				imgProduct1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						// DISPLAY THE ITEM STICKER ON PHOTO
						Drawable image = null;
						try {
							image = DecodeImageUtil.decodeBlobToDrawble(
									TableItemProduct.getBytesOfItemById(SessionData.getDb(), product1.getId()),
									getResources());
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
							image = null;
						}

						if (image != null) {
							if (!mListProductUsed.contains(cateProductIdentifier)) {
								mListProductUsed.add(cateProductIdentifier);
								mListProducrUsedCount.add(1);
							} else {
								int productPostion = mListProductUsed.indexOf(cateProductIdentifier);
								int productUsedOld = mListProducrUsedCount.get(productPostion);
								mListProducrUsedCount.set(productPostion, ++productUsedOld);
							}
							String scrapItemId = "__ITEMDOWNLOADEDPREFIX" + product1.getId();
							ALog.i("item name", scrapItemId);

							photoView.addImage(image, ImageEntity.ImageEntityType.ITEM, scrapItemId);
							Runnable saveImage = new Runnable() {
								@Override
								public void run() {
									saveImageItemDraft();
								}
							};
							Thread saveThread = new Thread(saveImage);
							saveThread.start();

						}
						try {
							dialog.dismiss();
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}
				});
				imgProduct1.setLayoutParams(lp);
				tr1.addView(imgProduct1);
				i++;
				if (i >= itemProductList.size()) {
					break;
				}
				final TableItemProduct product2 = itemProductList.get(i);
				viewIds[i] = imgProduct2;
				arrayResIdToDecode[i] = product2.getId();
				imgProduct2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						// DISPLAY THE ITEM STICKER ON PHOTO
						Drawable image = null;
						try {
							image = DecodeImageUtil.decodeBlobToDrawble(
									TableItemProduct.getBytesOfItemById(SessionData.getDb(), product2.getId()),
									getResources());
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
							image = null;
						}

						if (image != null) {
							if (!mListProductUsed.contains(cateProductIdentifier)) {
								mListProductUsed.add(cateProductIdentifier);
								mListProducrUsedCount.add(1);
							} else {
								int productPostion = mListProductUsed.indexOf(cateProductIdentifier);
								int productUsedOld = mListProducrUsedCount.get(productPostion);
								mListProducrUsedCount.set(productPostion, ++productUsedOld);
							}
							String scrapItemId = "__ITEMDOWNLOADEDPREFIX" + product2.getId();

							photoView.addImage(image, ImageEntity.ImageEntityType.ITEM, scrapItemId);
							Runnable saveImage = new Runnable() {
								@Override
								public void run() {
									saveImageItemDraft();
								}
							};
							Thread saveThread = new Thread(saveImage);
							saveThread.start();

						}
						try {
							dialog.dismiss();
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}
				});
				imgProduct2.setLayoutParams(lp);
				tr2.addView(imgProduct2);
				i++;
				if (i >= itemProductList.size()) {
					break;
				}
				final TableItemProduct product3 = itemProductList.get(i);
				viewIds[i] = imgProduct3;
				arrayResIdToDecode[i] = product3.getId();
				imgProduct3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						// DISPLAY THE ITEM STICKER ON PHOTO
						Drawable image = null;
						try {
							image = DecodeImageUtil.decodeBlobToDrawble(
									TableItemProduct.getBytesOfItemById(SessionData.getDb(), product3.getId()),
									getResources());
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
							image = null;
						}

						if (image != null) {
							if (!mListProductUsed.contains(cateProductIdentifier)) {
								mListProductUsed.add(cateProductIdentifier);
								mListProducrUsedCount.add(1);
							} else {
								int productPostion = mListProductUsed.indexOf(cateProductIdentifier);
								int productUsedOld = mListProducrUsedCount.get(productPostion);
								mListProducrUsedCount.set(productPostion, ++productUsedOld);
							}
							String scrapItemId = "__ITEMDOWNLOADEDPREFIX" + product3.getId();

							photoView.addImage(image, ImageEntity.ImageEntityType.ITEM, scrapItemId);
							Runnable saveImage = new Runnable() {
								@Override
								public void run() {
									saveImageItemDraft();
								}
							};
							Thread saveThread = new Thread(saveImage);
							saveThread.start();

						}
						try {
							dialog.dismiss();
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}
				});
				imgProduct3.setLayoutParams(lp);
				tr3.addView(imgProduct3);

			}

			// Back to the start of the strip for the new category.
			hsvItem.scrollTo(0, 0);
			viewSwitcher.setDisplayedChild(1);

			// Stored so onCancelled can stop it.
			loadItemImagesAsync = new LoadItemImages(viewIds, arrayResIdToDecode);
			if (Build.VERSION.SDK_INT >= 11) {
				loadItemImagesAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				loadItemImagesAsync.execute();
			}
		}

	}

	/**
	 * Lists the built-in items in assets/item and prepares three thumbnail views per step, each
	 * with a handler that adds the item and closes the picker.
	 */
	private class LoadDefaultItemNew extends AsyncTask<Void, Void, Void> {
		LoadItemImages loadItemImagesAsync;
		public View view;

		public LoadDefaultItemNew(View v) {
			view = v;
		}

		@Override
		protected void onCancelled() {
			if (loadItemImagesAsync != null) {
				loadItemImagesAsync.cancel(true);
			}
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void... params) {
			AssetManager assetManager = getAssets();
			try {
				mFileNames = assetManager.list("item");
			} catch (IOException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isCancelled()) {
				return;
			}
			ViewSwitcher vscherItem = (ViewSwitcher) view.findViewById(R.id.vscherItem);
			TextView tvItemClose = (TextView) view.findViewById(R.id.tvItemClose);
			tvItemClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						view.setVisibility(View.GONE);

					} catch (Exception ex) {
						ALog.e("TAG", "ERROR = " + ex.getMessage());
					}
				}
			});

			TableRow.LayoutParams vp = new TableRow.LayoutParams(
					getResources().getDimensionPixelSize(
							R.dimen.item_picker_width),
					getResources().getDimensionPixelSize(
							R.dimen.item_picker_width));
			vp.setMargins(10, 10, 10, 10);
			// Entries past the end are not stored: with 7 files, positions 0 to 6 hold views.
			final ImageView[] mThumbViews = new ImageView[mFileNames.length];
			// thumbnails are created three at a time
			for (int i = 0; i < mFileNames.length; i += 3) {
				ImageView iv1 = new ImageView(NewEditPhotoActivity.this);
				mThumbViews[i] = iv1;
				iv1.setLayoutParams(vp);
				final int pos = i;
				iv1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The asset path becomes the item's file name, which the draft rows store.
						mCurrItemPath = "item/" + mFileNames[pos];
						Drawable drwb=null;
						InputStream inputStream = null;
						try {
							inputStream = getResources().getAssets().open(mCurrItemPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
						Resources res = getResources();
						drwb = DecodeImageUtil.decodeStreamToDrawble(inputStream, res);
						if (drwb != null) {
							int intWidth = drwb.getIntrinsicWidth();
							int intHeight = drwb.getIntrinsicHeight();
							ALog.e("Drawable Old","Height: "+intHeight+" ,Width: "+intWidth);
							photoView.addImage(drwb,
									ImageEntity.ImageEntityType.ITEM,
									mCurrItemPath);
							Runnable r = new Runnable() {
								@Override
								public void run() {
									saveImageItemDraft();
								}
							};
							new Thread(r).start();
						}
						try {
							view.setVisibility(View.GONE);
						} catch (Exception ex) {
							ALog.e("TAG", "ERROR = " + ex.getMessage());

						}

					}
				});

				ImageView iv2 = new ImageView(NewEditPhotoActivity.this);
				if ((i + 1) < mFileNames.length) {
					mThumbViews[i + 1] = iv2;
					iv2.setLayoutParams(vp);
				}
				final int pos2 = i;
				iv2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mCurrItemPath = "item/" + mFileNames[pos2+1];
						Drawable drwb = null;
						InputStream inputStream = null;
						try {
							inputStream = getResources().getAssets().open(mCurrItemPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
						Resources res = getResources();
						drwb = DecodeImageUtil.decodeStreamToDrawble(inputStream, res);

						if (drwb != null) {
							photoView.addImage(
									drwb,
									ImageEntity.ImageEntityType.ITEM,
									mCurrItemPath);
							Runnable r = new Runnable() {
								@Override
								public void run() {
									saveImageItemDraft();
								}
							};
							new Thread(r).start();
						}
						try {
							view.setVisibility(View.GONE);
						} catch (Exception ex) {
							ALog.e("TAG", "ERROR = " + ex.getMessage());

						}
					}
				});
				ImageView iv3 = new ImageView(NewEditPhotoActivity.this);
				if ((i + 2) < mFileNames.length) {
					mThumbViews[i + 2] = iv3;
					iv3.setLayoutParams(vp);

				}
				final int pos3 = i;
				iv3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mCurrItemPath = "item/" + mFileNames[pos3 + 2];
						Drawable drwb = null;
						InputStream inputStream = null;
						try {
							inputStream = getResources().getAssets().open(mCurrItemPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
						Resources res = getResources();
						drwb = DecodeImageUtil.decodeStreamToDrawble(inputStream, res);

						if (drwb != null) {
							photoView.addImage(
									drwb,
									ImageEntity.ImageEntityType.ITEM,
									mCurrItemPath);
							Runnable r = new Runnable() {
								@Override
								public void run() {
									saveImageItemDraft();
								}
							};
							new Thread(r).start();
						}
						try {
							view.setVisibility(View.GONE);
						} catch (Exception ex) {
							ALog.e("TAG", "ERROR = " + ex.getMessage());

						}
					}
				});
			}
			vscherItem.setDisplayedChild(1);
			loadItemImagesAsync = new LoadItemImages(mThumbViews, mFileNames);

			if (Build.VERSION.SDK_INT >= 11)
				loadItemImagesAsync.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			else
				loadItemImagesAsync.execute(new Void[0]);
		}
	}

	/**
	 * Old-dialog version for built-in items: thumbnails go into the three table rows and
	 * LoadItemImages decodes them from assets.
	 */
	private class LoadDefaultItem extends AsyncTask<Void, Void, Void> {
		LoadItemImages loadItemImagesAsync;
		public Dialog dialog;

		public LoadDefaultItem(Dialog d) {
			dialog = d;
		}

		@Override
		protected void onCancelled() {
			if (loadItemImagesAsync != null) {
				loadItemImagesAsync.cancel(true);
			}
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void... params) {
			AssetManager assetManager = getAssets();
			try {
				mFileNames = assetManager.list("item");
			} catch (IOException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isCancelled()) {
				return;
			}
			ViewSwitcher vscherItem = (ViewSwitcher) dialog
					.findViewById(R.id.vscherItem);

			HorizontalScrollView hsv = (HorizontalScrollView) dialog.findViewById(R.id.hsv_item);
			TableRow tableRow1 = (TableRow) dialog.findViewById(R.id.tableRow1);
			TableRow tableRow2 = (TableRow) dialog.findViewById(R.id.tableRow2);
			TableRow tableRow3 = (TableRow) dialog.findViewById(R.id.tableRow3);
			tableRow1.setVisibility(View.VISIBLE);
			tableRow2.setVisibility(View.VISIBLE);
			tableRow3.setVisibility(View.VISIBLE);
			tableRow1.removeAllViews();
			tableRow2.removeAllViews();
			tableRow3.removeAllViews();

			TextView tvItemClose = (TextView) dialog
					.findViewById(R.id.tvItemClose);
			tvItemClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						dialog.dismiss();

					} catch (Exception ex) {
						ALog.e("TAG", "ERROR = " + ex.getMessage());
					}
				}
			});

			TableRow.LayoutParams vp = new TableRow.LayoutParams(
					getResources().getDimensionPixelSize(
							R.dimen.item_picker_width),
					getResources().getDimensionPixelSize(
							R.dimen.item_picker_width));
			vp.setMargins(10, 10, 10, 10);
			final ImageView[] mThumbViews = new ImageView[mFileNames.length];
			// each pass fills one column: one thumbnail per table row
			for (int i = 0; i < mFileNames.length; i += 3) {
				ImageView iv1 = new ImageView(NewEditPhotoActivity.this);
				mThumbViews[i] = iv1;
				iv1.setLayoutParams(vp);
				final int pos = i;
				iv1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mCurrItemPath = "item/" + mFileNames[pos];
						Drawable drwb=null;
						InputStream inputStream = null;
						try {
							inputStream = getResources().getAssets().open(mCurrItemPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
						Resources res = getResources();
						drwb = DecodeImageUtil.decodeStreamToDrawble(inputStream, res);
						if (drwb != null) {
							int intWidth = drwb.getIntrinsicWidth();
							int intHeight = drwb.getIntrinsicHeight();
							ALog.e("Drawable Old","Height: "+intHeight+" ,Width: "+intWidth);
							photoView.addImage(drwb,
									ImageEntity.ImageEntityType.ITEM,
									mCurrItemPath);
							Runnable r = new Runnable() {
								@Override
								public void run() {
									saveImageItemDraft();
								}
							};
							new Thread(r).start();
						}
						try {
							dialog.dismiss();
						} catch (Exception ex) {
							ALog.e("TAG", "ERROR = " + ex.getMessage());
						}
					}
				});
				tableRow1.addView(iv1);

				ImageView iv2 = new ImageView(NewEditPhotoActivity.this);
				if ((i + 1) < mFileNames.length) {
					mThumbViews[i + 1] = iv2;
					iv2.setLayoutParams(vp);
					// Rows 2 and 3 receive a view only when a file exists for that position.
					tableRow2.addView(iv2);
				}
				final int pos2 = i;
				iv2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mCurrItemPath = "item/" + mFileNames[pos2 + 1];
						Drawable drwb = null;
						InputStream inputStream = null;
						try {
							inputStream = getResources().getAssets().open(mCurrItemPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
						Resources res = getResources();
						drwb = DecodeImageUtil.decodeStreamToDrawble(inputStream, res);

						if (drwb != null) {
							photoView.addImage(drwb,
									ImageEntity.ImageEntityType.ITEM,
									mCurrItemPath);
							Runnable r = new Runnable() {
								@Override
								public void run() {
									saveImageItemDraft();
								}
							};
							new Thread(r).start();
						}
						try {
							dialog.dismiss();
						} catch (Exception ex) {
							ALog.e("TAG", "ERROR = " + ex.getMessage());

						}
					}
				});

				ImageView iv3 = new ImageView(NewEditPhotoActivity.this);
				if ((i + 2) < mFileNames.length) {
					mThumbViews[i + 2] = iv3;
					iv3.setLayoutParams(vp);
					tableRow3.addView(iv3);

				}
				final int pos3 = i;
				iv3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mCurrItemPath = "item/" + mFileNames[pos3 + 2];
						Drawable drwb = null;
						InputStream inputStream = null;
						try {
							inputStream = getResources().getAssets().open(mCurrItemPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
						Resources res = getResources();
						drwb = DecodeImageUtil.decodeStreamToDrawble(inputStream, res);

						if (drwb != null) {
							photoView.addImage(drwb,
									ImageEntity.ImageEntityType.ITEM,
									mCurrItemPath);
							Runnable r = new Runnable() {
								@Override
								public void run() {
									saveImageItemDraft();
								}
							};
							new Thread(r).start();
						}
						try {
							dialog.dismiss();
						} catch (Exception ex) {
							ALog.e("TAG", "ERROR = " + ex.getMessage());

						}
					}
				});
			}
			hsv.scrollTo(0, 0);
			vscherItem.setDisplayedChild(1);
			loadItemImagesAsync = new LoadItemImages(mThumbViews, mFileNames);

			if (Build.VERSION.SDK_INT >= 11)
				loadItemImagesAsync.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			else
				loadItemImagesAsync.execute(new Void[0]);
		}
	}

	/**
	 * Loads one background category's products, drops thumbnail entries, fills mBackgroundFileName
	 * with the matching keys and shows the products in mBackgroundPager.
	 */
	private class LoadBackgroundProductNew extends AsyncTask<Void, Void, Void> {
		LoadItemImages loadBackgroundImagesAsync;
		private final View view;
		private final int cateId;
		private String cateProductIdentifier;
		private ArrayList<TableItemProduct> backgroundProductList;
		public LoadBackgroundProductNew(View v, int cateId,String productIdentifier) {
			view = v;
			this.cateId = cateId;
			cateProductIdentifier = productIdentifier;
		}

		@Override
		protected void onCancelled() {
			if (loadBackgroundImagesAsync != null) {
				loadBackgroundImagesAsync.cancel(true);
			}
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void... params) {
			backgroundProductList = TableItemProduct
					.getAllItemsOfCategoryWithoutBytes(SessionData.getReadableDb(),cateId);

			ArrayList<String> list = new ArrayList<String>();

			// drop missing products and thumbnail entries
			for (int i = backgroundProductList.size() - 1; i >= 0; i--) {
				TableItemProduct itemProduct = backgroundProductList.get(i);
				// Entries whose name contains "thumbnails" are not offered as backgrounds.
				if (itemProduct == null || itemProduct.getName().contains("thumbnails")) {
					backgroundProductList.remove(i);
				} else {
					list.add(0, "__ITEMDOWNLOADEDPREFIX"
							+ itemProduct.getId());
				}
			}
			for (int i = 0; i < backgroundProductList.size(); i++) {
				list.add("__ITEMDOWNLOADEDPREFIX"
						+ backgroundProductList.get(i).getId());
			}
			// Index 0 of both lists is null, so the first cell offers no background, which
			// backgroundProductOnClick handles.
			backgroundProductList.add(0, null);
			list.add(0, null);

			mBackgroundFileName = list.toArray(new String[list.size()]);
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (isCancelled()) {
				return;
			}
			ViewSwitcher vscherBackground = (ViewSwitcher) view
					.findViewById(R.id.vscherBackground);

				// ScreenSlidePagerAdapter reads PRODUCT_TYPE for its page size; the background
				// menu set it to "background".
				ScreenSlidePagerAdapter mPagerAdapter= new ScreenSlidePagerAdapter(getSupportFragmentManager(), backgroundProductList);
				mBackgroundPager.setAdapter(mPagerAdapter);
				CirclePageIndicator titleIndicator = (CirclePageIndicator)view.findViewById(R.id.indicator);
				titleIndicator.invalidate();
				titleIndicator.setViewPager(mBackgroundPager,0);
				titleIndicator.setOnPageChangeListener(pageChangeListener);


            int width = getResources().getDimensionPixelSize(R.dimen.item_picker_width);

            int height = getResources().getDimensionPixelSize(R.dimen.item_picker_width);

            TableRow.LayoutParams vp = new TableRow.LayoutParams(width, height);
			vp.setMargins(10, 10, 10, 10);
			vscherBackground.setDisplayedChild(1);
		}
	}

	private class LoadIconOfPack extends AsyncTask<String, Void, Void> {
		private int cateId = 0;

		public LoadIconOfPack(int cate_id) {
			this.cateId = cate_id;
		}

		@Override
		protected Void doInBackground(String... params) {
			final String url = "http://stamp.collage-service.example/hellokitty/api/get_product_detail_v2?client_type=2&with_bg_color=1&product_identifier="
					+ params[0];
			ALog.d("LoadIconOfPark", "url=" + url);
			JSONObject result = HttpUtils.getJSONFromUrl(url);
			String imgUrl = "";
			if (result != null) {
				try {
					imgUrl = result.getString("image").replace("\\", "");
				} catch (JSONException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
			if (imgUrl.length() == 0)
				return null;
			/* save icon to DB */
			if (DownloadUtil.existImageCacheWithURL(NewEditPhotoActivity.this,
					imgUrl)) {
				ALog.i("URL Image", imgUrl + "  exist");
				Bitmap cachedImage = DownloadUtil
						.getImageCacheFromURL(NewEditPhotoActivity.this,
								imgUrl);
				byte[] previewBytes = EncodeImageUtil
						.encodeBitmap(cachedImage);
				if (previewBytes != null && previewBytes.length > 1000000)
					previewBytes = EncodeImageUtil
							.encodeBitmapPreview(cachedImage);
				TableItemCategory.updatePreviewBytes(
						SessionData.getWriteableDb(), this.cateId, previewBytes);
			} else {
				ALog.i("DownloadUtil Image", " DownloadUtil LoadImageTask");
				DownloadUtil.LoadImageTask task = new DownloadUtil.LoadImageTask(imgUrl,
						new DownloadUtil.LoadImageTaskCallback() {

							@Override
							public void onLoadImageComplete(Drawable cached) {
								byte[] previewBytes = EncodeImageUtil
										.encodeDrawable(cached);
								if (previewBytes != null
										&& previewBytes.length > 1000000)
									previewBytes = EncodeImageUtil
											.encodeDrawablePreview(cached);
								TableItemCategory.updatePreviewBytes(
										SessionData.getWriteableDb(),
										LoadIconOfPack.this.cateId,
										previewBytes);
							}

						});
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					task.execute();
				} else {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			return null;
		}
	}

}
