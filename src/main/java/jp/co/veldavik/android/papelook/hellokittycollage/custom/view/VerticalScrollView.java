package jp.co.veldavik.android.papelook.hellokittycollage.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that takes only mostly vertical drags, so its children keep the horizontal swipes.
 */
public class VerticalScrollView extends ScrollView {

	private float mDownX;
	private float mDownY;

	public VerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE
				&& Math.abs(event.getX() - mDownX) > Math.abs(event.getY() - mDownY)) {
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}
}
