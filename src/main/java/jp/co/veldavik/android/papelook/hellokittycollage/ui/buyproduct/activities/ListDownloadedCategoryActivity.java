/*
 * Shows the downloaded categories from the database as rows separated by dividers, and lets the
 * user delete or restore them. Deleting or restoring only flips the deleted flag on a category and
 * its products on a background task, then rebuilds the whole list. A delete-mode toggle swaps each
 * row's price and arrow for a delete button, using the view lists that getView fills. Tapping a
 * row outside delete mode hands the row index and the current list to DownloadCategoryActivity
 * through static setters before starting it.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.highlight.HightlightButton;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DecodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

/**
 * Display downloaded categories as list
 * 
 */

@SuppressLint("NewApi")
public class ListDownloadedCategoryActivity extends BaseActivity {
	public final static String FLAG_SCREEN = "flag_screen";
	/**
	 * Layout has a scrollview full item downloaded category
	 */
	private LinearLayout mLlDownloadedCategoryLayout;

	/**
	 * Downloaded categories displayed as a list.
	 */
	private ArrayList<TableItemCategory> mCategoryList = new ArrayList<TableItemCategory>();

	/**
	 * Filled by getView, one entry per built row, so delete mode can toggle visibility across all
	 * rows.
	 */
	ArrayList<TextView> mTvPrice = new ArrayList<TextView>();

	ArrayList<ImageView> mImvArrow = new ArrayList<ImageView>();

	ArrayList<Button> mImvDelete = new ArrayList<Button>();

	/**
	 * When true, rows show delete buttons and a plain tap does nothing.
	 */
	Boolean mDelete = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ALog.e("ListDownloadedCategoryActivity", "onCreate");
		
		// Applies the slide-in pair on entry, the same one BaseActivity.startActivity applies on
		// the caller's side.
		overridePendingTransition(R.anim.slice_in_right, R.anim.slice_out_left);
		setContentView(R.layout.list_downloaded_category);
		mLlDownloadedCategoryLayout = (LinearLayout) findViewById(R.id.llDownloadedCategory);
		
		displayDownloadedCategories();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		ALog.e("ListDownloadedCategoryActivity", "onSaveInstanceState");
		// The screen flag lives in static SessionData, which is lost if the process is killed, so
		// it is saved here and put back in onRestoreInstanceState.
		outState.putString(FLAG_SCREEN, SessionData.getmFlagScreen());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		ALog.e("ListDownloadedCategoryActivity", "onRestoreInstanceState");
		SessionData.setmFlagScreen(savedInstanceState.getString(FLAG_SCREEN));
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Get database and display downloaded categories as a list. These categories
	 * can be reused unless uninstalling application.
	 */
	private void displayDownloadedCategories() {
		/**
		 * Get the downloaded categories from database, save onto a list.
		 */
		mCategoryList = TableItemCategory.getAllItemCategories(SessionData
				.getReadableDb());

		// A null result leaves the current rows on screen untouched.
		if (mCategoryList == null) {
			return;
		}

		LayoutInflater inflater = LayoutInflater.from(this);
		// Old rows are removed first so that reloading after a delete or restore does not
		// duplicate entries.
		mLlDownloadedCategoryLayout.removeAllViews();

		/**
		 * Display each downloaded category as a line, followed by a divider.
		 */
		for (int i = 0; i < mCategoryList.size(); i++) {
			// Every index here is below the list size, so getView never returns null in this loop.
			View rlItemInfoLayout = getView(i);
			rlItemInfoLayout.setOnClickListener(mDownloadedItemClickListener);
			// Long press opens the delete confirmation in either mode.
			rlItemInfoLayout.setOnLongClickListener(mDownloadedItemLongClickListener);
			
			mLlDownloadedCategoryLayout.addView(rlItemInfoLayout);

			// Layout Line
			View divider = inflater.inflate(R.layout.item_divider, null);
			mLlDownloadedCategoryLayout.addView(divider);
		}

	}

	@Override
	public void finish() {
		// BaseActivity.finish applies this same slide-out pair again after finishing, since this
		// class is neither of its special cases.
		overridePendingTransition(R.anim.slice_in_left, R.anim.slice_out_right);
		
		super.finish();
	}

