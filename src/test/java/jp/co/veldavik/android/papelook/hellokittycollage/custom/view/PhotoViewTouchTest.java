package jp.co.veldavik.android.papelook.hellokittycollage.custom.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorlatix.multitouch.controller.ImageEntity.ImageEntityType;
import org.lorlatix.multitouch.controller.MultiTouchEntity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.NewEditPhotoActivity;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewTouchTest {

	@Test
	public void oneFingerMovesTwoFingersScaleAndTurnASticker() {
		NewEditPhotoActivity editor = Robolectric.buildActivity(NewEditPhotoActivity.class,
				new Intent().putExtra("use_draft", true)).setup().get();
		PhotoView photoView = (PhotoView) editor.findViewById(R.id.photoView);
		photoView.addImage(new BitmapDrawable(editor.getResources(), Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)),
				ImageEntityType.ITEM);
		MultiTouchEntity sticker = photoView.getmImages().get(0);
		float x = sticker.getCenterX(), y = sticker.getCenterY(), scale = sticker.getScaleX();

		// one finger drags it by (30, 20)
		touch(photoView, MotionEvent.ACTION_DOWN, x, y);
		touch(photoView, MotionEvent.ACTION_MOVE, x + 30, y + 20);
		touch(photoView, MotionEvent.ACTION_UP, x + 30, y + 20);
		x += 30;
		y += 20;
		assertEquals(x, sticker.getCenterX(), 0.01f);
		assertEquals(y, sticker.getCenterY(), 0.01f);
		assertEquals(scale, sticker.getScaleX(), 0.0001f);
		assertEquals(0, sticker.getAngle(), 0.0001f);

		// two fingers 40 apart around its centre spread to 80 and turn a quarter
		touch(photoView, MotionEvent.ACTION_DOWN, x - 20, y);
		touch(photoView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 20, y, x + 20, y);
		touch(photoView, MotionEvent.ACTION_MOVE, x, y - 40, x, y + 40);
		touch(photoView, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - 40, x, y + 40);
		touch(photoView, MotionEvent.ACTION_UP, x, y - 40);
		assertEquals(x, sticker.getCenterX(), 0.01f);
		assertEquals(y, sticker.getCenterY(), 0.01f);
		assertEquals(2 * scale, sticker.getScaleX(), 0.0001f);
		assertEquals(2 * scale, sticker.getScaleY(), 0.0001f);
		assertEquals(Math.PI / 2, sticker.getAngle(), 0.0001f);
	}

	/** Pointers given as x, y pairs, pointer ids 0, 1, ... */
	private static void touch(PhotoView view, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
