/*
 * Maps rows of the item_category SQLite table to plain objects and back. Static methods create or
 * drop the table, insert or update rows from an instance, and read rows into new instances through
 * the setters. Most list readers filter by the shared SessionData.PRODUCT_TYPE value. They query
 * ids in descending order and put each match at the front, so their lists come out in ascending id
 * order. Removal is mostly soft: a flag is set and preview bytes are cleared, and readers skip
 * flagged rows. Expiry compares whole days since download with a row's duration, and it also marks
 * that category's rows in TableItemProduct.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.db.table;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.db.DatabaseManager;
import jp.co.veldavik.android.papelook.hellokittycollage.utils.SessionData;

/**
 * Each instance mirrors one row. Readers fill the fields through setters, and insertItemCategory
 * and updateItemCategory read the fields directly. Instances hold no database handle: every static
 * method works on the SQLiteDatabase it is given, so opening the database and running transactions
 * are up to the caller.
 */
public class TableItemCategory {

	/**
	 * Table name used by every query here except getCategoryeById, which writes item_category
	 * literally into its SQL, so renaming the table means changing both places.
	 */
	public static final String TABLE_ITEM_CATEGORY = "item_category";

	/**
	 * Row id chosen by AUTOINCREMENT. insertItemCategory ignores it, while updates and single-row
	 * readers use it as the key.
	 */
	private int mId;
	private String mName;
	private String mOwner;
	/**
	 * Preview image bytes. The WithoutBytes readers leave this null because they never select the
	 * blob.
	 */
	private byte[] mPreview;
	private String mSellType;
	/**
	 * The sell range is declared TIMESTAMP in the schema but is written and read as plain strings,
	 * with no parsing here.
	 */
	private String mSellFrom;
	private String mSellTo;
	/**
	 * Days a category stays usable after download. getAllExpiredCategoriesWithoutBytes treats zero
	 * or a negative value as no limit.
	 */
	private int mDuration;
	private String mProductIdentifier;
	private String mProductType;
	/**
	 * Milliseconds since the epoch, because expiry subtracts this value from
	 * System.currentTimeMillis().
	 */
	private long mDownloadedTime;
	private long mUpdateTime;
	/**
	 * Both flags start at 0, so an object built without setting them is inserted as neither
	 * deleted nor default. Object readers treat any value above 0 as set, but getAllDeletedCateIds
	 * and the identifier lists compare against exactly 1.
	 */
	private int mIsDeleted = 0;
	private int mIsDefault = 0;
	
	public static void createTable(SQLiteDatabase db) {
		// IF NOT EXISTS makes repeat calls harmless, but it also means a changed column list is
		// never applied to an existing table. dropTable must run first, and that discards the
		// rows.
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_ITEM_CATEGORY + "(" //
				+ TableItemCategoryKey.ID + " INTEGER PRIMARY KEY AUTOINCREMENT," //
				+ TableItemCategoryKey.NAME + " TEXT," //
				+ TableItemCategoryKey.OWNER + " TEXT," //
				+ TableItemCategoryKey.PREVIEW + " BLOB," //
				+ TableItemCategoryKey.SELL_TYPE + " TEXT," //
				+ TableItemCategoryKey.SELL_FROM + " TIMESTAMP," //
				+ TableItemCategoryKey.SELL_TO + " TIMESTAMP," //
				+ TableItemCategoryKey.DURATION + " INTEGER," //
				+ TableItemCategoryKey.PRODUCT_IDENTIFIER + " TEXT," //
				+ TableItemCategoryKey.PRODUCT_TYPE + " TEXT," //
				+ TableItemCategoryKey.DOWNLOAD_TIME + " INTEGER," //
				+ TableItemCategoryKey.IS_DELETED + " INTEGER," //
				+ TableItemCategoryKey.UPDATE_TIME + " INTEGER," //
				+ TableItemCategoryKey.IS_DEFAULT + " INTEGER" //
				+ ")";
		db.execSQL(sql);
	}

	public static void dropTable(SQLiteDatabase db) {
		String sql = "DROP TABLE IF EXISTS " + TABLE_ITEM_CATEGORY;
		db.execSQL(sql);
	}

	/**
	 * Writes every field except mId and lets AUTOINCREMENT choose the id. Returns the new row id,
	 * or -1 when SQLiteDatabase.insert reports a failure. A null mPreview is stored as NULL.
	 */
	public static long insertItemCategory(SQLiteDatabase db, TableItemCategory item) {
		ContentValues value = new ContentValues();
		value.put(TableItemCategoryKey.NAME, item.mName);
		value.put(TableItemCategoryKey.OWNER, item.mOwner);
		value.put(TableItemCategoryKey.PREVIEW, item.mPreview);
		value.put(TableItemCategoryKey.SELL_TYPE, item.mSellType);
		value.put(TableItemCategoryKey.SELL_FROM, item.mSellFrom);
		value.put(TableItemCategoryKey.SELL_TO, item.mSellTo);
		value.put(TableItemCategoryKey.DURATION, item.mDuration);
		value.put(TableItemCategoryKey.PRODUCT_IDENTIFIER, item.mProductIdentifier);
		value.put(TableItemCategoryKey.PRODUCT_TYPE, item.mProductType);
		value.put(TableItemCategoryKey.DOWNLOAD_TIME, item.mDownloadedTime);
		value.put(TableItemCategoryKey.UPDATE_TIME, item.mUpdateTime);

		value.put(TableItemCategoryKey.IS_DELETED, item.mIsDeleted);
		value.put(TableItemCategoryKey.IS_DEFAULT, item.mIsDefault);

		return db.insert(TABLE_ITEM_CATEGORY, null, value);
	}

