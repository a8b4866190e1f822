package jp.co.veldavik.android.papelook.hellokittycollage.http;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.veldavik.android.papelook.hellokittycollage.sgtk.SGTKClient;
import jp.co.veldavik.android.papelook.hellokittycollage.smps.SMPSClient;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StoreServerTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.ensureStarted();
	}

	private static List<String> ids(JSONArray rows) throws Exception {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < rows.length(); i++) {
			ids.add(rows.getJSONObject(i).getString("product_identifier"));
		}
		return ids;
	}

	@Test
	public void featuredListsAndPackZipComeFromTheCatalog() throws Exception {
		// The URL FeaturedActivity.GetFeatureData builds, with PRODUCT_TYPE "background" (BackgroundPickerActivity).
		JSONObject lists = HttpUtils.getJSONFromUrl("https://stamp.example/hellokitty/api/get_recommended_list"
				+ "?client_type=2&type=background&country=JP" + SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq());
		assertEquals(List.of("bg_dots_paid"), ids(lists.getJSONArray("featured")));
		assertEquals(List.of("bg_plain_free", "bg_dots_paid"), ids(lists.getJSONArray("recommended")));
		assertEquals(List.of("bg_plain_free", "bg_dots_paid"), ids(lists.getJSONArray("hot")));

		// DownloadCategoryActivity.ProgressDownload's buy call, then the pack_url download.
		String packUrl = HttpUtils.getJSONFromUrl("http://shop.example/hellokitty/api/buy?client_type=2&type=buy"
				+ "&product_identifier=bg_plain_free" + SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq())
				.getString("pack_url");
		List<String> entries = new ArrayList<String>();
		try (InputStream in = new URL(packUrl).openStream(); ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				entries.add(e.getName());
			}
		}
		assertEquals(List.of("fullsize/mint.png", "thumbnails/mint.png", "fullsize/sky.png", "thumbnails/sky.png"),
				entries);
	}
}
