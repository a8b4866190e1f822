package org.lorlatix.multitouch.controller;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * ImageEntity with extra collage bookkeeping: id, z-order, mask id, mask product id, mask
 * rotation, template flag and plus index. All are plain values that callers set and read back.
 */
public class ImageItem extends ImageEntity {

	/**
	 * Fixed id: changing it makes previously serialized ImageItems fail to deserialize.
	 */
	private static final long serialVersionUID = 8768865956852156045L;
	private long mId = 0;
	/**
	 * The int fields start at -1 and mId at 0 until a setter assigns them; nothing here checks the
	 * values.
	 */
	private int mZOrder = -1;
	private int mMaskId = -1;
	private String mMaskProductId;
	private boolean mIsTemplate = false;
	private int mIndexOfPlus = -1;
	private float mMaskRotation = 0;

	public ImageItem(int resourceId, Resources res) {
		
		super(resourceId, res);
	}

	public ImageItem(Drawable drawable, Resources res, ImageEntityType type) {
		
		super(drawable, res, type);
	}
	
	public ImageItem(Drawable drawable, Resources res, ImageEntityType type, float angleFirst) {
		
		super(drawable, res, type, angleFirst);
	}
	
	public ImageItem(Drawable drawable, Resources res, ImageEntityType type, String productId) {
		
		super(drawable, res, type, productId);
	}
	
	/**
	 * @param obj : ImageEntity object to copy
	 * @param res : Resources needed to retrieve the image
	 * @param type : ImageEntityType type of image
	 */
	public ImageItem(ImageEntity obj, Resources res, ImageEntityType type) {
		
		// Uses the same partial copy as the ImageEntity copy constructor.
		super(obj, res, type);
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.mId = id;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return mId;
	}

	/**
	 * @param zOrder the zOrder to set
	 */
	public void setZOrder(int zOrder) {
		this.mZOrder = zOrder;
	}

	/**
	 * @return the zOrder
	 */
	public int getZOrder() {
		return mZOrder;
	}

	/**
	 * @return the mMaskId
	 */
	public int getMaskId() {
		return mMaskId;
	}

	/**
	 * @param mMaskId the mMaskId to set
	 */
	public void setMaskId(int mMaskId) {
		this.mMaskId = mMaskId;
	}

	/**
	 * @return the mIsTemplate
	 */
	public boolean isTemplate() {
		return mIsTemplate;
	}

	/**
	 * @param mIsTemplate the mIsTemplate to set
	 */
	public void setIsTemplate(boolean mIsTemplate) {
		this.mIsTemplate = mIsTemplate;
	}

	/**
	 * @return the mIndexOfPlus
	 */
	public int getIndexOfPlus() {
		return mIndexOfPlus;
	}

	/**
	 * @param mIndexOfPlus the mIndexOfPlus to set
	 */
	public void setIndexOfPlus(int mIndexOfPlus) {
		this.mIndexOfPlus = mIndexOfPlus;
	}

	/**
	 * @return the mMaskRotation
	 */
	public float getMaskRotation() {
		return mMaskRotation;
	}

	/**
	 * @param mMaskRotation the mMaskRotation to set
	 */
	public void setMaskRotation(float mMaskRotation) {
		this.mMaskRotation = mMaskRotation;
	}

	/**
	 * @return the mMaskProductId
	 */
	public String getMaskProductId() {
		return mMaskProductId;
	}

	/**
	 * @param mMaskProductId the mMaskProductId to set
	 */
	public void setMaskProductId(String mMaskProductId) {
		this.mMaskProductId = mMaskProductId;
	}
	
}
