/*
 * Runs a collage canvas view that holds a layered list of item, photo and text entities, which a
 * multi-touch controller drags, scales and rotates. Entities come in through loadFromDb and
 * loadTemplateFromDb, which order database rows by z-order, or through the addImage overloads.
 * Each editing operation records an entry on a bounded stack, and redo() pops that stack to
 * reverse the change and saves the result on a background thread. onTouchEvent updates the
 * selection flags and then forwards every event to the controller, which calls back
 * getDraggableObjectAtPoint, selectObject and setPositionAndScale. A watcher thread and a static
 * Handler open the item menu after a 500 ms hold, and much of the state is shared with the editing
 * activity through its singleton and static flags.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.custom.view;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.config.Define;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.RedoObject;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.RedoObject.RedoType;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItem;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TablePhoto;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableText;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.AddTextDialogFragment.FontItem;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.AddTextDialogFragment.StyleItem;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.TextDrawable;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.NewEditPhotoActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DecodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.EncodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

import org.lorlatix.multitouch.controller.ImageEntity.ImageEntityType;
import org.lorlatix.multitouch.controller.ImageItem;
import org.lorlatix.multitouch.controller.MultiTouchController;
import org.lorlatix.multitouch.controller.MultiTouchController.PointInfo;
import org.lorlatix.multitouch.controller.MultiTouchController.PositionAndScale;
import org.lorlatix.multitouch.controller.MultiTouchEntity;

/**
 * mImages is the authoritative layer list: index 0 is painted first and the last index is on top.
 * mImagesSelected is a copy rebuilt from it after most changes, and onDraw paints that copy.
 */
public class PhotoView extends View implements org.lorlatix.multitouch.controller.MultiTouchController.MultiTouchObjectCanvas<MultiTouchEntity> {
	/**
	 * The controller gets this view as its canvas, so during onTouchEvent it calls back the
	 * overridden hit-test, position and selection methods below.
	 */
	private MultiTouchController<MultiTouchEntity> multiTouchController = new MultiTouchController<MultiTouchEntity>(this);
	private ArrayList<MultiTouchEntity> mImages = new ArrayList<MultiTouchEntity>();
	private MultiTouchController.PointInfo currTouchPoint = new MultiTouchController.PointInfo();
	/**
	 * With the value 1, the test (mUIMode & UI_MODE_ANISOTROPIC_SCALE) is 0 everywhere it is made.
	 * Every PositionAndScale built in this class therefore uses one isotropic scale and has
	 * rotation enabled.
	 */
	private int mUIMode = UI_MODE_ROTATE;
	private static final int UI_MODE_ROTATE = 1;
	/**
	 * This flag is static and shared by all instances. It is set when an entity is pressed, added
	 * or restored by redo, and cleared when a press lands away from the last selection; onDraw
	 * outlines the selection only if it is set or mIsMultitouch is false.
	 */
	public static Boolean sIsSelectObject = false;
	private static final int UI_MODE_ANISOTROPIC_SCALE = 2;

	private int mWidth;
	private int mHeight;
	/**
	 * True while the item menu is shown. While it is set, setPositionAndScale ignores moves and
	 * the next getDraggableObjectAtPoint clears the pin and the selection before hit-testing.
	 */
	private boolean mIsDisplay = false;
	/**
	 * Set when the controller delivers a move, which ends the long-press watcher loop; the
	 * quick-release branch of selectObject also requires it.
	 */
	private boolean mIsDrag = false;
	/**
	 * Time in ms of the last press on an entity. The watcher compares it against 500 ms and a
	 * release compares it against 200 ms.
	 */
	private long mPreviousTime = 0;
	public static boolean sSelected = false;
	/**
	 * Last entity pressed. ACTION_DOWN and ACTION_MOVE test whether the touch falls inside its
	 * bounding box to decide if the touch continues that selection. Because the field is static,
	 * it outlives a single view instance.
	 */
	private static ImageItem mPreviousEntity;
	private Context mContext;
	private Paint mPaint = new Paint();
	/**
	 * Bounds, centre and angle of the selected entity, captured in onDraw with the bounds widened
	 * by the outline size; the outline drawn after the last entity uses them.
	 */
	private float mMinX;
	private float mMaxX;
	private float mMinY;
	private float mMaxY;
	private float mDx;
	private float mDy;
	private float mAngle;
	/**
	 * Draw-order copy of mImages. It differs from mImages only after moveFrontSelect, until the
	 * next resync.
	 */
	private ArrayList<MultiTouchEntity> mImagesSelected = new ArrayList<MultiTouchEntity>();
	/**
	 * Index of the selected entity, or -1 for none. Readers clamp a value at or past the end of
	 * the list to the last entry.
	 */
	private int mPositionImageSelected = -1;
	/**
	 * True when the current touch did not start on the previously selected entity, or after a
	 * delete. It hides the outline unless sIsSelectObject is set, and when it is false on
	 * ACTION_UP the metadata is saved.
	 */
	public Boolean mIsMultitouch = false;
	/**
	 * Plus-button entities for template photos, indexed by each photo's getIndexOfPlus(). A button
	 * is drawn only while its isTemplate flag is true.
	 */
	private ArrayList<MultiTouchEntity> mImagesPlus = new ArrayList<MultiTouchEntity>();

	/**
	 * Long-press watcher started in selectObject; setPositionAndScale joins it before moving an
	 * entity.
	 */
	private Thread mThread;
	/**
	 * Outline corners. These, mPath and mPoints are reused on every frame instead of being
	 * allocated in onDraw.
	 */
	private PointF mPointMaxMax;
	private PointF mPointMaxMin;
	private PointF mPointMinMax;
	private PointF mPointMinMin;
	private Path mPath;
	private ArrayList<PointF> mPoints = new ArrayList<PointF>();

	private long timeDown;
	private long timeMove;
	private long timeUp;
	/**
	 * Counts ACTION_DOWN events minus ACTION_UP events; when the count drops below 1 on a release,
	 * FFF is cleared.
	 */
	int numOfTouch = 0;
	Boolean isNotSelected = false;
	/**
	 * Set in selectObject when a press reports more than one touch point. While it is set,
	 * ACTION_DOWN and ACTION_MOVE skip their selection logic and only the controller handles the
	 * event.
	 */
	boolean FFF = false;

	// for redo
	private Stack<RedoObject> mRedoStack = new Stack<RedoObject>();
	/**
	 * Offset of the position most recently restored by a TRANSITION entry in redo().
	 */
	float mOldXRedo;
	float mOldYRedo;
	/**
	 * Static flag that every constructor resets to false.
	 */
	public static boolean sShowDialogTemplate = false;

	// DrawFilter that turns on anti-aliasing
	DrawFilter mCanvasFilter;

