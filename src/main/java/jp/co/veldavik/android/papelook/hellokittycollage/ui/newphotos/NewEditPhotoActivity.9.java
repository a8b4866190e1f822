package jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.config.Define;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.view.PhotoView;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableAlbum;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableDraftFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TablePhoto;
import jp.co.veldavik.android.papelook.hellokittycollage.http.HttpUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.newcropimage.CropImageActivity2;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.HomeScreenActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.BitmapUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DecodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DialogUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.EncodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;
import org.lorlatix.multitouch.controller.ImageEntity;
import org.lorlatix.multitouch.controller.ImageItem;
import org.lorlatix.multitouch.controller.MultiTouchEntity;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {
	public static boolean mIsTemplatePhotoPress;
	public static Boolean sIsNotSave = true;

	private String mPhotoDirPath;
	private PhotoView photoView;
	private int mTranslate;
	private Drawable mBackgroundDrawable;

	public Boolean isNewBackground = false;
	public boolean mIsGalleryBackground;
	public String mPicturePath;
	String IF_IS_GET_IMAGE_FROM_WEB;
	private int mBackgroundCategoryID;
	private boolean mIsShowAllBackground;
	private String mBackgroundName;
	private String mBackgroundProductIdentifier;

	private SQLiteDatabase db;
	private String mBackgroundPath;

	private boolean mIsLoadingPhoto;
	private ArrayList<String> mListSelectPath;

	public MultiTouchEntity mCurrentSelectedImg;
	private int mDraftUsedId;
	private LoadDraftFromDatabase mLoadDraft;
	public boolean mHasNotLoadedDraft;

	private SaveDraftToAlbum mSaveDraftAlbumAsync;

	private Boolean mOutHeapSize;

	private class LoadBackgroundCategory extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// PRODUCT_TYPE is set on the UI thread before the category query starts. Each loader
			// sets its own type.
			SessionData.PRODUCT_TYPE = "background";
		}

		@Override
		protected Void doInBackground(Void... params) {
			mBackgroundCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(
					SessionData.getReadableDb(), "background");
			return null;
		}
	}

	private class LoadItemCategory extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			SessionData.PRODUCT_TYPE = "stamp";
		}

		@Override
		protected Void doInBackground(Void... params) {
			mItemCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(SessionData.getReadableDb(),
					"stamp");
			return null;
		}
	}

	private class LoadFontCategory extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			SessionData.PRODUCT_TYPE = "font";
		}

		@Override
		protected Void doInBackground(Void... params) {
			mFontCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(SessionData.getReadableDb(),
					"font");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Font products are loaded only after the font categories have been read.
			new LoadFontProduct().execute();
			super.onPostExecute(result);
		}
	}

	private class SaveDraftToAlbum extends AsyncTask<TableAlbum, Void, Void> {

		@Override
		protected Void doInBackground(TableAlbum... ta) {
			try {
				// A finished activity never saves, whether it finished before or during the wait.
				if (mIsActivityFinish)
					return null;
				ALog.e("sleep save", "begin sleep");
				// The two-second sleep lets a newer save request cancel this one before it writes,
				// so a burst of edits ends in a single album save. Cancellation is checked again
				// after waking, and an interrupted sleep skips the save entirely.
				Thread.sleep(2 * 1000);
				if (mIsActivityFinish || isCancelled()) {
					return null;
				}
				ALog.e("sleep save", "finish sleep:" + isCancelled());
				saveToAlbum(ta[0], null);
				ALog.i("AsyncTask", "not cancel");
			} catch (InterruptedException e) {
				ALog.e("sleep save", "exception sleep");
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			return null;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		ALog.e("onActivityResult", "onActivityResultttttttttttttt !" + mHasNotLoadedDraft);
		// The capture flag is cleared for every returning request, not only for the camera.
		SharedPreferences sp = this.getSharedPreferences("NewEditPhotoActivity", 0);
		sp.edit().putBoolean("is_capture_photo", false).commit();
		switch (requestCode) {
		case 1001: // VIEW_FEATURE_REQUEST_CODE_BACKGROUND
			ALog.e("onActivityResult", "VIEW_FEATURE_REQUEST_CODE_BACKGROUND");
			new LoadBackgroundCategory().execute();
			break;
		case 9990: // VIEW_FEATURE_REQUEST_CODE
			ALog.e("onActivityResult", "VIEW_FEATURE_REQUEST_CODE");
			new LoadItemCategory().execute();
			break;
		case 255: // GET_FONT_REQUEST_CODE
			ALog.e("onActivityResult", "GET_FONT_REQUEST_CODE");
			new LoadFontCategory().execute();
			break;
		case 9998: // CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE
			ALog.e("onActivityResult", "CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE, mPhotoDirPath: " + mPhotoDirPath);
			if (resultCode != RESULT_CANCELED) {
				ALog.e("RESULT_CANCELED", "RESULT_CANCELED false");
				if (mPhotoDirPath == null) {
					// When the field is null in this instance, the path saved under "image_path"
					// is used instead.
					mPhotoDirPath = getSharedPreferences("NewEditPhotoActivity", 0).getString("image_path", "");
				}
				// While the draft has not been loaded yet, the returned picture is not added to
				// the canvas. The draft is loaded first instead, and a template press during that
				// window is reported as an error.
				if (mHasNotLoadedDraft) {
					mHasNotLoadedDraft = false;
					if (mLoadDraft != null) {
						mLoadDraft.dialog.dismiss();
						mLoadDraft.cancel(true);
					}
					if (mIsTemplatePhotoPress) {
						mIsTemplatePhotoPress = false;
						DialogUtil.showDialog(NewEditPhotoActivity.this, R.string.error, R.string.get_image_error_message)
								.show();
					} else {
						mPhotoDirPath = null;
					}
					// A negative draft id is loaded as it stands. Otherwise the draft file row
					// supplies the id, and nothing is loaded when that row is absent. The same
					// branch recurs in every result case below.
					if (mDraftUsedId < 0) {
						new LoadDraftFromDatabase(true).execute(mDraftUsedId);
						ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
					} else {
						TableDraftFile draftFile = null;
						draftFile = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
						if (draftFile != null) {
							new LoadDraftFromDatabase(true).execute(draftFile.getId());
							ALog.e("onActivityResult", "mRunDraft true");
						}

					}
				} else {
					try {
						ImageItem currentSelected = (ImageItem) photoView.getCurrentSelectedImg();
						if (currentSelected != null) {
							// A selected template slot takes the picture through the crop dialog.
							// Anything else, including no selection, adds it as a free photo.
							if (currentSelected.isTemplate()) {
								openCropDialog(BitmapUtil.getBitmapFromSdCard(mPhotoDirPath, getResources()));
							} else {
								photoView.addImage(BitmapUtil.getDrawableFromSdCard(mPhotoDirPath, getResources()),
										ImageEntity.ImageEntityType.PHOTO);
							}
						} else {
							photoView.addImage(BitmapUtil.getDrawableFromSdCard(mPhotoDirPath, getResources()),
									ImageEntity.ImageEntityType.PHOTO);
						}
						// The draft write runs off the UI thread, after the image has been added
						// to the view.
						Runnable runnable = new Runnable() {

							@Override
							public void run() {
								saveImageItemDraft();
							}
						};
						Thread thread = new Thread(runnable);
						thread.start();
					} catch (Exception e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
				}
			} else if (resultCode == RESULT_CANCELED) {
				if (mHasNotLoadedDraft) {
					mHasNotLoadedDraft = false;
					if (mDraftUsedId < 0) {
						new LoadDraftFromDatabase(true).execute(mDraftUsedId);
						ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
					} else {
						TableDraftFile draftFile = null;
						draftFile = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
						if (draftFile != null) {
							new LoadDraftFromDatabase(true).execute(draftFile.getId());
							ALog.e("onActivityResult", "mRunDraft true");
						}

					}
				}
				ALog.e("RESULT_CANCELED", "RESULT_CANCELED false");
			}
			mIsTemplatePhotoPress = false;

			break;
		case 1000: // background picked from the device gallery
			if (resultCode == RESULT_OK && data != null) {
				Uri selectedImage = data.getData();
				String[] filePathColumn = { "_data" };
				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();
				// The current background is pushed before the gallery picture replaces it.
				photoView.pushChangeBackgroundToStack(mBackgroundDrawable);
				isNewBackground = true;
				showBackgroundFromGallery(picturePath);
			} else if (resultCode == RESULT_CANCELED) {
				if (mHasNotLoadedDraft) {
					mHasNotLoadedDraft = false;
					if (mDraftUsedId < 0) {
						new LoadDraftFromDatabase(true).execute(mDraftUsedId);
						ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
					} else {
						TableDraftFile draftFile = null;
						draftFile = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
						if (draftFile != null) {
							new LoadDraftFromDatabase(true).execute(draftFile.getId());
							ALog.e("onActivityResult", "mRunDraft true");
						}

					}
				}
			}
			break;
		case 9994: // SAVE_PHOTO_REQUEST_CODE
			ALog.e("onActivityResult", "SAVE_PHOTO_REQUEST_CODE");
			if (resultCode == RESULT_OK) {
				ALog.i("SAVE_PHOTO_REQUEST_CODE", "RESULT_OK");
				// The draft is deleted only once saving succeeded. A cancelled save keeps it.
				deleteDraft();
				Intent i = new Intent(this, HomeScreenActivity.class);
				// CLEAR_TOP with SINGLE_TOP returns to an existing home screen and removes the
				// activities above it. This screen also finishes itself.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				finish();
			} else {
				ALog.i("SAVE_PHOTO_REQUEST_CODE", "RESULT_CANCEL");
			}
			// The not-saved flag is reset whether the save succeeded or was cancelled.
			sIsNotSave = true;
			break;
		case 9991: // FIRST_TUTORIAL_REQUEST_CODE
			ALog.e("onActivityResult", "FIRST_TUTORIAL_REQUEST_CODE");
			SharedPreferences.Editor editor = getSharedPreferences(SessionData.HK_PREFS, 0).edit();
			// The first-use flag is persisted under "first" so the tutorial does not open again.
			SessionData.setFirstUse(false);
			editor.putBoolean("first", SessionData.isFirstUse());
			editor.commit();
			// Window animations are turned off after returning from the tutorial or a cancelled
			// screen.
			getWindow().setWindowAnimations(0);
			break;

		case 9992: // RESULT CANCEL
			ALog.e("onActivityResult", "RESULT CANCEL");
			getWindow().setWindowAnimations(0);
			break;

		case 9999: // BACKGROUND_REQUEST_CODE
			ALog.e("onActivityResult", "BACKGROUND_REQUEST_CODE");
			if (resultCode == RESULT_OK && data != null) {
				// The current background is pushed before it is replaced, so the stack holds the
				// one being overwritten.
				photoView.pushChangeBackgroundToStack(mBackgroundDrawable);
				isNewBackground = true;
				String key = data.getStringExtra("path");
				mIsGalleryBackground = data.getBooleanExtra("is_gallery", false);
				if (mIsGalleryBackground) {
					mBackgroundPath = key;
					// A category of -1 and an empty name mark a background that does not come from
					// a store product.
					mBackgroundCategoryID = -1;
					mBackgroundName = "";
					if (mHasNotLoadedDraft) {
						mHasNotLoadedDraft = false;
						if (mDraftUsedId < 0) {
							new LoadDraftFromDatabase(true).execute(mDraftUsedId);
							ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
						} else {
							TableDraftFile draftFile = null;
							draftFile = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
							if (draftFile != null) {
								new LoadDraftFromDatabase(true).execute(draftFile.getId());
								ALog.e("onActivityResult", "mRunDraft true");
							}

						}
					} else {
						addBackgroundToScreen();
					}
					ALog.e("onActivityResult", "BACKGROUND_REQUEST_CODE mIsGalleryBackground");
				} else {
					ALog.e("onActivityResult", "BACKGROUND_REQUEST_CODE NOT NOT mIsGalleryBackground");
					float height = photoView.getHeight();
					float width = photoView.getWidth();
					// Keys carrying this prefix name a downloaded product by id, for example
					// "__ITEMDOWNLOADEDPREFIX12" selects product 12. Any other key is a file name
					// under the "background/" asset folder.
					if (key.contains("__ITEMDOWNLOADEDPREFIX")) {
						mBackgroundPath = key;
						TableItemProduct product = TableItemProduct.getItemById(SessionData.getReadableDb(),
								Integer.parseInt(mBackgroundPath.replace("__ITEMDOWNLOADEDPREFIX", "")));
						// The background is cropped to the view size unless all backgrounds are
						// shown, in which case the whole image is decoded to the view size.
						if (!mIsShowAllBackground) {
							mBackgroundDrawable = DecodeImageUtil.decodeAndCropBackground(product.getItemBytes(),
									(int) width, (int) height, getResources());
						} else {
							mBackgroundDrawable = DecodeImageUtil.decodeBlobToDrawable(product.getItemBytes(),
									(int) width, (int) height, getResources());
						}
						mBackgroundCategoryID = product.getCategoryId();
						mBackgroundName = product.getName();
						try {
							String product_identifier = TableItemCategory
									.getCategoryeById(SessionData.getReadableDb(), product.getCategoryId())
									.getProductIdentifier();
							ALog.e("PRODUCT IDENTIFIER", product_identifier + "___");
							mBackgroundProductIdentifier = product_identifier;

							Runnable runnable = new Runnable() {

								@Override
								public void run() {
									updateBackgroundDraft();
								}
							};
							Thread thread = new Thread(runnable);
							thread.start();
						} catch (IllegalArgumentException e) {
							ALog.i("Failure delivering result ResultInfo", "Failure delivering result ResultInfo");
						}
					} else {
						mBackgroundPath = "background/" + key;
						AssetManager assetManager = getAssets();
						InputStream is;
						try {
							is = assetManager.open(mBackgroundPath);
							mBackgroundDrawable = DecodeImageUtil.decodeStreamToDrawable(is, (int) width, (int) height,
									getResources());
							mBackgroundCategoryID = -1;
							mBackgroundName = "";
							Runnable runnable = new Runnable() {

								@Override
								public void run() {
									updateBackgroundDraft();
								}
							};
							Thread thread = new Thread(runnable);
							thread.start();

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// setBackground exists only from API 16. Older devices need the deprecated
				// setBackgroundDrawable.
				int sdk = Build.VERSION.SDK_INT;
				if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
					photoView.setBackground(mBackgroundDrawable);
				} else {
					photoView.setBackgroundDrawable(mBackgroundDrawable);
				}
			} else if (resultCode == RESULT_CANCELED) {
				if (mHasNotLoadedDraft) {
					mHasNotLoadedDraft = false;
					if (mDraftUsedId < 0) {
						new LoadDraftFromDatabase(true).execute(mDraftUsedId);
						ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
					} else {
						TableDraftFile draftFile = null;
						draftFile = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
						if (draftFile != null) {
							new LoadDraftFromDatabase(true).execute(draftFile.getId());
							ALog.e("onActivityResult", "mRunDraft true");
						}

					}
				}
				ALog.e("RESULT_CANCELED", "RESULT_CANCELED false");
			}
			// The stamp categories are reloaded after every background result, whether it was OK
			// or cancelled.
			SessionData.PRODUCT_TYPE = "stamp";
			new LoadItemCategory().execute();
			break;

		case 9997: // GET_IMAGE_GALLERY_DEVICE_REQUEST_CODE
			ALog.e("onActivityResult", "GET_IMAGE_GALLERY_DEVICE_REQUEST_CODE- data: ");
			if (resultCode == RESULT_OK && data != null) {
				Uri selectedImage = data.getData();
				String picturePath = null;
				// Only content URIs are resolved through the "_data" column. Other schemes, such
				// as file URIs, use the URI path directly.
				if (selectedImage.getScheme().startsWith("content")) {
					String[] filePathColumn = { "_data" };
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					try {
						cursor.moveToFirst();
					} catch (NullPointerException e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
					ALog.e("onActivityResult", "cursor.moveToFirst()");
					if (cursor.getCount() > 0) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						picturePath = cursor.getString(columnIndex);
						cursor.close();
					}

				} else {
					picturePath = selectedImage.getPath();
				}

				// When the content query returns no rows, the path stays null and the result is
				// ignored.
				if (picturePath != null) {

					// A pending draft load is dismissed and cancelled before the picked image is
					// handled.
					if (mLoadDraft != null) {
						mLoadDraft.dialog.dismiss();
						mLoadDraft.cancel(true);
					}
					if (mHasNotLoadedDraft) {
						mHasNotLoadedDraft = false;
						if (mIsTemplatePhotoPress) {
							mIsTemplatePhotoPress = false;
							DialogUtil.showDialog(NewEditPhotoActivity.this, R.string.error,
									R.string.get_image_error_message).show();
						} else {
							mPicturePath = picturePath;
						}
						if (mDraftUsedId < 0) {
							new LoadDraftFromDatabase(true).execute(mDraftUsedId);
							ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
						} else {
							TableDraftFile draftFile = null;
							draftFile = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
							if (draftFile != null) {
								new LoadDraftFromDatabase(true).execute(draftFile.getId());
								ALog.e("onActivityResult", "mRunDraft true");
							}

						}
					} else {
						if (picturePath != null) {
							// Paths containing the IF_IS_GET_IMAGE_FROM_WEB marker are fetched by
							// LoadingPhotoFb, and only when a network connection is available.
							if (picturePath.indexOf(IF_IS_GET_IMAGE_FROM_WEB) != -1) {
								if (HttpUtils.internetAvailable(this)) {
									new LoadingPhotoFb().execute(picturePath);
								} else {
									DialogUtil.showDialog(this, R.string.error, R.string.internet_error_message)
											.show();
								}
							} else {
								ImageItem currentSelected = (ImageItem) photoView.getCurrentSelectedImg();
								if (currentSelected != null) {
									if (currentSelected.isTemplate()) {
										openCropDialog(BitmapUtil.getBitmapFromSdCard(picturePath, getResources()));
									} else {
										photoView.addImage(BitmapUtil.getDrawableFromSdCard(picturePath, getResources()),
												ImageEntity.ImageEntityType.PHOTO);
									}
								} else {
									photoView.addImage(BitmapUtil.getDrawableFromSdCard(picturePath, getResources()),
											ImageEntity.ImageEntityType.PHOTO);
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
					}
					ALog.e("onActivityResult", "photoView.toString(): " + picturePath);
				}
			} else {
				if (mHasNotLoadedDraft) {
					mHasNotLoadedDraft = false;
					if (mDraftUsedId < 0) {
						new LoadDraftFromDatabase(true).execute(mDraftUsedId);
						ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
					} else {
						TableDraftFile draftFile = null;
						draftFile = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
						if (draftFile != null) {
							new LoadDraftFromDatabase(true).execute(draftFile.getId());
							ALog.e("onActivityResult", "mRunDraft true");
						}

					}
				}
			}
			mIsTemplatePhotoPress = false;
			break;

		case 9996: // GET_IMAGE_GALLERY_REQUEST_CODE
			ALog.e("onActivityResult", "GET_IMAGE_GALLERY_REQUEST_CODE- data: ");
			if (resultCode == RESULT_OK && data != null) {
				if (mLoadDraft != null) {
					mLoadDraft.dialog.dismiss();
					mLoadDraft.cancel(true);
				}
				mListSelectPath = data.getStringArrayListExtra("gallery_list_path");
				if (mHasNotLoadedDraft) {
					mHasNotLoadedDraft = false;
					if (mIsTemplatePhotoPress) {
						mIsTemplatePhotoPress = false;
						DialogUtil.showDialog(NewEditPhotoActivity.this, R.string.error, R.string.get_image_error_message)
								.show();
					}
					if (mDraftUsedId < 0) {
						new LoadDraftFromDatabase(true).execute(mDraftUsedId);
						ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
					} else {
						TableDraftFile draftFile = null;
						draftFile = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
						if (draftFile != null) {
							new LoadDraftFromDatabase(true).execute(draftFile.getId());
							ALog.e("onActivityResult", "mRunDraft true");
						}

					}
				} else {
					mTranslate = 0;
					// The progress dialog cannot be cancelled, so it stays up until every selected
					// photo has been processed or the limit has stopped the loop.
					new AsyncTask<Void, Drawable, Void>() {
						private ProgressDialog dialog;
						private Boolean outMaxImage = false;

						@Override
						protected void onPreExecute() {
							dialog = new ProgressDialog(NewEditPhotoActivity.this);
							dialog.setMessage(getResources().getString(R.string.loading));
							dialog.setCancelable(false);
							dialog.show();
						}

						@Override
						protected Void doInBackground(Void... params) {
							mIsLoadingPhoto = true;
							int numberPhoto = photoView.getNumberPhoto();
							for (int i = 0; i < mListSelectPath.size(); i++) {
								String picturePath = mListSelectPath.get(i);
								// Stops once the next photo would push the total past
								// NUMBER_IMAGE_ADD_MAX, unless NOT_LIMIT_IMAGE is set. With 8
								// photos already on screen and a limit of 10, indexes 0 and 1 are
								// added (totals 9 and 10) and index 2 stops the loop.
								if (i + numberPhoto + 1 > Define.NUMBER_IMAGE_ADD_MAX && !Define.NOT_LIMIT_IMAGE) {
									outMaxImage = true;
									mIsLoadingPhoto = false;
									break;
								} else if (i == mListSelectPath.size() - 1) {
									mIsLoadingPhoto = false;
								}
								// Decoding happens on the worker thread. Each drawable is handed
								// to onProgressUpdate, which adds it on the UI thread in list
								// order.
								Drawable drawable = BitmapUtil.getDrawableFromSdCard(picturePath, getResources());
								publishProgress(drawable);
							}
							return null;
						}

						int count = 0;

						@Override
						protected void onProgressUpdate(Drawable... values) {
							// While mOutHeapSize is set, published drawables are dropped and the
							// heap error dialog is shown only for the first of them.
							if (mOutHeapSize) {
								if (count == 0)
									DialogUtil.showDialog(NewEditPhotoActivity.this, getString(R.string.error),
											getString(R.string.out_heap_size), new DialogUtil.DialogOnClickListener() {
												@Override
												public void onOKButtonOnClick() {

												}
											});
								count++;
							} else {
								// Each added photo is shifted 50 further than the previous one so
								// they don't stack exactly. After the reset to 0, the first photo
								// gets 50, the second 100 and the third 150.
								mTranslate = mTranslate + 50;
								ImageItem currentSelected = (ImageItem) photoView.getCurrentSelectedImg();
								if (currentSelected != null) {
									if (currentSelected.isTemplate()) {
										openCropDialog(EncodeImageUtil.drawableToBitmap(values[0]));
									} else {
										photoView.addImage(values[0], ImageEntity.ImageEntityType.PHOTO, mTranslate);
									}
								} else {
									photoView.addImage(values[0], ImageEntity.ImageEntityType.PHOTO, mTranslate);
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
							super.onProgressUpdate(values);
						}

						@Override
						protected void onPostExecute(Void result) {
							dialog.dismiss();
							mIsLoadingPhoto = false;
							// The limit dialog is shown after the loop ends, once all photos under
							// the limit have been added.
							if (outMaxImage && !Define.NOT_LIMIT_IMAGE) {
								DialogUtil.showDialog(NewEditPhotoActivity.this, getString(R.string.error),
										String.format(getString(R.string.larger_than_max), Define.NUMBER_IMAGE_ADD_MAX),
										new DialogUtil.DialogOnClickListener() {

											@Override
											public void onOKButtonOnClick() {

											}
										});
							}
							super.onPostExecute(result);
						}
					}.execute();
				}
			} else {
				DialogUtil.alert(getApplicationContext(), getString(R.string.get_image_error));
				if (mHasNotLoadedDraft) {
					mHasNotLoadedDraft = false;
					if (mDraftUsedId < 0) {
						new LoadDraftFromDatabase(true).execute(mDraftUsedId);
						ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
					} else {
						TableDraftFile draftFile = null;
						draftFile = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
						if (draftFile != null) {
							new LoadDraftFromDatabase(true).execute(draftFile.getId());
							ALog.e("onActivityResult", "mRunDraft true");
						}

					}
				}

			}
			mIsTemplatePhotoPress = false;
			break;

		case 9993: // CROP_PHOTO_REQUEST_CODE
			// The selection is captured before anything else runs, so the crop result goes to the
			// item that was selected when cropping started.
			mCurrentSelectedImg = photoView.getCurrentSelectedImg();
			ALog.e("onActivityResult", "CROP_PHOTO_REQUEST_CODE \n" + SessionData.getScaleImage() + "\n"
					+ SessionData.getRotationImage());
			if (mHasNotLoadedDraft) {
				mHasNotLoadedDraft = false;
				sp = this.getSharedPreferences("NewEditPhotoActivity", 0);
				ALog.e("draft_empty", "" + sp.getBoolean("draft_empty", false));
				// The draft is not reloaded when "draft_empty" is set in the preferences.
				if (!sp.getBoolean("draft_empty", false)) {
					if (mDraftUsedId < 0) {
						new LoadDraftFromDatabase(true).execute(mDraftUsedId);
						ALog.e("onActivityResult", "mRunDraft true " + mDraftUsedId);
					} else {
						TableDraftFile draftFile = null;
						draftFile = TableDraftFile.getDraftFile(SessionData.getWriteableDb());
						if (draftFile != null) {
							new LoadDraftFromDatabase(true).execute(draftFile.getId());
							ALog.e("onActivityResult", "mRunDraft true");
						}
					}
				}
			}
			if (resultCode == RESULT_OK) {
				ALog.i("ON RESULT", "CROP_PHOTO_REQUEST_CODE OK");

				if (mCurrentSelectedImg == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Error").setMessage(R.string.msg_error_crop).setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				} else {
					try {
						Bitmap bitmap = CropImageActivity2.getCroppedBitmap();
						Bitmap result;
						// A template is resized to its item's width and height. Other photos are
						// scaled by the inverse of the stored scale, so a scale of 2.0 resizes by
						// 0.5.
						if (((ImageItem) mCurrentSelectedImg).isTemplate()) {
							result = resizeBitMapTemplate(bitmap, mCurrentSelectedImg.getWidth(),
									mCurrentSelectedImg.getHeight());
						} else {
							result = resizeBitMap(bitmap, (1.0f / SessionData.getScaleImage()));
						}
						if (result != null) {
							// The shared cropped bitmap is cleared only after a resized result
							// exists.
							CropImageActivity2.clearCroppedBitmap();
							Drawable drawable = new BitmapDrawable(getResources(), result);
							final long id = ((ImageItem) mCurrentSelectedImg).getId();
							// The index is taken before setCroppedImaged, so the drawable read
							// back at that position is the one actually stored for the item.
							int position = photoView.getmImages().indexOf(mCurrentSelectedImg);
							photoView.setCroppedImaged(mCurrentSelectedImg, drawable);
							Drawable d = ((ImageItem) photoView.getmImages().get(position)).getmDrawable();
							ALog.i("crop result",
									"drawable :" + drawable.getIntrinsicHeight() + " d:" + d.getIntrinsicHeight());
							final byte[] photoData = EncodeImageUtil.encodeDrawable(d);
							Runnable runnable = new Runnable() {

								@Override
								public void run() {
									TablePhoto.updatePhotoBytes(db, (int) id, photoData);
									// After a crop, the stored photo no longer counts as a
									// template.
									TablePhoto.updateIsTemplate(db, (int) id, false);
									TableAlbum ta = TableAlbum.getDraftAlbum(db);
									// Any pending delayed album save is replaced by a new one, so
									// only the latest crop is written.
									cancelSaveDraftAsync();
									mSaveDraftAlbumAsync = new SaveDraftToAlbum();
									mSaveDraftAlbumAsync.execute(ta);
									ALog.e("save draft to album", "updatePhotoBytes CROP");
								}
							};

							new Thread(runnable).start();
							displayBar();
						}
					} catch (IllegalArgumentException ex) {
						ALog.i("Failure delivering result ResultInfo", "Failure delivering result ResultInfo");
					}
				}
			} else {
				ALog.i("ON RESULT", "CROP_PHOTO_REQUEST_CODE CANCEL");
			}
			break;
		default:
			break;
		}
	}
}
