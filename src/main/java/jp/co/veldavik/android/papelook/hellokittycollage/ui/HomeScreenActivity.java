/*
 * Runs the app's home screen and the work it starts in the background. onCreate launches
 * OnCreateTask, which reads device and preference data, starts GetMaxCategory and
 * CheckExpiredCategory, and registers a broadcast receiver. Each onResume runs ResumeTask, which
 * loads an ad page into a WebView and rebuilds the static font list through LoadFontCategory and
 * LoadFontProduct. Opening a draft is a chain of steps: checkExpireAndDeletedBackground, then
 * checkExpireAndDeletedItems, then RestoreProduct for categories that can be restored, then
 * GetCategoryTask, ProgressDownload and SaveDataToFile for each category queued in
 * mDeletedCategoryListToDownload. Public static fields such as instance, sFonts and the sNumber
 * and sIsNew values make these results readable from outside the activity.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.vending.billing.util.Inventory;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.veldavik.android.papelook.hellokittycollage.ConnectionDetector;
import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.WakeLocker;
import jp.co.veldavik.android.papelook.hellokittycollage.config.Define;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.CategoryFileObject;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.CheckDownloadedFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableDraftFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItem;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableText;
import jp.co.veldavik.android.papelook.hellokittycollage.http.HttpUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.sgtk.SGTKClient;
import jp.co.veldavik.android.papelook.hellokittycollage.smps.SMPSClient;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities.Category;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities.DownloadCategoryActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities.FeaturedActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities.InventoryInfo;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.web.WebStoreActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.AddTextDialogFragment.FontItem;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.AddTextDialogFragment.StyleItem;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.NewEditPhotoActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.TutorialScreenActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.AnalyticUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.ContextManager;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DialogUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DownloadUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.EncodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.NewXmlReader;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.ParcelableBundleArrayList;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home Screen Page
 */
public class HomeScreenActivity extends BaseActivity {

	/**
	 * Key in the default SharedPreferences that records whether push is on. OnCreateTask sets it
	 * to true on first install, and UpdateDeviceInfo turns it into PUSH_NOTI_ENABLE or
	 * PUSH_NOTI_DISABLE for the type query parameter.
	 */
	public static final String ENABLE_PUSHING_NOTIFICATION_KEY = "EnablePush";
	public static final String PUSH_NOTI_ENABLE = "register";
	public static final String PUSH_NOTI_DISABLE = "unregister";

	public static final String FIRST_USE_KEY = "firstUse";
	/**
	 * Boolean extra set on the NewEditPhotoActivity intent when a draft is opened.
	 * downloadProducts writes the same value as the literal "use_draft".
	 */
	public static final String USE_DRAFT_KEY = "use_draft";

	public static final String PREFS_NAME = "HomeScreenActivity";
	public static final String PREFS_STORE_ID = "pape_store_id";
	public static final String PREFS_STORE_TOKEN = "pape_store_token";

	/**
	 * Keys under which mPrefs holds the last known maximum category ids. GetMaxCategory only reads
	 * them, with 0 as the default.
	 */
	public static final String NUMBER_BACKGROUND = "number_background";
	public static final String NUMBER_FONT = "number_font";
	public static final String NUMBER_STAMP = "number_stamp";
	public static final String NUMBER_MASK = "number_mask";

	/**
	 * Set to true by GetMaxCategory when the server's maximum id for a type differs from the saved
	 * one. Nothing in this class resets them to false.
	 */
	public static Boolean sIsNewStamp = false;
	public static Boolean sIsNewBackground = false;
	public static Boolean sIsNewFont = false;
	public static Boolean sIsNewMask = false;

	/**
	 * Maximum category ids parsed from the get_max_category_id response. They stay 0 until a
	 * response has been parsed.
	 */
	public static int sNumberBackground, sNumberFont, sNumberStamp, sNumberMask;
	
	/**
	 * Ad links that start with this prefix are handled inside the app and never loaded in the ad
	 * WebView.
	 */
	public static final String KITTY_SCHEME = "hellokittycollage://";
	
	public static final String MAIN_CATEGORY_INVENTORY_NAME = "main_category_inventory";
	public static final String PREFERENCES_LAST_SHOWED_DATE_HOMESCREENACTIVITY = "last_showed_date_homescreenactivity";
	public static final int PREFERENCES_LAST_SHOWED_DATE_HOMESCREENACTIVITY_THRESH = 30;
	public static final String PREFERENCES_IS_SMPSUSER = "is_smpsuser";
	public static final String PREFERENCES_SMPSUSER_LAST_GET_DATE_ALML_NEED_VERSION_UP = "smpsuser_last_get_date_alml_need_version_up";
	public static final int PREFERENCES_SMPSUSER_LAST_GET_DATE_ALML_NEED_VERSION_UP_THRESH = 1;
	public static final String PREFERENCES_IS_SGTKUSER = "is_sgtkuser";

	/**
	 * Preferences from SessionData. OnCreateTask assigns this, and GetMaxCategory reads the saved
	 * NUMBER_* counts from it after its HTTP request returns.
	 */
	SharedPreferences mPrefs;

	/**
	 * Sentinel for mDownloadId meaning no DownloadManager request exists. The cancel listener
	 * calls remove() only when the id differs from it.
	 */
	public static final long DOWNLOAD_ID_NONE = -1;

	/**
	 * Filled from PackageInfo.versionCode in OnCreateTask. It stays 0 if the lookup throws.
	 */
	public static int sVersionCode;

	/**
	 * Font list built by LoadFontProduct: downloaded fonts first, then the asset fonts from
	 * fonts.xml. addFontToList appends restored fonts on the UI thread, but only when the list is
	 * non-null.
	 */
	public static ArrayList<FontItem> sFonts;

	private AdView mAdView;
	/**
	 * The network operator string from TelephonyManager, sent as the carrier parameter of the ad
	 * URL. It stays null when the operator is empty.
	 */
	private String mMobileCountryCode;
	/**
	 * True from onResume until onPause. The ad WebViewClient callbacks return early while it is
	 * false, so a paused screen ignores ad page events.
	 */
	private boolean mActivityRunning;

	/**
	 * Set by ResumeTask's background step and cleared in onPause, so getInstance returns null
	 * while paused or before that task has run.
	 */
	public static HomeScreenActivity instance;

	/**
	 * Package id placed in the store links that onBtnPageClick opens.
	 */
	private final String APP_NAME = "com.zeptolab.ctr.ads";
	private final String PAPE_WEB_PAGE = "http://www.collage-maker.example/tunpler";
	public WebView mWvAdv;
	/**
	 * Set on ACTION_DOWN over the ad view and reset before each ad load. shouldOverrideUrlLoading
	 * blocks every navigation while it is false, so only pages reached after a touch can leave the
	 * ad.
	 */
	private boolean mWvAdvClicked = false;
	/**
	 * The ad URL last loaded. A navigation to exactly this URL may load inside the WebView.
	 */
	private String mUrlAdv;
	
	public static HomeScreenActivity getInstance() {
		return instance;
	}

	/**
	 * Categories loaded by LoadFontCategory after SessionData.PRODUCT_TYPE is set to "font".
	 * LoadFontProduct and readFontFromSdcard do nothing when it is null or empty.
	 */
	private ArrayList<TableItemCategory> mFontCategoryList = null;

	private HashMap<String, String> mCategoryMapAdv = new HashMap<String, String>();
	private Category mCategoryAdv;
	/**
	 * Inventory returned for paid ad items through mSetFeatureDataCallBackAdv. It is left
	 * unchanged for items that are not sold.
	 */
	private Inventory mInventoryAdv;
	/**
	 * Product type chosen by an ad link or the store button. goToTopStore copies it into
	 * SessionData.PRODUCT_TYPE when it is non-null.
	 */
	private String mAdvProductType;

	private SGTKClient mCheckSgtkUser = null;
	private boolean sgtkIsHappenFailedToCheck = false;

	/**
	 * These three tasks are kept in fields so that the download dialog's cancel listener can
	 * cancel whichever of them is running.
	 */
	private ProgressDownload mProgressDownload;
	private SaveDataToFile mSaveDataToFile;
	private AsyncTask<Void, Void, Void> mSubAsync;

	/**
	 * Logs AdMob lifecycle events. onAdFailedToLoad maps the four known AdRequest error codes to
	 * text and logs an empty message for any other code.
	 */
	private AdListener mAdmobListener = new AdListener() {
		@Override
		public void onAdLoaded() {
			ALog.i("mAdListener", "onAdLoaded");
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			String errorMessage = "";
			switch (errorCode) {
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				errorMessage = "Internal error";
				break;
			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				errorMessage = "Invalid request";
				break;
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				errorMessage = "Network Error";
				break;
			case AdRequest.ERROR_CODE_NO_FILL:
				errorMessage = "No fill";
				break;
			default:
				break;
			}
			ALog.i("mAdListener", "onAdFailedToLoad: error:" + errorMessage);
		}

		@Override
		public void onAdOpened() {
			ALog.i("mAdListener", "onAdOpened");
		}

		@Override
		public void onAdClosed() {
			ALog.i("mAdListener", "onAdClosed");
		}

		@Override
		public void onAdLeftApplication() {
			ALog.i("mAdListener", "onAdLeftApplication");
		}
	};

