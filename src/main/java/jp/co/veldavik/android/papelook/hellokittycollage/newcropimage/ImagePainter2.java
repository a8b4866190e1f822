/*
 * Lets the user trace a freehand outline with a finger over the displayed image, shows a magnified
 * circle of the area under the finger, and cuts the outlined region out as a new bitmap. Each down
 * or move event appends points to mPointList, filling gaps through getPointsBetween2Point, and
 * extends mPath. It then rebuilds the circular magnifier bitmap from mZoomBitmap and maps nearby
 * points into magnifier coordinates, and onDraw passes these to the GlassLayout.
 * setClipImageActivity creates the paint and path and fetches the glass layout, so touch handling
 * and drawing rely on it being called first. cropImage later uses the traced points as a closed
 * polygon mask.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.newcropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.cropimage.GlassLayout;
import jp.co.veldavik.android.papelook.hellokittycollage.cropimage.Point;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;

public class ImagePainter2 extends ImageView{
	
	// constant value for zoom bitmap
	public static final float	ZOOM_RATIO = 1.5f;
	/**
	 * Gap in pixels between the magnifier and the finger; also part of the y coordinate of the
	 * off-screen marker point in mCameraPointList.
	 */
	public static final float	OFFSET_RADIUS = 10.0f;
	
	/**
	 * Magnifier radius in density-independent units; setClipImageActivity scales it by screen
	 * density, so at density 2 mCircleRadius becomes 140.
	 */
	private static final int RADIUS = 70;
	
	/**
	 * Traced outline in view coordinates, in drawing order, kept dense by gap filling between
	 * touch samples.
	 */
	private ArrayList<Point> mPointList = new ArrayList<Point>();
	/**
	 * Trace points converted to magnifier coordinates, with a single marker point standing in for
	 * each run of points outside the magnified area.
	 */
	private ArrayList<Point> mCameraPointList = new ArrayList<Point>();
	private boolean mFingerDrawingMode = true;
	private boolean mEndDrawing = false;
	
	private boolean 		mOnDraw = false;
	private Paint			mPaint;
	private Path			mPath;
	/**
	 * Only the very first touch starts the path with moveTo; later downs join with lineTo, so
	 * lifting the finger does not break the outline.
	 */
	private boolean			mFirstTouch = true;
	private int				mCircleRadius = 0;
	/**
	 * mCameraX and mCameraY hold the magnifier's top-left corner in view coordinates, set by
	 * setCameraPosition.
	 */
	private int				mCameraY = 0;
	private int				mCameraX = 0;
	private Bitmap			mCameraBitmap;
	private Bitmap			mZoomBitmap;
	private GlassLayout		mGlassLayout;
	private CropImageActivity2	mClipImageActivity = null;
	private int				mOffsetY;
	
	public ImagePainter2(Context context){
		super(context);
		setOnTouchListener(mTouchListener);
		
	}
	
	public ImagePainter2(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(mTouchListener);
	}

	public ImagePainter2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnTouchListener(mTouchListener);
	}
		
	public void setClipImageActivity(CropImageActivity2 clipImageActivity){
		mClipImageActivity = clipImageActivity;
		mGlassLayout = mClipImageActivity.getGlassLayout();
		
		float ratio = getResources().getDisplayMetrics().density;
		ALog.i("Density", ratio+"_");
		mCircleRadius = (int)(RADIUS * ratio);
				
		mPaint = new Paint();
		mPath = new Path();
	}
	
	public void setImagePainterTouchListener(){
		setOnTouchListener(mTouchListener);
	}
	
	public ArrayList<Point> getPointList() {
		return mPointList;
	}
	
	/**
	 * Builds the 1.5x copy that the magnifier samples, e.g. 400x300 becomes 600x450. It also
	 * centres the image inside the painter: the horizontal offset is clamped at 0 but the vertical
	 * one is not. On OutOfMemoryError the previous mZoomBitmap stays in place.
	 */
	public synchronized void createZoomBitmap(Bitmap bitmap){
		try{
			mZoomBitmap = Bitmap.createScaledBitmap(bitmap, 
					(int)(bitmap.getWidth() * ImagePainter2.ZOOM_RATIO),
					(int)(bitmap.getHeight() * ImagePainter2.ZOOM_RATIO), true);
			
			
			
			int[] dimensions = mClipImageActivity.getImagePainterDimension();
			int offX = ( dimensions[0] - bitmap.getWidth() ) / 2;
			offX = offX >= 0 ? offX : 0;			
			// mOffsetY is later used by setCameraPosition to keep the magnifier from rising above
			// the visible top.
			mOffsetY = (dimensions[1] - bitmap.getHeight()) / 2;
			mGlassLayout.setOffset(offX, mOffsetY);
			
		}catch(OutOfMemoryError e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Stores the given list itself rather than a copy; a non-empty list switches the activity to
	 * its clear/done state as a touch would.
	 */
	public void setPointList(ArrayList<Point> poitList) {
		mPointList = poitList;
		if (mPointList != null && mPointList.size() > 0){
			mClipImageActivity.setTextForCancelButton(mClipImageActivity
					.getString(R.string.clear_text));
			mClipImageActivity.showDoneBtn();
			mClipImageActivity.hideAllThumbnails();
		}
	}
	
	public void setEndDrawing(boolean endDrawing){
		mEndDrawing = endDrawing;
		invalidate();
	}
	
	public boolean getEndDrawing() {
		return mEndDrawing;
	}
	
	public void setFingerDrawingMode(boolean mode){
		mFingerDrawingMode = mode;
	}
	
	public boolean isFingerDrawingMode() {
		return mFingerDrawingMode;
	}
	
	private OnTouchListener mTouchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// With finger drawing off the event is not consumed, returning false.
			if (mFingerDrawingMode){
				
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					mClipImageActivity.showDoneBtn();					
					mOnDraw = true;
					mClipImageActivity.setTextForCancelButton(mClipImageActivity
							.getString(R.string.clear_text));
					mEndDrawing = false;
					mClipImageActivity.hideAllThumbnails();
					Point newPoint = new Point(event.getX(), event.getY());
					// Fills the gap between the previous point and this one, so the outline has no
					// jumps when events arrive far apart.
					if (! mPointList.isEmpty()){
						Point lastPoint = mPointList.get(mPointList.size() - 1);
						mPointList.addAll(getPointsBetween2Point(lastPoint, newPoint));						
					}
					mPointList.add(newPoint);	
					
					
					// The previous magnifier bitmap is recycled before being replaced on every
					// event, so only one is alive at a time.
					if (mCameraBitmap != null){
						mCameraBitmap.recycle();
					}
					mCameraBitmap = createCircleCameraBitmap((int)event.getX(), (int)event.getY(), mCircleRadius);
					getCameraPointList((int)event.getX(), (int)event.getY(), mCircleRadius);
					
					if (mFirstTouch){
						mPath.moveTo(event.getX(), event.getY());
						mFirstTouch = false;
					}
					else{
						mPath.lineTo(event.getX(), event.getY());
					}
					invalidate();
				}
				
				else if (event.getAction() == MotionEvent.ACTION_MOVE){
					Point newPoint = new Point(event.getX(), event.getY());
					if (! mPointList.isEmpty()){
						Point lastPoint = mPointList.get(mPointList.size() - 1);
						mPointList.addAll(getPointsBetween2Point(lastPoint, newPoint));						
					}
					mPointList.add(newPoint);
						
					
					if (mCameraBitmap != null){
						mCameraBitmap.recycle();
					}
					mCameraBitmap = createCircleCameraBitmap((int)event.getX(), (int)event.getY(), mCircleRadius);
					getCameraPointList((int)event.getX(), (int)event.getY(), mCircleRadius);
					mPath.lineTo(event.getX(), event.getY());
					invalidate();
				}
				else{
					// Any other action, such as up or cancel, drops the magnifier and redraws
					// without it.
					if (mCameraBitmap != null){
						mCameraBitmap.recycle();
						mCameraBitmap = null;
					}
					mOnDraw = false;
						
					invalidate();
				}
								
				return true;	
			}		
			return false;
		}
	};
	
	
	/**
	 * Steps one pixel along the axis with the larger change and computes the other coordinate on
	 * the line; the end point p2 is excluded. Example p1=(10,5), p2=(14,7): x rises, i runs
	 * 11..13, giving (11,5.5),(12,6),(13,6.5). Reversed, p1=(14,7), p2=(10,5): i runs 14..11,
	 * giving (14,7),(13,6.5),(12,6),(11,5.5). Identical points give an empty list.
	 */
	public ArrayList<Point> getPointsBetween2Point(Point p1, Point p2){
		ArrayList<Point> listPoints = new ArrayList<Point>();
		if (Math.abs(p1.x - p2.x) > Math.abs(p1.y - p2.y)){
			if (p1.x > p2.x){
				for (int i = (int)p1.x; i > p2.x; i--){
					listPoints.add(new Point((float)i, getYOfPath(p1, p2, i)));
				}
			}
			else {
				for (int i = (int)(p1.x + 1); i < p2.x; i++){
					listPoints.add(new Point((float)i, getYOfPath(p1, p2, i)));
				}
			}
		}
		else{
			if (p1.y > p2.y){
				for (int i = (int)p1.y; i > p2.y; i--){
					listPoints.add(new Point(getXOfPath(p1, p2, i), (float)i));
				}
			}
			else{
				for (int i = (int)(p1.y + 1); i < p2.y; i++){
					listPoints.add(new Point(getXOfPath(p1, p2, i), (float)i));
				}
			}
		}
		
		return listPoints;
	}
	
	/**
	 * Solves the line through p1 and p2 as x = a*y + b; e.g. p1=(0,0), p2=(4,8) gives a=0.5, so
	 * y=6 returns 3. A horizontal line returns p1.x instead of dividing by zero.
	 */
	public float getXOfPath(Point p1, Point p2, float y){
		float x;
		if (p1.y != p2.y){
			float a = (p2.x - p1.x) / (p2.y - p1.y); // x = a.y + b
			float b = p1.x - (a * p1.y);
			x = a * y + b;
			
		}
		else x = p1.x;
		
		return x;
	}
	
	/**
	 * Same as getXOfPath with the axes swapped; a vertical line returns p1.y.
	 */
	public float getYOfPath(Point p1, Point p2, float x){
		float y;
		if (p1.x != p2.x) {
			float a = (p2.y - p1.y) / (p2.x - p1.x); // y = a.x + b
			float b = p1.y - (a * p1.x);
			y = a * x + b;
			
		}
		else y = p1.y;
		
		return y;
	
	}
	
	/**
	 * Places the magnifier centred horizontally on the finger and fully above it: with r=140 and a
	 * touch at (300,400), mCameraY = 400-280-10 = 110 and mCameraX = 160. If it would pass above
	 * the image top, it is pinned there.
	 */
	private void setCameraPosition(float centerX, float centerY){
		
		mCameraY = (int)(centerY - 2*mCircleRadius - OFFSET_RADIUS);
		if (mCameraY + mOffsetY <= 0) mCameraY = -mOffsetY;
		mCameraX = (int)(centerX - mCircleRadius);
		
	}
	
	
    /**
     * The touch point is scaled by ZOOM_RATIO to find the same spot in mZoomBitmap, and a 2r
     * square around it is copied. For a touch at (100,200) with r=140 the source is
     * (10,160)-(290,440). Returns null for a non-positive radius or when allocation fails.
     */
    protected Bitmap createCircleCameraBitmap(int offsetX, int offsetY, int circleRadius){
    	if (circleRadius <= 0) return null;
    	
    	long start = System.currentTimeMillis();
    	
    	setCameraPosition(offsetX, offsetY);
    	
    	int centerX = (int)(offsetX * ZOOM_RATIO);
    	int centerY = (int)(offsetY * ZOOM_RATIO);
    	
    	Rect wantRect = new Rect(centerX - circleRadius, centerY - circleRadius, 
    			centerX + circleRadius, centerY + circleRadius);
    	
    	Bitmap bitmap;
    	try{
    		bitmap = Bitmap.createBitmap(2*circleRadius, 2*circleRadius, Bitmap.Config.ARGB_8888);
    	}
    	catch(OutOfMemoryError e){
    		e.printStackTrace();
    		return null;
    	}
    	    	
    	Canvas canvas = new Canvas(bitmap);
    	
    	canvas.drawARGB(0, 0, 0, 0);
    	Paint paint = new Paint();
    	paint.setAntiAlias(true);
    	paint.setColor(getResources().getColor(R.color.clip_background));
    	canvas.drawCircle((float)circleRadius, (float)circleRadius, 
    			(float)circleRadius, paint);
    	
    	// SRC_IN keeps zoomed pixels only where the opaque circle was drawn, turning the square
    	// copy into a disc.
    	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    	if (mZoomBitmap != null){
    		canvas.drawBitmap(mZoomBitmap, wantRect, 
        			new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
    	}
    	
    	Path path = new Path();
    	path.moveTo((float)circleRadius, (float)circleRadius);
    	path.lineTo(0, (float)circleRadius);
    	
    	paint.setStyle(Paint.Style.STROKE);
    	canvas.drawPath(path, paint);
    	long tmp = System.currentTimeMillis() - start;
    	ALog.i("Create bitmap time", tmp + " ms___");
    	
    	return bitmap;
    }
	
	
	/**
	 * Rebuilds mCameraPointList on each call. A point is mapped only if it lies within r/1.5 of
	 * the touch, the area the magnifier covers, via x = mCameraX + r + (px - cx)*1.5. With r=140,
	 * touch (300,400) and mCameraX=160, point (320,400) maps to x=330. Markers are never added to
	 * an empty list, and consecutive outside points yield one marker.
	 */
	public void getCameraPointList(int centerX, int centerY, int circleRadius){
		long start = System.currentTimeMillis();
		mCameraPointList.clear();
		Point cameraPoint;
		for (Point point :  mPointList){
			
			// points outside the view or the magnified circle are collapsed into one off-screen marker point
			if (point.x < 0 || point.y < 0 || 
			point.x > getWidth() || point.y > getHeight()){
				if (! mCameraPointList.isEmpty()){
					Point lastPoint = mCameraPointList.get(mCameraPointList.size() - 1);
					if (lastPoint.x != -mCircleRadius || lastPoint.y != -mCircleRadius - OFFSET_RADIUS){
						mCameraPointList.add(new Point(-mCircleRadius, -mCircleRadius - OFFSET_RADIUS));
					}
				}
				continue;
			}		
			if (insideCircle(point.x, point.y, (float)centerX, (float)centerY, circleRadius / ZOOM_RATIO)){
				
				float x =  mCameraX + circleRadius + (point.x - centerX) * ZOOM_RATIO;
				float y =  mCameraY + circleRadius + (point.y - centerY) * ZOOM_RATIO;
				cameraPoint = new Point(x, y);				
				mCameraPointList.add(cameraPoint);
			}
			else {
				if (! mCameraPointList.isEmpty()){
					Point lastPoint = mCameraPointList.get(mCameraPointList.size() - 1);
					if (lastPoint.x == -mCircleRadius && lastPoint.y == -mCircleRadius - OFFSET_RADIUS){
						continue;
					}
					else{
						mCameraPointList.add(new Point(-mCircleRadius, -mCircleRadius - OFFSET_RADIUS));	
					}							
				}				
			}			
		}
		long tmp = System.currentTimeMillis() - start;
		ALog.i("get camerapoint list time ", tmp + " ms___");
	}	
	
	/**
	 * Compares squared distances to avoid a square root; points exactly on the edge count as
	 * outside.
	 */
	private boolean insideCircle(float x, float y, float centerX, float centerY, float radius){
		float distance = (x - centerX) * (x - centerX) + (y - centerY) * (y - centerY);
		if (distance < radius * radius) return true;
		else return false;
	}
	
	/**
	 * Resets the path and mFirstTouch so the next touch starts a new outline with moveTo; the
	 * drawing mode and end flag are left unchanged.
	 */
	public void clear(){
        mPointList.clear();
        mPath.reset();
        mFirstTouch = true;
        invalidate();
	}
	
	/**
	 * Returns null with no points. Otherwise it copies the bounding box of the trace from the
	 * view's bitmap, then masks it with the filled trace polygon. The drawable must be a
	 * BitmapDrawable for the cast to succeed.
	 */
	public Bitmap cropImage(){
		
        if (mPointList.isEmpty()) return null;

        Bitmap b = ((BitmapDrawable)getDrawable()).getBitmap();
        Rect maskRect = new Rect();
        // Sentinel values ensure the first point sets all four edges.
        maskRect.top = Integer.MAX_VALUE;
        maskRect.bottom = -1;
        maskRect.left = Integer.MAX_VALUE;
        maskRect.right = -1;
        for (Point point : mPointList){
        	if (point.x < maskRect.left) maskRect.left = (int)point.x;
        	if (point.x > maskRect.right) maskRect.right = (int)point.x;
        	if (point.y < maskRect.top) maskRect.top = (int)point.y;
        	if (point.y > maskRect.bottom) maskRect.bottom = (int)point.y;
        }
        
        maskRect.left = Math.max(maskRect.left, 0);
        maskRect.top = Math.max(maskRect.top, 0);
        maskRect.right = Math.min(maskRect.right, getWidth());
        maskRect.bottom = Math.min(maskRect.bottom, getHeight());
        ALog.d("MaskRect", "top=" + maskRect.top + ", left = " + maskRect.left
                        + ", bottom = " + maskRect.bottom + ", right = " + maskRect.right);
                
        // Width and height add 1 because right and bottom are inclusive pixel edges.
        Bitmap cropBitmap = Bitmap.createBitmap(maskRect.right - maskRect.left + 1,
        		maskRect.bottom - maskRect.top + 1, Bitmap.Config.ARGB_8888);
        Canvas canvasCrop = new Canvas(cropBitmap);
        canvasCrop.drawBitmap(b, maskRect, new Rect(0, 0, cropBitmap.getWidth(), 
                        cropBitmap.getHeight()), new Paint());
    	
        Bitmap pathBitmap = Bitmap.createBitmap(cropBitmap.getWidth(), cropBitmap.getHeight(), 
                        Bitmap.Config.ARGB_8888);
        
        canvasCrop.setBitmap(pathBitmap);

        // Sets each mask pixel to fully transparent before the polygon is painted.
        for (int i = 0; i < cropBitmap.getWidth(); i++) {
                for (int j = 0; j < cropBitmap.getHeight(); j++) {
                        pathBitmap.setPixel(i, j, 0);
                }
        }
        Paint alphaPaint = new Paint();

        alphaPaint.setAntiAlias(true);
        alphaPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        alphaPaint.setColor(Color.BLACK);
        
        Path clipPath = new Path();
    	 // Points are shifted by the box origin; filling the path closes it back to the first
    	 // point implicitly.
    	 for (int i = 0; i < mPointList.size(); i++){
        	if (i == 0){
        		clipPath.moveTo(mPointList.get(i).x - maskRect.left, mPointList.get(i).y - maskRect.top);
        	}
        	else{
        		clipPath.lineTo(mPointList.get(i).x - maskRect.left, mPointList.get(i).y - maskRect.top);
        	}
        }
        
		canvasCrop.drawPath(clipPath, alphaPaint);
      
        canvasCrop.save();

        canvasCrop.clipPath(clipPath);
        canvasCrop.restore();

        canvasCrop.setBitmap(cropBitmap);
        alphaPaint.setFilterBitmap(true);

        // Set Xfermode for alpha chanel
        alphaPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        // DST_IN keeps crop pixels only where the mask is opaque, so everything outside the traced
        // shape becomes transparent.
        canvasCrop.drawBitmap(pathBitmap, 0, 0, alphaPaint);
        alphaPaint.setXfermode(null);
        pathBitmap.recycle();				
      
		return cropBitmap;
        
	}
	
	/**
	 * Draws the red trace over the image. When mEndDrawing is set, it closes the path back to the
	 * first point and turns finger drawing off. When a magnifier bitmap exists, its position,
	 * bitmap and mapped points go to the GlassLayout; otherwise the glass is told to stop drawing.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
	
		super.onDraw(canvas);	
		
		ALog.i("On draw", "point list :" + mPointList.size());
		// Nothing beyond the image is drawn until a point exists, and the glass layout keeps its
		// previous state.
		if (mPointList.isEmpty()) return;
		
        long start = System.currentTimeMillis();
		
		mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3);
        mPaint.setAntiAlias(true);
		
        if (mEndDrawing){
        	mPath.lineTo(mPointList.get(0).x, mPointList.get(0).y);
        	mFingerDrawingMode = false;
        }
        mPaint.setColor(Color.RED);
        canvas.drawPath(mPath, mPaint);
        
        if (mCameraBitmap != null){			
        	mPaint.setColor(Color.BLACK);
        	mPaint.setAntiAlias(true);
        	mGlassLayout.setOnDraw(true);
        	
        	mGlassLayout.setFields(mCameraX,
        			mCameraY, mCircleRadius, mPaint, mCameraBitmap,	mCameraPointList);
        	if (mEndDrawing){
        		mGlassLayout.setEndDrawing(mEndDrawing);
        		mFingerDrawingMode = false;        		
        	}        	
        }			
        else {
			mGlassLayout.setOnDraw(false);
        }
        
        long tmp = System.currentTimeMillis() - start;
        ALog.i("draw time", tmp + " __");
		
	}

}
