package jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.view.PhotoView;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableAlbum;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableDraftFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.http.HttpUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.sgtk.SGTKClient;
import jp.co.veldavik.android.papelook.hellokittycollage.smps.SMPSClient;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.HomeScreenActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.AddTextDialogFragment;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.AddTextDialogFragment.FontItem;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.CameraRollUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DecodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DownloadUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.NewXmlReader;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.ParcelableBundleArrayList;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;
import org.json.JSONObject;
import org.lorlatix.multitouch.controller.ImageEntity;
import org.lorlatix.multitouch.controller.ImageItem;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity{

	public static boolean sIsShowingTextDialog; 
	private SQLiteDatabase db;
	private TableDraftFile currentDraft;
	private AddTextDialogFragment mTextDialog;
	private SaveDataToFile mSaveDataToFile;
	private ArrayList<TableItemCategory> mFontCategoryList;
	private ArrayList<FontItem> mFonts;
	private AsyncTask<Void, Integer, Void> mSubAsync;
	private ProgressDownload mProgressDownload;
	private ProgressDialog                   mDialog;
	private HashMap<String, String> mCateData;

	boolean mIsActivityFinish;
	private PhotoView photoView;
	private Drawable mBackgroundDrawable;
	public Boolean mDownloadOldStampDefault;
	private long mDownloadId;

	private class GetCategoryTask extends AsyncTask<String, Void, Void>{
		JSONObject obj;

		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(NewEditPhotoActivity.this);
			String text = getResources().getString(R.string.msg_download_again) + "\nDownloading 0%";
			mDialog.setMessage(text);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);

			mDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mProgressDownload != null) {
						mProgressDownload.cancel(true);
					}

					if (mSaveDataToFile != null) {
						mSaveDataToFile.cancel(true);
					}

					if (mSubAsync != null) {
						mSubAsync.cancel(true);
					}

					if (mDownloadId != -1) {
						DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
						manager.remove(mDownloadId);

					}
					Log.e("ProgressDownload", "canceled click");
				}
			});
			mDialog.show();

			super.onPreExecute();
		};

		@Override
		protected Void doInBackground(String... params) {
			mCateData.clear();
			if (params[0].equals("%7B8107BF1C-E5B8-2773-4DAA-7AC6033AD49C%7D")) {
				mDownloadOldStampDefault = true;
			}
			String urlProduct = "http://api.stamp-server.example/hellokitty/api/get_product_detail_v2?client_type=2&with_bg_color=1&product_identifier=" + params[0] + SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();
			ALog.e("Url", "" + urlProduct);
			obj = HttpUtils.getJSONFromUrl(urlProduct);
			ALog.e("JSON", "" + obj);
			if (obj != null) {
				try {
					mCateData.put("categoryId", obj.getString("categoryId"));
					mCateData.put("product_name", obj.getString("product_name"));
					mCateData.put("owner", obj.getString("owner"));
					mCateData.put("image", obj.getString("image").replace("\\", ""));
					mCateData.put("sell_type", obj.getString("sell_type"));										
					mCateData.put("sell_from", obj.getString("sell_from"));
					mCateData.put("sell_to", obj.getString("sell_to"));
					mCateData.put("duration", obj.getString("duration"));
					String encoded = obj.getString("product_identifier");
					try {
						encoded = URLEncoder.encode(encoded, "utf-8");
					} catch (UnsupportedEncodingException e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
					mCateData.put("product_identifier", encoded);
					mCateData.put("product_type", obj.getString("product_type"));
					mCateData.put("intro_imagr1_url", obj.getString("intro_imagr1_url"));
					mCateData.put("intro_imagr2_url", obj.getString("intro_imagr2_url"));
					mCateData.put("description_html", obj.getString("description_html"));
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (obj == null) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				Toast.makeText(NewEditPhotoActivity.this, getResources().getString(R.string.item_has_been_deleted_from_server), Toast.LENGTH_SHORT).show();				
				return;
			}
			mProgressDownload = new ProgressDownload();
			mProgressDownload.execute(mCateData.get("product_identifier"));

		};
	}
	private class LoadingPhotoFb extends AsyncTask<String, Void, Drawable>{
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog=new ProgressDialog(NewEditPhotoActivity.this);
			dialog.setMessage(getResources().getString(R.string.please_wait));
			dialog.setCancelable(false);
			dialog.show();
		}
		@Override
		protected Drawable doInBackground(String... params) {
			return DownloadUtil.loadImageFromWebOperations(params[0] , true);			
		}
		@Override
		protected void onPostExecute(Drawable result) {
			try {
				dialog.dismiss();
			} catch(Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}

			ImageItem item = (ImageItem) photoView.getCurrentSelectedImg();
			if(item != null){
				if(item.isTemplate() && result != null){//photo view shape
					openCropDialog(((BitmapDrawable) result).getBitmap());
				}
				else{//photo view rectangle
					if(result != null){
						photoView.addImage(result, ImageEntity.ImageEntityType.PHOTO);
					}
					else{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_fb_error),
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else{
				if(result != null){
					photoView.addImage(result, ImageEntity.ImageEntityType.PHOTO);
				}
				else{
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.message_fb_error),
							Toast.LENGTH_LONG).show();
				}

			}

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					saveImageItemDraft();
				}
			};

			Thread thread = new Thread(runnable);
			thread.start();
		}
	}
	private class LoadingBackgroundFromWeb extends AsyncTask<String, Void, Drawable>{
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog=new ProgressDialog(NewEditPhotoActivity.this);
			dialog.setMessage(getResources().getString(R.string.please_wait));
			dialog.setCancelable(false);
			dialog.show();
		}
		@Override
		protected Drawable doInBackground(String... params) {
			String url = params[0];
			ALog.e("","LoadingBackgroundFromWeb url: "+url);
			Drawable drawable = DownloadUtil.loadImageFromWebOperations(url , true); 
			String file = CameraRollUtil.saveDrawableToCameraRoll(NewEditPhotoActivity.this, drawable);
			float w = photoView.getWidth();
			float h = photoView.getHeight();		
			Drawable bitmapDrawable = DecodeImageUtil.decodeFileToDrawable(NewEditPhotoActivity.this, file, w, h);
			
			return bitmapDrawable;			
		}
		@Override
		protected void onPostExecute(Drawable result) {
			try {
				dialog.dismiss();
			} catch(Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			if (result != null){				
				mBackgroundDrawable = result;	
				if (Build.VERSION.SDK_INT >= 16){
					photoView.setBackground(mBackgroundDrawable);
				}
				else
					photoView.setBackgroundDrawable(mBackgroundDrawable);
			}
		}
	}

	private class SaveDraftToAlbum extends AsyncTask<TableAlbum, Void, Void>{
		@Override
		protected Void doInBackground(TableAlbum... params) {
			try {
				if (mIsActivityFinish) {
					return null;
				}
				// wait two seconds, then save unless the task was cancelled or the activity is finishing
				ALog.e("sleep save", "begin sleep");
				Thread.sleep(2000);
				if (mIsActivityFinish || isCancelled()) {
					return null;
				}
				ALog.e("sleep save", "finish sleep:" + isCancelled());
				saveToAlbum(params[0], null);
				ALog.i("AsyncTask", "not cancel");
			} catch (InterruptedException e) {
				ALog.e("sleep save", "exception sleep");
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			return null;
		}
	}
	
	@SuppressLint("NewApi")
	private class LoadFileFromDatabase extends AsyncTask<Integer, Void, Void>{
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(NewEditPhotoActivity.this);
			dialog.setMessage(getString(R.string.loading));
			dialog.setCancelable(false);
			dialog.show();
		}
		@Override
		protected Void doInBackground(Integer... params) {
			try{
				int positionDraft = params[0];

				db = SessionData.getWriteableDb();
				currentDraft = TableDraftFile.newDraftFileFromFile(db, positionDraft);

				ALog.i("edit create draft id", currentDraft.getId()+ "_");
			}
			catch (Exception e){
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				dialog.dismiss();
			}catch(Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}

			TableDraftFile draft = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
			if (draft != null) {
				ALog.i("edit end draft", draft.getId() + "_");
				LoadDraftFromDatabase loadTask = new LoadDraftFromDatabase();
				loadTask.execute(draft.getId());
			}

		}
	}

	private class LoadFontProduct extends AsyncTask<Void, Void, ArrayList<FontItem>>{
		LoadItemImages loadItemImagesAsync;
		private ArrayList<TableItemProduct> itemProductList;
		@Override
		protected void onCancelled() {
			if (loadItemImagesAsync != null) {
				loadItemImagesAsync.cancel(true);
			}
			super.onCancelled();
		}		
		@Override
		protected ArrayList<FontItem> doInBackground(Void... params) {
			ArrayList<FontItem> result = new ArrayList<FontItem>();
			if(mFontCategoryList != null){// has font in sdcard
				if(mFontCategoryList.size() > 0){					
					for(int i = mFontCategoryList.size() - 1; i >= 0; i--) {
						TableItemCategory temp = mFontCategoryList.get(i);
						int categoryId = temp.getId();
						itemProductList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(SessionData.getReadableDb(), categoryId);
						List<String> fontsList = new ArrayList<String>();

						for(int k =0; k < itemProductList.size(); k++){
							TableItemProduct itemProduct = itemProductList.get(k);
							String dirFont = itemProduct.getName();
							fontsList.add(dirFont);
							ALog.e("", k + " - dirFont: " + dirFont);
						}
						Collections.sort(fontsList);
						
						String key = null;
						FontItem fontBundle = null;

						Iterator it = fontsList.iterator();
						while (it.hasNext()) {
							String dirFont = (String) it.next();
							if(!dirFont.equals(key)){
								File root = Environment.getExternalStorageDirectory();
								File hello_dir = new File(root.toString() + "/Hello Kitty Collage/hellokittyfont");
								String keySplit = hello_dir.toString() + "/";

								ALog.e("keySplit", "keySplit: " + keySplit);
								String[] splitDir = dirFont.split(keySplit);
								String temps;
								if(splitDir.length > 1){
									temps = splitDir[1];
								}
								else{
									temps = splitDir[0];
								}

								splitDir = temps.split("_");
								String fontName;
								String fontStyle;	
								if(splitDir.length >= 2){

									fontName = splitDir[0];
									fontStyle = splitDir[1].split(".ttf|.TTF|.otf|.OTF")[0];
								} else {
									fontName = splitDir[0].split(".ttf|.TTF|.otf|.OTF")[0];							
									fontStyle = "-";
								}
								ALog.e("", " ******* Font dir: " + dirFont + " - Font name : " + fontName + "- Font style: " + fontStyle);							
								if(fontBundle == null){
									fontBundle = getFontFromSdcard(fontName, fontStyle, dirFont);
								}
								else{									
									fontBundle.addStyle(getStyleFromSdcard(fontStyle, dirFont));									
								}

								key = dirFont;
							}
						}
						
						if(fontBundle != null) {
							fontBundle.setProductIdentifier(temp.getProductIdentifier());
							result.add(fontBundle);
						}
					}


				}			
			}
			return result;
		}
		@Override
		protected void onPostExecute(ArrayList<FontItem> result) {
			super.onPostExecute(result);
			if(isCancelled()){
				return;
			}
			try {
				InputStream iS = getAssets().open("fonts/fonts.xml");
				int size = iS.available();
				byte[] buffer = new byte[size];
				iS.read(buffer);
				iS.close();
				String xml = new String(buffer);
				NewXmlReader reader = new NewXmlReader();
				Bundle bundle = reader.getBundleFromXML(xml);
				Bundle fontListBundle = bundle.getBundle("font-list");
				Parcelable parcelable = fontListBundle.getParcelable("font");
				if (parcelable instanceof Bundle) {
					Bundle fontbundle = (Bundle) parcelable;
					result.add(parseFontBundle(fontbundle));					
				} else {
					ParcelableBundleArrayList list = (ParcelableBundleArrayList) parcelable;
					for (int i = 0; i < list.size(); i++) {
						Bundle fontbundle = (Bundle) list.get(i);
						result.add(parseFontBundle(fontbundle));						
					}
				}
			} catch (IOException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			mFonts = result;
			HomeScreenActivity.sFonts = mFonts;
			if(sIsShowingTextDialog) {
				ALog.e("loadfontproduct","sIsShowingTextDialog: true");
				if(mTextDialog != null)					
					mTextDialog.updateFontList(mFonts);
			}
		}}
}
