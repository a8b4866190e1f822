package jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities;

import static jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.StoreTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import com.android.vending.billing.util.IabHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadCategoryActivityTest {

	@Test
	public void freePackDownloadsIntoTheDatabase() throws Exception {
		DownloadCategoryActivity detail = detail("stamp", "Shapes");
		detail.findViewById(R.id.btnDownloadTop).performClick();
		settle();
		assertEquals(packFiles("stamp_shapes_free"), importedItems("stamp_shapes_free"));
		assertEquals(detail.getString(R.string.already_downloaded), text(detail.findViewById(R.id.btnDownloadTop)));
	}

	/** A download record that can't be read is dropped and doesn't hold up the pack downloaded after it. */
	@Test
	public void unreadableDownloadRecordIsDroppedAndThePackStillImports() throws Exception {
		DownloadCategoryActivity detail = detail("stamp", "Shapes");
		File junk = new File(detail.getDir("papedata", Context.MODE_PRIVATE), "999999");
		Files.write(junk.toPath(), new byte[] {1, 2, 3});
		detail.findViewById(R.id.btnDownloadTop).performClick();
		settle();
		assertFalse(junk.exists());
		assertEquals(packFiles("stamp_shapes_free"), importedItems("stamp_shapes_free"));
	}

	@Test
	public void paidPackUnpaidStartsThePurchaseAndDownloadsNothing() throws Exception {
		DownloadCategoryActivity detail = detail("mask", "Diamond frame");
		detail.findViewById(R.id.btnDownloadTop).performClick();
		settle();
		assertEquals(0, shadowOf((DownloadManager) detail.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
		assertTrue(importedItems("mask_diamond_paid").isEmpty());
	}

	@Test
	public void paidPackTheUserOwnsDownloadsIntoTheDatabase() throws Exception {
		start("mask");
		IabHelper.addPurchaseForTest("mask_diamond_paid");
		DownloadCategoryActivity detail = detail("Diamond frame");
		detail.findViewById(R.id.btnDownloadTop).performClick();
		settle();
		assertEquals(packFiles("mask_diamond_paid"), importedItems("mask_diamond_paid"));
	}

	@Test
	public void serverDownShowsTheNetworkError() throws Exception {
		DownloadCategoryActivity detail = detail("stamp", "Shapes");
		StandInServer.stop();
		try {
			detail.findViewById(R.id.btnDownloadTop).performClick();
			settle();
		} finally {
			StandInServer.ensureStarted();
		}
		assertEquals(detail.getString(R.string.internet_error_message), lastDialogMessage());
		assertTrue(importedItems("stamp_shapes_free").isEmpty());
	}
}
