/*
 * Maps one row of the template_file SQLite table to an object and provides static helpers that
 * create, write, read and delete those rows. Read helpers build objects through the setters, and
 * insert/update helpers read them back through fields and getters. Each static method works on the
 * caller's SQLiteDatabase and closes any cursor it opens. When a read throws partway through a
 * row, most readers retry with narrower queries, so a partly filled object can come back instead
 * of null. Template deletes call the item, photo and text table helpers with the same id before
 * removing the template row.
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
 * One instance holds the values of one template_file row, and the static methods do all the
 * database work. Objects built by the shown readers never carry every column, so check which
 * reader produced an object before relying on a field.
 */
public class TableTemplateFile {

    // Table name
    public static final String TABLE_TEMPLATE_FILE = "template_file";

    // Table Columns names
    public static final class TableTemplateFileKey {
        /**
         * The ID column is an AUTOINCREMENT primary key, so insertFile leaves it out and SQLite
         * assigns it.
         */
        public static final String ID = "id";
        /**
         * PREVIEW_BYTES names the column "preview_id", which TABLE_CREATE declares as a BLOB.
         * getTemplateByID and the fallback queries spell this name literally inside SQL strings,
         * so a rename must change those strings too.
         */
        public static final String PREVIEW_BYTES = "preview_id";
        public static final String BACKGROUND_BYTES = "background_bytes";
        /**
         * insertFile and updateTemplate store the time columns as text in the pattern yyyy/MM/dd
         * HH:mm:ss, not as numbers.
         */
        public static final String CREATED_TIME = "created_time";
        public static final String LAST_UPDATE_TIME = "last_update_time";
        public static final String BACKGROUND_FILE_NAME = "background_file_name";
        /**
         * The -1 default of mBackgroundCategoryId is what insertFile writes when no category was
         * set.
         */
        public static final String BACKGROUND_CATEGORY_ID = "background_category_id";
        public static final String PRODUCT_IDENTIFIER = "product_identifier";
        /**
         * getDefaultTemplates and getDefaultTemplatesCount treat any value above 0 in this column
         * as a default template.
         */
        public static final String IS_DEFAULT = "is_default";
        /**
         * Holds whole seconds written by updateLastUseTime. insertFile and updateTemplate never
         * write it.
         */
        public static final String LAST_USE_TIME = "last_use_time";
        public static final String IS_DELETED = "is_deleted";
    }

    // Property
    private int mId;
    /**
     * Preview image data read from the preview_id column. The list readers fill it, but they do
     * not fill the background bytes.
     */
    private byte[] mPreviewBytes;
    /**
     * Only insertFile, updateTemplate and updateBackground write this column, and only
     * getTemplateByID reads it back into an object.
     */
    private byte[] mBackgroundBytes;
    private String mCreatedTime;
    private String mLastUpdateTime;
    private String mBackgroundFileName;
    /**
     * Starts at -1 so that an object whose category was never set is written with -1 rather than
     * 0.
     */
    private int mBackgroundCategoryId = -1;
    private String mProductIdentifier;
    private int mIsDeleted = 0;
    private int mIsDefault = 0;
    /**
     * Seconds since the epoch. getAllTemplatesByTime keeps only objects whose value is above 0, so
     * 0 means the template has never been used.
     */
    private long lastUseTime = 0;

    // File Table Create Statement
    private static final String TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_TEMPLATE_FILE + "("
                    + TableTemplateFileKey.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + TableTemplateFileKey.PREVIEW_BYTES + " BLOB,"
                    + TableTemplateFileKey.BACKGROUND_BYTES + " BLOB,"
                    + TableTemplateFileKey.CREATED_TIME + " TIMESTAMP,"
                    + TableTemplateFileKey.LAST_UPDATE_TIME + " TIMESTAMP, "
                    + TableTemplateFileKey.BACKGROUND_FILE_NAME + " TEXT, "
                    + TableTemplateFileKey.PRODUCT_IDENTIFIER + " TEXT, "
                    + TableTemplateFileKey.BACKGROUND_CATEGORY_ID + " INTEGER, "
                    + TableTemplateFileKey.IS_DEFAULT + " INTEGER, "
                    + TableTemplateFileKey.LAST_USE_TIME + " INTEGER, "
                    + TableTemplateFileKey.IS_DELETED + " INTEGER"
                    + ")";

    // Create table
    public static void createTable(SQLiteDatabase db) {
        // Because of IF NOT EXISTS, repeated calls are harmless. They also leave an existing table
        // unchanged, so columns added to TABLE_CREATE later do not appear in databases that
        // already have the table.
        db.execSQL(TABLE_CREATE);
    }

    // Drop table
    public static void dropTable(SQLiteDatabase db) {
        // Removes the table together with all its rows. createTable must run again before any
        // other helper can query it.
        String script = "DROP TABLE IF EXISTS " + TABLE_TEMPLATE_FILE;
        db.execSQL(script);
    }

