/*
 * Owns the app's SQLite database: on first open it creates the tables and inserts a default album
 * and a draft album, and on later opens it migrates older schemas up to version 16. onUpgrade
 * rebuilds a version-1 database from scratch; any other older version runs through a chain of
 * separate version checks, so an install several versions behind passes each later step in order.
 * Static helpers build ALTER, DROP and INSERT statements from strings and print any SQL error
 * instead of throwing it, so one failed step does not stop the rest. The data migrations move old
 * drafts into the draft album and turn legacy stamps and fonts into category and product rows.
 */
package jp.co.veldavik.android.papelook.hellokittycollage.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import jp.co.veldavik.android.papelook.hellokittycollage.R;
import jp.co.veldavik.android.papelook.hellokittycollage.custom.ALog;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableAdvMenuC;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableAlbum;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableDraftFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItem;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemCategory;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableItemProduct;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TablePhoto;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableProductAdv;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableTempFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableTemplateFile;
import jp.co.veldavik.android.papelook.hellokittycollage.db.table.TableText;

public class DatabaseManager extends SQLiteOpenHelper 
{
	/**
	 * Identifier of the legacy stamp category; insertOldDefaultStampCategory URL-encodes it before
	 * looking it up or storing it.
	 */
	public static final String OLD_STAMP_DEFAULT_PRODUCT_IDENTIFIER = "{8107BF1C-E5B8-2773-4DAA-7AC6033AD49C}";
	public static final String OLD_BACKGROUND_DEFAULT_PRODUCT_IDENTIFIER = "{24E84993-237E-495E-78EE-665E776AE05D}";
	
	/**
	 * Paired by index with LIST_OLD_FONT_DEFAULT_NAME: entry i here is the identifier of the font
	 * named at entry i there, so the two arrays must keep the same length and order.
	 */
	public static final String[] LIST_OLD_FONT_DEFAULT_PRODUCT_ID = {"{4C5770C6-7063-EC56-630B-91ACAC1913E8}",
																	  "{C232DC6B-60D8-008B-BEC4-7B88FF267B9E}",
																	  "{C0FC75AC-8ECD-E5FB-01DF-6ADD79F694EB}",
																	  "{2D39FAA6-463A-1F4E-2A19-C0A5808395DD}",
																	  "{CBC95875-D2A2-E416-0169-E70F911355E1}",
																	  "{94497FB0-D985-53CD-48BA-B6180FD57439}"};
	public static final String[] LIST_OLD_FONT_DEFAULT_NAME = {"AmericanTypewriter", 
																"Arial",
																"Helvetica",
																"Maker Felt",
																"TimesNewRoman",
																"Zaptino"};
	
	private static final String DB_NAME = "hellokitty";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, passing the stored
	 * version as oldVer, so each new schema change needs a matching oldVer check below.
	 */
	private static final int DB_VER = 16;
	
	/**
	 * Kept to read album names from string resources while the tables are being created.
	 */
	private Context context;
	
