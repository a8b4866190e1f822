/*
 * Lets the user cut a region out of a photo, either by tracing an outline with a finger (DRAW
 * mode, handled by ImagePainter2) or by placing a mask shape over it (IMAGE_MASK mode, handled by
 * CropImageMask2). The mask is scaled and rotated by dragging a pin image. The photo arrives
 * through the static setSourceBitmap before launch, and the result leaves through the static
 * getCroppedBitmap; the activity finishes with RESULT_OK only when a cropped bitmap exists.
 * Built-in masks come from drawables indexed by thumbnail position minus one, and downloaded masks
 * are read from the database by LoadMaskCategory and appended to the same thumbnail strip. Work
 * that needs measured view sizes is deferred to global layout listeners, and the Done button runs
 * CropImageTask, which picks the crop path from mMode.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.newcropimage;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.config.Define;
import jp.co.veldavik.android.papelook.hellokittycollage.cropimage.CropImageMask;
import jp.co.veldavik.android.papelook.hellokittycollage.cropimage.GlassLayout;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.http.HttpUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.HomeScreenActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities.FeaturedActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DialogUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

/**
 * Implements OnTouchListener only for the pin image; onTouch turns pin drags into scale and
 * rotation of the mask matrix.
 */
public class CropImageActivity2 extends BaseActivity implements OnTouchListener {
	/**
	 * Request code for the mask store screen; onActivityResult rebuilds the downloaded mask
	 * thumbnails only when that screen returns RESULT_OK.
	 */
	public static final int VIEW_FEATURE_REQUEST_CODE = 1111;
	/**
	 * File name shared by the external and internal temp-folder delete helpers.
	 */
	public static final String CROPPED_IMAGE_NAME = "croppedImage.png";
	public static final String IMAGE_FILE_NAME = "imageFileName";
	/**
	 * Bundle keys for the painter's drawing state, written in onSaveInstanceState and read back in
	 * the layout listener set up by onCreate.
	 */
	public static final String END_DRAWING = "end_drawing";
	public static final String POINT_LIST = "point_list";
	/**
	 * Bundle key whose value is the internal-storage file name holding the source bitmap, not the
	 * bitmap itself.
	 */
	public static final String SOURCE_BITMAP = "source_bitmap";
	/**
	 * Set by the thumbnail handlers: true when the picked mask differs from the one passed in by
	 * intent (mask_id or mask_product_id), false when it is the same one; left unchanged when no
	 * mask was passed in.
	 */
	public static boolean sUseOtherMask = false;
	private static final String TEMP_FOLDER_NAME = "temp";

	/**
	 * Internal-storage file used to keep the source bitmap across activity recreation.
	 */
	private static final String SOURCE_IMAGE_NAME = "sourceImage.png";
	/**
	 * Gray and colored thumbnails of downloaded mask categories; index i in both matches
	 * mMaskCategoryList, mMaskNameList and mMaskLlList, and a failed decode stores null so the
	 * indices stay aligned.
	 */
	private ArrayList<Bitmap> mGrayThumbList;
	private ArrayList<Bitmap> mThumbList;
	/**
	 * Number of built-in thumbnail slots: slot 0 is the freehand drawing option, and slots 1 to 15
	 * map to the 15-entry mask arrays at index position - 1.
	 */
	private static final int THUMBNAIL_COUNT = 16;
	/**
	 * Content descriptions used by mButtonClickListener to tell the two buttons apart, since both
	 * share one listener.
	 */
	private static final String CANCEL_BUTTON = "Cancel and Clear Button";
	private static final String DONE_BUTTON = "Done Button";
	/**
	 * When true at the end of LoadMaskCategory, the strip is scrolled to its right end so newly
	 * downloaded masks are visible, and the flag is reset.
	 */
	public static boolean sIsDownloadMask = false;

	/**
	 * Built-in mask drawables used by crop, indexed by thumbnail position - 1; the chosen id is
	 * kept in maskResId, and a positive value there selects the resource path in crop.
	 */
	private static final int[] MASK_RES_IDS = new int[] { R.drawable.mask1,
			R.drawable.mask2, R.drawable.mask3, R.drawable.mask4,
			R.drawable.mask5, R.drawable.mask6, R.drawable.mask7,
			R.drawable.mask8, R.drawable.mask9, R.drawable.mask10,
			R.drawable.mask11, R.drawable.mask12, R.drawable.mask13,
			R.drawable.mask14, R.drawable.mask15 };

	private static final int[] MASK_IMAGES = new int[] { R.drawable.mask1,
			R.drawable.mask2, R.drawable.mask3, R.drawable.mask4,
			R.drawable.mask5, R.drawable.mask6, R.drawable.mask7,
			R.drawable.mask8, R.drawable.mask9, R.drawable.mask10,
			R.drawable.mask11, R.drawable.mask12, R.drawable.mask13,
			R.drawable.mask14, R.drawable.mask15 };
	/**
	 * Mask images loaded at screen size and shown while a built-in mask is placed; indexed like
	 * MASK_RES_IDS.
	 */
	private static final int[] MASK_IMAGE_BACKGROUND = new int[] {
			R.drawable.mask1_background, R.drawable.mask2_background,
			R.drawable.mask3_background, R.drawable.mask4_background,
			R.drawable.mask5_background, R.drawable.mask6_background,
			R.drawable.mask7_background, R.drawable.mask8_background,
			R.drawable.mask9_background, R.drawable.mask10_background,
			R.drawable.mask11_background, R.drawable.mask12_background,
			R.drawable.mask13_background, R.drawable.mask14_background,
			R.drawable.mask15_background };
	/**
	 * Colored thumbnails for the selected slot; GRAY_THUMBNAILS below hold the same slots for
	 * unselected ones, and changeThumbnails swaps between them.
	 */
	private static final int[] THUMBNAILS = new int[] { R.drawable.thumbnail0,
			R.drawable.thumbnail1, R.drawable.thumbnail2, R.drawable.thumbnail3,
			R.drawable.thumbnail4, R.drawable.thumbnail5, R.drawable.thumbnail6,
			R.drawable.thumbnail7, R.drawable.thumbnail8, R.drawable.thumbnail9,
			R.drawable.thumbnail10, R.drawable.thumbnail11,
			R.drawable.thumbnail12, R.drawable.thumbnail13, R.drawable.thumbnail14,
			R.drawable.thumbnail15, };

	private static final int[] GRAY_THUMBNAILS = new int[] {
			R.drawable.thumbnail0_gray, R.drawable.thumbnail1_gray,
			R.drawable.thumbnail2_gray, R.drawable.thumbnail3_gray,
			R.drawable.thumbnail4_gray, R.drawable.thumbnail5_gray,
			R.drawable.thumbnail6_gray, R.drawable.thumbnail7_gray,
			R.drawable.thumbnail8_gray, R.drawable.thumbnail9_gray,
			R.drawable.thumbnail10_gray, R.drawable.thumbnail11_gray,
			R.drawable.thumbnail12_gray, R.drawable.thumbnail13_gray,
			R.drawable.thumbnail14_gray, R.drawable.thumbnail15_gray };

	private static final int[] THUMBNAIL_TITLES = new int[] {
			R.string.thumbnail0, R.string.thumbnail1, R.string.thumbnail2,
			R.string.thumbnail3, R.string.thumbnail4, R.string.thumbnail5,
			R.string.thumbnail6, R.string.thumbnail7, R.string.thumbnail8,
			R.string.thumbnail9, R.string.thumbnail10, R.string.thumbnail11,
			R.string.thumbnail12, R.string.thumbnail13 };

	/**
	 * View ids resolved in onCreate into mThumbnailImageViews and mThumbnailTextViews, in the same
	 * slot order as the thumbnail arrays.
	 */
	private static final int[] THUMBNAIL_IMAGE_VIEW_IDS = new int[] {
			R.id.thumbnailImageView0, R.id.thumbnailImageView1,
			R.id.thumbnailImageView2, R.id.thumbnailImageView3,
			R.id.thumbnailImageView4, R.id.thumbnailImageView5,
			R.id.thumbnailImageView6, R.id.thumbnailImageView7,
			R.id.thumbnailImageView8, R.id.thumbnailImageView9,
			R.id.thumbnailImageView10, R.id.thumbnailImageView11,
			R.id.thumbnailImageView12, R.id.thumbnailImageView13,
			R.id.thumbnailImageView14, R.id.thumbnailImageView15, };

	private static final int[] THUMBNAIL_TEXT_VIEW_IDS = new int[] {
			R.id.thumbnailTextView0, R.id.thumbnailTextView1,
			R.id.thumbnailTextView2, R.id.thumbnailTextView3,
			R.id.thumbnailTextView4, R.id.thumbnailTextView5,
			R.id.thumbnailTextView6, R.id.thumbnailTextView7,
			R.id.thumbnailTextView8, R.id.thumbnailTextView9,
			R.id.thumbnailTextView10, R.id.thumbnailTextView11,
			R.id.thumbnailTextView12, R.id.thumbnailTextView13,
			R.id.thumbnailTextView14, R.id.thumbnailTextView15, };

