/*
 * Maps rows of the item_product SQLite table to and from instances that only hold values. Each row
 * has an id, a category id, a name, a byte blob and an is_deleted integer. Static methods build
 * the schema and insert or update rows from an instance's fields. They also change single columns
 * by row id or by category, and read rows back by id, name, category, or category plus name.
 * getAllItemsOfCategory and the error path of getItemById read blobs through getBytesOfItemById,
 * which first reads the value whole and, if that read throws, reads it again in slices. The two
 * list readers and the count are synchronized on the class; the other static methods are not.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;

/**
 * Row holder for item_product; an instance carries the five column values, and the static methods
 * move them between the database and the object.
 */
public class TableItemProduct {
    public static final String TABLE_ITEM_PRODUCT = "item_product";

    /**
     * Column names of item_product, used by the schema, the ContentValues writers and the cursor
     * readers alike, so a change here changes every query that uses it.
     */
    public static final class TableItemProductKey {
        public static final String ID = "id";
        public static final String CATEGORY_ID = "category_id";
        public static final String NAME = "name";
        public static final String ITEM_BYTES = "item_bytes";
        public static final String IS_DELETED = "is_deleted";
    }

    private int mId;
    private int mCategoryId;
    private String mName;
    private byte[] mItemBytes;
    /**
     * Starts at 0, so an instance inserted without a call to setIsDeleted stores 0 in is_deleted.
     */
    private int mIsDeleted = 0;

