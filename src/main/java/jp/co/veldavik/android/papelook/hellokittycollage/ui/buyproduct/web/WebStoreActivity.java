package jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.web;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.koushikdutta.ion.Ion;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.config.Define;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.CategoryFileObject;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.CheckDownloadedFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.http.HttpUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.sgtk.SGTKClient;
import jp.co.veldavik.android.papelook.hellokittycollage.smps.SMPSClient;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.HomeScreenActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities.Category;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities.DownloadCategoryActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.ContextManager;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DialogUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DownloadUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.EncodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

import net.adways.appdriver.sdk.ADAService;
import net.adways.appdriver.sdk.ADAServiceOption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The NewApi lint check is off for the whole class. Calls such as executeOnExecutor and
 * setLayerType are guarded by Build.VERSION.SDK_INT checks where they appear.
 */
@SuppressLint("NewApi")
public class WebStoreActivity extends BaseActivity {

	public static final String TAG = "WebStoreActivity";
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null while no store
	 * activity is alive.
	 */
	public static WebStoreActivity instance;
	
	/**
	 * These templates run page functions by loading a javascript: URL into mWvStore. The %d takes
	 * the rounded download percent, so 42 gives updateDownloadProgress('42').
	 */
	public static final String JS_UPDATE_PROGRESS = "javascript:updateDownloadProgress('%d')";
	/**
	 * The %s receives the text of a JSON array of objects with product_identifier and price, built
	 * from the billing inventory or the local price cache.
	 */
	public static final String JS_UPDATE_PRICE = "javascript:updatePrice('%s')";
	/**
	 * setDownloadButton sends resetDownload after failures, cancels and purchase results, and the
	 * download tasks send startDownload from onPreExecute on a first attempt.
	 */
	public static final String JS_RESET_DOWNLOAD = "javascript:resetDownload()";
	public static final String JS_START_DOWNLOAD = "javascript:startDownload()";
	
	/**
	 * onLoadResource dismisses the loading dialog when the current page reaches exactly this many
	 * loaded resources, even if onPageFinished has not fired. onPageStarted resets the count.
	 */
	public static final int LOAD_RESOURCE_MAX_COUNT = 25;
	/**
	 * The request code passed to launchPurchaseFlow. onActivityResult resets the page's download
	 * button when a result with this code has been handled.
	 */
	public static final int PURCHASE_REQUEST_CODE = 54321;
	/**
	 * The value of mDownloadId when no DownloadManager entry is tracked. The cancel and redownload
	 * paths skip DownloadManager.remove for this value.
	 */
	private static final long DOWNLOAD_ID_NONE = -1L;
	
	public static final String PAPE_ACTION = "papeaction:/";
	/**
	 * doActionOverrideUrl matches these action links with contains. The order of its else-if chain
	 * decides which branch runs when one URL holds more than one key.
	 */
	public static final String LOADING_ACTION = "papeaction://loading";
	public static final String FINISH_LOADING_ACTION = "papeaction://finishLoading";
	public static final String DOWNLOAD_DETAIL_KEY = "papeaction://downloadDetail";
	public static final String DOWNLOAD_POINT_ACTION = "papeaction://downloadWithPoint";
	public static final String CAT_DETAIL_KEY = "papeaction://cat";
	public static final String CLOSE_KEY = "papeaction://close";
	/**
	 * Matched as a substring, so the edit page counts over either scheme. Opening it sets
	 * mIsOnEditDownloadedItems, and onBackPressed then does nothing.
	 */
	public static final String EDIT_DOWNLOADED_ITEM_URL = "://api.store.example/hellokitty/webview/edit";
	/**
	 * Appended to detail URLs. The ints are the client type (2 at the one call site) and the max
	 * stamp, background and font ids read in onCreate.
	 */
	public static final String ADD_PARAMETERS_FOR_URL = "&client_type=%d&type=%s&max_stamp_id=%d&max_background_id=%d&max_font_id=%d";
	
	/**
	 * Each key is found with indexOf. Its value runs up to the next '&', or to the end of the
	 * string when no '&' follows.
	 */
	public static final String PRODUCT_IDEN_KEY = "product_identifier=";
	public static final String PRODUCT_IDENS_KEY = "product_identifiers=";
	public static final String RETURN_URL_KEY = "return_url=";
	public static final String PRICE_KEY = "price";
	
	/**
	 * These are checked with contains on navigated URLs to set SessionData.PRODUCT_TYPE, and on
	 * finished URLs to set the mLoad* flags read in finish.
	 */
	public static final String TYPE_STAMP = "type=stamp";
	public static final String TYPE_FONT = "type=font";
	public static final String TYPE_BACKGROUND = "type=background";
	
	public static final String FINISH_ORDER_KEY = "papeaction://finishOrder";
	public static final String DELETE_PRODUCT_KEY = "papeaction://deleteProduct";
	public static final String JS_DELETE_PRODUCT = "javascript:removeCategory('%s')";
	public static final String EXCHANGED_KEY = "papeaction://exchanged";
	public static final String RESTORE_PRODUCT_KEY = "papeaction://restoreProduct";
	
	/**
	 * The name under which MyJavaScriptInterface is exposed to page scripts.
	 */
	public static final String JS_INTERFACE_NAME = "PapeInterface";
	public static final String JS_GET_PRODUCTS_ORDER = "javascript:getCategoriesEdit()";
	
    private Dialog mWebviewDialog; // loading dialog shown while pages load
    private WebView mWvStore;
    /**
     * The URL-encoded identifier from the last detail or download link. Every doActionOverrideUrl
     * call first resets it to null, and SaveDataToFile reports progress only while it equals the
     * identifier being downloaded.
     */
    private String mDetailIdentifier;
    /**
     * The DownloadManager polling task started by SaveDataToFile. It is kept here so the cancel
     * listener and redownloadWhenSpecialError can stop it.
     */
    private AsyncTask<Void, Void, Void> mSubAsync;
    /**
     * Set when a page of that product type finishes loading. finish() then stores the matching
     * HomeScreenActivity counter as the new max id.
     */
    private boolean mLoadStamp = false;
    private boolean mLoadBackground = false;
    private boolean mLoadFont = false;
	private boolean mIsOnEditDownloadedItems = false;

	/**
	 * Supplies the IabHelper used for purchases and activity results, and runs the inventory
	 * queries behind the price updates.
	 */
	private Category mCategory;
	/**
	 * The last inventory passed to mSetFeatureDataCallBack. It stays null until a price query
	 * returns, and checkSellTypeAndDownload then takes the non-sell branch.
	 */
	private Inventory mInventory;
	/**
	 * Product detail fields filled by GetCategoryTask and read by the purchase, buy and save
	 * steps. Each GetCategoryTask clears it before fetching.
	 */
	private HashMap<String, String> mCateData = new HashMap<String, String>();
	/**
	 * Identifiers the page asked about whose prices are not cached yet. mSetFeatureDataCallBack
	 * clears it after each inventory result.
	 */
	private ArrayList<String> mListIdentifiers = new ArrayList<String>();
	/**
	 * mIdentifiers and mPrices are parallel lists that act as a price cache. mPrices.get(i) is the
	 * price of mIdentifiers.get(i), and the two are always appended together.
	 */
	private ArrayList<String> mIdentifiers = new ArrayList<String>();
	private ArrayList<String> mPrices = new ArrayList<String>();
	
	/**
	 * Store user id and access token, persisted as pape_store_id and pape_store_token in the
	 * HomeScreenActivity preferences. The point purchase posts both.
	 */
	private String mStoreID;
	private String mStoreUserToken;
	/**
	 * The still URL-encoded page that Back goes to. It is replaced by the return_url of each
	 * finished page and of the exchanged and restore actions.
	 */
	private String mReturnUrl;
    /**
     * The DownloadManager id of the current package download, or DOWNLOAD_ID_NONE. SaveDataToFile
     * sets it, and its object file is named after it.
     */
    private long mDownloadId;
    /**
     * Counts the resources loaded by the current page for the LOAD_RESOURCE_MAX_COUNT dismissal.
     */
    private int mCountLoadResource;
    /**
     * Selects the point endpoint over the regular buy endpoint for the current download, and for
     * any retry or post-purchase start of it.
     */
    private boolean mIsDownloadWithPoint;
    
    /**
     * The download progress dialog. Code that dismisses it sets it back to null, so the next
     * SaveDataToFile builds a fresh one, while one still showing is reused.
     */
    private ProgressDialog mSavedDataDialog;
    
    private SaveDataToFile           mSaveDataToFile;
    private ProgressDownload 			mProgressDownload;
    private ProgressDownloadWithPoint 	mProgressDownloadWithPoint;
    