	public DatabaseManager(Context context)
	{
		super(context, DB_NAME, null, DB_VER);
		
		this.context = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		ALog.d("DatabaseManager", "onCreate Database: version=" + DB_VER);
		
		// Tables are created before the two album rows are inserted below, because those inserts
		// need the album table.
		TableDraftFile.createTable(db);
		TableTempFile.createTable(db);
		TableAlbum.createTable(db);		
		TableFile.createTable(db);
		
		TableItem.createTable(db);
		TablePhoto.createTable(db);
		TableText.createTable(db);

		TableItemCategory.createTable(db);
		TableItemProduct.createTable(db);
		TableProductAdv.createTable(db);
		TableAdvMenuC.createTable(db);
		
		TableTemplateFile.createTable(db);
		
		// The default album is inserted first and the draft album second, so on a new install the
		// default album gets the lower row id.
		createDefaultData(db);
		createDraftAlbum(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer)
	{
		ALog.d("DatabaseManager", "onUpgrade, oldVersion=" + oldVer + ", newVersion=" + newVer);
		
		// Version 1 is rebuilt rather than migrated: the listed tables are dropped and onCreate
		// recreates them, so no later step runs for it and all its data is lost.
		if (oldVer == 1)
		{
			TableDraftFile.dropTable(db);
			TableTempFile.dropTable(db);
			TableAlbum.dropTable(db);
			TableFile.dropTable(db);

			TableItem.dropTable(db);
			TablePhoto.dropTable(db);
			TableText.dropTable(db);

			TableItemCategory.dropTable(db);
			TableItemProduct.dropTable(db);
			TableProductAdv.dropTable(db);
			TableAdvMenuC.dropTable(db);
			
			onCreate(db); 

		}
		else 
		{
			// Below 6, temp_file and the two item tables are dropped and recreated empty, not
			// altered, so their rows are discarded.
			if (oldVer < 6)
			{
				TableTempFile.dropTable(db);
				
				TableItemCategory.dropTable(db);
				TableItemProduct.dropTable(db);
				
				TableTempFile.createTable(db);
				
				TableItemCategory.createTable(db);
				TableItemProduct.createTable(db);
			}
			
			// Matches only oldVer 6. The new column is filled with the current time in
			// milliseconds for every existing category, so no row is left without a value.
			if (oldVer < 7 && oldVer >= 6)
			{
				addRealColumn(db, "item_category", "downloaded_time");
				
				String query = String.format("UPDATE %s SET %s=" + System.currentTimeMillis(), "item_category", 
											 						 "downloaded_time");
				try
				{
					db.execSQL(query);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			if (oldVer < 8)
			{
				addIntegerColumn(db, "item_category", "is_deleted");
				addIntegerColumn(db, "item_product", "is_deleted");
				addIntegerColumn(db, "draft_file", "background_category_id");
				addTextColumn(db, "draft_file", "background_file_name");
				addIntegerColumn(db, "draft_file", "is_deleted");
				addIntegerColumn(db, "file", "background_category_id");
				addTextColumn(db, "file", "background_file_name");
				addIntegerColumn(db, "file", "is_deleted");
				// Versions below 6 skip these columns because their temp_file was just recreated
				// in the first step. For example, oldVer 5 recreates temp_file and then adds only
				// the columns on the other tables.
				if (oldVer >= 6)
				{
					addIntegerColumn(db, "temp_file", "background_category_id");
					addTextColumn(db, "temp_file", "background_file_name");
					addIntegerColumn(db, "temp_file", "is_deleted");
				}
			}
			
			if (oldVer < 9)
			{
				addIntegerColumn(db, "text", "new_version");
			}
			
			if (oldVer < 10)
			{
				TableProductAdv.createTable(db);
				TableAdvMenuC.createTable(db);
				
				addTextColumn(db, "text", "product_identifier");
			}
			
			if (oldVer < 11)
			{
				// The is_draft column must exist before createDraftAlbum inserts a row that sets
				// it, and draft_id must be added to file before the loop copies each draft's id
				// into it.
				addIntegerColumn(db, "album", "is_draft");
				createDraftAlbum(db);
				
				addIntegerColumn(db, "file", "draft_id");
				
				// Each old draft becomes a new file row in the draft album. The draft_file rows
				// themselves are left in place.
				ArrayList<TableDraftFile> list = TableDraftFile.getAllDraftFile(db);
				
				for (TableDraftFile file : list)
				{
					saveOldDraftToAlbum(file, db);
				}
			}
			
			if (oldVer < 12)
			{
				//init table template_file
				TableTemplateFile.createTable(db);
				
				addIntegerColumn(db, "item", "template_id");
				addIntegerColumn(db, "text", "template_id");
				addIntegerColumn(db, "photo", "template_id");
				addIntegerColumn(db, "photo", "mask_id");
				addIntegerColumn(db, "photo", "is_temp_photo");
				
				// item_category gets is_default before the stamp migration writes to that table;
				// existing rows get the integer default of -1.
				addIntegerColumn(db, "item_category", "is_default");
				insertOldDefaultStampCategory(db);
				
				// recreate product_adv with the current schema, keeping its rows
				String tempTable = "temp_table";
				renameTable(db, "product_adv", tempTable);
				
				TableProductAdv.createTable(db);
				
				// The copy uses SELECT *, so it works only when the recreated table has the same
				// number of columns, in the same order, as the renamed one. Otherwise the error is
				// printed and the temp table is still dropped below.
				copyDataTable(db, "product_adv", tempTable);
				
				dropTable(db, tempTable);
				
			}
			
			if (oldVer < 13)
			{
				addIntegerColumn(db, "template_file", "last_use_time");
			}
			
			if (oldVer < 14)
			{
				addRealColumn(db, "photo", "mask_rotation");
			}
			
			if (oldVer < 15)
			{
				addTextColumn(db, "photo", "mask_product_id");
			}
			
			if (oldVer < 16)
			{
				addIntegerColumn(db, "item_category", "update_time");
			}
		}
		
	}
	
	public static void renameTable(SQLiteDatabase db, String oldTableName, String newTableName)
	{
		String dbQuery = "ALTER TABLE " + oldTableName +
							 			 " RENAME TO " + newTableName;
		
		try
		{
			db.execSQL(dbQuery);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The destination table comes first, the source second, which is the reverse of renameTable's
	 * order.
	 */
	public static void copyDataTable(SQLiteDatabase db, String dstTableName, String srcTableName)
	{
		String dbQuery = "INSERT INTO " + dstTableName + " SELECT * FROM " + srcTableName;
		
		try
		{
			db.execSQL(dbQuery);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void dropTable(SQLiteDatabase db, String tableName)
	{
		// IF EXISTS lets this run when the table is already gone.
		String dbQuery = "DROP TABLE IF EXISTS " + tableName;
		
		try
		{
			db.execSQL(dbQuery);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void addBlobColumn(SQLiteDatabase db, String tableName, String fieldName)
	{
		String dbQuery = "ALTER TABLE " + tableName + 
				 " ADD COLUMN " + fieldName + " BLOB";
		
		try
		{
			db.execSQL(dbQuery);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void addNullColumn(SQLiteDatabase db, String tableName, String fieldName)
	{
		String dbQuery = "ALTER TABLE " + tableName + 
				 " ADD COLUMN " + fieldName + " NULL";
		
		try
		{
			db.execSQL(dbQuery);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void addRealColumn(SQLiteDatabase db, String tableName, String fieldName)
	{
		String dbQuery = "ALTER TABLE " + tableName + 
				 		 " ADD COLUMN " + fieldName + " REAL";
		
		try
		{
			db.execSQL(dbQuery);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Rows that exist when the column is added read -1, not null, because of the default.
	 */
	public static void addIntegerColumn(SQLiteDatabase db, String tableName, String fieldName)
	{
		String dbQuery = "ALTER TABLE " + tableName + 
				 		 " ADD COLUMN " + fieldName + " INTEGER DEFAULT -1";
		
		
		try
		{
			db.execSQL(dbQuery);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Like the other column helpers, an ALTER that fails, for example on a column that already
	 * exists, is printed and skipped, so running a step again does not throw.
	 */
	public static void addTextColumn(SQLiteDatabase db, String tableName, String fieldName)
	{
		String dbQuery = "ALTER TABLE " + tableName +
						 		    " ADD COLUMN " + fieldName + " TEXT";
		try
		{
			db.execSQL(dbQuery);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void createDefaultData(SQLiteDatabase db)
	{
		TableAlbum tableAlbum = new TableAlbum();

		tableAlbum.setName(context.getResources().getString(R.string.collage));
		tableAlbum.setIsDefault(true);
		tableAlbum.setIsDraft(false);
		
		TableAlbum.insertAlbum(db, tableAlbum);
	}
	
	private void createDraftAlbum(SQLiteDatabase db)
	{
		TableAlbum tableAlbum = new TableAlbum();

		tableAlbum.setName(context.getResources().getString(R.string.draft_album_name));
		tableAlbum.setIsDefault(false);
		tableAlbum.setIsDraft(true);
		
		TableAlbum.insertAlbum(db, tableAlbum);
		
	}
	
	/**
	 * Save new draft to "TableFile" without delete TableDraftFile
	 * @param draftFile (TableDraftFile)
	 * @param db
	 */
	public void saveOldDraftToAlbum(TableDraftFile draftFile, SQLiteDatabase db)
	{
		// The draft album must already exist; during the version-11 upgrade it is created just
		// before this is called.
		TableAlbum album = TableAlbum.getDraftAlbum(db);
		
		int id = draftFile.getId();
		ALog.i("draftFile.getId()", "_" + id);
		TableFile file = new TableFile();
		file.setAlbumId(album.getId());
		// An id of 0 is not copied, so the file keeps whatever draft id TableFile holds by
		// default.
		if (id != 0)
		{
			file.setDraftId(id);
		}
		file.setBackgroundBytes(draftFile.getBackgroundBytes());
		
		Calendar cal = Calendar.getInstance();
		
		// Both times are the same instant, written in Date.toString() form.
		file.setCreatedTime(cal.getTime().toString());
		file.setLastUpdateTime(cal.getTime().toString());
		file.setBackgroundCategoryId(draftFile.getBackgroundCategoryId());
		file.setBackgroundFileName(draftFile.getBackgroundFileName());
		
		file.setIsDeleted(0);
		
		TableFile.insertFile(db, file);
		
		// The new id is only logged and is not returned.
		int newFile = TableFile.getLastFileIdInDb(db);
		ALog.e("NEW FILE", "ID: " + newFile);
	}
	
	/**
	 * Moves legacy stamp items into one hidden category, whose identifier is the URL-encoded
	 * OLD_STAMP_DEFAULT_PRODUCT_IDENTIFIER. It reuses that category if it is found and marks it
	 * and its products as deleted; otherwise it creates the category already marked deleted.
	 */
	public void insertOldDefaultStampCategory(SQLiteDatabase db)
	{
		String productIdentifier = null;
		String productId = OLD_STAMP_DEFAULT_PRODUCT_IDENTIFIER;
		String productType = "stamp";
		String defaultCategoryName = "Old Default Stamps";
		
		int idOfCategory = -1;
		
		try
		{
			productIdentifier = URLEncoder.encode(productId, "utf-8");
		}
		catch (UnsupportedEncodingException e)
		{
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
			
		TableItemCategory category = TableItemCategory.getItemCategoryByIdentifier(db, productIdentifier);
		
		if (category == null)
		{
			category = new TableItemCategory();
			category.setProductIdentifier(productIdentifier);
			category.setName(defaultCategoryName);
			category.setProductType(productType);
			category.setIsDeleted(1);
			
			// The insert is retried until it returns a non-negative id.
			do
			{
				idOfCategory = (int) TableItemCategory.insertItemCategory(db, category);
			} while (idOfCategory < 0);
		}
		else
		{
			idOfCategory = category.getId();
			
			TableItemCategory.updateIsDeleted(db, idOfCategory, 1);
			
			TableItemProduct.updateIsDeletedColumnForAllRows(db, idOfCategory, 1);
		}
		
		ArrayList<TableItem> listItem =  TableItem.getAllItems(db);
		
		// Kept index-aligned: every branch that adds an old path also adds its new path, so entry
		// i of one list maps to entry i of the other.
		ArrayList<String> listOldDefaultStamp = new ArrayList<String>();
		ArrayList<String> listNewDefaultStamp = new ArrayList<String>();
		
		for (TableItem item : listItem)
		{
			String filePath = item.getItemFilename();
			
			if (!listOldDefaultStamp.contains(filePath))
			{
				listOldDefaultStamp.add(filePath);
				
				// A name that already has the prefix is recorded as mapping to itself, so later
				// items with that name are left as they are.
				if (filePath.contains("__ITEMDOWNLOADEDPREFIX"))
				{
					listNewDefaultStamp.add(filePath);
				}
				else
				{
					TableItemProduct itemProduct = new TableItemProduct();
					itemProduct.setCategoryId(idOfCategory);
					
					// The product name is the text between the first "-" and the first ".", read
					// as an integer. For example, "stamp-12.png" gives "12", so the product is
					// named 12. A name that lacks either mark, or has no number between them,
					// throws here.
					String name = filePath.substring(filePath.indexOf("-") + 1, filePath.indexOf("."));
					int index = Integer.parseInt(name);
					
					itemProduct.setName("" + index);
					itemProduct.setIsDeleted(1);
					int idUtil;
					do
					{
						idUtil = (int) TableItemProduct.insertItemProduct(db, itemProduct);
						ALog.e("TABLE ITEM PRODUCT", "INSERT NEW ITEM :name" + index);
					}
					while (idUtil < 0);
					
					// The item now points at its product row. For example, a product id of 37
					// gives "__ITEMDOWNLOADEDPREFIX37", and later items with the same old name
					// reuse that path.
					String newFilePath = "__ITEMDOWNLOADEDPREFIX" + idUtil;
					listNewDefaultStamp.add(newFilePath);
					
					item.setItemFilename(newFilePath);
					TableItem.updateItem(db, item);
				}
				
			}
			else
			{
				// A repeated old path takes the mapping made by its first occurrence, so all items
				// that shared one stamp file end up sharing one product.
				String newFilePath = listNewDefaultStamp.get(listOldDefaultStamp.indexOf(filePath));
				if (!filePath.equals(newFilePath))
				{
					item.setItemFilename(newFilePath);
					TableItem.updateItem(db, item);
				}
			}
			
		}
	}
	
	/**
	 * For each legacy font, finds or creates a visible category and makes sure exactly one product
	 * row holds the font's full file path. The product is looked up by category and path, so
	 * running this again updates that row instead of adding a second one.
	 */
	public void insertOldDefaultFontCategory(SQLiteDatabase db)
	{
		for (int index = 0; index < LIST_OLD_FONT_DEFAULT_NAME.length; index++)
		{
			String productIdentifier = null;
			String productId = LIST_OLD_FONT_DEFAULT_PRODUCT_ID[index];
			String productType = "font";
			String defaultCategoryName = LIST_OLD_FONT_DEFAULT_NAME[index];
			
			int idOfCategory = -1;
			
			try
			{
				productIdentifier = URLEncoder.encode(productId, "utf-8");
			}
			catch (UnsupportedEncodingException e)
			{
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
				
			TableItemCategory category = TableItemCategory.getItemCategoryByIdentifier(db, productIdentifier);
			
			if (category == null)
			{
				category = new TableItemCategory();
				category.setProductIdentifier(productIdentifier);
				category.setName(defaultCategoryName);
				category.setProductType(productType);
				category.setIsDeleted(0);
				
				do
				{
					idOfCategory = (int) TableItemCategory.insertItemCategory(db, category);
				} while (idOfCategory < 0);
			}
			else
			{
				idOfCategory = category.getId();
			}
			
			// The font path is built from the external storage root, a fixed app folder and "<font
			// name>.ttf", and that full path is stored as the product name.
			String fontFolder = Environment.getExternalStorageDirectory().toString() + "/Hello Kitty Collage/"
																							+ "hellokittyfont" + "/";
			String fontFileName = LIST_OLD_FONT_DEFAULT_NAME[index] + ".ttf";
			
			//CHECK ITEM_PRODUCT EXIST
			int idOfItemProduct = TableItemProduct.getIdOfItemProduct(db, idOfCategory, fontFolder + fontFileName);
			
			// ID_NONE means no matching product. An existing row is updated in place, so running this
			// again does not add duplicates.
			if (idOfItemProduct == TableItemProduct.ID_NONE)
			{
				TableItemProduct itemProduct = new TableItemProduct();
				itemProduct.setCategoryId(idOfCategory);
				itemProduct.setName(fontFolder + fontFileName);
				itemProduct.setItemBytes(null);
				itemProduct.setIsDeleted(0);
				
				long idItemProduct = TableItemProduct.insertItemProduct(db, itemProduct);
				ALog.e("TABLE ITEM PRODUCT", "INSERT NEW ITEM " + itemProduct.getName() + "||" + idItemProduct);
			}
			else
			{
				TableItemProduct itemProduct = TableItemProduct.getItemById(db, idOfItemProduct);
				itemProduct.setCategoryId(idOfCategory);
				itemProduct.setName(fontFolder + fontFileName);
				itemProduct.setItemBytes(null);
				itemProduct.setIsDeleted(0);
				
				TableItemProduct.updateItemProduct(db, itemProduct);
				ALog.e("TABLE ITEM PRODUCT", "UPDATE OLD ITEM: id:" + idOfItemProduct);
			}
			
		}
		
	}
	
}
