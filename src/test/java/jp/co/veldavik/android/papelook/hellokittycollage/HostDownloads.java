package jp.co.veldavik.android.papelook.hellokittycollage;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

/** The host's part of DownloadManager downloads: Robolectric only records the requests. */
public final class HostDownloads {

	/**
	 * Fetches the URI of every enqueued request not yet finished into its destination, then marks it
	 * STATUS_SUCCESSFUL (STATUS_FAILED when the fetch fails), as the device's download service would.
	 */
	public static void complete() {
		DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor c = dm.query(new DownloadManager.Query());
		while (c.moveToNext()) {
			ShadowRequest r = shadowOf(shadowOf(dm).getRequest(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID))));
			if (r.getStatus() == DownloadManager.STATUS_SUCCESSFUL || r.getStatus() == DownloadManager.STATUS_FAILED) {
				continue;
			}
			File dest = new File(r.getDestination().getPath());
			dest.getParentFile().mkdirs();
			try (InputStream in = new URL(r.getUri().toString()).openStream()) {
				r.setTotalSize(Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING));
				r.setBytesSoFar(r.getTotalSize());
				r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
			} catch (Exception e) {
				r.setStatus(DownloadManager.STATUS_FAILED);
			}
		}
		c.close();
	}
}
