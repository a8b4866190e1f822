/*
 * Lists collage templates and installs a chosen one into the local database before opening the
 * editor. Startup loads the stored default templates and the first page of server templates,
 * queries in-app billing inventory, then lays the items out two per row. When the server list
 * can't be fetched, it shows every stored template instead. Picking a template that isn't
 * installed runs a chain of steps: get a purchase response, enqueue the pack with DownloadManager
 * and poll its progress, then parse the template JSON, fetch each pack it depends on the same way,
 * and finally write the template rows. Fields such as mIndex, mIsJsonLoaded and mListProIden carry
 * state between these asynchronous steps.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.CategoryFileObject;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.CheckDownloadedFile;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.view.RoundedImageView;
import jp.co.veldavik.android.papelook.hellokittycollage.db.DatabaseManager;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableAlbum;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItem;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TablePhoto;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableTemplateFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableText;
import jp.co.veldavik.android.papelook.hellokittycollage.http.HttpUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.memory.MemoryManager;
import jp.co.veldavik.android.papelook.hellokittycollage.sgtk.SGTKClient;
import jp.co.veldavik.android.papelook.hellokittycollage.smps.SMPSClient;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities.Category;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities.DownloadCategoryActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.TextDrawable;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.NewEditPhotoActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.AnalyticUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DecodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DialogUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DownloadUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.EncodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.JSONUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateScreenActivity extends BaseActivity implements OnClickListener {

	/**
	 * Set in onResume and cleared in onDestroy, so getInstance returns null before the first
	 * resume and after destruction.
	 */
	private static TemplateScreenActivity instance;
	/**
	 * the index of the category that matched to the chosen template in categories list
	 * 
	 * **/
	private int mIndex = -1;
	// -------------------------------------------------------------
	private ArrayList<String> mListProIden = new ArrayList<String>();
	/**
	 * Every stored template, read only when the server list can't be fetched; displayTemplateDb
	 * shows it and mTemplateDbClickListener indexes into it.
	 */
	private ArrayList<TableTemplateFile> mListTemplateDb = new ArrayList<TableTemplateFile>();
	/**
	 * Stored default templates, loaded at the start of GetTemplateData and shown before the server
	 * categories; its size decides which column the first category lands in.
	 */
	private ArrayList<TableTemplateFile> mListTemplateDefaultDb = new ArrayList<TableTemplateFile>();
	// -------------------------------------------------------------
	private double mPercentOfPack = 1.0;
	/**
	 * Response of the buy request, written by ProgressDownload on a worker thread and read in its
	 * onPostExecute to start SaveDataToFile.
	 */
	private JSONObject mJsObj;
	/**
	 * Number of the dependency pack being fetched, counting from 1; it stays 0 while the template
	 * pack itself downloads, and 0 turns off the progress percentages.
	 */
	private int mPackNumber = 0;
	/**
	 * Count of dependency packs found by parseJSONAfterDownloaded; it is the divisor for the
	 * overall percentage.
	 */
	private int mTotalOfPack;
	// -------------------------------------------------------------
	protected static ImageLoader sImageLoader = ImageLoader.getInstance();
	/**
	 * Rounded, disc-cached display options for category thumbnails, rebuilt in each onCreate.
	 */
	static DisplayImageOptions sOptions;
	// -------------------------------------------------------------
	private LinearLayout mLlTemplateCategory;
	/**
	 * Built in code and shown after the last category row only when the last fetched page was
	 * full.
	 */
	private Button mMoreBtn;
	/**
	 * Spacer image that each display method appends after the rows, removing it first when
	 * appending a page.
	 */
	public ImageView mImvDraftBarTrans;
	private RelativeLayout mRlTempHistory, mRlTemp;
	private View mRlGuide, mIvShowGuide, mIvCloseGuide;
	// -------------------------------------------------------------
	private ArrayList<HashMap<String, String>> mTemplateCategoryList = new ArrayList<HashMap<String, String>>();
	/**
	 * Details of the dependency pack being fetched, filled by GetCategoryTask and used by the
	 * download and purchase steps once mIsJsonLoaded is true.
	 */
	private HashMap<String, String> mCateData = new HashMap<String, String>();
	/**
	 * Download progress dialog. Cancelling it cancels every download step, and
	 * parseJSONAfterDownloaded and downloadProducts go on only while it is showing.
	 */
	private ProgressDialog mDialog;

	/**
	 * Static holder of the billing helper, created in onCreate; used to query inventory and to
	 * launch purchases.
	 */
	private static Category sCategory;
	/**
	 * Template description JSON stored by parseJSONAfterDownloaded and read again by
	 * insertTemplateToDb.
	 */
	private JSONObject mJson = null;
	/**
	 * Switches the download steps from the template pack to its dependency packs: when true they
	 * use mCateData instead of the category at mIndex.
	 */
	private boolean mIsJsonLoaded = false;
	private static int FIRST_PAGE = 1;
	/**
	 * Current server page. On page 1 mSetDataCallBack rebuilds the whole list; any other value
	 * appends to it.
	 */
	private int mPage = FIRST_PAGE;
	/**
	 * Page size. A page that returns exactly this many items is taken to mean more may exist.
	 */
	private int mLimit = 10;
	/**
	 * Scale from template coordinates to screen pixels, worked out from the template JSON width
	 * and height; both stay 1 if either value is missing or zero.
	 */
	private float mRatioX = 1.0f;
	private float mRatioY = 1.0f;

	/**
	 * Number of categories already laid out, so displayMoreTemplateCategories knows where a new
	 * page starts.
	 */
	private int mTotalTempCate;
	private static String PAGE_KEY = "&page=";
	public static final String TEMPLATE_ID_KEY = "template_id";
	public static final String USE_TEMPLATE_KEY = "use_template";
	public static final String IS_SHOWED_TUT_KEY = "first_show_tut_key";
	public static final String TIME_FORMAT = "yyyy/MM/dd HH:mm";
	private static final float IMAGE_ROUNDED_RADIUS = 10;
	public static final float TEMP_ASPECT_RATIO = 1.3625f;
	/**
	 * Identifiers of paid categories (sell or sell_forever) from all loaded pages, passed to each
	 * inventory query.
	 */
	private List<String> mSkuList = new ArrayList<String>();

	public static final long DOWNLOAD_ID_NONE = -1;
	/**
	 * DownloadManager id of the pack in progress. Any earlier id is removed before a new download
	 * is enqueued.
	 */
	private long mDownloadId = DOWNLOAD_ID_NONE;
	/**
	 * Polling task that follows the DownloadManager entry and reports progress.
	 */
	private AsyncTask<Void, Integer, Void> mSubAsync;

	/**
	 * Request code given to launchPurchaseFlow; the purchase result comes back through
	 * onActivityResult to IabHelper.
	 */
	public static int PURCHASE_REQUEST_CODE = 51001;

	private ProgressDownload mProgressDownload;
	private SaveDataToFile mSaveDataToFile;
	/**
	 * Only read and written through its getter and setter.
	 */
	private boolean mHasErrorImageTemp = false;

	private View mTemplateLayout;
	/**
	 * Holds either the template list layout or the history screen; the tab clicks in onClick swap
	 * between them.
	 */
	private FrameLayout mContainerLayout;

	/** TemplateHistoryScreen */
	private TemplateHistoryScreen tempHistoryScreen;

	public static TemplateScreenActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_template_screen);
		// Inflated on its own so the template tab can put it back into mContainerLayout after the
		// history tab has replaced it.
		mTemplateLayout = LayoutInflater.from(this).inflate(R.layout.template_layout, null);

		mLlTemplateCategory = (LinearLayout) mTemplateLayout.findViewById(R.id.llTemplateCategory);
		mIvShowGuide = findViewById(R.id.iv_template_guide);
		mIvShowGuide.setOnClickListener(this);
		mIvCloseGuide = findViewById(R.id.iv_close_temp_guide);
		mIvCloseGuide.setOnClickListener(this);
		mRlGuide = findViewById(R.id.rl_temp_guide);

		// The guide opens on launch until its close button has stored IS_SHOWED_TUT_KEY as true.
		showGuide(!SessionData.getPrefs().getBoolean(IS_SHOWED_TUT_KEY, false));

		mContainerLayout = (FrameLayout) findViewById(R.id.fl_template);
		mContainerLayout.addView(mTemplateLayout);

		mRlTemp = (RelativeLayout) findViewById(R.id.rl_temp);
		mRlTempHistory = (RelativeLayout) findViewById(R.id.rl_temp_history);
		mRlTemp.setOnClickListener(this);
		mRlTempHistory.setOnClickListener(this);

		// The load-more button and the spacer are built once here; the display methods re-add them
		// to the list.
		mMoreBtn = new Button(this);
		mMoreBtn.setText(getResources().getString(R.string.temp_load_more));
		mMoreBtn.setBackgroundResource(R.drawable.temp_btn_loadmore);
		mMoreBtn.setOnClickListener(mMoreBtnClickListener);

		mImvDraftBarTrans = new ImageView(this);
		mImvDraftBarTrans.setImageResource(R.drawable.temp_draft_bar_trans);
		mImvDraftBarTrans.setScaleType(ImageView.ScaleType.FIT_XY);

		// A placeholder shows while loading, for an empty URI and on failure. RGB_565 uses two
		// bytes per pixel instead of the four of ARGB_8888 and drops alpha.
		sOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(10))
				.showImageOnLoading(R.drawable.sns_null).showImageForEmptyUri(R.drawable.sns_null)
				.showImageOnFail(R.drawable.sns_null).cacheInMemory(false).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Must exist before GetTemplateData finishes, because its onPostExecute queries inventory
		// through it.
		sCategory = new Category(this);
		// Starts the first load. The list is drawn in mSetDataCallBack or, with no server data, in
		// displayTemplateDb.
		new GetTemplateData().execute();

	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticUtils.sendView("/TemplateActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// clean all zip files inside folder download
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread. listFiles returns null when the folder is missing,
				// which the check covers; any file whose name contains .zip is deleted and the
				// result logged.
				String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
						.getAbsolutePath();
				File mDirToSave = new File(filePath + "/hellokitty");
				if (mDirToSave.listFiles() != null) {
					for (File tobedelete : mDirToSave.listFiles()) {
						if (tobedelete.getName().contains(".zip")) {
							ALog.e("Del file downloaded", tobedelete.getName() + " : " + tobedelete.delete());
						}
					}
				}

			}
		}).start();

		// Counted again on each resume, so the draft button follows the current contents of the
		// draft album.
		new LoadDraftCount().execute();
		// Other classes reach this screen through getInstance only while it is resumed or paused.
		instance = this;
		NewEditPhotoActivity.clearPrivatePreferences(TemplateScreenActivity.this);

	}

	@Override
	protected void onPause() {
		// Cleared so the next click on the history tab builds a fresh TemplateHistoryScreen.
		tempHistoryScreen = null;
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		instance = null;
		super.onDestroy();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		ALog.d("TemplateScreen", "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Purchase results return here. IabHelper consumes the results it started and the rest go
		// to super; with no helper the result is only logged. Any exception from the helper is
		// caught and logged.
		IabHelper iabHelper = null;

		if (sCategory != null) {
			iabHelper = sCategory.getIabHelper();
		}

		try {
			// Pass on the activity result to the helper for handling
			if (iabHelper != null && !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled, so handle it ourselves
				super.onActivityResult(requestCode, resultCode, data);
			} else {
				ALog.d("TemplateScreen", "onActivityResult handled by IABUtil.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			ALog.e("TemplateScreen", "ERROR = " + e.getMessage());
		}
	}

	/**
	 * Rebuilds the list from scratch. The first row's left cell is a blank-collage button, stored
	 * default templates fill the cells in pairs, and server categories continue in the same
	 * two-column grid, with divider images between rows.
	 */
	private void displayTemplateCategories() {
		// get size of image
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Two cells per row after 30dp of total side space. For example, 1080px wide at density 3
		// gives (1080-90)/2 = 495px wide and 495*1.3625 = 674px high, with 15px margins.
		int width = (int) (displaymetrics.widthPixels - 30 * displaymetrics.density) / 2;
		int height = (int) (width * TEMP_ASPECT_RATIO);// 1.3625 is Temp Aspect ratio
		android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		int margin = (int) (5 * displaymetrics.density);
		lp.setMargins(margin, margin * 2, margin, margin * 2);
		ALog.e("displaymetrics", width + "__" + height + "||" + displaymetrics.density);

		LinearLayout.LayoutParams lpBar = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lpBar.setMargins(margin, 0, margin, 0);
		mMoreBtn.setLayoutParams(lpBar);

		// Everything is removed, so this is the first-page path; later pages go through
		// displayMoreTemplateCategories.
		mLlTemplateCategory.removeAllViews();
		LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Starting at -1 makes slot -1 the blank-collage cell; the pairs of the default list are
		// then (-1,0), (1,2) and so on.
		for (int i = -1; i < mListTemplateDefaultDb.size(); i += 2) {
			ALog.i("tempcategory", i + "_");
			View tableRow = layoutInflater.inflate(R.layout.template_category_row, null);

			ImageView imageViewLeft = (ImageView) tableRow.findViewById(R.id.imageView1);
			ImageView imageViewRight = (ImageView) tableRow.findViewById(R.id.imageView2);
			((RoundedImageView) imageViewLeft).setCornerRadius(10);
			((RoundedImageView) imageViewRight).setCornerRadius(10);
			imageViewLeft.setLayoutParams(lp);
			imageViewRight.setLayoutParams(lp);

			imageViewLeft.setImageBitmap(null);
			imageViewRight.setImageBitmap(null);
			imageViewLeft.setTag(i);
			imageViewLeft.setOnClickListener(mTemplateDbClickListener);
			// Slot -1 hides the image and shows the text cell, which opens the editor with no
			// draft and no template.
			if (i < 0) {
				((ImageView) imageViewLeft).setImageResource(R.drawable.temp_none);
				imageViewLeft.setVisibility(View.GONE);
				TextView textView = (TextView) tableRow.findViewById(R.id.tv_temp_none);
				textView.setLayoutParams(lp);
				textView.setVisibility(View.VISIBLE);
				textView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(TemplateScreenActivity.this, NewEditPhotoActivity.class);
						intent.putExtra("use_draft", false);
						intent.putExtra("first", SessionData.isFirstUse());
						startActivity(intent);
					}
				});
			} else {
				((ImageView) imageViewLeft).setImageBitmap(DecodeImageUtil.decodeBlobToBitmap(mListTemplateDefaultDb
						.get(i).getPreviewBytes()));
			}

			// The right cell takes the next default template when there is one.
			if (i + 1 < mListTemplateDefaultDb.size()) {

				imageViewRight.setTag(i + 1);
				imageViewRight.setOnClickListener(mTemplateDbClickListener);

				((ImageView) imageViewRight).setImageBitmap(DecodeImageUtil.decodeBlobToBitmap(mListTemplateDefaultDb
						.get(i + 1).getPreviewBytes()));
			} else {
				// The default list ended on a left cell, so the first server category fills the
				// right cell; the category loop then starts from 1.
				if (!mTemplateCategoryList.isEmpty()) {
					imageViewRight.setBackgroundResource(R.drawable.template_bg_gray_corner);
					HashMap<String, String> map = mTemplateCategoryList.get(0);
					imageViewRight.setTag(0);
					imageViewRight.setOnClickListener(mCategoryClickListener);
					sImageLoader.displayImage(map.get("image"), imageViewRight, sOptions);
				}

			}

			mLlTemplateCategory.addView(tableRow);
			ImageView imv = new ImageView(this);
			imv.setImageResource(R.drawable.temp_middle_line);
			imv.setScaleType(ImageView.ScaleType.FIT_XY);
			imv.setLayoutParams(lpBar);
			mLlTemplateCategory.addView(imv);

		}
		// Cells used so far are 1 plus the number of defaults. If that is odd, the last row was
		// completed with category 0, so start at 1. For example, 2 defaults give (2+1)%2 = 1 and 3
		// defaults give (3+1)%2 = 0.
		int start = (mListTemplateDefaultDb.size() + 1) % 2;
		// Saved for displayMoreTemplateCategories, which appends after this many categories.
		mTotalTempCate = mTemplateCategoryList.size();
		for (int i = start; i < mTemplateCategoryList.size(); i += 2) {

			View tableRow = layoutInflater.inflate(R.layout.template_category_row, null);

			ImageView imageViewLeft = (ImageView) tableRow.findViewById(R.id.imageView1);
			ImageView imageViewRight = (ImageView) tableRow.findViewById(R.id.imageView2);
			imageViewLeft.setImageBitmap(null);
			imageViewRight.setImageBitmap(null);
			imageViewLeft.setLayoutParams(lp);
			imageViewRight.setLayoutParams(lp);
			imageViewLeft.setTag(i);
			imageViewLeft.setOnClickListener(mCategoryClickListener);

			if (i < 0) {

				((ImageView) imageViewLeft).setImageResource(R.drawable.temp_none);
				imageViewLeft.setVisibility(View.GONE);
				TextView textView = (TextView) tableRow.findViewById(R.id.tv_temp_none);
				textView.setLayoutParams(lp);
				textView.setVisibility(View.VISIBLE);

				textView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(TemplateScreenActivity.this, NewEditPhotoActivity.class);
						intent.putExtra("use_draft", false);
						intent.putExtra("first", SessionData.isFirstUse());
						startActivity(intent);
					}
				});
			} else {
				imageViewLeft.setBackgroundResource(R.drawable.template_bg_gray_corner);
				HashMap<String, String> map = mTemplateCategoryList.get(i);
				sImageLoader.displayImage(map.get("image"), imageViewLeft, sOptions);
			}

			// An odd remainder leaves the last row's right cell empty and without a listener.
			if (i + 1 < mTemplateCategoryList.size()) {
				imageViewRight.setBackgroundResource(R.drawable.template_bg_gray_corner);
				HashMap<String, String> map1 = mTemplateCategoryList.get(i + 1);
				imageViewRight.setTag(i + 1);
				imageViewRight.setOnClickListener(mCategoryClickListener);
				sImageLoader.displayImage(map1.get("image"), imageViewRight, sOptions);
			}

			mLlTemplateCategory.addView(tableRow);
			ImageView imv = new ImageView(this);
			imv.setImageResource(R.drawable.temp_middle_line);
			imv.setScaleType(ImageView.ScaleType.FIT_XY);
			imv.setLayoutParams(lpBar);
			mLlTemplateCategory.addView(imv);

		}
		// remove last line in list
		mLlTemplateCategory.removeViewAt(mLlTemplateCategory.getChildCount() - 1);
		// A full first page of mLimit categories shows the load-more button; a shorter page leaves
		// it out.
		if (mTemplateCategoryList.size() == mLimit) {
			mLlTemplateCategory.addView(mMoreBtn);
		}
		mLlTemplateCategory.addView(mImvDraftBarTrans);

	}

	/**
	 * Appends a newly fetched page to the grid; start is the number of categories already shown,
	 * taken from mTotalTempCate.
	 */
	private void displayMoreTemplateCategories(int start) {
		int pageStart = start;

		// get widht and height of image
		mLlTemplateCategory.removeView(mMoreBtn);
		mLlTemplateCategory.removeView(mImvDraftBarTrans);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int width = (int) (displaymetrics.widthPixels - 30 * displaymetrics.density) / 2;
		int height = (int) (width * TEMP_ASPECT_RATIO);// 1.3625 is Temp Aspect ratio
		android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		int margin = (int) (5 * displaymetrics.density);
		lp.setMargins(margin, margin * 2, margin, margin * 2);
		ALog.e("displaymetrics", width + "||" + height + "||" + displaymetrics.density);
		LinearLayout.LayoutParams lpBar = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lpBar.setMargins(margin, 0, margin, 0);

		LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (!mTemplateCategoryList.isEmpty()) {
			// Once the button and spacer are removed, the last child is the last row, because no
			// divider follows the last row.
			View tableRow = mLlTemplateCategory.getChildAt(mLlTemplateCategory.getChildCount() - 1);
			ALog.i("displayMoreTemplateCategories", tableRow + "");
			// Cells used are 1 blank cell plus the defaults plus the categories shown. An even sum
			// of the last two makes the total odd, which leaves the last row's right cell empty,
			// so the first new category goes there. For example, 2 defaults and 10 categories give
			// 13 cells.
			if ((mListTemplateDefaultDb.size() + mTotalTempCate) % 2 == 0) {
				ImageView imageViewRight = (ImageView) tableRow.findViewById(R.id.imageView2);
				imageViewRight.setLayoutParams(lp);

				imageViewRight.setImageBitmap(null);
				imageViewRight.setBackgroundResource(R.drawable.template_bg_gray_corner);
				HashMap<String, String> map = mTemplateCategoryList.get(start);
				imageViewRight.setTag(start);
				imageViewRight.setOnClickListener(mCategoryClickListener);
				sImageLoader.displayImage(map.get("image"), imageViewRight, sOptions);
				start++;
			}
		}
		mTotalTempCate = mTemplateCategoryList.size();
		for (int i = start; i < mTemplateCategoryList.size(); i += 2) {

			View tableRow = layoutInflater.inflate(R.layout.template_category_row, null);

			ImageView imageViewLeft = (ImageView) tableRow.findViewById(R.id.imageView1);
			ImageView imageViewRight = (ImageView) tableRow.findViewById(R.id.imageView2);
			imageViewLeft.setImageBitmap(null);
			imageViewRight.setImageBitmap(null);
			imageViewLeft.setLayoutParams(lp);
			imageViewRight.setLayoutParams(lp);
			imageViewLeft.setTag(i);
			imageViewLeft.setOnClickListener(mCategoryClickListener);

			imageViewLeft.setBackgroundResource(R.drawable.template_bg_gray_corner);
			HashMap<String, String> map = mTemplateCategoryList.get(i);
			sImageLoader.displayImage(map.get("image"), imageViewLeft, sOptions);

			if (i + 1 < mTemplateCategoryList.size()) {
				imageViewRight.setBackgroundResource(R.drawable.template_bg_gray_corner);
				imageViewRight.setTag(i + 1);
				imageViewRight.setOnClickListener(mCategoryClickListener);
				HashMap<String, String> map1 = mTemplateCategoryList.get(i + 1);
				sImageLoader.displayImage(map1.get("image"), imageViewRight, sOptions);
			}

			// Here the divider goes before each new row, so the list still ends on a row with no
			// divider after it.
			ImageView imv = new ImageView(this);
			imv.setImageResource(R.drawable.temp_middle_line);
			imv.setScaleType(ImageView.ScaleType.FIT_XY);
			imv.setLayoutParams(lpBar);
			mLlTemplateCategory.addView(imv);
			mLlTemplateCategory.addView(tableRow);

		}
		// Shows the button again only if this page added exactly mLimit categories, for example 10
		// before and 20 now.
		if ((mTemplateCategoryList.size() - pageStart == mLimit && !mTemplateCategoryList.isEmpty())) {
			mLlTemplateCategory.addView(mMoreBtn);
		}
		mLlTemplateCategory.addView(mImvDraftBarTrans);

	}

	/**
	 * Lays out every stored template in pairs when there is no server data. With isClear the list
	 * is emptied and slot -1 adds the blank-collage cell first; otherwise rows are appended from
	 * index 0.
	 */
	private void displayTemplateDb(boolean isClear) {

		// get size of image
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int width = (int) (displaymetrics.widthPixels - 30 * displaymetrics.density) / 2;
		int height = (int) (width * TEMP_ASPECT_RATIO);// 1.3625 is Temp Aspect ratio
		android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		int margin = (int) (5 * displaymetrics.density);
		lp.setMargins(margin, margin * 2, margin, margin * 2);
		LinearLayout.LayoutParams lpBar = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		lpBar.setMargins(margin, 0, margin, 0);
		mMoreBtn.setLayoutParams(lpBar);

		LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int start = 0;
		if (isClear) {
			mLlTemplateCategory.removeAllViews();
			start = -1;
		}
		for (int i = start; i < mListTemplateDb.size(); i += 2) {
			View tableRow = layoutInflater.inflate(R.layout.template_category_row, null);

			ImageView imageViewLeft = (ImageView) tableRow.findViewById(R.id.imageView1);
			ImageView imageViewRight = (ImageView) tableRow.findViewById(R.id.imageView2);
			((RoundedImageView) imageViewLeft).setCornerRadius(10);
			((RoundedImageView) imageViewRight).setCornerRadius(10);
			imageViewLeft.setImageBitmap(null);
			imageViewRight.setImageBitmap(null);
			imageViewLeft.setLayoutParams(lp);
			imageViewRight.setLayoutParams(lp);
			imageViewLeft.setTag(i);
			imageViewLeft.setOnClickListener(mTemplateDbClickListener);
			if (i < 0) {
				((ImageView) imageViewLeft).setImageResource(R.drawable.temp_none);
				imageViewLeft.setVisibility(View.GONE);
				TextView textView = (TextView) tableRow.findViewById(R.id.tv_temp_none);
				textView.setLayoutParams(lp);
				textView.setVisibility(View.VISIBLE);
				textView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(TemplateScreenActivity.this, NewEditPhotoActivity.class);
						intent.putExtra("use_draft", false);
						intent.putExtra("first", SessionData.isFirstUse());
						startActivity(intent);
					}
				});
			} else {
				((ImageView) imageViewLeft).setImageBitmap(DecodeImageUtil.decodeBlobToBitmap(mListTemplateDb.get(i)
						.getPreviewBytes()));
			}

			// An odd remainder leaves the right cell blank and unclickable.
			if (i + 1 < mListTemplateDb.size()) {
				imageViewRight.setTag(i + 1);
				imageViewRight.setOnClickListener(mTemplateDbClickListener);
				((ImageView) imageViewRight).setImageBitmap(DecodeImageUtil.decodeBlobToBitmap(mListTemplateDb
						.get(i + 1).getPreviewBytes()));
			}
			mLlTemplateCategory.addView(tableRow);
			ImageView imv = new ImageView(this);
			imv.setImageResource(R.drawable.temp_middle_line);
			imv.setScaleType(ImageView.ScaleType.FIT_XY);
			imv.setLayoutParams(lpBar);
			mLlTemplateCategory.addView(imv);
		}
		// remove last line in list

		mLlTemplateCategory.removeViewAt(mLlTemplateCategory.getChildCount() - 1);
		mLlTemplateCategory.addView(mImvDraftBarTrans);
	}

	private OnClickListener mCategoryClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			ALog.i("mCategoryClickListener", "Index: " + v.getTag());

			// Tags hold category indexes; -1 stands for the blank-collage cell.
			Integer index = (Integer) v.getTag();
			if (index == -1) {
				Intent intent = new Intent(TemplateScreenActivity.this, NewEditPhotoActivity.class);
				intent.putExtra("use_draft", false);
				intent.putExtra("first", SessionData.isFirstUse());
				startActivity(intent);
			} else if (index >= 0) {
				// Kept for the download chain: SaveDataToFile, downloadAgain and
				// insertTemplateToDb read the chosen category through mIndex.
				mIndex = index;
				String proId = (mTemplateCategoryList.get(index)).get("product_identifier");
				// A negative id means no installed template matches this product, so it has to be
				// downloaded; otherwise the stored template opens directly.
				int templateId = TableTemplateFile.getTemplateIdByProductIden(SessionData.getReadableDb(), proId);
				if (templateId < 0) {
					// Checks heap headroom before downloading; when it is low, an error dialog is
					// shown and nothing starts.
					if (MemoryManager.gonnaOutOfHeapSize()) {
						DialogUtil.showDialog(TemplateScreenActivity.this, getString(R.string.error),
								getString(R.string.out_heap_size), new DialogUtil.DialogOnClickListener() {

									@Override
									public void onOKButtonOnClick() {
									}
								});
					} else {
						showDialogDownloadTemplate(index);
					}
				} else {
					ALog.e("templateId", templateId + "");
					Intent intent = new Intent(TemplateScreenActivity.this, NewEditPhotoActivity.class);
					intent.putExtra(USE_TEMPLATE_KEY, true);
					intent.putExtra(TEMPLATE_ID_KEY, templateId);
					startActivity(intent);
				}
			}
		}
	};

	private OnClickListener mTemplateDbClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Integer index = (Integer) v.getTag();
			if (index == -1) {
				Intent intent = new Intent(TemplateScreenActivity.this, NewEditPhotoActivity.class);
				intent.putExtra("use_draft", false);
				intent.putExtra("first", SessionData.isFirstUse());
				startActivity(intent);
			} else if (index >= 0) {
				int templateId;

				// An index inside the default list picks a default template; otherwise it indexes
				// mListTemplateDb, the list of all stored templates.
				if (mListTemplateDefaultDb.isEmpty() || (index >= mListTemplateDefaultDb.size())) {
					templateId = mListTemplateDb.get(index).getId();
				} else {
					templateId = mListTemplateDefaultDb.get(index).getId();
				}

				Intent intent = new Intent(TemplateScreenActivity.this, NewEditPhotoActivity.class);
				intent.putExtra(USE_TEMPLATE_KEY, true);
				intent.putExtra(TEMPLATE_ID_KEY, templateId);
				startActivity(intent);
			}
		}
	};

	private Category.SetDataCallBack mSetDataCallBack = new Category.SetDataCallBack() {

		@Override
		public void setDataToList(Inventory inventory, Dialog dialog) {

			try {
				// Runs after the inventory query for mSkuList. Page 1 rebuilds the grid and later
				// pages append after mTotalTempCate categories; layout errors are logged, and the
				// loading dialog passed through the query is dismissed either way.
				if (mPage == FIRST_PAGE) {
					displayTemplateCategories();
				} else {
					displayMoreTemplateCategories(mTotalTempCate);

				}
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}

			if (dialog != null) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	};

	/**
	 * Key names read from the template description JSON: the object array, each object's type,
	 * position, scale and rotation, the font fields, the colour channels and the product
	 * identifiers.
	 */
	public static class TemplateTag {
		public static final String TAG_BACKGROUND = "background";
		public static final String TAG_TEXT_TYPE = "text";
		public static final String TAG_IMAGE = "image";
		public static final String TAG_NAME = "name";
		public static final String TAG_INDEX = "index";
		public static final String TAG_SCALE = "scale";
		public static final String TAG_ROTATE = "rotate";
		public static final String TAG_FONT_NAME = "fontName";
		public static final String TAG_FONT_FILE_NAME = "fontFileName";
		public static final String TAG_FONT_ZIP_NAME = "fontZipName";
		public static final String TAG_FONT_SIZE = "fontSize";
		public static final String TAG_OBJECT_ARRAY = "objArray";
		public static final String TAG_X = "x";
		public static final String TAG_Y = "y";
		public static final String TAG_WIDTH = "width";
		public static final String TAG_HEIGHT = "height";
		public static final String TAG_IMAGE_DATA = "imageData";
		public static final String TAG_TEXT = "Text";
		public static final String TAG_COLOR_R = "TextColorR";
		public static final String TAG_COLOR_G = "TextColorG";
		public static final String TAG_COLOR_B = "TextColorB";
		public static final String TAG_TYPE = "type";
		public static final String TAG_STAMP = "stamp";
		public static final String TAG_IMAGE_ROTATION = "rotation";
		public static final String TAG_MASK = "mask";
		public static final String TAG_MASK_PRODUCT_ID = "maskProductID";
		public static final String TAG_PRODUCT_IDENTIFIER = "product_identifier";
	}

	/**
	 * First step of a pack download: asks the store's buy endpoint about the pack with the given
	 * identifier, then hands the response to SaveDataToFile.
	 */
	private class ProgressDownload extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {

			// The identifier is appended as given, followed by the user parameters from SMPSClient
			// and SGTKClient.
			String url = "http://api.store.example/hellokitty/api/buy?"
					+ "client_type=2&type=buy&product_identifier=" + params[0] + SMPSClient.getSMPSUserReq()
					+ SGTKClient.getSGTKUserReq();
			ALog.d("ProgressDownload inBackground", "BUY_PRODUCT_URL: " + url);
			mJsObj = HttpUtils.getJSONFromUrl(url);
			ALog.d("ProgressDownload.doInbackground", "jsObj=" + mJsObj);

			return null;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// A cancelled download, from the cancel dialog or downloadAgain, stops here without
			// starting the next step.
			if (this.isCancelled()) {
				return;
			}

			// Needs both a parsed response and a connection; otherwise the progress dialog closes
			// and a network error is shown.
			if (mJsObj != null && HttpUtils.internetAvailable(TemplateScreenActivity.this)) {

				mSaveDataToFile = new SaveDataToFile(mJsObj);
				// On Honeycomb and later the thread-pool executor lets SaveDataToFile run next to
				// other AsyncTasks instead of waiting behind them on the serial executor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mSaveDataToFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					mSaveDataToFile.execute();
				}

			} else {

				dismissDownloadingDialog();

				DialogUtil.showDialog(TemplateScreenActivity.this, R.string.error, R.string.internet_error_message)
						.show();
			}

		}

	}

	/**
	 * Second step: enqueues the pack URL with DownloadManager, saves the pack's metadata and
	 * preview to a private file named by the download id, and starts mSubAsync to poll progress.
	 * When mSuccess is false, onPostExecute shows a network error.
	 */
	public class SaveDataToFile extends AsyncTask<Void, Integer, Void> {
		private final JSONObject jsObj;
		/**
		 * Latest percentage of this pack, written by mSubAsync and read by saveCateObjToFile.
		 */
		private double progress;
		private boolean mSuccess = true;

		public SaveDataToFile(JSONObject jsObj) {
			this.jsObj = jsObj;
		}

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... arg0) {

			String productUrl = "";
			try {
				// A response without the pack URL counts as a failure.
				productUrl = jsObj.getString(DownloadCategoryActivity.PACK_URL_TAG);
			} catch (JSONException e) {
				mSuccess = false;
				ALog.e("TAG", "ERROR = " + e.getMessage());
				// onPostExecute shows the error dialog.
				return null;
			}

			HashMap<String, String> cate = new HashMap<String, String>();
			ALog.e("mIsJsonLoaded", mIsJsonLoaded + "");
			// The template pack uses the category at mIndex and dependency packs use mCateData; if
			// neither applies, an empty map is used.
			if (mIsJsonLoaded) {
				cate = mCateData;
			} else {
				if (mIndex >= 0) {
					cate = mTemplateCategoryList.get(mIndex);
				}
			}

			// Start downloading
			ALog.i("ProgressDownload onPostExecute", "DOWNLOAD URL: " + productUrl);
			// The file name is the text after the first '=' up to the next '&'. For example, a URL
			// ending in ?f=a.zip&t=1 gives a.zip; without any '=', indexOf returns -1 and the
			// whole URL is kept.
			String fileName = productUrl.substring(productUrl.indexOf("=") + 1);
			if (fileName.contains("&")) {
				fileName = fileName.substring(0, fileName.indexOf("&"));
			}
			ALog.d("ProgressDownload onPostExecute", "DOWNLOADED FILENAME: " + fileName);
			// Stored in the shared category map, so the entry at mIndex or mCateData keeps the
			// file name as well.
			cate.put("fileName", fileName);
			Uri uri = Uri.parse(productUrl);

			// An earlier pack download started from this screen is dropped before the new one is
			// enqueued.
			if (mDownloadId != DOWNLOAD_ID_NONE) {
				DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
				manager.remove(mDownloadId);
			}
			mDownloadId = HttpUtils.downloadFile(TemplateScreenActivity.this, uri, cate);
			
			ALog.d("SaveDataToFile.doInBackground", "downloadId=" + mDownloadId);
			// An id equal to DOWNLOAD_ID_NONE is treated as a failed enqueue and sets mSuccess to
			// false.
			if (mDownloadId != DOWNLOAD_ID_NONE) {
				// Metadata is copied from the category map, and fileName ties it to the downloaded
				// archive.
				final CategoryFileObject categoryFileObject = new CategoryFileObject();
				categoryFileObject.setProductName(cate.get("product_name"));
				categoryFileObject.setOwner(cate.get("owner"));
				categoryFileObject.setDuration(cate.get("duration"));
				categoryFileObject.setSellType(cate.get("sell_type"));
				categoryFileObject.setSellFrom(cate.get("sell_from"));
				categoryFileObject.setSellTo(cate.get("sell_to"));
				categoryFileObject.setImage(cate.get("image"));
				categoryFileObject.setProductIdentifier(cate.get("product_identifier"));
				categoryFileObject.setProductType(cate.get("product_type"));
				categoryFileObject.setFileName(fileName);

				final String imageUrl = cate.get("image");
				// With a cached thumbnail the metadata is saved now. Otherwise the image loads
				// asynchronously and a further task encodes it and saves from its onPostExecute,
				// so that save can finish after polling has begun.
				if (DownloadUtil.existImageCacheWithURL(TemplateScreenActivity.this, imageUrl)) {
					ALog.i("URL Image", imageUrl + "  exist");
					Bitmap bitmap = DownloadUtil.getImageCacheFromURL(TemplateScreenActivity.this, imageUrl);
					byte[] preview = EncodeImageUtil.encodeBitmap(bitmap);

					categoryFileObject.setPreviewByte(preview);
					categoryFileObject.setDownloadedTime(System.currentTimeMillis());
					saveCateObjToFile(mDownloadId, categoryFileObject);
				} else {
					ALog.i("DownloadUtil Image", " DownloadUtil LoadImageTask");
					( new DownloadUtil.LoadImageTask(imageUrl, new DownloadUtil.LoadImageTaskCallback() {
	
						@Override
						public void onLoadImageComplete(final Drawable drawable) {
							
							if (isCancelled()) {
								return;
							}
	
							// Encoding runs on another background task; the save in its
							// onPostExecute runs on the main thread.
							AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
	
								@Override
								protected Void doInBackground(Void... arg0) {
	
									// Dependency packs keep the full encoded drawable; the
									// template pack stores the preview-sized encoding.
									if (mIsJsonLoaded) {
										byte[] preview = EncodeImageUtil.encodeDrawable(drawable);
										categoryFileObject.setPreviewByte(preview);
	
									} else {
										byte[] previewByte = EncodeImageUtil.encodeDrawablePreview(drawable);
										categoryFileObject.setPreviewByte(previewByte);
	
									}
	
									categoryFileObject.setDownloadedTime(System.currentTimeMillis());
									return null;
								}
	
								@Override
								protected void onPostExecute(Void result) {
									saveCateObjToFile(mDownloadId, categoryFileObject);
								}
							};
	
							task.execute();
						}
					})).execute();
				}
			} else {
				mSuccess = false;
			}
			// Cancelling during the enqueue keeps the polling task from starting.
			if (isCancelled()) {
				return null;
			}
			mSubAsync = new AsyncTask<Void, Integer, Void>() {

				@Override
				protected Void doInBackground(Void... arg0) {

					DownloadManager manager;
					manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

					progress = 0;
					int errorNegativeCount = 0;
					// Polls the DownloadManager row until this pack reaches 100%. Cancellation, a
					// lost connection or a missing row ends the loop early.
					while (progress < 100) {
						if (isCancelled()) {
							break;
						}

						if (!HttpUtils.internetAvailable(TemplateScreenActivity.this)) {
							break;
						}

						Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(mDownloadId));
						if (cursor != null && cursor.moveToFirst()) {
							int dl_status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));

							// The counter resets on any other status, so only an unbroken run of
							// paused polls can reach 20.
							if (dl_status == DownloadManager.STATUS_PAUSED) {
								++errorNegativeCount;
								// restart a download that stays paused on KitKat
								if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && errorNegativeCount == 20) {
									ALog.i("mSubAsync", "VERSION_CODES:" + Build.VERSION.SDK_INT);
									downloadAgain();
								}
							} else {
								errorNegativeCount = 0;
							}

							// An unhandled HTTP code restarts the chain through downloadAgain.
							// Lack of space cancels every step and tells the user on the main
							// thread.
							if (dl_status == DownloadManager.STATUS_FAILED) {
								int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
								ALog.d("DownloadManager", "DownloadManager.STATUS_FAILED REASON:"
										+ cursor.getInt(columnReason));

								if ((cursor.getInt(columnReason) == DownloadManager.ERROR_UNHANDLED_HTTP_CODE)) {
									downloadAgain();
								}
								if ((cursor.getInt(columnReason) == DownloadManager.ERROR_INSUFFICIENT_SPACE)) {
									runOnUiThread(new Runnable() {
										public void run() {
											cancelDownloadProgress();
											dismissDownloadingDialog();
											showDialogSDCardFull();
										}
									});
								}
							}

							int sizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
							int downloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
							long size = cursor.getInt(sizeIndex);
							long downloaded = cursor.getInt(downloadedIndex);
							if (size > 0) {

								// Integer percentage; for example, 3,000,000 of 12,000,000 bytes
								// gives 25.
								progress = (downloaded * 100 / size);
								if (mPackNumber > 0) {
									// Overall percentage across dependency packs: (pack percent +
									// earlier packs * 100) / pack count. For example, pack 2 of 4
									// at 50% gives (50+100)/4 = 37.
									publishProgress((int) (progress + (mPackNumber - 1) * 100) / mTotalOfPack);
								}
							} else {
								// Bytes are arriving but the total is unknown: the task waits two
								// seconds, then ends polling as if done, leaving the rest to
								// onPostExecute.
								if (downloaded > 0) {
									try {
										Thread.sleep(2000);
										if (cursor != null && !cursor.isClosed()) {
											cursor.close();
										}
										return null;
									} catch (InterruptedException e) {
										ALog.e("TAG", "ERROR = " + e.getMessage());
									}
								}
							}
							if (cursor != null && !cursor.isClosed()) {
								cursor.close();
							}
						} else {
							if (cursor != null && !cursor.isClosed()) {
								cursor.close();
							}
							// No row for this id, because it was removed or never enqueued, ends
							// polling.
							break;
						}

					}

					return null;
				}

				@Override
				protected void onProgressUpdate(Integer... percentage) {
					updatePercent(percentage[0]);
					super.onProgressUpdate(percentage);
				}

				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);

					if (isCancelled()) {
						return;
					}

					// Shows the share that is finished when this dependency pack ends; for
					// example, pack 2 of 4 shows 50%.
					if (mPackNumber > 0) {
						updatePercent((int) (100 * mPackNumber) / mTotalOfPack);
					}

					try {
						// Runs the downloaded-file check for this screen; failures are only
						// logged.
						new CheckDownloadedFile(TemplateScreenActivity.this, CheckDownloadedFile.FROM_TEMPLATESCREEN).checkDownload();
					} catch (Exception e) {
						e.printStackTrace();
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}

				}

			};
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				mSubAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mSubAsync.execute();
			}

			return null;
		}

		/**
		 * Serialises the metadata with ObjectOutputStream into a file named by the download id in
		 * the private papedata directory; the stream is flushed and closed in finally.
		 */
		private void saveCateObjToFile(long downloadId, final CategoryFileObject categoryFileObject) {
			// Checks whether SaveDataToFile was cancelled, so no metadata is written after the
			// download has been cancelled.
			if (isCancelled()) {
				return;
			}

			ObjectOutputStream objectOutputStream = null;
			try {
				File dirToSave = TemplateScreenActivity.this.getDir("papedata", Context.MODE_PRIVATE);
				if (!dirToSave.exists()) {
					dirToSave.mkdirs();
				}
				// Named by download id, so each pack's metadata goes to its own file.
				File fileToSave = new File(dirToSave, downloadId + "");
				objectOutputStream = new ObjectOutputStream(new FileOutputStream(fileToSave));

				objectOutputStream.writeObject(categoryFileObject);
				ALog.e("saveCateObjToFile", "SAVE FILENAME: " + downloadId);

				// If polling has already reported progress, the downloaded-file check runs again
				// now that the metadata file exists.
				if (progress > 0) {
					new CheckDownloadedFile(TemplateScreenActivity.this, CheckDownloadedFile.FROM_TEMPLATESCREEN).checkDownload();
				}
			} catch (FileNotFoundException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			} catch (IOException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			} finally {
				if (objectOutputStream != null) {
					try {
						objectOutputStream.flush();
						objectOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ALog.e("DownloadCategoryActivity.SaveDataToFile", "onPostExecute");
			// Only failures are handled here; success carries on in mSubAsync and the image
			// callbacks.
			if (!mSuccess) {
				dismissDownloadingDialog();

				DialogUtil.showDialog(TemplateScreenActivity.this, R.string.error, R.string.internet_error_message)
						.show();
				return;
			}
		}

	}

	public void setHasErrorImageTemp(boolean isError) {
		mHasErrorImageTemp = isError;
	}

	public boolean getHasErrorImageTemp() {
		return mHasErrorImageTemp;
	}

	/**
	 * Restarts the current pack from the buy request. It stops SaveDataToFile if running or
	 * finished, together with every other step, then runs ProgressDownload again for mCateData's
	 * identifier in the dependency phase, or for the chosen category's otherwise. The polling task
	 * calls it.
	 */
	public void downloadAgain() {
		ALog.e("downloadAgain", "status:" + mSaveDataToFile.getStatus());
		if (mSaveDataToFile.getStatus() == AsyncTask.Status.RUNNING
				|| mSaveDataToFile.getStatus() == AsyncTask.Status.FINISHED) {
			mSaveDataToFile.cancel(true);
			cancelDownloadProgress();
		}
		mProgressDownload = new ProgressDownload();
		if (mIsJsonLoaded) {
			mProgressDownload.execute(mCateData.get("product_identifier"));
		} else {
			mProgressDownload.execute(mTemplateCategoryList.get(mIndex).get("product_identifier"));
		}
	}

	/**
	 * Cancels all three download tasks and removes the DownloadManager entry.
	 */
	private void cancelDownloadProgress() {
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
			DownloadManager manager;
			manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			manager.remove(mDownloadId);
		}
	}

	private void showDialogSDCardFull() {
		DialogUtil.alert(this, getResources().getString(R.string.temp_mes_full_memory));
	}

	/**
	 * Entry to the dependency phase. It takes the template description, collects the identifiers
	 * of the packs it needs into mListProIden, works out mRatioX and mRatioY, and sets
	 * mIsJsonLoaded. It does nothing unless the progress dialog is still showing, and it has to
	 * run before downloadProducts, which waits for mIsJsonLoaded.
	 */
	public void parseJSONAfterDownloaded(JSONObject json) {
		ALog.e("TemplateScreen", json + "__");
		mJson = json;
		if (mJson != null && mDialog.isShowing()) {
			try {
				// A missing objArray throws and skips the rest, leaving mIsJsonLoaded false, so
				// downloadProducts then does nothing.
				JSONArray arrObj = mJson.getJSONArray(TemplateTag.TAG_OBJECT_ARRAY);
				for (int i = 0; i < arrObj.length(); i++) {
					JSONObject itemObj = arrObj.getJSONObject(i);
					// Each object names its pack inside a sub-object keyed by the object's own
					// type.
					String type = JSONUtil.getStringFromJSON(itemObj, TemplateTag.TAG_TYPE);
					String proIden = JSONUtil.getStringFromJSON(JSONUtil.getJSONObjectFromJSON(itemObj, type),
							TemplateTag.TAG_PRODUCT_IDENTIFIER);
					// photo frames need the pack of their mask
					if (type.equals(TemplateTag.TAG_IMAGE)) {
						proIden = JSONUtil.getStringFromJSON(JSONUtil.getJSONObjectFromJSON(itemObj, type),
								TemplateTag.TAG_MASK_PRODUCT_ID);
						ALog.d("proIden", "mask product:" + proIden + "_");
					}
					// Identifiers are compared and stored URL-encoded; duplicates, the literal
					// text null and empty strings are skipped.
					try {
						if (proIden != null) {
							proIden = URLEncoder.encode(proIden, "utf-8");
						}
						if (proIden != null && !mListProIden.contains(proIden) && !proIden.equals("null")
								&& !proIden.isEmpty()) {
							ALog.d("proIden", proIden + "_");
							mListProIden.add(proIden);
						}
					} catch (UnsupportedEncodingException e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
				}
				String bgProIden = JSONUtil.getStringFromJSON(
						JSONUtil.getJSONObjectFromJSON(mJson, TemplateTag.TAG_BACKGROUND),
						TemplateTag.TAG_PRODUCT_IDENTIFIER);
				// The background pack is appended after the object packs, without a duplicate
				// check.
				if (bgProIden != null && !bgProIden.equals("null")) {
					try {
						String encodedBgProIden = URLEncoder.encode(bgProIden, "utf-8");
						ALog.d("bgProIden", encodedBgProIden);
						mListProIden.add(encodedBgProIden);
					} catch (UnsupportedEncodingException e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
				}
				int templateWidth = JSONUtil.getIntFromJSON(mJson, TemplateTag.TAG_WIDTH);
				int templateHeight = JSONUtil.getIntFromJSON(mJson, TemplateTag.TAG_HEIGHT);
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				float bottomBarHeight = getResources().getDimension(R.dimen.new_edit_bottom_bar_height);
				int navigationBarHeight = ((BitmapDrawable) getResources().getDrawable(R.drawable.hk_navigationbar_2x))
						.getBitmap().getHeight();
				// mRatioX maps the template width onto the screen width, and the last mRatioY
				// assignment uses 1.37 times the screen width as the target height. For example, a
				// 1080px screen and a 320x436 template give mRatioX = 3.375 and mRatioY =
				// 1479.6/436 ≈ 3.39.
				if (templateWidth > 0 && templateHeight > 0) {
					float editHeight = displaymetrics.heightPixels - bottomBarHeight - getStatusBarHeight()
							- navigationBarHeight;
					float height = templateHeight;
					mRatioY = editHeight / height;
					mRatioY = displaymetrics.widthPixels * 1.37f / height;
					mRatioX = (float) displaymetrics.widthPixels / templateWidth;
					ALog.e("ratio screen", templateHeight + ":" + templateWidth + "||" + mRatioY + ":" + mRatioX);
				}
				if (!mListProIden.isEmpty()) {
					// Integer division happens before the value is stored as a double: 4 packs
					// give 22 and 7 packs give 12.
					mPercentOfPack = 90 / mListProIden.size();
				}
				// Fixed at the list size now; downloadProducts later shrinks the list but not this
				// count.
				mTotalOfPack = mListProIden.size();
				mIsJsonLoaded = true;
			} catch (JSONException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
		}
	}

	/**
	 * Fetches the details of one dependency pack into mCateData, then either checks ownership of a
	 * paid pack or goes straight to ProgressDownload.
	 */
	private class GetCategoryTask extends AsyncTask<String, Void, Void> {

		JSONObject obj;

		@Override
		protected Void doInBackground(String... params) {
			// Cleared first, so a failed request leaves no details from an earlier pack.
			mCateData.clear();
			String url = "http://api.store.example/hellokitty/api/get_product_detail_v2?" + "client_type=2"
					+ "&with_bg_color=1&" + "product_identifier=" + params[0] + SMPSClient.getSMPSUserReq()
					+ SGTKClient.getSGTKUserReq();

			ALog.e("Url", url + "");
			obj = HttpUtils.getJSONFromUrl(url);
			ALog.e("JSON", obj + "");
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
						// Only identifiers that contain '{' are encoded here; any other is stored
						// as returned.
						if (proId.contains("{")) {
							proId = URLEncoder.encode(proId, "utf-8");
						}
					} catch (UnsupportedEncodingException e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
					mCateData.put("product_identifier", proId);
					mCateData.put("product_type", obj.getString("product_type"));
					mCateData.put("intro_imagr1_url", obj.getString("intro_imagr1_url"));
					mCateData.put("intro_imagr2_url", obj.getString("intro_imagr2_url"));
					mCateData.put("description_html", obj.getString("description_html"));
				} catch (Exception e) {
					e.printStackTrace();
					// Any missing key makes the whole response count as absent.
					obj = null;
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// With no details, the dialog closes and a toast reports that the pack was removed
			// from the server.
			if (obj == null) {
				dismissDownloadingDialog();
				Toast.makeText(TemplateScreenActivity.this,
						getResources().getString(R.string.item_has_been_deleted_from_server), Toast.LENGTH_SHORT).show();
				return;
			}
			// Paid packs go through billing; any other sell type downloads directly.
			String sType = mCateData.get("sell_type");
			if (sType != null && (sType.equals("sell") || sType.equals("sell_forever"))) {
				try {
					List<String> id = new ArrayList<String>();
					id.add(mCateData.get("product_identifier"));
					// Waits 500 ms on the main thread, then queries the inventory for this one
					// identifier.
					Thread.sleep(500);
					sCategory.queryInventory(id, mSetFeatureDataCallback, null);
				} catch (InterruptedException e) {
					e.printStackTrace();
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			} else {
				mProgressDownload = new ProgressDownload();
				mProgressDownload.execute(mCateData.get("product_identifier"));
			}
		}
	}

	private Category.SetDataCallBack mSetFeatureDataCallback = new Category.SetDataCallBack() {

		@Override
		public void setDataToList(Inventory inventory, Dialog dialog) {
			// A paid pack with no purchase in the inventory launches the purchase flow, whose
			// result comes back through onActivityResult to mPurchaseFinishedListener. An owned
			// pack downloads directly.
			String proId = mCateData.get("product_identifier");
			Purchase purchase = inventory.getPurchase(proId);

			if (purchase == null) {
				ALog.d("mSetFeatureDataCallback", "Purchase is null.");
				sCategory.getIabHelper().launchPurchaseFlow(TemplateScreenActivity.this, proId, PURCHASE_REQUEST_CODE,
						mPurchaseFinishedListener);
			} else {
				ALog.d("mSetFeatureDataCallback", "Purchase time :" + purchase.getPurchaseTime());

				mProgressDownload = new ProgressDownload();
				mProgressDownload.execute(mCateData.get("product_identifier"));
			}

		}
	};

	private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(final IabResult result, final Purchase info) {

			ALog.d("mPurchaseFinishedListener", "Result=" + result.isSuccess());
			// After a successful purchase the pack downloads if the device is online. A failed or
			// cancelled purchase only closes the progress dialog, which ends the chain.
			if (result.isSuccess()) {
				if (HttpUtils.internetAvailable(TemplateScreenActivity.this)) {
					mProgressDownload = new ProgressDownload();
					mProgressDownload.execute(mCateData.get("product_identifier"));
				} else {
					dismissDownloadingDialog();

					DialogUtil.showDialog(TemplateScreenActivity.this, R.string.error, R.string.internet_error_message)
							.show();
				}
			} else {
				dismissDownloadingDialog();
			}
		}
	};

	/**
	 * Appends the percentage to the download message, so 37 shows the message followed by 37%.
	 * Nothing happens when no dialog is showing.
	 */
	public void updatePercent(int percent) {
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.setMessage(getResources().getString(R.string.temp_download_msg) + percent + "%");
			}
		}
	}

	/**
	 * Asks before downloading the category at index. The no label is on the neutral button and the
	 * yes label on the negative one.
	 */
	public void showDialogDownloadTemplate(final int index) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_download_template);
		builder.setNeutralButton(R.string.no, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
				// Resets the pack state from any earlier download, so the chain starts again in
				// the template-pack phase.
				mPackNumber = 0;
				mListProIden.clear();
				mPercentOfPack = 1;
				mIsJsonLoaded = false;
				mProgressDownload = new ProgressDownload();
				mProgressDownload.execute(mTemplateCategoryList.get(index).get("product_identifier"));
				// Each download gets a new dialog, which later steps update through updatePercent
				// and check with isShowing.
				mDialog = new ProgressDialog(TemplateScreenActivity.this);
				mDialog.setMessage(getResources().getString(R.string.temp_download_msg));
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.setCancelable(true);
				mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogCancel, int which) {
								dialogCancel.cancel();
							}
						});
				// The dialog is cancelable but not by an outside touch, so back and the cancel
				// button both reach this listener, which stops every step.
				mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelDownloadProgress();
						Log.e("ProgressDownload", "canceled click");
					}
				});
				mDialog.show();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Works through mListProIden one pack at a time. Each call takes the head of the list and
	 * skips it if it is an old default font or already downloaded; otherwise it starts
	 * GetCategoryTask. When the list is empty, the template is written to the database in the
	 * background and the editor opens with the new id. Nothing happens before
	 * parseJSONAfterDownloaded sets mIsJsonLoaded, or after the dialog has closed.
	 */
	public void downloadProducts() {
		ALog.i("Tempscreen", "downloadProducts- json loaded: " + mIsJsonLoaded);
		if (mIsJsonLoaded) {
			if (mDialog.isShowing()) {
				if (MemoryManager.gonnaOutOfHeapSize()) {
					DialogUtil.showDialog(TemplateScreenActivity.this, getString(R.string.error),
							getString(R.string.out_heap_size), new DialogUtil.DialogOnClickListener() {

								@Override
								public void onOKButtonOnClick() {
								}
							});
					dismissDownloadingDialog();
					return;
				}

				if (!mListProIden.isEmpty()) {

					// Counted before any skip, so skipped packs still advance mPackNumber and the
					// overall percentage.
					mPackNumber++;
					String proIden = mListProIden.get(0);
					ALog.i("firstProIden", proIden);
					// A match in the old default font list counts as present and is skipped like a
					// downloaded pack.
					String oldFontName = isOldDefaultFont(proIden);
					if (oldFontName == null) {
						if (!TableItemCategory.isDownloaded(SessionData.getReadableDb(), proIden)) {
							// Removed right away, so the next call starts from the following
							// identifier.
							new GetCategoryTask().execute(proIden);
							mListProIden.remove(proIden);
						} else {
							mListProIden.remove(proIden);
							// Recursion handles runs of skipped packs, so the depth is at most the
							// length of the list.
							downloadProducts();
						}
					} else {

						mListProIden.remove(proIden);
						downloadProducts();
					}

				} else {
					// insertTemplateToDb may load a preview over the network, so it runs off the
					// main thread.
					new AsyncTask<Void, Void, Integer>() {

						@Override
						protected Integer doInBackground(Void... params) {
							return insertTemplateToDb();
						}

						@Override
						protected void onPostExecute(Integer result) {
							dismissDownloadingDialog();
							Intent intent = new Intent(TemplateScreenActivity.this, NewEditPhotoActivity.class);
							intent.putExtra(USE_TEMPLATE_KEY, true);
							intent.putExtra(TEMPLATE_ID_KEY, result);
							startActivity(intent);
						}
					}.execute();

				}
			}
		}

	}

	/**
	 * Returns the entry of LIST_OLD_FONT_DEFAULT_NAME at the index where
	 * LIST_OLD_FONT_DEFAULT_PRODUCT_ID matches, or null, so the two arrays must stay parallel. The
	 * URL-encoded identifier is decoded before the comparison.
	 */
	public static String isOldDefaultFont(String proIden) {
		// (old default font) convert 'proIden' back to 'string' to compare
		// with default client side has
		String oldFontName = null;
		for (int i = 0; i < DatabaseManager.LIST_OLD_FONT_DEFAULT_PRODUCT_ID.length; i++) {

			try {
				String decodedProIden = URLDecoder.decode(proIden, "utf8");
				if (decodedProIden.equals(DatabaseManager.LIST_OLD_FONT_DEFAULT_PRODUCT_ID[i])) {
					oldFontName = DatabaseManager.LIST_OLD_FONT_DEFAULT_NAME[i];
					break;
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}
		return oldFontName;
	}

	/**
	 * Does nothing when there is no dialog or it isn't showing, and prints any exception thrown
	 * while dismissing.
	 */
	public void dismissDownloadingDialog() {
		try {
			if (mDialog != null) {
				if (mDialog.isShowing())
					mDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes the downloaded template as a TableTemplateFile row with its preview and background,
	 * then one TableItem, TableText or TablePhoto row for each scaled object in the JSON, and
	 * returns the new template id. It uses the category at mIndex, mJson and the ratios from
	 * parseJSONAfterDownloaded, and brings back any referenced category that was marked deleted.
	 */
	public int insertTemplateToDb() {
		ALog.e("mTemplateCategoryList", mTemplateCategoryList.get(0).get("product_identifier") + "");
		SQLiteDatabase db = SessionData.getWriteableDb();
		TableTemplateFile template = new TableTemplateFile();
		Calendar calendar = Calendar.getInstance();
		// Times are stored as Date.toString text, not in TIME_FORMAT.
		template.setCreatedTime(calendar.getTime().toString());
		template.setLastUpdateTime(calendar.getTime().toString());
		template.setIsDeleted(0);
		// mIndex must still point at the category chosen in mCategoryClickListener.
		String proIdentifier = mTemplateCategoryList.get(mIndex).get("product_identifier");
		String ImageUrl = mTemplateCategoryList.get(mIndex).get("image");
		template.setProductIdentifier(proIdentifier);
		int cateId = TableItemCategory.getCateIdByIdentifier(db, proIdentifier);
		byte[] categoryBytes = TableItemCategory.getBytesOfCategoryById(db, cateId);

		// The preview comes from the category row when it has bytes; otherwise from the image
		// cache or, blocking, from the network.
		if (categoryBytes != null) {
			template.setPreviewBytes(categoryBytes);

			ALog.e("insertTemplateToDb", "template PreviewBytes:" + template.getPreviewBytes().length);
		} else {
			if (DownloadUtil.existImageCacheWithURL(TemplateScreenActivity.this, ImageUrl) == false) {
				Drawable drawable = DownloadUtil.loadImageFromWebOperations(ImageUrl, true);
				template.setPreviewBytes(EncodeImageUtil.encodeDrawablePreview(drawable));
				ALog.e("insertTemplateToDb", "template.getPreviewBytes:" + template.getPreviewBytes().length);
			} else {
				Bitmap bitmap = DownloadUtil.getImageCacheFromURL(TemplateScreenActivity.this, ImageUrl);
				template.setPreviewBytes(EncodeImageUtil.encodeBitmapPreview(bitmap));
				ALog.e("insertTemplateToDb", "template.getPreviewBytes cache:" + template.getPreviewBytes().length);
			}
		}
		// set Background
		String bgNameFromServer = JSONUtil.getStringFromJSON(JSONUtil.getJSONObjectFromJSON(mJson,
				TemplateTag.TAG_BACKGROUND), TemplateTag.TAG_NAME);
		String proIden = JSONUtil.getStringFromJSON(JSONUtil.getJSONObjectFromJSON(mJson, TemplateTag.TAG_BACKGROUND),
				TemplateTag.TAG_PRODUCT_IDENTIFIER);

		// The background pack is looked up by its encoded identifier; if no category is found, the
		// template gets no background.
		if (proIden != null) {
			try {
				proIden = URLEncoder.encode(proIden, "utf-8");
			} catch (UnsupportedEncodingException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}

			ALog.e("bgProIden", proIden);
			TableItemCategory itemCate = TableItemCategory.getItemCategoryByIdentifier(db, proIden);
			if (itemCate != null) {
				// Bringing back a deleted category also brings back all of its products, so the
				// background file can be found.
				if (itemCate.getIsDeleted() > 0) {
					TableItemCategory.updateIsDeleted(db, itemCate.getId(), 0);
					TableItemProduct.updateIsDeletedColumnForAllRows(db, itemCate.getId(), 0);
				}

				template.setBackgroundCategoryId(itemCate.getId());
				String bgName = bgNameFromServer;
				// For example, bg-03.png becomes bg.png. A name that lacks either character is
				// looked up under fullsize/ instead.
				if (bgName.contains("-") && bgName.contains(".")) {
					// drop the part from the first "-" up to the first "."
					String removeStr = bgName.substring(bgName.indexOf("-"), bgName.indexOf("."));
					bgName = bgName.replace(removeStr, "");
				} else {
					bgName = "fullsize/" + bgNameFromServer;
				}

				ALog.e("bgName", bgName);
				template.setBackgroundFileName(bgName);
				TableItemProduct bgItem = TableItemProduct.getItemProduct(db, itemCate.getId(), bgName);
				if (bgItem != null) {
					ALog.e("bgItem", bgItem.getId() + "_" + bgItem.getItemBytes().length);
					byte[] itemBytes = bgItem.getItemBytes();
					template.setBackgroundBytes(itemBytes);
				}
			}

		}

		// insert template return template_id
		long templateId = TableTemplateFile.insertFile(db, template);

		float scaleX = mRatioX;
		float scaleY = mRatioY;
		// The geometric mean of the two ratios scales the zoom levels; for example, 3.375 and 3.39
		// give about 3.38.
		float templateScale = (float) Math.sqrt(mRatioX * mRatioY);
		try {
			// The template row is already inserted by now; without JSON the method returns 0
			// instead of its id.
			if (mJson == null) {
				return 0;
			}
			JSONArray arrObj = mJson.getJSONArray(TemplateTag.TAG_OBJECT_ARRAY);
			for (int i = 0; i < arrObj.length(); i++) {

				JSONObject itemObj = arrObj.getJSONObject(i);
				String type = JSONUtil.getStringFromJSON(itemObj, TemplateTag.TAG_TYPE);
				float scale = JSONUtil.getFloatFromJSON(itemObj, TemplateTag.TAG_SCALE);

				// Objects with a zero or missing scale are skipped, and each object's z-order is
				// its index in the array.
				if (scale != 0) {
					if (type.equals(TemplateTag.TAG_STAMP)) {

						TableItem tableItem = new TableItem();
						tableItem.setTemplateId((int) templateId);
						String object = JSONUtil.getStringFromJSON(JSONUtil.getJSONObjectFromJSON(itemObj, type),
								TemplateTag.TAG_NAME);
						// case stamp name is like "AmzStamp-01.png" or like "01.png"
						if (object.contains("-")) {
							// Keeps the part after the last '-' and strips leading zeros, so
							// Star-007.png gives 7.png; if that name isn't stored, 07.png is tried
							// next.
							object = object.substring(object.lastIndexOf("-") + 1);

							while (object.startsWith("0")) {
								object = object.substring(1);
							}
						}
						ALog.e("stamp name", object);

						String proId = JSONUtil.getStringFromJSON(JSONUtil.getJSONObjectFromJSON(itemObj, type),
								TemplateTag.TAG_PRODUCT_IDENTIFIER);
						try {
							proId = URLEncoder.encode(proId, "utf-8");
						} catch (UnsupportedEncodingException e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
						TableItemCategory itemCate = TableItemCategory.getItemCategoryByIdentifier(db, proId);
						if (itemCate != null) {
							if (itemCate.getIsDeleted() > 0) {
								TableItemCategory.updateIsDeleted(db, itemCate.getId(), 0);
								TableItemProduct.updateIsDeletedColumnForAllRows(db, itemCate.getId(), 0);
							}
							// The stamp product is matched by file name within its category.
							TableItemProduct stampItem = TableItemProduct.getItemProduct(db, itemCate.getId(), object);

							if (stampItem == null) {
								stampItem = TableItemProduct.getItemProduct(db, itemCate.getId(), "0" + object);
							}
							if (stampItem != null) {
								// The stamp is stored as its downloaded product id behind this
								// prefix; without a match the file name stays unset.
								tableItem.setItemFilename("__ITEMDOWNLOADEDPREFIX" + stampItem.getId());
							}
						}
						// Stamp positions scale per axis, and the zoom scales by the geometric
						// mean.
						tableItem.setPosX(JSONUtil.getIntFromJSON(itemObj, TemplateTag.TAG_X) * scaleX);
						tableItem.setPosY(JSONUtil.getIntFromJSON(itemObj, TemplateTag.TAG_Y) * scaleY);
						tableItem.setZoomLevel(JSONUtil.getFloatFromJSON(itemObj, TemplateTag.TAG_SCALE)
								* templateScale);
						tableItem.setRotation(JSONUtil.getFloatFromJSON(itemObj, TemplateTag.TAG_ROTATE));
						tableItem.setZOrder(i);
						TableItem.insertItem(db, tableItem);
						ALog.i("insertItem", object);
					} else if (type.equals(TemplateTag.TAG_TEXT_TYPE)) {
						JSONObject textJSONObject = JSONUtil.getJSONObjectFromJSON(itemObj, type);
						TableText tableText = new TableText();
						tableText.setTemplateId((int) templateId);
						// Text objects that are missing or blank are skipped entirely.
						if (JSONUtil.getStringFromJSON(textJSONObject, TemplateTag.TAG_TEXT) != null
								&& !JSONUtil.getStringFromJSON(textJSONObject, TemplateTag.TAG_TEXT).trim()
										.isEmpty()) {

							String proIdentifierTemplate = JSONUtil.getStringFromJSON(
									JSONUtil.getJSONObjectFromJSON(itemObj, type),
									TemplateTag.TAG_PRODUCT_IDENTIFIER);
							try {
								proIdentifierTemplate = URLEncoder.encode(proIdentifierTemplate, "utf-8");
								tableText.setProductIdentifier(proIdentifierTemplate);
							} catch (UnsupportedEncodingException e) {
								ALog.e("TAG", "ERROR = " + e.getMessage());
							}
							// update font name

							String fontName = JSONUtil.getStringFromJSON(textJSONObject, TemplateTag.TAG_FONT_FILE_NAME);
							String style = "-";
							String lastFontName = JSONUtil.getStringFromJSON(textJSONObject, TemplateTag.TAG_FONT_NAME);
							// Works out the font family and style: from fontFileName when it is
							// present, otherwise from fontName split at its last '-'.
							if(fontName != null){
								// An old default font takes its local name, and the style comes
								// from the part after the last '-' of the file name. BoldItalic is
								// tested before Italic and Bold because it contains both, and
								// AmericanTypewriter only marks bold, as B.
								if(isOldDefaultFont(proIdentifierTemplate)!= null){
									
									lastFontName = isOldDefaultFont(proIdentifierTemplate);
									if(lastFontName.equals("AmericanTypewriter")){
										if(fontName.contains("Bold")){
											style = "B";
										}
									}else{											
										if(fontName.contains("-")) {
											String fontFileName = fontName.substring(fontName.lastIndexOf("-")+1);	
											if(fontFileName.contains("BoldItalic")){
												style = "BItalic";
											}else if(fontFileName.contains("Italic")){
												style = "Italic";
											}else if(fontFileName.contains("Bold")){
												style = "Bold";
											}else if(fontFileName.contains("Oblique")){
												style = "Oblique";
											}else if(fontFileName.contains("Olique")){
												style = "Olique";
											}else{
												style = "-";
											}
										}
									}
									
								}else{
									// Any other font splits at the last '_', so Round_Bold gives
									// family Round and style Bold.
									if(fontName.contains("_")){
										style = fontName.substring(fontName.lastIndexOf("_")+1);
										lastFontName = fontName.substring(0, fontName.lastIndexOf("_"));	
									}else{
										lastFontName = fontName;
									}
								}									
							}else{
								// For example, Round-Italic gives family Round and style Italic.
								if(lastFontName.contains("-")) {
									style = lastFontName.substring(lastFontName.lastIndexOf("-")+1);
									lastFontName = lastFontName.substring(0, lastFontName.lastIndexOf("-"));	
								}
							}
							
							ALog.i("tempscreen", "fontname:" + lastFontName);
							// The font category is looked up by the text's encoded identifier; a
							// deleted one is brought back together with its products.
							TableItemCategory fontCate = TableItemCategory.getItemCategoryByIdentifier(db,
									proIdentifierTemplate);
							if(fontCate != null){
								if(fontCate.getIsDeleted() > 0){
									ALog.i("tempscreen", "cate text:" + fontCate.getId() + "|| delete:" + fontCate.getIsDeleted());
									if(fontCate.getIsDeleted() > 0){
										TableItemCategory.updateIsDeleted(db, fontCate.getId(), 0);		
										TableItemProduct.updateIsDeletedColumnForAllRows(db, fontCate.getId(), 0);
									}
										
								}
							}
							// In a default font category, the first product whose name contains
							// the style wins, or else the first product. Its path under the
							// external-storage font folder is dropped and the name split again:
							// Round_Bold.ttf gives Round and Bold, and Round.ttf gives Round and
							// -.
							if (fontCate != null && fontCate.getIsDefault() > 0) {
								ArrayList<TableItemProduct> tableProducts = TableItemProduct.getAllItemsOfCategory(db,
										fontCate.getId());
								File dirToSave = Environment.getExternalStorageDirectory();
								File dir = new File(dirToSave.toString() + "/Hello Kitty Collage/hellokittyfont");
								String fontDir = dir.toString() + "/";
								String fontZipName = tableProducts.get(0).getName();
								if (style != null) {
									for (TableItemProduct product : tableProducts) {
										if (product.getName().contains(style)) {
											fontZipName = product.getName();
											break;
										}
									}
								}
								String fontZipName1 = fontZipName.split(fontDir)[0];
								if (fontZipName.split(fontDir).length > 1) {
									fontZipName1 = fontZipName.split(fontDir)[1];
								}
								String[] str = fontZipName1.split("_");
								if (str.length >= 2) {
									lastFontName = str[0];
									style = str[1].split(".ttf|.TTF|.otf|.OTF")[0];
								} else {
									lastFontName = str[0].split(".ttf|.TTF|.otf|.OTF")[0];
									style = "-";
								}
							} else {
								// Other fonts take family and style from fontZipName split at its
								// last '_'; without that key the earlier values stay.
								String fontZipName = JSONUtil.getStringFromJSON(textJSONObject,
										TemplateTag.TAG_FONT_ZIP_NAME);
								if (fontZipName != null) {
									if (fontZipName.contains("_")) {

										lastFontName = fontZipName.substring(0, fontZipName.lastIndexOf("_"));
										style = fontZipName.substring(fontZipName.lastIndexOf("_") + 1,
												fontZipName.length());
										
									} else {
										lastFontName = fontZipName;
										style = "-";
									}
									ALog.i("tempscreen", "cate fontZipName:" + lastFontName);
								}

							}
							ALog.i("tempscreen", "fontName:" + lastFontName + " style:" + style);

							tableText.setFont(lastFontName);
							tableText.setStyle(style);
							// Channels arrive as fractions from 0 to 1; for example, 1.0, 0.5 and
							// 0 become 255, 127 and 0.
							int r = (int) (JSONUtil.getFloatFromJSON(textJSONObject, TemplateTag.TAG_COLOR_R) * 255);
							int g = (int) (JSONUtil.getFloatFromJSON(textJSONObject, TemplateTag.TAG_COLOR_G) * 255);
							int b = (int) (JSONUtil.getFloatFromJSON(textJSONObject, TemplateTag.TAG_COLOR_B) * 255);
							tableText.setColor(JSONUtil.getIntFromColor(r, g, b));
							tableText.setText(JSONUtil.getStringFromJSON(textJSONObject, TemplateTag.TAG_TEXT));
							// Zaptino sizes are multiplied by 2.25, so 20 becomes 45.
							if(lastFontName.equals("Zaptino")){
								tableText.setFontSize(JSONUtil.getIntFromJSON(textJSONObject,
										TemplateTag.TAG_FONT_SIZE) * 2.25f);
							}else{
								tableText.setFontSize(JSONUtil.getIntFromJSON(textJSONObject,
										TemplateTag.TAG_FONT_SIZE));
							}

							tableText.setPosX(JSONUtil.getIntFromJSON(itemObj, TemplateTag.TAG_X) * scaleX);
							tableText.setPosY(JSONUtil.getIntFromJSON(itemObj, TemplateTag.TAG_Y) * scaleY);
							// Zoom = object scale × (font size / TextDrawable.DEFAULT_TEXT_SIZE) ×
							// template scale.
							float scaledTextSize = (tableText.getFontSize() / TextDrawable.DEFAULT_TEXT_SIZE)
									* templateScale;
							tableText.setZoomLevel(JSONUtil.getFloatFromJSON(itemObj, TemplateTag.TAG_SCALE)
									* scaledTextSize);
							tableText.setRotation(JSONUtil.getFloatFromJSON(itemObj, TemplateTag.TAG_ROTATE));
							tableText.setZOrder(i);
							tableText.setNewVersion(1);
							ALog.e("text", lastFontName + "_" + style + "_Size:" + tableText.getFontSize()
									+ "_Zoom" + tableText.getZoomLevel());
							TableText.insertText(db, tableText);

						}
					} else if (type.equals(TemplateTag.TAG_IMAGE)) {
						TablePhoto tablePhoto = new TablePhoto();
						JSONObject photoJsObj = JSONUtil.getJSONObjectFromJSON(itemObj, type);

						String imageName = JSONUtil.getStringFromJSON(photoJsObj, TemplateTag.TAG_IMAGE_DATA);
						// The photo's bytes come from the template's own category, matched by the
						// imageData name; the mask id, mask rotation and mask product are stored
						// with it.
						int mask = JSONUtil.getIntFromJSON(photoJsObj, TemplateTag.TAG_MASK);
						float photoZoomServer = 1.0f;

						// Looked up by the template's own product identifier.
						TableItemCategory templateCate = TableItemCategory.getItemCategoryByIdentifier(db,
								proIdentifier);

						if (templateCate != null) {
							ALog.e("template photo", "cate ID:" + templateCate.getId() + "|| imagename:"
									+ imageName);
							
							TableItemProduct itemPhoto = TableItemProduct.getItemById(db, TableItemProduct
									.getIdOfItemProduct(db, templateCate.getId(), imageName));
							if (itemPhoto != null) {
								tablePhoto.setBytes(itemPhoto.getItemBytes());
								// A per-item scale from SessionData also multiplies the zoom; it
								// stays 1 when the item isn't found.
								photoZoomServer = SessionData.getScaleByItemId(itemPhoto.getId());
							}
						}

						tablePhoto.setTemplateId((int) templateId);
						tablePhoto.setMaskId(mask);
						tablePhoto.setPosX(JSONUtil.getIntFromJSON(itemObj, TemplateTag.TAG_X) * mRatioX);
						tablePhoto.setPosY(JSONUtil.getIntFromJSON(itemObj, TemplateTag.TAG_Y) * mRatioY);
						tablePhoto.setZoomLevel(JSONUtil.getFloatFromJSON(itemObj, TemplateTag.TAG_SCALE)
								* photoZoomServer * templateScale);
						tablePhoto.setRotation(JSONUtil.getFloatFromJSON(itemObj, TemplateTag.TAG_ROTATE));
						tablePhoto.setZOrder(i);
						tablePhoto.setMaskRotation(JSONUtil.getFloatFromJSON(photoJsObj, TemplateTag.TAG_IMAGE_ROTATION));
						String maskProductId;
						try {						
							maskProductId = JSONUtil.getStringFromJSON(photoJsObj, TemplateTag.TAG_MASK_PRODUCT_ID);
							// A mask pack marked deleted is brought back, as with backgrounds and
							// stamps.
							if(maskProductId != null){
								maskProductId = URLEncoder.encode(maskProductId, "utf-8");
								tablePhoto.setMaskProductId(maskProductId);
								TableItemCategory maskCategory =  TableItemCategory.getItemCategoryByIdentifier(db,maskProductId);
								if(maskCategory != null){
									if(maskCategory.getIsDeleted() > 0){
										TableItemCategory.updateIsDeleted(db, maskCategory.getId(), 0);	
										TableItemProduct.updateIsDeletedColumnForAllRows(db, maskCategory.getId(), 0);
									}
									
								}
							}
							
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						
						ALog.e("Tempscreen", "photo mask rotation = " + tablePhoto.getMaskRotation());
						TablePhoto.insertPhoto(db, tablePhoto);
					}
				}
			}
			// Both SessionData lists are set to new empty lists once the object loop has finished.
			SessionData.setListItemId(new ArrayList<>());
			SessionData.setListScale(new ArrayList<>());

		} catch (JSONException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}

		return (int) templateId;

	}

	private OnClickListener mMoreBtnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ALog.i("mMoreBtnClickListener", "onClick");
			new LoadMoreTemplate().execute();
		}
	};

	/**
	 * Fetches the next server page when load-more is pressed, appends it to mTemplateCategoryList,
	 * then queries inventory for all SKUs again so that mSetDataCallBack appends the new rows.
	 */
	private class LoadMoreTemplate extends AsyncTask<Void, Void, Void> {
		private JSONArray jsArr = new JSONArray();
		public ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(TemplateScreenActivity.this);
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Advanced before the request, so mSetDataCallBack sees a page other than 1 and
			// appends.
			mPage++;
			String countryTmp = null;
			String country;
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				countryTmp = tm.getSimCountryIso();
			}

			ALog.i("country", "tm: " + countryTmp + " local:" + Locale.getDefault().getCountry());
			// The country comes from the SIM, or from the default locale when the SIM reports
			// nothing, and is upper-cased, so jp becomes JP.
			if (countryTmp == null || countryTmp.equals("")) {
				country = Locale.getDefault().getCountry();
			} else {
				country = countryTmp;
			}
			country = country.toUpperCase();
			String url = "http://api.store.example/hellokitty/api/get_list_product?" + "client_type=2&type="
					+ "template" + "&" + "limit" + "=" + mLimit + "&" + "country"
					+ "=" + country + "&" + "filter" + "=" + "all_by_order" + PAGE_KEY + mPage
					+ SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();
			ALog.i("LOAD MORE TEMPLATE DATA", url);
			jsArr = HttpUtils.getJSONArrayFromUrl(url);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A failed request removes the button.
			if (jsArr != null) {
				ALog.e("GetTemplateData", jsArr.toString());
				parsingTemplateJSON(jsArr);
				try {
					Thread.sleep(500);
					sCategory.queryInventory(mSkuList, mSetDataCallBack, dialog);
				} catch (InterruptedException e) {
					dismissDialog();
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}

			} else {
				// no more templates
				mLlTemplateCategory.removeView(mMoreBtn);
				dismissDialog();
			}

		}

		public void dismissDialog() {
			try {
				if (dialog != null) {
					if (dialog.isShowing())
						dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Appends one string map per server entry to mTemplateCategoryList and adds paid identifiers
	 * to mSkuList. A JSONException stops parsing: entries before it are kept and the failing one
	 * is dropped.
	 */
	private void parsingTemplateJSON(JSONArray arr) {
		JSONObject jsOb;

		try {
			for (int i = 0; i < arr.length(); i++) {
				jsOb = arr.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("categoryId", jsOb.getString("categoryId"));
				map.put("product_name", jsOb.getString("product_name"));
				map.put("owner", jsOb.getString("owner"));
				// Any backslash left in the image URLs is removed.
				map.put("image",
						jsOb.getString("image").replace("\\", ""));
				map.put("image_hot",
						jsOb.getString("image_hot").replace("\\", ""));
				map.put("intro_imagr1_url", jsOb.getString("intro_imagr1_url"));
				map.put("intro_imagr2_url", jsOb.getString("intro_imagr2_url"));
				map.put("carousel_image_url", jsOb.getString("carousel_image_url"));
				map.put("description_html", jsOb.getString("description_html"));
				map.put("sell_type", jsOb.getString("sell_type"));
				map.put("sell_from", jsOb.getString("sell_from"));
				map.put("sell_to", jsOb.getString("sell_to"));
				map.put("duration", jsOb.getString("duration"));
				String proIden = jsOb.getString("product_identifier");
				try {
					// Identifiers are stored URL-encoded, and that form serves as the SKU and as
					// the key for looking up installed templates.
					proIden = URLEncoder.encode(proIden, "utf-8");
				} catch (UnsupportedEncodingException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
				map.put("product_identifier", proIden);
				String type = jsOb.getString("sell_type");
				if (type != null) {
					if (type.equals("sell")
							|| type.equals("sell_forever")) {
						if (!mSkuList.contains(proIden)) {
							mSkuList.add(proIden);
						}
					}
				}
				map.put("product_type", jsOb.getString("product_type"));
				mTemplateCategoryList.add(map);
			}
		} catch (JSONException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}

	}

	/**
	 * First load, behind a dialog that can't be cancelled: the stored default templates, then the
	 * first server page. If the server list can't be fetched, every stored template is used
	 * instead.
	 */
	private class GetTemplateData extends AsyncTask<Void, Void, Void> {
		private JSONArray jsArr = new JSONArray();
		public ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(TemplateScreenActivity.this);
			dialog.setMessage(getResources().getString(R.string.loading));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Read on the worker thread; the UI uses it only after onPostExecute.
			mListTemplateDefaultDb = TableTemplateFile.getDefaultTemplates(SessionData.getReadableDb());

			String countryTmp = null;
			String country;
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				countryTmp = tm.getSimCountryIso();
			}

			ALog.i("country", "tm: " + countryTmp + " local:" + Locale.getDefault().getCountry());
			if (countryTmp == null || countryTmp.equals("")) {
				country = Locale.getDefault().getCountry();
			} else {
				country = countryTmp;
			}
			country = country.toUpperCase();
			String url = "http://api.store.example/hellokitty/api/get_list_product?" + "client_type=2&type="
					+ "template" + "&" + "limit" + "=" + mLimit + "&" + "country"
					+ "=" + country + "&" + "filter" + "=" + "all_by_order" + PAGE_KEY + mPage
					+ SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();
			ALog.e("Template URL:", url);
			jsArr = HttpUtils.getJSONArrayFromUrl(url);

			// With no server data, the stored list is loaded and onPostExecute draws it through
			// displayTemplateDb.
			if (jsArr == null) {
				mListTemplateDb = TableTemplateFile.getAllTemplates(SessionData.getReadableDb());
			} else {
				// parsing templates data
				ALog.e("GetTemplateData", jsArr.toString());
				// Cleared before parsing, so a repeated first load doesn't duplicate entries.
				mTemplateCategoryList.clear();
				parsingTemplateJSON(jsArr);
				if (!mTemplateCategoryList.isEmpty()) {
					ALog.e("mTemplateCategoryList",
							mTemplateCategoryList.get(0).get("product_identifier") + "");
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Pressing back while the dialog is up closes it and finishes the screen with
			// RESULT_CANCELED.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

					switch (keyCode) {

					case KeyEvent.KEYCODE_BACK:
						dismissDialog();
						TemplateScreenActivity.this.finish();
						setResult(RESULT_CANCELED);
						return true;
					}
					return false;
				}
			});
			if (jsArr != null) {
				// The dialog stays up until mSetDataCallBack has drawn the list and dismissed it.
				sCategory.queryInventory(mSkuList, mSetDataCallBack, dialog);
			} else {
				dismissDialog();
				displayTemplateDb(true);
			}

		}

		public void dismissDialog() {
			try {
				if (dialog != null) {
					if (dialog.isShowing())
						dialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Counts the files in the draft album and shows or hides the draft button; with 3 drafts, the
	 * album name is followed by (3).
	 */
	private class LoadDraftCount extends AsyncTask<Void, Void, Integer> {

		private TableAlbum draftAlbum;

		@Override
		protected Integer doInBackground(Void... arg0) {
			int draftCount = 0;
			SQLiteDatabase db = SessionData.getReadableDb();
			draftAlbum = TableAlbum.getDraftAlbum(db);
			if (draftAlbum != null) {
				draftCount = TableFile.getNumberOfFileInAlbum(db, draftAlbum.getId());
			}
			ALog.d("LoadDraftCount", "draftCount:" + draftCount);
			return draftCount;

		}

		@Override
		protected void onPostExecute(Integer result) {
			Button btnDraft = (Button) findViewById(R.id.btnDraftInTemp);

			if (result > 0) {
				btnDraft.setVisibility(View.VISIBLE);
				btnDraft.setText("> " + getResources().getString(R.string.draft_album_name) + "(" + result + ")");
				btnDraft.setTextColor(Color.WHITE);
				btnDraft.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(TemplateScreenActivity.this, AlbumDetailActivity.class);
						// draftAlbum is non-null here, because a positive count needs an album.
						intent.putExtra("id", draftAlbum.getId());
						intent.putExtra("name", draftAlbum.getName());
						intent.putExtra("from_template_screen", true);
						startActivity(intent);
					}
				});
			} else {
				btnDraft.setVisibility(View.GONE);
			}
			super.onPostExecute(result);
		}

	}

	// ------------------ HISTORY EDIT TEMPLATE ------------------ //

	public int getStatusBarHeight() {
		// Looks up the platform's status_bar_height dimension by name and returns 0 when that
		// resource is absent.
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public FrameLayout getContainerLayout() {
		return mContainerLayout;
	}

	@Override
	public void onClick(View v) {
		TextView tvTemplateTitle = (TextView) findViewById(R.id.tv_template);
		ImageView ivTemplateIcon = (ImageView) findViewById(R.id.iv_temp);
		TextView tvHistoryTitle = (TextView) findViewById(R.id.tv_history);
		ImageView ivHistoryIcon = (ImageView) findViewById(R.id.iv_history);
		// Handles the two tabs and the guide buttons. Each tab click sets both tabs' background,
		// text colour and icon; the template tab then puts mTemplateLayout back in the container,
		// and the history tab attaches a TemplateHistoryScreen made on first use.
		switch (v.getId()) {
		case R.id.rl_temp:
			ALog.e("onclick", "template");
			mRlTemp.setBackgroundResource(R.drawable.hk_template_tab_bg_active_2x);
			tvTemplateTitle.setTextColor(Color.WHITE);
			ivTemplateIcon.setImageResource(R.drawable.hk_template_tab_icon_list_active_2x);
			mRlTempHistory.setBackgroundResource(R.drawable.hk_template_tab_bg_2x);
			tvHistoryTitle.setTextColor(getResources().getColor(R.color.temp_bar_active));
			ivHistoryIcon.setImageResource(R.drawable.hk_template_tab_icon_clock_2x);

			mContainerLayout.removeAllViews();
			mContainerLayout.addView(mTemplateLayout);
			break;
		case R.id.rl_temp_history:
			ALog.e("onclick", "lich su");

			
			if(tempHistoryScreen == null){
				// Made on first use and kept until onPause drops it.
				tempHistoryScreen = new TemplateHistoryScreen(); 
			}
			
			mRlTemp.setBackgroundResource(R.drawable.hk_template_tab_bg_2x);
			tvTemplateTitle.setTextColor(getResources().getColor(R.color.temp_bar_active));
			ivTemplateIcon.setImageResource(R.drawable.hk_template_tab_icon_list_2x);

			mRlTempHistory.setBackgroundResource(R.drawable.hk_template_tab_bg_active_2x);
			tvHistoryTitle.setTextColor(Color.WHITE);
			ivHistoryIcon.setImageResource(R.drawable.hk_template_tab_icon_clock_active_2x);
			tempHistoryScreen.attach();
			break;
		case R.id.iv_template_guide:
			showGuide(true);
			break;
		case R.id.iv_close_temp_guide:
			showGuide(false);
			SharedPreferences pref = SessionData.getPrefs();
			// Saved, so onCreate no longer opens the guide.
			pref.edit().putBoolean(IS_SHOWED_TUT_KEY, true).commit();
			break;
		default:
			break;
		}

	}

	/**
	 * Shows either the guide panel, brought to the front, or the small button that opens it again.
	 */
	private void showGuide(boolean show) {
		if (show) {
			mIvShowGuide.setVisibility(View.GONE);
			mRlGuide.setVisibility(View.VISIBLE);
			mRlGuide.bringToFront();
		} else {
			mIvShowGuide.setVisibility(View.VISIBLE);
			mRlGuide.setVisibility(View.GONE);
		}
	}

}