	/**
	 * Crop result, set by CropImageTask and read by other screens through getCroppedBitmap; it
	 * stays in this static after the activity finishes until clearCroppedBitmap is called.
	 */
	private static Bitmap CROPPED_BITMAP;
	/**
	 * Photo being cropped, shared as a static: set by setSourceBitmap, reloaded from internal
	 * storage after process recreation, and set to null once a crop finishes.
	 */
	private static Bitmap sSourceBitmap;
	private ImageView[] mThumbnailImageViews = new ImageView[THUMBNAIL_COUNT];
	private TextView[] mThumbnailTextViews = new TextView[THUMBNAIL_COUNT];
	private GlassLayout mGlassLayout;
	private Button mCancelButton, mDoneButton;
	private ImagePainter2 mImagePainter;
	private ImageView mMaskImageView, mImgvPin;
	private LinearLayout mLlThumbnailList;
	/**
	 * Starts in DRAW and switches to IMAGE_MASK on the first mask pick; CropImageTask uses it to
	 * choose between the painter's own crop and the mask crop.
	 */
	private Mode mMode = Mode.DRAW;
	private HorizontalScrollView mScrollView;
	/**
	 * Measured height of the thumbnail strip, subtracted from the screen height in
	 * getImagePainterDimension.
	 */
	private int mSvHeight;
	private ImageView mImvMore;
	/**
	 * mPaddingW and mPaddingH are set by getBeforeBitmap and shift the photo in crop; mWidthMask
	 * and mHeightMask always hold the output size of the last loadMaskImage call.
	 */
	public int mPaddingW = 0, mPaddingH = 0, mWidthMask, mHeightMask;
	/**
	 * maskResId holds the chosen built-in mask drawable, or -1 when a downloaded mask product is
	 * used; mMaskId is the built-in slot passed in by intent, 0 meaning none.
	 */
	private int maskResId, mTitleHeight, mMaskId = 0;
	private String mMaskProductId = "";
	/**
	 * Read from the intent and treated as radians: crop converts it with Math.toDegrees and
	 * applies it only when mMaskId > 0.
	 */
	private float mMaskRotation = 0.0f;
	private CropImageMask2 mImageMaskClip;
	/**
	 * Downloaded mask product whose image crop loads when maskResId is not positive.
	 */
	private TableItemProduct mMaskProduct;
	private ArrayList<TableItemCategory> mMaskCategoryList;
	private ArrayList<String> mMaskNameList;
	private RelativeLayout mTitleLayout, mSwitchLayout;
	private Bitmap maskBitmap;
	/**
	 * Layouts appended to the strip for downloaded masks, in the same order as mGrayThumbList and
	 * mThumbList.
	 */
	private ArrayList<LinearLayout> mMaskLlList = new ArrayList<LinearLayout>();
	/**
	 * mSelectedImgScale and mSelectedAngle are the base values a pin drag multiplies and adds to;
	 * mAngleLine1 is the pin's angle around the mask centre, in degrees, when the drag starts.
	 */
	private float mSelectedImgScale = 1.0f, mAngleLine1, mSelectedAngle;
	/**
	 * mD1 is the distance from the mask centre to the pin at drag start, and mD2 is the current
	 * distance; their ratio gives the new scale.
	 */
	private double mD1, mD2;

	/**
	 * True from ACTION_DOWN to ACTION_UP on the pin and exposed through getIsPinTouching.
	 */
	private boolean mIsPinTouching = false;
	/**
	 * Offset between the finger's raw position and the pin's top-left corner, so the pin keeps its
	 * grip point instead of jumping under the finger.
	 */
	private int mDetaTouchX, mDetaTouchY;
	/**
	 * Computed by CropImageTask from the mask's position, angle and scale; crop negates them to
	 * get the drawing origin of the photo.
	 */
	float mSubCenterX, mSubCenterY;
	/**
	 * mSaveMatrix snapshots the mask matrix at ACTION_DOWN, and each move rebuilds from it so
	 * scale and rotation do not compound between move events.
	 */
	private Matrix mSaveMatrix = new Matrix(), mMaskMatrix;
	/**
	 * Mask scale at drag start, multiplied by the drag's scale ratio to set the new mask scale.
	 */
	private float mLastScale = 1.0f;

	@SuppressWarnings("unchecked")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ALog.e("CropImageActivity2",
				"==================================================================================");

