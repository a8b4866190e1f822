package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorlatix.multitouch.controller.ImageItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.view.PhotoView;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableAlbum;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TablePhoto;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableTemplateFile;
import jp.co.veldavik.android.papelook.hellokittycollage.newcropimage.CropImageActivity2;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.newphotos.NewEditPhotoActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateScreenTest {

	/** A default template (as the first-run data holds them): its preview and one photo slot with mask 1 at (200, 200). */
	private static int template() {
		TableTemplateFile t = new TableTemplateFile();
		t.setPreviewBytes(Photos.png(40, 54, Color.GRAY));
		t.setIsDefault(1);
		int id = (int) TableTemplateFile.insertFile(SessionData.getWriteableDb(), t);
		TablePhoto slot = new TablePhoto();
		slot.setTemplateId(id);
		slot.setBytes(Photos.png(100, 100, Color.GRAY));
		slot.setMaskId(1);
		slot.setPosX(200);
		slot.setPosY(200);
		slot.setZoomLevel(1);
		TablePhoto.insertPhoto(SessionData.getWriteableDb(), slot);
		return id;
	}

	/** The template screen as home's New opens it, once its list is shown. */
	private static Activity templateScreen() throws Exception {
		Activity screen = Start.start(new Intent(RuntimeEnvironment.getApplication(), TemplateScreenActivity.class));
		Start.waitFor(() -> ((ViewGroup) screen.findViewById(R.id.llTemplateCategory)).getChildCount() > 0);
		return screen;
	}

	@Test
	public void aTemplateOpensWithItsSlotAndTheSlotIsFilledThroughCrop() throws Exception {
		Photos.returningUser();
		template();
		Activity screen = templateScreen();
		((LinearLayout) screen.findViewById(R.id.llTemplateCategory)).getChildAt(0).findViewById(R.id.imageView2).performClick();
		NewEditPhotoActivity editor = (NewEditPhotoActivity) Start.next(screen);
		PhotoView photoView = editor.findViewById(R.id.photoView);
		Start.waitFor(() -> photoView.getNumberPhoto() == 1);
		ImageItem slot = (ImageItem) photoView.getmImages().get(0);
		assertTrue(slot.isTemplate());

		// tap the slot, "albums", the gallery's answer, then crop with the slot's mask
		photoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, slot.getCenterX(), slot.getCenterY(), 0));
		photoView.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, slot.getCenterX(), slot.getCenterY(), 0));
		Start.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null); // the slot's photo dialog
		Photos.pickFromAlbums(editor, List.of(Photos.take("Camera", "a.png")));
		IntentForResult toCrop = Photos.startedForResult(editor, CropImageActivity2.class);
		assertEquals(1, toCrop.intent.getIntExtra("mask_id", 0));
		Activity crop = Start.start(toCrop.intent);
		View done = crop.findViewById(R.id.doneButton);
		Start.waitFor(() -> done.getVisibility() == View.VISIBLE); // mask 1 chosen for the slot
		done.performClick();
		Start.waitFor(() -> crop.isFinishing());
		shadowOf(editor).receiveResult(toCrop.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

		Start.waitFor(() -> !((ImageItem) photoView.getmImages().get(0)).isTemplate());
		Bitmap filled = ((BitmapDrawable) ((ImageItem) photoView.getmImages().get(0)).getmDrawable()).getBitmap();
		assertEquals(Color.BLUE, filled.getPixel(filled.getWidth() / 2, filled.getHeight() / 2)); // the photo
		assertEquals(Color.TRANSPARENT, filled.getPixel(0, 0)); // cut away by the mask
	}

	@Test
	public void historyListsTheTemplateUsedAndOpensIt() throws Exception {
		Photos.returningUser();
		int used = template();
		template();
		TableTemplateFile.updateLastUseTime(SessionData.getWriteableDb(), used); // as the editor does on opening it
		Activity screen = templateScreen();
		int cellWidth = screen.findViewById(R.id.imageView2).getLayoutParams().width; // a template grid's cell
		screen.findViewById(R.id.rl_temp_history).performClick();

		ViewGroup container = screen.findViewById(R.id.fl_template);
		ViewGroup rows = (ViewGroup) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
		assertEquals(1, rows.getChildCount());
		assertEquals(View.INVISIBLE, rows.getChildAt(0).findViewById(R.id.imageView2).getVisibility());
		assertEquals(cellWidth, rows.getChildAt(0).findViewById(R.id.imageView1).getLayoutParams().width);
		rows.getChildAt(0).findViewById(R.id.imageView1).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(used, next.getIntExtra(TemplateScreenActivity.TEMPLATE_ID_KEY, 0));
		assertTrue(next.getBooleanExtra(TemplateScreenActivity.USE_TEMPLATE_KEY, false));
	}

	@Test
	public void blankStartsAnEmptyCollageAndTheDraftButtonOpensTheDrafts() throws Exception {
		Photos.returningUser();
		TableAlbum drafts = TableAlbum.getDraftAlbum(SessionData.getReadableDb());
		TableFile draft = new TableFile();
		draft.setAlbumId(drafts.getId());
		draft.setDraftId(-2);
		draft.setPreviewBytes(Photos.png(40, 54, Color.GRAY));
		TableFile.insertFile(SessionData.getWriteableDb(), draft);
		Activity screen = templateScreen();

		screen.findViewById(R.id.tv_temp_none).performClick();
		Intent blank = shadowOf(screen).getNextStartedActivity();
		assertEquals(NewEditPhotoActivity.class.getName(), blank.getComponent().getClassName());
		assertFalse(blank.getBooleanExtra("use_draft", true));
		assertFalse(blank.hasExtra(TemplateScreenActivity.USE_TEMPLATE_KEY));

		Button draftButton = screen.findViewById(R.id.btnDraftInTemp);
		assertEquals("> Drafts(1)", draftButton.getText().toString());
		draftButton.performClick();
		Intent toDrafts = shadowOf(screen).getNextStartedActivity();
		assertEquals(AlbumDetailActivity.class.getName(), toDrafts.getComponent().getClassName());
		assertEquals(drafts.getId(), toDrafts.getIntExtra("id", 0));
		assertTrue(toDrafts.getBooleanExtra("from_template_screen", false));
	}
}
