package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.veldavik.android.papelook.hellokittycollage.HostDownloads;
import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.view.RoundedImageView;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItem;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TablePhoto;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableTemplateFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableText;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Photos.DownloadCursor.class)
public class TemplateServerTest {

	/** Tags of the server template cells on screen (the template's index in the server's list). */
	private static List<Object> cells(View v, List<Object> tags) {
		if (v instanceof RoundedImageView && v.getVisibility() == View.VISIBLE && v.getTag() != null) {
			tags.add(v.getTag());
		}
		for (int i = 0; v instanceof LinearLayout && i < ((LinearLayout) v).getChildCount(); i++) {
			cells(((LinearLayout) v).getChildAt(i), tags);
		}
		return tags;
	}

	@Test
	public void serverTemplatesComeTenAPageAndLoadMoreAddsTheNext() throws Exception {
		Photos.returningUser();
		Activity screen = Start.start(new Intent(RuntimeEnvironment.getApplication(), TemplateScreenActivity.class));
		LinearLayout list = screen.findViewById(R.id.llTemplateCategory);
		Start.waitFor(() -> list.getChildCount() > 0);
		assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), cells(list, new ArrayList<Object>()));

		String loadMore = screen.getString(R.string.temp_load_more);
		Start.tap(list, loadMore);
		Start.waitFor(() -> cells(list, new ArrayList<Object>()).size() == 11);
		ArrayList<View> buttons = new ArrayList<View>();
		list.findViewsWithText(buttons, loadMore, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(List.of(), buttons);
	}

	@Test
	public void downloadingAServerTemplateImportsItsPackAndOpensIt() throws Exception {
		Photos.returningUser();
		Activity screen = Start.start(new Intent(RuntimeEnvironment.getApplication(), TemplateScreenActivity.class));
		LinearLayout list = screen.findViewById(R.id.llTemplateCategory);
		Start.waitFor(() -> list.getChildCount() > 0);
		list.getChildAt(0).findViewById(R.id.imageView2).performClick(); // "Hello", the first on the server
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // yes
		Intent editor = Start.waitFor(() -> {
			try {
				HostDownloads.complete();
			} catch (NullPointerException e) {
				// the app removed a finished download (its previous pack) while the host looked at it
			}
			return shadowOf(screen).getNextStartedActivity();
		});

		SQLiteDatabase db = SessionData.getReadableDb();
		int id = editor.getIntExtra(TemplateScreenActivity.TEMPLATE_ID_KEY, 0);
		assertTrue(editor.getBooleanExtra(TemplateScreenActivity.USE_TEMPLATE_KEY, false));
		assertEquals("template_hello_free", TableTemplateFile.getTemplateByID(db, id).getProductIdentifier());
		assertNotNull(TableTemplateFile.getBackgroundById(db, id));
		assertEquals("mask_circle_free", TablePhoto.getAllPhotosOfTemplate(db, id).get(0).getMaskProductId());
		assertTrue(TableItem.getAllItemsOfTemplate(db, id).get(0).getItemFilename().startsWith("__ITEMDOWNLOADEDPREFIX"));
		assertEquals("Hello", TableText.getAllTextOfTemplate(db, id).get(0).getText());
		for (String pack : new String[] { "mask_circle_free", "stamp_shapes_free", "font_mono_free", "bg_plain_free" }) {
			assertTrue(pack, TableItemCategory.isDownloaded(db, pack));
		}
	}
}
