package jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.view.PhotoView;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableDraftFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItem;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TablePhoto;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableText;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.BitmapUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DecodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;
import org.lorlatix.multitouch.controller.ImageEntity;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {

	public boolean mIsGalleryBackground;

	private int mBackgroundCategoryID;

	private int mTranslate;

	public String mPicturePath;
	private String mBackgroundPath;
	private String mBackgroundName;

	private ArrayList<String> mListProductUsed;
	private ArrayList<Integer> mListProducrUsedCount;

	private ArrayList<String> mListSelectPath;

	private Drawable mBackgroundDrawable;

	private SQLiteDatabase db;

	private TableFile mFileDraftBackup;
	private TableDraftFile mDraftNotChange;

	private PhotoView photoView;

	/**
	 * Loads a draft and its items, photos and texts behind a progress dialog that cannot be
	 * cancelled. params[0] is the draft id.
	 */
	@SuppressLint("NewApi")
	private class LoadDraftFromDatabase extends AsyncTask<Integer, Void, Void> {

		ProgressDialog dialog;
		ArrayList<TableItem> itemList = new ArrayList<TableItem>();
		ArrayList<TablePhoto> photoList = new ArrayList<TablePhoto>();
		ArrayList<TableText> textList = new ArrayList<TableText>();
		String categoryName;
		/**
		 * 0 means the background loaded, 1 means it expired, 2 means its category was deleted.
		 */
		int backgroundStatus = 0;
		public Boolean mHasNotLoad = false;

		public LoadDraftFromDatabase() {
		}

		public LoadDraftFromDatabase(Boolean next) {
			mHasNotLoad = next;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(NewEditPhotoActivity.this);
			dialog.setMessage(getString(R.string.loading));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Integer... params) {

			int draftId = Integer.valueOf(params[0]);
			db = SessionData.getWriteableDb();

			// A negative id loads that draft and snapshots some of its fields before editing. Any
			// other id loads the single working draft.
			if (draftId < 0) {

				currentDraft = TableDraftFile.getFileByID(db, draftId);
				mDraftNotChange = new TableDraftFile();
				mDraftNotChange.setBackgroundBytes(currentDraft
						.getBackgroundBytes());
				mDraftNotChange.setId(currentDraft.getId());
				mDraftNotChange.setLastUpdateTime(currentDraft
						.getLastUpdateTime());
				mDraftNotChange.setBackgroundCategoryId(currentDraft
						.getBackgroundCategoryId());
				mDraftNotChange.setBackgroundFileName(currentDraft
						.getBackgroundFileName());
				mDraftNotChange.setIsDeleted(currentDraft.getIsDeleted());

				int fileDraftId = TableFile.getFileIdByDraftId(db, draftId);
				mFileDraftBackup = TableFile.getFileByID(db, fileDraftId);

			} else {
				currentDraft = TableDraftFile.getDraftFile(db);
			}

			// With no draft there is nothing to load, but onPostExecute still runs and adds the
			// picked images.
			if (currentDraft == null) {
				return null;
			}

			// LOAD BACKGROUND
			mBackgroundCategoryID = currentDraft.getBackgroundCategoryId();
			mBackgroundName = currentDraft.getBackgroundFileName();

			if (mBackgroundCategoryID > -1) {
				TableItemCategory itemCategory = TableItemCategory
						.getCategoryeById(SessionData.getWriteableDb(),
								mBackgroundCategoryID);

				if (itemCategory != null) {
					categoryName = itemCategory.getName();

					// CHECK EXPIRED TIME
					int duration = itemCategory.getDuration(); // DAY
					long now = System.currentTimeMillis();
					long backgroundDownloadTime = itemCategory
							.getDownloadedTime();
					// 8.64E07 ms is one day, so leng is whole days since the download, truncated
					// by the cast: 3.5 days gives 3.
					int leng = (int) ((now - backgroundDownloadTime) / 8.64E07);

					// A duration of 0 or less never expires. Otherwise the background expires only
					// once the elapsed days are strictly greater than the duration: with a
					// duration of 7, day 7 still loads and day 8 expires.
					if (duration > 0 && duration < leng) {
						backgroundStatus = 1;
						mBackgroundDrawable = null;
						// -2 no longer passes the > -1 category test, so the dropped background is
						// not treated as a category background.
						mBackgroundCategoryID = -2;

						// An expired background clears the draft row only while the category is
						// not marked deleted.
						if (itemCategory.getIsDeleted() <= 0) {
							TableDraftFile.updateBackground(
									SessionData.getWriteableDb(),
									currentDraft.getId(), null);

							TableDraftFile.updateIsDeletedColumn(
									SessionData.getWriteableDb(),
									currentDraft.getId(), 1);
						}

					} else {

						int isDelete = itemCategory.getIsDeleted();

						if (isDelete > 0) {

							mBackgroundDrawable = null;
							backgroundStatus = 2;
							mBackgroundCategoryID = -2;
							TableDraftFile.updateBackground(
									SessionData.getWriteableDb(),
									currentDraft.getId(), null);
							TableDraftFile.updateIsDeletedColumn(
									SessionData.getWriteableDb(),
									currentDraft.getId(), 1);

						} else {
							// LOAD ITEM PRODUCT TABLE AND SET BACKGROUND
							TableItemProduct tempProduct = TableItemProduct
									.getItemProduct(db, itemCategory.getId(),
											mBackgroundName);
							// If no product matches, mPreviewByteSave keeps whatever it already
							// held, and that is what gets decoded.
							if (tempProduct != null) {
								mPreviewByteSave = tempProduct.getItemBytes();
							}
							mBackgroundDrawable = DecodeImageUtil
									.decodeBlobToDrawable(mPreviewByteSave, -1,
											-1, getResources());

						}
					}
				} else {
					// If the category row is gone, fall back to the background bytes stored in the
					// draft itself.
					mPreviewByteSave = currentDraft.getBackgroundBytes();
					mBackgroundDrawable = DecodeImageUtil
							.decodeBlobToDrawable(mPreviewByteSave, -1, -1,
									getResources());
				}

			} else {

				mPreviewByteSave = currentDraft.getBackgroundBytes();
				mBackgroundDrawable = DecodeImageUtil.decodeBlobToDrawable(
						mPreviewByteSave, -1, -1, getResources());
			}

			// LOAD ALL IMAGES / PHOTOS / TEXTS

			if (currentDraft != null) {

				int currentDraftId = currentDraft.getId();

				ALog.e("CURRENT DRAFT ID", "ID: " + currentDraftId);

				itemList = TableItem.getAllItemsOfFile(db, currentDraftId);
				photoList = TablePhoto.getAllPhotosOfFile(db, currentDraftId);
				textList = TableText.getAllTextOfFile(db, currentDraftId);

				// The backups are appended, not replaced, so loading again adds the same rows a
				// second time.
				itemListBackup.addAll(itemList);
				photoListBackup.addAll(photoList);
				textListBackup.addAll(textList);

				// These two lists run in parallel: the count at index i belongs to the product
				// identifier at index i. Both are cleared together so a reload starts counting
				// from zero.
				mListProducrUsedCount.clear();
				mListProductUsed.clear();

				int itemCount = itemList.size();
				for (int i = 0; i < itemCount; i++) {

					TableItem tempItem = itemList.get(i);
					// mMaxZOrder becomes the highest z-order across items, photos and texts. It is
					// not reset here, so a larger earlier value survives.
					int itemOrder = tempItem.getZOrder();
					if (itemOrder > mMaxZOrder) {
						mMaxZOrder = itemOrder;
					}

					// FOR COUNTING PRODUCT
					if (!SessionData.IS_EDIT_PHOTO) {
						String itemFileName = tempItem.getItemFilename();
						if (itemFileName
								.contains("__ITEMDOWNLOADEDPREFIX")) {

							String doWith = itemFileName.replace(
									"__ITEMDOWNLOADEDPREFIX", "");

							// The text left after removing the prefix must be a plain integer, or
							// parseInt throws NumberFormatException.
							int itemDownloadedID = Integer.parseInt(doWith);
							TableItemProduct tempItemProduct = TableItemProduct
									.getItemById(
											SessionData.getReadableDb(),
											itemDownloadedID);
							if (tempItemProduct != null) {
								int categoryID = tempItemProduct
										.getCategoryId();
								TableItemCategory tempCategory = TableItemCategory
										.getCategoryeById(
												SessionData.getReadableDb(),
												categoryID);
								if (tempCategory != null) {
									String productIdentify = tempCategory
											.getProductIdentifier();
									ALog.e("PRODUCT IDENTIFIER",
											productIdentify + "___");
									if (!mListProductUsed.contains(productIdentify)) {
										mListProductUsed.add(productIdentify);
										mListProducrUsedCount.add(1);
									} else {
										int index = mListProductUsed
												.indexOf(productIdentify);
										int currentCount = mListProducrUsedCount
												.get(index);
										mListProducrUsedCount.set(index,
												currentCount + 1);
									}
								}
							}
						}

					}

				}

				int photoCount = photoList.size();
				for (int i = 0; i < photoCount; i++) {
					TablePhoto tempPhoto = photoList.get(i);
					int photoOrder = tempPhoto.getZOrder();
					if (photoOrder > mMaxZOrder) {
						mMaxZOrder = photoOrder;
					}
				}

				int textCount = textList.size();
				for (int i = 0; i < textCount; i++) {
					TableText tempText = textList.get(i);
					int textOrder = tempText.getZOrder();
					if (textOrder > mMaxZOrder) {
						mMaxZOrder = textOrder;
					}
				}

				ALog.d("LOAD LIST SIZE from draft database", "ITEM: "
						+ itemList.size() + " PHOTO: " + photoList.size()
						+ "TEXT: " + textList.size() + ", max order = "
						+ mMaxZOrder);

				photoView.loadFromDb(itemList, photoList, textList);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// A failed dismiss is only logged, so the images below are still added.
			try {
				dialog.dismiss();
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}

			ALog.e("LOAD BACKGROUND", "PATH: " + mBackgroundPath);

			if (mBackgroundDrawable != null) {
				// setBackground needs API 16. Older versions use the deprecated
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					photoView.setBackground(mBackgroundDrawable);
				} else {
					photoView.setBackgroundDrawable(mBackgroundDrawable);
				}
			}

			photoView.invalidate();

			// mPicturePath must not be null. An empty string means no picture was passed in.
			if (!mPicturePath.equals("")) {
				photoView.addImage(
						BitmapUtil.getDrawableFromSdCard(mPicturePath,
								getResources()), ImageEntity.ImageEntityType.PHOTO);

				// Each added image is saved to the draft on its own new thread.
				Runnable runnable = new Runnable() {
					public void run() {
						saveImageItemDraft();
					}
				};

				Thread myThread = new Thread(runnable);
				myThread.start();

			}

			// Each selected image is shifted 50 further than the previous one, starting at 100, so
			// they do not stack exactly.
			mTranslate = 50;
			for (String pathMulti : mListSelectPath) {

				mTranslate += 50;
				photoView.addImage(
						BitmapUtil.getDrawableFromSdCard(pathMulti,
								getResources()), ImageEntity.ImageEntityType.PHOTO,
						mTranslate);

				Runnable runnable = new Runnable() {
					public void run() {
						saveImageItemDraft();
					}
				};

				Thread myThread = new Thread(runnable);
				myThread.start();

			}
			// The camera path is read from preferences. The empty default means no camera image is
			// added.
			if (mHasNotLoad) {
				SharedPreferences prefCameraPath = getSharedPreferences(
						"NewEditPhotoActivity", Context.MODE_PRIVATE);
				String picturePath = prefCameraPath.getString("image_path", "");
				Drawable target = BitmapUtil.getDrawableFromSdCard(picturePath,
						getResources());
				ALog.e("LoadDraftFromDatabase", "picturePath Camera: "
						+ picturePath);

				if (!picturePath.equals("")) {
					photoView.addImage(target, ImageEntity.ImageEntityType.PHOTO);
					Runnable runnable = new Runnable() {
						public void run() {
							saveImageItemDraft();
						}
					};

					Thread myThread = new Thread(runnable);
					myThread.start();
				}

				ALog.e("LoadDraftFromDatabase", "photoView.getSizeImagesList(): "
						+ photoView.getSizeImagesList());
			}

			ALog.e("LoadDraftFromDatabase",
					"mIsGalleryBackground = " + mIsGalleryBackground
							+ " === mBackgroundPath: " + mBackgroundPath);

			// The gallery background is applied last, after all images have been added.
			if (mIsGalleryBackground) {
				addBackgroundToScreen();
			}
		}
	}

	public byte[] mPreviewByteSave;
	private int mMaxZOrder;

	private TableDraftFile currentDraft;

	private ArrayList<TableItem> itemListBackup;
	private ArrayList<TablePhoto> photoListBackup;
	private ArrayList<TableText> textListBackup;

}
