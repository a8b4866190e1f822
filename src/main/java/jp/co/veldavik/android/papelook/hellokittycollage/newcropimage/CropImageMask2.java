/*
 * Positions a fitted copy of a source image under a mask view and keeps the mask's centre in step
 * with the user's gestures. setSourceBitmap scales the bitmap to the painter's size and records
 * its geometry (half-diagonal, corner angle, opaque extents). The touch listener turns one-finger
 * drags and two-finger pinch/rotate gestures into mMatrix, which is pushed to the view on every
 * event. When fingers lift, getCenterOfBitmap works out the bitmap centre from the matrix. The
 * getters that read values need setToGet (which getCenterOfBitmap calls) to have run first, or
 * values is still null.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.newcropimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.cropimage.touch.WrapMotionEvent;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

public class CropImageMask2 {

	private CropImageActivity2 mActivity;

	private RelativeLayout layout;
	private ImagePainter2 mView;
	private ImageView mMaskImageView;

	private Matrix mMatrix = new Matrix();
	private Matrix mSavedMatrix = new Matrix();

	private Bitmap mSourceBitmap, mMaskBitmap;
	private int mMaskCenterX, mMaskCenterY;

	/**
	 * Snapshot of the nine matrix entries, filled only by setToGet; getScaleMask, getGlobalX/Y,
	 * getAngle and getAngleF all read this copy, not the live matrix.
	 */
	float[] values;
	
	/**
	 * Angle in radians between the bitmap's vertical axis and its top-left-to-bottom-right
	 * diagonal; getCenterOfBitmap adds the matrix rotation to it.
	 */
	private double mBmpAngle;
	/**
	 * Diagonal length of the scaled bitmap; half of it, times mScale, is the distance from the
	 * top-left corner to the centre.
	 */
	private float mDiagonal;
	/**
	 * Offsets from the bitmap's centre to its right-most and bottom-most columns/rows that hold a
	 * non-zero pixel, set by setMaxXYPotision.
	 */
	private int mMaxX, mMaxY;
	/**
	 * Rotation of the last gesture in radians, updated on ACTION_UP from the degrees in mNewRot
	 * and mStartRotation.
	 */
	private double mChangeAngle;

	// We can be in one of these 3 states
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private int mMode = NONE;

	// Remember some things for zooming
	private PointF mStart = new PointF();
	private PointF mMid = new PointF();
	/**
	 * Finger spacing when the second finger went down; each move divides the new spacing by this
	 * to get the pinch scale.
	 */
	private float mOldDist = 1f;
	/**
	 * Start positions of both fingers; it is set only when a pinch starts and gates the rotation
	 * step in ACTION_MOVE.
	 */
	private float[] mLastEvent = null;
	/**
	 * Both angles are in degrees from rotation(); their difference is the rotation applied about
	 * mMid.
	 */
	private float mStartRotation = 0f;
	private float mNewRot = 0f;

	/**
	 * Leaves the source and mask bitmaps unset and attaches no touch listener; setSourceBitmap and
	 * setImagePainterTouchListener must follow before gestures work.
	 */
	public CropImageMask2(CropImageActivity2 activity) {
		mActivity = activity;
		mView = mActivity.getImagePainter();
		mMaskImageView = mActivity.getMaskImageView();

		mMatrix.setTranslate(0f, 0f);
		mView.setImageMatrix(mMatrix);

		layout = (RelativeLayout) mActivity.findViewById(R.id.imageLayout);

	}

	/**
	 * Shows sourceBitmap unscaled and wires the touch listener straight away; the geometry fields
	 * stay zero until setSourceBitmap is called.
	 */
	public CropImageMask2(CropImageActivity2 activity, Bitmap sourceBitmap, Bitmap maskBitmap) {
		mActivity = activity;
		mView = mActivity.getImagePainter();
		mMaskImageView = mActivity.getMaskImageView();
		mSourceBitmap = sourceBitmap;
		mMaskBitmap = maskBitmap;
		mView.setOnTouchListener(imageMaskClipTouchListener);
		mView.setImageBitmap(sourceBitmap);

		mMatrix.setTranslate(1f, 1f);
		mView.setImageMatrix(mMatrix);
		layout = (RelativeLayout) mActivity.findViewById(R.id.imageLayout);
	}

	/**
	 * Puts in new Matrix objects rather than resetting the old ones, so a matrix given through
	 * setMatrix or setSavedMatrix is dropped. mMode and mLastEvent keep their values.
	 */
	public void initVariable(){
		mMatrix = new Matrix();
		mSavedMatrix = new Matrix();
		mMatrix.setTranslate(0f, 0f);
		mOldDist = 1f;
		mStartRotation = 0f;
		mNewRot = 0f;
		mScale = 1;
		mLastScale = 1;
	}
	
	/**
	 * A null bitmap only clears the view, and the earlier mSourceBitmap and geometry stay.
	 * Otherwise the bitmap is fitted inside the painter using the smaller axis ratio. Example:
	 * painter 720x1000 and bitmap 1440x1000 give ratiox 0.5 and ratioy 1.0, so ratio 0.5 and a
	 * 720x500 bitmap.
	 */
	public void setSourceBitmap(Bitmap sourceBitmap, boolean setScaleImage) {
		if(sourceBitmap == null){
			mView.setImageBitmap(null);
			return;
		}
		
		initVariable();
		mView.setImageMatrix(mMatrix);
		Log.e("setSourceBitmap","setSourceBitmap setSourceBitmap");
		mSourceBitmap = sourceBitmap;
		
		try {
			int[] dim = mActivity.getImagePainterDimension();
			float dimx = dim[0];
			float dimy = dim[1];
			float btmpx = sourceBitmap.getWidth();
			float btmpy = sourceBitmap.getHeight();
			float ratiox = dimx / btmpx;
			float ratioy = dimy / btmpy;
			float ratio = (ratiox < ratioy ? ratiox : ratioy);
			if(setScaleImage)
				SessionData.setScaleImage(ratio);
			// If anything in this block throws, mSourceBitmap keeps the unscaled bitmap set above,
			// and the geometry below is built from that.
			sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, (int)(btmpx * ratio), (int)(btmpy * ratio), true);
			mSourceBitmap = sourceBitmap;
			
			Log.e(" RATIO : ", "ratiio : " + ratio + " Height:" + mSourceBitmap.getHeight() + " __" + dim[1]);
			
		} catch (Exception e) {
			ALog.e("TAG","ERROR = "+ e.getMessage());
		}

		// Must be zeroed before the scan, because setMaxXYPotision stops as soon as the field
		// becomes non-zero.
		mMaxX = 0;
		mMaxY = 0;
		setMaxXYPotision(mSourceBitmap);
		mMaskCenterX = mSourceBitmap.getWidth() / 2;
		mMaskCenterY = mSourceBitmap.getHeight() / 2;

		// For 720x500 this is sqrt(518400 + 250000) ≈ 876.6.
		mDiagonal = FloatMath.sqrt(mSourceBitmap.getWidth() * mSourceBitmap.getWidth() + mSourceBitmap.getHeight() * mSourceBitmap.getHeight());
		ALog.i("setSourceBitmap", "mDiagonal:" + mDiagonal);

		// The cast makes this a floating division; 720/500 = 1.44 gives atan ≈ 0.964 rad (about
		// 55.2°). The next line turns it to degrees and back, so the value is unchanged.
		mBmpAngle = Math.atan((double) mSourceBitmap.getWidth() / mSourceBitmap.getHeight());
		mBmpAngle = Math.toRadians(mBmpAngle * (180 / Math.PI));

		mView.setImageBitmap(mSourceBitmap);
		mView.createZoomBitmap(mSourceBitmap);
	}

	/**
	 * Centres the view with margins and an identity matrix. Example: a 1080-wide layout and a
	 * 720-wide bitmap give leftMargin 180.
	 */
	public void setWrappedContentLayout() {
		mMatrix = new Matrix();
		mSavedMatrix = new Matrix();
		int x = layout.getWidth() / 2 - mSourceBitmap.getWidth() / 2;
		int y = layout.getHeight() / 2 - mSourceBitmap.getHeight() / 2;

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = y;
		lp.leftMargin = x;
		mView.setLayoutParams(lp);
		mView.setImageMatrix(mMatrix);
	}

	/**
	 * Centres the bitmap by translating the matrix instead of by margins, and gives the view the
	 * mask view's layout params so both cover the same area.
	 */
	public void setMatchParentLayout() {
		if (layout == null || mSourceBitmap == null)
			return;
		int x = layout.getWidth() / 2 - mSourceBitmap.getWidth() / 2;
		int y = layout.getHeight() / 2 - mSourceBitmap.getHeight() / 2;

		mMatrix.setTranslate(x, y);
		mView.setLayoutParams(mMaskImageView.getLayoutParams());
		mView.setImageMatrix(mMatrix);
	}

	/**
	 * Also shows the mask in the mask view; setMaskBitmap below only stores it.
	 */
	public void setMaskBitmapBackground(Bitmap maskBitmap) {
		mMaskBitmap = maskBitmap;
		mMaskImageView.setImageBitmap(mMaskBitmap);
	}

	public void setMaskBitmap(Bitmap maskBitmap) {
		mMaskBitmap = maskBitmap;
	}

	public void setImagePainterTouchListener() {
		mView.setOnTouchListener(imageMaskClipTouchListener);
	}

	private View.OnTouchListener imageMaskClipTouchListener = new View.OnTouchListener() {
		// Returns false while the pin is being touched, so this listener does not consume those
		// events.
		public boolean onTouch(View view, MotionEvent event) {
			if(mActivity.getIsPinTouching())
				return false;
			
			WrapMotionEvent e = WrapMotionEvent.wrap(event);
			ImageView v = (ImageView) view;
			// Masking strips the pointer index from the action, so a second finger's
			// POINTER_DOWN/UP match these cases.
			switch (e.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// The matrix is saved at touch-down so each move is applied to this snapshot, not
				// stacked on the last move.
				mSavedMatrix.set(mMatrix);
				mStart.set(e.getX(), e.getY());
				mMode = DRAG;
				mLastEvent = null;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				mActivity.hidePin();
				mOldDist = spacing(e);
				// Remembers the total scale when the pinch starts, so mScale builds up over
				// several pinches.
				mLastScale = mScale;
				ALog.e("CropImageMask", "oldDist=" + mOldDist);
				// Fingers 10 px apart or less don't start a pinch; mMode stays DRAG, which avoids
				// dividing by a near-zero spacing.
				if (mOldDist > 10f) {
					mSavedMatrix.set(mMatrix);
					midPoint(mMid, e);
					mMode = ZOOM;
					mLastEvent = new float[4];
					mLastEvent[0] = e.getX(0);
					mLastEvent[1] = e.getX(1);
					mLastEvent[2] = e.getY(0);
					mLastEvent[3] = e.getY(1);
					mStartRotation = rotation(event);
					// Re-anchors mStart to the first finger, so a pinch's pan is measured from the
					// pinch start.
					mStart.set(e.getX(), e.getY());
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				ALog.e("CropImageMask2","ACTION_POINTER_UP");
				// Setting NONE means the finger still down does nothing until the next
				// ACTION_DOWN.
				mMode = NONE;
				int[] values = getCenterOfBitmap(v,false);
				mMaskCenterX = values[0];
				mMaskCenterY = values[1];

				mLastEvent = null;
				break;
			case MotionEvent.ACTION_UP:
				// Finger travel since mStart; under 10 px counts as a tap. The pin then goes at
				// centre plus extent times scale. Example: centre (400,300), mMaxX 350, mScale 2
				// gives x = 400 + 700 = 1100.
				float x = e.getX() - mStart.x;
				float y = e.getY() - mStart.y;
				int[] values1 = getCenterOfBitmap(v,false);
				mMaskCenterX = values1[0];
				mMaskCenterY = values1[1];
				double dis = FloatMath.sqrt(x * x + y * y);
				// A short tap shows the pin
				if (dis < 10) {
					mActivity.displayPin((int) (mMaskCenterX + getMaxX() * mScale), (int) (mMaskCenterY + getMaxY() * mScale));
				}

				float[] values2 = new float[9];
				getMatrix().getValues(values2);

				ALog.e("",
						"matrixValues:\nSCALE_X:" + values2[Matrix.MSCALE_X] + "\nSKEW_X:" + values2[Matrix.MSKEW_X] + "\nSKEW_Y:"
								+ values2[Matrix.MSKEW_Y] + "\nTRANS_X:" + values2[Matrix.MTRANS_X] + "\nTRANS_Y:"
								+ values2[Matrix.MTRANS_Y]);
				// mNewRot and mStartRotation keep their values from the last pinch, so a plain
				// drag reports that pinch's angle again.
				mChangeAngle = mNewRot - mStartRotation;
				mChangeAngle = Math.toRadians(mChangeAngle);
				
				ALog.i("", "mNewRot - mStartRotation:" + mChangeAngle);
				getCenterOfBitmap(v,false);
				break;
			case MotionEvent.ACTION_MOVE:
				ALog.e("CropImageMask2","ACTION_MOVE pointer count: " + e.getPointerCount()) ;
				mActivity.hidePin();

				if (mMode == DRAG) {
					// A drag rebuilds the matrix from the snapshot plus the total offset, so small
					// errors don't add up.
					mMatrix.set(mSavedMatrix);
					mMatrix.postTranslate(e.getX() - mStart.x, e.getY() - mStart.y);// create the transformation
																			// in the matrix of points
				} else if (mMode == ZOOM && e.getPointerCount() == 2) {
					float newDist = spacing(e);

					ALog.e("",
							"newDist: " + newDist + " ||| event.getX(0) - mStart.x: " + (e.getX(0) - mStart.x)
									+ " ||||event.getX(1) - mStart.x: " + (e.getX(1) - mStart.x));

					
					if (newDist > 10f) {
						
						
						// The order is: scale about the pinch midpoint, pan by the first finger's
						// movement, then rotate about the same midpoint. Example: mOldDist 200 and
						// newDist 300 give scale 1.5; with mLastScale 2, mScale becomes 3.
						mMatrix.set(mSavedMatrix);
						float scale = (newDist / mOldDist);
						ALog.e("POSTSCALE", "new scale: " + scale);
						ALog.e("POSTSCALE", "view.getMeasuredWidth(): " + v.getMeasuredWidth());
						mMatrix.postScale(scale, scale, mMid.x , mMid.y);
						mScale = scale * mLastScale;
						ALog.e("mMid", "mMid.x: " + mMid.x + " - mMid.y: " + mMid.y);
						float dx = e.getX() - mStart.x; 
						float dy = e.getY() - mStart.y;
						mMatrix.postTranslate(dx, dy);
					}
					if (mLastEvent != null) {
						mNewRot = rotation(event);
						float r = mNewRot - mStartRotation;
						mMatrix.postRotate(r, mMid.x, mMid.y);
					}
				}
				break;
			}
			// The matrix is applied for every action, including ones the switch doesn't handle.
			v.setImageMatrix(mMatrix);
			return true; // indicate event was handled

		}
	};

	/**
	 * Resets both matrices to identity, but leaves mScale and the mask centre as they are.
	 */
	public void resetMatrix(){
		mMatrix.reset();
		mSavedMatrix.reset();
	}
	
	public float getScaleMask() {
		return (float) values[Matrix.MSCALE_X];
	}

	public float getGlobalY() {
		return (float) values[Matrix.MTRANS_Y];
	}

	public float getGlobalX() {
		return (float) values[Matrix.MTRANS_X];
	}

	public void setToGet() {
		values = new float[9];
		getMatrix().getValues(values);
	}

	/**
	 * atan2(MSKEW_X, MSCALE_X) is rounded to whole degrees and then turned into radians. For a
	 * matrix rotated by +30°, MSKEW_X is -0.5 and MSCALE_X is 0.866 (times the scale), so the
	 * result is -30°, about -0.5236 rad.
	 */
	public double getAngle() {
		double changeAngle = (double) Math.round(Math.atan2(values[Matrix.MSKEW_X], values[Matrix.MSCALE_X]) * 180 / Math.PI);
		changeAngle = Math.toRadians(changeAngle);
		return changeAngle;
	}

	/**
	 * Same angle as getAngle, in degrees and not rounded.
	 */
	public float getAngleF() {
		 float change =
		 (float)Math.toDegrees(Math.atan2(values[Matrix.MSKEW_X],
		 values[Matrix.MSCALE_X]));
		return change;
	}
	
	/**
	 * mScale is the total pinch scale, mLastScale its value when the current pinch began;
	 * initVariable sets both to 1.
	 */
	private float mScale = 1, mLastScale = 1; 
	
	public float getScale(){
		return mScale;
	}

	public void setScale(float scale) {
		mScale = scale;
	}

	/**
	 * The result has the mask's size, and the source is drawn at (0,0) without scaling. DST_IN
	 * keeps the source pixels only where the mask has alpha, scaled by that alpha.
	 */
	private Bitmap cropImage(Bitmap srcBitmap, Bitmap desBitmap) {
		// Create the canvas
		Canvas canvas = new Canvas();

		// Create the destination bitmap
		Bitmap mResultBitmap = Bitmap.createBitmap(desBitmap.getWidth(), desBitmap.getHeight(), Bitmap.Config.ARGB_8888);

		// Set the destination bitmap to the canvas
		canvas.setBitmap(mResultBitmap);

		// Create the paint object
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);

		// Draw the source bitmap on the canvas
		canvas.drawBitmap(srcBitmap, 0, 0, paint);

		// Configurate the paint for overlapping pixel
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		// Draw the destination bitmap on the canvas
		canvas.drawBitmap(desBitmap, 0, 0, paint);

		// Set the paint as 'null'
		paint.setXfermode(null);

		// Return the source bitmap masked by the destination bitmap
		return mResultBitmap;
	}

	/**
	 * Finds the tightest box with non-zero pixels and copies it out. Each bound stays 0 if no line
	 * is found, so an all-zero bitmap gives a 1x1 copy of pixel (0,0). The input is recycled, so
	 * callers must use only the returned bitmap.
	 */
	public static Bitmap cleanBitmap(Bitmap bmp) {
		Rect source = new Rect();

		// top
		for (int i = 0, l = bmp.getHeight(); i < l; i++)
			if (!isTransparentRow(bmp, i)) {
				source.top = i;
				break;
			}

		// bottom
		for (int i = bmp.getHeight() - 1, l = -1; i > l; i--)
			if (!isTransparentRow(bmp, i)) {
				source.bottom = i;
				break;
			}

		// left
		for (int i = 0, l = bmp.getWidth(); i < l; i++)
			if (!isTransparentColumn(bmp, i)) {
				source.left = i;
				break;
			}

		// right
		for (int i = bmp.getWidth() - 1, l = -1; i > l; i--)
			if (!isTransparentColumn(bmp, i)) {
				source.right = i;
				break;
			}

		// creating new bitmap based on source.bottom, source.right
		Bitmap modifiedBitmap = Bitmap.createBitmap(source.right - source.left + 1, source.bottom - source.top + 1,
				Bitmap.Config.ARGB_8888);

		// creating new rectangle to contain the modified bitmap
		Rect destination = new Rect(0, 0, modifiedBitmap.getWidth(), modifiedBitmap.getHeight());

		// inserting the modified bitmap into the new rectangle
		new Canvas(modifiedBitmap).drawBitmap(bmp, new Rect(source.left, source.top, source.right + 1, source.bottom + 1), destination, new Paint());

		// recycling the bitmap
		bmp.recycle();

		// returns the modified bitmap
		return modifiedBitmap;
	}

	/**
	 * The parameter is used as the x coordinate. A pixel counts as transparent only if its packed
	 * ARGB is exactly 0, and an exception counts as non-transparent, which ends the caller's scan
	 * there.
	 */
	private static boolean isTransparentColumn(Bitmap bmp, int row) {
		try {
			for (int i = 0, l = bmp.getHeight(); i < l; i++)
				if (bmp.getPixel(row, i) != 0)
					return false;
		} catch (Exception e) {
			ALog.e("TAG","ERROR = "+ e.getMessage());
			return false;
		}
		return true;
	}

	private static boolean isTransparentRow(Bitmap bmp, int row) {
		try {
			for (int i = 0, l = bmp.getWidth(); i < l; i++)
				if (bmp.getPixel(i, row) != 0)
					return false;
		} catch (Exception e) {
			ALog.e("TAG","ERROR = "+ e.getMessage());
			return false;
		}
		return true;
	}

	// Determine the rotation angle of the two fingers from the horizontal

	private float rotation(MotionEvent event) {
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

	// Determine the space between the first two fingers

	private float spacing(WrapMotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	// Calculate the mid point of the first two fingers

	private void midPoint(PointF point, WrapMotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Entries 2 and 5 are the matrix translation, truncated to int. With includeLayout the view's
	 * padding and margins are added, which needs MarginLayoutParams on the view.
	 */
	public static int[] getBitmapOffset(ImageView img, Boolean includeLayout) {
		int[] offset = new int[2];
		float[] values = new float[9];

		Matrix m = img.getImageMatrix();
		m.getValues(values);

		offset[1] = (int) values[5];
		offset[0] = (int) values[2];

		if (includeLayout) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) img.getLayoutParams();
			int paddTop = img.getPaddingTop();
			int paddLeft = img.getPaddingLeft();

			offset[1] += paddTop + lp.topMargin;
			offset[0] += paddLeft + lp.leftMargin;
		}

		ALog.i("getBitmapOffset", "offsetX:" + offset[0] +"- offsetY:" + offset[1]);
		return offset;
	}

	
	/**
	 * Refreshes the snapshot, then moves from the translated top-left corner along the rotated
	 * half-diagonal. Example: 720x500 bitmap, no rotation, mScale 1 gives sin 0.821 × 438.3 ≈ 360
	 * and cos 0.571 × 438.3 ≈ 250, the exact centre. The length uses mScale, not the matrix scale.
	 */
	public int[] getCenterOfBitmap(ImageView img, Boolean includeLayout) {
		setToGet();
		int[] offset = getBitmapOffset(img, includeLayout);
		offset[0] += Math.sin(mBmpAngle + getAngle()) * mDiagonal / 2 * mScale;
		offset[1] += Math.cos(mBmpAngle + getAngle()) * mDiagonal / 2 * mScale;

		
		ALog.i("getCenterOfBitmap","centerX:" + offset[0] +"- centerY:" + offset[1] +"\n"
				+ "mBmpAngle:" + mBmpAngle + " - getAngle():" + getAngle() +"\n"
				+ "Sin:" + Math.sin(mBmpAngle + getAngle()) +"\nCos:" + Math.cos(mBmpAngle + getAngle()) +"\n"
				+ "ScaleMask:" + getScaleMask() + "- scale:" + getScale());
		return offset;
	}

	/**
	 * Scans columns right to left and rows bottom to top, stopping at the first one with a
	 * non-zero pixel. Column 0 and row 0 are never scanned. Example: width 720 and right-most
	 * opaque column 700 give mMaxX 700 - 360 = 340.
	 */
	public void setMaxXYPotision(Bitmap bm) {
		// Stops only once a non-zero offset from the center has been found
		for (int x = bm.getWidth() - 1; x > 0; x--) {
			for (int y = 0; y < bm.getHeight(); y++) {
				if (bm.getPixel(x, y) != 0) {
					mMaxX = x - bm.getWidth() / 2;
					break;
				}
			}
			if (mMaxX != 0) {
				break;
			}
		}

		for (int y = bm.getHeight() - 1; y > 0; y--) {
			for (int x = 0; x < bm.getWidth(); x++) {
				if (bm.getPixel(x, y) != 0) {
					mMaxY = y - bm.getHeight() / 2;
					break;
				}
			}
			if (mMaxY != 0) {
				break;
			}
		}

		ALog.i("getMaxXYPotision","maxX:" + mMaxX +" - "+ "maxY:" + mMaxY +"\n" 
		+"CenterX:" + mSourceBitmap.getWidth() / 2 + " centerY:"  + mSourceBitmap.getHeight() / 2);

	}

	public Matrix getMatrix() {
		return mMatrix;
	}

	/**
	 * Swaps the live matrix that the touch listener and the getters use; the next initVariable
	 * replaces it again.
	 */
	public void setMatrix(Matrix mMatrix) {
		this.mMatrix = mMatrix;
	}

	public void setSavedMatrix(Matrix mSavedMatrix) {
		this.mSavedMatrix = mSavedMatrix;
	}

	public int getMaskCenterX() {
		return mMaskCenterX;
	}

	public void setMaskCenterX(int mMaskCenterX) {
		this.mMaskCenterX = mMaskCenterX;
	}

	public int getMaskCenterY() {
		return mMaskCenterY;
	}

	public void setMaskCenterY(int mMaskCenterY) {
		this.mMaskCenterY = mMaskCenterY;
	}

	public int getMaxX() {
		return mMaxX;
	}

	public void setMaxX(int mMaxX) {
		this.mMaxX = mMaxX;
	}

	public int getMaxY() {
		return mMaxY;
	}

	public void setMaxY(int mMaxY) {
		this.mMaxY = mMaxY;
	}

}
