package jp.co.veldavik.android.papelook.hellokittycollage.cropimage;

import java.io.Serializable;

/**
 * A point of the crop outline; lists of them are kept in the saved-state Bundle.
 */
public class Point implements Serializable {

	private static final long serialVersionUID = 1L;

	public float x;
	public float y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
