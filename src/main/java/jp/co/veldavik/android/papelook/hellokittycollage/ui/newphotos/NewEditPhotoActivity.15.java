package jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.view.PhotoView;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.newUI.CirclePageIndicator;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.newUI.ScreenSlidePageFragment;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DecodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;
import org.lorlatix.multitouch.controller.ImageEntity;

/**
 * The lint suppression covers executeOnExecutor, which is only called behind a check for SDK_INT
 * 11 or higher.
 */
@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {
	// item
	private String[] mFileNames;
	private ArrayList<TableItemCategory> mItemCategoryList;

	private ArrayList<TableItemCategory> mBackgroundCategoryList;
	private String[] mBackgroundFileName;

	private ArrayList<TableItemCategory> mFontCategoryList;

	private ViewPager mBackgroundPager;

	private String mCurrItemPath;
	private PhotoView photoView;

	private ViewPager.OnPageChangeListener pageChangeListener;

	/**
	 * Pages a product list for the background pager. The page size depends on
	 * SessionData.PRODUCT_TYPE at the moment getCount is called.
	 */
	private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
		private ArrayList<TableItemProduct> products;

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}
		public ScreenSlidePagerAdapter(FragmentManager fm,ArrayList<TableItemProduct> products) {
			super(fm);
			this.products= products;
			ALog.e("ScreenSlidePagerAdapter", "size :"+this.products.size());
			getItem(0);
		}

		@Override
		public Fragment getItem(int position) {
			// Every page receives the whole product list together with its own page index.
			return ScreenSlidePageFragment.create(position,products);
		}

		@Override
		public int getCount() {
			// backgrounds show 4 per page, other products 8 per page
			if(SessionData.PRODUCT_TYPE=="background") {
				// Rounds up, so 9 entries give (9+3)/4 = 3 pages, and an empty list gives 0 pages.
				return (products.size() + 3) / 4;
			}
			else
			{
				// Rounds up, so 17 entries give (17+7)/8 = 3 pages.
				return (products.size() + 7) / 8;
			}

		}
	}

	/**
	 * Lists the "item" assets and builds one clickable thumbnail per file inside the given view.
	 * Picking a thumbnail adds that item to photoView and hides the view.
	 */
	private class LoadDefaultItemNew extends AsyncTask<Void, Void, Void> {
		LoadItemImages loadItemImagesAsync;
		public View view;

		public LoadDefaultItemNew(View v) {
			view = v;
		}

		@Override
		protected void onCancelled() {
			if (loadItemImagesAsync != null) {
				loadItemImagesAsync.cancel(true);
			}
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void... params) {
			AssetManager assetManager = getAssets();
			try {
				mFileNames = assetManager.list("item");
			} catch (IOException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A cancelled task must not touch views that may already be gone.
			if (isCancelled()) {
				return;
			}
			ViewSwitcher vscherItem = (ViewSwitcher) view.findViewById(R.id.vscherItem);
			TextView tvItemClose = (TextView) view.findViewById(R.id.tvItemClose);
			tvItemClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						view.setVisibility(View.GONE);

					} catch (Exception ex) {
						ALog.e("TAG", "ERROR = " + ex.getMessage());
					}
				}
			});

			// Both sides use item_picker_width, so thumbnails are square. All thumbnails share
			// this one params object.
			TableRow.LayoutParams vp = new TableRow.LayoutParams(
					getResources().getDimensionPixelSize(
							R.dimen.item_picker_width),
					getResources().getDimensionPixelSize(
							R.dimen.item_picker_width));
			// These margins are raw pixels, not dp.
			vp.setMargins(10, 10, 10, 10);
			// Slots i+1 and i+2 are filled only while they are in range. With 7 files the passes
			// start at 0, 3 and 6, and the last pass fills only index 6.
			final ImageView[] mThumbViews = new ImageView[mFileNames.length];
			// thumbnails are created three at a time
			for (int i = 0; i < mFileNames.length; i += 3) {
				ImageView iv1 = new ImageView(NewEditPhotoActivity.this);
				mThumbViews[i] = iv1;
				iv1.setLayoutParams(vp);
				final int pos = i;
				iv1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// pos is the absolute index into mFileNames.
						mCurrItemPath = "item/" + mFileNames[pos];
						Drawable drwb=null;
						InputStream inputStream = null;
						try {
							// If the asset cannot be opened, the stream stays null. Nothing is
							// added unless decoding returns a drawable.
							inputStream = getResources().getAssets().open(mCurrItemPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
						Resources res = getResources();
						drwb = DecodeImageUtil.decodeStreamToDrawble(inputStream, res);
						if (drwb != null) {
							int intWidth = drwb.getIntrinsicWidth();
							int intHeight = drwb.getIntrinsicHeight();
							ALog.e("Drawable Old","Height: "+intHeight+" ,Width: "+intWidth);
							photoView.addImage(drwb,
									ImageEntity.ImageEntityType.ITEM,
									mCurrItemPath);
							// The draft is saved on its own thread so the click handler returns
							// without waiting for it.
							Runnable r = new Runnable() {
								@Override
								public void run() {
									saveImageItemDraft();
								}
							};
							new Thread(r).start();
						}
						// The picker closes whether or not an image was added.
						try {
							view.setVisibility(View.GONE);
						} catch (Exception ex) {
							ALog.e("TAG", "ERROR = " + ex.getMessage());

						}

					}
				});

				ImageView iv2 = new ImageView(NewEditPhotoActivity.this);
				// Past the end of the list, this view is created but is neither stored nor given
				// layout params.
				if ((i + 1) < mFileNames.length) {
					mThumbViews[i + 1] = iv2;
					iv2.setLayoutParams(vp);
				}
				// pos2 holds the start of the pass; the listener adds 1 to it, and the third
				// listener adds 2.
				final int pos2 = i;
				iv2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mCurrItemPath = "item/" + mFileNames[pos2+1];
						Drawable drwb = null;
						InputStream inputStream = null;
						try {
							inputStream = getResources().getAssets().open(mCurrItemPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
						Resources res = getResources();
						drwb = DecodeImageUtil.decodeStreamToDrawble(inputStream, res);

						if (drwb != null) {
							photoView.addImage(
									drwb,
									ImageEntity.ImageEntityType.ITEM,
									mCurrItemPath);
							Runnable r = new Runnable() {
								@Override
								public void run() {
									saveImageItemDraft();
								}
							};
							new Thread(r).start();
						}
						try {
							view.setVisibility(View.GONE);
						} catch (Exception ex) {
							ALog.e("TAG", "ERROR = " + ex.getMessage());

						}
					}
				});
				ImageView iv3 = new ImageView(NewEditPhotoActivity.this);
				if ((i + 2) < mFileNames.length) {
					mThumbViews[i + 2] = iv3;
					iv3.setLayoutParams(vp);

				}
				final int pos3 = i;
				iv3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mCurrItemPath = "item/" + mFileNames[pos3 + 2];
						Drawable drwb = null;
						InputStream inputStream = null;
						try {
							inputStream = getResources().getAssets().open(mCurrItemPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
						Resources res = getResources();
						drwb = DecodeImageUtil.decodeStreamToDrawble(inputStream, res);

						if (drwb != null) {
							photoView.addImage(
									drwb,
									ImageEntity.ImageEntityType.ITEM,
									mCurrItemPath);
							Runnable r = new Runnable() {
								@Override
								public void run() {
									saveImageItemDraft();
								}
							};
							new Thread(r).start();
						}
						try {
							view.setVisibility(View.GONE);
						} catch (Exception ex) {
							ALog.e("TAG", "ERROR = " + ex.getMessage());

						}
					}
				});
			}
			vscherItem.setDisplayedChild(1);
			// The loader fills the same array these listeners index into, so both must stay in the
			// same order as mFileNames.
			loadItemImagesAsync = new LoadItemImages(mThumbViews, mFileNames);

			// From API 11 on, plain execute() runs tasks one after another. The thread pool keeps
			// thumbnail decoding from waiting behind other AsyncTasks.
			if (Build.VERSION.SDK_INT >= 11)
				loadItemImagesAsync.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			else
				loadItemImagesAsync.execute(new Void[0]);
		}
	}
	/**
	 * Same listing as LoadDefaultItemNew. Here the thumbnails go into the dialog's three table
	 * rows, and a pick dismisses the dialog.
	 */
	private class LoadDefaultItem extends AsyncTask<Void, Void, Void> {
		LoadItemImages loadItemImagesAsync;
		public Dialog dialog;

		public LoadDefaultItem(Dialog d) {
			dialog = d;
		}

		@Override
		protected void onCancelled() {
			if (loadItemImagesAsync != null) {
				loadItemImagesAsync.cancel(true);
			}
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void... params) {
			AssetManager assetManager = getAssets();
			try {
				mFileNames = assetManager.list("item");
			} catch (IOException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (isCancelled()) {
				return;
			}
			ViewSwitcher vscherItem = (ViewSwitcher) dialog
					.findViewById(R.id.vscherItem);

			HorizontalScrollView hsv = (HorizontalScrollView) dialog.findViewById(R.id.hsv_item);
			TableRow tableRow1 = (TableRow) dialog.findViewById(R.id.tableRow1);
			TableRow tableRow2 = (TableRow) dialog.findViewById(R.id.tableRow2);
			TableRow tableRow3 = (TableRow) dialog.findViewById(R.id.tableRow3);
			tableRow1.setVisibility(View.VISIBLE);
			tableRow2.setVisibility(View.VISIBLE);
			tableRow3.setVisibility(View.VISIBLE);
			// The rows are cleared first so that running the task again does not append a second
			// set of thumbnails.
			tableRow1.removeAllViews();
			tableRow2.removeAllViews();
			tableRow3.removeAllViews();

			TextView tvItemClose = (TextView) dialog
					.findViewById(R.id.tvItemClose);
			tvItemClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						dialog.dismiss();

					} catch (Exception ex) {
						ALog.e("TAG", "ERROR = " + ex.getMessage());
					}
				}
			});

			TableRow.LayoutParams vp = new TableRow.LayoutParams(
					getResources().getDimensionPixelSize(
							R.dimen.item_picker_width),
					getResources().getDimensionPixelSize(
							R.dimen.item_picker_width));
			vp.setMargins(10, 10, 10, 10);
			final ImageView[] mThumbViews = new ImageView[mFileNames.length];
			// each pass fills one column: one thumbnail per table row
			for (int i = 0; i < mFileNames.length; i += 3) {
				ImageView iv1 = new ImageView(NewEditPhotoActivity.this);
				mThumbViews[i] = iv1;
				iv1.setLayoutParams(vp);
				final int pos = i;
				iv1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mCurrItemPath = "item/" + mFileNames[pos];
						Drawable drwb=null;
						InputStream inputStream = null;
						try {
							inputStream = getResources().getAssets().open(mCurrItemPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
						Resources res = getResources();
						drwb = DecodeImageUtil.decodeStreamToDrawble(inputStream, res);
						if (drwb != null) {
							int intWidth = drwb.getIntrinsicWidth();
							int intHeight = drwb.getIntrinsicHeight();
							ALog.e("Drawable Old","Height: "+intHeight+" ,Width: "+intWidth);
							photoView.addImage(drwb,
									ImageEntity.ImageEntityType.ITEM,
									mCurrItemPath);
							Runnable r = new Runnable() {
								@Override
								public void run() {
									saveImageItemDraft();
								}
							};
							new Thread(r).start();
						}
						try {
							dialog.dismiss();
						} catch (Exception ex) {
							ALog.e("TAG", "ERROR = " + ex.getMessage());
						}
					}
				});
				// Every pass puts one view into each row, so file n lands in row n % 3, column n /
				// 3.
				tableRow1.addView(iv1);

				ImageView iv2 = new ImageView(NewEditPhotoActivity.this);
				if ((i + 1) < mFileNames.length) {
					mThumbViews[i + 1] = iv2;
					iv2.setLayoutParams(vp);
					tableRow2.addView(iv2);
				}
				final int pos2 = i;
				iv2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mCurrItemPath = "item/" + mFileNames[pos2 + 1];
						Drawable drwb = null;
						InputStream inputStream = null;
						try {
							inputStream = getResources().getAssets().open(mCurrItemPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
						Resources res = getResources();
						drwb = DecodeImageUtil.decodeStreamToDrawble(inputStream, res);

						if (drwb != null) {
							photoView.addImage(drwb,
									ImageEntity.ImageEntityType.ITEM,
									mCurrItemPath);
							Runnable r = new Runnable() {
								@Override
								public void run() {
									saveImageItemDraft();
								}
							};
							new Thread(r).start();
						}
						try {
							dialog.dismiss();
						} catch (Exception ex) {
							ALog.e("TAG", "ERROR = " + ex.getMessage());

						}
					}
				});

				ImageView iv3 = new ImageView(NewEditPhotoActivity.this);
				if ((i + 2) < mFileNames.length) {
					mThumbViews[i + 2] = iv3;
					iv3.setLayoutParams(vp);
					tableRow3.addView(iv3);

				}
				final int pos3 = i;
				iv3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mCurrItemPath = "item/" + mFileNames[pos3 + 2];
						Drawable drwb = null;
						InputStream inputStream = null;
						try {
							inputStream = getResources().getAssets().open(mCurrItemPath);
						} catch (IOException e) {
							e.printStackTrace();
						}
						Resources res = getResources();
						drwb = DecodeImageUtil.decodeStreamToDrawble(inputStream, res);

						if (drwb != null) {
							photoView.addImage(drwb,
									ImageEntity.ImageEntityType.ITEM,
									mCurrItemPath);
							Runnable r = new Runnable() {
								@Override
								public void run() {
									saveImageItemDraft();
								}
							};
							new Thread(r).start();
						}
						try {
							dialog.dismiss();
						} catch (Exception ex) {
							ALog.e("TAG", "ERROR = " + ex.getMessage());

						}
					}
				});
			}
			// The strip returns to the first column after it is rebuilt.
			hsv.scrollTo(0, 0);
			vscherItem.setDisplayedChild(1);
			loadItemImagesAsync = new LoadItemImages(mThumbViews, mFileNames);

			if (Build.VERSION.SDK_INT >= 11)
				loadItemImagesAsync.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			else
				loadItemImagesAsync.execute(new Void[0]);
		}
	}


	/**
	 * Loads the background products of one category and binds them to mBackgroundPager with its
	 * page indicator.
	 */
	private class LoadBackgroundProductNew extends AsyncTask<Void, Void, Void> {
		LoadItemImages loadBackgroundImagesAsync;
		private final View view;
		private final int cateId;
		private String cateProductIdentifier;
		private ArrayList<TableItemProduct> backgroundProductList;
		public LoadBackgroundProductNew(View v, int cateId,String productIdentifier) {
			view = v;
			this.cateId = cateId;
			cateProductIdentifier = productIdentifier;
		}

		@Override
		protected void onCancelled() {
			if (loadBackgroundImagesAsync != null) {
				loadBackgroundImagesAsync.cancel(true);
			}
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on the worker thread; mBackgroundFileName is only written here, before
			// onPostExecute reads any state.
			backgroundProductList = TableItemProduct
					.getAllItemsOfCategoryWithoutBytes(SessionData.getReadableDb(),cateId);

			ArrayList<String> list = new ArrayList<String>();

			// drop missing products and thumbnail entries
			for (int i = backgroundProductList.size() - 1; i >= 0; i--) {
				TableItemProduct itemProduct = backgroundProductList.get(i);
				if (itemProduct == null || itemProduct.getName().contains("thumbnails")) {
					backgroundProductList.remove(i);
				} else {
					list.add(0, "__ITEMDOWNLOADEDPREFIX"
							+ itemProduct.getId());
				}
			}
			for (int i = 0; i < backgroundProductList.size(); i++) {
				list.add("__ITEMDOWNLOADEDPREFIX"
						+ backgroundProductList.get(i).getId());
			}
			// Index 0 of the product list gets a null leading entry, and the adapter counts it.
			// With 8 products, getCount gives (9+3)/4 = 3 pages.
			backgroundProductList.add(0, null);
			list.add(0, null);

			mBackgroundFileName = list.toArray(new String[list.size()]);
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (isCancelled()) {
				return;
			}
			ViewSwitcher vscherBackground = (ViewSwitcher) view
					.findViewById(R.id.vscherBackground);

				// A new adapter replaces the pager's previous one each time a category is loaded.
				ScreenSlidePagerAdapter mPagerAdapter= new ScreenSlidePagerAdapter(getSupportFragmentManager(), backgroundProductList);
				mBackgroundPager.setAdapter(mPagerAdapter);
				CirclePageIndicator titleIndicator = (CirclePageIndicator)view.findViewById(R.id.indicator);
				titleIndicator.invalidate();
				// The indicator is rebound to page 0 of the new adapter and shares the activity's
				// page listener.
				titleIndicator.setViewPager(mBackgroundPager,0);
				titleIndicator.setOnPageChangeListener(pageChangeListener);


            int width = getResources().getDimensionPixelSize(R.dimen.item_picker_width);

            int height = getResources().getDimensionPixelSize(R.dimen.item_picker_width);

            TableRow.LayoutParams vp = new TableRow.LayoutParams(width, height);
			vp.setMargins(10, 10, 10, 10);
			vscherBackground.setDisplayedChild(1);
		}
	}

	private class LoadBackgroundCategory extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// PRODUCT_TYPE is static and set on the main thread before the query starts. Whichever
			// category task started last decides the pager's page size.
			SessionData.PRODUCT_TYPE="background";
		}
		@Override
		protected Void doInBackground(Void... params) {
			mBackgroundCategoryList = TableItemCategory
					.getAllItemCategoriesWithoutBytes(SessionData.getReadableDb(),"background");
			return null;
		}

	}

	private class LoadItemCategory extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			SessionData.PRODUCT_TYPE="stamp";
		}

		@Override
		protected Void doInBackground(Void... params) {
			mItemCategoryList = TableItemCategory
					.getAllItemCategoriesWithoutBytes(SessionData.getReadableDb(),"stamp");
			return null;
		}

	}

	private class LoadFontCategory extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			SessionData.PRODUCT_TYPE="font";
		}
		@Override
		protected Void doInBackground(Void... params) {
			mFontCategoryList = TableItemCategory
					.getAllItemCategoriesWithoutBytes(SessionData.getReadableDb(),"font");

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Font products start loading only after the font categories are loaded, so
			// mFontCategoryList is already filled when they begin.
			LoadFontProduct loadFontProductNew = new LoadFontProduct();
			loadFontProductNew.execute();
			super.onPostExecute(result);
		}
	}

}
