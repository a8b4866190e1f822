/*
 * Unpacks zip archives either to a directory or into the item-product table of a SQLite database.
 * The instance method copies the file entries of a zip file under a location prefix, while the two
 * static methods buffer each entry in memory and insert or update a TableItemProduct row keyed by
 * category and name. One static method reads a zip file and reports progress to whichever download
 * screen is open; the other reads an app asset. Font entries go to a folder on external storage
 * and are stored in the table by path instead of bytes, and every entry written to disk is first
 * checked with isInsideDirectory. Failures are logged and returned as false instead of thrown.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.TemplateScreenActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities.DownloadCategoryActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.web.WebStoreActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.NewEditPhotoActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class Decompress
{
	/**
	 * Path of the archive opened by unzip.
	 */
	private String _zipFile;
	/**
	 * Prefix that each entry name is appended to directly, so it needs a trailing separator:
	 * "/data/x/" + "a/b.png" gives "/data/x/a/b.png".
	 */
	private String _location;

	public Decompress(String zipFile, String location)
	{
		_zipFile = zipFile;
		_location = location;
	}

	/**
	 * Writes each file entry of _zipFile under _location. Errors are logged and give false, so the
	 * caller can tell that extraction stopped partway.
	 */
	public boolean unzip()
	{
		try
		{
			FileInputStream fin = new FileInputStream(_zipFile);
			ZipInputStream zin = new ZipInputStream(fin);
			try
			{
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null)
			{
				ALog.v("Decompress", "Unzipping " + ze.getName());

				// Directory entries write nothing; their folders are made later by mkdirs for the
				// files inside them.
				if (ze.isDirectory())
				{
				}
				else
				{
					File target = new File(_location + ze.getName());
					// Appending "." and taking the parent turns "/data/x/" into the directory
					// "/data/x" itself, so the check below uses the folder the prefix points into.
					File baseDir = new File(_location + ".").getAbsoluteFile().getParentFile();
					// Entries whose canonical path leaves baseDir, for example through ".."
					// segments, are logged and not written.
					if (baseDir != null && !isInsideDirectory(baseDir, target))
					{
						ALog.e("Decompress", "Skipping entry outside target directory: " + ze.getName());
						continue;
					}

					// Directory entries are skipped above, so parent folders are created here
					// before the file is written.
					File parentDir = target.getParentFile();
					if (parentDir != null)
					{
						parentDir.mkdirs();
					}
					FileOutputStream fout = new FileOutputStream(target);
					try
					{

					// reading and writing
					byte[] buffer = new byte[1024];
					int len;
					// read returns bytes of the current entry only, so this loop stops at the end
					// of each entry, not the end of the archive.
					while ((len = zin.read(buffer)) > 0)
					{
						fout.write(buffer, 0, len);
					}

					}
					finally
					{
						fout.close();
					}
					zin.closeEntry();
				}

			}
			}
			finally
			{
				zin.close();
			}
			// Reached only if every entry was read without an IOException; an archive with no
			// entries also returns true here.
			return true;
		}
		catch (FileNotFoundException e)
		{
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		catch (IOException e)
		{
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		return false;
	}

	/**
	 * Copies the stream to its end (read returns -1) in 1024-byte chunks and returns all bytes
	 * read. The stream is left open for the caller to close.
	 */
	public byte[] readBytes(InputStream inputStream) throws IOException
	{
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1)
		{
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}

	/**
	 * Reads the archive twice: a first stream only counts entries for progress, and a second one
	 * stores each non-empty file entry in TableItemProduct for categoryId. The type decides the
	 * handling: "template" entries become template JSON or resized images, "mask" entries matching
	 * certain names are skipped, "font" entries are written to disk and stored by path, and any
	 * other type is stored with its bytes under the entry name. Returns false on a read error, on
	 * any exception, or when the archive has no entries.
	 */
	public static boolean unzipToDatabase(SQLiteDatabase db, int categoryId, File zipFile, String type, String name)
	{
		ZipInputStream zin = null;
		ZipInputStream zinCount = null;
		try
		{
			ALog.e("unzipToDatabase", "zipFile exist:" + zipFile.exists());

			FileInputStream fin = new FileInputStream(zipFile);
			zin = new ZipInputStream(fin);
			FileInputStream finCount = new FileInputStream(zipFile);
			zinCount = new ZipInputStream(finCount);

			ZipEntry zeCount = null;
			int numberZipEntry = 0;
			
			// First pass: count the entries for progress reporting
			try
			{
				// Directory entries are counted too, so the count matches the entries the second
				// pass walks through. An EOFException ends the count early with the entries seen
				// so far.
				while ((zeCount = zinCount.getNextEntry()) != null)
				{

					numberZipEntry++;
					if (zeCount.isDirectory())
					{
						continue;
					}

					try
					{
						zinCount.closeEntry();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
			catch (EOFException e)
			{
				e.printStackTrace();
			}
			

			ALog.e("TAG", "unzip numberZipEntry: " + numberZipEntry);

			try
			{
				zinCount.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			ZipEntry zipEntryItem = null;

			int currentZipEntryUnzip = 0;
			int percent = 0;

			// Integer division: 3 entries give 33 per entry, 7 give 14; with no entries the step
			// is 100.
			if (numberZipEntry > 0)
			{
				percent = 100 / numberZipEntry;
			}
			else
			{
				percent = 100;
			}

			int progress = 0;

			// Each entry, directory or empty, advances progress before it is handled, so the bar
			// reaches 100 exactly on the last counted entry.
			while ((zipEntryItem = zin.getNextEntry()) != null)
			{
				ALog.v("Decompress", "Unzipping " + zipEntryItem.getName() + " Product type:" + type);

				currentZipEntryUnzip++;
				// The last entry sends 100 instead of the running sum, which with 3 entries would
				// stop at 99 (33+33+33).
				if (currentZipEntryUnzip == numberZipEntry)
				{
					// Progress goes only to the first of these screens that currently has an
					// instance (the detail screen only while it has a download).
					if (DownloadCategoryActivity.getInstance() != null && DownloadCategoryActivity.getInstance().getSaveDataToFile() != null)
					{
						DownloadCategoryActivity.getInstance().getSaveDataToFile().doProgress(100);
					}
					else if (WebStoreActivity.getInstance() != null)
					{
						WebStoreActivity.getInstance().getSaveDataToFile().doProgress(100);
					}
					else if (NewEditPhotoActivity.getInstance() != null)
					{
						NewEditPhotoActivity.getInstance().getSaveDataToFile().doProgress(100);
					}
				}
				else
				{
					progress += percent;
					if (DownloadCategoryActivity.getInstance() != null && DownloadCategoryActivity.getInstance().getSaveDataToFile() != null)
					{
						DownloadCategoryActivity.getInstance().getSaveDataToFile().doProgress(progress);
					}
					else if (WebStoreActivity.getInstance() != null)
					{
						WebStoreActivity.getInstance().getSaveDataToFile().doProgress(progress);
					}
					else if (NewEditPhotoActivity.getInstance() != null)
					{
						NewEditPhotoActivity.getInstance().getSaveDataToFile().doProgress(progress);
					}
				}

				if (zipEntryItem.isDirectory())
				{
					continue;
				}

				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

				// reading and writing
				byte[] buffer = new byte[1024];
				int len;

				try
				{
					// The whole entry is buffered in memory because it is stored as a byte array,
					// resized or written as one block below.
					while ((len = zin.read(buffer)) > 0)
					{
						outputStream.write(buffer, 0, len);

					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					
					// A read failure ends the whole unpack with false; for templates the template
					// screen is also flagged so it knows its images are incomplete.
					if (type.equals("template"))
					{
						if(TemplateScreenActivity.getInstance() != null)
						{
							TemplateScreenActivity.getInstance().setHasErrorImageTemp(true);
						}
						
						return false;
					}
					return false;
				}

				ALog.e("TableItemCategory id", "" + categoryId);

				byte[] outputByteArray = outputStream.toByteArray();
				// Zero-length entries are skipped by this test and never reach the table or the
				// disk.
				if (outputByteArray != null && outputByteArray.length > 0)
				{
					if (type.equals("template"))
					{
						// Entries from a "__MACOSX" folder are skipped for templates.
						if (zipEntryItem.getName().contains("__MACOSX"))
						{
							continue;
						}
						else
						{
							// Any entry whose name contains ".json" is taken as the template
							// description. If it does not parse, null is passed on to the template
							// screen.
							if (zipEntryItem.getName().contains(".json"))
							{
								String json = new String(outputByteArray, "UTF-8");
								ALog.i("template json", json + "___");
								JSONObject templateJSON = null;
								try
								{
									templateJSON = new JSONObject(json);
								}
								catch (JSONException e)
								{
									ALog.e("TAG", "ERROR = " + e.getMessage());
								}
								if (TemplateScreenActivity.getInstance() != null)
								{
									TemplateScreenActivity.getInstance().parseJSONAfterDownloaded(templateJSON);
								}

								try
								{
									zin.closeEntry();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
								try
								{
									outputStream.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}

								continue;
							}
							else
							{
								float scaleResize = 1;
								BitmapFactory.Options option = new BitmapFactory.Options();
								// With default options the full decode also fills outWidth with
								// the original image width, which the scale below needs.
								BitmapFactory.decodeByteArray(outputByteArray, 0, outputByteArray.length, option);
								Bitmap oldBit = BitmapUtil.resizeBitmap(outputByteArray);
								if (oldBit != null)
								{
									// Ratio of original to resized width: a 2000-pixel image
									// resized to 1000 gives 2.0; if resizing returns null the
									// scale stays 1 and the original bytes are kept.
									scaleResize = (float) option.outWidth / (float) oldBit.getWidth();
									outputByteArray = EncodeImageUtil.encodeBitmap(oldBit); 
									oldBit.recycle();
								}

								ALog.e("scaleResize", "" + scaleResize);

								// Looked up by category and entry name, so unpacking the same
								// archive again updates existing rows instead of adding
								// duplicates.
								int idPhoto = TableItemProduct.getIdOfItemProduct(db, categoryId, zipEntryItem.getName());

								if (idPhoto == TableItemProduct.ID_NONE)
								{

									TableItemProduct data = new TableItemProduct();
									data.setCategoryId(categoryId);
									data.setName(zipEntryItem.getName());
									data.setItemBytes(outputByteArray);
									data.setIsDeleted(0);
									idPhoto = (int) TableItemProduct.insertItemProduct(db, data);
									ALog.e("TABLE ITEM PRODUCT", "INSERT NEW ITEM " + data.getName() + " Byte size:" + outputByteArray.length);
								}
								else
								{
									TableItemProduct tableItemProduct = TableItemProduct.getItemById(db, idPhoto);
									tableItemProduct.setCategoryId(categoryId);
									tableItemProduct.setName(zipEntryItem.getName());
									tableItemProduct.setItemBytes(outputByteArray);
									tableItemProduct.setIsDeleted(0);
									TableItemProduct.updateItemProduct(db, tableItemProduct);
									ALog.e("TABLE ITEM PRODUCT", "UPDATE OLD ITEM: id:" + tableItemProduct.getName() + " Byte size:" + outputByteArray.length);
								}
								
								// The id and the scale are added in the same order for each image,
								// so the two SessionData lists line up entry by entry.
								SessionData.addItemId(idPhoto);
								SessionData.addScalePhoto(scaleResize);

								try
								{
									zin.closeEntry();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
								try
								{
									outputStream.close();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}

								continue;
							}
						}
					}
					else if (type.equals("mask"))
					{
						 // Mask entries whose names contain "568" or "__MACOSX" are skipped;
						 // getNextEntry moves past the unread remainder.
						 if((zipEntryItem.getName().contains("568") || zipEntryItem.getName().contains("__MACOSX")))
						 {
							 continue;
						 }
					}

					// The font folder is made on every non-empty entry of every type, not only for
					// fonts.
					File extStore = Environment.getExternalStorageDirectory();
					File fontDirectory = new File(extStore.toString() + "/Hello Kitty Collage/hellokittyfont");
					if (!fontDirectory.exists())
					{
						fontDirectory.mkdirs();
					}

					// The same canonical-path check as unzip, applied to font entries before they
					// are written under fontDirectory.
					if (type.equals("font") && !isInsideDirectory(fontDirectory, new File(fontDirectory + "/" + zipEntryItem.getName())))
					{
						ALog.e("Decompress", "Skipping entry outside font directory: " + zipEntryItem.getName());
						continue;
					}

					// Non-font rows are keyed by the bare entry name; for fonts this id is
					// replaced below by a lookup on the full file path.
					int idPhoto = TableItemProduct.getIdOfItemProduct(db, categoryId, zipEntryItem.getName());

					// The font file is written before the row is saved, so the row names a file
					// that already exists.
					if (type.equals("font"))
					{
						FileOutputStream fop = new FileOutputStream(fontDirectory + "/" + zipEntryItem.getName());
						fop.write(outputByteArray);
						fop.close();
						
						idPhoto = TableItemProduct.getIdOfItemProduct(db, categoryId, fontDirectory + "/" + zipEntryItem.getName());
						if(idPhoto == TableItemProduct.ID_NONE)
						{
							idPhoto = TableItemProduct.getIdOfItemProduct(db, categoryId, fontDirectory + "/" + zipEntryItem.getName());
						}
					}

					if (idPhoto == TableItemProduct.ID_NONE)
					{

						TableItemProduct data = new TableItemProduct();
						data.setCategoryId(categoryId);

						// Fonts store the file path as the name and null bytes; other types keep
						// the entry name and the raw bytes.
						if (type.equals("font"))
						{
							data.setName(fontDirectory + "/" + zipEntryItem.getName());
							data.setItemBytes(null);
						}
						else
						{
							data.setName(zipEntryItem.getName());
							data.setItemBytes(outputByteArray);
						}

						data.setIsDeleted(0);
						TableItemProduct.insertItemProduct(db, data);
						ALog.e("TABLE ITEM PRODUCT", "INSERT NEW ITEM " + data.getName() + " Byte size:" + outputByteArray.length);
					}
					else
					{
						TableItemProduct tableItemProduct = TableItemProduct.getItemById(db, idPhoto);
						tableItemProduct.setCategoryId(categoryId);
						if (type.equals("font"))
						{
							tableItemProduct.setName(fontDirectory + "/" + zipEntryItem.getName());
							tableItemProduct.setItemBytes(null);
						}
						else
						{
							tableItemProduct.setName(zipEntryItem.getName());
							tableItemProduct.setItemBytes(outputByteArray);
						}

						tableItemProduct.setIsDeleted(0);
						TableItemProduct.updateItemProduct(db, tableItemProduct);
						ALog.e("TABLE ITEM PRODUCT", "UPDATE OLD ITEM: id:" + tableItemProduct.getName() + " Byte size:" + outputByteArray.length);
					}
				}

				try
				{
					zin.closeEntry();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				try
				{
					outputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

			}

			try
			{
				zin.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// Counts every entry including directories, so false here means the archive held no
			// entries at all.
			if (currentZipEntryUnzip == 0)
			{
				ALog.e("TAG", "unzip false entryCount = 0 ");

				return false;
			}

			return true;
		}
		catch (FileNotFoundException e)
		{
			ALog.e("TAG", "ERROR FILE NOT FOUND= " + e.getMessage());
		}
		catch (Exception e)
		{
			ALog.e("TAG", "ERROR EXCEPTION= " + e.getMessage());

			e.printStackTrace();
		}
		finally
		{
			// Closing here also covers the early returns and exceptions above; closing a stream
			// that was already closed again has no effect.
			closeQuietly(zinCount);
			closeQuietly(zin);
		}

		ALog.e("TAG", "unzip false end ");
		return false;
	}

	/**
	 * Same storage rules as unzipToDatabase for font and other types, but reads an APK asset,
	 * reports no progress, and has no template or mask handling. Any exception returns false;
	 * otherwise false only when the asset zip has no entries.
	 */
	public static boolean unzipAssetToDatabase(Context context, SQLiteDatabase db, int categoryId, String nameZipFile, String productType)
	{
		int entryCount = 0;
		InputStream inGiftBag = null;
		ZipInputStream zipInGiftBag = null;

		try
		{
			inGiftBag = context.getAssets().open(nameZipFile);

			zipInGiftBag = new ZipInputStream(inGiftBag);
			ZipEntry zipEntryGiftBag = null;
			while ((zipEntryGiftBag = zipInGiftBag.getNextEntry()) != null)
			{
				ALog.v("Decompress", "Unzipping " + zipEntryGiftBag.getName());
				// Directory entries count as well, so an archive holding only folders still
				// returns true.
				entryCount++;
				if (zipEntryGiftBag.isDirectory())
				{
					continue;
				}

				ByteArrayOutputStream inputStream = new ByteArrayOutputStream();

				// reading and writing
				byte[] buffer = new byte[1024];
				int len;
				while ((len = zipInGiftBag.read(buffer)) > 0)
				{
					inputStream.write(buffer, 0, len);

				}

				ALog.e("TableItemCategory id", "" + categoryId);

				byte[] outputByteArray = inputStream.toByteArray();
				if (outputByteArray != null && outputByteArray.length > 0)
				{

					File extStore = Environment.getExternalStorageDirectory();
					File fontDirectory = new File(extStore.toString() + "/Hello Kitty Collage/hellokittyfont");
					if (!fontDirectory.exists())
					{
						fontDirectory.mkdirs();
					}

					if (productType.equals("font") && !isInsideDirectory(fontDirectory, new File(fontDirectory + "/" + zipEntryGiftBag.getName())))
					{
						ALog.e("Decompress", "Skipping entry outside font directory: " + zipEntryGiftBag.getName());
						continue;
					}

					if (productType.equals("font"))
					{
						FileOutputStream fop = new FileOutputStream(fontDirectory + "/" + zipEntryGiftBag.getName());

						fop.write(outputByteArray);
						fop.close();
					}

					// Fonts are keyed by full file path and other types by entry name, matching
					// the name saved in the row below.
					int idPhoto = TableItemProduct.getIdOfItemProduct(db, categoryId, productType.equals("font") ? fontDirectory + "/" + zipEntryGiftBag.getName() : zipEntryGiftBag.getName());

					if (idPhoto == TableItemProduct.ID_NONE)
					{

						TableItemProduct data = new TableItemProduct();
						data.setCategoryId(categoryId);

						if (productType.equals("font"))
						{
							data.setName(fontDirectory + "/" + zipEntryGiftBag.getName());
							data.setItemBytes(null);
						}
						else
						{
							data.setName(zipEntryGiftBag.getName());
							data.setItemBytes(inputStream.toByteArray());
						}

						data.setIsDeleted(0);
						TableItemProduct.insertItemProduct(db, data);
						ALog.e("TABLE ITEM PRODUCT", "INSERT NEW ITEM:" + data.getName());
					}
					else
					{
						TableItemProduct tableItemProduct = TableItemProduct.getItemById(db, idPhoto);
						tableItemProduct.setCategoryId(categoryId);
						if (productType.equals("font"))
						{
							tableItemProduct.setName(fontDirectory + "/" + zipEntryGiftBag.getName());
							tableItemProduct.setItemBytes(null);
						}
						else
						{
							tableItemProduct.setName(zipEntryGiftBag.getName());
							tableItemProduct.setItemBytes(inputStream.toByteArray());
						}

						tableItemProduct.setIsDeleted(0);
						TableItemProduct.updateItemProduct(db, tableItemProduct);
						ALog.e("TABLE ITEM PRODUCT", "UPDATE OLD ITEM: id:" + idPhoto);
					}
				}

				zipInGiftBag.closeEntry();
				inputStream.close();
			}
			zipInGiftBag.close();
		}
		catch (FileNotFoundException e)
		{
			ALog.e("TAG", "ERROR = " + e.getMessage());
			return false;
		}
		catch (IOException e)
		{
			ALog.e("TAG", "ERROR = " + e.getMessage());
			return false;
		}
		catch (Exception e)
		{
			ALog.e("TAG", "ERROR = " + e.getMessage());
			return false;
		}
		finally
		{
			closeQuietly(zipInGiftBag);
			closeQuietly(inGiftBag);
		}

		// Reached only after the loop ended without an exception.
		if (entryCount == 0)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Compares canonical paths, which resolve "." and ".." segments and symbolic links, so a name
	 * like "../x" is judged by where it really lands. Throws IOException if a path cannot be
	 * resolved.
	 */
	private static boolean isInsideDirectory(File directory, File target) throws IOException
	{
		String dirPath = directory.getCanonicalPath();
		// The trailing separator stops a sibling such as "/a/fontX/f.ttf" from matching the
		// directory "/a/font".
		if (!dirPath.endsWith(File.separator))
		{
			dirPath = dirPath + File.separator;
		}
		return target.getCanonicalPath().startsWith(dirPath);
	}

	/**
	 * Closes the stream if it is not null and only prints an IOException, so a close failure never
	 * replaces the method's result.
	 */
	private static void closeQuietly(Closeable closeable)
	{
		if (closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads a whole JSON file, passes the parsed object to the template screen if one is open, and
	 * returns the raw text. Returns null if reading fails; a parse error is logged and the text is
	 * still returned.
	 */
	private String loadJSONFile(File file)
	{
		String json = null;
		try
		{
			FileInputStream fis = new FileInputStream(file);
			// available() gives the number of bytes left to read, which sizes the buffer for a
			// single read of the whole file.
			int lengthFile = fis.available();
			byte[] buffer = new byte[lengthFile];
			fis.read(buffer);
			fis.close();
			json = new String(buffer, "UTF-8");
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
			return null;
		}

		ALog.i("template json", json + "___");
		JSONObject templateJSON = null;
		try
		{
			templateJSON = new JSONObject(json);

			if (TemplateScreenActivity.getInstance() != null)
			{
				TemplateScreenActivity.getInstance().parseJSONAfterDownloaded(templateJSON);
			}
		}
		catch (JSONException e)
		{
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}

		return json;
	}
}
