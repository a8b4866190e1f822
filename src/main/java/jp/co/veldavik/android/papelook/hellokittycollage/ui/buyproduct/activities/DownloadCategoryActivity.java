/*
 * Shows content categories in a swipeable pager, either ones offered by the shop or ones already
 * downloaded, and drives buying and downloading the selected one. Callers set static state
 * (inventory info, start page, source screen, downloaded list) before launch, and onCreate picks
 * the shop-inventory mode or the downloaded-list mode from sSourceActivity; each page change
 * rebuilds the item previews below the pager. A download click goes through the billing helper
 * when needed. ProgressDownload then fetches the pack JSON, and SaveDataToFile hands the pack URL
 * to DownloadManager, serializes a CategoryFileObject keyed by the download id and starts a nested
 * task that polls the download for progress. finish() clears the static state so the next launch
 * starts from defaults.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.config.Define;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.CategoryFileObject;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.CheckDownloadedFile;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.view.VerticalScrollView;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.http.HttpUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.newcropimage.CropImageActivity2;
import jp.co.veldavik.android.papelook.hellokittycollage.sgtk.SGTKClient;
import jp.co.veldavik.android.papelook.hellokittycollage.smps.SMPSClient;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.HomeScreenActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.WebViewActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.NewEditPhotoActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.BitmapUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DecodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DialogUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DownloadUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.EncodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.JSONUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class DownloadCategoryActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Bookkeeping for loading the thumbnails of large downloaded lists bit by bit: mTotalAsyn is
	 * the item count, mCountAsynCalled the exclusive end of the items already queued, and
	 * mCountAsynFinished counts decode tasks completed since the last batch. mTotalAsyn stays 0
	 * unless setImageTableLayout takes the batched path, and SetDownloadedCategoryTask only
	 * batches when it is above MAX_POOL_ASYNC.
	 */
	private int mCountAsynCalled;
	private int mCountAsynFinished = 0;
	private int mTotalAsyn;

	/**
	 * Saving dialog for the pack download, shared across SaveDataToFile runs so that a re-download
	 * keeps the dialog already on screen instead of opening a second one.
	 */
	private ProgressDialog mSavedDataDialog;
	/**
	 * Static so that the static setInventoryInfo can make the live pager re-read its page count;
	 * set to null on the UI thread when the activity finishes.
	 */
	private static DownloadCategorySlidePagerAdapter sSlideAdapter;
	private ViewPager mPager;
	private static DownloadCategoryActivity instance;
	private ViewSwitcher mVsherDownloadItemFragment;
	private LinearLayout mLlHsvDownloadItemFramgent;
	private TableLayout mTblDownloadItem;
	/**
	 * Data map of the category on screen, taken from the inventory list by displayCategoryTable;
	 * the download tasks read its keys, and SaveDataToFile adds a fileName entry to it.
	 */
	private HashMap<String, String> mCateData;
	/**
	 * mImageUrlList, mThumbUrlList and mColor are parallel lists filled by GetProductDetails, one
	 * entry per item, so index i of each describes the same item; all three are recreated on every
	 * displayCategoryTable call.
	 */
	private ArrayList<String> mImageUrlList;
	private ArrayList<String> mThumbUrlList;
	private JSONObject mJsonObj;
	private ArrayList<String> mColor;
	/**
	 * Page index shared by the pager, displayCategoryTable, setDownloadedCategory and
	 * DisplayDownloadedCategoryTask; static so a caller can choose the first page before launch,
	 * and reset to 0 in finish.
	 */
	private static int sCurrentCategoryIndex;
	private boolean mFirstCreate = true;
	/* Title */
	private TextView mTitleText;
	/* Button download */
	private Button mBtnDownloadTop;
	private Button mBtnDownloadBottom;
	/**
	 * When true, a category that is already downloaded keeps an enabled download button, because
	 * displayCategoryTable then skips disabling it.
	 */
	private static boolean sForceEnableDownload;
	/**
	 * Screen that opened this activity; -1 means none was set. LIST_DOWNLOADED_CATEGORY_ACTIVITY
	 * switches the whole activity to the downloaded-list mode, and PREVIEW_PHOTO_ACTIVITY_CODE
	 * makes a successful download finish the activity.
	 */
	private static int sSourceActivity = -1;
	private boolean mFromCropScreen = false;
	/**
	 * Products of the downloaded category on the current page, loaded by
	 * DisplayDownloadedCategoryTask on a worker thread and read by the layout builders on the UI
	 * thread.
	 */
	ArrayList<TableItemProduct> downloadedProducts = null;
	/**
	 * Downloaded lists longer than this are not queued all at once: the first 128 items load first
	 * and the rest follow as decodes finish, see SetDownloadedCategoryTask.
	 */
	private static final int MAX_POOL_ASYNC = 128;

	/**
	 * @param sourceActivity
	 *            the sourceActivity to set
	 */
	public static void setSourceActivity(int sourceActivity) {
		sSourceActivity = sourceActivity;
	}

	public static final String KEY_CATEGORY_DATA = "category_list";
	public static final String KEY_INVENTORY = "inventory";
	public static final String ARG_PAGE_NUM = "page_num";
	public static final int TABLE_VIEW = 0;
	public static final int HORIZONTAL_VIEW = 1;
	/**
	 * DownloadManager id of the current pack download, or DOWNLOAD_ID_NONE; used to remove the
	 * download on cancel or re-download and as the name of the saved metadata file.
	 */
	private long mDownloadId;
	private static final long DOWNLOAD_ID_NONE = -1;

	/**
	 * States that the three button setters write to the top button's content description.
	 */
	private static final String DOWNLOAD_STATE = "download";
	private static final String DOWNLOADED_STATE = "downloaded";
	private static final String DOWNLOADING_STATE = "downloading";

	/**
	 * Values held in sSourceActivity. PREVIEW_PHOTO_ACTIVITY_CODE is negative, so
	 * buttonFeatureClickListener treats it like an unset source. PURCHASE_REQUEST_CODE is the
	 * billing request code that onActivityResult matches.
	 */
	public static int FEATURED_ACTIVITY_CODE = 1;
	public static int PURCHASE_REQUEST_CODE = 50001;
	public static int MORE_FEATURE_ACTIVITY_CODE = 0;
	public static int LIST_DOWNLOADED_CATEGORY_ACTIVITY = 2;
	public static int PREVIEW_PHOTO_ACTIVITY_CODE = -3;
	IabHelper mHelper;
	Inventory mInventory;
	private static InventoryInfo sInventoryInfo;
	private static ArrayList<TableItemCategory> sDownloadedCategoryList;
	/**
	 * One flag per inventory category, set when that category is found downloaded; onPageSelected
	 * reads it to choose the button state. It is only allocated in inventory mode, and only when
	 * sInventoryInfo was set before onCreate.
	 */
	private boolean[] mDownloadedCategory;
	/**
	 * Items whose bg_color string equals this exactly get the stamp background drawable behind
	 * their preview.
	 */
	public static String BG_COLOR = "#000000";
	/**
	 * JSON key in the buy response that holds the pack download URL.
	 */
	public static String PACK_URL_TAG = "pack_url";
	public static int width;

	/**
	 * Current buy-request task; replaced on every download start, including restarts from
	 * redownloadWhenSpecialError.
	 */
	ProgressDownload mAsyncDownload;
	private SaveDataToFile mSaveDataToFile;
	/**
	 * Poller started by SaveDataToFile that watches the DownloadManager entry; kept in a field so
	 * that cancel and re-download can stop it.
	 */
	AsyncTask<Void, Void, Void> mSubAsync;

	/**
	 * Replacing the inventory changes what DownloadCategorySlidePagerAdapter.getCount returns, so
	 * the shared adapter is notified; any exception from notifying is only logged.
	 */
	public static void setInventoryInfo(InventoryInfo inventoryInfo) {
		sInventoryInfo = inventoryInfo;

		try {
			if (sSlideAdapter != null) {
				sSlideAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
	}

	/**
	 * Page to open first; swipes and displayCategoryTable also overwrite it later.
	 */
	public static void setCurrentCategoryIndex(int index) {
		sCurrentCategoryIndex = index;
	}

	public static void setForceEnableDownload(boolean forceEnableDownload) {
		sForceEnableDownload = forceEnableDownload;
	}

	/**
	 * Static setter for the list of downloaded categories, which is separate from the instance
	 * setDownloadedCategory(boolean) that flags the current page.
	 */
	public static void setDownloadedCategory(
			ArrayList<TableItemCategory> listDownloadedCategory) {
		sDownloadedCategoryList = listDownloadedCategory;
	}

	public static DownloadCategoryActivity getInstance() {
		return instance;
	}

	/**
	 * Builds the screen in one of two modes. In inventory mode the pager pages over the categories
	 * in sInventoryInfo, and displayCategoryTable fills in the details of the current page. In
	 * downloaded-list mode the pager pages over sDownloadedCategoryList, and a
	 * DisplayDownloadedCategoryTask loads that page's products from the database. The mode and the
	 * start page come from static fields, so the static setters must be called before the activity
	 * starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ALog.i("DOWNLOAD Activity : ", "dbnjickndcidcndicui");
		overridePendingTransition(R.anim.slice_in_right, R.anim.slice_out_left);
		setContentView(R.layout.download_category);
		// Set when launched from the crop screen; the close button then returns RESULT_OK, and a
		// successful download marks a mask download.
		mFromCropScreen = getIntent().getBooleanExtra("from_crop_screen",
				false);

		instance = this;

		// Sized to the category count so that the page index can address it; every entry starts
		// false until displayCategoryTable finds that category downloaded.
		if (sSourceActivity != LIST_DOWNLOADED_CATEGORY_ACTIVITY) {
			if (sInventoryInfo != null) {
				mDownloadedCategory = new boolean[sInventoryInfo
						.getCategoryList().size()];
				Arrays.fill(mDownloadedCategory, false);
			}
		}

		Button btnBack = (Button) findViewById(R.id.backButton);
		if (sSourceActivity == LIST_DOWNLOADED_CATEGORY_ACTIVITY) {
			btnBack.setText(getString(R.string.downloaded_tab));
		}

		/* Text title */
		mTitleText = (TextView) findViewById(R.id.titleTextView);

		mVsherDownloadItemFragment = (ViewSwitcher) findViewById(R.id.vsherDownloadItemFragment);
		mLlHsvDownloadItemFramgent = (LinearLayout) findViewById(R.id.llHsvDownloadItemFragment);
		mTblDownloadItem = (TableLayout) findViewById(R.id.tblDownloadItem);

		mBtnDownloadBottom = (Button) findViewById(R.id.btnDownloadBottom);
		mBtnDownloadBottom.setOnClickListener(this);
		// Hidden until GetProductDetails has loaded the item list, and hidden again on each page
		// change.
		mBtnDownloadBottom.setVisibility(View.INVISIBLE);

		mBtnDownloadTop = (Button) findViewById(R.id.btnDownloadTop);
		mBtnDownloadTop.setOnClickListener(this);

		VerticalScrollView scrView = (VerticalScrollView) findViewById(R.id.scrollView1);
		// The touch listener only tints the download buttons while a finger moves over them; it
		// returns false, so scrolling is unaffected.
		scrView.setOnTouchListener(new onTouch());

		mPager = (ViewPager) findViewById(R.id.pager);

		if (sSourceActivity != LIST_DOWNLOADED_CATEGORY_ACTIVITY) {
			try {
				sSlideAdapter = new DownloadCategorySlidePagerAdapter(
						getSupportFragmentManager());
				sSlideAdapter.notifyDataSetChanged();
				mPager.setAdapter(sSlideAdapter);

				// mFirstCreate limits the jump to the caller's start page to the first setup.
				if (mFirstCreate) {
					mPager.setCurrentItem(sCurrentCategoryIndex);
					mFirstCreate = false;
				}
				mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int positionSelected) {
						sSlideAdapter.notifyDataSetChanged();
						mBtnDownloadBottom.setVisibility(View.INVISIBLE);
						if (mDownloadedCategory[positionSelected]) {
							ALog.i("Disable Button Download",
									"Disable Button Download");
							disableDownloadButton();
						} else {
							setDownloadButton();
						}
						displayCategoryTable(positionSelected);
						sCurrentCategoryIndex = positionSelected;
					}
				});
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			// Runs even if the adapter setup threw, so the details of the start category are still
			// shown.
			displayCategoryTable(sCurrentCategoryIndex);

		} else {

			final ListDownloadedCategorySlidePagerAdapter pagerAdapter = new ListDownloadedCategorySlidePagerAdapter(
					getSupportFragmentManager());
			pagerAdapter.notifyDataSetChanged();
			mPager.setAdapter(pagerAdapter);

			if (mFirstCreate) {
				mPager.setCurrentItem(sCurrentCategoryIndex);
				mFirstCreate = false;
			}
			mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int positionSelected) {
					pagerAdapter.notifyDataSetChanged();
					sCurrentCategoryIndex = positionSelected;
					// A new task is made for every page. On Honeycomb and later, executeOnExecutor
					// runs it on the thread pool rather than on the default serial executor.
					DisplayDownloadedCategoryTask task = new DisplayDownloadedCategoryTask(
							sCurrentCategoryIndex);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						task.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
					} else {
						task.execute(new Void[] {});
					}
				}
			});

			DisplayDownloadedCategoryTask task = new DisplayDownloadedCategoryTask(
					sCurrentCategoryIndex);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new Void[] {});
			} else {
				task.execute(new Void[] {});
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Dismissed here so that the dialog is not left on a stopped activity's window; setting it
		// to null lets the next SaveDataToFile create a fresh one.
		if (mSavedDataDialog != null && mSavedDataDialog.isShowing()) {
			mSavedDataDialog.dismiss();
			mSavedDataDialog = null;

		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Drops the static references to this activity's data so that they do not outlive it.
		if (sInventoryInfo != null) {
			sInventoryInfo = null;
		}
		if (instance != null) {
			instance = null;
		}
		if (sDownloadedCategoryList != null) {
			sDownloadedCategoryList = null;
		}
		if (mInventory != null) {
			mInventory = null;
		}
		super.onDestroy();
	}

	/**
	 * Downloaded-list counterpart of displayCategoryTable: the buttons are always disabled. Stamp,
	 * font and mask use the table grid and all other types use the horizontal strip, both fed from
	 * downloadedProducts.
	 */
	private void displayDownloadedCategoryTable(int position) {
		ALog.d("DownloadCategoryActivity.displayDownloadedCategory",
				"position=" + position);
		disableDownloadButton();
		if (SessionData.PRODUCT_TYPE.equals("stamp")
				|| SessionData.PRODUCT_TYPE.equals("font")
				|| SessionData.PRODUCT_TYPE.equals("mask")) {
			setImageTableLayout();
		} else {
			setImageHorizontalScrollView();
		}
	}

	/**
	 * Shows the inventory category at position: title, downloaded state, intro images and HTML
	 * description, and starts GetProductDetails for the item thumbnails. It returns without
	 * changes when no inventory is set or when position is past the end of the list.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void displayCategoryTable(int position) {
		ALog.e("Inventory", sInventoryInfo + "_");
		if (sInventoryInfo == null) {
			return;
		}
		List<HashMap<String, String>> cateList = sInventoryInfo
				.getCategoryList();
		if (position >= cateList.size()) {
			return;
		}
		mCateData = cateList.get(position);
		String title = mCateData.get("product_name");
		mTitleText.setText(title);

		boolean isDownloaded = isDownloaded();
		ALog.d("DownloadCategoryActivity.displayCategoryTable", "position="
				+ position + ", isDownloaded=" + isDownloaded);
		// With sForceEnableDownload unset, the page flag is set so that onPageSelected disables
		// the button when the user swipes back to this category.
		if (isDownloaded && !sForceEnableDownload) {
			sCurrentCategoryIndex = position;
			setDownloadedCategory(true);
			disableDownloadButton();
		}

		if (SessionData.PRODUCT_TYPE.equals("stamp")
				|| SessionData.PRODUCT_TYPE.equals("font")) {
			mVsherDownloadItemFragment.setDisplayedChild(TABLE_VIEW);
		} else {
			mVsherDownloadItemFragment.setDisplayedChild(HORIZONTAL_VIEW);
		}

		// Old rows are cleared and the lists made new before the async request starts, so
		// thumbnails of the previous category are not mixed with the new ones.
		mTblDownloadItem.removeAllViews();
		String productIdentifier = mCateData.get("product_identifier");

		mThumbUrlList = new ArrayList<String>();
		mImageUrlList = new ArrayList<String>();
		mColor = new ArrayList<String>();
		// When offline, only an error dialog is shown and the item area stays empty.
		if (HttpUtils.internetAvailable(this)) {
			GetProductDetails getProductDetails = new GetProductDetails();
			getProductDetails.execute(productIdentifier);
		} else {
			DialogUtil.showDialog(this, R.string.error,
					R.string.internet_error_message).show();
		}

		String urlIntro1 = mCateData.get("intro_imagr1_url");
		String urlIntro2 = mCateData.get("intro_imagr2_url");
		ImageView imgvIntro1 = (ImageView) findViewById(R.id.ivIntro1);
		ImageView imgvIntro2 = (ImageView) findViewById(R.id.ivIntro2);
		imgvIntro1.setImageDrawable(null);
		imgvIntro2.setImageDrawable(null);
		ALog.e("intro url", "intro1: " + urlIntro1);
		ALog.e("intro url", "intro2: " + urlIntro2);
		if (urlIntro1 != null && !urlIntro1.equals("")) {
			FeaturedActivity.getImageLoader().displayImage(urlIntro1,
					imgvIntro1, FeaturedActivity.sOptions);
			imgvIntro1.setVisibility(View.VISIBLE);
		} else {
			imgvIntro1.setVisibility(View.GONE);
		}

		if (urlIntro2 != null && !urlIntro2.equals("")) {
			FeaturedActivity.getImageLoader().displayImage(urlIntro2,
					imgvIntro2, FeaturedActivity.sOptions);
			imgvIntro2.setVisibility(View.VISIBLE);
		} else {
			imgvIntro2.setVisibility(View.GONE);
		}

		WebView wvDescription = (WebView) findViewById(R.id.wvDescription);

		String html = mCateData.get("description_html");
		if (html != null && !html.equals("")) {
			ALog.e("DESCRIPTION: ", html);
			// An XML prolog is put in front of the HTML, and the mime type declares UTF-8.
			wvDescription.loadData("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
					+ html, "text/html; charset=UTF-8", null);
			wvDescription.setBackgroundColor(Color.TRANSPARENT);

			if (Build.VERSION.SDK_INT >= 11) {
				wvDescription.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
			}
			wvDescription.setVisibility(View.VISIBLE);
			wvDescription.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url != null && (url.startsWith("http://")
							|| url.startsWith("https://"))) {
						startActivity(new Intent(DownloadCategoryActivity.this,
								WebViewActivity.class).putExtra("url", url));
						return true;
					} else {
						return super.shouldOverrideUrlLoading(view, url);
					}
				}
			});
		} else {
			wvDescription.setVisibility(View.GONE);
		}
	}

	/**
	 * Scans every saved category row, loaded without image bytes, for a matching product
	 * identifier. Returns false when the query gives null or no row matches.
	 */
	private boolean isDownloaded() {
		String productId = mCateData.get("product_identifier");
		ArrayList<TableItemCategory> listCaterories = TableItemCategory
				.getAllItemCategoriesWithoutBytes(SessionData.getReadableDb());
		if (listCaterories != null) {
			for (Iterator<TableItemCategory> iterator = listCaterories
					.iterator(); iterator.hasNext();) {
				TableItemCategory category = iterator.next();
				if (productId.equals(category.getProductIdentifier())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Called from finish. The adapter notify and the reset to null are posted to the UI thread;
	 * the other statics are reset right away, so the next launch starts on page 0, with no forced
	 * download and sSourceActivity back to -1.
	 */
	private void resetAllStaticValuesWhenFinish() {
		sInventoryInfo = null;

		if (sSlideAdapter != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sSlideAdapter.notifyDataSetChanged();
					sSlideAdapter = null;
				}
			});
		}
		sCurrentCategoryIndex = 0;
		sForceEnableDownload = false;
		sSourceActivity = -1;
		sDownloadedCategoryList = null;

	}

	/**
	 * Flags the page at sCurrentCategoryIndex, not at a passed position. If mDownloadedCategory is
	 * null (in downloaded-list mode, or when there was no inventory at creation) or the index is
	 * out of range, the exception is caught and only printed.
	 */
	public void setDownloadedCategory(boolean isDownloaded) {
		try {
			mDownloadedCategory[sCurrentCategoryIndex] = isDownloaded;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the table with item previews. Fonts get one full-width preview per row. Other types
	 * get rows of four square cells, each side twice item_preview_height, with 8 px margins. In
	 * inventory mode the previews come from mThumbUrlList, in downloaded-list mode from the byte
	 * blobs of downloadedProducts. A downloaded list longer than MAX_POOL_ASYNC is passed to
	 * loadImageItem for its first 128 items instead.
	 */
	private void setImageTableLayout() {
		mTblDownloadItem.removeAllViews();
		int size = 0;
		boolean listDownloadedCategories = false;
		if (sSourceActivity == LIST_DOWNLOADED_CATEGORY_ACTIVITY) {
			size = downloadedProducts.size();
			listDownloadedCategories = true;
		} else {
			size = mThumbUrlList.size();
		}
		ALog.e("", listDownloadedCategories + " :listDownloadedCategories *** "
				+ "size: " + size);

		// Example: with 300 downloaded items, items 0 to 127 are queued now and the rest follow as
		// decodes finish.
		if (listDownloadedCategories && size > MAX_POOL_ASYNC) {
			mTotalAsyn = size;
			mCountAsynCalled = MAX_POOL_ASYNC;
			loadImageItem(0, mCountAsynCalled);
		} else {
			for (int i = 0; i < size; i++) {
				TableRow row = new TableRow(this);
				TableLayout.LayoutParams lp12 = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.FILL_PARENT,
						TableLayout.LayoutParams.WRAP_CONTENT);
				row.setLayoutParams(lp12);
				row.setGravity(Gravity.CENTER);

				if (SessionData.PRODUCT_TYPE.equals("font")) {
					getResources().getDimensionPixelSize(
							R.dimen.item_preview_height);
					getResources().getDimensionPixelSize(
							R.dimen.font_preview_height);
					TableRow.LayoutParams lp = new TableRow.LayoutParams(
							TableRow.LayoutParams.FILL_PARENT,
							TableRow.LayoutParams.WRAP_CONTENT);

					/* One font preview per row */
					ImageView iv = new ImageView(this);
					iv.setLayoutParams(lp);
					iv.setScaleType(ScaleType.FIT_CENTER);
					row.addView(iv);

					if (!listDownloadedCategories) {
						FeaturedActivity.getImageLoader().displayImage(
								mThumbUrlList.get(i), iv,
								FeaturedActivity.sOptions);
					} else {
						SetDownloadedCategoryTask task = new SetDownloadedCategoryTask(
								iv, downloadedProducts.get(i).getItemBytes());
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							task.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
						} else {
							task.execute(new Void[] {});
						}
					}
				} else {
					int height = getResources().getDimensionPixelSize(
							R.dimen.item_preview_height) * 2;
					int padding = getResources().getDimensionPixelSize(
							R.dimen.item_iv_padding);
					int margin = 8;
					TableRow.LayoutParams lp = new TableRow.LayoutParams(
							height, height);
					lp.setMargins(margin, margin, margin, margin);

					/* Add 1 row */
					ImageView iv = new ImageView(this);
					iv.setLayoutParams(lp);
					iv.setScaleType(ScaleType.FIT_CENTER);
					// mColor is indexed in step with mThumbUrlList, so it must hold an entry for
					// every item index reached here.
					if (mColor != null && mColor.get(i) != null) {
						if (mColor.get(i).equals(BG_COLOR)) {
							iv.setBackgroundResource(R.drawable.stamp_imageview_bg);
						}
					}
					iv.setPadding(padding, padding, padding, padding);
					row.addView(iv);

					if (!listDownloadedCategories) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							new DownloadImageTask(iv).executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new String[] { mThumbUrlList.get(i) });
						} else {
							new DownloadImageTask(iv).execute(new String[] { mThumbUrlList
									.get(i) });
						}
					} else {
						SetDownloadedCategoryTask task = new SetDownloadedCategoryTask(
								iv, downloadedProducts.get(i).getItemBytes());
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							task.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
						} else {
							task.execute(new Void[] {});
						}
					}
					// Each pass of the body fills up to four cells by advancing i itself, and the
					// for-loop's own i++ then moves to the first item of the next row. When the
					// items run out mid-row, blank ImageViews pad the row to four cells, and the
					// row is added before the break because the break skips the addView below.
					// Example: 6 items give a full row of items 0 to 3, then a row of items 4 and
					// 5 plus two blanks.
					i++;
					if (i >= size) {
						ImageView iv2 = new ImageView(this);
						row.addView(iv2);
						ImageView iv3 = new ImageView(this);
						row.addView(iv3);
						ImageView iv4 = new ImageView(this);
						row.addView(iv4);
						mTblDownloadItem.addView(row);
						break;
					}

					/* Add 2 row */
					iv = new ImageView(this);
					iv.setLayoutParams(lp);
					iv.setScaleType(ScaleType.FIT_CENTER);
					if (mColor != null && mColor.get(i) != null) {
						if (mColor.get(i).equals(BG_COLOR)) {
							iv.setBackgroundResource(R.drawable.stamp_imageview_bg);
						}
					}
					iv.setPadding(padding, padding, padding, padding);
					row.addView(iv);

					if (!listDownloadedCategories) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							new DownloadImageTask(iv).executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new String[] { mThumbUrlList.get(i) });
						} else {
							new DownloadImageTask(iv).execute(new String[] { mThumbUrlList
									.get(i) });
						}
					} else {
						SetDownloadedCategoryTask task = new SetDownloadedCategoryTask(
								iv, downloadedProducts.get(i).getItemBytes());
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							task.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
						} else {
							task.execute(new Void[] {});
						}
					}
					i++;
					if (i >= size) {
						ImageView iv2 = new ImageView(this);
						row.addView(iv2);
						ImageView iv3 = new ImageView(this);
						row.addView(iv3);
						mTblDownloadItem.addView(row);
						break;
					}

					/* Add 3 row */
					iv = new ImageView(this);
					iv.setLayoutParams(lp);
					iv.setScaleType(ScaleType.FIT_CENTER);
					if (mColor != null && mColor.get(i) != null) {
						if (mColor.get(i).equals(BG_COLOR)) {
							iv.setBackgroundResource(R.drawable.stamp_imageview_bg);
						}
					}
					iv.setPadding(padding, padding, padding, padding);
					row.addView(iv);

					if (!listDownloadedCategories) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							new DownloadImageTask(iv).executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new String[] { mThumbUrlList.get(i) });
						} else {
							new DownloadImageTask(iv).execute(new String[] { mThumbUrlList
									.get(i) });
						}
					} else {
						SetDownloadedCategoryTask task = new SetDownloadedCategoryTask(
								iv, downloadedProducts.get(i).getItemBytes());
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							task.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
						} else {
							task.execute(new Void[] {});
						}
					}
					i++;
					if (i >= size) {
						ImageView iv2 = new ImageView(this);
						row.addView(iv2);
						mTblDownloadItem.addView(row);
						break;
					}

					/* Add 4 row */
					iv = new ImageView(this);
					iv.setLayoutParams(lp);
					iv.setScaleType(ScaleType.FIT_CENTER);
					if (mColor != null && mColor.get(i) != null) {
						if (mColor.get(i).equals(BG_COLOR)) {
							iv.setBackgroundResource(R.drawable.stamp_imageview_bg);
						}
					}
					iv.setPadding(padding, padding, padding, padding);
					row.addView(iv);

					if (!listDownloadedCategories) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							new DownloadImageTask(iv).executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									new String[] { mThumbUrlList.get(i) });
						} else {
							new DownloadImageTask(iv).execute(new String[] { mThumbUrlList
									.get(i) });
						}
					} else {
						SetDownloadedCategoryTask task = new SetDownloadedCategoryTask(
								iv, downloadedProducts.get(i).getItemBytes());
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							task.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
						} else {
							task.execute(new Void[] {});
						}
					}
				}
				mTblDownloadItem.addView(row);
			}
		}

	}

	/**
	 * Adds table rows for downloaded items from index i up to, but not including, count. It uses
	 * the same grid as setImageTableLayout, four cells per row or one per row for fonts, and each
	 * cell is decoded by a SetDownloadedCategoryTask. Here the loop increments i itself at the end
	 * of each row, and the cells get neither the stamp background nor padding.
	 */
	private void loadImageItem(int i, int count) {

		while (i < count) {
			TableRow row = new TableRow(this);
			TableLayout.LayoutParams lp12 = new TableLayout.LayoutParams(
					TableLayout.LayoutParams.FILL_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT);
			row.setLayoutParams(lp12);
			row.setGravity(Gravity.CENTER);

			if (SessionData.PRODUCT_TYPE.equals("font")) {
				getResources().getDimensionPixelSize(
						R.dimen.item_preview_height);
				getResources().getDimensionPixelSize(
						R.dimen.font_preview_height);
				TableRow.LayoutParams lp = new TableRow.LayoutParams(
						TableRow.LayoutParams.FILL_PARENT,
						TableRow.LayoutParams.WRAP_CONTENT);

				/* One font preview per row */
				ImageView iv = new ImageView(this);
				iv.setLayoutParams(lp);
				iv.setScaleType(ScaleType.FIT_CENTER);
				row.addView(iv);

				SetDownloadedCategoryTask task = new SetDownloadedCategoryTask(
						iv, downloadedProducts.get(i).getItemBytes());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new Void[] {});
				} else {
					task.execute(new Void[] {});
				}
			} else {
				int height = getResources().getDimensionPixelSize(
						R.dimen.item_preview_height) * 2;
				TableRow.LayoutParams lp = new TableRow.LayoutParams(height,
						height);
				int margin = 8;
				lp.setMargins(margin, margin, margin, margin);

				/* Add 1 row */
				ImageView iv = new ImageView(this);
				iv.setLayoutParams(lp);

				row.addView(iv);

				SetDownloadedCategoryTask task = new SetDownloadedCategoryTask(
						iv, downloadedProducts.get(i).getItemBytes());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new Void[] {});
				} else {
					task.execute(new Void[] {});
				}
				i++;
				if (i >= count) {
					ImageView iv2 = new ImageView(this);
					row.addView(iv2);
					ImageView iv3 = new ImageView(this);
					row.addView(iv3);
					ImageView iv4 = new ImageView(this);
					row.addView(iv4);
					mTblDownloadItem.addView(row);
					break;
				}

				/* Add 2 row */
				iv = new ImageView(this);
				iv.setLayoutParams(lp);
				iv.setScaleType(ScaleType.FIT_CENTER);

				row.addView(iv);

				task = new SetDownloadedCategoryTask(iv, downloadedProducts
						.get(i).getItemBytes());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new Void[] {});
				} else {
					task.execute(new Void[] {});
				}
				i++;
				if (i >= count) {
					ImageView iv2 = new ImageView(this);
					row.addView(iv2);
					ImageView iv3 = new ImageView(this);
					row.addView(iv3);
					mTblDownloadItem.addView(row);
					break;
				}

				/* Add 3 row */
				iv = new ImageView(this);
				iv.setLayoutParams(lp);
				iv.setScaleType(ScaleType.FIT_CENTER);

				row.addView(iv);

				task = new SetDownloadedCategoryTask(iv, downloadedProducts
						.get(i).getItemBytes());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new Void[] {});
				} else {
					task.execute(new Void[] {});
				}
				i++;
				if (i >= count) {
					ImageView iv2 = new ImageView(this);
					row.addView(iv2);
					mTblDownloadItem.addView(row);
					break;
				}

				/* Add 4 row */
				iv = new ImageView(this);
				iv.setLayoutParams(lp);
				iv.setScaleType(ScaleType.FIT_CENTER);

				row.addView(iv);

				task = new SetDownloadedCategoryTask(iv, downloadedProducts
						.get(i).getItemBytes());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new Void[] {});
				} else {
					task.execute(new Void[] {});
				}
			}
			i++;

			mTblDownloadItem.addView(row);
		}
	}

	/**
	 * Lays out the previews in one horizontal strip, each cell three quarters as wide as
	 * background_preview_height is high; for example, a height of 400 px gives a width of 300 px.
	 * downloadedProducts is used only in downloaded-list mode with a non-empty list. Otherwise
	 * mThumbUrlList is used, or no items at all when it is null.
	 */
	private void setImageHorizontalScrollView() {

		mVsherDownloadItemFragment.setDisplayedChild(HORIZONTAL_VIEW);
		mLlHsvDownloadItemFramgent.removeAllViews();

		int size = 0;
		boolean listDownloadedCategories = false;
		if (sSourceActivity == LIST_DOWNLOADED_CATEGORY_ACTIVITY
				&& downloadedProducts != null && !downloadedProducts.isEmpty()) {
			size = downloadedProducts.size();
			listDownloadedCategories = true;
		} else if (mThumbUrlList != null) {
			size = mThumbUrlList.size();
		}

		ALog.d("DownloadCategoryActivity.setImageTableLayout", "size = " + size
				+ ", listDownloadedCategories=" + listDownloadedCategories);

		LinearLayout.LayoutParams lp = null;
		ImageView iv = null;
		int height = getResources().getDimensionPixelSize(
				R.dimen.background_preview_height);
		int width = (int) ((height * 3) / 4.0);

		for (int i = 0; i < size; i++) {
			// In downloaded-list mode only even indices get a preview and odd ones are skipped, so
			// 5 products show 3 images.
			if (sSourceActivity == LIST_DOWNLOADED_CATEGORY_ACTIVITY
					&& i % 2 == 1) {
				continue;
			}

			lp = new LinearLayout.LayoutParams(width, height);

			iv = new ImageView(this);
			iv.setLayoutParams(lp);
			iv.setScaleType(ScaleType.CENTER_INSIDE);
			iv.setAdjustViewBounds(true);

			if (!listDownloadedCategories) {
				FeaturedActivity.getImageLoader().displayImage(
						mThumbUrlList.get(i), iv, FeaturedActivity.sOptions);
			} else {
				SetDownloadedCategoryTask task = new SetDownloadedCategoryTask(
						iv, downloadedProducts.get(i).getItemBytes());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					task.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
				} else {
					task.execute(new Void[] {});
				}
			}

			mLlHsvDownloadItemFramgent.addView(iv);
		}

	}

	/**
	 * Fetches one thumbnail URL on a worker thread, decodes it and passes it through
	 * BitmapUtil.shadowImage before setting it on the view. If the decode fails, the result is
	 * null and the view is cleared. If only shadowImage throws, the plain decoded bitmap is kept.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap mIcon11 = null;
			InputStream in = null;
			try {

				in = new URL(urldisplay).openStream();
				mIcon11 = BitmapFactory.decodeStream(in);

				mIcon11 = BitmapUtil.shadowImage(mIcon11);

			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();

			} catch (OutOfMemoryError e) {
				e.printStackTrace();

			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return mIcon11;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			bmImage.setImageBitmap(result);
		}
	}

	/**
	 * Hands the given bitmap straight back and sets it on the ImageView on the UI thread.
	 */
	private class LoadShadowImageTask extends AsyncTask<Bitmap, Void, Bitmap> {
		ImageView bmImage;

		public LoadShadowImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		@Override
		protected Bitmap doInBackground(Bitmap... params) {
			return params[0];
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			bmImage.setImageBitmap(result);
		}
	}

	/**
	 * JSON keys read from each entry of the product-detail items array.
	 */
	private class ProductDetailTag {
		public static final String TAG_IMAGE = "image";
		public static final String TAG_THUMB = "thumb";
		public static final String TAG_BG_COLOR = "bg_color";
	}

	/**
	 * Requests the item list of one category, with params[0] as its product identifier, behind a
	 * loading dialog that cannot be cancelled. It then appends each item's image, thumbnail and
	 * bg_color to the three parallel lists and builds the preview layout.
	 */
	private class GetProductDetails extends AsyncTask<String, Void, Void> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(DownloadCategoryActivity.this);
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			String product_identifier = params[0];

			ALog.i("SMP User Request", "" + SMPSClient.getSMPSUserReq());
			ALog.i("SGTK Client", "" + SGTKClient.getSGTKUserReq());

			String BASE_URL = "http://shop.example/hellokitty/api/get_product_detail_v2?client_type=2&with_bg_color=1";
			StringBuilder builder = new StringBuilder(BASE_URL);
			builder.append("&product_identifier=").append(product_identifier);
			builder.append(SMPSClient.getSMPSUserReq());
			builder.append(SGTKClient.getSGTKUserReq());

			String strUrl = builder.toString();
			ALog.d("GetProductDetails", "url=" + strUrl);
			JSONObject jsonData = HttpUtils.getJSONFromUrl(strUrl);
			JSONArray jsArray = new JSONArray();

			// If the response is null or has no items array, jsArray stays an empty array, so
			// onPostExecute adds no items but still rebuilds the layout and shows the bottom
			// button.
			if (jsonData != null) {
				try {
					jsArray = jsonData.getJSONArray("items");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			this.jsArray = jsArray;

			return null;
		}

		private JSONArray jsArray = new JSONArray();

		@Override
		protected void onPostExecute(Void result) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			if (jsArray != null) {
				ALog.i("GetFeatureData", jsArray.toString());
				try {
					for (int i = 0; i < jsArray.length(); i++) {
						JSONObject c = jsArray.getJSONObject(i);

						String image = JSONUtil.getStringFromJSON(c,
								ProductDetailTag.TAG_IMAGE);
						mImageUrlList.add(image);

						String thumb = JSONUtil.getStringFromJSON(c,
								ProductDetailTag.TAG_THUMB);
						mThumbUrlList.add(thumb);

						String color = JSONUtil.getStringFromJSON(c,
								ProductDetailTag.TAG_BG_COLOR);
						mColor.add(color);

					}
					// Stamp and font use the table layout and all other types use the horizontal
					// strip; mask lands in the strip here, whereas the downloaded-list mode puts
					// it in the table.
					if (SessionData.PRODUCT_TYPE.equals("stamp")
							|| SessionData.PRODUCT_TYPE.equals("font")) {
						setImageTableLayout();
					} else {
						setImageHorizontalScrollView();
					}
					mBtnDownloadBottom.setVisibility(View.VISIBLE);

				} catch (JSONException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			} else {
				try {
					DialogUtil.showDialog(DownloadCategoryActivity.this,
							R.string.error, R.string.internet_error_message)
							.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Decodes one stored blob on a worker thread through DecodeImageUtil.decodeBlobToBitmap565,
	 * with a target size of REQUIRED_SIZE scaled by screen density (for example 100 px at density
	 * 2.0), and sets the result on the UI thread.
	 */
	private class SetDownloadedCategoryTask extends AsyncTask<Void, Void, Void> {

		ImageView imageView;
		byte[] data;
		Bitmap bitmap = null;
		public static final int REQUIRED_SIZE = 50;

		public SetDownloadedCategoryTask(ImageView imageView, byte[] data) {
			this.imageView = imageView;
			this.data = data;
		}

		@Override
		protected Void doInBackground(Void... params) {
			int heightOfImage = (int) (REQUIRED_SIZE * getResources()
					.getDisplayMetrics().density);
			bitmap = DecodeImageUtil.decodeBlobToBitmap565(data, heightOfImage);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			imageView.setImageBitmap(bitmap);
			// Batching only runs once setImageTableLayout has set mTotalAsyn above MAX_POOL_ASYNC
			// and some items are still unqueued. Every fourth completion queues the next four
			// items, and once the finished count would reach the end, the remaining items are
			// queued in one call. Example: with 130 items and 128 queued, the second completion
			// gives 128 + 2 >= 130, so items 128 and 129 load and mCountAsynCalled becomes 130,
			// which ends batching.
			if (mTotalAsyn > MAX_POOL_ASYNC
					&& mCountAsynCalled < mTotalAsyn) {
				mCountAsynFinished++;
				if (mCountAsynFinished == 4 && mCountAsynCalled + mCountAsynFinished < mTotalAsyn) {
					loadImageItem(mCountAsynCalled, mCountAsynCalled
							+ mCountAsynFinished);
					mCountAsynCalled += mCountAsynFinished;
					mCountAsynFinished = 0;
				} else if(mCountAsynCalled + mCountAsynFinished >= mTotalAsyn) {
					loadImageItem(mCountAsynCalled, mTotalAsyn);
					mCountAsynCalled += mCountAsynFinished;
					
				}
				cancel(true);
			}
		}

	}

	/**
	 * Restarts a download that DownloadManager keeps paused (see the poller in SaveDataToFile). It
	 * only acts when a SaveDataToFile exists; if that task is running or finished, it and the
	 * poller are cancelled and the DownloadManager entry is removed. The new ProgressDownload is
	 * created with isDownloadAgain true, so it shows no dialog of its own and reuses the saving
	 * dialog already on screen.
	 */
	public void redownloadWhenSpecialError() {
		ALog.e("DlCateActi", "startSaveDataToFile mSaveDataToFile:"
				+ mSaveDataToFile);
		if (mSaveDataToFile != null) {
			ALog.e("startSaveDataToFile",
					"status:" + mSaveDataToFile.getStatus());
			if (mSaveDataToFile.getStatus() == AsyncTask.Status.RUNNING
					|| mSaveDataToFile.getStatus() == AsyncTask.Status.FINISHED) {
				mSaveDataToFile.cancel(true);
				if (mSubAsync != null) {
					mSubAsync.cancel(true);
				}
				if (mDownloadId != DOWNLOAD_ID_NONE) {

					DownloadManager downloadManager = (DownloadManager) DownloadCategoryActivity.this
							.getSystemService(Context.DOWNLOAD_SERVICE);
					downloadManager.remove(mDownloadId);
				}
			}

			mAsyncDownload = new ProgressDownload(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mAsyncDownload.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
			} else {
				mAsyncDownload.execute(new Void[] {});
			}

		}
	}

	/**
	 * Pages over the category list in sInventoryInfo; getCount is 0 while there is no inventory,
	 * which is why setInventoryInfo notifies this adapter.
	 */
	public static class DownloadCategorySlidePagerAdapter extends
			FragmentPagerAdapter {
		public DownloadCategorySlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return createSlidepageFragment(position);
		}

		@Override
		public int getCount() {
			int count = 0;
			if (sInventoryInfo != null) {
				count = sInventoryInfo.getCategoryList().size();
			}
			return count;
		}
	}

	/**
	 * Pager header for one inventory category, showing its image, owner, name, expiration and
	 * price.
	 */
	public static class DownloadCategorySlidePageFragment extends Fragment {
		private int mPageNumber;
		private int mOriginalTotalPageNum;
		private TextView mTvProductNameDownloadItem;
		private TextView mTvOwnerDownloadItem;
		private TextView mTvExpirationDateDownloadItem;
		private ImageView mImgvCateDownloadItem;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle args = getArguments();
			mPageNumber = args.getInt(ARG_PAGE_NUM);

			if (sInventoryInfo != null) {
				mOriginalTotalPageNum = sInventoryInfo.getCategoryList().size();
			}
			// Clamped to 1 so that the modulo in onCreateView never divides by zero; for example,
			// 5 categories and page 7 give page 2.
			if (mOriginalTotalPageNum <= 0) {
				mOriginalTotalPageNum = 1;
			}

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			int truePageNumber = mPageNumber % mOriginalTotalPageNum;

			ViewGroup rootView = null;
			if (SessionData.PRODUCT_TYPE == "font") {
				rootView = (ViewGroup) inflater.inflate(
						R.layout.top_download_category_font, container, false);
			} else {
				rootView = (ViewGroup) inflater.inflate(
						R.layout.top_download_category, container, false);
			}
			// Without inventory, the layout is returned unfilled.
			if (sInventoryInfo == null)
				return rootView;
			List<HashMap<String, String>> cateList = sInventoryInfo
					.getCategoryList();
			HashMap<String, String> cateData = cateList.get(truePageNumber);

			mImgvCateDownloadItem = (ImageView) rootView
					.findViewById(R.id.imgvCateDownloadItem);
			String imageUrl = cateData.get("image");

			ALog.i("URL Slide", imageUrl);

			/*
			 * Load image to image view
			 */
			boolean existCache = DownloadUtil.existImageCacheWithURL(
					getActivity(), imageUrl);
			// Both branches load through the shared image loader; when the image is cached, the
			// view's drawing-cache bitmap is recycled first.
			if (!existCache) {
				FeaturedActivity.getImageLoader().displayImage(imageUrl,
						mImgvCateDownloadItem, FeaturedActivity.sOptions);
			} else {
				if (mImgvCateDownloadItem.getDrawingCache() != null) {
					mImgvCateDownloadItem.getDrawingCache().recycle();
				}
				FeaturedActivity.getImageLoader().displayImage(imageUrl,
						mImgvCateDownloadItem, FeaturedActivity.sOptions);
			}

			mTvOwnerDownloadItem = (TextView) rootView
					.findViewById(R.id.tvOwnerDownloadItem);
			mTvOwnerDownloadItem.setText(cateData.get("owner"));

			mTvProductNameDownloadItem = (TextView) rootView
					.findViewById(R.id.tvProductNameDownloadItem);
			mTvProductNameDownloadItem.setText(cateData.get("product_name"));

			/* Expiration date */
			mTvExpirationDateDownloadItem = (TextView) rootView
					.findViewById(R.id.tvExpirationDateDownloadItem);
			String duration = cateData.get("duration");
			String sellType = cateData.get("sell_type");
			String expirationDateLabel = getResources().getString(
					R.string.expiration_date);
			String forever = getResources().getString(R.string.forever);
			String days = getResources().getString(R.string.days);
			// free and sell show the duration followed by the days label, while the two forever
			// types show the forever label; any other sell type leaves the text as laid out.
			if (sellType.equals("free") || sellType.equals("sell")) {

				mTvExpirationDateDownloadItem.setText(expirationDateLabel
						+ " " + duration + days);

			} else if (sellType.equals("free_forever")
					|| sellType.equals("sell_forever")) {

				mTvExpirationDateDownloadItem.setText(expirationDateLabel
						+ " " + forever);
			}

			/* Price */
			TextView mTvPriceDownloadItem = (TextView) rootView
					.findViewById(R.id.tvPriceDownloadItem);
			// Defaults to the free label. Sell types show the store price from the inventory's SKU
			// details, or the paid label when there are no details for that product id.
			mTvPriceDownloadItem.setText(getActivity()
					.getString(R.string.free));
			Inventory inventory = sInventoryInfo.getInventory();

			if ((sellType != null)
					&& (sellType.equals("sell") || sellType
							.equals("sell_forever"))) {
				final String productId = cateData.get("product_identifier");
				if ((inventory != null)
						&& (inventory.getSkuDetails(productId) != null)) {
					mTvPriceDownloadItem.setText(inventory.getSkuDetails(
							productId).getPrice());
				} else {
					mTvPriceDownloadItem.setText(getResources().getString(
							R.string.paid));
				}

			}

			return rootView;
		}

	}

	/**
	 * The three setters keep both buttons in step; only the top one records the state in its
	 * content description.
	 */
	public void disableDownloadButton() {
		mBtnDownloadTop.setText(getString(R.string.already_downloaded));
		mBtnDownloadTop.setContentDescription(DOWNLOADED_STATE);
		mBtnDownloadTop.setEnabled(false);

		mBtnDownloadBottom.setText(getString(R.string.already_downloaded));
		mBtnDownloadBottom.setEnabled(false);
	}

	public void setDownloadingButton() {
		mBtnDownloadTop.setText(getString(R.string.downloading));
		mBtnDownloadTop.setContentDescription(DOWNLOADING_STATE);
		mBtnDownloadTop.setEnabled(false);

		mBtnDownloadBottom.setText(getString(R.string.downloading));
		mBtnDownloadBottom.setEnabled(false);
	}

	public void setDownloadButton() {
		mBtnDownloadTop.setText(getString(R.string.download));
		mBtnDownloadTop.setContentDescription(DOWNLOAD_STATE);
		mBtnDownloadTop.setEnabled(true);

		mBtnDownloadBottom.setText(getString(R.string.download));
		mBtnDownloadBottom.setEnabled(true);
	}

	/**
	 * Handler click event
	 */

	@Override
	public void onClick(View v) {
		// Handles both download buttons and needs network and mounted external storage, otherwise
		// it shows an error dialog. A sell type with a loaded inventory goes to the billing
		// purchase flow, or starts the pack download directly when a purchase already exists. Free
		// types start the download, and other types without inventory go to the purchase flow. The
		// branch taken is written to a text file on external storage.
		if (HttpUtils.internetAvailable(DownloadCategoryActivity.this)) {
			if (Boolean.valueOf(Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED))) {
				BufferedWriter bufferedwriter = null;
				try {
					try {
						// The log file is created if missing and overwritten on every click, since
						// FileWriter is opened without append. If opening fails, nothing is logged
						// and the click still goes on.
						File file = new File((new StringBuilder())
								.append(Environment.getExternalStorageDirectory())
								.append("/PapeERORRRR.txt").toString());
						if (!file.exists()) {
							file.createNewFile();
						}
						FileWriter filewriter = new FileWriter(file.getAbsoluteFile());
						bufferedwriter = new BufferedWriter(
								filewriter);
					} catch (IOException e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
					// Nothing can be bought before displayCategoryTable has chosen a category; the
					// finally block still closes the writer.
					if (mCateData == null)
						return;
					String mProductIdentifier;
					String mSellType;
					String logCode = "*****\n";
					// The billing objects are read fresh from sInventoryInfo on each click and
					// stay null without it.
					mInventory = null;
					mHelper = null;
					if (sInventoryInfo != null) {
						mInventory = sInventoryInfo.getInventory();
						mHelper = sInventoryInfo.getIabHelper();
					}
					// The URL-decoded identifier is used for the inventory lookup and the purchase
					// flow, while the download tasks read the raw value from mCateData.
					mProductIdentifier = URLDecoder.decode(mCateData.get("product_identifier"), "utf-8");
					mSellType = mCateData.get("sell_type");

					ALog.i("Item onClick", mProductIdentifier + " - selltype:"
							+ mSellType);

					try {
						if ((mInventory != null)
								&& ((mSellType != null) && (mSellType
										.equals("sell") || mSellType
										.equals("sell_forever")))) {
							// The buttons show downloading before the purchase starts;
							// onActivityResult resets them for a purchase request, and a
							// successful purchase starts the download.
							setDownloadingButton();
							logCode = logCode + "SELL_FOREVER\n";
							Purchase purchase = mInventory
									.getPurchase(mProductIdentifier);
							logCode = logCode + "complete get purchase\n";
							if (purchase == null) {
								ALog.d("OnClick", "Purchase is null.");
								mHelper.launchPurchaseFlow(
										DownloadCategoryActivity.this,
										mProductIdentifier,
										PURCHASE_REQUEST_CODE,
										mPurchaseFinishedListener);
							} else {
								mAsyncDownload = new ProgressDownload(false);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									mAsyncDownload.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											new Void[] {});
								} else {

									mAsyncDownload.execute(new Void[] {});
								}
							}

						} else {
							logCode = logCode + "FREE_FOREVER\n";
							if (mSellType.equals("free")
									|| mSellType.equals("free_forever")) {
								setDownloadingButton();
								mAsyncDownload = new ProgressDownload(false);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									mAsyncDownload.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											new Void[] {});
								} else {
									mAsyncDownload.execute(new Void[] {});
								}

							} else {
								mHelper.launchPurchaseFlow(
										DownloadCategoryActivity.this,
										mProductIdentifier,
										PURCHASE_REQUEST_CODE,
										mPurchaseFinishedListener);
								logCode = logCode
										+ "FREE_FOREVER PURCHASE_REQUEST_CODE\n";
							}
						}
					} catch (IllegalStateException e1) {
						try {
							mHelper.flagEndAsync();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
						logCode = logCode + "e1 : " + e1.toString();
						DialogUtil.showDialog(DownloadCategoryActivity.this,
								R.string.error, R.string.billing_unavaiable)
								.show();
						ALog.e("TAG", "ERROR = " + e1.getMessage());
					} catch (Exception e) {
						logCode = logCode + "e2 : " + e.toString();
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
					// Written only after the billing branch has run, so logCode records which path
					// ran and the text of any exception.
					if (bufferedwriter != null) {
						bufferedwriter.write(logCode);
					}
				} catch (Exception e) {
				} finally {
					if (bufferedwriter != null) {
						try {
							bufferedwriter.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				DialogUtil.showDialog(DownloadCategoryActivity.this,
						R.string.error, R.string.insert_sdcard).show();
			}
		} else {
			DialogUtil.showDialog(DownloadCategoryActivity.this,
					R.string.error, R.string.internet_error_message).show();
		}
	}

	/**
	 * Create fragment
	 * 
	 * @param position
	 * @return DownloadCategorySlidePageFragment
	 */
	public static DownloadCategorySlidePageFragment createSlidepageFragment(
			int position) {
		// The position travels in the arguments bundle so that it survives when the framework
		// re-creates the fragment, which constructor fields would not.
		DownloadCategorySlidePageFragment f = new DownloadCategorySlidePageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE_NUM, position);
		f.setArguments(args);
		return f;
	}

	/**
	 * When return this activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards results to the billing helper. When there is no helper, or the helper handled
		// the result, the else branch runs and a purchase request resets the download buttons;
		// only results the helper did not handle go to the superclass.
		ALog.d("DownloadCategoryActivity", "onActivityResult(" + requestCode
				+ "," + resultCode + "," + data);
		IabHelper iabHelper = null;

		if (sInventoryInfo != null) {
			iabHelper = sInventoryInfo.getIabHelper();
		}

		try {
			// Pass on the activity result to the helper for handling
			if (iabHelper != null
					&& !iabHelper.handleActivityResult(requestCode, resultCode,
							data)) {
				// not handled, so handle it ourselves
				super.onActivityResult(requestCode, resultCode, data);
			}

			else {
				ALog.d("DownloadCategoryActivity",
						"onActivityResult handled by IABUtil.");
				if (requestCode == PURCHASE_REQUEST_CODE) {
					setDownloadButton();
				}
			}
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}

	}

	/**
	 * Asks the shop API for the pack of the current category, using the product identifier from
	 * mCateData plus the client request suffixes, and stores the JSON in mJsonObj. On success it
	 * starts SaveDataToFile; otherwise it shows an error and re-enables the button.
	 * isDownloadAgain marks a restart from redownloadWhenSpecialError, which shows no loading
	 * dialog.
	 */
	private class ProgressDownload extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;
		private boolean isDownloadAgain;

		public ProgressDownload(boolean _isDownloadAgain) {
			isDownloadAgain = _isDownloadAgain;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.e("ProgressDownload", "onPreExecute");
			if (!isDownloadAgain) {
				dialog = new ProgressDialog(DownloadCategoryActivity.this);
				dialog.setMessage(getResources().getString(R.string.loading));
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(true);

				dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}

						});
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						setDownloadButton();
						ProgressDownload.this.cancel(true);
						Log.e("ProgressDownload", "canceled");
					}
				});

				// If the saving dialog from an earlier run is still up, the loading dialog is
				// built but not shown.
				if (!(mSavedDataDialog != null && mSavedDataDialog.isShowing())) {
					dialog.show();
				}
			}

		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.e("ProgressDownload", "doInBackground");
			StringBuilder builder = new StringBuilder();
			String BUY_PRODUCT_URL = "http://shop.example/hellokitty/api/buy?client_type=2&type=buy";
			String PRODUCT_IDENTIFIER = (String) mCateData
					.get("product_identifier");
			String SM_PS_USER_REQ = SMPSClient.getSMPSUserReq();
			String SGTK_USER_REQ = SGTKClient.getSGTKUserReq();

			builder.append(BUY_PRODUCT_URL);
			builder.append("&product_identifier=").append(PRODUCT_IDENTIFIER);
			builder.append(SM_PS_USER_REQ);
			builder.append(SGTK_USER_REQ);
			String buyProductUrl = builder.toString();

			ALog.d("ProgressDownload inBackground", "BUY_PRODUCT_URL: "
					+ buyProductUrl);
			JSONObject jsObj = null;
			jsObj = HttpUtils.getJSONFromUrl(buyProductUrl);
			mJsonObj = jsObj;

			ALog.d("ProgressDownload.doInbackground", "jsObj="
					+ String.valueOf(jsObj));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.e("ProgressDownload", "onPostExecute");
			try {

				// dialog is null for a re-download, so the surrounding try also covers that case.
				dialog.dismiss();
			} catch (Exception e) {

				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			
			if (isCancelled()) {
				return;
			}

			// Connectivity is checked again because it may have dropped during the request.
			if (mJsonObj != null
					&& HttpUtils
							.internetAvailable(DownloadCategoryActivity.this)) {
				mSaveDataToFile = new SaveDataToFile(mJsonObj);

				// A saving dialog that is not showing is dropped so that SaveDataToFile builds a
				// new one; one that is showing is kept and reused.
				if (!(mSavedDataDialog != null && mSavedDataDialog.isShowing())) {
					mSavedDataDialog = null;
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mSaveDataToFile.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
				} else {
					mSaveDataToFile.execute(new Void[] {});
				}

			} else {
				DialogUtil.showDialog(DownloadCategoryActivity.this,
						R.string.error, R.string.internet_error_message)
						.show();
				setDownloadButton();
			}
		}

	}

	/**
	 * After a successful purchase, the pack download starts if the device is online; a failed
	 * purchase does nothing here.
	 */
	private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			ALog.d("mPurchaseFinishedListener",
					"Result=" + result.isSuccess());
			if (result.isSuccess()) {

				if (!HttpUtils.internetAvailable(DownloadCategoryActivity.this)) {
					DialogUtil.showDialog(DownloadCategoryActivity.this,
							R.string.error, R.string.internet_error_message)
							.show();

					return;
				}

				mAsyncDownload = new ProgressDownload(false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mAsyncDownload.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
				} else {
					mAsyncDownload.execute(new Void[] {});
				}
			} else if (result.isFailure()) {
				return;
			}

		}
	};

	/**
	 * Button close event
	 * 
	 * @param view
	 */
	public void buttonCloseClickListener(View view) {
		// From the crop screen, this returns RESULT_OK to that screen. Otherwise it goes back to
		// the screen named by SessionData's flag, reusing an existing instance through CLEAR_TOP
		// and SINGLE_TOP, and then finishes.
		if (mFromCropScreen) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		Intent iIntent = new Intent();
		if (SessionData.getmFlagScreen().equals(Define.BACK_TO_HOME_SCREEN)) {
			iIntent.setClass(this, HomeScreenActivity.class);
		} else if (SessionData.getmFlagScreen().equals(
				Define.BACK_TO_NEW_EDIT_PHOTO)) {
			iIntent.setClass(this, NewEditPhotoActivity.class);
		}
		iIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(iIntent);
		overridePendingTransition(R.anim.slice_in_right, R.anim.slice_out_left);
		finish();
	}

	/**
	 * Button feature event
	 * 
	 * @param view
	 */
	public void buttonFeatureClickListener(View view) {
		// A negative source, the unset -1 or PREVIEW_PHOTO_ACTIVITY_CODE at -3, brings
		// FeaturedActivity to the front without finishing; any other source just finishes this
		// activity.
		if (sSourceActivity < 0) {
			Intent iIntent = new Intent(this, FeaturedActivity.class);
			iIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(iIntent);
		} else {
			finish();
		}
	}

	/**
	 * Fakes a pressed look on the download buttons while a finger drags over the scroll view. On
	 * each move the raw screen point is tested against each button's on-screen rectangle, edges
	 * included, and a button's background gets a fixed multiply color filter while the point is
	 * inside; lifting or cancelling clears both. Example: a button at (100, 500) sized 200 by 80
	 * is tinted for x from 100 to 300 and y from 500 to 580.
	 */
	public class onTouch implements View.OnTouchListener {

		int[] location = new int[2];
		int[] location2 = new int[2];

		public onTouch() {

		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mBtnDownloadBottom.getBackground().clearColorFilter();
				mBtnDownloadTop.getBackground().clearColorFilter();
				break;

			case MotionEvent.ACTION_MOVE:

				float rawX = event.getRawX();
				float rawY = event.getRawY();
				mBtnDownloadBottom.getLocationOnScreen(location);
				Point point1 = new Point(location[0], location[1]);
				int width = mBtnDownloadBottom.getWidth();
				int height = mBtnDownloadBottom.getHeight();

				Point p = new Point((int) rawX, (int) rawY);

				if (point1.x <= p.x && p.x <= point1.x + width) {
					if (point1.y <= p.y && p.y <= point1.y + height) {
						mBtnDownloadBottom
								.getBackground()
								.setColorFilter(Color.parseColor("#B7B2B0"),
										PorterDuff.Mode.MULTIPLY);
					} else {
						mBtnDownloadBottom.getBackground()
								.clearColorFilter();

					}
				} else {
					mBtnDownloadBottom.getBackground().clearColorFilter();
				}

				// Check button download top
				mBtnDownloadTop.getLocationOnScreen(location2);
				Point point2 = new Point(location2[0], location2[1]);
				int width2 = mBtnDownloadTop.getWidth();
				int height2 = mBtnDownloadTop.getHeight();
				if (point2.x <= p.x && p.x <= point2.x + width2) {

					if (point2.y <= p.y && p.y <= point2.y + height2) {

						mBtnDownloadTop
								.getBackground()
								.setColorFilter(Color.parseColor("#B7B2B0"),
										PorterDuff.Mode.MULTIPLY);
					} else {
						mBtnDownloadTop.getBackground().clearColorFilter();
					}
				} else {
					mBtnDownloadTop.getBackground().clearColorFilter();
				}
				break;

			default:
				break;
			}
			return false;
		}

	}

	/**
	 * Resets the static state before finishing
	 */
	@Override
	public void finish() {
		// Static state is cleared before finishing so that the next launch does not reuse this
		// one's inventory, page or source; the closing transition is applied after super.finish.
		resetAllStaticValuesWhenFinish();
		super.finish();
		overridePendingTransition(R.anim.slice_in_left, R.anim.slice_out_right);
	}

	public SaveDataToFile getSaveDataToFile() {
		return mSaveDataToFile;
	}

	/**
	 * Closes the saving dialog if it is showing; any exception is only printed.
	 */
	public void dismissSavedDataDialog() {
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
	 * Success counterpart of dismissSavedDataDialog: besides closing the dialog, it marks a mask
	 * download for the crop screen when opened from there, and finishes when opened from the photo
	 * preview.
	 */
	public void dismissSavedDataDialogWhenSuccess() {
		try {
			if (mSavedDataDialog != null && mSavedDataDialog.isShowing()) {
				mSavedDataDialog.dismiss();
				mSavedDataDialog = null;

			}

			if (mFromCropScreen) {
				CropImageActivity2.sIsDownloadMask = true;
			}
			if (sSourceActivity == PREVIEW_PHOTO_ACTIVITY_CODE) {
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs after the buy request. On a worker thread it reads pack_url from the response, passes
	 * it to HttpUtils.downloadFile to get a DownloadManager id, and saves a CategoryFileObject
	 * with a preview image under that id. It then starts mSubAsync to poll the download and feed
	 * progress to the saving dialog. mSuccess false marks a missing URL or a failed enqueue, which
	 * onPostExecute handles.
	 */
	public class SaveDataToFile extends AsyncTask<Void, Integer, Void> {
		private final JSONObject jsObj;
		private boolean mSuccess = true;
		private int mPercent = 0;
		Boolean mDownloaded = false;
		Boolean faster = false;

		public SaveDataToFile(JSONObject jsObj) {
			super();
			this.jsObj = jsObj;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			ALog.e("SaveDataToFile onPreExecute", "SaveDataToFile onPreExecute");
			// Reset before the download starts so that a cancel in the meantime does not remove an
			// earlier run's download.
			mDownloadId = DOWNLOAD_ID_NONE;
			// An existing dialog, kept by ProgressDownload for a re-download, is reused as it is,
			// including its cancel listener.
			if (mSavedDataDialog == null) {
				mSavedDataDialog = new ProgressDialog(DownloadCategoryActivity.this);
				mSavedDataDialog.setTitle(getResources().getString(
						R.string.downloading));
				mSavedDataDialog.setMessage("0%");
				mSavedDataDialog.setCancelable(true);
				mSavedDataDialog.setCanceledOnTouchOutside(false);
				mSavedDataDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}

						});
				mSavedDataDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling undoes the whole chain: the button is re-enabled, this task
						// and the poller are cancelled, and the queued download is removed; an
						// SQLiteException from the removal is printed.
						setDownloadButton();
						mSaveDataToFile.cancel(true);
						if (mSubAsync != null) {
							mSubAsync.cancel(true);
						}
						if (mDownloadId != DOWNLOAD_ID_NONE) {
							try {
								DownloadManager downloadManager = (DownloadManager)
										DownloadCategoryActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
								downloadManager.remove(mDownloadId);
							} catch (SQLiteException csle) {
								csle.printStackTrace();
							}
						}

					}
				});
				try {
					ALog.e("SaveDataToFile onPreExecute",
							"mSavedDataDialog:" + mSavedDataDialog);
					mSavedDataDialog.show();

				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
			mDownloaded = false;

		}

		@Override
		protected Void doInBackground(Void... params) {

			String downloadUrl = null;
			try {
				downloadUrl = jsObj.getString(PACK_URL_TAG);
			} catch (JSONException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
				mSuccess = false;
				// Dialogs and views may only be touched on the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DialogUtil.showDialog(DownloadCategoryActivity.this,
								R.string.error, R.string.internet_error_message)
								.show();
						setDownloadButton();
					}
				});
				return null;
			}

			if (isCancelled()) {
				return null;
			}

			ALog.i("ProgressDownload onPostExecute", "DOWNLOAD URL: "
					+ downloadUrl);

			// The saved file name is everything after the first '='. For example, a URL ending in
			// ?f=pack.zip gives pack.zip, and a URL with no '=' gives the whole URL, since indexOf
			// returns -1.
			int idx = downloadUrl.indexOf("=");
			String downloadedFileName = downloadUrl.substring(idx + 1);

			ALog.d("ProgressDownload onPostExecute", "DOWNLOADED FILENAME: "
					+ downloadedFileName);
			// Stored in mCateData so that HttpUtils.downloadFile receives it along with the other
			// category fields.
			mCateData.put("fileName", downloadedFileName);
			Uri pdfUrl = Uri.parse(downloadUrl);

			mDownloadId = HttpUtils.downloadFile(DownloadCategoryActivity.this,
					pdfUrl, mCateData);
			
			if (isCancelled()) {
				return null;
			}

			ALog.d("DownloadCategoryActivity.doInBackground", "downloadId="
					+ mDownloadId);

			// Metadata is saved only for a download that was enqueued, and the file is named by
			// the download id, which ties it to the DownloadManager entry.
			if (mDownloadId != DOWNLOAD_ID_NONE) {
				final CategoryFileObject cateObj = new CategoryFileObject();
				cateObj.setProductName(mCateData.get("product_name"));
				cateObj.setOwner(mCateData.get("owner"));
				cateObj.setDuration(mCateData.get("duration"));
				cateObj.setSellType(mCateData.get("sell_type"));
				cateObj.setSellFrom(mCateData.get("sell_from"));
				cateObj.setSellTo(mCateData.get("sell_to"));
				cateObj.setImage(mCateData.get("image"));
				cateObj.setProductIdentifier(mCateData
						.get("product_identifier"));
				cateObj.setProductType(mCateData.get("product_type"));
				cateObj.setFileName(downloadedFileName);
				String imageUrl = mCateData.get("image");

				boolean existCache = DownloadUtil.existImageCacheWithURL(
						DownloadCategoryActivity.this, imageUrl);

				// A cached category image is encoded right here on this worker thread. Otherwise
				// LoadImageTask fetches it and the save happens in its callback, possibly after
				// this method has returned. An encoding over 1,000,000 bytes is redone with the
				// preview encoder.
				if (existCache) {
					ALog.i("URL Image", imageUrl + "  exist");

					Bitmap bmDownloadItemPreview = DownloadUtil
							.getImageCacheFromURL(
									DownloadCategoryActivity.this, imageUrl);

					byte[] prewiewBytes = EncodeImageUtil
							.encodeBitmap(bmDownloadItemPreview);
					if (prewiewBytes != null
							&& prewiewBytes.length > 1000 * 1000) {
						prewiewBytes = EncodeImageUtil
								.encodeBitmapPreview(bmDownloadItemPreview);
					}
					cateObj.setPreviewByte(prewiewBytes);
					cateObj.setDownloadedTime(System.currentTimeMillis());

					saveCateObjToFile(mDownloadId, cateObj);

				} else {
					ALog.i("DownloadUtil Image", " DownloadUtil LoadImageTask");

					DownloadUtil.LoadImageTask loadImageTask = new DownloadUtil.LoadImageTask(
							imageUrl,
							new DownloadUtil.LoadImageTaskCallback() {

								@Override
								public void onLoadImageComplete(Drawable img) {
									byte[] image_byte = EncodeImageUtil
											.encodeDrawable(img);
									if (image_byte != null
											&& image_byte.length > 1000 * 1000) {
										image_byte = EncodeImageUtil
												.encodeDrawablePreview(img);
									}
									cateObj.setPreviewByte(image_byte);
									cateObj.setDownloadedTime(System
											.currentTimeMillis());
									saveCateObjToFile(mDownloadId, cateObj);
								}
							});
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						loadImageTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
					} else {
						loadImageTask.execute(new Void[] {});
					}
				}

			} else {
				mSuccess = false;
			}
			
			
			if (isCancelled()) {
				return null;
			}

			// Polls the DownloadManager entry every 100 ms until progress reaches 100, the status
			// is failed or successful, the entry is gone, the device is offline, or the task is
			// cancelled. Its onPostExecute then runs CheckDownloadedFile unless the task was
			// cancelled.
			mSubAsync = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					DownloadManager downloadManager = (DownloadManager) DownloadCategoryActivity.this
							.getSystemService(Context.DOWNLOAD_SERVICE);
					double download = 0;
					int pause =0;
					while (download < 100) {

						if (isCancelled()) {
							return null;
						}
						ALog.e("AsyncTask<Void, Void, Void>", "doInBackground____");
						if (HttpUtils
								.internetAvailable(DownloadCategoryActivity.this)) {

							DownloadManager.Query mDownloadQuery = new DownloadManager.Query()
									.setFilterById(mDownloadId);
							Cursor cursor = downloadManager
									.query(mDownloadQuery);

							if (cursor != null && cursor.moveToFirst()) {
								
								
								int status = cursor
										.getInt(cursor
												.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
								// Counts consecutive polls with paused status, and any other
								// status resets the count. On API 19, the fifth paused poll in a
								// row (about half a second) calls redownloadWhenSpecialError,
								// which cancels this poller so that the next loop check exits.
								if (status == DownloadManager.STATUS_PAUSED) {
									pause++;
									ALog.i("mSubAsync","VERSION_CODES:"+Build.VERSION.SDK_INT +" pause:"+pause);

									if (Build.VERSION.SDK_INT == 19 && pause ==5) {
										ALog.i("mSubAsync","VERSION_CODES:"+Build.VERSION.SDK_INT);

										redownloadWhenSpecialError();
									}
								}else {
									pause =0;
								}
								if (status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_SUCCESSFUL) {
									cursor.close();
									break;
								}

								
								// get download progress
								int colTotal = cursor
										.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
								int colDownloading = cursor
										.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
								long total = (cursor.getInt(colTotal));

								long downloading = (cursor
										.getInt(colDownloading));

								// The percent is downloaded bytes over total bytes, and a total of
								// -1 keeps the previous value. Example: 500000 of 2000000 bytes
								// gives 25.0, published as 25.
								if (total != -1) {

									download = (double) downloading * 100
											/ (double) total;
								}
								ALog.e("", "progress: " + download + "||size:"
										+ total + "||downloaded:" + downloading);

								Integer mPercent = (int) Math.round(download);

								// Passed through doProgress so that the percent reaches the saving
								// dialog through the outer task's onProgressUpdate on the UI
								// thread.
								SaveDataToFile.this.doProgress(mPercent);

							} else {
								if (cursor != null && !cursor.isClosed()) {
									cursor.close();
								}
								break;
							}

							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								ALog.e("TAG", "ERROR = " + e.getMessage());
							}

							if (cursor != null && !cursor.isClosed()) {
								cursor.close();
							}
						} else {
							break;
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
						CheckDownloadedFile checkDownloadedFile = new CheckDownloadedFile(
								DownloadCategoryActivity.this, CheckDownloadedFile.FROM_DOWNLOAD_CATEGORY);
						checkDownloadedFile.checkDownload();
					} catch (Exception e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
				}
			};

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mSubAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new Void[] {});
			} else {
				mSubAsync.execute(new Void[] {});
			}
			return null;
		}

		/**
		 * Only failure is handled here: the button is re-enabled and the saving dialog closed. On
		 * success the dialog stays up for the poller's progress until
		 * dismissSavedDataDialogWhenSuccess closes it.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ALog.e("DownloadCategoryActivity.SaveDataToFile", "onPostExecute");
			if (!mSuccess) {
				try {

					setDownloadButton();

					if (mSavedDataDialog.isShowing()) {
						mSavedDataDialog.dismiss();
						mSavedDataDialog = null;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			ALog.e("SaveDataToFile onProgressUpdate", "mSavedDataDialog:"
					+ mSavedDataDialog);
			// The saving title appears on the update after the one that reports 100, because
			// mDownloaded is set only after this check. Example: when 100 arrives the message
			// becomes 100%, and the next update switches the title.
			if (mDownloaded) {
				if (mSavedDataDialog != null) {
					mSavedDataDialog.setTitle(getResources().getString(
							R.string.saving));
				}
			}
			if (mSavedDataDialog != null) {
				mSavedDataDialog.setMessage(values[0] + "%");
			}
			if (values[0] == 100) {
				mDownloaded = true;
			}
		}

		public void doProgress(int value) {
			publishProgress(value);
		}

		public int getPercent() {
			return mPercent;
		}

		/**
		 * Serializes cateObj into the app-private papedata directory, with the download id as file
		 * name, then runs CheckDownloadedFile. Write errors are logged, and the stream is flushed
		 * and closed in finally.
		 */
		private void saveCateObjToFile(long filename, CategoryFileObject cateObj) {
			ObjectOutputStream output = null;
			File target, dir;
			FileOutputStream fileOutput;
			try {
				dir = DownloadCategoryActivity.this.getDir("papedata",
						Context.MODE_PRIVATE);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				target = new File(dir, "" + filename);
				fileOutput = new FileOutputStream(target);
				output = new ObjectOutputStream(fileOutput);
				output.writeObject(cateObj);
				ALog.e("SaveDataToFile onPostExecute", "SAVE FILENAME: "
						+ filename);
				try {
					CheckDownloadedFile checkDownloadedFile = new CheckDownloadedFile(
							DownloadCategoryActivity.this, CheckDownloadedFile.FROM_DOWNLOAD_CATEGORY);
					checkDownloadedFile.checkDownload();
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
	 * Loads the products of the current downloaded category from the database behind a loading
	 * dialog, then builds the preview layout.
	 */
	class DisplayDownloadedCategoryTask extends
			AsyncTask<Void, Void, Void> {
		ProgressDialog dialog;
		int pos;

		DisplayDownloadedCategoryTask(int pos) {

			this.pos = pos;
			// The title is set in the constructor, on the creating thread, from
			// sCurrentCategoryIndex rather than from pos; sDownloadedCategoryList must already be
			// set, since it is read here without a null check.
			TableItemCategory category = sDownloadedCategoryList
					.get(sCurrentCategoryIndex);
			String title = category.getName();
			mTitleText.setText(title);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(DownloadCategoryActivity.this);
			dialog.setMessage(getString(R.string.loading));
			dialog.setCanceledOnTouchOutside(false);
			try {
				dialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		protected Void doInBackground(Void... params) {
			// downloadedProducts is replaced from the worker thread and read by the UI only in
			// onPostExecute.
			if (sDownloadedCategoryList != null) {
				TableItemCategory category = sDownloadedCategoryList
						.get(sCurrentCategoryIndex);

				downloadedProducts = TableItemProduct
						.getAllItemsOfCategory(
								SessionData.getWriteableDb(),
								category.getId());

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			displayDownloadedCategoryTable(pos);

			try {
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Pager header built from a stored category row instead of inventory data: the preview comes
	 * from the saved blob and the price is left blank.
	 */
	public static class ListDownloadedCategorySlidePageFragment extends
			Fragment {
		private int mPageNumber;
		private int mOriginalTotalPageNum;
		private ImageView mImgvCateDownloadItem;
		private TextView mTvOwnerDownloadItem;
		private TextView mTvProductNameDownloadItem;
		private TextView mTvExpirationDateDownloadItem;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle args = getArguments();
			mPageNumber = args.getInt(ARG_PAGE_NUM);

			// sDownloadedCategoryList must be non-null when pages are created; the count is
			// clamped to 1 for the modulo below.
			mOriginalTotalPageNum = sDownloadedCategoryList.size();
			if (mOriginalTotalPageNum <= 0) {
				mOriginalTotalPageNum = 1;
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			int truePageNumber = mPageNumber % mOriginalTotalPageNum;

			ViewGroup rootView = null;
			if (SessionData.PRODUCT_TYPE == "font")
				rootView = (ViewGroup) inflater.inflate(
						R.layout.top_download_category_font, container, false);
			else
				rootView = (ViewGroup) inflater.inflate(
						R.layout.top_download_category, container, false);

			TableItemCategory cateData = sDownloadedCategoryList
					.get(truePageNumber);

			mImgvCateDownloadItem = (ImageView) rootView
					.findViewById(R.id.imgvCateDownloadItem);
			Bitmap bmDownloadedCategory = DecodeImageUtil
					.decodeBlobToBitmap(cateData.getPreview());
			mImgvCateDownloadItem.setImageBitmap(bmDownloadedCategory);

			mTvOwnerDownloadItem = (TextView) rootView
					.findViewById(R.id.tvOwnerDownloadItem);
			mTvOwnerDownloadItem.setText(cateData.getOwner());

			mTvProductNameDownloadItem = (TextView) rootView
					.findViewById(R.id.tvProductNameDownloadItem);
			mTvProductNameDownloadItem.setText(cateData.getName());

			mTvExpirationDateDownloadItem = (TextView) rootView
					.findViewById(R.id.tvExpirationDateDownloadItem);

			// Appending an empty string turns the duration into text.
			String duration = cateData.getDuration() + "";
			String sellType = cateData.getSellType();

			String expiration_date = getResources().getString(
					R.string.expiration_date);
			String forever = getResources().getString(R.string.forever);
			String days = getResources().getString(R.string.days);

			if (sellType.equals("free") || sellType.equals("sell")) {
				mTvExpirationDateDownloadItem.setText(expiration_date + " "
						+ duration + days);
			} else if (sellType.equals("free_forever")
					|| sellType.equals("sell_forever")) {
				mTvExpirationDateDownloadItem.setText(expiration_date + " "
						+ forever);
			}

			TextView tvPrice = (TextView) rootView
					.findViewById(R.id.tvPriceDownloadItem);
			tvPrice.setText("");

			return rootView;
		}

	}

	/**
	 * Pages over sDownloadedCategoryList, with no pages while it is null.
	 */
	public static class ListDownloadedCategorySlidePagerAdapter extends
			FragmentPagerAdapter {
		public ListDownloadedCategorySlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return createListDownloadedCategorySlide(position);
		}

		@Override
		public int getCount() {
			int count = 0;
			if (sDownloadedCategoryList != null) {
				count = sDownloadedCategoryList.size();
			}

			return count;
		}
	}

	public static ListDownloadedCategorySlidePageFragment createListDownloadedCategorySlide(
			int position) {
		// Same argument-bundle pattern as createSlidepageFragment, so the position survives
		// re-creation.
		ListDownloadedCategorySlidePageFragment f = new ListDownloadedCategorySlidePageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE_NUM, position);
		f.setArguments(args);
		return f;
	}
}
