/*
 * Draws an outline overlay for the layout: a circle with a bitmap at a given position, and a red
 * stroked path through a point list. Both are drawn only while the draw flag and the toggle flag
 * are true. setFields stores the position, paint, bitmap and points, then requests a redraw. The
 * offsets from setOffset shift every path point when drawing, but they shift the circle only when
 * setFields runs. createNewListPoint fills the gaps in a polyline with one point per pixel step.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class GlassLayout extends RelativeLayout {

	private boolean mOnDraw = false;
	private Paint mPaint;

	private float x, y, radius;
	private Bitmap mBitmapCamera;
	private ArrayList<Point> mCameraPointList = new ArrayList<Point>();
	private float offsetX, offsetY;

	// close the path from the last point back to the first one
	private boolean mEndDrawing = false;

	private boolean mTonggleStatus = true;

	private Path mPath = new Path();

	public GlassLayout(Context context) {
		super(context);
		// ViewGroups skip onDraw by default; this call enables it.
		setWillNotDraw(false);
	}

	public GlassLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public void setOnDraw(boolean draw) {
		this.mOnDraw = draw;
	}

	public void setTonggleStatus(boolean isBack) {
		this.mTonggleStatus = isBack;
	}

	public void setEndDrawing(boolean flag)
	{
		mEndDrawing = flag;
	}
	
	public void setOffset(float offsetX, float offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public void setFields(float xPos, float yPos, float radi, Paint paint,
			Bitmap bitmapCamera, ArrayList<Point> cameraPointList) {
		// The offset is added at this moment, so calling setOffset later moves the path but leaves
		// the circle in place.
		this.x = xPos + offsetX;
		this.y = yPos + offsetY;
		this.radius = radi;
		this.mBitmapCamera = bitmapCamera;
		this.mPaint = paint;
		// The list is kept by reference, so later changes by the caller appear on the next draw.
		this.mCameraPointList = cameraPointList;
		invalidate(); // call onDraw method
	}

	public ArrayList<Point> createNewListPoint(ArrayList<Point> listPoint) {
		ArrayList<Point> newList = new ArrayList<Point>();
		// Each segment adds its start point, then one point per pixel step. For example, (0,0) to
		// (3,6) adds (0,0), (1,2) and (2,4). The final point of the list is never added.
		for (int i = 0; i < listPoint.size() - 1; i++) {
			Point p1 = listPoint.get(i);
			Point p2 = listPoint.get(i + 1);

			newList.add(p1);
			if (p1.x == p2.x) { // dt thang dung
				if (p1.y > p2.y) {
					for (float y = (int) p1.y; y > p2.y; y--) {
						Point tempPoint = new Point(p1.x, y);
						newList.add(tempPoint);
					}
				} else {
					for (float y = (int) (p1.y + 1); y < p2.y; y++) {
						Point tempPoint = new Point(p1.x, y);
						newList.add(tempPoint);
					}
				}
			} else if (p1.x > p2.x) {
				// dt giam dan
				for (int x = (int)p1.x; x > p2.x; x--) {
					float y = getYOfPath(p1, p2, x);
					Point tempPoint = new Point(x, y);
					newList.add(tempPoint);
				}
			} else {
				// dt tang dan
				for (int x = (int)(p1.x + 1); x < p2.x; x++) {
					float y = getYOfPath(p1, p2, x);
					Point tempPoint = new Point(x, y);
					newList.add(tempPoint);
				}
			}
		}
		return newList;
	}

	public float getYOfPath(Point p1, Point p2, float x) {
		// Line through p1 and p2, evaluated at x. Vertical segments never reach here because the
		// caller handles equal x separately.
		float m = (p2.y - p1.y) / (p2.x - p1.x);
		return m * x + (p1.y - m * p1.x);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// setFields must have run before both flags are set, because mPaint and mBitmapCamera are
		// used here.
		if (mOnDraw && mTonggleStatus) { // khi user an vao nut camera
			// draw a circle
			mPaint.setColor(Color.BLACK);
			mPaint.setShadowLayer(4.0f, 0.0f, 0.0f, Color.WHITE);
			canvas.drawCircle(x + radius, y + radius, radius, mPaint);
			if (!mBitmapCamera.isRecycled()) {
				canvas.drawBitmap(mBitmapCamera, x, y, null);
			}

			// draw a path
			mPath.reset();
			// A point with x <= -radius or y <= -radius-10 works as a break: the current subpath
			// is stroked and reset, and the next valid point starts a new one with moveTo.
			boolean moved = true;
			for (int i = 0; i < mCameraPointList.size(); i++) {
				if (mCameraPointList.get(i).x > -radius
						&& mCameraPointList.get(i).y > -radius - 10 && moved) {
					mPath.moveTo(mCameraPointList.get(i).x + offsetX,
							mCameraPointList.get(i).y + offsetY);
					moved = false;
				} else if (mCameraPointList.get(i).x > -radius
						&& mCameraPointList.get(i).y > -radius - 10) {
					mPath.lineTo(mCameraPointList.get(i).x + offsetX,
							mCameraPointList.get(i).y + offsetY);
				} else {
					mPaint.setShadowLayer(0.0f, 0.0f, 2.0f, Color.WHITE);
					mPaint.setColor(Color.RED);
					mPaint.setStyle(Paint.Style.STROKE);
					mPaint.setStrokeJoin(Paint.Join.ROUND);
					mPaint.setStrokeCap(Paint.Cap.ROUND);
					canvas.drawPath(mPath, mPaint);
					mPath.reset();
					moved = true;
				}
			}

			// to draw line from last point to first point to make path
			if (mEndDrawing)
			{
				// Closing the outline uses the first point, so the list must be non-empty whenever
				// mEndDrawing is set.
				mPath.lineTo(mCameraPointList.get(0).x + offsetX,
					mCameraPointList.get(0).y + offsetY);
			}
			
			
			// The shared paint is changed in place; the color set to black above resets it for the
			// circle on each draw.
			mPaint.setShadowLayer(0.0f, 0.0f, 2.0f, Color.WHITE);
			mPaint.setColor(Color.RED);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			canvas.drawPath(mPath, mPaint);
		}

		super.onDraw(canvas);
	}

}
