package org.lorlatix.multitouch.controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DecodeImageUtil;

/**
 * Drawable-backed entity, either loaded from a resource id or given a Drawable directly; in the
 * second case the id is -1.
 */
public class ImageEntity extends MultiTouchEntity {

	public static enum ImageEntityType {
		ITEM, PHOTO, TEXT
	}

	private static final long serialVersionUID = 1L;
	private int mResourceId;
	private int mTranslate;
	// Save if the Image is a Photo or an Item
	private ImageEntityType mType;
	private float mAngleFirst;
	private String mProductIdentifier;
	/**
	 * Not serialized: after deserialization this is null until load() fetches it again from
	 * mResourceId, and draw() renders nothing meanwhile.
	 */
	private transient Drawable mDrawable;

	private String mFileName;

	public ImageEntityType getmType() {
		return mType;
	}

	public void setmType(ImageEntityType mType) {
		this.mType = mType;
	}

	/**
	 * @return the mDrawable
	 */
	public Drawable getmDrawable() {
		return mDrawable;
	}

	public String getmFileName() {
		return mFileName;
	}

	public void setmFileName(String mFileName) {
		this.mFileName = mFileName;
	}

	/**
	 * @param mDrawable
	 *            the mDrawable to set
	 */
	public void setmDrawable(Drawable mDrawable) {
		this.mDrawable = mDrawable;
	}

	/**
	 * @param resourceId
	 *            : Id of an image resource
	 * @param res
	 *            : Resources needed to retrieve the image
	 */
	public ImageEntity(int resourceId, Resources res) {

		super(res);
		this.mResourceId = resourceId;
	}

	public float getmAngleFirst() {
		return mAngleFirst;
	}

	public void setmAngleFirst(float mAngleFirst) {
		this.mAngleFirst = mAngleFirst;
	}

	/**
	 * @return the mProductIdentifier
	 */
	public String getmProductIdentifier() {
		return mProductIdentifier;
	}

	/**
	 * @param mProductIdentifier
	 *            the mProductIdentifier to set
	 */
	public void setmProductIdentifier(String mProductIdentifier) {
		this.mProductIdentifier = mProductIdentifier;
	}

	/**
	 * @param obj
	 *            : ImageEntity object to copy
	 * @param res
	 *            : Resources needed to retrieve the image
	 * @param type
	 *            : ImageEntityType type of image
	 */
	public ImageEntity(ImageEntity obj, Resources res, ImageEntityType type) {

		super(res);
		// Shares the same Drawable instance with obj. Product id, file name and first-load angle
		// are not copied, and mFirstLoad keeps its initial true, so the next load() recomputes
		// placement instead of keeping the copied centre, scale and angle.
		this.mDrawable = obj.mDrawable;
		this.mResourceId = obj.mResourceId;
		this.mScaleX = obj.mScaleX;
		this.mScaleY = obj.mScaleY;
		this.mCenterX = obj.mCenterX;
		this.mCenterY = obj.mCenterY;
		this.mAngle = obj.mAngle;
		this.mType = type;
	}

	/**
	 * @param drawable
	 *            : Drawable of an image
	 * @param res
	 *            : Resources needed to retrieve the image
	 * @param type
	 *            : ImageEntityType type of image
	 */
	public ImageEntity(Drawable drawable, Resources res, ImageEntityType type) {

		super(res);
		this.mDrawable = drawable;
		// -1 tells load() not to replace the supplied drawable.
		this.mResourceId = -1;
		this.mType = type;
	}

	/**
	 * @param drawable
	 *            : Drawable of an image
	 * @param res
	 *            : Resources needed to retrieve the image
	 * @param type
	 *            : ImageEntityType type of image
	 * @param productId
	 *            : Product Id if this is an item
	 */
	public ImageEntity(Drawable drawable, Resources res, ImageEntityType type,
			String productId) {

		super(res);
		this.mDrawable = drawable;
		this.mResourceId = -1;
		this.mType = type;
		this.mProductIdentifier = productId;
	}

	/**
	 * @param drawable
	 *            : Drawable of an image
	 * @param res
	 *            : Resources needed to retrieve the image
	 * @param type
	 *            : ImageEntityType type of image
	 * @param angleFirst
	 *            : Angle of the first load
	 */
	public ImageEntity(Drawable drawable, Resources res, ImageEntityType type,
			float angleFirst) {

		super(res);
		this.mDrawable = drawable;
		this.mResourceId = -1;
		this.mType = type;
		this.mAngleFirst = angleFirst;
	}

	/**
	 * @param canvas
	 *            : Canvas where to render the image
	 */
	@Override
	public void draw(Canvas canvas) {

		if (mDrawable != null) {

			// Save/restore keeps the rotation from reaching whatever is drawn on the canvas next.
			canvas.save();

			// Rotate the canvas around the image center
			float centreX = (mMaxX + mMinX) / 2.0f;
			float centreY = (mMaxY + mMinY) / 2.0f;
			mDrawable.setBounds((int)mMinX, (int)mMinY, (int)mMaxX, (int)mMaxY);
			canvas.translate(centreX, centreY);
            // mAngle is in radians and Canvas.rotate takes degrees, so π/2 becomes 90.
            canvas.rotate(mAngle * 180.0f / (float) Math.PI);
            canvas.translate(-centreX, -centreY);

			mDrawable.draw(canvas);

			canvas.restore();
		}
	}

	/**
	 * Set the object Drawable to null
	 */
	@Override
	public void unload() {
		mDrawable = null;
	}

