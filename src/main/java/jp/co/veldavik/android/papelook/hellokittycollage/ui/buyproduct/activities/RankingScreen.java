/*
 * Builds a ranking screen that shows the top paid and top free products of the current product
 * type in two lists. The constructor builds both list URLs, then fetches page one of each list in
 * parallel background tasks. Each task parses the JSON rows into string maps, adds sellable
 * product ids to a SKU list that both lists share, and asks the store inventory for their details.
 * The inventory callbacks turn the maps into item objects with prices and redraw each list with
 * its first five rows plus a "more" row. Row clicks hand the list data, inventory and billing
 * helper to the next activity through static setters before starting it.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.util.Inventory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.buyproduct.customview.PaidItemInfo;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.http.HttpUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.sgtk.SGTKClient;
import jp.co.veldavik.android.papelook.hellokittycollage.smps.SMPSClient;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DialogUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not a view or an activity itself: it owns an inflated root view that attach and detach place in
 * the featured activity's container, and Destroy releases the billing helper held by mCategory.
 */
class RankingScreen {
    /**
     * Caps the rows drawn per list, so the remaining items are reached only through the "more"
     * row; with 10 items fetched, items 0 to 4 are drawn.
     */
    private static final int MAX_SHOWN_CATEGORY = 5;

    /**
     * Tag on each drawn row that tells the shared click listener which list the row came from and
     * its position. That position is also its index in mPaidData or mFreeData, because the item
     * lists are built from the maps in the same order.
     */
    private class CategoryInfo {
        boolean isPaidCategory = true;
        int categoryIndex = 0;
    }

    /**
     * Holds a row's child views; getView stores it as the row tag, but the list callbacks then
     * replace that tag with a CategoryInfo.
     */
    private class ViewHolder {
        TextView ownerText;
        TextView productNameText;
        TextView expirationDateText;
        TextView priceText;
        ImageView imageView;
    }

    /**
     * Item objects are rebuilt from the raw maps on every inventory callback and cleared first, so
     * they mirror the whole accumulated map list.
     */
    private final ArrayList<PaidItemInfo> mPaidList = new ArrayList<>();
    private final ArrayList<PaidItemInfo> mFreeList = new ArrayList<>();
    /**
     * Keys that tell the next activity which list an InventoryInfo carries.
     */
    public static final String PAID_CATEGORY_INVENTORY = "paid_category_inventory";
    public static final String FREE_CATEGORY_INVENTORY = "free_category_inventory";
    /**
     * Set true when a fetch starts and set false when a response array arrives.
     */
    private boolean mIsPaidLoading;
    private boolean mIsFreeLoading;

