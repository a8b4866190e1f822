// Small replacement for the pull-to-refresh library's PullToRefreshBase: wraps a scrollable view; a drag past
// its end, released, calls the OnRefreshListener until onRefreshComplete is called.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {
	/** Drag, in dp, past the end that starts a refresh. */
	private static final int PULL_DISTANCE_DP = 48;

	public enum Mode {
		/** Pulling does nothing. */
		DISABLED,
		/** Pulling past the end refreshes. */
		PULL_FROM_END
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private Mode mMode = Mode.PULL_FROM_END;
	private Mode mCurrentMode = Mode.DISABLED;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mRefreshing = false;
	/** Where the finger was when the view reached its end during this drag, or NaN. */
	private float mEndY = Float.NaN;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRefreshableView = createRefreshableView(context);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context);

	/** Shows or hides the sign that a refresh is running. */
	protected abstract void onRefreshing(boolean refreshing);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	/** The mode of the running (or last) refresh. */
	public Mode getCurrentMode() {
		return mCurrentMode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		onRefreshing(false);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean atEnd = !mRefreshableView.canScrollVertically(1);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (!atEnd) {
				mEndY = Float.NaN;
			} else if (Float.isNaN(mEndY)) {
				mEndY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			float pulled = mEndY - event.getY();
			mEndY = Float.NaN;
			if (atEnd && pulled > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density
					&& mMode == Mode.PULL_FROM_END && !mRefreshing && mOnRefreshListener != null) {
				mRefreshing = true;
				mCurrentMode = Mode.PULL_FROM_END;
				onRefreshing(true);
				mOnRefreshListener.onRefresh(this);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mEndY = Float.NaN;
			break;
		}
		return super.dispatchTouchEvent(event);
	}
}
