/*
 * Stores and reads collage file rows in the SQLite table "file"; each row links to an album and a
 * draft and holds a preview BLOB, a background BLOB and background metadata. A TableFile object
 * carries one row's values, and the static methods build SQL for insert, update, delete and
 * lookup. insertFile skips the insert when a row already has the same nonzero draft id. deleteFile
 * removes the file's item, photo and text rows before the file row itself. The readers return
 * newest first by last_update_time, and when a large BLOB read throws, they retry with narrower
 * queries or with 1,000,000-byte substr slices.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;

/**
 * One instance holds a single row's values, and the static methods take it as input or return it.
 * Most readers fill only the columns they select, so the other fields keep their defaults.
 */
public class TableFile {

    /**
     * getPreviewById and getPathById spell "file", "id" and "preview_id" as literals, so renaming
     * a table or column here must also change those strings.
     */
    public static final String TABLE_FILE = "file";

    public static final class TableFileKey{
        public static final String ID = "id";
        public static final String ALBUM_ID = "album_id";
        public static final String DRAFT_ID = "draft_id";
        /**
         * The column named preview_id holds the preview image as a BLOB, per createTable.
         */
        public static final String PREVIEW_BYTES = "preview_id";
        public static final String BACKGROUND_BYTES = "background_bytes";
        public static final String CREATED_TIME = "created_time";
        public static final String LAST_UPDATE_TIME = "last_update_time";
        public static final String BACKGROUND_FILE_NAME = "background_file_name";
        public static final String BACKGROUND_CATEGORY_ID = "background_category_id";
        public static final String IS_DELETED = "is_deleted";
    }

    /**
     * Row id assigned by AUTOINCREMENT; new objects hold 0, which matches no stored row.
     */
    private int mId;
    private int mAlbumId;
    /**
     * 0 means no draft: insertFile skips its duplicate check, and getFileIdByDraftId returns -1
     * without querying.
     */
    private int mDraftId;
    private byte[] mPreviewBytes;
    private byte[] mBackgroundBytes;
    /**
     * Filled by no method shown here; insertFile writes created_time from the current clock rather
     * than from this field.
     */
    private String mCreatedTime;
    private String mLastUpdateTime;
    private String mBackgroundFileName;
    /**
     * Stays -1 until set; insertFile and updateFile write whatever value it holds.
     */
    private int mBackgroundCategoryId = -1;
    /**
     * 0 by default; the flag is stored as an integer and changed on its own by
     * updateIsDeletedColumn.
     */
    private int mIsDeleted = 0;

