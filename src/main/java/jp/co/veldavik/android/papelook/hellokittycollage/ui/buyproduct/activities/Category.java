/*
 * Wraps in-app billing setup and inventory queries, plus a background database load of item
 * categories. The constructor starts billing setup asynchronously, and the setup listener records
 * the outcome in isSetupSuccess, which queryInventory checks first. A query made before setup has
 * finished, after it failed, or after disposeIabHelper reports a null inventory through
 * SetDataCallBack. queryCategory fills mItemCategoryList on its own thread, and
 * getItemCategoryList reads it without waiting, so callers see null until that thread has stored a
 * result.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities;

import android.app.Dialog;
import android.content.Context;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;

import java.util.ArrayList;
import java.util.List;

import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

public class Category {
	/**
	 * TAG Debug 
	 */
	private static final String TAG = "Buy Product";

	public static final String ZIP_FILE_NAME_KEY = "fileName";

	/**
	 * List item category from database 
	 **/
	private volatile ArrayList<TableItemCategory> mItemCategoryList = null;
	
	private Context mContext;

	/** Has in-app billing been set up successfully? */
    private boolean isSetupSuccess = false;

    // Provides and manages access to Google Play to In app billing
    private IabHelper mIabHelper;

    /**
     * IabHelper calls this once when setup ends. Until then isSetupSuccess stays false, so an
     * early queryInventory call gets a null inventory rather than waiting.
     */
    private IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        public void onIabSetupFinished(IabResult result) {
            if (result.isFailure()) {
				isSetupSuccess = false;
                return;
            } else if (result.isSuccess()) {
            	isSetupSuccess = true;
			}
        }
    };
	
    
	/**
	 * Constructor of class Category
	 * 
	 * @param mContext
	 *            Context
	 */	
	public Category(Context mContext) {
		this.mContext = mContext;
		// Set up in-app billing with the app's public key
        mIabHelper = new IabHelper(mContext, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        mIabHelper.enableDebugLogging(true);
        // startSetup returns at once, so the constructor finishes before billing is usable.
        mIabHelper.startSetup(mOnIabSetupFinishedListener);
        
		
	}

	/**
	 * Get categories from database
	 * 
	 * @return Item categories
	 */
	public ArrayList<TableItemCategory> getItemCategoryList() {
		// Returns null until the queryCategory thread has stored a result, and stays null if that
		// load threw; the field is volatile so the worker thread's write is seen here.
		return mItemCategoryList;
	}

	
	/**
	 * Each call starts a new thread and nothing signals completion, so callers must read
	 * getItemCategoryList later.
	 */
	public void queryCategory(){
		Runnable mrun = new Runnable() {			
			@Override
			public void run() {
				// Get list category from data base 
				try {
					mItemCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(SessionData.getReadableDb());
				} catch (Exception e) {
					// On failure the field keeps its previous value, which is null on the first
					// load.
					e.printStackTrace();
				}
			}
		};
		new Thread(mrun).start();
		
	}
	
	
	/**
	 * listSKU must be non-null because it is logged first. Returns true only when the asynchronous
	 * query was started, and the result then arrives later through the callback. Every false
	 * return has already called setDataToList with a null inventory and the same loadingPopup, so
	 * the caller gets exactly one callback either way.
	 */
	public boolean queryInventory(final List<String> listSKU, final SetDataCallBack setDataCallBack,
			final Dialog loadingPopup) {
		ALog.e("queryInventory", listSKU.toString());
        if (!isSetupSuccess) {
        	ALog.e(TAG, "Query error.");
        	setDataCallBack.setDataToList(null, loadingPopup);
            return false;
        }
        
        
		if(null != mIabHelper) {
			// Clears the helper's in-progress marker so this query is not rejected because an
			// earlier asynchronous operation was never marked as ended.
			mIabHelper.flagEndAsync();
			
			if (!mIabHelper.isSetupDone()) {
				ALog.e(TAG, "Query error.");
				setDataCallBack.setDataToList(null, loadingPopup);
				return false;
			} else {
				// Passing true asks for SKU details of the listed products along with owned
				// purchases.
				mIabHelper.queryInventoryAsync(true, listSKU, new IabHelper.QueryInventoryFinishedListener() {
					public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
						ALog.d(TAG, "Query inventory finished.");

						// A failed query is reported the same way as the setup checks, with a null
						// inventory.
						if (result.isFailure()) {
							ALog.e("queryInventory", "+ result.getMessage(): " + result.getMessage());
							setDataCallBack.setDataToList(null, loadingPopup);
							return;
						}
						ALog.d(TAG, "Query inventory was successful.");

						ALog.d(TAG, "Initial inventory query finished; enabling main UI.");
						setDataCallBack.setDataToList(inventory, loadingPopup);

					}
				});
				return true;
			}
		} else {
			ALog.e(TAG, "Query error.");
			setDataCallBack.setDataToList(null, loadingPopup);
			return false;
		}
		
	}

	/**
	 * After this the helper is null while isSetupSuccess may still be true, so a later
	 * queryInventory passes the first check, takes the null-helper branch and reports null. An
	 * exception from dispose is printed, and the helper is then left as it was.
	 */
	public void disposeIabHelper() {
		try {
			if (mIabHelper != null) {
					mIabHelper.dispose();
			
			}
			mIabHelper = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public IabHelper getIabHelper() {
		return mIabHelper;
	}
	
	/**
	 * Receives either the queried inventory or null, plus the dialog handed to queryInventory so
	 * the receiver can close it.
	 */
	public interface SetDataCallBack{
		void setDataToList(Inventory inventory, Dialog loadingPopup);
	}

	public static class CategoryTag {

	
		public static final String TAG_PRODUCT_TYPE = "product_type";
		public static final String TAG_SELL_TO = "sell_to";
		public static final String TAG_OWNER = "owner";
		public static final String TAG_FEATURE = "featured";
		public static final String TAG_POPULAR = "popular";
		public static final String TAG_TOP_DOWNLOAD = "download";
		public static final String TAG_RECOMMENDED = "recommended";
		public static final String TAG_IMAGE = "image";
		public static final String TAG_DURATION = "duration";
		public static final String TAG_PRODUCT_IDENTIFIER = "product_identifier";
		public static final String TAG_PRODUCT_NAME = "product_name";
		public static final String TAG_SELL_FROM = "sell_from";
		public static final String TAG_ITEMS = "items";
		public static final String TAG_DESCRIPTION_HTML = "description_html";
		public static final String TAG_SELL_TYPE = "sell_type";
		public static final String TAG_INTRO_IMAGR1_URL = "intro_imagr1_url";
		public static final String TAG_INTRO_IMAGR2_URL = "intro_imagr2_url";
		public static final String TAG_HOT = "hot";
		public static final String TAG_CATEGORY_ID = "categoryId";
		public static final String TAG_IMAGE_HOT = "image_hot";
		public static final String TAG_IMAGE_MAIN = "image_main";
		public static final String TAG_CAROUSEL_IMAGE_URL = "carousel_image_url";

	}

}
