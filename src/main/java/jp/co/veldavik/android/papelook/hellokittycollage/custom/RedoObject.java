package jp.co.veldavik.android.papelook.hellokittycollage.custom;

import android.graphics.drawable.Drawable;

import org.lorlatix.multitouch.controller.MultiTouchController.PositionAndScale;
import org.lorlatix.multitouch.controller.MultiTouchEntity;

/**
 * One undo step of the editor: what was done, to which index/entity, and what to put back.
 */
public class RedoObject {

    public enum RedoType {
        ADD, DELETE, MOVE_FRONT, MOVE_BOTTOM, EDIT, TRANSITION, CHANGE_BACKGROUND
    }

    private int mIndex;
    private MultiTouchEntity mEntity;
    private PositionAndScale mPos;
    private RedoType mType;
    private Drawable mBackgroundOldDrawable;

    public RedoObject(int index, MultiTouchEntity entity, PositionAndScale pos, RedoType type) {
        mIndex = index;
        mEntity = entity;
        mPos = pos;
        mType = type;
    }

    public RedoObject(Drawable backgroundOldDrawable, RedoType type) {
        mBackgroundOldDrawable = backgroundOldDrawable;
        mType = type;
    }

    public RedoType getmType() {
        return mType;
    }

    public int getmIndex() {
        return mIndex;
    }

    public MultiTouchEntity getmEntity() {
        return mEntity;
    }

    public PositionAndScale getmPos() {
        return mPos;
    }

    public Drawable getBackgroundOldDrawable() {
        return mBackgroundOldDrawable;
    }
}