	/**
	 * ******************************************************************
	 * [METHODS OVERRIDE]
	 * ******************************************************************
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before OnCreateTask starts, so the views exist for later lookups. The
		// ad banner is loaded only when the locale is not Locale.TAIWAN. In that case mAdView
		// stays null, which the null checks in onResume, onPause and onDestroy allow for.
		super.onCreate(savedInstanceState);
		ALog.i("HomeScreen", "onCreate");
		setContentView(R.layout.activity_home_screen_new);

		new OnCreateTask().execute();

		// Google AdMob - start
		if (!getResources().getConfiguration().locale.equals(Locale.TAIWAN)) {
			mAdView = (AdView) findViewById(R.id.adMobView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}
		// Google AdMob - end

	}

	/**
	 * Removes only the first matching form of target=_browser, tried in this order; replace then
	 * drops every occurrence of that form. For example, "p?target=_browser&a=1" becomes "p?a=1",
	 * "p?a=1&target=_browser" becomes "p?a=1", and "site/?target=_browser" becomes "site" because
	 * the slash is removed with it. The "&"-suffixed form is tried first so that the "?" before it
	 * survives.
	 */
	public String getUrlWithOutBrowserParam(String url){
		if(url.contains("target=_browser&")){
			url = url.replace("target=_browser&", "");
		}else if(url.contains("&target=_browser")){
			url = url.replace("&target=_browser", "");
		}else if(url.contains("/?target=_browser")){
			url = url.replace("/?target=_browser", "");
		}else if(url.contains("?target=_browser")){
			url = url.replace("?target=_browser", "");
		}
		return url;
	}
	/**
	 * ******************************************************************
	 * [LIFE CYCLE FUNCTION]
	 * ******************************************************************
	 */

