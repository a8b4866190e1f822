/*
 * Saves image data as JPEG files at quality 100 under a "Hello Kitty Collage" folder in external
 * storage, or in one of its subfolders. Each public save method takes the same steps in order: it
 * makes the folder, gets a bitmap (by decoding bytes, directly, or by drawing a drawable), names
 * the file from the current time, writes it, and then asks the media scanner to index it. Any
 * failure is logged rather than thrown, and the path the file was meant to have is returned either
 * way.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;

public class CameraRollUtil
{
 /**
  * If _data cannot be decoded, bitmap stays null. The save then throws, the exception is caught
  * and logged, and no image is written, but the path is still returned.
  */
 public static String saveToCameraRoll(Context context, byte[] _data)
 {
  // mkdirs also creates missing parent folders. Its false result is ignored, so a folder that
  // cannot be made shows up later as a FileOutputStream exception inside the try.
  File file_dir = new File(Environment.getExternalStorageDirectory(), "Hello Kitty Collage");
  if(!file_dir.exists())
  {
   file_dir.mkdirs();
  }

  Bitmap bitmap = null;
  try {
   bitmap = BitmapFactory.decodeByteArray(_data, 0, _data.length);
  } catch (Exception e) {
   ALog.e("TAG", "ERROR = " + e.getMessage());
  }

  Date cur_date = new Date();
  SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
  // Names change only once per second. Two saves to the same folder within one second get the same
  // name, and FileOutputStream truncates the existing file, so the later image replaces the
  // earlier one.
  String str_date = df.format(cur_date) + ".jpg";
  File save_file = new File(file_dir, str_date);

  ALog.e("SaveToCameraRoll", "Dir: " + file_dir + ", Filename: " + str_date);

  try {
   if (bitmap == null) throw new IllegalArgumentException("bitmap is null");
   FileOutputStream fos = new FileOutputStream(save_file);
   bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
   fos.flush();
   fos.close();

   // The scan runs only after the stream is closed, so the scanner sees the whole file.
   scanPhoto(context, save_file.toString());
  } catch (Exception e) {
   ALog.e("TAG", "ERROR = " + e.getMessage());
  }

  return file_dir + "/" + str_date;
 }
 
 public static String saveBitmapToCameraRoll(Context context, Bitmap bitmap)
 {
  File file_dir = new File(Environment.getExternalStorageDirectory(), "Hello Kitty Collage");
  if(!file_dir.exists())
  {
   file_dir.mkdirs();
  }

  Date cur_date = new Date();
  SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
  String str_date = df.format(cur_date) + ".jpg";
  File save_file = new File(file_dir, str_date);

  ALog.e("SaveToCameraRoll", "Dir: " + file_dir + ", Filename: " + str_date);

  try {
   // A null bitmap jumps to the catch, so nothing is written or scanned, but the path is still
   // returned. Callers cannot tell success from the return value.
   if (bitmap == null) throw new IllegalArgumentException("bitmap is null");
   FileOutputStream fos = new FileOutputStream(save_file);
   bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
   fos.flush();
   fos.close();

   scanPhoto(context, save_file.toString());
  } catch (Exception e) {
   ALog.e("TAG", "ERROR = " + e.getMessage());
  }

  return file_dir + "/" + str_date;
 }

 /**
  * A BitmapDrawable returns its own bitmap. Any other drawable is drawn into a new ARGB_8888
  * bitmap at its intrinsic size, with its bounds set to cover the whole canvas.
  */
 public static Bitmap drawableToBitmap(Drawable drawable) {
     if (drawable == null) {
         return null;
     } else if (drawable instanceof BitmapDrawable) {
         return ((BitmapDrawable) drawable).getBitmap();
     }

     int intrinsicWidth = drawable.getIntrinsicWidth();
     int intrinsicHeight = drawable.getIntrinsicHeight();

     // createBitmap rejects a width or height of zero or less, such as the -1 reported by a
     // drawable with no intrinsic size. In saveDrawableToCameraRoll this call happens before the
     // try, so that exception reaches the caller.
     Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
     Canvas canvas = new Canvas(bitmap);
     drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
     drawable.draw(canvas);
     return bitmap;
 } 

	
 public static String saveDrawableToCameraRoll(Context context, Drawable drawable)
 {
  // A null drawable gives a null bitmap here, and the check inside the try turns that into a
  // logged error.
  Bitmap bitmap = drawableToBitmap(drawable);
  
  File file_dir = new File(Environment.getExternalStorageDirectory(), "Hello Kitty Collage");
  if(!file_dir.exists())
  {
   file_dir.mkdirs();
  }

  Date cur_date = new Date();
  SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
  String str_date = df.format(cur_date) + ".jpg";
  File save_file = new File(file_dir, str_date);

  ALog.e("SaveToCameraRoll", "Dir: " + file_dir + ", Filename: " + str_date);

  try {
   if (bitmap == null) throw new IllegalArgumentException("bitmap is null");
   FileOutputStream fos = new FileOutputStream(save_file);
   bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
   fos.flush();
   fos.close();

   scanPhoto(context, save_file.toString());
  } catch (Exception e) {
   ALog.e("TAG", "ERROR = " + e.getMessage());
  }

  return file_dir + "/" + str_date;
 }
 
 public static String saveToCameraRollPath(Context context, byte[] _data)
 {
  File file_dir = new File(Environment.getExternalStorageDirectory().toString()
    + "/Hello Kitty Collage/path");
  if(!file_dir.exists())
  {
   file_dir.mkdirs();
  }

  Bitmap bitmap = null;
  try {
   // A null _data throws NullPointerException on _data.length. This catch logs it, and bitmap
   // stays null just as it does for an array that cannot be decoded.
   bitmap = BitmapFactory.decodeByteArray(_data, 0, _data.length);
  } catch (Exception e) {
   ALog.e("TAG", "ERROR = " + e.getMessage());
  }

  Date cur_date = new Date();
  SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
  String str_date = df.format(cur_date) + ".jpg";
  File save_file = new File(file_dir, str_date);

  ALog.e("SaveToCameraRoll", "Dir: " + file_dir + ", Filename: " + str_date);

  try {
   if (bitmap == null) throw new IllegalArgumentException("bitmap is null");
   FileOutputStream fos = new FileOutputStream(save_file);
   bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
   fos.flush();
   fos.close();

   scanPhoto(context, save_file.toString());
  } catch (Exception e) {
   ALog.e("TAG", "ERROR = " + e.getMessage());
  }

  return file_dir + "/" + str_date;
 }
 
 public static String saveToCameraRollToLot(Context context, byte[] _data, int _editedByHelloKittyCount)
 {
  File file_dir = new File(Environment.getExternalStorageDirectory().toString()
    + "/Hello Kitty Collage/hellokitty_to_tolot");
  if(!file_dir.exists())
  {
   file_dir.mkdirs();
  }

  Bitmap bitmap = null;
  try {
   bitmap = BitmapFactory.decodeByteArray(_data, 0, _data.length);
  } catch (Exception e) {
   ALog.e("TAG", "ERROR = " + e.getMessage());
  }

  Date cur_date = new Date();
  SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
  // The count comes after the timestamp; a count of 3 gives a name ending in _3.jpg. Saves made in
  // the same second with different counts therefore get different files.
  String str_date = df.format(cur_date) + "_" + _editedByHelloKittyCount + ".jpg";
  File save_file = new File(file_dir, str_date);

  ALog.e("SaveToCameraRoll", "Dir: " + file_dir + ", Filename: " + str_date);

  try {
   if (bitmap == null) throw new IllegalArgumentException("bitmap is null");
   FileOutputStream fos = new FileOutputStream(save_file);
   bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
   fos.flush();
   fos.close();

   scanPhoto(context, save_file.toString());
  } catch (Exception e) {
   ALog.e("TAG", "ERROR = " + e.getMessage());
  }

  return file_dir + "/" + str_date;
 }
 
 /**
  * Sends a media-scan broadcast carrying a file URI for the path, so the system media store
  * indexes the new JPEG. The save methods call it only after a successful write.
  */
 private static void scanPhoto(Context context, String imageFileName) {
  Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

  File f = new File(imageFileName);
  Uri contentUri = Uri.fromFile(f);
  mediaScanIntent.setData(contentUri);

  context.sendBroadcast(mediaScanIntent);
 }
}
