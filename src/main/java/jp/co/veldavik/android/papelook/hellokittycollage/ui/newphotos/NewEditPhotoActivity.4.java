package jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.view.PhotoView;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableDraftFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.http.HttpUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.HomeScreenActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.web.WebStoreActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.AddTextDialogFragment;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.newUI.CirclePageIndicator;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.newUI.ScreenSlidePageFragment;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.BitmapUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DecodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DialogUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.NewXmlReader;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.ParcelableBundleArrayList;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;
import org.lorlatix.multitouch.controller.ImageEntity;

/**
 * This is where you edit photos.
 * 
 */
@SuppressLint("NewApi") public class NewEditPhotoActivity extends BaseActivity
{
    // Views.
    private PhotoView photoView;
    private FrameLayout mFlPager;
    private ViewPager mBackgroundPager;
    private LinearLayout mLlBackgroundPager;
    private LinearLayout mLlItemPager;

    private ArrayList<TableItemCategory> mBackgroundCategoryList;

    private AsyncTask<Void, Void, Void> mLoadItemCategoryAsync, mLoadBackgroundCategoryAsync;
    private String mBackgroundPath;
    /**
     * Each entry is either a prefixed database item id, an asset file name, or null for no
     * background.
     */
    private String[] mBackgroundFileName;

    private Drawable mBackgroundDrawable;

    public Boolean isNewBackground = false;

    private int mBackgroundCategoryID;

    private String mBackgroundName;
    private String mBackgroundProductIdentifier;

    private int mCurrentItemCategoryIndex;
    private ArrayList<TableItemCategory> mFontCategoryList;
    private ArrayList<AddTextDialogFragment.FontItem> mFonts;
    private int mDraftUsedId;
    public boolean mHasNotLoadedDraft;

    /**
     * This list and mListProducrUsedCount always grow together and share indexes.
     */
    private ArrayList<String> mListProductUsed;
    private ArrayList<Integer> mListProducrUsedCount;

    private boolean mFirstItemClick;

    private boolean mIsShowAllBackground;
    
