/*
 * Maps the SQLite table photo to TablePhoto objects and back. Each row holds a photo's image
 * bytes, position, rotation, zoom, stacking order, mask data and a temp flag. Static methods take
 * an open SQLiteDatabase from the caller. Writes build ContentValues from an instance's fields;
 * reads walk a Cursor and fill new instances through the setters. Rows are grouped by file id or
 * template id, and the two list readers re-read a row in two narrower queries when reading it
 * whole throws. copyAllPhotosFromFileToFile pairs that kind of read with insertPhoto to clone one
 * file's photos under another file id.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;

import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;

/**
 * Instances are detached copies of one row: changing a field does nothing to the database until
 * the instance is passed to an insert or update method.
 */
public class TablePhoto {

    // Table name
    public static final String TABLE_PHOTO = "photo";

    // Fields keys
    public static final class TablePhotoKey {
        /**
         * Column names shared by createTable, every ContentValues build and every Cursor lookup;
         * renaming a constant does not rename the column in a database already created with the
         * old name.
         */
        public static final String ID = "id";
        public static final String FILE_ID = "file_id";
        /**
         * Written only by the two insert methods and read only by the list readers; updatePhoto
         * and copyAllPhotosFromFileToFile neither write nor read it.
         */
        public static final String TEMPLATE_ID = "template_id";
        /**
         * The one BLOB column; the list readers fetch it on its own when a whole-row read throws.
         */
        public static final String BYTES = "bytes";
        public static final String POS_X = "pos_x";
        public static final String POS_Y = "pos_y";
        public static final String ROTATION = "rotation";
        public static final String ZOOM_LEVEL = "zoom_level";
        public static final String Z_ORDER = "z_order";
        public static final String MASK_ID = "mask_id";
        /**
         * Stored as INTEGER; updateIsTemplate writes only 0 or 1 here.
         */
        public static final String IS_TEMP_PHOTO = "is_temp_photo";
        public static final String MASK_ROTATION = "mask_rotation";
        public static final String MASK_PRODUCT_ID = "mask_product_id";
    }

    /**
     * Stays -1 until setId is called; insertPhoto ignores it so SQLite assigns the key, while
     * insertPhotoWithId writes it and updatePhoto matches on it.
     */
    private int mId = -1;
    private int mFileId;
    private int mTemplateId;
    /**
     * When null, both insert methods refuse the row and return -1 without touching the database,
     * while updatePhoto writes it as it is.
     */
    private byte[] mBytes;
    private float mPosX;
    private float mPosY;
    private float mRotation;
    private float mZoomLevel;
    /**
     * Stored and loaded unchanged; nothing in this class sorts by it or keeps its values unique.
     */
    private int mZOrder;
    /**
     * Defaults to -1, and the inserts write that value unless setMaskId was called, so a new photo
     * is stored with mask id -1 rather than NULL.
     */
    private int mMaskId = -1;
    private String mMaskProductId;
    /**
     * Held as an int like its INTEGER column; setIsTempPhoto accepts any value, and only
     * updateIsTemplate limits what it writes to 0 or 1.
     */
    private int mIsTempPhoto;
    private float mMaskRotation;

