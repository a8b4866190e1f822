package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableTemplateFile;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

/** The program's start: the launcher intent, the first-run data, the home screen (printed). */
@RunWith(RobolectricTestRunner.class)
public class StartProgramTest {

	@Test
	public void launcherSeedsTheFirstRunDataAndOpensHome() throws Exception {
		Start.freshProcess();
		HomeScreenActivity.sNumberStamp = 0;
		HomeScreenActivity.sFonts = null;
		Activity splash = Start.start(Start.launcher());
		Activity update = Start.next(splash);
		Activity home = Start.next(update);
		assertTrue(splash instanceof SplashActivity && update instanceof UpdateDatabaseActivity);
		assertTrue(splash.isFinishing() && update.isFinishing() && home instanceof HomeScreenActivity);

		SQLiteDatabase db = SessionData.getDb();
		for (String id : new String[] { "default_stamp_shapes", "default_stamp_pointy", "default_bg_pastel",
				"default_bg_deep", "default_font_serif" }) {
			TableItemCategory c = TableItemCategory.getItemCategoryByIdentifier(db, id);
			assertTrue(id, c.getIsDefault() == 1 && !TableItemProduct.getAllItemsOfCategory(db, c.getId()).isEmpty());
		}
		assertEquals(2, TableTemplateFile.getDefaultTemplatesCount(db));
		// The home screen asked the stand-in for the newest category ids and listed the fonts.
		assertEquals(2, (int) Start.waitFor(() -> HomeScreenActivity.sNumberStamp == 0 ? null : HomeScreenActivity.sNumberStamp));
		assertEquals(2, Start.waitFor(() -> HomeScreenActivity.sFonts).size());
		System.out.println("Screen on top: " + home.getClass().getSimpleName());
	}
}