    private void backgroundPickDialogNewUI()
    {
    	mFlPager.setVisibility(View.VISIBLE);
    	// The same container is reused for several panels, so its old content is removed before
    	// the background panel is added.
    	mFlPager.removeAllViews();
        mFlPager.addView(mLlBackgroundPager);
        mBackgroundPager.removeAllViews();
    	final ImageView imv_new_background=(ImageView)findViewById(R.id.iv_new_background);
    	// The new-background badge is shown only while the flag is set. Opening the store clears
    	// the flag.
    	if(HomeScreenActivity.sIsNewBackground==true)
    	{
    		imv_new_background.setVisibility(View.VISIBLE);
    	}
    	
        final CirclePageIndicator indicator=(CirclePageIndicator)mLlBackgroundPager.findViewById(R.id.indicator);
        final View mllShowArea=mLlBackgroundPager.findViewById(R.id.llShowArea);
        // An empty listener makes the show area clickable, so taps on it are consumed and do not
        // reach the views beneath.
        mllShowArea.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
            }
        });
        final TextView mTvClose=(TextView)mLlBackgroundPager.findViewById(R.id.tvClose);
        mTvClose.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                try 
                {
                    mFlPager.setVisibility(View.GONE);
                } 
                catch (Exception e) 
                {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
            }
        });
        // Index 0 is the leftmost icon, which is the last category in the list. That is the
        // category loaded by default at the end of this method, so tapping its icon first does not
        // reload it.
        mCurrentItemCategoryIndex=0;
        final ViewSwitcher vsherBg = (ViewSwitcher)mLlBackgroundPager.findViewById(R.id.vscherBackground);
        vsherBg.setDisplayedChild(0);
        final LinearLayout llBackgroundCategory=(LinearLayout)mLlBackgroundPager.findViewById(R.id.llBackgroundCategory);
        llBackgroundCategory.removeAllViews();
        
        int itemSize = (int) getResources().getDimensionPixelSize(R.dimen.item_picker_width);
        // Padding is 8dp in pixels. For example, density 2.0 gives 16px.
        int itemSize12DP = (int) (8 * getResources().getDisplayMetrics().density);
        
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemSize, itemSize);
        final ArrayList<ImageView> imv = new ArrayList<ImageView>();
        
        final TextView tvBackgroundName=(TextView)mLlBackgroundPager.findViewById(R.id.tvBackgroundName);
        //if list category not null and size > 0
		if (mBackgroundCategoryList != null && mBackgroundCategoryList.size() > 0)
		{
			//add category icons
			int length = mBackgroundCategoryList.size();
			for (int i = 0; i < length; i++)
			{
				//get category i
				final TableItemCategory category = mBackgroundCategoryList.get(i);
				//count number of element in this category, if this category has no background
				if (TableItemProduct.countItemsOfCategory(SessionData.getReadableDb(), category.getId()) == 0)
				{
					//delete category in db
					TableItemCategory.deleteCategory(SessionData.getWriteableDb(), category.getId());
				}
				//otherwise show its icon
				else
				{
					//get byte[] array of category
					byte[] bytes = TableItemCategory.getBytesOfCategoryById(SessionData.getDb(), category.getId());
					//decode bytes[] of category to bitmap and resize bitmap
					Bitmap itemPreview = BitmapUtil.resizePreviewByte(bytes);
					if (itemPreview != null)
					{
						// Crops the preview to a square whose side is its width, taken from the
						// top-left corner. For example, a 120x160 preview becomes 120x120.
						itemPreview = Bitmap.createBitmap(itemPreview, 0, 0, itemPreview.getWidth(), itemPreview.getWidth());
					}
					
					// The icon is fetched in the background only when no stored preview exists and
					// mFirstItemClick is set. Otherwise the icon is left empty.
					if (itemPreview == null && mFirstItemClick)
					{
						if (Build.VERSION.SDK_INT >= 11)
							new LoadIconOfPack(category.getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, category.getProductIdentifier());
						else
							new LoadIconOfPack(category.getId()).execute(category.getProductIdentifier());
					}

					ImageView mIvItem = new ImageView(this);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemSize, itemSize);

					mIvItem.setPadding(itemSize12DP, itemSize12DP, itemSize12DP, itemSize12DP);
					mIvItem.setLayoutParams(lp);
					mIvItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
					// This replaces lp set above with the shared params of the same size.
					mIvItem.setLayoutParams(params);
					mIvItem.setImageBitmap(itemPreview);
					
					imv.add(i, mIvItem);
					final ImageView mview = imv.get(i);
	                final int  currentItem = i;
	                final ViewSwitcher vscherBg1 = vsherBg;
	                final CirclePageIndicator indicator1=indicator;
	                final TextView tv=tvBackgroundName;
					imv.get(i).setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
						    indicator1.setVisibility(View.VISIBLE);
						    mBackgroundPager.setVisibility(View.VISIBLE);
                            ScreenSlidePageFragment.sLastIvChecked=null;
                            // Category icons are inserted at position 0, so the on-screen order is
                            // reversed and j counts from the left. For example, with 5 categories
                            // the last one (currentItem 4) is shown first and gives j = 0.
                            int  j= (mBackgroundCategoryList.size()- currentItem) - 1;
                            ALog.e("NormalCategory", "onClick at index: " + j);
						    
							// Tapping the category that is already shown does nothing, so its
							// pager is not rebuilt.
							if (mCurrentItemCategoryIndex == j)
								return;
							
							ALog.e("NormalCategory", "Load normal category");
							mCurrentItemCategoryIndex = j;
							vscherBg1.setDisplayedChild(0);
							v.setBackgroundColor(Color.parseColor("#66000000"));
							for (int i = 0; i < imv.size(); i++) 
							{
								if (i == currentItem)
									continue;
								imv.get(i).setBackgroundColor(0);
								
							}

							ALog.e("", "v.getId(): " + v.getId());
		                    tv.setText(category.getName());
							//load product for category
							loadBackgroundCategoryAsync(new LoadBackgroundProductNew(mLlBackgroundPager, category.getId(),
									category.getProductIdentifier()));
						}
					});
					
					llBackgroundCategory.addView(mview,0);
					// The last category starts highlighted with its name shown, to match the
					// default load that follows the loop.
					if(currentItem==mBackgroundCategoryList.size()-1)
					{
					    mIvItem.setBackgroundColor(Color.parseColor("#66000000"));
					    tvBackgroundName.setText(category.getName());
					}
				}
			}

			//get category last
			int j = mBackgroundCategoryList.size() - 1;
			//load background product, pass layout(mLlBackgroundPager), category and its productIdentifier to menu
			loadBackgroundCategoryAsync(new LoadBackgroundProductNew(mLlBackgroundPager,mBackgroundCategoryList.get(j).getId(),
			        mBackgroundCategoryList.get(j).getProductIdentifier()));
		}
    }
    
    /**
     * Returns true only when the overlay was showing and has now been hidden.
     */
    public boolean hidePagerDialog()
    {
        if (mFlPager.isShown()) 
        {
            // mFirstItemClick is reset only when the item pager was the visible content.
            if (mLlItemPager.isShown()) 
            {
                mFirstItemClick = false;
            }
            mFlPager.setVisibility(View.GONE);
            return true;
        }
        return false;
        
    }
    public void onMoreBackgroundClick(View v)
    {
    	if (HttpUtils.internetAvailable(NewEditPhotoActivity.this)) 
        {
            Boolean isLogin = false;
            Account[] accounts = AccountManager.get(NewEditPhotoActivity.this).getAccounts();
            // The store is opened only when a Google account is on the device. Otherwise the user
            // is offered the Play Store page.
            for (Account account : accounts) 
            {
                if (account.type.equals("com.google")) 
                {
                    isLogin = true;
                }
            }
            if (!isLogin) 
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(NewEditPhotoActivity.this);
                builder.setTitle(getString(R.string.error));
                builder.setMessage(getString(R.string.setup_ggPlay));
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int arg1) 
                    {
                        try 
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=")));
                        } 
                        catch (ActivityNotFoundException e) 
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=")));
                        }
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int arg1) 
                    {
                        
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } 
            else 
            {
            	
            	HomeScreenActivity.sIsNewBackground=false;
                // The current background count is saved under "number_background" before the store
                // opens with request code 1001.
                SessionData.getPrefs().edit().putInt("number_background", HomeScreenActivity.sNumberBackground).commit();
                SessionData.PRODUCT_TYPE = "background";
                startActivityForResult(new Intent(NewEditPhotoActivity.this, WebStoreActivity.class), 1001);
            }
        } 
        else 
        {
            DialogUtil.showDialog(NewEditPhotoActivity.this, R.string.error, R.string.internet_error_message).show();
        }
    	// The overlay is hidden on every path, including errors and the account prompt.
    	mFlPager.setVisibility(View.GONE);
    	
    }
    public void getBackgroundFromGallery(View v)
    {
    	Intent i = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 1000 tells this gallery result apart from the store's 1001.
        startActivityForResult(i, 1000);
    }
    
    private synchronized void loadItemCategoryAsync(AsyncTask<Void, Void, Void> task)
    {
        // Cancelling the previous unfinished task leaves only the latest request to fill the view.
        // The method is synchronized so two callers can't swap tasks at once.
        if (mLoadItemCategoryAsync != null && !mLoadItemCategoryAsync.isCancelled())
            mLoadItemCategoryAsync.cancel(true);

        mLoadItemCategoryAsync = task;

        // From API 11, execute() runs tasks one after another on a single serial executor. The
        // thread pool lets this task run without waiting behind other AsyncTasks.
        if (Build.VERSION.SDK_INT >= 11)
            mLoadItemCategoryAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            mLoadItemCategoryAsync.execute();
    }

    private void loadBackgroundCategoryAsync(AsyncTask<Void, Void, Void> task)
    {
        if (mLoadBackgroundCategoryAsync != null && !mLoadBackgroundCategoryAsync.isCancelled())
            mLoadBackgroundCategoryAsync.cancel(true);

        mLoadBackgroundCategoryAsync = task;

        // This uses plain execute(), so from API 11 it queues on the serial executor.
        mLoadBackgroundCategoryAsync.execute();
    }
    
    private void loadFontCategory()
    {
        SessionData.PRODUCT_TYPE = "font";
        mFontCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(SessionData.getReadableDb(), SessionData.PRODUCT_TYPE);
        
        //Add font item menu
        ArrayList<AddTextDialogFragment.FontItem> fontInSdcards = new ArrayList<AddTextDialogFragment.FontItem>();
        if (mFontCategoryList != null && mFontCategoryList.size() > 0) 
        {
            // Categories are walked from last to first, so the newest downloaded fonts come first.
            // Bundled asset fonts are appended after them.
            for (int i = mFontCategoryList.size() - 1; i >=0 ; i--)
            {
                //get category i
                TableItemCategory category=mFontCategoryList.get(i);
                //get category id
                int categoryId=category.getId();
                //get all items of category with categoryId
                ArrayList<TableItemProduct> itemList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(SessionData.getReadableDb(), categoryId);
                String dirFont;
                String key = null;
                AddTextDialogFragment.FontItem item = null;

                //sort the font file names
                List<String> list =  new ArrayList<String>();
                for (int j = 0; j < itemList.size(); j++)
                {
                    TableItemProduct childItem = itemList.get(j);
                    dirFont=childItem.getName();
                    list.add(dirFont);
                    ALog.e("", j + " - dirFont: " + dirFont);
                }
                // Sorting puts equal file names next to each other, so the key check below skips
                // duplicates.
                Collections.sort(list);
                for (String keySet : list)
                {
                    if (keySet.equals(key)) 
                        continue;
                    key = keySet;
                    
                    File dir=Environment.getExternalStorageDirectory();
                    String keySplit=new File(dir.toString()+"/Hello Kitty Collage/hellokittyfont").toString()+"/";
                    ALog.e("keySplit", "keySplit: " + keySplit);
                    // Strips the font folder path from the stored name. If the path is not found,
                    // the whole name is used.
                    String[] fontList=key.split(keySplit);
                    String s;
                    if(fontList.length>1)
                    {
                        s=fontList[1];
                    }
                    else
                    {
                        s=fontList[0];
                    }
                    // "Name_Bold.ttf" gives font "Name" with style "Bold". "Name.ttf" gives font
                    // "Name" with style "-".
                    fontList=s.split("_");
                    String fontName;
                    String style;
                    if (fontList.length >= 2) 
                    {
                        fontName = fontList[0];
                        String[] styles = fontList[1].split(".ttf|.TTF|.otf|.OTF");
                        style = styles[0];
                    }
                    else 
                    {
                        String[] styles = fontList[0].split(".ttf|.TTF|.otf|.OTF");
                        fontName = styles[0];
                        style = "-";
                    }
                    ALog.e("", " ******* Font dir: " + key + " - Font name : " + fontName + "- Font style: " + style);
                    // The first file of a category creates the FontItem, and each later file adds
                    // a style to it.
                    if (item == null) 
                    {
                        item = getFontFromSdcard(fontName, style, key);
                    }
                    else
                    {
                        item.addStyle(getStyleFromSdcard(style, key));
                    }
                }
                if (item != null) 
                {
                    item.setProductIdentifier(mFontCategoryList.get(i).getProductIdentifier());
                    fontInSdcards.add(item);
                }
            }
        }
        
        
      //Add font item normal
        
        try
        {
            AssetManager assetManager = this.getAssets();
            InputStream is = assetManager.open("fonts/fonts.xml");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String data = new String(buffer);

            String rootTag = "font-list";
            Bundle bundle = new NewXmlReader().getBundleFromXML(data);
            Bundle fontList = bundle.getBundle(rootTag);
            Parcelable childBundleInfo = fontList.getParcelable("font");
            // The reader returns one Bundle when the XML has a single font and a
            // ParcelableBundleArrayList when it has several.
            if (childBundleInfo instanceof Bundle)
            {

                Bundle fontBundle = (Bundle) childBundleInfo;
                AddTextDialogFragment.FontItem item = parseFontBundle(fontBundle);
                fontInSdcards.add(item);
            }
            else 
            {
                ParcelableBundleArrayList fonts = (ParcelableBundleArrayList) childBundleInfo;
                int length = fonts.size();
                for (int j = 0; j < length; j++)
                {
                    Bundle fontBundle = fonts.get(j);
                    AddTextDialogFragment.FontItem item = parseFontBundle(fontBundle);
                    fontInSdcards.add(item);
                }
            }
        }
        catch (IOException e)
        {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }
        mFonts=fontInSdcards;
    }
    
    public void itemProductOnClick(TableItemProduct product)
    {
        TableItemCategory category = TableItemCategory.getCategoryeById(SessionData.getDb(), product.getCategoryId());
        String igPackageName = category.getProductIdentifier();

        Drawable drawableInCrop = null;
        try
        {
            byte[] drawableInByte = TableItemProduct.getBytesOfItemById(SessionData.getDb(), product.getId());
            drawableInCrop = DecodeImageUtil.decodeBlobToDrawble(drawableInByte, this.getResources());
        }
        catch (Exception e)
        {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }
        
        if (drawableInCrop != null) 
        {
            // mListProductUsed and mListProducrUsedCount are parallel lists, with a pack's count
            // kept at the same index as its identifier. For example, adding a second item from the
            // same pack raises its count from 1 to 2. Nothing is counted when the image fails to
            // decode.
            if (!mListProductUsed.contains(igPackageName))
            {
                mListProductUsed.add(igPackageName);
                mListProducrUsedCount.add(1);
            }
            else
            {
                int index=mListProductUsed.indexOf(igPackageName);
                int count=mListProducrUsedCount.get(index);
                mListProducrUsedCount.set(index, count+1);
            }
            // Uses the same prefix-plus-id form that backgroundProductOnClick parses back into an
            // item id.
            String itemname="__ITEMDOWNLOADEDPREFIX"+product.getId();
            ALog.i("item name", itemname);
            photoView.addImage(drawableInCrop, ImageEntity.ImageEntityType.ITEM, itemname);
            Runnable runnable = new Runnable()
            {

                public void run()
                {
                    saveImageItemDraft();
                }
            };
            // The draft is saved off the UI thread after the image is added.
            new Thread(runnable).start();
        }
    }

    
    /**
     * Change background of image.
     * 
     * @param position Position of background that is inside mBackgroundFileName.
     */
    public void backgroundProductOnClick(int position,TableItemProduct product)
    {
    	// The current background is pushed before any change, so it can be restored even when the
    	// new one turns out to be "none".
    	photoView.pushChangeBackgroundToStack(mBackgroundDrawable);
    	isNewBackground=true;
        String header = mBackgroundFileName[position];
        // A null entry in mBackgroundFileName means "no background". The stored state is cleared
        // and the view turns white.
        if (header == null)
        {
        	isNewBackground=false;
            mBackgroundPath = null;
            mBackgroundCategoryID = -1;
            mBackgroundDrawable = null;
            mBackgroundProductIdentifier = null;
            // The fields are set before the thread starts, so the draft update reads the new
            // values.
            Runnable runnable = new Runnable()
            {

                public void run()
                {
                    updateBackgroundDraft();
                }
            };
            new Thread(runnable).start();
            
            if (mBackgroundDrawable == null)
            {
                photoView.setBackgroundColor(Color.WHITE);
            }
            else
            {
                if (Build.VERSION.SDK_INT >= 16)
                {
                    photoView.setBackground(mBackgroundDrawable);
                }
                else
                {
                    photoView.setBackgroundDrawable(mBackgroundDrawable);
                }
            }
            return;
        }

        int deviceWidth = (int) photoView.getWidth();
        int deviceHeight = (int) photoView.getHeight();

       // A prefixed header holds a database item id after the prefix. For example,
       // "__ITEMDOWNLOADEDPREFIX42" loads item 42. Any other header names a file under the
       // "background/" assets folder.
       if(header.contains("__ITEMDOWNLOADEDPREFIX"))
        {
            mBackgroundPath = header;
            TableItemProduct tableItem = TableItemProduct.getItemById(SessionData.getReadableDb(), Integer.parseInt(mBackgroundPath
                    .replace("__ITEMDOWNLOADEDPREFIX", "")));
            // With mIsShowAllBackground the whole image is scaled to the view size. Otherwise it
            // is cropped to fill that size.
            if (mIsShowAllBackground)
            {
                mBackgroundDrawable = DecodeImageUtil.decodeBlobToDrawable(tableItem.getItemBytes(), deviceWidth, deviceHeight, this.getResources());
            }
            else
            {
                mBackgroundDrawable = DecodeImageUtil.decodeAndCropBackground(tableItem.getItemBytes(), deviceWidth, deviceHeight, this.getResources());
            }
            mBackgroundCategoryID = tableItem.getCategoryId();
            mBackgroundName = tableItem.getName();
            try
            {
                mBackgroundProductIdentifier = TableItemCategory
                        .getCategoryeById(SessionData.getReadableDb(), tableItem.getCategoryId()).getProductIdentifier();
                ALog.e("PRODUCT IDENTIFIER", mBackgroundProductIdentifier + "___");
                Runnable runnable = new Runnable()
                {

                    public void run()
                    {
                        updateBackgroundDraft();
                    }
                };
                new Thread(runnable).start();
            }
            catch (IllegalArgumentException e)
            {
                ALog.i("Failure delivering result ResultInfo", "Failure delivering result ResultInfo");
            }
        }
        else
        {
            mBackgroundPath = "background/" + header;

            AssetManager manager = getAssets();
            
            InputStream is;
            try
            {
                is = manager.open(mBackgroundPath);
                mBackgroundDrawable = DecodeImageUtil.decodeStreamToDrawable(is, deviceWidth, deviceHeight, this.getResources());
                // -1 marks a background that is not a downloaded database item.
                mBackgroundCategoryID = -1;
                mBackgroundName = "";
                Runnable runnable = new Runnable()
                {

                    public void run()
                    {
                        updateBackgroundDraft();
                    }
                };
                new Thread(runnable).start();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if (mBackgroundDrawable == null)
        {
            photoView.setBackgroundColor(Color.WHITE);
        }
        else
        {
            // View.setBackground exists only from API 16. Older versions need
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16)
            {
                photoView.setBackground(mBackgroundDrawable);
            }
            else
            {
                photoView.setBackgroundDrawable(mBackgroundDrawable);
            }
        }
    }

    /**
     * Show background from gallery
     * 
     * @param backgroundPath background path
     */
    public void showBackgroundFromGallery(String backgroundPath)
    {
        mBackgroundPath = backgroundPath;
        mBackgroundCategoryID = -1;
        mBackgroundName = "";
        // The pending draft is loaded once instead of adding the background directly, and the flag
        // is cleared first so later picks go straight to the screen.
        if (mHasNotLoadedDraft)
        {
            mHasNotLoadedDraft = false;
            // A negative id is passed to the task as it is. Otherwise the draft row stored in the
            // database is used, and nothing loads if there is none.
            if (mDraftUsedId < 0)
            {
                LoadDraftFromDatabase task = new LoadDraftFromDatabase(true);
                task.execute(mDraftUsedId);
                ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
            }
            else
            {
                TableDraftFile tableDraft = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
                if (tableDraft != null)
                {
                    LoadDraftFromDatabase task = new LoadDraftFromDatabase(true);
                    task.execute(tableDraft.getId());
                    ALog.e("onActivityResult", "mRunDraft true");
                }
            }
        }
        else
        {
            addBackgroundToScreen();
        }
        if (mBackgroundDrawable == null)
        {
            photoView.setBackgroundColor(Color.WHITE);
        }
        else
        {
            if (Build.VERSION.SDK_INT >= 16)
            {
                photoView.setBackground(mBackgroundDrawable);
            }
            else
            {
                photoView.setBackgroundDrawable(mBackgroundDrawable);
            }
        }
    }
}
