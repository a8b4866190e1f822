package jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.view.PhotoView;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableDraftFile;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.AnalyticUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;
import org.lorlatix.multitouch.controller.ImageItem;
import org.lorlatix.multitouch.controller.MultiTouchEntity;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity{

	private PhotoView photoView;

	private String mPhotoDirPath;

	private TableDraftFile currentDraft;
	
	public static boolean mIsTemplatePhotoPress = false;
	
	private static NewEditPhotoActivity mActivity = null;
	
	private LinearLayout llMenuLayout;
	private Button mBtnNewScreenOk;
	private Button mBtnCloseEditBar;
	private boolean isGetPhoto = false;
	private LinearLayout mLlBarEdit;
	private RelativeLayout mRlBarCrop;
	private RelativeLayout mRlBarText;
	private RelativeLayout mRlBarUndo;
	private LinearLayout mLlItemPager;
	private ViewPager mItemPager;
	private LinearLayout mLlBackgroundPager;
	public ImageView mImgvPin;
	private int mDetaTouchX, mDetaTouchY;
	

	private boolean mPossibleDestroy;

	public MultiTouchEntity mCurrentSelectedImg;
	private FrameLayout mFlPager;

	private float mSelectedAngle;


	private float mSelectedImgScale;
	private float mAngleLine1;
	private double mD1;
	private double mD2;

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		mPossibleDestroy  = false;

		ALog.e("NewEditPhotoActivity onSaveInstanceState", "NewEditPhotoActivity onSaveInstanceState");
		SharedPreferences preferences = getSharedPreferences("NewEditPhotoActivity", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		//Save loaded draft
		if (currentDraft == null) {
			// Stored true exactly when a draft is loaded, false when none is.
			editor.putBoolean("has_not_loaded_draft", false);
		}else{
			editor.putBoolean("has_not_loaded_draft", true);
		}

		// The image path is written once per picked photo; later saves keep the stored value.
		if (isGetPhoto) {
			editor.putString("image_path", mPhotoDirPath);
			isGetPhoto = false;
		}

		// These keys are read back in initWidgets under the same spellings, so both places must
		// change together.
		editor.putInt("phtotoview_width", photoView.getWidth());
		editor.putInt("photoview_height", photoView.getHeight());
		editor.putBoolean("is_edit_photo", SessionData.IS_EDIT_PHOTO);
		// Writes back the value already stored, so this save keeps it.
		editor.putBoolean("is_capture_photo",preferences.getBoolean("is_capture_photo", false));

		ArrayList<MultiTouchEntity> mImages = photoView.getmImages();
		ALog.e("images size", ""+mImages.size());
		// && binds before ||: the draft counts as non-empty if a loaded draft has background
		// bytes, or if there is at least one image.
		if (currentDraft != null && currentDraft.getBackgroundBytes() != null || mImages != null && mImages.size() != 0) {
			editor.putBoolean("draft_empty", false);
		}else{
			ALog.e("images size", ""+mImages.size()+ " Luu draft");
			editor.putBoolean("draft_empty", true);
		}
		editor.putBoolean("template_photo_press", mIsTemplatePhotoPress);
		// commit writes synchronously, so the values are stored before the state is handed to the
		// superclass.
		editor.commit();


		ALog.e("onSaveInstanceState", "onSaveInstanceState: "+ mPhotoDirPath);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Send screen view
		AnalyticUtils.sendView("/NewEditPhotoActivity");
	}
	@Override
	public void finish() {
		ALog.e("finish", "finish finish finish");
		mIsActivityFinish = true;
		mPossibleDestroy = true;

		photoView.destroyDrawingCache();
		// Recycles the pin's bitmap before finishing, so the pin image must not be drawn again
		// after this point.
		BitmapDrawable bd =  (BitmapDrawable) mImgvPin.getDrawable();
		if(bd!=null){
			try {
				Bitmap bitmap = bd.getBitmap();
				if(bitmap!=null)
					bitmap.recycle();
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
		}
		System.gc();

		super.finish();
	}

	boolean mIsActivityFinish;
	
	
	
	private ViewPager mBackgroundPager;
	private boolean mIsShowAllBackground;

	
	private void undoBarEnable(){
		mRlBarUndo.setClickable(true);
	}
	
	private void undoBarDisable(){
		mRlBarUndo.setClickable(false);
	}
	

	private void initWidgets(){
		
		mRlBarCrop = (RelativeLayout) findViewById(R.id.bar_crop);
		mRlBarUndo = (RelativeLayout) findViewById(R.id.bar_undo);
		mRlBarText = (RelativeLayout) findViewById(R.id.bar_text);
		
		photoView = (PhotoView) findViewById(R.id.photoView);
		mLlBarEdit = (LinearLayout) findViewById(R.id.llBarEdit);
		llMenuLayout = (LinearLayout) findViewById(R.id.llMenuLayout);
		mBtnCloseEditBar = (Button) findViewById(R.id.btn_close_bar_edit);
		mBtnNewScreenOk = (Button) findViewById(R.id.btnNewScreenOk);

		mImgvPin = (ImageView) findViewById(R.id.imgvPin);
		
		mFlPager = (FrameLayout) findViewById(R.id.fl_edit_area);
		mFlPager.setVisibility(View.GONE);
		LayoutInflater inflater = LayoutInflater.from(this);
		
		
		// Inflated without a parent, so these pagers are not attached to the screen here.
		mLlItemPager = (LinearLayout) inflater.inflate(R.layout.dialog_item_pick_new_ui, null);
		mItemPager = (ViewPager)mLlItemPager.findViewById(R.id.pager_item);
		
		
		mLlBackgroundPager = (LinearLayout) inflater.inflate(R.layout.dialog_background_pick_new_ui, null);
		mBackgroundPager = (ViewPager)mLlBackgroundPager.findViewById(R.id.pager_background);
		
		// Japanese locales label the confirm button with the "done" text, all others with "ok".
		if (getResources().getConfiguration().locale.getLanguage().equals(Locale.JAPANESE.getLanguage())) {
			mBtnNewScreenOk.setText(R.string.done_text);
		}else{
			mBtnNewScreenOk.setText(R.string.ok);
		}
		
		// Dragging the pin scales and rotates the selected image around its center
		mImgvPin.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				cancelSaveDraftAsync();
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ALog.e("ACTION", "DOWN");
					// Offset between the finger and the pin's top-left corner, so on move the pin
					// keeps the same grab point instead of jumping to the finger.
					mDetaTouchX = (int) (event.getRawX() - mImgvPin.getLeft());
					mDetaTouchY = (int) (event.getRawY() - mImgvPin.getTop());
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					ALog.e("ACTION", "MOVE");

					RelativeLayout.LayoutParams imgvPinLayoutParams = (RelativeLayout.LayoutParams)mImgvPin.getLayoutParams();
					int x = (int) (event.getRawX() - mDetaTouchX);
					int y = (int) (event.getRawY() - mDetaTouchY);

					// Limits on the pin's margins that keep the whole pin inside the photo view.
					int widthView = photoView.getMeasuredWidth() - mImgvPin.getWidth();
					int heightView = photoView.getMeasuredHeight() - mImgvPin.getHeight();

					if (x < 0) x = 0;
					else if (x > widthView) x = widthView;

					if (y < 0) y = 0;
					else if (y > heightView) y = heightView;

					if (imgvPinLayoutParams != null && mImgvPin != null) {

						imgvPinLayoutParams.leftMargin = x;
						imgvPinLayoutParams.topMargin = y;
						mImgvPin.setLayoutParams(imgvPinLayoutParams);

					}

					// The pin's center, not the raw finger position, is the handle for scale and
					// rotation.
					float touchX = x + (mImgvPin.getWidth()/2);
					float touchY = y + (mImgvPin.getHeight()/2);

					mCurrentSelectedImg = photoView.getCurrentSelectedImg();
					// Distance from the selected image's center to the pin. Scale is its ratio to
					// the baseline mD1, e.g. mD1 = 100, mD2 = 150 and mSelectedImgScale = 1.0 give
					// 1.5.
					double d2_1 = Math.pow((mCurrentSelectedImg.getCenterX() - touchX), 2);
					double d2_2 = Math.pow((mCurrentSelectedImg.getCenterY() - touchY), 2);
					mD2 = Math.sqrt(d2_1 + d2_2);
					float touchScale = (float) (mD2 / mD1);
					float scaleTemp = mSelectedImgScale * touchScale;
					float newPosY = mCurrentSelectedImg.getCenterY() - touchY;
					float newPosX = mCurrentSelectedImg.getCenterX() - touchX;
					// Angle in radians of the center-to-pin line. Rotation adds the change from
					// mAngleLine1 to mSelectedAngle, e.g. from 0 to π/2 turns the image a quarter
					// turn.
					float diffX1 = (float) Math.atan2(newPosY, newPosX);
					float diffXtemp =  (diffX1-mAngleLine1);
					float mTempAngle = mSelectedAngle + diffXtemp;


					photoView.setPinTransform(mCurrentSelectedImg, scaleTemp, mTempAngle);

					ALog.e("SCALE", "SCALE: " + scaleTemp);
					ALog.e("D1 D2", "D1 D2: " + mD1 + ", " + mD2);
					ALog.e("TOUCH_IN_ARROW", "XY: " + mCurrentSelectedImg.getCenterX() + ", " + mCurrentSelectedImg.getCenterY());

				}else if(event.getAction() == MotionEvent.ACTION_UP){
					// The transform is written to the draft only on release, not on every move.
					updateMetadataImageItemDraft((ImageItem)mCurrentSelectedImg);
				}

				return true;
			}
		});
		
		SharedPreferences preferences = getSharedPreferences("NewEditPhotoActivity", MODE_PRIVATE);

		ALog.e("photoview size Prefs", preferences.getInt("phtotoview_width", 0)+":"+photoView.getHeight());

		// A stored width of 0, the default, means no size was saved, so the view keeps its own
		// size.
		if (preferences.getInt("phtotoview_width", 0) > 0) {
			photoView.setWidth(preferences.getInt("phtotoview_width", 0));
			photoView.setHeight(preferences.getInt("photoview_height", 0));
		}
		photoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				// Statusbar height
				int resourceId = NewEditPhotoActivity.this.getResources().getIdentifier("status_bar_height", "dimen", "android");
				// Stays 0 if the platform has no status_bar_height dimension.
				int statusBarHeight = 0;
				if (resourceId > 0) {
					statusBarHeight = NewEditPhotoActivity.this.getResources().getDimensionPixelSize(resourceId);
				}

				// Photoview size
				DisplayMetrics displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

				RelativeLayout rlTopbar = (RelativeLayout) findViewById(R.id.rl_top_bar);
				int contentSpaceSize = displayMetrics.heightPixels - rlTopbar.getHeight() - llMenuLayout.getHeight() - statusBarHeight;

				ALog.e("photoview size", photoView.getWidth()+":"+photoView.getHeight()+"||"+contentSpaceSize);

				FrameLayout rootLayoutPhoto = (FrameLayout) findViewById(R.id.flPhotoView);
				
				// A view shorter than 1.37 × its width, e.g. 720 × 900 (1.25), extends the photo
				// area up under a transparent top bar. The top bar height then counts as usable
				// space.
				if ((float)photoView.getHeight()/photoView.getWidth() < 1.37f) {
					RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					layoutParams2.addRule(RelativeLayout.ABOVE, llMenuLayout.getId());
					layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					rootLayoutPhoto.setLayoutParams(layoutParams2);
					int topBarSize = rlTopbar.getHeight();
					
					rlTopbar.setBackgroundColor(Color.TRANSPARENT);
					((Button)findViewById(R.id.btnNewScreenCancel)).setBackgroundResource(R.drawable.edit_btn_cancel_ios4_trans60);
					((ImageButton)findViewById(R.id.btnHelp)).setImageResource(R.drawable.edit_icon_help_trans60);
					mBtnNewScreenOk.setBackgroundResource(R.drawable.edit_btn_save_ios4_trans_60);
					mBtnNewScreenOk.setTextColor(Color.WHITE);
					
					contentSpaceSize += topBarSize;
				}

				ALog.e("photoview size-again", photoView.getWidth()+":"+contentSpaceSize);
				// If the space fits a 1.37 aspect, the photo view is fixed to width × 1.37, e.g.
				// 720 → 986. It sits at the bottom when there is spare room; otherwise a dark gray
				// backdrop fills the gap.
				if ((float)contentSpaceSize/photoView.getWidth() >= 1.37f) {

					FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(photoView.getWidth(), (int) (photoView.getWidth() * 1.37f), Gravity.CENTER);
					if (contentSpaceSize > photoView.getHeight()) {
						layoutParams.gravity = Gravity.BOTTOM;
					}else{
						rootLayoutPhoto.setBackgroundColor(Color.DKGRAY);
					}

					photoView.setLayoutParams(layoutParams);
					photoView.requestLayout();
					photoView.invalidate();
					
					mIsShowAllBackground = true;

					ALog.e("photoview size-aspect", photoView.getWidth()+":"+photoView.getHeight()+"||"+layoutParams.height);

					// getWidth/getHeight still report the old size until the next layout pass, so
					// the new size is taken from the layout params.
					photoView.setWidth(layoutParams.width);
					photoView.setHeight(layoutParams.height);
				}else{
					photoView.setWidth(photoView.getWidth());
					photoView.setHeight(photoView.getHeight());

				}
				hideButton();

				// Removed after the first call so the resize runs once. The older method name is
				// used before API 16.
				ViewTreeObserver obs = photoView.getViewTreeObserver();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					obs.removeOnGlobalLayoutListener(this);					
				} else {
					obs.removeGlobalOnLayoutListener(this);
				}

			}
		});
		
	
		mActivity = this;
	}
	
	
	
}
