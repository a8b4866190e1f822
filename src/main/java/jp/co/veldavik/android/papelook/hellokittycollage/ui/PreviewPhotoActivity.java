/*
 * Shows the photos of one album as swipeable pages decoded from preview bytes stored in the
 * database, and lets the user save, mail, share, delete or reopen the current photo in the editor.
 * The page the pager is showing indexes mFiles, and that row is what every action uses. Opening
 * the editor first rebuilds a draft from the photo and checks whether its background, stickers and
 * text fonts come from categories that have expired or been marked deleted. Categories with a
 * cached preview are restored locally. The others go into mDeletedCategoryListToDownload and are
 * fetched one at a time through a chain of tasks (product lookup, buy request, DownloadManager
 * download with polling), all under the shared mDialog, whose cancel listener stops whichever
 * stage is running.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.CategoryFileObject;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.CheckDownloadedFile;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.view.MyViewPager;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.view.TouchImageView;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableAlbum;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableDraftFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItem;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableText;
import jp.co.veldavik.android.papelook.hellokittycollage.http.HttpUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.sgtk.SGTKClient;
import jp.co.veldavik.android.papelook.hellokittycollage.smps.SMPSClient;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.base.BaseActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities.DownloadCategoryActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.AddTextDialogFragment;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.NewEditPhotoActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.AnalyticUtils;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.CameraRollUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DialogUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.DownloadUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.EncodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewPhotoActivity extends BaseActivity {
	/**
	 * Matched as a substring of each store handler's ResolveInfo text in shareForm to pick the
	 * activity that opens the search link.
	 */
	public static final String KEY_GOOGLEPLAY = "MainActivity";
	/**
	 * Prefixed to mPathFile in shareForm to turn the saved path into a file URI for EXTRA_STREAM.
	 */
	public static final String KEY_FILE = "file://";
	/**
	 * These two extras go on the editor intent when a draft is opened; a plain photo sends its row
	 * id under "id" instead.
	 */
	public static final String USE_DRAFT_KEY = "use_draft";
	public static final String DRAFT_ID_KEY = "draft_id";

	public static final int EDIT_PHOTO_REQUEST_CODE = 1000;
	public static final String PATH_FILE = "path_file";
	public static final String TYPE_SHARE = "image/jpeg";
	/**
	 * Saved files are named by this timestamp, so two saves within the same second get the same
	 * name and the second write overwrites the first file.
	 */
	public static final String DATE_FORMAT = "yyyyMMddHHmmss";
	public static final String[] NAME_PACKAGE_APP = { "0", "1", "2", "3", "jp.naver.line.android", "com.instagram.android", "com.kakao.talk", "com.tumblr", "com.tencent.mm",
			"jp.mixi", "com.whatsapp", "com.sina.weibo", "com.renren.xiaonei.android", "com.tencent.mobileqq", "com.tencent.WBlog", "com.zing.zalo", "com.path" };

	public static final String DELETED_CATEGORY_INVENTORY_NAME = "deleted_category_inventory";

	public static class EditedAlbum {
		public static final String EDITED_ALBUM = "editedAlbum";
		public static final String EDITED_PHOTO = "editedPhoto";
	}

	/**
	 * Set in onResume and cleared in onPause, so getInstance returns non-null only between those
	 * two callbacks.
	 */
	public static PreviewPhotoActivity instance = null;

	public static PreviewPhotoActivity getInstance() {
		return instance;
	}

	public static class PhotoKey {
		/**
		 * Intent extra holding the page to show first, read in onCreate.
		 */
		static final String PHOTO_POSITION = "photoPosition";
	}

	private static final String FOLDER = "share";
	/**
	 * Resolved once when the class loads; saved images go here, and shared copies go into the
	 * FOLDER subfolder that onDestroy empties.
	 */
	private static final String PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/hellokitty/";
	private static final String TYPE_IMAGE = ".jpg";

	/**
	 * Set by the mail and share options before saveImage, which then writes into the share
	 * subfolder.
	 */
	public boolean mIsShare = false;

	private int mScreenW;
	private int mScreenH;
	private SharedPreferences mSharedPreference;
	private SharedPreferences.Editor mEditor;

	private String mAlbumName;
	private int mAlbumId;

	private RelativeLayout mLTop, mLBottom;
	private MyViewPager mViewPager;
	/**
	 * Filled on a background thread by setPreviewImage; per-photo actions read it at the pager's
	 * current index.
	 */
	ArrayList<TableFile> mFiles;

	private GestureDetector mDetector;
	/**
	 * Path written by the last saveImage call, or null when that write failed; sendEmail and
	 * sharing check it first.
	 */
	public String mPathFile;
	private Boolean mNavigationVisible = false;

	private final String TEMP_PHOTO = "TempPhoto.jpg";
	private int mCurrentPhotoPosition;
	private int mCurrentPhotoId;

	/**
	 * Either mCurrentPhotoId or this id reaches the editor, chosen by SessionData.IS_EDIT_PHOTO,
	 * which onClickAlbumPhotoEdit sets.
	 */
	private int mCurrentDraftId;
	private boolean mIsEditedPhoto = false;
	/**
	 * Queue of categories to fetch again; checkDeletedItemToDownload and downloadProducts each
	 * take its head, and only the non-draft edit path clears it.
	 */
	private ArrayList<TableItemCategory> mDeletedCategoryListToDownload = new ArrayList<TableItemCategory>();
	/**
	 * Category fields copied from the server by GetCategoryTask; SaveDataToFile adds "fileName"
	 * and passes the whole map to HttpUtils.downloadFile.
	 */
	private HashMap<String, String> mCateData = new HashMap<String, String>();
	/**
	 * DownloadManager id of the pack being fetched; DOWNLOAD_ID_NONE tells the cancel listener
	 * there is nothing to remove.
	 */
	private long mDownloadId = DOWNLOAD_ID_NONE;

	/**
	 * Single progress dialog reused by the edit flow and the download chain, so dismissing it
	 * anywhere ends the visible progress of both.
	 */
	private ProgressDialog mDialog;
	private ProgressDownload mProgressDownload;
	private SaveDataToFile mSaveDataToFile;
	private AsyncTask<Void, Void, Void> mSubAsync;
	public static final long DOWNLOAD_ID_NONE = -1;

	/**
	 * Set by GetCategoryTask for one particular identifier; dismissDownloadingDialog then clears
	 * the PRE_OLD_STAMP_DEFAULT preference.
	 */
	public Boolean mDownloadOldStampDefault = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.album_screen_photo);

		mScreenW = getWindowManager().getDefaultDisplay().getWidth();
		mScreenH = getWindowManager().getDefaultDisplay().getHeight();

		mSharedPreference = getSharedPreferences(SessionData.HK_PREFS, 0);
		mEditor = mSharedPreference.edit();

		mLTop = (RelativeLayout) findViewById(R.id.rlLayout_AlbumPhoto_Top);
		mLBottom = (RelativeLayout) findViewById(R.id.rlLayout_AlbumPhoto_Bottom);
		mViewPager = (MyViewPager) findViewById(R.id.viewPager);

		findViewById(R.id.iv_AlbumPhoto_Dialog).setVisibility(View.VISIBLE);

		// Both bars stay hidden until setPreviewImage finishes and finds at least one photo.
		mLTop.setVisibility(View.INVISIBLE);
		mLBottom.setVisibility(View.INVISIBLE);
		mLTop.setOnClickListener(tabTopClick);
		mLBottom.setOnClickListener(tabBottomClick);

		if (mSharedPreference != null) {

			// The launching intent must carry extras: the album name labels the back button, and
			// the album id and start position drive the first load.
			Button btnBackAlbum = (Button) findViewById(R.id.btnBack);
			mAlbumName = getIntent().getExtras().getString("name");

			btnBackAlbum.setText(mAlbumName);

			int photoPos = getIntent().getExtras().getInt(PhotoKey.PHOTO_POSITION);
			mAlbumId = getIntent().getExtras().getInt("id");
			setPreviewImage(mAlbumId, photoPos);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticUtils.sendView("/PreviewPhotoActivity");
	};

	@Override
	protected void onResume() {
		// Assigned before super.onResume so getInstance already returns this activity while the
		// rest of resume runs.
		instance = this;
		super.onResume();
		NewEditPhotoActivity.clearPrivatePreferences(this);

		// "editedPhoto" is the same key backToAlbumDetailScreen writes on leaving; when it is true
		// here the flag is consumed, the list is reloaded from page 0, and mIsEditedPhoto is kept
		// so the flag is written back on exit.
		if (mSharedPreference != null && mSharedPreference.getBoolean("editedPhoto", false)) {
			mEditor.remove("editedPhoto");
			mEditor.commit();
			mIsEditedPhoto = true;
			setPreviewImage(mAlbumId, 0);
			NewEditPhotoActivity.sIsNotSave = true;
			ALog.e("Preview Activity", "onResume " + mSharedPreference);

		}
	}

	@Override
	protected void onPause() {
		// The shared dialog is dismissed here, so a download chain that continues after pause
		// cannot keep it on screen.
		instance = null;
		if (mDialog != null) {
			mDialog.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		backToAlbumDetailScreen();
	}

	/**
	 * Publishes whether the album changed for the previous screen to read, then recycles every
	 * page bitmap before finishing.
	 */
	private void backToAlbumDetailScreen() {

		mEditor.putBoolean(EditedAlbum.EDITED_PHOTO, mIsEditedPhoto);
		mEditor.commit();
		ViewPagerAdapter adapter = (ViewPagerAdapter) mViewPager.getAdapter();
		// The adapter is null when the album turned out empty, since setPreviewImage then calls
		// this before setAdapter.
		if (adapter != null) {
			adapter.destroyAll(mViewPager);
		}
		System.gc();
		finish();
	}

	/**
	 * Tapping either bar shows both bars again.
	 */
	private View.OnClickListener tabTopClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mLTop.setVisibility(View.VISIBLE);
			mLBottom.setVisibility(View.VISIBLE);
			mNavigationVisible = true;
		}
	};

	private View.OnClickListener tabBottomClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mLTop.setVisibility(View.VISIBLE);
			mLBottom.setVisibility(View.VISIBLE);
			mNavigationVisible = true;
		}
	};

	/**
	 * Attaches the file saveImage just wrote; the single empty address leaves the recipient for
	 * the user to enter.
	 */
	private void sendEmail() {
		Intent sendMail = new Intent(Intent.ACTION_SEND);
		sendMail.setType("application/image");
		sendMail.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
		sendMail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.subject_send_mail));
		sendMail.putExtra(Intent.EXTRA_TEXT, getString(R.string.data_send_mail));
		sendMail.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mPathFile));
		startActivity(Intent.createChooser(sendMail, getString(R.string.title_send_mail)));
	}

	private void savePhotoToCameraRoll() {

		// Without mounted external storage the save is refused before any task or dialog starts.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, R.string.sdcard_unmout, Toast.LENGTH_LONG).show();
			return;
		}

		final Context context = this;

		new AsyncTask<String, String, String>() {
			ProgressDialog pDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = new ProgressDialog(context);
				pDialog.setMessage(context.getString(R.string.savingPhotoMessage));
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();
			}

			@Override
			protected String doInBackground(String... args) {
				try {
					byte[] pre;
					// The row behind the visible page is chosen here, and its stored preview
					// bytes, not the on-screen bitmap, are what get saved.
					TableFile f = mFiles.get(mViewPager.getCurrentItem());

					pre = TableFile.getPreviewById(SessionData.getWriteableDb(), f.getId());

					// saveToCameraRoll logs its own failures and returns the path either way, so the
					// file shows whether the photo was saved.
					String path = CameraRollUtil.saveToCameraRoll(PreviewPhotoActivity.this, pre);
					// File.length returns 0 for a missing file as well as an empty one, so both
					// cases return null and show the error toast.
					if (new File(path).length() > 0) {
						return path;
					}

				} catch (Exception e) {

					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
				return null;
			}

			@Override
			protected void onPostExecute(String file_url) {

				try {
					pDialog.dismiss();
					// Dismiss and the analytics event share one try block, so a failure in either
					// still lets the result toast show.
					AnalyticUtils.sendEvent("PreviewPhotoActivity", "savePhotoToCameraRoll ", "Save To CameraRoll", 1l);

				} catch (Exception e) {

					e.printStackTrace();
				}

				if (file_url != null) {
					Toast.makeText(context, R.string.saved, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, R.string.error, Toast.LENGTH_LONG).show();
				}

			}

		}.execute();
	}

	/**
	 * Reads the album's file rows off the UI thread, then either leaves an empty album or installs
	 * a fresh adapter; called from onCreate and again from onResume after an edit.
	 */
	private void setPreviewImage(final int albumId, final int photoPos) {
		final Context context = this;
		new AsyncTask<String, String, String>() {
			ProgressDialog pDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = new ProgressDialog(context);
				pDialog.setMessage(context.getString(R.string.loadingPhotoMessage));
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();
			}

			@Override
			protected String doInBackground(String... args) {
				mFiles = TableFile.getListId(SessionData.getWriteableDb(), albumId);
				return null;
			}

			@Override
			protected void onPostExecute(String file_url) {

				try {
					pDialog.dismiss();

				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}

				// An album with no rows closes the screen at once instead of showing an empty
				// pager.
				if (mFiles.isEmpty()) {
					backToAlbumDetailScreen();
				} else {
					mLTop.setVisibility(View.VISIBLE);
					mLBottom.setVisibility(View.VISIBLE);

					// A new adapter is built on each load, and its getItemPosition returns
					// POSITION_NONE so no page survives from the old list.
					mViewPager.setAdapter(new ViewPagerAdapter(mFiles));
					mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

						@Override
						public void onPageScrollStateChanged(int arg0) {

						}

						@Override
						public void onPageScrolled(int arg0, float arg1, int arg2) {

						}

						@Override
						public void onPageSelected(int arg0) {

						}

					});
					// ViewPager clamps an out-of-range position, so a start index past the end
					// shows the last photo.
					mViewPager.setCurrentItem(photoPos);
				}

			}

		}.execute();

	}

	/**
	 * Decides what to do with the draft's background category: 1 means expired (ask the user), 2
	 * means deleted but with cached preview bytes (restore its flags), 3 means deleted without
	 * preview (queue a download), and 0 means usable or not found. Every outcome goes on to check
	 * items and text, except cancelling the expiry dialog, which stops the edit.
	 */
	private void checkExpireAndDeletedBackground(final TableDraftFile tf) {

		int bgId = tf.getBackgroundCategoryId();
		// A background category id of -1 or less means the draft has no background.
		if (bgId > -1) {
			int option = 0;
			// There is background get category to check expire or deleted
			TableItemCategory cate = TableItemCategory.getCategoryeById(SessionData.getWriteableDb(), bgId);
			if (cate != null) {
				int duration = cate.getDuration();
				long downloadTime = cate.getDownloadedTime();
				long timeUsedInMilis = System.currentTimeMillis() - downloadTime;
				// Elapsed time in whole days, truncated: a download 7.9 days ago gives 7, so a
				// duration of 7 counts as expired only from day 8.
				int timeUsed = (int) (timeUsedInMilis / (24 * 60 * 60 * 1000.0));

				// A duration of 0 or less never expires; an expired category that is not yet
				// marked deleted is stripped from the draft here before the user is asked.
				if (duration > 0 && duration < timeUsed) {
					if (cate.getIsDeleted() > 0) {
						option = 1;
					} else {
						TableDraftFile.updateBackground(SessionData.getWriteableDb(), tf.getId(), null);
						TableDraftFile.updateIsDeletedColumn(SessionData.getWriteableDb(), tf.getId(), 1);
						option = 1;
					}
				} else {
					// A deleted category is detached from the draft in both subcases; only whether
					// its preview bytes are still stored decides restore versus download.
					if (cate.getIsDeleted() > 0) {

						if (cate.getPreview() != null) {
							option = 2;
						} else {
							option = 3;
						}
						TableDraftFile.updateBackground(SessionData.getWriteableDb(), tf.getId(), null);
						TableDraftFile.updateIsDeletedColumn(SessionData.getWriteableDb(), tf.getId(), 1);
					}
				}

			}// else (cate==null): the background category cannot be found, so nothing can be checked
			// cate is null only when option stayed 0, and the default case never reads it.
			final TableItemCategory category = cate;

			String message = getString(R.string.message);

			final SQLiteDatabase db = SessionData.getWriteableDb();

			switch (option) {
				case 1:
					// The message names the background file and its category; OK continues the
					// checks, while Cancel does nothing more, so the editor is not opened.
					DialogUtil.showConfirmDialog(this, message, getString(R.string.background_is_expired, tf.getBackgroundFileName(), category.getName()).concat(".\n")
							.concat(getString(R.string.are_you_want_to_delete)), new DialogUtil.ConfirmDialogOnClickListener() {
						@Override
						public void onOKButtonOnClick() {
							ArrayList<TableItem> listItem = TableItem.getAllItemsOfFile(db, tf.getId());
							ArrayList<TableText> listText = TableText.getAllTextOfFile(db, tf.getId());

							checkExpireAndDeletedItems(listItem, listText);
						}

						@Override
						public void onCancelButtonOnClick() {

						}
					}).show();

					break;
				case 2:// Background can be restored from local data
					// Flags are flipped off the UI thread, and the item checks resume in
					// onPostExecute on the UI thread.
					new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							TableItemCategory.updateIsDeleted(db, category.getId(), 0);
							TableItemProduct.updateIsDeletedColumnForAllRows(db, category.getId(), 0);
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							ArrayList<TableItem> listItem = TableItem.getAllItemsOfFile(db, tf.getId());

							ArrayList<TableText> listText = TableText.getAllTextOfFile(db, tf.getId());

							checkExpireAndDeletedItems(listItem, listText);
						}
					}.execute();
					break;
				case 3:// Need to download background

					// Only queued here; the download starts after the item checks reach
					// checkDeletedItemToDownload.
					mDeletedCategoryListToDownload.add(cate);

					ArrayList<TableItem> listItem = TableItem.getAllItemsOfFile(db, tf.getId());

					ArrayList<TableText> listText = TableText.getAllTextOfFile(db, tf.getId());
					checkExpireAndDeletedItems(listItem, listText);
					break;
				// Reuses listItem and listText declared in case 3, since the whole switch body is
				// one scope.
				default:
					listItem = TableItem.getAllItemsOfFile(db, tf.getId());

					listText = TableText.getAllTextOfFile(db, tf.getId());
					checkExpireAndDeletedItems(listItem, listText);
					break;
			}

		} else {// No background

			ArrayList<TableItem> listItem = TableItem.getAllItemsOfFile(SessionData.getWriteableDb(), tf.getId());

			ArrayList<TableText> listText = TableText.getAllTextOfFile(SessionData.getWriteableDb(), tf.getId());
			checkExpireAndDeletedItems(listItem, listText);

		}

	}

	/**
	 * Collects the deleted products used by the draft's stickers and text fonts, groups them by
	 * category, and sorts each category into expired, restorable (preview stored) or to-download.
	 * It then asks about expired ones, restores, downloads, or opens the editor directly when
	 * nothing is deleted.
	 */
	private void checkExpireAndDeletedItems(ArrayList<TableItem> listItem, ArrayList<TableText> listText) {
		ArrayList<TableItemProduct> itemCate = new ArrayList<TableItemProduct>();
		for (TableItem item : listItem) {

			String itemFilename = item.getItemFilename();

			// Downloaded stickers store the product id after this marker, e.g.
			// "__ITEMDOWNLOADEDPREFIX42" gives 42; the rest of the name must parse as an int.
			if (itemFilename.contains("__ITEMDOWNLOADEDPREFIX")) {

				int itemId = Integer.parseInt(itemFilename.replace("__ITEMDOWNLOADEDPREFIX", ""));
				TableItemProduct itProduct = TableItemProduct.getItemById(SessionData.getReadableDb(), itemId);

				if (itProduct != null && itProduct.getIsDeleted() > 0) {
					itemCate.add(itProduct);
				}

			}
		}
		// Font products are stored under their full path in this folder, so the lookup below
		// builds full paths.
		String dictiFonFolder = Environment.getExternalStorageDirectory().toString() + "/Hello Kitty Collage/hellokittyfont/";

		for (TableText item : listText) {
			String dirFont = dictiFonFolder;
			dirFont = dirFont + item.getFont();
			ALog.i("tExt font", dirFont);
			// With font "Foo" and style "Bold", the lookup tries Foo.ttf, Foo.TTF, Foo.otf and
			// Foo.OTF, then Foo_Bold with the same four extensions, stopping at the first match.
			String[] posFileExtension = { ".ttf", ".TTF", ".otf", ".OTF" };
			TableItemProduct itProduct = null;
			// Try each known font extension on the font path
			for (int i = 0; i < posFileExtension.length && itProduct == null; i++) {
				itProduct = TableItemProduct.getItemByName(SessionData.getReadableDb(), dirFont + posFileExtension[i]);
			}
			if (itProduct == null) {
				// An empty style leaves the path unchanged, so the second pass repeats the first.
				if (!item.getStyle().equals("")) {
					dirFont = dirFont + "_" + item.getStyle();
				}
				for (int i = 0; i < posFileExtension.length && itProduct == null; i++) {
					itProduct = TableItemProduct.getItemByName(SessionData.getReadableDb(), dirFont + posFileExtension[i]);
				}
			}
			if (itProduct != null && itProduct.getIsDeleted() > 0) {
				itemCate.add(itProduct);
			}
		}

		final ArrayList<TableItemCategory> cateListExpired = new ArrayList<TableItemCategory>();

		final ArrayList<TableItemCategory> deletedCategoryListRestorable = new ArrayList<TableItemCategory>();

		if (itemCate != null && !itemCate.isEmpty()) {

			// Each category id is looked up once, however many items share it.
			HashMap<Integer, Boolean> cateChecked = new HashMap<Integer, Boolean>();
			for (int i = 0; i < itemCate.size(); i++) {
				int cateId = itemCate.get(i).getCategoryId();
				Boolean isChecked = cateChecked.get(cateId);
				if (isChecked == null || !isChecked) {
					TableItemCategory cate = TableItemCategory.getCategoryeById(SessionData.getWriteableDb(), cateId);
					int duration = cate.getDuration();
					long downloadTime = cate.getDownloadedTime();
					long timeUsedInMilis = System.currentTimeMillis() - downloadTime;
					int timeUsed = (int) (timeUsedInMilis / (24 * 60 * 60 * 1000.0));

					// Expiry uses the same whole-day rule as the background check; a category that
					// has not expired goes to restore when its preview bytes exist and to the
					// download queue otherwise.
					if (duration > 0 && duration < timeUsed && !cateListExpired.contains(cate)) {
						cateListExpired.add(cate);
					} else {
						if (cate.getPreview() != null && !deletedCategoryListRestorable.contains(cate)) {
							deletedCategoryListRestorable.add(cate);
						} else {
							if (!mDeletedCategoryListToDownload.contains(cate)) {
								mDeletedCategoryListToDownload.add(cate);
							}
						}

					}
					cateChecked.put(cateId, true);
				}
			}
			ALog.i("Has deleted item", cateListExpired.size() + ":" + deletedCategoryListRestorable.size() + ":" + mDeletedCategoryListToDownload.size());
			if (!cateListExpired.isEmpty()) {
				// Show dialog to let user select want to delete item which has
				// expired or not
				String title = getString(R.string.message);
				// The names are comma-joined with a period after the last one, e.g. three
				// categories A, B, C give ": A, B, C.\n" followed by the question.
				String message = getString(R.string.there_are_has_been_expired, cateListExpired.size()) + ": ";

				for (int i = 0; i < cateListExpired.size() - 1; i++) {

					message = message.concat(cateListExpired.get(i).getName()).concat(", ");
				}
				DialogUtil.showConfirmDialog(this, title, message.concat(cateListExpired.get(cateListExpired.size() - 1).getName()).concat(".\n")
						.concat(getString(R.string.are_you_want_to_delete)), new DialogUtil.ConfirmDialogOnClickListener() {
					// Accepting goes on to restore and download; cancelling stops, so the editor
					// is not opened.
					@Override
					public void onOKButtonOnClick() {
						if (!deletedCategoryListRestorable.isEmpty()) {
							checkDeletedItemToRestore(deletedCategoryListRestorable);
						} else {
							checkDeletedItemToDownload();
						}
					}

					@Override
					public void onCancelButtonOnClick() {

					}
				}).show();
			} else {

				if (!deletedCategoryListRestorable.isEmpty()) {
					checkDeletedItemToRestore(deletedCategoryListRestorable);
				} else {
					checkDeletedItemToDownload();
				}

			}

		} else {
			// Nothing deleted: the editor opens at once, with the photo id or the draft id
			// depending on SessionData.IS_EDIT_PHOTO.
			ALog.i("k co deleted item", "" + mCurrentPhotoId);
			Intent intent = new Intent(this, NewEditPhotoActivity.class);

			if (SessionData.IS_EDIT_PHOTO) {
				intent.putExtra("id", mCurrentPhotoId);
				startActivity(intent);
			} else {
				intent.putExtra(USE_DRAFT_KEY, true);
				intent.putExtra(DRAFT_ID_KEY, mCurrentDraftId);
				startActivity(intent);
			}
		}
	}

	/**
	 * RestoreProduct runs in the background and then calls checkDeletedItemToDownload, so
	 * restoring always comes before downloading.
	 */
	private void checkDeletedItemToRestore(ArrayList<TableItemCategory> deletedCategoryListRestorable) {
		RestoreProduct restoreTask = new RestoreProduct();
		restoreTask.execute(deletedCategoryListRestorable);
	}

	/**
	 * Starts the download chain for the head of the queue under the shared dialog; when the queue
	 * is empty the editor opens instead.
	 */
	private void checkDeletedItemToDownload() {
		if (!mDeletedCategoryListToDownload.isEmpty()) {
			if (mDialog == null) {
				mDialog = new ProgressDialog(this);
			}
			mDialog.setMessage(getResources().getString(R.string.msg_download_again));

			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setCancelable(true);
			// The Cancel button cancels the dialog, which runs the cancel listener below.
			mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			// Cancelling stops whichever stage is running (lookup result, buy, save or polling)
			// and removes the enqueued DownloadManager request.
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

					if (mDownloadId != DOWNLOAD_ID_NONE) {
						DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

						manager.remove(mDownloadId);
					}

					Log.e("ProgressDownload", "canceled click");
				}
			});

			mDialog.show();
			// The head is removed before the task starts, so a cancelled or failed fetch does not
			// requeue it; later entries are taken by downloadProducts the same way.
			TableItemCategory nextCate = mDeletedCategoryListToDownload.get(0);
			mDeletedCategoryListToDownload.remove(0);
			String position1ProId = nextCate.getProductIdentifier();
			GetCategoryTask getCateTask = new GetCategoryTask();
			getCateTask.execute(new String[] { position1ProId });

		} else {
			Intent intent = new Intent(this, NewEditPhotoActivity.class);
			if (SessionData.IS_EDIT_PHOTO) {
				intent.putExtra("id", mCurrentPhotoId);
			} else {
				intent.putExtra(USE_DRAFT_KEY, true);
				intent.putExtra(DRAFT_ID_KEY, mCurrentDraftId);
			}
			startActivity(intent);
		}
	}

	@Override
	public void onBtnBackClick(View v) {
		backToAlbumDetailScreen();
	}

	public void onBtnOptionClick(View v) {

		AlertDialog.Builder builder = new AlertDialog.Builder(PreviewPhotoActivity.this);

		final CharSequence[] options = { getString(R.string.tvStr_Dialog_SaveToRoll), getString(R.string.tvStr_Dialog_SendEmail), getString(R.string.tvStr_Share),
				getString(R.string.cancel) };

		builder.setTitle(R.string.tvStr_Dialog_Message);

		builder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Indices follow the options array; index 3 is Cancel and falls to default.
				switch (which) {
					case 0:
						savePhotoToCameraRoll();
						break;
					case 1:
						// The share flag must be set before saveImage so the copy lands in the
						// share folder that onDestroy removes.
						mIsShare = true;
						saveImage();
						if (mPathFile != null) {
							sendEmail();
						}
						break;
					case 2:
						mIsShare = true;
						Intent intent = new Intent(PreviewPhotoActivity.this, PreviewPhotoShare.class);
						saveImage();
						// A failed write leaves mPathFile null, and then the share screen is not
						// started.
						if (mPathFile == null) {
							break;
						}
						intent.putExtra(PATH_FILE, mPathFile);
						startActivity(intent);

						break;
					default:
						break;
				}
			}
		});

		builder.setCancelable(true);
		builder.create().show();
	}

	/**
	 * Writes the current page's preview bytes to PATH/<timestamp>.jpg, or to
	 * PATH/share/<timestamp>.jpg when sharing; on an IOException the partial file is deleted and
	 * mPathFile is set to null.
	 */
	public void saveImage() {
		// The mkdirs result is ignored; if the folder cannot be made, the write below throws and
		// the catch clears mPathFile.
		new File(PATH).mkdirs();

		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
		dateFormat.setTimeZone(TimeZone.getDefault());
		String strDate = String.valueOf(dateFormat.format(date));
		mPathFile = PATH + strDate + TYPE_IMAGE;
		if (mIsShare) {
			String folder = PATH + FOLDER + "/";

			new File(folder).mkdirs();

			mPathFile = folder + strDate + TYPE_IMAGE;
		}
		File file = new File(mPathFile);
		try {

			byte[] pre;
			TableFile f = mFiles.get(mViewPager.getCurrentItem());
			pre = TableFile.getPreviewById(SessionData.getWriteableDb(), f.getId());

			file.createNewFile();

			FileOutputStream os = new FileOutputStream(file);
			try {
				os.write(pre);
			} finally {
				os.close();
			}

		} catch (IOException e) {
			ALog.d("TDDebug", "File error" + e.getMessage());
			file.delete();
			mPathFile = null;
		}

	}

	/**
	 * Saves the image, then sends it straight to the first installed activity whose ResolveInfo
	 * text contains keyApp; if none matches, it offers a store search for that app.
	 */
	public void shareForm(final String keyApp, String title, String message) {
		saveImage();
		if (mPathFile == null) {
			return;
		}

		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType(TYPE_SHARE);
		shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(KEY_FILE + mPathFile));

		ALog.e("KEY_FILE + mPathFile", "KEY_FILE + mPathFile: " + KEY_FILE + mPathFile);

		List<ResolveInfo> pkgList1 = PreviewPhotoActivity.this.getPackageManager().queryIntentActivities(shareIntent, 0);
		int shareAppIndex = -1;
		if (pkgList1 != null) {
			for (int i = 0; i < pkgList1.size(); i++) {
				ResolveInfo app = pkgList1.get(i);
				// The loop does not break, so the last matching handler is the one used.
				if (app.toString().indexOf(keyApp) != -1) {
					shareAppIndex = i;
				}
			}
		}

		if (shareAppIndex != -1) {
			ResolveInfo app = pkgList1.get(shareAppIndex);
			ActivityInfo activity = app.activityInfo;
			ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
			shareIntent.setComponent(name);
			startActivity(shareIntent);

		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(message).setCancelable(false).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int id) {
					// The search link is formatted with keyApp, except that "tencent" is replaced
					// by a localized string.
					String url = String.format(getResources().getString(R.string.search_google_play), keyApp);
					if (keyApp.equals("tencent")) {
						url = String.format(getResources().getString(R.string.search_google_play), getString(R.string.tencent));
					}
					final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					List<ResolveInfo> pkgList2 = PreviewPhotoActivity.this.getPackageManager().queryIntentActivities(marketIntent, 0);
					int storeAppIndex = -1;
					if (pkgList2 != null) {
						for (int i = 0; i < pkgList2.size(); i++) {
							ResolveInfo app2 = pkgList2.get(i);
							if (app2.toString().indexOf(KEY_GOOGLEPLAY) != -1) {
								storeAppIndex = i;
							}
						}
					}

					// When no handler matches KEY_GOOGLEPLAY, pressing Yes does nothing.
					if (storeAppIndex != -1) {
						ResolveInfo app2 = pkgList2.get(storeAppIndex);
						ActivityInfo activity2 = app2.activityInfo;
						ComponentName name2 = new ComponentName(activity2.applicationInfo.packageName, activity2.name);
						marketIntent.setComponent(name2);
						startActivity(marketIntent);
					}

				}
			}).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}

	}

	/**
	 * Delete removes both the file row and its draft in the background, then leaves the screen
	 * with the edited flag set.
	 */
	public void onBtnDeletePhotoClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.tvStr_DeletePhoto);
		builder.setMessage(R.string.tvStr_DeletePhotoMessage);
		builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
		});

		builder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Marks the album as changed so backToAlbumDetailScreen reports it.
				mIsEditedPhoto = true;

				new AsyncTask<Void, Void, Void>() {
					ProgressDialog pDialog = new ProgressDialog(PreviewPhotoActivity.this);

					@Override
					protected void onPreExecute() {
						pDialog.setMessage(getResources().getString(R.string.deleting));
						pDialog.setCancelable(false);
						pDialog.show();
					}

					@Override
					protected Void doInBackground(Void... params) {
						// The page to delete is read when the task runs, not when the button was
						// pressed.
						TableFile f = mFiles.get(mViewPager.getCurrentItem());
						TableFile.deleteFile(SessionData.getWriteableDb(), f.getId());

						TableDraftFile.deleteDraftFile(SessionData.getWriteableDb(), f.getDraftId());
						AnalyticUtils.sendEvent("PreviewPhotoActivity", "onBtnDeletePhotoClick", "Delete", 1l);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {

						pDialog.dismiss();
						backToAlbumDetailScreen();
					}
				}.execute();
			}
		});
		AlertDialog ad = builder.create();
		ad.show();
	}

	/**
	 * Shows the loading dialog and branches on album type: a draft album opens its draft by draft
	 * id, and any other album rebuilds a draft from the photo id. Both set
	 * SessionData.IS_EDIT_PHOTO and the "is_edit_photo" preference to match, then start the expiry
	 * checks. When no download follows, the dialog stays up until onPause dismisses it as the
	 * editor opens.
	 */
	public void onClickAlbumPhotoEdit(View vw) {
		if (mDialog == null) {
			mDialog = new ProgressDialog(this);
		}
		mDialog.setMessage(getResources().getString(R.string.loading));
		mDialog.show();
		TableAlbum album = TableAlbum.getAlbumById(SessionData.getWriteableDb(), mAlbumId);
		if (album != null && album.isIsDraft()) {
			SessionData.IS_EDIT_PHOTO = false;
			SharedPreferences sharedPref = getSharedPreferences("NewEditPhotoActivity", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("is_edit_photo", false);
			editor.commit();
			mCurrentPhotoPosition = mViewPager.getCurrentItem();
			mCurrentDraftId = mFiles.get(mCurrentPhotoPosition).getDraftId();
			TableDraftFile tdf = TableDraftFile.newDraftFileFromFile2(SessionData.getWriteableDb(), mCurrentDraftId);
			checkExpireAndDeletedBackground(tdf);

		} else {
			SessionData.IS_EDIT_PHOTO = true;
			SharedPreferences sharedPref = getSharedPreferences("NewEditPhotoActivity", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("is_edit_photo", true);
			editor.commit();
			// Only this branch empties the download queue before the checks refill it.
			mDeletedCategoryListToDownload.clear();
			mCurrentPhotoPosition = mViewPager.getCurrentItem();
			mCurrentPhotoId = mFiles.get(mCurrentPhotoPosition).getId();
			TableDraftFile tdf = TableDraftFile.newDraftFileFromFile(SessionData.getWriteableDb(), mCurrentPhotoId);

			checkExpireAndDeletedBackground(tdf);
		}
	}

	/**
	 * Builds one TouchImageView per page from stored preview bytes and keeps each view by
	 * position, so destroyAll can recycle every bitmap when the screen closes.
	 */
	private class ViewPagerAdapter extends PagerAdapter {
		ArrayList<TableFile> mFiles;

		SparseArray<TouchImageView> views = new SparseArray<TouchImageView>();

		public ViewPagerAdapter(ArrayList<TableFile> files) {
			mFiles = files;
		}

		@Override
		public int getCount() {
			return mFiles.size();
		}

		@Override
		public boolean isViewFromObject(View v, Object obj) {
			return v == ((TouchImageView) obj);
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			BitmapFactory.Options opt;

			TouchImageView image = new TouchImageView(PreviewPhotoActivity.this, mDetector);

			if (android.os.Build.VERSION.SDK_INT >= 9) {

				image.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

			}

			// Zooming disables pager swipes so panning moves the image; dragging to the image
			// border turns swiping back on.
			image.setDragEventListener(new TouchImageView.DragEventListener() {
				@Override
				public void onDragToBorder() {
					// enable paging
					mViewPager.setEnabled(true);
				}

				@Override
				public void onZoom() {
					// disable paging
					mViewPager.setEnabled(false);
				}
			});

			byte[] pre;
			int		 fileID = mFiles.get(position).getId();
			pre = TableFile.getPreviewById(SessionData.getWriteableDb(), fileID);
			if (pre != null) {
				try {
					Bitmap						 bm;

					opt = new BitmapFactory.Options();

					// RGB_565 uses two bytes per pixel instead of four, halving the memory of each
					// decoded preview.
					opt.inPreferredConfig = Bitmap.Config.RGB_565;

					bm = BitmapFactory.decodeByteArray(pre, 0, pre.length, opt);
					opt = null;
					pre = null;

					int bmHeight = bm.getHeight();
					int bmWidth = bm.getWidth();

					image.setImageBitmap(bm);
					bm = null;

				} catch (Exception e) {

					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
			((MyViewPager) collection).addView(image, 0);
			views.put(position, image);
			return image;

		}

		/**
		 * The view's bitmap is detached before recycling, so the view never draws a recycled
		 * bitmap.
		 */
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			TouchImageView image = (TouchImageView) arg2;
			BitmapDrawable bd = (BitmapDrawable) image.getDrawable();
			image.setImageBitmap(null);
			((MyViewPager) arg0).removeView(image);
			if (bd != null) {
				try {
					Bitmap bitmap = bd.getBitmap();

					if (bitmap != null) {
						bitmap.recycle();
					}
				} catch (Exception e) {

					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}

			ALog.d("updateImage", "delete: " + arg1);
		}

		/**
		 * Walks positions 0 to size-1 of the file list and recycles the bitmap of every view that
		 * was created.
		 */
		public void destroyAll(View arg0) {

			for (int i = 0; i < mFiles.size(); i++) {

				TouchImageView image = views.get(i);
				if (image != null) {

					BitmapDrawable bd = (BitmapDrawable) image.getDrawable();
					image.setImageBitmap(null);
					((MyViewPager) arg0).removeView(image);
					if (bd != null) {
						try {
							Bitmap bitmap = bd.getBitmap();

							if (bitmap != null) {
								bitmap.recycle();
							}
						} catch (Exception e) {

							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}

				}

			}
		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE tells the pager to rebuild every page whenever the data set changes.
			return POSITION_NONE;
		}

	}

	@Override
	protected void onDestroy() {
		// Only the share subfolder is emptied and removed; images saved with the first option stay
		// in PATH. File.delete on a folder succeeds only once it is empty.
		File fShare = new File(PATH, FOLDER);
		if (!fShare.exists()) {
			fShare.mkdirs();
		}
		File[] content = fShare.listFiles();

		if (content != null) {
			for (File f : content) {
				f.delete();
			}
		}
		fShare.delete();
		super.onDestroy();
	}

	/**
	 * Rebuilds a font entry from a restored font category and appends it to
	 * HomeScreenActivity.sFonts. The first product path sets the font name, and each later path
	 * adds a style. For example, ".../Foo_Bold.ttf" gives name Foo and style Bold, while
	 * ".../Foo.otf" gives name Foo and style "-".
	 */
	public void addFontToList(TableItemCategory cate) {
		ArrayList<TableItemProduct> downloadedProduct = TableItemProduct.getAllItemsOfCategoryWithoutBytes(SessionData.getReadableDb(), cate.getId());

		List<String> dirsFont = new ArrayList<String>();

		for (int i = 0; i < downloadedProduct.size(); i++) {
			String dirFont = downloadedProduct.get(i).getName();

			dirsFont.add(dirFont);
			ALog.e("", i + " - dirFont: " + dirFont);
		}

		String oldDir = null;
		AddTextDialogFragment.FontItem fontFile = null;
		for (String dirFont : dirsFont) {

			// Skips a path identical to the one just handled, which catches duplicates only when
			// they are adjacent.
			if (dirFont.equals(oldDir)) {
				continue;
			}
			File defautlDictiFontFolder = Environment.getExternalStorageDirectory();
			File dictiFontFolder = new File(defautlDictiFontFolder.toString()
					+ "/Hello Kitty Collage/hellokittyfont");
			String keySplit = dictiFontFolder.toString() + "/";
			ALog.e("keySplit", "keySplit: " + keySplit);
			String[] splitDir = dirFont.split(keySplit);
			String fontFileName = splitDir.length > 1 ? splitDir[1] : splitDir[0];
			String[] arFonts = fontFileName.split("_");
			String fontName = null;
			String fontStyle = null;
			if (arFonts.length >= 2) {
				fontName = arFonts[0];
				// Only the first two "_" parts count: "A_B_C.ttf" gives name A and style B.
				fontStyle = arFonts[1].split(".ttf|.TTF|.otf|.OTF")[0];
			} else {
				fontName = arFonts[0].split(".ttf|.TTF|.otf|.OTF")[0];
				fontStyle = "-";
			}
			ALog.e("", " ******* Font dir: " + dirFont + " - Font name : " + fontName + "- Font style: " + fontStyle);
			if (fontFile == null) {

				fontFile = getFontFromSdcard(fontName, fontStyle, dirFont);
			} else {

				fontFile.addStyle(getStyleFromSdcard(fontStyle, dirFont));

			}
			oldDir = dirFont;
		}
		if (fontFile != null) {
			fontFile.setProductIdentifier(cate.getProductIdentifier());
			final AddTextDialogFragment.FontItem restoredFont = fontFile;
			// RestoreProduct calls this from its background thread, so the list append is posted
			// to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (HomeScreenActivity.sFonts != null) {
						HomeScreenActivity.sFonts.add(restoredFont);
					}
				}
			});
		}

	}

	private AddTextDialogFragment.FontItem getFontFromSdcard(String name, String style, String dir) {
		AddTextDialogFragment.FontItem fontFile = new AddTextDialogFragment.FontItem(name);
		fontFile.addStyle(getStyleFromSdcard(style, dir));
		return fontFile;
	}

	private AddTextDialogFragment.StyleItem getStyleFromSdcard(String name, String dir) {
		AddTextDialogFragment.StyleItem styleFile = new AddTextDialogFragment.StyleItem(this, name, dir);
		return styleFile;
	}

	/**
	 * Ends the download dialog; when the special identifier was fetched, it also clears the
	 * preference flag that marks it.
	 */
	public void dismissDownloadingDialog() {
		if (mDownloadOldStampDefault) {
			getSharedPreferences(SessionData.HK_PREFS, 0).edit().putBoolean("PRE_OLD_STAMP_DEFAULT", false).commit();
		}

		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	/**
	 * Takes the next queued category and skips, by recursion, those already downloaded; an empty
	 * queue dismisses the dialog and opens the editor. The recursion depth equals the number of
	 * consecutive already-downloaded entries.
	 */
	public void downloadProducts() {

		if (!mDeletedCategoryListToDownload.isEmpty()) {
			TableItemCategory nextCate = mDeletedCategoryListToDownload.get(0);
			mDeletedCategoryListToDownload.remove(0);
			String cateProductIdentifier = nextCate.getProductIdentifier();
			ALog.i("firstProIden", cateProductIdentifier);
			boolean isCateDownloaded = TableItemCategory.isDownloaded(SessionData.getReadableDb(), cateProductIdentifier);
			if (!isCateDownloaded) {

				GetCategoryTask getCateTask = new GetCategoryTask();
				getCateTask.execute(new String[] { cateProductIdentifier });

			} else {
				downloadProducts();
			}
		} else {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			Intent intent = new Intent(this, NewEditPhotoActivity.class);

			if (SessionData.IS_EDIT_PHOTO) {
				intent.putExtra("id", mCurrentPhotoId);
				startActivity(intent);
			} else {
				intent.putExtra(USE_DRAFT_KEY, true);
				intent.putExtra(DRAFT_ID_KEY, mCurrentDraftId);
				startActivity(intent);
			}
		}

	}

	private class GetCategoryTask extends AsyncTask<String, Void, Void> {
		JSONObject	obj;

		@Override
		protected Void doInBackground(String... params) {
			// Cleared first so fields from the previous category cannot carry over when a key is
			// missing.
			mCateData.clear();

			if (params[0].equals("%7B8107BF1C-E5B8-2773-4DAA-7AC6033AD49C%7D")) {
				mDownloadOldStampDefault = true;
			}

			// The identifier is appended exactly as passed, followed by the request parameters
			// from the two clients.
			String url = "http://stamp.example/hellokitty/api/get_product_detail_v2" +
				"?client_type=2&" +
				"with_bg_color=1&" +
				"product_identifier=" + params[0] +
				SMPSClient.getSMPSUserReq() +
				SGTKClient.getSGTKUserReq();

			ALog.e("Url", "" + url);
			obj = HttpUtils.getJSONFromUrl(url);
			ALog.e("JSON", "" + obj);
			if (obj != null) {
				try {
					// Any missing key throws, and the catch below nulls obj, so onPostExecute
					// reports the item as deleted from the server.
					mCateData.put("categoryId", obj.getString("categoryId"));
					mCateData.put("product_name", obj.getString("product_name"));
					mCateData.put("owner", obj.getString("owner"));
					// Backslashes are stripped from the image URL before it is stored.
					mCateData.put("image", obj.getString("image").replace("\\", ""));
					mCateData.put("sell_type", obj.getString("sell_type"));
					mCateData.put("sell_from", obj.getString("sell_from"));
					mCateData.put("sell_to", obj.getString("sell_to"));
					mCateData.put("duration", obj.getString("duration"));
					String cateProIdentifier = obj.getString("product_identifier");

					try {
						// Stored URL-encoded because the buy request appends it to a query string;
						// for example "{x}" becomes "%7Bx%7D".
						cateProIdentifier = URLEncoder.encode(cateProIdentifier, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					mCateData.put("product_identifier", cateProIdentifier);
					mCateData.put("product_type", obj.getString("product_type"));
					mCateData.put("intro_imagr1_url", obj.getString("intro_imagr1_url"));
					mCateData.put("intro_imagr2_url", obj.getString("intro_imagr2_url"));
					mCateData.put("description_html", obj.getString("description_html"));

				} catch (Exception e) {
					e.printStackTrace();
					obj = null;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (obj != null) {
				mProgressDownload = new ProgressDownload();
				mProgressDownload.execute(new String[] { mCateData.get("product_identifier") });
			} else {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				Toast.makeText(PreviewPhotoActivity.this, getResources().getString(R.string.item_has_been_deleted_from_server), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Sends the buy request for the category; a response only counts when it parsed as JSON and
	 * the network is still available.
	 */
	private class ProgressDownload extends AsyncTask<String, Void, Void> {
		private JSONObject jsObj;

		@Override
		protected Void doInBackground(String... params) {

			String url = "http://stamp.example/hellokitty/api/buy" +
				"?client_type=2&" +
				"type=buy&" +
				"product_identifier=" + params[0] +
				SMPSClient.getSMPSUserReq() +
				SGTKClient.getSGTKUserReq();

			ALog.d("ProgressDownload inBackground", "BUY_PRODUCT_URL: " + url);

			jsObj = HttpUtils.getJSONFromUrl(url);

			ALog.d("ProgressDownload.doInbackground", "jsObj=" + jsObj);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (jsObj != null && HttpUtils.internetAvailable(PreviewPhotoActivity.this)) {
				// Buy success
				mSaveDataToFile = new SaveDataToFile(jsObj);
				mSaveDataToFile.execute();
			} else {
				// unable to buy
				if (mDialog != null) {
					mDialog.dismiss();
				}
				DialogUtil.showDialog(PreviewPhotoActivity.this, R.string.error, R.string.internet_error_message).show();
			}
		}
	}

	/**
	 * Reads the pack URL from the buy response and enqueues it with DownloadManager. It saves the
	 * category metadata to a private file named by the download id, then starts a polling task
	 * that hands the finished download to CheckDownloadedFile.
	 */
	public class SaveDataToFile extends AsyncTask<Void, Integer, Void> {

		private boolean mSuccess = true;
		private final JSONObject jsObj;

		public SaveDataToFile(JSONObject js) {
			jsObj = js;
		}

		@Override
		@SuppressLint("NewApi")
		protected Void doInBackground(Void... params) {

			String url = null;

			try {
				url = jsObj.getString(DownloadCategoryActivity.PACK_URL_TAG);
			} catch (JSONException e1) {
				// the error dialog is shown in onPostExecute
				mSuccess = false;
				e1.printStackTrace();
				return null;
			}

			ALog.i("ProgressDownload onPostExecute", "DOWNLOAD URL: " + url);
			// Start download
			String filename = url.substring(url.indexOf("=") + 1);
			ALog.d("ProgressDownload onPostExecute", "DOWNLOADED FILENAME: " + filename);
			mCateData.put("fileName", filename);
			Uri resource = Uri.parse(url);
			mDownloadId = HttpUtils.downloadFile(PreviewPhotoActivity.this, resource, mCateData);
			ALog.d("DownloadCategoryActivity.doInBackground", "downloadId=" + mDownloadId);

			if (mDownloadId != DOWNLOAD_ID_NONE) {

				final CategoryFileObject catObj = new CategoryFileObject();

				catObj.setProductName(mCateData.get("product_name"));
				catObj.setOwner(mCateData.get("owner"));
				catObj.setDuration(mCateData.get("duration"));
				catObj.setSellType(mCateData.get("sell_type"));
				catObj.setSellFrom(mCateData.get("sell_from"));
				catObj.setSellTo(mCateData.get("sell_to"));
				catObj.setImage(mCateData.get("image"));
				catObj.setProductIdentifier(mCateData.get("product_identifier"));
				catObj.setProductType(mCateData.get("product_type"));
				catObj.setFileName(filename);

				String imgURL = mCateData.get("image");

				// A cached preview is saved right away; otherwise the metadata is written in the
				// image task's callback, which can run after this task has finished.
				if (DownloadUtil.existImageCacheWithURL(PreviewPhotoActivity.this, imgURL)) {
					ALog.i("URL Image", imgURL + "  exist");
					catObj.setPreviewByte(EncodeImageUtil.encodeBitmap(DownloadUtil.getImageCacheFromURL(PreviewPhotoActivity.this, imgURL)));
					catObj.setDownloadedTime(System.currentTimeMillis());
					saveCateObjToFile(mDownloadId, catObj);
				} else {
					ALog.i("DownloadUtil Image", " DownloadUtil LoadImageTask");
					new DownloadUtil.LoadImageTask(imgURL, new DownloadUtil.LoadImageTaskCallback() {
						@Override
						public void onLoadImageComplete(Drawable d) {
							catObj.setPreviewByte(EncodeImageUtil.encodeDrawable(d));
							catObj.setDownloadedTime(System.currentTimeMillis());

							saveCateObjToFile(mDownloadId, catObj);

						}
					}).execute();
				}

			} else {
				mSuccess = false;
			}

			if (isCancelled()) {
				return null;
			}

			// Polls the download every 100 ms with progress = downloaded × 100 / total, e.g. 512
			// of 2048 bytes gives 25. Polling stops on cancel, lost network, a missing row, a
			// failed or successful status, reaching 100, or 2 s after bytes arrive while the total
			// size is still unknown.
			mSubAsync = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {

					double progress = 0;
					DownloadManager mgr = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

					while (progress < 100 && !isCancelled()) {
						Log.e("AsyncTask<Void, Void, Void>", "doInBackground____");

						if (!HttpUtils.internetAvailable(PreviewPhotoActivity.this)) {
							break;
						}

						Cursor c = mgr.query(new DownloadManager.Query().setFilterById(mDownloadId));

						if (c != null && c.moveToFirst()) {
							int sizeTotal = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
							int sizeDownloaded = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
							long size = c.getInt(sizeTotal);
							long downloadedSize = c.getInt(sizeDownloaded);
							int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
							if (status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_SUCCESSFUL) {
								c.close();
								break;
							}

							// DownloadManager reports -1 as the total while the size is unknown.
							if (size != -1) {
								progress = downloadedSize * 100.0 / size;
							} else if (downloadedSize > 0) {
								try {
									Thread.sleep(2000);
									c.close();
									break;
								} catch (InterruptedException e) {

									ALog.e("TAG", "ERROR = " + e.getMessage());
								}
							}
							ALog.e("", "progress: " + progress + "||size:" + size + "||downloaded:" + downloadedSize);
							if (!c.isClosed() || c != null) {
								c.close();
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {

								ALog.e("TAG", "ERROR = " + e.getMessage());
							}
						} else {
							if (c != null) {
								c.close();
							}
							break;
						}

					}

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {

					super.onPostExecute(result);
					if (isCancelled()) {
						return;
					}
					try {

						CheckDownloadedFile checkDownloaded = new CheckDownloadedFile(PreviewPhotoActivity.this, CheckDownloadedFile.FROM_PREVIEW_PHOTO);
						checkDownloaded.checkDownload();
					} catch (Exception e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
				}
			};

			// From API 11 plain execute runs tasks one at a time, so the thread pool lets polling
			// run alongside the other tasks.
			if (Build.VERSION.SDK_INT >= 11) {
				mSubAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
			} else {
				mSubAsync.execute();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ALog.e("DownloadCategoryActivity.SaveDataToFile", "onPostExecute");

			// Only failure is handled here; success continues in the polling task.
			if (!mSuccess) {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				DialogUtil.showDialog(PreviewPhotoActivity.this, R.string.error, R.string.internet_error_message).show();
				return;
			}

		}

		/**
		 * Serializes the category object into the app-private "papedata" folder under the download
		 * id as the file name, e.g. id 57 gives file "57"; nothing is written once the task is
		 * cancelled.
		 */
		private void saveCateObjToFile(long filename, CategoryFileObject catObj) {
			if (isCancelled()) {
				return;
			}
			ObjectOutputStream os = null;
			try {
				File dataDir = getDir("papedata", Context.MODE_PRIVATE);

				if (!dataDir.exists()) {
					dataDir.mkdirs();
				}

				File data = new File(dataDir, "" + filename);

				os = new ObjectOutputStream(new FileOutputStream(data));
				os.writeObject(catObj);

				ALog.e("SaveDataToFile onPostExecute", "SAVE FILENAME: " + filename);

			} catch (FileNotFoundException e) {

				ALog.e("TAG", "ERROR = " + e.getMessage());
			} catch (IOException e) {

				ALog.e("TAG", "ERROR = " + e.getMessage());
			} finally {
				if (os != null) {
					try {
						os.flush();
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	/**
	 * Clears the deleted flags of each category that still has preview bytes, together with its
	 * products, re-registers font categories, and then moves on to the download queue.
	 */
	private class RestoreProduct extends AsyncTask<ArrayList<TableItemCategory>, Void, ArrayList<TableItemCategory>> {
		ProgressDialog proDialog = new ProgressDialog(PreviewPhotoActivity.this);

		@Override
		protected void onPreExecute() {

			proDialog.setMessage(getResources().getString(R.string.redownloading));
			proDialog.setCancelable(false);

			// Its own dialog is shown only when the shared dialog exists but is not on screen, so
			// two progress dialogs never stack.
			if (mDialog != null && !mDialog.isShowing()) {
				proDialog.show();
			}
		}

		@Override
		protected ArrayList<TableItemCategory> doInBackground(ArrayList<TableItemCategory>... params) {
			ArrayList<TableItemCategory> categoryHasBeenExpired = new ArrayList<TableItemCategory>();
			SQLiteDatabase db = SessionData.getWriteableDb();
			for (TableItemCategory tIC : params[0]) {
				if (tIC.getPreview() != null) {

					TableItemCategory.updateIsDeleted(db, tIC.getId(), 0);

					TableItemProduct.updateIsDeletedColumnForAllRows(db, tIC.getId(), 0);

					categoryHasBeenExpired.add(tIC);
					if (tIC.getProductType().equals("font")) {
						addFontToList(tIC);
					}
				}
			}
			return categoryHasBeenExpired;
		}

		@Override
		protected void onPostExecute(ArrayList<TableItemCategory> result) {

			proDialog.dismiss();
			checkDeletedItemToDownload();

		}

	}
}
