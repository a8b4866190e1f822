/*
 * Stores and reads records in the adv_menu_c SQLite table. Each row is keyed by an integer id and
 * holds a last show time, a last type string and a count. The static methods work on an open
 * SQLiteDatabase passed in by the caller. Instances are plain value holders, copied into rows
 * through ContentValues and filled back from Cursors. createTable has to run before any read or
 * write. The three-argument constructor starts count at 1.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;

public class TableAdvMenuC {

    public final static String TABLE_ADV_MENU_C = "adv_menu_c";

    public static void createTable(SQLiteDatabase db) {
        ALog.e("CREATE", TABLE_ADV_MENU_C);
        // There is no IF NOT EXISTS here, so this must only run when the table is absent, for
        // example right after dropTable; otherwise execSQL throws. Declaring ID as INTEGER PRIMARY
        // KEY makes it SQLite's rowid alias.
        db.execSQL("CREATE TABLE " + TABLE_ADV_MENU_C + "("
                + TableAdvMenuCKey.ID + " INTEGER PRIMARY KEY,"
                + TableAdvMenuCKey.LAST_SHOW_TIME + " INTEGER,"
                + TableAdvMenuCKey.LAST_TYPE + " TEXT,"
                + TableAdvMenuCKey.COUNT + " INTEGER"
                + ");");
    }

    public static void dropTable(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ADV_MENU_C);
    }

    public static final class TableAdvMenuCKey {
        public final static String ID = "id";
        public final static String LAST_SHOW_TIME = "last_show_time";
        public final static String LAST_TYPE = "last_type";
        public final static String COUNT = "count";
    }

    private int id;
    private long lastShowTime;
    private String lastType;
    private int count;

    public TableAdvMenuC() {
    }

    /**
     * Sets count to 1 rather than 0, so a record built here and inserted is stored as already
     * counted once. The no-argument constructor leaves count at 0.
     */
    public TableAdvMenuC(int id, long lastShowTime, String lastType) {
        this.id = id;
        this.lastShowTime = lastShowTime;
        this.lastType = lastType;
        this.count = 1;
    }

    /**
     * Inserts a new row and returns its row id
     */
    public static long insertAdvMenuC(SQLiteDatabase db,
                               TableAdvMenuC newAdvMenuC) {
        ContentValues values = new ContentValues();
        // The id is written explicitly instead of generated. Because ID is the rowid alias, a
        // successful insert returns this same id, while a duplicate id makes insert fail and
        // return -1.
        values.put(TableAdvMenuCKey.ID, newAdvMenuC.id);
        values.put(TableAdvMenuCKey.LAST_SHOW_TIME, newAdvMenuC.lastShowTime);
        values.put(TableAdvMenuCKey.LAST_TYPE, newAdvMenuC.lastType);
        values.put(TableAdvMenuCKey.COUNT, newAdvMenuC.count);
        // insert the row
        long id = db.insert(TABLE_ADV_MENU_C, null, values);
        ALog.d("Insert item to database", "id = " + id);
        return id;
    }

    /**
     * Returns the row with the given id, or an empty object when there is none
     */
    public static TableAdvMenuC getAdvMenuC(SQLiteDatabase db, int id) {
        // Created before the query, so a missing row yields an object with id 0, last show time 0,
        // null last type and count 0 rather than null. Callers therefore cannot test for null to
        // detect absence.
        TableAdvMenuC t = new TableAdvMenuC();
        String selectQuery = "SELECT * FROM " + TABLE_ADV_MENU_C + " WHERE " + TableAdvMenuCKey.ID + " ='" + id + "'";
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            t.setId                         (c.getInt(c.getColumnIndex(TableAdvMenuCKey.ID)));
            t.setCount                      (c.getInt(c.getColumnIndex(TableAdvMenuCKey.COUNT)));
            t.setLastShowTime               (c.getLong(c.getColumnIndex(TableAdvMenuCKey.LAST_SHOW_TIME)));
            t.setLastType                   (c.getString(c.getColumnIndex(TableAdvMenuCKey.LAST_TYPE)));
        }
        c.close();
        return t;
    }

    /**
     * Updates the row with the same id
     */
    public static int updateAdvMenuC(SQLiteDatabase db,
                        TableAdvMenuC tableAdvMenuC) {
        // ID is left out of the values and used only in the WHERE clause, so the key never
        // changes. The result is the number of rows changed: 0 when no row has that id, and in
        // that case no row is created.
        ContentValues values = new ContentValues();
        values.put(TableAdvMenuCKey.LAST_SHOW_TIME,  tableAdvMenuC.lastShowTime);
        values.put(TableAdvMenuCKey.LAST_TYPE,       tableAdvMenuC.lastType);
        values.put(TableAdvMenuCKey.COUNT,           tableAdvMenuC.count);

        // updating row
        return db.update(TABLE_ADV_MENU_C, values, TableAdvMenuCKey.ID + " = ?",
                new String[] { "" + tableAdvMenuC.id });
    }

    /**
     * Deletes the row with the given id
     */
    public static int deleteAdvMenuC(SQLiteDatabase db, int id) {
        // Returns how many rows were removed, which can only be 0 or 1 because ID is the primary
        // key.
        return db.delete(TABLE_ADV_MENU_C, TableAdvMenuCKey.ID + " = ?",
                new String[] { "" + id });
    }

    /**
     * Deletes all rows
     */
    public static void deleteAllAdvMenuC(SQLiteDatabase db) {
        db.delete(TABLE_ADV_MENU_C, null, null);
    }

    /**
     * @return all rows
     */
    public static ArrayList<TableAdvMenuC> getAllAdvMenuC(SQLiteDatabase db) {
        ArrayList<TableAdvMenuC> listSave = new ArrayList<>();
        String selectQuery = "SELECT * FROM " + TABLE_ADV_MENU_C;
        Cursor c = db.rawQuery(selectQuery, null);
        // moveToFirst returns false on an empty table, so the do-while body never runs and an
        // empty list is returned.
        if (c.moveToFirst()) {
            do {
                TableAdvMenuC tableAdvMenuC = new TableAdvMenuC();
                tableAdvMenuC.setId                         (c.getInt(c.getColumnIndex(TableAdvMenuCKey.ID)));
                tableAdvMenuC.setCount                      (c.getInt(c.getColumnIndex(TableAdvMenuCKey.COUNT)));
                tableAdvMenuC.setLastShowTime               (c.getLong(c.getColumnIndex(TableAdvMenuCKey.LAST_SHOW_TIME)));
                tableAdvMenuC.setLastType                   (c.getString(c.getColumnIndex(TableAdvMenuCKey.LAST_TYPE)));
                listSave.add(tableAdvMenuC);
            } while (c.moveToNext());
        }
        c.close();
        return listSave;
    }

    public static ArrayList<Integer> getAllAdvMenuCId(SQLiteDatabase db) {
        ArrayList<Integer> listId = new ArrayList<>();
        // Reads only the ID column. With no ORDER BY, the ids come back in whatever order SQLite
        // scans them.
        String selectQuery = "SELECT " + TableAdvMenuCKey.ID + " FROM " + TABLE_ADV_MENU_C;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                listId.add(c.getInt(c.getColumnIndex(TableAdvMenuCKey.ID)));
            } while (c.moveToNext());
        }
        c.close();
        return listId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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
