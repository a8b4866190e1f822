/*
 * Shows a product store screen that either reuses data held in static fields or downloads a JSON
 * list of featured, hot and recommended products in a background task. The download is parsed into
 * three lists of string maps, and the identifiers of billable items are gathered into a SKU list.
 * Category then queries the billing inventory, and its callback fills the hot grid and the
 * recommended rows and starts the carousel. The carousel is a ViewPager whose adapter reports a
 * count far larger than the real list and maps each position back by modulo, auto-advancing two
 * seconds after each page change while the activity is resumed. Taps on hot icons, recommended
 * rows or carousel images hand a list, the inventory and an index to DownloadCategoryActivity
 * through its static setters. The lists, inventory, image loader, display options and instance are
 * static and are nulled in onDestroy.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Inventory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.config.Define;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.http.HttpUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.sgtk.SGTKClient;
import jp.co.veldavik.android.papelook.hellokittycollage.smps.SMPSClient;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.HomeScreenActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.NewEditPhotoActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.ContextManager;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DialogUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedActivity extends FragmentActivity {

	// Class variables
	public static final String ARG_PAGE_NUM 							  = "page_num";
	/**
	 * Bundle keys for SlidePageFragment arguments: the virtual pager position and the real number
	 * of featured items.
	 */
	public static final String ARG_ORIGINAL_TOTAL_PAGE_NUM 				  = "original_total_page_num";
	/**
	 * Names passed into InventoryInfo when a tapped item opens DownloadCategoryActivity, telling
	 * it which list it received.
	 */
	public static final String FEATURED_INVENTORY_NAME 					  = "featured_inventory__name";
	public static final String HOT_INVENTORY_NAME 						  = "hot_inventory_name";
	public static final String RECOMMENDED_INVENTORY_NAME				  = "recommended_inventory_name";
	
	/**
	 * Keys for onSaveInstanceState and for the intent extra that marks an entry from the crop
	 * screen.
	 */
	public static final String SOURCE_SCREEN							  = "source_screen";
	public static final String PRODUCT_TYPE 							  = "product_type";
	public static final String FROM_CROP_KEY							  = "from_crop_screen";
	
	public static final int HOME_ACTIVITY_CODE 							  = 0;
	public static final int NEW_EDIT_PHOTO_ACTIVITY_CODE 				  = 1;
	/**
	 * Request code used when DownloadCategoryActivity is started from a recommended row while in
	 * crop mode; onActivityResult matches on it.
	 */
	public static final int FROM_CROP_SCREEN_REQUEST_CODE				  = 123;
    
	/**
	 * Carousel data, static so that the static SlidePageFragment click handler can read it;
	 * rebuilt in onCreate and nulled in onDestroy.
	 */
	private static ArrayList<HashMap<String, String>> sFeaturedCategoryList;
	private static ImageLoader sImageLoader;
	
	public static DisplayImageOptions sOptions;
	private Button mRecommenedButton;
	private Button mRankingButton;
	private ViewPager mPager;
	private FrameLayout mContainerLayout;
	/**
	 * Last created activity, returned by getInstance; null after onDestroy.
	 */
	private static FeaturedActivity instance;
	private static SharedPreferences sPrefs;
	private String mStoreID;
	private static Category sCategory;

	/**
	 * Raw, not URL-encoded, identifiers of sellable items from all three arrays, kept free of
	 * duplicates and passed to the inventory query.
	 */
	private List<String> mSkuList = new ArrayList<String>();
	private View mRecommendLayout;

	/**
	 * Billing inventory from the last query, used to show prices and passed on to
	 * DownloadCategoryActivity.
	 */
	private static Inventory sInventory;
	/**
	 * Hot and recommended rows; they are instance fields, so each new activity starts with them
	 * empty.
	 */
	private ArrayList<HashMap<String, String>> mHotCategoryList = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> mRecommendedCategoryList = new ArrayList<HashMap<String, String>>();
	private LinearLayout mRecommendedCategoryLayout;
	private RankingScreen mRankingScreen;
	private ScreenSlidePagerAdapter mPagerAdapter;
	/**
	 * Real number of featured items; the pager works with virtual positions that are multiples of
	 * it.
	 */
	public int mNumPages;
	/**
	 * Scale for the virtual carousel: the adapter count is items × 100000 × 2 and paging starts at
	 * the middle, items × 100000. With 4 items that is 800000 positions, starting at 400000, and
	 * 400000 % 4 = 0, so the first item shows and the user can swipe far in both directions.
	 */
	public static final int PAGE_NUM_MUL_PARAM = 100000;
	/**
	 * Handler and its single pending auto-slide task; the old task is removed before a new one is
	 * posted, so at most one stays queued.
	 */
	private Handler handler;
    private Runnable runnable;
    /**
     * Last selected virtual position, or -1 until a page has been selected; lets a rebuilt
     * carousel resume near the same item.
     */
    private int mPositionSave = -1;
    /**
     * False between onPause and onResume; page selections then stop scheduling the next
     * auto-slide.
     */
    private boolean mIsActive = true;
    private boolean mFromCropScreen = false;
    /**
     * Cleared in finish through resetAllStaticValuesWhenFinish.
     */
    private static int sSourceActivityCode = -1;
	
	public static FeaturedActivity getInstance() {
		return instance;
	}

	/**
	 * Creates the shared loader on first use, since onDestroy may have nulled it.
	 */
	public static ImageLoader getImageLoader() {
		if (sImageLoader == null) {
			sImageLoader = ImageLoader.getInstance();
		}
		
		return sImageLoader;
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Enter animation; finish plays the mirrored pair.
		this.overridePendingTransition(R.anim.slice_in_right, R.anim.slice_out_left);
		setContentView(R.layout.featured_category);
		
		// Store ID read from the private preferences file named "HomeScreenActivity", defaulting
		// to empty.
		sPrefs = ContextManager.getContext().getSharedPreferences("HomeScreenActivity", 0);
		mStoreID = sPrefs.getString("pape_store_id", "");
		ALog.i("JDOE - FeaturedActivity random UUID: ", mStoreID);
		
		// The recommend view is inflated on its own so that recommendButtonClick can re-add it
		// after the ranking screen has replaced the container contents.
		mRecommendLayout = LayoutInflater.from(this).inflate(R.layout.recommend_feature, null);
		
		// Session data is rebuilt when its application context has been lost.
		if (SessionData.getApplicationContext() == null) {
			
			SessionData.clearAllSessionData();
			SessionData.initAllSessionData(this);
		}
		
		if (ContextManager.getContext() == null) {
			
			ContextManager.feedContext(getApplicationContext());
		}
		
		// Fresh Category, featured list and loader for this activity, replacing whatever the
		// statics held.
		sCategory = new Category(this);
		sFeaturedCategoryList = new ArrayList<HashMap<String, String>>();
		sImageLoader = ImageLoader.getInstance();
		
		mContainerLayout = (FrameLayout) findViewById(R.id.flContainer);
		
		// Pager and recommended list live inside the inflated recommend layout, not the activity
		// content view.
		mPager = (ViewPager) mRecommendLayout.findViewById(R.id.pager);
		mRecommendedCategoryLayout = (LinearLayout) mRecommendLayout.findViewById(R.id.llRecommendedCategory);
		
		mContainerLayout.addView(mRecommendLayout);
		
		mRecommenedButton = (Button) findViewById(R.id.btnRecommend);
		mRankingButton = (Button) findViewById(R.id.btnRanking);
		// The recommend tab starts selected: white text on it, grey on ranking.
		mRecommenedButton.setTextColor(Color.WHITE);
		mRankingButton.setTextColor(Color.GRAY);
		
		// Reuse path: when all three lists and an inventory are present, the callback is invoked
		// directly and no download happens.
		if (!sFeaturedCategoryList.isEmpty() && !mHotCategoryList.isEmpty() && !mRecommendedCategoryList.isEmpty() && sInventory != null) {
				
			try {

				mSetFeatureDataCallBack.setDataToList(sInventory, null);
				initHorizontalFeature();
			} catch (Exception e) {

				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
		} else {
			
			// Without a connection, only an error dialog is shown and the screen stays empty.
			if(HttpUtils.internetAvailable(this)) {

				GetFeatureData getFeatureData = new GetFeatureData();
				
				// From Honeycomb on, execute() runs tasks serially, so the thread pool executor is
				// chosen to let this download run in parallel with other tasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

					getFeatureData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {

					getFeatureData.execute();
				}
			} else {

				DialogUtil.showDialog(FeaturedActivity.this, R.string.error, R.string.internet_error_message).show();
			}
		}
		
		mFromCropScreen = getIntent().getBooleanExtra(FROM_CROP_KEY, false);
		
		instance = this;
		
		// Placeholder image for loading, empty URI and failure; disc cache only, and RGB_565 uses
		// two bytes per pixel instead of four.
		sOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.sns_null) // resource or drawable
		.showImageForEmptyUri(R.drawable.sns_null) // resource or drawable
		.showImageOnFail(R.drawable.sns_null) // resource or drawable
		.cacheInMemory(false)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}
	
	public FrameLayout getContainerLayout() {
		
		return mContainerLayout;
	}
	
	private void resetAllStaticValuesWhenFinish() {
		
		sSourceActivityCode = -1;
	}
	
	/**
	 * Featured categories 
	 */
	private void initHorizontalFeature() {
		
		ALog.e("initHorizontalFeature", "initHorizontalFeature mPager mPositionSave: " + mPositionSave);
		// Page count is fixed at the featured list size when the adapter is built; an empty list
		// gives zero pages.
		mNumPages = sFeaturedCategoryList.size();
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
	      
		// Each selection while active restarts a 2 second timer, so the carousel advances 2
		// seconds after the last change, whether a swipe or an auto-slide.
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				
				if (mIsActive) {
					mPositionSave = position;
			        if(handler != null){
			            handler.removeCallbacks(runnable);
			        }else{
			            handler = new Handler();
			        }
			        
			        runnable = new Runnable(){
			            public void run() {
			            	startSlide();
			            }
			        };
			        
			        // The posted startSlide changes the page, which calls onPageSelected again and
			        // queues the next step, forming the loop.
			        handler.postDelayed(runnable, 2000);
					mPager.invalidate();
				}
			}
		});
		
		mPager.setAdapter(mPagerAdapter);
		
		// Rebuild case: jumps to saved position + item count, which keeps the same item. Saved
		// 400002 with 4 items gives 400006, and 400006 % 4 = 2, posted 100 ms later without
		// animation.
		if (mPositionSave >= 0) {
			ALog.e("SetCurrentPage: ", "SAVE: " + mPositionSave);
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mPager.setCurrentItem(mPositionSave + mNumPages, false);
					
				}
			}, 100);
		} else {
			ALog.e("SetCurrentPage: ", "INIT: " + mNumPages);
			// First build: starts at the middle virtual position, which maps to item 0.
			mPager.setCurrentItem(mNumPages * PAGE_NUM_MUL_PARAM);
		}
	}
	
	/**
	 * Advances the carousel one page with animation, or jumps back to the middle once the last
	 * virtual position is reached. With 4 items the last is 799999 (item 3), and the jump goes to
	 * 400000 (item 0), so the order still wraps 3 to 0.
	 */
	public void startSlide()
    {
    	if (mPager == null) {
    		return;
    	}
        try{
            // With zero items the limit is -1, so any position takes the jump branch and goes to
            // 0.
            if (mPager.getCurrentItem() >= mNumPages * PAGE_NUM_MUL_PARAM * 2 - 1) {
            	mPager.setCurrentItem(mNumPages * PAGE_NUM_MUL_PARAM);
			}else{
				mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
			}
        } catch (Exception e) {

        	ALog.e("TAG", "ERROR = " + e.getMessage());
        }
    }
	
	/**
	 * Get Category
	 * @return
	 */
	public Category getCategory() {
		
		return sCategory;
	}
	
	/**
	 * Parsing featured JSON from server
	 * @param json
	 */
	private void parsingFeatureJSON(JSONObject json) {
		
		// Only the featured list is cleared before parsing; rows for hot and recommended are
		// appended to whatever they hold.
		if(null != sFeaturedCategoryList)
			sFeaturedCategoryList.clear();
		try {
			
			// All three arrays are read first, and any missing key throws JSONException, caught at
			// the end. If "hot" is missing, no loop runs and the featured list stays empty.
			JSONArray featuredArray = json.getJSONArray("featured");
			JSONArray recommendedArray = json.getJSONArray("recommended");
			JSONArray hotArray = json.getJSONArray("hot");
			
			for (int i = 0; i < featuredArray.length(); i++) {
				
				JSONObject jo = featuredArray.getJSONObject(i);
				HashMap<String, String> row = new HashMap<String, String>();
				
				row.put("categoryId", jo.getString("categoryId"));
				row.put("product_name", jo.getString("product_name"));
				row.put("owner", jo.getString("owner"));
				// Backslashes are stripped from image URLs so that escaped slashes become plain
				// ones.
				row.put("image", jo.getString("image").replace("\\", ""));
				row.put("image_hot", jo.getString("image_hot").replace("\\", ""));
				row.put("intro_imagr1_url", jo.getString("intro_imagr1_url"));
				row.put("intro_imagr2_url", jo.getString("intro_imagr2_url"));
				row.put("carousel_image_url", jo.getString("carousel_image_url"));
				row.put("description_html", jo.getString("description_html"));
				row.put("sell_type", jo.getString("sell_type"));
				row.put("sell_from", jo.getString("sell_from"));
				row.put("sell_to", jo.getString("sell_to"));
				row.put("duration", jo.getString("duration"));
				
				// The row keeps a URL-encoded identifier while the SKU list gets the raw one;
				// displayCategories decodes the row value again before looking up its price.
				String product_identifier = jo.getString("product_identifier");
				try {
					
					product_identifier = URLEncoder.encode(product_identifier, "utf-8");
				} catch (UnsupportedEncodingException e) {

					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
				
				row.put("product_identifier", product_identifier);
				row.put("product_type", jo.getString("product_type"));
				
				String sellType = jo.getString("sell_type");
				
				// Only "sell" and "sell_forever" items are billable and go into the SKU list;
				// contains() keeps an identifier that appears in several arrays from being added
				// twice.
				if (sellType != null && (sellType.equals("sell") || sellType.equals("sell_forever"))) {
					
					String productIdentifier = jo.getString("product_identifier");
					
					if (!mSkuList.contains(productIdentifier)) {
						
						mSkuList.add(productIdentifier);
					}
				}
				row.put("product_type", jo.getString("product_type"));
				
				if(null == sFeaturedCategoryList)
					sFeaturedCategoryList = new ArrayList<HashMap<String, String>>();
				
				sFeaturedCategoryList.add(row);
			}
			
			for (int i = 0; i < hotArray.length(); i++) {
				
				JSONObject jo = hotArray.getJSONObject(i);
				HashMap<String, String> row = new HashMap<String, String>();
				
				row.put("categoryId", jo.getString("categoryId"));
				row.put("product_name", jo.getString("product_name"));
				row.put("owner", jo.getString("owner"));
				row.put("image", jo.getString("image").replace("\\", ""));
				row.put("image_hot", jo.getString("image_hot").replace("\\", ""));
				row.put("intro_imagr1_url", jo.getString("intro_imagr1_url"));
				row.put("intro_imagr2_url", jo.getString("intro_imagr2_url"));
				row.put("carousel_image_url", jo.getString("carousel_image_url"));
				row.put("description_html", jo.getString("description_html"));
				row.put("sell_type", jo.getString("sell_type"));
				row.put("sell_from", jo.getString("sell_from"));
				row.put("sell_to", jo.getString("sell_to"));
				row.put("duration", jo.getString("duration"));
				
				String product_identifier = jo.getString("product_identifier");
				try {
					
					product_identifier = URLEncoder.encode(product_identifier, "utf-8");
				} catch (UnsupportedEncodingException e) {

					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
				row.put("product_identifier", product_identifier);
				row.put("product_type", jo.getString("product_type"));
				
				String sellType = jo.getString("sell_type");
				
				if (sellType != null && (sellType.equals("sell") || sellType.equals("sell_forever"))) {
					
					String productIdentifier = jo.getString("product_identifier");
					
					if (!mSkuList.contains(productIdentifier)) {
						
						mSkuList.add(productIdentifier);
					}
					// Both branches add the row, so every hot item is kept whatever its sell type;
					// the sell type only decides SKU collection.
					mHotCategoryList.add(row);
				} else {
					
					// free
					mHotCategoryList.add(row);
				}
			}
			
			for (int i = 0; i < recommendedArray.length(); i++) {
				
				JSONObject jo = recommendedArray.getJSONObject(i);
				HashMap<String, String> row = new HashMap<String, String>();
				
				row.put("categoryId", jo.getString("categoryId"));
				row.put("product_name", jo.getString("product_name"));
				row.put("owner", jo.getString("owner"));
				row.put("image", jo.getString("image").replace("\\", ""));
				row.put("image_hot", jo.getString("image_hot").replace("\\", ""));
				row.put("intro_imagr1_url", jo.getString("intro_imagr1_url"));
				row.put("intro_imagr2_url", jo.getString("intro_imagr2_url"));
				row.put("carousel_image_url", jo.getString("carousel_image_url"));
				row.put("description_html", jo.getString("description_html"));
				row.put("sell_type", jo.getString("sell_type"));
				row.put("sell_from", jo.getString("sell_from"));
				row.put("sell_to", jo.getString("sell_to"));
				row.put("duration", jo.getString("duration"));
				
				String product_identifier = jo.getString("product_identifier");
				try {
					
					product_identifier = URLEncoder.encode(product_identifier, "utf-8");
				} catch (UnsupportedEncodingException e) {

					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
				row.put("product_identifier", product_identifier);
				row.put("product_type", jo.getString("product_type"));
				
				String sellType = jo.getString("sell_type");
				
				if (sellType != null && (sellType.equals("sell") || sellType.equals("sell_forever"))) {
					
					String productIdentifier = jo.getString("product_identifier");
					
					if (!mSkuList.contains(productIdentifier)) {
						
						mSkuList.add(productIdentifier);
					}
					mRecommendedCategoryList.add(row);
				} else {
					
					// free
					mRecommendedCategoryList.add(row);
				}
			}
			
			ALog.d("GetFeaturedData", "featuredList size = " + sFeaturedCategoryList.size() +
					", hotList size = " + mHotCategoryList.size() +
					", recommendedList size = " + mRecommendedCategoryList.size() +
					", skuList size = " + mSkuList.size());
		} catch (JSONException e) {
			
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
	}
	
	/**
	 * Featured close
	 * @param v
	 */
	public void buttonCloseClickListener(View v) {
		
		// From the crop screen, closing reports RESULT_OK to the caller instead of navigating.
		if (mFromCropScreen) {
			
			setResult(RESULT_OK);
			this.finish();
		} else {
			
			Intent intent = new Intent();
			
			// Otherwise the session flag picks the screen to return to, and CLEAR_TOP with
			// SINGLE_TOP brings an existing instance forward instead of stacking a new one.
			if(SessionData.getmFlagScreen().equals(Define.BACK_TO_HOME_SCREEN))
				intent.setClass(this, HomeScreenActivity.class);
			else if(SessionData.getmFlagScreen().equals(Define.BACK_TO_NEW_EDIT_PHOTO))
				intent.setClass(this, NewEditPhotoActivity.class);
			
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(intent);
			this.overridePendingTransition(R.anim.slice_in_right, R.anim.slice_out_left);
			this.finish();
		}
	}
	
	/**
	 * Downloaded click listener 
	 * @param v
	 */
	public void buttonDownloadedClickListener(View v) {
		
		Intent intent = new Intent(this, ListDownloadedCategoryActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Display categories
	 */
	private void displayCategories() {
		
		// display hot categories
		mRecommendedCategoryLayout.removeAllViews();
		// Rebuilds the list from scratch: hot items as a two-column grid, a divider, then one row
		// plus divider per recommended item.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); // for getting view
        
		// Steps by two, one row per pair. With 5 hot items the loop runs at 0, 2 and 4; the last
		// row's second icon stays blank with no click listener.
		for (int i = 0; i < mHotCategoryList.size(); i = i+2) {
			
			View view = inflater.inflate(R.layout.hot_category_row, null);
			
			ImageView icon1 = (ImageView) view.findViewById(R.id.imageView1);
			ImageView icon2 = (ImageView) view.findViewById(R.id.imageView2);
			
			icon1.setImageBitmap(null);
			// The tag carries the list index read back by mHotCategoryClickListener.
			icon1.setTag(i);
			icon1.setOnClickListener(mHotCategoryClickListener);
			icon2.setImageBitmap(null);
			HashMap<String, String> data1 = mHotCategoryList.get(i);
			
			// Prefers the "image_hot" URL and falls back to "image" when it is null or empty.
			if (data1.get("image_hot") == null || data1.get("image_hot").equals("")) {
				
				sImageLoader.displayImage(data1.get("image"), icon1, sOptions);
			} else {
				
				sImageLoader.displayImage(data1.get("image_hot"), icon1, sOptions);
			}
			
			if (i+1 < mHotCategoryList.size()) {
				
				HashMap<String, String> data2 = mHotCategoryList.get(i+1);
				icon2.setTag(i+1);
				icon2.setOnClickListener(mHotCategoryClickListener);
				
				if (data2.get("image_hot") == null || data2.get("image_hot").equals("")) {
					
					sImageLoader.displayImage(data2.get("image"), icon2, sOptions);
				} else {
					
					sImageLoader.displayImage(data2.get("image_hot"), icon2, sOptions);
				}
			}
				
			mRecommendedCategoryLayout.addView(view);
		}
		
		if(mHotCategoryList.size() > 0) {
			
			View divider = inflater.inflate(R.layout.item_divider, null);
			mRecommendedCategoryLayout.addView(divider);
		}
		
		for (int i = 0; i < mRecommendedCategoryList.size(); i++) {
			
			HashMap<String, String> data = mRecommendedCategoryList.get(i);
			
			View view;
			// Row layout depends on the session's product type: the font variant or the default.
			if ("font".equals(SessionData.PRODUCT_TYPE))
			{
				view = inflater.inflate(R.layout.paid_item_info_font, null);
			}
			else
			{
				view = inflater.inflate(R.layout.paid_item_info, null);
			}
			
			ViewHolder holder = new ViewHolder();

			holder.productNameText = (TextView) view.findViewById(R.id.productNameText);
			holder.priceText = (TextView) view.findViewById(R.id.priceTextView);
			holder.imageView = (ImageView) view.findViewById(R.id.icon);
			
			String sellType = data.get("sell_type");
			ALog.e("Adapter", sellType);
			holder.productNameText.setText(data.get("product_name"));
			
			// For sellable items the price comes from the inventory's SKU details under the
			// decoded identifier; when there is no inventory or no entry, the generic paid label
			// is shown. Other items show the free label.
			if (sellType != null && (sellType.equals("sell") || sellType.equals("sell_forever"))) {
				
				String productIdentifier = data.get("product_identifier");
				try {
					productIdentifier = URLDecoder.decode(productIdentifier, "utf-8");
				} catch (UnsupportedEncodingException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
				
				if (sInventory != null && sInventory.getSkuDetails(productIdentifier) != null) {
					
					holder.priceText.setText(sInventory.getSkuDetails(productIdentifier).getPrice());
				} else {
					
					holder.priceText.setText(getResources().getString(R.string.paid));
				}
			} else {
				
				// Free
				holder.priceText.setText(getResources().getString(R.string.free));
			}
			
			sImageLoader.displayImage(data.get("image"), holder.imageView, sOptions);
			
			// Boxed copy of the loop index so that the click handler sees this row's position.
			final Integer index = i;
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Hands the recommended list, inventory and billing helper to
					// DownloadCategoryActivity through static setters before starting it.
					DownloadCategoryActivity.setInventoryInfo(new InventoryInfo(RECOMMENDED_INVENTORY_NAME, mRecommendedCategoryList, sInventory, sCategory.getIabHelper()));
					DownloadCategoryActivity.setCurrentCategoryIndex(index);
					DownloadCategoryActivity.setSourceActivity(DownloadCategoryActivity.FEATURED_ACTIVITY_CODE);
					Intent intent = new Intent(FeaturedActivity.this, DownloadCategoryActivity.class);
					
					// In crop mode the download screen is started for a result, so its RESULT_OK
					// can close this screen too in onActivityResult.
					if (mFromCropScreen) {
						
						intent.putExtra(FROM_CROP_KEY, mFromCropScreen);
						startActivityForResult(intent, FROM_CROP_SCREEN_REQUEST_CODE);
					} else {
						
						startActivity(intent);
					}
				}
			});
			
			mRecommendedCategoryLayout.addView(view);
			
			View divider = inflater.inflate(R.layout.item_divider, null);
			mRecommendedCategoryLayout.addView(divider);
		}
	}
	
	/**
	 * Opens DownloadCategoryActivity on the hot list at the index stored in the icon's tag, under
	 * the featured inventory name.
	 */
	private View.OnClickListener mHotCategoryClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			DownloadCategoryActivity.setInventoryInfo(new InventoryInfo(FEATURED_INVENTORY_NAME, mHotCategoryList, sInventory, sCategory.getIabHelper()));
			DownloadCategoryActivity.setCurrentCategoryIndex((Integer) v.getTag());
			DownloadCategoryActivity.setSourceActivity(DownloadCategoryActivity.FEATURED_ACTIVITY_CODE);
			Intent intent = new Intent(FeaturedActivity.this, DownloadCategoryActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * CallBack for setting data 
	 */
	private Category.SetDataCallBack mSetFeatureDataCallBack = new Category.SetDataCallBack() {
		
		@Override
		public void setDataToList(Inventory inventory, Dialog dialog) {
			try {
				sInventory = inventory;
				displayCategories();
				initHorizontalFeature();
				
				if(null != dialog)
					dialog.dismiss();
			} catch(Exception e) {
				
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
		}
	};
	
	/**
	 * Get inventory
	 * @return
	 */
	public Inventory getInventory() {
		
		return sInventory;
	}

	/**
	 * Delegates to the Category built in onCreate; sCategory is nulled in onDestroy.
	 */
	public IabHelper getIabHelper() {
		
		return sCategory.getIabHelper();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		
		// The static source code is reset before the activity finishes, and the exit animation
		// mirrors the one in onCreate.
		resetAllStaticValuesWhenFinish();
		super.finish();
		this.overridePendingTransition(R.anim.slice_in_left, R.anim.slice_out_right);
	}

	@Override
	protected void onResume() {
		
		ALog.i("CONTINUE :", "CONTINUOUS");
		// Marks the screen active and advances one page at once; the resulting selection schedules
		// the following slide.
		mIsActive = true;
		startSlide();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		
		// After pausing, an already queued slide can still fire once, but its selection no longer
		// schedules another, so the loop stops.
		mIsActive = false;
		super.onPause();
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		
		Log.e("FeaturedActivity", "FeaturedActivity onDestroy onDestroy");
		// Releases the billing helper, then nulls the static lists, inventory, options, loader and
		// instance, and tells the ranking screen to destroy itself.
		if (sCategory != null) {
			
			sCategory.disposeIabHelper();
		}
		
		if (sFeaturedCategoryList != null) {
			
			sFeaturedCategoryList = null;
		}
		
		if (sCategory != null) {
			
			sCategory = null;
		}
		
		if (instance != null) {
			
			instance = null;
		}
		
		if (sInventory != null) {
			
			sInventory = null;
		}
		
		if (sOptions != null) {
			
			sOptions = null;
		}
		
		if (sImageLoader != null) {
			
			sImageLoader = null;
		}
		
		if (mRankingScreen != null) {
			
			mRankingScreen.Destroy();
		}
		
		if (instance != null) {
			
			instance = null;
		}
		
		System.gc();
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Product type and return-screen flag are saved from SessionData and written back on
		// restore, so they survive recreation of the activity.
		outState.putString(PRODUCT_TYPE, SessionData.PRODUCT_TYPE);
		outState.putString(SOURCE_SCREEN, SessionData.getmFlagScreen());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		SessionData.PRODUCT_TYPE = savedInstanceState.getString(PRODUCT_TYPE);
		SessionData.setmFlagScreen(savedInstanceState.getString(SOURCE_SCREEN));
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Download the recommended list JSON and parse it
	 */
	private class GetFeatureData extends AsyncTask<Void, Void, Void> {
		
	    /**
	     * Loading dialog shared with the inventory callback, which dismisses it after the query.
	     */
	    public ProgressDialog dialog;
	    private JSONObject jsObj = new JSONObject();
	    
	    @Override
	    protected void onPreExecute() {
	    	
	        // Non-cancelable, so the user waits for the download.
	        dialog = new ProgressDialog(FeaturedActivity.this);
	        dialog.setMessage(getResources().getString(R.string.loading));
	        dialog.setCancelable(false);
	        dialog.show();
	    }

	    @Override
	    protected Void doInBackground(Void... params) {

	    	// Country comes from the SIM and falls back to the default locale when it is null or
	    	// empty, then is uppercased, e.g. "jp" becomes "JP".
	    	TelephonyManager tm = (TelephonyManager) FeaturedActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
	        String s = null;
	        if(null != tm)
	        	s = tm.getSimCountryIso(); // Get by sim always
	        
	        ALog.i("country", "tm: " + s + " local:" + Locale.getDefault().getCountry());
	        if (s == null || s.equals("")) {
	            s = Locale.getDefault().getCountry();
			}
	        s = s.toUpperCase();
	        // Request URL carrying client type 2, the session product type and the country, plus
	        // query strings supplied by SMPSClient and SGTKClient.
	        String currentURL = new StringBuilder().append("https://stamp.example/hellokitty/api/get_recommended_list")
	            .append("?client_type=").append("2")
	            .append("&type=").append(SessionData.PRODUCT_TYPE)
	            .append("&country=").append(s)
	            .append(SMPSClient.getSMPSUserReq())
	            .append(SGTKClient.getSGTKUserReq()).toString();
	        
	        ALog.e("NEW FRAGMENT", currentURL);
	        
	        // A null result means the download failed and leads to the error branch in
	        // onPostExecute.
	        jsObj = HttpUtils.getJSONFromUrl(currentURL);
	        
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {

	        // Attached once the download is done, so during the inventory query the back key
	        // dismisses the dialog and closes the screen with RESULT_CANCELED.
	        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
					
					switch (keyCode) {
						
						case KeyEvent.KEYCODE_BACK:
							onDismiss();
							finish();
							setResult(RESULT_CANCELED);
							return true;
		                	
		                default:
		                    break;
					}
					return false;
				}
			});
	        
	        if (jsObj != null) {
	        	
	        	ALog.e("GetFeatureData", jsObj.toString());
	        	// Parsing fills the lists and the SKU list before the query, so the inventory
	        	// covers all sellable identifiers.
	        	parsingFeatureJSON(jsObj);
				try {
					Thread.sleep(500);
					// Passes the dialog so that mSetFeatureDataCallBack can dismiss it.
					sCategory.queryInventory(mSkuList, mSetFeatureDataCallBack, dialog);
				} catch (InterruptedException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			} else {

				onDismiss();
				DialogUtil.showDialog(FeaturedActivity.this, R.string.error, R.string.internet_error_message).show();
			}
	    }
	    
	    /**
	     * Any exception thrown while dismissing is logged instead of propagated.
	     */
	    private void onDismiss() {
	    	
	    	try {

				dialog.dismiss();
			} catch (Exception e) {

				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Passes an OK result from the download screen up to this screen's caller and closes,
		// returning toward the crop screen.
		if (requestCode == FROM_CROP_SCREEN_REQUEST_CODE && resultCode == RESULT_OK) {
			
			setResult(resultCode);
			this.finish();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Holds the three views of one recommended row while it is being filled; it is not kept on the
	 * view.
	 */
	private class ViewHolder {
		
		TextView productNameText;
		TextView priceText;
		ImageView imageView;
	}
	
	public void rankingButtonClick(View view) {
		
		// The ranking screen is created on first use and reused afterwards.
		if (mRankingScreen == null) {
			
			mRankingScreen = new RankingScreen();
		}
		
		mRecommenedButton.setBackgroundResource(R.drawable.recommend_gray_button);
		mRankingButton.setBackgroundResource(R.drawable.ranking_blue_button);
		mRecommenedButton.setTextColor(Color.GRAY);
		mRankingButton.setTextColor(Color.WHITE);
		// attach is called after both buttons are restyled to show the ranking tab as selected.
		mRankingScreen.attach();
	}
	
	public void recommendButtonClick(View view) {
		
		mRecommenedButton.setBackgroundResource(R.drawable.recommend_blue_button);
		mRankingButton.setBackgroundResource(R.drawable.ranking_grey_button);
		mRecommenedButton.setTextColor(Color.WHITE);
		mRankingButton.setTextColor(Color.GRAY);
		// Clears whatever the ranking screen added and puts the recommend layout back.
		mContainerLayout.removeAllViews();
		mContainerLayout.addView(mRecommendLayout);
	}
	
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			
			// Each virtual position gets a new fragment that carries the real item count, used to
			// reduce the position by modulo.
			return create(position, mNumPages, sFeaturedCategoryList);
		}

		@Override
		public int getCount() {
			
			// Virtual count; zero when there are no featured items.
			return mNumPages * PAGE_NUM_MUL_PARAM * 2;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and recreate every fragment when the data set
			// changes.
			return POSITION_NONE;
		}
	}
	
	private SlidePageFragment create(int pageNum, int originalTotalPageNum, List<HashMap<String, String>> list) {
	      
		// The list is passed through the constructor and the position and count go into arguments.
		SlidePageFragment fragment = new SlidePageFragment(list);
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE_NUM, pageNum);
		args.putInt(ARG_ORIGINAL_TOTAL_PAGE_NUM, originalTotalPageNum);
		fragment.setArguments(args);
	    
	    return fragment;
	}
	
	/**
	 * Carousel page showing one featured image, picked by position modulo item count.
	 */
	public static class SlidePageFragment extends Fragment {
	    
		public static final String ARG_ORIGINAL_TOTAL_PAGE_NUM = "original_total_page_num";
		public static final String ARG_PAGE_NUM = "page_num";
		private int mPageNumber;
		private int mOriginalTotalPageNum;
		private List<HashMap<String, String>> mFeatureData = new ArrayList<HashMap<String,String>>();
		
		/**
		 * When the framework recreates the fragment it uses this empty constructor, so
		 * mFeatureData stays the empty default and no image is loaded.
		 */
		public SlidePageFragment(){}
		
		public SlidePageFragment(List<HashMap<String, String>> featureData)
	    {
	    	mFeatureData = featureData;
	    }
		
		@Override
	    public void onCreate(Bundle savedInstanceState) {
	        
	    	super.onCreate(savedInstanceState);
	        mPageNumber = getArguments().getInt(ARG_PAGE_NUM);
	        mOriginalTotalPageNum = getArguments().getInt(ARG_ORIGINAL_TOTAL_PAGE_NUM);
	        
	        // Guards the modulo in onCreateView against zero: a count of 0 becomes 1.
	        if (mOriginalTotalPageNum <= 0) {
	        	
	        	mOriginalTotalPageNum = 1;
	        }
	    }

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	    	super.onCreateView(inflater, container, savedInstanceState);
	    	
	    	// Maps the virtual position to a real item, e.g. 400006 % 4 = 2.
	    	final int index = mPageNumber % mOriginalTotalPageNum;
	    	
	    	ALog.d("SlidePageFragment.onCreateView", "index=" + index);
	    	
	    	ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page, container, false);
			ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
			ImageView imv = (ImageView) rootView.findViewById(R.id.imv);
			
			imv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The click reads the static featured list and inventory, not mFeatureData,
					// and passes the computed index.
					DownloadCategoryActivity.setInventoryInfo(new InventoryInfo(FEATURED_INVENTORY_NAME, sFeaturedCategoryList, sInventory, sCategory.getIabHelper()));
					DownloadCategoryActivity.setCurrentCategoryIndex(index);
					DownloadCategoryActivity.setSourceActivity(DownloadCategoryActivity.FEATURED_ACTIVITY_CODE);
					Intent intent = new Intent(getActivity(), DownloadCategoryActivity.class);
					getActivity().startActivity(intent);
				}
			});
			
	        try {
	        	// The bounds check skips image loading when the list is shorter than the index, as
	        	// with an empty list after recreation.
	        	if (index < mFeatureData.size()) {
	        		
	        		String carouselImage = mFeatureData.get(index).get("carousel_image_url");
	        		
	        		// Uses the carousel image and falls back to the plain "image" URL when it is
	        		// null or empty.
	        		if (carouselImage == null || (carouselImage != null && carouselImage.equals(""))) {
	        			
	        			carouselImage = mFeatureData.get(index).get("image");
	        		}
	        		
	        		sImageLoader.displayImage(carouselImage, imv, sOptions);
			        // The progress bar is hidden as soon as loading is handed to the image loader,
			        // not when the image arrives.
			        progressBar.setVisibility(View.GONE);
	        	}
			} catch (Exception e) {
				
				e.printStackTrace();
			}
	        
	        return rootView;
	    }
    }
}