    // Create table
    public static void createTable(SQLiteDatabase db) {
        // The column order here differs from TablePhotoKey, which does not matter because every
        // read looks columns up by name through getColumnIndex; AUTOINCREMENT keeps SQLite from
        // reusing the id of a deleted row.
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(TABLE_PHOTO)
                .append("(").append(TablePhotoKey.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append(TablePhotoKey.FILE_ID).append(" INTEGER,")
                .append(TablePhotoKey.BYTES).append(" BLOB,")
                .append(TablePhotoKey.POS_X).append(" REAL,")
                .append(TablePhotoKey.POS_Y).append(" REAL,")
                .append(TablePhotoKey.ROTATION).append(" REAL,")
                .append(TablePhotoKey.ZOOM_LEVEL).append(" REAL,")
                .append(TablePhotoKey.Z_ORDER).append(" INTEGER,")
                .append(TablePhotoKey.MASK_ID).append(" INTEGER,")
                .append(TablePhotoKey.TEMPLATE_ID).append(" INTEGER,")
                .append(TablePhotoKey.IS_TEMP_PHOTO).append(" INTEGER,")
                .append(TablePhotoKey.MASK_ROTATION).append(" REAL,")
                .append(TablePhotoKey.MASK_PRODUCT_ID).append(" TEXT)");
        // There is no IF NOT EXISTS, so execSQL throws if the table is already there; run this
        // only on a database without it, for example after dropTable.
        db.execSQL(sb.toString());
    }

    // Drop table
    public static void dropTable(SQLiteDatabase db) {
        // IF EXISTS lets this run on a fresh database without throwing; every stored photo row is
        // lost with the table.
        String sql = "DROP TABLE IF EXISTS " + TABLE_PHOTO;
        db.execSQL(sql);
    }

    // Copy all Photos from one file to another
    public static void copyAllPhotosFromFileToFile(
            SQLiteDatabase db, int fromId, int toId) {
        // fromId is an int, so concatenating it yields a plain numeric literal; SELECT * brings
        // back every column so each can be read by name.
        String sql = "SELECT * FROM " + TABLE_PHOTO + " WHERE " + TablePhotoKey.FILE_ID + "=" + fromId;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            // moveToFirst returns false on an empty result, so a file with no photos copies
            // nothing and the loop body never runs.
            if (cursor.moveToFirst()) {
                do {
                    try {
                        TablePhoto tablePhoto = new TablePhoto();
                        // The id read here has no effect on the copy, because insertPhoto leaves
                        // ID out and SQLite assigns a fresh key; the source row keeps its own id.
                        tablePhoto.setId(cursor.getInt(cursor.getColumnIndex(TablePhotoKey.ID)));
                        // The copy takes toId in place of the stored file id; template id is not
                        // read here, so the inserted copy carries the default template id 0.
                        tablePhoto.setFileId(toId);
                        tablePhoto.setBytes(cursor.getBlob(cursor.getColumnIndex(TablePhotoKey.BYTES)));
                        tablePhoto.setPosX(cursor.getFloat(cursor.getColumnIndex(TablePhotoKey.POS_X)));
                        tablePhoto.setPosY(cursor.getFloat(cursor.getColumnIndex(TablePhotoKey.POS_Y)));
                        tablePhoto.setRotation(cursor.getFloat(cursor.getColumnIndex(TablePhotoKey.ROTATION)));
                        tablePhoto.setZoomLevel(cursor.getFloat(cursor.getColumnIndex(TablePhotoKey.ZOOM_LEVEL)));
                        tablePhoto.setZOrder(cursor.getInt(cursor.getColumnIndex(TablePhotoKey.Z_ORDER)));
                        tablePhoto.setMaskId(cursor.getInt(cursor.getColumnIndex(TablePhotoKey.MASK_ID)));
                        tablePhoto.setIsTempPhoto(cursor.getInt(cursor.getColumnIndex(TablePhotoKey.IS_TEMP_PHOTO)));
                        tablePhoto.setMaskRotation(cursor.getFloat(cursor.getColumnIndex(TablePhotoKey.MASK_ROTATION)));
                        tablePhoto.setMaskProductId(cursor.getString(cursor.getColumnIndex(TablePhotoKey.MASK_PRODUCT_ID)));
                        // insertPhoto returns -1 without inserting when the blob was NULL, so such
                        // rows are left out of the copy and the loop moves on.
                        insertPhoto(db, tablePhoto);
                    } catch (Exception e) {
                        // A failure on one row is logged and the loop continues with the next, so
                        // the copy can end up with only some of the rows.
                        ALog.e("TAG" , "ERROR = " + e.getMessage());
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Catches failures of the query itself or of cursor movement; the method returns
            // normally either way, so the caller gets no signal that rows were skipped.
            ALog.e("TAG" , "ERROR = " + e.getMessage());
        }
        // Runs after the catch, which takes every Exception, so the cursor is closed after a
        // failed loop too; the null check covers a rawQuery that threw.
        if (cursor != null) {
            cursor.close();
        }
    }

    // Insert a photo keeping its id
    public static long insertPhotoWithId(SQLiteDatabase db, TablePhoto tablePhoto) {
        // Same null-bytes guard as insertPhoto; its -1 equals the -1 SQLiteDatabase.insert returns
        // on failure, so callers cannot tell the two apart.
        if (tablePhoto.mBytes == null) {
            ALog.d("insertPhoto", "insert null");
            return -1;
        }

        ContentValues initialValues = new ContentValues();
        // Writing mId as the primary key means an id that already exists makes insert fail and
        // return -1 instead of replacing the row; an instance never given an id writes -1 as its
        // key.
        initialValues.put(TablePhotoKey.ID, tablePhoto.mId);
        initialValues.put(TablePhotoKey.FILE_ID, tablePhoto.mFileId);
        initialValues.put(TablePhotoKey.TEMPLATE_ID, tablePhoto.mTemplateId);
        initialValues.put(TablePhotoKey.BYTES, tablePhoto.mBytes);
        initialValues.put(TablePhotoKey.POS_X, tablePhoto.mPosX);
        initialValues.put(TablePhotoKey.POS_Y, tablePhoto.mPosY);
        initialValues.put(TablePhotoKey.ROTATION, tablePhoto.mRotation);
        initialValues.put(TablePhotoKey.ZOOM_LEVEL, tablePhoto.mZoomLevel);
        initialValues.put(TablePhotoKey.Z_ORDER, tablePhoto.mZOrder);
        initialValues.put(TablePhotoKey.MASK_ID, tablePhoto.mMaskId);
        initialValues.put(TablePhotoKey.IS_TEMP_PHOTO, tablePhoto.mIsTempPhoto);
        initialValues.put(TablePhotoKey.MASK_ROTATION, tablePhoto.mMaskRotation);
        initialValues.put(TablePhotoKey.MASK_PRODUCT_ID, tablePhoto.mMaskProductId);

        // On success this returns the inserted row id, which equals mId because id is the INTEGER
        // PRIMARY KEY.
        long id = db.insert(TABLE_PHOTO, null, initialValues);
        ALog.d("Insert photo to database", "id = " + id);
        return id;
    }

    // Insert a photo with a new id
    public static long insertPhoto(SQLiteDatabase db, TablePhoto tablePhoto) {
        // ID is not put into the values, so SQLite assigns the next AUTOINCREMENT key and returns
        // it; the instance's mId is neither used nor updated.
        if (tablePhoto.mBytes == null) {
            ALog.d("insertPhoto", "insert null");
            return -1;
        }

        ContentValues initialValues = new ContentValues();
        initialValues.put(TablePhotoKey.FILE_ID, tablePhoto.mFileId);
        initialValues.put(TablePhotoKey.TEMPLATE_ID, tablePhoto.mTemplateId);
        initialValues.put(TablePhotoKey.BYTES, tablePhoto.mBytes);
        initialValues.put(TablePhotoKey.POS_X, tablePhoto.mPosX);
        initialValues.put(TablePhotoKey.POS_Y, tablePhoto.mPosY);
        initialValues.put(TablePhotoKey.ROTATION, tablePhoto.mRotation);
        initialValues.put(TablePhotoKey.ZOOM_LEVEL, tablePhoto.mZoomLevel);
        initialValues.put(TablePhotoKey.Z_ORDER, tablePhoto.mZOrder);
        initialValues.put(TablePhotoKey.MASK_ID, tablePhoto.mMaskId);
        initialValues.put(TablePhotoKey.IS_TEMP_PHOTO, tablePhoto.mIsTempPhoto);
        initialValues.put(TablePhotoKey.MASK_ROTATION, tablePhoto.mMaskRotation);
        initialValues.put(TablePhotoKey.MASK_PRODUCT_ID, tablePhoto.mMaskProductId);

        // If the highest id ever used is 7, this returns 8; copy it back with setId before passing
        // the same instance to updatePhoto, which matches rows on mId.
        long id = db.insert(TABLE_PHOTO, null, initialValues);
        ALog.d("Insert photo to database", "id = " + id);
        return id;
    }

    // Update a Photos (bytes info only)
    public static int updatePhotoBytes(SQLiteDatabase db, int photoId, byte[] data) {
        // A null array returns -1 without a query, distinct from the 0 returned when no row has
        // photoId.
        if (data == null) {
            ALog.d("updatePhoto", "update null");
            return -1;
        }

        ContentValues values = new ContentValues();
        // Only BYTES is put, so position, mask and flag columns keep their stored values.
        values.put(TablePhotoKey.BYTES, data);

        // Returns the number of changed rows, at most 1 because id is the primary key.
        int result = db.update(
                TABLE_PHOTO,
                values,
                TablePhotoKey.ID + " = ?",
                new String[] {photoId + ""} );

        ALog.d("Update photo byte", "id = " + photoId + ", count = " + result);
        return result;
    }

    // Update the temp photo flag of a photo
    public static int updateIsTemplate(SQLiteDatabase db, int photoId, boolean result) {
        // The boolean becomes 1 for true and 0 for false; IS_TEMP_PHOTO is the only column
        // changed.
        ContentValues values = new ContentValues();
        if (result) values.put(TablePhotoKey.IS_TEMP_PHOTO, 1);
        else        values.put(TablePhotoKey.IS_TEMP_PHOTO, 0);

        // Returns 0 when photoId matches no row.
        int count = db.update(
                TABLE_PHOTO,
                values,
                TablePhotoKey.ID + " = ?",
                new String[] { photoId + "" });
        ALog.d("Update photo is temp", "id = " + photoId + ", count = " + count);
        return count;
    }

    // Update a Photos
    public static int updatePhoto(SQLiteDatabase db, TablePhoto tablePhoto) {
        // Writes every column except ID and TEMPLATE_ID, so the row keeps its template id; mBytes
        // is not checked, so a null array stores SQL NULL in BYTES.
        ContentValues values = new ContentValues();
        values.put(TablePhotoKey.FILE_ID, tablePhoto.mFileId);
        values.put(TablePhotoKey.BYTES, tablePhoto.mBytes);
        values.put(TablePhotoKey.POS_X, tablePhoto.mPosX);
        values.put(TablePhotoKey.POS_Y, tablePhoto.mPosY);
        values.put(TablePhotoKey.ROTATION, tablePhoto.mRotation);
        values.put(TablePhotoKey.ZOOM_LEVEL, tablePhoto.mZoomLevel);
        values.put(TablePhotoKey.Z_ORDER, tablePhoto.mZOrder);
        values.put(TablePhotoKey.MASK_ID, tablePhoto.mMaskId);
        values.put(TablePhotoKey.IS_TEMP_PHOTO, tablePhoto.mIsTempPhoto);
        values.put(TablePhotoKey.MASK_ROTATION, tablePhoto.mMaskRotation);
        values.put(TablePhotoKey.MASK_PRODUCT_ID, tablePhoto.mMaskProductId);

        // The row is chosen by mId; an instance that never had setId called carries -1, which
        // matches a row only if one was inserted with that id.
        int result = db.update(
                TABLE_PHOTO,
                values,
                TablePhotoKey.ID + " = ?",
                new String[] { tablePhoto.mId + "" });

        ALog.d("Update photo", "count = " + result);
        return result;
    }

    // Update metadata about a Photos
    public static int updateMetadataOfPhoto(SQLiteDatabase db, TablePhoto tablePhoto) {
        ContentValues values = new ContentValues();
        // Only position, rotation and zoom are written; z order, mask data, bytes and the flag
        // stay as stored.
        values.put(TablePhotoKey.POS_X, tablePhoto.mPosX);
        values.put(TablePhotoKey.POS_Y, tablePhoto.mPosY);
        values.put(TablePhotoKey.ROTATION, tablePhoto.mRotation);
        values.put(TablePhotoKey.ZOOM_LEVEL, tablePhoto.mZoomLevel);

        // Starts at 0 so a caught disk I/O error reports 0 rows changed, the same as a missing id.
        int result = 0;
        try {
            result = db.update(
                    TABLE_PHOTO,
                    values,
                    TablePhotoKey.ID + " = ?",
                    new String[] { tablePhoto.getId() + "" });
        } catch (SQLiteDiskIOException e) {
            // Only SQLiteDiskIOException is caught here; other SQLite exceptions reach the caller.
            e.printStackTrace();
        }
        ALog.d("Update metadata of photo", "id = " + tablePhoto.getId() + "count = " + result);
        return result;
    }

    // Delete all of photos for one file (file id 0 is skipped)
    public static int deleteAllPhotosOfFile(SQLiteDatabase db, int fileId) {
        // Returns the count from delete; since the skipped case also returns 0, a 0 result does
        // not show whether the table was queried.
        if (fileId == 0) return 0;
        return db.delete(
                TABLE_PHOTO,
                TablePhotoKey.FILE_ID + " = ?",
                new String[] { fileId + "" });
    }

    // Delete all of photos for one template (template id 0 is skipped)
    public static int deleteAllPhotosOfTemplate(SQLiteDatabase db, int templateId) {
        // Rows are matched only on TEMPLATE_ID, whatever their file id.
        if (templateId == 0) return 0;
        return db.delete(
                TABLE_PHOTO,
                TablePhotoKey.TEMPLATE_ID + " = ?",
                new String[] { templateId + "" });
    }

    // Delete a photo
    public static int deletePhoto(SQLiteDatabase db, long photoId) {
        // Takes a long, unlike the int ids elsewhere, so the value returned by insertPhoto fits
        // directly; id is unique, so at most one row goes.
        int result =  db.delete(
                TABLE_PHOTO,
                TablePhotoKey.ID + " = ?",
                new String[] { photoId + "" });
        ALog.d("Delete photo", "id = " + photoId + ", result = " + result);
        return result;
    }

    // Delete all photos from table
    public static int deleteAllPhotos(SQLiteDatabase db) {
        // A null where clause deletes every row but keeps the table, unlike dropTable.
        return db.delete(
                TABLE_PHOTO,
                null,
                null);
    }

    // Get all of photos for one file
    public static ArrayList<TablePhoto> getAllPhotosOfFile(SQLiteDatabase db, int fileId) {
        // Created before the query, so every exit returns a list, possibly empty or partial, never
        // null.
        ArrayList<TablePhoto> list = new ArrayList<TablePhoto>();
        String sql = "SELECT * FROM " + TABLE_PHOTO + " WHERE " + TablePhotoKey.FILE_ID + "=" + fileId;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                // index counts rows handled, one per pass whether the whole-row read worked or
                // not, and is the offset in the fallback queries: the row at cursor position 2 is
                // re-read with LIMIT 2,1, which skips two rows and returns one.
                int index = 0;
                do {
                    // Created outside the inner try so the fallback keeps filling the same object,
                    // including fields set before the read threw.
                    TablePhoto tablePhoto = new TablePhoto();
                    try {
                        tablePhoto.setId(cursor.getInt(cursor.getColumnIndex(TablePhotoKey.ID)));
                        tablePhoto.setFileId(cursor.getInt(cursor.getColumnIndex(TablePhotoKey.FILE_ID)));
                        tablePhoto.setTemplateId(cursor.getInt(cursor.getColumnIndex(TablePhotoKey.TEMPLATE_ID)));
                        tablePhoto.setBytes(cursor.getBlob(cursor.getColumnIndex(TablePhotoKey.BYTES)));
                        tablePhoto.setPosX(cursor.getFloat(cursor.getColumnIndex(TablePhotoKey.POS_X)));
                        tablePhoto.setPosY(cursor.getFloat(cursor.getColumnIndex(TablePhotoKey.POS_Y)));
                        tablePhoto.setRotation(cursor.getFloat(cursor.getColumnIndex(TablePhotoKey.ROTATION)));
                        tablePhoto.setZoomLevel(cursor.getFloat(cursor.getColumnIndex(TablePhotoKey.ZOOM_LEVEL)));
                        tablePhoto.setZOrder(cursor.getInt(cursor.getColumnIndex(TablePhotoKey.Z_ORDER)));
                        tablePhoto.setMaskId(cursor.getInt(cursor.getColumnIndex(TablePhotoKey.MASK_ID)));
                        tablePhoto.setIsTempPhoto(cursor.getInt(cursor.getColumnIndex(TablePhotoKey.IS_TEMP_PHOTO)));
                        tablePhoto.setMaskRotation(cursor.getFloat(cursor.getColumnIndex(TablePhotoKey.MASK_ROTATION)));
                        tablePhoto.setMaskProductId(cursor.getString(cursor.getColumnIndex(TablePhotoKey.MASK_PRODUCT_ID)));
                        // Reached only if every column was read; on failure the catch adds the
                        // object itself, so each cursor row yields one list entry.
                        list.add(tablePhoto);
                    } catch (Exception e) {
                        ALog.e("TAG" , "ERROR = " + e.getMessage());
                        // Read the row again with separate queries for metadata and bytes

                        // Get metadata, fileId, is_temp
                        Cursor cursorTmp = null;
                        try {
                            // The fallback first re-reads the non-blob columns except FILE_ID and
                            // TEMPLATE_ID with the same filter; file id comes from the parameter,
                            // and template id keeps whatever the failed read set, 0 if it never
                            // got there.
                            String sqlTmp = "SELECT " + TablePhotoKey.ID
                                    + " , " + TablePhotoKey.POS_X
                                    + " , " + TablePhotoKey.POS_Y
                                    + " , " + TablePhotoKey.ROTATION
                                    + " , " + TablePhotoKey.ZOOM_LEVEL
                                    + " , " + TablePhotoKey.Z_ORDER
                                    + " , " + TablePhotoKey.MASK_ID
                                    + " , " + TablePhotoKey.MASK_ROTATION
                                    + " , " + TablePhotoKey.MASK_PRODUCT_ID
                                    + " , " + TablePhotoKey.IS_TEMP_PHOTO
                                    + " FROM " + TABLE_PHOTO
                                    + " WHERE " + TablePhotoKey.FILE_ID +"=" + fileId
                                    + " LIMIT " + index + ",1";

                            cursorTmp = db.rawQuery(sqlTmp, null);
                            // An empty result leaves the values set before the failure, or
                            // defaults such as id -1 and mask id -1.
                            if(cursorTmp.moveToFirst()) {
                                tablePhoto.setId(cursorTmp.getInt(cursorTmp.getColumnIndex(TablePhotoKey.ID)));
                                tablePhoto.setFileId(fileId);
                                tablePhoto.setPosX(cursorTmp.getFloat(cursorTmp.getColumnIndex(TablePhotoKey.POS_X)));
                                tablePhoto.setPosY(cursorTmp.getFloat(cursorTmp.getColumnIndex(TablePhotoKey.POS_Y)));
                                tablePhoto.setRotation(cursorTmp.getFloat(cursorTmp.getColumnIndex(TablePhotoKey.ROTATION)));
                                tablePhoto.setZoomLevel(cursorTmp.getFloat(cursorTmp.getColumnIndex(TablePhotoKey.ZOOM_LEVEL)));
                                tablePhoto.setZOrder(cursorTmp.getInt(cursorTmp.getColumnIndex(TablePhotoKey.Z_ORDER)));
                                tablePhoto.setMaskId(cursorTmp.getInt(cursorTmp.getColumnIndex(TablePhotoKey.MASK_ID)));
                                tablePhoto.setIsTempPhoto(cursorTmp.getInt(cursorTmp.getColumnIndex(TablePhotoKey.IS_TEMP_PHOTO)));
                                tablePhoto.setMaskRotation(cursorTmp.getFloat(cursorTmp.getColumnIndex(TablePhotoKey.MASK_ROTATION)));
                                tablePhoto.setMaskProductId(cursorTmp.getString(cursorTmp.getColumnIndex(TablePhotoKey.MASK_PRODUCT_ID)));
                            }
                        } catch (Exception e1) {
                            ALog.e("TAG" , "ERROR = " + e.getMessage());
                        }
                        // Closed before cursorTmp is reassigned for the blob query, so the first
                        // cursor is released.
                        if (cursorTmp != null) {
                            cursorTmp.close();
                        }
                        // Get bytes
                        try {
                            // BYTES is fetched alone at the same offset, so the metadata already
                            // read is kept even if this query throws; the extra space before the
                            // comma does not change the LIMIT clause.
                            String sqlTmp = "SELECT " + TablePhotoKey.BYTES
                                    + " FROM " + TABLE_PHOTO
                                    + " WHERE " + TablePhotoKey.FILE_ID + "=" + fileId
                                    + " LIMIT " + index + " " + ",1";

                            cursorTmp = db.rawQuery(sqlTmp, null);
                            if(cursorTmp.moveToFirst()) {
                                // If this read throws or finds no row, bytes stay as they were,
                                // possibly null, and the object is still added below; callers must
                                // handle photos with null bytes.
                                tablePhoto.setBytes(cursorTmp.getBlob(cursorTmp.getColumnIndex(TablePhotoKey.BYTES)));
                            }
                        } catch (Exception e2) {
                            ALog.e("TAG" , "ERROR = " + e.getMessage());
                        } finally {
                            // In finally, so the cursor is released even when getBlob throws.
                            if (cursorTmp != null) {
                                cursorTmp.close();
                            }
                        }
                        // Add to list
                        list.add(tablePhoto);
                    }
                    // Advanced on both paths so the offset follows the cursor position, not the
                    // count of successful reads.
                    index++;
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure of the main query or cursor movement ends the loop, and the rows gathered
            // so far are returned.
            ALog.e("TAG" , "ERROR = " + e.getMessage());
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    // Get all of photos for one template
    public static ArrayList<TablePhoto> getAllPhotosOfTemplate(SQLiteDatabase db, int templateId) {
        // Mirrors getAllPhotosOfFile but filters on TEMPLATE_ID, so the returned rows can belong
        // to any file id.
        ArrayList<TablePhoto> list = new ArrayList<TablePhoto>();
        // The templateId parameter is matched against the TEMPLATE_ID column.
        String sql = "SELECT * FROM " + TABLE_PHOTO + " WHERE " + TablePhotoKey.TEMPLATE_ID + "=" + templateId;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                // Same offset counter as in getAllPhotosOfFile: after a failed read of the fourth
                // row, index is 3 and the fallback uses LIMIT 3,1.
                int index = 0;
                do {
                    TablePhoto tablePhoto = new TablePhoto();
                    try {
                        tablePhoto.setId(cursor.getInt(cursor.getColumnIndex(TablePhotoKey.ID)));
                        tablePhoto.setFileId(cursor.getInt(cursor.getColumnIndex(TablePhotoKey.FILE_ID)));
                        tablePhoto.setTemplateId(cursor.getInt(cursor.getColumnIndex(TablePhotoKey.TEMPLATE_ID)));
                        tablePhoto.setBytes(cursor.getBlob(cursor.getColumnIndex(TablePhotoKey.BYTES)));
                        tablePhoto.setPosX(cursor.getFloat(cursor.getColumnIndex(TablePhotoKey.POS_X)));
                        tablePhoto.setPosY(cursor.getFloat(cursor.getColumnIndex(TablePhotoKey.POS_Y)));
                        tablePhoto.setRotation(cursor.getFloat(cursor.getColumnIndex(TablePhotoKey.ROTATION)));
                        tablePhoto.setZoomLevel(cursor.getFloat(cursor.getColumnIndex(TablePhotoKey.ZOOM_LEVEL)));
                        tablePhoto.setZOrder(cursor.getInt(cursor.getColumnIndex(TablePhotoKey.Z_ORDER)));
                        tablePhoto.setMaskId(cursor.getInt(cursor.getColumnIndex(TablePhotoKey.MASK_ID)));
                        tablePhoto.setIsTempPhoto(cursor.getInt(cursor.getColumnIndex(TablePhotoKey.IS_TEMP_PHOTO)));
                        tablePhoto.setMaskRotation(cursor.getFloat(cursor.getColumnIndex(TablePhotoKey.MASK_ROTATION)));
                        tablePhoto.setMaskProductId(cursor.getString(cursor.getColumnIndex(TablePhotoKey.MASK_PRODUCT_ID)));
                        list.add(tablePhoto);
                    } catch (Exception e) {
                        ALog.e("TAG" , "ERROR = " + e.getMessage());
                        // Read the row again with separate queries for metadata and bytes

                        // Get metadata, templateId, is_temp
                        Cursor cursorTmp = null;
                        try {
                            // This fallback also selects FILE_ID, because the filter here supplies
                            // only the template id, which is set from the parameter below.
                            String sqlTmp = "SELECT " + TablePhotoKey.ID
                                    + " , " + TablePhotoKey.POS_X
                                    + " , " + TablePhotoKey.POS_Y
                                    + " , " + TablePhotoKey.ROTATION
                                    + " , " + TablePhotoKey.ZOOM_LEVEL
                                    + " , " + TablePhotoKey.Z_ORDER
                                    + " , " + TablePhotoKey.MASK_ID
                                    + " , " + TablePhotoKey.MASK_ROTATION
                                    + " , " + TablePhotoKey.MASK_PRODUCT_ID
                                    + " , " + TablePhotoKey.IS_TEMP_PHOTO
                                    + " , " + TablePhotoKey.FILE_ID
                                    + " FROM " + TABLE_PHOTO
                                    + " WHERE " + TablePhotoKey.TEMPLATE_ID + "=" + templateId
                                    + " LIMIT " + index + ",1";

                            cursorTmp = db.rawQuery(sqlTmp, null);
                            if(cursorTmp.moveToFirst()) {
                                tablePhoto.setId(cursorTmp.getInt(cursorTmp.getColumnIndex(TablePhotoKey.ID)));
                                tablePhoto.setTemplateId(templateId);
                                tablePhoto.setFileId(cursorTmp.getInt(cursorTmp.getColumnIndex(TablePhotoKey.FILE_ID)));
                                tablePhoto.setPosX(cursorTmp.getFloat(cursorTmp.getColumnIndex(TablePhotoKey.POS_X)));
                                tablePhoto.setPosY(cursorTmp.getFloat(cursorTmp.getColumnIndex(TablePhotoKey.POS_Y)));
                                tablePhoto.setRotation(cursorTmp.getFloat(cursorTmp.getColumnIndex(TablePhotoKey.ROTATION)));
                                tablePhoto.setZoomLevel(cursorTmp.getFloat(cursorTmp.getColumnIndex(TablePhotoKey.ZOOM_LEVEL)));
                                tablePhoto.setZOrder(cursorTmp.getInt(cursorTmp.getColumnIndex(TablePhotoKey.Z_ORDER)));
                                tablePhoto.setMaskId(cursorTmp.getInt(cursorTmp.getColumnIndex(TablePhotoKey.MASK_ID)));
                                tablePhoto.setIsTempPhoto(cursorTmp.getInt(cursorTmp.getColumnIndex(TablePhotoKey.IS_TEMP_PHOTO)));
                                tablePhoto.setMaskRotation(cursorTmp.getFloat(cursorTmp.getColumnIndex(TablePhotoKey.MASK_ROTATION)));
                                tablePhoto.setMaskProductId(cursorTmp.getString(cursorTmp.getColumnIndex(TablePhotoKey.MASK_PRODUCT_ID)));
                            }
                        } catch (Exception e1) {
                            ALog.e("TAG" , "ERROR = " + e.getMessage());
                        }
                        // Closed before the reassignment for the bytes query.
                        if (cursorTmp != null) {
                            cursorTmp.close();
                        }
                        // Get bytes
                        try {
                            String sqlTmp = "SELECT " + TablePhotoKey.BYTES
                                    + " FROM " + TABLE_PHOTO
                                    + " WHERE " + TablePhotoKey.TEMPLATE_ID + "=" + templateId
                                    + " LIMIT " + index + " " + ",1";

                            cursorTmp = db.rawQuery(sqlTmp, null);
                            if(cursorTmp.moveToFirst()) {
                                // As in the file reader, a failed or empty blob read leaves bytes
                                // unchanged and the photo is still added.
                                tablePhoto.setBytes(cursorTmp.getBlob(cursorTmp.getColumnIndex(TablePhotoKey.BYTES)));
                            }
                        } catch (Exception e2) {
                            ALog.e("TAG" , "ERROR = " + e.getMessage());
                        } finally {
                            if (cursorTmp != null) {
                                cursorTmp.close();
                            }
                        }
                        // Add to list
                        list.add(tablePhoto);
                    }
                    // Counted on both paths to stay aligned with the main cursor.
                    index++;
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            ALog.e("TAG" , "ERROR = " + e.getMessage());
        }
        // Closed once the loop ends, early or not, before the list is returned.
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Returns -1 for an instance never given an id.
     */
    public int getId() {
        return mId;
    }
    /**
     * Sets the key that updatePhoto and updateMetadataOfPhoto match on and that insertPhotoWithId
     * writes; insertPhoto ignores it.
     */
    public void setId(int id) {
        mId = id;
    }
    public int getFileId() {
        return mFileId;
    }
    public void setFileId(int fileId) {
        mFileId = fileId;
    }
    public byte[] getBytes() {
        return mBytes;
    }
    /**
     * The array is kept by reference, not copied, so later changes to it appear in the next insert
     * or update.
     */
    public void setBytes(byte[] bytes) {
        mBytes = bytes;
    }
    public float getPosX() {
        return mPosX;
    }
    public void setPosX(float Xpos) {
        mPosX = Xpos;
    }
    public float getPosY() {
        return mPosY;
    }
    public void setPosY(float Ypos) {
        mPosY = Ypos;
    }
    public float getRotation() {
        return mRotation;
    }
    public void setRotation(float rotation) {
        mRotation = rotation;
    }
    public float getZoomLevel() {
        return mZoomLevel;
    }
    public void setZoomLevel(float zoomLevel) {
        mZoomLevel = zoomLevel;
    }
    public int getZOrder() {
        return mZOrder;
    }
    public void setZOrder(int zOrder) {
        mZOrder = zOrder;
    }
    public int getTemplateId() {
        return mTemplateId;
    }
    public void setTemplateId(int templateId) {
        mTemplateId = templateId;
    }
    public int getMaskId() {
        return mMaskId;
    }
    public void setMaskId(int maskId) {
        mMaskId = maskId;
    }
    public int getIsTempPhoto() {
        return mIsTempPhoto;
    }
    /**
     * Any int is stored; the inserts and updatePhoto write it unchanged.
     */
    public void setIsTempPhoto(int flag) {
        mIsTempPhoto = flag;
    }
    public float getMaskRotation() {
        return mMaskRotation;
    }
    public void setMaskRotation(float maskRotation) {
        mMaskRotation = maskRotation;
    }
    public String getMaskProductId() {
        return mMaskProductId;
    }
    /**
     * null is allowed and is written as SQL NULL.
     */
    public void setMaskProductId(String maskProductId) {
        mMaskProductId = maskProductId;
    }
}