    // Insert
    public static long insertFile(SQLiteDatabase db, TableTemplateFile file) {
        // Builds one row from the object's fields. ID is left out so SQLite assigns it, and
        // LAST_USE_TIME is left out, so a new row has no use time until updateLastUseTime runs.
        ContentValues values = new ContentValues();

        Date dt = new Date();
        SimpleDateFormat df;
        // Locale.US keeps the digits ASCII whatever the device locale is. A new formatter is built
        // on each call, so no formatter instance is shared between threads.
        df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        String strDate = df.format(dt);

        values.put(TableTemplateFileKey.PREVIEW_BYTES, file.mPreviewBytes);
        values.put(TableTemplateFileKey.BACKGROUND_BYTES, file.mBackgroundBytes);
        // CREATED_TIME and LAST_UPDATE_TIME get the same string, so the two are equal on a freshly
        // inserted row.
        values.put(TableTemplateFileKey.CREATED_TIME, strDate);
        values.put(TableTemplateFileKey.LAST_UPDATE_TIME, strDate);
        values.put(TableTemplateFileKey.BACKGROUND_CATEGORY_ID, file.getBackgroundCategoryId());
        values.put(TableTemplateFileKey.BACKGROUND_FILE_NAME, file.getBackgroundFileName());
        values.put(TableTemplateFileKey.IS_DELETED, file.getIsDeleted());
        values.put(TableTemplateFileKey.IS_DEFAULT, file.getIsDefault());
        values.put(TableTemplateFileKey.PRODUCT_IDENTIFIER, file.mProductIdentifier);

        // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed. Callers can
        // pass this id straight to the id-based helpers below.
        return db.insert(TABLE_TEMPLATE_FILE, null, values);
    }

    // Update
    public static void updateIsDeletedColumn(SQLiteDatabase db, int fileId, int isDeleted) {
        // Writes only the is_deleted flag. The row stays in the table, and the delete helpers
        // further down are what remove it.
        ContentValues values = new ContentValues();
        values.put(TableTemplateFileKey.IS_DELETED, isDeleted);

        // The id is bound as a string argument to the "?" placeholder. When no row has this id,
        // update changes nothing and no error is raised.
        db.update(TABLE_TEMPLATE_FILE, values, TableTemplateFileKey.ID + " = ?", new String[]{fileId + ""});
    }

    /**
     * Replaces only the background blob. The category id and file name stay as they were.
     */
    public static void updateBackground(SQLiteDatabase db, int fileId, byte[] bytes) {
        ContentValues values = new ContentValues();
        values.put(TableTemplateFileKey.BACKGROUND_BYTES, bytes);

        db.update(TABLE_TEMPLATE_FILE, values, TableTemplateFileKey.ID + " = ?", new String[]{fileId + ""});
    }

    /**
     * Writes the background blob, category id and file name in one update, so the three stay
     * consistent for this row.
     */
    public static void updateBackground(SQLiteDatabase db, int fileId, int backgroundCategoryId,
                                        String backgroundFileName, byte[] bytes) {
        ContentValues values = new ContentValues();
        values.put(TableTemplateFileKey.BACKGROUND_BYTES, bytes);
        values.put(TableTemplateFileKey.BACKGROUND_CATEGORY_ID, backgroundCategoryId);
        values.put(TableTemplateFileKey.BACKGROUND_FILE_NAME, backgroundFileName);

        db.update(TABLE_TEMPLATE_FILE, values, TableTemplateFileKey.ID + " = ?", new String[]{fileId + ""});
    }

    /**
     * Stores whole seconds by integer division, so 12345 ms becomes 12. getAllTemplatesByTime
     * sorts on this value and needs it above 0 to list the row.
     */
    public static void updateLastUseTime(SQLiteDatabase db, int fileId) {
        ContentValues values = new ContentValues();
        // currentTimeMillis()/1000 yields a long. The readers load the column with getInt before
        // setLastUseTime widens it.
        values.put(TableTemplateFileKey.LAST_USE_TIME, System.currentTimeMillis() / 1000);

        db.update(TABLE_TEMPLATE_FILE, values, TableTemplateFileKey.ID + " = ?", new String[]{fileId + ""});
    }

    // Update file data
    public static void updateTemplate(SQLiteDatabase db, TableTemplateFile file) {
        // Overwrites every column except ID, CREATED_TIME and LAST_USE_TIME with the object's
        // values, so any field left null or defaulted replaces the stored value.
        ContentValues values = new ContentValues();

        Date dt = new Date();
        SimpleDateFormat df;
        df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        // Only LAST_UPDATE_TIME gets the new timestamp. CREATED_TIME keeps the value written by
        // insertFile.
        String strDate = df.format(dt);

        values.put(TableTemplateFileKey.PREVIEW_BYTES, file.mPreviewBytes);
        values.put(TableTemplateFileKey.BACKGROUND_BYTES, file.mBackgroundBytes);
        values.put(TableTemplateFileKey.LAST_UPDATE_TIME, strDate);
        values.put(TableTemplateFileKey.BACKGROUND_CATEGORY_ID, file.getBackgroundCategoryId());
        values.put(TableTemplateFileKey.BACKGROUND_FILE_NAME, file.getBackgroundFileName());
        values.put(TableTemplateFileKey.IS_DELETED, file.getIsDeleted());
        values.put(TableTemplateFileKey.IS_DEFAULT, file.getIsDefault());
        values.put(TableTemplateFileKey.PRODUCT_IDENTIFIER, file.getProductIdentifier());

        // The row is chosen by file.getId(). An object that was never given an id has mId 0, which
        // AUTOINCREMENT never assigns, so the update then matches no row.
        db.update(TABLE_TEMPLATE_FILE, values, TableTemplateFileKey.ID + " = ?", new String[]{file.getId() + ""});
    }

    // Delete
    public static int deleteTemplate(SQLiteDatabase db, int id) {
        // Delete all record that refer to this template id in table item, photo and text
        TableItem.deleteAllItemsOfTemplate(db, id);
        // The three child-table calls run before the template row is removed, each receiving the
        // same template id.
        TablePhoto.deleteAllPhotosOfTemplate(db, id);
        TableText.deleteAllTextsOfTemplate(db, id);

        ALog.e("delete table file", id + "_");

        // Returns the number of rows removed: 1 when the id exists and 0 when it does not.
        return db.delete(TABLE_TEMPLATE_FILE, TableTemplateFileKey.ID + " = ?", new String[]{id + ""});
    }