	/**
	 * @param context
	 *            : Context needed to retrieve the image
	 * @param parentCenterX
	 * @param parentCenterY
	 */
	@Override
	public void load(Context context, float parentCenterX, float parentCenterY) {

		Resources res = context.getResources();

		float centerX, centerY, scaleX, scaleY, angle;
		angle = 0;

		// Display size depends on the current orientation, so it is read again on every load.
		getMetrics(res);

		// If the image has the specified ID (any image resource has an ID (int) number)
		if (mResourceId != -1) {
			mDrawable = res.getDrawable(mResourceId);
		}

		// Requires mDrawable to be already set whenever mResourceId is -1.
		mWidth = mDrawable.getIntrinsicWidth();
		mHeight = mDrawable.getIntrinsicHeight();

		if (mFirstLoad) {

			// Both values come from string resources and must parse as floats, or
			// NumberFormatException is thrown.
			float initScalePhoto = Float.parseFloat(res.getString(R.string.init_scale_photo));
			float initScaleItem = Float.parseFloat(res.getString(R.string.init_scale_item));

			centerX = parentCenterX;
			centerY = parentCenterY;
			// Default scale for TEXT and any type without its own branch below.
			scaleX = initScaleItem;

			// Load position
			if (mType == ImageEntityType.PHOTO) {

				// Fit the longest side of the photo to the longest side of the display
				mScaleFactor = Math.max(mDisplayWidth,mDisplayHeight)
									/ (float)Math.max(mWidth,mHeight)
					                * initScalePhoto;

				// Photos flagged as Facebook fit their longer side to the matching display side
				// instead: 4000x3000 on a 1080-wide display gives 1080/4000 = 0.27 ×
				// initScalePhoto.
				if (getIsFacebook()) {
					if(mWidth > mHeight) {
						mScaleFactor = mDisplayWidth / (float)mWidth * initScalePhoto;
					} else {
						mScaleFactor = mDisplayHeight / (float)mHeight * initScalePhoto;
					}
				}
				ALog.e("", "*******scaleFactor: " + mScaleFactor
						+ " - initScalePhoto: " + initScalePhoto);

				// Halved in both load paths. E.g. a 1080x1920 display and a 4000x3000 photo:
				// 1920/4000 = 0.48 × initScalePhoto, so a scale of 0.24 when initScalePhoto is 1.
				scaleX = mScaleFactor / 2.f;

				angle = this.getmAngleFirst();
			}
			else if (mType == ImageEntityType.ITEM) {

				scaleX = initScaleItem / DecodeImageUtil.getScaleItem(res, mWidth, mHeight);
			}

			// Cleared so later loads restore the stored centre, scale and angle.
			mFirstLoad = false;
			scaleY = scaleX;
		}
		else {
			centerX = mCenterX;
			centerY = mCenterY;
			scaleX = mScaleX;
			scaleY = mScaleY;
			angle = mAngle;
		}

		// Store the position information
		setPos(centerX, centerY, scaleX, scaleY, angle);
	}

	/**
	 * Loads the image; a photo is placed with its top-left corner at the given offset
	 *
	 * @param context
	 * @param offsetParentCenterX
	 */
	@Override
	public void loadMulti(Context context, float offsetParentCenterX) {

		// Unlike load(), placement is always recomputed here and mFirstLoad is left unchanged.
		Resources res = context.getResources();

		float centerX, centerY, scaleX, scaleY, angle;

		getMetrics(res);

		if (mResourceId != -1) {
			mDrawable = res.getDrawable(mResourceId);
		}

		mWidth = mDrawable.getIntrinsicWidth();
		mHeight = mDrawable.getIntrinsicHeight();

		float initScalePhoto = Float.parseFloat(res.getString(R.string.init_scale_photo));
		float initScaleItem = Float.parseFloat(res.getString(R.string.init_scale_item));

		// Load state
		if (mType == ImageEntityType.PHOTO) {

			// Set scale factor
			mScaleFactor = (float) Math.max(mDisplayWidth, mDisplayHeight)
					/ Math.max(mWidth, mHeight) * initScalePhoto;
			if (getIsFacebook()) {
				if (mWidth > mHeight)
					mScaleFactor = mDisplayWidth / (float) mWidth * initScalePhoto;
				else
					mScaleFactor = mDisplayHeight / (float) mHeight * initScalePhoto;
			}
			ALog.e("", "*******scaleFactor: " + mScaleFactor
					+ " - initScalePhoto: " + initScalePhoto);
			scaleX = mScaleFactor / 2.f;
			scaleY = scaleX;

			angle = this.getmAngleFirst();

			float halfWidth = mWidth / 2.0f * scaleX;
			float halfHeight = mHeight / 2.0f * scaleX;
			// The centre sits half the scaled size past the offset, so the top-left corner lands
			// on it; the same offset is used on both axes. E.g. offset 20, width 1000, scale 0.3:
			// halfWidth 150, centre 170, mMinX 20.
			centerX = offsetParentCenterX + halfWidth;
			centerY = offsetParentCenterX + halfHeight;
			mMinX = centerX - halfWidth;
			mMinY = centerY - halfHeight;
			mMaxX = halfWidth + centerX;
			mMaxY = halfHeight + centerY;

		} else {

			// Set scale factor
			scaleX = (mType == ImageEntityType.ITEM)
					? initScaleItem / DecodeImageUtil.getScaleItem(res, mWidth, mHeight)
					: initScaleItem;
			scaleY = scaleX;

			// Non-photo entities start unrotated at the origin; TEXT keeps initScaleItem.
			centerX = 0;
			centerY = 0;
			angle = 0;
		}

		// Store the position information
		setPos(centerX, centerY, scaleX, scaleY, angle);
	}

}