    /**
     * Whether the last fetch returned at least five rows, meaning another page may exist.
     */
    private boolean mIsPaidDataExist;
    private boolean mIsFreeDataExist;
    /**
     * Static, but every constructor call rebuilds it, so the newest instance's country and product
     * type apply to all instances.
     */
    private static String TOP_PAID_URL;
    private static String TOP_FREE_URL;
    private static String TYPE_KEY;
    /**
     * Next page to request: starts at 1, advances after a fetch of five or more rows and falls
     * back to 1 after a shorter one.
     */
    private int mPaidPage = 1;
    private int mFreePage = 1;
    /**
     * Appended after a base URL, so TOP_PAID_URL + "&page=" + 2 requests the second paid page.
     */
    private static String PAGE_KEY = "&page=";
    /**
     * Runs after the inventory query that a paid fetch started. It receives the query's inventory
     * and, from GetPaidData only, the progress dialog to dismiss, so that dialog stays up until
     * prices are known.
     */
    private final Category.SetDataCallBack mSetPaidDataCallBack = new Category.SetDataCallBack() {
        @Override
        public void setDataToList(Inventory inventory, Dialog dialog) {
            // Kept so later clicks can hand the same inventory to the next screens.
            mPaidInventory = inventory;
            mPaidList.clear();
            // Walks all accumulated paid maps, not just the last page, so each call redraws the
            // list from the start.
            for (HashMap<String, String> item : mPaidData) {
                PaidItemInfo info = new PaidItemInfo();
                info.setImageUrl(item.get("image"));
                info.setProductName(item.get("product_name"));

                String sellType = item.get("sell_type");
                // Only sellable types get a store price; the other types keep no price, and
                // getView shows the free label for them.
                if (sellType != null && (sellType.equals("sell") || sellType.equals("sell_forever"))) {
                    String productId = item.get("product_identifier");
                    try {
                        // Reverses the URL encoding that parsingJSONData applied; if the exception
                        // is caught, the id stays encoded.
                        productId = URLDecoder.decode(productId, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        ALog.e("TAG", "ERROR = " + e.getMessage());
                    }
                    // The price comes only from the store inventory, looked up with the raw id
                    // (the SKU) of the encoded one stored by parsingJSONData. When there are no details, the
                    // price stays unset and getView shows the generic paid label.
                    if (inventory != null && inventory.getSkuDetails(productId) != null) {
                        info.setPrice(inventory.getSkuDetails(productId).getPrice());
                    }
                }
                // duration is the value that getView places before the days label for free and
                // sell items.
                info.setOwner(item.get("owner"));
                info.setExprirationDate(item.get("duration"));
                info.setSellType(sellType);
                mPaidList.add(info);
            }
            LayoutInflater inflater = LayoutInflater.from(mFeaturedActivity);
            // Clears the previous rows so that repeated callbacks do not stack duplicate rows.
            mLlPaidCategory.removeAllViews();
            // For example, 10 items give 5 rows, 3 items give 3 rows, and an empty list leaves
            // only the more row.
            int countItemCategory = Math.min(mPaidList.size(), MAX_SHOWN_CATEGORY);
            for (int i = 0; i < countItemCategory; i++) {
                PaidItemInfo item = mPaidList.get(i);
                View itemCategoryView = getView(item);
                CategoryInfo categoryInfo = new CategoryInfo();
                categoryInfo.categoryIndex = i;
                categoryInfo.isPaidCategory = true;
                // Replaces the ViewHolder tag set by getView; the click listener reads this
                // CategoryInfo instead.
                itemCategoryView.setTag(categoryInfo);
                itemCategoryView.setOnClickListener(mItemCategoryClickListener);
                mLlPaidCategory.addView(itemCategoryView);
                // A divider follows every row, including the last row before the more row.
                View divider = inflater.inflate(R.layout.item_divider, null);
                mLlPaidCategory.addView(divider);
            }

            View moreItemView = inflater.inflate(R.layout.more_row_item, null);
            moreItemView.setOnClickListener(mMoreItemViewClickListener);
            // A Boolean tag marks this more row as the paid one; the shared listener unboxes it.
            moreItemView.setTag(true);
            mLlPaidCategory.addView(moreItemView);
            // Null for queries started by LoadMorePaidData, which shows a toast instead of a
            // dialog.
            if (dialog != null) {
                try {
                    // Dismissing can throw if the activity's window is gone, so the error is only
                    // logged.
                    dialog.dismiss();
                } catch (Exception e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
            }
        }
    };
    /**
     * Follows the same steps as the paid callback, filling mFreeList and mLlFreeCategory. It never
     * dismisses a dialog, because GetFreeData closes its own dialog before the query and passes
     * null.
     */
    private final Category.SetDataCallBack mSetFreeDataCallBack = new Category.SetDataCallBack() {
        @Override
        public void setDataToList(Inventory inventory, Dialog dialog) {
            mFreeInventory = inventory;
            mFreeList.clear();
            for (HashMap<String, String> item : mFreeData) {
                PaidItemInfo info = new PaidItemInfo();
                info.setImageUrl(item.get("image"));
                info.setProductName(item.get("product_name"));
                String sellType = item.get("sell_type");
                if (sellType != null && (sellType.equals("sell") || sellType.equals("sell_forever"))) {
                    String productId = item.get("product_identifier");
                    // The lookup key is the product_identifier value exactly as parsingJSONData
                    // stored it.
                    if (inventory != null && inventory.getSkuDetails(productId) != null) {
                        info.setPrice(inventory.getSkuDetails(productId).getPrice());
                    }
                }
                info.setOwner(item.get("owner"));
                info.setExprirationDate(item.get("duration"));
                info.setSellType(sellType);
                mFreeList.add(info);
            }
            LayoutInflater inflater = LayoutInflater.from(mFeaturedActivity);
            mLlFreeCategory.removeAllViews();
            int countItemCategory = Math.min(mFreeList.size(), MAX_SHOWN_CATEGORY);
            for (int i = 0; i < countItemCategory; i++) {
                PaidItemInfo item = mFreeList.get(i);
                View itemCategoryView = getView(item);
                CategoryInfo categoryInfo = new CategoryInfo();
                categoryInfo.isPaidCategory = false;
                categoryInfo.categoryIndex = i;
                itemCategoryView.setTag(categoryInfo);
                itemCategoryView.setOnClickListener(mItemCategoryClickListener);
                mLlFreeCategory.addView(itemCategoryView);
                View divider = inflater.inflate(R.layout.item_divider, null);
                mLlFreeCategory.addView(divider);
            }

            View moreItemView = inflater.inflate(R.layout.more_row_item, null);
            moreItemView.setOnClickListener(mMoreItemViewClickListener);
            // A false tag sends this more row's clicks to the free branch.
            moreItemView.setTag(false);
            mLlFreeCategory.addView(moreItemView);
        }
    };
    /**
     * Opens the full list for the section that the more row belongs to. It sets data, inventory
     * and billing helper on MoreFeatureActivity through a static setter before the intent is sent.
     */
    private final OnClickListener mMoreItemViewClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every more row gets a Boolean tag when drawn, so this cast always finds one.
            boolean isPaidCategory = (boolean) v.getTag();
            if (isPaidCategory) {
                InventoryInfo inventoryInfo = new InventoryInfo(PAID_CATEGORY_INVENTORY, mPaidData, mPaidInventory, mCategory.getIabHelper());
                ALog.d("RankingScreen.MoreItemViewClick", "mPaidData size = " + mPaidData.size());
                MoreFeatureActivity.setCategoryList(inventoryInfo, mPaidList, true);
            } else {
                InventoryInfo inventoryInfo = new InventoryInfo(FREE_CATEGORY_INVENTORY, mFreeData, mFreeInventory, mCategory.getIabHelper());
                ALog.d("RankingScreen.MoreItemViewClick", "mFreeData size = " + mFreeData.size());
                MoreFeatureActivity.setCategoryList(inventoryInfo, mFreeList, false);
            }
            Intent intent = new Intent(mFeaturedActivity, MoreFeatureActivity.class);
            mFeaturedActivity.startActivity(intent);
        }
    };

