package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableTemplateFile;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;
import standin.StandInServer;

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

	/** Where the date gate lets the licence check run (a Japanese locale), the refusing licence service resets a leftover member flag. */
	@Test
	@Config(qualifiers = "ja-rJP")
	public void licenceCheckAtStartResetsALeftoverMemberFlag() throws Exception {
		Start.freshProcess();
		RuntimeEnvironment.getApplication().getSharedPreferences("HomeScreenActivity", 0).edit()
				.putBoolean(HomeScreenActivity.PREFERENCES_IS_SMPSUSER, true).commit();
		String path = "/api/get_max_category_id";
		StandInServer.Route real = StandInServer.ROUTES.get(path);
		String[] member = new String[1];
		StandInServer.ROUTES.put(path, r -> {
			member[0] = r.params.get("is_smpsuser");
			real.handle(r);
		});
		try {
			Start.next(Start.next(Start.start(Start.launcher())));
			assertEquals("0", Start.waitFor(() -> member[0]));
		} finally {
			StandInServer.ROUTES.put(path, real);
		}
	}
}
