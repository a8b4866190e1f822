/*
 * Shows a photo in the activity's painter view and lets the user drag, pinch-scale and rotate it
 * through a touch listener. The listener rewrites one shared Matrix and pushes it to the view
 * after every event. In finger-drawing mode, a bitmap given to setSourceBitmap is first scaled to
 * fit the painter's dimensions, and the ratio is stored in session data. Layout helpers center the
 * view either with margins or with a matrix translation. Static helpers trim fully transparent
 * edge rows and columns from a bitmap, and a private helper keeps only the part of a source that a
 * mask covers.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.cropimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.cropimage.touch.WrapMotionEvent;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.CropImageActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

public class CropImageMask
{	
	
	private CropImageActivity mActivity;
	private ImagePainter mView;
	
	/**
	 * mMatrix is the live transform. mSavedMatrix is a snapshot taken when a gesture starts, so
	 * each MOVE rebuilds the transform from the snapshot instead of adding deltas to it.
	 */
	private Matrix mMatrix = new Matrix();
	private Matrix mSavedMatrix = new Matrix();
	private Bitmap mSourceBitmap;
	private Bitmap mMaskBitmap;
	private ImageView mMaskImageView;
	
	private RelativeLayout layout;

	// khai bao cac mode mac dinh no ban dau la, zoom va drag.
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private int mMode = NONE;
	
	// khai bao cac bien can tinh diem, khoang cach.
	private PointF mStart = new PointF();
	private PointF mMid = new PointF();
	/**
	 * Finger spacing when the second finger went down; later spacings are divided by it to get the
	 * pinch factor.
	 */
	private float mOldDist = 1f;
	/**
	 * Being non-null marks that mStartRotation holds a valid baseline for the current two-finger
	 * gesture.
	 */
	private float[] mLastEvent = null;
	private float mStartRotation = 0f;
	private float mNewRot = 0f;


	
	/**
	 * This constructor installs no touch listener and no bitmap; setImagePainterTouchListener and
	 * setSourceBitmap supply them.
	 */
	public CropImageMask(CropImageActivity activity)
	{
		this.mActivity = activity;
		mView = this.mActivity.getImagePainter();
		mMaskImageView = this.mActivity.getMaskImageView();
		// set translate bang 0,0.
		mMatrix.setTranslate(0,0);
		mView.setImageMatrix(mMatrix);
		
		layout = (RelativeLayout)this.mActivity.findViewById(R.id.imageLayout);
		
	}
	
	public CropImageMask(CropImageActivity activity, Bitmap sourceBitmap, Bitmap maskBitmap)
	{
		// khai bao doi tuong truyen vao.
		this.mActivity = activity;		
		this.mSourceBitmap = sourceBitmap;
		this.mMaskBitmap = maskBitmap;
		mView = this.mActivity.getImagePainter();
		mMaskImageView = this.mActivity.getMaskImageView();
		
		// Unlike the other constructor, this one attaches the gesture listener and the bitmap
		// right away.
		mView.setOnTouchListener(imageMaskClipTouchListener);
		mView.setImageBitmap(sourceBitmap);
		mMatrix.setTranslate(1f, 1f);
		mView.setImageMatrix(mMatrix);
		
		layout = (RelativeLayout)this.mActivity.findViewById(R.id.imageLayout);
	}
	
	public void setSourceBitmap(Bitmap bitmap)
	{
		if (bitmap == null)
			return;
		
		
		// The field is assigned before scaling, so if scaling throws, the unscaled bitmap is still
		// displayed.
		this.mSourceBitmap = bitmap;
		// Auto crop photo put to layout
		try
		{			
			if (mView.isFingerDrawingMode())
			{
				// dimens[0] is used as the width and dimens[1] as the height.
				int dimens[] = mActivity.getImagePainterDimension();
				// Tinh lai ti le de dat kich thuoc vua voi view
				float ratio = Math.min(
								(float)dimens[0] / (float)bitmap.getWidth() ,
								(float)dimens[1] / (float)bitmap.getHeight());
				
				SessionData.setScaleImage(ratio);
				
				this.mSourceBitmap = Bitmap.createScaledBitmap(bitmap,
						(int) (bitmap.getWidth() * ratio),
						(int) (bitmap.getHeight() * ratio), true);
				ALog.d(" RATIO : ", "ratiio : " + ratio  + " Height:" + this.mSourceBitmap.getHeight() + " __" + dimens[1] );
			}
		
		}
		catch (Exception ex)
		{
			ALog.e("TAG", "ERROR = " + ex.getMessage());
		}
		
		mView.setImageBitmap(this.mSourceBitmap);

		// Creating a zoom cache bitmap for reviewing the zoomed item
		mView.createZoomBitmap(this.mSourceBitmap);
	}
	
	/**
	 * Set wrap content for ImagePainter View, centered in the layout
	 */
	public void setWrappedContentLayout()
	{
		// Reset following to default matrix
		
		mMatrix = new Matrix();
		mSavedMatrix = new Matrix();
		
		// For example, a 720-wide layout and a 600-wide bitmap give a left margin of 60. The
		// offset is negative when the bitmap is larger, and also before layout, when getWidth
		// returns 0.
		int centerX = (layout.getWidth()/2) - (mSourceBitmap.getWidth()/2);
		int centerY = (layout.getHeight()/2) - (mSourceBitmap.getHeight()/2);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = centerY;
		params.leftMargin = centerX;
		mView.setLayoutParams(params);
		
		
		mView.setImageMatrix(mMatrix);
	}
	
	/**
	 * Set Matchparent for ImagePainter View
	 */
	public void setMatchParentLayout()
	{
		if ((layout == null || mSourceBitmap == null))
		{
			return;
		}
		
		int centerX = (layout.getWidth()/2) - (mSourceBitmap.getWidth()/2);
		int centerY = (layout.getHeight()/2) - (mSourceBitmap.getHeight()/2);
		
		// Here centering is done by translating the matrix instead, with the view sized like the
		// mask view.
		mMatrix.setTranslate(centerX, centerY);
		
		mView.setLayoutParams(mMaskImageView.getLayoutParams());
		mView.setImageMatrix(mMatrix);
	}
	
	public void setMaskBitmapBackground(Bitmap bitmap)
	{
		this.mMaskBitmap = bitmap;
		mMaskImageView.setImageBitmap(bitmap);
	}
	
	public void setMaskBitmap(Bitmap bitmap)
	{
		this.mMaskBitmap = bitmap;
		
	}
	
	public void setImagePainterTouchListener()
	{
		mView.setOnTouchListener(imageMaskClipTouchListener);
	}
	
	public void resetMatrix()
	{
		// The new matrices reach the view only on the next touch event, which calls
		// setImageMatrix.
		mMatrix = new Matrix();
		mSavedMatrix = new Matrix();
	}
	
	
	public float getScale()
	{
		// Accumulated pinch factor, updated only during a two-finger zoom.
		return mScale;
	}
	
	private Bitmap cropImage(Bitmap source, Bitmap maskBitmap)
	{
	    Canvas canvas1 = new Canvas();
	    
	    // The result takes the mask's size, and the source is drawn at the origin, so any source
	    // area outside the mask bounds is dropped.
	    Bitmap result = Bitmap.createBitmap(
	    		maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    
	    canvas1.setBitmap(result);
	    
	    Paint paint1 = new Paint();
	    paint1.setFilterBitmap(true);
	    paint1.setAntiAlias(true);
	 
	    // this is our background
	    canvas1.drawBitmap(source, 0, 0, paint1);
	 
	    // use PorterDuff mode to keep only the part of the source covered by the mask
	    paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	    // DST_IN keeps the already drawn source pixels, scaled by the mask's alpha, so wherever
	    // the mask is transparent the result is transparent.
	    canvas1.drawBitmap(maskBitmap, 0, 0, paint1);
	    paint1.setXfermode(null); // dont forget to set it back to null
	 
	    return result;
	}
	
	/**
	 * Cat bitmap thanh vung trong suot
	 */
	public static Bitmap cleanBitmap(Bitmap bitmap) {
        // Each loop scans inward from one edge for the first row or column that holds any nonzero
        // pixel. The right and bottom values found are inclusive, hence the +1 in the sizes and
        // the source rect. For example, content in columns 10 through 19 gives newWidth 10.
        Rect rect = new Rect();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        
        // Su dung ham isTransparent ben duoi de kiem tra xem vung mask co trong suot ko?
        
        for(int i = 0; i < height; i++) {
            if (!isTransparentRow(bitmap, i)) {
                rect.top = i;
                break;
            }
        }
        for(int i = height - 1; i >= 0; i--) {
            if (!isTransparentRow(bitmap, i)) {
                rect.bottom = i;
                break;
            }
        }
        for(int i = 0; i < width; i++) {
            if (!isTransparentColumn(bitmap, i)) {
                rect.left = i;
                break;
            }
        }
        for(int i = width - 1; i >= 0; i--) {
            if (!isTransparentColumn(bitmap, i)) {
                rect.right = i;
                break;
            }
        }
        
        int newWidth = rect.right - rect.left + 1;
        int newHeight = rect.bottom - rect.top + 1;

        Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Rect newRect = new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight());
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawBitmap(bitmap, new Rect(rect.left, rect.top, rect.right + 1, rect.bottom + 1), newRect, new Paint());
        
        // The input is recycled, so callers must switch to the returned bitmap.
        bitmap.recycle(); // giai phong bo nho cho bitmap co san
        return newBitmap;
    }
	
	/**
	 * A pixel counts as non-transparent when its whole ARGB value is nonzero, not only its alpha.
	 * On an exception this returns false, which stops the edge scan at that column.
	 */
	private static boolean isTransparentColumn(Bitmap bitmap, int x) {
		try {
			int h = bitmap.getHeight();
			for(int y = 0; y < h; y++) {
				// Neu pixel nao khac trong suot (ARGB)
				if (bitmap.getPixel(x, y) != 0) {
					return false;
				}
			}
			return true; // tat ca deu trong suot
		} catch (Exception ex) {
			ALog.e("TAG", "ERROR = " + ex.getMessage());
			return false;
		}
    }

    private static boolean isTransparentRow(Bitmap bitmap, int y) {
    	try {
	        int w = bitmap.getWidth();
	        for(int x = 0; x < w; x++) {
	            if (bitmap.getPixel(x, y) != 0) {
	                return false;
	            }
	        }
	        return true;
    	} catch (Exception ex) {
    		ALog.e("TAG", "ERROR = " + ex.getMessage());
    		return false;
    	}
    }
    
