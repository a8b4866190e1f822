/*
 * Holds process-wide static state: the database, shared preferences, the analytics tracker,
 * preview sizes, the image loader setup and the current image transform. initAllSessionData must
 * run with a Context before the getters are used, because until then they return null or zero.
 * clearAllSessionData closes the database and drops the context. Two parallel lists pair item ids
 * with scales by index.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.config.Define;
import jp.co.veldavik.android.papelook.hellokittycollage.db.DatabaseManager;

public class SessionData {

	private static Tracker sGaTracker;
	public static String PRODUCT_TYPE = "stamp";
	public static String HK_PREFS = "HKPreference";
	/**
	 * Only read and written through isFirstUse and setFirstUse; nothing in this class sets it, so
	 * it starts false.
	 */
	private static boolean sFirstUse;
	private static SharedPreferences sPrefs;

	public static float scaleDrawableToBitmap = 1.0f;
	public static float scaleImage = 1.0f;
	public static float rotationImage;

	public static String mFlagScreen = Define.BACK_TO_HOME_SCREEN;

	private static DatabaseManager sDatabaseManager;
	private static SQLiteDatabase sReadableDb;
	private static SQLiteDatabase sWriteableDb;
	private static Context sApplicationContext;
	private static GoogleAnalytics sGaInstance;
	private static int sPreviewSize;
	private static int sItemPreviewSize;

	/**
	 * sListItemId and sListScale are parallel: the scale at index i belongs to the id at index i,
	 * so addItemId and addScalePhoto must be called in matching order.
	 */
	public static ArrayList<Integer> sListItemId = new ArrayList<Integer>();
	public static ArrayList<Float> sListScale = new ArrayList<Float>();

	public static boolean IS_EDIT_PHOTO;
	public static boolean IS_BUTTON_PHOTO;

	public static void initAllSessionData(Context context) {
		// Keeping the application context means an Activity passed in is not held by this static
		// field after it ends.
		sApplicationContext = context.getApplicationContext();

		// Create DatabaseManager instance
		sDatabaseManager = new DatabaseManager(context.getApplicationContext());

		sPrefs = context.getSharedPreferences(SessionData.HK_PREFS,
				Context.MODE_PRIVATE);

		sGaInstance = GoogleAnalytics.getInstance(context);

		sGaTracker = sGaInstance.newTracker(context.getResources().getString(
				R.string.ga_trackingId));

		// Set the interval (in seconds) at which
		// Google Analytics dispatches data over the network.
		sGaInstance.setLocalDispatchPeriod(context.getResources().getInteger(
				R.integer.ga_dispatchPeriod));

		// Create and/or open a database that will be used for reading and
		// writing. Once opened successfully, the database is cached,
		// so you can call this method every time you need to write to the
		// database. (Make sure to call close() when you no longer need
		// it.) Errors such as bad permissions or a full disk can cause
		// this method to fail, but future attempts may succeed if the
		// problem is fixed.
		sWriteableDb = sDatabaseManager.getWritableDatabase();
		// Sizes are read once here, in pixels for the device density; they stay 0 if read before
		// this runs.
		sPreviewSize = sApplicationContext.getResources()
				.getDimensionPixelSize(R.dimen.preview_image_size);
		sItemPreviewSize = sApplicationContext.getResources()
				.getDimensionPixelSize(R.dimen.item_preview_height);

		initImageLoader(context);
	}

	/**
	 * Configures the shared ImageLoader: loader threads run two below normal priority, only one
	 * size of each image is kept in the memory cache, disk cache files are named by MD5 hash, and
	 * the newest queued request is served first.
	 */
	public static void initImageLoader(Context context) {
		// Custom ImageLoader configuration.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Closes the database and drops the context. Other fields keep their values until a later
	 * initAllSessionData replaces them.
	 */
	public static void clearAllSessionData() {
		// Clean up SessionData when your application is terminating
		if (sDatabaseManager != null) {
			sDatabaseManager.close();

			sDatabaseManager = null;
		}

		sApplicationContext = null;
	}

	public static Context getApplicationContext() {
		return sApplicationContext;
	}

	public static void setApplicationContext(Context applicationContext) {
		sApplicationContext = applicationContext;
	}

	public static DatabaseManager getDatabaseManager() {
		return sDatabaseManager;
	}

	/**
	 * Unlike getWriteableDb, this asks the manager on each call. It dereferences sDatabaseManager,
	 * so it throws NullPointerException before initAllSessionData or after clearAllSessionData.
	 */
	public static SQLiteDatabase getDb() {
		return sDatabaseManager.getWritableDatabase();
	}

	public static Tracker getGaTracker() {
		return sGaTracker;
	}

	public static SQLiteDatabase getWriteableDb() {
		return sWriteableDb;
	}

	public static SQLiteDatabase getReadableDb() {
		return sWriteableDb;
	}

	public static boolean isFirstUse() {
		return sFirstUse;
	}

	public static void setFirstUse(boolean firstUse) {
		sFirstUse = firstUse;
	}

	public static SharedPreferences getPrefs() {
		return sPrefs;
	}

	public static void setPrefs(SharedPreferences prefs) {
		sPrefs = prefs;
	}

	public static int getImagePreviewSize() {
		return sPreviewSize;
	}

	public static int getItemPreviewSize() {
		return sItemPreviewSize;
	}

	public static float getScaleImage() {
		return scaleImage;
	}

	public static void setScaleImage(float scale) {
		scaleImage = scale;
	}

	public static float getRotationImage() {
		return rotationImage;
	}

	public static void setRotationImage(float rotationImage) {
		SessionData.rotationImage = rotationImage;
	}

	public static float getScaleDrawableToBitmap() {
		return scaleDrawableToBitmap;
	}

	public static void setScaleDrawableToBitmap(float scaleDrawableToBitmap) {
		SessionData.scaleDrawableToBitmap = scaleDrawableToBitmap;
	}

	public static String getmFlagScreen() {
		return mFlagScreen;
	}

	public static void setmFlagScreen(String mFlagScreen) {
		SessionData.mFlagScreen = mFlagScreen;
	}

	public static void addItemId(int item) {
		sListItemId.add(item);
	}

	public static void addScalePhoto(float scale) {
		sListScale.add(scale);
	}

	/**
	 * Looks up the scale paired with an item id, or returns 1.0 when the id is negative or not
	 * found. With ids [5, 9] and scales [1.5, 0.8], id 9 is at index 1 and gives 0.8, while id 7
	 * gives 1.0. indexOf finds the first match, so a repeated id returns its earliest scale.
	 */
	public static float getScaleByItemId(int item) {
		float scaleOriginal = 1.0f;

		if (item >= 0 && sListItemId.contains(item)) {
			scaleOriginal = sListScale.get(sListItemId.indexOf(item));
		}

		return scaleOriginal;
	}

	public static ArrayList<Integer> getListItemId() {
		return sListItemId;
	}

	/**
	 * Replaces the list reference itself, so later addItemId calls add to the caller's list; the
	 * scale list must be kept the same length.
	 */
	public static void setListItemId(ArrayList<Integer> listItemId) {
		sListItemId = listItemId;
	}

	public static ArrayList<Float> getListScale() {
		return sListScale;
	}

	public static void setListScale(ArrayList<Float> listScale) {
		sListScale = listScale;
	}
}
