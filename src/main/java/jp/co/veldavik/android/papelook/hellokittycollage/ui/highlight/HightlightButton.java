/*
 * Shows a pressed tint on the button's background while a touch stays on it, and drops touch-downs
 * that arrive under 300 ms after the previous one. A down is first checked by disableMultiTouch
 * and then tinted. Each move re-tints or clears, depending on whether the raw screen point lies
 * inside the button's on-screen rectangle. Up or cancel clears the tint. Events that are not
 * dropped still reach Button's own handling, so clicks work as usual.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.highlight;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * イベント　ハイライトボタン
 * 
 */
public class HightlightButton extends Button {
	int[] mLocation = new int[2];
	private long mTimeDown = 0;

	public HightlightButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HightlightButton(Context context) {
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
				// Returning false here skips super, so Android sends no further events of this
				// gesture and no click fires.
				return false;
			}
			setHighlight();
			break;
		case MotionEvent.ACTION_MOVE:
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
		if (getBackground() != null) {
			getBackground().setColorFilter(Color.parseColor("#B7B2B0"),
					PorterDuff.Mode.MULTIPLY);
		}
		invalidate();
	}

	private void clearHighlight() {
		if (getBackground() != null) {
			getBackground().clearColorFilter();
		}
		invalidate();
	}
}
