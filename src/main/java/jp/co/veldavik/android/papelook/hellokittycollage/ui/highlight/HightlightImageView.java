/*
 * An ImageView that tints its image drawable while it is being touched and refuses a touch-down
 * closer than 300 ms to the previous one. Taps rejected by disableMultiTouch return false, and
 * accepted downs tint. Moves keep or drop the tint by testing the raw touch point against the
 * view's screen rectangle, and up or cancel remove it. The remaining events go on to ImageView's
 * handling.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.highlight;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * イベント　ハイライト画像ビュー
 * 
 */
public class HightlightImageView extends ImageView {
	int[] mLocation = new int[2];
	private long mTimeDown = 0;

	public HightlightImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HightlightImageView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		int x = (int) ev.getRawX();
		int y = (int) ev.getRawY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (disableMultiTouch()) {
				return false;
			}

			setHighlight();
			break;
		case MotionEvent.ACTION_MOVE:
			// Raw coordinates are screen-based, so the view's own position is fetched on every
			// move; with width 100 at screen x 50, raw x 150 still counts as inside because both
			// edges are inclusive.
			this.getLocationOnScreen(mLocation);
			Point p = new Point(mLocation[0], mLocation[1]);
			int w = this.getWidth();
			int h = this.getHeight();
			Point touchPoint = new Point(x, y);

			if (p.x <= touchPoint.x && touchPoint.x <= p.x + w
					&& p.y <= touchPoint.y && touchPoint.y <= p.y + h) {
				setHighlight();

			} else {
				clearHighlight();

			}

			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			clearHighlight();
			break;
		}

		return super.onTouchEvent(ev);
	}

	/**
	 * 0.3秒以内にダブルクリックタッチ不可
	 * 
	 * @return Boolean
	 */
	public Boolean disableMultiTouch() {
		long timeUp = System.currentTimeMillis();
		long timeMillis = timeUp - mTimeDown;
		if (timeMillis < 300) {
			mTimeDown = timeUp;
			return true;
		} else {
			mTimeDown = timeUp;
			return false;
		}
	}

	private void setHighlight() {
		if (getDrawable() != null) {
			getDrawable().setColorFilter(Color.parseColor("#B7B2B0"),
					PorterDuff.Mode.MULTIPLY);
		}
		invalidate();
	}

	private void clearHighlight() {
		if (getDrawable() != null) {
			getDrawable().clearColorFilter();
		}
		invalidate();
	}

}
