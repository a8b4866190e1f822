package jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.newUI;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import jp.co.veldavik.android.papelook.hellokittycollage.R;

/**
 * One circle per page of a ViewPager, the current page's circle filled; without snap the filled
 * circle follows the scroll between two pages.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mRadius;
    private int mOrientation;
    private boolean mCentered;
    private boolean mSnap;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private float mPageOffset;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator);
        mCentered = a.getBoolean(R.styleable.CirclePageIndicator_centered, res.getBoolean(R.bool.default_circle_indicator_centered));
        mSnap = a.getBoolean(R.styleable.CirclePageIndicator_snap, res.getBoolean(R.bool.default_circle_indicator_snap));
        mOrientation = a.getInt(R.styleable.CirclePageIndicator_android_orientation, res.getInteger(R.integer.default_circle_indicator_orientation));
        mRadius = a.getDimension(R.styleable.CirclePageIndicator_radiusCir, res.getDimension(R.dimen.default_circle_indicator_radius));
        mPaintPage.setStyle(Paint.Style.FILL);
        mPaintPage.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor, res.getColor(R.color.default_circle_indicator_page_color)));
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColor, res.getColor(R.color.default_circle_indicator_stroke_color)));
        mPaintStroke.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_strokeWidth, res.getDimension(R.dimen.default_circle_indicator_stroke_width)));
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor, res.getColor(R.color.default_circle_indicator_fill_color)));
        a.recycle();
    }

    private int getCount() {
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        boolean horizontal = mOrientation == LinearLayout.HORIZONTAL;
        int length = horizontal ? getWidth() : getHeight();
        int before = horizontal ? getPaddingLeft() : getPaddingTop();
        int after = horizontal ? getPaddingRight() : getPaddingBottom();
        // circles are 3 radii apart
        float step = mRadius * 3;
        float start = before + mRadius;
        if (mCentered) {
            start += (length - before - after - (count * 2 + count - 1) * mRadius) / 2;
        }
        float across = (horizontal ? getPaddingTop() : getPaddingLeft()) + mRadius;
        float pageRadius = mPaintStroke.getStrokeWidth() > 0 ? mRadius - mPaintStroke.getStrokeWidth() / 2 : mRadius;
        for (int i = 0; i < count; i++) {
            float along = start + i * step;
            drawCircle(canvas, horizontal, along, across, pageRadius, mPaintPage);
            if (pageRadius != mRadius) {
                drawCircle(canvas, horizontal, along, across, mRadius, mPaintStroke);
            }
        }
        float current = start + (mCurrentPage + (mSnap ? 0 : mPageOffset)) * step;
        drawCircle(canvas, horizontal, current, across, mRadius, mPaintFill);
    }

    private void drawCircle(Canvas canvas, boolean horizontal, float along, float across, float radius, Paint paint) {
        if (horizontal) {
            canvas.drawCircle(along, across, radius, paint);
        } else {
            canvas.drawCircle(across, along, radius, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        int along = (int) ((count * 2 + Math.max(count - 1, 0)) * mRadius + 1);
        int across = (int) (2 * mRadius + 1);
        if (mOrientation == LinearLayout.HORIZONTAL) {
            setMeasuredDimension(resolveSize(along + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                    resolveSize(across + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        } else {
            setMeasuredDimension(resolveSize(across + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                    resolveSize(along + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
        }
    }

    @Override
    public void setViewPager(ViewPager view) {
        mViewPager = view;
        mViewPager.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        mPageOffset = 0;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (!mSnap || positionOffset == 0) {
            mCurrentPage = position;
        }
        mPageOffset = positionOffset;
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        mPageOffset = 0;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
