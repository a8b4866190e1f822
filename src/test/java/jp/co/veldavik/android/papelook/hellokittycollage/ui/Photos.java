package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowContentResolver;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.CustomGalleryAlbumActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.NewEditPhotoActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

/** Photos on the device and the editor as the template screen opens it, for the photo and template tests. */
final class Photos {

	/** The device's media store, as far as the gallery reads it: images with their file path. */
	static class MediaStoreProvider extends ContentProvider {
		final List<String> paths = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID });
			for (int i = 0; i < paths.size(); i++) {
				c.addRow(new Object[] { paths.get(i), i + 1 });
			}
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			paths.add(values.getAsString(MediaStore.Images.Media.DATA));
			return Uri.withAppendedPath(uri, String.valueOf(paths.size()));
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Robolectric's download cursor gives getInt only for the status; a device's gives it for every number column. */
	@Implements(DownloadManager.class)
	public static class DownloadCursor extends ShadowDownloadManager {
		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query query) {
			Cursor c = super.query(query);
			String[] cols = { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
					DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_REASON };
			MatrixCursor m = new MatrixCursor(cols);
			while (c.moveToNext()) {
				m.addRow(new Object[] { c.getLong(c.getColumnIndex(cols[0])), c.getInt(c.getColumnIndex(cols[1])),
						c.getLong(c.getColumnIndex(cols[2])), c.getLong(c.getColumnIndex(cols[3])), 0 });
			}
			c.close();
			return m;
		}
	}

	/** First-run data in and first use over, with the stand-in server up: the editor opens straight away. */
	static void returningUser() throws Exception {
		NewEditPhotoActivity last = NewEditPhotoActivity.getInstance();
		if (last != null) { // an editor left by an earlier test: it saves no more, and a new process has none
			last.finish();
			Field instance = NewEditPhotoActivity.class.getDeclaredField("mActivity");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		Start.freshProcess();
		SessionData.initAllSessionData(RuntimeEnvironment.getApplication());
		SessionData.getPrefs().edit().putBoolean("is_updated", true).putBoolean("is_updated_temp_v8", true).commit();
		RuntimeEnvironment.getApplication().getSharedPreferences(NewEditPhotoActivity.FIRST_USE_PREF_NAME, 0).edit()
				.putBoolean(NewEditPhotoActivity.FIRST_USE_KEY, false).commit();
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreProvider());
	}

	static byte[] png(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** A picture taken into DCIM/<folder>, registered in the media store as the camera app does. */
	static String take(String folder, String name) throws Exception {
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder + "/" + name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(png(120, 90, Color.BLUE));
		}
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		return f.getAbsolutePath();
	}

	/** The next screen this one started for a result that is of the given class (earlier ones are skipped). */
	static IntentForResult startedForResult(Activity a, Class<?> c) throws Exception {
		IntentForResult r;
		do {
			r = Start.waitFor(() -> shadowOf(a).getNextStartedActivityForResult());
		} while (!r.intent.getComponent().getClassName().equals(c.getName()));
		return r;
	}

	/** "Albums" in the photo dialog on screen, and the gallery's answer: these paths picked. */
	static void pickFromAlbums(NewEditPhotoActivity editor, List<String> paths) throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		shadowOf(editor).receiveResult(startedForResult(editor, CustomGalleryAlbumActivity.class).intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("gallery_list_path", new ArrayList<String>(paths)));
	}

	/** The blank collage, opened as the template screen's "none" cell opens it. */
	static NewEditPhotoActivity blankEditor() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), NewEditPhotoActivity.class).putExtra("use_draft", false);
		NewEditPhotoActivity editor = (NewEditPhotoActivity) Start.start(i);
		Start.waitFor(() -> editor.findViewById(R.id.photoView).getWidth() > 0);
		return editor;
	}
}