	@Override
	protected void onStart() {
		super.onStart();
		// Reports a view of this screen to analytics each time it becomes visible.
		AnalyticUtils.sendView("/HomeScreenActivity");
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onResume() {
		super.onResume();
		if (mAdView != null) {
			mAdView.resume();
		}
		mActivityRunning = true;

		// Adv - start
		if (mWvAdv != null) {
			// Stops any ad load still in progress before ResumeTask loads the ad again.
			mWvAdv.stopLoading();
		}
		// mActivityRunning is already true at this point, so callbacks from the new load are
		// handled.
		new ResumeTask().execute();
		// Adv - end
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent, so later getIntent calls return the newest one rather than
		// the launch intent.
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}
		// Cleared here so getInstance stops handing out a paused activity. ResumeTask sets it
		// again.
		instance = null;

		// Adv - start
		if (mWvAdv != null) {
			mWvAdv.stopLoading();
		}
		mActivityRunning = false;
		// Adv - end
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is registered in initGCM. If that call failed inside OnCreateTask,
		// unregisterReceiver throws IllegalArgumentException, which is caught and logged here.
		try {
			unregisterReceiver(mHandleMessageReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		if (mAdView != null) {
			mAdView.destroy();
		}
	}

	/**
	 * ******************************************************************
	 * [PRIVATE METHODS]
	 * ******************************************************************
	 */

	// Dialog yes/ no - start
	private AlertDialog createNewDialog(Context context) {
		// Builds the choice dialog. The positive button starts a new collage on
		// TemplateScreenActivity. The negative button loads the saved draft and starts the expiry
		// and deletion checks before the editor opens.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.tvStr_HomeNew_Message);
		builder.setPositiveButton(R.string.tvStr_HomeNew_New, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent newIntent = new Intent(HomeScreenActivity.this, TemplateScreenActivity.class);
				startActivity(newIntent);
			}
		});

		builder.setNegativeButton(R.string.tvStr_HomeNew_UseDraft, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				TableDraftFile draft = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
				checkExpireAndDeletedBackground(draft);
			}
		});
		builder.setCancelable(true);

		return builder.create();
	}

	// Dialog yes/ no - end

	/**
	 * Check whether the background of the draft has expired or has been deleted
	 * 
	 * @param currentDraft
	 *            : draft to be opened
	 */
	private void checkExpireAndDeletedBackground(final TableDraftFile currentDraft) {
		// A background category id of -1 or less means the draft has no downloaded background, so
		// the checks go straight to the items. Otherwise the state is found in priority order:
		// expired first, then deleted with a preview kept, then deleted without one. A category
		// missing from the database counts as usable.
		int backgroundCategoryId = currentDraft.getBackgroundCategoryId();
		if (backgroundCategoryId > -1) {
			final TableItemCategory cate = TableItemCategory.getCategoryeById(SessionData.getWriteableDb(),
					backgroundCategoryId);
			// 0: usable, 1: expired, 2: deleted but restorable, 3: deleted and has to be downloaded again
			int backgroundState;
			if (cate != null) {
				int duration = cate.getDuration();
				// days since download (8.64E07 ms per day)
				int days = (int) ((System.currentTimeMillis() - cate.getDownloadedTime()) / 8.64E07);
				// A duration of 0 or less means the category never expires. For example, with
				// duration 30 and 31 days since download, the background is expired.
				if (duration > 0 && duration < days) {
					// When the category is expired but not yet flagged deleted, the draft's
					// background is cleared and the draft is flagged, so the editor does not load
					// it.
					if (cate.getIsDeleted() <= 0) {
						TableDraftFile.updateBackground(SessionData.getWriteableDb(), currentDraft.getId(), null);
						TableDraftFile.updateIsDeletedColumn(SessionData.getWriteableDb(), currentDraft.getId(), 1);
					}
					backgroundState = 1;
				} else if (cate.getIsDeleted() > 0) {
					// A category with a stored preview can be restored by clearing its deleted
					// flags (state 2). Without a preview it has to be downloaded again (state 3).
					// In both cases the draft's background reference is cleared.
					backgroundState = cate.getPreview() != null ? 2 : 3;
					TableDraftFile.updateBackground(SessionData.getWriteableDb(), currentDraft.getId(), null);
					TableDraftFile.updateIsDeletedColumn(SessionData.getWriteableDb(), currentDraft.getId(), 1);
				} else {
					backgroundState = 0;
				}
			} else {
				backgroundState = 0;
			}

			String title = getString(R.string.message);
			final SQLiteDatabase db = SessionData.getWriteableDb();
			switch (backgroundState) {
			case 1:
				// OK continues with the item and font checks. Cancel leaves the draft unopened.
				DialogUtil.showConfirmDialog(this, title,
						getString(R.string.background_is_expired, currentDraft.getBackgroundFileName(), cate.getName())
								.concat(".\n").concat(getString(R.string.are_you_want_to_delete)),
						new DialogUtil.ConfirmDialogOnClickListener() {
							@Override
							public void onOKButtonOnClick() {
								checkExpireAndDeletedItems(TableItem.getAllItemsOfFile(db, currentDraft.getId()),
										TableText.getAllTextOfFile(db, currentDraft.getId()));
							}

							@Override
							public void onCancelButtonOnClick() {
							}
						}).show();
				break;
			case 2:
				// Clears the deleted flags of the category and all of its products off the UI
				// thread, then goes on to the item checks from onPostExecute on the UI thread.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// Restore background category
						TableItemCategory.updateIsDeleted(db, cate.getId(), 0);
						TableItemProduct.updateIsDeletedColumnForAllRows(db, cate.getId(), 0);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						checkExpireAndDeletedItems(TableItem.getAllItemsOfFile(db, currentDraft.getId()),
								TableText.getAllTextOfFile(db, currentDraft.getId()));
					}
				}.execute();
				break;
			case 3:
				// Queues the category here; the item checks run next, and later
				// checkDeletedItemToDownload takes it from the front of the queue.
				mDeletedCategoryListToDownload.add(cate);
				checkExpireAndDeletedItems(TableItem.getAllItemsOfFile(db, currentDraft.getId()),
						TableText.getAllTextOfFile(db, currentDraft.getId()));
				break;
			default:
				checkExpireAndDeletedItems(TableItem.getAllItemsOfFile(db, currentDraft.getId()),
						TableText.getAllTextOfFile(db, currentDraft.getId()));
				break;
			}
		} else {
			checkExpireAndDeletedItems(TableItem.getAllItemsOfFile(SessionData.getWriteableDb(), currentDraft.getId()),
					TableText.getAllTextOfFile(SessionData.getWriteableDb(), currentDraft.getId()));
		}
	}

	/**
	 * Check whether items and fonts used in the draft have expired or have been deleted
	 * 
	 * @param items
	 *            : items of the draft
	 * @param texts
	 *            : texts of the draft
	 */
	private void checkExpireAndDeletedItems(ArrayList<TableItem> items, ArrayList<TableText> texts) {
		// Collects every product used by the draft's items and text fonts that is flagged deleted.
		// The categories of those products then decide whether to warn, restore or download again.
		ArrayList<TableItemProduct> deletedProducts = new ArrayList<TableItemProduct>();
		for (TableItem item : items) {
			String itemFilename = item.getItemFilename();
			if (itemFilename.contains("__ITEMDOWNLOADEDPREFIX")) {
				// The part of the file name left after the marker is the product id. For example,
				// "__ITEMDOWNLOADEDPREFIX42" gives 42. Any other leftover text makes parseInt
				// throw NumberFormatException.
				int productId = Integer.parseInt(itemFilename.replace("__ITEMDOWNLOADEDPREFIX", ""));
				TableItemProduct product = TableItemProduct.getItemById(SessionData.getReadableDb(), productId);
				if (product != null && product.getIsDeleted() > 0) {
					deletedProducts.add(product);
				}
			}
		}

		// Downloaded font products are stored under their full file path in this folder, so the
		// text's font name is turned into such a path to look the product up.
		String fontFolder = Environment.getExternalStorageDirectory().toString() + "/Hello Kitty Collage/hellokittyfont/";
		for (TableText text : texts) {
			String fontPath = fontFolder + text.getFont();
			TableItemProduct product = null;
			ALog.i("tExt font", fontPath);
			String[] extensions = { ".ttf", ".TTF", ".otf", ".OTF" };
			// Try each font file extension
			for (int i = 0; i < extensions.length && product == null; i++) {
				product = TableItemProduct.getItemByName(SessionData.getReadableDb(), fontPath + extensions[i]);
			}
			if (product == null) {
				// Font files with a style are named <font>_<style>.<ext>
				if (!text.getStyle().equals("")) {
					fontPath = fontPath + "_" + text.getStyle();
				}
				// Second round with the style appended. For font "Pop" with style "Bold", it tries
				// Pop_Bold.ttf and so on. With an empty style, it repeats the first round's paths.
				for (int i = 0; i < extensions.length && product == null; i++) {
					product = TableItemProduct.getItemByName(SessionData.getReadableDb(), fontPath + extensions[i]);
				}
			}
			if (product != null && product.getIsDeleted() > 0) {
				deletedProducts.add(product);
			}
		}

		ArrayList<TableItemCategory> expiredCategoryList = new ArrayList<TableItemCategory>();
		final ArrayList<TableItemCategory> deletedCategoryListRestorable = new ArrayList<TableItemCategory>();
		if (!deletedProducts.isEmpty()) {
			// Each category id is examined only once, however many of its products were deleted.
			// Within a category, expiry takes precedence over restoring, and restoring takes
			// precedence over downloading again.
			HashMap<Integer, Boolean> checkedCategories = new HashMap<Integer, Boolean>();
			for (int i = 0; i < deletedProducts.size(); i++) {
				int categoryId = deletedProducts.get(i).getCategoryId();
				Boolean checked = checkedCategories.get(categoryId);
				if (checked == null || !checked) {
					TableItemCategory category = TableItemCategory.getCategoryeById(SessionData.getWriteableDb(),
							categoryId);
					int duration = category.getDuration();
					int days = (int) ((System.currentTimeMillis() - category.getDownloadedTime()) / 8.64E07);
					if (duration > 0 && duration < days && !expiredCategoryList.contains(category)) {
						expiredCategoryList.add(category);
					} else if (category.getPreview() != null && !deletedCategoryListRestorable.contains(category)) {
						deletedCategoryListRestorable.add(category);
					} else if (!mDeletedCategoryListToDownload.contains(category)) {
						mDeletedCategoryListToDownload.add(category);
					}
					checkedCategories.put(categoryId, true);
				}
			}
			ALog.i("Has deleted item", expiredCategoryList.size() + ":" + deletedCategoryListRestorable.size() + ":"
					+ mDeletedCategoryListToDownload.size());

			// Lists the expired names joined by ", " and ends with the last name and a period. For
			// example, A, B and C give "…: A, B, C." followed by the delete question. OK goes on
			// to restore first if anything can be restored, and to download otherwise. Cancel
			// stops and does not open the draft.
			if (!expiredCategoryList.isEmpty()) {
				String title = getString(R.string.message);
				String message = getString(R.string.there_are_has_been_expired, expiredCategoryList.size()) + ": ";
				for (int i = 0; i < expiredCategoryList.size() - 1; i++) {
					message = message.concat(expiredCategoryList.get(i).getName()).concat(", ");
				}
				message = message.concat(expiredCategoryList.get(expiredCategoryList.size() - 1).getName())
						.concat(".\n").concat(getString(R.string.are_you_want_to_delete));
				DialogUtil.showConfirmDialog(this, title, message, new DialogUtil.ConfirmDialogOnClickListener() {
					@Override
					public void onOKButtonOnClick() {
						if (!deletedCategoryListRestorable.isEmpty()) {
							checkDeletedItemToRestore(deletedCategoryListRestorable);
						} else {
							checkDeletedItemToDownload();
						}
					}

					@Override
					public void onCancelButtonOnClick() {
					}
				}).show();
			} else if (!deletedCategoryListRestorable.isEmpty()) {
				checkDeletedItemToRestore(deletedCategoryListRestorable);
			} else {
				checkDeletedItemToDownload();
			}
		} else {
			// Nothing used by the draft is deleted, so the editor opens the draft at once.
			ALog.i("k co deleted item", "");
			Intent intent = new Intent(this, NewEditPhotoActivity.class);
			intent.putExtra(USE_DRAFT_KEY, true);
			startActivity(intent);
		}
	}

	private void checkDeletedItemToRestore(ArrayList<TableItemCategory> categories) {
		// RestoreProduct calls checkDeletedItemToDownload once it finishes, so any queued
		// downloads follow the restore.
		new RestoreProduct().execute(categories);
	}

	/**
	 * Takes only the first queued category here. downloadProducts works through the rest of the
	 * queue. When the queue is empty, the draft opens in the editor right away.
	 */
	private void checkDeletedItemToDownload() {
		if (!mDeletedCategoryListToDownload.isEmpty()) {
			mDialog = new ProgressDialog(this);
			mDialog.setMessage(getResources().getString(R.string.msg_download_again));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			// The Cancel button calls dialog.cancel(), which runs the OnCancelListener below. So
			// the button and the back key go through the same cleanup path.
			mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			// Cancels whichever of the detail, buy, save and polling tasks exist, and removes the
			// DownloadManager request if one was made. Without this, a cancelled download would
			// keep running in the system download service.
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
						DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
						mgr.remove(mDownloadId);
					}
					Log.e("ProgressDownload", "canceled click");
				}
			});
			mDialog.show();

			// Removed before the request starts, so a later downloadProducts call moves on to the
			// next category.
			TableItemCategory cate = mDeletedCategoryListToDownload.get(0);
			mDeletedCategoryListToDownload.remove(0);
			String productIdentifier = cate.getProductIdentifier();
			GetCategoryTask getData = new GetCategoryTask();
			getData.execute(productIdentifier);
		} else {
			Intent intent = new Intent(this, NewEditPhotoActivity.class);
			intent.putExtra(USE_DRAFT_KEY, true);
			startActivity(intent);
		}
	}

	/**
	 * ******************************************************************
	 * [PUBLIC METHODS SUPPORT]
	 * ******************************************************************
	 */
	public void onBtnNewClick(View v) {
		// Resets the edit flag both in SessionData and in NewEditPhotoActivity's preferences
		// before the template screen opens, so the editor starts a new collage instead of editing
		// a photo.
		SessionData.IS_EDIT_PHOTO = false;
		SharedPreferences.Editor editor = getSharedPreferences("NewEditPhotoActivity", 0).edit();
		editor.putBoolean("is_edit_photo", false);
		editor.commit();

		Intent mIntent = new Intent(this, TemplateScreenActivity.class);
		startActivity(mIntent);

	}

	public void onBtnAlbumClick(View v) {
		startActivity(new Intent(this, AlbumActivity.class));
	}

	public void onBtnPageClick(View v) {
		// Tries the store app through the market: scheme first. When no activity handles that
		// scheme, it falls back to the store web page in a browser.
		try {
			// Open URL on the Google Play app
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_NAME));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Open URL in a browser
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
					+ APP_NAME));
			startActivity(intent);
		}
	}

	public void onBtnPapeLookClick(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(PAPE_WEB_PAGE));
		startActivity(intent);
	}

	public void onBtnContactClick(View v) {
		Intent mIntent = new Intent(this, ContactUsActivity.class);
		startActivity(mIntent);
	}

	public void onBtnStoreClick(View v) {
		// The store button always opens the store on the stamp type.
		mAdvProductType = "stamp";
		goToTopStore();
	}

	public void onClickMenuHome(View v) {
		startActivity(new Intent(this, HomeMenuActivity.class));
	}

	public void onClickHomeTutorial(View v) {
		Intent intent = new Intent(this, TutorialScreenActivity.class);
		// The from_home extra is read by TutorialScreenActivity.
		intent.putExtra("from_home", true);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
	}

	public void readFontFromSdcard() {
		ALog.e("readFontFromSdcard", "readFontFromSdcard readFontFromSdcard");
		// Rebuilds sFonts from the categories loaded earlier. It does nothing until
		// LoadFontCategory has filled mFontCategoryList.
		if (mFontCategoryList != null && mFontCategoryList.size() > 0)
			new LoadFontProduct().execute();
	}

	private FontItem getFontFromSdcard(String name, String style, String pathFont) {
		// Creates a FontItem that holds the single style read from the given file path.
		FontItem font = new FontItem(name);
		font.addStyle(getStyleFromSdcard(style, pathFont));
		return font;
	}

	private StyleItem getStyleFromSdcard(String name, String res) {
		return new StyleItem(this, name, res);
	}

	public void dismissDownloadingDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	/**
	 * Takes the next queued category. Categories that are already downloaded are skipped by
	 * calling this method again, so the recursion goes as deep as the run of skipped categories.
	 * When the queue is empty, the dialog closes and the editor opens the draft.
	 */
	public void downloadProducts() {
		if (!mDeletedCategoryListToDownload.isEmpty()) {
			TableItemCategory cate = mDeletedCategoryListToDownload.get(0);
			mDeletedCategoryListToDownload.remove(0);
			String productIdentifier = cate.getProductIdentifier();
			ALog.i("firstProIden", productIdentifier);
			if (!TableItemCategory.isDownloaded(SessionData.getReadableDb(), productIdentifier)) {
				GetCategoryTask getData = new GetCategoryTask();
				getData.execute(productIdentifier);
			} else {
				downloadProducts();
			}
		} else {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			Intent intent = new Intent(HomeScreenActivity.this, NewEditPhotoActivity.class);
			intent.putExtra("use_draft", true);
			startActivity(intent);
		}
	}

	/**
	 * Runs on OnCreateTask's background thread. The connectivity result is not used. The receiver
	 * registered here is the one onDestroy unregisters.
	 */
	private void initGCM() {

		cd = new ConnectionDetector(getApplicationContext());
		cd.isConnectingToInternet();

		// Register Broadcast Receiver
		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.androidhive.pushnotifications.DISPLAY_MESSAGE"));
	}

	/**
	 * Get metadata from application manifest
	 * 
	 * @param context
	 *            : Application Context
	 * @param key
	 */
	public static String getMetadata(Context context, String key) {

		// Returns null when the package lookup fails or the manifest has no meta-data block.
		// Otherwise it returns the string for the key, which may itself be null.
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				return ai.metaData.getString(key);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return null;
	}

	ConnectionDetector cd;
	AsyncTask<Void, Void, Void> mRegisterTask;
	private ProgressDialog mDialog;
	private ArrayList<TableItemCategory> mDeletedCategoryListToDownload = new ArrayList<TableItemCategory>();

	/**
	 * Reads the message extra, then acquires the wake lock through WakeLocker and releases it
	 * right away, so the lock is held only briefly.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString("message");
			// Waking up mobile if it is sleeping
			WakeLocker.acquire(getApplicationContext());

			// Releasing wake lock
			WakeLocker.release();
		}
	};
	// Unique id of download
	private long mDownloadId = DOWNLOAD_ID_NONE;
	/**
	 * Details of the category currently being downloaded again. GetCategoryTask clears and fills
	 * it, and SaveDataToFile adds fileName and passes the whole map to HttpUtils.downloadFile.
	 */
	private HashMap<String, String> mCateData = new HashMap<String, String>();

	/**
	 * Opens the store only when the network is available and the device has an account of type
	 * com.google. Without such an account, a dialog offers the store details page through the
	 * market: scheme, with a browser fallback. On API 14 and above the web store opens; below
	 * that, FeaturedActivity opens.
	 */
	public void goToTopStore() {

		if (HttpUtils.internetAvailable(this)) {
			Account[] accounts = AccountManager.get(this).getAccounts();
			Boolean getAcount = false;
			for (Account account : accounts) {
				if (account.type.equals("com.google")) {
					getAcount = true;
				}
			}

			if (!getAcount) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.error));
				builder.setMessage(getString(R.string.setup_ggPlay));

				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="));
							startActivity(i);
						} catch (android.content.ActivityNotFoundException anfe) {
							Intent i = new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id="));
							startActivity(i);
						}
					}
				});

				builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
				builder.create().show();
			} else {

				if (mAdvProductType != null) {
					SessionData.PRODUCT_TYPE = mAdvProductType;
				}

				if (Build.VERSION.SDK_INT >= 14) {
					Intent webIntent = new Intent(this, WebStoreActivity.class);
					startActivity(webIntent);
				} else {
					Intent mIntent = new Intent(this, FeaturedActivity.class);
					startActivity(mIntent);
				}

			}
		} else {
			DialogUtil.showDialog(this, R.string.error, R.string.internet_error_message).show();
		}
	}

	/**
	 * The switch value is the constant 2, so this returns "GooglePlay". ResumeTask puts the result
	 * in the store parameter of the ad URL.
	 */
	private final String getStoreName() {
		String storeName;
		switch (2) {
		case 2:
			storeName = "GooglePlay";
			break;
		case 3:
			storeName = "auMarket";
			break;
		case 4:
			storeName = "Kii";
			break;
		default:
			storeName = "Others";
			break;
		}

		return storeName;
	}

	/**
	 * Download item from category
	 */
	private void toDownloadItem() {
		// Sets static state on DownloadCategoryActivity before starting it: the ad item as a
		// one-element list at index 0, the inventory, Category's IabHelper and source code -2. It
		// needs mCategoryAdv, which GetCategoryTaskAdv creates.
		ArrayList<HashMap<String, String>> mItemList = new ArrayList<HashMap<String, String>>();
		mItemList.add(mCategoryMapAdv);
		DownloadCategoryActivity.setInventoryInfo(new InventoryInfo(MAIN_CATEGORY_INVENTORY_NAME, mItemList, mInventoryAdv,
				mCategoryAdv.getIabHelper()));
		DownloadCategoryActivity.setCurrentCategoryIndex(0);
		DownloadCategoryActivity.setSourceActivity(-2);
		SessionData.PRODUCT_TYPE = mCategoryMapAdv.get("product_type");

		Intent intent = new Intent(this, DownloadCategoryActivity.class);
		startActivity(intent);
	}

	/**
	 * Task to get category
	 * 
	 */
	private class GetCategoryTaskAdv extends AsyncTask<String, Void, Void> {
		/**
		 * A modal progress dialog blocks the screen from onPreExecute until onPostExecute.
		 */
		private ProgressDialog mProgressDialog;
		JSONObject obj;

		@Override
		protected void onPreExecute() {
			mCategoryAdv = new Category(HomeScreenActivity.this);
			mProgressDialog = new ProgressDialog(HomeScreenActivity.this);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			// The same product detail request that GetCategoryTask makes. Its result goes into
			// mCategoryMapAdv, and the SMPS and SGTK user parameters are appended.
			String url = "http://stamp.collage-maker.example/hellokitty/api/get_product_detail_v2?client_type=2&with_bg_color=1&product_identifier="
					+ params[0] + SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();

			ALog.e("Url", "" + url);
			obj = HttpUtils.getJSONFromUrl(url);
			ALog.e("JSON", "" + obj);

			if (obj != null) {
				try {
					// getString throws when a key is missing. The catch then sets obj to null, and
					// onPostExecute only closes the dialog.
					mCategoryMapAdv.put("categoryId", obj.getString("categoryId"));
					mCategoryMapAdv.put("product_name", obj.getString("product_name"));
					mCategoryMapAdv.put("owner", obj.getString("owner"));
					mCategoryMapAdv.put("image", obj.getString("image").replace("\\", ""));
					mCategoryMapAdv.put("sell_type", obj.getString("sell_type"));
					mCategoryMapAdv.put("sell_from", obj.getString("sell_from"));
					mCategoryMapAdv.put("sell_to", obj.getString("sell_to"));
					mCategoryMapAdv.put("duration", obj.getString("duration"));

					String proId = obj.getString("product_identifier");

					try {
						// The identifier is URL-encoded before it is stored, so it can be added
						// directly to later request URLs.
						proId = URLEncoder.encode(proId, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
					mCategoryMapAdv.put("product_identifier", proId);
					mCategoryMapAdv.put("product_type", obj.getString("product_type"));
					mCategoryMapAdv.put("intro_imagr1_url", obj.getString("intro_imagr1_url"));
					mCategoryMapAdv.put("intro_imagr2_url", obj.getString("intro_imagr2_url"));
					mCategoryMapAdv.put("description_html", obj.getString("description_html"));
				} catch (Exception e) {
					e.printStackTrace();
					obj = null;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mProgressDialog.dismiss();

			if (obj == null) {
				return;
			}

			String sellType = mCategoryMapAdv.get("sell_type");
			// The sell types "sell" and "sell_forever" need a billing inventory query before the
			// download screen opens. Any other sell type opens the download screen straight away.
			if (sellType != null && (sellType.equals("sell") || sellType.equals("sell_forever"))) {
				try {
					ArrayList<String> productIdentifierList = new ArrayList<String>();
					productIdentifierList
							.add(mCategoryMapAdv.get("product_identifier"));
					// Pauses the UI thread for 500 ms before the inventory query starts.
					Thread.sleep(500);
					mCategoryAdv.queryInventory(productIdentifierList, mSetFeatureDataCallBackAdv, null);
				} catch (InterruptedException e) {
					e.printStackTrace();
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			} else {
				toDownloadItem();
			}
		}
	}

	/**
	 * Set data for list
	 * 
	 */
	private Category.SetDataCallBack mSetFeatureDataCallBackAdv = new Category.SetDataCallBack() {
		// Stores the queried inventory, then opens the download screen.
		@Override
		public void setDataToList(Inventory inv, Dialog downloadDialog) {
			try {
				mInventoryAdv = inv;
				toDownloadItem();
			} catch (Exception e) {
				e.printStackTrace();
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
		}
	};

	/**
	 * Task to register the device at the server
	 * 
	 */
	private class UpdateDeviceInfo extends AsyncTask<Void, Void, Void> {
		/**
		 * Reports the device to the server. The type parameter is register when push is enabled in
		 * preferences and unregister otherwise. The other parameters are ANDROID_ID, client type
		 * 2, the language, the version name and the given token.
		 */
		private JSONObject jsObj;
		String regId;

		UpdateDeviceInfo(String regId) {
			this.regId = regId;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

				String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				String language = Locale.getDefault().getLanguage();

				String type = PreferenceManager.getDefaultSharedPreferences(HomeScreenActivity.this).getBoolean(
						ENABLE_PUSHING_NOTIFICATION_KEY, false) ? PUSH_NOTI_ENABLE : PUSH_NOTI_DISABLE;
				String url = String
						.format("http://stamp.collage-maker.example/hellokitty/api/update_device_info?type=%s&device_id=%s&client_type=%s&language=%s&version=%s&token=%s",
								type, deviceId, 2, language, versionName, regId);
				ALog.e("postUpdateDevice", "postUpdateDevice url: " + url);

				jsObj = HttpUtils.getJSONFromUrl(url);
				ALog.e("postUpdateDevice", "postUpdateDevice jsObj: " + jsObj);

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			return null;
		}
	}

	/**
	 * Task resume
	 * 
	 */
	class ResumeTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

			// Runs on the UI thread before the background step, so the WebView is found and set up
			// before any load starts.
			mWvAdv = (WebView) findViewById(R.id.wvAdv);
			mWvAdv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Records only ACTION_DOWN. Returning false lets the WebView still handle the
					// touch itself.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mWvAdvClicked = true;
					}
					return false;
				}
			});

			ALog.i("mWvAdv", "mWvAdv:" + mWvAdv);
			mWvAdv.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			mWvAdv.getSettings().setJavaScriptEnabled(true);
			super.onPreExecute();
		}

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... arg0) {

			// A WebViewClient must be set on the UI thread, so the background step posts it there.
			runOnUiThread(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					mWvAdv.setWebViewClient(new WebViewClient() {

						@Override
						public void onLoadResource(WebView view, String url) {
							if (!mActivityRunning) {
								return;
							}
							super.onLoadResource(view, url);
						}

						@Override
						public void onPageStarted(WebView view, String url, Bitmap favicon) {
							if (!mActivityRunning) {
								return;
							}
							ALog.e("homeadv", "onPageStarted");
							super.onPageStarted(view, url, favicon);
						}

						@Override
						public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
							ALog.e("homeadv", "onReceivedError");
							super.onReceivedError(view, errorCode, description, failingUrl);
							// A load error hides the ad view whether or not the activity is
							// running.
							mWvAdv.setVisibility(View.GONE);
						}

						@SuppressLint("NewApi")
						@Override
						public void onPageFinished(WebView view, String url) {

							if (!mActivityRunning) {
								return;
							}
							// The page title is used to detect a failed load. A null title, or one
							// that contains the localized "webpage not available" text, hides the
							// view. Any other title shows the ad with a transparent background, on
							// a software layer from API 11 upward.
							String width = mWvAdv.getTitle();
							ALog.i("homeadv", "onPageFinished: URL" + url);
							ALog.e("homeadv", "onPageFinished:" + width);

							String noWebPage = getResources().getString(R.string.webpage_not_available);
							if (width == null || width.contains(noWebPage)) {
								view.stopLoading();
								mWvAdv.setVisibility(View.GONE);
							} else {
								AnalyticUtils.sendEvent("HomeScreenActivity", "showAd", null, -1L);

								mWvAdv.setBackgroundColor(0x00000000);
								if (Build.VERSION.SDK_INT >= 11) {
									mWvAdv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
								}
								mWvAdv.setVisibility(View.VISIBLE);
								mWvAdv.stopLoading();
							}
						}

						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							ALog.e("shouldOverrideUrlLoading ADV URL", url);
							// The ad URL itself may load inside the view. Any other navigation
							// without a prior touch, or while the activity is paused, is blocked
							// by returning true.
							if (url.equals(mUrlAdv)) {
								return false;
							}

							if (!mWvAdvClicked || !mActivityRunning) {
								ALog.i("shouldOverrideUrl", "wv clicked:" + mWvAdvClicked);
								return true;
							}

							// Scheme links are checked for the type in a fixed order:
							// "background", then "font", otherwise stamp. So a link that contains
							// both words opens backgrounds.
							if (url != null && url.startsWith(KITTY_SCHEME)) {
								if (url.contains("background")) {
									mAdvProductType = "background";
								} else if (url.contains("font")) {
									mAdvProductType = "font";
								} else {
									mAdvProductType = "stamp";
								}

								if (url.contains("product_identifier=")) {
									// The identifier is everything after "product_identifier=" up
									// to the end of the URL, including any later parameters. It is
									// then URL-encoded, so "abc&x=1" becomes "abc%26x%3D1". On API
									// 14 and above the web store opens with the extra key
									// "product_identifier=". Below that, GetCategoryTaskAdv
									// fetches the item.
									String productId = url.substring(url.indexOf("product_identifier=")
											+ "product_identifier=".length());
									try {
										productId = URLEncoder.encode(productId, "utf-8");
										ALog.e("ADV product id", productId);

										if (Build.VERSION.SDK_INT >= 14) {
											SessionData.PRODUCT_TYPE = mAdvProductType;
											Intent webIntent = new Intent(HomeScreenActivity.this,
													WebStoreActivity.class);
											webIntent.putExtra("product_identifier=", productId);
											startActivity(webIntent);
										} else {
											GetCategoryTaskAdv advGetCategory = new GetCategoryTaskAdv();
											advGetCategory.execute(productId);
										}
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
										ALog.e("TAG", "ERROR = " + e.getMessage());
									}
								} else if (url.contains("product_id=")) {
									// Same handling as the branch above, for links that use the
									// product_id= parameter.
									String productId = url.substring(url.indexOf("product_id=")
											+ "product_id=".length());
									try {
										productId = URLEncoder.encode(productId, "utf-8");
										ALog.e("ADV product id", productId);

										if (Build.VERSION.SDK_INT >= 14) {
											SessionData.PRODUCT_TYPE = mAdvProductType;
											Intent webIntent = new Intent(HomeScreenActivity.this,
													WebStoreActivity.class);
											webIntent.putExtra("product_identifier=", productId);
											startActivity(webIntent);
										} else {
											GetCategoryTaskAdv advGetCategory = new GetCategoryTaskAdv();
											advGetCategory.execute(productId);
										}
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
										ALog.e("TAG", "ERROR = " + e.getMessage());
									}
								} else {
									// A scheme link without an identifier opens the store's top
									// page.
									goToTopStore();
								}
								return true;
							} else if (url != null
									&& (url.startsWith("http://ads.collage-maker.example") || url
											.startsWith("https://ads.collage-maker.example"))) {
								// Links to the ad server's own host load in the WebView through
								// the default handling.
								return super.shouldOverrideUrlLoading(view, url);
							} else if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {

								// Open in an external browser for target=_browser, otherwise in WebViewActivity
								if (url.contains("target=_browser")) {
									url = getUrlWithOutBrowserParam(url);
									view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
								} else {
									Intent intent = new Intent(HomeScreenActivity.this, WebViewActivity.class);
									intent.putExtra("url", url);
									startActivity(intent);
								}
								overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
								return true;
							}
							return super.shouldOverrideUrlLoading(view, url);
						}
					});
				}
			});

			// store context
			ContextManager.feedContext(HomeScreenActivity.this.getApplicationContext());
			// inform activity had opened
			Intent intent = new Intent("jp.co.veldavik.android.papelook.hellokittycollage.broadcastsender.HOME_SCREEN_ACTIVITY_OPENED");
			HomeScreenActivity.this.sendBroadcast(intent);

			instance = HomeScreenActivity.this;

			if (android.os.Build.VERSION.SDK_INT >= 11) {
				// On API 11 and above the font loading runs on the thread pool, so it does not
				// queue behind other AsyncTasks on the default serial executor.
				new LoadFontCategory().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				new LoadFontCategory().execute();
			}

			SessionData.setmFlagScreen(Define.BACK_TO_HOME_SCREEN);
			// Clears the editor's private preferences each time the home screen resumes.
			NewEditPhotoActivity.clearPrivatePreferences(HomeScreenActivity.this);

			// Adv - start
			if (HttpUtils.internetAvailable(HomeScreenActivity.this)) {

				try {
					String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (Exception e) {
					e.printStackTrace();
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}

				// The locale parameter joins language and country, for example "ja_JP".
				// String.format writes a null carrier as the text "null".
				final String advUrl = String
						.format("http://collage-maker.example/api/1/girl/ad/collage-maker?device=%s&os=Android%s&locale=%s&version=%s&carrier=%s&store=%s&series=HelloKitty",
								Build.MODEL,
								Build.VERSION.RELEASE,
								Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry(),
								"1.1.6", mMobileCountryCode, getStoreName());
				ALog.d("HomeScreenActivity", "AdvUrl: " + advUrl);

				if (mWvAdv != null) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Resets the touch flag before loading, so only taps after this load
							// count as clicks.
							mWvAdvClicked = false;
							mUrlAdv = advUrl;
							mWvAdv.loadUrl(advUrl);
						}
					});

				}

			} else {
				if (mWvAdv != null) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// With no network connection, the ad view is hidden instead of being
							// loaded.
							mWvAdv.setVisibility(View.GONE);
						}
					});

				}
			}
			// Adv - end
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Task on create
	 * 
	 */
	class OnCreateTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// Reads the version code for sVersionCode. If this fails, the error is logged and
				// the value stays 0.
				sVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			} catch (Exception e1) { 
				e1.printStackTrace();
				ALog.e("TAG", "ERROR = " + e1.getMessage());
			}

			ContextManager.feedContext(HomeScreenActivity.this.getApplicationContext());

			TelephonyManager tm = (TelephonyManager) HomeScreenActivity.this
					.getSystemService(Context.TELEPHONY_SERVICE);

			String networkOperator = tm.getNetworkOperator();
			// Keeps mMobileCountryCode null when the operator is empty, for example when there is
			// no SIM or network.
			if (networkOperator != null && !networkOperator.equals("")) {
				mMobileCountryCode = networkOperator;
			}
			// Both tasks are started from this background thread. GetMaxCategory updates the
			// new-content flags, and CheckExpiredCategory shows a dialog that lists any expired
			// categories.
			new GetMaxCategory().execute();

			new CheckExpiredCategory().execute();
			SharedPreferences pref = SessionData.getPrefs();
			mPrefs = pref;
			// SessionData's first-use state comes from the "first" key, which defaults to true.
			SessionData.setFirstUse(pref.getBoolean("first", true));

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HomeScreenActivity.this);
			// The FirstTimeInstall marker is false only on the first run. That run writes the
			// marker and turns push on by default.
			boolean firstInstall = prefs.getBoolean("FirstTimeInstall", false);
			SharedPreferences.Editor editor = prefs.edit();
			if (!firstInstall) {
				editor.putBoolean("FirstTimeInstall", true);
				editor.commit();
				ALog.i("ANDROID!!!", "ANDROID!!!");
				editor.putBoolean(ENABLE_PUSHING_NOTIFICATION_KEY, true);
				editor.commit();
			}
			try {
				// A failure in initGCM is logged and does not stop OnCreateTask.
				initGCM();
			} catch (Exception e) {
				e.printStackTrace();
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			return null;
		}
		
	}

	private class GetCategoryTask extends AsyncTask<String, Void, Void> {

		JSONObject obj;

		@Override
		protected Void doInBackground(String... params) {

			// Cleared first so that values from the previous category cannot leak into this one.
			mCateData.clear();
			String url = "http://stamp.collage-maker.example/hellokitty/api/get_product_detail_v2?client_type=2&with_bg_color=1&product_identifier="
					+ params[0] + SMPSClient.getSMPSUserReq()
					+ SGTKClient.getSGTKUserReq();

			ALog.e("Url", "" + url);
			obj = HttpUtils.getJSONFromUrl(url);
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

					String proId = obj.getString("product_identifier");

					try {
						proId = URLEncoder.encode(proId, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
					mCateData.put("product_identifier", proId);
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

			// When the details arrive, the buy request starts with the encoded identifier. When
			// the request fails or a key is missing, the dialog closes and a toast reports that
			// the item is gone from the server. The rest of the queue is not processed.
			if (obj != null) {
				// Start ProgressDownload
				mProgressDownload = new ProgressDownload();
				mProgressDownload.execute(mCateData.get("product_identifier"));
			} else {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				Toast.makeText(HomeScreenActivity.this,
						getResources().getString(R.string.item_has_been_deleted_from_server),Toast.LENGTH_SHORT).show();
			}
		}
	}

	
	private class ProgressDownload extends AsyncTask<String, Void, Void> {

		private JSONObject jsObj;

		@Override
		protected Void doInBackground(String... params) {
			// Asks the server for the package of this product. The response is expected to hold
			// the pack URL that SaveDataToFile reads.
			String url = "http://stamp.collage-maker.example/hellokitty/api/buy?client_type=2&type=buy&product_identifier="
					+ params[0]
					+ SMPSClient.getSMPSUserReq()
					+ SGTKClient.getSGTKUserReq();
			ALog.d("ProgressDownload inBackground", "BUY_PRODUCT_URL: " + url);

			jsObj = HttpUtils.getJSONFromUrl(url);
			ALog.d("ProgressDownload.doInbackground", "jsObj=" + jsObj);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Goes on to SaveDataToFile only when a response arrived and the network is still
			// available. Otherwise it closes the dialog and shows the network error.
			if (jsObj != null && HttpUtils.internetAvailable(HomeScreenActivity.this)) {
				mSaveDataToFile = new SaveDataToFile(jsObj);
				mSaveDataToFile.execute();
			} else {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				DialogUtil.showDialog(HomeScreenActivity.this, R.string.error, R.string.internet_error_message)
						.show();
			}
		}
	}

	
	private class RestoreProduct extends
			AsyncTask<ArrayList<TableItemCategory>, Void, ArrayList<TableItemCategory>> {

		/**
		 * The restore dialog is shown only when the download dialog is not already on screen, so
		 * the two never show together.
		 */
		ProgressDialog proDialog = new ProgressDialog(HomeScreenActivity.this);

		@Override
		protected void onPreExecute() {
			proDialog.setMessage(getResources().getString(R.string.redownloading));
			proDialog.setCancelable(false);
			if (mDialog == null || !mDialog.isShowing()) {
				proDialog.show();
			}
		}

		@Override
		protected ArrayList<TableItemCategory> doInBackground(ArrayList<TableItemCategory>... paramArrayOfParams) {
			ArrayList<TableItemCategory> categories = new ArrayList<TableItemCategory>();
			SQLiteDatabase db = SessionData.getWriteableDb();
			// Only categories with a stored preview are restored, by clearing the deleted flag on
			// the category and on all of its products. Restored font categories are added back to
			// sFonts.
			for (TableItemCategory category : paramArrayOfParams[0]) {
				if (category.getPreview() != null) {
					// Restore item
					TableItemCategory.updateIsDeleted(db, category.getId(), 0);
					TableItemProduct.updateIsDeletedColumnForAllRows(db, category.getId(), 0);
					categories.add(category);
					if (category.getProductType().equals("font")) {
						addFontToList(category);
					}
				}
			}
			return categories;
		}

		@Override
		protected void onPostExecute(ArrayList<TableItemCategory> categories) {
			proDialog.dismiss();
			// Runs whatever the restore outcome, and moves on to any categories queued for
			// download.
			checkDeletedItemToDownload();
		}

	}

	/**
	 * Add font to font list
	 * 
	 * @param category
	 *            : Category has font information
	 */
	public void addFontToList(TableItemCategory category) {
		/* Get item product data */
		ArrayList<TableItemProduct> itemProductList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(
				SessionData.getReadableDb(), category.getId());

		// Builds one FontItem from all of a category's product files, parsing names the same way
		// LoadFontProduct does but without sorting. The finished item is appended to sFonts on the
		// UI thread.
		int size = itemProductList.size();
		List<String> nameList = new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			String dirFont = itemProductList.get(i).getName();
			nameList.add(dirFont);
			ALog.e("", i + " - dirFont: " + dirFont);
		}

		String nFont = null;
		FontItem font = null;
		for (String dirFont : nameList) {

			// Skips a file name equal to the one just handled, so a repeated consecutive entry
			// adds no second style.
			if (dirFont.equals(nFont)) {
				continue;
			}
			File mFile = new File(Environment.getExternalStorageDirectory().toString() + "/Hello Kitty Collage/hellokittyfont");
			String keySplit = mFile.toString() + "/";
			ALog.e("keySplit", "keySplit: " + keySplit);
			// Removes the folder prefix; keySplit is used as a regular expression. For example,
			// ".../hellokittyfont/Pop_Bold.ttf" leaves "Pop_Bold.ttf", which gives name "Pop" and
			// style "Bold". "Pop.otf" gives name "Pop" with style "-". For "A_B_C.ttf", anything
			// after the second "_" is dropped.
			String[] dir = dirFont.split(keySplit);
			if (dir.length > 1) {
				dir[0] = dir[1];
			}
			String[] elem = dir[0].split("_");
			String name;
			String style;
			if (elem.length >= 2) {
				name = elem[0];
				style = elem[1].split(".ttf|.TTF|.otf|.OTF")[0];
			} else {
				name = elem[0].split(".ttf|.TTF|.otf|.OTF")[0];
				style = "-";
			}

			ALog.e("", " ******* Font dir: " + dirFont + " - Font name : " + name + "- Font style: " + style);

			if (font == null) {
				// The first file of the category creates the FontItem. Each later file adds a
				// style to it, so every file in a category becomes part of a single font.
				font = getFontFromSdcard(name, style, dirFont);
			} else {
				font.addStyle(getStyleFromSdcard(style, dirFont));
			}
			nFont = dirFont;
		}

		if (font != null) {
			font.setProductIdentifier(category.getProductIdentifier());
			final FontItem restoredFont = font;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (sFonts != null) {
						sFonts.add(restoredFont);
					}
				}
			});
		}

	}

	private class CheckExpiredCategory extends AsyncTask<Void, Void, Void> {

		private ArrayList<TableItemCategory> categories;

		@Override
		protected Void doInBackground(Void... params) {
			// Reads the expired categories off the UI thread. The dialog is built in
			// onPostExecute, on the UI thread.
			categories = TableItemCategory.getAllExpiredCategoriesWithoutBytes(SessionData.getReadableDb());

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (categories != null && !categories.isEmpty()) {
				ArrayList<String> mNameCategories = new ArrayList<String>();
				for (TableItemCategory category : categories) {
					ALog.d("NAME", category.getName());
					ALog.d("SellFrom", category.getSellFrom());
					ALog.d("SellTo", category.getSellTo());
					ALog.d("ID", category.getId() + "");
					mNameCategories.add(category.getName());
				}

				String title = getString(R.string.message);
				// Joins the names with ", " and ends with a period. For example, two categories A
				// and B give "…: A, B.".
				String message = getString(R.string.there_are_has_been_expired, categories.size() + "") + " : ";
				int size = categories.size();
				for (int i = 0; i < size; i++) {
					message += categories.get(i).getName();
					message += (i < size - 1) ? ", " : ".";
				}

				Dialog dialog = DialogUtil.showDialog(HomeScreenActivity.this, title, message,
						new DialogUtil.DialogOnClickListener() {
							@Override
							public void onOKButtonOnClick() {

							}
						});
				if (dialog != null) {
					try {
						// show() can throw, for example when the activity's window is gone by the
						// time the task finishes, so the call is guarded.
						dialog.show();
					} catch (Exception e) {
						e.printStackTrace();
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
				}
			}
		}
	}

	private class LoadFontCategory extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// SessionData.PRODUCT_TYPE is a shared value; it is set to "font" before the category
			// query runs.
			SessionData.PRODUCT_TYPE = "font";
		}

		@Override
		protected Void doInBackground(Void... params) {
			mFontCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(SessionData.getReadableDb());

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Font products are loaded only after the category list is ready, because
			// LoadFontProduct returns an empty list when there are no categories.
			new LoadFontProduct().execute();

			super.onPostExecute(result);
		}
	}

	/**
	 * Task for load font product
	 */
	
	private class LoadFontProduct extends AsyncTask<Void, Void, ArrayList<FontItem>> {

		private ArrayList<TableItemProduct> itemProductList;

		@Override
		protected ArrayList<FontItem> doInBackground(Void... params) {
			ArrayList<FontItem> fontList = new ArrayList<FontItem>();

			if (mFontCategoryList == null || mFontCategoryList.size() <= 0) {
				return fontList;
			}

			int cateSize = mFontCategoryList.size();
			// Walks the categories from last to first, so the last category's font comes first in
			// sFonts.
			for (int k = cateSize - 1; k >= 0; k--) {

				TableItemCategory category = mFontCategoryList.get(k);
				int categoryId = category.getId();
				/* Get item product data */
				itemProductList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(SessionData.getReadableDb(),
						categoryId);

				int size = itemProductList.size();
				// Sort font order - start
				List<String> nameList = new ArrayList<String>();
				for (int i = 0; i < size; i++) {
					String dirFont = itemProductList.get(i).getName();
					nameList.add(dirFont);
					ALog.e("", i + " - dirFont: " + dirFont);
				}

				// Sorting puts each font's files in alphabetical order, so the styles are added in
				// that order and repeated names sit next to each other for the skip below.
				Collections.sort(nameList);
				// Sort font order - end

				String nFont = null;
				FontItem font = null;

				for (String dirFont : nameList) {

					if (dirFont.equals(nFont)) {
						continue;
					}

					File mFile = new File(
							Environment.getExternalStorageDirectory().toString() + "/Hello Kitty Collage/hellokittyfont");
					String keySplit = mFile.toString() + "/";
					ALog.e("keySplit", "keySplit: " + keySplit);
					// Same parsing as in addFontToList. For example, "Pop_Bold.ttf" gives font
					// "Pop" with style "Bold", and a name without "_" gives style "-".
					String[] dir = dirFont.split(keySplit);
					if (dir.length > 1) {
						dir[0] = dir[1];
					}
					String[] elem = dir[0].split("_");

					String name;
					String style;
					if (elem.length >= 2) {
						name = elem[0];
						style = elem[1].split(".ttf|.TTF|.otf|.OTF")[0];
					} else {
						name = elem[0].split(".ttf|.TTF|.otf|.OTF")[0];
						style = "-";
					}

					ALog.e("", " ******* Font dir: " + dirFont + " - Font name : " + name + "- Font style: " + style);

					if (font == null) {
						font = getFontFromSdcard(name, style, dirFont);
					} else {
						font.addStyle(getStyleFromSdcard(style, dirFont));
					}
					nFont = dirFont;
				}

				if (font != null) {
					font.setProductIdentifier(category.getProductIdentifier());
					fontList.add(font);
				}
			}

			return fontList;
		}

		@Override
		protected void onPostExecute(ArrayList<FontItem> fontList) {
			super.onPostExecute(fontList);

			// A cancelled task leaves sFonts unchanged.
			if (isCancelled()) {
				return;
			}

			try {
				// Appends the bundled fonts described in assets/fonts/fonts.xml after the
				// downloaded ones. If reading fails, only the downloaded fonts are kept.
				InputStream is = getAssets().open("fonts/fonts.xml");
				byte[] buffer = new byte[is.available()];
				is.read(buffer);
				is.close();

				String xml = new String(buffer);
				NewXmlReader reader = new NewXmlReader();

				Bundle bundle = reader.getBundleFromXML(xml);
				Bundle fontListBundle = bundle.getBundle("font-list");
				Parcelable list = fontListBundle.getParcelable("font");

				// The XML reader returns a single Bundle when there is one font element, and a
				// ParcelableBundleArrayList when there are several, so both shapes are handled.
				if (list instanceof Bundle) {
					Bundle fBundle = (Bundle) list;
					fontList.add(parseFontBundle(fBundle));
				} else {
					ParcelableBundleArrayList bundles = (ParcelableBundleArrayList) list;
					for (int i = 0; i < bundles.size(); i++) {
						fontList.add(parseFontBundle(bundles.get(i)));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}

			// Replaces the whole list, so fonts appended earlier by addFontToList are dropped
			// unless they were also found again here.
			sFonts = fontList;
		}
	}

	/**
	 * Builds a FontItem from its bundle. Style-list is handled like font-list: one style comes as
	 * a Bundle, several come as a list.
	 */
	private FontItem parseFontBundle(Bundle bundle) {
		FontItem font = new FontItem(bundle.getString("name"));
		Bundle styleListBundle = bundle.getBundle("style-list");

		Parcelable style = styleListBundle.getParcelable("style");
		if (style instanceof Bundle) {
			font.addStyle(parseStyleBundle((Bundle) style));
		} else {
			ParcelableBundleArrayList bundles = (ParcelableBundleArrayList) style;
			for (int i = 0; i < bundles.size(); i++) {
				font.addStyle(parseStyleBundle(bundles.get(i)));
			}
		}

		return font;
	}

	private StyleItem parseStyleBundle(Bundle bundle) {
		return new StyleItem(this, bundle.getString("name"), bundle.getString("res"));
	}

	/**
	 * Get the max number of category
	 * 
	 */
	public class GetMaxCategory extends AsyncTask<Void, Void, Void> {

		/**
		 * Each type's maximum id is read from the first object of that type's array, under this
		 * key.
		 */
		String ID = "id";

		@Override
		protected Void doInBackground(Void... params) {

			// Uses the SIM country and falls back to the locale country when it is null or empty.
			// The value is uppercased, so "jp" becomes "JP".
			String country = null;
			TelephonyManager tm = (TelephonyManager) HomeScreenActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
			if(tm != null)
			country = tm.getSimCountryIso();
			
			ALog.i("country", "tm: " + country + " local:" + Locale.getDefault().getCountry());

			if (country == null || country.equals("")) {
				country = Locale.getDefault().getCountry();
			}
			
			String url = "http://stamp.collage-maker.example/hellokitty/api/get_max_category_id?client_type=2&country="
					+ country.toUpperCase() + SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();
			JSONObject obj = HttpUtils.getJSONFromUrl(url);

			if (obj != null) {
				try {
					JSONArray arrayBackground = obj.getJSONArray("background");
					sNumberBackground = arrayBackground.getJSONObject(0).getInt(ID);
					JSONArray arrayFont = obj.getJSONArray("font");
					sNumberFont = arrayFont.getJSONObject(0).getInt(ID);
					JSONArray arrayStamp = obj.getJSONArray("stamp");
					sNumberStamp = arrayStamp.getJSONObject(0).getInt(ID);
					JSONArray arrayMask = obj.getJSONArray("mask");
					sNumberMask = arrayMask.getJSONObject(0).getInt(ID);

				} catch (JSONException e) {
					// If parsing stops partway, the counts after the failing type keep their old
					// values, but the comparisons below still run.
					e.printStackTrace();
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}

				int oldNumberBackground = mPrefs.getInt(NUMBER_BACKGROUND, 0);
				int oldNumberFont = mPrefs.getInt(NUMBER_FONT, 0);
				int oldNumberStamp = mPrefs.getInt(NUMBER_STAMP, 0);
				int oldNumberMask = mPrefs.getInt(NUMBER_MASK, 0);

				// A count that differs from the saved one, higher or lower, marks that type as
				// new. The saved counts are not written back here.
				if (oldNumberBackground != sNumberBackground) {
					sIsNewBackground = true;
				}

				if (oldNumberFont != sNumberFont) {
					sIsNewFont = true;
				}

				if (oldNumberStamp != sNumberStamp) {
					sIsNewStamp = true;
				}

				if (oldNumberMask != sNumberMask) {
					sIsNewMask = true;
				}

			}

			ALog.e("GetMaxCategory", "JSON: " + obj + "\n******GetMaxCategory: " + sNumberBackground 
					+ " - " + sNumberFont + " - " + sNumberStamp);
			return null;
		}
	}

	/**
	 * Task to save data to file
	 * 
	 */
	public class SaveDataToFile extends AsyncTask<Void, Integer, Void> {

		/**
		 * The buy response; its pack URL is the download source.
		 */
		private final JSONObject jsObj;
		/**
		 * Set to false when the pack URL is missing or the download request fails. onPostExecute
		 * then closes the dialog and shows the error.
		 */
		private boolean mSuccess = true;

		public SaveDataToFile(JSONObject jsObj) {
			this.jsObj = jsObj;
		}

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... arg0) {

			String downloadLink;
			try {
				downloadLink = jsObj.getString(DownloadCategoryActivity.PACK_URL_TAG);
			} catch (JSONException e1) {
				mSuccess = false;
				e1.printStackTrace();
				ALog.e("TAG", "ERROR = " + e1.getMessage());
				return null;
			}

			ALog.i("ProgressDownload onPostExecute", "DOWNLOAD URL: " + downloadLink);
			String fileName = downloadLink;
			// The file name is the text after the first "=". For example, "…/get?file=pack01.zip"
			// gives "pack01.zip". A link without "=" gives back the whole link, because indexOf
			// returns -1.
			int index = fileName.indexOf("=");
			fileName = fileName.substring(index + 1);
			ALog.d("ProgressDownload onPostExecute", "DOWNLOADED FILENAME: " + fileName);
			mCateData.put("fileName", fileName);

			Uri downloadUri = Uri.parse(downloadLink);

			// Start download
			mDownloadId = HttpUtils.downloadFile(HomeScreenActivity.this, downloadUri, mCateData);

			ALog.d("DownloadCategoryActivity.doInBackground", "downloadId=" + mDownloadId);

			if (mDownloadId != DOWNLOAD_ID_NONE) {
				final CategoryFileObject cateObj = new CategoryFileObject();

				cateObj.setProductName(mCateData.get("product_name"));
				cateObj.setOwner(mCateData.get("owner"));
				cateObj.setDuration(mCateData.get("duration"));
				cateObj.setSellType(mCateData.get("sell_type"));
				cateObj.setSellFrom(mCateData.get("sell_from"));
				cateObj.setSellTo(mCateData.get("sell_to"));
				cateObj.setImage(mCateData.get("image"));
				cateObj.setProductIdentifier(mCateData.get("product_identifier"));
				cateObj.setProductType(mCateData.get("product_type"));
				cateObj.setFileName(fileName);

				// Categories that loaded before may have preview image that has downloaded in cache
				final String imageUrl = mCateData.get("image");
				boolean existCache = DownloadUtil.existImageCacheWithURL(HomeScreenActivity.this,
						imageUrl);
				if (existCache) {
					ALog.i("URL Image", imageUrl + "  exist");
					Bitmap bitmap = DownloadUtil.getImageCacheFromURL(HomeScreenActivity.this,
							imageUrl);
					byte[] buff = EncodeImageUtil.encodeBitmap(bitmap);
					cateObj.setPreviewByte(buff);
					cateObj.setDownloadedTime(System.currentTimeMillis());
					saveCateObjToFile(mDownloadId, cateObj);
				} else {
					ALog.i("DownloadUtil Image", " DownloadUtil LoadImageTask");
					
					new DownloadUtil.LoadImageTask(imageUrl, new DownloadUtil.LoadImageTaskCallback() {
						@Override
						public void onLoadImageComplete(Drawable result) {
							byte[] buff = EncodeImageUtil.encodeDrawable(result);
							cateObj.setPreviewByte(buff);
							cateObj.setDownloadedTime(System.currentTimeMillis());
							saveCateObjToFile(mDownloadId, cateObj);
						}
					}).execute();
				}

			} else {
				mSuccess = false;
			}

			// If the task was cancelled, the progress polling never starts.
			if (isCancelled()) {
				return null;
			}
			mSubAsync = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {

					DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

					// Check download status and progress
					double progress = 0.0;
					// Polls the DownloadManager row about every 100 ms. It stops at 100 percent,
					// on cancellation, when the network drops, when the row is gone, or on a
					// failed or successful status. For example, 512000 of 1024000 bytes gives
					// 50.0.
					while (progress < 100.0 && !isCancelled()) {
						Log.e("AsyncTask<Void, Void, Void>", "doInBackground____");

						boolean isInternetAvailable = HttpUtils.internetAvailable(HomeScreenActivity.this);
						if (!isInternetAvailable) {
							break;
						}

						Cursor cursor = mgr
								.query(new DownloadManager.Query().setFilterById(mDownloadId)); 
						if (cursor == null || !cursor.moveToFirst()) {
							if (cursor != null) {
								cursor.close();
							}
							break;
						}

						// Index
						int sizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
						int downloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

						long size = cursor.getInt(sizeIndex);
						long downloaded = cursor.getInt(downloadedIndex);
						int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
						if (status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_SUCCESSFUL) {
							cursor.close();
							break;
						}

						if (size != -1) {
							progress = downloaded * 100.0 / size;
						} else if (downloaded > 0) {
							try {
								Thread.sleep(2000);
								cursor.close();
								return null;
							} catch (InterruptedException e) {
								e.printStackTrace();
								ALog.e("TAG", "ERROR = " + e.getMessage());
							}
						}
						ALog.e("", "progress: " + progress + "||size:" + size + "||downloaded:" + downloaded);
						if (!cursor.isClosed() || cursor != null) {
							cursor.close();
						}

						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					// After polling, CheckDownloadedFile inspects the download unless the polling
					// task was cancelled.
					if (isCancelled()) {
						return;
					}
					try {
						new CheckDownloadedFile(HomeScreenActivity.this, CheckDownloadedFile.FROM_HOMESCREEN).checkDownload();
					} catch (Exception e) {
						e.printStackTrace();
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}

				}
			};

			int currVer = android.os.Build.VERSION.SDK_INT;
			// On API 11 and above the polling task runs on the thread pool so that it does not
			// wait behind this task on the serial executor.
			if (currVer >= 11) {
				mSubAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			} else {
				mSubAsync.execute();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ALog.e("DownloadCategoryActivity.SaveDataToFile", "onPostExecute");
			if (!mSuccess) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				DialogUtil.showDialog(HomeScreenActivity.this, R.string.error,
						R.string.internet_error_message).show();
			}
		}

		/**
		 * Serializes the category metadata into the app-private "papedata" directory under a file
		 * named after the download id, for example "57" for id 57. It writes nothing once the task
		 * is cancelled.
		 */
		private void saveCateObjToFile(long filename, CategoryFileObject cateObj) {

			if (isCancelled()) {
				return;
			}
			ObjectOutputStream objectOut = null;
			try {
				File dir = getDir("papedata", MODE_PRIVATE);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File file = new File(dir, filename + "");
				FileOutputStream fileOut;
				fileOut = new FileOutputStream(file);
				objectOut = new ObjectOutputStream(fileOut);
				objectOut.writeObject(cateObj);

				ALog.e("SaveDataToFile onPostExecute", "SAVE FILENAME: " + filename);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				ALog.e("TAG", "ERROR = " + e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				ALog.e("TAG", "ERROR = " + e.getMessage());
			} finally {
				if (objectOut != null) {
					try {
						objectOut.flush();
						objectOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}
	
}
