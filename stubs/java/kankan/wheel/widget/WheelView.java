// Small replacement for the android-wheel library's WheelView: a vertical picker showing the rows around its
// current item, the current one centred between two lines. Dragging steps the current item one row at a time;
// changing listeners hear every change (by drag or setCurrentItem), scrolling listeners the start and end of a drag.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelView extends LinearLayout {
	/** Rows shown above and below the current one. */
	private static final int SIDE_ITEMS = 2;

	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();
	private final Paint mLinePaint = new Paint();
	private ArrayWheelAdapter<?> mAdapter;
	private int mCurrentItem = 0;
	/** Adapter index of the first row shown. */
	private int mFirstItem = 0;
	private int mRowHeight = 0;
	private int mTouchSlop;
	private float mLastY;
	/** Drag distance not yet turned into a step. */
	private float mOffset = 0;
	private boolean mScrolling = false;

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mLinePaint.setColor(Color.GRAY);
		mLinePaint.setStrokeWidth(2);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	/** Shows the adapter's rows, starting again at its first item. */
	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		mAdapter = adapter;
		mCurrentItem = 0;
		mOffset = 0;
		buildRows();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/** Moves to an item (kept within the adapter's range) and tells the changing listeners. */
	public void setCurrentItem(int index) {
		if (mAdapter == null || mAdapter.getItemsCount() == 0) {
			return;
		}
		index = Math.max(0, Math.min(mAdapter.getItemsCount() - 1, index));
		if (index != mCurrentItem) {
			changeItem(index);
		}
	}

	private void changeItem(int index) {
		int old = mCurrentItem;
		mCurrentItem = index;
		buildRows();
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(mChangingListeners)) {
			listener.onChanged(this, old, index);
		}
	}

	private void buildRows() {
		removeAllViews();
		if (mAdapter == null) {
			return;
		}
		mFirstItem = Math.max(0, mCurrentItem - SIDE_ITEMS);
		int last = Math.min(mAdapter.getItemsCount() - 1, mCurrentItem + SIDE_ITEMS);
		for (int i = mFirstItem; i <= last; i++) {
			View row = mAdapter.getItem(i, null, this);
			if (row != null) {
				addView(row);
			}
		}
		invalidate();
	}

	private View currentRow() {
		return getChildAt(mCurrentItem - mFirstItem);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		View row = currentRow();
		if (row != null && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			// Room for the full set of rows, even where the list ends.
			int height = row.getMeasuredHeight() * (2 * SIDE_ITEMS + 1) + getPaddingTop() + getPaddingBottom();
			setMeasuredDimension(getMeasuredWidth(), resolveSize(height, heightMeasureSpec));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		View row = currentRow();
		if (row != null) {
			mRowHeight = row.getHeight();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		View row = currentRow();
		if (row == null) {
			super.dispatchDraw(canvas);
			return;
		}
		float centre = getHeight() / 2f;
		canvas.save();
		canvas.translate(0, centre - (row.getTop() + row.getHeight() / 2f) + mOffset);
		super.dispatchDraw(canvas);
		canvas.restore();
		float top = centre - row.getHeight() / 2f;
		canvas.drawLine(0, top, getWidth(), top, mLinePaint);
		canvas.drawLine(0, top + row.getHeight(), getWidth(), top + row.getHeight(), mLinePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mAdapter == null || mAdapter.getItemsCount() == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			mOffset += event.getY() - mLastY;
			mLastY = event.getY();
			if (!mScrolling && Math.abs(mOffset) > mTouchSlop) {
				mScrolling = true;
				for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
					listener.onScrollingStarted(this);
				}
			}
			if (mScrolling) {
				step();
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mOffset = 0;
			invalidate();
			if (mScrolling) {
				mScrolling = false;
				for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(mScrollingListeners)) {
					listener.onScrollingFinished(this);
				}
			}
			break;
		}
		return true;
	}

	/** Turns the drag into steps: dragging down shows earlier items, dragging up later ones. */
	private void step() {
		if (mRowHeight <= 0) {
			return;
		}
		float half = mRowHeight / 2f;
		while (mOffset > half && mCurrentItem > 0) {
			mOffset -= mRowHeight;
			changeItem(mCurrentItem - 1);
		}
		while (mOffset < -half && mCurrentItem < mAdapter.getItemsCount() - 1) {
			mOffset += mRowHeight;
			changeItem(mCurrentItem + 1);
		}
		// The ends do not move on.
		mOffset = Math.max(mCurrentItem == mAdapter.getItemsCount() - 1 ? 0 : -half,
				Math.min(mCurrentItem == 0 ? 0 : half, mOffset));
	}
}
