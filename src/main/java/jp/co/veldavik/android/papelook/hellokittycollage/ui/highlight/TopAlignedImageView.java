/*
 * Scales the drawable to cover the view, with its top edge at the view's top and centred
 * horizontally. Each frame change or new image makes setupScaleMatrix rebuild the one reused
 * matrix from the view size and the drawable's intrinsic size.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.highlight;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TopAlignedImageView extends ImageView {
	private boolean mHasFrame = false;
	private Matrix mMatrix = new Matrix();

	public TopAlignedImageView(Context context) {
		this(context, null, 0);
	}

	public TopAlignedImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TopAlignedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		if (changed) {
			mHasFrame = true;
			setupScaleMatrix(r - l, b - t);
		}
		return changed;
	}

	private void setupScaleMatrix(int width, int height) {
		// Without a frame the view has no size; this also covers images set while the ImageView
		// constructor runs, when mMatrix is still unassigned.
		if (!mHasFrame) {
			return;
		}

		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}

		Matrix matrix = mMatrix;
		int dWidth = drawable.getIntrinsicWidth();
		int dHeight = drawable.getIntrinsicHeight();

		float scaleX = (float) width / dWidth;
		float scaleY = (float) height / dHeight;
		float scale = Math.max(scaleY, scaleX);

		// Centre on x 0, scale about the origin, then shift to the view's centre: a 200x300
		// drawable in a 400x300 view gets scale 2 and spans y 0 to 600, so its lower half is cut.
		matrix.setTranslate(-dWidth / 2f, 0);
		matrix.postScale(scale, scale, 0f, 0f);
		matrix.postTranslate(width / 2f, 0);

		setImageMatrix(matrix);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		setupScaleMatrix(getWidth(), getHeight());
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		setupScaleMatrix(getWidth(), getHeight());
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		setupScaleMatrix(getWidth(), getHeight());
	}
}