/** Xac dinh diem trung tam
*
* @param point
* @param event
*/
    private void midPoint(PointF point, WrapMotionEvent event) {
		// The midpoint of the first two pointers serves as the pivot for scaling.
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
    
    private float mScale = 1f, mLastScale = 1f;
    
	 /**
	  * A state machine: DOWN starts a drag, a second finger starts a zoom with rotation, any
	  * finger lifting ends the gesture, and MOVE applies the transform for the current mode.
	  */
	 private View.OnTouchListener imageMaskClipTouchListener  =  new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				WrapMotionEvent e = WrapMotionEvent.wrap(event);
				ImageView view = (ImageView) v;
				switch (e.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					mSavedMatrix.set(mMatrix);
					mStart.set( e.getX(), e.getY());
					mMode = DRAG;
					mLastEvent = null;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// When the fingers are 10px apart or closer, the mode stays DRAG and the
					// gesture keeps following the first pointer.
					mOldDist = spacing(e);
					mLastScale = mScale;
					
					ALog.e(CropImageMask.class.getSimpleName(),
							"oldDist=" + mOldDist);
					if (mOldDist > 10f) {
						mSavedMatrix.set(mMatrix);
						midPoint(mMid, e);
						mMode = ZOOM;
						// Only checked for null, to tell that a rotation baseline mStartRotation exists.
						mLastEvent = new float[4];
						mLastEvent[0] = e.getX(0);
						mLastEvent[1] = e.getX(1);
						mLastEvent[2] = e.getY(0);
						mLastEvent[3] = e.getY(1);
						// Rotation is read from the raw event, while spacing and midpoint use the
						// wrapper.
						mStartRotation = rotation(event);
					}
					break;
				case MotionEvent.ACTION_UP:
				// Lifting any finger sets NONE, so the remaining finger moves nothing until a new
				// DOWN.
				case MotionEvent.ACTION_POINTER_UP:
					mMode = NONE;
					mLastEvent = null;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mMode == DRAG) {
						mMatrix.set(mSavedMatrix);
						// The translation is the total displacement since DOWN, applied to the
						// snapshot.
						mMatrix.postTranslate(e.getX() - mStart.x, e.getY() - mStart.y);
					} else if (mMode == ZOOM && e.getPointerCount() == 2) 
							{
						float newDist = spacing(e);
						if (newDist > 10f) {
							mMatrix.set(mSavedMatrix);
							// For example, spacing that grows from 200 to 300 gives 1.5 about the
							// finger midpoint, and mScale becomes mLastScale * 1.5.
							float scale = (newDist / mOldDist);
							ALog.e("POSTSCALE", "new scale: " + scale);

							mMatrix.postScale(scale, scale, mMid.x, mMid.y);
							mScale = mLastScale * scale;
						}
						if (mLastEvent != null) {
							mNewRot = rotation(event);
							// r is the angle change since the second finger went down. It is
							// applied after scaling and pivots on the view's center, not on the
							// finger midpoint.
							float r = mNewRot - mStartRotation;
							mMatrix.postRotate(r,
									view.getMeasuredWidth() / 2,
									view.getMeasuredHeight() / 2);
						}
					}
					break;
				}
				// The matrix is pushed on every event, including events that change nothing.
				view.setImageMatrix(mMatrix);
				// Returning true consumes DOWN, which is what makes the view receive the following
				// MOVE events.
				return true;
			}
		};
		
	private float spacing(WrapMotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0)- event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
		
	/** Determine the angle in degrees of the line between the first two fingers */
	private float rotation(MotionEvent event) {
		// atan2 gives an angle in -180..180 degrees for the line from the second finger to the
		// first.
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

}
