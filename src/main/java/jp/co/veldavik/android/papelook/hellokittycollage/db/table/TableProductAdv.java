/*
 * Stores and reads rows of the product_adv SQLite table, each linking an integer id to a product
 * id text, a last show time, a last type text and a count. Instances only hold values and are
 * filled from cursors or built by callers. The static methods create the table in one of two
 * layouts and insert a row with a caller-chosen id. They also look rows up by id or by product,
 * update time, type and count, and delete rows. No state is kept between calls beyond the database
 * passed in.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;

public class TableProductAdv {
    public static final String TABLE_PRODUCT_ADV = "product_adv";

    public static final class TableProductAdvKey {
        public static final String ID = "id";
        public static final String PRODUCT_ID = "product_id";
        public static final String LAST_SHOW_TIME = "last_show_time";
        public static final String LAST_TYPE = "last_type";
        public static final String COUNT = "count";
    }

    /**
     * These fields mirror the five columns. The id is chosen by the caller, not generated, because
     * insertProductAdv writes it explicitly.
     */
    private int id;
    private String productId;
    private long lastShowTime;
    private String lastType;
    private int count;

    public TableProductAdv() {
    }

    /**
     * Starts count at 1 for a newly built record; the no-argument constructor leaves count at 0
     * and the strings null until the setters run.
     */
    public TableProductAdv(int id, String productId, long lastShowTime, String lastType) {
        this.id = id;
        this.productId = productId;
        this.lastShowTime = lastShowTime;
        this.lastType = lastType;
        this.count = 1;
    }

    /**
     * Makes id the primary key. There is no IF NOT EXISTS, so execSQL throws if product_adv
     * already exists; run dropTable first when rebuilding.
     */
    public static void createTable(SQLiteDatabase iSqLiteDatabase) {
        ALog.e("CREATE", TABLE_PRODUCT_ADV);
        iSqLiteDatabase.execSQL("CREATE TABLE " + TABLE_PRODUCT_ADV + "(" +
                TableProductAdvKey.ID + " INTEGER PRIMARY KEY," +
                TableProductAdvKey.PRODUCT_ID + " TEXT," +
                TableProductAdvKey.LAST_SHOW_TIME + " INTEGER," +
                TableProductAdvKey.LAST_TYPE + " TEXT," +
                TableProductAdvKey.COUNT + " INTEGER)");
    }

    /**
     * Keys the table by product_id, with id as a plain column, so it allows at most one row per
     * product id. Under this layout getProductAdvsByProduct returns at most one entry.
     */
    public static void createTableOld(SQLiteDatabase iSqLiteDatabase) {
        ALog.e("CREATE", TABLE_PRODUCT_ADV);
        iSqLiteDatabase.execSQL("CREATE TABLE " + TABLE_PRODUCT_ADV + "(" +
                TableProductAdvKey.PRODUCT_ID + " TEXT PRIMARY KEY," +
                TableProductAdvKey.ID + " INTEGER," +
                TableProductAdvKey.LAST_SHOW_TIME + " INTEGER," +
                TableProductAdvKey.LAST_TYPE + " TEXT," +
                TableProductAdvKey.COUNT + " INTEGER)");
    }

    public static void dropTable(SQLiteDatabase iSqLiteDatabase) {
        iSqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCT_ADV);
    }

    /**
     * Writes all five columns, including the caller's id. It returns the row id from insert, or -1
     * when the insert fails, such as when the key column already holds that value.
     */
    public static long insertProductAdv(SQLiteDatabase iSqLiteDatabase,
                                        TableProductAdv iTableProductAdv) {
        ContentValues lContentValues = new ContentValues();
        lContentValues.put(TableProductAdvKey.ID, iTableProductAdv.id);
        lContentValues.put(TableProductAdvKey.PRODUCT_ID, iTableProductAdv.productId);
        lContentValues.put(TableProductAdvKey.LAST_SHOW_TIME, iTableProductAdv.lastShowTime);
        lContentValues.put(TableProductAdvKey.LAST_TYPE, iTableProductAdv.lastType);
        lContentValues.put(TableProductAdvKey.COUNT, iTableProductAdv.count);

        long adId = iSqLiteDatabase.insert(TABLE_PRODUCT_ADV, null, lContentValues);
        ALog.d( "Insert item to database", "id = " + adId);

        return adId;
    }

    /**
     * Always returns an instance, never null. When no row has this id, the instance comes back
     * with id 0, null strings, time 0 and count 0, so a miss shows only in those field values.
     */
    public static TableProductAdv getProductAdvById(SQLiteDatabase iSqLiteDatabase, int iId) {

        TableProductAdv productAdv = new TableProductAdv();

        Cursor cursor = iSqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_PRODUCT_ADV +
                " WHERE " + TableProductAdvKey.ID + "=\'" + iId + "\'", null);

        if (cursor.moveToFirst()) {

            productAdv.setId(cursor.getInt(cursor.getColumnIndex(TableProductAdvKey.ID)));

            productAdv.setProductId(cursor.getString(cursor.getColumnIndex(TableProductAdvKey.PRODUCT_ID)));

            productAdv.setLastShowTime(cursor.getLong(cursor.getColumnIndex(TableProductAdvKey.LAST_SHOW_TIME)));

            productAdv.setLastType(cursor.getString(cursor.getColumnIndex(TableProductAdvKey.LAST_TYPE)));

            productAdv.setCount(cursor.getInt(cursor.getColumnIndex(TableProductAdvKey.COUNT)));
        }
        cursor.close();

        return productAdv;
    }

    /**
     * Returns every row for the product in a new list, empty when none match; without ORDER BY the
     * row order is up to SQLite. A null productId becomes the text "null" through String.valueOf.
     */
    public static ArrayList<TableProductAdv> getProductAdvsByProduct(SQLiteDatabase iSqLiteDatabase, String productId) {
        ArrayList<TableProductAdv> productAdvs = new ArrayList<>();
        Cursor cursor = iSqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_PRODUCT_ADV +
                " WHERE " + TableProductAdvKey.PRODUCT_ID + "=?", new String[]{String.valueOf(productId)});

        if (cursor.moveToFirst()) {
            do {
                TableProductAdv productAdv = new TableProductAdv();
                productAdv.setId(cursor.getInt(cursor.getColumnIndex(TableProductAdvKey.ID)));

                productAdv.setProductId(cursor.getString(cursor.getColumnIndex(TableProductAdvKey.PRODUCT_ID)));

                productAdv.setLastShowTime(cursor.getLong(cursor.getColumnIndex(TableProductAdvKey.LAST_SHOW_TIME)));

                productAdv.setLastType(cursor.getString(cursor.getColumnIndex(TableProductAdvKey.LAST_TYPE)));

                productAdv.setCount(cursor.getInt(cursor.getColumnIndex(TableProductAdvKey.COUNT)));

                productAdvs.add(productAdv);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return productAdvs;
    }

    /**
     * Changes only last_show_time, last_type and count of the row whose id matches, so product_id
     * stays as stored. Returns the number of changed rows, 0 for an unknown id.
     */
    public static int updateProductAdv(SQLiteDatabase iSqLiteDatabase,
                                       final TableProductAdv iTableProductAdv) {
        ContentValues iContentValues = new ContentValues();
        iContentValues.put(TableProductAdvKey.LAST_SHOW_TIME, iTableProductAdv.lastShowTime);
        iContentValues.put(TableProductAdvKey.LAST_TYPE, iTableProductAdv.lastType);
        iContentValues.put(TableProductAdvKey.COUNT, iTableProductAdv.count);

        int lNumOfModifiedRows = iSqLiteDatabase.update(TABLE_PRODUCT_ADV, iContentValues,
                TableProductAdvKey.ID + " = ?", new String[]{iTableProductAdv.id + ""});
        return lNumOfModifiedRows;
    }

    /**
     * Deletes the row with this id and returns how many rows were removed, 0 or 1 while id is the
     * primary key.
     */
    public static int deleteProductAdv(SQLiteDatabase iSqLiteDatabase,
                                       final int iId) {

        int lNumOfDeletedRows = iSqLiteDatabase.delete(TABLE_PRODUCT_ADV,
                TableProductAdvKey.ID + " = ?", new String[]{iId + ""});
        return lNumOfDeletedRows;
    }

    /**
     * A null where clause deletes every row; the table and its schema remain.
     */
    public static void deleteAllProductAdv(SQLiteDatabase iSqLiteDatabase) {

        iSqLiteDatabase.delete(TABLE_PRODUCT_ADV, null, null);

    }

    /**
     * Loads the whole table into a new list, each row mapped the same way as in
     * getProductAdvsByProduct; empty when the table has no rows.
     */
    public static ArrayList<TableProductAdv> getAllProductAdv(SQLiteDatabase iSqLiteDatabase){

        ArrayList<TableProductAdv> productAdvs = new ArrayList<>();

        Cursor cursor = iSqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_PRODUCT_ADV, null);

        if (cursor.moveToFirst()) {

            do{
                TableProductAdv productAdv = new TableProductAdv();
                productAdv.setId(cursor.getInt(cursor.getColumnIndex(TableProductAdvKey.ID)));

                productAdv.setProductId(cursor.getString(cursor.getColumnIndex(TableProductAdvKey.PRODUCT_ID)));

                productAdv.setLastShowTime(cursor.getLong(cursor.getColumnIndex(TableProductAdvKey.LAST_SHOW_TIME)));

                productAdv.setLastType(cursor.getString(cursor.getColumnIndex(TableProductAdvKey.LAST_TYPE)));

                productAdv.setCount(cursor.getInt(cursor.getColumnIndex(TableProductAdvKey.COUNT)));

                productAdvs.add(productAdv);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return productAdvs;

    }

    /**
     * DISTINCT collapses repeats, so a product stored in three rows appears once in the result.
     */
    public static ArrayList<String> getAllProductId(SQLiteDatabase iSqLiteDatabase){

        ArrayList<String> strings = new ArrayList<>();

        Cursor cursor = iSqLiteDatabase.rawQuery("SELECT DISTINCT " + TableProductAdvKey.PRODUCT_ID + " FROM " + TABLE_PRODUCT_ADV, null);

        if (cursor.moveToFirst()) {

            do{
                String str = cursor.getString(cursor.getColumnIndex(TableProductAdvKey.PRODUCT_ID));
                strings.add(str);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return strings;

    }

    /**
     * Selects only the id column of the product's rows; an empty list means the product has no
     * rows.
     */
    public static ArrayList<Integer> getAllAdvIdOfProduct(SQLiteDatabase iSqLiteDatabase, String productId){

        ArrayList<Integer> ids = new ArrayList<>();

        Cursor cursor = iSqLiteDatabase.rawQuery("SELECT " + TableProductAdvKey.ID + " FROM " + TABLE_PRODUCT_ADV
                + " WHERE " + TableProductAdvKey.PRODUCT_ID +  "=?", new String[]{String.valueOf(productId)});

        if (cursor.moveToFirst()) {

            do{
                int id = cursor.getInt(cursor.getColumnIndex(TableProductAdvKey.ID));

                ids.add(id);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return ids;

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public long getLastShowTime() {
        return lastShowTime;
    }

    public void setLastShowTime(long lastShowTime) {
        this.lastShowTime = lastShowTime;
    }

    public String getLastType() {
        return lastType;
    }

    public void setLastType(String lastType) {
        this.lastType = lastType;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
