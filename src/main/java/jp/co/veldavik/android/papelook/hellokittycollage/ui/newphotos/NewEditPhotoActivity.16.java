package jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import java.util.ArrayList;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.http.HttpUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.newUI.ScreenSlidePageFragment;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DownloadUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.EncodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {

	/**
	 * Looks up the pack named by params[0] and stores its icon as the preview of category cateId.
	 */
	private class LoadIconOfPack extends AsyncTask<String, Void, Void> {
		private int cateId = 0;

		public LoadIconOfPack(int cate_id) {
			this.cateId = cate_id;
		}

		@Override
		protected Void doInBackground(String... params) {
			final String url = "http://stamp.collage-service.example/hellokitty/api/get_product_detail_v2?client_type=2&with_bg_color=1&product_identifier="
					+ params[0];
			ALog.d("LoadIconOfPark", "url=" + url);
			JSONObject result = HttpUtils.getJSONFromUrl(url);
			String imgUrl = "";
			if (result != null) {
				try {
					// Strips every backslash, so an escaped "\/" in the URL becomes "/".
					imgUrl = result.getString("image").replace("\\", "");
				} catch (JSONException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
			// A null response or a missing "image" key leaves the category preview unchanged.
			if (imgUrl.length() == 0)
				return null;
			/* save icon to DB */
			if (DownloadUtil.existImageCacheWithURL(NewEditPhotoActivity.this,
					imgUrl)) {
				ALog.i("URL Image", imgUrl + "  exist");
				Bitmap cachedImage = DownloadUtil
						.getImageCacheFromURL(NewEditPhotoActivity.this,
								imgUrl);
				byte[] previewBytes = EncodeImageUtil
						.encodeBitmap(cachedImage);
				// An encoding over 1,000,000 bytes is replaced by the smaller preview encoding; a
				// null result is stored as is.
				if (previewBytes != null && previewBytes.length > 1000000)
					previewBytes = EncodeImageUtil
							.encodeBitmapPreview(cachedImage);
				TableItemCategory.updatePreviewBytes(
						SessionData.getWriteableDb(), this.cateId, previewBytes);
			} else {
				ALog.i("DownloadUtil Image", " DownloadUtil LoadImageTask");
				DownloadUtil.LoadImageTask task = new DownloadUtil.LoadImageTask(imgUrl,
						new DownloadUtil.LoadImageTaskCallback() {

							@Override
							public void onLoadImageComplete(Drawable cached) {
								byte[] previewBytes = EncodeImageUtil
										.encodeDrawable(cached);
								if (previewBytes != null
										&& previewBytes.length > 1000000)
									previewBytes = EncodeImageUtil
											.encodeDrawablePreview(cached);
								TableItemCategory.updatePreviewBytes(
										SessionData.getWriteableDb(),
										LoadIconOfPack.this.cateId,
										previewBytes);
							}

						});
				// From Honeycomb on, execute() runs tasks one at a time on a shared serial queue,
				// so the thread pool lets the download start without waiting behind other tasks.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					task.execute();
				} else {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
			return null;
		}
	}

	private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {

		private ArrayList<TableItemProduct> products;

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public ScreenSlidePagerAdapter(FragmentManager fm,
				ArrayList<TableItemProduct> products) {
			super(fm);
			this.products = products;
			ALog.e("ScreenSlidePagerAdapter", "size :" + this.products.size());

			getItem(0);
		}

		@Override
		public Fragment getItem(int position) {

			return ScreenSlidePageFragment.create(position, products);

		}

		@Override
		public int getCount() {
			// backgrounds show 4 per page, other products 8 per page
			if (SessionData.PRODUCT_TYPE == "background") {
				// Ceiling division so a partly filled last page still counts: 9 backgrounds give
				// (9 + 3) / 4 = 3 pages, and an empty list gives 0.
				return (products.size() + 3) / 4;
			}
			// Same rounding for 8 per page: 17 products give (17 + 7) / 8 = 3 pages.
			return (products.size() + 7) / 8;
		}
	}

}
