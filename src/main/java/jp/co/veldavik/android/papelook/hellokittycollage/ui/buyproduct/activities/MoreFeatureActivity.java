/*
 * Shows a paged ranking of paid or free products, fetched from a web API ten rows at a time and
 * shown in a pull-to-refresh list. onCreate builds two base URLs from the product type, the
 * upper-cased country code and the user request suffixes, then loadFirstData starts
 * LoadMorePaidData or LoadMoreFreeData depending on sIsPaidCategories. Each task advances mPage,
 * fetches one JSON page, parses it through parsingJSONData into mMoreData and mListData, and
 * queries the billing inventory with every SKU collected so far. The inventory callback then turns
 * mMoreData into PaidItemInfo rows in the static sCategoryInfoList that feeds the adapter. The
 * static fields are filled by setCategoryList before launch, survive a restart through the saved
 * bundle, and are cleared by finish and onDestroy; tapping a row passes the inventory info and row
 * index to DownloadCategoryActivity.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.util.Inventory;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.buyproduct.customview.PaidItemInfo;
import jp.co.veldavik.android.papelook.hellokittycollage.buyproduct.customview.PaidItemListViewAdapter;
import jp.co.veldavik.android.papelook.hellokittycollage.config.Define;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.http.HttpUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.sgtk.SGTKClient;
import jp.co.veldavik.android.papelook.hellokittycollage.smps.SMPSClient;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.HomeScreenActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.NewEditPhotoActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.ContextManager;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DialogUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List state lives in static fields so setCategoryList can fill them before the activity starts;
 * they outlive the instance until finish or onDestroy clears them.
 */
@SuppressLint("NewApi")
public class MoreFeatureActivity extends BaseActivity {

    /** The Constant FLAG_CATEGORY_INFO_LIST. */
    private static final String FLAG_CATEGORY_INFO_LIST = "sCategoryInfoList";

    /** The Constant FLAG_IS_PAID_CATEGORIES. */
    private static final String FLAG_IS_PAID_CATEGORIES = "isPaidCategories";

    /** The Constant FLAG_INVENTORY_INFO. */
    private static final String FLAG_INVENTORY_INFO = "InventoryInfo";

    /** The Constant FLAG_SESSION_DATA_SAVE. */
    private static final String FLAG_SESSION_DATA_SAVE = "SessionDataSave";

    /** The Constant FLAG_SMP_USER_REQUEST. */
    private static final String FLAG_SMP_USER_REQUEST = "smpUserRequest";

    /** The Constant FLAG_SGT_USER_REQUEST. */
    private static final String FLAG_SGT_USER_REQUEST = "sgtUserRequest";

    /** The Constant FLAG_KEY_TYPE_SAVE. */
    private static final String FLAG_KEY_TYPE_SAVE = "type_key";

    /** The Constant FLAG_SCREEN. */
    public static final String FLAG_SCREEN = "flag_screen";

    public static String KEY_NULL = "null";

    /**
     * Rows parsed from the most recent page only; the billing callback reads it, so it must be
     * replaced before queryInventory is called.
     */
    private ArrayList<HashMap<String, String>> mMoreData;

    /**
     * Query fragment of the form "type=" plus the product type; it is kept in the saved state so a
     * restart rebuilds the same URLs.
     */
    private static String TYPE_KEY;
    /**
     * Base request URLs without a page number; each load task appends PAGE_KEY and the page, so
     * the second load ends in "&page=2".
     */
    private static String TOP_FREE_URL;
    private static String TOP_PAID_URL;

    /**
     * True when paid categories are shown, false for free ones.
     */
    private static boolean sIsPaidCategories = true;

    /** List of information of category be downloaded. */
    private ArrayList<HashMap<String, String>> mListData;
    /**
     * SKUs of sellable items gathered by parsingJSONData across all loaded pages, without
     * duplicates; the whole list goes to every inventory query.
     */
    private List<String> mSkuList;
    /**
     * Set by setCategoryList, or rebuilt from saved JSON in free mode; its category list seeds
     * mListData in onCreate.
     */
    private static InventoryInfo sInventoryInfo;
    /**
     * Rows shown by the adapter; the billing callback changes this list and then tells the adapter
     * to redraw.
     */
    private static ArrayList<PaidItemInfo> sCategoryInfoList = new ArrayList<PaidItemInfo>();

