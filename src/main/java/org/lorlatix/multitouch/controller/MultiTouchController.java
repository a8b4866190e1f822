package org.lorlatix.multitouch.controller;

import android.view.MotionEvent;

/**
 * Turns the touches on a canvas into moves of its objects. One finger drags the object under it
 * (or, on the object's grab area, scales and turns it about its centre); two fingers also scale
 * it by their spread and turn it by their angle, in radians. Every change of the grab is re-based
 * on the object's position at that moment, so the object never jumps.
 */
public class MultiTouchController<T> {

    /** Below this spread in pixels two fingers give no usable scale. */
    private static final float MIN_SPAN = 10;

    private MultiTouchObjectCanvas<T> mCanvas;
    private T mSelected;
    private boolean mOnGrabArea;
    private PointInfo mPt = new PointInfo();
    private PointInfo mStartPt = new PointInfo();
    private PositionAndScale mStartPos = new PositionAndScale();
    private PositionAndScale mNewPos = new PositionAndScale();

    public MultiTouchController(MultiTouchObjectCanvas<T> canvas) {
        mCanvas = canvas;
    }

    public boolean onTouchEvent(MotionEvent event) {
        mPt.set(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A finger added to a grab keeps the object; otherwise look under the fingers.
                if (mSelected == null || event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mSelected = mCanvas.getDraggableObjectAtPoint(mPt);
                }
                if (mSelected != null) {
                    mCanvas.selectObject(mSelected, mPt);
                    anchor();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (mSelected != null) {
                    anchor();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mSelected != null) {
                    move();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mSelected = null;
                mCanvas.selectObject(null, mPt);
                break;
        }
        return true;
    }

    private void anchor() {
        mCanvas.getPositionAndScale(mSelected, mStartPos);
        mOnGrabArea = !mPt.isMultiTouch() && mCanvas.pointInObjectGrabArea(mPt, mSelected);
        if (mOnGrabArea) {
            mPt.measureFrom(mStartPos.xOff, mStartPos.yOff);
        }
        mStartPt.set(mPt);
    }

    private void move() {
        PositionAndScale s = mStartPos;
        boolean turn = mOnGrabArea || mPt.isMultiTouch();
        if (mOnGrabArea) {
            mPt.measureFrom(s.xOff, s.yOff);
        }
        float ratio = turn && mStartPt.span > MIN_SPAN && mPt.span > MIN_SPAN ? mPt.span / mStartPt.span : 1;
        float angle = turn && s.updateAngle ? s.angle + mPt.angle - mStartPt.angle : s.angle;
        float dx = mOnGrabArea ? 0 : mPt.x - mStartPt.x;
        float dy = mOnGrabArea ? 0 : mPt.y - mStartPt.y;
        mNewPos.set(s.xOff + dx, s.yOff + dy, s.updateScale, s.updateScale ? s.scale * ratio : s.scale,
                s.updateScaleXY, s.updateScaleXY ? s.scaleX * ratio : s.scaleX,
                s.updateScaleXY ? s.scaleY * ratio : s.scaleY, s.updateAngle, angle);
        mCanvas.setPositionAndScale(mSelected, mNewPos, mPt);
    }

    /**
     * The fingers still down after an event: the first one's position, or the midpoint of the
     * first two with their spread and angle.
     */
    public static class PointInfo {

        private float x, y, span, angle;
        private int numPoints;

        public void set(PointInfo other) {
            x = other.x;
            y = other.y;
            span = other.span;
            angle = other.angle;
            numPoints = other.numPoints;
        }

        void set(MotionEvent event) {
            int action = event.getActionMasked();
            // a finger that lifts still has an index in its own event
            int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
            int a = skip == 0 ? 1 : 0;
            int b = skip == a + 1 ? a + 2 : a + 1;
            numPoints = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ? 0
                    : event.getPointerCount() - (skip < 0 ? 0 : 1);
            x = event.getX(a);
            y = event.getY(a);
            if (numPoints > 1) {
                float dx = event.getX(b) - x, dy = event.getY(b) - y;
                x += dx / 2;
                y += dy / 2;
                span = (float) Math.hypot(dx, dy);
                angle = (float) Math.atan2(dy, dx);
            }
        }

        /** Spread and angle of this point seen from (cx, cy). */
        void measureFrom(float cx, float cy) {
            span = (float) Math.hypot(x - cx, y - cy);
            angle = (float) Math.atan2(y - cy, x - cx);
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public boolean isMultiTouch() {
            return numPoints > 1;
        }

        public int getNumTouchPoints() {
            return numPoints;
        }
    }

    /**
     * Centre, scale (uniform or per axis) and angle in radians of an object; the flags say which
     * of them a grab may change.
     */
    public static class PositionAndScale {

        private float xOff, yOff, scale, scaleX, scaleY, angle;
        private boolean updateScale, updateScaleXY, updateAngle;

        public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY,
                float scaleX, float scaleY, boolean updateAngle, float angle) {
            this.xOff = xOff;
            this.yOff = yOff;
            this.updateScale = updateScale;
            this.scale = scale;
            this.updateScaleXY = updateScaleXY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.updateAngle = updateAngle;
            this.angle = angle;
        }

        public float getXOff() {
            return xOff;
        }

        public float getYOff() {
            return yOff;
        }

        public float getScale() {
            return scale;
        }

        public float getScaleX() {
            return scaleX;
        }

        public float getScaleY() {
            return scaleY;
        }

        public float getAngle() {
            return angle;
        }
    }

    /** The canvas whose objects the controller moves. */
    public interface MultiTouchObjectCanvas<T> {

        /** The object under the touch, or null. */
        T getDraggableObjectAtPoint(PointInfo touchPoint);

        /** True when one finger on this point should scale and turn the object, not drag it. */
        boolean pointInObjectGrabArea(PointInfo touchPoint, T obj);

        void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

        /** Returns false when the object refuses the new position. */
        boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

        /** Called when a grab starts or gains a finger; obj is null when the last finger lifts. */
        void selectObject(T obj, PointInfo touchPoint);
    }
}
