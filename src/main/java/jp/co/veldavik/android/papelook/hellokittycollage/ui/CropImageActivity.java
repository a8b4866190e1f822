/*
 * Lets the user cut a region out of a static source bitmap in one of two ways: by tracing a
 * freehand outline on an ImagePainter (thumbnail 0, DRAW mode) or by picking one of ten preset
 * masks (thumbnails 1 to 10, IMAGE_MASK mode). onCreate binds the thumbnails and buttons at once.
 * The painter, mask view and CropImageMask are created later, in a one-shot layout listener,
 * because sizing the mask needs the measured title and strip heights. Done runs CropImageTask,
 * which fills the static result, clears the static source and finishes the activity. The source
 * and drawing state are saved across recreation, and static helpers read and write PNG files in
 * temp folders on external or private storage.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.config.Define;
import jp.co.veldavik.android.papelook.hellokittycollage.cropimage.CropImageMask;
import jp.co.veldavik.android.papelook.hellokittycollage.cropimage.GlassLayout;
import jp.co.veldavik.android.papelook.hellokittycollage.cropimage.ImagePainter;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;

public class CropImageActivity extends BaseActivity {

	/**
	 * Bundle key for the painter's point list; it is saved in onSaveInstanceState and handed back
	 * to the new painter in the layout listener.
	 */
	public static final String POINT_LIST = "point_list";

	/**
	 * Bundle key for the painter's end-drawing flag, saved and restored the same way as the point
	 * list.
	 */
	public static final String END_DRAWING = "end_drawing";

	/**
	 * Bundle key whose value is the file name the source bitmap was saved under in private
	 * storage, not the bitmap itself.
	 */
	public static final String SOURCE_BITMAP = "source_bitmap";

	/**
	 * Index 0 is the freehand drawing choice, and indexes 1 to 10 map to the ten-entry mask arrays
	 * at position - 1.
	 */
	private static final int THUMBNAIL_COUNT = 11;

	/**
	 * File name that deleteExternalTempFile and deleteInternalTempFile remove from their temp
	 * folders.
	 */
	public static final String CROPPED_IMAGE_NAME = "croppedImage.png";

	private static final String TEMP_FOLDER_NAME = "temp";

	private static final String SOURCE_IMAGE_NAME = "sourceImage.png";
	
	/**
	 * Static result slot filled by CropImageTask and read through getCroppedBitmap; it outlives
	 * the activity until clearCroppedBitmap is called.
	 */
	private static Bitmap CROPPED_BITMAP;

	/**
	 * Static input image; setSourceBitmap sets it, onRestoreInstanceState may reload it from
	 * private storage, and CropImageTask sets it to null when it finishes.
	 */
	private static Bitmap sSourceBitmap;

	public static final String IMAGE_FILE_NAME = "imageFileName";

	/**
	 * Because the mode starts in DRAW, tapping thumbnail 0 first returns early without resetting
	 * the painter.
	 */
	private Mode mMode = Mode.DRAW;

	private ImageView[] mThumbnailImageViews = new ImageView[THUMBNAIL_COUNT];

	private TextView[] mThumbnailTextViews = new TextView[THUMBNAIL_COUNT];

	private GlassLayout mGlassLayout;

	private ImagePainter mImagePainter;

	private ImageView mMaskImageView;

	private CropImageMask mImageMaskClip;
	
	/**
	 * Indexed by position - 1; the chosen entry is kept in maskResId and later scaled by
	 * loadMaskImage inside crop.
	 */
	private static final int[] MASK_RES_IDS = {
        	R.drawable.mask1,
            R.drawable.mask2,
            R.drawable.mask3,
            R.drawable.mask4,
            R.drawable.mask5,
            R.drawable.mask6,
            R.drawable.mask7,
            R.drawable.mask8,
            R.drawable.mask9,
            R.drawable.mask10
    };
	
	private static final int[] MASK_IMAGES = {
        	R.drawable.mask1,
            R.drawable.mask2,
            R.drawable.mask3,
            R.drawable.mask4,
            R.drawable.mask5,
            R.drawable.mask6,
            R.drawable.mask7,
            R.drawable.mask8,
            R.drawable.mask9,
            R.drawable.mask10
    };
	
	/**
	 * Shown in the mask ImageView as the on-screen preview of the selected mask, also indexed by
	 * position - 1.
	 */
	private static final int[] MASK_IMAGE_BACKGROUND = {
        	R.drawable.mask1_background,
            R.drawable.mask2_background,
            R.drawable.mask3_background,
            R.drawable.mask4_background,
            R.drawable.mask5_background,
            R.drawable.mask6_background,
            R.drawable.mask7_background,
            R.drawable.mask8_background,
            R.drawable.mask9_background,
            R.drawable.mask10_background
    };

	/**
	 * Colored art for the selected thumbnail, while GRAY_THUMBNAILS holds the art for all the
	 * others; both must keep THUMBNAIL_COUNT entries in the same order as the view id arrays.
	 */
	private static final int[] THUMBNAILS = { R.drawable.thumbnail0,
			R.drawable.thumbnail1, R.drawable.thumbnail2, R.drawable.thumbnail3,
			R.drawable.thumbnail4, R.drawable.thumbnail5, R.drawable.thumbnail6,
			R.drawable.thumbnail7, R.drawable.thumbnail8, R.drawable.thumbnail9,
			R.drawable.thumbnail10 };

	private static final int[] GRAY_THUMBNAILS = { R.drawable.thumbnail0_gray,
			R.drawable.thumbnail1_gray, R.drawable.thumbnail2_gray,
			R.drawable.thumbnail3_gray, R.drawable.thumbnail4_gray,
			R.drawable.thumbnail5_gray, R.drawable.thumbnail6_gray,
			R.drawable.thumbnail7_gray, R.drawable.thumbnail8_gray,
			R.drawable.thumbnail9_gray, R.drawable.thumbnail10_gray };

	private static final int[] THUMBNAIL_TITLES = { R.string.thumbnail0,
			R.string.thumbnail1, R.string.thumbnail2, R.string.thumbnail3,
			R.string.thumbnail4, R.string.thumbnail5, R.string.thumbnail6,
			R.string.thumbnail7, R.string.thumbnail8, R.string.thumbnail9,
			R.string.thumbnail10 };

	private static final int[] THUMBNAIL_IMAGE_VIEW_IDS = {
			R.id.thumbnailImageView0, R.id.thumbnailImageView1,
			R.id.thumbnailImageView2, R.id.thumbnailImageView3,
			R.id.thumbnailImageView4, R.id.thumbnailImageView5,
			R.id.thumbnailImageView6, R.id.thumbnailImageView7,
			R.id.thumbnailImageView8, R.id.thumbnailImageView9,
			R.id.thumbnailImageView10 };

	private static final int[] THUMBNAIL_TEXT_VIEW_IDS = {
			R.id.thumbnailTextView0, R.id.thumbnailTextView1,
			R.id.thumbnailTextView2, R.id.thumbnailTextView3,
			R.id.thumbnailTextView4, R.id.thumbnailTextView5,
			R.id.thumbnailTextView6, R.id.thumbnailTextView7,
			R.id.thumbnailTextView8, R.id.thumbnailTextView9,
			R.id.thumbnailTextView10 };
	
	/**
	 * Resource id of the last chosen mask, read by CropImageTask when Done is pressed in
	 * IMAGE_MASK mode.
	 */
	private int maskResId;
	private Bitmap maskBitmap;

	private RelativeLayout mTitleLayout;
	private RelativeLayout mSwitchLayout;

	private HorizontalScrollView mScrollView;

	/**
	 * Heights captured by the layout listeners; both are zero until layout has run, so
	 * getImagePainterDimension only gives usable sizes after that.
	 */
	private int mTitleHeight, mSvHeight;

	/**
	 * The content descriptions set in onCreate let the shared click listener tell the two buttons
	 * apart.
	 */
	private static final String DONE_BUTTON = "Done Button"; 

	private static final String CANCEL_BUTTON = "Cancel and Clear Button"; 

	private Button mCancelButton;

	private Button mDoneButton;

	/**
	 * Cancel has two meanings, chosen by its current label: with the cancel text it closes the
	 * activity, otherwise it clears the drawing and restores the selection UI. Any button not
	 * described as Cancel is treated as Done.
	 */
	private OnClickListener mButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Button btn = (Button) v;
			if (btn.getContentDescription().equals(CANCEL_BUTTON)) {
				if (btn.getText().equals(getString(R.string.cancel_text))) {
					finish();
				} else {
					// Puts the painter back into finger drawing and relabels the button so the
					// next tap closes the activity; Done stays hidden until a new crop is ready.
					mImagePainter.clear();
					mCancelButton.setText(getString(R.string.cancel_text));
					mImagePainter.setFingerDrawingMode(true);
					showAllThumbnails();
					hideDoneBtn();
				}
			} else {
				// Marks the drawing as ended before the task runs, so the painter's state is final
				// when cropImage is called in onPostExecute.
				mImagePainter.setEndDrawing(true);
				new CropImageTask().execute(new Void[0]);
			}
		}
	};

	/**
	 * The image and the text of every thumbnail share this listener; changeThumbnails turns the
	 * tapped view into its index.
	 */
	private OnClickListener mThumbnailClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = changeThumbnails(v);

			// Position 0 returns to freehand drawing: it clears the mask preview, resets the
			// painter matrix to identity and makes the mask layout wrap its content.
			if (position == 0) {
				hideDoneBtn();
				if (mMode == Mode.DRAW) {
					return;
				}
				mMode = Mode.DRAW;
				mImagePainter.setFingerDrawingMode(true);
				mImagePainter.setImagePainterTouchListener();
				mMaskImageView.setImageBitmap(null);
				mImagePainter.setImageMatrix(new Matrix());
				mImageMaskClip.setWrappedContentLayout();
			} else {
				// Mask positions turn off finger drawing and send touches to the mask clip; for
				// example, position 3 shows MASK_IMAGE_BACKGROUND[2] and records MASK_RES_IDS[2].
				showDoneBtn();
				mImagePainter.setFingerDrawingMode(false);
				mImageMaskClip.setImagePainterTouchListener();

				ALog.e("Position", "Position: " + position);
				// The preview is sized to the full screen width and to the height left after the
				// title, the strip and the status bar.
				final int[] dimensions = getImagePainterDimension();
				mMaskImageView.setImageBitmap(loadMaskImage(
						MASK_IMAGE_BACKGROUND[position - 1], dimensions[0],
						dimensions[1]));
				
				maskResId = MASK_RES_IDS[position -1];

				// The layout switch happens only on entering mask mode, so moving from one mask to
				// another keeps the current layout.
				if (mMode != Mode.IMAGE_MASK) {
					mImageMaskClip.setMatchParentLayout();
					mMode = Mode.IMAGE_MASK;
				}

			}
		}
	};

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.clip_image);

		// Initial all thumbnails and texts
		for (int i = 0; i < THUMBNAIL_COUNT; i++) {
			// Both arrays are filled by index from the parallel id arrays, so an image view and a
			// text view with the same index form one thumbnail.
			mThumbnailImageViews[i] = (ImageView) findViewById(THUMBNAIL_IMAGE_VIEW_IDS[i]);
			mThumbnailTextViews[i] = (TextView) findViewById(THUMBNAIL_TEXT_VIEW_IDS[i]);
			mThumbnailImageViews[i].setOnClickListener(mThumbnailClickListener);
			mThumbnailTextViews[i].setOnClickListener(mThumbnailClickListener);
		}
		mTitleLayout = (RelativeLayout) findViewById(R.id.titleLayout);
		mSwitchLayout = (RelativeLayout) findViewById(R.id.rl_switch_crop);
		mScrollView = (HorizontalScrollView) findViewById(R.id.thumbnailScrollView);

		mCancelButton = (Button) findViewById(R.id.cancelButton);
		mCancelButton.setOnClickListener(mButtonClickListener);
		mCancelButton.setContentDescription(CANCEL_BUTTON);

		mDoneButton = (Button) findViewById(R.id.doneButton);
		mDoneButton.setOnClickListener(mButtonClickListener);
		mDoneButton.setContentDescription(DONE_BUTTON);

		// One-shot listener that records the title height and then unregisters itself, using the
		// removal method that matches the API level.
		ViewTreeObserver obsTitleLayout = mTitleLayout.getViewTreeObserver();
		obsTitleLayout
				.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						mTitleHeight = mTitleLayout.getHeight();
						ViewTreeObserver obs = mTitleLayout
								.getViewTreeObserver();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							obs.removeOnGlobalLayoutListener(this);
						} else {
							obs.removeGlobalOnLayoutListener(this);
						}
					}
				});

		// Only after this listener runs are mGlassLayout, mImagePainter, mMaskImageView and
		// mImageMaskClip set; the click handlers use them and depend on it having run.
		ViewTreeObserver obsScrollView = mScrollView.getViewTreeObserver();
		obsScrollView
				.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

					@SuppressLint("NewApi")
					@SuppressWarnings({ "deprecation", "unchecked" })
					@Override
					public void onGlobalLayout() {
						mSvHeight = mScrollView.getHeight();
						ViewTreeObserver obsScrollView = mScrollView
								.getViewTreeObserver();

						mGlassLayout = (GlassLayout) findViewById(R.id.glassLayout);
						
						mImagePainter = (ImagePainter) findViewById(R.id.sourceImageView);
						mImagePainter.setClipImageActivity(CropImageActivity.this);
						// On recreation, the ended flag and point list written in
						// onSaveInstanceState are given to the new painter.
						if(savedInstanceState != null){
							mImagePainter.setEndDrawing(savedInstanceState.getBoolean(END_DRAWING));
							mImagePainter.setPointList((ArrayList) savedInstanceState.getSerializable(POINT_LIST));
						}
						mMaskImageView = (ImageView) findViewById(R.id.maskImageView);

						mImageMaskClip = new CropImageMask(CropImageActivity.this);
						// The clip gets the static source, which onRestoreInstanceState may
						// already have reloaded, since restore runs before the first layout pass.
						mImageMaskClip.setSourceBitmap(sSourceBitmap);
						ALog.e("SCALE IMAGe  :", "scale image :"+mImageMaskClip.getScale() );

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							obsScrollView.removeOnGlobalLayoutListener(this);
						} else {
							obsScrollView.removeGlobalOnLayoutListener(this);
						}
						
						// Preselect the mask passed in the intent and lock the selection
						int maskId = getIntent().getIntExtra("mask_id", 0);
						// A mask_id extra above 0 clicks that thumbnail in code, then hides the
						// strip and Cancel so the choice stays fixed; valid values are 1 to 10.
						if(maskId > 0){
							mThumbnailImageViews[maskId].performClick();
							mScrollView.setVisibility(View.INVISIBLE);
							mCancelButton.setVisibility(View.INVISIBLE);
						}
						
					}
				});

	}

	/**
	 * The source bitmap lives in a static field, so it is also written to a private file, named in
	 * the bundle, to survive the activity being recreated.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		ALog.i("crop acti", "on save instance state : " +sSourceBitmap);
		// The file name goes into the bundle only when compress succeeds, so after a failed save
		// there is no key and restore skips the reload.
		if(sSourceBitmap != null && saveBitmapToInternalStorage(sSourceBitmap, SOURCE_IMAGE_NAME)) {
			outState.putString(SOURCE_BITMAP, SOURCE_IMAGE_NAME);
		}
		// The painter is null if the layout listener has not run yet, and then no drawing state is
		// saved.
		if(mImagePainter!= null) {
			outState.putBoolean(END_DRAWING, mImagePainter.getEndDrawing());
			outState.putSerializable(POINT_LIST, mImagePainter.getPointList());
		}
		super.onSaveInstanceState(outState);
		
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The file is reloaded only when the static field is empty, as it is in a new process; if
		// the static survived, the saved file is ignored.
		String sourceImageName = savedInstanceState.getString(SOURCE_BITMAP);
		if (sSourceBitmap == null && sourceImageName != null) {
			sSourceBitmap = loadBitmapFromInternalStorage(sourceImageName);
		}
		ALog.i("crop acti", "on restore instance state" +sSourceBitmap);
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected Bitmap loadBitmapFromView(View v) {
		// Renders the view at its current size into a new ARGB_8888 bitmap; laying it out at its
		// own size keeps its bounds at the origin. createBitmap throws if either size is zero.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		v.layout(0, 0, v.getWidth(), v.getHeight());
		v.draw(c);
		return b;
	}

	

	/*
	 * Return glass layout (Layer contains image view and canvas)
	 */
	public GlassLayout getGlassLayout() {
		return mGlassLayout;
	}

	/*
	 * Return custom image view to display image and paint on
	 */
	public ImagePainter getImagePainter() {
		return mImagePainter;
	}

	/*
	 * Return image mask view
	 */
	public ImageView getMaskImageView() {
		return mMaskImageView;
	}

	/*
	 * Set mode DRAW or IMAGE_MASK
	 */
	public void setMode(Mode mode) {
		mMode = mode;
	}

	/*
	 * Change text of button and set it on button
	 */
	public void setTextForCancelButton(String txt) {
		mCancelButton.setText(txt);
	}

	/*
	 * Get size of image painter image view
	 */
	public int[] getImagePainterDimension() {
		// Returns {width, usable height, title height}; for example, a 1080x1920 screen with a
		// title of 150, a strip of 200 and a status bar of 75 gives {1080, 1495, 150}.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		return new int[] { outMetrics.widthPixels,
				outMetrics.heightPixels - mTitleHeight - mSvHeight
						- getStatusBarHeight(), mTitleHeight };
	}

	/*
	 * Get status bar height
	 */
	public int getStatusBarHeight() {
		int result = 0;
		// Looks up the platform dimension by name; an identifier of 0 means it was not found, and
		// the method then returns 0.
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public void deleteExternalTempFile() {
		// Creates the temp folder under the app folder on external storage if it is absent, then
		// removes the cropped image file if present; a failed delete is not reported.
		String extStorageDirectory = Environment.getExternalStorageDirectory()
				.toString();
		File file = new File(extStorageDirectory + "/" + "Hello Kitty Collage"
				+ "/" + TEMP_FOLDER_NAME);
		file.mkdirs();
		File f = new File(file, CROPPED_IMAGE_NAME);
		if (f.exists()) {
			f.delete();
		}

	}
	
	public void deleteInternalTempFile() {
		// Same removal in the private temp directory, which getDir creates on demand.
		ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
		File directory = contextWrapper.getDir(TEMP_FOLDER_NAME, Context.MODE_PRIVATE);
		File f = new File(directory, CROPPED_IMAGE_NAME);
		if (f.exists()) {
			f.delete();
		}

	}
	public static Bitmap loadBitmapFromExternalStorage(String folderName, String fileName) {
		// Decodes the named file from a subfolder of the app folder on external storage. It
		// returns null if the file is missing (FileNotFoundException is an IOException) or cannot
		// be decoded, and mkdirs runs even though this only reads.
		Bitmap b = null;
		FileInputStream fis;
		String extStorageDirectory = Environment.getExternalStorageDirectory()
				.toString();
		File file = new File(extStorageDirectory + "/" + "Hello Kitty Collage"
				+ "/" + folderName);
		file.mkdirs();
		File f = new File(file, fileName);
		try {
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (IOException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		return b;
	}
	
	public static Bitmap loadBitmapFromExternalStorage(String fileName) {
		// Same as the two-argument overload, with the folder fixed to the temp folder.
		Bitmap b = null;
		FileInputStream fis;
		String extStorageDirectory = Environment.getExternalStorageDirectory()
				.toString();
		File file = new File(extStorageDirectory + "/" + "Hello Kitty Collage"
				+ "/" + TEMP_FOLDER_NAME);
		file.mkdirs();
		File f = new File(file, fileName);
		try {
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (IOException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		return b;
	}

	public static boolean saveBitmapToExternalStorage(final Bitmap bmp,
			String fileName) {
		// Deletes any existing file first, then writes a PNG, for which the quality value 100 has
		// no effect; it returns compress's result, or false if opening or closing the stream
		// throws.
		boolean isSuccesful = false;
		FileOutputStream fos;
		String extStorageDirectory = Environment.getExternalStorageDirectory()
				.toString();
		File file = new File(extStorageDirectory + "/" + "Hello Kitty Collage"
				+ "/" + TEMP_FOLDER_NAME);
		file.mkdirs();
		File f = new File(file, fileName);
		if (f.exists()) {
			f.delete();
		}
		try {
			fos = new FileOutputStream(f);
			isSuccesful = bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (IOException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		return isSuccesful;
	}
	
	public boolean saveBitmapToInternalStorage(final Bitmap bmp,
			String fileName) {
		// Same write into the private temp directory; onSaveInstanceState uses it to keep the
		// source bitmap.
		boolean isSuccesful = false;
		FileOutputStream fos;
		ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
		File directory = contextWrapper.getDir(TEMP_FOLDER_NAME, Context.MODE_PRIVATE);
		File f = new File(directory, fileName);
		if (f.exists()) {
			f.delete();
		}
		try {
			fos = new FileOutputStream(f);
			isSuccesful = bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (IOException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		return isSuccesful;
	}
	public  Bitmap loadBitmapFromInternalStorage(String fileName) {
		// Counterpart of saveBitmapToInternalStorage; it returns null when the file is missing or
		// cannot be decoded.
		Bitmap b = null;
		FileInputStream fis;
		ContextWrapper contextWrapper = new ContextWrapper(getApplicationContext());
		File directory = contextWrapper.getDir(TEMP_FOLDER_NAME, Context.MODE_PRIVATE);
		File f = new File(directory, fileName);
		try {
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (IOException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		return b;
	}

	/*
	 * Hide all thumbnails
	 */
	public void hideAllThumbnails() {
					// The glass crop switch appears only when the flag is on; the scroll view
					// itself stays visible and only its items are hidden.
					if(Define.ENABLE_GLASS_CROP){
						mSwitchLayout.setVisibility(View.VISIBLE);
					}
			for (int i = 0; i < THUMBNAIL_COUNT; i++) {
				mThumbnailImageViews[i].setVisibility(View.INVISIBLE);
				mThumbnailTextViews[i].setVisibility(View.INVISIBLE);
			}
		
	}

	/*
	 * Show all thumbnails
	 */
	public void showAllThumbnails() {

		// Also undoes the strip hiding done for a preselected mask, and always hides the glass
		// switch.
		mScrollView.setVisibility(View.VISIBLE);
		mSwitchLayout.setVisibility(View.GONE);
		for (int i = 0; i < THUMBNAIL_COUNT; i++) {
			mThumbnailImageViews[i].setVisibility(View.VISIBLE);
			mThumbnailTextViews[i].setVisibility(View.VISIBLE);
		}
	}

	public void showDoneBtn() {
		mDoneButton.setVisibility(View.VISIBLE);
	}

	public void hideDoneBtn() {
		mDoneButton.setVisibility(View.INVISIBLE);
	}

	/*
	 * Callback for onclick event of toggle button
	 */
	public void onToggleClicked(View view) {
		// Is the toggle on?
		boolean on = ((ToggleButton) view).isChecked();

		// Passes the toggle's checked state straight to the glass layout.
		if (on) {
			mGlassLayout.setTonggleStatus(true);
		} else {
			mGlassLayout.setTonggleStatus(false);
		}
	}

	/*
	 * Change the state of thumbnails
	 */
	private int changeThumbnails(View v) {
		// Colors the tapped item and grays every other one, matching v by identity against either
		// the image or the text array. It returns -1 if v matches neither, and any exception is
		// logged with the position found so far.
		int position = -1;
		try {
			if (v instanceof ImageView) {
				for (int i = 0; i < THUMBNAIL_COUNT; i++) {
					if (mThumbnailImageViews[i] != v) {
						mThumbnailImageViews[i]
								.setImageResource(GRAY_THUMBNAILS[i]);
						mThumbnailTextViews[i].setTextColor(getResources()
								.getColor(R.color.gray_thumbnail));
					} else {
						position = i;
						mThumbnailImageViews[i].setImageResource(THUMBNAILS[i]);
						mThumbnailTextViews[i].setTextColor(Color.WHITE);
					}
				}
			} else if (v instanceof TextView) {
				for (int i = 0; i < THUMBNAIL_COUNT; i++) {
					if (mThumbnailTextViews[i] != v) {
						mThumbnailImageViews[i]
								.setImageResource(GRAY_THUMBNAILS[i]);
						mThumbnailTextViews[i].setTextColor(getResources()
								.getColor(R.color.gray_thumbnail));
					} else {
						position = i;
						mThumbnailImageViews[i].setImageResource(THUMBNAILS[i]);
						mThumbnailTextViews[i].setTextColor(Color.WHITE);
					}
				}
			}
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		return position;
	}

	/*
	 * Load mask bitmap from resource
	 */
	private Bitmap loadMaskImage(final int id, final int correctW,
			final int correctH) {
		// Letterboxes the mask into exactly correctW x correctH: it scales the mask uniformly to
		// fit, centers it, and fills the margins with its top-left pixel color. It returns null if
		// decoding or an allocation fails; a decode out-of-memory also finishes the activity.
		ALog.e("LoadImageMask", "width: " + correctW + ", height: " + correctH);
		Bitmap bm = null;
		try {
			bm = BitmapFactory.decodeResource(getResources(), id);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			finish();
		}
		if (null == bm) {
			return null;
		}
		// The corner color is sampled before bm is recycled and replaced by the canvas bitmap.
		final int color = bm.getPixel(0, 0);

		final float xScale = (float) correctW / bm.getWidth();
		final float yScale = (float) correctH / bm.getHeight();
		// Example: a 500x1000 mask fitted into 1080x1495 gives xScale 2.16 and yScale 1.495, so
		// scale is 1.495 and the scaled size is 747x1495.
		final float scale = Math.min(xScale, yScale);
		final int scaleW = (int) (bm.getWidth() * scale);
		final int scaleH = (int) (bm.getHeight() * scale);
		Bitmap scaleM;
		try {
			scaleM = Bitmap.createScaledBitmap(bm, scaleW, scaleH, true);
			bm.recycle();
			bm = Bitmap.createBitmap(correctW, correctH, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}

		Canvas canvas = new Canvas(bm);

		Paint paint = new Paint();
		Rect scaledSourceRect = new Rect(0, 0, scaleW, scaleH);
		// Continuing the example, offsetX is (1080-747)/2 = 166 and offsetY is 0, so the
		// destination spans 166 to 914, one pixel wider than the scaled bitmap because of integer
		// halving.
		int offsetX = Math.abs((correctW - scaleW) / 2);
		int offsetY = Math.abs((correctH - scaleH) / 2);
		Rect destinationRect = new Rect(offsetX, offsetY, correctW - offsetX,
				correctH - offsetY);
		canvas.drawBitmap(scaleM, scaledSourceRect, destinationRect, paint);

		scaleM.recycle();

		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);

		// Fill the four borders around the scaled mask with its corner color
		destinationRect.left = 0;
		destinationRect.top = 0;
		destinationRect.right = correctW;
		destinationRect.bottom = offsetY;
		// When an offset is 0, as offsetY is in the example, that pair of border strips has no
		// area and draws nothing.
		canvas.drawRect(destinationRect, paint);

		destinationRect.left = 0;
		destinationRect.top = correctH - offsetY;
		destinationRect.right = correctW;
		destinationRect.bottom = correctH;
		canvas.drawRect(destinationRect, paint);

		destinationRect.left = 0;
		destinationRect.top = 0;
		destinationRect.right = offsetX;
		destinationRect.bottom = correctH;
		canvas.drawRect(destinationRect, paint);

		destinationRect.left = correctW - offsetX;
		destinationRect.top = 0;
		destinationRect.right = correctW;
		destinationRect.bottom = correctH;
		canvas.drawRect(destinationRect, paint);

		return bm;
	}

	/*
	 * Crop source bitmap for necessary image
	 */
	private Bitmap crop(Bitmap sourceImage,
												int id) {
		// Shrinks the source so the work fits the remaining heap, masks it with the chosen mask
		// scaled to the same size, and trims the result with cleanBitmap. maxNewH solves 12 x w x
		// h = available memory with the aspect ratio kept; for example, 50331648 free bytes and a
		// 1000x1000 image give sqrt(4194304) = 2048, so no scaling happens.
		long availableMemory = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory();

		double originW = sourceImage.getWidth();
		double originH = sourceImage.getHeight();

		double maxNewH = Math.sqrt(availableMemory * originH / (12d * originW));
		double maxNewW = originW / originH * maxNewH;
		ALog.e("Original", "w: " + originW + ", h: " + originH + ", availableMemory: " + availableMemory);
		ALog.e("Max", "maxNewW: " + maxNewW + ", maxNewH: " + maxNewH);

		double newW = originW;
		double newH = originH;

		// Scales only when the width is over the limit; otherwise the scaled copy keeps the
		// original size.
		if (originW > maxNewW) {
			newW = maxNewW;
			newH = maxNewH;
		}

		Bitmap scaledImage = Bitmap.createScaledBitmap(sourceImage, (int) newW, (int) newH, false);
		// The bitmap passed in is recycled here, so callers must not use it after calling crop.
		sourceImage.recycle();
		sourceImage = scaledImage;

		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		
		Canvas comboImage = new Canvas();

		Bitmap image = loadMaskImage(id, sourceImage.getWidth(), sourceImage.getHeight());
		
		Bitmap finalBitmap = Bitmap.createBitmap(sourceImage.getWidth(),
				sourceImage.getHeight(), config);
		comboImage.setBitmap(finalBitmap);
		Paint paint = new Paint();
		paint.setFilterBitmap(false);
		paint.setAntiAlias(true);

		// Start drawing source image
		comboImage.drawBitmap(sourceImage, 0f, 0f, paint);

		// Drawing transparent image to make transparent source image and hide the boder of original image
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		// DST_IN keeps the source pixels only where the mask has alpha and scales their alpha by
		// the mask's, so areas outside the shape become transparent.
		comboImage.drawBitmap(image, 0, 0, paint);
		paint.setXfermode(null);
		sourceImage.recycle();
		image.recycle();
		Bitmap cleanedBitmap = CropImageMask.cleanBitmap(finalBitmap);
		finalBitmap.recycle();
		return cleanedBitmap;
	}

	/**
	 * Shows a progress dialog that cannot be canceled; doInBackground returns at once, so the crop
	 * itself runs in onPostExecute on the UI thread. That method fills CROPPED_BITMAP, sets
	 * RESULT_OK, clears the source and finishes the activity.
	 */
	private class CropImageTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog mDialog = new ProgressDialog(
				CropImageActivity.this);

		protected void onPreExecute() {
			mDialog.setMessage(getString(R.string.crop_image_message));
			mDialog.show();
			mDialog.setCancelable(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		protected void onPostExecute(Void result) {
			// In DRAW mode the painter itself produces the traced region.
			if (mMode.equals(Mode.DRAW)) {

				// Just get the cropped image
				CROPPED_BITMAP = mImagePainter.cropImage();

				setResult(RESULT_OK);

			} else {
				// In mask mode the preview is cleared and a garbage collection is requested to
				// free memory before the source view is captured at screen size.
				ImageView imageMask = (ImageView) findViewById(R.id.maskImageView);
				imageMask.setImageBitmap(null);
				imageMask.invalidate();
				System.gc();
				ALog.e("AvaliableMemory at i:", "AvaliableMemory: " + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
				ImageView imageSource = (ImageView) findViewById(R.id.sourceImageView);
				
				float scale = mImageMaskClip.getScale();
				ALog.e("SCALE", "scale: "+ mImageMaskClip.getScale());
				Bitmap bmScale;
				// A clip scale above 1 shrinks the capture by that factor; for example, scale 2
				// turns a 1080x1495 capture into 540x747.
				if(scale > 1) {
					Bitmap bm = loadBitmapFromView(imageSource);
					bmScale = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth()/scale), (int)(bm.getHeight()/(scale)), false);
					bm.recycle();
					CROPPED_BITMAP = crop(bmScale, maskResId);
				} else {
					Bitmap bm = loadBitmapFromView(imageSource);
					ALog.e("BItmap view", bm.getHeight() + "__" +bm.getWidth());
					CROPPED_BITMAP = crop(bm, maskResId);
				}

				// The source view drops its bitmap once the crop is stored, and another collection
				// is requested.
				imageSource.setImageBitmap(null);
				imageSource.invalidate();
				System.gc();
				
				setResult(RESULT_OK);
			}

			// Release Dialog
			try {
				// Any error while dismissing is logged, so the activity still finishes.
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			// After this the static source is null, so a new source has to be set through
			// setSourceBitmap before the next crop.
			sSourceBitmap = null;
			finish();
		}
	}
	
	private enum Mode {
		/**
		 * DRAW is freehand tracing and IMAGE_MASK is cropping by a preset shape.
		 */
		DRAW, IMAGE_MASK
	}

	public static Bitmap getCroppedBitmap() {
		// Returns null until a crop completes, and again after clearCroppedBitmap.
		return CROPPED_BITMAP;
	}
	
	public static void clearCroppedBitmap(){
		CROPPED_BITMAP = null;
	}


	public static void setSourceBitmap(Bitmap sourceBitmap) {
		// Stored in a static field that all instances share, so the value must be set before the
		// layout listener reads it.
		CropImageActivity.sSourceBitmap = sourceBitmap;
	}

}