		// requestFeature must be called before setContentView, or the platform throws.
		getWindow().requestFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.clip_image);

		// Each slot's image and label share one click listener, so tapping either one selects that
		// slot.
		for (int i = 0; i < THUMBNAIL_COUNT; i++) {
			mThumbnailImageViews[i] = (ImageView) findViewById(THUMBNAIL_IMAGE_VIEW_IDS[i]);
			mThumbnailTextViews[i] = (TextView) findViewById(THUMBNAIL_TEXT_VIEW_IDS[i]);

			mThumbnailImageViews[i].setOnClickListener(mThumbnailClickListener);
			mThumbnailTextViews[i].setOnClickListener(mThumbnailClickListener);
		}

		mLlThumbnailList = (LinearLayout) findViewById(R.id.llThumbnailList);
		mTitleLayout = (RelativeLayout) findViewById(R.id.titleLayout);
		mSwitchLayout = (RelativeLayout) findViewById(R.id.rl_switch_crop);
		mScrollView = (HorizontalScrollView) findViewById(R.id.thumbnailScrollView);

		mCancelButton = (Button) findViewById(R.id.cancelButton);
		mCancelButton.setOnClickListener(mButtonClickListener);
		mCancelButton.setContentDescription(CANCEL_BUTTON);

		mDoneButton = (Button) findViewById(R.id.doneButton);
		mDoneButton.setOnClickListener(mButtonClickListener);
		mDoneButton.setContentDescription(DONE_BUTTON);

		mImvMore = (ImageView) findViewById(R.id.imgvMoreMaskProduct);
		mImvMore.setVisibility(View.VISIBLE);

		// Runs in the background; its onPostExecute appends the downloaded thumbnails and
		// auto-selects the one matching mMaskProductId, reading that field at the time it runs.
		new LoadMaskCategory().execute();
		if (HomeScreenActivity.sIsNewMask) {
			ImageView imvNew = (ImageView) findViewById(R.id.iv_more_mask_new);
			imvNew.setVisibility(View.VISIBLE);
		}

		mImgvPin = (ImageView) findViewById(R.id.imgvPin);
		mImgvPin.setOnTouchListener(this);
		// Records the title bar height once after the first layout and then removes the listener,
		// so later layouts do not fire it again.
		mTitleLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						mTitleHeight = mTitleLayout.getHeight();
						ViewTreeObserver observer = mTitleLayout
								.getViewTreeObserver();
						// removeOnGlobalLayoutListener exists from API 16; older systems only have
						// the deprecated name.
						if (Build.VERSION.SDK_INT >= 16) {
							observer.removeOnGlobalLayoutListener(this);
						} else {
							observer.removeGlobalOnLayoutListener(this);
						}

					}
				});
		// Once the thumbnail strip is measured, sets up the painter and the mask helper;
		// getImagePainterDimension needs mSvHeight, so this work cannot run earlier in onCreate.
		mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						mSvHeight = mScrollView.getHeight();
						ViewTreeObserver observer = mScrollView
								.getViewTreeObserver();
						mGlassLayout = (GlassLayout) findViewById(R.id.glassLayout);
						mImagePainter = (ImagePainter2) findViewById(R.id.sourceImageView);
						mImagePainter.setClipImageActivity(CropImageActivity2.this);

						// On recreation, restores whether drawing had ended and the traced points
						// before any mask handling runs.
						if (savedInstanceState != null) {
							mImagePainter.setEndDrawing(savedInstanceState
									.getBoolean(END_DRAWING));
							mImagePainter
									.setPointList((ArrayList) savedInstanceState
											.getSerializable(POINT_LIST));
						}

						mMaskImageView = (ImageView) findViewById(R.id.maskImageView);
						// The mask helper starts out holding the photo itself, wrapped to its
						// content; picking a mask later replaces its bitmap.
						mImageMaskClip = new CropImageMask2(
								CropImageActivity2.this);

						mImageMaskClip.setSourceBitmap(sSourceBitmap, true);
						mImageMaskClip.setWrappedContentLayout();
						ALog.e("SCALE IMAGe  :", "scale image :"
								+ mImageMaskClip.getScale() + "\n Source bmp:"
								+ sSourceBitmap);

						if (Build.VERSION.SDK_INT >= 16) {
							observer.removeOnGlobalLayoutListener(this);
						} else {
							observer.removeGlobalOnLayoutListener(this);
						}
						// Reads the mask the caller had applied before. A mask_id above 0 must lie
						// in 1 to 15; it selects that slot through performClick, which runs
						// mThumbnailClickListener and enters mask mode, and it hides the store
						// button.
						mMaskRotation = getIntent().getFloatExtra(
								"mask_rotation", 0.0f);
						mMaskId = getIntent().getIntExtra("mask_id", 0);
						mMaskProductId = getIntent().getStringExtra(
								"mask_product_id");
						if (mMaskId > 0) {
							mThumbnailImageViews[mMaskId].performClick();
							mImvMore.setVisibility(View.GONE);
						}

					}

				});

	}

	/**
	 * Keeps the source bitmap, written to a private file named in the bundle,
	 * and the drawing state when the activity is recreated
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The file name goes into the bundle only when the bitmap exists and was written, so a
		// missing key on restore means nothing was saved.
		ALog.i("crop acti", "on save instance state : " + sSourceBitmap);
		if (sSourceBitmap != null && saveBitmapToInternalStorage(sSourceBitmap, SOURCE_IMAGE_NAME))
			outState.putString(SOURCE_BITMAP, SOURCE_IMAGE_NAME);

		// The painter is null until the strip's layout listener has run, so its state is saved
		// only after that.
		if (mImagePainter != null) {
			outState.putBoolean(END_DRAWING, mImagePainter.getEndDrawing());
			outState.putSerializable(POINT_LIST, mImagePainter.getPointList());

		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Reloads from file only when the static is empty, which happens when the process was
		// killed; if the process survived, the static still holds the photo. This runs before the
		// next layout pass, so the layout listener sees the restored bitmap.
		String sourceImageName = savedInstanceState.getString(SOURCE_BITMAP);
		if (sSourceBitmap == null && sourceImageName != null)
			sSourceBitmap = loadBitmapFromInternalStorage(sourceImageName);
		ALog.i("crop acti", "on restore instance state" + sSourceBitmap);
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the store screen reports a purchase or download, removes every downloaded
		// thumbnail before reloading, so the strip does not list them twice, and hides the
		// new-mask badge.
		if (requestCode == VIEW_FEATURE_REQUEST_CODE
				&& resultCode == RESULT_OK) {
			for (LinearLayout l : mMaskLlList) {
				mLlThumbnailList.removeView(l);
			}
			mMaskLlList.clear();
			new LoadMaskCategory().execute();
			ImageView imvNew = (ImageView) findViewById(R.id.iv_more_mask_new);
			imvNew.setVisibility(View.GONE);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Load a view to bitmap
	 * 
	 * @param view
	 * @return bitmap
	 */
	protected Bitmap loadBitmapFromView(View view) {
		// Renders the view at its current size into an ARGB_8888 bitmap; returns null on
		// OutOfMemoryError, while a zero width or height makes createBitmap throw
		// IllegalArgumentException, which is not caught here.
		Bitmap b = null;
		try {
			b = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			view.layout(0, 0, view.getWidth(), view.getHeight());
			view.draw(c);
		} catch (OutOfMemoryError e) {

		}
		return b;
	}

	public GlassLayout getGlassLayout() {
		return mGlassLayout;
	}

	public ImagePainter2 getImagePainter() {
		return mImagePainter;
	}

	public ImageView getMaskImageView() {
		return mMaskImageView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	/**
	 * The cancel button's text decides its action in mButtonClickListener: while it equals
	 * cancel_text a click finishes the activity, and any other text makes the click clear the
	 * drawing.
	 */
	public void setTextForCancelButton(String text) {
		mCancelButton.setText(text);
	}

	/**
	 * Returns {screen width, height left for the painter, title height}; e.g. a 1080x1920 screen
	 * with a 144 title, a 200 strip and a 72 status bar gives {1080, 1504, 144}.
	 */
	public int[] getImagePainterDimension() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return new int[] { dm.widthPixels,
				dm.heightPixels - mTitleHeight - mSvHeight - getStatusBarHeight(),
				mTitleHeight };

	}

	/**
	 * Looks up the platform's own dimension resource; returns 0 when the resource id is not found.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}


	/**
	 * Creates the temp folder under the app's external-storage folder before checking for the
	 * file, so the folder exists even though only a delete follows.
	 */
	public void deleteExternalTempFile() {
		String root = Environment.getExternalStorageDirectory().toString();
		File dir = new File(root + "/Hello Kitty Collage/" + TEMP_FOLDER_NAME);
		dir.mkdirs();
		File file = new File(dir, CROPPED_IMAGE_NAME);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * getDir returns a private app folder, creating it if needed; the cropped file is removed only
	 * if present.
	 */
	public void deleteInternalTempFile() {
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		File directory = cw.getDir(TEMP_FOLDER_NAME, Context.MODE_PRIVATE);
		File file = new File(directory, CROPPED_IMAGE_NAME);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Returns null when the file is missing; BitmapFactory.decodeStream also yields null when the
	 * data is not a decodable image. The stream is closed in every case.
	 */
	public static Bitmap loadBitmapFromExternalStorage(String folderName,
			String fileName) {
		String root = Environment.getExternalStorageDirectory().toString();
		File dir = new File(root + "/Hello Kitty Collage/" + folderName);
		dir.mkdirs();
		File file = new File(dir, fileName);
		Bitmap bitmap;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
			bitmap = null;
		} finally {
			closeQuietly(fis);
		}
		return bitmap;
	}

	/**
	 * Same as the two-argument overload, with the folder fixed to the temp folder.
	 */
	public static Bitmap loadBitmapFromExternalStorage(String fileName) {
		String root = Environment.getExternalStorageDirectory().toString();
		File dir = new File(root + "/Hello Kitty Collage/" + TEMP_FOLDER_NAME);
		dir.mkdirs();
		File file = new File(dir, fileName);
		Bitmap bitmap;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
			bitmap = null;
		} finally {
			closeQuietly(fis);
		}
		return bitmap;
	}

	/**
	 * Replaces any existing file and writes the bitmap as PNG, which is lossless, so the quality
	 * value of 100 has no effect; returns false when the file cannot be opened or compress fails.
	 */
	public static boolean saveBitmapToExternalStorage(Bitmap bitmap,
			String fileName) {
		String root = Environment.getExternalStorageDirectory().toString();
		File dir = new File(root + "/Hello Kitty Collage/" + TEMP_FOLDER_NAME);
		dir.mkdirs();
		File file = new File(dir, fileName);
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream fos = null;
		boolean result = false;
		try {
			fos = new FileOutputStream(file);
			result = bitmap.compress(Bitmap.CompressFormat.PNG,
					100, fos);
		} catch (FileNotFoundException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		} finally {
			closeQuietly(fos);
		}
		return result;
	}

	/**
	 * Same write as the external variant but into the private temp folder; onSaveInstanceState
	 * relies on its boolean to decide whether to record the file name.
	 */
	public boolean saveBitmapToInternalStorage(Bitmap bitmap, String fileName) {
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		File directory = cw.getDir(TEMP_FOLDER_NAME, Context.MODE_PRIVATE);
		File file = new File(directory, fileName);
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream fos = null;
		boolean result = false;
		try {
			fos = new FileOutputStream(file);
			result = bitmap.compress(Bitmap.CompressFormat.PNG,
					100, fos);
		} catch (FileNotFoundException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		} finally {
			closeQuietly(fos);
		}
		return result;
	}

	/**
	 * Counterpart of saveBitmapToInternalStorage; null when the file is missing or cannot be
	 * decoded.
	 */
	public Bitmap loadBitmapFromInternalStorage(String fileName) {
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		File directory = cw.getDir(TEMP_FOLDER_NAME, Context.MODE_PRIVATE);
		File file = new File(directory, fileName);
		Bitmap bitmap;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
			bitmap = null;
		} finally {
			closeQuietly(fis);
		}
		return bitmap;
	}

	/**
	 * Accepts null, so callers can pass a stream that never opened; close errors are only logged.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
	}

	/**
	 * INVISIBLE keeps the thumbnails' layout space, so the strip does not collapse; the glass
	 * toggle row appears only when Define.ENABLE_GLASS_CROP is set.
	 */
	public void hideAllThumbnails() {
		if (Define.ENABLE_GLASS_CROP) {
			mSwitchLayout.setVisibility(View.VISIBLE);
		}
		for (int i = 0; i < THUMBNAIL_COUNT; i++) {
			mThumbnailImageViews[i].setVisibility(View.INVISIBLE);
			mThumbnailTextViews[i].setVisibility(View.INVISIBLE);
		}
		mImvMore.setVisibility(View.GONE);
	}

	/**
	 * Brings back the strip and every thumbnail image, but only slot 0's label; the other labels
	 * keep whatever visibility they had.
	 */
	public void showAllThumbnails() {
		mScrollView.setVisibility(View.VISIBLE);
		mSwitchLayout.setVisibility(View.GONE);
		for (int i = 0; i < THUMBNAIL_COUNT; i++) {
			mThumbnailImageViews[i].setVisibility(View.VISIBLE);
			if (i == 0) {
				mThumbnailTextViews[i].setVisibility(View.VISIBLE);
			}
		}
		mImvMore.setVisibility(View.VISIBLE);
	}

	public void showDoneBtn() {
		mDoneButton.setVisibility(View.VISIBLE);
	}

	public void hideDoneBtn() {
		mDoneButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Passes the toggle's checked state to the glass layout.
	 */
	public void onToggleClicked(View view) {
		boolean on = ((ToggleButton) view).isChecked();

		if (on) {
			mGlassLayout.setTonggleStatus(true);
		} else {
			mGlassLayout.setTonggleStatus(false);
		}
	}

	/**
	 * Runs the crop off the UI thread behind a progress dialog that cannot be cancelled, then
	 * finishes the activity with the result.
	 */
	private class CropImageTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog mDialog = new ProgressDialog(
				CropImageActivity2.this);

		@Override
		protected void onPreExecute() {
			mDialog.setMessage(getString(R.string.crop_image_message));
			mDialog.show();
			mDialog.setCancelable(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// setToGet is called before the mask's angle, position and scales are read, and those
			// reads depend on it coming first.
			mImageMaskClip.setToGet();
			double a1;
			float scale, x, y, scaleMask;
			a1 = -mImageMaskClip.getAngle();
			x = mImageMaskClip.getGlobalX();
			y = mImageMaskClip.getGlobalY();
			scaleMask = mImageMaskClip.getScaleMask();
			scale = mImageMaskClip.getScale();
			ALog.e("doInBackground", "scale: " + scale + " - scaleMask: " + scaleMask);

			// l is the mask bitmap's diagonal, and a2 is the diagonal's angle; the two sums below
			// are cos(a1+a2) and sin(a1+a2). E.g. a 400x300 mask at angle 0 and scale 1: l = 500,
			// cos a2 = 0.8, so mSubCenterX = x + 0.8*500/2 - 200 = x. In DRAW mode the mask size
			// can be 0, but only crop reads these values.
			double l = Math.sqrt(mHeightMask * mHeightMask + mWidthMask
					* mWidthMask);
			double a1_cos = Math.cos(a1);
			double a2_cos = mWidthMask / l;
			double a1_sin = Math.sin(a1);
			double a2_sin = mHeightMask / l;

			// Offset between the rotated mask centre and the unrotated one
			mSubCenterX = (float) (x + (a1_cos * a2_cos - a1_sin
					* a2_sin)
					* scale * l / 2 - mWidthMask / 2);
			mSubCenterY = (float) (y + (a1_sin * a2_cos + a1_cos
					* a2_sin)
					* scale * l / 2 - mHeightMask / 2);
			// DRAW mode crops from the traced outline; mask mode snapshots the painter view, and a
			// failed snapshot leaves CROPPED_BITMAP null, which ends as RESULT_CANCELED.
			if (mMode.equals(Mode.DRAW)) {
				CROPPED_BITMAP = mImagePainter.cropImage();
			} else {
				// The free-memory figure is only logged here; crop computes its own budget.
				long memory = Runtime.getRuntime().maxMemory()
						- Runtime.getRuntime().totalMemory();
				ALog.e("AvaliableMemory at i:", "AvaliableMemory: " + memory);
				Bitmap beforeCropBitmap = loadBitmapFromView(mImagePainter);
				if (beforeCropBitmap == null) {
					CROPPED_BITMAP = null;
					return null;
				}

				ALog.e("BItmap view", beforeCropBitmap.getHeight() + "__"
						+ beforeCropBitmap.getWidth());
				CROPPED_BITMAP = crop(beforeCropBitmap, maskResId);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// In mask mode, detaches both image views from their bitmaps and requests a GC, so the
			// large bitmaps can be released before the activity finishes.
			if (mMode.equals(Mode.IMAGE_MASK)) {
				ImageView maskImageView = (ImageView) findViewById(R.id.maskImageView);
				maskImageView.setImageBitmap(null);
				maskImageView.invalidate();

				mImagePainter.setImageBitmap(null);
				mImagePainter.invalidate();
				System.gc();
			}
			// dismiss can throw when the dialog's window is no longer attached; the error is only
			// logged, so the result is still set.
			try {
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			// The source is cleared, and the output stays in CROPPED_BITMAP; without one the crop counts as cancelled.
			sSourceBitmap = null;
			CropImageActivity2.this.setResult(CROPPED_BITMAP != null ? RESULT_OK : RESULT_CANCELED);
			finish();
		}

	}

	private enum Mode {
		DRAW, IMAGE_MASK;
	}

	/**
	 * Highlights the selected thumbnail and grays out the others.
	 * 
	 * @return index of the selected template thumbnail, or -1
	 */
	private int changeThumbnails(View selectedView) {
		// Returns -1 for a downloaded mask layout, so mThumbnailClickListener is not used for
		// those; their own listener handles the selection.
		int selectedIndex = -1;
		try {

			// Built-in image tap: colors the matching slot, grays the rest, and compares each
			// downloaded layout's first child with the view; count walks mThumbList and
			// mGrayThumbList in mMaskLlList order.
			if (selectedView instanceof ImageView) {
				for (int i = 0; i < THUMBNAIL_COUNT; i++) {
					if (mThumbnailImageViews[i] == selectedView) {

						selectedIndex = i;
						mThumbnailImageViews[i]
								.setImageResource(THUMBNAILS[i]);
						mThumbnailTextViews[i].setTextColor(Color.WHITE);
					} else {
						mThumbnailImageViews[i]
								.setImageResource(GRAY_THUMBNAILS[i]);
						mThumbnailTextViews[i].setTextColor(getResources()
								.getColor(R.color.gray_thumbnail));
					}
				}
				int count = 0;
				for (LinearLayout l : mMaskLlList) {

					ImageView imt = (ImageView) l.getChildAt(0);
					if (imt == selectedView) {
						imt.setImageBitmap(mThumbList.get(count++));
					} else {
						imt.setImageBitmap(mGrayThumbList.get(count++));
					}
				}
			} else if (selectedView instanceof TextView) {
				for (int i = 0; i < THUMBNAIL_COUNT; i++) {
					if (mThumbnailTextViews[i] == selectedView) {

						selectedIndex = i;
						mThumbnailImageViews[i]
								.setImageResource(THUMBNAILS[i]);
						mThumbnailTextViews[i].setTextColor(Color.WHITE);
					} else {
						mThumbnailImageViews[i]
								.setImageResource(GRAY_THUMBNAILS[i]);
						mThumbnailTextViews[i].setTextColor(getResources()
								.getColor(R.color.gray_thumbnail));
					}
				}
				int count = 0;
				for (LinearLayout l : mMaskLlList) {

					ImageView imt = (ImageView) l.getChildAt(0);
					imt.setImageBitmap(mGrayThumbList.get(count++));
				}
			} else if (selectedView instanceof LinearLayout) {
				for (int i = 0; i < THUMBNAIL_COUNT; i++) {

					mThumbnailImageViews[i]
							.setImageResource(GRAY_THUMBNAILS[i]);
					mThumbnailTextViews[i].setTextColor(getResources()
							.getColor(R.color.gray_thumbnail));
				}
				ALog.i("change thumbnail", "linear layout click:"
						+ selectedView);
				for (LinearLayout l : mMaskLlList) {
					ALog.i("change thumbnail", "linear layout:" + l);
					ImageView imt = (ImageView) l.getChildAt(0);
					if (l == selectedView) {
						imt.setImageBitmap(mThumbList.get(mMaskLlList
								.indexOf(l)));
					} else {
						imt.setImageBitmap(mGrayThumbList.get(mMaskLlList
								.indexOf(l)));
					}
				}
			}
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		return selectedIndex;
	}

	private OnClickListener mButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The button is identified by its content description, not by its id.
			Button button = (Button) v;
			if (button.getContentDescription().equals(CANCEL_BUTTON)) {
				// Text equal to cancel_text means nothing to clear, so the activity closes;
				// otherwise the drawing is cleared and the screen goes back to thumbnail selection
				// with Done hidden.
				if (button.getText().equals(getString(R.string.cancel_text))) {
					finish();
				} else {
					mImagePainter.clear();
					mCancelButton
							.setText(getString(R.string.cancel_text));
					mImagePainter.setFingerDrawingMode(true);
					showAllThumbnails();
					hideDoneBtn();
				}
			} else {
				// Marks drawing as ended before the crop task starts reading the painter.
				mImagePainter.setEndDrawing(true);
				new CropImageTask().execute();
			}
		}
	};

	private OnClickListener mThumbnailClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// position 0 is freehand drawing, 1 to 15 are built-in masks, and -1 comes from a view
			// that is not a built-in slot.
			int position = changeThumbnails(v);
			if (position == 0) {
				hideDoneBtn();
				// Already in DRAW mode there is nothing to undo; otherwise the pin is hidden, the
				// mask helper gets the photo back, the painter's matrix is reset, and finger
				// drawing resumes.
				if (mMode == Mode.DRAW) {
					return;
				}

				mMode = Mode.DRAW;
				hidePin();
				mImageMaskClip.setSourceBitmap(sSourceBitmap, false);
				mImagePainter.setFingerDrawingMode(true);
				mImagePainter.setImagePainterTouchListener();
				mMaskImageView.setImageBitmap(null);
				mImagePainter.setImageMatrix(new Matrix());
				mImageMaskClip.setWrappedContentLayout();

			} else {
				showDoneBtn();
				mImagePainter.setFingerDrawingMode(false);
				mImageMaskClip.setImagePainterTouchListener();
				ALog.e("Position", "Position: " + position);
				// A caller-supplied downloaded mask makes any built-in pick count as other; with a
				// caller-supplied built-in slot, only a different position counts as other.
				if (mMaskProductId != null && !mMaskProductId.isEmpty()) {
					sUseOtherMask = true;
				} else if (mMaskId > 0) {
					if (position != mMaskId) {
						sUseOtherMask = true;
					} else if (position == mMaskId) {
						sUseOtherMask = false;
					}
				}

				// The mask is loaded at the painter's free area, and the pin is set on the mask's
				// bottom-right corner, centre + max * scale; e.g. centre X 540, maxX 200, scale
				// 1.5 gives 840.
				int[] widths = getImagePainterDimension();
				mMaskImageView.setImageBitmap(sSourceBitmap);
				Bitmap sourceBitmapMask = loadMaskImage(
						MASK_IMAGE_BACKGROUND[position - 1], widths[0],
						widths[1]);
				mImageMaskClip.setSourceBitmap(sourceBitmapMask, false);
				int maskRightCornerX = (int) (mImageMaskClip.getMaskCenterX() + mImageMaskClip
						.getMaxX() * mImageMaskClip.getScale());
				int maskBottomCornerY = (int) (mImageMaskClip.getMaskCenterY() + mImageMaskClip
						.getMaxY() * mImageMaskClip.getScale());

				ALog.i("",
						"getMaskCenterY():" + mImageMaskClip.getMaskCenterY()
								+ " || getMaxY:" + mImageMaskClip.getMaxY());
				displayPin(maskRightCornerX, maskBottomCornerY);
				maskResId = MASK_RES_IDS[position - 1];
				// setMatchParentLayout runs only on the first switch into mask mode; later picks
				// only replace the mask bitmap.
				if (mMode != Mode.IMAGE_MASK) {
					mImageMaskClip.setMatchParentLayout();
					mMode = Mode.IMAGE_MASK;
				}
			}

		}
	};

	/**
	 * Load mask image from resource
	 * 
	 * @param pResourceId
	 *            resource id of the mask
	 * @param pTargetWidth
	 *            target width
	 * @param pTargetHeight
	 *            target height
	 * @return scaled bitmap
	 */
	private Bitmap loadMaskImage(int pResourceId, int pTargetWidth,
			int pTargetHeight) {
		// Fits the image inside the target while keeping its aspect ratio, centres it on a
		// target-sized canvas, and paints the leftover bands with the image's top-left pixel
		// colour. The output size is always the target size.
		ALog.e("LoadImageMask", "width: " + pTargetWidth + ", height: "
				+ pTargetHeight);
		Bitmap photo = null;
		try {
			// A decode OutOfMemoryError finishes the activity and then returns null below.
			photo = BitmapFactory.decodeResource(getResources(), pResourceId);
			Log.e("pResourceId", "width: " + photo.getWidth() + ", height: "
					+ photo.getHeight());
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
			finish();
		}
		if (photo == null) {
			return null;
		}
		// Color used to fill the borders around the scaled mask
		int colorPic = photo.getPixel(0, 0);
		float widthRate = pTargetWidth / (float) photo.getWidth();
		float heightRate = pTargetHeight / (float) photo.getHeight();
		// The smaller ratio is used so both sides fit; e.g. 600x400 into 1080x1504: widthRate 1.8,
		// heightRate 3.76, rate 1.8, scaled 1080x720.
		float rate = widthRate < heightRate ? widthRate : heightRate;

		int scaledWidth = (int) (photo.getWidth() * rate);
		int scaledHeight = (int) (photo.getHeight() * rate);

		Bitmap newPhoto = null;
		Bitmap photoOutput = null;
		Canvas canvas = null;
		Paint paintView = null;
		Rect rectPhoto = null, rectOutput = null;
		try {
			// Scaled bitmap
			newPhoto = Bitmap.createScaledBitmap(photo, scaledWidth,
					scaledHeight, true);
			photo.recycle();
			// Empty bitmap for store the scaled bitmap and layers to clean up
			photoOutput = Bitmap.createBitmap(pTargetWidth, pTargetHeight,
					Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
			return null;
		}

		// Draw the scaled bitmap over the photoOutput
		canvas = new Canvas(photoOutput);
		paintView = new Paint();
		rectPhoto = new Rect(0, 0, scaledWidth, scaledHeight);
		// Continuing the example: left 0, top 392, right 1080, bottom 1112, so the image sits
		// centred vertically.
		int left = Math.abs(pTargetWidth - scaledWidth) / 2;
		int top = Math.abs(pTargetHeight - scaledHeight) / 2;
		int right = pTargetWidth - left;
		int bottom = pTargetHeight - top;
		rectOutput = new Rect(left, top, right, bottom);

		canvas.drawBitmap(newPhoto, rectPhoto, rectOutput, paintView);
		newPhoto.recycle();
		// The four rectangles cover the top, bottom, left and right bands; in the example the side
		// bands are 0 wide and draw nothing.
		paintView.setColor(colorPic);
		paintView.setStyle(Paint.Style.FILL);
		rectOutput.left = 0;
		rectOutput.top = 0;
		rectOutput.right = pTargetWidth;
		rectOutput.bottom = top;
		canvas.drawRect(rectOutput, paintView);
		rectOutput.left = 0;
		rectOutput.top = bottom;
		rectOutput.right = pTargetWidth;
		rectOutput.bottom = pTargetHeight;
		canvas.drawRect(rectOutput, paintView);
		rectOutput.left = 0;
		rectOutput.top = 0;
		rectOutput.right = left;
		rectOutput.bottom = pTargetHeight;
		canvas.drawRect(rectOutput, paintView);
		rectOutput.left = right;
		rectOutput.top = 0;
		rectOutput.right = pTargetWidth;
		rectOutput.bottom = pTargetHeight;
		canvas.drawRect(rectOutput, paintView);

		ALog.e("LoadImageMask AFTER", "width: " + photoOutput.getWidth()
				+ ", height: " + photoOutput.getHeight());

		// These feed CropImageTask's centre offset and getBeforeBitmap's fit, so each call of
		// either overload changes them.
		mWidthMask = photoOutput.getWidth();
		mHeightMask = photoOutput.getHeight();

		return photoOutput;
	}

	/**
	 * Load mask image from product object
	 * 
	 * @param pProduct
	 *            product object
	 * @param pTargetWidth
	 *            target width
	 * @param pTargetHeight
	 *            target height
	 * @return scaled bitmap
	 */
	private Bitmap loadMaskImage(TableItemProduct pProduct, int pTargetWidth,
			int pTargetHeight) {
		// Same fit, centre and band fill as the resource overload, but the image bytes come from
		// the product's database row.
		ALog.e("LoadImageMask", "width: " + pTargetWidth + ", height: "
				+ pTargetHeight);
		byte[] bytes = TableItemProduct.getBytesOfItemById(
				SessionData.getDb(), pProduct.getId());

		Bitmap photo = null;
		try {
			// decodeByteArray returns null when the bytes are not an image, which ends in the null
			// return below.
			photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
			finish();
		}
		if (photo == null) {
			return null;
		}
		// Color used to fill the borders around the scaled mask
		int colorPic = photo.getPixel(0, 0);
		float widthRate = pTargetWidth / (float) photo.getWidth();
		float heightRate = pTargetHeight / (float) photo.getHeight();
		float rate = widthRate < heightRate ? widthRate : heightRate;

		int scaledWidth = (int) (photo.getWidth() * rate);
		int scaledHeight = (int) (photo.getHeight() * rate);

		Bitmap newPhoto = null;
		Bitmap photoOutput = null;
		Canvas canvas = null;
		Paint paintView = null;
		Rect rectPhoto = null, rectOutput = null;
		try {
			// Scaled bitmap
			newPhoto = Bitmap.createScaledBitmap(photo, scaledWidth,
					scaledHeight, true);
			photo.recycle();
			// Empty bitmap for store the scaled bitmap and layers to clean up
			photoOutput = Bitmap.createBitmap(pTargetWidth, pTargetHeight,
					Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
			return null;
		}

		// Draw the scaled bitmap over the photoOutput
		canvas = new Canvas(photoOutput);
		paintView = new Paint();
		rectPhoto = new Rect(0, 0, scaledWidth, scaledHeight);
		int left = Math.abs(pTargetWidth - scaledWidth) / 2;
		int top = Math.abs(pTargetHeight - scaledHeight) / 2;
		int right = pTargetWidth - left;
		int bottom = pTargetHeight - top;
		rectOutput = new Rect(left, top, right, bottom);

		canvas.drawBitmap(newPhoto, rectPhoto, rectOutput, paintView);
		newPhoto.recycle();
		paintView.setColor(colorPic);
		paintView.setStyle(Paint.Style.FILL);
		rectOutput.left = 0;
		rectOutput.top = 0;
		rectOutput.right = pTargetWidth;
		rectOutput.bottom = top;
		canvas.drawRect(rectOutput, paintView);
		rectOutput.left = 0;
		rectOutput.top = bottom;
		rectOutput.right = pTargetWidth;
		rectOutput.bottom = pTargetHeight;
		canvas.drawRect(rectOutput, paintView);
		rectOutput.left = 0;
		rectOutput.top = 0;
		rectOutput.right = left;
		rectOutput.bottom = pTargetHeight;
		canvas.drawRect(rectOutput, paintView);
		rectOutput.left = right;
		rectOutput.top = 0;
		rectOutput.right = pTargetWidth;
		rectOutput.bottom = pTargetHeight;
		canvas.drawRect(rectOutput, paintView);

		ALog.e("LoadImageMask AFTER", "width: " + photoOutput.getWidth()
				+ ", height: " + photoOutput.getHeight());

		// As in the resource overload, mWidthMask and mHeightMask take the target size here.
		mWidthMask = photoOutput.getWidth();
		mHeightMask = photoOutput.getHeight();

		return photoOutput;
	}

	/**
	 * Builds the crop from the mask: the photo is scaled and offset to match the on-screen mask
	 * placement, then the transformed mask keeps only the covered pixels.
	 */
	private Bitmap crop(Bitmap pBitmap, int pResourceId) {
		long maxMemory = Runtime.getRuntime().maxMemory()
				- Runtime.getRuntime().totalMemory();

		// Largest size that still fits into the available memory
		double wImg = pBitmap.getWidth(), hImg = pBitmap.getHeight();
		// Budget of 12 bytes per pixel: wNew * hNew * 12 = free memory. E.g. 12,000,000 bytes free
		// and a 1080x1504 view gives hNew about 1180 and wNew about 847, so the working size
		// shrinks to 847x1180.
		double hNew = Math.sqrt(maxMemory * hImg / (12.0 * wImg));
		double wNew = wImg / hImg * hNew;
		ALog.e("Original", "w: " + wImg + ", h: " + hImg + ", availableMemory: " + maxMemory);
		ALog.e("Max", "maxNewW: " + wNew + ", maxNewH: " + hNew);

		if (wImg > wNew) {
			hImg = hNew;
			wImg = wNew;
		}
		// The photo is drawn at the negated mask centre offset, so a mask moved right pulls the
		// photo left under it.
		float x0 = -mSubCenterX;
		float y0 = -mSubCenterY;
		ALog.e("Bitmap crop", "subCenterX: " + mSubCenterX + " - subCenterY: " + mSubCenterY);
		ALog.e("Bitmap crop", "left: " + x0 + " - top: " + y0);

		// Must run before loadMaskImage below: here mWidthMask and mHeightMask still hold the
		// on-screen mask size, and this call sets mPaddingW and mPaddingH from them, while the
		// load below overwrites the size.
		Bitmap beforeBitmap = getBeforeBitmap(sSourceBitmap);
		// The painter snapshot was only needed for its size, so it is released here.
		pBitmap.recycle();
		Bitmap bitmapCleaned;
		Canvas canvas = new Canvas();

		Bitmap mask = null;

		// Load mask image.
		// If mask image is a template mask,
		// load it by resource id, otherwise by product.
		if (pResourceId > 0) {
			mask = loadMaskImage(pResourceId, (int) wImg, (int) hImg);
		} else if (mMaskProduct != null) {
			mask = loadMaskImage(mMaskProduct, (int) wImg, (int) hImg);
		}

		if (mask == null) {
			return null;
		}

		Bitmap result = null;

		// Apply matrix to the mask image
		mask = Bitmap.createBitmap(mask, 0, 0, mask.getWidth(),
				mask.getHeight(), mImageMaskClip.getMatrix(), false);
		// createBitmap with a rotating matrix enlarges the bounds, so wMask and hMask can exceed
		// the working size; e.g. a 1080-wide area whose rotated mask is 1400 wide gives diffX =
		// -160.
		int wMask = mask.getWidth();
		int hMask = mask.getHeight();
		result = Bitmap.createBitmap(wMask, hMask,
				Bitmap.Config.ARGB_8888);
		canvas.setBitmap(result);
		Paint paint = new Paint();
		paint.setFilterBitmap(false);
		paint.setAntiAlias(true);
		ALog.e("", "mPaddingW: " + mPaddingW + " - mPaddingH: " + mPaddingH);
		ALog.e("", "w: " + wImg + " - h: " + hImg);
		ALog.e("", "wMask: " + wMask + " - hMask: " + hMask);
		float diffX = ((float) wImg - (float) wMask) / 2;
		float diffY = ((float) hImg - (float) hMask) / 2;
		ALog.e("", "((float) w - (float) wMask) / 2: " + diffX + " ***** ((float) h - (float) hMask) / 2: " + diffY);
		mImageMaskClip.getScale();

		if (beforeBitmap != null && mask != null) {
			// DST_IN keeps the photo just drawn only where the mask is opaque, scaled by the
			// mask's alpha; the Xfermode is cleared afterwards so the paint holds no blend mode.
			canvas.drawBitmap(beforeBitmap, x0 + mPaddingW - diffX, y0 + mPaddingH - diffY, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawBitmap(mask, 0, 0, paint);
			paint.setXfermode(null);
		}
		beforeBitmap.recycle();
		mask.recycle();

		// Undo the mask transform and apply the stored mask rotation
		if (mMaskId > 0) {
			// Inverting the mask helper's matrix undoes the on-screen transform, and the stored
			// rotation is then applied; this happens only for a caller-supplied built-in mask.
			Matrix maskToCrop = new Matrix();
			mImageMaskClip.getMatrix().invert(maskToCrop);
			maskToCrop.postRotate((float) Math.toDegrees(mMaskRotation));
			result = Bitmap.createBitmap(result, 0, 0, result.getWidth(),
					result.getHeight(), maskToCrop, true);
		}
		// The composed result is passed through CropImageMask.cleanBitmap, and the bitmap it
		// returns is what the crop task stores.
		bitmapCleaned = CropImageMask.cleanBitmap(result);
		result.recycle();
		return bitmapCleaned;
	}

	/**
	 * Scales the photo to fit mWidthMask x mHeightMask with its aspect ratio kept, dividing by the
	 * larger ratio, and stores the centring padding. E.g. 3000x2000 into 1080x1504: widthRate 2.78
	 * wins, the scaled photo is 1080x720, and mPaddingH = (1504 - 720) / 2 = 392.
	 */
	public Bitmap getBeforeBitmap(Bitmap pBitmap) {
		int w = pBitmap.getWidth();
		int h = pBitmap.getHeight();
		try {
			float widthRate = w / (float) mWidthMask;
			float heightRate = h / (float) mHeightMask;

			ALog.e("", "mWidthMask: " + mWidthMask + " - mHeightMask: "
					+ mHeightMask + " || w: " + w + " - h: " + h);
			Bitmap scaledBitmap = null;
			if (widthRate > heightRate) {
				mPaddingW = 0;
				mPaddingH = (int) (((float) mHeightMask - (float) h / widthRate) / 2);

				scaledBitmap = Bitmap.createScaledBitmap(pBitmap, mWidthMask,
						(int) ((float) h / widthRate), false);
			} else {
				mPaddingW = (int) (((float) mWidthMask - (float) w / heightRate) / 2);
				mPaddingH = 0;
				scaledBitmap = Bitmap.createScaledBitmap(pBitmap,
						(int) ((float) w / heightRate), mHeightMask, false);
			}

			return scaledBitmap;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Read by other screens after this activity returns RESULT_OK.
	 */
	public static Bitmap getCroppedBitmap() {
		return CROPPED_BITMAP;
	}

	/**
	 * Lets the caller drop the static reference once it has taken the result.
	 */
	public static void clearCroppedBitmap() {
		CROPPED_BITMAP = null;
	}

	/**
	 * Must be set before the activity's first layout, because the strip's layout listener hands it
	 * to the mask helper.
	 */
	public static void setSourceBitmap(Bitmap sourceBitmap) {
		sSourceBitmap = sourceBitmap;
	}

	/**
	 * check internet for download mask
	 * 
	 * @param v
	 */
	public void onBtnMoreClick(View v) {
		// Needs a network connection; without one only an error dialog is shown.
		if (HttpUtils.internetAvailable(this)) {
			Account[] accounts = AccountManager.get(this).getAccounts();
			Boolean isThere = false;
			// Looks for any account of the store's account type; without one the user is offered
			// the store page instead of the mask store.
			for (Account ac : accounts) {
				String acname = ac.type;
				if (acname.equals("com.google"))
					isThere = true;
			}

			if (!isThere) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.error));
				builder.setMessage(getString(R.string.setup_ggPlay));
				builder.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The store app link is tried first, and the web page is opened
								// only when no app can handle it.
								try {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id=")));
								} catch (ActivityNotFoundException anfe) {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://play.google.com/store/apps/details?id=")));
								}
							}
						});
				builder.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				Dialog notifyDialog = builder.create();
				notifyDialog.show();
			} else {
				// Clears the new-mask badge flag and saves the current mask count, so the badge
				// does not return for masks already seen, before opening the store for a result.
				HomeScreenActivity.sIsNewMask = false;
				SessionData.getPrefs()
						.edit()
						.putInt("number_mask",
								HomeScreenActivity.sNumberMask).commit();
				SessionData.PRODUCT_TYPE = "mask";
				Intent intent = new Intent(this, FeaturedActivity.class);
				intent.putExtra("from_crop_screen", true);

				startActivityForResult(intent, VIEW_FEATURE_REQUEST_CODE);
			}
		} else {
			DialogUtil
					.showDialog(this, R.string.error,
							R.string.internet_error_message).show();
		}
	}

	/**
	 * Reads downloaded mask categories and their thumbnails from the database in the background,
	 * then appends one clickable layout per category to the thumbnail strip.
	 */
	private class LoadMaskCategory extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The product type is set before the database reads that depend on it.
			SessionData.PRODUCT_TYPE = "mask";

			dialog = new ProgressDialog(CropImageActivity2.this);
			dialog.setMessage(getResources().getString(R.string.please_wait));
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Fresh lists on every run, so a reload from onActivityResult does not append to the
			// old entries.
			mGrayThumbList = new ArrayList<Bitmap>();
			mThumbList = new ArrayList<Bitmap>();
			mMaskNameList = new ArrayList<String>();
			mMaskCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(SessionData.getReadableDb(),
							"mask");
			ALog.i("LoadMaskCategory", "mMaskProductId:" + mMaskProductId);
			for (TableItemCategory cate : mMaskCategoryList) {
				ALog.i("LoadMaskCategory", "maskCate:"
						+ cate.getProductIdentifier() + " || name:"
						+ cate.getName());
				mMaskNameList.add(cate.getName());
				// A failed thumbnail read or decode adds null, so each list still has exactly one
				// entry per category.
				try {
					byte[] blob = TableItemProduct.getMaskGrayThumbnail(SessionData.getReadableDb(),
							cate.getId());
					Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
					mGrayThumbList.add(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
					mGrayThumbList.add(null);
				}
				try {
					byte[] blob2 = TableItemProduct.getMaskThumbnail(SessionData.getReadableDb(),
							cate.getId());
					Bitmap bitmap2 = BitmapFactory.decodeByteArray(blob2, 0, blob2.length);
					mThumbList.add(bitmap2);

				} catch (Exception e) {
					e.printStackTrace();
					mThumbList.add(null);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// indexOf(bmp) recovers this entry's category index; it returns the first equal entry,
			// so it relies on each list entry being a distinct object.
			for (final Bitmap bmp : mGrayThumbList) {
				ImageView imageView;

				float width_px = getResources().getDisplayMetrics().density;
				LayoutParams param = new LinearLayout.LayoutParams(
						(int) (58 * width_px), LayoutParams.FILL_PARENT);
				int padding = (int) (18 * width_px);

				imageView = new ImageView(CropImageActivity2.this);
				imageView.setLayoutParams(param);
				imageView.setPadding(padding, 0, padding, 0);
				imageView.setImageBitmap(bmp);
				// Each layout is built from the gray thumbnail; changeThumbnails swaps in the
				// colored one when it is selected.
				LinearLayout llThumb = createLinearLayout(
						bmp,
						mMaskNameList.get(mGrayThumbList
								.indexOf(bmp)));
				llThumb.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						ALog.i("LoadMaskCate", "llMask onClick");
						changeThumbnails(v);
						// Loads the category's products, whose names decide their role in the loop
						// below, then enters mask mode with the Done button shown.
						ArrayList<TableItemProduct> mMaskList = TableItemProduct
								.getAllItemsOfCategoryWithoutBytes(
										SessionData.getReadableDb(), mMaskCategoryList
												.get(mGrayThumbList
														.indexOf(bmp))
												.getId());

						showDoneBtn();
						mImagePainter.setFingerDrawingMode(false);
						mImageMaskClip.setImagePainterTouchListener();

						// With a caller-supplied built-in slot, any downloaded mask counts as
						// other; otherwise the category's product identifier is compared with
						// mMaskProductId, and a null id leaves the flag unchanged.
						if (mMaskId > 0) {
							sUseOtherMask = true;
						} else {
							String productName = mMaskCategoryList.get(
									mGrayThumbList.indexOf(bmp))
									.getProductIdentifier();
							if (mMaskProductId != null
									&& !mMaskProductId.equals(productName)) {
								sUseOtherMask = true;
							} else if (mMaskProductId != null
									&& mMaskProductId.equals(productName)) {
								sUseOtherMask = false;
							}
						}

						int[] widths = getImagePainterDimension();
						mMaskImageView.setImageBitmap(sSourceBitmap);
						// Products named with thumbnail are skipped; a white one becomes the mask
						// crop uses, with maskResId -1 routing crop to it; any other is loaded as
						// the on-screen mask with the pin at its corner, and when there are
						// several of those the last one wins.
						for (TableItemProduct m : mMaskList) {
							if(m.getName().contains("thumbnail"))
							{
								continue;
							}else if(m.getName().contains("white"))
							{
								maskResId = -1; 
								mMaskProduct = m;

							}else{
								mImageMaskClip.setSourceBitmap(
										loadMaskImage(m, widths[0], widths[1]),
										false);
								int maskRightCornerX = (int) (mImageMaskClip
										.getMaskCenterX() + mImageMaskClip
										.getMaxX() * mImageMaskClip.getScale());
								int maskBottomCornerY = (int) (mImageMaskClip
										.getMaskCenterY() + mImageMaskClip
										.getMaxY() * mImageMaskClip.getScale());

								ALog.i("", "getMaskCenterY():"
										+ mImageMaskClip.getMaskCenterY()
										+ " || getMaxY:"
										+ mImageMaskClip.getMaxY());

								displayPin(maskRightCornerX, maskBottomCornerY);
							}
						}
						// As with the built-in masks, setMatchParentLayout runs only on entering
						// mask mode.
						if (mMode != Mode.IMAGE_MASK) {
							mImageMaskClip.setMatchParentLayout();
							mMode = Mode.IMAGE_MASK;
						}
					}
				});
				ALog.i("LoadMaskCategory",
						"imThumb: add imageview:"
								+ mMaskCategoryList.get(
										mGrayThumbList.indexOf(bmp))
										.getProductIdentifier() + "\n"
								+ mMaskProductId);
				mLlThumbnailList.addView(llThumb);

				mMaskLlList.add(llThumb);
				// Selects the category the caller had used and hides the store button, mirroring
				// what mask_id does for built-in slots.
				if (mMaskProductId != null && !mMaskProductId.isEmpty()
						&& mMaskProductId.equals(mMaskCategoryList.get(
								mGrayThumbList.indexOf(bmp))
								.getProductIdentifier())) {
					llThumb.performClick();
					mImvMore.setVisibility(View.GONE);
				}
			}
			// post delays the scroll until the new layouts are laid out, since fullScroll needs
			// the final content width.
			if (sIsDownloadMask) {
				sIsDownloadMask = false;
				mScrollView.post(new Runnable() {
					@Override
					public void run() {
						mScrollView.fullScroll(View.FOCUS_RIGHT);
					}
				});
			}
			// The dialog is dismissed only after all thumbnails have been added.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Builds a 48dp-wide vertical column with 8dp side margins and a 4dp top margin, holding one
	 * 48x36dp image; changeThumbnails relies on that image being child 0.
	 */
	private LinearLayout createLinearLayout(Bitmap imgRow, String nameProduct) {
		float width_px = getResources().getDisplayMetrics().density;
		LayoutParams param = new LinearLayout.LayoutParams(
				(int) (48 * width_px), LayoutParams.FILL_PARENT);

		int margin = (int) (8 * width_px);

		param.setMargins(margin, margin / 2, margin, 0);
		param.gravity = Gravity.CENTER;

		LinearLayout llMask = new LinearLayout(this);
		llMask.setLayoutParams(param);
		llMask.setGravity(Gravity.CENTER);
		llMask.setOrientation(LinearLayout.VERTICAL);

		LayoutParams paramIMG = new LinearLayout.LayoutParams(
				(int) (48 * width_px), (int) (36 * width_px));

		ImageView imageView = new ImageView(this);
		imageView.setLayoutParams(paramIMG);

		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		imageView.setImageBitmap(imgRow);
		llMask.addView(imageView);
		return llMask;
	}

	/**
	 * Centres the pin on the given point, clamped inside the painter area minus the pin size; e.g.
	 * point X 1100, pin 80 wide, area 1080 gives 1060, which is clamped to 1000.
	 */
	public void displayPin(int maskRightCornerX, int maskBottomCornerY) {
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int[] widths = getImagePainterDimension();
		int screenWidth = widths[0] - mImgvPin.getWidth(), screenHeight = widths[1]
				- mImgvPin.getHeight();
		ALog.i("CropImageActi", "screen:" + screenWidth + "-" + screenHeight
				+ " pin:" + maskRightCornerX + "-" + maskBottomCornerY);
		int pinLeft = maskRightCornerX - mImgvPin.getWidth() / 2, pinTop = maskBottomCornerY
				- mImgvPin.getHeight() / 2;
		if (pinLeft < 0) {
			pinLeft = 0;
		} else if (pinLeft > screenWidth && screenWidth > 0) {
			pinLeft = screenWidth;
		}
		if (pinTop < 0) {
			pinTop = 0;
		} else if (pinTop > screenHeight && screenHeight > 0) {
			pinTop = screenHeight;
		}
		rl.setMargins(pinLeft, pinTop, 0, 0);
		mImgvPin.setLayoutParams(rl);
		mImgvPin.setVisibility(View.VISIBLE);
		float[] values = new float[9];
		mImageMaskClip.getMatrix().getValues(values);
		ALog.e("", "matrixValues:\nSCALE_X:" + values[Matrix.MSCALE_X]
				+ "SCALE_Y:" + values[Matrix.MSCALE_Y] + "\nTRANS_X:"
				+ values[Matrix.MTRANS_X] + "\nTRANS_Y:"
				+ values[Matrix.MTRANS_Y]);
		mImageMaskClip.setToGet();
		// Records the pin's distance and angle from the mask centre as the baseline for the next
		// drag; atan2 gives degrees in -180 to 180.
		int pinCenterX = pinLeft + mImgvPin.getWidth() / 2, pinCenterY = pinTop
				+ mImgvPin.getHeight() / 2;
		mD1 = Math
				.sqrt(Math.pow(
						mImageMaskClip.getMaskCenterX() - pinCenterX, 2)
						+ Math.pow(mImageMaskClip.getMaskCenterY()
								- pinCenterY, 2));
		mAngleLine1 = (float) Math.toDegrees(Math.atan2(mImageMaskClip.getMaskCenterY()
				- pinCenterY, mImageMaskClip.getMaskCenterX() - pinCenterX));
		ALog.i("displaypin", "mAngleLine1:" + mAngleLine1 + " mSelectedAngle:"
				+ mSelectedAngle + " \nmD1:" + mD1);
	}

	public void hidePin() {
		mImgvPin.setVisibility(View.INVISIBLE);

	}

	/**
	 * Scans columns right to left and rows bottom to top for the first non-transparent pixel and
	 * converts it to screen coordinates around the mask centre; e.g. width 400, x 350, centre 540,
	 * scale 1.5 gives 765. The loops stop before index 0, and because 0 doubles as not found, a
	 * converted position of exactly 0 does not stop the scan.
	 */
	public int[] getMaxXYPotision(Bitmap pBmp) {
		int[] potision = new int[2];
		mImageMaskClip.setToGet();
		for (int x = pBmp.getWidth() - 1; x > 0; x--) {
			for (int y = 0; y < pBmp.getHeight(); y++) {
				if (pBmp.getPixel(x, y) != 0) {
					potision[0] = (int) (mImageMaskClip.getMaskCenterX() + (x - pBmp
							.getWidth() / 2) * mImageMaskClip.getScale());
					break;
				}
			}
			if (potision[0] != 0) {
				break;
			}
		}
		for (int y = pBmp.getHeight() - 1; y > 0; y--) {
			for (int x = 0; x < pBmp.getWidth(); x++) {
				if (pBmp.getPixel(x, y) != 0) {
					potision[1] = (int) (mImageMaskClip.getMaskCenterY() + (y - pBmp
							.getHeight() / 2) * mImageMaskClip.getScale());
					break;
				}
			}
			if (potision[1] != 0) {
				break;
			}
		}
		ALog.i("getMaxXYPotision", "maxX:" + potision[0] + " - maxY:"
				+ potision[1]);
		return potision;

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			ALog.e("ACTION", "DOWN PIN");
			mIsPinTouching = true;
			mLastScale = mImageMaskClip.getScale();
			mSaveMatrix.set(mImageMaskClip.getMatrix());
			// left and top below therefore start at the pin's current position, and are then
			// clamped to the painter's measured size.
			mDetaTouchX = (int) (event.getRawX() - mImgvPin.getLeft());
			mDetaTouchY = (int) (event.getRawY() - mImgvPin.getTop());
			int pinCenterX, pinCenterY;

			int left = (int) (event.getRawX() - mDetaTouchX), top = (int) (event
					.getRawY() - mDetaTouchY);
			int screenWidth = mImagePainter.getMeasuredWidth()
					- mImgvPin.getWidth(), screenHeight = mImagePainter
					.getMeasuredHeight() - mImgvPin.getHeight();
			if (left < 0) {
				left = 0;
			} else if (left > screenWidth) {
				left = screenWidth;
			}
			if (top < 0) {
				top = 0;
			} else if (top > screenHeight) {
				top = screenHeight;
			}

			pinCenterX = left + mImgvPin.getWidth() / 2;
			pinCenterY = top + mImgvPin.getHeight() / 2;
			// Baseline distance and angle from the mask centre to the pin centre, which the MOVE
			// branch compares against.
			mD1 = Math
					.sqrt(Math.pow(
							mImageMaskClip.getMaskCenterX() - pinCenterX, 2)
							+ Math.pow(mImageMaskClip.getMaskCenterY()
									- pinCenterY, 2));
			mAngleLine1 = (float) Math.toDegrees(Math.atan2(
					mImageMaskClip.getMaskCenterY() - pinCenterY,
					mImageMaskClip.getMaskCenterX() - pinCenterX));
			ALog.e("ACTION", "DOWN PIN pinCenterX:" + pinCenterX
					+ " pinCenterY:" + pinCenterY);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

			ALog.e("ACTION", "MOVE PIN");

			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) mImgvPin
					.getLayoutParams();
			// The new pin position follows the finger minus the grip offset, clamped so the pin
			// stays inside the painter.
			int currentX = (int) (event.getRawX() - mDetaTouchX), currentY = (int) (event
					.getRawY() - mDetaTouchY);
			int screenWidth = mImagePainter.getMeasuredWidth()
					- mImgvPin.getWidth(), screenHeight = mImagePainter
					.getMeasuredHeight() - mImgvPin.getHeight();

			if (currentX < 0) {
				currentX = 0;
			} else if (currentX > screenWidth) {
				currentX = screenWidth;
			}
			if (currentY < 0) {
				currentY = 0;
			} else if (currentY > screenHeight) {
				currentY = screenHeight;
			}
			if (rl != null && mImgvPin != null) {
				rl.leftMargin = currentX;
				rl.topMargin = currentY;
				mImgvPin.setLayoutParams(rl);
			}
			int pinCenterX = currentX + mImgvPin.getWidth() / 2;
			int pinCenterY = currentY + mImgvPin.getHeight() / 2;
			mImageMaskClip.setToGet();
			mD2 = Math
					.sqrt(Math.pow(
							mImageMaskClip.getMaskCenterX() - pinCenterX, 2)
							+ Math.pow(mImageMaskClip.getMaskCenterY()
									- pinCenterY, 2));
			ALog.e("ACTION", "MOVE PIN pinCenterX:" + pinCenterX
					+ " pinCenterY:" + pinCenterY);
			// Scale is the ratio of distances; e.g. D1 200 and D2 300 give 1.5, and turning the
			// pin from 45 to 90 degrees around the centre rotates the mask by 45 degrees.
			float newScale = (float) (mD2 / mD1) * mSelectedImgScale;

			float pinAngle = (float) Math.toDegrees(Math.atan2(mImageMaskClip.getMaskCenterY() - pinCenterY, mImageMaskClip.getMaskCenterX() - pinCenterX));
			float angle = mSelectedAngle + (pinAngle - mAngleLine1);

			// Scale and rotate the mask around its centre from the saved state
			mMaskMatrix = mImageMaskClip.getMatrix();
			mMaskMatrix.set(mSaveMatrix);
			mMaskMatrix.postScale(newScale, newScale,
					mImageMaskClip.getMaskCenterX(),
					mImageMaskClip.getMaskCenterY());
			mMaskMatrix.postRotate(angle, mImageMaskClip.getMaskCenterX(),
					mImageMaskClip.getMaskCenterY());
			// The stored scale tracks the matrix so later reads, such as CropImageTask's, see the
			// dragged size.
			mImageMaskClip.setScale(mLastScale * newScale);

			mImageMaskClip.setMatrix(mMaskMatrix);
			mImagePainter.setImageMatrix(mMaskMatrix);

			ALog.e("SCALE", "SCALE: " + newScale + " mSelectedImgScale:"
					+ mSelectedImgScale + "\nAngle:" + angle + " angleline2:"
					+ pinAngle);
			ALog.e("D1 D2", "D1 D2: " + mD1 + ", " + mD2);
			ALog.e("TOUCH_IN_ARROW",
					"XY: " + mImageMaskClip.getMaskCenterX() + ", "
							+ mImageMaskClip.getMaskCenterY());
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			mIsPinTouching = false;
		}

		return true;
	}

	/**
	 * True only while a finger is down on the pin.
	 */
	public boolean getIsPinTouching() {
		return mIsPinTouching;
	}
}
