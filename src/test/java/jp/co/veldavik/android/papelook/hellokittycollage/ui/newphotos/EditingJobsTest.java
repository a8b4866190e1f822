package jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.view.PhotoView;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableAlbum;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableDraftFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItem;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TablePhoto;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableText;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.HomeScreenActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.SavePhotoActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.web.WebStoreActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.dialog.add_text.TextDrawable;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.update.UpdateDatabase;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

import org.lorlatix.multitouch.controller.ImageEntity;
import org.lorlatix.multitouch.controller.ImageItem;
import org.lorlatix.multitouch.controller.MultiTouchEntity;

/** The editor's jobs, each started with the extras the app passes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditingJobsTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void firstRunData() {
		HomeScreenActivity.sFonts = null; // as in a fresh process: the editor lists the fonts itself
		SessionData.initAllSessionData(app);
		SessionData.getPrefs().edit().putBoolean(UpdateDatabase.IS_UPDATED, true)
				.putBoolean(UpdateDatabase.IS_UPDATED_TEMP_V8, true).commit();
		UpdateDatabase seed = new UpdateDatabase(app, true, null);
		seed.createNewDefaultStamp(SessionData.getWriteableDb());
		seed.createNewDefaultBackground(SessionData.getWriteableDb());
	}

	@After
	public void closeEditor() {
		if (NewEditPhotoActivity.getInstance() != null) {
			NewEditPhotoActivity.getInstance().finish();
		}
		drain();
	}

	/** Waits for the AsyncTasks queued so far (the serial executor runs them in turn). */
	private static void drain() {
		CountDownLatch queued = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
		settle(() -> queued.getCount() == 0, 200);
	}

	@Test
	public void blankEditorShowsStickerPickedFromPanel() {
		NewEditPhotoActivity editor = openBlank();
		PhotoView photoView = (PhotoView) editor.findViewById(R.id.photoView);
		int blank = canvas(photoView).getPixel(photoView.getWidth() / 2, photoView.getHeight() / 2);

		pick(editor, 1, 0); // the cell calls itemProductOnClick

		assertEquals(1, photoView.getmImages().size());
		ImageItem sticker = (ImageItem) photoView.getmImages().get(0);
		assertEquals(ImageEntity.ImageEntityType.ITEM, sticker.getmType());
		assertTrue(sticker.getmFileName().startsWith("__ITEMDOWNLOADEDPREFIX"));
		assertNotEquals(blank, canvas(photoView).getPixel(photoView.getWidth() / 2, photoView.getHeight() / 2));
	}

	@Test
	public void stickerPanelShowsAPackInPagesOfEight() throws Exception {
		pack("stamp", "Nine", 9);
		NewEditPhotoActivity editor = openBlank();

		assertEquals(8, openPanel(editor, 1).getCount()); // the newest pack opens first
		ViewPager pages = (ViewPager) editor.findViewById(R.id.pager_item);
		assertEquals(2, pages.getAdapter().getCount());
		pages.setCurrentItem(1);
		settle(() -> false, 5);
		assertEquals(1, ((GridView) pages.getChildAt(1).findViewById(R.id.gv_item)).getCount());
	}

	/** A pack left with no items gets no button; the packs after it still open and add. */
	@Test
	public void packsWithNoItemsAreLeftOutOfTheStickerAndBackgroundPanels() throws Exception {
		for (String type : new String[] { "stamp", "background" }) {
			pack(type, "Empty", 0);
			pack(type, "Full", 1);
		}
		NewEditPhotoActivity editor = openBlank();
		pick(editor, 1, 0);
		pick(editor, 2, 1);
		assertEquals(1, ((PhotoView) editor.findViewById(R.id.photoView)).getmImages().size());
		assertTrue(editor.findViewById(R.id.photoView).getBackground() instanceof BitmapDrawable);
	}

	/** Two stickers picked while the draft is still being written are both saved, each once. */
	@Test
	public void stickersPickedBeforeTheDraftIsWrittenAreAllSaved() {
		NewEditPhotoActivity editor = openBlank();
		GridView page = openPanel(editor, 1);
		SQLiteDatabase db = SessionData.getWriteableDb();
		db.beginTransaction(); // the draft writes wait, as on a slow disk
		try {
			((ViewGroup) page.getChildAt(0)).getChildAt(0).performClick();
			((ViewGroup) page.getChildAt(1)).getChildAt(0).performClick();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		settle(() -> TableDraftFile.getDraftFile(db) != null
				&& TableItem.getAllItemsOfFile(db, TableDraftFile.getDraftFile(db).getId()).size() >= 2, 100);
		PhotoView photoView = (PhotoView) editor.findViewById(R.id.photoView);
		Set<String> saved = new HashSet<String>();
		for (TableItem item : TableItem.getAllItemsOfFile(db, TableDraftFile.getDraftFile(db).getId())) {
			saved.add(item.getItemFilename());
		}
		assertEquals(2, saved.size());
		assertTrue(saved.contains(((ImageItem) photoView.getmImages().get(0)).getmFileName()));
	}

	@Test
	public void collageWithStickerPhotoBackgroundAndTextIsSavedIntoAlbum() throws Exception {
		NewEditPhotoActivity editor = openBlank();
		pick(editor, 1, 0);
		pick(editor, 2, 1);
		menu(editor, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // the device's picker
		shadowOf(editor).receiveResult(started(editor, Intent.ACTION_GET_CONTENT), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photoFile())));
		settle(() -> false, 25);
		menu(editor, 3);
		Dialog text = textDialog("Hello");
		text.findViewById(R.id.btnChangeColor).performClick();
		settle(() -> false, 5);
		((ViewGroup) grid(text.findViewById(R.id.pager_color)).getChildAt(4)).getChildAt(0).performClick();
		done(text);

		editor.findViewById(R.id.btnNewScreenOk).performClick();
		Intent saveIntent = started(editor, ".SavePhotoActivity");
		assertEquals(2, saveIntent.getStringArrayListExtra("list_product").size()); // sticker and background packs
		SavePhotoActivity save = Robolectric.buildActivity(SavePhotoActivity.class, saveIntent).setup().get();
		save.findViewById(R.id.bt_HomeSave_Save).performClick();
		settle(save::isFinishing, 100);
		shadowOf(editor).receiveResult(saveIntent, shadowOf(save).getResultCode(), null);
		assertTrue(started(editor, ".HomeScreenActivity") != null && editor.isFinishing());

		SQLiteDatabase db = SessionData.getReadableDb();
		int file = TableFile.getListId(db, TableAlbum.getDefaultAlbum(db).getId()).get(0).getId();
		assertTrue(TableFile.getPreviewById(db, file).length > 0 && TableFile.getBackgroundBytesById(db, file).length > 0);
		assertEquals(1, TableItem.getAllItemsOfFile(db, file).size());
		assertEquals(1, TablePhoto.getAllPhotosOfFile(db, file).size());
		TableText saved = TableText.getAllTextOfFile(db, file).get(0);
		assertEquals("Hello", saved.getText());
		assertEquals(Color.RED, saved.getColor());
		assertEquals(0, TableFile.getListId(db, TableAlbum.getDraftAlbum(db).getId()).size());
	}

	@Test
	public void textKeepsTheFontChosenFromTheDownloadedAndBundledFonts() {
		new UpdateDatabase(app, true, null).createNewDefaultFont(SessionData.getWriteableDb());
		NewEditPhotoActivity editor = openBlank();
		menu(editor, 3);
		Dialog text = textDialog("Hi");
		text.findViewById(R.id.btnChangeFont).performClick();
		ListView fonts = (ListView) text.findViewById(R.id.lvFontStyle);
		assertEquals(3, fonts.getCount()); // "add a font", the downloaded pack's DejaVuSerif, fonts.xml's DejaVuSans
		fonts.performItemClick(null, 2, 0);
		done(text);

		SQLiteDatabase db = SessionData.getReadableDb();
		settle(() -> TableDraftFile.getDraftFile(db) != null, 40);
		TableText saved = TableText.getAllTextOfFile(db, TableDraftFile.getDraftFile(db).getId()).get(0);
		assertEquals("DejaVuSans", saved.getFont());
		assertEquals(null, saved.getProductIdentifier());
	}

	@Test
	public void dragAndPinchMoveScaleAndTurnAStickerIntoTheDraftAndUndoPutsItBack() {
		NewEditPhotoActivity editor = openBlank();
		pick(editor, 1, 0);
		editor.findViewById(R.id.tvItemClose).performClick();
		PhotoView photoView = (PhotoView) editor.findViewById(R.id.photoView);
		MultiTouchEntity sticker = photoView.getmImages().get(0);
		float x = sticker.getCenterX(), y = sticker.getCenterY(), scale = sticker.getScaleX();

		touch(photoView, MotionEvent.ACTION_DOWN, x, y);
		touch(photoView, MotionEvent.ACTION_MOVE, x + 30, y + 20);
		touch(photoView, MotionEvent.ACTION_UP, x + 30, y + 20);
		touch(photoView, MotionEvent.ACTION_DOWN, x + 10, y + 20);
		touch(photoView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x + 10, y + 20, x + 50, y + 20);
		// the two fingers spread from 40 apart to 80 and turn a quarter round the sticker's centre
		touch(photoView, MotionEvent.ACTION_MOVE, x + 30, y - 20, x + 30, y + 60);
		touch(photoView, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x + 30, y - 20, x + 30, y + 60);
		touch(photoView, MotionEvent.ACTION_UP, x + 30, y - 20);
		assertEquals(x + 30, sticker.getCenterX(), 0.01f);
		assertEquals(2 * scale, sticker.getScaleX(), 0.0001f);
		assertEquals(Math.PI / 2, sticker.getAngle(), 0.0001f);
		SQLiteDatabase db = SessionData.getReadableDb();
		int draft = TableDraftFile.getDraftFile(db).getId();
		settle(() -> TableItem.getAllItemsOfFile(db, draft).get(0).getZoomLevel() == sticker.getScaleX(), 40);
		TableItem saved = TableItem.getAllItemsOfFile(db, draft).get(0);
		assertEquals(x + 30, saved.getPosX(), 0.01f);
		assertEquals(y + 20, saved.getPosY(), 0.01f);
		assertEquals(2 * scale, saved.getZoomLevel(), 0.0001f);
		assertEquals(Math.PI / 2, saved.getRotation(), 0.0001f);

		menu(editor, 4);
		assertEquals(scale, sticker.getScaleX(), 0.0001f);
		menu(editor, 4);
		assertEquals(x, sticker.getCenterX(), 0.01f);
		assertEquals(y, sticker.getCenterY(), 0.01f);
	}

	@Test
	public void undoKeepsTheLastNineteenSteps() {
		NewEditPhotoActivity editor = openBlank();
		pick(editor, 1, 0);
		editor.findViewById(R.id.tvItemClose).performClick();
		PhotoView photoView = (PhotoView) editor.findViewById(R.id.photoView);
		MultiTouchEntity sticker = photoView.getmImages().get(0);
		float x = sticker.getCenterX(), y = sticker.getCenterY();
		for (int i = 0; i < 25; i++) {
			touch(photoView, MotionEvent.ACTION_DOWN, x + 4 * i, y);
			touch(photoView, MotionEvent.ACTION_MOVE, x + 4 * i + 4, y);
			touch(photoView, MotionEvent.ACTION_UP, x + 4 * i + 4, y);
		}
		for (int i = 0; i < 30; i++) {
			menu(editor, 4);
		}
		// Define.MAX_REDO_NUMBER 20: of the 26 steps the add and the first 6 drags were dropped
		assertEquals(1, photoView.getmImages().size());
		assertEquals(x + 4 * 6, sticker.getCenterX(), 0.01f);
	}

	@Test
	public void autosavedDraftReopensFromTheDraftAlbumWithItsBackgroundAndSticker() {
		NewEditPhotoActivity editor = openBlank();
		pick(editor, 2, 1);
		pick(editor, 1, 0); // while the background's autosave waits
		SQLiteDatabase db = SessionData.getReadableDb();
		int draftAlbum = TableAlbum.getDraftAlbum(db).getId();
		settle(() -> TableFile.getListId(db, draftAlbum).size() == 1
				&& TableItem.getAllItemsOfFile(db, TableFile.getListId(db, draftAlbum).get(0).getId()).size() == 1, 100);
		TableFile copy = TableFile.getListId(db, draftAlbum).get(0);
		assertEquals(1, TableItem.getAllItemsOfFile(db, copy.getId()).size());
		assertTrue(TableFile.getBackgroundBytesById(db, copy.getId()) != null);
		editor.finish();

		// as the draft album's cell opens it
		NewEditPhotoActivity reopened = open(new Intent().putExtra("use_draft", true).putExtra("draft_id", copy.getDraftId()));
		PhotoView photoView = (PhotoView) reopened.findViewById(R.id.photoView);
		settle(() -> photoView.getmImages().size() > 0, 40);
		assertEquals(1, photoView.getmImages().size());
		assertTrue(photoView.getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void cancelThenDeleteLeavesNoDraft() {
		NewEditPhotoActivity editor = openBlank();
		pick(editor, 1, 0);
		SQLiteDatabase db = SessionData.getReadableDb();
		int draftAlbum = TableAlbum.getDraftAlbum(db).getId();
		settle(() -> TableFile.getListId(db, draftAlbum).size() == 1, 100);

		editor.findViewById(R.id.btnNewScreenCancel).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // arrDraftDialog: delete
		settle(editor::isFinishing, 100);
		assertTrue(editor.isFinishing());
		assertEquals(0, TableFile.getListId(db, draftAlbum).size());
		assertEquals(null, TableDraftFile.getDraftFile(db));
		assertEquals(0, TableItem.getAllItems(db).size());
	}

	@Test
	public void editingASavedPhotoUpdatesItsFile() {
		SQLiteDatabase db = SessionData.getWriteableDb();
		int file = savedPhotoWithText();
		NewEditPhotoActivity editor = openForEditing(file);
		pick(editor, 1, 0);
		editor.findViewById(R.id.btnNewScreenOk).performClick();
		settle(editor::isFinishing, 100);

		assertTrue(editor.isFinishing() && SessionData.getPrefs().getBoolean("editedPhoto", false));
		assertEquals(1, TableItem.getAllItemsOfFile(db, file).size());
		assertEquals("Hi", TableText.getAllTextOfFile(db, file).get(0).getText());
		assertEquals(1, TableText.getAllTextOfFile(db, file).size());
		assertEquals(null, TableDraftFile.getDraftFile(db));
	}

	@Test
	public void imageSharedFromAnotherAppOpensTheEditorWithThatPhoto() throws Exception {
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photoFile()));
		ResolveInfo target = app.getPackageManager().resolveActivity(share, PackageManager.MATCH_DEFAULT_ONLY);
		assertEquals(NewEditPhotoActivity.class.getName(), target.activityInfo.name);

		NewEditPhotoActivity editor = open(share);
		PhotoView photoView = (PhotoView) editor.findViewById(R.id.photoView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // added a second after the screen shows
		settle(() -> photoView.getmImages().size() > 0, 20);
		assertEquals(ImageEntity.ImageEntityType.PHOTO, ((ImageItem) photoView.getmImages().get(0)).getmType());
		assertEquals(null, shadowOf(editor).getNextStartedActivity()); // no first-use tutorial over it
	}

	@Test
	public void helpOpensTheTutorialAndTheEditorClosesWhenHomeOpens() {
		NewEditPhotoActivity editor = openBlank();
		editor.findViewById(R.id.btnHelp).performClick();
		started(editor, ".TutorialScreenActivity");

		Robolectric.buildActivity(HomeScreenActivity.class).setup();
		settle(editor::isFinishing, 100);
		assertTrue(editor.isFinishing());
	}

	@Test
	public void collageComesBackAfterTheProcessWasKilled() {
		Intent blank = new Intent(app, NewEditPhotoActivity.class).putExtra("use_draft", false).putExtra("first", true);
		ActivityController<NewEditPhotoActivity> first = Robolectric.buildActivity(NewEditPhotoActivity.class, blank).setup();
		drain();
		pick(first.get(), 1, 0);
		SQLiteDatabase db = SessionData.getReadableDb();
		settle(() -> TableFile.getListId(db, TableAlbum.getDraftAlbum(db).getId()).size() == 1, 100);
		Bundle state = new Bundle();
		first.pause().saveInstanceState(state).stop().destroy();
		SessionData.clearAllSessionData();

		NewEditPhotoActivity restored = Robolectric.buildActivity(NewEditPhotoActivity.class, blank).setup(state).get();
		PhotoView photoView = (PhotoView) restored.findViewById(R.id.photoView);
		settle(() -> photoView.getmImages().size() > 0, 40);
		assertEquals(1, photoView.getmImages().size());
		assertEquals(ImageEntity.ImageEntityType.ITEM, ((ImageItem) photoView.getmImages().get(0)).getmType());
	}

	@Test
	public void editingATextAndUndoingItGivesBackTheOldTextOnTheCanvasAndInTheDraft() throws Exception {
		NewEditPhotoActivity editor = openBlank();
		PhotoView photoView = (PhotoView) editor.findViewById(R.id.photoView);
		menu(editor, 3);
		done(textDialog("One"));
		longPress(photoView, photoView.getmImages().get(0)); // shows the edit bar
		editor.findViewById(R.id.bar_text).performClick();
		done(textDialog("Two"));
		assertEquals("Two", ((TextDrawable) ((ImageItem) photoView.getmImages().get(0)).getmDrawable()).getText());

		menu(editor, 4);
		assertEquals("One", ((TextDrawable) ((ImageItem) photoView.getmImages().get(0)).getmDrawable()).getText());
		SQLiteDatabase db = SessionData.getReadableDb();
		int draft = TableDraftFile.getDraftFile(db).getId();
		settle(() -> "One".equals(TableText.getAllTextOfFile(db, draft).get(0).getText()), 40);
		assertEquals(1, TableText.getAllTextOfFile(db, draft).size());
		assertEquals("One", TableText.getAllTextOfFile(db, draft).get(0).getText());
	}

	@Test
	public void editBarSendsAStickerBackAndFrontAndDeletesIt() throws Exception {
		NewEditPhotoActivity editor = openBlank();
		pick(editor, 1, 0);
		pick(editor, 1, 1);
		editor.findViewById(R.id.tvItemClose).performClick();
		PhotoView photoView = (PhotoView) editor.findViewById(R.id.photoView);
		MultiTouchEntity top = photoView.getmImages().get(1);
		longPress(photoView, top);
		ViewGroup bar = (ViewGroup) editor.findViewById(R.id.llBarEdit);
		assertEquals(View.VISIBLE, bar.getVisibility());

		bar.getChildAt(4).performClick(); // back
		assertEquals(0, photoView.getmImages().indexOf(top));
		bar.getChildAt(3).performClick(); // front
		assertEquals(1, photoView.getmImages().indexOf(top));
		bar.getChildAt(5).performClick(); // delete
		assertEquals(1, photoView.getmImages().size());
		assertEquals(-1, photoView.getmImages().indexOf(top));
		SQLiteDatabase db = SessionData.getReadableDb();
		assertEquals(1, TableItem.getAllItemsOfFile(db, TableDraftFile.getDraftFile(db).getId()).size());
	}

	/** The screen turned while the text dialog is open comes back, and a text can be added again. */
	@Test
	public void screenRecreatedWithTheTextDialogOpenComesBackAndTakesText() {
		Intent blank = new Intent(app, NewEditPhotoActivity.class).putExtra("use_draft", false).putExtra("first", true);
		ActivityController<NewEditPhotoActivity> screen = Robolectric.buildActivity(NewEditPhotoActivity.class, blank).setup();
		drain();
		menu(screen.get(), 3);
		textDialog("Half").findViewById(R.id.btnChangeColor).performClick();
		settle(() -> false, 5);
		screen.recreate();
		drain();
		menu(screen.get(), 3);
		done(textDialog("Again"));
		PhotoView photoView = (PhotoView) screen.get().findViewById(R.id.photoView);
		assertEquals("Again", ((TextDrawable) ((ImageItem) photoView.getmImages().get(0)).getmDrawable()).getText());
	}

	@Test
	public void draggingThePinTurnsAndScalesTheSticker() throws Exception {
		NewEditPhotoActivity editor = openBlank();
		pick(editor, 1, 0);
		editor.findViewById(R.id.tvItemClose).performClick();
		PhotoView photoView = (PhotoView) editor.findViewById(R.id.photoView);
		MultiTouchEntity sticker = photoView.getmImages().get(0);
		float scale = sticker.getScaleX();
		longPress(photoView, sticker);
		View pin = editor.findViewById(R.id.imgvPin);
		assertEquals(View.VISIBLE, pin.getVisibility());

		// the pin goes a quarter turn round the sticker's centre, twice as far out
		float px = pin.getLeft() + pin.getWidth() / 2f - sticker.getCenterX(), py = pin.getTop() + pin.getHeight() / 2f - sticker.getCenterY();
		touch(pin, MotionEvent.ACTION_DOWN, pin.getLeft(), pin.getTop());
		touch(pin, MotionEvent.ACTION_MOVE, pin.getLeft() - 2 * py - px, pin.getTop() + 2 * px - py);
		touch(pin, MotionEvent.ACTION_UP, pin.getLeft(), pin.getTop());
		assertEquals(2 * scale, sticker.getScaleX(), 0.05f);
		assertEquals(Math.PI / 2, sticker.getAngle(), 0.05f);
		SQLiteDatabase db = SessionData.getReadableDb();
		TableItem saved = TableItem.getAllItemsOfFile(db, TableDraftFile.getDraftFile(db).getId()).get(0);
		assertEquals(sticker.getAngle(), saved.getRotation(), 0.0001f);
		assertEquals(sticker.getScaleX(), saved.getZoomLevel(), 0.0001f);
	}

	@Test
	public void backgroundFromTheDeviceGalleryAndThenNone() throws Exception {
		NewEditPhotoActivity editor = openBlank();
		PhotoView photoView = (PhotoView) editor.findViewById(R.id.photoView);
		String picture = photoFile().getPath();
		ShadowContentResolver.registerProviderInternal("media", new MediaStoreWith(picture));
		openPanel(editor, 2);
		((ViewGroup) editor.findViewById(R.id.llBackgroundCategory).getParent().getParent()).getChildAt(0).performClick();
		shadowOf(editor).receiveResult(started(editor, Intent.ACTION_PICK), Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
		Bitmap shown = ((BitmapDrawable) photoView.getBackground()).getBitmap();
		assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

		pick(editor, 2, 0); // "none"
		assertEquals(Color.WHITE, ((ColorDrawable) photoView.getBackground()).getColor());
	}

	@Test
	public void backThenSaveAsDraftKeepsTheCollageInTheDraftAlbum() {
		NewEditPhotoActivity editor = openBlank();
		pick(editor, 1, 0);
		editor.onBackPressed();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // arrDraftDialog: save as draft
		settle(editor::isFinishing, 100);

		SQLiteDatabase db = SessionData.getReadableDb();
		TableFile file = TableFile.getListId(db, TableAlbum.getDraftAlbum(db).getId()).get(0);
		assertTrue(editor.isFinishing() && file.getDraftId() < 0);
		assertEquals(1, TableItem.getAllItemsOfFile(db, file.getDraftId()).size());
		assertEquals(1, TableItem.getAllItemsOfFile(db, file.getId()).size());
	}

	@Test
	public void moreStickersOpensTheStoreOnceTheDeviceHasAGoogleAccount() {
		NewEditPhotoActivity editor = openBlank();
		openPanel(editor, 1);
		editor.findViewById(R.id.imgvMoreItemProduct).performClick();
		assertEquals(app.getString(R.string.setup_ggPlay), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
		openPanel(editor, 1);
		editor.findViewById(R.id.imgvMoreItemProduct).performClick();
		IntentForResult store = shadowOf(editor).getNextStartedActivityForResult(); // the newest
		assertEquals(WebStoreActivity.class.getName(), store.intent.getComponent().getClassName());
		assertEquals(9990, store.requestCode);
	}

	@Test
	public void cancellingAnEditThenDeleteLeavesTheSavedPhotoAsItWas() {
		SQLiteDatabase db = SessionData.getWriteableDb();
		int file = savedPhotoWithText();
		NewEditPhotoActivity editor = openForEditing(file);
		pick(editor, 1, 0);
		editor.findViewById(R.id.btnNewScreenCancel).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // arrEditPhotoDialog: delete
		settle(editor::isFinishing, 100);

		assertTrue(editor.isFinishing());
		assertEquals(0, TableItem.getAllItemsOfFile(db, file).size());
		assertEquals(1, TableText.getAllTextOfFile(db, file).size());
		assertEquals(null, TableDraftFile.getDraftFile(db));
	}

	/** A photo saved in the default album with one text; its file id. */
	private static int savedPhotoWithText() {
		SQLiteDatabase db = SessionData.getWriteableDb();
		TableFile saved = new TableFile();
		saved.setAlbumId(TableAlbum.getDefaultAlbum(db).getId());
		TableFile.insertFile(db, saved);
		TableText text = new TableText();
		text.setFileId(TableFile.getLastFileIdInDb(db));
		text.setText("Hi");
		text.setFont("DejaVuSans");
		text.setStyle("-");
		text.setFontSize(40);
		text.setPosX(100);
		text.setPosY(100);
		text.setZoomLevel(1);
		TableText.insertText(db, text);
		return text.getFileId();
	}

	/** As the preview screen's edit button opens it; returns once the photo is on the canvas. */
	private NewEditPhotoActivity openForEditing(int file) {
		app.getSharedPreferences("NewEditPhotoActivity", 0).edit().putBoolean("is_edit_photo", true).commit();
		NewEditPhotoActivity editor = open(new Intent().putExtra("id", file));
		PhotoView photoView = (PhotoView) editor.findViewById(R.id.photoView);
		settle(() -> photoView.getmImages().size() == 1, 40);
		return editor;
	}

	/** As the template screen's blank cell starts it. */
	private NewEditPhotoActivity openBlank() {
		return open(new Intent().putExtra("use_draft", false).putExtra("first", true));
	}

	private NewEditPhotoActivity open(Intent intent) {
		intent.setClass(app, NewEditPhotoActivity.class);
		NewEditPhotoActivity editor = Robolectric.buildActivity(NewEditPhotoActivity.class, intent).setup().get();
		drain();
		return editor;
	}

	private static void menu(NewEditPhotoActivity editor, int index) {
		((ViewGroup) editor.findViewById(R.id.llMenuLayout)).getChildAt(index).performClick();
	}

	/** The newest screen started whose action or class name ends with the given name. */
	private static Intent started(Activity activity, String name) {
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null;) {
			if (name.equals(i.getAction()) || i.getComponent() != null && i.getComponent().getClassName().endsWith(name)) {
				return i;
			}
		}
		throw new AssertionError(name + " not started");
	}

	/** The device's media store: any picture id reads back this file path. */
	private static class MediaStoreWith extends ContentProvider {
		private final String mPath;

		MediaStoreWith(String path) {
			mPath = path;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor row = new MatrixCursor(new String[] { "_data" });
			row.addRow(new Object[] { mPath });
			return row;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	/** A downloaded pack of the type with items pictures, inserted as the newest. */
	private void pack(String type, String name, int items) throws Exception {
		SQLiteDatabase db = SessionData.getWriteableDb();
		byte[] png = Files.readAllBytes(photoFile().toPath());
		TableItemCategory pack = new TableItemCategory();
		pack.setName(name);
		pack.setProductType(type);
		pack.setProductIdentifier(name.toLowerCase() + "_" + type);
		ByteArrayOutputStream icon = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, icon);
		pack.setPreview(icon.toByteArray()); // square, as the background panel cuts its icons
		int id = (int) TableItemCategory.insertItemCategory(db, pack);
		for (int i = 0; i < items; i++) {
			TableItemProduct item = new TableItemProduct();
			item.setCategoryId(id);
			item.setName(i + ".png");
			item.setItemBytes(png);
			TableItemProduct.insertItemProduct(db, item);
		}
	}

	private File photoFile() throws Exception {
		File f = new File(app.getExternalCacheDir(), "photo.png");
		Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	private static Dialog textDialog(String words) {
		settle(() -> false, 5);
		Dialog text = ShadowDialog.getLatestDialog();
		((EditText) text.findViewById(R.id.etInputText)).setText(words);
		return text;
	}

	private static void done(Dialog text) {
		text.findViewById(R.id.btnDone).performClick();
		settle(() -> false, 10);
	}

	/** Holds a finger still on the entity past the app's 500 ms, which selects it. */
	private static void longPress(View photoView, MultiTouchEntity entity) throws InterruptedException {
		touch(photoView, MotionEvent.ACTION_DOWN, entity.getCenterX(), entity.getCenterY());
		Thread.sleep(700);
		touch(photoView, MotionEvent.ACTION_UP, entity.getCenterX(), entity.getCenterY());
		settle(() -> false, 2);
	}

	/** Taps the menu button at index (1 sticker, 2 background) and waits for the panel's first page. */
	private GridView openPanel(NewEditPhotoActivity editor, int index) {
		menu(editor, index);
		GridView[] page = new GridView[1];
		settle(() -> (page[0] = grid(editor.findViewById(R.id.fl_edit_area))) != null && page[0].getChildCount() > 0, 100);
		return page[0];
	}

	/** Taps a cell of the panel's first page, as the user picks a sticker or background. */
	private void pick(NewEditPhotoActivity editor, int panel, int cell) {
		((ViewGroup) openPanel(editor, panel).getChildAt(cell)).getChildAt(0).performClick();
	}

	private static GridView grid(View v) {
		if (v instanceof GridView) {
			return (GridView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			GridView found = grid(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Pointers given as x, y pairs, pointer ids 0, 1. */
	private static void touch(View view, int action, float... xy) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static Bitmap canvas(PhotoView photoView) {
		return photoView.getBitmap(photoView.getWidth(), photoView.getHeight(), null);
	}

	/** Runs the main looper while worker threads finish, until done or about steps * 50 ms. */
	private static void settle(BooleanSupplier done, int steps) {
		for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
