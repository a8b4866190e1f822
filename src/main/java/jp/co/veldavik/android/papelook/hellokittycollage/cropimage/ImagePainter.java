/*
 * Records a finger-drawn outline over the displayed image, draws it in red, and crops the image to
 * that outline. setClipImageActivity must run before any touch: it links the activity and glass
 * layout, sizes the magnifier and creates the paint and path. createZoomBitmap must run before any
 * magnifier can appear. While a finger is down, each event extends mPointList and mPath, rebuilds
 * a circular zoomed bitmap, and maps nearby outline points into that circle; onDraw passes that
 * state to the GlassLayout. cropImage later turns mPointList into an alpha mask over the image.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.cropimage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.CropImageActivity;

public class ImagePainter extends ImageView {

	/**
	 * Point list to clip
	 */
	private ArrayList<Point> mPointList = new ArrayList<Point>();
	/**
	 * Camera point list
	 */
	private ArrayList<Point> mCameraPointList = new ArrayList<Point>();
	/**
	 * true: can clip<br>
	 * false: can't clip
	 */
	private boolean mFingerDrawingMode = true;
	/**
	 * has been ended drawing
	 */
	private boolean mEndDrawing = false;
	/**
	 * on drawing
	 */
	private boolean mOnDraw = false;
	/**
	 * first touch: true<br>
	 */
	private boolean mFirstTouch = true;
	/**
	 * camera radius
	 */
	private static final int RADIUS = 70;
	/**
	 * Magnifier radius in pixels, RADIUS scaled by screen density (density 1.5 gives 105). It
	 * stays 0 until setClipImageActivity runs, so createCircleCameraBitmap returns null until
	 * then.
	 */
	private int mCircleRadius = 0;
	/**
	 * Camera bitmap: the zoom bitmap inside a circle
	 */
	private Bitmap mCameraBitmap;
	/**
	 * Detail bitmap = Current bitmap * zoom ratio
	 */
	private Bitmap mZoomBitmap;
	/**
	 * Origin point of the camera bitmap. Camera's left, top
	 */
	private int mCameraY = 0;
	/**
	 * Top-left corner of the magnifier in view coordinates, set by setCameraPosition on every down
	 * or move event.
	 */
	private int mCameraX = 0;
	/**
	 * GlassLayout
	 */
	private GlassLayout mGlassLayout;
	/**
	 * Current bitmap * Zoom ratio
	 */
	public static final float ZOOM_RATIO = (float) 1.5;

	/**
	 * Supplies the glass layout, the button and thumbnail controls and the view dimensions; the
	 * touch listener uses it without a null check.
	 */
	private CropImageActivity mClipImageActivity = null;
	/**
	 * Paint area
	 */
	private Paint mPaint;
	/**
	 * Path area
	 */
	private Path mPath;

	/**
	 * Half the height difference between this view and the shown bitmap; it is not clamped, so it
	 * can be negative.
	 */
	private int mOffsetY;

	/**
	 * Gap in pixels between the magnifier's bottom edge and the finger.
	 */
	public static final float OFFSET_RADIUS = 10;

	/**
	 * Field initializers run before the rest of the constructor body, so mTouchListener is already
	 * non-null when it is registered here.
	 */
	public ImagePainter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnTouchListener(mTouchListener);
	}

	public ImagePainter(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(mTouchListener);
	}

	public ImagePainter(Context context) {
		super(context);
		setOnTouchListener(mTouchListener);
	}

	public void setClipImageActivity(CropImageActivity activity) {
		mClipImageActivity = activity;
		mGlassLayout = mClipImageActivity.getGlassLayout();
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float density = metrics.density;
		ALog.i("Density", density + "_");
		mCircleRadius = (int) (RADIUS * density);
		mPaint = new Paint();
		mPath = new Path();
	}

	public void setImagePainterTouchListener() {
		setOnTouchListener(mTouchListener);
	}

	/**
	 * Finger drawing mode decides whether this listener consumes events; when it is off, touches
	 * pass through unhandled.
	 */
	private OnTouchListener mTouchListener = new OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {

			if (mFingerDrawingMode) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mClipImageActivity.showDoneBtn();
					mOnDraw = true;
					mClipImageActivity.setTextForCancelButton(mClipImageActivity.getString(R.string.clear_text));
					mEndDrawing = false;

					// hide all thumbnails
					mClipImageActivity.hideAllThumbnails();
					
					Point curPoint = new Point(event.getX(), event.getY());
					// Adds interpolated points so the list stays roughly one pixel apart even when
					// fast moves skip pixels. A new touch after lifting is also joined to the
					// previous stroke's last point.
					if (!mPointList.isEmpty()) {
						Point lastPoint = mPointList.get(mPointList.size() - 1);
						mPointList.addAll(getPointsBetween2Point(lastPoint, curPoint));
					}
					mPointList.add(curPoint);

					// Recycles the previous magnifier bitmap before replacing it, so only one is
					// held at a time.
					if (mCameraBitmap != null) {
						mCameraBitmap.recycle();
					}
					// createCircleCameraBitmap also updates mCameraX/mCameraY, which
					// getCameraPointList reads, so these two calls must stay in this order.
					mCameraBitmap = createCircleCameraBitmap((int) event.getX(), (int) event.getY(), mCircleRadius);
					getCameraPointList((int) event.getX(), (int) event.getY(), mCircleRadius);

					// Only the very first touch starts the path with moveTo; later touches use
					// lineTo, keeping the drawn outline one connected shape that matches
					// mPointList.
					if (mFirstTouch) {
						mPath.moveTo(event.getX(), event.getY());
						mFirstTouch = false;
					} else {
						mPath.lineTo(event.getX(), event.getY());
					}
					invalidate();
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					
					Point curPoint = new Point(event.getX(), event.getY());
					if (!mPointList.isEmpty()) {
						Point lastPoint = mPointList.get(mPointList.size() - 1);
						mPointList.addAll(getPointsBetween2Point(lastPoint, curPoint));
					}
					mPointList.add(curPoint);
					
					if (mCameraBitmap != null) {
						mCameraBitmap.recycle();
					}
					mCameraBitmap = createCircleCameraBitmap((int) event.getX(), (int) event.getY(), mCircleRadius);
					getCameraPointList((int) event.getX(), (int) event.getY(), mCircleRadius);
					mPath.lineTo(event.getX(), event.getY());
					invalidate();
				} else {
					if (mCameraBitmap != null) {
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
	 * Returns the live list, so changes made by the caller affect this view's drawing and
	 * cropping.
	 */
	public ArrayList<Point> getPointList() {
		return mPointList;
	}

	public synchronized void createZoomBitmap(Bitmap bitmap) {
		try {
			// Zoomed copy at 1.5x, e.g. 400x300 becomes 600x450. On OutOfMemoryError the previous
			// zoom bitmap and offsets stay unchanged.
			mZoomBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ZOOM_RATIO), (int) (bitmap.getHeight() * ZOOM_RATIO), true);
			int[] imagePainterDimension = mClipImageActivity.getImagePainterDimension();
			// Centers the bitmap in the view. E.g. a 480x800 view with a 400x300 bitmap gives
			// offsetX 40 and mOffsetY 250. Only offsetX is clamped at 0.
			int offsetX = (imagePainterDimension[0] - bitmap.getWidth()) / 2;
			offsetX = offsetX >= 0 ? offsetX : 0;
			mOffsetY = (imagePainterDimension[1] - bitmap.getHeight()) / 2;
			mGlassLayout.setOffset(offsetX, mOffsetY);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Stores the list by reference and leaves mPath untouched.
	 */
	public void setPointList(ArrayList<Point> points) {
		mPointList = points;
		if (mPointList != null && mPointList.size() > 0) {
			mClipImageActivity.setTextForCancelButton(mClipImageActivity.getString(R.string.clear_text));
			mClipImageActivity.showDoneBtn();
			// hide all thumbnails
			mClipImageActivity.hideAllThumbnails();
		}
	}

	/**
	 * Redraws so that onDraw can close the path and switch off finger drawing.
	 */
	public void setEndDrawing(boolean flag) {
		mEndDrawing = flag;
		invalidate();
	}

	public boolean getEndDrawing() {
		return mEndDrawing;
	}

	public void setFingerDrawingMode(boolean flag) {
		mFingerDrawingMode = flag;
	}

	public boolean isFingerDrawingMode() {
		return mFingerDrawingMode;
	}

	/**
	 * Steps one pixel along the axis with the larger change and interpolates the other coordinate.
	 * E.g. (10,5) to (14,7) yields (11,5.5), (12,6), (13,6.5). The ascending loops start one past
	 * the last point; the descending loops start at its truncated coordinate, so a whole-number
	 * start repeats lastPoint. Equal points yield an empty list.
	 */
	public ArrayList<Point> getPointsBetween2Point(Point lastPoint, Point curPoint) {
		ArrayList<Point> points = new ArrayList<Point>();
		if (Math.abs(lastPoint.x - curPoint.x) > Math.abs(lastPoint.y - curPoint.y)) {
			// |x2 - x1| > |y2 - y1|
			if (lastPoint.x > curPoint.x) {
				for (float i = (int) lastPoint.x; i > curPoint.x; --i) {
					// get Y from two points
					float y = getYOfPath(lastPoint, curPoint, i);
					Point point = new Point(i, y);
					points.add(point);
				}
			} else {
				for (float i = (int) (lastPoint.x + 1); i < curPoint.x; ++i) {
					// get Y from two points
					float y = getYOfPath(lastPoint, curPoint, i);
					Point point = new Point(i, y);
					points.add(point);
				}
			}
		} else {
			// |x2 - x1| <= |y2 - y1|
			if (lastPoint.y > curPoint.y) {
				for (float i = (int) lastPoint.y; i > curPoint.y; --i) {
					// get X from two points
					float x = getXOfPath(lastPoint, curPoint, i);
					Point point = new Point(x, i);
					points.add(point);
				}
			} else {
				for (float i = (int) (lastPoint.y + 1); i < curPoint.y; ++i) {
					// get X from two points
					float x = getXOfPath(lastPoint, curPoint, i);
					Point point = new Point(x, i);
					points.add(point);
				}
			}
		}
		return points;
	}

	public float getXOfPath(Point lastPoint, Point curPoint, float y) {
		// A horizontal segment would divide by zero. This method is only reached when |dy| >=
		// |dx|, so here both are zero and the callers' loops never run.
		if (lastPoint.y == curPoint.y) {
			return lastPoint.x;
		} else {
			float a = (float) (curPoint.x - lastPoint.x) / (curPoint.y - lastPoint.y);
			float b = lastPoint.x - a * lastPoint.y;
			float x = a * y + b;

			return x;
		}
	}

	public float getYOfPath(Point lastPoint, Point curPoint, float x) {

		// Guards against a zero x difference in the slope below.
		if (lastPoint.x == curPoint.x) {
			return lastPoint.y;
		} else {
			float a = (float) (curPoint.y - lastPoint.y) / (curPoint.x - lastPoint.x);
			float b = lastPoint.y - a * lastPoint.x;
			float y = a * x + b;
			return y;
		}
	}

	/**
	 * adjust the camera's top-left to match the touched point
	 */
	private void setCameraPosition(float x, float y) {
		// Places the magnifier above the finger. E.g. touch (200,300) with radius 105 gives top
		// 300-210-10=80 and left 95. The clamp stops the top from going above the view's top edge
		// once mOffsetY is added.
		mCameraY = (int) (y - 2 * mCircleRadius - OFFSET_RADIUS);
		if (mCameraY + mOffsetY <= 0) {
			mCameraY = -mOffsetY;
		}
		mCameraX = (int) (x - mCircleRadius);
	}

	/**
	 * create camera's bitmap: the zoom bitmap drawn inside a circle
	 * 
	 * @param x
	 *            x of touched point
	 * @param y
	 *            y of touched point
	 */
	protected Bitmap createCircleCameraBitmap(int x, int y, int radius) {
		// A radius of 0 means setClipImageActivity has not run; a null zoom bitmap means
		// createZoomBitmap has not succeeded.
		if (radius <= 0 || mZoomBitmap == null) {
			return null;
		}
		long initTime = System.currentTimeMillis();
		setCameraPosition(x, y);

		// create rectangle that include circle's lens
		int xRect = (int) (x * ZOOM_RATIO);
		int yRect = (int) (y * ZOOM_RATIO);
		Rect rect = new Rect(xRect - radius, yRect - radius, xRect + radius, yRect + radius);

		Bitmap bitmap = null;

		try {
			bitmap = Bitmap.createBitmap(2 * radius, 2 * radius, Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
		Canvas cv = new Canvas(bitmap);
		cv.drawARGB(0, 0, 0, 0);
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// draw circle background
		paint.setColor(this.getResources().getColor(R.color.clip_background));
		// The opaque disc is the destination for SRC_IN, so the zoomed content is kept only inside
		// the circle.
		cv.drawCircle(radius, radius, radius, paint);

		// draw content
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		cv.drawBitmap(mZoomBitmap, rect, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);

		// draw line from center to left edge
		Path path = new Path();
		// Uses the same SRC_IN paint, so the radius stroke is drawn only where the disc already
		// is.
		path.moveTo(radius, radius);
		path.lineTo(0, radius);
		paint.setStyle(Style.STROKE);
		cv.drawPath(path, paint);

		ALog.i("Create bitmap time", System.currentTimeMillis() - initTime + " ms___");
		return bitmap;
	}

	/**
	 * Rebuilds mCameraPointList from scratch. Points within radius/1.5 of the touch are scaled by
	 * 1.5 about the magnifier center: with camera (95,80), radius 105 and touch (200,300), point
	 * (210,300) maps to (215,185). Points off-view or outside the circle become one marker at
	 * (-radius, -radius-10). Consecutive misses collapse into a single marker, and misses before
	 * any kept point add nothing.
	 */
	public void getCameraPointList(int x, int y, int radius) {
		long initTime = System.currentTimeMillis();
		mCameraPointList.clear();
		for (Point point : mPointList) {
			if ((point.x < 0) || (point.y < 0) || (point.x > getWidth()) || (point.y > getHeight())) {
				// point out of ImagePainter
				if (!mCameraPointList.isEmpty()) {
					Point p = mCameraPointList.get(mCameraPointList.size() - 1);
					if (p.x == -mCircleRadius && p.y == -mCircleRadius - OFFSET_RADIUS) {
						continue; // Don't add invisible point
					}
					mCameraPointList.add(new Point(-mCircleRadius, -mCircleRadius - OFFSET_RADIUS)); // add invisible point
				}
			} else {
				// The radius is divided by 1.5 because a source distance of 70 becomes 105 after
				// magnification.
				if ((insideCircle(point.x, point.y, x, y, radius / ZOOM_RATIO))) {
					// point inside camera
					Point newPoint = new Point(mCameraX + radius + (point.x - x) * ZOOM_RATIO, mCameraY + radius + (point.y - y) * ZOOM_RATIO);
					mCameraPointList.add(newPoint);
				} else { // point outside camera
					if (!mCameraPointList.isEmpty()) {
						Point p = mCameraPointList.get(mCameraPointList.size() - 1);
						if (p.x == -mCircleRadius && p.y == -mCircleRadius - OFFSET_RADIUS) {
							continue; // Don't add invisible point
						}
						mCameraPointList.add(new Point(-mCircleRadius, -mCircleRadius - OFFSET_RADIUS)); // add invisible point
					}
				}
			}
		}

		ALog.i("get camerapoint list time ", System.currentTimeMillis() - initTime + " ms___");
	}

	/**
	 * Uses a strict comparison, so points exactly on the circle count as outside.
	 */
	private boolean insideCircle(float xPoint, float yPoint, float x, float y, float radius) {
		// point match circle's equation
		// (x - a)^2 + (y - b)^2 < r*r
		if ((xPoint - x) * (xPoint - x) + (yPoint - y) * (yPoint - y) < radius * radius) {
			return true;
		}
		return false;
	}

	/**
	 * Resets the points, path and first-touch state only. The magnifier points, the end-drawing
	 * flag and the finger drawing mode are left unchanged.
	 */
	public void clear() {
		mPointList.clear();
		mPath.reset();
		mFirstTouch = true;
		invalidate();
	}

	/**
	 * crop image
	 * 
	 * @return bitmap cropped
	 */
	public Bitmap cropImage() {
		if (mPointList.isEmpty()) {
			return null;
		}

		// Point coordinates are used directly as pixel positions in the drawable's bitmap, and the
		// cast requires a BitmapDrawable.
		Bitmap originalBitmap = ((BitmapDrawable) getDrawable()).getBitmap();

		// Starts with an inverted box, so the first point sets all four edges.
		Rect rect = new Rect();
		rect.top = Integer.MAX_VALUE;
		rect.bottom = -1;
		rect.left = Integer.MAX_VALUE;
		rect.right = -1;
		for (Point p : mPointList) {
			if (p.x < rect.left) {
				rect.left = (int) p.x;
			}
			if (p.x > rect.right) {
				rect.right = (int) p.x;
			}
			if (p.y < rect.top) {
				rect.top = (int) p.y;
			}
			if (p.y > rect.bottom) {
				rect.bottom = (int) p.y;
			}
		}

		// Clamps to the view, e.g. x from -5 to 300 in a 480-wide view gives left 0 and right 300.
		rect.left = Math.max(rect.left, 0);
		rect.top = Math.max(rect.top, 0);
		rect.right = Math.min(rect.right, getWidth());
		rect.bottom = Math.min(rect.bottom, getHeight());

		ALog.d("MaskRect", "top=" + rect.top + ", left = " + rect.left + ", bottom = " + rect.bottom + ", right = " + rect.right);

		Bitmap crop = null;
		try {
			// The +1 counts both edges as inclusive, so left 0 and right 300 give a width of 301.
			crop = Bitmap.createBitmap(rect.right - rect.left + 1, rect.bottom - rect.top + 1, Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			ALog.e("bit map crop is null", "bit map crop is null");
			return null;
		}
		Canvas canvas = new Canvas(crop);
		canvas.drawBitmap(originalBitmap, rect, new Rect(0, 0, crop.getWidth(), crop.getHeight()), new Paint());
		// Recycles the bitmap behind this view's drawable; it must not be drawn after this.
		originalBitmap.recycle();

		Bitmap result = Bitmap.createBitmap(crop.getWidth(), crop.getHeight(), Config.ARGB_8888);
		canvas.setBitmap(result);

		// set bitmap default = no color
		for (int i = 0; i < crop.getWidth(); i++) {
			for (int j = 0; j < crop.getHeight(); j++) {
				result.setPixel(i, j, Color.TRANSPARENT);
			}
		}

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setColor(Color.BLACK);
		Path path = new Path();
		// Shifts the outline into crop coordinates and fills it in black. The fill closes the
		// shape, so this bitmap becomes an opaque mask inside the outline.
		for (int i = 0; i < mPointList.size(); i++) {
			if (i == 0) {
				path.moveTo((float) (mPointList.get(i).x - rect.left), (float) (mPointList.get(i).y - rect.top));
			} else {
				path.lineTo((float) (mPointList.get(i).x - rect.left), (float) (mPointList.get(i).y - rect.top));
			}			
		}
		canvas.drawPath(path, paint);
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.clipPath(path);
		canvas.restore();
		canvas.setBitmap(crop);

		paint.setFilterBitmap(true);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		// DST_IN keeps crop pixels only where the mask is opaque, so everything outside the
		// outline becomes transparent.
		canvas.drawBitmap(result, 0, 0, paint);
		paint.setXfermode(null);

		// Only the mask is freed; the caller owns the returned crop.
		result.recycle();
		return crop;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		ALog.i("On draw", "point list :" + mPointList.size());
		if (mPointList.isEmpty()) {
			return;
		}
		long initTime = System.currentTimeMillis();
		mPaint.setColor(Color.RED);
		mPaint.setStyle(Style.STROKE);
		mPaint.setStrokeWidth(3);
		mPaint.setAntiAlias(true);

		if (mEndDrawing) {
			// Closes the outline back to the first point. While the flag stays set, every redraw
			// appends this segment again.
			mPath.lineTo(mPointList.get(0).x, mPointList.get(0).y);
			// Switching off finger drawing makes the touch listener stop consuming events.
			mFingerDrawingMode = false;
		}
		mPaint.setColor(Color.RED);
		canvas.drawPath(mPath, mPaint);

		// The glass layout draws the magnifier from these fields; while no magnifier bitmap exists
		// it is told to stop.
		if (mCameraBitmap != null) {
			mPaint.setColor(Color.BLACK);
			mPaint.setAntiAlias(true);
			mGlassLayout.setOnDraw(true);
			mGlassLayout.setFields(mCameraX, mCameraY, mCircleRadius, mPaint, mCameraBitmap, mCameraPointList);

			if (mEndDrawing) {
				mGlassLayout.setEndDrawing(mEndDrawing);
				mFingerDrawingMode = false;
			}
		} else {
			mGlassLayout.setOnDraw(false);
		}
		ALog.i("draw time", System.currentTimeMillis() - initTime + " __");
	}

}
