/*
 * An ImageButton that multiplies its image drawable by a fixed tint while a finger rests on it,
 * leaving the background untouched. onTouchEvent calls disableMultiTouch on each down to reject
 * taps closer than 300 ms together. It tints on an accepted down, tracks moves against the
 * button's screen bounds, and clears on up or cancel before handing the event to ImageButton.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.highlight;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * イベント　ハイライト画像ボタン
 * 
 */
public class HightlightImageButton extends ImageButton {
	int[] mLocation = new int[2];
	private long mTimeDown = 0;

	public HightlightImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HightlightImageButton(Context context) {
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
		// mTimeDown is updated on both branches, so rejected taps also restart the window: downs
		// at 1000, 1200 and 1400 ms give false, true, true. Because the field starts at 0, the
		// first call passes.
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