    /**
     * The highest known stamp, background and font ids. They are loaded once in onCreate and sent
     * with the recommended, detail and exchanged URLs.
     */
    private int mMaxIdStamp, mMaxIdBackground, mMaxIdFont;

    /**
     * Static and shared by every instance. It is created lazily on the first onCreate or onResume
     * that finds it null.
     */
    private static SharedPreferences sPrefs;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_store);

		if (sPrefs == null) {
			sPrefs = getSharedPreferences("HomeScreenActivity", Context.MODE_PRIVATE);
		}

		// The empty string when nothing is stored yet. GetAdvertisingID fills and saves it.
		mStoreID = sPrefs.getString("pape_store_id","");
		ALog.i("DEV - WebstoreActivity random UUID: ",mStoreID);
		
		mStoreUserToken = sPrefs.getString("pape_store_token","");
		// Without a saved token, the id lookup and the registration both start. AsyncTask.execute
		// queues them on the default serial executor, so UserRegister's background work runs after
		// GetAdvertisingID has set mStoreID.
		if(mStoreUserToken==null || "".equals(mStoreUserToken)){
			new GetAdvertisingID().execute();
			new UserRegister().execute();
		}
		
		// Published before the WebView is set up, so getInstance works while the first page loads.
		instance = this;
		
		mCategory = new Category(WebStoreActivity.this);
		
		mWvStore = (WebView) findViewById(R.id.wvStore);
		// Software layering applies only to API levels 11 through 15. Other versions keep the
		// default layer type.
		if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 16) {
			mWvStore.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// A borderless, non-cancelable loading dialog centred on a transparent window. It shows on
		// each page start and on the loading action, and hides on page finish, on the resource
		// limit or on the finishLoading action.
		mWebviewDialog = new Dialog(this);
		mWebviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mWebviewDialog.setContentView(R.layout.dialog_loading);
		mWebviewDialog.setCancelable(false);
		mWebviewDialog.setCanceledOnTouchOutside(false);
		Window window = mWebviewDialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.CENTER;
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setAttributes(wlp);

		ImageView image = (ImageView) mWebviewDialog.findViewById(R.id.dialog);
		// Ion plays the animated loading GIF from the app assets inside the dialog's image view.
		Ion.with(image).load("file:///android_asset/loading.gif");
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM country is used when available, and the default locale's country otherwise. It
		// is upper-cased with Locale.US, so "jp" becomes "JP" whatever the device language.
		String country = tm != null ? tm.getSimCountryIso() : null;
		ALog.i("country", "tm: " + country + " local:" + Locale.getDefault().getCountry());
		if (country == null || country.equals("")) {
			country = Locale.getDefault().getCountry();
		}
		country = country.toUpperCase(Locale.US);
		String language = Locale.getDefault().getLanguage();
		String language3 = Locale.getDefault().getISO3Language();
		
		// Zero when the key is absent. These three values go into every store URL built here, and
		// finish() updates them for the loaded product types.
		mMaxIdStamp = SessionData.getPrefs().getInt("number_stamp", 0);
		mMaxIdBackground = SessionData.getPrefs().getInt("number_background", 0);
		mMaxIdFont = SessionData.getPrefs().getInt("number_font", 0);
		
		// points are only offered for these locales
		int pointEnable = 0;
		// Locale.equals compares language, country and variant, so zh_TW matches Locale.TAIWAN but
		// zh_CN does not. "in" is the language code Java uses for Indonesian. The resulting 0 or 1
		// becomes point_enabled.
		Locale locale = getResources().getConfiguration().locale;
		Locale vietnamLocate = new Locale("vi", "VN" );
		Locale indonesiaLocate = new Locale("in", "ID");
		Locale thailandLocate = new Locale("th", "TH");
		if(locale.equals(Locale.TAIWAN) || locale.equals(vietnamLocate) || locale.equals(indonesiaLocate) || locale.equals(thailandLocate)) {
			pointEnable = 1;
		}
		// Formatted with Locale.US so the %d ids stay ASCII digits. The SMPSClient and SGTKClient
		// request strings are appended as returned.
		String urlRecommend = String.format(Locale.US,"https://api.store.example/hellokitty/webview/recommended?client_type=2&locale=%s&country=%s&max_stamp_id=%d&max_background_id=%d&max_font_id=%d&type=%s&point_enabled=%s", 
											language3, 
											country,
											mMaxIdStamp,
											mMaxIdBackground,
											mMaxIdFont,
											SessionData.PRODUCT_TYPE,
											pointEnable
								) + SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();
		ALog.i("WebStoreActivity", urlRecommend);

		String identifier = getIntent().getStringExtra(PRODUCT_IDEN_KEY);
		if (identifier != null) {
			String returnUrl = urlRecommend;
			try {
				// Encoded once here. onBackPressed decodes repeatedly until no '%' remains, which
				// also undoes this layer.
				returnUrl = java.net.URLEncoder.encode(urlRecommend, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The store page's own parameters stay on the detail page; return_url carries them whole.
			urlRecommend = doActionOverrideUrl(CAT_DETAIL_KEY + "?" + PRODUCT_IDEN_KEY + identifier + "&"
					+ urlRecommend.substring(urlRecommend.indexOf('?') + 1) + "&" + RETURN_URL_KEY + returnUrl);
		}
		// Added before the first loadUrl, so scripts on the first page can already call
		// PapeInterface.showProductIdentifiers.
		mWvStore.addJavascriptInterface(new MyJavaScriptInterface(), JS_INTERFACE_NAME);
		mWvStore.loadUrl(urlRecommend);
		mWvStore.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				mCountLoadResource++;
				
				// Equality rather than >= means the dismissal fires once per page, on the 25th
				// resource.
				if(LOAD_RESOURCE_MAX_COUNT == mCountLoadResource){
					mWebviewDialog.dismiss();
				}
				super.onLoadResource(view, url);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				ALog.i(TAG,"onReceivedError");
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				ALog.i(TAG,"onPageStarted:"+url);
				// Each navigation restarts the resource count and shows the loading dialog again.
				mCountLoadResource = 0;
				mWebviewDialog.show();
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				ALog.i(TAG,"onPageFinished");
				if (url.contains(TYPE_STAMP)) {
					mLoadStamp = true;
				} else if (url.contains(TYPE_FONT)) {
					mLoadFont = true;
				} else if (url.contains(TYPE_BACKGROUND)) {
					mLoadBackground = true;
				}
				// Null when the finished page has no return_url, and Back then leaves the activity
				// through the base class.
				mReturnUrl = getReturnUrlFromUrl(url);
				mWebviewDialog.dismiss();
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				ALog.i(TAG,"shouldOverrideUrl: "+url);
				// PRODUCT_TYPE is set before the rewrite because the cat detail and exchanged URLs
				// built in doActionOverrideUrl embed it.
				if (url.contains(TYPE_STAMP)) {
					SessionData.PRODUCT_TYPE = "stamp";
				} else if (url.contains(TYPE_FONT)) {
					SessionData.PRODUCT_TYPE = "font";
				} else if (url.contains(TYPE_BACKGROUND)) {
					SessionData.PRODUCT_TYPE = "background";
				}
				// Returning true means the WebView never follows a link by itself. A null result
				// means the action was handled natively and nothing is loaded, and any other
				// result is loaded after the connectivity check.
				url = doActionOverrideUrl(url);
				ALog.i(TAG,"OverrideUrlLoading: "+url);
				if(url!=null){
					checkInternetAndLoadUrl(url);
				}
				return true;
			}
		});
		
		// Alerts are only logged and then passed to the default handling.
		mWvStore.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				ALog.i("","url:"+url+" ||message:"+ message);
				return super.onJsAlert(view, url, message, result);
			}
		});
		// JavaScript must be on for the javascript: URLs and the PapeInterface bridge.
		mWvStore.getSettings().setJavaScriptEnabled(true);
		mWvStore.getSettings().setDomStorageEnabled(true);
		mWvStore.getSettings().setSupportZoom(true);
		
	}
	
	@Override
	protected void onResume() {
		// Rebuilt from ContextManager's context if the static is still null when the activity
		// resumes.
		if (sPrefs == null) {
			sPrefs = ContextManager.getContext().getSharedPreferences(
					"HomeScreenActivity", Context.MODE_PRIVATE);
		}
		// Offline, a dialog is shown whose OK button closes the store, and the page is left as it
		// is.
		if (!HttpUtils.internetAvailable(WebStoreActivity.this)) {
			DialogUtil.showDialogOkClick(this, R.string.error, R.string.internet_error_message, R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					WebStoreActivity.this.finish();
				}
			});
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Cleared so getInstance stops returning a destroyed activity.
		instance = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ALog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// If no helper exists, or the helper consumes the result, a purchase result resets the
		// page's download button. Any other result goes to the base class, and exceptions from the
		// helper are logged and dropped.
		IabHelper iabHelper = null;
		if (mCategory != null) {
			iabHelper = mCategory.getIabHelper();
		}
		try {
			if (iabHelper == null || iabHelper.handleActivityResult(requestCode, resultCode, data)) {
				ALog.d("DownloadCategoryActivity", "onActivityResult handled by IABUtil.");
				if (requestCode == PURCHASE_REQUEST_CODE) {
					setDownloadButton();
				}
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			ALog.e(TAG, "ERROR = " + e.getMessage());
		}
	}

	@Override
	public void onBackPressed() {
		ALog.i(TAG,"onBackPressed: return url:"+mReturnUrl);
		// While the downloaded-items edit page is showing, Back does nothing at all.
		if (mIsOnEditDownloadedItems) {
			return;
		}
		if(mReturnUrl != null) {
			// Decoding repeats until no '%' remains, which removes nested encoding. A doubly
			// encoded "%253F" becomes "%3F", then "?".
			while(mReturnUrl.contains("%")){
				try {
					mReturnUrl =  java.net.URLDecoder.decode(mReturnUrl, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					super.onBackPressed();
					return;
				}
			}
			// Absolute URLs load as they are. A path such as "/hellokitty/webview/recommended?..."
			// is resolved against the store host over https.
			if (mReturnUrl.startsWith("http://") || mReturnUrl.startsWith("https://")) {
				checkInternetAndLoadUrl(mReturnUrl);
			} else {
				checkInternetAndLoadUrl("https://api.store.example" + mReturnUrl);
			}			
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void finish() {
		// Each counter is written only for product types whose pages finished loading, so the next
		// visit sends those values as the max ids.
		if (mLoadStamp) {
			SessionData.getPrefs().edit().putInt("number_stamp", HomeScreenActivity.sNumberStamp).commit();
		}
		if (mLoadFont) {
			SessionData.getPrefs().edit().putInt("number_font", HomeScreenActivity.sNumberFont).commit();
		}
		if (mLoadBackground) {
			SessionData.getPrefs().edit().putInt("number_background", HomeScreenActivity.sNumberBackground).commit();
		}
		super.finish();
	}

	/**
	 * Navigation loads go through this. Offline, it shows the internet error dialog and loads
	 * nothing, leaving the current page in place.
	 */
	private void checkInternetAndLoadUrl(String url) {
		if (HttpUtils.internetAvailable(WebStoreActivity.this)) {
			mWvStore.loadUrl(url);
		} else {
			DialogUtil.showDialog(this, R.string.error, R.string.internet_error_message).show();
		}
	}

	/**
	 * Handles papeaction:// links and store URLs; returns the URL to load, or null when handled here.
	 */
	public String doActionOverrideUrl(String url) {
		// Both flags are reset on every call. Any later navigation re-enables Back, and a link
		// that is not a detail or download link clears the identifier, which stops SaveDataToFile
		// from publishing progress for the earlier product.
		mDetailIdentifier = null;
		mIsOnEditDownloadedItems = false;
		// Every URL, action links included, gets the device ISO3 language unless it already has a
		// locale parameter. A URL with no '?' therefore gains "&locale=" directly after its path.
		if(!url.contains("locale=")) {
			url = url + "&locale=" + Locale.getDefault().getISO3Language();
		}
		String productIden = null;	
    	// The product_identifier value is cut at the next '&' and URL-encoded, so
    	// "product_identifier=a b&x=1" gives "a+b". Branches without the key see null.
    	if (url.contains(PRODUCT_IDEN_KEY)) {
    		String domain = url.substring(url.indexOf(PRODUCT_IDEN_KEY));
    		if (domain.contains("&")) {
    			productIden = domain.substring(PRODUCT_IDEN_KEY.length(), domain.indexOf("&"));
    		} else {
    			productIden = domain.substring(PRODUCT_IDEN_KEY.length());
    		}
    		try {
    			productIden =  java.net.URLEncoder.encode(productIden, "utf-8");
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
			}
    	}

    	SQLiteDatabase db = SessionData.getWriteableDb();
    	// Records the return_url, then opens the exchanged page listing the downloaded products,
    	// and returns null.
    	if (url.contains(EXCHANGED_KEY)) {
    		mReturnUrl = getReturnUrlFromUrl(url);
			loadDownloadedProduct(url);
    	} else if (url.contains(CAT_DETAIL_KEY)) {
    		mDetailIdentifier = productIden;
    		Log.e(TAG, "mDetailIdentifier:"+mDetailIdentifier);
			if(TableItemCategory.isDownloaded(db, productIden)){
				url = url + "&downloaded=1";
			} else {
				url = url + "&downloaded=0";
			}
			if (url.contains(PAPE_ACTION)) {
				url = url.replace(PAPE_ACTION, "https://api.store.example/hellokitty/webview");
			}
			url += String.format(Locale.US,ADD_PARAMETERS_FOR_URL,
					2,
					SessionData.PRODUCT_TYPE,mMaxIdStamp,mMaxIdBackground,mMaxIdFont);
			return url;
    	} else if (url.contains(DOWNLOAD_DETAIL_KEY)) {
    		mDetailIdentifier = productIden;
			mIsDownloadWithPoint = false;
			new GetCategoryTask().execute(productIden);
    	} else if (url.contains(DOWNLOAD_POINT_ACTION)) {
    		mDetailIdentifier = productIden;
			mIsDownloadWithPoint = true;
			new GetCategoryTask().execute(productIden);
    	} else if (url.contains(DELETE_PRODUCT_KEY)) {
    		int cateId = TableItemCategory.getCateIdByIdentifier(db, productIden);
    		try {
    			productIden =  java.net.URLDecoder.decode(productIden, "utf-8");
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
    		showDialogConfirmDelete(cateId, productIden);
    	} else if (url.contains(RESTORE_PRODUCT_KEY)) {
    		// Records the return_url, and the restore task reloads the exchanged page when it
    		// ends.
    		mReturnUrl = getReturnUrlFromUrl(url);
			restoreDeletedProducts(url);
    	} else if (url.contains(FINISH_ORDER_KEY)) {
    		// Takes the comma-separated identifiers after product_identifiers= up to the next '&',
    		// so "product_identifiers=a,b,c&x=1" gives [a, b, c].
    		String products = url.substring(url.indexOf(PRODUCT_IDENS_KEY) + PRODUCT_IDENS_KEY.length());
    		if (products.contains("&")) {
    			products = products.substring(0, products.indexOf("&"));
    		}
			String[] listIden = products.split(",");
			orderListProducts(listIden, url);
    	} else if (url.contains(CLOSE_KEY)) {
    		finish();
    	} else if (url.contains(EDIT_DOWNLOADED_ITEM_URL)) {
    		mIsOnEditDownloadedItems = true;
    		return url;
    	} else if (url.contains(LOADING_ACTION)) {
    		mWebviewDialog.show();
    	} else if (url.contains(FINISH_LOADING_ACTION)) {
    		mWebviewDialog.dismiss();
    	} else {
    		return url;
    	}		
    	// Reached only by branches handled natively, so the caller loads nothing.
    	return null;
	}
	
    /**
     * Returns the raw, still encoded return_url value up to the next '&', or null when the key is
     * absent. "...&return_url=%2Fhome%3Fa%3D1&x=2" yields "%2Fhome%3Fa%3D1", because an encoded
     * value holds its own '&' as %26.
     */
    private String getReturnUrlFromUrl(String url) {
    	String returnUrl = null;
    	if (url.contains(RETURN_URL_KEY)) {
    		String domain = url.substring(url.indexOf(RETURN_URL_KEY));
    		if (domain.contains("&")) {
    			returnUrl = domain.substring(RETURN_URL_KEY.length(), domain.indexOf("&"));
    		} else {
    			returnUrl = domain.substring(RETURN_URL_KEY.length());
    		}
    	}
    	return returnUrl;
    }

	/**
	 * Gives each identifier the current time, going from last to first, so the first listed
	 * identifier is written last and has a timestamp at least as late as the rest. The exchanged
	 * page reloads afterwards.
	 */
	private void orderListProducts(final String[] listIden, final String overrideUrl) {
		AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {
			ProgressDialog dialog;
			@Override
			protected void onPreExecute() {
				dialog = new ProgressDialog(WebStoreActivity.this);
				dialog.setCancelable(false);
				dialog.setMessage(getResources().getString(R.string.progressing));
				dialog.show();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				for (int i = listIden.length - 1; i >= 0; i--) {
					try {
						// Identifiers are URL-encoded before the update, the same form used for
						// identifiers elsewhere in this class.
						String productIdentifier = java.net.URLEncoder.encode(listIden[i], "utf-8");
						SQLiteDatabase db = SessionData.getWriteableDb();
						TableItemCategory.updateUpdatedTime(db, productIdentifier, System.currentTimeMillis());
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void aVoid) {
				dialog.dismiss();
				// The exchanged page is reloaded only after every timestamp has been written and
				// the dialog is gone.
				loadDownloadedProduct(overrideUrl);
			}
		};
		async.execute();
	}

	/**
	 * Joins all non-default downloaded identifiers with commas, giving "a,b" for [a, b] and an
	 * empty value when none exist. The exchanged page opens with this list, and mReturnUrl is
	 * appended when it is known.
	 */
	private void loadDownloadedProduct(String url){
		ArrayList<String> list = TableItemCategory.getAllProductIdentifierWithoutDefault(SessionData.getWriteableDb());
		String products = "";
		if (!list.isEmpty()) {
			products = list.get(0);
			for (int i = 1; i < list.size(); i++) {
				products += "," + list.get(i);
			}
		}
		String urlDownloadProduct = String.format(Locale.US,"https://api.store.example/hellokitty/webview/exchanged?client_type=2&locale=%s&type=%s&product_identifiers=%s&max_stamp_id=%d&max_background_id=%d&max_font_id=%d",
				Locale.getDefault().getISO3Language(),
				SessionData.PRODUCT_TYPE,
				products,
				mMaxIdStamp,
				mMaxIdBackground,
				mMaxIdFont);
		if(mReturnUrl != null){
			checkInternetAndLoadUrl(urlDownloadProduct + "&" + RETURN_URL_KEY + mReturnUrl);
		}else{
			checkInternetAndLoadUrl(urlDownloadProduct);
		}
		
	}
	
	private static String escapeJsString(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '_' || c == '.' || c == '-') {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * On confirm, the category and all its products are flagged deleted (1) in the background,
	 * then the page's removeCategory removes the tile. Cancel only closes the dialog.
	 */
	private void showDialogConfirmDelete(final int cateId, final String identifier) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setMessage(getResources().getString(R.string.confirm_delete));
		alertBuilder.setPositiveButton(getResources().getString(R.string.delete_text), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							final ProgressDialog proDialog = new ProgressDialog(WebStoreActivity.this);
							AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {
								@Override
								protected void onPreExecute() {
									proDialog.setMessage(getResources().getString(R.string.deleting));
									proDialog.setCancelable(false);
									proDialog.show();
								}
								
								@Override
								protected Void doInBackground(Void... params) {
									SQLiteDatabase db = SessionData.getWriteableDb();
									TableItemCategory.updateIsDeleted(db, cateId, 1);
									TableItemProduct.updateIsDeletedColumnForAllRows(db, cateId, 1);
									return null;
								}
								
								@Override
								protected void onPostExecute(Void result) {
									proDialog.dismiss();
									String jsRemove = String.format(Locale.US, JS_DELETE_PRODUCT, escapeJsString(identifier));
									ALog.i(TAG, "jsRemove:"+jsRemove);
									checkInternetAndLoadUrl(jsRemove);
								}
								
							};
							// On API 11 and above the task runs on the thread pool, not on the
							// default serial queue shared with tasks started by execute.
							if (Build.VERSION.SDK_INT >= 11) {
								async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								async.execute();
							}
						}
					});
					alertBuilder.setNegativeButton(getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alertBuilder.create().show();
	}
	
	/**
	 * The deleted category ids are read on the calling thread before the task starts. The
	 * background step then sets the deleted flag back to 0 on each category and its products, and
	 * the exchanged page reloads.
	 */
	private void restoreDeletedProducts(final String overrideUrl) {
		final SQLiteDatabase db = SessionData.getWriteableDb();
		final ArrayList<Integer> listCateId = TableItemCategory.getAllDeletedCateIds(db);
		AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {
			ProgressDialog proDialog = new ProgressDialog(WebStoreActivity.this);
			@Override
			protected void onPreExecute() {
				proDialog.setMessage(getResources().getString(R.string.redownloading));
				proDialog.setCancelable(false);
				proDialog.show();
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				ALog.i("Cate LIST","" + listCateId.size());
				for (int cateId : listCateId) {
					TableItemCategory.updateIsDeleted(db, cateId, 0);
					TableItemProduct.updateIsDeletedColumnForAllRows(db, cateId, 0);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				proDialog.dismiss();
				loadDownloadedProduct(overrideUrl);
			}
		};
		if (Build.VERSION.SDK_INT >= 11) {
			async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			async.execute();
		}
	}
	
	/**
	 * Uses mCateData's sell_type and mInventory to choose a direct download, a billing purchase,
	 * or a download of an owned item. It needs internet and mounted external storage, and writes a
	 * short trace of the chosen branch to a text file there.
	 */
	public void checkSellTypeAndDownload(){
			if (HttpUtils.internetAvailable(WebStoreActivity.this)) {
				 if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
					 BufferedWriter bw = null;
					 try {
						 try {
						 File file = new File(Environment.getExternalStorageDirectory()+"/PapeERORRRR.txt");
							 if (!file.exists()) {
								 file.createNewFile();
							 }
							 FileWriter fw = new FileWriter(file.getAbsoluteFile());
							 bw = new BufferedWriter(fw);
						 } catch (IOException e) {
							 ALog.e("TAG", "ERROR = " + e.getMessage());
						 }
						 IabHelper iabHelper = mCategory.getIabHelper();
 							String iden = mCateData.get("product_identifier");
 							String sellType = mCateData.get("sell_type");
 							ALog.i("Item onClick", iden);
 							String content =  "*****\n";
 							try {
 								// This is the non-sell branch, taken when the inventory is unknown
 								// or sell_type is neither "sell" nor "sell_forever". "free" and
 								// "free_forever" download at once, and other types, such as "sell"
 								// while mInventory is still null, go to launchPurchaseFlow.
 								if (mInventory == null || (sellType == null) ||
 										(!sellType.equals("sell") &&
 										!sellType.equals("sell_forever"))) {
 									content +=  "FREE_FOREVER\n";
 									if (sellType.equals("free") ||
 											sellType.equals("free_forever")) {
 										if (mIsDownloadWithPoint) {
 											mProgressDownloadWithPoint = new ProgressDownloadWithPoint(false);
 											if (Build.VERSION.SDK_INT >= 11) {
 												mProgressDownloadWithPoint.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
 											} else {
 												mProgressDownloadWithPoint.execute();
 											}
 										} else {
 											mProgressDownload = new ProgressDownload(false);
 											if (Build.VERSION.SDK_INT >= 11) {
 												mProgressDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
 											} else {
 												mProgressDownload.execute();
 											}
 										}
 									} else {
 										iabHelper.launchPurchaseFlow(WebStoreActivity.this, iden, PURCHASE_REQUEST_CODE, mPurchaseFinishedListener);
 										content += "FREE_FOREVER PURCHASE_REQUEST_CODE\n";
 									}
 								} else {
 									// With points, the download starts without checking ownership.
 									// Otherwise an owned purchase downloads directly, and a
 									// missing one starts the billing flow, whose listener starts
 									// the download on success.
 									content +=  "SELL_FOREVER\n";
 									Purchase purchase = mInventory.getPurchase(iden);

 									content +=  "complete get purchase\n";


 									if (mIsDownloadWithPoint) {
 										mProgressDownloadWithPoint = new ProgressDownloadWithPoint(false);
 										if (Build.VERSION.SDK_INT >= 11) {
 											mProgressDownloadWithPoint.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
 										} else {
 											mProgressDownloadWithPoint.execute();
 										}
 									} else {
 										if (purchase == null) {
 											ALog.d("OnClick", "Purchase is null.");
 											iabHelper.launchPurchaseFlow(WebStoreActivity.this, iden, PURCHASE_REQUEST_CODE, mPurchaseFinishedListener);
 										} else {
 											mProgressDownload = new ProgressDownload(false);
 											if (Build.VERSION.SDK_INT >= 11) {
 												mProgressDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
 											} else {
 												mProgressDownload.execute();
 											}
 										}
 									}
 								}
 							} catch (IllegalStateException e) {

 								try {
 									iabHelper.flagEndAsync();
 								} catch (Exception e1) {
 									e1.printStackTrace();
 								}
 								content += "e1 : "+e.toString();
 								DialogUtil.showDialog(WebStoreActivity.this, R.string.error, R.string.billing_unavaiable).show();
 								ALog.e("TAG", "ERROR = " + e.getMessage());
 							}catch (Exception e) {
 								content += "e2 : "+e.toString();
 								ALog.e("TAG", "ERROR = " + e.getMessage());
 							}
						 // The trace is written whichever branch ran, including the exception text
						 // added by either catch.
						 if (bw != null) {
							 bw.write(content);
						 }
					 } catch (Exception e) {
						 e.printStackTrace();
					 } finally {
						 if (bw != null) {
							 try {
								 bw.close();
							 } catch (IOException e) {
								 e.printStackTrace();
							 }
						 }
					 }
				 }else {
					 DialogUtil.showDialog(WebStoreActivity.this, R.string.error, R.string.insert_sdcard).show();
			 	}
			}else {
				DialogUtil.showDialog(WebStoreActivity.this, R.string.error, R.string.internet_error_message).show();
		}
	}
	
	public static WebStoreActivity getInstance(){
		return instance;
	}
	
	/**
	 * Null until ProgressDownload or ProgressDownloadWithPoint creates the first SaveDataToFile.
	 */
	public SaveDataToFile getSaveDataToFile(){
		return mSaveDataToFile;
	}
	
	/**
	 * Dismisses the progress dialog only if it is showing and nulls the field, so the next
	 * SaveDataToFile builds a new one. Exceptions from the dismissal are logged and dropped.
	 */
	public void dismissSavedDataDialog(){
		try {
			if (mSavedDataDialog != null && mSavedDataDialog.isShowing()) {
				mSavedDataDialog.dismiss();
				mSavedDataDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void dismissSavedDataDialogWhenSuccess(){
		try {
			if (mSavedDataDialog != null && mSavedDataDialog.isShowing()) {
				mSavedDataDialog.dismiss();
				mSavedDataDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Tells the page to put its download button back in the idle state. It is called after
	 * failures, cancels and purchase results.
	 */
	public void setDownloadButton() {
		mWvStore.loadUrl(JS_RESET_DOWNLOAD);
	}

	/**
	 * Sorts single-pointer flings into four directions, returning true for a recognised one and
	 * false otherwise. Besides logging, it takes no action.
	 */
	private class CustomeGestureDetector extends GestureDetector.SimpleOnGestureListener {
		/**
		 * sqrt(3)/3 is about 0.577, the tangent of 30 degrees. A horizontal fling counts only if
		 * its path is within 30 degrees of the horizontal.
		 */
		private final float TAN_30 = FloatMath.sqrt(3)/3;
		final float ICON_AREA_HEIGHT = 200;
		
		@Override
        public boolean onDown(MotionEvent event) {
			ALog.i(TAG,"CustomeGestureDetector: onDown");
            return super.onDown(event);
        }

	    @Override
	    public boolean onFling(final MotionEvent e1, final MotionEvent e2,
	    		final float velocityX, final float velocityY) {
				ALog.i(TAG,"CustomeGestureDetector: onFling");
				// Missing events and multi-touch gestures are rejected before any distance is
				// measured.
				if (e1 == null || e2 == null) return false;
	            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
	                return false;
	            }
	            final float dy = Math.abs(e2.getY() - e1.getY());
	            final float dx = Math.abs(e2.getX() - e1.getX());
	            // dy/dx is a float division, so dx = 0 gives Infinity (or NaN for 0/0), and either
	            // one fails the TAN_30 >= tan test.
	            float tan = dy/dx;
	            try {
	            	// Moving left by 150 px and down by 60 px gives tan 0.4. With |velocityX| =
	            	// 1000, this counts as right to left only if it starts above y = 200 while the
	            	// page is scrolled less than 200 px.
	            	if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 800
	            			&& TAN_30 >= tan
	            			&& ICON_AREA_HEIGHT > mWvStore.getScrollY()
	            			&& ICON_AREA_HEIGHT > e1.getY()) {
						ALog.i(TAG,"CustomeGestureDetector: right to left swipe"+" e1.Y:"+e1.getY()+"\nScroll Y"+
								mWvStore.getScrollY()+" Scale:"+mWvStore.getScaleY()+"\nContentHeight()"+mWvStore.getContentHeight());

                    return true;
	            } else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 800
	                    && TAN_30 >= tan) {
					ALog.i(TAG,"CustomeGestureDetector: left to right swipe");
	                return true;
	            } else if (e1.getY() - e2.getY() > 100
	            		&& Math.abs(velocityY) > 800
	            		&& mWvStore.getScrollY() >= mWvStore.getScale() * (mWvStore.getContentHeight() - mWvStore.getHeight())) {
                    ALog.i(TAG, "CustomeGestureDetector: bottom to top");
                    return true;
	            } else if (e2.getY() - e1.getY() > 100 && Math.abs(velocityY) > 800) {
					ALog.i(TAG,"CustomeGestureDetector: top to bottom");
                    return true;
                }
	            }catch(Exception e){

	            }

	            return false;
	    }
	}

	/**
	 * Fetches the product detail JSON for one identifier into mCateData off the UI thread, then
	 * runs checkSellTypeAndDownload. A null obj, from a failed request or a missing field, shows
	 * the "item deleted" toast instead.
	 */
	private class GetCategoryTask extends AsyncTask<String, Void, Void> {

		JSONObject obj;
		
		@Override
		protected Void doInBackground(String... params) {
			// Cleared first, so a failed fetch never leaves the previous product's details in
			// place.
			mCateData.clear();
			String rawUrl = "http://api.store.example/hellokitty/api/get_product_detail_v2?client_type=2&with_bg_color=1&product_identifier=" + params[0]
					+ SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();
			ALog.e("Url", "" + rawUrl);
			obj = HttpUtils.getJSONFromUrl(rawUrl);
			ALog.e("JSON", "" + obj);
			if (obj == null) {
				return null;
			}
			try {
				// getString throws JSONException for any missing key. The catch below then sets
				// obj to null, so no download starts with partial data.
				mCateData.put("categoryId", obj.getString("categoryId"));
				mCateData.put("product_name", obj.getString("product_name"));
				mCateData.put("owner", obj.getString("owner"));
				String image = obj.getString("image");
				image = image.replace("\\", "");
				mCateData.put("image", image);
				mCateData.put("sell_type", obj.getString("sell_type"));
				mCateData.put("sell_from", obj.getString("sell_from"));
				mCateData.put("sell_to", obj.getString("sell_to"));
				mCateData.put("duration", obj.getString("duration"));
				String productIden = obj.getString("product_identifier");
				try {
					// Encoded like mDetailIdentifier in doActionOverrideUrl, so
					// SaveDataToFile.doProgress can compare the two, and the buy URLs get a
					// query-ready value.
					productIden =  java.net.URLEncoder.encode(productIden, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
				mCateData.put("product_identifier", productIden);
				mCateData.put("product_type", obj.getString("product_type"));
				mCateData.put("intro_imagr1_url", obj.getString("intro_imagr1_url"));
				mCateData.put("intro_imagr2_url", obj.getString("intro_imagr2_url"));
				mCateData.put("description_html", obj.getString("description_html"));
			} catch (Exception e) {
				e.printStackTrace();
				obj = null;
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (obj == null) {
			Toast.makeText(WebStoreActivity.this, WebStoreActivity.this.getResources().getString(R.string.item_has_been_deleted_from_server), Toast.LENGTH_SHORT).show();
			return;
			}
			checkSellTypeAndDownload();
			
		}
	}
	
	/**
	 * Fetches the advertising id to use as the store id, falls back to a random UUID when none was
	 * obtained, and saves the result as pape_store_id on the UI thread.
	 */
	private class GetAdvertisingID extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();	
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			try {
				AdvertisingIdClient.Info adInfo =  AdvertisingIdClient.getAdvertisingIdInfo(WebStoreActivity.this);
				mStoreID = adInfo.getId();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (GooglePlayServicesRepairableException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (GooglePlayServicesNotAvailableException e) {
				e.printStackTrace();
			}
			ALog.i("DEV - AdvertisingIdClient: ",mStoreID);
			if(mStoreID == "" || mStoreID == null){
				mStoreID = UUID.randomUUID().toString();
				ALog.i("DEV - Create random UUID: ",mStoreID);
			}
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			SharedPreferences.Editor editor = getSharedPreferences("HomeScreenActivity", Context.MODE_PRIVATE).edit();
			editor.putString("pape_store_id", mStoreID);
			editor.commit();	
		}
	}
	
	/**
	 * Registers the device for point purchases and gets an access token. If the register response
	 * has no access_token, it posts the store id to the users/token endpoint and reads "token"
	 * instead. The result is saved as pape_store_token.
	 */
	private class UserRegister extends AsyncTask<Void, Void, Void>{

		private String appVersion;
		private int osVersion;
		private String locale;
		
		private JSONObject mJsonObj;
		private JSONObject mJsonObjToken;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			PackageInfo pInfo = null;
	        try {
	        	pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        } catch (PackageManager.NameNotFoundException e) {
	            e.printStackTrace();
	        }
	        // The app's version name, the SDK level and the default locale's country become the
	        // register URL's parameters, together with mStoreID.
	        appVersion = pInfo.versionName;
	        osVersion = Build.VERSION.SDK_INT;
	        locale = Locale.getDefault().getCountry();
			
		}

		@Override
		protected Void doInBackground(Void... params) {
			String buyproductUrl = String.format(Locale.US, Define.BUY_PRODUCT_WITH_POINT_REGISTER_URL,
					appVersion,
					mStoreID,
					osVersion,
					locale);
			ALog.d("BUY_PRODUCT_WITH_POINT_URL", buyproductUrl);
			
			mJsonObj = HttpUtils.getJSONFromUrl(buyproductUrl);
			ALog.d("Buy product with point jsObj received = ", String.valueOf(mJsonObj != null));
			
			// A null response makes getString throw as well, so the token-endpoint fallback covers
			// failed requests as well as a missing key.
			try {
				mStoreUserToken = mJsonObj.getString("access_token");
			} catch (Exception e) {
				e.printStackTrace();
				
				buyproductUrl = "http://api.store.example/hellokitty/api/users/token";
				ALog.d("BUY_PRODUCT_WITH_POINT_GET_TOKEN", buyproductUrl);
				mJsonObjToken = HttpUtils.postUserToken(buyproductUrl, mStoreID);
				ALog.d("Buy product with point jsObj Token received = ", String.valueOf(mJsonObjToken != null));
				
				try {
					mStoreUserToken = mJsonObjToken.getString("token");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			ALog.d("Buy product with point mStoreUserToken set = ",
					String.valueOf(mStoreUserToken != null && mStoreUserToken.length() > 0));
			
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			SharedPreferences.Editor editor = getSharedPreferences("HomeScreenActivity", Context.MODE_PRIVATE).edit();
			// putString with null removes the key, so when no token was obtained, the next
			// onCreate reads "" and runs the registration again.
			editor.putString("pape_store_token", mStoreUserToken);
			editor.commit();	
		}
	}
	/**
	 * Uses the buy response to queue the package download with DownloadManager, and saves a
	 * serialized CategoryFileObject with a preview image under the download id. It also starts
	 * mSubAsync to poll progress, which goes to the page and to mSavedDataDialog. Cancelling the
	 * dialog stops the task and the poller and removes the queued download.
	 */
	public class SaveDataToFile extends AsyncTask<Void, Integer, Void> {

		/**
		 * Set to false when the package URL is missing or no download id was returned.
		 * onPostExecute then resets the page button and closes the dialog.
		 */
		private boolean mSuccess = true;

		private final JSONObject jsObj;
		private int mPercent = 0;
		/**
		 * Becomes true once 100 is reported. Later updates retitle the dialog as saving and stop
		 * sending JavaScript to the page.
		 */
		private boolean mDownloaded = false;
		Boolean faster = false;
		/**
		 * Captured at construction from mCateData, so progress stays tied to this product even if
		 * a later GetCategoryTask refills mCateData.
		 */
		private String mDownloadingIden;

		public SaveDataToFile(JSONObject js) {
			jsObj = js;
			mDownloadingIden = mCateData.get("product_identifier");
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ALog.e("SaveDataToFile onPreExecute", "SaveDataToFile onPreExecute");
			// Reset before the background step, so the cancel listener never removes an id left
			// over from an earlier download.
			mDownloadId = DOWNLOAD_ID_NONE;

			// A dialog still on screen is reused. ProgressDownload nulls the field when the dialog
			// is not showing, so a new one is built here.
			if (mSavedDataDialog == null) {
				mSavedDataDialog = new ProgressDialog(WebStoreActivity.this);
				mSavedDataDialog.setTitle(getResources().getString(R.string.downloading));
				mSavedDataDialog.setMessage("0%");
				mSavedDataDialog.setCancelable(true);
				mSavedDataDialog.setCanceledOnTouchOutside(false);
				mSavedDataDialog.setButton(DialogInterface.BUTTON_NEGATIVE, WebStoreActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				mSavedDataDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						setDownloadButton();
						// Cancels the current mSaveDataToFile and the poller, then removes the
						// queued DownloadManager entry. A SQLiteException from the removal is
						// caught.
						mSaveDataToFile.cancel(true);
						if (mSubAsync != null) {
							mSubAsync.cancel(true);
						}
						if (mDownloadId != DOWNLOAD_ID_NONE) {
							try {
								DownloadManager download = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
								download.remove(mDownloadId);
							} catch (SQLiteException e) {
								e.printStackTrace();
							}
						}
					}
				});
				try {
					ALog.e("SaveDataToFile onPreExecute", "mSavedDataDialog:" + String.valueOf(mSavedDataDialog));
					mSavedDataDialog.show();
				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
			mDownloaded = false;
		}

		@Override
		protected Void doInBackground(Void... params) {
			String packageUrl = null;
			try {
				// Without a package URL the task fails at once. The error dialog is posted with
				// runOnUiThread because doInBackground runs off the UI thread.
				packageUrl = jsObj.getString(DownloadCategoryActivity.PACK_URL_TAG);
			} catch (JSONException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
				mSuccess = false;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DialogUtil.showDialog(WebStoreActivity.this, R.string.error, R.string.internet_error_message).show();
					}
				});
				return null;
			}
			
			if (isCancelled()) {
				return null;
			}

			ALog.i("ProgressDownload onPostExecute", "DOWNLOAD URL: " + packageUrl);
			// The file name is the text after the first '=', so ".../get?file=abc.zip" gives
			// "abc.zip". It goes into mCateData before mCateData is passed to
			// HttpUtils.downloadFile.
			String fileName = packageUrl.substring(packageUrl.indexOf("=") + 1);
			ALog.d("ProgressDownload onPostExecute", "DOWNLOADED FILENAME: " + fileName);
			mCateData.put("fileName", fileName);

			Uri downloadedUri = Uri.parse(packageUrl);
			// DOWNLOAD_ID_NONE here means the download was not queued, and the metadata step below
			// is skipped.
			mDownloadId = HttpUtils.downloadFile(WebStoreActivity.this, downloadedUri, mCateData);
			if (isCancelled()) {
				return null;
			}
			ALog.d("DownloadCategoryActivity.doInBackground", "downloadId=" + mDownloadId);
			if (mDownloadId != DOWNLOAD_ID_NONE) {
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
				
				final String urlImage = mCateData.get("image");
				
				// A cached cover image is encoded straight away. Otherwise LoadImageTask fetches
				// it, and its callback saves the object later, possibly after polling has started.
				if (urlImage != null && DownloadUtil.existImageCacheWithURL(WebStoreActivity.this, urlImage)) {
					ALog.i("URL Image", urlImage + "  exist");
					Bitmap bm = DownloadUtil.getImageCacheFromURL(WebStoreActivity.this, urlImage);
					byte[] b = EncodeImageUtil.encodeBitmap(bm);
					// An encoded preview of more than 1,000,000 bytes is replaced by the smaller
					// preview encoding.
					if (b != null && b.length > 1000000) {

						b = EncodeImageUtil.encodeBitmapPreview(bm);
					}

					categoryObj.setPreviewByte(b);
					categoryObj.setDownloadedTime(System.currentTimeMillis());
					saveCateObjToFile(mDownloadId, categoryObj);
				} else {
					ALog.i("DownloadUtil Image", " DownloadUtil LoadImageTask");
					DownloadUtil.LoadImageTask as = new DownloadUtil.LoadImageTask(
							urlImage, new DownloadUtil.LoadImageTaskCallback() {

								@Override
								public void onLoadImageComplete(Drawable dr) {
									byte[] b = EncodeImageUtil.encodeDrawable(dr);
									if (b != null && b.length > 1000000) {

										b = EncodeImageUtil.encodeDrawablePreview(dr);
									}

									categoryObj.setPreviewByte(b);
									categoryObj.setDownloadedTime(System.currentTimeMillis());
									saveCateObjToFile(mDownloadId, categoryObj);
								}
							});
					if (Build.VERSION.SDK_INT >= 11) {
						as.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						as.execute();
					}
				}

			} else {
				mSuccess = false;
			}
			if (isCancelled()) {
				return null;
			}

			// polls DownloadManager and reports progress until the download completes
			mSubAsync = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
					double progress = 0;
					int errCount = 0;
					// The loop polls every 100 ms. It ends at 100 percent, on cancel, when
					// offline, when the row is gone (for example after remove on cancel) or on a
					// failed status.
					while (progress < 100) {
						if (isCancelled()) break;
						boolean isInternetAvaiable = HttpUtils.internetAvailable(WebStoreActivity.this);
						if (!isInternetAvaiable) {
							break;
						}

						Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(mDownloadId));

						if (cursor == null || !cursor.moveToFirst()) {
							if (cursor != null && !cursor.isClosed()) {
								cursor.close();
							}
							break;
						}
						int statusIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
						int status = cursor.getInt(statusIndex);
						// A failed download closes the progress dialog and resets the page button
						// on the UI thread.
						if (status == DownloadManager.STATUS_FAILED) {
							cursor.close();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dismissSavedDataDialog();
									setDownloadButton();
								}
							});
							break;
						}
						// Counts consecutive paused polls, and any other status resets the count.
						// On KitKat the fifth one in a row (about half a second) restarts the
						// whole download through redownloadWhenSpecialError.
						if(status == DownloadManager.STATUS_PAUSED){
							errCount++;
							if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && errCount == 5){
								ALog.i("mSubAsync", "VERSION_CODES:" + Build.VERSION.SDK_INT);
								redownloadWhenSpecialError();
							}
						}else {
							errCount = 0;
						}
						int sizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
						int downloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
						long size = cursor.getInt(sizeIndex);
						long downloaded = cursor.getInt(downloadedIndex);

						// size is -1 until the total is known, and progress keeps its last value.
						// 512000 of 2048000 bytes gives 25.0, reported as 25.
						if (size != -1) {
							progress = downloaded * 100.0 / size;
						}
						ALog.e("", "progress: " + progress + "||size:" + size + "||downloaded:" + downloaded);
						doProgress((int)Math.round(progress));
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					if (isCancelled()) {
						return;
					}
					try {
						new CheckDownloadedFile(WebStoreActivity.this, CheckDownloadedFile.FROM_WEB_STORE).checkDownload();
					} catch (Exception e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
				}
			};
			if (Build.VERSION.SDK_INT >= 11) {
				mSubAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mSubAsync.execute();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result){
			super.onPostExecute(result);
			ALog.e("DownloadCategoryActivity.SaveDataToFile",
					"onPostExecute");
			
			if (!mSuccess) {
				try {
					setDownloadButton();
					if (mSavedDataDialog.isShowing()) {
						mSavedDataDialog.dismiss();
						mSavedDataDialog = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}		
				return;
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			ALog.e("SaveDataToFile onProgressUpdate", "mSavedDataDialog:" + String.valueOf(mSavedDataDialog) + " Downloaded:" + mDownloaded);
			if (mDownloaded) {
				if (mSavedDataDialog != null) {
					mSavedDataDialog.setTitle(getResources().getString(R.string.saving));
				}
			} else {
				ALog.i("", "values[0]:" + values[0]);

				String urlProgressUpdate = String.format(Locale.US, JS_UPDATE_PROGRESS, values[0]);
				mWvStore.loadUrl(urlProgressUpdate);
			}
			if (mSavedDataDialog != null) {
				mSavedDataDialog.setMessage(values[0] + "%");
			}
			if (values[0] == 100) {
				mDownloaded = true;
			}
		}

		/**
		 * Called from the poller's background thread. Nothing is published once mDetailIdentifier
		 * changes, for example to null after any other navigation.
		 */
		public void doProgress(int percent) {
			if (mDownloadingIden.equals(mDetailIdentifier)) {
				publishProgress(Integer.valueOf(percent));
			}
		}

		public int getPercent() {
			return mPercent;
		}

		/**
		 * Writes the object with Java serialization to a file named by the download id in the
		 * private papedata directory, then runs CheckDownloadedFile. IO errors are logged, and the
		 * stream is flushed and closed in finally.
		 */
		private void saveCateObjToFile(long downloadId, CategoryFileObject obj) {
			ObjectOutputStream output = null;
			try {
				File dir = WebStoreActivity.this.getDir("papedata",
						MODE_PRIVATE);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File objectFile = new File(dir, downloadId + "");
				output = new ObjectOutputStream(
						new FileOutputStream(objectFile));
				output.writeObject(obj);
				ALog.e("SaveDataToFile onPostExecute",
						"SAVE FILENAME: " + downloadId);
				try {
					new CheckDownloadedFile(WebStoreActivity.this,
							CheckDownloadedFile.FROM_WEB_STORE)
							.checkDownload();
				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			} catch (FileNotFoundException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			} catch (IOException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			} finally {
				if (output != null) {
					try {
						output.flush();
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * Calls the buy endpoint for mCateData's identifier. A non-null response while online starts
	 * SaveDataToFile, and anything else shows the internet error and resets the page button. A
	 * retry (isDownloadAgain) skips the dialog and the startDownload call.
	 */
	private class ProgressDownload extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;
		private JSONObject mJsonObj;
		private boolean isDownloadAgain = false;
		
		public ProgressDownload(boolean isDownloadAgain){
			super();
			this.isDownloadAgain = isDownloadAgain;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ALog.e("ProgressDownload", "onPreExecute");
			if (!isDownloadAgain) {
				dialog = new ProgressDialog(WebStoreActivity.this);
				dialog.setMessage(getResources().getString(R.string.loading));
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(true);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, WebStoreActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						setDownloadButton();
						// Cancelling through the dialog resets the page button and cancels this
						// task, so no SaveDataToFile is started.
						ProgressDownload.this.cancel(true);
						Log.e("ProgressDownload", "canceled");
					}
				});
				dialog.show();
				mWvStore.loadUrl(JS_START_DOWNLOAD);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			ALog.e("ProgressDownload", "doInBackground");
			String buyproductUrl = "http://api.store.example/hellokitty/api/buy?client_type=2&type=buy&product_identifier=" + mCateData.get(
					"product_identifier") + SMPSClient.getSMPSUserReq()
					+ SGTKClient.getSGTKUserReq();
			ALog.d("ProgressDownload inBackground", "BUY_PRODUCT_URL: " + buyproductUrl);
			
			mJsonObj = HttpUtils.getJSONFromUrl(buyproductUrl);
			ALog.d("ProgressDownload.doInbackground", "jsObj=" + mJsonObj);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ALog.e("ProgressDownload", "onPostExecute");
			try {
				// The dismiss call sits in try/catch, which also covers a retry, where no dialog
				// was created.
				dialog.dismiss();
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			if (isCancelled()) {
				return;
			}
			
			if (mJsonObj != null && HttpUtils.internetAvailable(WebStoreActivity.this)) {
				mSaveDataToFile = new SaveDataToFile(mJsonObj);
				// A dialog no longer on screen is dropped so SaveDataToFile creates a new one, and
				// a showing one is kept for reuse.
				if (mSavedDataDialog == null
						|| !mSavedDataDialog.isShowing()) {
					mSavedDataDialog = null;
				}
				if (Build.VERSION.SDK_INT >= 11) {
					mSaveDataToFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					mSaveDataToFile.execute();
				}
			} else {
				DialogUtil.showDialog(WebStoreActivity.this, R.string.error, R.string.internet_error_message).show();
				setDownloadButton();
			}
		}
	}

	/**
	 * Restarts the current download from the buy step. It cancels a running or finished
	 * SaveDataToFile and its poller, removes the DownloadManager entry, then starts a retry task
	 * of the kind chosen by mIsDownloadWithPoint, without a loading dialog. It does nothing while
	 * no SaveDataToFile exists.
	 */
	public void redownloadWhenSpecialError() {
		ALog.e(TAG, "startSaveDataToFile mSaveDataToFile:" + mSaveDataToFile);
		if (mSaveDataToFile != null) {
			ALog.e("startSaveDataToFile", "status:"+mSaveDataToFile.getStatus());
			if (mSaveDataToFile.getStatus() == AsyncTask.Status.RUNNING
					|| mSaveDataToFile.getStatus() == AsyncTask.Status.FINISHED) {
				mSaveDataToFile.cancel(true);
				if (mSubAsync != null) {
					mSubAsync.cancel(true);
				}
				if (mDownloadId != DOWNLOAD_ID_NONE) {
					DownloadManager download = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
					download.remove(mDownloadId);
				}
			}
			if (!mIsDownloadWithPoint) {
				mProgressDownload = new ProgressDownload(true);
				if (Build.VERSION.SDK_INT >= 11) {
					mProgressDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					mProgressDownload.execute();
				}
			} else {
				mProgressDownloadWithPoint = new ProgressDownloadWithPoint(true);
				if (Build.VERSION.SDK_INT >= 11) {
					mProgressDownloadWithPoint.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					mProgressDownloadWithPoint.execute();
				}
			}
			
		}
	}

	/**
	 * Same flow as ProgressDownload, but it posts the store id, client type 2, SDK level, language
	 * and token to the buy_with_point endpoint. A response error of 2 opens a charge prompt, and
	 * any other value, or a missing key read as 0, continues to SaveDataToFile.
	 */
	private class ProgressDownloadWithPoint extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;
		private JSONObject mJsonObj;
		private boolean isDownloadAgain = false;
		
		public ProgressDownloadWithPoint(boolean isDownloadAgain){
			super();
			this.isDownloadAgain = isDownloadAgain;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ALog.e("ProgressDownload with point", "onPreExecute");
			if (!isDownloadAgain) {
				dialog = new ProgressDialog(WebStoreActivity.this);
				dialog.setMessage(getResources().getString(R.string.loading));
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(true);
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, WebStoreActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						setDownloadButton();
						ProgressDownloadWithPoint.this.cancel(true);
						Log.e("ProgressDownload", "canceled");
					}
				});
				dialog.show();
				mWvStore.loadUrl(JS_START_DOWNLOAD);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			ALog.e("ProgressDownload", "doInBackground");
			// Holds the ISO3 language of the default locale, such as "jpn", and is passed as the
			// fifth argument of postData.
			String country = Locale.getDefault().getISO3Language();
			String buyproductUrl = "http://api.store.example/hellokitty/api/buy_with_point?client_type=2&type=buy&product_identifier=" + mCateData.get(
					"product_identifier") + SMPSClient.getSMPSUserReq()
					+ SGTKClient.getSGTKUserReq();
			ALog.d("ProgressDownload inBackground with point", "BUY_PRODUCT_URL: " + buyproductUrl);
			
			mJsonObj = HttpUtils.postData(buyproductUrl, mStoreID, 2, ""+Build.VERSION.SDK_INT, country, mStoreUserToken);
			ALog.d("ProgressDownload.doInbackground with point", "jsObj=" + mJsonObj);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ALog.e("ProgressDownload with point", "onPostExecute");
			try {
				dialog.dismiss();
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			if (isCancelled()) {
				return;
			}
			
			if (mJsonObj != null && HttpUtils.internetAvailable(WebStoreActivity.this)) {
	        	int err = 0;
				try {
	        	err = mJsonObj.getInt("error");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// error 2: not enough coins, offer to open the offer wall
				if(err==2){
	    			setDownloadButton();
		    		new AlertDialog.Builder(WebStoreActivity.this)
		    				.setTitle("コインが不足しています。")
			    			.setMessage("チャージしますか？")
			    		    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			    		        @Override
			    		        public void onClick(DialogInterface dialog, int which) {
			    		        	// On yes, ADAService is set up with the app id and site key
			    		        	// from resources, then the offer wall opens for the media id
			    		        	// and mStoreID.
			    		        	new ADAServiceOption();
										ADAService.setup(WebStoreActivity.this,
												Integer.parseInt(getResources().getString(R.string.appdrive_asia_appid)),
												getResources().getString(R.string.appdrive_asia_sitekey));
										ADAService.openOfferWall(WebStoreActivity.this,
												Integer.parseInt(getResources().getString(R.string.appdrive_asia_mediaid)),
											mStoreID);
			    		            dialog.dismiss();
			    		        }
			    		    })
			    		    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			    		        @Override
			    		        public void onClick(DialogInterface dialog, int which) {
			    		            dialog.dismiss();
			    		        }
			    		    })
			    		    .setIcon(android.R.drawable.ic_dialog_alert)
			    		    .show();
	    			}else{
						mSaveDataToFile = new SaveDataToFile(mJsonObj);
						if (mSavedDataDialog == null
								|| !mSavedDataDialog.isShowing()) {
							mSavedDataDialog = null;
						}
			    		if (Build.VERSION.SDK_INT >= 11) {
			    			mSaveDataToFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							mSaveDataToFile.execute();
						}
	    			}
				
				
			} else {
				DialogUtil.showDialog(WebStoreActivity.this, R.string.error, R.string.internet_error_message).show();
				setDownloadButton();
			}
		}
	}

	// receives the queried inventory and pushes the prices to the page
	private Category.SetDataCallBack mSetFeatureDataCallBack = new Category.SetDataCallBack() {

		@Override
		public void setDataToList(Inventory inv, Dialog mDialog) {
			ALog.i(TAG,"inventory:" + inv);
			// A null inventory changes nothing, and the pending identifiers stay queued for the
			// next query.
			if (inv == null) return;
			try {
				mInventory = inv;
				JSONArray jsonIdentifiers = new JSONArray();
				for (String identifier : mListIdentifiers) {
					// Identifiers without SKU details are neither sent nor cached, so the page's
					// next request queries them again.
					if (inv.getSkuDetails(identifier) == null) continue;
					String price = inv.getSkuDetails(identifier).getPrice();
					JSONObject jsObj = new JSONObject();
					jsObj.put("product_identifier", identifier);
					jsObj.put(WebStoreActivity.PRICE_KEY, price);
					jsonIdentifiers.put(jsObj);
					if (!mIdentifiers.contains(identifier)) {
						mIdentifiers.add(identifier);
						mPrices.add(price);
					}
				}
				mListIdentifiers.clear();

				ALog.i(TAG, jsonIdentifiers.toString());
				// Two found SKUs produce
				// updatePrice('[{"product_identifier":"a","price":"..."},{...}]'). It is posted
				// with runOnUiThread because WebView calls must run on the UI thread.
				final String jsUpdatePrice = String.format(Locale.US, JS_UPDATE_PRICE, jsonIdentifiers.toString());
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mWvStore.loadUrl(jsUpdatePrice);						
					}
				});
						
				if (mDialog != null) {
					mDialog.dismiss();
				}
			} catch (Exception e) {
				ALog.e(TAG, "ERROR = " + e.getMessage());
				e.printStackTrace();
			}
		}
	};

	/**
	 * Methods of this class are called by page scripts on a WebView background thread, so every
	 * WebView call is posted to the UI thread.
	 */
	class MyJavaScriptInterface {
		@JavascriptInterface
		public void showProductIdentifiers(String iden) {
			ALog.i("MyJavaScriptInterface", "showProductIdentifiers:" + iden);
			JSONArray jsonIdentifiers = new JSONArray();
			String[] listIdentifiers = iden.split(",");
			for (int i = 0; i < listIdentifiers.length; i++) {
				if (mIdentifiers.contains(listIdentifiers[i])) {
					try {
						JSONObject jsObj = new JSONObject();
						jsObj.put("product_identifier", listIdentifiers[i]);
						jsObj.put(WebStoreActivity.PRICE_KEY, mPrices.get(mIdentifiers.indexOf(listIdentifiers[i])));
						jsonIdentifiers.put(jsObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					mListIdentifiers.add(listIdentifiers[i]);
				}
			}

			final String jsUpdatePrice = String.format(Locale.US, JS_UPDATE_PRICE, jsonIdentifiers.toString());
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mWvStore.loadUrl(jsUpdatePrice);
				}
			});

			if (!mListIdentifiers.isEmpty()) {
				mCategory.queryInventory(mListIdentifiers, mSetFeatureDataCallBack, null);
			}
		}
	}

	/**
	 * On success and while online, starts the download task that matches mIsDownloadWithPoint, and
	 * offline shows the internet error. A failed purchase starts no download.
	 */
	private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener 
	= new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result,
				Purchase purchase) {
			ALog.d("mPurchaseFinishedListener", "Result=" + result.isSuccess());
			if (result.isSuccess()) {
				if (HttpUtils.internetAvailable(WebStoreActivity.this)) {
					if (!mIsDownloadWithPoint) {
						mProgressDownload = new ProgressDownload(false);
						if (Build.VERSION.SDK_INT >= 11) {
							mProgressDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							mProgressDownload.execute();
						}
					} else {
						mProgressDownloadWithPoint = new ProgressDownloadWithPoint(false);
						if (Build.VERSION.SDK_INT >= 11) {
							mProgressDownloadWithPoint.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							mProgressDownloadWithPoint.execute();
						}
					}
				} else {
					DialogUtil.showDialog(WebStoreActivity.this, R.string.error, R.string.internet_error_message).show();
				}
			} else {
				result.isFailure();
			}
		}
	};
}
