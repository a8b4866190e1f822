/*
 * Abstract base for an image placed on screen and moved by a multi-touch controller. It keeps a
 * center, per-axis scale and rotation angle, plus the unrotated bounds and a bottom-right grab
 * square derived from them. Subclasses set mWidth and mHeight in load or loadMulti and then call
 * setPos, which recomputes every derived field; containsPoint and grabAreaContainsPoint read that
 * state. Display size is read from Resources when the entity is built and again in getMetrics.
 */
package org.lorlatix.multitouch.controller;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.DisplayMetrics;

import java.io.Serializable;
import java.util.Date;

import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.NewEditPhotoActivity;

public abstract class MultiTouchEntity implements Serializable {
	
    private static final long serialVersionUID = 1L;

    protected static final int GRAB_AREA_SIZE = 40;
    private static final int UI_MODE_ROTATE = 1;
    private static final int UI_MODE_ANISOTROPIC_SCALE = 2;

    protected boolean mFirstLoad = true;
    protected int mWidth;
    protected int mHeight;
    protected int mWidthImageFacebook;
    protected int mHeightImageFacebook;
    protected float mCenterX;
    protected float mCenterY;
    
    // Grab area at the bottom-right corner of the entity
    protected float mGrabAreaX1;
    protected float mGrabAreaY1;
    protected float mGrabAreaX2;
    protected float mGrabAreaY2;

    protected float mMinX;
    protected float mMinY;
    protected float mMaxX;
    protected float mMaxY;

    protected float mScaleX;
    protected float mScaleY;
    protected float mAngle = 0;
    protected float mScaleFactor;

    protected int mDisplayWidth;
    protected int mDisplayHeight;

    protected transient Paint mPaint = new Paint();

    protected boolean mIsGrabAreaSelected = false;

    protected boolean mIsLatestSelected = false;

    protected int mUIMode = UI_MODE_ROTATE;

    private Boolean mIsFacebook = false;

    public MultiTouchEntity(Resources res) {
    	
		getMetrics(res);
	}

    public MultiTouchEntity() {
    }

