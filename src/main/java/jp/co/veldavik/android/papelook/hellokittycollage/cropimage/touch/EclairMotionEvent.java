/*
 * Forwards multi-pointer queries (per-index coordinates, the pointer count and pointer ids)
 * straight to the MotionEvent held in the inherited mEvent field, so callers can read every touch
 * point through the WrapMotionEvent type.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.cropimage.touch;

import android.view.MotionEvent;

public class EclairMotionEvent extends WrapMotionEvent {

    protected EclairMotionEvent(MotionEvent event) {
        super(event);
    }

    @Override
    public float getX(int pointerIndex) {
        return mEvent.getX(pointerIndex);
    }

    @Override
    public float getY(int pointerIndex) {
        return mEvent.getY(pointerIndex);
    }

    @Override
    public int getPointerCount() {
        return mEvent.getPointerCount();
    }

    @Override
    public int getPointerId(int pointerIndex) {
        return mEvent.getPointerId(pointerIndex);
    }

}
