package jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities;

import static jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.StoreTests.*;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.HomeScreenActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

@RunWith(RobolectricTestRunner.class)
public class ListDownloadedCategoryActivityTest {

	@Test
	public void deletesAndRestoresADownloadedPack() throws Exception {
		detail("stamp", "Shapes").findViewById(R.id.btnDownloadTop).performClick();
		settle();
		ListDownloadedCategoryActivity list = open(ListDownloadedCategoryActivity.class, new Intent());
		ViewGroup rows = list.findViewById(R.id.llDownloadedCategory);
		View root = rows.getRootView();

		list.findViewById(R.id.button1).performClick(); // delete mode
		row(rows, "Shapes").findViewById(R.id.imvDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(0, rows.getChildCount());

		withText(root, "Restore deleted packs").performClick();
		settle();
		list.findViewById(R.id.button1).performClick(); // leaves delete mode
		row(rows, "Shapes").performClick();
		DownloadCategoryActivity detail = (DownloadCategoryActivity) next(list);
		assertEquals("Shapes", text(detail.findViewById(R.id.titleTextView)));
	}

	@Test
	public void packPastItsDaysExpiresAtTheNextStart() throws Exception {
		detail("font", "Mono").findViewById(R.id.btnDownloadTop).performClick(); // 30 days of use
		settle();
		SessionData.getWriteableDb().execSQL("UPDATE item_category SET downloaded_time = ?",
				new Object[] { System.currentTimeMillis() - 40 * 86400000L });
		HomeScreenActivity home = open(HomeScreenActivity.class, new Intent());
		assertEquals(home.getString(R.string.there_are_has_been_expired, "1") + " : Mono.", lastDialogMessage());
		assertEquals(0, ((ViewGroup) open(ListDownloadedCategoryActivity.class, new Intent())
				.findViewById(R.id.llDownloadedCategory)).getChildCount());
	}
}
