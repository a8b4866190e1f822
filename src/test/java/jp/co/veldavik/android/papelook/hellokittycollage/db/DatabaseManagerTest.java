package jp.co.veldavik.android.papelook.hellokittycollage.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableAlbum;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
	@Test
	public void freshInstallCreatesDefaultAndDraftAlbums() {
		Context context = RuntimeEnvironment.getApplication();
		SessionData.initAllSessionData(context);

		ArrayList<TableAlbum> albums = TableAlbum.getAllAlbums(SessionData.getReadableDb());
		assertEquals(2, albums.size());
		TableAlbum draft = TableAlbum.getDraftAlbum(SessionData.getReadableDb());
		TableAlbum def = TableAlbum.getDefaultAlbum(SessionData.getReadableDb());
		assertEquals(context.getString(R.string.draft_album_name), draft.getName());
		assertEquals(context.getString(R.string.collage), def.getName());
		assertTrue(draft.getId() != def.getId());
	}
}
