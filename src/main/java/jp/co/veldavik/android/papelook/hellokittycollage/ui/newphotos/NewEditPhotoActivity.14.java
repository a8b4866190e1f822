package jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos;

import android.annotation.SuppressLint;
import android.app.Dialog;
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
import android.widget.ViewSwitcher;
import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.view.PhotoView;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.newUI.CirclePageIndicator;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.newUI.ScreenSlidePageFragment;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DecodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;
import org.lorlatix.multitouch.controller.ImageEntity;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {

	private PhotoView photoView;

	private ViewPager.OnPageChangeListener pageChangeListener;

	private ViewPager mItemPager;

	// list products are click
	private ArrayList<String> mListProductUsed;
	/**
	 * Use count for the identifier at the same index in mListProductUsed. Both lists must be
	 * changed together.
	 */
	private ArrayList<Integer> mListProducrUsedCount;

	/**
	 * A pager adapter that shows the products in pages of ScreenSlidePageFragment
	 * objects: 4 products per page for backgrounds, 8 otherwise.
	 */
	private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
		/**
		 * Must be non-null: the constructor and getCount call size() on it.
		 */
		private ArrayList<TableItemProduct> products;

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public ScreenSlidePagerAdapter(FragmentManager fm, ArrayList<TableItemProduct> list) {
			super(fm);

			products = list;
			ALog.e("ScreenSlidePagerAdapter", "size :" + products.size());
			getItem(0);
		}

		@Override
		public Fragment getItem(int position) {

			return ScreenSlidePageFragment.create(position, products);
		}

		@Override
		public int getCount() {
			// Ceiling division so a partial last page still gets a page. With 10 products,
			// backgrounds give (10+3)/4 = 3 pages and other types give (10+7)/8 = 2. An empty list
			// gives 0 pages.
			if (SessionData.PRODUCT_TYPE == "background") {
				return (products.size() + 3) / 4;
			} else {
				return (products.size() + 7) / 8;
			}
		}
	}

	/**
	 * Loads a category's items off the UI thread into the item pager inside an inline view, rather
	 * than a dialog, and builds tap-to-add tiles for them.
	 */
	private class LoadItemProductNew extends AsyncTask<Void, Void, Void> {

		private final View view;
		private final int cateId;
		private String cateProductIdentifier;
		private ArrayList<TableItemProduct> itemProductList;
		LoadItemImages loadItemImagesAsync;

		public LoadItemProductNew(View dialog, int cateId, String cateProductIdentifier) {
			this.view = dialog;
			this.cateId = cateId;
			this.cateProductIdentifier = cateProductIdentifier;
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
			ALog.e("LoadItemProduct", "start_doInBackground");
			// Only item metadata is fetched here. Image bytes are read per item on click.
			itemProductList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(SessionData.getReadableDb(),
					cateId);
			ALog.e("LoadItemProduct", "end_doInBackground");
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			if (isCancelled()) {
				return;
			}
			ViewSwitcher viewSwitcher = (ViewSwitcher) view.findViewById(R.id.vscherItem);
			final int padding = getResources().getDimensionPixelSize(R.dimen.item_picker_width);
			ScreenSlidePagerAdapter beautItemAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(),
					itemProductList);
			// A new adapter is set for every load, so the pager shows only the current category.
			mItemPager.setAdapter(beautItemAdapter);
			CirclePageIndicator mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
			mIndicator.invalidate();
			mIndicator.setViewPager(mItemPager, 0);
			// Page changes are reported through the indicator, which is bound to the pager at page
			// 0.
			mIndicator.setOnPageChangeListener(pageChangeListener);
			TableRow.LayoutParams lp = new TableRow.LayoutParams(padding, padding);
			lp.setMargins(10, 10, 10, 10);

			ImageView[] viewIds = new ImageView[itemProductList.size()];
			// array to preview image decode
			int[] arrayResIdToDecode = new int[itemProductList.size()];
			for (int i = 0; i < itemProductList.size(); i++) {

				ImageView imgProduct1 = new ImageView(NewEditPhotoActivity.this);
				imgProduct1.setScaleType(ImageView.ScaleType.FIT_CENTER);
				ImageView imgProduct2 = new ImageView(NewEditPhotoActivity.this);
				imgProduct2.setScaleType(ImageView.ScaleType.FIT_CENTER);
				ImageView imgProduct3 = new ImageView(NewEditPhotoActivity.this);
				imgProduct3.setScaleType(ImageView.ScaleType.FIT_CENTER);

				final TableItemProduct product1 = itemProductList.get(i);
				viewIds[i] = imgProduct1;
				arrayResIdToDecode[i] = product1.getId();
				imgProduct1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						// DISPLAY THE ITEM STICKER ON PHOTO
						Drawable image = null;
						try {
							image = DecodeImageUtil.decodeBlobToDrawble(
									TableItemProduct.getBytesOfItemById(SessionData.getDb(), product1.getId()),
									getResources());
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
							image = null;
						}

						if (image != null) {
							if (!mListProductUsed.contains(cateProductIdentifier)) {
								mListProductUsed.add(cateProductIdentifier);
								mListProducrUsedCount.add(1);
							} else {
								int productPostion = mListProductUsed.indexOf(cateProductIdentifier);
								int productUsedOld = mListProducrUsedCount.get(productPostion);
								mListProducrUsedCount.set(productPostion, ++productUsedOld);
							}
							String scrapItemId = "__ITEMDOWNLOADEDPREFIX" + product1.getId();
							ALog.i("item name", scrapItemId);

							photoView.addImage(image, ImageEntity.ImageEntityType.ITEM, scrapItemId);
							Runnable saveImage = new Runnable() {
								@Override
								public void run() {
									saveImageItemDraft();
								}
							};
							Thread saveThread = new Thread(saveImage);
							saveThread.start();

						}
						try {
							// The inline picker is hidden after a tap, whether or not an image was
							// added. A failure to hide it is only logged.
							view.setVisibility(View.GONE);
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}
				});
				imgProduct1.setLayoutParams(lp);
				i++;
				if (i >= itemProductList.size()) {
					break;
				}
				final TableItemProduct product2 = itemProductList.get(i);
				viewIds[i] = imgProduct2;
				arrayResIdToDecode[i] = product2.getId();
				imgProduct2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						// DISPLAY THE ITEM STICKER ON PHOTO
						Drawable image = null;
						try {
							image = DecodeImageUtil.decodeBlobToDrawble(
									TableItemProduct.getBytesOfItemById(SessionData.getDb(), product2.getId()),
									getResources());
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
							image = null;
						}

						if (image != null) {
							if (!mListProductUsed.contains(cateProductIdentifier)) {
								mListProductUsed.add(cateProductIdentifier);
								mListProducrUsedCount.add(1);
							} else {
								int productPostion = mListProductUsed.indexOf(cateProductIdentifier);
								int productUsedOld = mListProducrUsedCount.get(productPostion);
								mListProducrUsedCount.set(productPostion, ++productUsedOld);
							}
							String scrapItemId = "__ITEMDOWNLOADEDPREFIX" + product2.getId();

							photoView.addImage(image, ImageEntity.ImageEntityType.ITEM, scrapItemId);
							Runnable saveImage = new Runnable() {
								@Override
								public void run() {
									saveImageItemDraft();
								}
							};
							Thread saveThread = new Thread(saveImage);
							saveThread.start();

						}
						try {
							view.setVisibility(View.GONE);
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}
				});
				imgProduct2.setLayoutParams(lp);
				i++;
				if (i >= itemProductList.size()) {
					break;
				}
				final TableItemProduct product3 = itemProductList.get(i);
				viewIds[i] = imgProduct3;
				arrayResIdToDecode[i] = product3.getId();
				imgProduct3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						// DISPLAY THE ITEM STICKER ON PHOTO
						Drawable image = null;
						try {
							image = DecodeImageUtil.decodeBlobToDrawble(
									TableItemProduct.getBytesOfItemById(SessionData.getDb(), product3.getId()),
									getResources());
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
							image = null;
						}

						if (image != null) {
							if (!mListProductUsed.contains(cateProductIdentifier)) {
								mListProductUsed.add(cateProductIdentifier);
								mListProducrUsedCount.add(1);
							} else {
								int productPostion = mListProductUsed.indexOf(cateProductIdentifier);
								int productUsedOld = mListProducrUsedCount.get(productPostion);
								mListProducrUsedCount.set(productPostion, ++productUsedOld);
							}
							String scrapItemId = "__ITEMDOWNLOADEDPREFIX" + product3.getId();

							photoView.addImage(image, ImageEntity.ImageEntityType.ITEM, scrapItemId);
							Runnable saveImage = new Runnable() {
								@Override
								public void run() {
									saveImageItemDraft();
								}
							};
							Thread saveThread = new Thread(saveImage);
							saveThread.start();

						}
						try {
							view.setVisibility(View.GONE);
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}
				});
				imgProduct3.setLayoutParams(lp);

			}
			viewSwitcher.setDisplayedChild(1);
		}

	}

	/**
	 * Loads a category's items off the UI thread, fills the dialog's three table rows with
	 * tap-to-add tiles, and then starts decoding their previews.
	 */
	private class LoadItemProduct extends AsyncTask<Void, Void, Void> {

		private final Dialog dialog;
		private final int cateId;
		private String cateProductIdentifier;
		private ArrayList<TableItemProduct> itemProductList;
		LoadItemImages loadItemImagesAsync;

		public LoadItemProduct(Dialog dialog, int cateId, String cateProductIdentifier) {
			this.dialog = dialog;
			this.cateId = cateId;
			this.cateProductIdentifier = cateProductIdentifier;
		}

		/**
		 * Cancelling this task also cancels the preview loader it started, if one exists.
		 */
		@Override
		protected void onCancelled() {
			if (loadItemImagesAsync != null) {
				loadItemImagesAsync.cancel(true);
			}
			super.onCancelled();
		}

		@Override
		protected Void doInBackground(Void... params) {
			ALog.e("LoadItemProduct", "start_doInBackground");
			itemProductList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(SessionData.getReadableDb(),
					cateId);
			ALog.e("LoadItemProduct", "end_doInBackground");
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// When the task was cancelled, the views are not built.
			if (isCancelled()) {
				return;
			}
			ViewSwitcher viewSwitcher = (ViewSwitcher) dialog.findViewById(R.id.vscherItem);
			HorizontalScrollView hsvItem = (HorizontalScrollView) dialog.findViewById(R.id.hsv_item);
			TableRow tr1 = (TableRow) dialog.findViewById(R.id.tableRow1);
			TableRow tr2 = (TableRow) dialog.findViewById(R.id.tableRow2);
			TableRow tr3 = (TableRow) dialog.findViewById(R.id.tableRow3);
			int padding = getResources().getDimensionPixelSize(R.dimen.item_picker_width);
			tr1.setVisibility(View.VISIBLE);
			tr2.setVisibility(View.VISIBLE);
			tr3.setVisibility(View.VISIBLE);
			// The rows are cleared first because the same dialog is filled again for each
			// category. Without this, tiles from the previous category would stay in place.
			tr1.removeAllViews();
			tr2.removeAllViews();
			tr3.removeAllViews();
			// One LayoutParams object is shared by every tile. item_picker_width is used for both
			// width and height, so tiles are square with 10px margins.
			TableRow.LayoutParams lp = new TableRow.LayoutParams(padding, padding);
			lp.setMargins(10, 10, 10, 10);

			ImageView[] viewIds = new ImageView[itemProductList.size()];
			// array to preview image decode
			int[] arrayResIdToDecode = new int[itemProductList.size()];
			// The loop deals products across the three rows in turn, because i is also advanced
			// inside the body. Products 0,3,6 go to tr1, 1,4,7 to tr2 and 2,5,8 to tr3. With 7
			// products tr1 holds 3 and the others 2 each.
			for (int i = 0; i < itemProductList.size(); i++) {

				ImageView imgProduct1 = new ImageView(NewEditPhotoActivity.this);
				imgProduct1.setScaleType(ImageView.ScaleType.FIT_CENTER);
				ImageView imgProduct2 = new ImageView(NewEditPhotoActivity.this);
				imgProduct2.setScaleType(ImageView.ScaleType.FIT_CENTER);
				ImageView imgProduct3 = new ImageView(NewEditPhotoActivity.this);
				imgProduct3.setScaleType(ImageView.ScaleType.FIT_CENTER);

				final TableItemProduct product1 = itemProductList.get(i);
				// viewIds and arrayResIdToDecode share the product's index, so LoadItemImages can
				// pair each view with the id whose preview it decodes.
				viewIds[i] = imgProduct1;
				arrayResIdToDecode[i] = product1.getId();
				imgProduct1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						// DISPLAY THE ITEM STICKER ON PHOTO
						Drawable image = null;
						// The list was loaded without image bytes, so the full image is read from
						// the database by id only when a tile is clicked. A failed read or decode
						// leaves image null and nothing is added.
						try {
							image = DecodeImageUtil.decodeBlobToDrawble(
									TableItemProduct.getBytesOfItemById(SessionData.getDb(), product1.getId()),
									getResources());
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
							image = null;
						}

						if (image != null) {
							// mListProductUsed and mListProducrUsedCount are parallel lists: the
							// count at index k belongs to the identifier at index k. Counts are
							// kept per category identifier, not per product, and only after a
							// successful decode.
							if (!mListProductUsed.contains(cateProductIdentifier)) {
								mListProductUsed.add(cateProductIdentifier);
								mListProducrUsedCount.add(1);
							} else {
								int productPostion = mListProductUsed.indexOf(cateProductIdentifier);
								int productUsedOld = mListProducrUsedCount.get(productPostion);
								mListProducrUsedCount.set(productPostion, ++productUsedOld);
							}
							// The id gets a fixed prefix before it reaches the photo view. For
							// product id 42 this gives "__ITEMDOWNLOADEDPREFIX42".
							String scrapItemId = "__ITEMDOWNLOADEDPREFIX" + product1.getId();
							ALog.i("item name", scrapItemId);

							photoView.addImage(image, ImageEntity.ImageEntityType.ITEM, scrapItemId);
							// The draft is saved on a separate thread after addImage, so the saved
							// draft includes the new item and the click handler does not wait on
							// the save.
							Runnable saveImage = new Runnable() {
								@Override
								public void run() {
									saveImageItemDraft();
								}
							};
							Thread saveThread = new Thread(saveImage);
							saveThread.start();

						}
						// The dialog is dismissed whether or not an image was added. A failure to
						// dismiss is only logged, so the click handler does not throw.
						try {
							dialog.dismiss();
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}
				});
				imgProduct1.setLayoutParams(lp);
				tr1.addView(imgProduct1);
				// This break, and the one below, stop the loop before get(i) reads past the end
				// when the count is not a multiple of three. The unused image views for that pass
				// are then dropped.
				i++;
				if (i >= itemProductList.size()) {
					break;
				}
				final TableItemProduct product2 = itemProductList.get(i);
				viewIds[i] = imgProduct2;
				arrayResIdToDecode[i] = product2.getId();
				imgProduct2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						// DISPLAY THE ITEM STICKER ON PHOTO
						Drawable image = null;
						try {
							image = DecodeImageUtil.decodeBlobToDrawble(
									TableItemProduct.getBytesOfItemById(SessionData.getDb(), product2.getId()),
									getResources());
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
							image = null;
						}

						if (image != null) {
							if (!mListProductUsed.contains(cateProductIdentifier)) {
								mListProductUsed.add(cateProductIdentifier);
								mListProducrUsedCount.add(1);
							} else {
								int productPostion = mListProductUsed.indexOf(cateProductIdentifier);
								int productUsedOld = mListProducrUsedCount.get(productPostion);
								mListProducrUsedCount.set(productPostion, ++productUsedOld);
							}
							String scrapItemId = "__ITEMDOWNLOADEDPREFIX" + product2.getId();

							photoView.addImage(image, ImageEntity.ImageEntityType.ITEM, scrapItemId);
							Runnable saveImage = new Runnable() {
								@Override
								public void run() {
									saveImageItemDraft();
								}
							};
							Thread saveThread = new Thread(saveImage);
							saveThread.start();

						}
						try {
							dialog.dismiss();
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}
				});
				imgProduct2.setLayoutParams(lp);
				tr2.addView(imgProduct2);
				i++;
				if (i >= itemProductList.size()) {
					break;
				}
				final TableItemProduct product3 = itemProductList.get(i);
				viewIds[i] = imgProduct3;
				arrayResIdToDecode[i] = product3.getId();
				imgProduct3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {

						// DISPLAY THE ITEM STICKER ON PHOTO
						Drawable image = null;
						try {
							image = DecodeImageUtil.decodeBlobToDrawble(
									TableItemProduct.getBytesOfItemById(SessionData.getDb(), product3.getId()),
									getResources());
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
							image = null;
						}

						if (image != null) {
							if (!mListProductUsed.contains(cateProductIdentifier)) {
								mListProductUsed.add(cateProductIdentifier);
								mListProducrUsedCount.add(1);
							} else {
								int productPostion = mListProductUsed.indexOf(cateProductIdentifier);
								int productUsedOld = mListProducrUsedCount.get(productPostion);
								mListProducrUsedCount.set(productPostion, ++productUsedOld);
							}
							String scrapItemId = "__ITEMDOWNLOADEDPREFIX" + product3.getId();

							photoView.addImage(image, ImageEntity.ImageEntityType.ITEM, scrapItemId);
							Runnable saveImage = new Runnable() {
								@Override
								public void run() {
									saveImageItemDraft();
								}
							};
							Thread saveThread = new Thread(saveImage);
							saveThread.start();

						}
						try {
							dialog.dismiss();
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}
				});
				imgProduct3.setLayoutParams(lp);
				tr3.addView(imgProduct3);

			}

			// The scroll position is reset so a newly loaded category starts at its first items.
			hsvItem.scrollTo(0, 0);
			viewSwitcher.setDisplayedChild(1);

			// The reference is kept so onCancelled can also cancel this preview loader.
			loadItemImagesAsync = new LoadItemImages(viewIds, arrayResIdToDecode);
			// From API 11, execute() queues tasks on one serial executor. The thread pool lets
			// preview decoding run alongside other AsyncTasks.
			if (Build.VERSION.SDK_INT >= 11) {
				loadItemImagesAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				loadItemImagesAsync.execute();
			}
		}

	}

}
