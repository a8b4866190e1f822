package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import jp.co.veldavik.android.papelook.hellokittycollage.HostDownloads;
import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.view.MyViewPager;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableAlbum;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItem;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities.DownloadCategoryActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.web.WebStoreActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.NewEditPhotoActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.EncodeImageUtil;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;
import standin.StandInServer;

/** Albums (home → Album) and the preview of a saved collage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumsTest {

	private PausedExecutorService mBackground;
	private SQLiteDatabase mDb;
	private int mDefaultAlbum;

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.ensureStarted();
	}

	@Before
	public void freshProcess() {
		// AsyncTasks wait for settle(), so background work, downloads and the UI thread take turns.
		mBackground = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(mBackground);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SessionData.clearAllSessionData();
		SessionData.initAllSessionData(RuntimeEnvironment.getApplication());
		mDb = SessionData.getWriteableDb();
		mDefaultAlbum = TableAlbum.getDefaultAlbum(mDb).getId();
	}

	@After
	public void stopBackground() {
		ShadowPausedAsyncTask.overrideExecutor(null);
		mBackground.shutdownNow();
	}

	/** Runs the UI thread, background tasks and the host's downloads until nothing is left. */
	private void settle() {
		for (int i = 0, n = 1; n > 0 && i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			n = mBackground.runAll();
			HostDownloads.complete();
		}
	}

	/** A collage as the editor's save writes it: a JPEG preview in a file row. */
	private int saveCollage(int albumId, int color) {
		Bitmap preview = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		preview.eraseColor(color);
		TableFile file = new TableFile();
		file.setAlbumId(albumId);
		file.setPreviewBytes(EncodeImageUtil.encodeBitmapPreview(preview));
		TableFile.insertFile(mDb, file);
		return TableFile.getLastFileIdInDb(mDb);
	}

	private static View withText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void click(Activity activity, String text) {
		withText(activity.getWindow().getDecorView(), text).performClick();
		settle();
	}

	private static void chooseOption(int which) {
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
	}

	/** AlbumDetailActivity's tap on a grid cell. */
	private PreviewPhotoActivity openPreview(int position) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PreviewPhotoActivity.class);
		i.putExtra("photoPosition", position);
		i.putExtra("name", "Collage");
		i.putExtra("id", mDefaultAlbum);
		PreviewPhotoActivity preview = Robolectric.buildActivity(PreviewPhotoActivity.class, i).setup().get();
		settle();
		return preview;
	}

	/** AlbumActivity's tap on the default album's row, then the album's option button. */
	private AlbumDetailActivity openDefaultAlbumOptions() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AlbumDetailActivity.class);
		i.putExtra("id", mDefaultAlbum);
		i.putExtra("name", "Collage");
		AlbumDetailActivity detail = Robolectric.buildActivity(AlbumDetailActivity.class, i).setup().get();
		settle();
		detail.findViewById(R.id.iv_AlbumDetail_Dialog).performClick();
		return detail;
	}

	private static boolean isRed(byte[] jpeg) {
		int c = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(20, 15);
		return Color.red(c) > 200 && Color.blue(c) < 50;
	}

	private static File sharedFile(Intent send) {
		return new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void savedCollageAppearsInItsAlbumsGrid() {
		saveCollage(mDefaultAlbum, Color.RED);
		AlbumActivity albums = Robolectric.buildActivity(AlbumActivity.class).setup().get();
		settle();
		ListView list = albums.findViewById(R.id.lv_AlbumScreen_AlbumName);
		// Draft album first, the default album second.
		View row = list.getChildAt(1);
		assertEquals("Collage (1)", ((TextView) row.findViewById(R.id.tv_AlbumScreen_Name)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.iv_Album_Preview)).getDrawable());
		list.performItemClick(row, 1, 1);

		Intent open = shadowOf(albums).getNextStartedActivity();
		AlbumDetailActivity detail = Robolectric.buildActivity(AlbumDetailActivity.class, open).setup().get();
		settle();
		GridView grid = detail.findViewById(R.id.gv_AlbumDetail_Photo);
		assertEquals(1, grid.getCount());
		assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.ivPhoto)).getDrawable());
	}

	@Test
	public void defaultAlbumStaysSecondWhenAnAlbumsNameSortsBeforeIt() {
		EditAlbumNameActivity create = Robolectric.buildActivity(EditAlbumNameActivity.class).setup().get();
		((EditText) create.findViewById(R.id.ed_EditAlbum_Name)).setText("Art");
		click(create, "Done");
		AlbumActivity albums = Robolectric.buildActivity(AlbumActivity.class).setup().get();
		settle();
		ListView list = albums.findViewById(R.id.lv_AlbumScreen_AlbumName);
		assertEquals("Collage (0)", ((TextView) list.getChildAt(1).findViewById(R.id.tv_AlbumScreen_Name)).getText().toString());
		assertEquals("Art (0)", ((TextView) list.getChildAt(2).findViewById(R.id.tv_AlbumScreen_Name)).getText().toString());
	}

	@Test
	public void previewOfAnEmptyAlbumGoesBack() {
		assertTrue(openPreview(0).isFinishing());
	}

	@Test
	public void newAlbumIsCreatedAndRenamed() {
		EditAlbumNameActivity create = Robolectric.buildActivity(EditAlbumNameActivity.class).setup().get();
		((EditText) create.findViewById(R.id.ed_EditAlbum_Name)).setText("Trip");
		click(create, "Done");
		assertTrue(create.isFinishing());
		TableAlbum trip = TableAlbum.getAllAlbumsWithoutDraft(mDb).get(1);
		assertEquals("Trip", trip.getName());

		AlbumActivity albums = Robolectric.buildActivity(AlbumActivity.class).setup().get();
		settle();
		ListView list = albums.findViewById(R.id.lv_AlbumScreen_AlbumName);
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent open = shadowOf(albums).getNextStartedActivity();
		AlbumDetailActivity detail = Robolectric.buildActivity(AlbumDetailActivity.class, open).setup().get();
		settle();
		detail.findViewById(R.id.iv_AlbumDetail_Dialog).performClick();
		chooseOption(1);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) withText(rename.getWindow().getDecorView(), "Trip")).setText("Holiday");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		detail.onBackPressed();

		shadowOf(albums).receiveResult(open, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		settle();
		assertEquals("Holiday", TableAlbum.getAlbumById(mDb, trip.getId()).getName());
		assertNotNull(withText(list, "Holiday (0)"));
	}

	@Test
	public void renamedDefaultAlbumKeepsItsNameInTheAlbumList() {
		AlbumDetailActivity detail = openDefaultAlbumOptions();
		chooseOption(1);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) withText(rename.getWindow().getDecorView(), "Collage")).setText("Best");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		detail.onBackPressed();

		AlbumActivity albums = Robolectric.buildActivity(AlbumActivity.class).setup().get();
		settle();
		assertNotNull(withText(albums.findViewById(R.id.lv_AlbumScreen_AlbumName), "Best (0)"));
	}

	@Test
	public void deletingDefaultAlbumRemovesItsCollagesAndKeepsADefaultAlbum() {
		TableAlbum trip = new TableAlbum();
		trip.setName("Trip");
		TableAlbum.insertAlbum(mDb, trip);
		int file = saveCollage(mDefaultAlbum, Color.RED);
		AlbumDetailActivity detail = openDefaultAlbumOptions();
		chooseOption(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(detail.isFinishing());
		assertNull(TableAlbum.getAlbumById(mDb, mDefaultAlbum));
		assertNull(TableFile.getFileByID(mDb, file));
		assertEquals("Trip", TableAlbum.getDefaultAlbum(mDb).getName());
	}

	@Test
	public void deletingCollageRemovesItsRows() {
		int file = saveCollage(mDefaultAlbum, Color.RED);
		TableItem stamp = new TableItem();
		stamp.setFileId(file);
		stamp.setItemFilename("stamp.png");
		TableItem.insertItem(mDb, stamp);
		PreviewPhotoActivity preview = openPreview(0);

		click(preview, "Delete");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertNull(TableFile.getFileByID(mDb, file));
		assertTrue(TableItem.getAllItemsOfFile(mDb, file).isEmpty());
		assertTrue(preview.isFinishing());
	}

	@Test
	public void previewPagesBetweenCollagesAndSavesTheShownOneToCameraRoll() throws Exception {
		saveCollage(mDefaultAlbum, Color.RED);
		saveCollage(mDefaultAlbum, Color.BLUE);
		int first = TableFile.getListId(mDb, mDefaultAlbum).get(0).getId();
		PreviewPhotoActivity preview = openPreview(1);
		MyViewPager pager = preview.findViewById(R.id.viewPager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());

		pager.setCurrentItem(0);
		preview.findViewById(R.id.iv_AlbumPhoto_Dialog).performClick();
		chooseOption(0);
		settle();
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Hello Kitty Collage").listFiles();
		assertEquals(1, saved.length);
		assertEquals(isRed(TableFile.getPreviewById(mDb, first)), isRed(Files.readAllBytes(saved[0].toPath())));
	}

	@Test
	public void shareStartsSendIntentWithTheFile() throws Exception {
		int file = saveCollage(mDefaultAlbum, Color.RED);
		PreviewPhotoActivity preview = openPreview(0);
		preview.findViewById(R.id.iv_AlbumPhoto_Dialog).performClick();
		chooseOption(2);
		Intent open = shadowOf(preview).getNextStartedActivity();
		assertEquals(PreviewPhotoShare.class.getName(), open.getComponent().getClassName());

		PreviewPhotoShare share = Robolectric.buildActivity(PreviewPhotoShare.class, open).setup().get();
		assertNotNull(((ImageView) share.findViewById(R.id.imgView)).getDrawable());
		((EditText) share.findViewById(R.id.etShareMessage)).setText("Look!");
		share.findViewById(R.id.rl_btn_other_sns).performClick();
		Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals("Look!", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(open.getStringExtra("path_file"), sharedFile(send).getPath());
		assertArrayEquals(TableFile.getPreviewById(mDb, file), Files.readAllBytes(sharedFile(send).toPath()));
	}

	@Test
	public void emailBuildsMailIntentWithTheAttachment() throws Exception {
		int file = saveCollage(mDefaultAlbum, Color.RED);
		PreviewPhotoActivity preview = openPreview(0);
		preview.findViewById(R.id.iv_AlbumPhoto_Dialog).performClick();
		chooseOption(1);
		Intent chooser = shadowOf(preview).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(preview.getString(R.string.subject_send_mail), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertArrayEquals(TableFile.getPreviewById(mDb, file), Files.readAllBytes(sharedFile(mail).toPath()));
	}

	@Test
	public void editOpensEditorInEditModeOnThatFile() {
		int file = saveCollage(mDefaultAlbum, Color.RED);
		PreviewPhotoActivity preview = openPreview(0);
		click(preview, "Edit");
		Intent edit = shadowOf(preview).getNextStartedActivity();
		assertEquals(NewEditPhotoActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(file, edit.getIntExtra("id", 0));
		assertTrue(SessionData.IS_EDIT_PHOTO);
	}

	@Test
	public void collageWithPackDeletedFromDeviceRedownloadsIt() {
		// As in a fresh process, no store or editor screen (left by other tests) takes the unzip's progress.
		ReflectionHelpers.setStaticField(DownloadCategoryActivity.class, "instance", null);
		ReflectionHelpers.setStaticField(WebStoreActivity.class, "instance", null);
		ReflectionHelpers.setStaticField(NewEditPhotoActivity.class, "mActivity", null);
		// The stamp pack was downloaded, then deleted from the device: rows flagged, images gone.
		TableItemCategory pack = new TableItemCategory();
		pack.setProductIdentifier("stamp_shapes_free");
		pack.setProductType("stamp");
		pack.setIsDeleted(1);
		int packId = (int) TableItemCategory.insertItemCategory(mDb, pack);
		TableItemProduct circle = new TableItemProduct();
		circle.setCategoryId(packId);
		circle.setName("circle_red.png");
		circle.setIsDeleted(1);
		int circleId = (int) TableItemProduct.insertItemProduct(mDb, circle);
		int file = saveCollage(mDefaultAlbum, Color.RED);
		TableItem stamp = new TableItem();
		stamp.setFileId(file);
		stamp.setItemFilename("__ITEMDOWNLOADEDPREFIX" + circleId);
		TableItem.insertItem(mDb, stamp);
		PreviewPhotoActivity preview = openPreview(0);

		click(preview, "Edit");
		ProgressDialog offer = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(preview.getString(R.string.msg_download_again), shadowOf(offer).getMessage().toString());
		assertFalse(offer.isShowing());
		assertTrue(TableItemCategory.isDownloaded(mDb, "stamp_shapes_free"));
		assertNotNull(TableItemProduct.getBytesOfItemById(mDb, circleId));
		Intent edit = shadowOf(preview).getNextStartedActivity();
		assertEquals(NewEditPhotoActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(file, edit.getIntExtra("id", 0));
	}
}