    private static String PAGE_KEY = "&page=";
    private PullToRefreshListView mPullRefreshListView;
    private PaidItemListViewAdapter mAdapter;
    private TextView mTvTitle;
    /**
     * Last page requested; 0 means no load has started, which is when the progress dialog appears,
     * and 1 marks the first page, when old rows are dropped.
     */
    private int mPage = 0;

    /** Use for get InAppBilling */
    public Category mCategory;

    /** Get and set data into a list view */
    private Category.SetDataCallBack mSetDataCallBack = new Category.SetDataCallBack() {

        // Builds one PaidItemInfo per row of the latest page and appends it to sCategoryInfoList,
        // taking prices from the queried inventory.
        @Override
        public void setDataToList(Inventory inventory, Dialog dialog) {

            // On the first page any rows left from before, such as those given to setCategoryList,
            // are dropped; later pages append.
            if (mPage == 1 && sCategoryInfoList != null) {
                sCategoryInfoList.clear();
            }

            for (HashMap<String, String> resultMap : mMoreData) {

                PaidItemInfo temp = new PaidItemInfo();
                temp.setImageUrl(resultMap.get("image"));
                temp.setProductName(resultMap.get("product_name"));
                String sellType = resultMap.get("sell_type");

                // Only "sell" and "sell_forever" rows get a price, and only when the inventory has
                // details for that SKU; other rows keep no price.
                if (sellType != null
                        && (sellType.equals("sell") || sellType
                                .equals("sell_forever"))) {
                    String identifier = resultMap
                            .get("product_identifier");
                    if (inventory.getSkuDetails(identifier) != null)
                        temp.setPrice(inventory.getSkuDetails(identifier)
                                .getPrice());
                }

                temp.setOwner(resultMap.get("owner"));
                temp.setExprirationDate(resultMap.get("duration"));
                temp.setSellType(sellType);

                // Rows already present by PaidItemInfo equality are skipped, so reloading the same
                // page adds nothing twice.
                if (sCategoryInfoList != null
                        && !sCategoryInfoList.contains(temp)) {
                    sCategoryInfoList.add(temp);
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Must be called before starting the activity to pick paid or free mode and seed the shared
     * list and inventory info that onCreate reads; the class name is needed because the parameters
     * shadow the fields.
     */
    public static void setCategoryList(InventoryInfo sInventoryInfo,
            ArrayList<PaidItemInfo> sCategoryInfoList, boolean sIsPaidCategories) {
        MoreFeatureActivity.sInventoryInfo = sInventoryInfo;
        MoreFeatureActivity.sIsPaidCategories = sIsPaidCategories;
        MoreFeatureActivity.sCategoryInfoList = sCategoryInfoList;
    }

    @Override
    protected void onDestroy() {
        if (sInventoryInfo != null) {
            sInventoryInfo = null;
        }
        if (sCategoryInfoList != null) {
            sCategoryInfoList = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved bundle is not handed to the base class; its values are read by hand below.
        super.onCreate(null);
        overridePendingTransition(R.anim.slice_in_right, R.anim.slice_out_left);
        setContentView(R.layout.more_feature);

        // Detect country code of user
        String countryCode;
        // The country comes from the SIM, falling back to the default locale when the SIM gives
        // none or an empty string.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (null != tm)
            countryCode = tm.getSimCountryIso();
        else
            countryCode = null;

        ALog.i("country", "tm: " + countryCode + " local:"
                + Locale.getDefault().getCountry());

        // if can't detect
        if (countryCode == null || countryCode.equals("")) {
            countryCode = Locale.getDefault().getCountry();
        }

        // Upper-cased for the request, so "jp" is sent as "JP".
        countryCode = countryCode.toUpperCase();

        // After a restart the statics and URLs are rebuilt from the bundle, using the saved user
        // request strings instead of asking the clients again.
        if (savedInstanceState != null) {
            sIsPaidCategories = savedInstanceState
                    .getBoolean(FLAG_IS_PAID_CATEGORIES);
            sCategoryInfoList = savedInstanceState
                    .getParcelableArrayList(FLAG_CATEGORY_INFO_LIST);
            TYPE_KEY = savedInstanceState.getString(FLAG_KEY_TYPE_SAVE);
            Gson gson = new Gson();
            String objStr = savedInstanceState
                    .getString(FLAG_INVENTORY_INFO);
            // Paid mode saves nothing under this key, so Gson gets null here and sInventoryInfo
            // stays null until a row is tapped.
            sInventoryInfo = gson.fromJson(objStr, InventoryInfo.class);
            SessionData.PRODUCT_TYPE = savedInstanceState
                    .getString(FLAG_SESSION_DATA_SAVE);

            TOP_PAID_URL = "http://stamp.collage.example/api/get_list_product?client_type=2&"
                    + TYPE_KEY
                    + "&limit=10&filter=top_paid&country=" + countryCode
                    + savedInstanceState.getString(FLAG_SMP_USER_REQUEST)
                    + savedInstanceState.getString(FLAG_SGT_USER_REQUEST);

            TOP_FREE_URL = "http://stamp.collage.example/api/get_list_product?client_type=2&"
                    + TYPE_KEY
                    + "&limit=10&filter=top_free&country=" + countryCode
                    + savedInstanceState.getString(FLAG_SMP_USER_REQUEST)
                    + savedInstanceState.getString(FLAG_SGT_USER_REQUEST);

            // Gives ContextManager the application context if it has none yet.
            if (ContextManager.getContext() == null) {
                ContextManager.feedContext(getApplicationContext());
            }

        } else {
            // On a fresh start mMoreData is created here; the load task replaces it when a page
            // arrives.
            TYPE_KEY = "type=" + SessionData.PRODUCT_TYPE;
            mMoreData = new ArrayList<HashMap<String, String>>();

            TOP_PAID_URL = "http://stamp.collage.example/api/get_list_product?client_type=2&"
                    + TYPE_KEY
                    + "&limit=10&filter=top_paid&country=" + countryCode
                    + SMPSClient.getSMPSUserReq()
                    + SGTKClient.getSGTKUserReq();

            TOP_FREE_URL = "http://stamp.collage.example/api/get_list_product?client_type=2&"
                    + TYPE_KEY
                    + "&limit=10&filter=top_free&country=" + countryCode
                    + SMPSClient.getSMPSUserReq()
                    + SGTKClient.getSGTKUserReq();
        }

        // Needs sIsPaidCategories settled first, since the title is chosen from it.
        initViews();

        ALog.d("MoreFeatureActivity", "categoryInfoList size = ,"
                + " isPaidCategories = " + sIsPaidCategories);

        // Must exist before any load finishes, because onPostExecute calls queryInventory on it.
        mCategory = new Category(this);

        if (sInventoryInfo != null) {
            mListData = (ArrayList<HashMap<String, String>>) sInventoryInfo.getCategoryList();
        } else {
            mListData = new ArrayList<HashMap<String, String>>();
        }
        if (mSkuList == null)
            mSkuList = new ArrayList<String>();

        // Runs before the adapter and list view are created; this works because onPostExecute,
        // which uses them, runs on the main thread only after onCreate returns.
        loadFirstData();
        mAdapter = new PaidItemListViewAdapter(this, sCategoryInfoList);
        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listView1);

        mPullRefreshListView.setAdapter(mAdapter);

        // Pulling only from the bottom of the list is used to load the next page.
        mPullRefreshListView.setMode(Mode.PULL_FROM_END);

        mPullRefreshListView
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {

                        // The list view adds a header row, so positions start at 1; position 1
                        // maps to index 0 of mListData.
                        if (sInventoryInfo == null) {
                            // Paid mode saves no info, so after a restore it is made from the rows loaded here.
                            sInventoryInfo = new InventoryInfo(RankingScreen.PAID_CATEGORY_INVENTORY,
                                    mListData, null, mCategory.getIabHelper());
                        }
                        // mListData holds the raw rows of every page loaded, so the passed index
                        // lines up with them.
                        sInventoryInfo.setCategoryList(mListData);
                        DownloadCategoryActivity
                                .setInventoryInfo(sInventoryInfo);
                        DownloadCategoryActivity
                                .setCurrentCategoryIndex(position - 1);
                        DownloadCategoryActivity
                                .setSourceActivity(DownloadCategoryActivity.MORE_FEATURE_ACTIVITY_CODE);
                        Intent intent = new Intent(MoreFeatureActivity.this,
                                DownloadCategoryActivity.class);
                        MoreFeatureActivity.this.startActivity(intent);
                    }
                });

        mPullRefreshListView
                .setOnRefreshListener(new OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<ListView> refreshView) {

                        // Only pulls from the end trigger a load; other modes do nothing.
                        switch (refreshView.getCurrentMode()) {
                            case PULL_FROM_END:
                                // Nothing is loaded on pull until at least one row is shown.
                                if (sCategoryInfoList != null
                                        && !sCategoryInfoList.isEmpty()) {
                                    if (!HttpUtils
                                            .internetAvailable(MoreFeatureActivity.this)) {
                                        DialogUtil.showDialog(
                                                MoreFeatureActivity.this,
                                                R.string.error,
                                                R.string.internet_error_message)
                                                .show();
                                        break;
                                    }

                                    if (sIsPaidCategories) {
                                        // Paid
                                        LoadMorePaidData loadData = new LoadMorePaidData();
                                        // On API 11 and later the task runs on the shared thread
                                        // pool rather than the default serial executor.
                                        if (Build.VERSION.SDK_INT >= 11) {
                                            loadData.executeOnExecutor(
                                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                                    new Void[0]);
                                        } else {
                                            loadData.execute(new Void[0]);
                                        }
                                    } else {
                                        // Free
                                        LoadMoreFreeData loadData = new LoadMoreFreeData();
                                        if (Build.VERSION.SDK_INT >= 11) {
                                            loadData.executeOnExecutor(
                                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                                    new Void[0]);
                                        } else {
                                            loadData.execute(new Void[0]);
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

        // Fewer than 10 rows means at most one page exists, so pulling for more is turned off.
        if (sCategoryInfoList == null || sCategoryInfoList.size() < 10) {
            mPullRefreshListView.setMode(Mode.DISABLED);
        }
    }

    /**
     * Saves the mode, rows, type key, screen flag, product type and user request strings so
     * onCreate can rebuild the URLs and list after a restart.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(FLAG_IS_PAID_CATEGORIES, sIsPaidCategories);
        outState.putParcelableArrayList(FLAG_CATEGORY_INFO_LIST,
                sCategoryInfoList);

        outState.putString(FLAG_KEY_TYPE_SAVE, TYPE_KEY);
        outState.putString(FLAG_SCREEN, SessionData.getmFlagScreen());
        outState.putString(FLAG_SESSION_DATA_SAVE, SessionData.PRODUCT_TYPE);

        // Only free mode stores the inventory info; its inventory and billing helper are set to
        // null on the shared object first, so neither goes into the JSON.
        if (!sIsPaidCategories) {
            Gson gson = new Gson();
            sInventoryInfo.setInventory(null);
            sInventoryInfo.setIabHelper(null);
            outState.putString(FLAG_INVENTORY_INFO,
                    gson.toJson(sInventoryInfo));
        }
        outState.putString(FLAG_SMP_USER_REQUEST, SMPSClient.getSMPSUserReq());
        outState.putString(FLAG_SGT_USER_REQUEST, SGTKClient.getSGTKUserReq());
    }

    /**
     * Runs after onCreate; restores the screen flag read by buttonCloseClickListener and turns
     * pulling back on even if onCreate had disabled it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ALog.e("ListDownloadedCategoryActivity", "onRestoreInstanceState");
        SessionData.setmFlagScreen(savedInstanceState.getString(FLAG_SCREEN));
        mPullRefreshListView.setMode(Mode.PULL_FROM_END);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Override method finish of Activity.
     * 
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
        // Execute animation for this action
        overridePendingTransition(R.anim.slice_in_left, R.anim.slice_out_right);
        // Clearing the statics here makes the next launch start in paid mode with no rows unless
        // setCategoryList is called again.
        resetAllStaticValuesWhenFinish();
        ALog.d("MoreFeatureActivity.Finish", "finish");
        super.finish();
    }

    /**
     * Parsing JSON data from JSONArray argument then store into list return.
     * 
     * @param jsArr the js arr
     * @return the array list
     */
    private ArrayList<HashMap<String, String>> parsingJSONData(JSONArray jsArr) {
        // Reads each object into a map of strings; a missing key throws JSONException, which ends
        // the loop and returns the rows parsed so far.
        ArrayList<HashMap<String, String>> resultList = new ArrayList<HashMap<String, String>>();

        try {
            for (int i = 0; i < jsArr.length(); i++) {
                JSONObject json = jsArr.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("categoryId", json.getString("categoryId"));
                map.put("product_name", json.getString("product_name"));
                map.put("owner", json.getString("owner"));
                // Backslashes are stripped from image URLs, so "a\/b.png" becomes "a/b.png".
                map.put("image", json.getString("image").replace(
                        "\\", ""));
                map.put("image_hot", json.getString("image_hot").replace(
                        "\\", ""));
                map.put("intro_imagr1_url",
                        json.getString("intro_imagr1_url"));
                map.put("intro_imagr2_url",
                        json.getString("intro_imagr2_url"));
                map.put("carousel_image_url",
                        json.getString("carousel_image_url"));
                map.put("description_html",
                        json.getString("description_html"));
                map.put("sell_type", json.getString("sell_type"));
                map.put("sell_from", json.getString("sell_from"));
                map.put("sell_to", json.getString("sell_to"));
                map.put("duration", json.getString("duration"));
                String encodedIdentifier = json
                        .getString("product_identifier");
                try {
                    // The stored identifier is URL-encoded as UTF-8, so "a b" becomes "a+b", while
                    // the SKU list below keeps the raw string.
                    encodedIdentifier = URLEncoder.encode(encodedIdentifier,
                            "utf-8");
                } catch (UnsupportedEncodingException e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
                map.put("product_identifier", encodedIdentifier);

                /** Collect SKUs of items sold in the store. */
                String sellType = json.getString("sell_type");
                // Only sellable rows add a SKU, and mSkuList persists across pages, so each SKU is
                // queried once per call.
                if (sellType != null
                        && (sellType.equals("sell") || sellType
                                .equals("sell_forever")))
                {
                    String identifier = json
                            .getString("product_identifier");
                    if (!mSkuList.contains(identifier)) {
                        mSkuList.add(identifier);
                    }
                }
                map.put("product_type", json.getString("product_type"));

                resultList.add(map);
            }
        } catch (JSONException e) {
            // On a parse error the rows already built are still returned.
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }
        return resultList;
    }

    /**
     * Initialize data for all static field in this class.
     */
    private void resetAllStaticValuesWhenFinish() {
        // Restores the defaults: no inventory info, no rows, paid mode.
        sInventoryInfo = null;
        sCategoryInfoList = null;
        sIsPaidCategories = true;
    }

    /**
     * Initialize the title view for this activity.
     */
    private void initViews() {
        // Title shows "paid" or "free" text depending on the current mode.
        mTvTitle = (TextView) findViewById(R.id.tvTitle);
        if (sIsPaidCategories) {
            mTvTitle.setText(getString(R.string.paid));
        } else {
            mTvTitle.setText(getString(R.string.free));
        }
    }

    /**
     * Load data from webservice, limited to 10 items; to get more data, drag
     * the list view to the bottom.
     */
    private void loadFirstData() {

        // Without a network the task is not started and mListData is not cleared, so the seeded
        // rows remain.
        if (!HttpUtils.internetAvailable(MoreFeatureActivity.this)) {
            DialogUtil.showDialog(MoreFeatureActivity.this, R.string.error,
                    R.string.internet_error_message).show();
            return;
        }

        if (sIsPaidCategories) {
            // Paid
            LoadMorePaidData loadData = new LoadMorePaidData();
            if (Build.VERSION.SDK_INT >= 11) {
                loadData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new Void[0]);
            } else {
                loadData.execute(new Void[0]);
            }
        } else {
            // Free
            LoadMoreFreeData loadData = new LoadMoreFreeData();
            if (Build.VERSION.SDK_INT >= 11) {
                loadData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new Void[0]);
            } else {
                loadData.execute(new Void[0]);
            }
        }
        // Clearing right after starting the task is ordered safely because onPostExecute runs on
        // the main thread after this returns, so the new page lands in an emptied list.
        mListData.clear();
    }

    /**
     * Get data form API asynchronously and parse it into list value.
     */
    private class LoadMorePaidData extends AsyncTask<Void, Void, Void> {
        /**
         * Starts empty and is replaced by the fetched page, which may be null when the request
         * fails.
         */
        private JSONArray jsArr = new JSONArray();
        public ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // The blocking dialog appears only for the first page; later pages show the pull
            // indicator instead.
            if (mPage == 0) {
                dialog = new ProgressDialog(MoreFeatureActivity.this);
                dialog.setMessage(getResources().getString(R.string.loading));
                dialog.setCancelable(false);
                dialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Pages are 1-based: the first load requests page 1.
            mPage++;

            String url = TOP_PAID_URL + PAGE_KEY + mPage;

            ALog.i("LOAD MORE PAID DATA", url);

            jsArr = HttpUtils.getJSONArrayFromUrl(url);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Call onRefreshComplete when the list has been refreshed.
            mPullRefreshListView.onRefreshComplete();
            if (dialog != null)
                dialog.dismiss();

            if (jsArr != null) {
                ALog.i("Get More Paid Ranking", jsArr.toString());
                // mMoreData is replaced before the inventory query, so the callback builds rows
                // for this page only.
                mMoreData = parsingJSONData(jsArr);
                mListData.addAll(mMoreData);
                // Queries all collected SKUs; mSetDataCallBack then adds this page's rows with
                // prices.
                mCategory
                        .queryInventory(mSkuList, mSetDataCallBack, null);
                ALog.i("Load paid Size", "" + jsArr.length());
                // A page shorter than 10 rows is taken as the last one, so pulling for more is
                // turned off.
                if (jsArr.length() < 10)
                    mPullRefreshListView.setMode(Mode.DISABLED);
            } else {
                DialogUtil.showDialog(MoreFeatureActivity.this,
                        R.string.error, R.string.internet_error_message)
                        .show();
            }
        }
    }

    /**
     * Get data form API asynchronously and parse it into list value.
     */
    private class LoadMoreFreeData extends AsyncTask<Void, Void, Void> {
        /**
         * Starts empty and is replaced by the fetched page, which may be null when the request
         * fails.
         */
        private JSONArray jsArr = new JSONArray();
        public ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            if (mPage == 0) {
                dialog = new ProgressDialog(MoreFeatureActivity.this);
                dialog.setMessage(getResources().getString(R.string.loading));
                dialog.setCancelable(false);
                dialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            mPage++;

            String url = TOP_FREE_URL + PAGE_KEY + mPage;

            ALog.i("LOAD MORE FREE DATA", url);

            jsArr = HttpUtils.getJSONArrayFromUrl(url);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Call onRefreshComplete when the list has been refreshed.
            mPullRefreshListView.onRefreshComplete();
            if (dialog != null)
                dialog.dismiss();

            if (jsArr != null) {
                ALog.i("Get More Free Ranking", jsArr.toString());
                mMoreData = parsingJSONData(jsArr);
                mListData.addAll(mMoreData);
                mCategory
                        .queryInventory(mSkuList, mSetDataCallBack, null);
                ALog.i("Load free Size", "" + jsArr.length());

                if (jsArr.length() < 10)
                    mPullRefreshListView.setMode(Mode.DISABLED);
            } else {
                // Unlike the paid task, a failed free page shows the error only when the device is
                // offline.
                if (!HttpUtils
                        .internetAvailable(MoreFeatureActivity.this)) {
                    DialogUtil.showDialog(MoreFeatureActivity.this,
                            R.string.error, R.string.internet_error_message)
                            .show();
                }
            }
        }
    }

    /**
     * Feature button click listener, quits this activity.
     * 
     * @param v the v
     */
    public void buttonFeatureClickListener(View v) {
        // Closing here also resets the static list state through finish.
        finish();
    }

    /**
     * Button close click listener.
     * 
     * @param v the v
     */
    public void buttonCloseClickListener(View v) {
        // Returns to the home or photo-edit screen chosen by the saved screen flag; CLEAR_TOP with
        // SINGLE_TOP reuses that screen on the back stack and removes the activities above it.
        Intent intent = new Intent();
        if (SessionData.getmFlagScreen().equals(Define.BACK_TO_HOME_SCREEN)) {
            intent.setClass(this, HomeScreenActivity.class);
        } else if (SessionData.getmFlagScreen().equals(
                Define.BACK_TO_NEW_EDIT_PHOTO)) {
            intent.setClass(this, NewEditPhotoActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
