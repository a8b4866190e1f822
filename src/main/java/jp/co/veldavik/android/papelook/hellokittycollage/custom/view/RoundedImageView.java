package jp.co.veldavik.android.papelook.hellokittycollage.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView clipped to a rectangle with rounded corners.
 */
public class RoundedImageView extends ImageView {

	private int mCornerRadius;
	private final Path mPath = new Path();
	private final RectF mRect = new RectF();

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Radius in pixels; 0 draws square corners. */
	public void setCornerRadius(int radius) {
		mCornerRadius = radius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCornerRadius > 0) {
			mPath.reset();
			mRect.set(0, 0, getWidth(), getHeight());
			mPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
			canvas.clipPath(mPath);
		}
		super.onDraw(canvas);
	}
}
