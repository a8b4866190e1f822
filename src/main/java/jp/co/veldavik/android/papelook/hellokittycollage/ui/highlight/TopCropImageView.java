/*
 * An ImageView in matrix mode that scales its drawable to fill the area inside the padding,
 * anchored at the top-left corner, recomputing the scale each time the frame is set.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.highlight;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TopCropImageView extends ImageView {

	public TopCropImageView(Context context) {
		this(context, null, 0);
	}

	public TopCropImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TopCropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		// no image to scale yet
		if (getDrawable() == null) {
			return super.setFrame(l, t, r, b);
		}
		Matrix matrix = getImageMatrix();
		int boundsWidth = (r - l) - getPaddingLeft() - getPaddingRight();
		int boundsHeight = (b - t) - getPaddingTop() - getPaddingBottom();
		int imageWidth = getDrawable().getIntrinsicWidth();
		int imageHeight = getDrawable().getIntrinsicHeight();

		float scaleX = (float) boundsWidth / imageWidth;
		float scaleY = (float) boundsHeight / imageHeight;
		// Cross-multiplying compares aspect ratios without division: a 600x400 image in 300x400
		// bounds is relatively wider, so scaleY 1 is used and the right 300 pixels are cut off.
		float scale = imageWidth * boundsHeight > imageHeight * boundsWidth ? scaleY
				: scaleX;
		matrix.setScale(scale, scale);
		setImageMatrix(matrix);
		return super.setFrame(l, t, r, b);
	}
}