    /**
     * IF NOT EXISTS makes a second call on a database that already has the table leave the table
     * and its rows untouched. The id column is AUTOINCREMENT, which is why insertItemProduct never
     * supplies one.
     */
    public static void createTable(SQLiteDatabase iSqLiteDatabase) {
        iSqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ITEM_PRODUCT + "(" +
                TableItemProductKey.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                TableItemProductKey.CATEGORY_ID + " INTEGER," +
                TableItemProductKey.NAME + " TEXT," +
                TableItemProductKey.ITEM_BYTES + " BLOB, " +
                TableItemProductKey.IS_DELETED + " INTEGER " +
                ")");
    }

    public static void dropTable(SQLiteDatabase iSqLiteDatabase) {
        iSqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEM_PRODUCT);
    }

    /**
     * Writes category, name, blob and deleted flag as a new row and ignores mId, so SQLite assigns
     * the id. insert returns that new row id, or -1 if the insert fails; the passed instance is
     * not updated, so callers that need the id must keep the returned value.
     */
    public static long insertItemProduct(SQLiteDatabase iSqLiteDatabase,
                                         TableItemProduct iTableItemProduct) {
        ContentValues lContentValues = new ContentValues();
        lContentValues.put(TableItemProductKey.CATEGORY_ID, iTableItemProduct.mCategoryId);
        lContentValues.put(TableItemProductKey.NAME, iTableItemProduct.mName);
        lContentValues.put(TableItemProductKey.ITEM_BYTES, iTableItemProduct.mItemBytes);
        lContentValues.put(TableItemProductKey.IS_DELETED, iTableItemProduct.mIsDeleted);

        return iSqLiteDatabase.insert(TABLE_ITEM_PRODUCT, null, lContentValues);
    }

    /**
     * Sets is_deleted on the row whose id is iRowId and returns the number of changed rows: 1 when
     * the row exists and 0 when it does not, since id is the primary key.
     */
    public static int updateItemIsDeleted(SQLiteDatabase iSqLiteDatabase,
                                                  final int iRowId,
                                                  final int iIsDeleted) {
        ContentValues lContentValues = new ContentValues();
        lContentValues.put(TableItemProductKey.IS_DELETED, iIsDeleted);
        int lNumOfModifiedRows = iSqLiteDatabase.update(TABLE_ITEM_PRODUCT, lContentValues,
                TableItemProductKey.ID + " = ?", new String[]{iRowId + ""});
        return lNumOfModifiedRows;
    }

    /**
     * Replaces only the blob of the row with id iRowId and leaves the other columns as stored;
     * returns the changed-row count, 0 for an unknown id.
     */
    public static int updateItemBytes(SQLiteDatabase iSqLiteDatabase,
                                                  final int iRowId,
                                                  final byte[] iItemBytes) {
        ContentValues lContentValues = new ContentValues();
        lContentValues.put(TableItemProductKey.ITEM_BYTES, iItemBytes);
        int lNumOfModifiedRows = iSqLiteDatabase.update(TABLE_ITEM_PRODUCT, lContentValues,
                TableItemProductKey.ID + " = ?", new String[]{iRowId + ""});
        return lNumOfModifiedRows;
    }

    /**
     * The WHERE clause limits the change to rows whose category_id equals iCategoryId, not the
     * whole table. The return value is the number of those rows, for example 3 when the category
     * has three items.
     */
    public static int updateIsDeletedColumnForAllRows(SQLiteDatabase iSqLiteDatabase, int iCategoryId, final int iIsDeleted) {
        ContentValues lContentValues = new ContentValues();
        lContentValues.put(TableItemProductKey.IS_DELETED, iIsDeleted);
        int lNumOfModifiedRows = iSqLiteDatabase.update(TABLE_ITEM_PRODUCT, lContentValues,
                TableItemProductKey.CATEGORY_ID + " = ?", new String[]{iCategoryId + ""});
        return lNumOfModifiedRows;
    }

    /**
     * Writes the same blob into every row of the given category and returns how many rows were
     * changed; rows of other categories keep their bytes.
     */
    public static int updateItemByteColumnForAllRows(SQLiteDatabase iSqLiteDatabase, int iCategoryId, final byte[] iItemBytes) {
        ContentValues lContentValues = new ContentValues();
        lContentValues.put(TableItemProductKey.ITEM_BYTES, iItemBytes);
        int lNumOfModifiedRows = iSqLiteDatabase.update(TABLE_ITEM_PRODUCT, lContentValues,
                TableItemProductKey.CATEGORY_ID + " = ?", new String[]{iCategoryId + ""});
        return lNumOfModifiedRows;
    }

    /**
     * Overwrites category, name, blob and flag of the row whose id equals the instance's mId. If
     * mId matches no row nothing changes, and the row count from update is discarded, so the
     * caller cannot tell.
     */
    public static void updateItemProduct(SQLiteDatabase iSqLiteDatabase,
                                         TableItemProduct iTableItemProduct) {
        ContentValues lContentValues = new ContentValues();
        lContentValues.put(TableItemProductKey.CATEGORY_ID, iTableItemProduct.mCategoryId);
        lContentValues.put(TableItemProductKey.NAME, iTableItemProduct.mName);
        lContentValues.put(TableItemProductKey.ITEM_BYTES, iTableItemProduct.mItemBytes);
        lContentValues.put(TableItemProductKey.IS_DELETED, iTableItemProduct.mIsDeleted);

        iSqLiteDatabase.update(TABLE_ITEM_PRODUCT, lContentValues,
                TableItemProductKey.ID + " = ?", new String[]{iTableItemProduct.mId + ""});
    }

    /**
     * Reads id, category, name and flag for each row of the category, leaving the blob out of this
     * SELECT. It then runs one more query per row through getBytesOfItemById to fill the blob, so
     * a category of n items costs n + 1 queries. Returns an empty list when the category has no
     * rows.
     */
    public synchronized static ArrayList<TableItemProduct> getAllItemsOfCategory(SQLiteDatabase iSqLiteDatabase, int iCategoryId) {
        ArrayList<TableItemProduct> lCategoryList = new ArrayList<>();
        Cursor lCursor = iSqLiteDatabase.rawQuery(String.format(Locale.US, "SELECT %s, %s, %s, %s FROM %s WHERE %s=%d",
                TableItemProductKey.ID, TableItemProductKey.CATEGORY_ID, TableItemProductKey.NAME, TableItemProductKey.IS_DELETED,
                TABLE_ITEM_PRODUCT,
                TableItemProductKey.CATEGORY_ID, iCategoryId), null);
        ALog.e("TableItemProduct", "getAllItemsOfCategory___cateId: " + iCategoryId);
        // Columns are looked up by name, so reordering the SELECT list does not change what the
        // reads below get.
        if (lCursor != null && lCursor.getColumnCount() != 0) {
            if (lCursor.moveToFirst()) {
                do {
                    TableItemProduct lItem = new TableItemProduct();
                    lItem.setId(lCursor.getInt(lCursor.getColumnIndex(TableItemProductKey.ID)));
                    lItem.setCategoryId(lCursor.getInt(lCursor.getColumnIndex(TableItemProductKey.CATEGORY_ID)));
                    lItem.setName(lCursor.getString(lCursor.getColumnIndex(TableItemProductKey.NAME)));
                    lItem.setIsDeleted(lCursor.getInt(lCursor.getColumnIndex(TableItemProductKey.IS_DELETED)));
                    // The blob query uses the id just read from this row, so setId must run before
                    // it.
                    byte[] lItemBytes = getBytesOfItemById(iSqLiteDatabase, lItem.getId());
                    lItem.setItemBytes(lItemBytes);
                    lCategoryList.add(lItem);
                } while (lCursor.moveToNext());
            }

            lCursor.close();
        }
        return lCategoryList;
    }

    /**
     * Does the same work as getAllItemsOfCategory without the per-row blob query, so every
     * returned item has a null blob; it needs one query whatever the category size.
     */
    public synchronized static ArrayList<TableItemProduct> getAllItemsOfCategoryWithoutBytes(SQLiteDatabase iSqLiteDatabase,
                                                                                             int iCategoryId) {
        ArrayList<TableItemProduct> lCategoryList = new ArrayList<>();
        Cursor lCursor = iSqLiteDatabase.rawQuery(String.format(Locale.US, "SELECT %s, %s, %s, %s FROM %s WHERE %s=%d",
                TableItemProductKey.ID, TableItemProductKey.CATEGORY_ID, TableItemProductKey.NAME, TableItemProductKey.IS_DELETED,
                TABLE_ITEM_PRODUCT, TableItemProductKey.CATEGORY_ID,
                iCategoryId), null);

        if (lCursor != null && lCursor.getColumnCount() != 0) {
            if (lCursor.moveToFirst()) {
                do {
                    TableItemProduct lItem = new TableItemProduct();
                    lItem.setId(lCursor.getInt(lCursor.getColumnIndex(TableItemProductKey.ID)));
                    lItem.setCategoryId(lCursor.getInt(lCursor.getColumnIndex(TableItemProductKey.CATEGORY_ID)));
                    lItem.setName(lCursor.getString(lCursor.getColumnIndex(TableItemProductKey.NAME)));
                    lItem.setIsDeleted(lCursor.getInt(lCursor.getColumnIndex(TableItemProductKey.IS_DELETED)));
                    lCategoryList.add(lItem);
                } while (lCursor.moveToNext());
            }

            lCursor.close();
        }
        return lCategoryList;
    }


    /**
     * Returns the blob of the row with id itemId, first by reading the whole value with getBlob.
     * If that read throws, it asks SQLite for the byte length and rebuilds the value from
     * successive substr() slices. For an id that matches no row, both queries find nothing, length
     * stays 0 and an empty array is returned.
     */
    public static byte[] getBytesOfItemById(SQLiteDatabase iSqLiteDatabase, int itemId) {
        Cursor lCursor = iSqLiteDatabase.rawQuery(String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d",
                TableItemProductKey.ITEM_BYTES, TABLE_ITEM_PRODUCT, TableItemProductKey.ID, itemId), null);


        if (lCursor != null && lCursor.getColumnCount() != 0) {
            if (lCursor.moveToFirst()) {
                // A successful read closes the cursor and returns here, so the sliced read below
                // runs only when getBlob throws or no row matched.
                try {
                    byte[] lBlob = lCursor.getBlob(lCursor.getColumnIndex(TableItemProductKey.ITEM_BYTES));
                    lCursor.close();
                    return lBlob;
                } catch (Exception e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
            }
            lCursor.close();
        }


        Cursor lCursor1 =  iSqLiteDatabase.rawQuery(String.format(Locale.US, "SELECT length(%s) FROM %s WHERE %s=%d",
                TableItemProductKey.ITEM_BYTES, TABLE_ITEM_PRODUCT, TableItemProductKey.ID, itemId), null);
        // Stays 0 when no row matches, which leads to a zero-length result array and no slice
        // queries.
        int length = 0;
        if (lCursor1 != null && lCursor1.getColumnCount() != 0) {
            if (lCursor1.moveToFirst()) {
                // The unaliased result column is named by its expression text, so this literal has
                // to match length(ITEM_BYTES) exactly.
                length = lCursor1.getInt(lCursor1.getColumnIndex("length(item_bytes)"));
                ALog.e("length", "" + length);
            }
            lCursor1.close();
        }


        // Read the blob piece by piece with substr(), length1 bytes per query
        byte[] lBytes = new byte[length];
        // SQLite's substr counts blobs in bytes from position 1, so i is the 1-based start of a
        // slice and i - 1 its offset in lBytes. For a 2,500,000-byte blob the loop asks for starts
        // 1, 1000001 and 2000001, and the last slice returns the remaining 500,000 bytes, copied
        // at offset 2,000,000.
        int length1 = 1000000;
        int i = 1;
        while (i <= length) {
            String s = String.format(Locale.US, "substr(%s,%d,%d)", TableItemProductKey.ITEM_BYTES, i, length1) ;
            Cursor lCursor2 = iSqLiteDatabase.rawQuery(String.format(Locale.US, "SELECT " + s +  " FROM %s WHERE %s=%d", TABLE_ITEM_PRODUCT, TableItemProductKey.ID, itemId), null);
            if (lCursor2 != null && lCursor2.getColumnCount() != 0) {
                if (lCursor2.moveToFirst()) {
                    // The slice column is read by its expression text too, which is why the same
                    // string s builds both the SELECT and this lookup.
                    byte[] byte1 = lCursor2.getBlob(lCursor2.getColumnIndex(s));
                    ALog.e("byte1.length", "" + byte1.length);
                    System.arraycopy(byte1, 0, lBytes, i - 1, byte1.length);
                }
                lCursor2.close();
            }
            i += length1;
        }
        ALog.e("bytes.length", "" + lBytes.length);
        return lBytes;
    }

    /**
     * Returns null when no row has this id; otherwise the result's id comes from the argument, not
     * the row. If any column read throws, it re-reads category, name and flag without the blob. It
     * then takes the bytes from getBytesOfItemById, which can fall back to sliced reads.
     */
    public static TableItemProduct getItemById(SQLiteDatabase iSqLiteDatabase, int itemId) {
        String query = "SELECT * FROM " + TABLE_ITEM_PRODUCT + " WHERE " +
                TableItemProductKey.ID + "=" + itemId + " LIMIT 1";

        Cursor lCursor = iSqLiteDatabase.rawQuery(query, null);
        TableItemProduct lTableItemProduct = null;
        if (lCursor.moveToFirst()) {
            lTableItemProduct = new TableItemProduct();
            lTableItemProduct.setId(itemId);
            try {
                lTableItemProduct.setCategoryId(lCursor.getInt(lCursor.getColumnIndex(TableItemProductKey.CATEGORY_ID)));
                lTableItemProduct.setName(lCursor.getString(lCursor.getColumnIndex(TableItemProductKey.NAME)));
                lTableItemProduct.setIsDeleted(lCursor.getInt(lCursor.getColumnIndex(TableItemProductKey.IS_DELETED)));

                byte[] lItemBytes = lCursor.getBlob(lCursor.getColumnIndex(TableItemProductKey.ITEM_BYTES));
                lTableItemProduct.setItemBytes(lItemBytes);
            } catch (Exception e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
                Cursor lCursor1 =  iSqLiteDatabase.rawQuery(String.format(Locale.US, "SELECT %s, %s, %s FROM %s WHERE %s=%d LIMIT 1",
                        TableItemProductKey.CATEGORY_ID,
                        TableItemProductKey.NAME,
                        TableItemProductKey.IS_DELETED,
                        TABLE_ITEM_PRODUCT, TableItemProductKey.ID, itemId), null);
                if (lCursor1.moveToFirst()) {
                    lTableItemProduct.setCategoryId(lCursor1.getInt(lCursor1.getColumnIndex(TableItemProductKey.CATEGORY_ID)));
                    lTableItemProduct.setName(lCursor1.getString(lCursor1.getColumnIndex(TableItemProductKey.NAME)));
                    lTableItemProduct.setIsDeleted(lCursor1.getInt(lCursor1.getColumnIndex(TableItemProductKey.IS_DELETED)));
                    byte[] bytes = getBytesOfItemById(iSqLiteDatabase, itemId);
                    lTableItemProduct.setItemBytes(bytes);
                }
                lCursor1.close();
            }
        }
        lCursor.close();
        return lTableItemProduct;
    }


    /**
     * Binds the name as a query argument and maps the first matching row, blob included, with a
     * single getBlob read; returns null when no row has that name. Without ORDER BY, which of
     * several same-named rows comes first is up to SQLite.
     */
    public static TableItemProduct getItemByName(SQLiteDatabase iSqLiteDatabase, String itemName) {
        Cursor lCursor = iSqLiteDatabase.rawQuery(String.format("SELECT * FROM %s WHERE %s=?",
                TABLE_ITEM_PRODUCT, TableItemProductKey.NAME), new String[] {itemName});

        TableItemProduct lTableItemProduct = null;
        if (lCursor.moveToFirst()) {
            lTableItemProduct = new TableItemProduct();
            lTableItemProduct.setId(lCursor.getInt(lCursor.getColumnIndex(TableItemProductKey.ID)));
            lTableItemProduct.setCategoryId(lCursor.getInt(lCursor.getColumnIndex(TableItemProductKey.CATEGORY_ID)));
            lTableItemProduct.setName(lCursor.getString(lCursor.getColumnIndex(TableItemProductKey.NAME)));
            lTableItemProduct.setItemBytes(lCursor.getBlob(lCursor.getColumnIndex(TableItemProductKey.ITEM_BYTES)));
            lTableItemProduct.setIsDeleted(lCursor.getInt(lCursor.getColumnIndex(TableItemProductKey.IS_DELETED)));
        }
        lCursor.close();
        return lTableItemProduct;
    }

    /**
     * Matches both category and name and returns the first match with its blob, or null. The name
     * is bound as an argument; the category is formatted into the SQL as an integer.
     */
    public static TableItemProduct getItemProduct(SQLiteDatabase iSqLiteDatabase, int categoryId, String name) {
        String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s=%d AND %s=?",
                TABLE_ITEM_PRODUCT,
                TableItemProductKey.CATEGORY_ID, categoryId,
                TableItemProductKey.NAME);
        // String.valueOf turns a null name into the text "null", so a null argument searches for
        // that literal name.
        Cursor lCursor = iSqLiteDatabase.rawQuery(query, new String[]{String.valueOf(name)});

        TableItemProduct lTableItemProduct = null;
        if (lCursor != null && lCursor.moveToFirst()) {
            lTableItemProduct = new TableItemProduct();
            lTableItemProduct.setId(lCursor.getInt(lCursor.getColumnIndex(TableItemProductKey.ID)));
            lTableItemProduct.setCategoryId(lCursor.getInt(lCursor.getColumnIndex(TableItemProductKey.CATEGORY_ID)));
            lTableItemProduct.setName(lCursor.getString(lCursor.getColumnIndex(TableItemProductKey.NAME)));
            lTableItemProduct.setItemBytes(lCursor.getBlob(lCursor.getColumnIndex(TableItemProductKey.ITEM_BYTES)));
            lTableItemProduct.setIsDeleted(lCursor.getInt(lCursor.getColumnIndex(TableItemProductKey.IS_DELETED)));
        }
        lCursor.close();

        return lTableItemProduct;
    }

    /**
     * Removes every row of the category outright, unlike the is_deleted updates, which keep the
     * rows in place.
     */
    public static void deleteAllItemOfCategory(SQLiteDatabase iSqLiteDatabase, int catetoryId) {
        iSqLiteDatabase.delete(TABLE_ITEM_PRODUCT, TableItemProductKey.CATEGORY_ID + " = ?", new String[]{catetoryId + ""});
    }

    /**
     * Counts all rows of the category, including those with is_deleted set; count(*) yields 0 when
     * none match.
     */
    public synchronized static int countItemsOfCategory(SQLiteDatabase iSqLiteDatabase, int categoryId) {
        Cursor lCursor = iSqLiteDatabase.rawQuery("SELECT count(*) as cnt FROM " + TABLE_ITEM_PRODUCT +
                " WHERE " + TableItemProductKey.CATEGORY_ID + "=" + categoryId, null);

        int lCount = 0;
        if (lCursor != null && lCursor.getColumnCount() != 0) {
            if (lCursor.moveToFirst()) {
                lCount = lCursor.getInt(lCursor.getColumnIndex("cnt"));
            }
            lCursor.close();
        }

        return lCount;
    }

    /**
     * Returns ID_NONE when nothing matches.
     */
    public static int getIdOfItemProduct(SQLiteDatabase iSqLiteDatabase, int categoryId, String name) {
        // Selects only the id column, so no blob is loaded; as in getItemProduct, a null name is
        // searched as the text "null".
        Cursor lCursor = iSqLiteDatabase.rawQuery(String.format(Locale.US, "SELECT %s FROM %s WHERE %s=%d AND %s=?",
                TableItemProductKey.ID,
                TABLE_ITEM_PRODUCT,
                TableItemProductKey.CATEGORY_ID, categoryId,
                TableItemProductKey.NAME), new String[]{String.valueOf(name)});



        int id = ID_NONE;
        if (lCursor != null && lCursor.moveToFirst()) {
            id = lCursor.getInt(lCursor.getColumnIndex(TableItemProductKey.ID));
        }
        lCursor.close();
        return id;
    }

    /**
     * Scans the category's rows and returns the blob of the first row whose name contains
     * "thumbnail" but not "_gray", for example "x_thumbnail" but not "x_thumbnail_gray". Returns
     * null when no row qualifies. A row whose read throws is logged and the scan moves on.
     */
    public static byte[] getMaskThumbnail(SQLiteDatabase iSqLiteDatabase, int iCategoryId) {
        Cursor lCursor = iSqLiteDatabase.rawQuery(String.format(Locale.US, "SELECT * FROM %s WHERE %s=%d",
                TABLE_ITEM_PRODUCT,
                TableItemProductKey.CATEGORY_ID, iCategoryId), null);

        if (lCursor != null && lCursor.getColumnCount() != 0) {
            do {
                try {
                    if (!lCursor.getString(lCursor.getColumnIndex(TableItemProductKey.NAME)).contains("_gray") && lCursor.getString(lCursor.getColumnIndex(TableItemProductKey.NAME)).contains("thumbnail")) {
                        byte[] lItemBytes = lCursor.getBlob(lCursor.getColumnIndex(TableItemProductKey.ITEM_BYTES));
                        // Closed here because the early return skips the close after the loop.
                        lCursor.close();
                        return lItemBytes;
                    }
                } catch (Exception e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }

            } while (lCursor.moveToNext());
            lCursor.close();
        }
        return null;
    }

    /**
     * Returns the blob of the first row in the category whose name contains "thumbnail_gray", or
     * null if there is none. A read that throws on a row is logged and the scan continues to the
     * next row.
     */
    public static byte[] getMaskGrayThumbnail(SQLiteDatabase iSqLiteDatabase, int iCategoryId) {
        Cursor lCursor = iSqLiteDatabase.rawQuery(String.format(Locale.US, "SELECT * FROM %s WHERE %s=%d",
                TABLE_ITEM_PRODUCT,
                TableItemProductKey.CATEGORY_ID, iCategoryId), null);

        if (lCursor != null && lCursor.getColumnCount() != 0) {

            do {
                try {
                    if (lCursor.getString(lCursor.getColumnIndex(TableItemProductKey.NAME)).contains("thumbnail_gray")) {
                        byte[] lItemBytes = lCursor.getBlob(lCursor.getColumnIndex(TableItemProductKey.ITEM_BYTES));
                        // Closed before the early return, since the close after the loop does not
                        // run on this path.
                        lCursor.close();
                        return lItemBytes;
                    }
                } catch (Exception e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }

            } while (lCursor.moveToNext());
            lCursor.close();

        }
        return null;
    }

    /**
     * Logs id, category and name at debug level; the blob and the deleted flag are not printed.
     */
    public void printf() {
        ALog.d("TableItemProduct", "id: " + mId + ", categoryId: " + mCategoryId + ", name: " + mName);
    }

    public void setIsDeleted(int iIsDeleted) {
        mIsDeleted = iIsDeleted;
    }

    public int getIsDeleted() {
        return mIsDeleted;
    }

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryId(int mCategoryId) {
        this.mCategoryId = mCategoryId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public byte[] getItemBytes() {
        return mItemBytes;
    }

    public void setItemBytes(byte[] mItemBytes) {
        this.mItemBytes = mItemBytes;
    }

    /**
     * Returned by getIdOfItemProduct on a miss. The ids insertItemProduct lets AUTOINCREMENT
     * assign start at 1, so -1 never equals one of them.
     */
    public static final int ID_NONE = -1;
}
