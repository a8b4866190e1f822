package jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import java.util.ArrayList;
import java.util.Calendar;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.view.PhotoView;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableAlbum;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableDraftFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItem;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TablePhoto;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableText;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.TextDrawable;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.EncodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;
import org.lorlatix.multitouch.controller.ImageEntity;
import org.lorlatix.multitouch.controller.ImageItem;
import org.lorlatix.multitouch.controller.MultiTouchEntity;

/**
 * Display photo and edit window
 */
@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {
	/**
	 * Null until the first background or item is saved; then it holds the draft that all item rows
	 * point to.
	 */
	private TableDraftFile currentDraft;

	private boolean useDraft;

	private SQLiteDatabase db;

	/** MultiTouch photo */
	private PhotoView photoView;

	/**
	 * Highest z-order given so far; each newly saved item gets the next value.
	 */
	private int mMaxZOrder;
	/** Draft of save to album task */
	private SaveDraftToAlbum mSaveDraftAlbumAsync;

	/** Is load draft phase */
	private boolean mIsLoadingPhoto;

	/**
	 * Once set, the draft and album save methods return before writing.
	 */
	boolean mIsActivityFinish;

	/**
	 * Background has changed
	 */
	public Boolean isNewBackground = false;
	private Drawable mBackgroundDrawable;
	private String mBackgroundName;
	private int mBackgroundCategoryID;


	/**
	 * Save draft photo to album
	 * 
	 */
	private class SaveDraftToAlbum extends AsyncTask<TableAlbum, Void, Void> {
		
		@Override
		protected Void doInBackground(TableAlbum... albums) {
			try {
				if(mIsActivityFinish){
					return null;
				}
				ALog.e("sleep save", "begin sleep");
				// The two-second wait delays the album save. Edits call cancelSaveDraftAsync and
				// start a new task, so the save follows the latest change rather than each one.
				Thread.sleep(2000);
				// Checked again after the wait so a task cancelled, or an activity finished,
				// during the sleep never reaches saveToAlbum.
				if (mIsActivityFinish || isCancelled()) {
					return null;
				}

				ALog.e("sleep save", "finish sleep:" + isCancelled());
				saveToAlbum(albums[0], null);
				ALog.i("AsyncTask", "not cancel");
			} catch (InterruptedException e) {
				ALog.e("sleep save", "exception sleep");
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}

			return null;
		}

	}

	

	/**
	 * showCancelDialog
	 * 
	 */
	private void showCancelDialog() {
		// Edit mode always shows the edit options. New mode may close at once when there is
		// nothing to keep.
		if(SessionData.IS_EDIT_PHOTO){//edit
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.draft_album_name);
			builder.setItems(R.array.arrEditPhotoDialog,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ALog.i("PHOTO DIALOG", "ID: " + which);
							doCancelDialogAction(which);
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}else{//new
			if (!useDraft) {
			
				ALog.i("Current Draft", "ID: " + currentDraft);
				ArrayList<MultiTouchEntity> list = photoView.getmImages();
				// Because && binds tighter than ||, this reads as isNewBackground, or a draft with
				// a background, or at least one entity on the canvas. When it holds, the empty
				// branch falls through to the dialog below; otherwise the empty draft is cleared
				// and the activity closes without asking.
				if (isNewBackground || (currentDraft != null) && (mBackgroundDrawable != null)
						|| (list != null && list.size() > 0)) {

				} else {
					if (currentDraft != null) {
						cancelSaveDraftAsync();
						TableDraftFile draftFile = TableDraftFile
								.getDraftFile(db);
						if (draftFile != null) {
							int draftId = draftFile.getId();
							int fileId = TableFile.getFileIdByDraftId(db,
									draftId);
							// If the draft has a file row and deleting it removes no row, stop
							// here. The draft is kept and the activity stays open.
							if (fileId >= 0 && TableFile.deleteFile(db,
									fileId) == 0) {
								return;
							}
						}
						deleteDraft();
					}
					finish();
					return;
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.draft_album_name);
			// A loaded draft uses the edit option list; a new collage uses the draft list.
			builder.setItems(useDraft ? R.array.arrEditPhotoDialog
					: R.array.arrDraftDialog,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ALog.i("PHOTO DIALOG", "ID: " + which);
							doCancelDialogAction(which);
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

	}

	/**
	 * Do Action Cancel Dialog
	 * 
	 */
	private void doCancelDialogAction(int which) {
		// A pending delayed album save is stopped before the chosen save or delete task starts.
		cancelSaveDraftAsync();

		ALog.e("CANCEL ACTION", "" + which);
		if(!SessionData.IS_EDIT_PHOTO){//new
			switch (which) {
			// Option 0 saves as a draft and option 1 deletes; any other index does nothing.
			case 0:
				new SaveDraftToDatabase().execute();
				break;

			case 1:
				new DeleteFromDatabase().execute();
				break;

			default:
				break;
			}
		}else{
			// In edit mode the draft is always removed first, whichever option was picked.
			deleteDraft();
			switch (which) {
			case 0:
				new SaveFileToDatabase().execute();
				break;
			case 1:
				new DeleteFromDatabase().execute();
				break;

			default:
				break;
			}
		}

		
	}

	/**
	 * Save Background to Draft
	 * 
	 */
	synchronized private void updateBackgroundDraft() {
		if(mIsActivityFinish){
			return;
		}
		ALog.e("updateBackgroundDraft", "updateBackgroundDraft");
		db = SessionData.getWriteableDb();
		if (currentDraft != null) {
			currentDraft.setBackgroundBytes(EncodeImageUtil
					.encodeDrawable(mBackgroundDrawable));
			currentDraft.setBackgroundCategoryId(mBackgroundCategoryID);
			currentDraft.setBackgroundFileName(mBackgroundName);
			// Checked again after encoding the background, so a finished activity writes nothing.
			if(mIsActivityFinish){
				return;
			}
			try {
				TableDraftFile.updateDraftFile(db, currentDraft);
			} catch (SQLiteFullException e) {
				showDialogDiskIsFull();
			}
		} else {
			currentDraft = new TableDraftFile();
			// The draft id comes from getNextDraftFileId, not from the insert, so it is known
			// before the row exists.
			currentDraft.setId(TableDraftFile.getNextDraftFileId(db));
			Calendar cal = Calendar.getInstance();
			currentDraft.setCreatedTime(cal.getTime().toString());
			currentDraft.setLastUpdateTime(cal.getTime().toString());
			currentDraft.setBackgroundBytes(EncodeImageUtil
					.encodeDrawable(mBackgroundDrawable));
			currentDraft.setBackgroundCategoryId(mBackgroundCategoryID);
			currentDraft.setBackgroundFileName(mBackgroundName);
			if(mIsActivityFinish){
				return;
			}
			TableDraftFile.insertFile(db, currentDraft);
		}

		// The album lookup comes before the new SaveDraftToAlbum task, which receives it as its
		// only argument.
		TableAlbum album = TableAlbum.getDraftAlbum(db);
		cancelSaveDraftAsync();
		mSaveDraftAlbumAsync = new SaveDraftToAlbum();
		mSaveDraftAlbumAsync.execute(album);
		ALog.e("save draft to album", "updateBackgroundDraft");
	}

	/**
	 * Insert new ImageItem to Draft
	 * 
	 */
	public void saveImageItemDraft() {
		if(mIsActivityFinish){
			return;
		}
		ArrayList<MultiTouchEntity> list = photoView.getmImages();
		if (list == null || list.isEmpty()) {
			return;
		}

		db = SessionData.getWriteableDb();
		if (currentDraft == null) {
			currentDraft = new TableDraftFile();
			currentDraft.setId(TableDraftFile.getNextDraftFileId(db));
			Calendar cal = Calendar.getInstance();
			currentDraft.setCreatedTime(cal.getTime().toString());
			currentDraft.setLastUpdateTime(cal.getTime().toString());
			TableDraftFile.insertFile(db, currentDraft);
		}
		ALog.d("saveImageItemDraft", "id = " + currentDraft.getId());

		/* Get the last imageItem in list then add to database */
		ImageItem item = (ImageItem) list.get(list.size() - 1);
		mMaxZOrder++;
		item.setZOrder(mMaxZOrder);
		insertImageItem(item);

		// While a draft is being loaded, each restored item is inserted but no album save is
		// scheduled.
		if (!mIsLoadingPhoto) {
			TableAlbum album = TableAlbum.getDraftAlbum(db);
			cancelSaveDraftAsync();
			if (mSaveDraftAlbumAsync != null) {
				if (mSaveDraftAlbumAsync.getStatus() == AsyncTask.Status.FINISHED) {
					mSaveDraftAlbumAsync = new SaveDraftToAlbum();
					if(mSaveDraftAlbumAsync.getStatus() == AsyncTask.Status.PENDING){
						mSaveDraftAlbumAsync = new SaveDraftToAlbum();
						mSaveDraftAlbumAsync.execute(album);
					}					
				}
			} else {
				mSaveDraftAlbumAsync = new SaveDraftToAlbum();
				try {
					mSaveDraftAlbumAsync.execute(album);
				} catch (IllegalStateException e) {

				}

			}
			ALog.e("save draft to album", "saveImageItemDraft");
		}

	}

	/**
	 * Insert the image item to the table with ID
	 * 
	 * @param item
	 */
	public long insertImageItemWithId(ImageItem item) {
		db = SessionData.getWriteableDb();

		// Insert ImageItem with ID
		if (item.getmType() == ImageEntity.ImageEntityType.ITEM) {
			TableItem itemDraft = new TableItem();
			// The item's own id is reused as the row id. The cast to int keeps only the low 32
			// bits of a larger id.
			itemDraft.setId((int) item.getId());
			// Requires currentDraft to be set; every row is tied to the draft's id.
			itemDraft.setFileId(currentDraft.getId());
			itemDraft.setItemFilename(item.getmFileName());

			ALog.e("SAVE ITEM", "PATH: " + item.getmFileName());
			itemDraft.setPosX(item.getCenterX());
			itemDraft.setPosY(item.getCenterY());
			itemDraft.setZoomLevel(item.getScaleX());
			itemDraft.setRotation(item.getAngle());
			itemDraft.setZOrder(item.getZOrder());
			return TableItem.insertItemWithId(db, itemDraft);
		}
		if (item.getmType() == ImageEntity.ImageEntityType.PHOTO) {
			TablePhoto photoDraft = new TablePhoto();
			byte[] bytePhoto = EncodeImageUtil.encodeDrawable(item
					.getmDrawable());
			photoDraft.setId((int) item.getId());
			photoDraft.setFileId(currentDraft.getId());
			photoDraft.setBytes(bytePhoto);
			photoDraft.setPosX(item.getCenterX());
			photoDraft.setPosY(item.getCenterY());
			photoDraft.setZoomLevel(item.getScaleX());
			photoDraft.setRotation(item.getAngle());
			photoDraft.setZOrder(item.getZOrder());
			ALog.e("PHOTO SCALE 1 ", "SCALEX 1: " + item.getScaleX());

			return TablePhoto.insertPhotoWithId(db, photoDraft);
		}
		if (item.getmType() == ImageEntity.ImageEntityType.TEXT) {
			TableText textDraft = new TableText();
			TextDrawable textDrawable = (TextDrawable) item.getmDrawable();
			textDraft.setId((int) item.getId());
			textDraft.setFileId(currentDraft.getId());
			textDraft.setColor(textDrawable.getTextColor());
			textDraft.setFont(textDrawable.getFontName());
			textDraft.setStyle(textDrawable.getFontStyle());
			textDraft.setText(textDrawable.getText());
			textDraft.setFontSize(textDrawable.getTextSize());
			textDraft.setPosX(item.getCenterX());
			textDraft.setPosY(item.getCenterY());
			textDraft.setZoomLevel(item.getScaleX());
			textDraft.setRotation(item.getAngle());
			textDraft.setZOrder(item.getZOrder());
			textDraft.setProductIdentifier(item.getmProductIdentifier());
			ALog.v("TEXT FONT SIZE", "" + textDrawable.getTextSize());
			ALog.v("TEXT SCALE", "" + item.getScaleX());
			long id = TableText.insertTextWithId(db, textDraft);
			// Only the text path writes the returned id back into the item.
			item.setId(id);
			return id;
		}
		// Entity types other than ITEM, PHOTO and TEXT are not stored and give -1.
		return -1;
	}

	/**
	 * Insert the image item to the table
	 * 
	 * @param item
	 */
	public long insertImageItem(ImageItem item) {
		db = SessionData.getWriteableDb();
		if (item.getmType() == ImageEntity.ImageEntityType.ITEM) {
			TableItem itemDraft = new TableItem();
			itemDraft.setFileId(currentDraft.getId());
			itemDraft.setItemFilename(item.getmFileName());

			ALog.e("SAVE ITEM", "PATH: " + item.getmFileName());
			itemDraft.setPosX(item.getCenterX());
			itemDraft.setPosY(item.getCenterY());
			itemDraft.setZoomLevel(item.getScaleX());
			itemDraft.setRotation(item.getAngle());
			itemDraft.setZOrder(item.getZOrder());
			long idItem = TableItem.insertItem(db, itemDraft);
			// The row id from the database is written back into the item, so later metadata
			// updates and deletes target this row.
			item.setId(idItem);
			return idItem;
		}
		if (item.getmType() == ImageEntity.ImageEntityType.PHOTO) {
			TablePhoto photoDraft = new TablePhoto();
			Drawable photoDrawable = item.getmDrawable();
			// If full encoding yields null, the preview encoding is stored instead, so the photo
			// row still gets bytes.
			byte[] bytePhoto = EncodeImageUtil.encodeDrawable(photoDrawable);
			if (bytePhoto == null) {
				bytePhoto = EncodeImageUtil
						.encodeDrawablePreview(photoDrawable);
			}
			photoDraft.setFileId(currentDraft.getId());
			photoDraft.setBytes(bytePhoto);
			photoDraft.setPosX(item.getCenterX());
			photoDraft.setPosY(item.getCenterY());
			photoDraft.setZoomLevel(item.getScaleX());
			photoDraft.setRotation(item.getAngle());
			photoDraft.setZOrder(item.getZOrder());

			// Mask fields and the template flag are set only for template photos. Other photos
			// keep the TablePhoto defaults.
			if (item.isTemplate()) {
				ALog.e("entity.isTemplate", "AAAA");
				photoDraft.setIsTempPhoto(1);
				photoDraft.setMaskId(item.getMaskId());
				photoDraft.setMaskProductId(item.getMaskProductId());
			}
			ALog.e("PHOTO SCALE 2 ", "SCALEX 2: " + item.getScaleX());

			long idPhoto = TablePhoto.insertPhoto(db, photoDraft);

			item.setId(idPhoto);
			return idPhoto;
		}
		if (item.getmType() == ImageEntity.ImageEntityType.TEXT) {
			TableText textDraft = new TableText();
			TextDrawable textDrawable = (TextDrawable) item.getmDrawable();
			textDraft.setFileId(currentDraft.getId());
			textDraft.setColor(textDrawable.getTextColor());
			textDraft.setFont(textDrawable.getFontName());
			textDraft.setStyle(textDrawable.getFontStyle());
			textDraft.setText(textDrawable.getText());
			textDraft.setFontSize(textDrawable.getTextSize());
			textDraft.setPosX(item.getCenterX());
			textDraft.setPosY(item.getCenterY());
			textDraft.setZoomLevel(item.getScaleX());
			textDraft.setRotation(item.getAngle());
			textDraft.setZOrder(item.getZOrder());
			textDraft.setProductIdentifier(item.getmProductIdentifier());
			ALog.v("TEXT FONT SIZE", "" + textDrawable.getTextSize());
			ALog.v("TEXT SCALE", "" + item.getScaleX());
			long id = TableText.insertText(db, textDraft);
			item.setId(id);
			return id;
		}
		// Entity types other than ITEM, PHOTO and TEXT are not stored and give -1.
		return -1;
	}

	/**
	 * Delete the image item from table
	 * 
	 * @param item
	 */
	public void deleteImageItemDraft(ImageItem item) {
		db = SessionData.getWriteableDb();
		if (item.getmType() == ImageEntity.ImageEntityType.ITEM) {
			TableItem.deleteItem(db, item.getId());
		} else if (item.getmType() == ImageEntity.ImageEntityType.PHOTO) {
			TablePhoto.deletePhoto(db, item.getId());
		} else if (item.getmType() == ImageEntity.ImageEntityType.TEXT) {
			TableText.deleteText(db, item.getId());
		}

		TableAlbum album = TableAlbum.getDraftAlbum(db);
		
		cancelSaveDraftAsync();
		// A deletion also restarts the delayed album save.
		mSaveDraftAlbumAsync = new SaveDraftToAlbum();
		mSaveDraftAlbumAsync.execute(album);
		ALog.e("save draft to album", "deleteImageItemDraft");
	}

	/**
	 * Save all image metadata to the draft
	 */
	public void updateAllMetadataImageItemDraft() {
		ArrayList<MultiTouchEntity> en = photoView.getmImages();
		if (en == null || en.isEmpty()) {
			return;
		}

		/* Updata the all metadata of image in canvas */
		for (MultiTouchEntity img : en) {
			ImageItem item = (ImageItem) img;
			// Each item's update calls cancelSaveDraftAsync and starts a new SaveDraftToAlbum, so
			// the delayed save restarts once per item.
			updateMetadataImageItemDraft(item);
		}
	}

	/**
	 * Update the metadata of the image item
	 * 
	 * @param item
	 */
	public void updateMetadataImageItemDraft(ImageItem item) {
		ArrayList<MultiTouchEntity> en = photoView.getmImages();
		// Nothing is written when the canvas is empty, even for a non-null item.
		if (en == null || en.isEmpty() || item == null) {
			return;
		}

		if (item.getmType() == ImageEntity.ImageEntityType.ITEM) {
			TableItem itemDraft = new TableItem();
			itemDraft.setId((int) item.getId());
			itemDraft.setPosX(item.getCenterX());
			itemDraft.setPosY(item.getCenterY());
			itemDraft.setZoomLevel(item.getScaleX());
			itemDraft.setRotation(item.getAngle());
			// Uses the db field as last set elsewhere; this method does not fetch it. Z-order is
			// not updated here.
			TableItem.updateItemStatus(db, itemDraft);
			ALog.d("updateMetadataImageItemDraft", "ITEM id = " + item.getId());
		} else if (item.getmType() == ImageEntity.ImageEntityType.PHOTO) {
			TablePhoto photoDraft = new TablePhoto();
			photoDraft.setId((int) item.getId());
			photoDraft.setPosX(item.getCenterX());
			photoDraft.setPosY(item.getCenterY());
			photoDraft.setZoomLevel(item.getScaleX());
			photoDraft.setRotation(item.getAngle());
			ALog.e("PHOTO SCALE 3", "SCALEX 3 : " + item.getScaleX());
			// The photo's rotation is also kept in SessionData.
			SessionData.setRotationImage(photoDraft.getRotation());
			try {
				TablePhoto.updateMetadataOfPhoto(db, photoDraft);
			} catch (SQLiteFullException sqle) {
				showDialogDiskIsFull();
			}
			ALog.d("updateMetadataImageItemDraft", "PHOTO id = " + item.getId());
		} else if (item.getmType() == ImageEntity.ImageEntityType.TEXT) {
			TableText textDraft = new TableText();
			TextDrawable textDrawable = (TextDrawable) item.getmDrawable();
			textDraft.setId((int) item.getId());
			textDraft.setColor(textDrawable.getTextColor());
			textDraft.setFont(textDrawable.getFontName());
			textDraft.setStyle(textDrawable.getFontStyle());
			textDraft.setText(textDrawable.getText());
			textDraft.setFontSize(textDrawable.getTextSize());
			textDraft.setPosX(item.getCenterX());
			textDraft.setPosY(item.getCenterY());
			textDraft.setZoomLevel(item.getScaleX());
			textDraft.setRotation(item.getAngle());
			textDraft.setProductIdentifier(item.getmProductIdentifier());
			TableText.updateText(db, textDraft);
			ALog.d("updateMetadataImageItemDraft", "TEXT id = " + item.getId());
		}

		// Each update restarts the delayed album save.
		TableAlbum album = TableAlbum.getDraftAlbum(db);
		cancelSaveDraftAsync();
		mSaveDraftAlbumAsync = new SaveDraftToAlbum();
		mSaveDraftAlbumAsync.execute(album);
		ALog.e("save draft to album", "updateMetadataImageItemDraft");
	}
	
	/**
	 * showDialogDiskIsFull
	 * 
	 */
	public void showDialogDiskIsFull() {
		AlertDialog dialog;
		dialog = new AlertDialog.Builder(this).create();
		dialog.setMessage(getResources().getString(
				R.string.dialog_disk_is_full));
		dialog.setButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	}


}
