/*
 * Maps the draft_file SQLite table to plain row objects and keeps the SQL work on it in static
 * methods that take an open SQLiteDatabase; the instance fields only carry one row between calls.
 * A draft is started by newDraftFileFromFile or newDraftFileFromFile2. Each reads one row of the
 * file table, picks a new id from getMinIdOfDraftFiles, inserts the row with insertFile, and then
 * calls the item, photo and text helpers to copy child rows under that id. Several reads that
 * throw while fetching a row with its background blob fall back to reading the other columns alone
 * and the blob on its own, which getBackgroundBytesById can do in substr chunks. deleteDraftFile
 * removes child rows before the draft row itself.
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
 * draft_fileテーブル.
 * <p>
 * draft_fileテーブル共通のメソッドやデータなどを定義しています.
 * </p>
 */
public class TableDraftFile {
    /**
     * コンストラクタ
     */
    public TableDraftFile() {
        super();
    }

    /** Table Name */
    public final static String TABLE_DRAFT_FILE = "draft_file";

    /** Table Key Set */
    public static final class TableDraftFileKey {
        /** ID */
        public static final String ID = "id";
        /** 背景画像バイトデータ */
        public static final String BACKGROUND_BYTES = "background_bytes";
        /** 作成日時 */
        public static final String CREATED_TIME = "created_time";
        /** Last Update Time */
        public static final String LAST_UPDATE_TIME = "last_update_time";
        /** 背景画像ファイル名 */
        public static final String BACKGROUND_FILE_NAME = "background_file_name";
        /** 背景画像カテゴリーID */
        public static final String BACKGROUND_CATEGORY_ID = "background_category_id";
        /** 削除フラグ */
        public static final String IS_DELETED = "is_deleted";
    }

    /*ID*/
    private int mId;
    /*背景画像バイトデータ*/
    private byte[] mBackgroundBytes;
    /*作成日時*/
    private String mCreatedTime;
    /*最終更新日時*/
    private String mLastUpdateTime;
    /*背景画像ファイル名*/
    private String mBackgroundFileName;
    /*背景画像カテゴリーID*/
    private int mBackgroundCategoryId = -1;
    /*削除フラグ*/
    private int mIsDeleted = 0;


    /**
     * テーブルを作成.
     * <p>draft_fileテーブルを作成します. </p>
     *
     * @param sqLiteDatabase SQLiteDatabase
     */
    public static void createTable(SQLiteDatabase sqLiteDatabase) {
        /*draft_fileテーブルを作成*/
        sqLiteDatabase.execSQL(
                "CREATE TABLE " + TABLE_DRAFT_FILE + "("
                        + TableDraftFileKey.ID + " INTEGER PRIMARY KEY,"
                        + TableDraftFileKey.BACKGROUND_BYTES + " BLOB,"
                        + TableDraftFileKey.CREATED_TIME + " TIMESTAMP,"
                        + TableDraftFileKey.LAST_UPDATE_TIME + " TIMESTAMP,"
                        + TableDraftFileKey.BACKGROUND_FILE_NAME + " TEXT, "
                        + TableDraftFileKey.BACKGROUND_CATEGORY_ID + " INTEGER, "
                        + TableDraftFileKey.IS_DELETED + " INTEGER" + ")");
    }

