package jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.android.vending.billing.util.IabHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import jp.co.veldavik.android.papelook.hellokittycollage.HostDownloads;
import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities.DownloadCategoryActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.buyproduct.activities.FeaturedActivity;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.ContextManager;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;
import standin.StandInServer;

/** Shared steps of the store tests: the app's start state, background work in order, the stand-in's data. */
public final class StoreTests {
	private static final PausedExecutorService BG = new PausedExecutorService();
	private static String sPage;

	/** What the splash and home screens set up before a store screen opens (fresh database), on a device with storage. */
	public static void start(String productType) throws Exception {
		StandInServer.ensureStarted();
		ShadowPausedAsyncTask.overrideExecutor(BG);
		IabHelper.clearForTest();
		SessionData.clearAllSessionData();
		SessionData.initAllSessionData(RuntimeEnvironment.getApplication());
		ContextManager.feedContext(RuntimeEnvironment.getApplication());
		SessionData.PRODUCT_TYPE = productType;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStorageDirectory().mkdirs();
	}

	/** Runs background tasks, the host's downloads and the main looper until nothing is left to do. */
	public static void settle() {
		do {
			HostDownloads.complete();
			shadowOf(Looper.getMainLooper()).idle();
		} while (BG.runAll() > 0);
	}

	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/** Opens the screen the activity started last. */
	public static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Featured (as the background picker or crop screen opens it) -> the recommended row named -> the detail screen. */
	public static DownloadCategoryActivity detail(String type, String name) throws Exception {
		start(type);
		return detail(name);
	}

	/** Featured, on the store as start left it -> the recommended row named -> the detail screen. */
	public static DownloadCategoryActivity detail(String name) throws Exception {
		FeaturedActivity featured = open(FeaturedActivity.class, new Intent());
		row((ViewGroup) featured.findViewById(R.id.llRecommendedCategory), name).performClick();
		return (DownloadCategoryActivity) next(featured);
	}

	/** The text that the page the web view shows holds from prefix up to the next quote (a link, a script's argument). */
	public static String link(WebView view, String prefix) throws Exception {
		String url = shadowOf(view).getLastLoadedUrl();
		sPage = url.startsWith("javascript:") ? sPage : url; // scripts run in the page, they don't leave it
		try (InputStream in = new URL(sPage).openStream()) {
			Matcher m = Pattern.compile(Pattern.quote(prefix) + "[^\"']*")
					.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			if (!m.find()) {
				throw new AssertionError("no link " + prefix);
			}
			return m.group();
		}
	}

	/** The user taps the page's link starting with prefix: the app's WebViewClient decides what happens. */
	public static void tap(WebView view, String prefix) throws Exception {
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link(view, prefix));
		settle();
	}

	/** The row (a direct child of list) whose product name is name. */
	public static View row(ViewGroup list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.productNameText);
			if (t != null && name.equals(t.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** "name price" of each pack row of a list (a layout's children, or an adapter view's items). */
	public static List<String> rows(ViewGroup list) {
		List<String> rows = new ArrayList<String>();
		boolean items = list instanceof AdapterView;
		int n = items ? ((AdapterView<?>) list).getAdapter().getCount() : list.getChildCount();
		for (int i = 0; i < n; i++) {
			View v = items ? ((AdapterView<?>) list).getAdapter().getView(i, null, list) : list.getChildAt(i);
			if (v.findViewById(R.id.productNameText) != null) {
				rows.add(text(v.findViewById(R.id.productNameText)) + " " + text(v.findViewById(R.id.priceTextView)));
			}
		}
		return rows;
	}

	/** The user scrolls the list to its end, then drags it up by 200 px and lets go. */
	public static void pull(PullToRefreshListView view) {
		ListView list = view.getRefreshableView();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays out the rows
		for (int i = 0; i < 50 && list.canScrollVertically(1); i++) {
			list.scrollListBy(list.getHeight());
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 200, 0));
		settle();
	}

	/** The view under root showing text (for views found only by their android:onClick handler). */
	public static View withText(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	public static String text(View textView) {
		return ((TextView) textView).getText().toString();
	}

	public static String lastDialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String digest(byte[] bytes) {
		return bytes == null ? null : bytes.length + " bytes, hash " + Arrays.hashCode(bytes);
	}

	/** item_product rows of the downloaded pack: name -> bytes (length and hash). */
	public static TreeMap<String, String> importedItems(String productIdentifier) {
		TreeMap<String, String> items = new TreeMap<String, String>();
		try (Cursor c = SessionData.getReadableDb().rawQuery("SELECT p.name, p.item_bytes FROM item_product p"
				+ " JOIN item_category c ON p.category_id = c.id WHERE c.product_identifier = ?",
				new String[] { productIdentifier })) {
			while (c.moveToNext()) {
				items.put(c.getString(0), digest(c.getBlob(1)));
			}
		}
		return items;
	}

	/** The stand-in's files of a pack, as importedItems gives them. */
	public static TreeMap<String, String> packFiles(String productIdentifier) throws Exception {
		TreeMap<String, String> files = new TreeMap<String, String>();
		Path dir = Paths.get("stubs/server/data/packs", productIdentifier);
		try (Stream<Path> s = Files.walk(dir)) {
			for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
				files.put(dir.relativize(f).toString(), digest(Files.readAllBytes(f)));
			}
		}
		return files;
	}
}
