package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.android.vending.billing.util.Inventory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.http.HttpUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.sgtk.SGTKClient;
import jp.co.veldavik.android.papelook.hellokittycollage.smps.SMPSClient;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities.Category;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities.DownloadCategoryActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities.FeaturedActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities.InventoryInfo;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.ContextManager;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DialogUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {
	/**
	 * Scheme of intent data URIs that onCreate treats as a product deep link.
	 */
	public static final String HK_SCHEME = "hellokittycollage";
    
    private WebView mWvContent;
    /**
     * History kept by this activity instead of the WebView; entries after mCurrIndex are forward
     * history.
     */
    private ArrayList<String> mUrlStack = new ArrayList<String>();
    private int mCurrIndex;

    private Context mContext;
    private ProgressDialog mProgressDialog;
    private Category mCategoryAdv;
    private Inventory mInventoryAdv;
    /**
     * Product detail fields filled by GetCategoryTask; this same map instance is handed on to
     * DownloadCategoryActivity.
     */
    private HashMap<String, String> mCategoryMapAdv = new HashMap<String, String>();
    public static final String WEBVIEW_INVENTORY_NAME = "webview_inventory";
    /**
     * Set from words in a clicked store or product link and copied to SessionData.PRODUCT_TYPE
     * only by goToTopStore.
     */
    private String mAdvProductType;
    
    /**
     * Called by Category.queryInventory with the result; stores the inventory and moves on to the
     * download screen, logging any exception so the activity stays open.
     */
    private Category.SetDataCallBack mSetFeatureDataCallBackAdv = new Category.SetDataCallBack() {

		@Override
		public void setDataToList(Inventory inventory, Dialog dialogGetInventory) {
			try {
				mInventoryAdv = inventory;
				toDownloadItem();
			}catch(Exception ex){
				ALog.e("TAG", "ERROR = " + ex.getMessage());
			}
		}
	};
	
	/**
	 * KEY_ANSWER is matched as a substring of the url extra to recognise a product link.
	 */
	public static class WebViewExtraKey {
		public static final String KEY_PRODUCTID ="product_id";
		public static final String KEY_ANSWER ="hellokitty://?product_id";
		public static final String URL ="url";
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        mContext = this;
        
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Three cases: a url extra, an extras bundle without a url (falls back to the intent data
        // URI), or no extras at all (intent data only).
        if (bundle != null) {
        	String url = bundle.getString(WebViewExtraKey.URL);
        	ALog.e("WebViewExtraKey", "url: " + url);
			if (url!=null) {
				// For a product link, the page shown becomes the detail API response for that id
				// while the task fetches the same id for the download flow.
				if (url.indexOf(WebViewExtraKey.KEY_ANSWER)!=-1) {
					ContextManager.feedContext(getApplicationContext());
					Uri webLinkUrl = Uri.parse(url);
					String stampId = webLinkUrl.getQueryParameter(WebViewExtraKey.KEY_PRODUCTID);
					
					url = "http://stamp.example/hellokitty/api/get_product_detail_v2?client_type=2&with_bg_color=1&product_identifier="+stampId;
					try {
						new GetCategoryTask().execute(URLEncoder.encode(stampId, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}else {
				// Runs only when the bundle has no url extra, so url is still null unless the
				// scheme matches.
				Uri data= intent.getData();
				if (data != null) {
					String scheme = data.getScheme();
					ALog.e("WebViewActivity", "data: " + data +"||"+scheme);
					if(scheme.equals(HK_SCHEME)){
						ContextManager.feedContext(getApplicationContext());
						String stampId = data.getQueryParameter("product_id");
						
						url = "http://stamp.example/hellokitty/api/get_product_detail_v2?client_type=2&with_bg_color=1&product_identifier="+stampId;
						// The URL is built even when the query has no product_id, giving
						// "...product_identifier=null", but the task is only started for a
						// non-null id.
						if (stampId != null) {
							try {
								new GetCategoryTask().execute(URLEncoder.encode(stampId, "UTF-8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}
				}
				
			}
			ALog.e("WebViewExtraKey", "url 2: " + url);
			// mCurrIndex 0 marks this first entry as current, so the back button starts disabled.
			mUrlStack.add(url);
        	mCurrIndex = 0;
        }else {
			// No extras at all: a history entry is pushed only when the data URI uses HK_SCHEME.
			Uri data= intent.getData();
			if (data != null) {
				String scheme = data.getScheme();
				ALog.e("WebViewActivity", "data: " + data +"||"+scheme);
				if(scheme.equals(HK_SCHEME)){
					ContextManager.feedContext(getApplicationContext());
					String stampId = data.getQueryParameter("product_id");
					
					String url = "http://stamp.example/hellokitty/api/get_product_detail_v2?client_type=2&with_bg_color=1&product_identifier="+stampId;
					mUrlStack.add(url);
		        	mCurrIndex = 0;
					if (stampId != null) {
						try {
							new GetCategoryTask().execute(URLEncoder.encode(stampId, "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
        
        // Requests hardware acceleration for the whole window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        
        mWvContent = (WebView) findViewById(R.id.wvContent);
        final ImageButton ibtnReload = (ImageButton) findViewById(R.id.btnReload);
        final ProgressBar pgbProgressBar = (ProgressBar) findViewById(R.id.pgbProgressBar);
        // Swaps the reload button and progress bar: the bar shows while a page loads, the button
        // once it finishes or fails.
        mWvContent.setWebViewClient(new WebViewClient() {
        	
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		ibtnReload.setVisibility(View.INVISIBLE);
        		pgbProgressBar.setVisibility(View.VISIBLE);
        		super.onPageStarted(view, url, favicon);
        	}
        	
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		ibtnReload.setVisibility(View.VISIBLE);
        		pgbProgressBar.setVisibility(View.INVISIBLE);
        		super.onPageFinished(view, url);
        	}
        	
        	@Override
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        		ibtnReload.setVisibility(View.VISIBLE);
        		pgbProgressBar.setVisibility(View.INVISIBLE);
        		super.onReceivedError(view, errorCode, description, failingUrl);
        	}
        	
        	// Every navigation is handled here and returns true, so the WebView never follows a
        	// link by itself; ordinary links go through goToUrl so they enter mUrlStack.
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		
        		 ALog.e("ADV URL in Webview",url);
            	
            	if (url !=  null && url.startsWith("hellokitty://?o=store")) {
            		if(url.contains("background") ){
        				mAdvProductType = "background";
        			} else if (url.contains("font") ){
        				mAdvProductType = "font";
        			} else {
        				mAdvProductType = "stamp";
        			}
        			
            		if(url.contains("product_identifier=")) {//get product ID
    					String tail = "product_identifier=";
    					int headPosition = url.indexOf(tail);
    					// Everything after the marker is taken as the id, later parameters
    					// included, then URL-encoded, so "a&b=c" becomes "a%26b%3Dc".
    					String result = url.substring(headPosition + tail.length());
    					
    					try {
							result = URLEncoder.encode(result, "utf-8");
							ALog.e("ADV product id",result);
							new GetCategoryTask().execute(result); // Go To Download Item
						} catch (UnsupportedEncodingException e) {
								ALog.e("TAG", "ERROR = " + e.getMessage());
						}
            		} else {// To topStore
            			goToTopStore();
            		}
    				
    				return true;
				}
            	ALog.e("WebViewExtraKey", "url 3: " + url);
                if(url != null && url.startsWith("hellokitty://?product_id")){
                	if(url.contains("background") ){
        				mAdvProductType = "background";
        			} else if (url.contains("font") ){
        				mAdvProductType = "font";
        			} else {
        				mAdvProductType = "stamp";
        			}
                	if(url.contains(WebViewExtraKey.KEY_PRODUCTID)) {//get product ID
    					String tail = WebViewExtraKey.KEY_PRODUCTID + "=";
    					int headPosition = url.indexOf(tail);
    					String result = url.substring(headPosition + tail.length());
    					try {
							result = URLEncoder.encode(result, "utf-8");
							ALog.e("ADV product id",result);
							new GetCategoryTask().execute(result); // Go To Download Item
						} catch (UnsupportedEncodingException e) {
								ALog.e("TAG", "ERROR = " + e.getMessage());
						}
            		} else {// To topStore
            			goToTopStore();
            		}
					
                	
    				return true;
				}
            	
            	// Links marked target=_browser open in another app once the marker is removed; the
            	// WebView and history stay unchanged.
            	if(url.contains("target=_browser")) {
        			String newUrl = getUrlWithOutBrowserParam(url);
        			Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(newUrl));
        			mContext.startActivity(intent);
        			
        		}else{
        			goToUrl(url);
        		}
            	return true;
        	}
            
        });
        // Only the first entry is loaded here; later entries load through goToUrl, goBack and
        // goFoward.
        if (!mUrlStack.isEmpty()) {
        	mWvContent.loadUrl(mUrlStack.get(0));
		}
        updateStateOfButtonBackAndFoward();
        
        // JavaScript plus zoom, wide viewport and overview mode so pages fit the screen width.
        mWvContent.getSettings().setJavaScriptEnabled(true);
        mWvContent.getSettings().setBuiltInZoomControls(true);
		mWvContent.getSettings().setSupportZoom(true);
		mWvContent.getSettings().setUseWideViewPort(true);
		mWvContent.getSettings().setLoadWithOverviewMode(true);

    }
    
    // Strips the "target=_browser" marker so the URL can be opened in an external browser
    public String getUrlWithOutBrowserParam(String url) {		
		if(url.contains("target=_browser&")) {
			url = url.replace("target=_browser&", "");
		} else if (url.contains("&target=_browser")) {
			url = url.replace("&target=_browser", "");
		} else if (url.contains("/?target=_browser")) {
			url = url.replace("/?target=_browser", "");
		} else if (url.contains("?target=_browser")) {
			url = url.replace("?target=_browser", "");
		} 
		return url;
	}
    
    
    /**
     * Back is enabled when an earlier entry exists, forward when any entry follows the current
     * one; e.g. size 3 at index 1 enables both.
     */
    private void updateStateOfButtonBackAndFoward() {
        ImageButton btnGoBack = (ImageButton) findViewById(R.id.btnGoBack);
        ImageButton btnGoFoward = (ImageButton) findViewById(R.id.btnGoFoward);
        
        if (mCurrIndex==0) {
			btnGoBack.setEnabled(false);
		}else {
			btnGoBack.setEnabled(true);
		}
        
        if (mUrlStack.size()>(mCurrIndex+1)) {
			btnGoFoward.setEnabled(true);
		}else {
			btnGoFoward.setEnabled(false);
		}
	}
    
    /**
     * Works like browser history: navigating from a middle entry drops every forward entry.
     * Example: [A,B,C] at index 0, goToUrl(D) removes C then B, leaving [A,D] at index 1.
     */
    private void goToUrl(String url) {
    	
    	while (mUrlStack.size()>(mCurrIndex+1)) {
			mUrlStack.remove(mCurrIndex+1);
		}
    	mCurrIndex++;
    	mUrlStack.add(url);
    	mWvContent.loadUrl(mUrlStack.get(mCurrIndex));
        updateStateOfButtonBackAndFoward();
	}
    
    private void goBack() {
    	// The size check keeps the index within the stack before stepping back.
    	if (mCurrIndex>0&&mUrlStack.size()>mCurrIndex) {
    		mCurrIndex--;
			mWvContent.loadUrl(mUrlStack.get(mCurrIndex));
		}
    	updateStateOfButtonBackAndFoward();
	}
    
    private void goFoward() {
    	// At the last entry nothing loads, but the buttons are still refreshed.
    	if (mCurrIndex<(mUrlStack.size()-1)) {
    		mCurrIndex++;
    		mWvContent.loadUrl(mUrlStack.get(mCurrIndex));
		}
    	updateStateOfButtonBackAndFoward();
	}
    
    public void goToTopStore() {
  	  // Opens the store only with network access and at least one account of type "com.google";
  	  // otherwise an error or setup dialog is shown instead.
  	  if(HttpUtils.internetAvailable(WebViewActivity.this)) {
    		boolean hasAccount = false;
  	  		AccountManager accountManager = AccountManager.get(WebViewActivity.this);
  	  		Account[] accounts = accountManager.getAccounts();
  	  		for (Account account : accounts) {
  	  			if(account.type.equals("com.google")) hasAccount = true;
  	  		}
  	  		if(!hasAccount) {// if Not have google account 
  	  			AlertDialog.Builder alert = new AlertDialog.Builder(this);
  		        alert.setTitle(getString(R.string.error));
  		        alert.setMessage(getString(R.string.setup_ggPlay));
  		        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
  		        	            @Override
  		        	            public void onClick(DialogInterface arg0, int arg1) {
  		        	            	try {
  		        	                    startActivity(new Intent(android.content.Intent.ACTION_VIEW, 
  		        	                        Uri.parse("market://details?id=")));
  		        	                } catch (android.content.ActivityNotFoundException anfe) {
  		        	                	startActivity(new Intent(android.content.Intent.ACTION_VIEW, 
  		        	                            Uri.parse("http://play.google.com/store/apps/details?id=")));
  		        	                }
  		        	            }
  		        	        });
  		        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
              	        @Override
              	        public void onClick(DialogInterface arg0, int arg1) {
              	        }
              	    });
  		        alert.create().show();
  	  		} else  {
  	  			// With no type taken from a link, the previous session type is kept.
  	  			if (mAdvProductType != null) {
  	  				SessionData.PRODUCT_TYPE = mAdvProductType;
  	  			}
  	  			Intent gotoStoreActivity = new Intent(WebViewActivity.this, FeaturedActivity.class);
  	  			startActivity(gotoStoreActivity);
  	  		}	
    	} else {
    		DialogUtil.showDialog(WebViewActivity.this, R.string.error, R.string.internet_error_message).show();
    	}
    }
    
    public void onBtnGoBackClick(View view) {
    	ALog.d("WebViewActivity", "onBtnGoBackClick");
    	goBack();
	}
    
    public void onBtnGoFowardClick(View view) {
    	ALog.d("WebViewActivity", "onBtnGoFowardClick");
    	goFoward();
	}
    
    public void onBtnReloadClick(View view) {
    	ALog.d("WebViewActivity", "onBtnReloadClick");
    	mWvContent.reload();
	}
	
	/**
	 * Takes one URL-encoded product identifier; obj doubles as the success flag and ends null
	 * after a failed fetch or any missing field.
	 */
	private class GetCategoryTask extends AsyncTask<String, Void, Void>{
		JSONObject obj;
		@Override
		protected void onPreExecute() {
			mCategoryAdv = new Category(mContext);
			mProgressDialog = new ProgressDialog(mContext);
		    mProgressDialog.setCancelable(false);
		    mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(final String... params) {
			// The SMPS and SGTK user request fragments are appended right after the id.
			String url = "http://stamp.example/hellokitty/api/get_product_detail_v2?client_type=2&with_bg_color=1&product_identifier=" +
					params[0]+ SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();
			ALog.e("Url", ""+url);
			obj = HttpUtils.getJSONFromUrl(url);
			ALog.e("JSON", ""+obj);
			if(obj != null){
				try {
					// getString throws on a missing key, which resets obj to null; entries already
					// put stay in the map.
					mCategoryMapAdv.put("categoryId", obj.getString("categoryId"));
					mCategoryMapAdv.put("product_name", obj.getString("product_name"));
					mCategoryMapAdv.put("owner", obj.getString("owner"));
					// Backslashes are stripped from the image URL before storing it.
					mCategoryMapAdv.put("image", obj.getString("image").replace("\\", ""));
					mCategoryMapAdv.put("sell_type", obj.getString("sell_type"));
					mCategoryMapAdv.put("sell_from", obj.getString("sell_from"));
					mCategoryMapAdv.put("sell_to", obj.getString("sell_to"));
					mCategoryMapAdv.put("duration", obj.getString("duration"));
					String productIdentifier = obj.getString("product_identifier");
					try {
						// Stored encoded; this value becomes the single id passed to
						// queryInventory.
						productIdentifier = URLEncoder.encode(productIdentifier, "utf-8");
					} catch (UnsupportedEncodingException e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
					mCategoryMapAdv.put("product_identifier", productIdentifier);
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
			// Dismissed before the result check so the dialog also closes on failure.
			mProgressDialog.dismiss();
			if(obj == null) return;
			String mSell_type = mCategoryMapAdv.get("sell_type");
			// Only "sell" and "sell_forever" need a billing inventory; any other type goes
			// straight to download with mInventoryAdv as it currently stands.
			if(mSell_type !=null && (mSell_type.equals("sell") || mSell_type.equals("sell_forever"))) {
				try {
					ArrayList<String> productIdList = new ArrayList<String>();
					String productId = mCategoryMapAdv.get("product_identifier");
					productIdList.add(productId);
					// Sleeps on the main thread for 500 ms before the inventory query starts.
					Thread.sleep(500);
					mCategoryAdv.queryInventory(productIdList, mSetFeatureDataCallBackAdv, null);
				}catch(InterruptedException ex){
					ALog.e("TAG", "ERROR = " + ex.getMessage());
				}
		} else{
			toDownloadItem();
			}
			
		}
	}
	
	
	/**
	 * Wraps the single product map in a one-element list, sets category index 0 and source -2 in
	 * DownloadCategoryActivity's static state before starting it, then finishes so Back does not
	 * return here; every caller runs after GetCategoryTask.onPreExecute, so mCategoryAdv is set.
	 */
	private void toDownloadItem() {
		ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();
		dataList.add(mCategoryMapAdv);
		DownloadCategoryActivity.setInventoryInfo(new InventoryInfo(WEBVIEW_INVENTORY_NAME, dataList, mInventoryAdv, mCategoryAdv.getIabHelper()));
		DownloadCategoryActivity.setCurrentCategoryIndex(0);
		DownloadCategoryActivity.setSourceActivity(-2);
		// The type from server data replaces any type set from the clicked link.
		SessionData.PRODUCT_TYPE = mCategoryMapAdv.get("product_type");
		Intent goToDownload = new Intent(this, DownloadCategoryActivity.class);
		startActivity(goToDownload);
		finish();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
		protected void onStop() {
		// Closes a progress dialog left by a running task when the screen is hidden; onPostExecute
		// may still dismiss it again later.
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}
		super.onStop();
	}
}
