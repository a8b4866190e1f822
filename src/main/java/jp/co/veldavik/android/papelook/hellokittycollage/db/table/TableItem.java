/*
 * Maps collage item rows (an item file name, position, rotation, zoom, stacking order, and the ids
 * of the file and template that own the item) between one SQLite table and plain TableItem
 * objects. Every static method takes an already open SQLiteDatabase from the caller and keeps no
 * connection or state of its own. createTable must have run before any read or write. Reads build
 * a fresh TableItem per cursor row, and writes copy an item's fields into ContentValues. The
 * instance half of the class is only a field holder that those static methods fill and read.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;

public class TableItem {

    /**
     * Table name shared by every query below, so renaming it here renames it everywhere in this
     * class.
     */
    public static final String TABLE_ITEM = "item";

    /**
     * Column names used both in the CREATE statement and in every cursor lookup, so the schema and
     * the readers cannot drift apart.
     */
    public static final class TableItemKey{

        public static final String ID = "id";
        public static final String FILE_ID = "file_id";
        public static final String TEMPLATE_ID = "template_id";
        public static final String ITEM_FILENAME = "item_filename";
        public static final String POS_X = "pos_x";
        public static final String POS_Y = "pos_y";
        public static final String ROTATION = "rotation";
        public static final String ZOOM_LEVEL = "zoom_level";
        public static final String Z_ORDER = "z_order";
    }

    /**
     * Column order here does not matter to the readers, because they look columns up by name
     * rather than by position.
     */
    public static void createTable(SQLiteDatabase sqlDb) {

        sqlDb.execSQL("CREATE TABLE " + TABLE_ITEM + "("
                + TableItemKey.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TableItemKey.FILE_ID + " INTEGER,"
                + TableItemKey.ITEM_FILENAME + " TEXT,"
                + TableItemKey.POS_X + " REAL,"
                + TableItemKey.POS_Y + " REAL,"
                + TableItemKey.ROTATION + " REAL,"
                + TableItemKey.ZOOM_LEVEL + " REAL,"
                + TableItemKey.Z_ORDER + " INTEGER,"
                + TableItemKey.TEMPLATE_ID + " INTEGER)");
    }

    /**
     * IF EXISTS lets this run on a database that never had the table, so an upgrade path can drop
     * and recreate without checking first.
     */
    public static void dropTable(SQLiteDatabase sqlDb) {
        sqlDb.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEM);
    }

    /**
     * Duplicates every row of one file under another file id, giving each copy a new primary key;
     * the source rows are left untouched.
     */
    public static void copyAllItemsFromFileToFile (SQLiteDatabase sqlDb, int fromFileId, int toFileId){
        // The id is an int concatenated into the SQL, so no quoting is needed; with no matching
        // rows moveToFirst is false and nothing is inserted.
        Cursor cursor = sqlDb.rawQuery("SELECT * FROM " + TABLE_ITEM + " WHERE " + TableItemKey.FILE_ID + "=" + fromFileId, null);

        if (cursor.moveToFirst()) {
            do {
                TableItem item = new TableItem();
                // insertItem leaves the id column out, so this value does not reach the new row
                // and SQLite assigns a fresh key.
                item.setId(cursor.getInt(cursor.getColumnIndex(TableItemKey.ID)));
                // The target file id replaces the source one, which is what moves the copy to the
                // other file.
                item.setFileId(toFileId);
                item.setItemFilename(cursor.getString(cursor.getColumnIndex(TableItemKey.ITEM_FILENAME)));
                item.setPosX(cursor.getFloat(cursor.getColumnIndex(TableItemKey.POS_X)));
                item.setPosY(cursor.getFloat(cursor.getColumnIndex(TableItemKey.POS_Y)));
                item.setRotation(cursor.getFloat(cursor.getColumnIndex(TableItemKey.ROTATION)));
                item.setZoomLevel(cursor.getFloat(cursor.getColumnIndex(TableItemKey.ZOOM_LEVEL)));
                item.setZOrder(cursor.getInt(cursor.getColumnIndex(TableItemKey.Z_ORDER)));
                insertItem(sqlDb, item);
            } while (cursor.moveToNext());
        }
        // Closing after the loop releases the cursor in both the empty and non-empty cases.
        cursor.close();
    }

    /**
     * Writes the item's own mId as the primary key, for restoring rows with known ids; if that id
     * is already taken the insert fails and SQLiteDatabase.insert returns -1 instead of throwing.
     */
    public static long insertItemWithId(SQLiteDatabase sqlDb, TableItem item) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(TableItemKey.ID, item.mId);
        initialValues.put(TableItemKey.FILE_ID, item.mFileId);
        initialValues.put(TableItemKey.TEMPLATE_ID, item.mTemplateId);
        initialValues.put(TableItemKey.ITEM_FILENAME, item.mItemFilename);
        initialValues.put(TableItemKey.POS_X, item.mPosX);
        initialValues.put(TableItemKey.POS_Y, item.mPosY);
        initialValues.put(TableItemKey.ROTATION, item.mRotation);
        initialValues.put(TableItemKey.ZOOM_LEVEL, item.mZoomLevel);
        initialValues.put(TableItemKey.Z_ORDER, item.mZOrder);

        // Returns the new row id on success or -1 on failure, and that value is logged unchanged.
        long result = sqlDb.insert(TABLE_ITEM, null, initialValues);
        ALog.d("Insert item to database", "id = " + result);

        return result;
    }

    /**
     * Same as insertItemWithId except the id column is left out, so AUTOINCREMENT picks a key
     * larger than any used before; callers need the returned id to later update or delete this
     * row.
     */
    public static long insertItem(SQLiteDatabase sqlDb, TableItem item) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(TableItemKey.FILE_ID, item.mFileId);
        initialValues.put(TableItemKey.TEMPLATE_ID, item.mTemplateId);
        initialValues.put(TableItemKey.ITEM_FILENAME, item.mItemFilename);
        initialValues.put(TableItemKey.POS_X, item.mPosX);
        initialValues.put(TableItemKey.POS_Y, item.mPosY);
        initialValues.put(TableItemKey.ROTATION, item.mRotation);
        initialValues.put(TableItemKey.ZOOM_LEVEL, item.mZoomLevel);
        initialValues.put(TableItemKey.Z_ORDER, item.mZOrder);

        long result = sqlDb.insert(TABLE_ITEM, null, initialValues);
        ALog.d("Insert item to database", "id = " + result);

        return result;
    }

    /**
     * Saves only the four transform values; file id, template id, file name and z-order in the row
     * keep their old values.
     */
    public static int updateItemStatus(SQLiteDatabase sqlDb, TableItem item) {

        ContentValues values = new ContentValues();

        values.put(TableItemKey.POS_X, item.mPosX);
        values.put(TableItemKey.POS_Y, item.mPosY);
        values.put(TableItemKey.ROTATION, item.mRotation);
        values.put(TableItemKey.ZOOM_LEVEL, item.mZoomLevel);

        // Matches by primary key; an item still holding the default id -1 matches no row unless
        // one was stored with that id, so count is 0 and nothing changes.
        int count = sqlDb.update(TABLE_ITEM, values, TableItemKey.ID + " = ?", new String[]{"" + item.mId});
        ALog.d("update Item status", "id =  " + item.getId() + ", count = " + count);

        return count;
    }

    /**
     * Rewrites every column except the id from the item, returning how many rows matched: 1 for an
     * existing id, 0 otherwise.
     */
    public static int updateItem(SQLiteDatabase sqlDb, TableItem item) {

        ContentValues values = new ContentValues();

        values.put(TableItemKey.FILE_ID, item.mFileId);
        values.put(TableItemKey.TEMPLATE_ID, item.mTemplateId);
        values.put(TableItemKey.ITEM_FILENAME, item.mItemFilename);
        values.put(TableItemKey.POS_X, item.mPosX);
        values.put(TableItemKey.POS_Y, item.mPosY);
        values.put(TableItemKey.ROTATION, item.mRotation);
        values.put(TableItemKey.ZOOM_LEVEL, item.mZoomLevel);
        values.put(TableItemKey.Z_ORDER, item.mZOrder);

        int count = sqlDb.update(TABLE_ITEM, values, TableItemKey.ID + " = ?", new String[]{"" + item.mId});
        ALog.d("updateItem", "id =  " + item.getId()  + ", count = " + count);

        return count;
    }

    /**
     * Removes every item row whose file_id equals fileId, for example fileId 5 binds "5" to the
     * placeholder and deletes all rows of file 5.
     */
    public static void deleteAllItemsOfFile(SQLiteDatabase sqlDb, int fileId){
        // A zero id returns before touching the table, so rows stored with file_id 0 are never
        // removed through this method.
        if (fileId == 0){
            return;
        }
        sqlDb.delete(TABLE_ITEM, TableItemKey.FILE_ID + " = ?", new String[]{"" + fileId});
    }

    /**
     * Same pattern as deleteAllItemsOfFile but keyed on template_id, with the same early return
     * for 0.
     */
    public static void deleteAllItemsOfTemplate(SQLiteDatabase sqlDb, int templateId){
        if (templateId == 0){
            return;
        }
        sqlDb.delete(TABLE_ITEM, TableItemKey.TEMPLATE_ID + " = ?", new String[]{"" + templateId});
    }

    /**
     * Returns the number of rows deleted, 0 when no row has that id; the long id is turned into a
     * string for the bound argument.
     */
    public static int deleteItem(SQLiteDatabase sqlDb, long itemId) {

        int result = sqlDb.delete(TABLE_ITEM, TableItemKey.ID + " = ?", new String[]{"" + itemId});
        ALog.d("Delete item", "id = " + itemId + ", result = " + result);

        return result;
    }

    /**
     * Null where-clause and arguments make SQLite delete every row while keeping the table itself.
     */
    public static void deleteAllItems(SQLiteDatabase sqlDb) {

        sqlDb.delete(TABLE_ITEM, null, null);
    }

    /**
     * Returns all items of one file as a new list, empty rather than null when the file has none.
     */
    public static ArrayList<TableItem> getAllItemsOfFile(SQLiteDatabase sqlDb, int fileId) {
        ArrayList<TableItem> items = new ArrayList<TableItem>();
        Cursor cursor = sqlDb.rawQuery("SELECT * FROM " + TABLE_ITEM + " WHERE " + TableItemKey.FILE_ID + "=" + fileId, null);

        // moveToFirst is false for an empty result, which skips the do-while so it never reads a
        // row that is not there.
        if (cursor.moveToFirst()) {
            do {
                TableItem item = new TableItem();
                // Each column is looked up by name; a NULL INTEGER or REAL column reads back as 0
                // and a NULL file name as null.
                item.setId(cursor.getInt(cursor.getColumnIndex(TableItemKey.ID)));
                item.setFileId(cursor.getInt(cursor.getColumnIndex(TableItemKey.FILE_ID)));
                item.setTemplateId(cursor.getInt(cursor.getColumnIndex(TableItemKey.TEMPLATE_ID)));
                item.setItemFilename(cursor.getString(cursor.getColumnIndex(TableItemKey.ITEM_FILENAME)));
                item.setPosX(cursor.getFloat(cursor.getColumnIndex(TableItemKey.POS_X)));
                item.setPosY(cursor.getFloat(cursor.getColumnIndex(TableItemKey.POS_Y)));
                item.setRotation(cursor.getFloat(cursor.getColumnIndex(TableItemKey.ROTATION)));
                item.setZoomLevel(cursor.getFloat(cursor.getColumnIndex(TableItemKey.ZOOM_LEVEL)));
                item.setZOrder(cursor.getInt(cursor.getColumnIndex(TableItemKey.Z_ORDER)));
                items.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return items;
    }

    /**
     * Same row mapping as getAllItemsOfFile but filtered on template_id instead of file_id.
     */
    public static ArrayList<TableItem> getAllItemsOfTemplate(SQLiteDatabase sqlDb, int templateId) {
        ArrayList<TableItem> items = new ArrayList<TableItem>();
        Cursor cursor = sqlDb.rawQuery("SELECT * FROM " + TABLE_ITEM + " WHERE " + TableItemKey.TEMPLATE_ID + "=" + templateId, null);

        if (cursor.moveToFirst()) {
            do {
                TableItem item = new TableItem();
                item.setId(cursor.getInt(cursor.getColumnIndex(TableItemKey.ID)));
                item.setFileId(cursor.getInt(cursor.getColumnIndex(TableItemKey.FILE_ID)));
                item.setTemplateId(cursor.getInt(cursor.getColumnIndex(TableItemKey.TEMPLATE_ID)));
                item.setItemFilename(cursor.getString(cursor.getColumnIndex(TableItemKey.ITEM_FILENAME)));
                item.setPosX(cursor.getFloat(cursor.getColumnIndex(TableItemKey.POS_X)));
                item.setPosY(cursor.getFloat(cursor.getColumnIndex(TableItemKey.POS_Y)));
                item.setRotation(cursor.getFloat(cursor.getColumnIndex(TableItemKey.ROTATION)));
                item.setZoomLevel(cursor.getFloat(cursor.getColumnIndex(TableItemKey.ZOOM_LEVEL)));
                item.setZOrder(cursor.getInt(cursor.getColumnIndex(TableItemKey.Z_ORDER)));
                items.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return items;
    }

    /**
     * Unfiltered variant that loads every row in the table into memory at once.
     */
    public static ArrayList<TableItem> getAllItems(SQLiteDatabase sqlDb) {
        ArrayList<TableItem> items = new ArrayList<TableItem>();
        Cursor cursor = sqlDb.rawQuery("SELECT * FROM " + TABLE_ITEM, null);

        if (cursor.moveToFirst()) {
            do {
                TableItem item = new TableItem();
                item.setId(cursor.getInt(cursor.getColumnIndex(TableItemKey.ID)));
                item.setFileId(cursor.getInt(cursor.getColumnIndex(TableItemKey.FILE_ID)));
                item.setTemplateId(cursor.getInt(cursor.getColumnIndex(TableItemKey.TEMPLATE_ID)));
                item.setItemFilename(cursor.getString(cursor.getColumnIndex(TableItemKey.ITEM_FILENAME)));
                item.setPosX(cursor.getFloat(cursor.getColumnIndex(TableItemKey.POS_X)));
                item.setPosY(cursor.getFloat(cursor.getColumnIndex(TableItemKey.POS_Y)));
                item.setRotation(cursor.getFloat(cursor.getColumnIndex(TableItemKey.ROTATION)));
                item.setZoomLevel(cursor.getFloat(cursor.getColumnIndex(TableItemKey.ZOOM_LEVEL)));
                item.setZOrder(cursor.getInt(cursor.getColumnIndex(TableItemKey.Z_ORDER)));
                items.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return items;
    }

    /**
     * -1 marks an object not yet read from or written to a row; the readers overwrite it with the
     * stored key.
     */
    private int mId = -1;
    private int mFileId;
    private String mItemFilename;
    private float mPosX;
    private float mPosY;
    private float mRotation;
    private float mZoomLevel;
    private int mZOrder;
    /**
     * Defaults to 0 when never set, and 0 is also the value the delete-by-template guard refuses
     * to act on.
     */
    private int mTemplateId;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getFileId() {
        return mFileId;
    }

    public void setFileId(int fileId) {
        this.mFileId = fileId;
    }

    public String getItemFilename() {
        return mItemFilename;
    }

    public void setItemFilename(String itemFilename) {
        this.mItemFilename = itemFilename;
    }

    public float getPosX() {
        return mPosX;
    }

    public void setPosX(float posX) {
        this.mPosX = posX;
    }

    public float getPosY() {
        return mPosY;
    }

    public void setPosY(float posY) {
        this.mPosY = posY;
    }

    public float getRotation() {
        return mRotation;
    }

    public void setRotation(float rotation) {
        this.mRotation = rotation;
    }

    public float getZoomLevel() {
        return mZoomLevel;
    }

    public void setZoomLevel(float zoomLevel) {
        this.mZoomLevel = zoomLevel;
    }

    public int getZOrder() {
        return mZOrder;
    }

    public void setZOrder(int zOrder) {
        this.mZOrder = zOrder;
    }

    public int getTemplateId() {
        return mTemplateId;
    }

    public void setTemplateId(int templateId) {
        this.mTemplateId = templateId;
    }
}