    /**
     * IF NOT EXISTS makes a repeat call harmless, but it never alters an existing table, so a new
     * column is not added to an existing database by calling this.
     */
    public static void createTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FILE + "("
                + TableFileKey.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TableFileKey.ALBUM_ID + " INTEGER,"
                + TableFileKey.DRAFT_ID + " INTEGER,"
                + TableFileKey.PREVIEW_BYTES + " BLOB,"
                + TableFileKey.BACKGROUND_BYTES + " BLOB,"
                + TableFileKey.CREATED_TIME + " TIMESTAMP,"
                + TableFileKey.LAST_UPDATE_TIME + " TIMESTAMP, "
                + TableFileKey.BACKGROUND_FILE_NAME + " TEXT, "
                + TableFileKey.BACKGROUND_CATEGORY_ID + " INTEGER, "
                + TableFileKey.IS_DELETED + " INTEGER" + ")");
    }

    /**
     * Drops only this table; rows in the item, photo and text tables that point at file ids stay.
     */
    public static void dropTable(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILE);
    }

    public static void insertFile(SQLiteDatabase db, TableFile tableFile){
        ContentValues cv = new ContentValues();
        // The duplicate check runs only for a nonzero draft id, so any number of rows with draft
        // id 0 can be inserted.
        if(tableFile.mDraftId != 0){
            final int fileId = getFileIdByDraftId(db, tableFile.mDraftId);
            // When a row for this draft id already exists, the method returns without inserting a
            // second row.
            if(fileId >= 0){  //このdraftIdのFILEがもう存在れば、新しい一行を追加しないように
                return;
            }
        }

        // The fixed-width, zero-padded, largest-unit-first format makes string order equal time
        // order, which the ORDER BY last_update_time queries depend on.
        Date date = new Date();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        String currentTime = dateFormatter.format(date);
        // mId is not put, so SQLite assigns the id; the result of insert is dropped, and callers
        // find the new id with getLastFileIdInDb or getFileIdByDraftId.
        cv.put(TableFileKey.ALBUM_ID, tableFile.mAlbumId);
        cv.put(TableFileKey.DRAFT_ID, tableFile.mDraftId);
        cv.put(TableFileKey.PREVIEW_BYTES, tableFile.mPreviewBytes);
        cv.put(TableFileKey.BACKGROUND_BYTES, tableFile.mBackgroundBytes);
        // created_time and last_update_time get the same string on insert.
        cv.put(TableFileKey.CREATED_TIME, currentTime);
        cv.put(TableFileKey.LAST_UPDATE_TIME, currentTime);
        cv.put(TableFileKey.BACKGROUND_CATEGORY_ID, tableFile.getBackgroundCategoryId());
        cv.put(TableFileKey.BACKGROUND_FILE_NAME, tableFile.getBackgroundFileName());
        cv.put(TableFileKey.IS_DELETED, tableFile.getIsDeleted());

        db.insert(TABLE_FILE, null, cv);
    }
    /**
     * Changes only the flag and leaves last_update_time as it is, so the row keeps its place in
     * the newest-first lists.
     */
    public static void updateIsDeletedColumn(SQLiteDatabase db, int fileId, int isDeleted){
        ContentValues cv = new ContentValues();
        cv.put(TableFileKey.IS_DELETED, isDeleted);
        db.update(TABLE_FILE, cv, TableFileKey.ID + " = ?", new String[] { fileId + "" } );
    }
    /**
     * Replaces only the background BLOB; the category id, the file name and last_update_time keep
     * their values.
     */
    public static void updateBackground(SQLiteDatabase db, int fileId, byte[] bitmapBackground){
        ContentValues cv = new ContentValues();
        cv.put(TableFileKey.BACKGROUND_BYTES, bitmapBackground);
        db.update(TABLE_FILE, cv, TableFileKey.ID + " = ?", new String[] { fileId + "" } );
    }
    /**
     * Replaces the background BLOB, category id and file name together in one update, but does not
     * touch last_update_time.
     */
    public static void updateBackground(SQLiteDatabase db, int fileId, int categoryId, String backgroundFileName, byte[] bitmapBackground){
        ContentValues cv = new ContentValues();
        cv.put(TableFileKey.BACKGROUND_BYTES, bitmapBackground);
        cv.put(TableFileKey.BACKGROUND_CATEGORY_ID, categoryId);
        cv.put(TableFileKey.BACKGROUND_FILE_NAME, backgroundFileName);
        db.update(TABLE_FILE, cv, TableFileKey.ID + " = ?", new String[] { fileId + "" } );
    }

    /**
     * Overwrites every column except id and created_time with the object's fields, so unset fields
     * are written as their defaults. For example, an object from getFileByID has a null
     * mBackgroundBytes, and that null replaces the stored background unless it is set first.
     */
    public static void updateFile(SQLiteDatabase db, TableFile tableFile){
        ContentValues cv = new ContentValues();
        Date date = new Date();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        // Refreshing last_update_time moves this row to the front of getAllFilesOfAlbum and
        // getListId.
        String currentTime = dateFormatter.format(date);
        cv.put(TableFileKey.ALBUM_ID, tableFile.mAlbumId);
        cv.put(TableFileKey.DRAFT_ID, tableFile.mDraftId);
        cv.put(TableFileKey.PREVIEW_BYTES, tableFile.mPreviewBytes);
        cv.put(TableFileKey.BACKGROUND_BYTES, tableFile.mBackgroundBytes);
        cv.put(TableFileKey.LAST_UPDATE_TIME, currentTime);
        cv.put(TableFileKey.BACKGROUND_CATEGORY_ID, tableFile.getBackgroundCategoryId());
        cv.put(TableFileKey.BACKGROUND_FILE_NAME, tableFile.getBackgroundFileName());
        cv.put(TableFileKey.IS_DELETED, tableFile.getIsDeleted());

        // The row is chosen by mId; an object from getAllFilesOfAlbum has mId 0 and updates no
        // row.
        db.update(TABLE_FILE, cv, TableFileKey.ID + " = ?", new String[] { tableFile.mId + "" } );
    }

    /**
     * Returns the number of file rows removed, which is 0 or 1 because id is the primary key.
     */
    public static int deleteFile(SQLiteDatabase db, int fileId){
        // Id 0 is treated as "no file" and returns 0 before any child table is touched.
        if(fileId == 0){
            return 0;
        }
        // Child rows go first, so no item, photo or text row is left pointing at an id that no
        // longer exists.
        TableItem.deleteAllItemsOfFile(db, fileId);
        TablePhoto.deleteAllPhotosOfFile(db,fileId);
        TableText.deleteAllTextsOfFile(db,fileId);
        ALog.e("delete table file", fileId + "_");
        return db.delete(TABLE_FILE, TableFileKey.ID + " = ?", new String[] { fileId + "" } );
    }

    /**
     * Deletes only this table's rows for the album and does not clear their item, photo or text
     * rows the way deleteFile does.
     */
    public static void deleteAllFilesOfAlbum(SQLiteDatabase db, int albumId){
        db.delete(TABLE_FILE, TableFileKey.ALBUM_ID + " = ?", new String[] { albumId + "" } );
    }

    /**
     * Returns objects with draft id, album id and preview bytes, newest first; mId is not filled.
     * On a database error the list built so far is returned.
     */
    public static ArrayList<TableFile> getAllFilesOfAlbum(SQLiteDatabase db, int albumId){
        ArrayList<TableFile> allFileOfAlbum = new ArrayList<TableFile>();
        String selectQuery = "SELECT " +
                TableFileKey.PREVIEW_BYTES + " , " + TableFileKey.DRAFT_ID +
                " FROM " + TABLE_FILE +
                " WHERE " + TableFileKey.ALBUM_ID + "='" + albumId +
                "' ORDER BY last_update_time DESC ";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            int i  = 0;
            // Sums the preview sizes for the log line only.
            long sumSize = 0;
            if (cursor.moveToFirst()) {
                do {
                    ALog.d("cursor", "i = " + i);
                    try{
                        final TableFile file = new TableFile();
                        int draftId = cursor.getInt(cursor.getColumnIndex(TableFileKey.DRAFT_ID));
                        file.setDraftId(draftId);
                        file.setAlbumId(albumId);

                        byte[] bytes = cursor.getBlob(cursor.getColumnIndex(TableFileKey.PREVIEW_BYTES));
                        // A NULL preview makes bytes null, so bytes.length throws here and sends
                        // the row to the retry path below.
                        ALog.d("size", "size: " + bytes.length);
                        sumSize += bytes.length;
                        file.setPreviewBytes(bytes);
                        allFileOfAlbum.add(file);
                    }catch (Exception e){
                        //  re-read only the current row
                        ALog.e("TAG", "ERROR = " + e.getMessage());
                        // If the retry also fails, this object is still added, with draft id 0 and
                        // a null preview, so list positions stay in step with rows; album id is
                        // not set on this path.
                        final TableFile file = new TableFile();
                        final String getLastUpdateTimeQuery = "SELECT " +
                                TableFileKey.PREVIEW_BYTES + " , " + TableFileKey.DRAFT_ID +
                                " FROM " + TABLE_FILE +
                                " WHERE " + TableFileKey.ALBUM_ID + "='" + albumId +
                                "' ORDER BY " + TableFileKey.LAST_UPDATE_TIME + " DESC LIMIT " + i + ", 1";
                        final Cursor _cursor = db.rawQuery(getLastUpdateTimeQuery, null);
                        if(_cursor.moveToFirst()){
                            try{
                                byte[] bytes = _cursor.getBlob(_cursor.getColumnIndex(TableFileKey.PREVIEW_BYTES));
                                int draftId = _cursor.getInt(_cursor.getColumnIndex(TableFileKey.DRAFT_ID));
                                file.setDraftId(draftId);
                                file.setPreviewBytes(bytes);
                                sumSize += bytes.length;
                            }catch (Exception e0){
                                e0.printStackTrace();
                            }
                        }
                        _cursor.close();
                        allFileOfAlbum.add(file);
                    }
                    i++;
                } while (cursor.moveToNext());

                ALog.e("size", "total size: " + sumSize);
            }
        }catch (Exception e){
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
                // After closing, the method asks the JVM and SQLite to free memory, since the
                // preview BLOBs it read can be large.
                System.gc();
                SQLiteDatabase.releaseMemory();
                ALog.d("cursor", "close cursor");
            }
        }

        return allFileOfAlbum;
    }

    /**
     * Returns objects holding only id and draft id, in the same newest-first order as
     * getAllFilesOfAlbum. When the table does not change between the two calls, index k in one
     * list is the same row as index k in the other.
     */
    public static ArrayList<TableFile> getListId(SQLiteDatabase db, int albumId){
        ArrayList<TableFile> listIds = new ArrayList<TableFile>();

        String selectQuery = "SELECT " +
                TableFileKey.ID + "," + TableFileKey.DRAFT_ID+
                " FROM " + TABLE_FILE +
                " WHERE " + TableFileKey.ALBUM_ID + "='" + albumId +
                "' ORDER BY " + TableFileKey.LAST_UPDATE_TIME + " DESC ";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    TableFile file = new TableFile();
                    file.setId(cursor.getInt(cursor.getColumnIndex(TableFileKey.ID)));
                    file.setDraftId(cursor.getInt(cursor.getColumnIndex(TableFileKey.DRAFT_ID)));
                    listIds.add(file);
                } while (cursor.moveToNext());
            }
        }catch (Exception e){
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }
        finally {
            cursor.close();
        }
        return listIds;
    }

    /**
     * Returns -1 for draft id 0 or when no row matches. When several rows share a draft id, the
     * first row returned wins, and with no ORDER BY SQLite picks which one.
     */
    public static int getFileIdByDraftId(SQLiteDatabase db, int draftId){
        if(draftId == 0){
            return -1;
        }
        int fileId = -1;
        String selectQuery = "SELECT " +
                TableFileKey.ID +
                " FROM " + TABLE_FILE +
                " WHERE " + TableFileKey.DRAFT_ID + "='" + draftId + "'";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                fileId = cursor.getInt(0);
            }
        }catch (Exception e){
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }
        finally {
            cursor.close();
        }
        ALog.e("getFileIdByDraftId", fileId + "_");
        return fileId;
    }
    
    /**
     * Returns null when no row has this id, and returns a filled object otherwise; the background
     * BLOB is never loaded, so use getBackgroundBytesById for it.
     */
    public static TableFile getFileByID(SQLiteDatabase db, int id){
        TableFile file = null;
        String selectQuery = "SELECT " +
                TableFileKey.PREVIEW_BYTES + " , " +
                TableFileKey.ALBUM_ID + " , " +
                TableFileKey.LAST_UPDATE_TIME + ", " +
                TableFileKey.DRAFT_ID + " , " +
                TableFileKey.BACKGROUND_CATEGORY_ID + ", " +
                TableFileKey.BACKGROUND_FILE_NAME + ", " +
                TableFileKey.IS_DELETED +
                " FROM " + TABLE_FILE +
                " WHERE " + TableFileKey.ID + "='" + id + "' LIMIT 1";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                file = new TableFile();
                file.setId(id);
                file.setAlbumId(cursor.getInt(cursor.getColumnIndex(TableFileKey.ALBUM_ID)));
                file.setDraftId(cursor.getInt(cursor.getColumnIndex(TableFileKey.DRAFT_ID)));
                file.setPreviewBytes(cursor.getBlob(cursor.getColumnIndex(TableFileKey.PREVIEW_BYTES)));
                file.setLastUpdateTime(cursor.getString(cursor.getColumnIndex(TableFileKey.LAST_UPDATE_TIME)));
                file.setBackgroundCategoryId(cursor.getInt(cursor.getColumnIndex(TableFileKey.BACKGROUND_CATEGORY_ID)));
                file.setBackgroundFileName(cursor.getString(cursor.getColumnIndex(TableFileKey.BACKGROUND_FILE_NAME)));
                file.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableFileKey.IS_DELETED)));
            }
        }catch (Exception e){
            // A failed full read, such as a preview too large for the cursor, is split into a
            // preview-only query and a query for the other columns. Each has its own try, so one
            // failing does not stop the other.
            ALog.e("TAG", "ERROR = " + e.getMessage());
            // On this path a non-null object is returned even if neither query finds the row, with
            // id 0 and default fields.
            file = new TableFile();
            //  get PREVIEW BYTES
            final String getPreviewByIdQuery = "SELECT " + TableFileKey.PREVIEW_BYTES +
                    " FROM " + TABLE_FILE +
                    " WHERE " + TableFileKey.ID + "='" + id + "' LIMIT 1";
            Cursor cursor2 = null;
            try{
                cursor2 = db.rawQuery(getPreviewByIdQuery, null);
                if(cursor2.moveToFirst()){
                    file.setId(id);
                    final byte[] data = cursor2.getBlob(cursor2.getColumnIndex(TableFileKey.PREVIEW_BYTES));
                    file.setPreviewBytes(data);
                }
            }catch (Exception e2){
                e2.printStackTrace();
            }finally {
                if(cursor2 != null){
                    cursor2.close();
                }
            }

            //  get others

            final String getOthersQuery = "SELECT " +
                    TableFileKey.LAST_UPDATE_TIME + " , " +
                    TableFileKey.ALBUM_ID + ", " +
                    TableFileKey.DRAFT_ID + ", " +
                    TableFileKey.BACKGROUND_CATEGORY_ID + ", " +
                    TableFileKey.BACKGROUND_FILE_NAME + ", " +
                    TableFileKey.IS_DELETED +
                    " FROM " + TABLE_FILE +
                    " WHERE " + TableFileKey.ID + "='" + id + "' LIMIT 1";
            // cursor2 is reused after the first query's finally has already closed it.
            try{
                cursor2 = db.rawQuery(getOthersQuery, null);
                if (cursor2.moveToFirst()) {
                    file.setAlbumId(cursor2.getInt(cursor2.getColumnIndex(TableFileKey.ALBUM_ID)));
                    file.setDraftId(cursor2.getInt(cursor2.getColumnIndex(TableFileKey.DRAFT_ID)));
                    file.setLastUpdateTime(cursor2.getString(cursor2.getColumnIndex(TableFileKey.LAST_UPDATE_TIME)));
                    file.setBackgroundCategoryId(cursor2.getInt(cursor2.getColumnIndex(TableFileKey.BACKGROUND_CATEGORY_ID)));
                    file.setBackgroundFileName(cursor2.getString(cursor2.getColumnIndex(TableFileKey.BACKGROUND_FILE_NAME)));
                    file.setIsDeleted(cursor2.getInt(cursor2.getColumnIndex(TableFileKey.IS_DELETED)));
                }
            }catch (Exception e3){
                e3.printStackTrace();
            }finally {
                if(cursor2 != null){
                    cursor2.close();
                }
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return file;
    }

    /**
     * First tries a plain read of the whole background BLOB. If that throws, it reads the length
     * and then copies 1,000,000-byte slices with SQLite's 1-based substr. A NULL blob returns null
     * from the first read, while a missing row falls through to the length path and returns an
     * empty array.
     */
    public static byte[] getBackgroundBytesById(SQLiteDatabase db, int id){
        //  Read the whole BLOB, or read it in chunks if that fails
        final int BUFFER_WINDOW_SIZE = 1000000; //  1MB
        int totalBlobLength = 0;
        int i = 1;
        Cursor cursor = db.rawQuery(String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d", TableFileKey.BACKGROUND_BYTES, TABLE_FILE, TableFileKey.ID, id), null);
        if(cursor != null && cursor.getColumnCount() != 0) {
            if(cursor.moveToFirst()) {
                try {
                    byte[] data = cursor.getBlob(cursor.getColumnIndex(TableFileKey.BACKGROUND_BYTES));
                    // Closed by hand before returning, because this method has no finally block.
                    cursor.close();
                    return data;
                }catch(Exception e){
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
            }
            cursor.close();
        }
        cursor = db.rawQuery(String.format(Locale.US, "SELECT length(%s) FROM %s WHERE %s=%d", TableFileKey.BACKGROUND_BYTES, TABLE_FILE, TableFileKey.ID, id), null);
        if(cursor != null && cursor.getColumnCount() != 0) {
            if (cursor.moveToFirst()){
                // The result column is named by its expression text, so the lookup uses the
                // literal "length(background_bytes)".
                totalBlobLength = cursor.getInt(cursor.getColumnIndex("length(" + TableFileKey.BACKGROUND_BYTES + ")"));
                ALog.e("length", totalBlobLength + "");
            }
            cursor.close();
        }else{
            totalBlobLength = 0;
        }
        byte[] bytes = new byte[totalBlobLength];
        // For 2,500,000 bytes, i takes 1, 1000001 and 2000001; the last slice of 500,000 bytes is
        // copied at offset 2,000,000, and the loop stops at 3000001.
        while(i <= totalBlobLength){
            String SUBSTR = String.format(Locale.US, "substr(%s,%d,%d)", TableFileKey.BACKGROUND_BYTES, i, BUFFER_WINDOW_SIZE);
            cursor = db.rawQuery(String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d", SUBSTR, TABLE_FILE, TableFileKey.ID, id), null);
            if(cursor != null && cursor.getColumnCount() != 0) {
                if(cursor.moveToFirst()) {
                    byte[] byte1 = cursor.getBlob(cursor.getColumnIndex(SUBSTR));
                    ALog.e("byte1.length", byte1.length + "");
                    // Slice i lands at array offset i - 1 because substr counts from 1 and Java
                    // arrays count from 0.
                    System.arraycopy(byte1, 0, bytes, i - 1, byte1.length);
                }
                cursor.close();
            }
            i += BUFFER_WINDOW_SIZE;
        }
        ALog.e("bytes.length", bytes.length + "");
        return bytes;
    }

    /**
     * Reads the preview only in slices, with no whole-BLOB attempt. It returns null when the row
     * is missing or the length query fails, and a NULL preview has length 0 and gives an empty
     * array.
     */
    public static byte[] getPreviewById(SQLiteDatabase db, int id){
        //  Get the length of BlOB
        final int BUFFER_WINDOW_SIZE = 1000000; //  1MB
        int totalBlobLength = 0;
        int i = 1;
        Cursor cursor = null;
        final String getLengthQuery = "SELECT length(preview_id) FROM file WHERE id='" + id + "' LIMIT 1";
        try{
            cursor = db.rawQuery(getLengthQuery, null);
            if(cursor.moveToFirst()){
                // length() of a NULL BLOB is NULL, which getInt reads as 0.
                totalBlobLength = cursor.getInt(0);
            }else{
                return null;
            }
        }catch(Exception e){
            ALog.e("TAG", "ERROR = " + e.getMessage());
            return null;
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }

        byte[] bytes = new byte[totalBlobLength];
        while(i <= totalBlobLength){
            try{
                String SUBSTR = String.format(Locale.US, "substr(%s,%d,%d)", TableFileKey.PREVIEW_BYTES, i, BUFFER_WINDOW_SIZE);
                String getImageQuery = "SELECT " + SUBSTR + " FROM file WHERE id='" + id + "' LIMIT 1";
                cursor = db.rawQuery(getImageQuery, null);
                if(cursor != null && cursor.getColumnCount() != 0) {
                    if(cursor.moveToFirst()) {
                        byte[] byte1 = cursor.getBlob(cursor.getColumnIndex(SUBSTR));
                        System.arraycopy(byte1, 0, bytes, i - 1, byte1.length);
                    }
                    cursor.close();
                }
                i += BUFFER_WINDOW_SIZE;
            }catch (Exception e1){
                ALog.e("TAG", "ERROR = " + e1.getMessage());
                break;
            }finally {
                if(cursor != null){
                    cursor.close();
                }
            }
        }
        return bytes;
    }

    /**
     * Builds and returns the SELECT text for this id's preview BLOB; no query is run and db is not
     * read.
     */
    public static String getPathById(SQLiteDatabase db, int id){

        String SQL_SELECT_IMAGE_DATA_FROM_PHOTO = "SELECT " + TableFileKey.PREVIEW_BYTES + " FROM file WHERE id='" + id + "' LIMIT 1";
        return SQL_SELECT_IMAGE_DATA_FROM_PHOTO;
    }
    /**
     * Single read of the background BLOB with no slicing fallback; returns null when the row is
     * missing, the column is NULL or the read throws.
     */
    public static byte[] getBackgroundById(SQLiteDatabase db, int id){
        byte[] data = null;
        String selectQuery = "SELECT " +
                TableFileKey.BACKGROUND_BYTES +
                " FROM " + TABLE_FILE +
                " WHERE " + TableFileKey.ID + "='" + id + "' LIMIT 1";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                data = cursor.getBlob(0);
            }
        }catch (Exception e){
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Returns the highest id, or -1 for an empty table. Right after an insertFile that was not
     * skipped, this is the new row's id.
     */
    public static int  getLastFileIdInDb(SQLiteDatabase db){
        int id = -1;
        String getLastFileQuery = "SELECT " + TableFileKey.ID +
                " FROM " + TABLE_FILE +
                " ORDER BY " + TableFileKey.ID + " DESC " +
                " LIMIT 1";
        Cursor cursor = null;
        try{
            cursor = db.rawQuery(getLastFileQuery, null);
            if(cursor.moveToFirst()){
                id = cursor.getInt(cursor.getColumnIndex(TableFileKey.ID));
            }
        }catch (Exception e){
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }
        finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return id;
    }

    /**
     * Counts every row in the album, whatever its is_deleted value. This method has no try, so a
     * database error propagates to the caller.
     */
    public static int  getNumberOfFileInAlbum(SQLiteDatabase db, int albumID){
        int num =0;
        String  countQuery = "select count(*) as num from " + TABLE_FILE + " WHERE " + TableFileKey.ALBUM_ID
                + "='" + albumID + "'";
        Cursor cursor = db.rawQuery(countQuery, null);
        if(cursor.moveToFirst()){
            num = cursor.getInt(0);
        }
        cursor.close();
        return num;
    }

    //  setter - getter

    public void setIsDeleted(int isDeleted) {
        this.mIsDeleted = isDeleted;
    }

    public int getIsDeleted() {
        return mIsDeleted;
    }

    public void setBackgroundFileName(String backgroundName) {
        this.mBackgroundFileName = backgroundName;
    }

    public String getBackgroundFileName() {
        return mBackgroundFileName;
    }

    public void setBackgroundCategoryId(int categoryId) {
        this.mBackgroundCategoryId = categoryId;
    }

    /**
     * -1 until set; values read by getFileByID come from the column, where NULL reads back as 0.
     */
    public int getBackgroundCategoryId() {
        return mBackgroundCategoryId;
    }



    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getAlbumId() {
        return mAlbumId;
    }

    public void setAlbumId(int albumId) {
        this.mAlbumId = albumId;
    }

    public int getDraftId() {
        return mDraftId;
    }

    public void setDraftId(int draftId) {
        this.mDraftId = draftId;
    }

    /**
     * Returns the held array itself, so changes the caller makes to it show up in this object.
     */
    public byte[] getPreviewBytes() {
        return mPreviewBytes;
    }

    public void setPreviewBytes(byte[] previewBytes) {
        this.mPreviewBytes = previewBytes;
    }

    public byte[] getBackgroundBytes() {
        return mBackgroundBytes;
    }

    public void setBackgroundBytes(byte[] backgroundBytes) {
        this.mBackgroundBytes = backgroundBytes;
    }

    public String getCreatedTime() {
        return mCreatedTime;
    }

    public void setCreatedTime(String createdTime) {
        this.mCreatedTime = createdTime;
    }

    /**
     * Filled only by getFileByID; insertFile and updateFile write the current time and ignore this
     * field.
     */
    public String getLastUpdateTime() {
        return mLastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.mLastUpdateTime = lastUpdateTime;
    }
}
