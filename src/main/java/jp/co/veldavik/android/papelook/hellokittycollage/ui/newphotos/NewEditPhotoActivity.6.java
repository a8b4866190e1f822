package jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import java.util.ArrayList;
import java.util.Calendar;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.view.PhotoView;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableDraftFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItem;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TablePhoto;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableTemplateFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableText;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.TextDrawable;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.EncodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;
import org.lorlatix.multitouch.controller.ImageEntity;
import org.lorlatix.multitouch.controller.ImageItem;
import org.lorlatix.multitouch.controller.MultiTouchEntity;

/**
 * Lint's API-level check is suppressed for the class. The SDK_INT check below guards the newer
 * executor call.
 */
@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {
	private Drawable mBackgroundDrawable;
	public Boolean isNewBackground = false;
	private boolean useDraft;

	private TableDraftFile currentDraft;
	private SQLiteDatabase db;

	private int mBackgroundCategoryID;

	private int mDraftUsedId;
	private int mCurrentFileId;
	private String mBackgroundName;

	private PhotoView photoView;

	public byte[] mPreviewByteSave;

	private LoadTemplateFromDatabase mLoadTemplate;
	private LoadDraftFromDatabase mLoadDraft;

	/**
	 * Decides whether checkTemplateHasDeletedItem loads the template (false) or the stored draft
	 * (true).
	 */
	public boolean mHasNotLoadedDraft;
	int mTemplateId;

	private void saveToDraft() {
		db = SessionData.getWriteableDb();
		ArrayList<MultiTouchEntity> objs = photoView.getmImages();
		TableDraftFile draft = new TableDraftFile();

		if (useDraft && currentDraft != null) {
			draft = currentDraft;
			Calendar cal = Calendar.getInstance();
			draft.setLastUpdateTime(cal.getTime().toString());
			draft.setBackgroundBytes(EncodeImageUtil
					.encodeDrawable(mBackgroundDrawable));
			draft.setBackgroundCategoryId(mBackgroundCategoryID);
			draft.setBackgroundFileName(mBackgroundName);
			// Background category ids of -2 or lower store isDeleted 1; -1 and above store 0. The
			// same rule is used for every draft and file save below.
			if (mBackgroundCategoryID > -2) {
				draft.setIsDeleted(0);
			} else {
				draft.setIsDeleted(1);
			}
			// The existing draft is deleted and re-inserted under its own id, because draft is the
			// same object as currentDraft.
			TableDraftFile.deleteDraftFile(db, currentDraft.getId());
			TableDraftFile.insertFile(db, draft);
			currentDraft = draft;
			ALog.e("DRAFT OLD useDraft", "ID: " + currentDraft.getId());
			ALog.e("DRAFT NEW useDraft", "ID: " + draft.getId());
			ALog.e("DRAFT", "UPDATE OLD");
		} else {
			int id = TableDraftFile.getMinIdOfDraftFiles(db);
			// When the lowest id reported is 0, the new draft gets -2; otherwise the else branch
			// below picks an id one lower.
			if (id == 0) {
				draft.setId(-2);
				Calendar cal = Calendar.getInstance();
				draft.setCreatedTime(cal.getTime().toString());
				draft.setLastUpdateTime(cal.getTime().toString());
				draft.setBackgroundBytes(EncodeImageUtil
						.encodeDrawable(mBackgroundDrawable));
				draft.setBackgroundCategoryId(mBackgroundCategoryID);
				draft.setBackgroundFileName(mBackgroundName);
				if (mBackgroundCategoryID > -2) {
					draft.setIsDeleted(0);
				} else {
					draft.setIsDeleted(1);
				}
				TableDraftFile.insertFile(db, draft);
				ALog.e("DRAFT NEW !useDraft", "ID: " + draft.getId());
				ALog.e("DRAFT !useDraft", "INSERT NEW");
			} else {
				// New draft ids count downward from the lowest existing one, so a lowest id of -3
				// gives the new draft -4.
				draft.setId(id - 1);
				Calendar cal = Calendar.getInstance();
				draft.setCreatedTime(cal.getTime().toString());
				draft.setLastUpdateTime(cal.getTime().toString());
				draft.setBackgroundBytes(EncodeImageUtil
						.encodeDrawable(mBackgroundDrawable));
				draft.setBackgroundCategoryId(mBackgroundCategoryID);
				draft.setBackgroundFileName(mBackgroundName);
				if (mBackgroundCategoryID > -2) {
					draft.setIsDeleted(0);
				} else {
					draft.setIsDeleted(1);
				}
				TableDraftFile.insertFile(db, draft);
				ALog.e("DRAFT NEWWW !temp", "ID: " + draft.getId());
				ALog.e("DRAFT !temp", "INSERT NEW");
			}

		}

		for (int i = 0; i < objs.size(); i++) {
			MultiTouchEntity entity = objs.get(i);
			// Every entity in the list must be an ImageItem, and TEXT entries must hold a
			// TextDrawable, or these casts throw ClassCastException.
			ImageItem img = (ImageItem) entity;

			if (img.getmType() == ImageEntity.ImageEntityType.ITEM) {

				TableItem item = new TableItem();
				item.setFileId(draft.getId());
				item.setItemFilename(img.getmFileName());
				ALog.e("SAVE ITEM", "PATH: " + img.getmFileName());
				item.setPosX(entity.getCenterX());
				item.setPosY(entity.getCenterY());
				item.setZoomLevel(entity.getScaleX());
				item.setRotation(entity.getAngle());
				// Z-order is the entity's index in the PhotoView list, so the saved stacking
				// follows the list order.
				item.setZOrder(i);
				TableItem.insertItem(db, item);

			} else if (img.getmType() == ImageEntity.ImageEntityType.PHOTO) {

				TablePhoto photo = new TablePhoto();
				byte[] bytes = EncodeImageUtil.encodeDrawable(img.getmDrawable());
				photo.setFileId(draft.getId());
				photo.setBytes(bytes);
				photo.setPosX(entity.getCenterX());
				photo.setPosY(entity.getCenterY());
				float x = entity.getScaleX();

				// Unlike saveToFile, a draft stores the photo zoom multiplied by the
				// drawable-to-bitmap factor. For example, scaleX 0.5 with factor 2.0 stores 1.0.
				photo.setZoomLevel((x)
						* SessionData.getScaleDrawableToBitmap());
				photo.setRotation(entity.getAngle());
				photo.setZOrder(i);
				ALog.e("PHOTO SCALE 4 ", "SCALEX 4: " + photo.getZoomLevel()
						+ "||" + SessionData.getScaleDrawableToBitmap());
				TablePhoto.insertPhoto(db, photo);

			} else if (img.getmType() == ImageEntity.ImageEntityType.TEXT) {

				TableText text = new TableText();
				TextDrawable textDrawable = (TextDrawable) img.getmDrawable();
				text.setFileId(draft.getId());
				text.setColor(textDrawable.getTextColor());
				text.setFont(textDrawable.getFontName());
				text.setStyle(textDrawable.getFontStyle());
				text.setText(textDrawable.getText());
				text.setFontSize(textDrawable.getTextSize());
				text.setPosX(entity.getCenterX());
				text.setPosY(entity.getCenterY());
				text.setZoomLevel(entity.getScaleX());
				text.setRotation(entity.getAngle());
				text.setZOrder(i);
				// Draft texts are always stored with newVersion 1, while saveToFile copies the
				// value from the TextDrawable.
				text.setNewVersion(1);
				text.setProductIdentifier(img.getmProductIdentifier());
				ALog.v("TEXT FONT SIZE", "" + textDrawable.getTextSize());
				ALog.v("TEXT SCALE", "" + entity.getScaleX());
				TableText.insertText(db, text);

			}
		}
		ALog.e("finish", "finish save DRAFT");
	}


	private void saveToFile(SaveFileToDatabase task) {
		db = SessionData.getWriteableDb();
		ArrayList<MultiTouchEntity> objs = photoView.getmImages();

		// Integer division spreads 100 over the objects plus one metadata step. For 3 objects the
		// step is 25, giving 25, 50, 75 and then 100. With no objects the step is 100 and the loop
		// never runs.
		int progress = 100 / (objs.size() + 1);
		int progressCurrent = 0;

		Calendar cal = Calendar.getInstance();
		TableFile file = TableFile.getFileByID(db, mCurrentFileId);
		file.setLastUpdateTime(cal.getTime().toString());
		
		// With no new background, the bytes already held in mPreviewByteSave are reused instead of
		// re-encoding the drawable.
		if (isNewBackground) {
			ALog.e("mBackgroundDrawable", "mBackgroundDrawable NEWWWWWW");
			file.setBackgroundBytes(EncodeImageUtil.encodeDrawable(mBackgroundDrawable));
		} else {
			ALog.e("mBackgroundDrawable", "mBackgroundDrawable SAVEEEEEEEEEE");
			file.setBackgroundBytes(mPreviewByteSave);
		}

		file.setPreviewBytes(createPreviewBytes());
		file.setBackgroundCategoryId(mBackgroundCategoryID);
		file.setBackgroundFileName(mBackgroundName);

		if (mBackgroundCategoryID > -2) {
			file.setIsDeleted(0);
		} else {
			file.setIsDeleted(1);
		}

		// The file row is updated first. Its item and photo rows are then cleared, so the loop
		// writes the current canvas instead of adding to the old rows.
		TableFile.updateFile(db, file);
		TableItem.deleteAllItemsOfFile(db, file.getId());
		TablePhoto.deleteAllPhotosOfFile(db, file.getId());
		TableItem.deleteAllItemsOfFile(db, file.getId());

		task.doProgress(progress);
		progressCurrent = progress;

		for (int i = 0; i < objs.size(); i++) {
			MultiTouchEntity entity = objs.get(i);
			ImageItem img = (ImageItem) entity;

			if (img.getmType() == ImageEntity.ImageEntityType.ITEM) {

				TableItem item = new TableItem();
				item.setFileId(file.getId());
				item.setItemFilename(img.getmFileName());
				ALog.e("SAVE ITEM", "PATH: " + img.getmFileName());
				item.setPosX(entity.getCenterX());
				item.setPosY(entity.getCenterY());
				item.setZoomLevel(entity.getScaleX());
				item.setRotation(entity.getAngle());
				item.setZOrder(i);
				TableItem.insertItem(db, item);

			} else if (img.getmType() == ImageEntity.ImageEntityType.PHOTO) {

				TablePhoto photo = new TablePhoto();
				byte[] bytes = EncodeImageUtil.encodeDrawable(img.getmDrawable());
				photo.setFileId(file.getId());
				photo.setBytes(bytes);
				photo.setPosX(entity.getCenterX());
				photo.setPosY(entity.getCenterY());
				photo.setZoomLevel(entity.getScaleX());
				photo.setRotation(entity.getAngle());
				photo.setZOrder(i);
				ALog.e("PHOTO SCALE 5 ", "SCALEX 5: " + entity.getScaleX());
				TablePhoto.insertPhoto(db, photo);

			} else if (img.getmType() == ImageEntity.ImageEntityType.TEXT) {

				TableText text = new TableText();
				TextDrawable textDrawable = (TextDrawable) img.getmDrawable();
				text.setFileId(file.getId());
				text.setColor(textDrawable.getTextColor());
				text.setFont(textDrawable.getFontName());
				text.setStyle(textDrawable.getFontStyle());
				text.setText(textDrawable.getText());
				text.setFontSize(textDrawable.getTextSize());
				text.setPosX(entity.getCenterX());
				text.setPosY(entity.getCenterY());
				text.setZoomLevel(entity.getScaleX());
				text.setRotation(entity.getAngle());
				text.setZOrder(i);
				text.setNewVersion(textDrawable.getNewVersion());
				text.setProductIdentifier(img.getmProductIdentifier());
				ALog.v("TEXT FONT SIZE", "" + textDrawable.getTextSize());
				ALog.v("TEXT SCALE", "" + entity.getScaleX());
				TableText.insertText(db, text);

			}

			progressCurrent = progressCurrent + progress;

			// The last object reports 100 outright, because truncation can leave a shortfall. For
			// 6 objects the step is 14, and 7 steps reach only 98.
			if (i == objs.size() - 1) {
				task.doProgress(100);
			} else {
				task.doProgress(progressCurrent);
			}
		}

	}

	/**
	 * This overload does the same save as saveToFile(task) without reporting progress.
	 */
	private void saveToFile() {
		db = SessionData.getWriteableDb();
		ArrayList<MultiTouchEntity> objs = photoView.getmImages();

		int progress = 100 / (objs.size() + 1);

		Calendar cal = Calendar.getInstance();
		TableFile file = TableFile.getFileByID(db, mCurrentFileId);
		file.setLastUpdateTime(cal.getTime().toString());
		
		if (isNewBackground) {
			ALog.e("mBackgroundDrawable", "mBackgroundDrawable NEWWWWWW");
			file.setBackgroundBytes(EncodeImageUtil.encodeDrawable(mBackgroundDrawable));
		} else {
			ALog.e("mBackgroundDrawable", "mBackgroundDrawable SAVEEEEEEEEEE");
			file.setBackgroundBytes(mPreviewByteSave);
		}

		file.setPreviewBytes(createPreviewBytes());
		file.setBackgroundCategoryId(mBackgroundCategoryID);
		file.setBackgroundFileName(mBackgroundName);

		if (mBackgroundCategoryID > -2) {
			file.setIsDeleted(0);
		} else {
			file.setIsDeleted(1);
		}

		TableFile.updateFile(db, file);
		TableItem.deleteAllItemsOfFile(db, file.getId());
		TablePhoto.deleteAllPhotosOfFile(db, file.getId());
		TableItem.deleteAllItemsOfFile(db, file.getId());

		for (int i = 0; i < objs.size(); i++) {
			MultiTouchEntity entity = objs.get(i);
			ImageItem img = (ImageItem) entity;

			if (img.getmType() == ImageEntity.ImageEntityType.ITEM) {

				TableItem item = new TableItem();
				item.setFileId(file.getId());
				item.setItemFilename(img.getmFileName());
				ALog.e("SAVE ITEM", "PATH: " + img.getmFileName());
				item.setPosX(entity.getCenterX());
				item.setPosY(entity.getCenterY());
				item.setZoomLevel(entity.getScaleX());
				item.setRotation(entity.getAngle());
				item.setZOrder(i);
				TableItem.insertItem(db, item);

			} else if (img.getmType() == ImageEntity.ImageEntityType.PHOTO) {

				TablePhoto photo = new TablePhoto();
				byte[] bytes = EncodeImageUtil.encodeDrawable(img.getmDrawable());
				photo.setFileId(file.getId());
				photo.setBytes(bytes);
				photo.setPosX(entity.getCenterX());
				photo.setPosY(entity.getCenterY());
				photo.setZoomLevel(entity.getScaleX());
				photo.setRotation(entity.getAngle());
				photo.setZOrder(i);
				ALog.e("PHOTO SCALE 5 ", "SCALEX 5: " + entity.getScaleX());
				TablePhoto.insertPhoto(db, photo);

			} else if (img.getmType() == ImageEntity.ImageEntityType.TEXT) {

				TableText text = new TableText();
				TextDrawable textDrawable = (TextDrawable) img.getmDrawable();
				text.setFileId(file.getId());
				text.setColor(textDrawable.getTextColor());
				text.setFont(textDrawable.getFontName());
				text.setStyle(textDrawable.getFontStyle());
				text.setText(textDrawable.getText());
				text.setFontSize(textDrawable.getTextSize());
				text.setPosX(entity.getCenterX());
				text.setPosY(entity.getCenterY());
				text.setZoomLevel(entity.getScaleX());
				text.setRotation(entity.getAngle());
				text.setZOrder(i);
				text.setNewVersion(textDrawable.getNewVersion());
				text.setProductIdentifier(img.getmProductIdentifier());
				ALog.v("TEXT FONT SIZE", "" + textDrawable.getTextSize());
				ALog.v("TEXT SCALE", "" + entity.getScaleX());
				TableText.insertText(db, text);

			}
		}

	}
	private ArrayList<TableItemCategory> mItemCategoryList;
	private ArrayList<TableItemCategory> mBackgroundCategoryList;

	public void deleteDraft() {
		// Only a draft that was not opened for editing is discarded here, that is, when
		// mDraftUsedId is 0.
		if (mDraftUsedId == 0) {
			TableDraftFile file = TableDraftFile
					.getDraftFile(SessionData.getWriteableDb());
			if (file != null) {
				db = SessionData.getWriteableDb();

				ALog.e("DRAFT OLD DELETE", "ID: " + file.getId());
				int id = file.getId();
				try {
					TableDraftFile.deleteDraftFile(db, id);
				} catch (SQLiteFullException e) {
					showDialogDiskIsFull();
				}

			}
		}
	}

	public void checkTemplateHasDeletedItem() {
		ArrayList<TableItem> listItem = TableItem.getAllItemsOfTemplate(db, mTemplateId);
		ArrayList<TableText> listText = TableText.getAllTextOfTemplate(db, mTemplateId);
		ArrayList<TableItemCategory> cateDeletedList = new ArrayList<TableItemCategory>();
		ArrayList<Integer> cateIdDeletedList = new ArrayList<Integer>();
		for (TableItem tableItem : listItem) {
			String fileName = tableItem.getItemFilename();
			// The text left after removing the marker must be a number, since it is parsed as the
			// product id. For example, "__ITEMDOWNLOADEDPREFIX42" gives id 42. Any other remainder
			// throws NumberFormatException.
			if (fileName != null && fileName.contains("__ITEMDOWNLOADEDPREFIX")) {
				int itemId = Integer.parseInt(fileName.replace(
						"__ITEMDOWNLOADEDPREFIX", ""));
				TableItemProduct item = TableItemProduct.getItemById(
						SessionData.getReadableDb(), itemId);
				// Products no longer in the database are skipped, not reported.
				if (item == null)
					continue;
				TableItemCategory stamp = TableItemCategory.getCategoryeById(
						SessionData.getReadableDb(), item.getCategoryId());
				if (stamp != null && stamp.getIsDeleted() > 0) {
					// Categories are collected once each, even when several items or texts use
					// them.
					if (cateIdDeletedList.contains(stamp.getId()))
						continue;
					ALog.i("checkTemplateHasDeletedItem",
							"stamp:" + stamp + "||"
									+ stamp.getProductIdentifier());
					cateDeletedList.add(stamp);
					cateIdDeletedList.add(stamp.getId());
				}
			}
		}

		for (TableText tableText : listText) {
			if (tableText.getProductIdentifier() == null)
				continue;
			int catIdFont = TableItemCategory.getCateIdByIdentifier(db,
					tableText.getProductIdentifier());
			TableItemCategory cate = TableItemCategory.getCategoryeById(db,
					catIdFont);
			if (cate != null && cate.getIsDeleted() > 0) {
				if (cateIdDeletedList.contains(cate.getId()))
					continue;
				cateDeletedList.add(cate);
				cateIdDeletedList.add(cate.getId());
			}
		}

		int catBgId = TableTemplateFile.getBackgroundCategoryIdById(db,
				mTemplateId);
		TableItemCategory cate = TableItemCategory.getCategoryeById(db,
				catBgId);
		if (cate != null && cate.getIsDeleted() > 0) {
			cateDeletedList.add(cate);
		}

		// Loading only starts when nothing needs redownloading. Otherwise the dialog's Yes path
		// starts the same load after restoring the categories.
		if (!cateDeletedList.isEmpty()) {
			showDialogDownloadDeletedItem(cateDeletedList);
		} else {
			// mHasNotLoadedDraft picks the source: false loads the template, true loads the stored
			// draft. If no draft exists, nothing is loaded.
			if (!mHasNotLoadedDraft) {
				mLoadTemplate = new LoadTemplateFromDatabase();
				mLoadTemplate.execute(mTemplateId);
			} else {
				TableDraftFile file = TableDraftFile
						.getDraftFile(SessionData.getWriteableDb());
				if (file != null) {
					mLoadDraft = new LoadDraftFromDatabase(true);
					mLoadDraft.execute(file.getId());
					ALog.e("LoadDraftFromDatabase", "template");
				}
			}
		}
	}

	public void showDialogDownloadDeletedItem(final ArrayList<TableItemCategory> cateDeletedList) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_need_download_deleted_item);
		builder.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							dialog.dismiss();
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
						// Declining the redownload closes the editor, since the template cannot be
						// shown without its deleted categories.
						finish();
					}
				});
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
							ProgressDialog proDialog = new ProgressDialog(NewEditPhotoActivity.this);
							@Override
							protected void onPreExecute() {
								proDialog.setMessage(getResources().getString(R.string.redownloading));
								// The dialog cannot be cancelled, so the user waits until the
								// categories are restored and loading begins.
								proDialog.setCancelable(false);
								proDialog.show();
							};
							@Override
							protected Void doInBackground(
									Void... params) {
								ALog.i("CAte LIST", ""+cateDeletedList.size());
								boolean isExistFont = false;
								for (TableItemCategory cate : cateDeletedList) {
									// The category and all of its products are un-deleted before
									// it is added to the stamp or background list.
									TableItemCategory.updateIsDeleted(db, cate.getId(), 0);
									TableItemProduct.updateIsDeletedColumnForAllRows(db, cate.getId(), 0);
									String cateType = cate.getProductType();
									// The product type must not be null, or equals throws
									// NullPointerException.
									if (cateType.equals("stamp")) {
										mItemCategoryList.add(cate);
									} else if (cateType.equals("background")) {
										mBackgroundCategoryList.add(cate);
									} else if (cateType.equals("font")) {
										isExistFont = true;
									}							
								}

								// Fonts are reloaded once after the loop, however many font
								// categories were restored.
								if (isExistFont) {
									loadFontCategory();
								}
								return null;
							}
							@Override
							protected void onPostExecute(Void result) {
								proDialog.dismiss();
								if (!mHasNotLoadedDraft) {
									mLoadTemplate = new LoadTemplateFromDatabase();
									mLoadTemplate.execute(mTemplateId);
								} else {
									TableDraftFile file = TableDraftFile
											.getDraftFile(SessionData.getWriteableDb());
									if (file != null) {
										mLoadDraft = new LoadDraftFromDatabase(true);
										mLoadDraft.execute(file.getId());
										ALog.e("LoadDraftFromDatabase", "template");
									}
								}
							}
						};

						// executeOnExecutor exists only from API 11. The thread pool keeps this
						// task from queuing behind other AsyncTasks on the serial default
						// executor.
						if (Build.VERSION.SDK_INT >= 11) {
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							task.execute();
						}						
					}
				});
		builder.create().show();
	}

}
