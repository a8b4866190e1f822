/*
 * Holds display data for one purchasable item (image URL, owner, product name, expiration, price
 * and sell type) as strings, and passes it between components as a Parcelable. writeToParcel packs
 * the six fields into one string array in a fixed order. The Parcel constructor reads them back by
 * index, so both places must keep the same order and count. The five-argument constructor leaves
 * the sell type null.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.buyproduct.customview;

import android.os.Parcel;
import android.os.Parcelable;

public class PaidItemInfo implements Parcelable {
    private String mImageUrl;
	private String mOwner;
	private String mExprirationDate;
	private String mProductName;
	private String mPrice;
	private String mSellType;
	
	public String getImageUrl() {
		return mImageUrl;
	}
	
	public void setImageUrl(String imageUrl) {
		this.mImageUrl = imageUrl;
	}
	
	public void setOwner(String owner) {
		this.mOwner = owner;
	}
	
	public void setExprirationDate(String exprirationDate) {
		this.mExprirationDate = exprirationDate;
	}
	
	public void setProductName(String productName) {
		this.mProductName = productName;
	}
	
	public void setPrice(String price) {
		this.mPrice = price;
	}
	
	public String getOwner() {
		return this.mOwner;
	}
	
	public String getExprirationDate() {
		return this.mExprirationDate;
	}
	
	public String getProductName() {
		return this.mProductName;
	}
	
	public String getPrice() {
		return this.mPrice;
	}
	
	public String getSellType() {
		return this.mSellType;
	}
	
	public void setSellType(String sellType) {
		this.mSellType = sellType;
	}
	
	/**
	 * Leaves every field null. The list adapter uses this as a placeholder item.
	 */
	public PaidItemInfo() {
		
	}
	
	public PaidItemInfo(String imageUrl, String owner, String productName, String exprirationDate, String price) {
		this.mImageUrl = imageUrl;
		this.mOwner = owner;
		this.mProductName = productName;
		this.mExprirationDate = exprirationDate;
		this.mPrice = price;
	}
	
	public PaidItemInfo(Parcel in) {
		// The length must equal the six strings written, because Parcel.readStringArray throws
		// when the array lengths differ.
		String[] params = new String[6];
		in.readStringArray(params);
		mImageUrl = params[0];
		mOwner = params[1];
		mProductName = params[2];
		mExprirationDate = params[3];
		mPrice = params[4];
		mSellType = params[5];
	}

	@Override
	public int describeContents() {
		// 通常は0を返す(特殊なインターフェースを実装
		// する場合のみ0以外を返す)
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here is image, owner, name, expiration, price, sell type. Name comes before
		// expiration, unlike the field declarations, and the Parcel constructor depends on this
		// exact order.
		String[] params = { 
				mImageUrl, 
				mOwner, 
				mProductName, 
				mExprirationDate, 
				mPrice, 
				mSellType 
			};
		
		dest.writeStringArray(params);
	}
	
	// Parcelリクリエータ
	public static final Parcelable.Creator CREATOR = 
			new Creator() {
				// Rebuilds an item through the Parcel constructor, which reads the string array
				// that writeToParcel wrote.
				@Override
				public PaidItemInfo createFromParcel(Parcel source) {
					// Parcelからデータを取り出すコンストラクタを
					// 呼び出して返す
					return new PaidItemInfo(source);
				}

				@Override
				public PaidItemInfo[] newArray(int size) {
					// この型の配列を作成する
					return new PaidItemInfo[size];
				}

			};
}
