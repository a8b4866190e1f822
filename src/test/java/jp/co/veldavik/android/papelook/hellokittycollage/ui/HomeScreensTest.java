package jp.co.veldavik.android.papelook.hellokittycollage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities.DownloadCategoryActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.update.UpdateDatabase;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

/** The home screen, its menu and the screens they open, each started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

	private final Context mApp = RuntimeEnvironment.getApplication();

	@Before
	public void freshProcess() throws Exception {
		Start.freshProcess();
	}

	private Activity home() throws Exception {
		return Start.start(new Intent(mApp, HomeScreenActivity.class));
	}

	/** Where the intent leads: the screen's class name, else the page it views. */
	private static String target(Intent i) {
		return i == null ? null : i.getComponent() != null ? i.getComponent().getShortClassName() : i.getDataString();
	}

	@Test
	public void secondStartGoesStraightToHome() throws Exception {
		mApp.getSharedPreferences(SessionData.HK_PREFS, 0).edit().putBoolean(UpdateDatabase.IS_UPDATED, true)
				.putBoolean(UpdateDatabase.IS_UPDATED_TEMP_V8, true).commit();
		assertTrue(Start.next(Start.start(Start.launcher())) instanceof HomeScreenActivity);
	}

	@Test
	public void eachHomeButtonOpensItsScreen() throws Exception {
		shadowOf(AccountManager.get(mApp)).addAccount(new Account("user@example.com", "com.google"));
		Activity home = home();
		List<String> opened = new ArrayList<String>();
		for (String button : new String[] { "New collage", "Album", "Store", "Contact", "Menu", "Tips", "Website", "More apps" }) {
			Start.tap(home.getWindow().getDecorView(), button);
			opened.add(target(shadowOf(home).getNextStartedActivity()));
		}
		assertEquals(List.of(".ui.TemplateScreenActivity", ".ui.AlbumActivity", ".ui.buyproduct.web.WebStoreActivity",
				".ui.ContactUsActivity", ".ui.HomeMenuActivity", ".ui.newphotos.TutorialScreenActivity",
				"http://www.collage-maker.example/tunpler", "market://details?id=com.zeptolab.ctr.ads"), opened);
	}

	@Test
	public void menuRowsOpenLawTermsAndPrivacyPolicy() throws Exception {
		Activity home = home();
		Start.tap(home.getWindow().getDecorView(), "Menu");
		Activity menu = Start.next(home);
		ListView rows = (ListView) menu.findViewById(R.id.lvHomeMenu);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			rows.performItemClick(null, i, i);
			Intent next = shadowOf(menu).getNextStartedActivity();
			Activity page = next == null || next.getData() != null ? null : Start.start(next);
			shown.add(page instanceof WebViewActivity ? next.getStringExtra("url") : page == null ? null
					: ((TextView) page.findViewById(i == 0 ? R.id.tv_law : R.id.tv_term)).getText().toString());
		}
		assertEquals(List.of(mApp.getString(R.string.home_menu_law_data), mApp.getString(R.string.term_text),
				mApp.getString(R.string.home_menu_privacy_policy_url)), shown.subList(0, 3));
		assertNull(shown.get(3));
	}

	@Test
	public void contactBuildsTheSupportMail() throws Exception {
		Activity home = home();
		Start.tap(home.getWindow().getDecorView(), "Contact");
		Activity contact = Start.next(home);
		Start.tap(contact.getWindow().getDecorView(), "Send us a comment");
		Intent mail = shadowOf(contact).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@contact.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(mApp.getString(R.string.edStr_Support_Body_AppVersion, "1.0", Build.MODEL, Build.VERSION.RELEASE),
				mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void termsShowTheServersText() throws Exception {
		Activity terms = Start.start(new Intent(mApp, TermsActivity.class));
		TextView text = (TextView) terms.findViewById(R.id.tvTerms);
		assertEquals(Files.readString(Paths.get("stubs/server/data/tos.txt")),
				Start.waitFor(() -> text.getText().length() == 0 ? null : text.getText().toString()));
	}

	@Test
	public void termsWithoutNetworkShowTheErrorAndClose() throws Exception {
		ShadowConnectivityManager net = shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE));
		net.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		net.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		Activity terms = Start.start(new Intent(mApp, TermsActivity.class));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.internet_error_message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Start.waitFor(terms::isFinishing));
	}

	@Test
	public void webViewProductLinkOpensThePackDetail() throws Exception {
		Activity web = Start.start(new Intent(mApp, WebViewActivity.class).putExtra("url", "http://www.collage-maker.example/"));
		WebView page = (WebView) web.findViewById(R.id.wvContent);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "hellokitty://?product_id=stamp_shapes_free");
		assertTrue(Start.next(web) instanceof DownloadCategoryActivity);
		assertEquals("stamp", SessionData.PRODUCT_TYPE);
	}

	@Test
	public void appLinkWithoutAProductOpensTheWebView() throws Exception {
		Activity web = Start.start(new Intent(Intent.ACTION_VIEW, Uri.parse(WebViewActivity.HK_SCHEME + "://open"))
				.setClass(mApp, WebViewActivity.class));
		assertFalse(web.isFinishing());
	}

	@Test
	public void missingAssetPackLeavesNoHalfMadeCategory() throws Exception {
		Activity home = home();
		new UpdateDatabase(home, home, null).insertNewDefaultItemCategory(SessionData.getDb(), "lost_pack", null,
				"stamp_default/lost_pack.zip", "stamp", "Lost");
		assertNull(TableItemCategory.getItemCategoryByIdentifier(SessionData.getDb(), "lost_pack"));
	}
}