    /**
     * Opens the detail screen for the tapped row. The list's InventoryInfo, the row's index and
     * the source screen code are set statically on DownloadCategoryActivity, and then that
     * activity is started.
     */
    private final OnClickListener mItemCategoryClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            CategoryInfo categoryInfo = (CategoryInfo) v.getTag();
            if (categoryInfo.isPaidCategory) {
                DownloadCategoryActivity.setInventoryInfo(new InventoryInfo(PAID_CATEGORY_INVENTORY, mPaidData, mPaidInventory, mCategory.getIabHelper()));
            } else {
                DownloadCategoryActivity.setInventoryInfo(new InventoryInfo(FREE_CATEGORY_INVENTORY, mFreeData, mFreeInventory, mCategory.getIabHelper()));
            }
            // Rows are drawn from the list in order, so the third row sets 2, which is also its
            // position in the data maps passed above.
            DownloadCategoryActivity.setCurrentCategoryIndex(categoryInfo.categoryIndex);
            DownloadCategoryActivity.setSourceActivity(DownloadCategoryActivity.FEATURED_ACTIVITY_CODE);
            Intent intent = new Intent(mFeaturedActivity, DownloadCategoryActivity.class);
            mFeaturedActivity.startActivity(intent);
        }
    };
    /**
     * Comes from FeaturedActivity's static instance; every inflater, dialog, toast and intent here
     * uses it as the context.
     */
    private final FeaturedActivity mFeaturedActivity;
    /**
     * Inflated once with no parent; attach puts it into the container.
     */
    private final View mRootView;

    private final LinearLayout mLlPaidCategory;
    private final LinearLayout mLlFreeCategory;
    private TextView mTvPaidBar;
    /**
     * Queries inventory for SKUs and supplies the billing helper that the click listeners pass on.
     */
    public Category mCategory;
    /**
     * Raw rows as string maps; each fetch appends to this list, so it grows across pages.
     */
    private ArrayList<HashMap<String, String>> mPaidData;
    private ArrayList<HashMap<String, String>> mFreeData;
    public static String KEY_NULL = "null";
    /**
     * Raw product ids of every sellable row seen by either list, with no duplicates; each
     * inventory query is sent the whole list.
     */
    private List<String> mSkuList;
    private Inventory mPaidInventory;
    private Inventory mFreeInventory;

    @SuppressLint("NewApi")
    public RankingScreen() {
        mFeaturedActivity = FeaturedActivity.getInstance();
        mRootView = LayoutInflater.from(mFeaturedActivity).inflate(R.layout.ranking_category, null);

        mLlPaidCategory = (LinearLayout) mRootView.findViewById(R.id.llPaidCategory);
        mLlFreeCategory = (LinearLayout) mRootView.findViewById(R.id.llFreeCategory);

        mTvPaidBar = (TextView) mRootView.findViewById(R.id.tv_paid_bar);
        mCategory = new Category(mFeaturedActivity);
        // Always true here, since the field has no initializer.
        if (mSkuList == null) {
            mSkuList = new ArrayList<>();
        }

        // For example, a product type of font gives "type=font".
        TYPE_KEY = "type=" + SessionData.PRODUCT_TYPE;

        TelephonyManager tm = (TelephonyManager) mFeaturedActivity.getSystemService(Context.TELEPHONY_SERVICE);

        String counrty = null;
        if (tm != null) {
            // Returns an empty string when no SIM country is known, and the check below treats
            // that like null.
            counrty = tm.getSimCountryIso();
        }
        ALog.i("country", "tm: " + counrty + " local:" + Locale.getDefault().getCountry());

        // Fall back to the device locale when the SIM gives no country
        if (counrty == null || counrty.equals("")) {
            counrty = Locale.getDefault().getCountry();
        }
        // SIM codes come in lower case, so "jp" becomes "JP"; the locale fallback is already upper
        // case.
        counrty = counrty.toUpperCase();

        // The two URLs differ only in the filter; limit=10 asks for ten rows per page, and the
        // request parts from SMPSClient and SGTKClient are appended as given.
        TOP_PAID_URL = "https://store.example/hellokitty/api/get_list_product?client_type=2&" + TYPE_KEY
                + "&limit=10&filter=top_paid&country=" + counrty + SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();
        TOP_FREE_URL = "https://store.example/hellokitty/api/get_list_product?client_type=2&" + TYPE_KEY
                + "&limit=10&filter=top_free&country=" + counrty + SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();

        // Without a connection nothing is fetched, both lists stay empty, and only an error dialog
        // appears.
        if (HttpUtils.internetAvailable(mFeaturedActivity)) {
            mTvPaidBar.setVisibility(View.VISIBLE);
            // Get Paid Product
            GetPaidData getPaid = new GetPaidData();

            // From API 11 on, plain execute runs tasks one after another, so the thread pool lets
            // the paid and free fetches overlap.
            if (Build.VERSION.SDK_INT >= 11)
                getPaid.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                getPaid.execute();

            // Get Free Product
            GetFreeData getFree = new GetFreeData();
            if (Build.VERSION.SDK_INT >= 11)
                getFree.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                getFree.execute();
        } else {
            Dialog d = DialogUtil.showDialog(mFeaturedActivity, R.string.error, R.string.internet_error_message);
            d.show();
        }
    }

    /**
     * Adds the root view only when it has no parent, and clears the container first so only this
     * screen shows there; a repeated call does nothing.
     */
    public void attach() {
        if (mRootView.getParent() == null) {
            mFeaturedActivity.getContainerLayout().removeAllViews();
            mFeaturedActivity.getContainerLayout().addView(mRootView);
        }
    }

    /**
     * Removes only this root view and leaves other container children in place.
     */
    public void detach() {
        mFeaturedActivity.getContainerLayout().removeView(mRootView);
    }

    /**
     * Fetches the next paid page and shows a toast instead of a progress dialog. It appends the
     * rows to mPaidData and redraws through the paid callback with no dialog to dismiss.
     */
    private class LoadMorePaidData extends AsyncTask<Void, Void, Void> {
        private JSONArray jsArr;

        public LoadMorePaidData() {
            // A non-null starting value; doInBackground replaces it with the fetch result, which
            // may be null.
            jsArr = new JSONArray();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mIsPaidLoading = true;
            Toast.makeText(mFeaturedActivity, mFeaturedActivity.getString(R.string.loading), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reads mPaidPage as left by the previous fetch, for example 2 after a first page of
            // ten rows.
            String urlLoadMorePaid = TOP_PAID_URL + PAGE_KEY + mPaidPage;
            ALog.i("LOAD MORE PAID DATA", urlLoadMorePaid);
            jsArr = HttpUtils.getJSONArrayFromUrl(urlLoadMorePaid);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (jsArr != null) {
                mIsPaidLoading = false;
                ALog.i("Get More Paid Ranking", jsArr.toString());
                mPaidData = parsingJSONData(jsArr, mPaidData);
                mCategory.queryInventory(mSkuList, mSetPaidDataCallBack, null);
                ALog.i("Load paid Size", "" + jsArr.length());
                // Five or more rows means another page may follow: 10 rows move the page from 2 to
                // 3, while 4 rows reset it to 1.
                if (jsArr.length() >= 5) {
                    mIsPaidDataExist = true;
                    mPaidPage++;
                } else {
                    mIsPaidDataExist = false;
                    mPaidPage = 1;
                }
            } else {
                // A null array means the fetch failed; the page number and stored data are left
                // unchanged.
                Dialog d = DialogUtil.showDialog(mFeaturedActivity, R.string.error, R.string.internet_error_message);
                d.show();
            }
        }
    }

    /**
     * Free-list counterpart of LoadMorePaidData: it reads mFreePage, appends to mFreeData and
     * redraws through the free callback.
     */
    private class LoadMoreFreeData extends AsyncTask<Void, Void, Void> {
        private JSONArray jsArr;

        public LoadMoreFreeData() {
            jsArr = new JSONArray();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mIsFreeLoading = true;
            Toast.makeText(mFeaturedActivity, mFeaturedActivity.getString(R.string.loading), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String urlLoadMoreFree = TOP_FREE_URL + PAGE_KEY + mFreePage;
            ALog.i("LOAD MORE FREE DATA", urlLoadMoreFree);
            jsArr = HttpUtils.getJSONArrayFromUrl(urlLoadMoreFree);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (jsArr != null) {
                mIsFreeLoading = false;
                ALog.i("Get More Paid Ranking", jsArr.toString());
                mFreeData = parsingJSONData(jsArr, mFreeData);
                mCategory.queryInventory(mSkuList, mSetFreeDataCallBack, null);
                ALog.i("Load free Size", "" + jsArr.length());
                if (jsArr.length() >= 5) {
                    mIsFreeDataExist = true;
                    mFreePage++;
                } else {
                    mIsFreeDataExist = false;
                    mFreePage = 1;
                }
            } else {
                Dialog d = DialogUtil.showDialog(mFeaturedActivity, R.string.error, R.string.internet_error_message);
                d.show();
            }
        }
    }

    /**
     * Fetches the first free page behind a non-cancelable progress dialog, then parses the rows
     * and starts the free inventory query.
     */
    private class GetFreeData extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private JSONArray jsArr;

        public GetFreeData() {
            jsArr = new JSONArray();
        }

        @Override
        protected void onPreExecute() {
            mIsFreeLoading = true;
            dialog = new ProgressDialog(mFeaturedActivity);
            dialog.setMessage(mFeaturedActivity.getString(R.string.loading));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String urlGetRanking = TOP_FREE_URL + PAGE_KEY + mFreePage;
            ALog.i("NEW FRAGMENT", urlGetRanking);
            jsArr = HttpUtils.getJSONArrayFromUrl(urlGetRanking);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // The dialog closes before the inventory query, while the paid flow keeps its
                // dialog up until prices arrive.
                dialog.dismiss();
            } catch (Exception e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }

            if (jsArr != null) {
                mIsFreeLoading = false;
                ALog.i("GetRanking", jsArr.toString());
                mFreeData = parsingJSONData(jsArr, mFreeData);
                // The SKU list may also hold paid ids, since both fetches add to it and their
                // results are parsed on the main thread in whichever order they finish.
                mCategory.queryInventory(mSkuList, mSetFreeDataCallBack, null);
                ALog.i("Free Size", "" + jsArr.length());
                if (jsArr.length() >= 5) {
                    mIsFreeDataExist = true;
                    mFreePage++;
                } else {
                    mIsFreeDataExist = false;
                    mFreePage = 1;
                }
            } else {
                // its error, then show the dialog
                Dialog d = DialogUtil.showDialog(mFeaturedActivity, R.string.error, R.string.internet_error_message);
                d.show();
            }
        }
    }

    /**
     * Works like GetFreeData for the paid list, but on success it passes its dialog into the
     * inventory query so the callback dismisses it after prices are set.
     */
    private class GetPaidData extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        private JSONArray jsArr;

        public GetPaidData() {
            jsArr = new JSONArray();
        }

        @Override
        protected void onPreExecute() {
            mIsPaidLoading = true;
            dialog = new ProgressDialog(mFeaturedActivity);
            dialog.setMessage(mFeaturedActivity.getString(R.string.loading));
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String urlGetRanking = TOP_PAID_URL + PAGE_KEY + mPaidPage;
            ALog.i("NEW FRAGMENT", urlGetRanking);
            jsArr = HttpUtils.getJSONArrayFromUrl(urlGetRanking);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (jsArr != null) {
                mIsPaidLoading = false;
                ALog.i("GetRanking", jsArr.toString());
                mPaidData = parsingJSONData(jsArr, mPaidData);
                // Runs after parsing so that mSkuList already holds this page's sellable ids.
                mCategory.queryInventory(mSkuList, mSetPaidDataCallBack, dialog);
                ALog.i("Paid Size", "" + jsArr.length());
                if (jsArr.length() >= 5) {
                    mIsPaidDataExist = true;
                    mPaidPage++;
                } else {
                    mIsPaidDataExist = false;
                    mPaidPage = 1;
                }
            } else {
                // On failure the paid bar is hidden and the dialog dismissed, with no error
                // dialog, unlike the free fetch.
                mTvPaidBar.setVisibility(View.INVISIBLE);
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }

            }
        }
    }

    /**
     * Appends one string map per JSON row to listData, creating the list when null, and returns
     * it. A missing key makes getString throw, which ends the loop: earlier rows stay, while the
     * failing row and all later rows are dropped.
     */
    private ArrayList<HashMap<String, String>> parsingJSONData(JSONArray jsArr,
                                                               ArrayList<HashMap<String, String>> listData) {
        if (listData == null) {
            listData = new ArrayList<>();
        }
        HashMap<String, String> map;
        try {
            for (int i = 0; i < jsArr.length(); i++) {
                JSONObject row = jsArr.getJSONObject(i);

                map = new HashMap<>();
                map.put("categoryId", row.getString("categoryId"));
                map.put("product_name", row.getString("product_name"));
                map.put("owner", row.getString("owner"));
                // Strips escaping backslashes, so "a\/b.png" becomes "a/b.png".
                map.put("image", row.getString("image").replace("\\", ""));
                map.put("image_hot", row.getString("image_hot").replace("\\", ""));
                map.put("intro_imagr1_url", row.getString("intro_imagr1_url"));
                map.put("intro_imagr2_url", row.getString("intro_imagr2_url"));
                map.put("carousel_image_url", row.getString("carousel_image_url"));
                map.put("description_html", row.getString("description_html"));
                map.put("sell_type", row.getString("sell_type"));
                map.put("sell_from", row.getString("sell_from"));
                map.put("sell_to", row.getString("sell_to"));
                map.put("duration", row.getString("duration"));

                String skuId = row.getString("product_identifier");
                String encoded = skuId;
                try {
                    // Stored encoded in the map, so an id such as "pack one" is kept as
                    // "pack+one"; if the exception is caught, the raw id is kept.
                    encoded = URLEncoder.encode(skuId, "utf-8");
                } catch (UnsupportedEncodingException e1) {
                    ALog.e("TAG", "ERROR = " + e1.getMessage());
                }

                map.put("product_identifier", encoded);

                String sellType = row.getString("sell_type");
                if (sellType != null
                        && (sellType.equals("sell") || sellType.equals("sell_forever"))) {
                    String productId = row.getString("product_identifier");
                    // The contains check keeps the list free of duplicates when a product appears
                    // in both rankings or on a later page.
                    if (!mSkuList.contains(productId)) {
                        mSkuList.add(productId);
                    }
                }

                map.put("product_type", row.getString("product_type"));
                listData.add(map);
            }
        } catch (JSONException e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }
        return listData;
    }

    /**
     * Builds one row view from an item. The layout depends on whether the product type is font,
     * the expiration line depends on the sell type, and the price line shows the store price, the
     * generic paid label or the free label.
     */
    private View getView(PaidItemInfo item) {
        LayoutInflater inflater = LayoutInflater.from(mFeaturedActivity);
        View view;
        if ("font".equals(SessionData.PRODUCT_TYPE)) {
            view = inflater.inflate(R.layout.paid_item_info_font, null);
        } else {
            view = inflater.inflate(R.layout.paid_item_info, null);
        }
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.ownerText = (TextView) view.findViewById(R.id.ownerText);
        viewHolder.productNameText = (TextView) view.findViewById(R.id.productNameText);
        viewHolder.expirationDateText = (TextView) view.findViewById(R.id.expirationDateText);
        viewHolder.priceText = (TextView) view.findViewById(R.id.priceTextView);
        viewHolder.imageView = (ImageView) view.findViewById(R.id.icon);
        String sellType = item.getSellType();
        view.setTag(viewHolder);
        ALog.i("Adapter", sellType);
        viewHolder.ownerText.setText(item.getOwner());
        viewHolder.productNameText.setText(item.getProductName());

        String expirationDate = mFeaturedActivity.getResources().getString(R.string.expiration_date);
        String forever = mFeaturedActivity.getResources().getString(R.string.forever);
        String days = mFeaturedActivity.getResources().getString(R.string.days);

        // free and sell show the label, a space, the duration and the days text; the forever types
        // show the forever text; any other type keeps the layout's own text.
        if (sellType.equals("free") || sellType.equals("sell")) {
            viewHolder.expirationDateText.setText(expirationDate + " " + item.getExprirationDate() + days);
        } else if (sellType.equals("free_forever") || sellType.equals("sell_forever")) {
            viewHolder.expirationDateText.setText(expirationDate + " " + forever);
        }

        if (sellType != null && (sellType.equals("sell") || sellType.equals("sell_forever"))) {
            // A null price means the callback found no SKU details for this item.
            if (item.getPrice() != null) {
                viewHolder.priceText.setText(item.getPrice());
            } else {
                viewHolder.priceText.setText(mFeaturedActivity.getResources().getString(R.string.paid));
            }
        } else {
            viewHolder.priceText.setText(mFeaturedActivity.getResources().getString(R.string.free));
        }
        // The image comes from the image loader and display options that FeaturedActivity holds
        // statically.
        FeaturedActivity.getImageLoader().displayImage(item.getImageUrl(), viewHolder.imageView, FeaturedActivity.sOptions);
        return view;
    }
    /**
     * Releases the billing helper behind every inventory query here and every InventoryInfo handed
     * to the next screens.
     */
    public void Destroy () {
        if (mCategory != null) {
            mCategory.disposeIabHelper();
        }
    }
}
