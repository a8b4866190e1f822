/*
 * Stores text layers as rows of a "text" table. Each row links to a file id and a template id and
 * holds the text, color, font, style, size, position, rotation, zoom, z-order, a version flag and
 * a product identifier. Static methods insert rows with or without an explicit id and run updates
 * that differ in which columns they write. They also delete rows by file, by template, by id or
 * all at once, and read every row of a file or a template into objects through the setters.
 * copyAllTextsFromFileToFile chains a read into insertText to duplicate a file's texts under
 * another file id.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.db.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.ui.HomeScreenActivity;

public class TableText {
	/**
	 * Starts at -1 until set from a row. Update methods use it as the key, so -1 matches no row.
	 */
	private int mId = -1;
	private int mFileId;
	private int mTemplateId;
	private String mText;
	private int mColor;
	private String mFont;
	private String mStyle;
	private float mFontSize;
	private float mPosX;
	private float mPosY;
	private float mRotation;
	private float mZoomLevel;
	private int mZOrder;
	/**
	 * The field defaults to 0 in Java while the column defaults to 1. Both insert methods always
	 * write this field, so the column default applies only to rows inserted some other way.
	 */
	private int mNewVersion;
	private String mProductIdentifier;
	
	/**
	 * Column names used in the CREATE statement, in ContentValues and in getColumnIndex lookups.
	 */
	public static final class TableTextKey {
		public static final String ID = "id";
		public static final String FILE_ID = "file_id";
		public static final String TEXT = "_text";
		public static final String COLOR = "color";
		public static final String FONT = "font";
		public static final String STYLE = "style";
		public static final String FONT_SIZE = "font_size";
		public static final String POS_X = "pos_x";
		public static final String POS_Y = "pos_y";
		public static final String ROTATION = "rotation";
		public static final String ZOOM_LEVEL = "zoom_level";
		public static final String Z_ORDER = "z_order";
		public static final String NEW_VERSION = "new_version";
		public static final String PRODUCTIDENTIFIER = "product_identifier";
		public static final String TEMPLATE_ID = "template_id";
	}

	public static final String TABLE_TEXT = "text";

	/**
	 * Unlike the temp_file table, this uses plain CREATE TABLE, so execSQL throws if the table
	 * already exists. AUTOINCREMENT means SQLite does not reuse the ids of deleted rows.
	 */
	public static void createTable(SQLiteDatabase db) {
		String tableStructure = "CREATE TABLE "+ TABLE_TEXT +"(" +
				TableTextKey.ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ TableTextKey.FILE_ID
				+ " INTEGER,"
				+ TableTextKey.TEXT
				+ " TEXT,"
				+ TableTextKey.COLOR
				+ " INTEGER,"
				+ TableTextKey.FONT
				+ " TEXT,"
				+ TableTextKey.STYLE
				+ " TEXT,"
				+ TableTextKey.FONT_SIZE
				+ " REAL,"
				+ TableTextKey.POS_X
				+ " REAL,"
				+ TableTextKey.POS_Y
				+ " REAL,"
				+ TableTextKey.ROTATION
				+ " REAL,"
				+ TableTextKey.ZOOM_LEVEL
				+ " REAL,"
				+ TableTextKey.Z_ORDER
				+ " INTEGER,"
				+ TableTextKey.NEW_VERSION
				+ " INTEGER DEFAULT 1,"
				+ TableTextKey.PRODUCTIDENTIFIER
				+ " TEXT,"
				+ TableTextKey.TEMPLATE_ID
				+ " INTEGER"
				+ ")";
		
		db.execSQL(tableStructure);
	}
	
	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TEXT);
	}
	
	/**
	 * Each source row is rebuilt as an object whose file id is replaced by fileIdTo and then
	 * passed to insertText. insertText does not write the id, so every copy gets a new
	 * AUTOINCREMENT id. The template id is never read here, so copies store the field default 0.
	 */
	public static void copyAllTextsFromFileToFile(SQLiteDatabase db, int fileIdFrom, int fileIdTo) {
		String selectQuery = "SELECT * FROM "+TABLE_TEXT+" WHERE "+TableTextKey.FILE_ID+"="+fileIdFrom;
		Cursor cursor = db.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				TableText itemTo = new TableText();
				
				itemTo.setId(cursor.getInt(cursor.getColumnIndex(TableTextKey.ID)));
				itemTo.setFileId(fileIdTo);
				
				itemTo.setText(cursor.getString(cursor.getColumnIndex(TableTextKey.TEXT)));
				itemTo.setFont(cursor.getString(cursor.getColumnIndex(TableTextKey.FONT)));
				itemTo.setStyle(cursor.getString(cursor.getColumnIndex(TableTextKey.STYLE)));
				itemTo.setFontSize(cursor.getFloat(cursor.getColumnIndex(TableTextKey.FONT_SIZE)));
				itemTo.setColor(cursor.getInt(cursor.getColumnIndex(TableTextKey.COLOR)));
				
				itemTo.setPosX(cursor.getFloat(cursor.getColumnIndex(TableTextKey.POS_X)));
				itemTo.setPosY(cursor.getFloat(cursor.getColumnIndex(TableTextKey.POS_Y)));
				itemTo.setRotation(cursor.getFloat(cursor.getColumnIndex(TableTextKey.ROTATION)));
				itemTo.setZoomLevel(cursor.getFloat(cursor.getColumnIndex(TableTextKey.ZOOM_LEVEL)));
				itemTo.setZOrder(cursor.getInt(cursor.getColumnIndex(TableTextKey.Z_ORDER)));
				itemTo.setNewVersion(cursor.getInt(cursor.getColumnIndex(TableTextKey.NEW_VERSION)));
				itemTo.setProductIdentifier(cursor.getString(cursor.getColumnIndex(TableTextKey.PRODUCTIDENTIFIER)));
	
				TableText.insertText(db, itemTo);
			} while (cursor.moveToNext());
		}
			
		cursor.close();
	}
	
	/**
	 * Writes the id given by the caller instead of letting SQLite assign one. The method returns
	 * the row id, or -1 when insert fails, for example when that id is already taken.
	 */
	public static long insertTextWithId(SQLiteDatabase db, TableText text) {
		ContentValues values = new ContentValues();
		
		values.put(TableTextKey.ID, text.getId());
		values.put(TableTextKey.FILE_ID, text.getFileId());
		values.put(TableTextKey.TEMPLATE_ID, text.getTemplateId());
		
		values.put(TableTextKey.TEXT, text.getText());
		values.put(TableTextKey.COLOR, text.getColor());
		values.put(TableTextKey.FONT, text.getFont());
		values.put(TableTextKey.STYLE, text.getStyle());
		values.put(TableTextKey.FONT_SIZE, text.getFontSize());
		
		values.put(TableTextKey.POS_X, text.getPosX());
		values.put(TableTextKey.POS_Y, text.getPosY());
		values.put(TableTextKey.ROTATION, text.getRotation());
		values.put(TableTextKey.ZOOM_LEVEL, text.getZoomLevel());
		values.put(TableTextKey.Z_ORDER, text.getZOrder());
		values.put(TableTextKey.NEW_VERSION, text.getNewVersion());
		values.put(TableTextKey.PRODUCTIDENTIFIER, text.getProductIdentifier());
		
		long id = db.insert(TABLE_TEXT, null, values);
		ALog.d("Insert text to database", "id = "+id);
		return id;
	}

	/**
	 * Leaves out the id so SQLite assigns the next AUTOINCREMENT value. That new row id, or -1 on
	 * failure, is returned.
	 */
	public static long insertText(SQLiteDatabase db, TableText text) {
		ContentValues values = new ContentValues();
		
		values.put(TableTextKey.FILE_ID, text.getFileId());
		values.put(TableTextKey.TEMPLATE_ID, text.getTemplateId());
		
		values.put(TableTextKey.TEXT, text.getText());
		values.put(TableTextKey.COLOR, text.getColor());
		values.put(TableTextKey.FONT, text.getFont());
		values.put(TableTextKey.STYLE, text.getStyle());
		values.put(TableTextKey.FONT_SIZE, text.getFontSize());
		
		values.put(TableTextKey.POS_X, text.getPosX());
		values.put(TableTextKey.POS_Y, text.getPosY());
		values.put(TableTextKey.ROTATION, text.getRotation());
		values.put(TableTextKey.ZOOM_LEVEL, text.getZoomLevel());
		values.put(TableTextKey.Z_ORDER, text.getZOrder());
		values.put(TableTextKey.NEW_VERSION, text.getNewVersion());
		values.put(TableTextKey.PRODUCTIDENTIFIER, text.getProductIdentifier());
		
		long id = db.insert(TABLE_TEXT, null, values);
		ALog.d("Insert text to database", "id = "+id);
		return id;
	}
	
	/**
	 * Writes styling, geometry and product identifier only. The text, file id, template id,
	 * z-order and version flag keep their stored values. The method returns the number of rows
	 * changed, which is 0 when the id does not exist.
	 */
	public static int updateTextStatus(SQLiteDatabase db, TableText text) {
		ContentValues values = new ContentValues();
		
		values.put(TableTextKey.COLOR, text.getColor());
		values.put(TableTextKey.FONT, text.getFont());
		values.put(TableTextKey.STYLE, text.getStyle());
		values.put(TableTextKey.FONT_SIZE, text.getFontSize());
		
		values.put(TableTextKey.POS_X, text.getPosX());
		values.put(TableTextKey.POS_Y, text.getPosY());
		values.put(TableTextKey.ROTATION, text.getRotation());
		values.put(TableTextKey.ZOOM_LEVEL, text.getZoomLevel());
		
		values.put(TableTextKey.PRODUCTIDENTIFIER, text.getProductIdentifier());
		
		int row = db.update(TABLE_TEXT, values, 
				TableTextKey.ID+" = ?", 
				new String[]{text.getId()+""});
		ALog.d("Update text status", "id = " + text.getId() + "count = "+row);
		
		return row;
	}
	
	/**
	 * Same columns as updateTextStatus plus the text itself. The z-order, version flag and both
	 * foreign ids are untouched.
	 */
	public static int updateText(SQLiteDatabase db, TableText text) {
		ContentValues values = new ContentValues();
		
		values.put(TableTextKey.TEXT, text.getText());
		values.put(TableTextKey.COLOR, text.getColor());
		values.put(TableTextKey.FONT, text.getFont());
		values.put(TableTextKey.STYLE, text.getStyle());
		values.put(TableTextKey.FONT_SIZE, text.getFontSize());
		
		values.put(TableTextKey.POS_X, text.getPosX());
		values.put(TableTextKey.POS_Y, text.getPosY());
		values.put(TableTextKey.ROTATION, text.getRotation());
		values.put(TableTextKey.ZOOM_LEVEL, text.getZoomLevel());
		
		values.put(TableTextKey.PRODUCTIDENTIFIER, text.getProductIdentifier());
		
		int row = db.update(TABLE_TEXT, values, 
				TableTextKey.ID+" = ?", 
				new String[]{text.getId()+""});

		ALog.d("Update text", "id = " + text.getId() +  "count = "+row + ", text = " + text.getText());
		
		return row;
	}
	
	/**
	 * Writes every column except the id, including file id, template id, z-order and version flag,
	 * so the row ends up mirroring the object.
	 */
	public static int updateTextWithFileIdAndZOrder(SQLiteDatabase db, TableText text) {
		ContentValues values = new ContentValues();
		
		values.put(TableTextKey.FILE_ID, text.getFileId());
		values.put(TableTextKey.TEMPLATE_ID, text.getTemplateId());
		
		values.put(TableTextKey.TEXT, text.getText());
		values.put(TableTextKey.COLOR, text.getColor());
		values.put(TableTextKey.FONT, text.getFont());
		values.put(TableTextKey.STYLE, text.getStyle());
		values.put(TableTextKey.FONT_SIZE, text.getFontSize());
		
		values.put(TableTextKey.POS_X, text.getPosX());
		values.put(TableTextKey.POS_Y, text.getPosY());
		values.put(TableTextKey.ROTATION, text.getRotation());
		values.put(TableTextKey.ZOOM_LEVEL, text.getZoomLevel());
		
		values.put(TableTextKey.Z_ORDER, text.getZOrder());
		values.put(TableTextKey.NEW_VERSION, text.getNewVersion());
		values.put(TableTextKey.PRODUCTIDENTIFIER, text.getProductIdentifier());
		
		int row = db.update(TABLE_TEXT, values, 
				TableTextKey.ID+" = ?", 
				new String[]{text.getId()+""});
		
		ALog.d("Update text", "id = " + text.getId() + "count = "+row);
		
		return row;
	}
	
	/**
	 * Id 0 returns 0 without running a delete. Rows whose file_id is 0, the value an unset field
	 * writes, are therefore never removed through this method.
	 */
	public static int deleteAllTextsOfFile(SQLiteDatabase db, int fileId) {
		if (fileId == 0) return 0;
		
		return db.delete(TABLE_TEXT, TableTextKey.FILE_ID + " = ?",
				new String[] { fileId + "" });
	}
	
	/**
	 * Template id 0 is skipped the same way, so rows stored with template_id 0 survive this call.
	 */
	public static int deleteAllTextsOfTemplate(SQLiteDatabase db, int templateId) {
		if (templateId == 0) return 0;
		
		return db.delete(TABLE_TEXT, TableTextKey.TEMPLATE_ID + " = ?",
				new String[] { templateId + "" });
	}

	/**
	 * The id is a long here, unlike the int ids elsewhere. The result is the count of deleted
	 * rows: 1 for a match, 0 otherwise.
	 */
	public static int deleteText(SQLiteDatabase db, long textId) {
		int result = db.delete(TABLE_TEXT, TableTextKey.ID + " = ?",
				new String[] { textId + "" });
		ALog.d("delete Text", "id = id, result = " + result);
		return result;
	}
	
	/**
	 * A null where clause removes every row in the table, for all files and templates.
	 */
	public static int deleteAllTexts(SQLiteDatabase db) {
		return db.delete(TABLE_TEXT, null, null);
	}
	
	/**
	 * Returns one object per row in the order SQLite yields them, or an empty list when the file
	 * has no texts. The font and style are read into locals first so the rename check and the log
	 * line can use the stored values.
	 */
	public static ArrayList<TableText> getAllTextOfFile(SQLiteDatabase db, int fileId) {
		ArrayList<TableText> texts = new ArrayList<TableText>();
		
		String selectQuery = "SELECT * FROM "+TABLE_TEXT+" WHERE "+TableTextKey.FILE_ID+"="+fileId;

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				String font = cursor.getString(cursor.getColumnIndex(TableTextKey.FONT));
				String style = cursor.getString(cursor.getColumnIndex(TableTextKey.STYLE));
				
				TableText text = new TableText();
				
				text.setId(cursor.getInt(cursor.getColumnIndex(TableTextKey.ID)));
				text.setFileId(cursor.getInt(cursor.getColumnIndex(TableTextKey.FILE_ID)));
				text.setTemplateId(cursor.getInt(cursor.getColumnIndex(TableTextKey.TEMPLATE_ID)));
				
				text.setText(cursor.getString(cursor.getColumnIndex(TableTextKey.TEXT)));
				text.setFont(font);
				text.setStyle(style);
				text.setFontSize(cursor.getFloat(cursor.getColumnIndex(TableTextKey.FONT_SIZE)));
				text.setColor(cursor.getInt(cursor.getColumnIndex(TableTextKey.COLOR)));
				
				text.setPosX(cursor.getFloat(cursor.getColumnIndex(TableTextKey.POS_X)));
				text.setPosY(cursor.getFloat(cursor.getColumnIndex(TableTextKey.POS_Y)));
				text.setRotation(cursor.getFloat(cursor.getColumnIndex(TableTextKey.ROTATION)));
				text.setZoomLevel(cursor.getFloat(cursor.getColumnIndex(TableTextKey.ZOOM_LEVEL)));
				text.setZOrder(cursor.getInt(cursor.getColumnIndex(TableTextKey.Z_ORDER)));
				
				text.setNewVersion(cursor.getInt(cursor.getColumnIndex(TableTextKey.NEW_VERSION)));
				text.setProductIdentifier(cursor.getString(cursor.getColumnIndex(TableTextKey.PRODUCTIDENTIFIER)));
				
				// Newer versions store the short font name under its full name
				if (HomeScreenActivity.sVersionCode >= 20 && font.equals("LT")) {
					// Changes only the returned object. For example, with sVersionCode 20 and a
					// stored font "LT", the object gets "LT Chickenhawk" while the row still holds
					// "LT".
					text.setFont("LT Chickenhawk");
				}
				
				texts.add(text);
				// Logs each row through android.util.Log at error level, unlike the ALog calls
				// used elsewhere.
				Log.e("getAllTextOfFile", cursor.getString(cursor.getColumnIndex(TableTextKey.TEXT)) + " - FONT: " + font + " - STYLE: " + style);
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return texts;
	}
	
	/**
	 * Same mapping as getAllTextOfFile, keyed on template_id, without the font rename or per-row
	 * logging.
	 */
	public static ArrayList<TableText> getAllTextOfTemplate(SQLiteDatabase db, int templateId) {
		ArrayList<TableText> texts = new ArrayList<TableText>();
		
		String selectQuery = "SELECT * FROM "+TABLE_TEXT+" WHERE "+TableTextKey.TEMPLATE_ID+"="+templateId;
		
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				TableText text = new TableText();
				
				text.setId(cursor.getInt(cursor.getColumnIndex(TableTextKey.ID)));
				text.setFileId(cursor.getInt(cursor.getColumnIndex(TableTextKey.FILE_ID)));
				text.setTemplateId(cursor.getInt(cursor.getColumnIndex(TableTextKey.TEMPLATE_ID)));
				
				text.setText(cursor.getString(cursor.getColumnIndex(TableTextKey.TEXT)));
				text.setFont(cursor.getString(cursor.getColumnIndex(TableTextKey.FONT)));
				text.setStyle(cursor.getString(cursor.getColumnIndex(TableTextKey.STYLE)));
				text.setFontSize(cursor.getFloat(cursor.getColumnIndex(TableTextKey.FONT_SIZE)));
				text.setColor(cursor.getInt(cursor.getColumnIndex(TableTextKey.COLOR)));
				
				text.setPosX(cursor.getFloat(cursor.getColumnIndex(TableTextKey.POS_X)));
				text.setPosY(cursor.getFloat(cursor.getColumnIndex(TableTextKey.POS_Y)));
				text.setRotation(cursor.getFloat(cursor.getColumnIndex(TableTextKey.ROTATION)));
				text.setZoomLevel(cursor.getFloat(cursor.getColumnIndex(TableTextKey.ZOOM_LEVEL)));
				text.setZOrder(cursor.getInt(cursor.getColumnIndex(TableTextKey.Z_ORDER)));
				
				text.setNewVersion(cursor.getInt(cursor.getColumnIndex(TableTextKey.NEW_VERSION)));
				text.setProductIdentifier(cursor.getString(cursor.getColumnIndex(TableTextKey.PRODUCTIDENTIFIER)));
				
				texts.add(text);
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return texts;
	}
	
	public int getId() {
		return mId;
	}

	/**
	 * The id is the key for every update and for deleteText. Only insertTextWithId stores it in a
	 * new row.
	 */
	public void setId(int id) {
		this.mId = id;
	}

	public int getFileId() {
		return mFileId;
	}

	public void setFileId(int fileId) {
		this.mFileId = fileId;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		this.mText = text;
	}

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		this.mColor = color;
	}

	public String getFont() {
		return mFont;
	}

	public void setFont(String font) {
		this.mFont = font;
	}
	
	public void setStyle(String style) {
		this.mStyle = style;
	}
	
	public String getStyle() {
		return mStyle;
	}

	public float getFontSize() {
		return mFontSize;
	}

	public void setFontSize(float fontSize) {
		this.mFontSize = fontSize;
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

	/**
	 * Written by both inserts and by updateTextWithFileIdAndZOrder. updateText and
	 * updateTextStatus leave the stored z-order unchanged.
	 */
	public void setZOrder(int zOrder) {
		this.mZOrder = zOrder;
	}

	public int getNewVersion() {
		return mNewVersion;
	}

	/**
	 * Persisted by both inserts and the full update only. The lighter updates never change the
	 * stored flag.
	 */
	public void setNewVersion(int newVersion) {
		this.mNewVersion = newVersion;
	}

	public String getProductIdentifier() {
		return mProductIdentifier;
	}

	public void setProductIdentifier(String productIdentifier) {
		this.mProductIdentifier = productIdentifier;
	}

	public int getTemplateId() {
		return mTemplateId;
	}

	/**
	 * Written by both inserts and updateTextWithFileIdAndZOrder, and used as the key by
	 * deleteAllTextsOfTemplate and getAllTextOfTemplate.
	 */
	public void setTemplateId(int templateId) {
		this.mTemplateId = templateId;
	}
}
