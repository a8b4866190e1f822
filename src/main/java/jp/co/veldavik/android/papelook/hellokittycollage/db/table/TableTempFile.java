/*
 * Maps a "temp_file" SQLite table to a plain object that holds a background image blob, its
 * category id, its file name and a deleted flag. Static methods create and drop the table, insert
 * a row built from an object's getters, and update chosen columns of the row whose id matches.
 * They also delete a row together with the item, photo and text rows filed under that id, and read
 * a row back into a new object through its setters. getFileByID selects by id, while getTempFile
 * takes whichever row SQLite returns first.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;

public class TableTempFile {
	private int mId;
	private byte[] mBackgroundBytes;
	/**
	 * Starts at -1, so an object that was never loaded or set carries -1, and insertFile stores
	 * that value as it is.
	 */
	private int mBackgroundCategoryId = -1;
	private String mBackgroundFileName;
	/**
	 * Stored as an INTEGER column, so the flag is an int rather than a boolean.
	 */
	private int mIsDeleted = 0;
	
	/**
	 * These names serve three purposes: column names in the CREATE statement, keys in
	 * ContentValues, and lookups through getColumnIndex. Renaming one changes all three.
	 */
	public static final class TableTempFileKey {
		public static final String ID = "id";
		public static final String BACKGROUND_BYTES = "background_bytes";
		public static final String BACKGROUND_CATEGORY_ID = "background_category_id";
		public static final String BACKGROUND_FILE_NAME = "background_file_name";
		
		public static final String IS_DELETED = "is_deleted";
	}
	
	public static final String TABLE_TEMP_FILE = "temp_file";
	
	/**
	 * IF NOT EXISTS makes a repeat call on an existing database a no-op. The id is a plain INTEGER
	 * PRIMARY KEY with no AUTOINCREMENT, so callers supply ids through insertFile.
	 */
	public static void createTable(SQLiteDatabase db) {
		String tableStructure = "CREATE TABLE IF NOT EXISTS "+TABLE_TEMP_FILE+"(" +
				TableTempFileKey.ID + " INTEGER PRIMARY KEY," +
				TableTempFileKey.BACKGROUND_BYTES+" BLOB, " +
				TableTempFileKey.BACKGROUND_CATEGORY_ID + " INTEGER, " + 
				TableTempFileKey.BACKGROUND_FILE_NAME + " TEXT, " +
				TableTempFileKey.IS_DELETED + " INTEGER" +
				")";
		
		db.execSQL(tableStructure);
	}
	
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_TEMP_FILE);
	}
	
	/**
	 * The id is written explicitly from the object. If a row with that id already exists,
	 * SQLiteDatabase.insert returns -1 instead of throwing, and that result is discarded here.
	 */
	public static void insertFile(SQLiteDatabase db, TableTempFile file) {
		ContentValues values = new ContentValues();
		
		values.put(TableTempFileKey.ID, file.getId());
		values.put(TableTempFileKey.BACKGROUND_BYTES, file.getBackgroundBytes());
		
		values.put(TableTempFileKey.BACKGROUND_CATEGORY_ID, file.getBackgroundCategoryId());
		values.put(TableTempFileKey.BACKGROUND_FILE_NAME, file.getBackgroundFileName());
		
		values.put(TableTempFileKey.IS_DELETED, file.getIsDeleted());
	
		db.insert(TABLE_TEMP_FILE, null, values);
	}
	
	/**
	 * Touches only is_deleted. An id with no matching row changes nothing and raises no error.
	 */
	public static void updateisDeletedColumn(SQLiteDatabase db, int id, int isDeleted) {
		ContentValues values = new ContentValues();
		
		values.put(TableTempFileKey.IS_DELETED, isDeleted);
		
		db.update(TABLE_TEMP_FILE, values, TableTempFileKey.ID+" = ?", 
				new String[]{""+id});
	}
	
	/**
	 * Replaces only the blob and leaves the category id and file name as they were.
	 */
	public static void updateBackground(SQLiteDatabase db, int id, byte[] bytes) {
		ContentValues values = new ContentValues();
		
		values.put(TableTempFileKey.BACKGROUND_BYTES, bytes);
		
		db.update(TABLE_TEMP_FILE, values, TableTempFileKey.ID+" = ?", 
				new String[]{""+id});
	}
	
	/**
	 * Writes the blob, category id and file name in one update, so the three stay consistent for
	 * that row.
	 */
	public static void updateBackground(SQLiteDatabase db, int id, int categoryId, String fileName, byte[] bytes) {
		ContentValues values = new ContentValues();
		
		values.put(TableTempFileKey.BACKGROUND_BYTES, bytes);
		values.put(TableTempFileKey.BACKGROUND_CATEGORY_ID, categoryId);
		values.put(TableTempFileKey.BACKGROUND_FILE_NAME, fileName);
		
		db.update(TABLE_TEMP_FILE, values, TableTempFileKey.ID+" = ?", 
				new String[]{""+id});
	}
	
	/**
	 * Writes every column except id, which only selects the row to update.
	 */
	public static void updateDraftFile(SQLiteDatabase db, TableTempFile file) {
		ContentValues values = new ContentValues();
		
		values.put(TableTempFileKey.BACKGROUND_BYTES, file.getBackgroundBytes());
		values.put(TableTempFileKey.BACKGROUND_CATEGORY_ID, file.getBackgroundCategoryId());
		values.put(TableTempFileKey.BACKGROUND_FILE_NAME, file.getBackgroundFileName());
		
		values.put(TableTempFileKey.IS_DELETED, file.getIsDeleted());
		
		db.update(TABLE_TEMP_FILE, values, TableTempFileKey.ID+" = ?", 
				new String[]{""+file.getId()});
	}
	
	/**
	 * Child rows go first: items, then photos, then texts. TableText.deleteAllTextsOfFile returns
	 * at once for id 0, so with id 0 the text rows stay even though this row is deleted.
	 */
	public static void deleteTempFile(SQLiteDatabase db, int id) {
		TableItem.deleteAllItemsOfFile(db, id);
		TablePhoto.deleteAllPhotosOfFile(db, id);
		TableText.deleteAllTextsOfFile(db, id);
		
		db.delete(TABLE_TEMP_FILE, TableTempFileKey.ID+" = ?", 
				new String[]{""+id});
	}
	
	/**
	 * The int id is concatenated into the SQL. The method returns null when no row matches, and it
	 * sets the object's id from the argument rather than from the column.
	 */
	public static TableTempFile getFileByID(SQLiteDatabase db, int id) {
		String selectQuery = "SELECT * FROM "+TABLE_TEMP_FILE+" WHERE "+TableTempFileKey.ID+"="+id+" LIMIT 1";
		
		TableTempFile file = null;
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			file = new TableTempFile();
			
			file.setId(id);
			file.setBackgroundBytes(cursor.getBlob(cursor.getColumnIndex(TableTempFileKey.BACKGROUND_BYTES)));
			file.setBackgroundCategoryId(cursor.getInt(cursor.getColumnIndex(TableTempFileKey.BACKGROUND_CATEGORY_ID)));
			file.setBackgroundFileName(cursor.getString(cursor.getColumnIndex(TableTempFileKey.BACKGROUND_FILE_NAME)));
			
			file.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableTempFileKey.IS_DELETED)));
		}
		
		cursor.close();
		
		return file;
	}
	
	/**
	 * With no WHERE or ORDER BY, the row returned is whichever row SQLite yields first. An empty
	 * table gives null.
	 */
	public static TableTempFile getTempFile(SQLiteDatabase db) {
		String selectQuery = "SELECT * FROM "+TABLE_TEMP_FILE+" limit 1";
		
		TableTempFile file = new TableTempFile();
		
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		try {
			if (cursor.moveToFirst()) {
				
				file.setId(cursor.getInt(cursor.getColumnIndex(TableTempFileKey.ID)));
				file.setBackgroundBytes(cursor.getBlob(cursor.getColumnIndex(TableTempFileKey.BACKGROUND_BYTES)));
				file.setBackgroundCategoryId(cursor.getInt(cursor.getColumnIndex(TableTempFileKey.BACKGROUND_CATEGORY_ID)));
				file.setBackgroundFileName(cursor.getString(cursor.getColumnIndex(TableTempFileKey.BACKGROUND_FILE_NAME)));
				
				file.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableTempFileKey.IS_DELETED)));
			} else {
				file = null;
			}
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
			// The full row could not be read; read the columns with separate queries instead
			Cursor columnCursor = null;
			try {
				// Every column except the blob, so a problem with the blob cannot stop these
				// fields from loading.
				selectQuery = "SELECT "+TableTempFileKey.ID + ", " + TableTempFileKey.BACKGROUND_CATEGORY_ID + ", " + TableTempFileKey.BACKGROUND_FILE_NAME + ", " + TableTempFileKey.IS_DELETED+" FROM "+TABLE_TEMP_FILE+" limit 1";
				columnCursor = db.rawQuery(selectQuery, null);
				if (columnCursor.moveToFirst()) {
					file.setId(columnCursor.getInt(columnCursor.getColumnIndex(TableTempFileKey.ID)));
					file.setBackgroundCategoryId(columnCursor.getInt(columnCursor.getColumnIndex(TableTempFileKey.BACKGROUND_CATEGORY_ID)));
					file.setBackgroundFileName(columnCursor.getString(columnCursor.getColumnIndex(TableTempFileKey.BACKGROUND_FILE_NAME)));
					file.setIsDeleted(columnCursor.getInt(columnCursor.getColumnIndex(TableTempFileKey.IS_DELETED)));
				}
			} catch (Exception es) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			} finally {
				if (columnCursor != null) {
					columnCursor.close();
				}
			}
			
			try {
				// The blob is read alone in its own query and try block, so it is still attempted
				// after the query above fails.
				selectQuery = "SELECT "+TableTempFileKey.BACKGROUND_BYTES+" FROM "+TABLE_TEMP_FILE+" limit 1";
				columnCursor = db.rawQuery(selectQuery, null);
				if (columnCursor.moveToFirst()) {
					file.setBackgroundBytes(columnCursor.getBlob(columnCursor.getColumnIndex(TableTempFileKey.BACKGROUND_BYTES)));
				}
			} catch (Exception e1) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}finally {
				if (columnCursor != null) {
					columnCursor.close();
				}
			}
		} finally {
			// The first cursor is closed on every path, including the fallback path.
			cursor.close();
		}
		return file;
	}
	
	public void setIsDeleted(int deleted) {
		mIsDeleted = deleted;
	}
	
	public int getIsDeleted() {
		return mIsDeleted;
	}

	public void setBackgroundCategoryId(int id) {
		mBackgroundCategoryId = id;
	}
	
	public void setBackgroundFileName(String name) {
		mBackgroundFileName = name;
	}
	
	public int getBackgroundCategoryId() {
		return mBackgroundCategoryId;
	}
	
	public String getBackgroundFileName() {
		return mBackgroundFileName;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	/**
	 * Returns the stored array reference itself; changes to the array show up in later inserts and
	 * updates.
	 */
	public byte[] getBackgroundBytes() {
		return mBackgroundBytes;
	}

	public void setBackgroundBytes(byte[] backgroundBytes) {
		this.mBackgroundBytes = backgroundBytes;
	}
}
