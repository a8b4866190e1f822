package jp.co.veldavik.android.papelook.hellokittycollage.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecodeImageUtilTest {

	@Test
	public void naturalSizeAndCropToFill() {
		Bitmap wide = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		wide.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		wide.compress(Bitmap.CompressFormat.PNG, 100, png);
		Resources res = RuntimeEnvironment.getApplication().getResources();

		Drawable natural = DecodeImageUtil.decodeBlobToDrawable(png.toByteArray(), -1, -1, res);
		assertEquals(40, natural.getIntrinsicWidth());
		assertEquals(20, natural.getIntrinsicHeight());

		// A 40x20 image on a 30x30 view: scaled up to cover it, no empty bands at the edges.
		Bitmap cropped = ((BitmapDrawable) DecodeImageUtil.decodeAndCropBackground(png.toByteArray(), 30, 30, res))
				.getBitmap();
		assertEquals(30, cropped.getWidth());
		assertEquals(30, cropped.getHeight());
		assertEquals(Color.RED, cropped.getPixel(0, 0));
		assertEquals(Color.RED, cropped.getPixel(29, 29));
	}
}
