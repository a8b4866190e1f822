/*
 * Holds one photo row as public, mutable fields: a thumbnail drawable, a title, and a photo count
 * stored as text.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.buyproduct.customview;

import android.graphics.drawable.Drawable;

public class PhotoRow {

	public String photoCount;
	public String title;
	public Drawable thumbnail;

	public PhotoRow() {
		super();
	}

	public PhotoRow(Drawable thumb, String text, String photocount) {
		super();
		this.thumbnail = thumb;
		this.title = text;
		this.photoCount = photocount;
	}
}