    //Delete
    public static int deleteTemplate(SQLiteDatabase db, TableTemplateFile file) {
        // Delete all record that refer to this template id in table item, photo and text
        int id = file.getId();

        // Does the same cleanup as the int overload but takes the id from the object, so an object
        // with mId 0 removes nothing from template_file.
        TableItem.deleteAllItemsOfTemplate(db, id);
        TablePhoto.deleteAllPhotosOfTemplate(db, id);
        TableText.deleteAllTextsOfTemplate(db, id);

        ALog.e("delete table file", id + "_");

        return db.delete(TABLE_TEMPLATE_FILE, TableTemplateFileKey.ID + " = ?", new String[]{id + ""});
    }

    //Delete
    public static void deleteAllTemplate(SQLiteDatabase db) {
        // All ids are collected before anything is deleted, so the loop never reads the table
        // while changing it. If getAllTemplatesID catches an error, it returns an empty list and
        // nothing is deleted.
        ArrayList<Integer> ids = getAllTemplatesID(db);
        for (int id : ids) {
            // Delete all record that refer to this template id in table item, photo and text
            TableItem.deleteAllItemsOfTemplate(db, id);
            TablePhoto.deleteAllPhotosOfTemplate(db, id);
            TableText.deleteAllTextsOfTemplate(db, id);

            ALog.e("delete table file", id + "_");

            // Each template row is removed only after its item, photo and text calls have run for
            // the same id.
            db.delete(TABLE_TEMPLATE_FILE, TableTemplateFileKey.ID + " = ?", new String[]{id + ""});
        }
    }

