/*
 * Seeds the app's SQLite database from bundled assets with default backgrounds, fonts, stamps and
 * collage templates, as a background task guarded by two boolean flags in SharedPreferences.
 * onPreExecute reads both flags once, and doInBackground uses them to choose between a full seed
 * and a templates-only seed. Each create method reads an asset XML index, stores one item category
 * per entry through insertNewDefaultItemCategory, and advances a shared progress counter.
 * Templates are created last, because insertTemplateToDb looks up the background, stamp and font
 * categories written before it. onPostExecute sets the flags and may open the home screen.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItem;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TablePhoto;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableTemplateFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableText;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.HomeScreenActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.TemplateScreenActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.TextDrawable;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.BitmapUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.Decompress;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.EncodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.JSONUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.NewXmlReader;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.ParcelableBundleArrayList;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDatabase extends AsyncTask<Void, Void, Void> {
	/**
	 * Preview icons for default stamp categories, indexed by each entry's position in
	 * stamp_default.xml, so that index has to hold at least as many drawables as the XML lists.
	 */
	public static final int [] LIST_ICON_STAMP_DEFAULT	 		= new int[]{R.drawable.icon_stamp_lunch,
																			R.drawable.icon_stamp_70_s};
	/**
	 * Preview icons for default background categories, matched to background_default.xml entries
	 * by position, the same way as the stamp icons.
	 */
	public static final int [] LIST_ICON_BACKGROUND_DEFAULT	 	= new int[]{R.drawable.icon_bg_lunch,
																			R.drawable.icon_bg_70_s};
	/**
	 * Preference key that is true once the full seed (backgrounds, fonts, stamps and templates)
	 * has finished.
	 */
	public static final String IS_UPDATED = "is_updated";
	/**
	 * Preference key that is true once the default templates have been rebuilt. It can be false
	 * while IS_UPDATED is true, which triggers a templates-only run.
	 */
	public static final String IS_UPDATED_TEMP_V8 = "is_updated_temp_v8";
	/**
	 * mPercent is the running progress on a 0–360 scale (360 shows as 100). mChange is the step
	 * added per entry, and mChangeSum is the share of that scale given to one create method.
	 */
	float mPercent, mChange, mChangeSum;
	/**
	 * Last scale value passed to the display loop. The next call to setTextProgress resumes
	 * counting from it.
	 */
	int mOldPercent;
	private Context mContext;
	private ProgressDialog mDialog;
	private Activity mUpdateActivity;
	private TextView mTvPercent;
	/**
	 * When true, onPostExecute only dismisses the dialog and does not open the home screen.
	 */
	private boolean mInNewEditPhoto=false;
	private boolean mUpdated;
	private boolean mUpdatedTempV8;
	/**
	 * Constructor for the update screen: progress is shown as a number in tvPercent via
	 * mUpdateActivity's UI thread, and there is no dialog.
	 */
	public UpdateDatabase(Activity mUpdateActivity, Context context, TextView tvPercent)
	{
		mContext	= context;
		mTvPercent	= tvPercent;
		this.mUpdateActivity		= mUpdateActivity;
		mPercent		= 0;
		mChange		= 0;
		mChangeSum	= 0;
	}
	/**
	 * Constructor for use with a progress dialog. With no TextView, setTextProgress only paces the
	 * work and does not show numbers.
	 */
	public UpdateDatabase(Context context, Boolean isNewEditPhoto, ProgressDialog dialog)
	{
		mContext				= context;
		mInNewEditPhoto	= isNewEditPhoto;
		mDialog						= dialog;
		mPercent				= 0;
		mChange				= 0;
		mChangeSum			= 0;
	}
	
	/**
	 * Runs on the UI thread before the work starts. It snapshots both flags into fields so that
	 * doInBackground and onPostExecute act on the same values, and it shows the dialog only when
	 * there is something to do.
	 */
	@Override
	protected void onPreExecute() {
		final SharedPreferences prefs 	= mContext.getSharedPreferences(SessionData.HK_PREFS, Context.MODE_PRIVATE);
		mUpdated 				= prefs.getBoolean(IS_UPDATED, false);
		mUpdatedTempV8 	= prefs.getBoolean(IS_UPDATED_TEMP_V8, false);
		
		if ((!mUpdated || !mUpdatedTempV8) && mDialog!=null){
			mDialog.setMessage(mContext.getResources().getString(R.string.msg_update_database));
			mDialog.setCancelable(false);
			mDialog.show();
		}
		super.onPreExecute();
	}
	/**
	 * Chooses the seeding path from the flags captured in onPreExecute. The flags are written only
	 * in onPostExecute, so a run that never reaches it is repeated in full on the next launch.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		// One writable handle is shared by every insert below.
		SQLiteDatabase db = SessionData.getWriteableDb();
		// clean up the previous data init
		if (!mUpdatedTempV8){
			// Clears template rows before any template insert below, so the default templates are
			// not added a second time on top of an earlier seed.
			TableTemplateFile.deleteAllTemplate(db);
		}
		
		// Full seed. Each of the four create methods consumes mChangeSum = 90 of the 360 scale, so
		// together they reach 360, which displays as 100.
		if (!mUpdated){
			// create data
			setTextProgress(0);
			mChangeSum = 90;
			createNewDefaultBackground(db);
			createNewDefaultFont(db);
			createNewDefaultStamp(db);
			// Templates go last, because insertTemplateToDb resolves backgrounds, stamps and fonts
			// by product identifier among the categories created just above.
			createDefaultTemplate(db);
		}
		// Templates-only path. createDefaultTemplate alone gets the whole 360 budget.
		if (mUpdated && !mUpdatedTempV8){
			// insert default templates only
			setTextProgress(0);
			mChangeSum = 360;
			createDefaultTemplate(db);
		}
			
		return null;
	}
	/**
	 * Runs on the UI thread after the work. Each flag is set only if it was false at start; commit
	 * writes synchronously.
	 */
	@Override
	protected void onPostExecute(Void result) {
		if (mDialog!=null){
			mDialog.dismiss();
		}
		if (!mUpdated){
			mContext.getSharedPreferences(SessionData.HK_PREFS, Context.MODE_PRIVATE).edit().putBoolean(IS_UPDATED,
					true).commit();
		}
		if (!mUpdatedTempV8){
			mContext.getSharedPreferences(SessionData.HK_PREFS, Context.MODE_PRIVATE).edit().putBoolean(IS_UPDATED_TEMP_V8,
					true).commit();
		}
		// mContext is cast to Activity here, so on this path the context passed in has to be an
		// Activity.
		if (!mInNewEditPhoto) {
			// go to main screen
			Intent intent = new Intent(mContext, HomeScreenActivity.class);
			mContext.startActivity(intent);
			((Activity) mContext).finish();
		}
		super.onPostExecute(result);
		
	}
	/**
	 * Steps the shown percentage from mOldPercent up to ceil(changeProgress), inclusive, sleeping
	 * 15 ms per step, so the count animates even when the work itself is fast. Each scale value i
	 * shows as (int)(i / 3.6). For example, 180 shows 50 and 360 shows 100.
	 */
	public void setTextProgress(float changeProgress){
		int nextPercent=(int) Math.ceil(changeProgress);
		int t;
		// The start value repeats the previous call's end value, so each boundary is shown twice.
		// That is harmless because the text is only replaced.
		for (int i=mOldPercent;i<=nextPercent;i++){
			// Dividing by 3.6 maps the 0–360 scale onto 0–100, and the int cast truncates the
			// result: 7 / 3.6 = 1.94, which shows as 1.
			t=(int) ((float) i/3.6);
			final int percentText =t;
			// Updates go through runOnUiThread because this method runs on the background thread,
			// and a view may only be changed on the UI thread.
			if (mTvPercent!=null){
				final Runnable runnable=new Runnable() {
					
					@Override
					public void run() {
						
						mTvPercent.setText(percentText+"");
					}
				};
				mUpdateActivity.runOnUiThread(runnable);
			}
			// The sleep happens on every step, whether or not a TextView is attached.
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Remembers where the count stopped, so the next call continues from here and does not
		// restart at 0.
		mOldPercent=nextPercent;
	}
	/**
	 * Creates stamp categories from stamp_default.xml. The budget of mChangeSum is split evenly
	 * between parsing and inserting: with 2 entries and 90, each parse step adds 22.5 and each
	 * insert step adds 22.5, for 90 in total.
	 */
	public void createNewDefaultStamp(SQLiteDatabase db) {

		String xmlString = null;
		
		AssetManager assetManager = mContext.getAssets();
		try {
			 // The whole asset is read in one call, into a buffer sized by available(), then
			 // turned into a String with the platform's default charset.
			 InputStream inputStream = assetManager.open("stamp_default/stamp_default.xml");
             int size = inputStream.available();
             byte[] buffer = new byte[size];
             inputStream.read(buffer);
             inputStream.close();

             xmlString = new String(buffer);
		} catch (IOException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		
		NewXmlReader rd = new NewXmlReader();
		Bundle xmlRoot = rd.getBundleFromXML(xmlString);
		ArrayList<String> mListName = new ArrayList<String>();
		ArrayList<String> mListZipName = new ArrayList<String>();
		ArrayList<String> mListProductID = new ArrayList<String>();
		// The XML reader yields a single Bundle when there is one <stamp> element and a
		// ParcelableBundleArrayList when there are several, so both shapes are handled.
		Bundle stampBundle = xmlRoot.getBundle("stamp-list");
		Object obj = stampBundle.getParcelable("stamp");
		// a single entry adds no progress while parsing
		int divisor = 2;
		// A single entry skips the parsing share, so divisor 1 gives its whole budget to the one
		// insert step.
		if (obj instanceof Bundle) {
			Bundle mBundle = (Bundle) obj;
			mListName.add(mBundle.getString("name"));
			mListZipName.add(mBundle.getString("zipname"));
			mListProductID.add(mBundle.getString("productid"));
			ALog.i("parse stamp", "instanceof");
			divisor = 1;
			
		} else {
			ParcelableBundleArrayList mBundleArray = (ParcelableBundleArrayList) obj;
			// Half of the budget is spread across the parsed entries. n entries of mChangeSum /
			// (2n) each add up to mChangeSum / 2.
			mChange		= mChangeSum/ (mBundleArray.size()*2);
			for (int i = 0; i < mBundleArray.size(); i++) {				
				mPercent+=mChange;
				setTextProgress(mPercent);
				mListName.add(mBundleArray.get(i).getString("name"));
				mListZipName.add(mBundleArray.get(i).getString("zipname"));
				mListProductID.add(mBundleArray.get(i).getString("productid"));
				ALog.i("parse stamp", "bundle list");
			}
		}

		try {
			// Per-insert step. It covers the remaining half of the budget in the list case and all
			// of it in the single case.
			mChange		= mChangeSum/ (mListZipName.size()*divisor);
			for(int i=0;i<mListZipName.size();i++)
			{
				mPercent+=mChange;
				setTextProgress(mPercent);
				String folder_inside_ZipName="stamp_default/"+mListZipName.get(i);
				// encode product identifier
				String productIdentifier = URLEncoder.encode(mListProductID.get(i), "utf-8");
				String name = mListName.get(i);
				//encode drawable
				byte[] previewBytes = EncodeImageUtil
						.encodeDrawable(mContext.getResources().getDrawable(
								LIST_ICON_STAMP_DEFAULT[i]));
				// The zip path is relative to the assets folder, as in stamp_default/<zipname>.
				insertNewDefaultItemCategory(db,
						productIdentifier, previewBytes, folder_inside_ZipName,"stamp", name);
			}
			
		} catch (IOException ex) {
			ALog.e("TAG", "ERROR = " + ex.getMessage());
		}
	}
	/**
	 * Same pattern as createNewDefaultStamp, for background_default.xml and its icons, stored
	 * under product type "background".
	 */
	public void createNewDefaultBackground(SQLiteDatabase db) {
		String xmlString = null;
		
		AssetManager assetManager = mContext.getAssets();
		try {
			 InputStream inputStream = assetManager.open("background_default/background_default.xml");
             int size = inputStream.available();
             byte[] buffer = new byte[size];
             inputStream.read(buffer);
             inputStream.close();

             xmlString = new String(buffer);
		} catch (IOException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		
		NewXmlReader rd = new NewXmlReader();
		Bundle xmlRoot = rd.getBundleFromXML(xmlString);
		ArrayList<String> mListName = new ArrayList<String>();
		ArrayList<String> mListZipName = new ArrayList<String>();
		ArrayList<String> mListProductID = new ArrayList<String>();
		Bundle stampBundle = xmlRoot.getBundle("background-list");
		Object obj = stampBundle.getParcelable("background");
		// a single entry adds no progress while parsing
		int divisor = 2;
		if (obj instanceof Bundle) {
			Bundle mBundle = (Bundle) obj;
			mListName.add(mBundle.getString("name"));
			mListZipName.add(mBundle.getString("zipname"));
			mListProductID.add(mBundle.getString("productid"));
			ALog.i("parse stamp", "instanceof");
			divisor = 1;
			
		} else {
			ParcelableBundleArrayList mBundleArray = (ParcelableBundleArrayList) obj;
			mChange		= mChangeSum/ (mBundleArray.size()*2);
			for (int i = 0; i < mBundleArray.size(); i++) {				
				mPercent+=mChange;
				setTextProgress(mPercent);
				mListName.add(mBundleArray.get(i).getString("name"));
				mListZipName.add(mBundleArray.get(i).getString("zipname"));
				mListProductID.add(mBundleArray.get(i).getString("productid"));
				ALog.i("parse stamp", "bundle list");
			}
		}

		try {
			mChange		= mChangeSum/ (mListZipName.size()*divisor);
			for(int i=0;i<mListZipName.size();i++)
			{

				mPercent+=mChange;
				setTextProgress(mPercent);
				
				String folder_inside_ZipName="background_default/"+mListZipName.get(i);

				// encode product identifier
				String productIdentifier = URLEncoder.encode(mListProductID.get(i), "utf-8");
				String name = mListName.get(i);
				//encode drawable
				byte[] previewBytes = EncodeImageUtil
						.encodeDrawable(mContext.getResources().getDrawable(
								LIST_ICON_BACKGROUND_DEFAULT[i]));
				insertNewDefaultItemCategory(db,
						productIdentifier, previewBytes, folder_inside_ZipName,"background", name);
			}
		} catch (IOException ex) {
			 ALog.e("TAG", "ERROR = " + ex.getMessage());
		}
	}
	
	/**
	 * Same pattern for font_default.xml, except that fonts store no preview image and a missing
	 * product id is kept as null rather than encoded.
	 */
	public void createNewDefaultFont(SQLiteDatabase db) {
		String xmlString = null;
		
		AssetManager assetManager = mContext.getAssets();
		try {
			 InputStream inputStream = assetManager.open("font_default/font_default.xml");
             int size = inputStream.available();
             byte[] buffer = new byte[size];
             inputStream.read(buffer);
             inputStream.close();

             xmlString = new String(buffer);
		} catch (IOException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		
		NewXmlReader rd = new NewXmlReader();
		Bundle xmlRoot = rd.getBundleFromXML(xmlString);
		ArrayList<String> mListName = new ArrayList<String>();
		ArrayList<String> mListZipName = new ArrayList<String>();
		ArrayList<String> mListProductID = new ArrayList<String>();
		Bundle stampBundle = xmlRoot.getBundle("font-list");
		Object obj = stampBundle.getParcelable("font");
		// a single entry adds no progress while parsing
		int divisor = 2;
		if (obj instanceof Bundle) {
			Bundle mBundle = (Bundle) obj;
			mListName.add(mBundle.getString("name"));
			mListZipName.add(mBundle.getString("zipname"));
			mListProductID.add(mBundle.getString("productid"));
			ALog.i("parse font", "instanceof");
			divisor = 1;
			
		} else {
			ParcelableBundleArrayList mBundleArray = (ParcelableBundleArrayList) obj;
			mChange		= mChangeSum/ (mBundleArray.size()*2);
			for (int i = 0; i < mBundleArray.size(); i++) {				
				mPercent+=mChange;
				setTextProgress(mPercent);
				mListName.add(mBundleArray.get(i).getString("name"));
				mListZipName.add(mBundleArray.get(i).getString("zipname"));
				mListProductID.add(mBundleArray.get(i).getString("productid"));
				ALog.i("parse font", "bundle list");
			}
		}
		try {
			mChange		= mChangeSum/ (mListZipName.size()*divisor);
			for(int i=0;i<mListZipName.size();i++)
			{
				mPercent+=mChange;
				setTextProgress(mPercent);
				String folder_inside_ZipName="font_default/"+mListZipName.get(i);
				// encode product identifier
				String productIdentifier = mListProductID.get(i);
				// URLEncoder is called only on a non-null identifier.
				if (productIdentifier != null) {
					productIdentifier = URLEncoder.encode(
							mListProductID.get(i), "utf-8");
				}
				String name = mListName.get(i);
				insertNewDefaultItemCategory(db,
						productIdentifier, null, folder_inside_ZipName,"font", name);
			}
		} catch (IOException ex) {
			ALog.e("TAG", "ERROR = " + ex.getMessage());
		}
	}
	/**
	 * Inserts or refreshes one default category, then unpacks its asset zip into rows linked to
	 * that category. An existing row found by identifier keeps its id and is updated in place, and
	 * a new row takes the id that insertItemCategory returns.
	 */
	public void insertNewDefaultItemCategory(SQLiteDatabase db, String productIdentifier ,byte[] previewBytes,
			String zipName, String productType,String name) {
		// get nullable item category
		TableItemCategory checkOldCategory = TableItemCategory
				.getItemCategoryByIdentifier(db,
						productIdentifier);

		// Records whether the lookup found a row, which decides between update and insert below.
		boolean checkUpdate=false;
		if (checkOldCategory == null) {
			checkOldCategory = new TableItemCategory();
		}
		else
			checkUpdate=true;

		checkOldCategory.setName(name);
		checkOldCategory.setPreview(previewBytes);
		checkOldCategory.setProductType(productType);
		checkOldCategory.setProductIdentifier(productIdentifier);
		checkOldCategory.setIsDeleted(0);
		checkOldCategory.setIsDefault(1);
		
		// For an existing row this id is used as is. For a new one it is replaced by the insert
		// result.
		long categoryId=checkOldCategory.getId();
		if (checkUpdate){
			TableItemCategory.updateItemCategory(db, checkOldCategory);
		}else{
			categoryId = TableItemCategory.insertItemCategory(db, checkOldCategory);
		}
		

		// The id is narrowed to int, as the unzip and delete calls take it.
		boolean isUnzipFile = Decompress.unzipAssetToDatabase(mContext, db, (int) categoryId,
				zipName, productType);
		// The category is deleted whenever unpacking reports failure, whether it was just inserted
		// or already existed, so no category is left pointing at missing items. An exception from
		// the delete is only logged.
		if (!isUnzipFile) {
			// if unzip file failed then delete category
			try {
				TableItemCategory.deleteCategory(db, (int) categoryId);
			} catch (Exception e) {
				 ALog.e("TAG", "ERROR = " + e.getMessage());
			}
		}

	}

	/**
	 * Reads one template zip from assets fully into memory: the .json entry becomes the layout
	 * description, and every other non-empty entry is kept as an image. Afterwards it writes the
	 * whole template through insertTemplateToDb. It returns true only when no exception occurred
	 * and at least one entry was read; directory entries count toward that total.
	 */
	public boolean unzipAssetTemplateToDb(Context context,
			SQLiteDatabase db, String assetFile, byte[] previewByte) {
		boolean isUnZip = true;
		int count = 0;
		ZipInputStream zis = null;
		try {
			InputStream is = context.getAssets().open(assetFile);
			zis = new ZipInputStream(is);
			ZipEntry ze;
			// The 1 KB buffer is reused for every entry, and baos gathers each entry's full
			// content.
			byte[] buffer = new byte[1024];
			JSONObject jsonObj = null;
			ArrayList<String> fileNames = new ArrayList<String>();
			ArrayList<byte[]> fileBytes = new ArrayList<byte[]>();
			ArrayList<Float> fileScale=new ArrayList<Float>();
			// getNextEntry positions the stream at the next entry, and read then returns only that
			// entry's bytes until it ends.
			while ((ze = zis.getNextEntry()) != null) {

				ALog.v("Decompress", "Unzipping " + ze.getName());
				count++;
				// Directories have no content to store, but they still count toward the non-empty
				// check on return.
				if (ze.isDirectory()) {
					continue;
				}
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
				    int len;
				    
				    
				    while ((len=zis.read(buffer)) > 0) {
				        baos.write(buffer, 0, len);
				    }
				    byte[] unzipBytes=baos.toByteArray();
					  
				    // Empty entries are ignored and go into neither list.
				    if (unzipBytes!=null && unzipBytes.length > 0){
				    	// the json entry describes the template
				    	if (ze.getName().contains(".json")){
				    		// If more than one .json entry exists, the last one parsed wins. A
				    		// parse error leaves jsonObj as it was.
				    		String data=new String(unzipBytes,"UTF-8");
				    		ALog.i("template json", data + "___");
				    		try {
								jsonObj = new JSONObject(data);
								
							} catch (JSONException e){
								ALog.e("TAG", "ERROR = " + e.getMessage());
							}
		
						} else {
							//photo
							BitmapFactory.Options options = new BitmapFactory.Options();
							// This decode only fills options.outWidth with the original pixel
							// width, which is needed for the scale below.
							BitmapFactory.decodeByteArray(unzipBytes, 0, unzipBytes.length, options);
							int photo_width=options.outWidth;
							float scale_resize=1;
							// If the image is resized, its smaller encoded bytes replace the
							// originals and the scale records the shrink.
							Bitmap bmResize=BitmapUtil.resizeBitmap(unzipBytes);
							if (bmResize!=null){
								
								
								// Original width divided by resized width: a 1200 px image resized
								// to 600 px gives 2.0. insertTemplateToDb multiplies the photo's
								// zoom by this to keep its displayed size. With no resize, the
								// scale stays 1.
								scale_resize=(float)photo_width/bmResize.getWidth();
								unzipBytes = EncodeImageUtil.encodeBitmap(bmResize);
								
							
							}
							ALog.e("scaleResize", scale_resize + "");
							// The three lists are filled together, so one index matches a name to
							// its bytes and scale, and insertTemplateToDb relies on that.
							fileNames.add(ze.getName());
							fileBytes.add(unzipBytes);
							fileScale.add(scale_resize);
						}
				    }
					

				
				zis.closeEntry();
				baos.close();
			}
			zis.close();
			insertTemplateToDb(db, jsonObj, previewByte, fileNames, fileBytes, fileScale);
		} catch (FileNotFoundException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
			isUnZip = false;
		} catch (IOException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
			isUnZip = false;
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
			isUnZip = false;
		} finally {
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
		}
		// count != 0 separates an empty or unreadable archive from a real one.
		return isUnZip && count != 0;
	}
	
	// save template data to database
	@SuppressLint("NewApi")
	public int insertTemplateToDb(SQLiteDatabase db, JSONObject json, byte[] previewByte,
			ArrayList<String> fileNames, ArrayList<byte[]> fileBytes, ArrayList<Float> fileScale) {

		// Writes one template row, then one row per layout object, scaled from the JSON canvas to
		// this screen, and returns the new template id as an int. The template row is inserted
		// before the objects so they can reference its id.
		long lastTemplateId = 0;
		// get screen size.
		int device_width = 0;
		int device_height = 0;
		int	json_width	= JSONUtil.getIntFromJSON(json, "width");
		int	json_height	= JSONUtil.getIntFromJSON(json, "height");
		float ratio_width=1;
		float ratio_height=1;
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		android.graphics.Point size = new Point();
		try {
			display.getSize(size);
		} catch (java.lang.NoSuchMethodError ignore) { // Older device
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
		// The device width comes from getSize on API 13 and later, and from the older
		// getWidth/getHeight calls before that.
		if (Build.VERSION.SDK_INT >= 13) {
			Point size1 = new Point();
			display.getSize(size1);
			device_width = size1.x;
			device_height = size1.y;
		} else {
			device_width = display.getWidth(); // deprecated
			device_height = display.getHeight(); // deprecated
		}
		
		mContext.getResources().getDimension(
				R.dimen.new_edit_bottom_bar_height);
		BitmapDrawable d = (BitmapDrawable) mContext.getResources().getDrawable(
				R.drawable.hk_navigationbar_2x);
		Bitmap bm = d.getBitmap();
		int navigation_height = bm.getHeight();
		// Both ratios are taken from the device width: the canvas height is assumed to be 1.37
		// times the width. With a 720 px wide device and a 320×438 template, ratio_width = 2.25
		// and ratio_height = 986.4 / 438 ≈ 2.25. Without a positive width and height, both ratios
		// stay 1.
		if (json_width>0 && json_height>0){
			ratio_height=(float)device_width*1.37f/json_height;
			ratio_width=(float)device_width/json_width;
			ALog.e("ratio screen", json_height + ":" + json_width+"||"+ratio_height+":"+ratio_width);
			
		}
		// save template
		TableTemplateFile templateFile = new TableTemplateFile();
		// The created time is stored as the Date's toString text.
		templateFile.setCreatedTime(Calendar.getInstance().getTime()
				.toString());
		templateFile.setIsDeleted(0);
		templateFile.setIsDefault(1);
		// save preview bytes
		templateFile.setPreviewBytes(previewByte);
		

		// save template background
		String bgName = JSONUtil.getStringFromJSON(
				JSONUtil.getJSONObjectFromJSON(json, "background"), "name");
		String bgProIden =JSONUtil.getStringFromJSON(
				JSONUtil.getJSONObjectFromJSON(json, "background"), "product_identifier");
		// The background is linked only when its identifier is present and matches a category
		// already seeded.
		if (bgProIden != null) {
			try {
				bgProIden = URLEncoder.encode(bgProIden, "utf-8");

			} catch (UnsupportedEncodingException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			ALog.e("bgProIden", bgProIden);
			TableItemCategory category = TableItemCategory
					.getItemCategoryByIdentifier(db, bgProIden);
			if (category != null) {
				templateFile.setBackgroundCategoryId(category.getId());
				
				// A name with both "-" and "." has the text from the first "-" up to the first "."
				// removed everywhere it occurs: "bg01-large.png" becomes "bg01.png". Any other
				// name is looked up under the "fullsize/" folder.
				if (bgName.contains("-") && bgName.contains(".")) {
					bgName = bgName.replace(bgName.substring(bgName.indexOf("-"), bgName.indexOf(".")), "");
				} else {
					bgName = "fullsize/" + bgName;
					
				}
				ALog.e("bgName", bgName);
				templateFile.setBackgroundFileName(bgName);
				// If the product is found, the background image bytes are copied into the template
				// row itself.
				TableItemProduct item = TableItemProduct.getItemProduct(db,
						category.getId(), bgName);
				if (item != null) {
					ALog.e("bgItem", item.getId() + "_"
							+ item.getItemBytes().length);
					templateFile.setBackgroundBytes(item.getItemBytes());
				}

			}
		}
		// The template id returned here is stored as the template id of every stamp, text and
		// photo below.
		lastTemplateId = TableTemplateFile.insertFile(db, templateFile);
		
				
		
		// The geometric mean of the two ratios serves as a single uniform zoom. With the 2.25 and
		// ≈2.25 example above, it is about 2.25.
		float zoom=(float) Math.sqrt(ratio_width*ratio_height);
		try {
			// A JSONException stops the remaining objects, but rows already inserted, including
			// the template, stay in place.
			JSONArray objArray = json.getJSONArray("objArray");
			// The array index becomes each object's z-order, so the JSON order decides stacking.
			for (int i = 0; i < objArray.length(); i++) {
				JSONObject itemTemp=objArray.getJSONObject(i);
				String typeObj=JSONUtil.getStringFromJSON(itemTemp, "type");
				// getStringFromJSON's result is compared with equals on it, so every object needs
				// a "type" string.
				if (typeObj.equals("stamp")){
					TableItem item = new TableItem();
					item.setTemplateId((int) lastTemplateId);
					String nameItem=JSONUtil.getStringFromJSON(
							JSONUtil.getJSONObjectFromJSON(itemTemp, typeObj), "name");
					// Keeps only the part after the last "-" and strips leading zeros, so
					// "stamp-007" becomes "7", which is the item name looked up in the category.
					if (nameItem.contains("-")){
						nameItem=nameItem.substring(nameItem.lastIndexOf("-")+1);
						while (nameItem.startsWith("0")){
							nameItem=nameItem.substring(1);
						}
					}
					
					ALog.e("stamp name", nameItem);
					String pidItem=JSONUtil.getStringFromJSON(
							JSONUtil.getJSONObjectFromJSON(itemTemp, typeObj), "product_identifier");
					// encode product identifier
					try {
						pidItem = URLEncoder.encode(pidItem, "utf-8");
					} catch (UnsupportedEncodingException e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}

					// If the category or product is missing, the stamp row is still inserted, but
					// without an item filename.
					TableItemCategory category = TableItemCategory
							.getItemCategoryByIdentifier(db, pidItem);
					if (category != null) {
						// get itemProduct by
						// categoryId and name
						TableItemProduct itemProduct = TableItemProduct.getItemProduct(
								db, category.getId(), nameItem);
						// The filename is the prefix followed by the item product's row id, which
						// refers to the stored item rather than a file path.
						if (itemProduct != null) {
							item.setItemFilename("__ITEMDOWNLOADEDPREFIX" + itemProduct.getId());
						}
					}
					// Positions are scaled per axis, while the zoom uses the combined factor.
					item.setPosX(JSONUtil.getIntFromJSON(itemTemp, "x")
							* ratio_width );
					item.setPosY(JSONUtil.getIntFromJSON(itemTemp, "y")
							* ratio_height );
					item.setZoomLevel(JSONUtil.getFloatFromJSON(itemTemp, "scale") * zoom);
					item.setRotation(JSONUtil.getFloatFromJSON(itemTemp, "rotate"));
					item.setZOrder(i);
					
					TableItem.insertItem(db, item);
					ALog.i("insertItem", nameItem);
				}
				else if (typeObj.equals("text")){
					JSONObject jsonNode3=JSONUtil.getJSONObjectFromJSON(itemTemp, typeObj);
					TableText itemtext=new TableText();
					itemtext.setTemplateId((int) lastTemplateId);
					String txName=JSONUtil.getStringFromJSON(jsonNode3, "Text");
					// Text objects with no visible text are skipped and get no row.
					if (txName==null || txName.trim().isEmpty()){
						continue;
					}
					String pidItem=JSONUtil.getStringFromJSON(
							JSONUtil.getJSONObjectFromJSON(itemTemp, typeObj), "product_identifier");
					// encode product identifier
					try {
						pidItem = URLEncoder.encode(pidItem, "utf-8");
					} catch (UnsupportedEncodingException e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
					
					String fontName;
					String style = null;
					
					// Font and style are worked out in three steps: from fontFileName, or else
					// from fontName; then, if the category is a seeded default font, from the
					// matching item's file name; otherwise from fontZipName.
					String fontFileName=JSONUtil.getStringFromJSON(jsonNode3, "fontFileName");
					fontName=JSONUtil.getStringFromJSON(jsonNode3, "fontName");
					if (fontFileName != null) {
						// For identifiers that isOldDefaultFont recognises, the font name comes
						// from that mapping, and only the style is read from the file name.
						if (TemplateScreenActivity.isOldDefaultFont(pidItem) != null) {
							fontName = TemplateScreenActivity.isOldDefaultFont(pidItem);
							if (fontName.equals("AmericanTypewriter")) {
								if (fontFileName.contains("Bold"))
									style="B";
								else
									style="-";
							} else if (fontFileName.contains("-")) {
								style = fontFileName.substring(fontFileName
										.lastIndexOf("-") + 1);
								// BoldItalic is tested first because it also contains "Italic" and
								// "Bold". "-Bold" gives "Bold", and a suffix with none of these
								// words gives "-".
								if (style.contains("BoldItalic"))
									style = "BItalic";
								else if (style.contains("Italic"))
									style = "Italic";
								else if (style.contains("Bold"))
									style = "Bold";
								else if (style.contains("Oblique"))
									style = "Oblique";
								else if (style.contains("Olique"))
									style = "Olique";
								else
									style="-";
							} else {
								style="-";
							}
						} else {
							// A font file name such as "Cute_Bold" splits at its last "_" into
							// font "Cute" and style "Bold". A name with no "_" gives the whole
							// name as the font and style "-".
							if (fontFileName.contains("_")) {
								style = fontFileName.substring(fontFileName
										.lastIndexOf("_") + 1);
								fontName = fontFileName.substring(0,
										fontFileName.lastIndexOf("_"));
							} else {
								fontName=fontFileName;
								style="-";
							}
						}
						
					} else {
						// Without a file name, fontName is split at its last "-" in the same way,
						// so "Serif-Italic" gives font "Serif" and style "Italic".
						if (fontName.contains("-")) {
							style = fontName.substring(fontName
									.lastIndexOf("-") + 1);
							fontName = fontName.substring(0,
									fontName.lastIndexOf("-"));
						} else {
							style = "-";
						}
					}
					
					
					// get category
					ALog.i("tempscreen", "fontname:" + fontName);
					TableItemCategory category = TableItemCategory
							.getItemCategoryByIdentifier(db, pidItem);
					// Only seeded default categories (isDefault > 0) are searched for an installed
					// font file. Other categories fall through to fontZipName.
					if (category != null && category.getIsDefault() > 0) {
						// get itemProduct by
						// categoryId and name
						ArrayList<TableItemProduct> listItem = TableItemProduct
								.getAllItemsOfCategory(db, category.getId());
						File extFile = Environment
								.getExternalStorageDirectory();
						String folderDir = new File(extFile.toString()
								+ "/Hello Kitty Collage/hellokittyfont")
								.toString() + "/";
						// The first item of the category is the fallback. The loop then prefers
						// the first item whose name contains the style worked out above.
						String name = listItem.get(0).getName();
						if (style != null) {
							for (TableItemProduct item : listItem) {
								if (item.getName().contains(style)) {
									name = item.getName();
									break;
								}
							}
						}

						// Drops the external-storage font folder prefix if the stored name has
						// one. folderDir is used here as a split pattern.
						String[] temp = name.split(folderDir);
						if (temp.length > 1) {
							name = temp[1];
						} else {
							name = temp[0];
						}
						// "Cute_Bold.ttf" gives font "Cute" and style "Bold" once the extension is
						// split off. With no "_", the name without extension is the font and the
						// style is "-".
						temp = name.split("_");
						if (temp.length >= 2) {
							fontName = temp[0];
							style = temp[1];
							temp = style.split(".ttf|.TTF|.otf|.OTF");
							style = temp[0];
						} else {
							temp = temp[0].split(".ttf|.TTF|.otf|.OTF");
							fontName = temp[0];
							style = "-";
						}
					}else
					{
						// font local
						String fontZipName=JSONUtil.getStringFromJSON(jsonNode3, "fontZipName");
						// fontName and style are replaced only when fontZipName is present;
						// otherwise the values from the first step are kept.
						if (fontZipName!=null)
						{							

							if (fontZipName.contains("_")) {
								fontName = fontZipName.substring(0, fontZipName.lastIndexOf("_"));
								style = fontZipName.substring(fontZipName.lastIndexOf("_") + 1, fontZipName.length());

							} else {
								fontName = fontZipName;
								style = "-";

							}
							ALog.i("tempscreen", "cate fontZipName:" + fontName);
						}
					}
					ALog.i("tempscreen", "fontName:" + fontName+" style:"+style);
					itemtext.setFont(fontName);
					itemtext.setStyle(style);
					// Color channels are stored in JSON as 0–1 fractions and scaled to 0–255 with
					// truncation: 0.5 × 255 = 127.5 becomes 127.
					float r=JSONUtil.getFloatFromJSON(jsonNode3, "TextColorR")*255;
					float g=JSONUtil.getFloatFromJSON(jsonNode3, "TextColorG")*255;
					float b=JSONUtil.getFloatFromJSON(jsonNode3, "TextColorB")*255;
					int color=JSONUtil.getIntFromColor((int)r,(int) g, (int)b);
					itemtext.setColor(color);
					itemtext.setText(JSONUtil.getStringFromJSON(jsonNode3, "Text"));
					itemtext.setFontSize(JSONUtil.getIntFromJSON(jsonNode3, "fontSize"));
					itemtext.setPosX(JSONUtil.getIntFromJSON(itemTemp, "x")
							* ratio_width);
					itemtext.setPosY(JSONUtil.getIntFromJSON(itemTemp, "y")
							* ratio_height );
					// convert zoomlevel 
					
					float zoomfont=itemtext.getFontSize()/TextDrawable.DEFAULT_TEXT_SIZE* zoom;
					// The zoom combines the JSON scale with the font size relative to
					// TextDrawable.DEFAULT_TEXT_SIZE and the screen zoom, and the text is marked
					// as the new-version format.
					float fontsize_conv=JSONUtil.getFloatFromJSON(itemTemp, "scale") * zoomfont;
					itemtext.setZoomLevel(fontsize_conv);
					itemtext.setRotation(JSONUtil.getFloatFromJSON(itemTemp, "rotate"));
					itemtext.setZOrder(i);
					// mark as new version text
					itemtext.setNewVersion(1);
					ALog.e("text", fontName+"_"+style+"_Size:"+itemtext.getFontSize()+"_Zoom"+itemtext.getZoomLevel());
					TableText.insertText(db, itemtext);
					
				}
				else if (typeObj.equals("image")){
					TablePhoto photo=new TablePhoto();
					String imageData=JSONUtil.getStringFromJSON(
							JSONUtil.getJSONObjectFromJSON(itemTemp, typeObj), "imageData");
					int mask=JSONUtil.getIntFromJSON(
							JSONUtil.getJSONObjectFromJSON(itemTemp, typeObj), "mask");
					// imageData names a zip entry. indexOf finds its position in the lists that
					// unzipAssetTemplateToDb filled, so the bytes and scale come from the same
					// image.
					float sc=fileScale.get(fileNames.indexOf(imageData));
					photo.setBytes(fileBytes.get(fileNames.indexOf(imageData)));
					photo.setTemplateId((int) lastTemplateId);
					photo.setMaskId(mask);
					photo.setPosX(JSONUtil.getIntFromJSON(itemTemp, "x")
							* ratio_width);
					photo.setPosY(JSONUtil.getIntFromJSON(itemTemp, "y")
							* ratio_height );
					// Multiplying by sc restores the size the image lost in resizing: an image
					// halved in width (sc = 2) is zoomed twice as much.
					photo.setZoomLevel(JSONUtil.getFloatFromJSON(itemTemp, "scale") *sc* zoom);
					photo.setRotation(JSONUtil.getFloatFromJSON(itemTemp, "rotate"));
					photo.setZOrder(i);
					TablePhoto.insertPhoto(db, photo);
				}
			}
		} catch (JSONException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		// The id is 0 only if the template insert itself returned 0.
		return (int) lastTemplateId;
	}
	/**
	 * Creates every template listed in template_default.xml. Each entry has a preview image file
	 * and a zip, both under template_default/. Progress uses the same parse/insert split as the
	 * other create methods.
	 */
	public void createDefaultTemplate(SQLiteDatabase db) {
		String xmlString = null;
		
		AssetManager assetManager = mContext.getAssets();
		try {
			 InputStream inputStream = assetManager.open("template_default/template_default.xml");
             int size = inputStream.available();
             byte[] buffer = new byte[size];
             inputStream.read(buffer);
             inputStream.close();

             xmlString = new String(buffer);
		} catch (IOException e) {
			 ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		
		NewXmlReader rd = new NewXmlReader();
		Bundle xmlRoot = rd.getBundleFromXML(xmlString);
		ArrayList<String> mListPreview = new ArrayList<String>();
		ArrayList<String> mListZipName = new ArrayList<String>();
		Bundle templateBundle = xmlRoot.getBundle("template-list");
		// As with the other lists, one <template> element is a Bundle and several are a
		// ParcelableBundleArrayList.
		Object obj = templateBundle.getParcelable("template");
		// a single entry adds no progress while parsing
		int divisor = 2;
		if (obj instanceof Bundle) {
			Bundle mBundle = (Bundle) obj;
			mListPreview.add(mBundle.getString("preview"));
			mListZipName.add(mBundle.getString("zipname"));
			divisor = 1;
			
		} else {
			ParcelableBundleArrayList mBundleArray = (ParcelableBundleArrayList) obj;
			mChange		= mChangeSum/ (mBundleArray.size()*2);
			for (int i = 0; i < mBundleArray.size(); i++) {				
				mPercent+=mChange;
				setTextProgress(mPercent);
				mListPreview.add(mBundleArray.get(i).getString("preview"));
				mListZipName.add(mBundleArray.get(i).getString("zipname"));
			}
		}
		// A single entry gets the whole budget in its one step, as divisor is 1.
		mChange		= mChangeSum/ (mListZipName.size()*divisor);
		for (int templateNum = 0; templateNum < mListZipName.size(); templateNum++) {
			mPercent+=mChange;
			setTextProgress(mPercent);
			String folder_inside_ZipName="template_default/"+mListZipName.get(templateNum);
			try {
				 // The preview asset is read into bytes and stored with the template as its
				 // preview image.
				 InputStream inputStream = mContext.getAssets().open("template_default/"+mListPreview.get(templateNum));
	             int size = inputStream.available();
	             byte[] buffer = new byte[size];
	             inputStream.read(buffer);
	             inputStream.close();
	             // Each template is unzipped and inserted on its own, so an IOException on one
	             // preview skips only that template.
	             unzipAssetTemplateToDb(mContext, db, folder_inside_ZipName, buffer);
			} catch (IOException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			
		}
	}
	/**
	 * Returns the system status bar height in pixels, or 0 when the platform has no such
	 * dimension.
	 */
	public int getStatusBarHeight() { 
	      int result = 0;
	      // Looks up the framework's "status_bar_height" dimension by name in the android package.
	      // An id of 0 means it was not found.
	      int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0) {
	          result = mContext.getResources().getDimensionPixelSize(resourceId);
	      } 
	      return result;
	} 
	

}