    /**
     * テーブルを削除.
     * <p>draft_fileテーブルを削除します. </p>
     *
     * @param sqLiteDatabase SQLiteDatabase
     */
    public static void dropTable(SQLiteDatabase sqLiteDatabase) {
        /*draft_fileテーブルを削除*/
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_DRAFT_FILE);
    }

    /**
     * fileテーブルのレコードから下書きを作成.
     * <p>fileテーブルのIDで指定したデータをコピーして、作成した下書きを返します. </p>
     *
     * @param sqLiteDatabase SQLiteDatabase
     * @param tableFileId fileテーブルのID
     * @return 作成した下書き（該当データがない場合はnull）
     */
    public static final TableDraftFile newDraftFileFromFile(SQLiteDatabase sqLiteDatabase, int tableFileId) {
        // Looks up the file row whose id equals tableFileId. When that row is absent it returns
        // null and writes nothing; otherwise it inserts a draft row and copies child rows, so each
        // call that finds the row adds one more draft.
        TableDraftFile tableDraftFile;

        tableDraftFile = null;

        // The id is concatenated into the SQL as an int, so the statement takes no bind arguments,
        // and LIMIT 1 keeps only the first match.
        String query = "SELECT "
                + "background_bytes" + ", "
                + "background_category_id" + ", "
                + "background_file_name" + ", "
                + "is_deleted"
                + " FROM " + "file"
                + " WHERE " + "id" + "=" + tableFileId
                + " LIMIT " + 1;
        /*カーソルを取得*/
        Cursor cursor = sqLiteDatabase.rawQuery(query, null);

        // Everything below runs only when the file row exists; the local TableFile just holds the
        // values read before they are moved onto the draft.
        if (cursor.moveToFirst()) {
            tableDraftFile = new TableDraftFile();
            TableFile tableFile = new TableFile();
            tableFile.setId(tableFileId);
            // The blob is read first, so a throw there leaves nothing set, and any exception in
            // this block switches to the narrower query in the catch.
            try{
                tableFile.setBackgroundBytes(cursor.getBlob(cursor.getColumnIndex("background_bytes")));
                tableFile.setBackgroundCategoryId(cursor.getInt(cursor.getColumnIndex("background_category_id")));
                tableFile.setBackgroundFileName(cursor.getString(cursor.getColumnIndex("background_file_name")));
                tableFile.setIsDeleted(cursor.getInt(cursor.getColumnIndex("is_deleted")));
            }catch (Exception e){
                ALog.e("TAG","ERROR = "+e.getMessage());
                /*背景画像バイトデータ以外をSQLから取得*/
                Cursor cursor1 = sqLiteDatabase.rawQuery(
                        String.format(
                                Locale.US,
                                "SELECT %s, %s, %s FROM %s WHERE %s=%d LIMIT 1",
                                "background_category_id",
                                "background_file_name",
                                "is_deleted",
                                "file",
                                "id",
                                tableFileId), null);
                if(cursor1.moveToFirst()){
                    tableFile.setBackgroundCategoryId(cursor1.getInt(cursor1.getColumnIndex("background_category_id")));
                    tableFile.setBackgroundFileName(cursor1.getString(cursor1.getColumnIndex("background_file_name")));
                    tableFile.setIsDeleted(cursor1.getInt(cursor1.getColumnIndex("is_deleted")));
                    tableFile.setBackgroundBytes(TableFile.getBackgroundBytesById(sqLiteDatabase, tableFileId));
                }
                // cursor1 exists only on this path and is closed here; the outer cursor is closed
                // after the if block, on both the found and the not-found paths.
                cursor1.close();
            }

            /*下書きIDを決定*/
            int id = TableDraftFile.getMinIdOfDraftFiles(sqLiteDatabase);
            // The new id is one below the id getMinIdOfDraftFiles reports, or -2 when it reports
            // 0, which covers both an empty table and a first row with id 0. Example: a first row
            // with id -3 gives -4, and no rows gives -2.
            if(id==0){
                tableDraftFile.setId(-2);
            }else{
                tableDraftFile.setId(id-1);
            }

            // Only the background bytes, category id, file name and delete flag are carried over;
            // insertFile sets the created and last update times to now.
            tableDraftFile.setBackgroundBytes(tableFile.getBackgroundBytes());
            tableDraftFile.setBackgroundCategoryId(tableFile.getBackgroundCategoryId());
            tableDraftFile.setBackgroundFileName(tableFile.getBackgroundFileName());
            tableDraftFile.setIsDeleted(tableFile.getIsDeleted());
            // The draft row is inserted first with the id chosen above, and that same id is then
            // the target of the three child copies.
            TableDraftFile.insertFile(sqLiteDatabase, tableDraftFile);
            // The source key given to the copy helpers is tableFileId, the file row's own id.
            TableItem.copyAllItemsFromFileToFile(sqLiteDatabase,tableFileId,tableDraftFile.getId());
            TablePhoto.copyAllPhotosFromFileToFile(sqLiteDatabase,tableFileId,tableDraftFile.getId());
            TableText.copyAllTextsFromFileToFile(sqLiteDatabase,tableFileId,tableDraftFile.getId());
        }
        /*カーソルを閉じる*/
        cursor.close();

        // null when no file row matched; otherwise the in-memory draft whose id is the one used
        // for the insert.
        return tableDraftFile;
    }
    /**
     * fileテーブルのレコードから下書きを作成.
     * <p>fileテーブルのdraft_idで指定したデータをコピーして、作成した下書きを返します. </p>
     *
     * @param sqLiteDatabase SQLiteDatabase
     * @param draftId fileテーブルのdraft_id
     * @return 作成した下書き（該当データがない場合はnull）
     */
    public static final TableDraftFile newDraftFileFromFile2(SQLiteDatabase sqLiteDatabase, int draftId) {
        // Same flow as newDraftFileFromFile, except the file row is found through its draft_id
        // column rather than its id; returns null when no row has that draft_id.
        TableDraftFile tableDraftFile;

        tableDraftFile = null;

        String query = "SELECT "
                + "background_bytes" + ", "
                + "background_category_id" + ", "
                + "background_file_name" + ", "
                + "is_deleted"
                + " FROM " + "file"
                + " WHERE " + "draft_id" + "=" + draftId
                + " LIMIT " + 1;
        /*カーソルを取得*/
        Cursor cursor = sqLiteDatabase.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            tableDraftFile = new TableDraftFile();
            TableFile tableFile = new TableFile();
            // This id is only kept on the local TableFile and is never written anywhere.
            tableFile.setId(draftId);
            // As above, a throw while reading this row, blob first, switches to the narrower query
            // in the catch.
            try{
                tableFile.setBackgroundBytes(cursor.getBlob(cursor.getColumnIndex("background_bytes")));
                tableFile.setBackgroundCategoryId(cursor.getInt(cursor.getColumnIndex("background_category_id")));
                tableFile.setBackgroundFileName(cursor.getString(cursor.getColumnIndex("background_file_name")));
                tableFile.setIsDeleted(cursor.getInt(cursor.getColumnIndex("is_deleted")));
            }catch (Exception e){
                e.printStackTrace();
                /*背景画像バイトデータ以外をSQLから取得*/
                Cursor cursor1 = sqLiteDatabase.rawQuery(
                        String.format(
                                Locale.US,
                                "SELECT %s, %s, %s, %s FROM %s WHERE %s=%d LIMIT 1",
                                "id",
                                "background_category_id",
                                "background_file_name",
                                "is_deleted",
                                "file",
                                "draft_id",
                                draftId), null);
                if(cursor1.moveToFirst()){
                    tableFile.setBackgroundCategoryId(cursor1.getInt(cursor1.getColumnIndex("background_category_id")));
                    tableFile.setBackgroundFileName(cursor1.getString(cursor1.getColumnIndex("background_file_name")));
                    tableFile.setIsDeleted(cursor1.getInt(cursor1.getColumnIndex("is_deleted")));
                    tableFile.setBackgroundBytes(TableFile.getBackgroundBytesById(sqLiteDatabase, cursor1.getInt(cursor1.getColumnIndex("id"))));
                }
                cursor1.close();
            }

            /*下書きIDを決定*/
            int id = TableDraftFile.getMinIdOfDraftFiles(sqLiteDatabase);
            // Same id rule as newDraftFileFromFile: -2 when 0 is reported, otherwise one less,
            // e.g. a reported -2 becomes -3.
            if(id==0){
                tableDraftFile.setId(-2);
            }else{
                tableDraftFile.setId(id-1);
            }

            tableDraftFile.setBackgroundBytes(tableFile.getBackgroundBytes());
            tableDraftFile.setBackgroundCategoryId(tableFile.getBackgroundCategoryId());
            tableDraftFile.setBackgroundFileName(tableFile.getBackgroundFileName());
            tableDraftFile.setIsDeleted(tableFile.getIsDeleted());
            TableDraftFile.insertFile(sqLiteDatabase, tableDraftFile);
            // Here draftId itself is passed to the three copy helpers as the source key.
            TableItem.copyAllItemsFromFileToFile(sqLiteDatabase,draftId,tableDraftFile.getId());
            TablePhoto.copyAllPhotosFromFileToFile(sqLiteDatabase,draftId,tableDraftFile.getId());
            TableText.copyAllTextsFromFileToFile(sqLiteDatabase,draftId,tableDraftFile.getId());
        }
        /*カーソルを閉じる*/
        cursor.close();

        return tableDraftFile;
    }
    /**
     * レコード作成.
     * <p>作成したデータのIDを返します. </p>
     *
     * @param sqLiteDatabase SQLiteDatabase
     * @param tableDraftFile TableDraftFile
     * @return draft_fileのレコードID
     */
    public static long insertFile(SQLiteDatabase sqLiteDatabase, TableDraftFile tableDraftFile) {
        /*ContentValuesをインスタンス化*/

        ContentValues contentValues = new ContentValues();
        // Writes every column of the draft and takes the id from the object instead of letting
        // SQLite assign one. Both created_time and last_update_time get the same current time.
        // Returns the row id reported by SQLiteDatabase.insert, which is -1 when the insert fails,
        // for example on an id that already exists.
        Date date = new Date();
        // The pattern zero-pads every field from year down to second, so stored times sort as text
        // in time order; the ORDER BY last_update_time in getDraftFile depends on that. Locale.US
        // fixes the formatting whatever the device locale is.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        String sysDateStr = simpleDateFormat.format(date);
        /*IDをセット*/
        contentValues.put(TableDraftFileKey.ID, tableDraftFile.mId);
        /*背景画像バイトデータをセット*/
        contentValues.put(TableDraftFileKey.BACKGROUND_BYTES, tableDraftFile.mBackgroundBytes);
        /*作成時間をセット*/
        contentValues.put(TableDraftFileKey.CREATED_TIME, sysDateStr);
        /*最終更新時間をセット*/
        contentValues.put(TableDraftFileKey.LAST_UPDATE_TIME, sysDateStr);
        /*背景画像カテゴリーIDをセット*/
        contentValues.put(TableDraftFileKey.BACKGROUND_CATEGORY_ID, tableDraftFile.getBackgroundCategoryId());
        /*背景画像ファイル名をセット*/
        contentValues.put(TableDraftFileKey.BACKGROUND_FILE_NAME, tableDraftFile.getBackgroundFileName());
        /*削除フラグをセット*/
        contentValues.put(TableDraftFileKey.IS_DELETED, tableDraftFile.getIsDeleted());

        /*追加したレコードIDを取得*/
        long id;
        /*draft_fileテーブルにデータを登録*/
        id = sqLiteDatabase.insert(TABLE_DRAFT_FILE, null, contentValues);

        /*IDを返す*/
        return id;
    }

    /**
     * 削除フラグを更新.
     *
     * @param sqLiteDatabase SQLiteDatabase
     * @param deleteDraftId 下書きID
     * @param isDeleted 削除フラグ
     * @return 更新した件数
     */
    public static int updateIsDeletedColumn(SQLiteDatabase sqLiteDatabase, int deleteDraftId, int isDeleted) {
        // Changes only is_deleted on the row with id deleteDraftId and leaves last_update_time as
        // it is. Returns the number of rows changed, which is 0 when no such draft exists.
        ContentValues contentValues = new ContentValues();
        contentValues.put(TableDraftFileKey.IS_DELETED, isDeleted);
        int count;
        // The id goes in as a string bind argument, built by concatenating it with an empty
        // string.
        count = sqLiteDatabase.update(
                TABLE_DRAFT_FILE,
                contentValues,
                TableDraftFileKey.ID + " = ?",
                new String[]{ "" + deleteDraftId });

        return count;
    }
    /**
     * 背景画像バイトデータを更新.
     *
     * @param sqLiteDatabase SQLiteDatabase
     * @param id 下書きID
     * @param bytes 背景画像バイトデータ
     * @return 更新した件数
     */
    public static int updateBackground(SQLiteDatabase sqLiteDatabase, int id, byte[] bytes) {
        // Replaces the blob and refreshes last_update_time, leaving category id, file name and
        // flag untouched; the five-argument overload also writes those first two.
        ContentValues contentValues = new ContentValues();
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        String sysDateStr = simpleDateFormat.format(date);
        contentValues.put(TableDraftFileKey.BACKGROUND_BYTES, bytes);
        contentValues.put(TableDraftFileKey.LAST_UPDATE_TIME, sysDateStr);

        int count;
        count = sqLiteDatabase.update(
                TABLE_DRAFT_FILE,
                contentValues,
                TableDraftFileKey.ID + " = ?",
                new String[]{ "" + id });
        return count;
    }
    /**
     * 背景画像を更新.
     *
     * @param sqLiteDatabase SQLiteDatabase
     * @param id 下書きID
     * @param backgroundId 背景画像カテゴリーID
     * @param backgroundFileName 背景画像ファイル名
     * @param bytes 背景画像バイトデータ
     * @return 更新した件数
     */
    public static int updateBackground(SQLiteDatabase sqLiteDatabase, int id, int backgroundId, String backgroundFileName, byte[] bytes) {
        // Same as the three-argument overload plus background_category_id and
        // background_file_name, all in one UPDATE so the four columns change together.
        ContentValues contentValues = new ContentValues();
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        String sysDateStr = simpleDateFormat.format(date);
        contentValues.put(TableDraftFileKey.BACKGROUND_BYTES, bytes);
        contentValues.put(TableDraftFileKey.LAST_UPDATE_TIME, sysDateStr);
        contentValues.put(TableDraftFileKey.BACKGROUND_CATEGORY_ID, backgroundId);
        contentValues.put(TableDraftFileKey.BACKGROUND_FILE_NAME, backgroundFileName);

        int count;
        count = sqLiteDatabase.update(
                TABLE_DRAFT_FILE,
                contentValues,
                TableDraftFileKey.ID + " = ?",
                new String[]{ "" + id });
        return count;
    }
    /**
     * 下書きを更新.
     * <p>最終更新日時は現在日時になります. </p>
     *
     * @param sqLiteDatabase SQLiteDatabase
     * @param tableDraftFile TableDraftFile
     * @return 更新した件数
     */
    public static int updateDraftFile(SQLiteDatabase sqLiteDatabase, TableDraftFile tableDraftFile) {
        // Writes every column except id and created_time from the object and sets last_update_time
        // to now, giving this draft the newest timestamp that getDraftFile orders by. mId must
        // already match a row; otherwise it returns 0 and inserts nothing.
        ContentValues contentValues = new ContentValues();
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        String sysDateStr = simpleDateFormat.format(date);
        contentValues.put(TableDraftFileKey.BACKGROUND_BYTES, tableDraftFile.mBackgroundBytes);
        contentValues.put(TableDraftFileKey.LAST_UPDATE_TIME, sysDateStr);
        contentValues.put(TableDraftFileKey.BACKGROUND_CATEGORY_ID, tableDraftFile.getBackgroundCategoryId());
        contentValues.put(TableDraftFileKey.BACKGROUND_FILE_NAME, tableDraftFile.getBackgroundFileName());
        contentValues.put(TableDraftFileKey.IS_DELETED, tableDraftFile.getIsDeleted());

        int count;
        count = sqLiteDatabase.update(
                TABLE_DRAFT_FILE,
                contentValues,
                TableDraftFileKey.ID + " = ?",
                new String[]{ "" + tableDraftFile.mId });
        return count;
    }

    /**
     * 下書きをバックアップの内容で更新.
     * <p>最終更新日時は保持している値のままになります. </p>
     *
     * @param sqLiteDatabase SQLiteDatabase
     * @param tableDraftFile TableDraftFile
     * @return 更新した件数
     */
    public static int backupDraftFile(SQLiteDatabase sqLiteDatabase, TableDraftFile tableDraftFile) {
        // Unlike updateDraftFile, this writes the object's own mLastUpdateTime back, so restoring
        // a backup keeps the draft's place in getDraftFile's ordering. That field is filled only
        // by getDraftFile, getMinIdOfDraftFiles or setLastUpdateTime, and a null value stores NULL
        // in the column.
        ContentValues contentValues = new ContentValues();
        contentValues.put(TableDraftFileKey.BACKGROUND_BYTES, tableDraftFile.mBackgroundBytes);
        contentValues.put(TableDraftFileKey.LAST_UPDATE_TIME, tableDraftFile.mLastUpdateTime);
        contentValues.put(TableDraftFileKey.BACKGROUND_CATEGORY_ID, tableDraftFile.getBackgroundCategoryId());
        contentValues.put(TableDraftFileKey.BACKGROUND_FILE_NAME, tableDraftFile.getBackgroundFileName());
        contentValues.put(TableDraftFileKey.IS_DELETED, tableDraftFile.getIsDeleted());

        int count;
        count = sqLiteDatabase.update(
                TABLE_DRAFT_FILE,
                contentValues,
                TableDraftFileKey.ID + " = ?",
                new String[]{ "" + tableDraftFile.mId });
        return count;
    }

    /**
     * draft_fileテーブルのデータを削除.
     *
     * @param sqLiteDatabase SQLiteDatabase
     * @param id ID
     * @return 削除した件数
     */
    public static int deleteDraftFile(SQLiteDatabase sqLiteDatabase, int id) {
        // The item, photo and text rows keyed by this id are deleted before the draft row. The
        // returned count covers only draft_file rows, so 0 means no draft had this id, whatever
        // the child helpers did.
        int count;

        /*アイテム・写真・テキストを削除*/
        TableItem.deleteAllItemsOfFile(sqLiteDatabase, id);
        TablePhoto.deleteAllPhotosOfFile(sqLiteDatabase, id);
        TableText.deleteAllTextsOfFile(sqLiteDatabase, id);

        /*下書きファイルを削除*/
        count = sqLiteDatabase.delete(TABLE_DRAFT_FILE, TableDraftFileKey.ID + " = ?",
                new String[]{"" + id});

        /*結果を返す*/
        return count;
    }

    /**
     * ファイルを取得.
     *
     * @param sqLiteDatabase SQLiteDatabase
     * @param id ID
     * @return TableDraftFile（該当データがない場合はnull）
     */
    public static TableDraftFile getFileByID(SQLiteDatabase sqLiteDatabase, int id) {
        // Loads one draft by id with background, category, file name and flag; the created and
        // last update times are not read and stay null. Returns null when no row has that id.
        TableDraftFile tableDraftFile = null;
        String query = "SELECT * " + " FROM " + TABLE_DRAFT_FILE
                + " WHERE " + TableDraftFileKey.ID + "=" + id
                + " LIMIT " + 1;
        /*カーソルを取得*/
        Cursor cursor = sqLiteDatabase.rawQuery(query, null);

        /*カーソルが取得できたかチェック*/
        if (cursor.moveToFirst()) {

            tableDraftFile = new TableDraftFile();
            // The id comes from the parameter rather than from the row, since the WHERE clause
            // makes them equal.
            tableDraftFile.setId(id);
            // If reading the whole row throws, the catch reloads the three small columns and
            // fetches the blob through getBackgroundBytesById, which can read it in pieces.
            try{
                tableDraftFile.setBackgroundBytes(cursor.getBlob(cursor.getColumnIndex(TableDraftFileKey.BACKGROUND_BYTES)));
                tableDraftFile.setBackgroundCategoryId(cursor.getInt(cursor.getColumnIndex(TableDraftFileKey.BACKGROUND_CATEGORY_ID)));
                tableDraftFile.setBackgroundFileName(cursor.getString(cursor.getColumnIndex(TableDraftFileKey.BACKGROUND_FILE_NAME)));
                tableDraftFile.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableDraftFileKey.IS_DELETED)));
            }catch (Exception e){
                ALog.e("TAG","ERROR = "+e.getMessage());
                /*背景画像バイトデータ以外をSQLから取得*/
                Cursor cursor1 = sqLiteDatabase.rawQuery(
                        String.format(
                                Locale.US,
                                "SELECT %s, %s, %s FROM %s WHERE %s=%d LIMIT 1",
                                TableDraftFileKey.BACKGROUND_CATEGORY_ID,
                                TableDraftFileKey.BACKGROUND_FILE_NAME,
                                TableDraftFileKey.IS_DELETED,
                                TABLE_DRAFT_FILE,
                                TableDraftFileKey.ID,
                                id), null);
                // If this second query finds no row, the draft keeps its defaults: category -1,
                // flag 0, and a null name and null bytes.
                if(cursor1.moveToFirst()){
                    tableDraftFile.setBackgroundCategoryId(cursor1.getInt(cursor1.getColumnIndex(TableDraftFileKey.BACKGROUND_CATEGORY_ID)));
                    tableDraftFile.setBackgroundFileName(cursor1.getString(cursor1.getColumnIndex(TableDraftFileKey.BACKGROUND_FILE_NAME)));
                    tableDraftFile.setIsDeleted(cursor1.getInt(cursor1.getColumnIndex(TableDraftFileKey.IS_DELETED)));
                    tableDraftFile.setBackgroundBytes(getBackgroundBytesById(sqLiteDatabase, id));
                }
                cursor1.close();
            }
        }
        /*カーソルを閉じる*/
        cursor.close();

        /*ファイルを返す*/
        return tableDraftFile;
    }

    /**
     * 背景画像バイトデータを取得.
     * <p>一括で読めない場合はsubstrで分割して読み込みます. </p>
     *
     * @param sqLiteDatabase SQLiteDatabase
     * @param id ID
     * @return 背景画像バイトデータ
     */
    public static byte[] getBackgroundBytesById(SQLiteDatabase sqLiteDatabase, int id){
        // Tries to read the whole blob first. If the row is missing or that read throws, it
        // measures the blob with length() and rebuilds it from substr slices of chunkSize bytes. A
        // missing row gives an empty array, not null, because length stays 0.
        int length = 0;
        Cursor cursor= sqLiteDatabase.rawQuery(String.format(
                Locale.US,
                "SELECT %s FROM %s WHERE %s=%d",
                TableDraftFileKey.BACKGROUND_BYTES,
                TableDraftFile.TABLE_DRAFT_FILE,
                TableDraftFileKey.ID,
                id), null);
        // A successful read closes the cursor and returns at once; a failure falls through to the
        // close below and then to the chunked path.
        if(cursor!=null && cursor.getColumnCount()!=0){
            if(cursor.moveToFirst()) {
                try{
                    byte[] readBytes = cursor.getBlob(cursor.getColumnIndex(TableDraftFileKey.BACKGROUND_BYTES));
                    cursor.close();
                    return readBytes;
                }catch (Exception e){
                    ALog.e("TAG","ERROR = "+e.getMessage());
                }
            }
            cursor.close();
        }
        // The code looks the result up by the expression text, so the column name it uses is
        // "length(background_bytes)".
        cursor= sqLiteDatabase.rawQuery(String.format(
                Locale.US,
                "SELECT length(%s) FROM %s WHERE %s=%d",
                TableDraftFileKey.BACKGROUND_BYTES,
                TableDraftFile.TABLE_DRAFT_FILE,
                TableDraftFileKey.ID,
                id), null);
        if(cursor!=null && cursor.getColumnCount()!=0){
            if(cursor.moveToFirst()) {
                length = cursor.getInt(cursor.getColumnIndex("length("+TableDraftFile.TableDraftFileKey.BACKGROUND_BYTES+")"));
                ALog.e("length",""+length);
            }
            cursor.close();
        }

        // The buffer is sized once from the measured length, and each slice is copied to its own
        // offset, so the array is complete only when the slices add up to that length.
        byte[] readBytes = new byte[length];
        // Example: a 2,500,000-byte blob takes three queries at positions 1, 1000001 and 2000001.
        // They copy 1,000,000, 1,000,000 and 500,000 bytes to offsets 0, 1000000 and 2000000.
        int chunkSize = 1000000;

        /*substrの位置は1から始まる*/
        int i = 1;
        // The loop ends once i passes length, so a zero length runs no slice query at all.
        while(i<=length){
            String subStr = String.format(
                    Locale.US,
                    "substr(%s,%d,%d)",
                    TableDraftFileKey.BACKGROUND_BYTES, i, chunkSize);
            cursor= sqLiteDatabase.rawQuery(String.format(
                    "SELECT "+subStr+" FROM %s WHERE %s=%d",
                    TableDraftFile.TABLE_DRAFT_FILE,
                    TableDraftFileKey.ID,
                    id), null);
            if(cursor!=null && cursor.getColumnCount()!=0){
                if(cursor.moveToFirst()) {
                    // The slice is looked up by the same expression text used in the SELECT, and
                    // i-1 turns SQLite's 1-based position into the array's 0-based offset.
                    byte[] byte1 = cursor.getBlob(cursor.getColumnIndex(subStr));
                    ALog.e("byte1.length",""+byte1.length);
                    System.arraycopy(byte1, 0, readBytes, i-1, byte1.length);
                }
                cursor.close();
            }
            i+=chunkSize;
        }
        ALog.e("bytes.length",""+readBytes.length);

        return readBytes;
    }

    /**
     * すべての下書きを取得.
     *
     * @param sqLiteDatabase SQLiteDatabase
     * @return 下書きのリスト
     */
    public static ArrayList<TableDraftFile> getAllDraftFile(SQLiteDatabase sqLiteDatabase) {
        // The blob is left out of this list query and fetched afterwards by id, one or more extra
        // queries for each row. The created and last update times are not loaded. An empty table
        // gives an empty list, not null.
        String query0 = String.format(
                "SELECT %s, %s, %s, %s FROM %s",
                TableDraftFileKey.ID,
                TableDraftFileKey.BACKGROUND_CATEGORY_ID,
                TableDraftFileKey.BACKGROUND_FILE_NAME,
                TableDraftFileKey.IS_DELETED,
                TableDraftFile.TABLE_DRAFT_FILE);
        Cursor cursor = sqLiteDatabase.rawQuery(query0, null);
        ArrayList<TableDraftFile> draftFiles = new ArrayList<TableDraftFile>();
        if (cursor.moveToFirst()) {
            do {
                TableDraftFile draftFile = new TableDraftFile();
                // The id is set first because the byte lookup on the next line needs it.
                draftFile.setId(cursor.getInt(cursor.getColumnIndex(TableDraftFileKey.ID)));
                draftFile.setBackgroundBytes(TableDraftFile.getBackgroundBytesById(sqLiteDatabase, draftFile.getId()));
                draftFile.setBackgroundCategoryId(cursor.getInt(cursor.getColumnIndex(TableDraftFileKey.BACKGROUND_CATEGORY_ID)));
                draftFile.setBackgroundFileName(cursor.getString(cursor.getColumnIndex(TableDraftFileKey.BACKGROUND_FILE_NAME)));
                draftFile.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableDraftFileKey.IS_DELETED)));

                draftFiles.add(draftFile);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return draftFiles;
    }

    /**
     * 最後に更新された下書きを取得.
     *
     * @param sqLiteDatabase SQLiteDatabase
     * @return TableDraftFile（データがない場合はnull）
     */
    public static TableDraftFile getDraftFile(SQLiteDatabase sqLiteDatabase) {
        // Picks the draft with the greatest last_update_time as text, which is the latest one
        // given the zero-padded format. Returns null when the first query finds no row.
        TableDraftFile tableDraftFile = new TableDraftFile();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_DRAFT_FILE + " ORDER BY last_update_time DESC limit 1", null);
        // The outer finally closes the main cursor on every path, the fallback included.
        try {
            /*カーソルが取得できたかチェック*/
            if (cursor.moveToFirst()) {
                tableDraftFile.setId(cursor.getInt(cursor.getColumnIndex(TableDraftFileKey.ID)));
                tableDraftFile.setBackgroundBytes(cursor.getBlob(cursor.getColumnIndex(TableDraftFileKey.BACKGROUND_BYTES)));
                tableDraftFile.setCreatedTime(cursor.getString(cursor.getColumnIndex(TableDraftFileKey.CREATED_TIME)));
                tableDraftFile.setLastUpdateTime(cursor.getString(cursor.getColumnIndex(TableDraftFileKey.LAST_UPDATE_TIME)));
                tableDraftFile.setBackgroundCategoryId(cursor.getInt(cursor.getColumnIndex(TableDraftFileKey.BACKGROUND_CATEGORY_ID)));
                tableDraftFile.setBackgroundFileName(cursor.getString(cursor.getColumnIndex(TableDraftFileKey.BACKGROUND_FILE_NAME)));
                tableDraftFile.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableDraftFileKey.IS_DELETED)));
            } else {
                tableDraftFile = null;
            }
        } catch (Exception e) {
            // In the fallback, the non-blob columns and the blob are read by two separate ordered
            // queries, each in its own try, so one failing does not undo the other. Any field they
            // fail to set keeps its default.
            ALog.e("TAG", "ERROR = " + e.getMessage());
            Cursor cursor1 = null;
            try {
                /*背景画像バイトデータ以外のカーソルを取得*/
                cursor1 = sqLiteDatabase.rawQuery("SELECT id " +
                        ", " + TableDraftFileKey.CREATED_TIME +
                        ", " + TableDraftFileKey.LAST_UPDATE_TIME +
                        ", " + TableDraftFileKey.BACKGROUND_CATEGORY_ID +
                        ", " + TableDraftFileKey.BACKGROUND_FILE_NAME +
                        ", " + TableDraftFileKey.IS_DELETED +
                        " FROM " + TableDraftFile.TABLE_DRAFT_FILE + " ORDER BY last_update_time DESC limit 1", null);
                /*カーソルが取得できたかチェック*/
                if (cursor1.moveToFirst()) {
                    tableDraftFile.setId(cursor1.getInt(cursor1.getColumnIndex(TableDraftFileKey.ID)));
                    tableDraftFile.setCreatedTime(cursor1.getString(cursor1.getColumnIndex(TableDraftFileKey.CREATED_TIME)));
                    tableDraftFile.setLastUpdateTime(cursor1.getString(cursor1.getColumnIndex(TableDraftFileKey.LAST_UPDATE_TIME)));
                    tableDraftFile.setBackgroundCategoryId(cursor1.getInt(cursor1.getColumnIndex(TableDraftFileKey.BACKGROUND_CATEGORY_ID)));
                    tableDraftFile.setBackgroundFileName(cursor1.getString(cursor1.getColumnIndex(TableDraftFileKey.BACKGROUND_FILE_NAME)));
                    tableDraftFile.setIsDeleted(cursor1.getInt(cursor1.getColumnIndex(TableDraftFileKey.IS_DELETED)));
                }
            } catch (Exception ee) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            } finally {
                /*カーソルを閉じる*/
                if (cursor1 != null) cursor1.close();
            }

            // cursor1 is reused here; the previous one was already closed in the finally above.
            try {
                /*背景画像バイトデータのカーソルを取得*/
                cursor1 = sqLiteDatabase.rawQuery("SELECT background_bytes " +
                        " FROM " + TableDraftFile.TABLE_DRAFT_FILE + " ORDER BY last_update_time DESC limit 1", null);
                /*カーソルが取得できたかチェック*/
                if (cursor1.moveToFirst()) {
                    tableDraftFile.setBackgroundBytes(cursor1.getBlob(cursor1.getColumnIndex(TableDraftFileKey.BACKGROUND_BYTES)));
                }
            } catch (Exception ee) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            } finally {
                /*カーソルを閉じる*/
                if (cursor1 != null) cursor1.close();
            }
        } finally {
            /*カーソルを閉じる*/
            if (cursor != null) cursor.close();
        }

        /*ファイルを返す*/
        return tableDraftFile;
    }

    /**
     * 先頭の下書きのIDを取得.
     *
     * @param sqLiteDatabase SQLiteDatabase
     * @return ID（データがない場合は0）
     */
    public static int getMinIdOfDraftFiles(SQLiteDatabase sqLiteDatabase) {
        // Returns the id of the first row that an unordered "limit 1" query yields, or 0 when the
        // table is empty; a row whose id is 0 also gives 0. The whole row is loaded, blob
        // included, but only mId reaches the caller.
        TableDraftFile tableDraftFile = new TableDraftFile();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_DRAFT_FILE + " limit 1", null);
        try {
            /*カーソルが取得できたかチェック*/
            if (cursor.moveToFirst()) {
                tableDraftFile.setId(cursor.getInt(cursor.getColumnIndex(TableDraftFileKey.ID)));
                tableDraftFile.setBackgroundBytes(cursor.getBlob(cursor.getColumnIndex(TableDraftFileKey.BACKGROUND_BYTES)));
                tableDraftFile.setCreatedTime(cursor.getString(cursor.getColumnIndex(TableDraftFileKey.CREATED_TIME)));
                tableDraftFile.setLastUpdateTime(cursor.getString(cursor.getColumnIndex(TableDraftFileKey.LAST_UPDATE_TIME)));
                tableDraftFile.setBackgroundCategoryId(cursor.getInt(cursor.getColumnIndex(TableDraftFileKey.BACKGROUND_CATEGORY_ID)));
                tableDraftFile.setBackgroundFileName(cursor.getString(cursor.getColumnIndex(TableDraftFileKey.BACKGROUND_FILE_NAME)));
                tableDraftFile.setIsDeleted(cursor.getInt(cursor.getColumnIndex(TableDraftFileKey.IS_DELETED)));
            } else {
                tableDraftFile = null;
            }
        }catch (Exception e){
            // Same two-step fallback as getDraftFile but unordered; if both fallback queries fail,
            // the object keeps mId 0, so 0 is returned.
            ALog.e("TAG","ERROR = "+e.getMessage());
            Cursor cursor1 = null;
            try {
                /*背景画像バイトデータ以外のカーソルを取得*/
                cursor1 = sqLiteDatabase.rawQuery("SELECT id " +
                        ", " + TableDraftFileKey.CREATED_TIME +
                        ", " + TableDraftFileKey.LAST_UPDATE_TIME +
                        ", " + TableDraftFileKey.BACKGROUND_CATEGORY_ID +
                        ", " + TableDraftFileKey.BACKGROUND_FILE_NAME +
                        ", " + TableDraftFileKey.IS_DELETED +
                        " FROM " + TableDraftFile.TABLE_DRAFT_FILE + " limit 1", null);
                /*カーソルが取得できたかチェック*/
                if (cursor1.moveToFirst()) {
                    tableDraftFile.setId(cursor1.getInt(cursor1.getColumnIndex(TableDraftFileKey.ID)));
                    tableDraftFile.setCreatedTime(cursor1.getString(cursor1.getColumnIndex(TableDraftFileKey.CREATED_TIME)));
                    tableDraftFile.setLastUpdateTime(cursor1.getString(cursor1.getColumnIndex(TableDraftFileKey.LAST_UPDATE_TIME)));
                    tableDraftFile.setBackgroundCategoryId(cursor1.getInt(cursor1.getColumnIndex(TableDraftFileKey.BACKGROUND_CATEGORY_ID)));
                    tableDraftFile.setBackgroundFileName(cursor1.getString(cursor1.getColumnIndex(TableDraftFileKey.BACKGROUND_FILE_NAME)));
                    tableDraftFile.setIsDeleted(cursor1.getInt(cursor1.getColumnIndex(TableDraftFileKey.IS_DELETED)));
                }
            }catch(Exception ee){
                ALog.e("TAG","ERROR = "+e.getMessage());
            }finally {
                /*カーソルを閉じる*/
                if(cursor1!=null)cursor1.close();
            }

            try {
                /*背景画像バイトデータのカーソルを取得*/
                cursor1 = sqLiteDatabase.rawQuery("SELECT background_bytes " +
                        " FROM " + TableDraftFile.TABLE_DRAFT_FILE + " limit 1", null);
                /*カーソルが取得できたかチェック*/
                if (cursor1.moveToFirst()) {
                    tableDraftFile.setBackgroundBytes(cursor1.getBlob(cursor1.getColumnIndex(TableDraftFileKey.BACKGROUND_BYTES)));
                }
            }catch(Exception ee){
                ALog.e("TAG","ERROR = "+e.getMessage());
            }finally {
                /*カーソルを閉じる*/
                if(cursor1!=null)cursor1.close();
            }
        } finally {
            /*カーソルを閉じる*/
            if(cursor!=null)cursor.close();
        }
        // null here means the first query found no row.
        if(tableDraftFile==null){
            return 0;
        }else{
            return tableDraftFile.mId;
        }
    }

    /**
     * 次の下書きIDを取得.
     * <p>最小IDが負の場合はその1つ前、それ以外は-2を返します. </p>
     *
     * @param sqLiteDatabase SQLiteDatabase
     * @return 次の下書きID
     */
    public static int getNextDraftFileId(SQLiteDatabase sqLiteDatabase){
        // min(id) with no GROUP BY always yields one row. The result is one below that minimum
        // when it is negative and -2 otherwise: a minimum of -5 gives -6, and a minimum of 3 gives
        // -2, unlike the id rule in newDraftFileFromFile.
        String query = "SELECT min(id) as min_id "
                + " FROM " + TABLE_DRAFT_FILE
                + " limit 1";
        Cursor cursor = sqLiteDatabase.rawQuery(query, null);
        int nextId = -2;
        if(cursor.moveToFirst()){
            int minId = cursor.getInt(cursor.getColumnIndex("min_id"));
            if(minId<0){
                nextId = minId - 1;
            }
        }
        cursor.close();
        return nextId;
    }

    /**
     * 削除フラグをセット.
     *
     * @param isDeleted 削除フラグ
     */
    public void setIsDeleted(int isDeleted) {
        // insertFile, updateDraftFile and backupDraftFile write this value; it stays 0 when never
        // set.
        this.mIsDeleted = isDeleted;
    }

    /**
     * 削除フラグを取得.
     *
     * @return 削除フラグ
     */
    public int getIsDeleted() {
        return this.mIsDeleted;
    }

    /**
     * 背景画像ファイル名をセット.
     *
     * @param backgroundName 背景画像ファイル名
     */
    public void setBackgroundFileName(String backgroundName) {
        this.mBackgroundFileName = backgroundName;
    }

    /**
     * 背景画像ファイル名を取得.
     *
     * @return 背景画像ファイル名
     */
    public String getBackgroundFileName() {
        return this.mBackgroundFileName;
    }

    /**
     * 背景画像カテゴリーIDをセット.
     *
     * @param backgroundCategoryId 背景画像カテゴリーID
     */
    public void setBackgroundCategoryId(int backgroundCategoryId) {
        // Stays -1 until it is set or loaded from a row.
        this.mBackgroundCategoryId = backgroundCategoryId;
    }

    /**
     * 背景画像カテゴリーIDを取得.
     *
     * @return 背景画像カテゴリーID
     */
    public int getBackgroundCategoryId() {
        return this.mBackgroundCategoryId;
    }

    /**
     * IDを取得.
     *
     * @return ID
     */
    public int getId() {
        // 0 until setId is called or a loader fills it.
        return this.mId;
    }

    /**
     * IDをセット.
     *
     * @param id ID
     */
    public void setId(int id) {
        // insertFile and every update method use this value as the row key, so it must be set
        // before they are called.
        this.mId = id;
    }

    /**
     * 背景画像バイトデータを取得.
     *
     * @return 背景画像バイトデータ
     */
    public byte[] getBackgroundBytes() {
        // May be null when the loader used did not read the blob, or when the fallback found no
        // row.
        return this.mBackgroundBytes;
    }

    /**
     * 背景画像バイトデータをセット.
     *
     * @param bytes 背景画像バイトデータ
     */
    public void setBackgroundBytes(byte[] bytes) {
        this.mBackgroundBytes = bytes;
    }

    /**
     * 作成日時を取得.
     *
     * @return 作成日時
     */
    public String getCreatedTime() {
        // Filled only by getDraftFile and getMinIdOfDraftFiles; objects from the other loaders
        // return null.
        return this.mCreatedTime;
    }

    /**
     * 作成日時をセット.
     *
     * @param createdTime 作成日時
     */
    public void setCreatedTime(String createdTime) {
        this.mCreatedTime = createdTime;
    }

    /**
     * Last Update Time.
     *
     * @return Last Update Time
     */
    public String getLastUpdateTime() {
        // Filled the same way as the created time; null on objects from the other loaders.
        return this.mLastUpdateTime;
    }

    /**
     * Last Update Timeをセット.
     *
     * @param lastUpdateTime Last Update Time
     */
    public void setLastUpdateTime(String lastUpdateTime) {
        // The value set here is the one backupDraftFile writes back to the row.
        this.mLastUpdateTime = lastUpdateTime;
    }

}
