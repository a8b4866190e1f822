/*
 * A list of Bundles that can itself be stored in a Bundle as a Parcelable; NewXmlHandler uses it
 * to hold repeated sibling elements. It is written as a count followed by each Bundle, and read
 * back in the same order through CREATOR.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ParcelableBundleArrayList extends ArrayList<Bundle> implements
		Parcelable {
	private static final long serialVersionUID = -3776691818772020080L;

	// コンストラクタ
	public ParcelableBundleArrayList() {
		super();
	}

	// コンストラクタ
	public ParcelableBundleArrayList(Parcel in) {
		super();
		readFromParcel(in);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// 要素数を保存
		int size = size();
		// The count must come before the Bundles because readFromParcel uses it to know how many
		// to read back.
		dest.writeInt(size);

		// 各要素を保存
		for (int i = 0; i < size; i++) {
			dest.writeBundle(get(i));
		}
	}

	public void readFromParcel(Parcel in) {
		// Clearing first makes a read replace the current contents instead of appending to them.
		clear();

		// 要素数を復元
		int size = in.readInt();

		// 各要素を復元
		for (int i = 0; i < size; i++) {
			add(in.readBundle());
		}
	}

	@SuppressWarnings("hiding")
	public static final Parcelable.Creator<ParcelableBundleArrayList> CREATOR = new Parcelable.Creator<ParcelableBundleArrayList>() {
		public ParcelableBundleArrayList createFromParcel(Parcel in) {
			return new ParcelableBundleArrayList(in);
		}

		public ParcelableBundleArrayList[] newArray(int size) {
			return new ParcelableBundleArrayList[size];
		}
	};
}