	/**
	 * Overwrites every column of the row whose id equals item.mId, so the caller must pass a fully
	 * loaded object. Fields left unset, such as the preview of an object from a WithoutBytes
	 * reader, overwrite the stored values with null or 0. The count returned by update is
	 * discarded.
	 */
	public static void updateItemCategory(SQLiteDatabase db, TableItemCategory item) {
		ContentValues value = new ContentValues();
		value.put(TableItemCategoryKey.NAME, item.mName);
		value.put(TableItemCategoryKey.OWNER, item.mOwner);
		value.put(TableItemCategoryKey.PREVIEW, item.mPreview);
		value.put(TableItemCategoryKey.SELL_TYPE, item.mSellType);
		value.put(TableItemCategoryKey.SELL_FROM, item.mSellFrom);
		value.put(TableItemCategoryKey.SELL_TO, item.mSellTo);
		value.put(TableItemCategoryKey.DURATION, item.mDuration);
		value.put(TableItemCategoryKey.PRODUCT_IDENTIFIER, item.mProductIdentifier);
		value.put(TableItemCategoryKey.PRODUCT_TYPE, item.mProductType);
		value.put(TableItemCategoryKey.DOWNLOAD_TIME, item.mDownloadedTime);
		value.put(TableItemCategoryKey.UPDATE_TIME, item.mUpdateTime);
		value.put(TableItemCategoryKey.IS_DELETED, item.mIsDeleted);
		value.put(TableItemCategoryKey.IS_DEFAULT, item.mIsDefault);

		db.update(TABLE_ITEM_CATEGORY, value, TableItemCategoryKey.ID + " = ?", new String[] { item.mId + "" });
	}

	/**
	 * Changes only the download time of one row, found by id. Returns the number of rows changed,
	 * which is 0 when the id is absent.
	 */
	public static int updateDownloadedTime(SQLiteDatabase db, int id, long downloadedTime) {
		ContentValues value = new ContentValues();
		value.put(TableItemCategoryKey.DOWNLOAD_TIME, downloadedTime);
		return db.update(TABLE_ITEM_CATEGORY, value, TableItemCategoryKey.ID + " = ?", new String[] { id + "" });
	}

	/**
	 * The match is on product identifier rather than id, so every row sharing that identifier gets
	 * the new time, and the returned count includes them all.
	 */
	public static int updateUpdatedTime(SQLiteDatabase db, String id, long updadedTime) {
		ContentValues value = new ContentValues();
		value.put(TableItemCategoryKey.UPDATE_TIME, updadedTime);
		return db.update(TABLE_ITEM_CATEGORY, value, TableItemCategoryKey.PRODUCT_IDENTIFIER + " = ?", new String[] { id });
	}

	/**
	 * Sets the flag on one category row only. Its products are not touched here;
	 * getAllExpiredCategoriesWithoutBytes performs that cascade.
	 */
	public static int updateIsDeleted(SQLiteDatabase db, int id, int isDeleted) {
		ContentValues value = new ContentValues();
		value.put(TableItemCategoryKey.IS_DELETED, isDeleted);
		return db.update(TABLE_ITEM_CATEGORY, value, TableItemCategoryKey.ID + " = ?", new String[] { id + "" });
	}

	/**
	 * Passing null clears the stored preview, which is how expired categories drop their image.
	 */
	public static int updatePreviewBytes(SQLiteDatabase db, int id, byte[] bytes) {
		ContentValues value = new ContentValues();
		value.put(TableItemCategoryKey.PREVIEW, bytes);
		return db.update(TABLE_ITEM_CATEGORY, value, TableItemCategoryKey.ID + " = ?", new String[] { id + "" });
	}