    // Select one by id
    public static TableTemplateFile getTemplateByID(SQLiteDatabase db, int id) {
        // Stays null when the first query finds no row. Once the catch path runs, a new object is
        // always returned, even if neither retry finds a row; its id is then still 0.
        TableTemplateFile file = null;

        // This query reads neither id, created_time nor last_use_time, so the id comes from the
        // argument and the other two keep their defaults.
        String selectQuery = "SELECT preview_id , background_bytes , last_update_time, product_identifier , background_category_id, background_file_name, is_deleted, is_default FROM "
                + TABLE_TEMPLATE_FILE + " WHERE "
                + TableTemplateFileKey.ID + "='" + id + "' LIMIT 1";
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(selectQuery, null);

            // moveToFirst returns false on an empty result, so a missing id leaves file null.
            if (cursor.moveToFirst()) {
                file = new TableTemplateFile();
                file.setId(id);
                // Columns are found by name with getColumnIndex, so the order in the SELECT list
                // does not matter.
                byte[] bytes = cursor.getBlob(cursor.getColumnIndex(TableTemplateFileKey.PREVIEW_BYTES));
                ALog.e("getTemplateByID", "preview" + bytes);
                file.setPreviewBytes(bytes);
                bytes = cursor.getBlob(cursor.getColumnIndex(TableTemplateFileKey.BACKGROUND_BYTES));

                file.setBackgroundBytes(bytes);
                file.setProductIdentifier(cursor.getString(cursor.getColumnIndex(TableTemplateFileKey.PRODUCT_IDENTIFIER)));
                file.setLastUpdateTime(cursor.getString(cursor.getColumnIndex(TableTemplateFileKey.LAST_UPDATE_TIME)));
                file.setBackgroundCategoryId(cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.BACKGROUND_CATEGORY_ID)));
                file.setBackgroundFileName(cursor.getString(cursor.getColumnIndex(TableTemplateFileKey.BACKGROUND_FILE_NAME)));
                file.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.IS_DELETED)));
                file.setIsDefault(cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.IS_DEFAULT)));
            }
        } catch (Exception e) {
            // The exception may come from any getter partway through, but the partly filled object
            // is discarded here and rebuilt by the two smaller queries.
            ALog.e("TAG", "ERROR = " + e.getMessage());

            // Retry with smaller queries, reading the blobs and the other columns separately
            file = new TableTemplateFile();
            byte[] bytes;

            // The first retry reads only the two blobs. Its failure is caught on its own, so the
            // second retry still fills the text and number fields.
            selectQuery = "SELECT preview_id , background_bytes FROM " + TABLE_TEMPLATE_FILE + " WHERE "
                    + TableTemplateFileKey.ID + "='" + id + "' LIMIT 1";
            Cursor repairCursor = null;

            try {
                repairCursor = db.rawQuery(selectQuery, null);

                if (repairCursor.moveToFirst()) {
                    // The id is set only when this query finds the row. If this query fails and
                    // the second succeeds, the result has its fields filled but an id of 0.
                    file.setId(id);
                    bytes = repairCursor.getBlob(repairCursor.getColumnIndex(TableTemplateFileKey.PREVIEW_BYTES));
                    file.setPreviewBytes(bytes);
                    bytes = repairCursor.getBlob(repairCursor.getColumnIndex(TableTemplateFileKey.BACKGROUND_BYTES));
                    file.setBackgroundBytes(bytes);
                    ALog.e("getTemplateByID repair", "preview" + file.getPreviewBytes());
                }
            } catch (Exception e2) {
                ALog.e("getTemplateByID", "Exception e2");
                e2.printStackTrace();
            } finally {
                if (repairCursor != null) {
                    repairCursor.close();
                }
            }

            // The second retry reads the non-blob columns that the first full query would have
            // loaded, apart from the blobs.
            selectQuery = "SELECT last_update_time , product_identifier, background_category_id, background_file_name, is_deleted, is_default FROM "
                    + TABLE_TEMPLATE_FILE + " WHERE "
                    + TableTemplateFileKey.ID + "='" + id + "' LIMIT 1";

            // repairCursor is reused here. The finally block above has already closed the first
            // retry cursor, so only the new one is open.
            try {
                repairCursor = db.rawQuery(selectQuery, null);

                if (repairCursor.moveToFirst()) {
                    file.setLastUpdateTime(repairCursor.getString(repairCursor.getColumnIndex(TableTemplateFileKey.LAST_UPDATE_TIME)));
                    file.setBackgroundCategoryId(repairCursor.getInt(repairCursor.getColumnIndex(TableTemplateFileKey.BACKGROUND_CATEGORY_ID)));
                    file.setBackgroundFileName(repairCursor.getString(repairCursor.getColumnIndex(TableTemplateFileKey.BACKGROUND_FILE_NAME)));
                    file.setIsDeleted(repairCursor.getInt(repairCursor.getColumnIndex(TableTemplateFileKey.IS_DELETED)));
                    file.setIsDefault(repairCursor.getInt(repairCursor.getColumnIndex(TableTemplateFileKey.IS_DEFAULT)));
                    file.setProductIdentifier(repairCursor.getString(repairCursor.getColumnIndex(TableTemplateFileKey.PRODUCT_IDENTIFIER)));
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {
                if (repairCursor != null) {
                    repairCursor.close();
                }
            }
        } finally {
            // The outer finally runs after the catch block and its retries, so the original cursor
            // is closed last.
            if (cursor != null) {
                cursor.close();
            }
        }

        return file;
    }

    // Select one
    public static TableTemplateFile getTemplateByProductIden(SQLiteDatabase db,
                                                             String productIden) {
        // Selects by product identifier with a bound argument, so the value is never spliced into
        // the SQL text. The background blob is not read, so getBackgroundBytes stays null on the
        // result.
        TableTemplateFile file = null;

        // String.valueOf turns a null identifier into the text "null", so a null argument matches
        // rows holding that text, not rows whose identifier is NULL.
        String[] selectionArgs = new String[]{String.valueOf(productIden)};
        String selectQuery = "SELECT * FROM "
                + TABLE_TEMPLATE_FILE + " WHERE "
                + TableTemplateFileKey.PRODUCT_IDENTIFIER + "=? LIMIT 1";
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(selectQuery, selectionArgs);

            if (cursor.moveToFirst()) {
                file = new TableTemplateFile();
                // Unlike getTemplateByID, the id comes from the row itself because the lookup key
                // is the product identifier.
                file.setId(cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.ID)));
                byte[] bytes = cursor.getBlob(cursor.getColumnIndex(TableTemplateFileKey.PREVIEW_BYTES));
                file.setPreviewBytes(bytes);
                file.setProductIdentifier(cursor.getString(cursor.getColumnIndex(TableTemplateFileKey.PRODUCT_IDENTIFIER)));
                file.setLastUpdateTime(cursor.getString(cursor.getColumnIndex(TableTemplateFileKey.LAST_UPDATE_TIME)));
                file.setBackgroundCategoryId(cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.BACKGROUND_CATEGORY_ID)));
                file.setBackgroundFileName(cursor.getString(cursor.getColumnIndex(TableTemplateFileKey.BACKGROUND_FILE_NAME)));
                file.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.IS_DELETED)));
                file.setIsDefault(cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.IS_DEFAULT)));
                // The use time is read with getInt and widened to long by setLastUseTime.
                file.setLastUseTime(cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.LAST_USE_TIME)));
            }
        } catch (Exception e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());

            // Retry with smaller queries, reading the preview and the other columns separately
            file = new TableTemplateFile();
            byte[] bytes;

            // The first retry reads the id and the preview. The second reads the remaining
            // columns, and each retry is caught separately.
            selectQuery = "SELECT id , preview_id FROM " + TABLE_TEMPLATE_FILE + " WHERE "
                    + TableTemplateFileKey.PRODUCT_IDENTIFIER + "=? LIMIT 1";
            Cursor repairCursor = null;

            try {
                repairCursor = db.rawQuery(selectQuery, selectionArgs);

                if (repairCursor.moveToFirst()) {
                    // The id is taken from this query's cursor
                    file.setId(repairCursor.getInt(repairCursor.getColumnIndex(TableTemplateFileKey.ID)));
                    bytes = repairCursor.getBlob(repairCursor.getColumnIndex(TableTemplateFileKey.PREVIEW_BYTES));
                    file.setPreviewBytes(bytes);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {
                if (repairCursor != null) {
                    repairCursor.close();
                }
            }

            // This retry leaves lastUseTime at 0 on the rebuilt object, because last_use_time is
            // not in its column list.
            selectQuery = "SELECT last_update_time , product_identifier, background_category_id, background_file_name, is_deleted, is_default FROM "
                    + TABLE_TEMPLATE_FILE + " WHERE "
                    + TableTemplateFileKey.PRODUCT_IDENTIFIER + "=? LIMIT 1";

            try {
                repairCursor = db.rawQuery(selectQuery, selectionArgs);

                if (repairCursor.moveToFirst()) {
                    file.setLastUpdateTime(repairCursor.getString(repairCursor.getColumnIndex(TableTemplateFileKey.LAST_UPDATE_TIME)));
                    file.setBackgroundCategoryId(repairCursor.getInt(repairCursor.getColumnIndex(TableTemplateFileKey.BACKGROUND_CATEGORY_ID)));
                    file.setBackgroundFileName(repairCursor.getString(repairCursor.getColumnIndex(TableTemplateFileKey.BACKGROUND_FILE_NAME)));
                    file.setIsDeleted(repairCursor.getInt(repairCursor.getColumnIndex(TableTemplateFileKey.IS_DELETED)));
                    file.setIsDefault(repairCursor.getInt(repairCursor.getColumnIndex(TableTemplateFileKey.IS_DEFAULT)));
                    file.setProductIdentifier(repairCursor.getString(repairCursor.getColumnIndex(TableTemplateFileKey.PRODUCT_IDENTIFIER)));
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {
                if (repairCursor != null) {
                    repairCursor.close();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return file;
    }

    // Select Product Iden - Id
    public static int getTemplateIdByProductIden(SQLiteDatabase db,
                                                 String productIden) {

        // String.format inserts only the constant column and table names, and the identifier
        // itself is bound through "?". There is no catch here, so query errors reach the caller.
        Cursor cursor = db.rawQuery(String.format("SELECT %s FROM %s WHERE %s=? LIMIT 1",
                TableTemplateFileKey.ID, TABLE_TEMPLATE_FILE, TableTemplateFileKey.PRODUCT_IDENTIFIER),
                new String[]{productIden});

        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Returning from inside try still runs the finally block, so the cursor is closed
                // on this path too.
                return cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.ID));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // -1 means no row has this product identifier. The id column comes from AUTOINCREMENT, so
        // it never holds -1.
        return -1;
    }

    // Select preview by id
    public static byte[] getPreviewById(SQLiteDatabase db, int id) {
        // Returns null both when the id has no row and when the query throws, so callers cannot
        // tell those two cases apart.
        byte[] bytes = null;

        String selectQuery = "SELECT " + TableTemplateFileKey.PREVIEW_BYTES
                + " FROM " + TABLE_TEMPLATE_FILE
                + " WHERE " + TableTemplateFileKey.ID + "='" + id + "' LIMIT 1";
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                // Column 0 is safe to use by position because the query selects only the preview
                // column.
                bytes = cursor.getBlob(0);
            }
        } catch (Exception e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return bytes;
    }

    // Returns the preview select query for the given id
    public static String getPathById(SQLiteDatabase db, int id) {
        // Builds the same SELECT text that getPreviewById runs and returns it without executing
        // it. A change to one of these queries should be mirrored in the other.
        String selectQuery = "SELECT " + TableTemplateFileKey.PREVIEW_BYTES
                + " FROM " + TABLE_TEMPLATE_FILE
                + " WHERE " + TableTemplateFileKey.ID + "='" + id + "' LIMIT 1";

        return selectQuery;
    }

    // Select background by id
    public static byte[] getBackgroundById(SQLiteDatabase db, int id) {
        // Same pattern as getPreviewById, but for the background blob: null when there is no row
        // or when an error occurs.
        byte[] bytes = null;

        String selectQuery = "SELECT " + TableTemplateFileKey.BACKGROUND_BYTES
                + " FROM " + TABLE_TEMPLATE_FILE
                + " WHERE " + TableTemplateFileKey.ID + "='" + id + "' LIMIT 1";
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                bytes = cursor.getBlob(0);
            }
        } catch (Exception e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return bytes;
    }

    // Select background category id by file id
    public static int getBackgroundCategoryIdById(SQLiteDatabase db, int id) {
        // -1 is returned when there is no row and also when the row stores the default -1, so the
        // two cases look the same to callers.
        int result = -1;

        String selectQuery = "SELECT " + TableTemplateFileKey.BACKGROUND_CATEGORY_ID
                + " FROM " + TABLE_TEMPLATE_FILE
                + " WHERE " + TableTemplateFileKey.ID + "='" + id + "' LIMIT 1";
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.BACKGROUND_CATEGORY_ID));
            }
        } catch (Exception e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    // Select last record id
    public static int getLastTemplateIdInDb(SQLiteDatabase db) {
        // Sorting by id in descending order and taking one row gives the highest id, which with
        // AUTOINCREMENT is the most recently inserted row still present. An empty table leaves -1.
        int id = -1;

        String selectQuery =
                "SELECT " + TableTemplateFileKey.ID + " FROM " + TABLE_TEMPLATE_FILE + " ORDER BY " + TableTemplateFileKey.ID + " DESC  LIMIT 1";
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.ID));
            }
        } catch (Exception e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return id;
    }

    // Select all
    public static ArrayList<TableTemplateFile> getAllTemplates(SQLiteDatabase db) {
        // Returns one object per row. Background bytes are never read, and on a failing row an
        // object is still added with whatever fields could be read.
        ArrayList<TableTemplateFile> files = new ArrayList<TableTemplateFile>();

        String selectQuery = "SELECT * FROM " + TABLE_TEMPLATE_FILE;
        Cursor cursor = null;

        // size and loggedSize only feed the size log lines and do not affect the result.
        long size = 0;
        long loggedSize = 0;

        try {
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                // i follows the outer cursor position, so the catch path can reach the same row
                // with LIMIT i, 1.
                int i = 0;
                do {
                    ALog.d("cursor", "i = " + i);
                    // Each row has its own try block, so a failing row does not end the loop over
                    // the remaining rows.
                    try {
                        TableTemplateFile file = new TableTemplateFile();

                        file.setId(cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.ID)));
                        file.setProductIdentifier(cursor.getString(cursor.getColumnIndex(TableTemplateFileKey.PRODUCT_IDENTIFIER)));
                        file.setLastUpdateTime(cursor.getString(cursor.getColumnIndex(TableTemplateFileKey.LAST_UPDATE_TIME)));
                        file.setBackgroundCategoryId(cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.BACKGROUND_CATEGORY_ID)));
                        file.setBackgroundFileName(cursor.getString(cursor.getColumnIndex(TableTemplateFileKey.BACKGROUND_FILE_NAME)));
                        file.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.IS_DELETED)));
                        file.setIsDefault(cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.IS_DEFAULT)));
                        file.setLastUseTime(cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.LAST_USE_TIME)));

                        byte[] bytes = cursor.getBlob(cursor.getColumnIndex(TableTemplateFileKey.PREVIEW_BYTES));
                        file.setPreviewBytes(bytes);

                        // A NULL preview blob makes bytes.length throw, and that sends this row
                        // into the catch path below.
                        ALog.d("size", "size: " + bytes.length);
                        size = size + bytes.length;

                        files.add(file);
                    } catch (Exception e) {
                        ALog.e("TAG", "ERROR = " + e.getMessage());

                        // Re-read the failing row on its own
                        TableTemplateFile file = new TableTemplateFile();

                        // LIMIT i, 1 means offset i and count 1. For example, i = 3 builds "LIMIT
                        // 3, 1", which is the fourth row of the same unfiltered query.
                        selectQuery = "SELECT * FROM " + TABLE_TEMPLATE_FILE + " LIMIT " + i + ", 1";

                        // This cursor is opened outside any try. The finally block below closes
                        // only the outer cursor, so a throw before rowCursor.close() would leave
                        // it open.
                        Cursor rowCursor = db.rawQuery(selectQuery, null);

                        if (rowCursor.moveToFirst()) {
                            try {
                                file.setId(rowCursor.getInt(rowCursor.getColumnIndex(TableTemplateFileKey.ID)));
                                file.setProductIdentifier(rowCursor.getString(rowCursor.getColumnIndex(TableTemplateFileKey.PRODUCT_IDENTIFIER)));
                                file.setLastUpdateTime(rowCursor.getString(rowCursor.getColumnIndex(TableTemplateFileKey.LAST_UPDATE_TIME)));
                                file.setBackgroundCategoryId(rowCursor.getInt(rowCursor.getColumnIndex(TableTemplateFileKey.BACKGROUND_CATEGORY_ID)));
                                file.setBackgroundFileName(rowCursor.getString(rowCursor.getColumnIndex(TableTemplateFileKey.BACKGROUND_FILE_NAME)));
                                file.setIsDeleted(rowCursor.getInt(rowCursor.getColumnIndex(TableTemplateFileKey.IS_DELETED)));
                                file.setIsDefault(rowCursor.getInt(rowCursor.getColumnIndex(TableTemplateFileKey.IS_DEFAULT)));

                                // If the blob is NULL, path.length throws. The catch just below
                                // absorbs it, and the fields set before it are kept.
                                byte[] path = rowCursor.getBlob(rowCursor.getColumnIndex(TableTemplateFileKey.PREVIEW_BYTES));
                                file.setPreviewBytes(path);
                                size = size + path.length;
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }

                        rowCursor.close();
                        // The object is added even if rowCursor found no row, in which case it has
                        // an id of 0 and all defaults.
                        files.add(file);
                    }
                    // i is increased outside both try blocks, so it advances exactly once per
                    // outer row on either path.
                    ++i;
                } while (cursor.moveToNext());

                loggedSize = size;
                ALog.e("size", "total size: " + loggedSize);
            }
        } catch (Exception e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
                // The garbage-collector hint and releaseMemory run only when the cursor was
                // opened, not when rawQuery itself threw.
                System.gc();
                db.releaseMemory();
                ALog.d("cursor", "close cursor");
            }
        }

        return files;
    }

    // Select templates that have been used, most recently used first
    public static ArrayList<TableTemplateFile> getAllTemplatesByTime(SQLiteDatabase db) {
        // Lists rows in descending last_use_time order and keeps only objects whose lastUseTime is
        // above 0, so templates never marked as used are left out.
        ArrayList<TableTemplateFile> files = new ArrayList<TableTemplateFile>();

        String selectQuery = "SELECT * FROM " + TABLE_TEMPLATE_FILE + " ORDER BY " + TableTemplateFileKey.LAST_USE_TIME + " DESC";
        Cursor cursor = null;

        long size = 0;
        long loggedSize = 0;

        try {
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                int i = 0;

                do {
                    ALog.d("cursor", "i = " + i);
                    try {
                        TableTemplateFile file = new TableTemplateFile();

                        file.setId(cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.ID)));
                        file.setProductIdentifier(cursor.getString(cursor.getColumnIndex(TableTemplateFileKey.PRODUCT_IDENTIFIER)));
                        file.setLastUpdateTime(cursor.getString(cursor.getColumnIndex(TableTemplateFileKey.LAST_UPDATE_TIME)));
                        file.setBackgroundCategoryId(cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.BACKGROUND_CATEGORY_ID)));
                        file.setBackgroundFileName(cursor.getString(cursor.getColumnIndex(TableTemplateFileKey.BACKGROUND_FILE_NAME)));
                        file.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.IS_DELETED)));
                        file.setIsDefault(cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.IS_DEFAULT)));
                        file.setLastUseTime(cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.LAST_USE_TIME)));

                        byte[] bytes = cursor.getBlob(cursor.getColumnIndex(TableTemplateFileKey.PREVIEW_BYTES));
                        file.setPreviewBytes(bytes);

                        ALog.d("size", "size: " + bytes.length + " Last use:" + file.getLastUseTime());
                        size = size + bytes.length;

                        // The filter runs on the value read back, so a row whose last_use_time is
                        // NULL or 0 is skipped.
                        if (file.getLastUseTime() > 0) {
                            files.add(file);
                        }
                    } catch (Exception e) {
                        ALog.e("TAG", "ERROR = " + e.getMessage());

                        // Re-read the failing row on its own
                        TableTemplateFile file = new TableTemplateFile();

                        // The retry keeps the same ORDER BY, so offset i points at the row the
                        // outer cursor was on.
                        selectQuery = "SELECT * FROM " + TABLE_TEMPLATE_FILE + " ORDER BY " + TableTemplateFileKey.LAST_USE_TIME + " DESC LIMIT " + i + ", 1";

                        Cursor rowCursor = db.rawQuery(selectQuery, null);

                        if (rowCursor.moveToFirst()) {
                            try {
                                file.setId(rowCursor.getInt(rowCursor.getColumnIndex(TableTemplateFileKey.ID)));
                                file.setProductIdentifier(rowCursor.getString(rowCursor.getColumnIndex(TableTemplateFileKey.PRODUCT_IDENTIFIER)));
                                file.setLastUpdateTime(rowCursor.getString(rowCursor.getColumnIndex(TableTemplateFileKey.LAST_UPDATE_TIME)));
                                file.setBackgroundCategoryId(rowCursor.getInt(rowCursor.getColumnIndex(TableTemplateFileKey.BACKGROUND_CATEGORY_ID)));
                                file.setBackgroundFileName(rowCursor.getString(rowCursor.getColumnIndex(TableTemplateFileKey.BACKGROUND_FILE_NAME)));
                                file.setIsDeleted(rowCursor.getInt(rowCursor.getColumnIndex(TableTemplateFileKey.IS_DELETED)));
                                file.setIsDefault(rowCursor.getInt(rowCursor.getColumnIndex(TableTemplateFileKey.IS_DEFAULT)));
                                // The re-read object gets its use time here, so the filter below
                                // works the same as on the main path.
                                file.setLastUseTime(rowCursor.getInt(rowCursor.getColumnIndex(TableTemplateFileKey.LAST_USE_TIME)));

                                byte[] path = rowCursor.getBlob(rowCursor.getColumnIndex(TableTemplateFileKey.PREVIEW_BYTES));
                                file.setPreviewBytes(path);
                                size = size + path.length;
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }

                        rowCursor.close();
                        // If the re-read failed before setLastUseTime ran, the value stays 0 and
                        // the object is dropped rather than added partly filled.
                        if (file.getLastUseTime() > 0) {
                            files.add(file);
                        }
                    }
                    ++i;
                } while (cursor.moveToNext());
                loggedSize = size;
                ALog.e("size", "total size: " + loggedSize);
            }
        } catch (Exception e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
                System.gc();
                db.releaseMemory();
                ALog.d("cursor", "close cursor");
            }
        }

        return files;
    }

    // Select all file ids
    public static ArrayList<Integer> getAllTemplatesID(SQLiteDatabase db) {
        // Reads only the id column, so no blob data is loaded. An error yields whatever ids were
        // collected before it, possibly none.
        ArrayList<Integer> files = new ArrayList<Integer>();

        String selectQuery = "SELECT " + TableTemplateFileKey.ID + " FROM " + TABLE_TEMPLATE_FILE;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.ID));
                    files.add(id);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return files;
    }

    // Get all default template
    public static ArrayList<TableTemplateFile> getDefaultTemplates(SQLiteDatabase db) {
        // The SQL already limits rows to is_default > 0, and the Java check below tests the same
        // condition on the value read back.
        ArrayList<TableTemplateFile> files = new ArrayList<TableTemplateFile>();

        String selectQuery = "SELECT * FROM " + TABLE_TEMPLATE_FILE + " WHERE " + TableTemplateFileKey.IS_DEFAULT + " > 0";
        Cursor cursor = null;

        long size = 0;
        long loggedSize = 0;

        try {
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                int i = 0;

                do {
                    ALog.d("cursor", "i = " + i);
                    try {
                        TableTemplateFile file = new TableTemplateFile();

                        file.setId(cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.ID)));
                        file.setProductIdentifier(cursor.getString(cursor.getColumnIndex(TableTemplateFileKey.PRODUCT_IDENTIFIER)));
                        file.setLastUpdateTime(cursor.getString(cursor.getColumnIndex(TableTemplateFileKey.LAST_UPDATE_TIME)));
                        file.setBackgroundCategoryId(cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.BACKGROUND_CATEGORY_ID)));
                        file.setBackgroundFileName(cursor.getString(cursor.getColumnIndex(TableTemplateFileKey.BACKGROUND_FILE_NAME)));
                        file.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.IS_DELETED)));
                        file.setIsDefault(cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.IS_DEFAULT)));
                        file.setLastUseTime(cursor.getInt(cursor.getColumnIndex(TableTemplateFileKey.LAST_USE_TIME)));

                        byte[] bytes = cursor.getBlob(cursor.getColumnIndex(TableTemplateFileKey.PREVIEW_BYTES));
                        file.setPreviewBytes(bytes);
                        ALog.d("size", "size: " + bytes.length);
                        size = size + bytes.length;

                        // A row read fully on this path always passes, because the query admitted
                        // only rows with is_default above 0.
                        if (file.getIsDefault() > 0) {
                            files.add(file);
                        }
                    } catch (Exception e) {
                        ALog.e("TAG", "ERROR = " + e.getMessage());

                        // Re-read the failing row on its own
                        TableTemplateFile file = new TableTemplateFile();

                        // The retry repeats the WHERE clause, so offset i counts within the same
                        // filtered set as the outer cursor.
                        selectQuery = "SELECT * FROM " + TABLE_TEMPLATE_FILE + " WHERE " + TableTemplateFileKey.IS_DEFAULT + " > 0" + " LIMIT " + i + ", 1";

                        Cursor rowCursor = db.rawQuery(selectQuery, null);

                        if (rowCursor.moveToFirst()) {
                            try {
                                file.setId(rowCursor.getInt(rowCursor.getColumnIndex(TableTemplateFileKey.ID)));
                                file.setProductIdentifier(rowCursor.getString(rowCursor.getColumnIndex(TableTemplateFileKey.PRODUCT_IDENTIFIER)));
                                file.setLastUpdateTime(rowCursor.getString(rowCursor.getColumnIndex(TableTemplateFileKey.LAST_UPDATE_TIME)));
                                file.setBackgroundCategoryId(rowCursor.getInt(rowCursor.getColumnIndex(TableTemplateFileKey.BACKGROUND_CATEGORY_ID)));
                                file.setBackgroundFileName(rowCursor.getString(rowCursor.getColumnIndex(TableTemplateFileKey.BACKGROUND_FILE_NAME)));
                                file.setIsDeleted(rowCursor.getInt(rowCursor.getColumnIndex(TableTemplateFileKey.IS_DELETED)));
                                // The re-read object does not get setLastUseTime, so its
                                // lastUseTime stays 0.
                                file.setIsDefault(rowCursor.getInt(rowCursor.getColumnIndex(TableTemplateFileKey.IS_DEFAULT)));

                                byte[] path = rowCursor.getBlob(rowCursor.getColumnIndex(TableTemplateFileKey.PREVIEW_BYTES));
                                file.setPreviewBytes(path);
                                size = size + path.length;
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }

                        rowCursor.close();

                        // If the re-read failed before setIsDefault ran, mIsDefault stays 0 and
                        // the object is dropped.
                        if (file.getIsDefault() > 0) {
                            files.add(file);
                        }
                    }
                    ++i;
                } while (cursor.moveToNext());
                loggedSize = size;
                ALog.e("size", "total size: " + loggedSize);
            }
        } catch (Exception e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
                System.gc();
                db.releaseMemory();
                ALog.d("cursor", "close cursor");
            }
        }

        return files;
    }

    // Count default templates
    public static int getDefaultTemplatesCount(SQLiteDatabase db) {
        // Uses the same filter as getDefaultTemplates, so the count matches that list size, except
        // for rows that fail on both read paths there.
        int count = 0;

        String selectQuery = "SELECT * FROM " + TABLE_TEMPLATE_FILE + " WHERE " + TableTemplateFileKey.IS_DEFAULT + " > 0";
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(selectQuery, null);

            // getCount needs the whole result set, so every matching row is read, blobs included,
            // just to count them.
            count = cursor.getCount();
        } catch (Exception e) {
            // count stays 0 on failure
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    // Property getter, setter
    public void setIsDeleted(int isDeleted) {
        // Stored as an int flag, and insertFile and updateTemplate write it as given.
        this.mIsDeleted = isDeleted;
    }

    public int getIsDeleted() {
        return mIsDeleted;
    }

    public void setBackgroundFileName(String backgroundFileName) {
        this.mBackgroundFileName = backgroundFileName;
    }

    public String getBackgroundFileName() {
        return mBackgroundFileName;
    }

    /**
     * -1 is the unset value. insertFile and updateTemplate write whatever this holds.
     */
    public void setBackgroundCategoryId(int backgroundCategoryId) {
        this.mBackgroundCategoryId = backgroundCategoryId;
    }

    public int getBackgroundCategoryId() {
        return mBackgroundCategoryId;
    }

    public int getId() {
        return mId;
    }

    /**
     * Readers set the id here. updateTemplate and the object overload of deleteTemplate use it to
     * choose the row.
     */
    public void setId(int mId) {
        this.mId = mId;
    }

    public byte[] getPreviewBytes() {
        return mPreviewBytes;
    }

    public void setPreviewBytes(byte[] mPreviewBytes) {
        this.mPreviewBytes = mPreviewBytes;
    }

    public byte[] getBackgroundBytes() {
        return mBackgroundBytes;
    }

    public void setBackgroundBytes(byte[] mBackgroundBytes) {
        this.mBackgroundBytes = mBackgroundBytes;
    }

    /**
     * None of the shown readers fills mCreatedTime, so objects loaded from the table return null
     * here.
     */
    public String getCreatedTime() {
        return mCreatedTime;
    }

    public void setCreatedTime(String mCreatedTime) {
        this.mCreatedTime = mCreatedTime;
    }

    public String getLastUpdateTime() {
        return mLastUpdateTime;
    }

    /**
     * Readers store the text exactly as kept in the column, in the yyyy/MM/dd HH:mm:ss pattern.
     */
    public void setLastUpdateTime(String mLastUpdateTime) {
        this.mLastUpdateTime = mLastUpdateTime;
    }

    public String getProductIdentifier() {
        return mProductIdentifier;
    }

    public void setProductIdentifier(String mProductIdentifier) {
        this.mProductIdentifier = mProductIdentifier;
    }

    public int getIsDefault() {
        return mIsDefault;
    }

    /**
     * Any value above 0 counts as default for getDefaultTemplates and getDefaultTemplatesCount.
     */
    public void setIsDefault(int isDefult) {
        this.mIsDefault = isDefult;
    }

    public long getLastUseTime() {
        return lastUseTime;
    }

    /**
     * Holds seconds, as written by updateLastUseTime. 0 means unused and removes the object from
     * getAllTemplatesByTime.
     */
    public void setLastUseTime(long lastUseTime) {
        this.lastUseTime = lastUseTime;
    }
}
