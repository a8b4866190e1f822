/*
 * Turns drawables and bitmaps into compressed byte arrays: the plain variants give PNG, and the
 * preview variants give JPEG at quality 85. Drawables first pass through drawableToBitmap, which
 * also records a scale factor in SessionData. Each encoder returns null for null or unusable
 * input. When compression runs out of memory, it clears the buffer and tries once more at a lower
 * quality, returning null if that also fails.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;

public class EncodeImageUtil {

    public static byte[] encodeDrawable(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap = drawableToBitmap(drawable);
        // A recycled bitmap cannot be compressed, so it is rejected before compress is called.
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] byteArray = null;
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byteArray = stream.toByteArray();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            try {
                // reset discards the bytes written by the failed attempt, so the retry starts from
                // an empty buffer.
                stream.reset();
                bitmap.compress(Bitmap.CompressFormat.PNG, 70, stream);
                byteArray = stream.toByteArray();
            } catch (OutOfMemoryError e1) {
                e1.printStackTrace();
            }
        }
        return byteArray;
    }
    
    public static byte[] encodeBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] byteArray = null;
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byteArray = stream.toByteArray();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            try {
                stream.reset();
                bitmap.compress(Bitmap.CompressFormat.PNG, 70, stream);
                byteArray = stream.toByteArray();
            } catch (OutOfMemoryError e1) {
                e1.printStackTrace();
            }
        }
        return byteArray;
    }
    
    public static byte[] encodeBitmapPreview(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] byteArray = null;
        try {
            // Tries JPEG at quality 85 first and 60 after an OutOfMemoryError; JPEG output keeps
            // no alpha channel.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
            byteArray = stream.toByteArray();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            try {
                stream.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                byteArray = stream.toByteArray();
            } catch (OutOfMemoryError e1) {
                e1.printStackTrace();
            }
        }
        return byteArray;
    }
    
    public static byte[] encodeDrawablePreview(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap = drawableToBitmap(drawable);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] byteArray = null;
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
            byteArray = stream.toByteArray();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            try {
                stream.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                byteArray = stream.toByteArray();
            } catch (OutOfMemoryError e1) {
                e1.printStackTrace();
            }
        }
        return byteArray;
    }
    
    public static Bitmap drawableToBitmap (Drawable drawable) {
        Bitmap bitmap;
        if (drawable == null) {
            return null;
        }
        // For a BitmapDrawable, the drawable's own bitmap is returned. The ratio of its pixel
        // width to the drawable's intrinsic width is stored, so a 600-pixel-wide bitmap whose
        // drawable reports 300 gives 2.0.
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
            if (bitmap != null) {
                SessionData.setScaleDrawableToBitmap((float) bitmap.getWidth()  / (float) drawable.getIntrinsicWidth());
                ALog.e("drawableToBitmap", "setScaleDrawableToBitmap " + (float) bitmap.getWidth()  / (float) drawable.getIntrinsicWidth());
            }
            return bitmap;
        }
        // Other drawables are drawn into a new ARGB_8888 bitmap at their intrinsic size, and no
        // scale is recorded on this path. A drawable that reports -1 for having no intrinsic size
        // makes createBitmap throw IllegalArgumentException.
        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        
        return bitmap;
    }
    
}