	/**
	 * Returns the first matching row as a full object, preview included, or null when nothing
	 * matches. If reading a column throws, the error is logged and the object is still returned,
	 * holding only the fields set before the failure.
	 */
	public static final TableItemCategory getItemCategoryByIdentifier(SQLiteDatabase db, String productIdentifier) {
		TableItemCategory item = null;

		String sqlQuery = String.format("SELECT * FROM %s WHERE %s=?", TABLE_ITEM_CATEGORY, TableItemCategoryKey.PRODUCT_IDENTIFIER);
		Cursor cursor = db.rawQuery(sqlQuery, new String[] { productIdentifier });
		if (cursor != null && cursor.moveToFirst()) {
			try {
				item = new TableItemCategory();

				item.setId(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.ID)));
				item.setName(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.NAME)));
				item.setOwner(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.OWNER)));
				item.setPreview(cursor.getBlob(cursor.getColumnIndex(TableItemCategoryKey.PREVIEW)));
				item.setSellType(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.SELL_TYPE)));
				item.setSellFrom(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.SELL_FROM)));
				item.setSellTo(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.SELL_TO)));
				item.setDuration(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.DURATION)));
				item.setProductIdentifier(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.PRODUCT_IDENTIFIER)));
				item.setProductType(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.PRODUCT_TYPE)));
				item.setDownloadedTime(cursor.getLong(cursor.getColumnIndex(TableItemCategoryKey.DOWNLOAD_TIME)));
				item.setUpdateTime(cursor.getLong(cursor.getColumnIndex(TableItemCategoryKey.UPDATE_TIME)));

				item.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.IS_DELETED)));
				item.setIsDefault(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.IS_DEFAULT)));

			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
		}

		cursor.close();

		return item;
	}
	
	/**
	 * Returns the highest id among rows of the given product type: ids 2, 7 and 4 give 7. It
	 * returns -1 when no row matches or the query throws. The finally block closes the cursor even
	 * after an exception.
	 */
	public static int getLastFileIdByProductType(SQLiteDatabase db, String productType) {
		String sqlQuery = "SELECT " + TableItemCategoryKey.ID + " FROM " + TABLE_ITEM_CATEGORY 
		+ " WHERE " + TableItemCategoryKey.PRODUCT_TYPE + " =? ORDER BY "
		+ TableItemCategoryKey.ID + " DESC  LIMIT 1";

		ALog.i("getLastFileIdByProductType", sqlQuery);
		Cursor cursor = null;
		int id = -1;
		try {
			cursor = db.rawQuery(sqlQuery, new String[] { productType });
			if (cursor.moveToFirst()) {
				id = cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.ID));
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
	
	/**
	 * Same as the two-argument form, with deleted rows left out.
	 */
	public static ArrayList<TableItemCategory> getAllItemCategories(SQLiteDatabase db) {
		return getAllItemCategories(db, false);
	}

	/**
	 * Reads every column, preview included, of the rows whose product type equals
	 * SessionData.PRODUCT_TYPE. The result therefore depends on that shared static being set
	 * before the call.
	 */
	public static ArrayList<TableItemCategory> getAllItemCategories(SQLiteDatabase db, boolean isWithDeleteItem) {
		ArrayList<TableItemCategory> arrItems = new ArrayList<TableItemCategory>();
		TableItemCategory item = null;

		String sqlQuery = "select * from " + TABLE_ITEM_CATEGORY + " WHERE "
		+ TableItemCategoryKey.PRODUCT_TYPE + "= ? ORDER BY ID DESC";
		
		Cursor cursor = db.rawQuery(sqlQuery, new String[] {SessionData.PRODUCT_TYPE});
		if (cursor != null && cursor.moveToFirst()) {
			do {
				try {
					item = new TableItemCategory();

					item.setId(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.ID)));
					item.setName(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.NAME)));
					item.setOwner(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.OWNER)));
					item.setPreview(cursor.getBlob(cursor.getColumnIndex(TableItemCategoryKey.PREVIEW)));
					item.setSellType(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.SELL_TYPE)));
					item.setSellFrom(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.SELL_FROM)));
					item.setSellTo(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.SELL_TO)));
					item.setDuration(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.DURATION)));
					item.setProductIdentifier(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.PRODUCT_IDENTIFIER)));
					item.setProductType(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.PRODUCT_TYPE)));
					item.setDownloadedTime(cursor.getLong(cursor.getColumnIndex(TableItemCategoryKey.DOWNLOAD_TIME)));
					item.setUpdateTime(cursor.getLong(cursor.getColumnIndex(TableItemCategoryKey.UPDATE_TIME)));

					item.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.IS_DELETED)));
					item.setIsDefault(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.IS_DEFAULT)));

					// A row is kept if it is not deleted or deleted rows are wanted, and in either
					// case only if it is not a default row. For example, is_deleted 1 with
					// is_default 0 passes only when isWithDeleteItem is true, and is_default 1
					// never passes.
					if ((item.getIsDeleted() <= 0 || isWithDeleteItem) && item.getIsDefault() <= 0) {
						// Rows arrive in descending id order and each is put at the front, so the
						// list ends up ascending: ids 9, 5, 2 give [2, 5, 9].
						arrItems.add(0, item);
					}
				} catch (Exception e) {
					// A failure on one row is logged and only that row is skipped; the loop moves
					// on to the next.
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			} while (cursor.moveToNext());
		}

		cursor.close();

		return arrItems;
	}

	/**
	 * Returns flagged categories of the session product type that still hold a preview, in
	 * ascending id order. Default rows are not excluded here.
	 */
	public static ArrayList<TableItemCategory> getAllDeletedItemCategories(SQLiteDatabase db) {
		ArrayList<TableItemCategory> arrItems = new ArrayList<TableItemCategory>();
		TableItemCategory item = null;

		String sqlQuery = "select * from " + TABLE_ITEM_CATEGORY + " WHERE "
		+ TableItemCategoryKey.PRODUCT_TYPE + "= ? ORDER BY ID DESC";
		
		Cursor cursor = db.rawQuery(sqlQuery, new String[] {SessionData.PRODUCT_TYPE});
		if (cursor != null && cursor.moveToFirst()) {
			do {
				try {
					item = new TableItemCategory();

					item.setId(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.ID)));
					item.setName(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.NAME)));
					item.setOwner(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.OWNER)));
					item.setPreview(cursor.getBlob(cursor.getColumnIndex(TableItemCategoryKey.PREVIEW)));
					item.setSellType(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.SELL_TYPE)));
					item.setSellFrom(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.SELL_FROM)));
					item.setSellTo(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.SELL_TO)));
					item.setDuration(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.DURATION)));
					item.setProductIdentifier(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.PRODUCT_IDENTIFIER)));
					item.setProductType(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.PRODUCT_TYPE)));
					item.setDownloadedTime(cursor.getLong(cursor.getColumnIndex(TableItemCategoryKey.DOWNLOAD_TIME)));
					item.setUpdateTime(cursor.getLong(cursor.getColumnIndex(TableItemCategoryKey.UPDATE_TIME)));

					item.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.IS_DELETED)));
					item.setIsDefault(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.IS_DEFAULT)));

					if (item.getIsDeleted() > 0) {
						// Rows whose preview has been cleared, as expiry does, are left out even
						// though they are flagged.
						if(item.getPreview() != null) {
							arrItems.add(0, item);
						}
					}
				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			} while (cursor.moveToNext());
		}

		cursor.close();

		return arrItems;
	}

	/**
	 * Lists the unflagged categories of the session product type without loading previews. Rows
	 * are grouped by identifier and default flag, and the groups are joined after the loop.
	 */
	public static ArrayList<TableItemCategory> getAllItemCategoriesWithoutBytes(SQLiteDatabase db) {
		ArrayList<TableItemCategory> arrItems = new ArrayList<TableItemCategory>();
		ArrayList<TableItemCategory> defItems = new ArrayList<TableItemCategory>();
		ArrayList<TableItemCategory> fontItems = new ArrayList<TableItemCategory>();
		TableItemCategory startPageItem = null;

		ArrayList<String> listIncludedIdentifier = new ArrayList<String>();
		// Copied into an ArrayList only to use contains. Matching is exact and case-sensitive
		// against the decoded identifier.
		listIncludedIdentifier.addAll(Arrays.asList(DatabaseManager.LIST_OLD_FONT_DEFAULT_PRODUCT_ID));

		// The preview blob is left out of the selected columns
		String sqlQuery = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s=? ORDER BY %s DESC ", //
				TableItemCategoryKey.ID, //
				TableItemCategoryKey.NAME, //
				TableItemCategoryKey.OWNER, //
				TableItemCategoryKey.SELL_TYPE, //
				TableItemCategoryKey.SELL_FROM, //
				TableItemCategoryKey.SELL_TO, //
				TableItemCategoryKey.DURATION, //
				TableItemCategoryKey.PRODUCT_IDENTIFIER, //
				TableItemCategoryKey.PRODUCT_TYPE, //
				TableItemCategoryKey.DOWNLOAD_TIME, //
				TableItemCategoryKey.IS_DELETED, //
				TableItemCategoryKey.IS_DEFAULT, //
				TableItemCategoryKey.UPDATE_TIME, //

				TABLE_ITEM_CATEGORY, //
				TableItemCategoryKey.PRODUCT_TYPE, //
				TableItemCategoryKey.ID //
		);
		Cursor cursor = db.rawQuery(sqlQuery, new String[] { SessionData.PRODUCT_TYPE });
		if (cursor != null && cursor.moveToFirst()) {
			do {
				try {
					TableItemCategory item = new TableItemCategory();

					item.setId(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.ID)));
					item.setName(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.NAME)));
					item.setOwner(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.OWNER)));
					item.setSellType(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.SELL_TYPE)));
					item.setSellFrom(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.SELL_FROM)));
					item.setSellTo(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.SELL_TO)));
					item.setDuration(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.DURATION)));
					item.setProductIdentifier(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.PRODUCT_IDENTIFIER)));
					item.setProductType(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.PRODUCT_TYPE)));
					item.setDownloadedTime(cursor.getLong(cursor.getColumnIndex(TableItemCategoryKey.DOWNLOAD_TIME)));
					item.setUpdateTime(cursor.getLong(cursor.getColumnIndex(TableItemCategoryKey.UPDATE_TIME)));

					item.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.IS_DELETED)));
					item.setIsDefault(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.IS_DEFAULT)));

					// Flagged rows are dropped from every group. Identifiers are URL-decoded
					// before matching, so a stored percent-encoded form still matches its plain
					// entry. An exception while reading or decoding a row skips only that row.
					if (item.getIsDeleted() <= 0) {
						String tmpIdentifier = URLDecoder.decode(item.getProductIdentifier(), "utf-8");
						if (listIncludedIdentifier.contains(tmpIdentifier)) {
							fontItems.add(0, item);
						} else if (tmpIdentifier.equals("{24E84993-237E-495E-78EE-665E776AE05D}")) {
							// Only one start item is kept. If several rows decode to this fixed
							// identifier, the one read last wins, which is the one with the lowest
							// id.
							startPageItem = item;
						} else if (item.getIsDefault() > 0) {
							defItems.add(0, item);
						} else {
							arrItems.add(0, item);
						}
					}
				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			} while (cursor.moveToNext());
		}

		cursor.close();

		// Order: start page item, font items, default items, then the rest
		arrItems.addAll(0, defItems);
		// Each addAll(0, ...) places its group ahead of what is already there, and the start item
		// then takes index 0. For example, rest [7], defaults [3] and fonts [1, 2] give [start, 1,
		// 2, 3, 7].
		arrItems.addAll(0, fontItems);
		if (startPageItem != null) {
			arrItems.add(0, startPageItem);
		}

		return arrItems;
	}

	/**
	 * Ids of categories of the session product type whose is_deleted equals 1, highest id first,
	 * since ids are appended without being reversed. Only a flag of exactly 1 matches, unlike the
	 * greater-than-zero checks in the object readers.
	 */
	public static ArrayList<Integer> getAllDeletedCateIds(SQLiteDatabase db) {
		ArrayList<Integer> arrItems = new ArrayList<Integer>();
		int items = -1;

		String sqlQuery = "select " + TableItemCategoryKey.ID  + " from " + TABLE_ITEM_CATEGORY + " WHERE "
				+ TableItemCategoryKey.PRODUCT_TYPE + "= ? AND "
				+ TableItemCategoryKey.IS_DELETED + "='1' ORDER BY ID DESC";

		Cursor cursor = db.rawQuery(sqlQuery, new String[] {SessionData.PRODUCT_TYPE});
		if (cursor != null && cursor.moveToFirst()) {
			do {
					items = cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.ID));
					arrItems.add(items);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return arrItems;
	}
	
	/**
	 * Uses the same grouping as the one-argument form, but for the given product type and with a
	 * different fixed start identifier. A change to the grouping has to be made in both methods.
	 */
	public static ArrayList<TableItemCategory> getAllItemCategoriesWithoutBytes(SQLiteDatabase db, String productType) {
		ArrayList<TableItemCategory> arrItems = new ArrayList<TableItemCategory>();
		ArrayList<TableItemCategory> defItems = new ArrayList<TableItemCategory>();
		ArrayList<TableItemCategory> fontItems = new ArrayList<TableItemCategory>();
		TableItemCategory startPageItem = null;

		ArrayList<String> listIncludedIdentifier = new ArrayList<String>();
		listIncludedIdentifier.addAll(Arrays.asList(DatabaseManager.LIST_OLD_FONT_DEFAULT_PRODUCT_ID));

		String sqlQuery = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s=? ORDER BY %s DESC ", //
				TableItemCategoryKey.ID, //
				TableItemCategoryKey.NAME, //
				TableItemCategoryKey.OWNER, //
				TableItemCategoryKey.SELL_TYPE, //
				TableItemCategoryKey.SELL_FROM, //
				TableItemCategoryKey.SELL_TO, //
				TableItemCategoryKey.DURATION, //
				TableItemCategoryKey.PRODUCT_IDENTIFIER, //
				TableItemCategoryKey.PRODUCT_TYPE, //
				TableItemCategoryKey.DOWNLOAD_TIME, //
				TableItemCategoryKey.IS_DELETED, //
				TableItemCategoryKey.IS_DEFAULT, //
				TableItemCategoryKey.UPDATE_TIME, //
				TABLE_ITEM_CATEGORY, //
				TableItemCategoryKey.PRODUCT_TYPE, //
				TableItemCategoryKey.ID //
		);

		Cursor cursor = db.rawQuery(sqlQuery, new String[] { productType });
		if (cursor != null && cursor.moveToFirst()) {
			do {
				try {
					TableItemCategory item = new TableItemCategory();

					item.setId(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.ID)));
					item.setName(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.NAME)));
					item.setOwner(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.OWNER)));
					item.setSellType(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.SELL_TYPE)));
					item.setSellFrom(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.SELL_FROM)));
					item.setSellTo(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.SELL_TO)));
					item.setDuration(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.DURATION)));
					item.setProductIdentifier(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.PRODUCT_IDENTIFIER)));
					item.setProductType(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.PRODUCT_TYPE)));
					item.setDownloadedTime(cursor.getLong(cursor.getColumnIndex(TableItemCategoryKey.DOWNLOAD_TIME)));
					item.setUpdateTime(cursor.getLong(cursor.getColumnIndex(TableItemCategoryKey.UPDATE_TIME)));

					item.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.IS_DELETED)));
					item.setIsDefault(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.IS_DEFAULT)));

					if (item.getIsDeleted() <= 0) {
						String tmpIdentifier = URLDecoder.decode(item.getProductIdentifier(), "utf-8");
						if (listIncludedIdentifier.contains(tmpIdentifier)) {
							fontItems.add(0, item);
						} else if (tmpIdentifier.equals("{8107BF1C-E5B8-2773-4DAA-7AC6033AD49C}")) {
							startPageItem = item;
						} else if (item.getIsDefault() > 0) {
							defItems.add(0, item);
						} else {
							arrItems.add(0, item);
						}
					}
				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			} while (cursor.moveToNext());
		}

		cursor.close();

		arrItems.addAll(0, defItems);
		arrItems.addAll(0, fontItems);
		if (startPageItem != null) {
			arrItems.add(0, startPageItem);
		}

		return arrItems;
	}

	/**
	 * Returns the preview of one row. It first reads the whole value; if that throws or no row is
	 * found, it reads the value again in 1,000,000-byte slices. A stored NULL is returned as null
	 * by the first read and never reaches the slices.
	 */
	@SuppressLint("DefaultLocale")
	public static byte[] getBytesOfCategoryById(SQLiteDatabase db, int id) {
		byte[] bytes = null;
		int length = 0;
		// Slice size in bytes for the chunked read.
		int DIVIDED_LENGTH = 1000000;

		// The id is an int formatted straight into the SQL, so no argument binding is needed.
		String sqlQuery = String.format("SELECT %s FROM %s WHERE %s=%d", TableItemCategoryKey.PREVIEW, TABLE_ITEM_CATEGORY, TableItemCategoryKey.ID, id);
		Cursor cursor = db.rawQuery(sqlQuery, null);
		if (cursor != null && cursor.getColumnCount() != 0) {
			if (cursor.moveToFirst()) {
				try {
					bytes = cursor.getBlob(cursor.getColumnIndex(TableItemCategoryKey.PREVIEW));
					cursor.close();
					return bytes;
				} catch (Exception e) {
					// After a read failure the cursor is closed below, and the length query runs
					// next.
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
			cursor.close();
		}
		// The blob could not be read at once: read it in chunks
		sqlQuery = String.format("SELECT length(%s) FROM %s WHERE %s=%d", TableItemCategoryKey.PREVIEW, TABLE_ITEM_CATEGORY, TableItemCategoryKey.ID, id);
		cursor = db.rawQuery(sqlQuery, null);
		if (cursor != null && cursor.getColumnCount() != 0) {
				if (cursor.moveToFirst()) {
					// The column is found by the name SQLite gives the expression, which is
					// written out here to match the PREVIEW key, so renaming that key breaks this
					// lookup. When no row exists, length stays 0 and an empty array is returned.
					length = cursor.getInt(cursor.getColumnIndex("length(preview)"));
					ALog.e("length", "" + length);
				}
				cursor.close();
		}

		bytes = new byte[length];
		Cursor cursor1;

		String sub;
		// substr counts from 1 on a blob, so i starts at 1 and the copy offset is i - 1. Example:
		// length 2,500,000 gives slices at 1, 1,000,001 and 2,000,001, copied to offsets 0,
		// 1,000,000 and 2,000,000, with the last slice holding 500,000 bytes.
		int i = 1;
		while (i <= length) {
			sub = String.format("substr(%s,%d,%d)", TableItemCategoryKey.PREVIEW, i, DIVIDED_LENGTH);
			sqlQuery = String.format("SELECT " + sub + " FROM %s WHERE %s=%d", TABLE_ITEM_CATEGORY, TableItemCategoryKey.ID, id);

			cursor1 = db.rawQuery(sqlQuery, null);
			if (cursor1 != null && cursor1.getColumnCount() != 0) {
				if (cursor1.moveToFirst()) {
						// The result column is named after the text of the substr expression, so
						// the same sub string is used to find it.
						byte[] byte1 = cursor1.getBlob(cursor1.getColumnIndex(sub));
						ALog.e("byte1.length", "" + byte1.length);
						System.arraycopy(byte1, 0, bytes, i - 1, byte1.length);
				}
				cursor1.close();
			}
			i = i + DIVIDED_LENGTH;
		}
		ALog.e("bytes.length", "" + bytes.length);
		return bytes;
	}

	/**
	 * Finds categories of the session product type whose use period has run out since download,
	 * soft-deletes them and their products, and returns the ones newly expired. The preview blob is
	 * not selected.
	 */
	public static ArrayList<TableItemCategory> getAllExpiredCategoriesWithoutBytes(SQLiteDatabase db) {
		ArrayList<TableItemCategory> arrItems = new ArrayList<TableItemCategory>();
		TableItemCategory item = null;

		String sqlQuery = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s=? ORDER BY %s DESC ", //
				TableItemCategoryKey.ID, //
				TableItemCategoryKey.NAME, //
				TableItemCategoryKey.OWNER, //
				TableItemCategoryKey.SELL_TYPE, //
				TableItemCategoryKey.SELL_FROM, //
				TableItemCategoryKey.SELL_TO, //
				TableItemCategoryKey.DURATION, //
				TableItemCategoryKey.PRODUCT_IDENTIFIER, //
				TableItemCategoryKey.PRODUCT_TYPE, //
				TableItemCategoryKey.DOWNLOAD_TIME, //
				TableItemCategoryKey.UPDATE_TIME, //
				TableItemCategoryKey.IS_DELETED, //
				TableItemCategoryKey.IS_DEFAULT, //
				TABLE_ITEM_CATEGORY, //
				TableItemCategoryKey.PRODUCT_TYPE, //
				TableItemCategoryKey.ID //
		);
		Cursor cursor = db.rawQuery(sqlQuery, new String[] {SessionData.PRODUCT_TYPE});

		long now = System.currentTimeMillis();
		try {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					try {
						int duration = cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.DURATION));
						long downloadedAt = cursor.getLong(cursor.getColumnIndex(TableItemCategoryKey.DOWNLOAD_TIME));

						// Whole days since download, truncated by integer division: a download 10
						// days and 5 hours ago gives 10.
						long usedDate = (now - downloadedAt) / (1000 * 60 * 60 * 24);
						ALog.d("GetAllExpiredCategories", "usedDate = " + usedDate);
						// A row expires only when the days used exceed its duration and the
						// duration is positive. With 10 days used, a duration of 7 expires; a
						// duration of 10 waits until 11 full days have passed; a duration of 0
						// never expires.
						if (duration < usedDate && duration > 0) {
							item = new TableItemCategory();

							item.setId(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.ID)));
							item.setName(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.NAME)));
							item.setOwner(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.OWNER)));

							item.setSellType(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.SELL_TYPE)));
							item.setSellFrom(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.SELL_FROM)));
							item.setSellTo(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.SELL_TO)));
							item.setDuration(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.DURATION)));
							item.setProductIdentifier(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.PRODUCT_IDENTIFIER)));
							item.setProductType(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.PRODUCT_TYPE)));
							item.setDownloadedTime(cursor.getLong(cursor.getColumnIndex(TableItemCategoryKey.DOWNLOAD_TIME)));
							item.setUpdateTime(cursor.getLong(cursor.getColumnIndex(TableItemCategoryKey.UPDATE_TIME)));

							item.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.IS_DELETED)));
							item.setIsDefault(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.IS_DEFAULT)));

							// Rows already flagged are skipped, so each category is returned only
							// by the call that first expires it.
							if (item.getIsDeleted() <= 0) {
								item.setIsDeleted(1);

								// Flags the category and clears its preview, then flags every
								// product of it and clears their bytes. These are four separate
								// updates; if one throws, the error is logged and the item is not
								// added to the result.
								updateIsDeleted(db, item.getId(), 1);
								updatePreviewBytes(db, item.getId(), null); // Cate Image
								TableItemProduct.updateIsDeletedColumnForAllRows(db, item.getId(), 1);
								TableItemProduct.updateItemByteColumnForAllRows(db, item.getId(), null);

								// Putting each item at the front of a descending query gives
								// ascending id order.
								arrItems.add(0, item);
							}
						}
					} catch (Exception e) {
						ALog.e("TAG", "ERROR = " + e.getMessage());
					}
				} while (cursor.moveToNext());
			}
			cursor.close();

		} catch (Exception e) {
			// This outer catch guards the cursor walk itself, while the inner catch handles
			// failures within a single row.
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}

		return arrItems;
	}
	
	/**
	 * Hard delete: removes the category's products first, then the category row itself. This
	 * differs from the flag-based removal used by expiry.
	 */
	public static void deleteCategory(SQLiteDatabase db, int categoryId) {
		TableItemProduct.deleteAllItemOfCategory(db, categoryId);
		db.delete(TABLE_ITEM_CATEGORY, TableItemCategoryKey.ID + " = ?", new String[] { categoryId + "" });
	}
	
	/**
	 * Returns the full row, preview included, or null when no row has this id.
	 */
	public static TableItemCategory getCategoryeById(SQLiteDatabase db, int id) {
		TableItemCategory item = null;
		String sqlQuery = "SELECT * FROM item_category WHERE id='" + id + "' LIMIT 1";
		Cursor cursor = db.rawQuery(sqlQuery, null);
		if (cursor.moveToFirst()) {
			item = new TableItemCategory();

			item.setId(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.ID)));
			item.setName(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.NAME)));
			item.setOwner(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.OWNER)));
			item.setPreview(cursor.getBlob(cursor.getColumnIndex(TableItemCategoryKey.PREVIEW)));
			item.setSellType(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.SELL_TYPE)));
			item.setSellFrom(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.SELL_FROM)));
			item.setSellTo(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.SELL_TO)));
			item.setDuration(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.DURATION)));
			item.setProductIdentifier(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.PRODUCT_IDENTIFIER)));
			item.setProductType(cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.PRODUCT_TYPE)));
			item.setDownloadedTime(cursor.getLong(cursor.getColumnIndex(TableItemCategoryKey.DOWNLOAD_TIME)));
			item.setUpdateTime(cursor.getLong(cursor.getColumnIndex(TableItemCategoryKey.UPDATE_TIME)));

			item.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.IS_DELETED)));
			item.setIsDefault(cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.IS_DEFAULT)));
		}

		cursor.close();

		return item;
	}

	/**
	 * Returns the id of the first row with exactly this identifier, or -1 when none matches. The
	 * identifier is not decoded here.
	 */
	public static int getCateIdByIdentifier(SQLiteDatabase db, String identifier) {
		int id = -1;

		String sqlQuery = String.format("SELECT id FROM %s WHERE %s=?", TABLE_ITEM_CATEGORY, TableItemCategoryKey.PRODUCT_IDENTIFIER);
		Cursor cursor = db.rawQuery(sqlQuery, new String[] { identifier });

		if (cursor != null && cursor.moveToFirst()) {
			try {
				id = cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.ID));
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
		}

		cursor.close();

		return id;
	}

	/**
	 * True only when the row exists and its flag is above 0. A missing row reads as not deleted.
	 */
	public static boolean isDeleted(SQLiteDatabase db, int id) {
		int value = 0;

		String sqlQuery = String.format("SELECT is_deleted FROM %s WHERE %s=?", TABLE_ITEM_CATEGORY, TableItemCategoryKey.ID);
		Cursor cursor = db.rawQuery(sqlQuery, new String[] { id + "" });

		if (cursor != null && cursor.moveToFirst()) {
			try {
				value = cursor.getInt(cursor.getColumnIndex(TableItemCategoryKey.IS_DELETED));
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
		}

		cursor.close();

		if (value > 0) {
			return true;
		}

		return false;
	}

	/**
	 * A category counts as downloaded when a row with this identifier has an id above 0 and is not
	 * flagged as deleted.
	 */
	public static boolean isDownloaded(SQLiteDatabase db, String mDetailIdentifier) {
		boolean isDownload = false;
		// %25 is the encoded percent sign, and an identifier containing it is decoded once before
		// the lookup: a%2520b becomes a%20b. If decoding fails, the identifier is used as given.
		if (mDetailIdentifier.contains("%25")) {
			try {
				mDetailIdentifier = URLDecoder.decode(mDetailIdentifier, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		Log.e("DevUser --- mDetailIdentifier --- isDownloaded: ", "mDetailIdentifier:" + mDetailIdentifier);

		int id = getCateIdByIdentifier(db, mDetailIdentifier);
		if (id > 0 && !isDeleted(db, id)) {
			isDownload = true;
		}

		return isDownload;
	}

	/**
	 * Identifiers of rows of the given type whose is_deleted is not '1', newest update_time first.
	 * Rows whose flag is NULL also drop out, because a comparison with NULL never matches.
	 */
	public static ArrayList<String> getAllProductIdentifier(SQLiteDatabase db,String productType) {
		ArrayList<String> stringProductIdentifier = new ArrayList<>();
		String sqlQuery = String.format("SELECT %s FROM %s WHERE %s=? AND %s!=" + "'1'" + " ORDER BY %s DESC ",
				TableItemCategoryKey.PRODUCT_IDENTIFIER, TABLE_ITEM_CATEGORY, TableItemCategoryKey.PRODUCT_TYPE,
				TableItemCategoryKey.IS_DELETED, TableItemCategoryKey.UPDATE_TIME);

		Cursor cursor = db.rawQuery(sqlQuery, new String[] { productType });
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String productIdentifier = cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.PRODUCT_IDENTIFIER));
				stringProductIdentifier.add(productIdentifier);
				ALog.i("getAllProductIdentifier", productIdentifier+"");
			}
			while ( cursor.moveToNext() );
		}
		cursor.close();
		return stringProductIdentifier;
	}


	/**
	 * Same as getAllProductIdentifier, but rows whose is_default equals 1 are also left out.
	 */
	public static ArrayList<String> getAllProductIdentifierWithoutDefault(SQLiteDatabase db,String productType) {
		ArrayList<String> stringProductIdentifier = new ArrayList<>();

		String sqlQuery = String.format("SELECT %s FROM %s WHERE %s=? AND %s!=" + "'1'" + " AND %s!="+ "'1'" + " ORDER BY %s DESC ",
				TableItemCategoryKey.PRODUCT_IDENTIFIER, TABLE_ITEM_CATEGORY, TableItemCategoryKey.PRODUCT_TYPE,
				TableItemCategoryKey.IS_DELETED, TableItemCategoryKey.IS_DEFAULT,
				TableItemCategoryKey.UPDATE_TIME);

		Cursor cursor = db.rawQuery(sqlQuery, new String[] { productType });
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String productIdentifier = cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.PRODUCT_IDENTIFIER));
				stringProductIdentifier.add(productIdentifier);
				ALog.i("getAllProductIdentifier", productIdentifier+"");
			}
			while ( cursor.moveToNext());
		}
		cursor.close();

		return stringProductIdentifier;
	}

	/**
	 * Same filter as the two-argument form, applied across all product types.
	 */
	public static ArrayList<String> getAllProductIdentifierWithoutDefault(SQLiteDatabase db) {
		ArrayList<String> stringProductIdentifier = new ArrayList<>();

		String sqlQuery = String.format("SELECT %s FROM %s WHERE %s!=" + "'1'" + " AND %s!="+ "'1'" + " ORDER BY %s DESC ",
				TableItemCategoryKey.PRODUCT_IDENTIFIER, TABLE_ITEM_CATEGORY,
				TableItemCategoryKey.IS_DELETED, TableItemCategoryKey.IS_DEFAULT,
				TableItemCategoryKey.UPDATE_TIME);

		Cursor cursor = db.rawQuery(sqlQuery, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String productIdentifier = cursor.getString(cursor.getColumnIndex(TableItemCategoryKey.PRODUCT_IDENTIFIER));
				stringProductIdentifier.add(productIdentifier);
				ALog.i("getAllProductIdentifier", productIdentifier+"");
			}
			while ( cursor.moveToNext());
		}
		cursor.close();
		return stringProductIdentifier;
	}

	// getters and setters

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
	
	public String getOwner() {
		return mOwner;
	}
	

 public void setOwner(String mOwner) {
		this.mOwner = mOwner;
	}
	
	public void setIsDeleted(int mIsDeleted) {
		this.mIsDeleted = mIsDeleted;
	}
	public int getIsDeleted() {
		return mIsDeleted;
	}
	
	public void setDownloadedTime(long mDownloadedTime) {
		this.mDownloadedTime = mDownloadedTime;
	}
	public long getDownloadedTime() {
		return mDownloadedTime;
	}
	
	public byte[] getPreview() {
		return mPreview;
	}
	
	public void setPreview(byte[] mPreview) {
		this.mPreview = mPreview;
	}
	
	public String getSellType() {
		return mSellType;
	}
	
	 public void setSellType(String mSellType) {
		this.mSellType = mSellType;
	}
	
	public String getSellFrom() {
		return mSellFrom;
	}
	
	public void setSellFrom(String mSellFrom) {
		this.mSellFrom = mSellFrom;
	}
	
	public String getSellTo() {
		return mSellTo;
	}
	
	public void setSellTo(String mSellTo) {
		this.mSellTo = mSellTo;
	}
	
	public int getDuration() {
		return mDuration;
	}
	
	public void setDuration(int mDuration) {
		this.mDuration = mDuration;
	}
	
	public String getProductIdentifier() {
		return mProductIdentifier;
	}
	
	public void setProductIdentifier(String mProductIdentifier) {
		this.mProductIdentifier = mProductIdentifier;
	}
	
	public String getProductType() {
		return mProductType;
	}
	
	public void setProductType(String mProductType) {
		this.mProductType = mProductType;
	}

	public void setIsDefault(int mIsDefault) {
		this.mIsDefault = mIsDefault;
	}

	public int getIsDefault() {
		return mIsDefault;
	}

	public long getUpdateTime() {
		return mUpdateTime;
	}

	public void setUpdateTime(long mUpdateTime) {
		this.mUpdateTime = mUpdateTime;
	}



	/**
	 * Column names shared by the schema, the ContentValues keys and the cursor lookups.
	 * getColumnIndex needs these to match the selected column names exactly.
	 */
	public static final class TableItemCategoryKey {

		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String OWNER = "owner";
		public static final String PREVIEW = "preview";
		public static final String SELL_TYPE = "sell_type";
		public static final String SELL_FROM = "sell_from";
		public static final String SELL_TO = "sell_to";
		public static final String DURATION = "duration";
		public static final String PRODUCT_IDENTIFIER = "product_identifier";
		public static final String PRODUCT_TYPE = "product_type";
		public static final String DOWNLOAD_TIME = "downloaded_time";
		public static final String UPDATE_TIME = "update_time";
		public static final String IS_DELETED = "is_deleted";
		public static final String IS_DEFAULT = "is_default";
	}

}
