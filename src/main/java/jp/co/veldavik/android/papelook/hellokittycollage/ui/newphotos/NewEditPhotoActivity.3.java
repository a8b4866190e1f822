package jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.http.HttpUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.HomeScreenActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.web.WebStoreActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.newUI.CirclePageIndicator;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.BitmapUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DialogUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.EncodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

/**
 * NewApi lint is suppressed class-wide; executeOnExecutor below is reached only on HONEYCOMB or
 * later.
 */
@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {

	/**
	 * Display position of the selected category, counted from the left of the strip. Position 0 is
	 * the last list entry, because each button is inserted at the front.
	 */
	private int mCurrentItemCategoryIndex;

	private ArrayList<TableItemCategory> mItemCategoryList;
	private boolean mFirstItemClick;
	private Boolean mOutHeapSize;
	/**
	 * Copy of the latest touch on the category scroll view. Category clicks replay it as
	 * ACTION_DOWN.
	 */
	private MotionEvent mHsvTouchEvent;
	private ArrayList<Bitmap> mBitmapDialog;
	
	
	private LinearLayout mLlItemPager;
	private FrameLayout mFlPager;
	private ViewPager mItemPager;
	
	
	/**
	 * Builds and shows the dialog form of the picker. A new Dialog is built on each call.
	 */
	@SuppressWarnings("deprecation")
	private void itemPickDialog(){
		
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.dialog_item_pick);
		
		final RelativeLayout rlOldStamp = (RelativeLayout) dialog.findViewById(R.id.rlOldStamp);
		rlOldStamp.setVisibility(View.GONE);
		
		// Bitmaps in mBitmapDialog are recycled when the dialog closes. They must not be drawn
		// after that. Clearing mFirstItemClick stops later builds from starting icon downloads
		// until it is set again.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				mFirstItemClick = false;
				if (mBitmapDialog.size() > 0) {
					for (Bitmap bitmap : mBitmapDialog) {
						if (bitmap != null) {
							bitmap.recycle();
						}
					}
				}
			}
		});

		final RelativeLayout rlRootOnTop = (RelativeLayout) dialog
				.findViewById(R.id.rlRootOnTop);

		// The full-screen translucent root closes the picker on a tap outside the content area.
		rlRootOnTop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		mCurrentItemCategoryIndex = 0;
		
		// swallow clicks on the content area so they do not reach the root
		View llShowArea = dialog.findViewById(R.id.llShowArea);
		llShowArea.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});

		final ViewSwitcher vscherItem = (ViewSwitcher) dialog
				.findViewById(R.id.vscherItem);
		final HorizontalScrollView hsvItem = (HorizontalScrollView) dialog
				.findViewById(R.id.hsv_item);

		vscherItem.setDisplayedChild(0);

		final LinearLayout llItemCategory = (LinearLayout) dialog
				.findViewById(R.id.llItemCategory);

		int sizeItem = getResources().getDimensionPixelSize(
				R.dimen.item_picker_width);

		LinearLayout.LayoutParams parasItemCategory = new LinearLayout.LayoutParams(
				sizeItem, sizeItem);

		final ArrayList<ImageView> imgvItemCategory = new ArrayList<ImageView>();

		final TextView tvStampCategoryName = (TextView) dialog
				.findViewById(R.id.tvStampCategoryName);

		hsvItem.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The framework reuses the event it passes here, so it is copied. Returning false
				// lets the scroll view still scroll normally.
				mHsvTouchEvent = MotionEvent.obtain(event);
				return false;
			}
		});

		// Placeholder icon. It goes in first at index 0, and every category is then inserted in
		// front of it, so it ends up rightmost. It is not in imgvItemCategory, so selection never
		// recolors it.
		Bitmap bitmap = EncodeImageUtil.drawableToBitmap(getResources().getDrawable(
				R.drawable.sns_null));

		ImageView imgvCategory = new ImageView(this);
		LinearLayout.LayoutParams llparas = new LinearLayout.LayoutParams(
				sizeItem, sizeItem);
		imgvCategory.setPadding(10, 10, 10, 10);
		imgvCategory.setLayoutParams(llparas);
		imgvCategory.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imgvCategory.setImageBitmap(bitmap);

		llItemCategory.addView(imgvCategory, 0);

		if (mItemCategoryList != null && mItemCategoryList.size() > 0) {
			for (int i = 0; i < mItemCategoryList.size(); i++) {
				
				final TableItemCategory categoryItem = mItemCategoryList.get(i);

				ALog.e("NAME NAME", i + "  mItemCategoryList NAME: "
						+ categoryItem.getName());

				// Categories with no products are deleted from the database here and get no
				// button. They stay in mItemCategoryList, so the size used for positions below
				// still counts them.
				if (TableItemProduct.countItemsOfCategory(
						SessionData.getReadableDb(), categoryItem.getId()) == 0) {
					TableItemCategory.deleteCategory(
							SessionData.getWriteableDb(), categoryItem.getId());
					continue;
				}

				Bitmap bmCategory = null;

				byte[] array = TableItemCategory.getBytesOfCategoryById(
						SessionData.getDb(), categoryItem.getId());
				bmCategory = BitmapUtil.resizePreviewByte(array);

				// A missing icon is downloaded only while mFirstItemClick is set.
				if (bmCategory == null && mFirstItemClick) {
					// From HONEYCOMB on, execute() runs tasks one at a time. The thread pool lets
					// icon downloads for several packs run in parallel.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

						new LoadIconOfPack(categoryItem.getId())
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
										new String[] { categoryItem.getProductIdentifier() });
					} else {

						new LoadIconOfPack(categoryItem.getId())
								.execute(new String[] { categoryItem.getProductIdentifier() });
					}

				}

				ImageView imgv = new ImageView(this);
				LinearLayout.LayoutParams llparas1 = new LinearLayout.LayoutParams(
						sizeItem, sizeItem);
				imgv.setPadding(10, 10, 10, 10);
				imgv.setLayoutParams(llparas1);
				imgv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// This replaces the params set two lines above. All buttons share the same
				// parasItemCategory object.
				imgv.setLayoutParams(parasItemCategory);
				imgv.setImageBitmap(bmCategory);

				imgvItemCategory.add(i, imgv);

				final int index = i;

				imgvItemCategory.get(i).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								rlOldStamp.setVisibility(View.GONE);

								// Converts the list index to the display position, since buttons
								// are added at the front. Example: with 5 categories, index 1 is
								// shown at position 5 - 1 - 1 = 3.
								final int n = mItemCategoryList.size()
										- index - 1;

								ALog.e("NormalCategory", "onClick at index: "
										+ n);

								// normal category
								if (mCurrentItemCategoryIndex == n) {
									return;
								}
								

								ALog.e("NormalCategory",
										"Load normal category");

								mCurrentItemCategoryIndex = n;

								vscherItem.setDisplayedChild(0);
								v.setBackgroundColor(Color.parseColor("#4C4C4C"));

								for (int j = 0; j < imgvItemCategory.size(); j++) {
									if (j != index) {
										imgvItemCategory.get(j)
												.setBackgroundColor(Color
														.parseColor("#555555"));
									}
								}

								ALog.e("",
										"v.getId(): " + v.getId());
								tvStampCategoryName.setText(categoryItem
										.getName());
								loadItemCategoryAsync(new LoadItemProduct(
										dialog, categoryItem.getId(),
										categoryItem.getProductIdentifier()));

								// The log call below runs onTouchEvent a second time, so the
								// scroll view receives this event twice.
								if (mHsvTouchEvent != null) {
									mHsvTouchEvent
											.setAction(MotionEvent.ACTION_DOWN);
									hsvItem.onTouchEvent(mHsvTouchEvent);
									ALog.e("TOUCH",
											" Touch:"
													+ hsvItem
															.onTouchEvent(mHsvTouchEvent));
								}
							}
						});
				llItemCategory.addView(imgvItemCategory.get(index), 0);

				// The last list entry is shown leftmost and starts out highlighted. It is also the
				// one loaded below.
				if (index == mItemCategoryList.size() - 1) {
					imgv.setBackgroundColor(Color.parseColor("#4C4C4C"));
					tvStampCategoryName.setText(categoryItem.getName());
				}
			}
			int count = mItemCategoryList.size() - 1;
			if (count >= 0) {
				((TextView) dialog.findViewById(R.id.tvStampCategoryName))
						.setText(mItemCategoryList.get(count).getName());
				loadItemCategoryAsync(new LoadItemProduct(dialog,
						mItemCategoryList.get(count).getId(),
						mItemCategoryList.get(count).getProductIdentifier()));
			}
		} else {
			vscherItem.setDisplayedChild(0);
		}

		TextView tvItemClose = (TextView) dialog.findViewById(R.id.tvItemClose);

		ImageView moreButton = (ImageView) dialog
				.findViewById(R.id.imgvMoreItemProduct);

		HomeScreenActivity.sIsNewStamp.booleanValue();

		tvItemClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					dialog.dismiss();
				} catch (Exception ex) {
					ALog.e("TAG", "ERROR = " + ex.getMessage());
				}
			}
		});

		// Click more item
		moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unboxes mOutHeapSize, so it must be set before this button can be clicked.
				if (mOutHeapSize) {
					DialogUtil.showDialog(NewEditPhotoActivity.this, getString(R.string.error),
							getString(R.string.out_heap_size),
							new DialogUtil.DialogOnClickListener() {

								@Override
								public void onOKButtonOnClick() {
								}
							});
				} else if (HttpUtils.internetAvailable(NewEditPhotoActivity.this)) {
					Boolean isGooglePlayAccessible = false;
					// Kiem tra tai khoan GG ma khong phai tai "Gmail"
					AccountManager manager = AccountManager.get(NewEditPhotoActivity.this);
					Account[] accounts = manager.getAccounts();

					// Any account of type "com.google" is enough to open the store.
					for (Account account : accounts) {
						if (account.type.equals("com.google")) {
							isGooglePlayAccessible = true;
						}
					}

					if (!isGooglePlayAccessible) {
						AlertDialog.Builder builder = new AlertDialog.Builder(NewEditPhotoActivity.this);
						builder.setTitle(getString(R.string.error));
						builder.setMessage(getString(R.string.setup_ggPlay));
						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									startActivity(new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("market://details?id="
															+ "")));
								} catch (ActivityNotFoundException anfe) {
									startActivity(new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("http://play.google.com/store/apps/details?id="
															+ "")));
								}

							}
						});

						builder.setNegativeButton("No",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								});
						builder.create().show();
					} else {
						// Clears the new-stamp flag and stores the current stamp count before
						// leaving. The new UI shows its "new" badge only while sIsNewStamp is
						// true.
						HomeScreenActivity.sIsNewStamp = false;
						SessionData
								.getPrefs()
								.edit()
								.putInt(
										"number_stamp",
										HomeScreenActivity.sNumberStamp).commit();
						SessionData.PRODUCT_TYPE = "stamp";
						Intent i = new Intent(NewEditPhotoActivity.this, WebStoreActivity.class);
						// The store's result comes back to onActivityResult under request code
						// 9990.
						startActivityForResult(i, 9990);
					}
				} else {
					DialogUtil.showDialog(NewEditPhotoActivity.this, R.string.error,
							R.string.internet_error_message).show();
				}
				// Runs on every branch, so the picker closes even when only an error dialog was
				// shown.
				dialog.dismiss();

			}
		});

		// show() can throw when the activity's window is no longer valid. In that case the picker
		// is simply not shown.
		try {
			dialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Inline form of the picker. It reuses mLlItemPager on every call, so old content is removed
	 * first; otherwise repeated opens would add duplicate buttons.
	 */
	private void itemPickDialogNewUI() {
		mFlPager.setVisibility(View.VISIBLE);
		// A view can only have one parent. Detaching mLlItemPager first keeps addView from
		// throwing when the panel is opened again.
		mFlPager.removeAllViews();
		mFlPager.addView(mLlItemPager);
		
		mItemPager.removeAllViews();

		final RelativeLayout rlOldStamp = (RelativeLayout) mLlItemPager
				.findViewById(R.id.rlOldStamp);
		rlOldStamp.setVisibility(View.GONE);

		final CirclePageIndicator indicator = (CirclePageIndicator) mLlItemPager
				.findViewById(R.id.indicator);

		mCurrentItemCategoryIndex = 0;
		// swallow clicks on the content area
		View llShowArea = mLlItemPager
				.findViewById(R.id.llShowArea);
		llShowArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		final ViewSwitcher vscherItem = (ViewSwitcher) mLlItemPager
				.findViewById(R.id.vscherItem);

		vscherItem.setDisplayedChild(0);

		final LinearLayout llItemCategory = (LinearLayout) mLlItemPager
				.findViewById(R.id.llItemCategory);
		llItemCategory.removeAllViews();

		int sizeItem = getResources().getDimensionPixelSize(
				R.dimen.item_picker_width);
		// The padding here scales with screen density, unlike the fixed 10px in the dialog form.
		// Example: at density 2.0 it is 16px.
		int padding = (int) (getResources().getDisplayMetrics().density * 8);

		LinearLayout.LayoutParams parasItemCategory = new LinearLayout.LayoutParams(
				sizeItem, sizeItem);

		final ArrayList<ImageView> imgvItemCategory = new ArrayList<ImageView>();

		final TextView tvStampCategoryName = (TextView) mLlItemPager
				.findViewById(R.id.tvStampCategoryName);

		Bitmap bitmap = EncodeImageUtil.drawableToBitmap(getResources().getDrawable(
				R.drawable.sns_null));

		ImageView imgvCategory = new ImageView(this);
		LinearLayout.LayoutParams llparas = new LinearLayout.LayoutParams(
				sizeItem, sizeItem);
		imgvCategory.setPadding(padding, padding, padding, padding);
		imgvCategory.setLayoutParams(llparas);
		imgvCategory.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imgvCategory.setImageBitmap(bitmap);

		llItemCategory.addView(imgvCategory, 0);

		// clear the default old stamp flag once its pack is in the category list
		SharedPreferences mPreferences = getSharedPreferences(
				SessionData.HK_PREFS, Context.MODE_PRIVATE);
		Boolean isDefaultExist = mPreferences.getBoolean(
				"PRE_OLD_STAMP_DEFAULT", true);
		// The flag starts true and is only ever changed here, from true to false, once a category
		// with this product identifier is in the list.
		if (isDefaultExist) {
			boolean isEVERBLUEExist = false;
			if (mItemCategoryList != null) {
				for (int i = 0; i < mItemCategoryList.size(); i++) {
					if (mItemCategoryList
							.get(i)
							.getProductIdentifier()
							.equals("%7B8107BF1C-E5B8-2773-4DAA-7AC6033AD49C%7D")) {
						isEVERBLUEExist = true;
					}
				}
			}
			if (isEVERBLUEExist) {
				mPreferences.edit().putBoolean("PRE_OLD_STAMP_DEFAULT", false)
						.commit();
			}
		}

		if (mItemCategoryList != null && mItemCategoryList.size() > 0) {
			for (int i = 0; i < mItemCategoryList.size(); i++) {
				final TableItemCategory categoryItem = mItemCategoryList.get(i);

				ALog.e("NAME NAME", i + "  mItemCategoryList NAME: "
						+ categoryItem.getName());

				if (TableItemProduct.countItemsOfCategory(
						SessionData.getReadableDb(), categoryItem.getId()) == 0) {
					TableItemCategory.deleteCategory(
							SessionData.getWriteableDb(), categoryItem.getId());
					continue;
				}

				Bitmap bmCategory = null;

				byte[] array = TableItemCategory.getBytesOfCategoryById(
						SessionData.getDb(), categoryItem.getId());
				bmCategory = BitmapUtil.resizePreviewByte(array);

				if (bmCategory == null && mFirstItemClick) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

						new LoadIconOfPack(categoryItem.getId())
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
										new String[] { categoryItem.getProductIdentifier() });
					} else {

						new LoadIconOfPack(categoryItem.getId())
								.execute(new String[] { categoryItem.getProductIdentifier() });
					}
				}

				ImageView imgv = new ImageView(this);
				LinearLayout.LayoutParams llparas1 = new LinearLayout.LayoutParams(
						sizeItem, sizeItem);

				imgv.setPadding(padding, padding, padding, padding);
				imgv.setLayoutParams(llparas1);
				imgv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imgv.setLayoutParams(parasItemCategory);
				imgv.setImageBitmap(bmCategory);

				imgvItemCategory.add(i, imgv);

				final int index = i;

				imgvItemCategory.get(i).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								indicator.setVisibility(View.VISIBLE);
								mItemPager.setVisibility(View.VISIBLE);

								rlOldStamp.setVisibility(View.GONE);

								// Same display-position mapping as the dialog form: position =
								// size - index - 1.
								final int n = mItemCategoryList.size()
										- index - 1;

								ALog.e("NormalCategory", "onClick at index: "
										+ n);

								// normal category
								if (mCurrentItemCategoryIndex == n) {
									return;
								}

								ALog.e("NormalCategory",
										"Load normal category");

								mCurrentItemCategoryIndex = n;

								vscherItem.setDisplayedChild(0);
								// The selected button gets a translucent black background and all
								// others are cleared to transparent.
								v.setBackgroundColor(Color.parseColor("#66000000"));

								for (int j = 0; j < imgvItemCategory.size(); j++) {
									if (j != index) {
										imgvItemCategory.get(j)
												.setBackgroundColor(
														Color.TRANSPARENT);
									}
								}

								ALog.e("",
										"v.getId(): " + v.getId());
								tvStampCategoryName.setText(categoryItem
										.getName());
								
								loadItemCategoryAsync(new LoadItemProductNew(
										mLlItemPager, categoryItem.getId(),
										categoryItem.getProductIdentifier()));

								if (mHsvTouchEvent != null) {
									mHsvTouchEvent
											.setAction(MotionEvent.ACTION_DOWN);
								}
							}
						});
				// Inserting at 0 reverses the list order on screen. The placeholder is pushed
				// further right with each insert.
				llItemCategory.addView(imgvItemCategory.get(i), 0);

				if (i == mItemCategoryList.size() - 1) {
					imgv.setBackgroundColor(Color.parseColor("#66000000"));
					tvStampCategoryName.setText(categoryItem.getName());
				}
			}

			int count = mItemCategoryList.size() - 1;
			if (count >= 0) {
				((TextView) mLlItemPager.findViewById(R.id.tvStampCategoryName))
						.setText(mItemCategoryList.get(count).getName());
				
				loadItemCategoryAsync(new LoadItemProductNew(mLlItemPager,
						mItemCategoryList.get(count).getId(), mItemCategoryList
								.get(count).getProductIdentifier()));
			}
		} else {
			vscherItem.setDisplayedChild(0);
		}

		TextView tvItemClose = (TextView) mLlItemPager
				.findViewById(R.id.tvItemClose);

		ImageView moreButton = (ImageView) mLlItemPager
				.findViewById(R.id.imgvMoreItemProduct);

		if (HomeScreenActivity.sIsNewStamp == true) {
			((ImageView) mLlItemPager.findViewById(R.id.iv_more_item_new))
					.setVisibility(View.VISIBLE);
		}

		tvItemClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// There is no dismiss listener here, so closing hides the panel and resets
				// mFirstItemClick by hand.
				try {
					mFlPager.setVisibility(View.GONE);
					mFirstItemClick = false;
				} catch (Exception ex) {
					ALog.e("TAG", "ERROR = " + ex.getMessage());
				}
			}
		});

		// Click more item
		moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOutHeapSize) {
					DialogUtil.showDialog(NewEditPhotoActivity.this, getString(R.string.error),
							getString(R.string.out_heap_size),
							new DialogUtil.DialogOnClickListener() {

								@Override
								public void onOKButtonOnClick() {
								}
							});
				} else if (HttpUtils.internetAvailable(NewEditPhotoActivity.this)) {
					Boolean isGooglePlayAccessible = false;
					// Kiem tra tai khoan GG ma khong phai tai "Gmail"
					AccountManager manager = AccountManager.get(NewEditPhotoActivity.this);
					Account[] accounts = manager.getAccounts();

					for (Account account : accounts) {
						if (account.type.equals("com.google")) {
							isGooglePlayAccessible = true;
						}
					}

					if (!isGooglePlayAccessible) {
						AlertDialog.Builder builder = new AlertDialog.Builder(NewEditPhotoActivity.this);
						builder.setTitle(getString(R.string.error));
						builder.setMessage(getString(R.string.setup_ggPlay));
						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									startActivity(new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("market://details?id="
															+ "")));
								} catch (ActivityNotFoundException anfe) {
									startActivity(new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("http://play.google.com/store/apps/details?id="
															+ "")));
								}

							}
						});

						builder.setNegativeButton("No",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								});
						builder.create().show();
					} else {
						
						HomeScreenActivity.sIsNewStamp = false;
						SessionData
								.getPrefs()
								.edit()
								.putInt(
										"number_stamp",
										HomeScreenActivity.sNumberStamp).commit();
						SessionData.PRODUCT_TYPE = "stamp";
						
						Intent i = new Intent(NewEditPhotoActivity.this, WebStoreActivity.class);
						startActivityForResult(i, 9990);
					}
				} else {
					DialogUtil.showDialog(NewEditPhotoActivity.this, R.string.error,
							R.string.internet_error_message).show();
				}
				// Like the dialog form, the panel closes after every branch, including the error
				// branches.
				mFlPager.setVisibility(View.GONE);
				mFirstItemClick = false;
			}
		});
	}
}
