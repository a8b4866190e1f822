/*
 * Static helpers for images. Most resize methods share one scheme: a bounds-only decode reads the
 * size, the size is halved until either side would drop to the target or below, and the image is
 * then decoded with that power-of-two inSampleSize. The target comes from SizeUtil or SessionData,
 * and an OutOfMemoryError ends in a null result. The file helpers create and clear folders under
 * the public Pictures directory. The drawing helpers render a view into a bitmap and add a blurred
 * drop shadow.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.utils;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;

public class BitmapUtil {
	
	public static File createImageFile(File storageDir) throws IOException{
		// createTempFile inserts a generated part between prefix and suffix and creates the empty
		// file, so repeated calls in the same second still get distinct names.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	    String imageFileName = "IMG_" + timeStamp + "_";
	    File image = File.createTempFile(
	        imageFileName,  /* prefix */
	        ".jpg",         /* suffix */
	        storageDir      /* directory */
	    );
	    return image;
	}
	
	public static File createDirectory(String name){
		// Returns null when external storage is not mounted; otherwise returns the named folder
		// under public Pictures after trying to create it.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
		    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
		              Environment.DIRECTORY_PICTURES), name);
		    if (mediaStorageDir != null) {
		    	mediaStorageDir.mkdirs();
		    }
		    return mediaStorageDir;
		} 
		return null;
	}
	
	public static Bitmap resizeBitmap(File img){
		try {
			if(!img.isFile())
				return null;
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
		
			// The first stream is read only for the size and then closed; the full decode needs a
			// fresh stream from the start of the file.
			FileInputStream fis =new FileInputStream(img);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();
		
			int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			int scale = 1;
			int imageSize = SizeUtil.getPhotoRequiredSize();
			// For example, with a 4000x3000 image and a target of 1000, the first pass gives
			// 2000x1500 and scale 2. On the next pass 1500 / 2 = 750 ≤ 1000, so the loop stops at
			// scale 2.
			while (true) {
				if (width_tmp / 2 <= imageSize || height_tmp / 2 <= imageSize) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
		
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			fis = new FileInputStream(img);
			Bitmap bitmap = null;
			try{
				bitmap = BitmapFactory.decodeStream(fis, null, o2);
			}
	        catch(OutOfMemoryError ex){
	        	ALog.e("TAG","ERROR = " + ex.getMessage());
	        }
			
			if (bitmap != null) {
				ALog.d("resizeBitmap",
						"WH: " + bitmap.getWidth() + ", " + bitmap.getHeight());
			} else {
				fis.close();
				return null;
			}
	
			fis.close();
			
			// Applies the EXIF orientation: 3 rotates 180°, 6 rotates 90° and 8 rotates 270°. Each
			// branch recycles the decoded bitmap, so the caller holds only the rotated copy.
			ExifInterface exif = new ExifInterface(img.getAbsolutePath());
			int orientation = exif.getAttributeInt(
	                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			Matrix matrix = new Matrix();
			if(orientation ==3)	{
				matrix.postRotate(180);
				Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,  bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				bitmap.recycle();
				return rotated;
			}
			else if(orientation ==6)	{
				matrix.postRotate(90);
				Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				bitmap.recycle();
				return rotated;
			}
			else if(orientation ==8)	{
				matrix.postRotate(270);
				Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,  bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				bitmap.recycle();
				return rotated;
			}
			return bitmap;
				
		} catch (OutOfMemoryError ex) {
			ALog.e("TAG", "ERROR = " + ex.getMessage());

		} catch (FileNotFoundException ex) {
			ALog.e("TAG", "ERROR = " + ex.getMessage());

		} catch (IOException ex) {
			ALog.e("TAG", "ERROR = " + ex.getMessage());
		}
		return null;
	}
	
	/**
	 * Subsamples the encoded bytes in the same way as the File overload, but with no null check on
	 * the input and no EXIF rotation.
	 */
	public static Bitmap resizeBitmap(byte[] encodedBytes) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(encodedBytes, 0, encodedBytes.length, o);
		int width_tmp = o.outWidth;
		int height_tmp = o.outHeight;
		int scale = 1;
		int imageSize = SizeUtil.getPhotoRequiredSize();
		while (true) {
			if (width_tmp / 2 <= imageSize
					|| height_tmp / 2 <= imageSize) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		
		Bitmap bitmap=null;
		try{
			bitmap = BitmapFactory.decodeByteArray(encodedBytes, 0, encodedBytes.length, o2);
		}
        catch(OutOfMemoryError ex){
        	ALog.e("TAG","ERROR = " + ex.getMessage());
        }

		return bitmap;
	}
	
	public static Bitmap resizePreviewByte(byte[] encodedBytes) {
		if(encodedBytes ==null)
			return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(encodedBytes, 0, encodedBytes.length, o);
		int width_tmp = o.outWidth;
		int height_tmp = o.outHeight;
		int scale = 1;
		int imageSize ;
		// The target size depends on the current product type: stamps use the item preview size
		// and every other type uses the image preview size.
		if(SessionData.PRODUCT_TYPE.equals("stamp")){
			imageSize = SessionData.getItemPreviewSize();
		}else{
			imageSize =  SessionData.getImagePreviewSize();
			ALog.e("ResizeBackground","ResizeBackground");
		}
		while (true) {
			if (width_tmp / 2 <= imageSize
					|| height_tmp / 2 <= imageSize) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		
		Bitmap bitmap=null;
		try{
			bitmap = BitmapFactory.decodeByteArray(encodedBytes, 0, encodedBytes.length, o2);
		}
        catch(OutOfMemoryError ex){
        	ALog.e("TAG","ERROR = " + ex.getMessage());
        }

		return bitmap;
	}
	/**
	 * Same as resizePreviewByte, but it decodes as RGB_565, which uses two bytes per pixel instead
	 * of four and drops alpha.
	 */
	public static Bitmap resizePreviewByteBitmap565(byte[] encodedBytes) {
		if(encodedBytes ==null)
			return null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		o.inPreferredConfig = Bitmap.Config.RGB_565;
		BitmapFactory.decodeByteArray(encodedBytes, 0, encodedBytes.length, o);
		int width_tmp = o.outWidth;
		int height_tmp = o.outHeight;
		int scale = 1;
		int imageSize ;
		if(SessionData.PRODUCT_TYPE.equals("stamp")){
			imageSize = SessionData.getItemPreviewSize();
		}else{
			imageSize =  SessionData.getImagePreviewSize();
			ALog.e("ResizeBackground","ResizeBackground");
		}
		while (true) {
			if (width_tmp / 2 <= imageSize
					|| height_tmp / 2 <= imageSize) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		o2.inPreferredConfig=Bitmap.Config.RGB_565;
		Bitmap bitmap=null;
		try{
			bitmap = BitmapFactory.decodeByteArray(encodedBytes, 0, encodedBytes.length, o2);
		}
        catch(OutOfMemoryError ex){
        	ALog.e("TAG","ERROR = " + ex.getMessage());
        }

		return bitmap;
	}
	
	public static void clearImageTemp(Activity context){
        File folder;
        // Uses Pictures/temp on mounted storage and the app cache directory otherwise. It creates
        // the folder if it is missing and then deletes each direct child.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	folder = new File(Environment.getExternalStoragePublicDirectory(
		              Environment.DIRECTORY_PICTURES), "temp");
        } else {
            folder = context.getCacheDir();
        }
        if (!folder.exists()) {
        	folder.mkdirs();
        }
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
        	file.delete();
        }
	}
	
	/**
	 * Returns null if the asset cannot be opened.
	 */
	public static Drawable getDrawableFromAssets(String name, AssetManager am){
		Drawable d = null;
		try {
			InputStream ims = am.open(name);
		    d = Drawable.createFromStream(ims, null);
		    ims.close();
		} catch (IOException ex) {
			ALog.e("TAG","ERROR = " + ex.getMessage());
		}
		return d;
	}
	
	/**
	 * Delegates to resizeBitmap(File), so the result is subsampled and EXIF-rotated, or null on
	 * failure.
	 */
	public static Bitmap getBitmapFromSdCard(String path, Resources resource) {
		File img = new File(path);
		return BitmapUtil.resizeBitmap(img);
	}
	
	public static Drawable getDrawableFromSdCard(String path, Resources resource) {
		File img = new File(path);
		Bitmap bm = BitmapUtil.resizeBitmap(img);
		// Wraps the bitmap even when it is null, so the caller always gets a drawable.
		Drawable d = new BitmapDrawable(resource, bm);
		return d;
	}
	
	public static Bitmap loadBitmapFromView(View v) {
	    // Needs explicit positive pixel sizes in the view's layout params; the call also lays the
	    // view out at 0,0 at that size before drawing it.
	    Bitmap b = Bitmap.createBitmap(v.getLayoutParams().width, v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(b);
	    v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
	    v.draw(c);
	    return b;
	}

	public static Bitmap shadowImage(Bitmap originalBitmap) {
		// The 16 px margin on each axis leaves room for the blur to spread to the right and bottom
		// of the source.
		Bitmap shadowBitmap = Bitmap.createBitmap(originalBitmap.getWidth() + 16, originalBitmap.getHeight() + 16, Bitmap.Config.ARGB_8888);
		Canvas shadowcanvas = new Canvas(shadowBitmap);
		BlurMaskFilter blurFilter;

		shadowcanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

		Paint shadowPaint = new Paint();
		 blurFilter = new BlurMaskFilter(16, BlurMaskFilter.Blur.NORMAL);
	    shadowPaint.setMaskFilter(blurFilter);

	    int[] offsetXY = new int[2];
	    // extractAlpha with the blur paint returns a blurred alpha mask, and offsetXY receives
	    // where that mask sits relative to the source, since the blur spreads past its edges.
	    Bitmap shadowBitmap2 = originalBitmap.extractAlpha(shadowPaint, offsetXY);
	    Paint shadowPaint2 = new Paint();
	    shadowPaint2.setColor(0x66000000);
	    shadowcanvas.drawBitmap(shadowBitmap2, offsetXY[0], offsetXY[1], shadowPaint2);
	    shadowBitmap2.recycle();

	    // The original is drawn last, over the translucent black shadow.
	    shadowcanvas.drawBitmap(originalBitmap, 0, 0, null);
	    return shadowBitmap;
	}
	
}
