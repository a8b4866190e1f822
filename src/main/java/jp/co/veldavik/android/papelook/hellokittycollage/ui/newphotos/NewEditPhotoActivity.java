package jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.config.Define;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.view.PhotoView;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableAlbum;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableDraftFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItem;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TablePhoto;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableText;
import jp.co.veldavik.android.papelook.hellokittycollage.memory.MemoryManager;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.HomeScreenActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.AddTextDialogFragment;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.update.UpdateDatabase;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.ContextManager;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;
import org.lorlatix.multitouch.controller.MultiTouchEntity;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {

    ProgressDialog mDialogUpdate;
    public static final String PREFS_NAME = "NewEditPhotoActivity";

    /**
     * Every request code below must be distinct for results to reach the right branch. Note that
     * 255, 1000 and 1001 sit outside the 999x range.
     */
    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 9998;

    public static final int VIEW_FEATURE_REQUEST_CODE = 9990;

    public static final int VIEW_FEATURE_REQUEST_CODE_BACKGROUND = 1001;

    public static final int TUTORIAL_REQUEST_CODE = 9992;

    public static final int FIRST_TUTORIAL_REQUEST_CODE = 9991;

    public static final int CROP_PHOTO_REQUEST_CODE = 9993;

    public static final int SAVE_PHOTO_REQUEST_CODE = 9994;

    public static final int FACEBOOK_ALBUMS_PICKER_REQUEST_CODE = 9995;

    /** When chose an image from library of device: Gallery / Local photos */
    public static final int GET_IMAGE_GALLERY_REQUEST_CODE = 9996; // from library of device.

    public static final int GET_IMAGE_GALLERY_DEVICE_REQUEST_CODE = 9997; // from library of device.

    public static final int GET_FONT_REQUEST_CODE = 255;

    public static final int GET_BACKGROUND_GALLERY_REQUEST_CODE = 1000;

    public static final int BACKGROUND_REQUEST_CODE = 9999;

    public static final long DOWNLOAD_ID_NONE = -1L;

    public static final int TRANSLATE_STEP = 50;

    public static final String BACKGROUND_PATH_KEY = "path";

    public static final String FIRST_USE_PREF_NAME = "firstUsePrefName";

    public static final String FIRST_USE_KEY = "firstUse";

    public static final String PRE_OLD_STAMP_DEFAULT = "PRE_OLD_STAMP_DEFAULT";

    public static final String DRAFT_EMPTY = "draft_empty";

    public static final String LIST_PRODUCT_KEY = "list_product";

    public static final String HAS_NOT_LOADED_DRAFT = "has_not_loaded_draft";

    public static final String IS_FROM_GALLERY_KEY = "is_gallery";

    public static final String PREFERENCES_IS_EDIT_PHOTO = "is_edit_photo";

    public static final String PREFERENCES_IS_CAPTURE = "is_capture_photo";

    public static final String TEMPLATE_PHOTO_PRESS = "template_photo_press";

    public static final String PREFERENCES_IMAGE = "image_path";

    public static final String PREFERENCES_SIZE_IMAGES_LIST = "size_images_list";

    public static final float BACKGROUND_ASPECT_RATIO = 1.37f;

    public static final String PHOTOVIEW_WIDTH = "phtotoview_width";

    public static final String PHOTOVIEW_HEIGHT = "photoview_height";

    public static final String MASK_ID = "mask_id";

    public static final String MASK_PRODUCT_ID = "mask_product_id";

    public static final String MASK_ROTATION = "mask_rotation";

    private final String TAG = "NewPhotoScreenActivity";

    private int mBackgroundCategoryID = -1;

    private ArrayList<TableItemCategory> mItemCategoryList = null;

    private ArrayList<TableItemCategory> mBackgroundCategoryList = null;

    private ArrayList<TableItemCategory> mFontCategoryList = null;

    private final String mItemFolder = "item/";
    private final String mBackgroundFolder = "background/";

    private String mPhotoDirPath = null;

    private SQLiteDatabase db;

    private PhotoView photoView;

    private TableDraftFile currentDraft = null;

    /**
     * Negative ids are loaded directly in onResume.
     */
    private int mDraftUsedId = 0; // Not used draft

    /**
     * This starts at FILE_ID_NONE (100000), which means no stored file is being edited. It is
     * replaced by the "id" extra in edit mode.
     */
    private int mCurrentFileId = 100000;

    private boolean isGetPhoto = false;

    private LinearLayout llMenuLayout;

    public MultiTouchEntity mCurrentSelectedImg; // for keeping track if any img/text is already selected

    private boolean mPossibleDestroy = true;

    private float mSelectedImgScale, mSelectedAngle, mAngleLine1;

    private double mD1, mD2;

    private RelativeLayout mRlBarCrop, mRlBarText, mRlBarUndo;

    private RelativeLayout mRlHelpScreen;

    private final static int FILE_ID_NONE = 100000;

    private int mDetaTouchX, mDetaTouchY;

    private int mTranslate = 0;

    private boolean mIsLoadingPhoto = false;

    private FrameLayout mFlPager;

    private ViewPager mItemPager;
    private LinearLayout mLlItemPager;

    private ViewPager mBackgroundPager;
    private LinearLayout mLlBackgroundPager;

    private int mCurrentItemCategoryIndex = 0;

    private int mMaxZOrder = -1;

    private Drawable mBackgroundDrawable;
    private String[] mBackgroundFileName;
    private String mBackgroundName;
    private String mBackgroundPath;
    private String mBackgroundProductIdentifier;
    private String mCurrItemPath;
    private String[] mFileNames;

    private ArrayList<AddTextDialogFragment.FontItem> mFonts;

    public ImageView mImgvPin;

    private AsyncTask<Void, Void, Void> mLoadBackgroundCategoryAsync;
    private LoadDraftFromDatabase mLoadDraft;
    private AsyncTask<Void, Void, Void> mLoadItemCategoryAsync;
    private LoadTemplateFromDatabase mLoadTemplate;
    private ProgressDownload mProgressDownload;
    private SaveDataToFile mSaveDataToFile;
    private AsyncTask<Void, Integer, Void> mSubAsync;

    private boolean useDraft;

    /**
     * Provide other activities to know that MainScreen has not loaded draft but user has selected
     */
    public boolean mHasNotLoadedDraft = false;

    public boolean mIsGalleryBackground = false;

    public String mPicturePath = "";

    /* Ramdom background */
    private ArrayList<String> mListSelectPath = new ArrayList<String>();

    private SaveDraftToAlbum mSaveDraftAlbumAsync = null;

    private ArrayList<String> mListProductUsed = new ArrayList<String>();

    private ArrayList<Integer> mListProducrUsedCount = new ArrayList<Integer>();

    Boolean mIsRestore = false;

    private Boolean mOutHeapSize = false;

    private MotionEvent mHsvTouchEvent = null;

    /* Template */
    int mTemplateId;
    public Boolean mIsTemplate;
    private Button mBtnCloseEditBar;
    String IF_IS_GET_IMAGE_FROM_WEB = "http";

    private int mMaskId = -1;
    private String mMaskProductId = "";
    private float mMaskRotation = 0.0F;
    private static NewEditPhotoActivity mActivity;

    public boolean mIsShowPhotoDialogTemplate = false;

    private ArrayList<Bitmap> mBitmapDialog = new ArrayList<Bitmap>();

    boolean mIsActivityFinish = false;

    private boolean mFirstItemClick = true;

    private Button mBtnNewScreenOk;
    Intent dummydata;
    /**
     * This is reset to true in onCreate, so each new editor starts unchanged.
     */
    public static Boolean sIsNotSave = true;// No cause any changes
    public static Boolean sFromFacebook = false;
    public byte[] mPreviewByteSave;

    public Boolean isNewBackground = false;
    private AddTextDialogFragment mTextDialog;
    public static boolean sIsShowingTextDialog = false;

    public static boolean mIsTemplatePhotoPress = false;

    private LinearLayout mLlBarEdit;

    private HashMap<String, String> mCateData = new HashMap<String, String>();

    /**
     * -1 matches DOWNLOAD_ID_NONE, meaning no download is running.
     */
    private long mDownloadId = -1;
    private ProgressDialog mDialog;

    private Boolean TEST = false;

    public Boolean mDownloadOldStampDefault = false;

    private ArrayList<TableItem> itemListBackup = new ArrayList<TableItem>();
    private ArrayList<TablePhoto> photoListBackup = new ArrayList<TablePhoto>();
    private ArrayList<TableText> textListBackup = new ArrayList<TableText>();

    private TableFile mFileDraftBackup;
    private TableDraftFile mDraftNotChange;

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

    private boolean mIsShowAllBackground = false;

    private BroadcastReceiver mReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ContextManager.feedContext(getApplicationContext());

        ALog.e("NewEditPhotoActivity", "NewEditPhotoActivity onCreate");

        this.setContentView(R.layout.activity_new_photo_screen);

        mDialogUpdate = new ProgressDialog(NewEditPhotoActivity.this);
        // The database update task is started before the database handle is taken further below.
        new UpdateDatabase(NewEditPhotoActivity.this, true, mDialogUpdate).execute();

        // These statics are shared by all instances, so each new screen resets them here.
        sFromFacebook = false;
        PhotoView.sIsSelectObject = true;
        sIsNotSave = true;
        MemoryManager.sStartAvaiMemory = 0;

        /* *************************************** CHECK COUNTRY */
        String country;
        country = getResources().getConfiguration().locale.getCountry()
                + "_"
                + getResources().getConfiguration().locale.getDisplayCountry()
                + "_"
                + getResources().getConfiguration().locale.getISO3Country();

        ALog.d("Country", country);

        // Restore preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();

        // The edit-photo flag is one-shot: it is copied into SessionData and then cleared, so only
        // the launch right after it was set opens in edit mode.
        SessionData.IS_EDIT_PHOTO = settings.getBoolean(PREFERENCES_IS_EDIT_PHOTO, false);
        editor.putBoolean(PREFERENCES_IS_EDIT_PHOTO, false);
        editor.commit();

        mHasNotLoadedDraft = settings.getBoolean(HAS_NOT_LOADED_DRAFT, false);
        // onResume reads this flag to decide whether a pending draft may be loaded, and clears it
        // at the end of every onResume. Because onCreate sets it, that check can succeed on the
        // first resume after creation.
        settings.edit().putBoolean(PREFERENCES_IS_CAPTURE, true).commit();

        String model = android.os.Build.MODEL;

        ALog.e("", "Run oncreateeee - mPhotoDirPath: " + mPhotoDirPath + " - MODEL: " + model);

        initWidgets();

        // load Items, backgrounds and fonts
        new LoadItemCategory().execute();

        new LoadBackgroundCategory().execute();

        // Fonts already loaded by the home screen are reused; the font category is loaded only
        // when that list is null.
        mFonts = HomeScreenActivity.sFonts;
        if (mFonts == null) {
            // Load Font category
            loadFontCategory();
        }

        mListSelectPath.clear(); // clear random background

        mPicturePath = ""; // clear download background

        mIsTemplate = this.getIntent().getBooleanExtra("use_template", false);

        String type = this.getIntent().getType();

        if (type != null) {
            // A shared JPEG always opens as a new collage, even when the edit-photo flag was set.
            if (type.equals("image/jpeg")) {
                SessionData.IS_EDIT_PHOTO = false;
            }
        }

        db = SessionData.getWriteableDb();

        if (mIsTemplate) {

            // -100 is the value used when the intent gives no template id.
            mTemplateId = this.getIntent().getIntExtra("template_id", -100);

            Log.e("mIsTemplate", "mTemplateId: " + mTemplateId);

            checkTemplateHasDeletedItem();
        }
        else if (SessionData.IS_EDIT_PHOTO == false) {
            ALog.e("ONCREATE", "!IS_EDIT_PHOTO: " + SessionData.IS_EDIT_PHOTO);

            useDraft = this.getIntent().getBooleanExtra("use_draft", false);

            ALog.e("USE DRAFT", "" + useDraft);

            if (useDraft) {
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
                if (firstUsePref.getBoolean(FIRST_USE_KEY, true)) {
                    Intent intent = new Intent(this, FirstTutorialScreenActivity.class);
                    startActivityForResultWithoutAnimation(intent, FIRST_TUTORIAL_REQUEST_CODE);
                    // Mark the first tutorial is finished
                    firstUsePref.edit().putBoolean(FIRST_USE_KEY, false).commit();
                }
            }
        } else {

            // Edit mode takes the stored file id from the "id" extra. A missing key yields 0
            // rather than FILE_ID_NONE.
            int id = this.getIntent().getExtras().getInt("id");
            mCurrentFileId = id;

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

        // The null check keeps a single receiver per instance.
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

    @Override
    protected void onResume() {
        // SaveDraftToAlbum checks this flag before and after its delay, so it must be false again
        // once the screen is back in front.
        mIsActivityFinish = false;
        mFirstItemClick = true; // Reset key when get back from other activities.
        super.onResume();
        ContextManager.feedContext(getApplicationContext());

        ALog.i("onResume",
                "onResume MemoryManager: " + MemoryManager.getAvaiMemory(this) + " ---- getCpuUsage: "
                        + MemoryManager.getCpuUsage());

        SessionData.setmFlagScreen(Define.BACK_TO_NEW_EDIT_PHOTO);

        // Restore preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        Boolean isCapturePhoto = settings.getBoolean(NewEditPhotoActivity.PREFERENCES_IS_CAPTURE, false);

        // mHasNotLoadedDraft is cleared before the load starts, so later resumes do not load the
        // same draft again.
        if (mHasNotLoadedDraft == true && isCapturePhoto == true && mIsTemplate == false) {
            mHasNotLoadedDraft = false;

            // A negative draft id is loaded directly. For 0 (no draft used) or a positive id, the
            // current draft row from TableDraftFile.getDraftFile is loaded instead, and nothing
            // happens if there is none.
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

        mBtnNewScreenOk.setEnabled(true);

        // Resume the text dialog if it was showing.
        if (sIsShowingTextDialog == true) {
            ALog.e("onResume", "sIsShowingTextDialog: true");
            if (mTextDialog != null) {
                mTextDialog.onResumeFromActivity();
            }
        }

        //handle share image from other apps
        dummydata = this.getIntent();

        // A share with a MIME type carries its image in EXTRA_STREAM. It is moved into the intent
        // data so that the check below covers both share forms.
        if (dummydata.getType() != null) {

            Uri uri = dummydata.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                dummydata.setData(uri);
            }
        }

        if (dummydata.getData() != null) {
            // The delay gives the screen 1000 ms before the shared image is added.
            new Handler().postDelayed(receiveImg, 1000);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent in onResume return the new intent, so a second share to this
        // open screen is picked up.
        setIntent(intent);
    }

    private final Runnable receiveImg = new Runnable() {
        public void run() {
            // The shared image is passed through the same result path as an image picked from the
            // device gallery.
            onActivityResult(GET_IMAGE_GALLERY_DEVICE_REQUEST_CODE, Activity.RESULT_OK, dummydata);
            // The data is cleared after use so the next resume does not add the same image again.
            dummydata.setData(null);
        }
    };

    @Override
    protected void onPause() {
        ALog.e("onPause", "onPause");
        super.onPause();

        // close dialog text if it is showing
        if (mTextDialog != null) {
            mTextDialog.reloadPreviousHeight_mRlRoot();
            mTextDialog.onPauseFromActivity();
        }

        // The update dialog is only created in onCreate. Once it is dismissed and nulled here, it
        // does not reappear on later resumes.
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
     * This runs after onCreate and before onResume. The restored mHasNotLoadedDraft is therefore
     * the value onResume uses to decide whether to load a draft.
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

        // The pending-draft flag is one-shot in preferences: it is read here and then cleared.
        editor.putBoolean(HAS_NOT_LOADED_DRAFT, false);
        editor.commit();

        ALog.e("onRestoreInstanceState", "onRestoreInstanceState:" + mPhotoDirPath);
        super.onRestoreInstanceState(savedInstanceState);
    }

    private class SaveDraftToAlbum extends AsyncTask<TableAlbum, Void, Void> {
        @Override
        protected Void doInBackground(TableAlbum... albums) {
            try {
                // The save is dropped if the screen finished before the task started. It is also
                // dropped if the screen finished or the task was cancelled during the 2000 ms
                // wait.
                if (mIsActivityFinish) {
                    return null;
                }

                ALog.e("sleep save", "begin sleep");
                Thread.sleep(2000);

                if (mIsActivityFinish || isCancelled()) {
                    return null;
                }

                ALog.e("sleep save", "finish sleep:" + isCancelled());
                // At least one album must be passed to execute, because only albums[0] is saved.
                saveToAlbum(albums[0], null);
                ALog.i("AsyncTask", "not cancel");
            } catch (InterruptedException e) {
                ALog.e("sleep save", "exception sleep");
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }
            return null;
        }
    }

    private class LoadBackgroundCategory extends AsyncTask<Void, Void, Void> {
        /**
         * onPreExecute runs on the calling thread inside execute(). onCreate starts
         * LoadItemCategory first and LoadBackgroundCategory second, so PRODUCT_TYPE is
         * "background" once onCreate returns.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            SessionData.PRODUCT_TYPE = "background";
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The list is assigned on a background thread and stays null until the query has
            // finished.
            mBackgroundCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(
                    SessionData.getReadableDb(),
                    "background");

            return null;
        }
    }

    private class LoadItemCategory extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {
            super.onPreExecute();
            SessionData.PRODUCT_TYPE = "stamp";
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The list stays null until this query has run, so code reading mItemCategoryList must
            // allow for null.
            mItemCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(
                    SessionData.getReadableDb(),
                    "stamp");

            return null;
        }
    }

}