	/**
	 * Both constructors set up the same state: a red paint for the selection outline, an
	 * anti-aliasing draw filter, the reusable outline path and corner points, and a reset of the
	 * static template-dialog flag.
	 */
	public PhotoView(Context context) {
		super(context);
		this.mContext = context;
		mPaint.setColor(Color.RED);
		// The filter turns on ANTI_ALIAS_FLAG for every paint drawn on a canvas that has it
		// installed; onDraw and getBitmap both install it.
		mCanvasFilter = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG);
		sShowDialogTemplate = false;
		mPath = new Path();
		mPointMaxMax = new PointF();
		mPointMaxMin = new PointF();
		mPointMinMax = new PointF();
		mPointMinMin = new PointF();
	}

	/**
	 * Constructor used for layout inflation; the attributes go only to the superclass.
	 */
	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		mPaint.setColor(Color.RED);
		mCanvasFilter = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG);
		sShowDialogTemplate = false;
		mPath = new Path();
		mPointMaxMax = new PointF();
		mPointMaxMin = new PointF();
		mPointMinMax = new PointF();
		mPointMinMin = new PointF();
	}

	public int getmWidth() {
		return mWidth;
	}

	/**
	 * Sets the size used to centre new entities. While the width is 0, the addImage overloads read
	 * the view's measured size instead.
	 */
	public void setWidth(int mWidth) {
		this.mWidth = mWidth;
	}

	public int getmHeight() {
		return mHeight;
	}

	public void setHeight(int mHeight) {
		this.mHeight = mHeight;
	}

	/**
	 * Returns the live list, so a caller that changes it bypasses the history and the
	 * mImagesSelected copy.
	 */
	public ArrayList<MultiTouchEntity> getmImages() {
		return mImages;
	}

	/**
	 * Replaces the list without rebuilding mImagesSelected; onDraw refills that copy only when it
	 * is empty.
	 */
	public void setmImages(ArrayList<MultiTouchEntity> mImages) {
		this.mImages = mImages;
	}

	public int getSizeImagesList() {
		return mImages.size();
	}

	/**
	 * Counts PHOTO entries, template placeholders included. The cast requires every entry to be an
	 * ImageItem.
	 */
	public int getNumberPhoto() {
		int NumberPhoto = 0;
		for (MultiTouchEntity entity : mImages) {
			ImageItem e = (ImageItem)entity;
			if (e.getmType() == ImageEntityType.PHOTO) {
				NumberPhoto+=1;
			}
		}

		return NumberPhoto;
	}

	/**
	 * Removes the entry just below the top one and resyncs the draw copy. For example, with 5
	 * entries it removes index 3. With fewer than 2 entries the index is negative and remove
	 * throws. No history entry is recorded.
	 */
	public void deleteBeforeLastImage() {
		mImages.remove(mImages.size() - 2);
		mImagesSelected.clear();
		mImagesSelected.addAll(mImages);
	}

	/**
	 * Rebuilds the canvas from draft rows. Items, photos and texts become entities that are put
	 * into a SparseArray keyed by z-order, so a later put with the same key replaces an earlier
	 * one. Because items go in first, then photos, then texts, a text wins a tie with a photo and
	 * a photo wins a tie with an item. The entities are then added to mImages in ascending key
	 * order, and the top one ends up selected.
	 */
	public void loadFromDb(ArrayList<TableItem> items, ArrayList<TablePhoto> photos, ArrayList<TableText> texts) {
		ALog.d("Load from database", "loading..");
			mImages = new ArrayList<MultiTouchEntity>();
			mImagesSelected = new ArrayList<MultiTouchEntity>();

			SparseArray<MultiTouchEntity> temp = new SparseArray<MultiTouchEntity>();

			SparseArray<MultiTouchEntity> tempPlus = new SparseArray<MultiTouchEntity>();
			// Products flagged as deleted are collected here; the only use in this method is their
			// count in the log line.
			ArrayList<TableItemProduct> deleteItems = new ArrayList<TableItemProduct>();
			for (TableItem item : items) {
				String path = item.getItemFilename();
				ALog.d("TableItem", "item=" + path);
				ImageItem entity = null;
				Drawable img = null;
				try {
					// A downloaded item's filename is the marker text followed by a numeric
					// product id, and the marker is stripped before parsing. A missing product, a
					// deleted product or a blob that cannot be decoded makes the row skipped. Any
					// other name is opened from the app's assets.
					if (path != null && path.contains("__ITEMDOWNLOADEDPREFIX")) {
						int id = Integer.parseInt(path.replace("__ITEMDOWNLOADEDPREFIX", ""));
						TableItemProduct tip = TableItemProduct.getItemById(SessionData.getReadableDb(), id);
						if(tip != null && tip.getIsDeleted()>0){
							deleteItems.add(tip);
						}
						if(tip != null && tip.getIsDeleted() <=0){
							img = DecodeImageUtil.decodeBlobToDrawble(tip.getItemBytes(), getResources());
							if (img == null) {
								continue;
							}
						} else {
							continue;
						}
					} else {
						InputStream is = getResources().getAssets().open(path);
						img = DecodeImageUtil.decodeStreamToDrawble(is, getResources());
						ALog.d("Load drawable from database", "from asset folder.");
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				entity = new ImageItem(img, getResources(), ImageEntityType.ITEM);
				entity.setId(item.getId());
				entity.setZOrder(item.getZOrder());
				PositionAndScale posAndScale = new PositionAndScale();
				final float x = item.getPosX();
				final float y = item.getPosY();
				final float scaleX = item.getZoomLevel();
				final float scaleY = item.getZoomLevel();
				final float angle = item.getRotation();
				final int index = item.getZOrder();

				// Both scale values come from one zoom level, so their average equals it; for
				// example, a zoom of 1.5 gives an isotropic scale of 1.5.
				posAndScale.set(x, y, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, (scaleX + scaleY) / 2, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, scaleX, scaleY, (mUIMode & UI_MODE_ROTATE) != 0, angle);
				entity.setPos(posAndScale);
				entity.setmFileName(path);
				temp.put(index, entity);
			}
			int indexPlus = 0;
			for (TablePhoto photo : photos) {
				byte[] bytes = photo.getBytes();
				final float x = photo.getPosX();
				final float y = photo.getPosY();
				final float scaleX = photo.getZoomLevel();
				final float scaleY = photo.getZoomLevel();
				final float angle = photo.getRotation();
				int index = photo.getZOrder();
				ALog.e("loaddraftFromDb", "table photo id = " + photo.getId());
				// A photo row without bytes is skipped and takes no slot in the z-order map.
				if (bytes == null) {
					ALog.i("loaddraftFromDb", "data of photo is null.");
					continue;
				}
				try {
					Drawable img = DecodeImageUtil.decodeBlobToDrawble(bytes, getResources());
					ImageItem entity = new ImageItem(img, getResources(), ImageEntityType.PHOTO);

					entity.setId(photo.getId());
					entity.setZOrder(photo.getZOrder());
					PositionAndScale posAndScale = new PositionAndScale();
					posAndScale.set(x, y, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, (scaleX + scaleY) / 2, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, scaleX, scaleY, (mUIMode & UI_MODE_ROTATE) != 0, angle);
					entity.setPos(posAndScale);
					ALog.e("photo.getIsTempPhoto", "" + photo.getIsTempPhoto());
					// A template photo keeps its mask data and gets a plus button with the same
					// centre, scale 1 and no rotation. The button is stored in tempPlus under the
					// same z-order key.
					if (photo.getIsTempPhoto() > 0) {
						// Template photo: also create its plus button
						entity.setMaskId(photo.getMaskId());
						entity.setMaskProductId(photo.getMaskProductId());
						entity.setMaskRotation(photo.getMaskRotation());
						// Plus indices are given out as 0, 1, 2 and so on in the order the
						// template photo rows arrive, and onDraw uses them as positions in
						// mImagesPlus.
						entity.setIndexOfPlus(indexPlus);
						entity.setIsTemplate(true);
						indexPlus += 1;
						Drawable img1 = getResources().getDrawable(R.drawable.btn_template_plus);
						ImageItem entity1 = new ImageItem(img1, getResources(), ImageEntityType.PHOTO);
						entity1.setId(photo.getId());
						entity1.setZOrder(photo.getZOrder());
						entity1.setIsTemplate(true);

						PositionAndScale posAndScale1 = new PositionAndScale();
						posAndScale1.set(x, y, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, 1, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, 1, 1, (mUIMode & UI_MODE_ROTATE) != 0, 0);
						entity1.setPos(posAndScale1);
						tempPlus.put(index, entity1);
					}
					temp.put(index, entity);
					ALog.d("loaddraftFromDb", "temp put photo at index " + index);
				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}

			for (TableText tableText : texts) {
				final float x = tableText.getPosX();
				final float y = tableText.getPosY();
				final float scaleX = tableText.getZoomLevel();
				final float scaleY = tableText.getZoomLevel();
				final float angle = tableText.getRotation();
				final int color = tableText.getColor();
				final String textName = tableText.getFont();
				final float textSize = tableText.getFontSize();
				final String value = tableText.getText();
				final String textStyle = tableText.getStyle();
				final int strId = tableText.getZOrder();
				final String prebuy = tableText.getProductIdentifier();

				// find typeface
				Typeface tf = null;
				// Every font with a matching name is searched until one of its styles matches. If
				// none matches, tf stays null and the TextDrawable is built with a null typeface.
				final List<FontItem> fonts = NewEditPhotoActivity.getInstance().getmFonts();
				for (int i = 0; i < fonts.size(); i++) {
					FontItem item = fonts.get(i);
					if (item.getName().equals(textName)) {
						List<StyleItem> styles = item.getStyles();
						for (StyleItem styl : styles) {
							if (styl.getName().equals(textStyle)) {
								tf = styl.getTf();
								break;
							}
						}
						if (tf != null) {
							break;
						}
					}
				}
				int newVersion = tableText.getNewVersion();

				TextDrawable text = new TextDrawable(value, color, textSize, tf, textName, textStyle, newVersion);
				ImageItem entity = new ImageItem(text, getResources(), ImageEntityType.TEXT, prebuy);
				entity.setId(tableText.getId());
				entity.setZOrder(tableText.getZOrder());
				PositionAndScale posAndScale = new PositionAndScale();
				posAndScale.set(x, y, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, (scaleX + scaleY) / 2, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, scaleX, scaleY, (mUIMode & UI_MODE_ROTATE) != 0, angle);
				entity.setPos(posAndScale);
				temp.put(strId, entity);
			}

			// The keys are copied and sorted into ascending z-order; for example, keys 7, 2 and 5
			// give 2, 5 and 7, which is the bottom-to-top order used for drawing.
			int[] arrIndex = new int[temp.size()];
			for (int i = 0; i < arrIndex.length; i++) {
				arrIndex[i] = temp.keyAt(i);
			}
			Arrays.sort(arrIndex);
			for (int i = 0; i < arrIndex.length; i++) {
				MultiTouchEntity e = temp.get(arrIndex[i]);
				if (e != null) {
					mImages.add(e);
					// Each entity is reloaded with the view's context, or with the constructor's
					// context if getContext() returns null.
					if (this.getContext() != null) {
						e.reload(this.getContext());
					} else {
						e.reload(mContext);
					}
				} else {
					ALog.d("loaddraftFromDb", "Entity is null at " + i);
				}
			}
			// The plus buttons are appended to mImagesPlus in ascending z-order key order.
			for (int i = 0; i < tempPlus.size(); i++) {
				MultiTouchEntity e = tempPlus.get(tempPlus.keyAt(i));
				if (e != null) {
					ALog.d("loaddraftFromDb", "Add plus button " + i);
					mImagesPlus.add(e);
					if (this.getContext() != null) {
						e.reload(this.getContext());
					} else {
						e.reload(mContext);
					}
				} else {
					ALog.d("loaddraftFromDb", "Entity is null at " + i);
				}
			}

			ALog.d("loadFromDb", "mImages size = " + mImages.size() + ", temp size = " + temp.size() + deleteItems.size());

			// The draw copy is resynced and the top entity is selected; size - 1 gives -1 when
			// nothing was loaded.
			mImagesSelected.clear();
			mImagesSelected.addAll(mImages);
			mPositionImageSelected = mImagesSelected.size() - 1;
	}

	/**
	 * Follows the same pipeline as loadFromDb for template rows, with these differences: every
	 * photo with data becomes a template placeholder with a plus button, blobs go through the
	 * template decoder, a null item filename leaves a null drawable instead of opening assets, and
	 * nothing is selected at the end.
	 */
	public void loadTemplateFromDb(ArrayList<TableItem> items, ArrayList<TablePhoto> photos, ArrayList<TableText> texts) {
		ALog.d("Load temp\u3000from database", "loading..");
			mImages = new ArrayList<MultiTouchEntity>();
			mImagesSelected = new ArrayList<MultiTouchEntity>();

			SparseArray<MultiTouchEntity> temp = new SparseArray<MultiTouchEntity>();

			SparseArray<MultiTouchEntity> tempPlus = new SparseArray<MultiTouchEntity>();
			ArrayList<TableItemProduct> deleteItems = new ArrayList<TableItemProduct>();
			for (TableItem tableItem : items) {
				String path = tableItem.getItemFilename();
				ALog.d("TableItem", "item=" + path);
				ImageItem entity = null;
				Drawable img = null;
				try {
					if (path != null && path.contains("__ITEMDOWNLOADEDPREFIX")) {
						int id = Integer.parseInt(path.replace("__ITEMDOWNLOADEDPREFIX", ""));
						TableItemProduct tip = TableItemProduct.getItemById(SessionData.getReadableDb(), id);
						if(tip != null && tip.getIsDeleted()>0){
							deleteItems.add(tip);
						}
						if(tip != null && tip.getIsDeleted()<=0){
							img = DecodeImageUtil.decodeBlobToDrawbleTemplate(tip.getItemBytes(), getResources());
							if (img == null) {
								continue;
							}
						}else{
							continue;
						}
					} else {
						if (path != null) {
							InputStream is = getResources().getAssets().open(path);
							img = DecodeImageUtil.decodeStreamToDrawble(is, getResources());
							ALog.d("Load drawable from database", "from asset folder.");
						}
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				entity = new ImageItem(img, getResources(), ImageEntityType.ITEM);
				entity.setId(tableItem.getId());
				entity.setZOrder(tableItem.getZOrder());
				PositionAndScale posAndScale = new PositionAndScale();
				final float x = tableItem.getPosX();
				final float y = tableItem.getPosY();
				final float scaleX = tableItem.getZoomLevel();
				final float scaleY = tableItem.getZoomLevel();
				final float angle = tableItem.getRotation();
				final int index = tableItem.getZOrder();

				posAndScale.set(x, y, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, (scaleX + scaleY) / 2, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, scaleX, scaleY, (mUIMode & UI_MODE_ROTATE) != 0, angle);
				entity.setPos(posAndScale);
				entity.setmFileName(path);
				temp.put(index, entity);
			}
			// Template photos are numbered 0, 1, 2 and so on as they arrive, and this number
			// becomes each photo's plus-button index.
			int indexPlus = 0;
			for (TablePhoto photo : photos) {
				byte[] bytes = photo.getBytes();
				final float x = photo.getPosX();
				final float y = photo.getPosY();
				final float scaleX = photo.getZoomLevel();
				final float scaleY = photo.getZoomLevel();
				final float angle = photo.getRotation();
				int index = photo.getZOrder();
				Log.e("loadTempFromDb", "table photo id = " + photo.getId() + " - index: " + index);
				if (bytes == null) {
					ALog.i("loadTempFromDb", "data of photo is null.");
					continue;
				}
				try {
					Drawable img = DecodeImageUtil.decodeBlobToDrawbleTemplate(bytes, getResources());
					ImageItem entity = new ImageItem(img, getResources(), ImageEntityType.PHOTO);

					entity.setId(photo.getId());
					entity.setZOrder(photo.getZOrder());
					entity.setMaskId(photo.getMaskId());
					entity.setMaskProductId(photo.getMaskProductId());
					entity.setMaskRotation(photo.getMaskRotation());
					entity.setIndexOfPlus(indexPlus);
					entity.setIsTemplate(true);
					indexPlus += 1;
					PositionAndScale posAndScale = new PositionAndScale();
					posAndScale.set(x, y, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, (scaleX + scaleY) / 2, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, scaleX, scaleY, (mUIMode & UI_MODE_ROTATE) != 0, angle);
					entity.setPos(posAndScale);
					temp.put(index, entity);
					ALog.d("loadtempFromDb", "temp put photo at index " + index);

					Drawable img1 = getResources().getDrawable(R.drawable.btn_template_plus);
					ImageItem entity1 = new ImageItem(img1, getResources(), ImageEntityType.PHOTO);
					entity1.setId(photo.getId());
					entity1.setZOrder(photo.getZOrder());
					entity1.setIsTemplate(true);

					PositionAndScale posAndScale1 = new PositionAndScale();
					posAndScale1.set(x, y, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, 1, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, 1, 1, (mUIMode & UI_MODE_ROTATE) != 0, 0);
					entity1.setPos(posAndScale1);
					tempPlus.put(index, entity1);
				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}

			for (TableText tableText : texts) {
				final float x = tableText.getPosX();
				final float y = tableText.getPosY();
				final float scaleX = tableText.getZoomLevel();
				final float scaleY = tableText.getZoomLevel();
				final float angle = tableText.getRotation();
				final int color = tableText.getColor();
				final String textName = tableText.getFont();
				final float textSize = tableText.getFontSize();
				final String value = tableText.getText();
				final String textStyle = tableText.getStyle();
				final int strId = tableText.getZOrder();
				final String prebuy = tableText.getProductIdentifier();

				// find typeface; only the first font with a matching name is searched
				Typeface tf = null;
				final List<FontItem> fonts = NewEditPhotoActivity.getInstance().getmFonts();
				for (int i = 0; i < fonts.size(); i++) {
					FontItem item = fonts.get(i);
					if (item.getName().equals(textName)) {
						List<StyleItem> styles = item.getStyles();
						for (StyleItem styl : styles) {
							if (styl.getName().equals(textStyle)) {
								tf = styl.getTf();
								break;
							}
						}
						break;
					}
				}
				int newVersion = tableText.getNewVersion();

				TextDrawable text = new TextDrawable(value, color, textSize, tf, textName, textStyle, newVersion);
				ImageItem entity = new ImageItem(text, getResources(), ImageEntityType.TEXT, prebuy);
				entity.setId(tableText.getId());
				entity.setZOrder(tableText.getZOrder());
				PositionAndScale posAndScale = new PositionAndScale();
				posAndScale.set(x, y, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, (scaleX + scaleY) / 2, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, scaleX, scaleY, (mUIMode & UI_MODE_ROTATE) != 0, angle);
				entity.setPos(posAndScale);
				temp.put(strId, entity);
			}

			int[] arrIndex = new int[temp.size()];
			for (int i = 0; i < arrIndex.length; i++) {
				arrIndex[i] = temp.keyAt(i);
			}
			Arrays.sort(arrIndex);
			for (int i = 0; i < arrIndex.length; i++) {
				MultiTouchEntity entity = temp.get(arrIndex[i]);
				if (entity != null) {
					mImages.add(entity);
					if (this.getContext() != null) {
						entity.reload(this.getContext());
					} else {
						entity.reload(mContext);
					}
				} else {
					ALog.d("loadtempFromDb", "Entity is null at " + i);
				}
			}
			for (int i = 0; i < tempPlus.size(); i++) {
				MultiTouchEntity entity = tempPlus.get(tempPlus.keyAt(i));
				if (entity != null) {
					mImagesPlus.add(entity);

					if (this.getContext() != null) {
						entity.reload(this.getContext());
					} else {
						entity.reload(mContext);
					}
				} else {
					ALog.d("loadtempFromDb", "Entity is null at " + i);
				}
			}

			ALog.d("loadTempFromDb", "mImages size = " + mImages.size() + ", temp size = " + temp.size() + ", deleted:" + deleteItems.size());

			mImagesSelected.clear();
			mImagesSelected.addAll(mImages);
			// Nothing is selected, so no outline is drawn until the user presses an entity.
			mPositionImageSelected = -1;
	}

	/**
	 * Pops the newest history entry and reverses the change it recorded. It then resyncs the draw
	 * copy, repaints and updates the activity's buttons for the resulting selection. Database
	 * writes for ADD, DELETE, EDIT and TRANSITION run on new threads so the UI thread does not
	 * wait. With an empty stack, only the button hiding at the end runs.
	 */
	public void redo() {
		NewEditPhotoActivity.getInstance().mImgvPin.setVisibility(View.INVISIBLE);
		sIsSelectObject = true;

		if (mRedoStack.size() > 0) {
			RedoObject redoObject = mRedoStack.pop();
			RedoType type = redoObject.getmType();

			ALog.e("", "redo type: " + type);

			if (type == RedoType.ADD) {
				final int index = redoObject.getmIndex();
				// An ADD entry stores the index the entity got when it was appended, so removing
				// that index undoes the add. The pop and push that follow only peek at the next
				// entry so that its index becomes the selection.
				final ImageItem item = (ImageItem)mImages.remove(index);

				if (mRedoStack.size() > 0) {
					RedoObject redoObject1 = mRedoStack.pop();
					final int index1 = redoObject1.getmIndex();
					mPositionImageSelected = index1;
					mRedoStack.push(redoObject1);
				}

				final Runnable saveTask = new Runnable() {
					@Override
					public void run() {
						NewEditPhotoActivity.getInstance().deleteImageItemDraft(item);
					}
				};
				Thread thread = new Thread(saveTask);
				thread.start();

			} else if (type == RedoType.DELETE) {
				final int index = redoObject.getmIndex();
				mPositionImageSelected = index;
				// The deleted entity goes back to its recorded index; for example, c deleted from
				// [a,b,c,d] at index 2 gives [a,b,d], which becomes [a,b,c,d] again.
				mImages.add(index, redoObject.getmEntity());
				if (this.getContext() != null) {
					mImages.get(index).reload(this.getContext());
				} else {
					mImages.get(index).reload(mContext);
				}

				final ImageItem item = (ImageItem)redoObject.getmEntity();
				final Runnable saveTask = new Runnable() {
					@Override
					public void run() {
						ALog.d("redo", "index, zOrder = " + item.getZOrder());
						NewEditPhotoActivity.getInstance().insertImageItemWithId(item);
					}
				};
				Thread thread = new Thread(saveTask);
				thread.start();
			} else if (type == RedoType.MOVE_FRONT) {
				// The entry holds the index before the move, so removing the entity and inserting
				// it there reverses the step; for example, an entity moved from 1 to 2 goes back
				// to 1.
				int indexOld = mImages.indexOf(redoObject.getmEntity());
				mPositionImageSelected = redoObject.getmIndex();
				mImages.remove(indexOld);
				mImages.add(redoObject.getmIndex(), redoObject.getmEntity());
				if (this.getContext() != null) {
					mImages.get(redoObject.getmIndex()).reload(this.getContext());
				} else {
					mImages.get(redoObject.getmIndex()).reload(mContext);
				}

			} else if (type == RedoType.EDIT) {
				// The stored entity replaces the one at the recorded index. For a crop, the stored
				// entity is the previous photo, and marking its plus button as a template again
				// makes onDraw show the button.
				int index = redoObject.getmIndex();
				mPositionImageSelected = index;
				mImages.remove(index);
				mImages.add(index, redoObject.getmEntity());
				if (this.getContext() != null) {
					mImages.get(index).reload(this.getContext());
				} else {
					mImages.get(index).reload(mContext);
				}

				final ImageItem item = (ImageItem)redoObject.getmEntity();

				NewEditPhotoActivity.getInstance().mCurrentSelectedImg = redoObject.getmEntity();

				if (item.getmType().equals(ImageEntityType.PHOTO)) {
					ALog.e("redo", "photo is template:" + item.isTemplate());
					if (item.isTemplate()) {
						int indexPlus = item.getIndexOfPlus();
						if (indexPlus != -1) {
							((ImageItem) mImagesPlus.get(indexPlus)).setIsTemplate(true);
						}
					}
					final Runnable saveTask = new Runnable() {
						@Override
						public void run() {
							// The restored drawable is re-encoded and written to the photo row
							// with the same id.
							SQLiteDatabase db = SessionData.getWriteableDb();
							byte[] bytesBlob = EncodeImageUtil.encodeDrawable(item.getmDrawable());
							TablePhoto.updatePhotoBytes(db, (int) item.getId(), bytesBlob);
						}
					};
					Thread thread = new Thread(saveTask);
					thread.start();

				} else if (item.getmType().equals(ImageEntityType.TEXT)) {
					final Runnable saveTask = new Runnable() {
						@Override
						public void run() {
							SQLiteDatabase db = SessionData.getWriteableDb();
							// The text row is rebuilt from the restored drawable and its
							// placement; the zoom level is taken from scaleX.
							TableText text = new TableText();
							text.setId((int) item.getId());
							TextDrawable textDrawable = (TextDrawable) item.getmDrawable();
							text.setColor(textDrawable.getTextColor());
							text.setFont(textDrawable.getFontName());
							text.setStyle(textDrawable.getFontStyle());
							text.setText(textDrawable.getText());
							text.setFontSize(textDrawable.getTextSize());
							text.setPosX(item.getCenterX());
							text.setPosY(item.getCenterY());
							text.setZoomLevel(item.getScaleX());
							text.setRotation(item.getAngle());
							TableText.updateText(db, text);
						}
					};
					Thread thread = new Thread(saveTask);
					thread.start();
				}

			} else if (type == RedoType.TRANSITION) {
				// Re-applies the position captured when the press began, then saves the entity's
				// metadata.
				final int index = redoObject.getmIndex();
				mPositionImageSelected = index;
				mImages.get(index).setPos(redoObject.getmPos());
				final ImageItem mItem = (ImageItem)mImages.get(index);
				
				final Runnable saveTask = new Runnable() {
					@Override
					public void run() {
						NewEditPhotoActivity.getInstance().updateMetadataImageItemDraft(mItem);
					}
				};
				Thread thread = new Thread(saveTask);
				thread.start();

				ALog.i("", "Redo Position X: " + redoObject.getmPos().getXOff() + " --- Y: " + redoObject.getmPos().getYOff());
				mOldXRedo = redoObject.getmPos().getXOff();
				mOldYRedo = redoObject.getmPos().getYOff();

			} else if (type == RedoType.MOVE_BOTTOM) {
				int indexOld = mImages.indexOf(redoObject.getmEntity());
				mPositionImageSelected = redoObject.getmIndex();
				mImages.remove(indexOld);
				mImages.add(redoObject.getmIndex(), redoObject.getmEntity());
				if (this.getContext() != null) {
					mImages.get(redoObject.getmIndex()).reload(this.getContext());
				} else {
					mImages.get(redoObject.getmIndex()).reload(mContext);
				}

			} else if (type == RedoType.CHANGE_BACKGROUND) {
				// The activity applies the old background. No entity selection changes, so the
				// button update below is skipped for this type.
				final Drawable drawable = redoObject.getBackgroundOldDrawable();
				ALog.e("", "CHANGE_BACKGROUND CHANGE_BACKGROUND: " + drawable);
				NewEditPhotoActivity.getInstance().setBackgroundFromStack(drawable);
			}
			mImagesSelected.clear();
			mImagesSelected.addAll(mImages);
			this.invalidate();

			if (type != RedoType.CHANGE_BACKGROUND) {
				if (mImagesSelected.size() > 0) {
					if (mPositionImageSelected>-1) {
						// A selection index past the end shows the buttons for the top entity
						// instead.
						if (mPositionImageSelected >= mImagesSelected.size()) {
							ImageItem currentItemImg = (ImageItem)mImagesSelected.get(mImagesSelected.size() - 1);
							NewEditPhotoActivity.getInstance().displayButton(0, currentItemImg.getmType(), currentItemImg);
						} else {
							ImageItem currentItemImg = (ImageItem)mImagesSelected.get(mPositionImageSelected);
							NewEditPhotoActivity.getInstance().displayButton(0, currentItemImg.getmType(), currentItemImg);
						}					
					}
				} else {
					NewEditPhotoActivity.getInstance().hideButton();
				}
			}
		}
		// Once the history is empty, the buttons are hidden, even right after a successful pop.
		if (mRedoStack.size() == 0) {
			NewEditPhotoActivity.getInstance().hideButton();
		}

	}

	public boolean redoable() {
		return !mRedoStack.isEmpty();
	}

	/**
	 * Add more image to canvas
	 * 
	 * @param image
	 * @param type
	 * @param filename
	 *            This images fillname for save into db, kept only for items
	 */
	public void addImage(Drawable image, ImageEntityType type, String filename) {
		// Adds the entity on top, centred on the canvas. Only ITEM entries keep a filename for
		// saving; all other types get an empty string.
		MultiTouchEntity entity = new ImageItem(image, this.getResources(), type);
		if (type == ImageEntityType.ITEM) {
			((ImageItem) entity).setmFileName(filename);
		} else {
			((ImageItem) entity).setmFileName("");
		}
		mImages.add(entity);
		// zOrder is the new size, so the entity sits at zOrder - 1. For example, three entities
		// before the add give a size of 4 and an index of 3, and the ADD entry records that index
		// for redo().
		int zOrder = mImages.size();
		// Before layout both sizes are 0, so the measured size is read the first time; a size of 0
		// would place the entity at the origin.
		if (mWidth == 0) {
			mWidth = this.getWidth();
			mHeight = this.getHeight();
		}
		if (this.getContext() != null) {
			mImages.get(zOrder - 1).load(this.getContext(), mWidth / 2, mHeight / 2);
		} else {
			mImages.get(zOrder - 1).load(mContext, mWidth / 2, mHeight / 2);
		}
		RedoObject redoObject = new RedoObject(zOrder - 1, null, null, RedoType.ADD);
		mRedoStack.push(redoObject);
		checkLimitedRedo();
		mImagesSelected.clear();
		mImagesSelected.addAll(mImages);
		// The new entity is not selected. showPinAndMenu then sets mIsDisplay, so the next press
		// clears any earlier selection first.
		mPositionImageSelected = -1;
		sIsSelectObject = true;
		this.invalidate();
		showPinAndMenu((ImageItem)entity);
	}

	/**
	 * Clamps a pin location taken from the entity's bottom-right corner to the canvas, then marks
	 * the menu as displayed.
	 */
	private void showPinAndMenu(ImageItem item) {
		ALog.e("", "showPinAndMenu showPinAndMenu " + this.mWidth + ":" + this.mHeight);
		final int mid = this.mHeight / 2;
		int x = (int) item.getMaxX();
		if (x > mWidth) {
			x = mWidth;
		}
		if (x <= 0) {
			x = item.getWidth();
		}
		int y = (int) item.getMaxY();
		if (y < 0) {
			y = 0;
		}
		if (y >= this.mHeight) {
			y = (int) (this.mHeight - item.getHeight());
		}
		y -= 45;
		// With mIsDisplay set, setPositionAndScale ignores moves and the next hit test starts by
		// clearing the pin and the selection.
		mIsDisplay = true;
	}

	/**
	 * Add more image to canvas
	 * 
	 * @param image
	 * @param type
	 */
	public void addImage(Drawable image, ImageEntityType type) {
		// Same flow as the filename overload, but no filename is set on the entity.
		MultiTouchEntity entity = new ImageItem(image, this.getResources(), type);
		if (entity != null) {
			mImages.add(entity);
		} else {
			return;
		}
		int zOrder = mImages.size();
		if (mWidth == 0) {
			mWidth = this.getWidth();
			mHeight = this.getHeight();
		}
		if (this.getContext() != null) {
			mImages.get(zOrder - 1).load(this.getContext(), mWidth / 2, mHeight / 2);
		} else {
			mImages.get(zOrder - 1).load(mContext, mWidth / 2, mHeight / 2);
		}
		RedoObject redoObject = new RedoObject(zOrder - 1, null, null, RedoType.ADD);
		mRedoStack.push(redoObject);
		checkLimitedRedo();
		mImagesSelected.clear();
		mImagesSelected.addAll(mImages);
		mPositionImageSelected = -1;
		sIsSelectObject = true;
		this.invalidate();
		if (entity != null) {
			showPinAndMenu((ImageItem)entity);
		}
	}

	/**
	 * Add image with a product identifier
	 * 
	 * @param image
	 * @param identifier
	 * @param type
	 */
	public void addImage(Drawable image, String identifier, ImageEntityType type) {
		// The product identifier is passed to the ImageItem constructor; the rest matches the
		// other overloads.
		MultiTouchEntity entity = new ImageItem(image, this.getResources(), type, identifier);
		if (entity != null) {
			mImages.add(entity);
		} else {
			return;
		}
		int zOrder = mImages.size();
		if (mWidth == 0) {
			mWidth = this.getWidth();
			mHeight = this.getHeight();
		}
		if (this.getContext() != null) {
			mImages.get(zOrder - 1).load(this.getContext(), mWidth / 2, mHeight / 2);
		} else {
			mImages.get(zOrder - 1).load(mContext, mWidth / 2, mHeight / 2);
		}
		RedoObject redoObject = new RedoObject(zOrder - 1, null, null, RedoType.ADD);
		mRedoStack.push(redoObject);
		checkLimitedRedo();
		mImagesSelected.clear();
		mImagesSelected.addAll(mImages);
		mPositionImageSelected = -1;
		sIsSelectObject = true;
		this.invalidate();
		if (entity != null) {
			showPinAndMenu((ImageItem)entity);
		}
	}

	/**
	 * Add image with specified posistion(zoomlevel)
	 * 
	 * @param image
	 * @param type
	 * @param zoomLevel
	 */
	public void addImage(Drawable image, ImageEntityType type, float zoomLevel) {
		// The float zoom level goes to the ImageItem constructor; placement is still centred on
		// the canvas.
		MultiTouchEntity entity = new ImageItem(image, this.getResources(), type, zoomLevel);
		if (entity != null) {
			mImages.add(entity);
		} else {
			return;
		}
		int zOrder = mImages.size();
		if (mWidth == 0) {
			mWidth = this.getWidth();
			mHeight = this.getHeight();
		}
		if (this.getContext() != null) {
			mImages.get(zOrder - 1).load(this.getContext(), mWidth / 2, mHeight / 2);
		} else {
			mImages.get(zOrder - 1).load(mContext, mWidth / 2, mHeight / 2);
		}
		RedoObject redoObject = new RedoObject(zOrder - 1, null, null, RedoType.ADD);
		mRedoStack.push(redoObject);
		checkLimitedRedo();
		mImagesSelected.clear();
		mImagesSelected.addAll(mImages);
		sIsSelectObject = true;
		mPositionImageSelected = -1;
		this.invalidate();
		if (entity != null) {
			showPinAndMenu((ImageItem)entity);
		}
	}

	/**
	 * Unlike the other overloads, this one places the entity with loadMulti and the integer zoom
	 * level and never reads the canvas size.
	 */
	public void addImage(Drawable image, ImageEntityType type, int zoomlevel) {
		MultiTouchEntity entity = new ImageItem(image, this.getResources(), type);
		if (entity != null) {
			mImages.add(entity);
		} else {
			return;
		}
		int zOrder = mImages.size();
		if (this.getContext() != null) {
			mImages.get(zOrder - 1).loadMulti(this.getContext(), zoomlevel);
		} else {
			mImages.get(zOrder - 1).loadMulti(mContext, zoomlevel);
		}
		RedoObject redoObject = new RedoObject(zOrder - 1, null, null, RedoType.ADD);
		mRedoStack.push(redoObject);
		checkLimitedRedo();
		mImagesSelected.clear();
		mImagesSelected.addAll(mImages);
		sIsSelectObject = true;
		mPositionImageSelected = -1;
		this.invalidate();
		if (entity != null) {
			showPinAndMenu((ImageItem)entity);
		}
	}

	/**
	 * Move image one step to front
	 * 
	 * @param entity
	 */
	public void moveToFront(MultiTouchEntity entity) {
		// Swaps the entity one layer up and records its old index; for example, moving a in
		// [a,b,c] gives [b,a,c] with an entry index of 0. If the entity is already on top, nothing
		// changes and no entry is pushed.
		if (entity != null) {
			int indexOld = mImages.indexOf(entity);
			if (indexOld < mImages.size() - 1) {
				RedoObject redoObject = new RedoObject(indexOld, entity, null, RedoType.MOVE_FRONT);
				mRedoStack.push(redoObject);
				checkLimitedRedo();
				mImages.remove(entity);
				mImages.add(indexOld + 1, entity);
				mImagesSelected.clear();
				mImagesSelected.addAll(mImages);
				mPositionImageSelected = indexOld + 1;
				this.invalidate();
			}
		}
	}

	/**
	 * Moves the entity one layer down; if it is at index 0 or not found (-1), nothing happens.
	 */
	public void moveToBottom(MultiTouchEntity entity) {
		if (entity != null) {
			int indexOld = mImages.indexOf(entity);
			if (indexOld > 0) {
				RedoObject redoObject = new RedoObject(indexOld, entity, null, RedoType.MOVE_BOTTOM);
				mRedoStack.push(redoObject);
				checkLimitedRedo();
				mImages.remove(entity);
				mImages.add(indexOld - 1, entity);
				mImagesSelected.clear();
				mImagesSelected.addAll(mImages);
				mPositionImageSelected = indexOld - 1;
				this.invalidate();
			}
		}
	}

	/**
	 * Move selected image to front
	 * 
	 * @param entity
	 */
	public void moveFrontSelect(MultiTouchEntity entity) {
		// Reorders only the draw copy, so the entity is painted on top without changing mImages or
		// the history. The next rebuild of the copy, for example on ACTION_DOWN, brings back the
		// mImages order.
		if (entity != null) {
			mImagesSelected.remove(entity);
			mImagesSelected.add(entity);
			mPositionImageSelected = mImagesSelected.size() - 1;
			this.invalidate();
		}
	}

	/**
	 * Records the index of entity and removes that entity.
	 */
	public void delete(MultiTouchEntity entity) {
		// Hides the pin, sets mIsMultitouch and clears sIsSelectObject, so onDraw draws no outline
		// after the removal.
		NewEditPhotoActivity.getInstance().mImgvPin.setVisibility(View.INVISIBLE);
		mIsMultitouch = true;
		sIsSelectObject = false;
		if (entity != null && mPositionImageSelected < mImages.size()) {
			int indexOld = mImages.indexOf(entity);
			// The entry keeps both the entity and its index so that redo() can reinsert it at the
			// same layer.
			RedoObject redoObject = new RedoObject(indexOld, entity, null, RedoType.DELETE);
			mRedoStack.push(redoObject);
			checkLimitedRedo();
			mImages.remove(entity);
			mImagesSelected.clear();
			mImagesSelected.addAll(mImages);
			this.invalidate();
		}
	}

	/**
	 * Builds a text entity that carries the selected entity's id and current placement, records it
	 * as an EDIT entry at that entity's index, and then reloads the entry already in mImages at
	 * that index.
	 */
	public void editText(MultiTouchEntity mCurrentSelectedImg, TextDrawable drawText) {
		if (mCurrentSelectedImg != null) {

			int indexOld = mImages.indexOf(mCurrentSelectedImg);
			ImageItem entity = new ImageItem(drawText, this.getResources(), ImageEntityType.TEXT);
			entity.setId(((ImageItem) mCurrentSelectedImg).getId());
			PositionAndScale posAndScale = retrievePositionFromEntity(mCurrentSelectedImg);
			entity.setPos(posAndScale);
			RedoObject redoObject = new RedoObject(indexOld, entity, null, RedoType.EDIT);
			mRedoStack.push(redoObject);
			checkLimitedRedo();

			if (this.getContext() != null) {
				mImages.get(indexOld).reload(this.getContext());
			} else {
				mImages.get(indexOld).reload(mContext);
			}

			mImagesSelected.clear();
			mImagesSelected.addAll(mImages);
			this.invalidate();
		}
	}

	/**
	 * Same as the overload above, with the product identifier also passed to the new text entity.
	 */
	public void editText(MultiTouchEntity mCurrentSelectedImg, TextDrawable drawText, String prebuy) {
		if (mCurrentSelectedImg != null) {
			int indexOld = mImages.indexOf(mCurrentSelectedImg);
			ImageItem entity = new ImageItem(drawText, this.getResources(), ImageEntityType.TEXT, prebuy);
			entity.setId(((ImageItem) mCurrentSelectedImg).getId());
			PositionAndScale posAndScale = retrievePositionFromEntity(mCurrentSelectedImg);
			entity.setPos(posAndScale);
			RedoObject redoObject = new RedoObject(indexOld, entity, null, RedoType.EDIT);
			mRedoStack.push(redoObject);
			checkLimitedRedo();

			if (this.getContext() != null) {
				mImages.get(indexOld).reload(this.getContext());
			} else {
				mImages.get(indexOld).reload(mContext);
			}

			mImagesSelected.clear();
			mImagesSelected.addAll(mImages);
			this.invalidate();
		}
	}

	/**
	 * It used for replace cropped image to the old selected image and change it type to ImageEntityType.PHOTO
	 * 
	 * @param mCurrentSelectedImg
	 * @param drawable
	 */
	public void setCroppedImaged(MultiTouchEntity mCurrentSelectedImg, Drawable drawable) {
			// Replaces the selected entity with a PHOTO entity holding the cropped drawable,
			// keeping its id, z-order and placement. Its plus button is hidden, and the old entity
			// is recorded so that redo() can restore it along with the button.
			if (mCurrentSelectedImg != null && drawable != null) {
				final ImageItem item = (ImageItem) mCurrentSelectedImg;
				ALog.e("setCroppedImaged", "is template  :" + item.isTemplate());
				int indexPlus = item.getIndexOfPlus();
				if (indexPlus != -1) {
					((ImageItem) mImagesPlus.get(indexPlus)).setIsTemplate(false);
				}
				long _id = item.getId();
				int zOrder = item.getZOrder();
				// get old photo position
				int indexOld = mImages.indexOf(mCurrentSelectedImg);
				ImageItem entity = new ImageItem(drawable, this.getResources(), ImageEntityType.PHOTO);
				entity.setId(_id);
				entity.setZOrder(zOrder);
				PositionAndScale posAndScale = retrievePositionFromEntity(mCurrentSelectedImg);
				entity.setPos(posAndScale);
				ALog.e("setCroppedImaged", "is template:" + item.isTemplate());
				RedoObject redoObject = new RedoObject(indexOld, mCurrentSelectedImg, null, RedoType.EDIT);
				mRedoStack.push(redoObject);
				checkLimitedRedo();
				// The entity is replaced in place, so its layer does not change.
				mImages.set(indexOld, entity);

				if (this.getContext() != null) {
					mImages.get(indexOld).reload(this.getContext());
				} else {
					mImages.get(indexOld).reload(mContext);
				}

				mImagesSelected.clear();
				mImagesSelected.addAll(mImages);
				this.invalidate();
			}
	}

	/**
	 * Applies x as a uniform scale and y as the angle, keeping the centre; for example, x=2 and
	 * y=0.5 double the size and rotate to 0.5 radians. No history entry is recorded.
	 */
	public void setPinTransform(MultiTouchEntity mCurrentSelectedImg, float x, float y) {
		int indexOld = mImages.indexOf(mCurrentSelectedImg);
		PositionAndScale psa = new PositionAndScale();
		final float centerX = mCurrentSelectedImg.getCenterX();
		final float centerY = mCurrentSelectedImg.getCenterY();
		final float scaleX = x;
		final float scaleY = x;
		final float angle = y;
		psa.set(centerX, centerY, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, (scaleX + scaleY) / 2, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, scaleX, scaleY, (mUIMode & UI_MODE_ROTATE) != 0, angle);
		mImages.get(indexOld).setPos(psa);
		mImagesSelected.clear();
		mImagesSelected.addAll(mImages);
		this.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.setDrawFilter(mCanvasFilter);
		ALog.e("", "mPositionImageSelected : " + mPositionImageSelected + " - mIsMultitouch : " + mIsMultitouch + " - mIsSelectObject : " + sIsSelectObject);

		// An empty draw copy is refilled from mImages before painting.
		if (mImagesSelected.isEmpty()) {
			mImagesSelected.addAll(mImages);
		}
		int sizeOfImages = mImagesSelected.size();
		checkPositionImageSelected(sizeOfImages);
		Boolean lastPhotoBuyItem = false;
		ImageItem itemDraw;
		for (int i = 0; i < sizeOfImages; i++) {
			itemDraw = (ImageItem)mImagesSelected.get(i);
			try{
				itemDraw.draw(canvas);
			}catch(RuntimeException e){
				e.printStackTrace();
			}
			// The selected entity's bounds are widened by the outline size on each side, and the
			// centre is their midpoint. For example, with a size of 5, bounds from 100 to 300
			// become 95 to 305 with the centre at 200.
			if (i == mPositionImageSelected) {
				mMinX = mImagesSelected.get(i).getMinX() - Define.SIZE_LINE_AND_DISTANCE_BETWEEN_IMAGE_LINE;
				mMinY = mImagesSelected.get(i).getMinY() - Define.SIZE_LINE_AND_DISTANCE_BETWEEN_IMAGE_LINE;
				mMaxX = mImagesSelected.get(i).getMaxX() + Define.SIZE_LINE_AND_DISTANCE_BETWEEN_IMAGE_LINE;
				mMaxY = mImagesSelected.get(i).getMaxY() + Define.SIZE_LINE_AND_DISTANCE_BETWEEN_IMAGE_LINE;
				mAngle = mImagesSelected.get(i).getAngle();
				mDx = (mMinX + mMaxX) / 2;
				mDy = (mMinY + mMaxY) / 2;
			}
			// plus button of a photo template
			int index = ((ImageItem) mImagesSelected.get(i)).getIndexOfPlus();
			if (index != -1) {
				ImageItem plus = (ImageItem) mImagesPlus.get(index);
				if (plus.isTemplate()) {
					plus.draw(canvas);
					if (i == mPositionImageSelected) {
						lastPhotoBuyItem = true;
					}
				}
			}
			// The outline is drawn once, after the last entity, and only while the activity
			// reports unsaved work, a selection exists, the touch state allows it and the selected
			// entity is not a template with a visible plus button.
			if ((i == sizeOfImages - 1) && NewEditPhotoActivity.sIsNotSave && (!mIsMultitouch || sIsSelectObject) && mPositionImageSelected != -1 && lastPhotoBuyItem == false) {
				mPaint.setAlpha(150);
				mPaint.setAntiAlias(true);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeJoin(Paint.Join.ROUND);
				mPaint.setStrokeCap(Paint.Cap.ROUND);
				mPaint.setStrokeWidth(Define.SIZE_LINE_AND_DISTANCE_BETWEEN_IMAGE_LINE);

				// The canvas is rotated about the outline centre, converting the angle from
				// radians to degrees; for example, 1.5708 gives 90. The rotation is undone after
				// the path is drawn.
				canvas.translate(mDx, mDy);
				canvas.rotate(mAngle * 180 / 3.1415927f);
				canvas.translate(-mDx, -mDy);

				mPointMaxMax.set(mMaxX, mMaxY);
				mPointMinMin.set(mMinX, mMinY);
				mPointMaxMin.set(mMaxX, mMinY);
				mPointMinMax.set(mMinX, mMaxY);

				mPoints.clear();

				mPoints.add(mPointMinMin);
				mPoints.add(mPointMaxMin);
				mPoints.add(mPointMaxMax);
				mPoints.add(mPointMinMax);

				mPath.reset();

				// The path runs from min-min to max-min, then max-max, then min-max, and closes
				// back at min-min.
				for (int a = 0; a < mPoints.size(); a++) {
					PointF point = mPoints.get(a);
					if (a == 0) {
						mPath.moveTo(point.x, point.y);
					} else {
						mPath.lineTo(point.x, point.y);
						if (a == mPoints.size() - 1) {
							point = mPoints.get(0);
							mPath.lineTo(point.x, point.y);
						}
					}
				}

				canvas.drawPath(mPath, mPaint);

				canvas.translate(mDx, mDy);
				canvas.rotate(-mAngle * 180 / 3.1415927f);
				canvas.translate(-mDx, -mDy);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch cancels a pending draft save. If the activity hides a pager dialog on this
		// touch, false is returned so the view does not take the gesture.
		if (NewEditPhotoActivity.getInstance() != null) {
			NewEditPhotoActivity.getInstance().cancelSaveDraftAsync();
			if (NewEditPhotoActivity.getInstance().hidePagerDialog()) {
				return false;
			}	
		}
		ALog.i("photoview ontouch", "width-height:"+this.getWidth()+"-"+this.getHeight());
		// getAction() is not masked, so down and up events for secondary fingers match no case and
		// reach only the controller.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				ALog.e("ACTION", "ACTION_DOWN ACTION_DOWN ACTION_DOWN ");
				isNotSelected = false;
				timeDown = System.currentTimeMillis();
				// Since this test comes right after the increment, it only fires if the count had
				// already gone below 0.
				numOfTouch++;
				if (numOfTouch < 1) {
					FFF = false;
				}
				if (FFF) {
					break;
				}
				// The draw copy is resynced, which undoes any moveFrontSelect order. A press
				// inside the previous entity's box keeps the selection; a press outside clears
				// sIsSelectObject, and a press with no previous entity also hides the buttons.
				mImagesSelected.clear();
				mImagesSelected.addAll(mImages);
				sSelected = false;
				if (mPreviousEntity != null) {
					ALog.e("ACTION***********", "ACTION_DOWN mPreviousEntity != null: " + sIsSelectObject + "- " + mPositionImageSelected);
					if (event.getY() < mPreviousEntity.getMaxY() && event.getY() > mPreviousEntity.getMinY() && event.getX() < mPreviousEntity.getMaxX() && event.getX() > mPreviousEntity.getMinX()) {
						mIsMultitouch = false;
					} else {
						sIsSelectObject = false;
						mIsMultitouch = true;
						isNotSelected = true;
						ALog.e("", "0000000000000000000000000000000000000000000000");
					}
				} else {
					sIsSelectObject = false;
					mIsMultitouch = true;
					ALog.e("", "1111111111111111111111111111111111111111111111");
					if(NewEditPhotoActivity.getInstance()!=null){
						NewEditPhotoActivity.getInstance().hideButton();	
					}
				}
				this.invalidate();
				break;
			case MotionEvent.ACTION_UP:
				if (sIsSelectObject == false) {
					if (NewEditPhotoActivity.getInstance()!=null) {
						NewEditPhotoActivity.getInstance().hideButton();	
					}
				}
				numOfTouch--;
				ALog.e("ACTION", "ACTION_UP ACTION_UP ACTION_UP ACTION_UP");
				timeUp=System.currentTimeMillis();
				if(numOfTouch<1){
					FFF = false;
				}
				// When a single-object gesture ends, the metadata of all entities is saved on a
				// new thread.
				if (!mIsMultitouch) {
					if (mImages.size() > 0) {
						
						ImageItem selectedItem = mPreviousEntity;
						new Thread(new Runnable() {
							@Override
							public void run() {
								NewEditPhotoActivity.getInstance().updateAllMetadataImageItemDraft();
							}
						}).start();
					}
				}
				this.invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				ALog.e("ACTION", "ACTION_MOVE ACTION_MOVE ACTION_MOVE ACTION_MOVE");
				if (FFF) {
					break;
				}
				timeMove = System.currentTimeMillis();
				// During a move, re-entering the previous entity's box sets mIsMultitouch to
				// false; leaving the box does not set it back to true.
				if (mPreviousEntity != null) {
					if (event.getY() < mPreviousEntity.getMaxY() && event.getY() > mPreviousEntity.getMinY() && event.getX() < mPreviousEntity.getMaxX() && event.getX() > mPreviousEntity.getMinX()) {
						mIsMultitouch = false;
					}
				} else {
					sIsSelectObject = false;
					mIsMultitouch = true;
				}
				this.invalidate();
				break;
		}
		// Every event is forwarded, including those handled above, and the controller's result
		// decides whether the view keeps receiving the gesture.
		return multiTouchController.onTouchEvent(event);
	}

	public void loadImages(Context context) {
		int mImageSize = mImages.size();
		for (int i = 0; i < mImageSize; i++) {
			// Integer division happens before the conversion to float, so a width of 1081 gives a
			// centre x of 540.
			float widthCanvas = mWidth / 2;
			float heightCanvas = mHeight / 2;
			mImages.get(i).load(context, widthCanvas, heightCanvas);
		}
	}

	public void unloadImages() {
		int mImageSize = mImages.size();
		for (int i = 0; i < mImageSize; i++) {
			mImages.get(i).unload();
		}
	}

	@Override
	public MultiTouchEntity getDraggableObjectAtPoint(PointInfo touchPoint) {
		// A press while the menu is shown dismisses it and clears the selection before the hit
		// test.
		if (mIsDisplay) {
			mIsDisplay = false;
			NewEditPhotoActivity.getInstance().mImgvPin.setVisibility(View.INVISIBLE);
			mPreviousEntity = null;
			mPositionImageSelected = -1;
			ALog.i("", "getDraggableObjectAtPoint mPreviousEntity = null; mPositionImageSelected = -1;");
		}
		float x = touchPoint.getX(), y = touchPoint.getY();

		// topmost entity under the point wins
		for (int i = mImages.size() - 1; i >= 0; i--) {
			// Hit-testing goes from the top layer down; for example, with overlapping entities at
			// indices 1 and 3, index 3 is chosen and selected.
			ImageItem im = (ImageItem) mImages.get(i);
			if (im.containsPoint(x, y)) {
				mPositionImageSelected = i;
				return im;
			} else {
				continue;
			}
		}
		return null;
	}

	@Override
	public void getPositionAndScale(MultiTouchEntity entity, PositionAndScale objPosAndScaleOut) {
		// Reports the entity's current placement in the form the controller starts from, using one
		// scale equal to the average of scaleX and scaleY.
		objPosAndScaleOut.set(entity.getCenterX(), entity.getCenterY(), (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, (entity.getScaleX() + entity.getScaleY()) / 2,
				(mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, entity.getScaleX(), entity.getScaleY(), (mUIMode & UI_MODE_ROTATE) != 0, entity.getAngle());
	}

	@Override
	public boolean setPositionAndScale(MultiTouchEntity entity, PositionAndScale newImgPosAndScale, PointInfo touchPoint) {
		// While the menu is shown, moves are refused and the drag flag is cleared.
		if (!mIsDisplay) {
			currTouchPoint.set(touchPoint);
			// mIsDrag is set before the join so that the watcher loop exits; otherwise the join
			// would wait until the 500 ms hold ran out.
			mIsDrag = true;
			// wait until the thread started in selectObject is terminated
			if(mThread != null){
				try {
					mThread.join();
				} catch (InterruptedException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
			// The view repaints only when the entity accepts the new placement.
			boolean ok = ((ImageItem) entity).setPos(newImgPosAndScale);
			if (ok) {
				this.invalidate();
			}
			return ok;
		} else {
			mIsDrag = false;
			return false;
		}
	}

	/**
	 * Called by the controller with the pressed entity, or with null. A press selects the entity,
	 * records its starting placement for redo() and starts the long-press watcher. A null call
	 * within 200 ms of the last press, after a drag began, reselects the previous entity and marks
	 * the menu as shown.
	 */
	@Override
	public void selectObject(MultiTouchEntity entity, PointInfo touchPoint) {
		ALog.e("", "selectObject selectObject selectObject");
		currTouchPoint.set(touchPoint);
		if (entity != null) {
			sSelected = true;
			sIsSelectObject = true;
			mPositionImageSelected = mImages.indexOf(entity);
			mPreviousEntity = (ImageItem) entity;

			// A TRANSITION entry is recorded only for single-touch presses, so pinch gestures
			// cannot be reversed through redo().
			if (!touchPoint.isMultiTouch()) {
				PositionAndScale psa = retrievePositionFromEntity(entity);
				RedoObject redoObject = new RedoObject(mPositionImageSelected, null, psa, RedoType.TRANSITION);
				mRedoStack.push(redoObject);
				checkLimitedRedo();
			}

			mPreviousTime = new Date().getTime();
			// The menu y sits 100 px above the touch, and a negative result is pushed down by 120;
			// for example, a touch at 30 gives -70 and then 50, while a touch at 400 gives 300.
			int posY = (int) touchPoint.getY() - 100;

			final int pinX = (int) mPreviousEntity.getMaxX();
			final int pinY = (int) mPreviousEntity.getMaxY();
			if (posY < 0) {
				posY += 120;
			} else {
				if (posY > mHeight) {
					posY -= 100;
				}
			}
			if (!mIsDisplay && !touchPoint.isMultiTouch()) {
				final int y = posY;
				// waits until the touch is held for more than 500 ms without dragging
				Runnable dragWatcher = new Runnable() {
					@Override
					public void run() {
						// Busy-waits on the flags. Once more than 500 ms have passed since the
						// press with no drag, it sets mIsDisplay and posts the entity's corner and
						// type to mHandler. A drag, or a display flag set elsewhere, ends the loop
						// without posting.
						while ((!mIsDrag) & (!mIsDisplay)) {
							if (new Date().getTime() - mPreviousTime <= 500 || mIsDisplay) {
								continue;
							}
							mIsDisplay = true;
							Bundle data = new Bundle();
							data.putInt("y", y);
							data.putInt("pinX", pinX);
							data.putInt("pinY", pinY);
							if (mPreviousEntity != null && mPreviousEntity.getmType() == ImageEntityType.ITEM) {
								data.putString("type", "ITEM");
							} else if (mPreviousEntity != null && mPreviousEntity.getmType() == ImageEntityType.PHOTO) {
								data.putString("type", "PHOTO");
							} else {
								data.putString("type", "TEXT");
							}
							Message mHandlerMessage = new Message();
							mHandlerMessage.setData(data);
							ImageItem mImageItem = mPreviousEntity;
							// The selection index is refreshed from mPreviousEntity, which may
							// have changed layer since the press.
							mPositionImageSelected = mImages.indexOf(mImageItem);
							mHandler.sendMessage(mHandlerMessage);
							return;
						}
					}
				};
				mThread = new Thread(dragWatcher);
				mThread.start();
			} else {
				// A multi-touch press, or a press while the menu is shown, clears the previous
				// entity and hides the pin. With more than one pointer, FFF is set so later events
				// skip the selection logic; with one pointer, the selection is cleared.
				mIsDisplay = false;
				mPreviousEntity = null;
				NewEditPhotoActivity.getInstance().mImgvPin.setVisibility(View.INVISIBLE);
				int numTouchPoints = touchPoint.getNumTouchPoints();
				if (numTouchPoints > 1) {
					FFF = true;
				} else {
					mPositionImageSelected = -1;
				}
				ALog.i("", "mPreviousEntity = null; mPositionImageSelected = -1;");
			}
		} else if ((new Date().getTime() - mPreviousTime < 200) && mIsDrag && !mIsDisplay) {
			try {
				mIsDrag = false;
				mIsDisplay = true;
				int x = (int) touchPoint.getY();
				int y_temp = x;
				final int y = y_temp - 100;

				if (y < 0) {
					y_temp += 20;
				} else {
					if (y_temp > mHeight) {
						y_temp -= 20;
					}
				}
				final int mid = this.mHeight / 2;
				final int pinX = (int) mPreviousEntity.getMaxX();
				final int pinY = (int) mPreviousEntity.getMaxY();
				ImageItem mImageItem = mPreviousEntity;
				mPositionImageSelected = mImages.indexOf(mImageItem);
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
		} else {
			// Any other null call just ends the drag state.
			mIsDrag = false;
		}
	}

	/**
	 * Grab areas are not used: this method always returns false.
	 */
	@Override
	public boolean pointInObjectGrabArea(PointInfo touchPoint, MultiTouchEntity entity) {
		return false;
	}

	/**
	 * Static handler that receives the watcher's message. The no-argument Handler binds to the
	 * looper of the thread that initializes the class.
	 */
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String stringType = data.getString("type");
			int y = data.getInt("y");

			ImageEntityType type = ImageEntityType.ITEM;
			if (stringType.equalsIgnoreCase("ITEM")) {
				type = ImageEntityType.ITEM;
			} else if (stringType.equalsIgnoreCase("PHOTO")) {
				type = ImageEntityType.PHOTO;
			} else {
				type = ImageEntityType.TEXT;
			}
			// Calls the activity's displayBar if the activity exists.
			if (NewEditPhotoActivity.getInstance() != null) {
				NewEditPhotoActivity.getInstance().displayBar();
			}
		}
	};

	/**
	 * Retrieve position and scale to PositionAndScale object from a given entity
	 * 
	 * @param entity
	 *            get position and scale by an entity
	 * @return PositionAndScale
	 */
	private PositionAndScale retrievePositionFromEntity(MultiTouchEntity entity) {
		// Captures the centre, scales and angle in the form getPositionAndScale reports, so that
		// setPos can restore them later.
		PositionAndScale positionAndScale = null;
		positionAndScale = new PositionAndScale();
		final float entityScaleX = entity.getScaleX();
		final float entityScaleY = entity.getScaleY();
		positionAndScale.set(entity.getCenterX(), entity.getCenterY(), (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, (entityScaleX + entityScaleY) / 2, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, entityScaleX, entityScaleY, (mUIMode & UI_MODE_ROTATE) != 0, entity.getAngle());
		return positionAndScale;
	}

	/**
	 * Called after each push: when the stack reaches the limit, the oldest entry is dropped. For
	 * example, with a limit of 10, the tenth push brings the size to 10 and the oldest entry is
	 * then removed, leaving 9.
	 */
	private void checkLimitedRedo() {
		if (Define.LIMITED_REDO && mRedoStack.size() >= Define.MAX_REDO_NUMBER) {
			mRedoStack.remove(mRedoStack.firstElement());
		}
	}

	@Override
	public String toString() {
		String simpleString = "";
		simpleString = "mImages leng: " + mImages.size();
		simpleString += "mImages toString: " + mImages.toString();
		String imageString = "photoView: " + simpleString;
		return imageString;
	}

	/**
	 * Create bitmap of the image view
	 * 
	 * @return Bitmap
	 */
	public Bitmap getBitmap(int w, int h, Drawable bg) {
		// The background is stretched to w×h, or white is used when it converts to null. Every
		// entity in mImages is then painted bottom to top, without the selection outline or plus
		// buttons. Returns null if the bitmap cannot be allocated.
		Bitmap drawCache = EncodeImageUtil.drawableToBitmap(bg);
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError eror) {
			eror.printStackTrace();
			return null;
		}
		Canvas canvas = new Canvas(bitmap);
		canvas.setDrawFilter(mCanvasFilter);
		if (drawCache != null) {
			canvas.drawBitmap(drawCache, new Rect(0, 0, drawCache.getWidth(), drawCache.getHeight()), new Rect(0, 0, w, h) , null);
		} else {
			// Render white background
			final Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			canvas.drawRect(0, 0, w, h, paint);
		}
		for (int i = 0; i < mImages.size(); i++) {
			// Draw each bitmap as overlay
			try{
				// An entity whose draw throws is logged and skipped, so the rest of the picture is
				// still rendered.
				mImages.get(i).draw(canvas);
			}catch (RuntimeException e){
				ALog.e("trying to use a recycled bitmap", "trying to use a recycled bitmap");
			}
		}
		return bitmap;
	}
	
	/**
	 * Returns the selected entity from the draw copy, clamping an index past the end to the last
	 * entry; for example, index 5 with 3 entries returns index 2. Returns null when there is no
	 * selection or the list is empty.
	 */
	public MultiTouchEntity getCurrentSelectedImg(){
		MultiTouchEntity lastEntity = null;
		if(!mImagesSelected.isEmpty()){
			if(mPositionImageSelected!=-1){		
				if (mPositionImageSelected >= mImagesSelected.size()) {
					lastEntity = mImagesSelected.get(mImagesSelected.size() - 1);
				} else {
					lastEntity = mImagesSelected.get(mPositionImageSelected);
				}	
			}
		}
		return lastEntity;
	}

	/**
	 * redo() hands this drawable back to the activity as the background to restore.
	 */
	public void pushChangeBackgroundToStack(Drawable drawable) {
		RedoObject redoObject = new RedoObject(drawable, RedoType.CHANGE_BACKGROUND);
		mRedoStack.push(redoObject);
	}

	/**
	 * For a valid selection, a template photo opens the template dialog; any other entity shows
	 * the action buttons and a pin at its bottom-right corner.
	 */
	public void displayBar() {
		ALog.e("displayBar","mPreviousEntity: " + mPreviousEntity + " - mPositionImageSelected: " + mPositionImageSelected);
		if (mPositionImageSelected!=-1 && mPositionImageSelected >= 0 && mPositionImageSelected < mImages.size()) {
			ImageItem currentItemImg = (ImageItem) mImages.get(mPositionImageSelected);
			if (currentItemImg.getmType() == ImageEntityType.PHOTO && (currentItemImg.isTemplate())) {
				NewEditPhotoActivity.getInstance().showPhotoDialogTemplate();
			} else {
				int mPinX = (int) currentItemImg.getMaxX();
				int mPinY = (int) currentItemImg.getMaxY();				
				NewEditPhotoActivity.getInstance().displayButton(0, currentItemImg.getmType(), currentItemImg);
				NewEditPhotoActivity.getInstance().displayPin(mPinX, mPinY, currentItemImg.getmType(),
				currentItemImg);
			}
		}
	}

	/**
	 * The value is stored unchecked: onDraw and getCurrentSelectedImg clamp indices past the end,
	 * and displayBar ignores them.
	 */
	public void setPositionImageSelected(int mPositionImageSelected) {
		this.mPositionImageSelected = mPositionImageSelected;
	}
	
	private void checkPositionImageSelected(int size) {
	}
}
