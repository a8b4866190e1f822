package jp.co.veldavik.android.papelook.hellokittycollage.custom.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its whole image centred, zooms it with two fingers (up to MAX_SCALE)
 * and pans it with one while zoomed, never past the image's edges.
 */
public class TouchImageView extends ImageView {

	/** Told when a zoom starts, and when a drag is stopped by the image's left or right edge. */
	public interface DragEventListener {
		void onDragToBorder();

		void onZoom();
	}

	private static final float MAX_SCALE = 4f;

	private final Matrix mMatrix = new Matrix();
	/** Zoom over the fitted image, 1 to MAX_SCALE. */
	private float mScale = 1f;
	private final PointF mLast = new PointF();
	private GestureDetector mDetector;
	private ScaleGestureDetector mScaleDetector;
	private DragEventListener mDragEventListener;

	/** detector, if not null, also gets every touch. */
	public TouchImageView(Context context, GestureDetector detector) {
		super(context);
		mDetector = detector;
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				if (mDragEventListener != null) {
					mDragEventListener.onZoom();
				}
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor())) / mScale;
				mScale *= factor;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInView();
				setImageMatrix(mMatrix);
				return true;
			}
		});
	}

	public void setDragEventListener(DragEventListener listener) {
		mDragEventListener = listener;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	private void fit() {
		Drawable d = getDrawable();
		mScale = 1f;
		mMatrix.reset();
		if (d != null && getWidth() > 0 && getHeight() > 0) {
			mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDetector != null) {
			mDetector.onTouchEvent(event);
		}
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
					mMatrix.postTranslate(event.getX() - mLast.x, event.getY() - mLast.y);
					// the edge took back part of the move
					if (Math.abs(keepInView()) > 0.5f && mDragEventListener != null) {
						mDragEventListener.onDragToBorder();
					}
					setImageMatrix(mMatrix);
				}
				// fall through
			case MotionEvent.ACTION_DOWN:
				mLast.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_POINTER_UP:
				int keep = event.getActionIndex() == 0 ? 1 : 0;
				mLast.set(event.getX(keep), event.getY(keep));
				break;
		}
		return true;
	}

	/** Moves the image back over the view (centred on an axis where it is smaller); returns the x shift. */
	private float keepInView() {
		Drawable d = getDrawable();
		if (d == null) {
			return 0;
		}
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(r);
		float dx = shift(r.left, r.right, getWidth());
		mMatrix.postTranslate(dx, shift(r.top, r.bottom, getHeight()));
		return dx;
	}

	private static float shift(float start, float end, int size) {
		if (end - start <= size) {
			return (size - start - end) / 2;
		}
		return start > 0 ? -start : end < size ? size - end : 0;
	}
}
