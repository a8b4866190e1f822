package jp.co.veldavik.android.papelook.hellokittycollage.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableAlbum;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableFile;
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

	/** A preview is read back in 1,000,000-byte pieces: the byte after the last full piece comes back too. */
	@Test
	public void previewOneBytePastAPieceIsReadBackWhole() {
		SessionData.initAllSessionData(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = SessionData.getWriteableDb();
		byte[] preview = new byte[1000001];
		new Random(1).nextBytes(preview);
		TableFile file = new TableFile();
		file.setAlbumId(TableAlbum.getDefaultAlbum(db).getId());
		file.setPreviewBytes(preview);
		TableFile.insertFile(db, file);
		assertArrayEquals(preview, TableFile.getPreviewById(db, TableFile.getLastFileIdInDb(db)));
	}
}
