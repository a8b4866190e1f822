package jp.co.veldavik.android.papelook.hellokittycollage.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;

/**
 * Decodes stickers, photos and backgrounds from database blobs, asset streams and files. A null
 * input, or bytes that are no image, give null. A requested size of 0 or less keeps the natural
 * size.
 */
public class DecodeImageUtil {

	private static final String TAG = "DecodeImageUtil";

	/** Share of the screen width that a sticker's longer side takes before initScaleItem. */
	private static final float ITEM_SCREEN_SHARE = 0.25f;

	public static Drawable decodeBlobToDrawble(byte[] blob, Resources res) {
		return toDrawable(decodeBlobToBitmap(blob), res);
	}

	/** Template items and photos: positions and zoom were saved against the natural size. */
	public static Drawable decodeBlobToDrawbleTemplate(byte[] blob, Resources res) {
		return decodeBlobToDrawble(blob, res);
	}

	public static Drawable decodeStreamToDrawble(InputStream is, Resources res) {
		return decodeStreamToDrawable(is, -1, -1, res);
	}

	/** The whole image scaled to reqWidth x reqHeight. */
	public static Drawable decodeBlobToDrawable(byte[] blob, int reqWidth, int reqHeight, Resources res) {
		return toDrawable(scale(decodeBlobToBitmap(blob), reqWidth, reqHeight), res);
	}

	/** The image scaled to cover reqWidth x reqHeight and cropped to it around its centre. */
	public static Drawable decodeAndCropBackground(byte[] blob, int reqWidth, int reqHeight, Resources res) {
		Bitmap bitmap = decodeBlobToBitmap(blob);
		if (bitmap == null || reqWidth <= 0 || reqHeight <= 0) {
			return toDrawable(bitmap, res);
		}
		float s = Math.max((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(s, s);
		matrix.postTranslate((reqWidth - bitmap.getWidth() * s) / 2, (reqHeight - bitmap.getHeight() * s) / 2);
		Bitmap cropped = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
		new Canvas(cropped).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		bitmap.recycle();
		return toDrawable(cropped, res);
	}

	/** The whole image scaled to reqWidth x reqHeight; the stream is closed. */
	public static Drawable decodeStreamToDrawable(InputStream is, int reqWidth, int reqHeight, Resources res) {
		if (is == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (Exception e) {
			ALog.e(TAG, "ERROR = " + e.getMessage());
		}
		return toDrawable(scale(bitmap, reqWidth, reqHeight), res);
	}

	/** The whole image file scaled to reqWidth x reqHeight. */
	public static Drawable decodeFileToDrawable(Context context, String path, float reqWidth, float reqHeight) {
		Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
		return toDrawable(scale(bitmap, (int) reqWidth, (int) reqHeight), context.getResources());
	}

	public static Bitmap decodeBlobToBitmap(byte[] blob) {
		return blob == null ? null : BitmapFactory.decodeByteArray(blob, 0, blob.length);
	}

	/** RGB_565, downsampled by a power of two while the shorter side stays at least size. */
	public static Bitmap decodeBlobToBitmap565(byte[] blob, int size) {
		if (blob == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(blob, 0, blob.length, options);
		int shorter = Math.min(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		while (size > 0 && shorter / (options.inSampleSize * 2) >= size) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeByteArray(blob, 0, blob.length, options);
	}

	/**
	 * Divisor for a sticker's scale: its longer side over a quarter of the screen width, so every
	 * sticker starts at the same on-screen size.
	 */
	public static float getScaleItem(Resources res, int width, int height) {
		float target = res.getDisplayMetrics().widthPixels * ITEM_SCREEN_SHARE;
		int longer = Math.max(width, height);
		return longer > 0 && target > 0 ? longer / target : 1f;
	}

	private static Bitmap scale(Bitmap bitmap, int reqWidth, int reqHeight) {
		if (bitmap == null || reqWidth <= 0 || reqHeight <= 0
				|| (bitmap.getWidth() == reqWidth && bitmap.getHeight() == reqHeight)) {
			return bitmap;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
		bitmap.recycle();
		return scaled;
	}

	private static Drawable toDrawable(Bitmap bitmap, Resources res) {
		return bitmap == null ? null : new BitmapDrawable(res, bitmap);
	}
}
