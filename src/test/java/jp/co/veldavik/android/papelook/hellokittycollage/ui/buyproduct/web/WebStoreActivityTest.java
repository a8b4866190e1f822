package jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.web;

import static jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.StoreTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.veldavik.android.papelook.hellokittycollage.R;

@RunWith(RobolectricTestRunner.class)
public class WebStoreActivityTest {

	/** The home screen's Store button opens the web store on its type's top page. */
	private static WebView store(String type) throws Exception {
		start(type);
		return open(WebStoreActivity.class, new Intent()).findViewById(R.id.wvStore);
	}

	@Test
	public void downloadDetailLinkDownloadsAFreePack() throws Exception {
		detail("stamp", "Stars"); // a detail screen left open in the native store
		WebView store = store("stamp");
		assertTrue(shadowOf(store).getLastLoadedUrl().startsWith("https://")); // the page can reach the app's interface
		tap(store, "papeaction://cat?product_identifier=stamp_shapes_free");
		tap(store, "papeaction://downloadDetail?product_identifier=stamp_shapes_free");
		assertEquals(packFiles("stamp_shapes_free"), importedItems("stamp_shapes_free"));
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void pointPurchaseWithTooFewPointsOffersTopUp() throws Exception {
		WebView store = store("background");
		tap(store, "papeaction://cat?product_identifier=bg_dots_paid");
		String ids = link(store, "showProductIdentifiers('").substring("showProductIdentifiers('".length());
		((WebStoreActivity.MyJavaScriptInterface) shadowOf(store).getJavascriptInterface("PapeInterface"))
				.showProductIdentifiers(ids); // the page's onload
		settle();
		tap(store, "papeaction://downloadWithPoint?product_identifier=bg_dots_paid");
		AlertDialog topUp = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("コインが不足しています。", shadowOf(topUp).getTitle().toString());
		topUp.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // the offer wall
		assertTrue(importedItems("bg_dots_paid").isEmpty());
	}

	@Test
	public void unknownProductIsReportedDeleted() throws Exception {
		WebView store = store("stamp");
		shadowOf(store).getWebViewClient().shouldOverrideUrlLoading(store,
				"papeaction://downloadDetail?product_identifier=stamp_withdrawn");
		settle();
		assertEquals(store.getContext().getString(R.string.item_has_been_deleted_from_server),
				ShadowToast.getTextOfLatestToast());
	}
}