	/**
	 * Toggles delete mode. Leaving it shows prices and arrows again and hides delete buttons, and
	 * entering it does the reverse; the button text switches between delete and cancel.
	 */
	public void buttonDeleteClickListener(View view) {

		HightlightButton button1 = (HightlightButton) findViewById(R.id.button1);

		if (mDelete) {
			mDelete = false;

			button1.setText(getString(R.string.delete_text));

			for (TextView tv : mTvPrice) {
				if (tv != null) {
					tv.setVisibility(View.VISIBLE);
				}
			}

			for (ImageView imv : mImvArrow) {
				if (imv != null) {
					imv.setVisibility(View.VISIBLE);
				}
			}

			for (Button imv : mImvDelete) {
				if (imv != null) {
					imv.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			mDelete = true;
			button1.setText(getString(R.string.cancel));
			for (TextView tv : mTvPrice) {
				if (tv != null) {
					tv.setVisibility(View.INVISIBLE);
				}
			}

			for (ImageView imv : mImvArrow) {
				if (imv != null) {
					imv.setVisibility(View.INVISIBLE);
				}
			}

			for (Button imv : mImvDelete) {
				if (imv != null) {
					imv.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public void buttonFeatureClickListener(View view) {
		finish();
	}

	public void restoreButtonClickListener(View view) {

		final SQLiteDatabase db = SessionData.getWriteableDb();
		// The deleted categories are read on the calling thread, and only the flag updates run in
		// the background. If this returns null, nothing is restored.
		mCategoryList = TableItemCategory.getAllDeletedItemCategories(db);

		if (mCategoryList == null) {
			return;
		}

		AsyncTask<Void, Void, Void> redownloadAsyncTask = new AsyncTask<Void, Void, Void>() {
			ProgressDialog proDialog = new ProgressDialog(ListDownloadedCategoryActivity.this);

			@Override
			protected void onPreExecute() {
				proDialog.setMessage(getResources().getString(R.string.redownloading));
				proDialog.setCancelable(false);
				proDialog.show();
			}

			@Override
			protected Void doInBackground(Void... params) {

				ALog.i("CAte LIST", "" + mCategoryList.size());

				for (TableItemCategory category : mCategoryList) {
					// Setting the flag to 0 on the category and on all its products brings the
					// category back into the downloaded list.
					TableItemCategory.updateIsDeleted(db,category.getId(),0);

					TableItemProduct.updateIsDeletedColumnForAllRows(db, category.getId(), 0);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				proDialog.dismiss();
				// Reloads from the database, which also replaces mCategoryList, which had been set
				// to the deleted list above.
				displayDownloadedCategories();

			}

		};
		
		// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is chosen
		// to let this task run without waiting behind others.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			redownloadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			redownloadAsyncTask.execute();
		}

	}

	/**
	 * Builds one row and records its price view, arrow and delete button in the shared lists.
	 * Returns null when the list is null or pos is past its end.
	 */
	public View getView(int pos) {
		// Has not categories
		if (mCategoryList == null || pos >= mCategoryList.size()) {
			return null;
		}

		TableItemCategory category = mCategoryList.get(pos);
		LayoutInflater inflater = LayoutInflater.from(this);

		View rlItemInfoLayout = null;
		if (SessionData.PRODUCT_TYPE == "font") {
			rlItemInfoLayout = inflater.inflate(R.layout.paid_item_info_font, null);
		} else {
			rlItemInfoLayout = inflater.inflate(R.layout.paid_item_info, null);
		}
		RelativeLayout rlitemLayout = (RelativeLayout) rlItemInfoLayout
				.findViewById(R.id.rlpaidItemInfoId);
		ImageView imvCategoryIcon = (ImageView) rlItemInfoLayout
				.findViewById(R.id.icon);
		TextView txvCategoryName = (TextView) rlItemInfoLayout
				.findViewById(R.id.productNameText);
		TextView txvCategoryAuthor = (TextView) rlItemInfoLayout
				.findViewById(R.id.ownerText);
		TextView txvCategoryPrice = (TextView) rlItemInfoLayout
				.findViewById(R.id.expirationDateText);
		imvCategoryIcon.setImageBitmap(DecodeImageUtil
				.decodeBlobToBitmap(category.getPreview()));

		txvCategoryName.setText(category.getName());
		txvCategoryAuthor.setText(category.getOwner());

		// Layout Price
		TextView txvCategoryPriceNumber = (TextView) rlItemInfoLayout
				.findViewById(R.id.priceTextView);

		// A duration of 0 shows the forever text in both the expiration and price fields; for
		// example 30 shows "30" in both.
		if (category.getDuration() == 0) {
			txvCategoryPrice.setText((getString(R.string.forever)));
			txvCategoryPriceNumber.setText(getString(R.string.forever));

		} else {
			txvCategoryPrice.setText(category.getDuration() + "");
			txvCategoryPriceNumber.setText(category.getDuration() + "");
		}

		// Rows alternate colours: index 0 gets bg_item_pos2, index 1 gets bg_item_pos1, and so on.
		if (pos % 2 != 0) {
			rlitemLayout.setBackgroundColor(getResources().getColor(
					R.color.bg_item_pos1));
		} else {
			rlitemLayout.setBackgroundColor(getResources().getColor(
					R.color.bg_item_pos2));
		}

		// The row index is stored as the tag so click, long-click and delete handlers can find the
		// category in mCategoryList.
		rlItemInfoLayout.setTag(pos);

		mTvPrice.add(txvCategoryPriceNumber);

		// Layout Right Arrow
		ImageView imvRightArrow = (ImageView) rlItemInfoLayout
				.findViewById(R.id.ivRightArrow);
		mImvArrow.add(imvRightArrow);

		// Layout Delete Button

		Button imvLeftArrow = (Button) rlItemInfoLayout
				.findViewById(R.id.imvDelete);
		imvLeftArrow.setTag(pos);
		mImvDelete.add(imvLeftArrow);

		// New rows follow the current mode, so a list rebuilt while in delete mode still shows
		// delete buttons.
		if (mDelete) {
			imvLeftArrow.setVisibility(View.VISIBLE);

			imvRightArrow.setVisibility(View.GONE);
			txvCategoryPriceNumber.setVisibility(View.GONE);
		} else {
			imvLeftArrow.setVisibility(View.GONE);

			imvRightArrow.setVisibility(View.VISIBLE);
			txvCategoryPriceNumber.setVisibility(View.VISIBLE);
		}

		return rlItemInfoLayout;

	}

	/**
	 * Reads the row index that getView put on the delete button.
	 */
	public void onClickDelete(View v) {

		Integer pos = (Integer) v.getTag();
		Log.e("onClickDelete", "pos: " + pos);
		showDialogConfirmDelete(pos);

	}

	public void showDialogConfirmDelete(int pos) {

		// The category is taken when the dialog is built, so the confirmed delete acts on that
		// object even if the list is reloaded meanwhile.
		final TableItemCategory category = mCategoryList.get(pos);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.confirm_delete));
		builder.setPositiveButton(getResources().getString(R.string.delete_text),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						/*
						 * Set the category and its items to deleted status.
						 */

						// show loading dialog

						final ProgressDialog proDialog = new ProgressDialog(
								ListDownloadedCategoryActivity.this);

						AsyncTask<Void, Void, Void> deleteAsyncTask = new AsyncTask<Void, Void, Void>() {

							@Override
							protected void onPreExecute() {
								proDialog.setMessage(getResources().getString(R.string.deleting));
								proDialog.setCancelable(false);
								proDialog.show();
							}

							@Override
							protected Void doInBackground(Void... params) {
								// Flag 1 on the category and on all its products hides them from
								// the downloaded list without removing their rows.
								SQLiteDatabase db = SessionData.getWriteableDb();
								TableItemCategory.updateIsDeleted(db,
										category.getId(), 1);
								TableItemProduct.updateIsDeletedColumnForAllRows(
										db, category.getId(), 1);
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								proDialog.dismiss();
								/*
								 * display downloaded categories again
								 */
								displayDownloadedCategories();
							}

						};
						
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							deleteAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							deleteAsyncTask.execute();
						}
					}
				});

		builder.setNegativeButton(getResources().getString(R.string.cancel_text),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	/**
	 * Calling when an item on this screen be pressed
	 * 
	 */
	private View.OnClickListener mDownloadedItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!mDelete) {
				// Static setters hand the index, the whole current list and the source screen to
				// DownloadCategoryActivity before it starts.
				DownloadCategoryActivity.setCurrentCategoryIndex((Integer) v.getTag());
				DownloadCategoryActivity.setDownloadedCategory(mCategoryList);
				DownloadCategoryActivity.setSourceActivity(DownloadCategoryActivity.LIST_DOWNLOADED_CATEGORY_ACTIVITY);
				
				Intent intent = new Intent(ListDownloadedCategoryActivity.this, DownloadCategoryActivity.class);
                startActivity(intent);
			}
		}
		
	};
	
	/**
	 * Calling when long click an item on this screen be pressed
	 * 
	 */
	private View.OnLongClickListener mDownloadedItemLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			Integer pos = (Integer) v.getTag();

			showDialogConfirmDelete(pos);
			// Returning true consumes the long press, so the row's plain click does not also fire.
			return true;
		}
		
	};

}