    /**
     * Orders the two screen sides by orientation rather than trusting the order in metrics: in
     * portrait with 1920x1080 metrics, mDisplayWidth becomes 1080 and mDisplayHeight 1920; in
     * landscape it is the reverse.
     */
    protected void getMetrics(Resources res) {
    	
		DisplayMetrics metrics = res.getDisplayMetrics();
		this.mDisplayWidth = (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? Math.max(metrics.widthPixels, metrics.heightPixels)
				: Math.min(metrics.widthPixels, metrics.heightPixels);
		this.mDisplayHeight = (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? Math.min(metrics.widthPixels, metrics.heightPixels)
				: Math.max(metrics.widthPixels, metrics.heightPixels);
	}

    /**
     * Unless the anisotropic bit is set in mUIMode (the default is rotate only), the controller's
     * single uniform scale is used for both axes. The local mScaleX and mScaleY hide the fields;
     * the fields themselves are written by the overload called below.
     */
    public boolean setPos(MultiTouchController.PositionAndScale newImgPosAndScale) {

    	float mScaleX, mScaleY;
        if ((mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0) { // allow different
                                                            // scaling in x and
                                                            // y?
            mScaleX = newImgPosAndScale.getScaleX();
            mScaleY = newImgPosAndScale.getScaleY();

        } else {
            mScaleX = newImgPosAndScale.getScale();
            mScaleY = mScaleX;
        }
        
    	return setPos(newImgPosAndScale.getXOff(),
    					newImgPosAndScale.getYOff(), mScaleX, mScaleY,
    						newImgPosAndScale.getAngle());
    }

    protected boolean setPos(float centerX, float centerY, float scaleX, float scaleY,
                             float angle) {

    	// The static flag is cleared by the first setPos that sees it, so only that entity is
    	// marked. mIsFacebook then stays true, and load and loadMulti use it to fit photos
    	// differently.
    	if (NewEditPhotoActivity.sFromFacebook) {
    		NewEditPhotoActivity.sFromFacebook = false;
    		mIsFacebook = true;
    	}

    	// Bounds are half the intrinsic size times the scale on each side of the center. For
    	// example, mWidth 200, scaleX 0.5 and centerX 300 give mMinX 250 and mMaxX 350. mAngle is
    	// not applied here.
    	float width = mWidth / 2.f;
        float height = mHeight / 2.f;
        width *= scaleX;
        height *= scaleY;
        
        mMinX = centerX - width;
        mMinY = centerY - height;
        mMaxX = centerX + width;
        mMaxY = centerY + height;
        
        // The grab area is a GRAB_AREA_SIZE square inside the bottom-right corner of the unrotated
        // bounds.
        mGrabAreaX1 = mMaxX - GRAB_AREA_SIZE;
    	mGrabAreaY1 = mMaxY - GRAB_AREA_SIZE;
    	mGrabAreaX2 = mMaxX;
    	mGrabAreaY2 = mMaxY;
        
    	mCenterX = centerX;
    	mCenterY = centerY;
    	
        mScaleX = scaleX;
        mScaleY = scaleY;

        mAngle = angle;

        return true;
    }
    
    private double getTriangleArea(Point a, Point b, Point c)
    {
        // Half the absolute cross product of the two edge vectors. Because Point holds ints, the
        // product is computed in integer arithmetic before it is converted to double.
        return Math.abs( (a.x - c.x) * (b.y - a.y) - (a.x - b.x) * (c.y - a.y) ) * 0.5;
    }

    public boolean containsPoint(float x, float y) {
    	
    	// The point is inside the rotated rectangle when the four triangles it forms
    	// with the corners cover exactly the rectangle's area
    	Point pointTouch = new Point((int) x, (int) y);
    	Date startTime = new Date();
    	double diagDis = Math.sqrt(mWidth * mWidth / 4.0f + mHeight * mHeight / 4.0f);
    	// The angle of the half-diagonal against the width axis: a square gives pi/4. Each corner
    	// lies at mAngle plus or minus this angle, at distance diagDis from the center.
    	double angleFactor = Math.atan((float) mHeight / mWidth);
    	double thetaNw = mAngle + angleFactor;
    	double thetaNe = mAngle - angleFactor;
    	double centerX = mCenterX;
    	double centerY = mCenterY;
    	
    	// All four corners are scaled by mScaleX alone, and each coordinate is truncated to int.
    	Point nw = new Point((int) (centerX - Math.cos(thetaNw) * diagDis * mScaleX),
    			(int) (centerY - Math.sin(thetaNw) * diagDis * mScaleX));
    	Point ne = new Point((int) (centerX - Math.cos(thetaNe) * diagDis * mScaleX),
    			(int) (centerY - Math.sin(thetaNe) * diagDis * mScaleX));
    	Point se = new Point((int) (centerX + Math.cos(thetaNw) * diagDis * mScaleX),
    			(int) (centerY + Math.sin(thetaNw) * diagDis * mScaleX));
    	Point sw = new Point((int) (centerX + Math.cos(thetaNe) * diagDis * mScaleX),
    			(int) (centerY + Math.sin(thetaNe) * diagDis * mScaleX));
    	
    	double area1 = getTriangleArea(nw, ne, pointTouch);
    	double area2 = getTriangleArea(ne, se, pointTouch);
    	double area3 = getTriangleArea(se, sw, pointTouch);
    	double area4 = getTriangleArea(sw, nw, pointTouch);
    	double totalArea1 = getTriangleArea(nw, ne, se);
    	double totalArea2 = getTriangleArea(nw, sw, se);
    	
    	new Date().getTime();
    	startTime.getTime();
    	
    	// The point counts as inside only when the four triangle areas add up to exactly the area
    	// of the two halves of the rectangle.
    	return area1 + area2 + area3 + area4 == totalArea1 + totalArea2;
    }
    
    public boolean grabAreaContainsPoint(float x, float y) {
    	// The test includes the edges and uses screen coordinates without rotation, matching the
    	// rectangle that setPos stores.
    	if(x >= mGrabAreaX1 && x <= mGrabAreaX2
    			&& y >= mGrabAreaY1 && y <= mGrabAreaY2) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    public abstract void draw(Canvas canvas);

    public abstract void load(Context context, float parentCenterX, float parentCenterY);
    
    public abstract void loadMulti(Context context, float offsetParentCenterX);
    
    public void reload(Context res) {
    	
    	// Clearing mFirstLoad makes load reuse the stored center, scale and angle instead of
    	// placing the image for the first time. The current center is passed in as the parent
    	// center.
    	this.mFirstLoad = false;
    	load(res, mCenterX, mCenterY);
    }
    
    public abstract void unload();
    
    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public float getCenterX() {
        return this.mCenterX;
    }

    public float getCenterY() {
        return this.mCenterY;
    }
    
    public float getScaleX() {
        return this.mScaleX;
    }

    public float getScaleY() {
        return this.mScaleY;
    }

    public float getAngle() {
        return this.mAngle;
    }

    public float getMinX() {
        return this.mMinX;
    }

    public float getMaxX() {
        return this.mMaxX;
    }

    public float getMinY() {
        return this.mMinY;
    }

    public float getMaxY() {
        return this.mMaxY;
    }
    
    public float getScaleFactor() {
    	return mScaleFactor;
    }
    
    public void setIsGrabAreaSelected(boolean isGrabAreaSelected) {
    	this.mIsGrabAreaSelected = isGrabAreaSelected;
    }
    
    public boolean isGrabAreaSelected() {
    	return this.mIsGrabAreaSelected;
    }
    
    public int getmDisplayWidth() {
    	
		return mDisplayWidth;
	}

	public int getmDisplayHeight() {
		
		return mDisplayHeight;
	}
	
	public Boolean getIsFacebook() {
		return mIsFacebook;
	}
}
