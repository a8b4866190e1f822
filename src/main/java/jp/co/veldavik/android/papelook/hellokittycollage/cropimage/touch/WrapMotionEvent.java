package jp.co.veldavik.android.papelook.hellokittycollage.cropimage.touch;

import android.os.Build;
import android.view.MotionEvent;

/**
 * Wraps a MotionEvent; without multi-touch every pointer-indexed query answers for the one pointer.
 */
public class WrapMotionEvent {

    protected MotionEvent mEvent;

    protected WrapMotionEvent(MotionEvent event) {
        mEvent = event;
    }

    public static WrapMotionEvent wrap(MotionEvent event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            return new EclairMotionEvent(event);
        }
        return new WrapMotionEvent(event);
    }

    public int getAction() {
        return mEvent.getAction();
    }

    public float getX() {
        return mEvent.getX();
    }

    public float getX(int pointerIndex) {
        return getX();
    }

    public float getY() {
        return mEvent.getY();
    }

    public float getY(int pointerIndex) {
        return getY();
    }

    public int getPointerCount() {
        return 1;
    }

    public int getPointerId(int pointerIndex) {
        return 0;
    }
}
