/*
 * Keeps albums in the album SQLite table and converts rows to TableAlbum value objects and back.
 * Each row has an autoincrement id, a name and two integer flags, one marking the default album
 * and one the draft album. The readers treat a stored 1 as true and anything else as false.
 * Single-row lookups return null when nothing matches, and the list readers move the special
 * albums ahead of the name-sorted rest. getPreviewBytes queries a separate file table by this
 * album's id to fetch the newest preview blob.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;

public class TableAlbum {
        
        public final static String TABLE_ALBUM = "album";
        public static void createTable(SQLiteDatabase db) {
                // IF NOT EXISTS lets this run again on an existing table without error.
                // AUTOINCREMENT has SQLite assign ids that are not reused after deletion, which is
                // why inserts never supply one.
                db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ALBUM + "("
                                + TableAlbumKey.ID +  " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                + TableAlbumKey.NAME + " TEXT,"
                                + TableAlbumKey.IS_DEFAULT + " INTEGER,"
                                + TableAlbumKey.IS_DRAFT + " INTEGER"
                                + ")");
        }

        public static void dropTable(SQLiteDatabase db){
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALBUM);
        }

        public static final class TableAlbumKey {
                public final static String ID            = "id";
                public final static String NAME          = "name";
                public final static String IS_DEFAULT    = "is_default";
                public final static String IS_DRAFT      = "is_draft";
        }

        /**
         * mId stays 0 until set from a row or by a caller. insertAlbum ignores it, while
         * updateAlbum and getPreviewBytes depend on it.
         */
        private int              mId;
        private String           mName;
        private boolean          mIsDefault;
        private boolean          mIsDraft;

        public static void insertAlbum(SQLiteDatabase db, TableAlbum newFile){
                ContentValues values = new ContentValues();
                // No ID is put, so SQLite assigns the next id. That id is neither returned nor
                // written back into newFile, so a caller needing it has to read the row again.
                values.put(TableAlbumKey.NAME,                       newFile.mName);
                // ContentValues stores a Boolean as the integer 1 or 0, which is exactly what the
                // readers compare against.
                values.put(TableAlbumKey.IS_DEFAULT,                 newFile.mIsDefault);
                values.put(TableAlbumKey.IS_DRAFT,                   newFile.mIsDraft);
                db.insert(TABLE_ALBUM, null, values);
        }

        public static void updateAlbum(SQLiteDatabase db, TableAlbum newFile){
                ContentValues values = new ContentValues();
                // Overwrites all three columns of the row whose id equals newFile's mId. If no row
                // has that id, nothing changes and nothing is inserted.
                values.put(TableAlbumKey.NAME,                       newFile.mName);
                values.put(TableAlbumKey.IS_DEFAULT,                 newFile.mIsDefault);
                values.put(TableAlbumKey.IS_DRAFT,                   newFile.mIsDraft);
                db.update(TABLE_ALBUM, values, TableAlbumKey.ID + " = ?",                       new String[]{"" + newFile.mId});
        }

        /**
         * Replaces the stored name of the draft album with the current string resource; skipped when
         * it does not exist. The default album keeps its name, which the user may have changed.
         */
        public static void updateDefaultAndDraftName(SQLiteDatabase db, Context con) {
                TableAlbum draftItem = getDraftAlbum(db);
                if(draftItem != null) {
                        // Only the name changes in effect. updateAlbum also rewrites both flags,
                        // using the fixed values getDraftAlbum set: false for default, true for
                        // draft.
                        draftItem.setName(con.getResources().getString(R.string.draft_album_name));
                        updateAlbum(db, draftItem);
                }
        }
        
        public static void deleteAlbum(SQLiteDatabase db, int id) {
                // Removes only the album row; rows in the file table that carry this album_id are
                // not touched here.
                db.delete(TABLE_ALBUM, TableAlbumKey.ID + " = ?", new String[]{"" + id});
        }

        public static TableAlbum getAlbumById(SQLiteDatabase db, int id) {
                TableAlbum tableAlbum = null;
                // SQLite converts the quoted id to an integer when comparing it with the INTEGER
                // id column. LIMIT 1 stops after the single possible match.
                String selectQuery = "SELECT * FROM "
                                + TABLE_ALBUM + " WHERE " + TableAlbumKey.ID + "='"
                                + id + "' LIMIT 1";
                Cursor c = db.rawQuery(selectQuery, null);
                if (c.moveToFirst()) {
                        tableAlbum = new TableAlbum();
                        tableAlbum.setId(c.getInt(c.getColumnIndex(TableAlbumKey.ID)));
                        tableAlbum.setName(c.getString(c.getColumnIndex(TableAlbumKey.NAME)));
                        // Only an exact 1 counts as true. A 0, any other number, or a NULL (which
                        // getInt reads as 0) gives false.
                        if(c.getInt(c.getColumnIndex(TableAlbumKey.IS_DEFAULT)) == 1){
                                tableAlbum.setIsDefault(true);
                        } else {
                                tableAlbum.setIsDefault(false);
                        }
                        if(c.getInt(c.getColumnIndex(TableAlbumKey.IS_DRAFT)) == 1){
                                tableAlbum.setIsDraft(true);
                        } else {
                                tableAlbum.setIsDraft(false);
                        }
                }
                c.close();
                return tableAlbum;
        }

        public static TableAlbum getFirstAlbum(SQLiteDatabase db) {
                TableAlbum tableAlbum = null;
                // Returns a non-draft album, or null when only the draft exists or the table is
                // empty. With LIMIT 1 and no ORDER BY, SQL does not fix which qualifying row is
                // picked. A row whose is_draft is NULL is also skipped, because a comparison with
                // NULL is never true.
                String selectQuery = "SELECT * FROM "
                                + TABLE_ALBUM + " WHERE " + TableAlbumKey.IS_DRAFT + "!= '1' LIMIT 1";
                Cursor c = db.rawQuery(selectQuery, null);
                if (c.moveToFirst()) {
                        tableAlbum = new TableAlbum();
                        tableAlbum.setId(c.getInt(c.getColumnIndex(TableAlbumKey.ID)));
                        tableAlbum.setName(c.getString(c.getColumnIndex(TableAlbumKey.NAME)));
                        if(c.getInt(c.getColumnIndex(TableAlbumKey.IS_DEFAULT)) == 1){
                                tableAlbum.setIsDefault(true);
                        } else {
                                tableAlbum.setIsDefault(false);
                        }
                        if(c.getInt(c.getColumnIndex(TableAlbumKey.IS_DRAFT)) == 1){
                                tableAlbum.setIsDraft(true);
                        } else {
                                tableAlbum.setIsDraft(false);
                        }
                }
                c.close();
                return tableAlbum;
        }

        public static TableAlbum getDraftAlbum(SQLiteDatabase db) {
                TableAlbum tableAlbum = null;
                String selectQuery = "SELECT * FROM "
                                + TABLE_ALBUM + " WHERE " + TableAlbumKey.IS_DRAFT + "= '1' LIMIT 1";
                Cursor c = db.rawQuery(selectQuery, null);
                if (c.moveToFirst()) {
                        tableAlbum = new TableAlbum();
                        tableAlbum.setId(c.getInt(c.getColumnIndex(TableAlbumKey.ID)));
                        tableAlbum.setName(c.getString(c.getColumnIndex(TableAlbumKey.NAME)));
                        // Both flags are set from what the query selected instead of read from the
                        // row. A row flagged both draft and default therefore comes back with
                        // isDefault false.
                        tableAlbum.setIsDefault         (false);
                        tableAlbum.setIsDraft           (true);
                }
                c.close();
                return tableAlbum;
        }

        public static TableAlbum getDefaultAlbum(SQLiteDatabase db) {
                TableAlbum tableAlbum = null;
                String selectQuery = "SELECT * FROM "
                        + TABLE_ALBUM + " WHERE " + TableAlbumKey.IS_DEFAULT + "= '1' LIMIT 1";
                Cursor c = db.rawQuery(selectQuery, null);
                if (c.moveToFirst()) {
                        tableAlbum = new TableAlbum();
                        tableAlbum.setId(c.getInt(c.getColumnIndex(TableAlbumKey.ID)));
                        tableAlbum.setName(c.getString(c.getColumnIndex(TableAlbumKey.NAME)));
                        // As in getDraftAlbum, the flags are fixed rather than read, so a row
                        // flagged both default and draft comes back with isDraft false.
                        tableAlbum.setIsDefault         (true);
                        tableAlbum.setIsDraft           (false);
                }
                c.close();
                return tableAlbum;
        }

        public static ArrayList<TableAlbum> getAllAlbums(SQLiteDatabase db) {
                ArrayList<TableAlbum> listSave = new ArrayList<TableAlbum>();
                // Rows arrive sorted by name, then the draft goes to index 0 and the default to
                // index 0 (or to index 1 when the draft is already first). Example: names A (default), B, D
                // (draft) give [A], then [A, B], then [D, A, B].
                String selectQuery = "select * from " + TABLE_ALBUM + " ORDER BY " + TableAlbumKey.NAME;
                Cursor c = db.rawQuery(selectQuery, null);
                if (c.moveToFirst()) {
                        do {
                                TableAlbum tableAlbum = new TableAlbum();
                                tableAlbum.setId(c.getInt(c.getColumnIndex(TableAlbumKey.ID)));
                                tableAlbum.setName(c.getString(c.getColumnIndex(TableAlbumKey.NAME)));
                                // The default test runs before the draft test, so a row flagged
                                // both is placed as the default and keeps isDraft at its initial
                                // false.
                                if(c.getInt(c.getColumnIndex(TableAlbumKey.IS_DEFAULT)) == 1){
                                        tableAlbum.setIsDefault(true);
                                        // Each default row is inserted near the front rather than
                                        // appended. If several rows are flagged default, the one
                                        // later by name ends up ahead: defaults X then Y give [Y,
                                        // X], or [D, Y, X] behind a draft D.
                                        if(listSave.size() > 0 && listSave.get(0).isIsDraft()) {
                                                listSave.add(1, tableAlbum);
                                        } else {
                                                listSave.add(0, tableAlbum);
                                        }
                                } else if(c.getInt(c.getColumnIndex(TableAlbumKey.IS_DRAFT)) == 1) {
                                        tableAlbum.setIsDraft(true);
                                        listSave.add(0 , tableAlbum);
                                } else {
                                        tableAlbum.setIsDefault         (false);
                                        tableAlbum.setIsDraft           (false);
                                        listSave.add(tableAlbum);
                                }
                        } while (c.moveToNext());
                }
                c.close();
                return listSave;
        }

        public static ArrayList<TableAlbum> getAllAlbumsWithoutDraft(SQLiteDatabase db) {
                ArrayList<TableAlbum> listSave = new ArrayList<TableAlbum>();
                // Uses the same filter as getFirstAlbum, so rows with a NULL is_draft drop out
                // too. A default album moves to index 0 while the other albums keep name order.
                String selectQuery = "select * from " + TABLE_ALBUM
                                + " WHERE " + TableAlbumKey.IS_DRAFT + "!= '1' ORDER BY " + TableAlbumKey.NAME;
                Cursor c = db.rawQuery(selectQuery, null);
                if (c.moveToFirst()) {
                        do {
                                TableAlbum tableAlbum = new TableAlbum();
                                tableAlbum.setId(c.getInt(c.getColumnIndex(TableAlbumKey.ID)));
                                tableAlbum.setName(c.getString(c.getColumnIndex(TableAlbumKey.NAME)));
                                if(c.getInt(c.getColumnIndex(TableAlbumKey.IS_DEFAULT)) == 1){
                                        tableAlbum.setIsDefault(true);
                                        listSave.add(0, tableAlbum);
                                } else {
                                        tableAlbum.setIsDefault(false);
                                        listSave.add(tableAlbum);
                                }
                                tableAlbum.setIsDraft           (false);
                        } while (c.moveToNext());
                }
                c.close();
                return listSave;
        }

        public static int getNumberOfAlbum(SQLiteDatabase db) {
                // Counts every row, the draft and default albums included. The value is read by
                // column position 0 rather than through the num alias.
                String selectQuery = "select count(*) as num from " + TABLE_ALBUM;
                Cursor cursor = db.rawQuery(selectQuery, null);

                int number = 0;
                if (cursor.moveToFirst()) {
                        number = cursor.getInt(0);
                }
                cursor.close();

                return number;
        }
        
        public int getId() {
                return mId;
        }

        public void setId(int mId) {
                this.mId = mId;
        }

        public String getName() {
                return mName;
        }

        public void setName(String mName) {
                this.mName = mName;
        }

        public boolean isIsDefault() {
                return mIsDefault;
        }

        public void setIsDefault(boolean mIsDefault) {
                this.mIsDefault = mIsDefault;
        }
        
        public boolean isIsDraft() {
                return mIsDraft;
        }

        public void setIsDraft(boolean mIsDraft) {
                this.mIsDraft = mIsDraft;
        }

        /**
         * Needs mId to be set. It selects from the file table by album_id and takes the preview_id
         * blob of the row with the greatest last_update_time, or null when the album has no files.
         */
        public byte[] getPreviewBytes(SQLiteDatabase db) {
                byte[] rs = null;
                String selectQuery = "SELECT preview_id FROM file WHERE album_id='" + mId
                                + "' ORDER BY last_update_time DESC LIMIT 1";
                Cursor c = db.rawQuery(selectQuery, null);
                try {
                        if (c.moveToFirst()) {
                                rs = c.getBlob(c.getColumnIndex("preview_id"));
                        }
                } catch (Exception ex) {
                        // An exception while reading is logged and not rethrown, so it gives the
                        // same null as an album with no files. The finally block closes the cursor
                        // on both paths.
                        ALog.e("TAG", "ERROR = " + ex.getMessage());
                } finally {
                        c.close();
                }
                return rs;
        }
}
