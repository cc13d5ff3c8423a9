/*
 * Stores shopping lists and their items in a local SQLite database with two tables: one row per
 * list in the shops table and one row per item in the items table, linked by list id. Public write
 * methods open a transaction and delegate to overloads that take the open database, so several
 * lists can be written inside one transaction. Reads build a ShopTable by loading its list row and
 * then each of its item rows. A second database can be merged in: lists are matched by created
 * date, the newer modified date wins, and deletions are carried over too. Lists are soft-deleted
 * through a flag, and adding lists trims old non-favourite ones.
 */
package fresh.proj_fresh.utils.database.localDB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.common.primitives.Ints;

import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.settings.clock;
import fresh.proj_fresh.shoppingList.addItem.historyObjects.ShopItem;
import fresh.proj_fresh.shoppingList.addItem.historyObjects.ShopTable;

import java.util.ArrayList;

public class lslDB extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "shopDB";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number, so each increase
     * needs a matching branch there, as version 2 has for the price columns.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String TABLE_ITEMS = "tblItems";
    private static final String TABLE_SHOPS = "tblShops";

    private static final int MAX_SHOPS = 100;
    private static final int MAX_FAVOURITES = 10;

    private static final String COL_ID = "id";
    private static final String COL_QUANTITY = "quantity";
    private static final String COL_BARCODE = "barcode";
    private static final String COL_SHOPLIST_NAME = "listName";
    private static final String COL_LIST_ID = "list_id";


    /**
     * Soft-delete flag where 1 marks a removed list or item; the row stays in place, and
     * tryForUpdate reads the flag to carry deletions between databases.
     */
    private static final String COL_DELETED = "deleted";
    /**
     * For lists, the created date is the key that matches a list across two databases during sync;
     * list ids are never compared there.
     */
    private static final String COL_CREATED_DATE = "dateCreated";
    private static final String COL_MODIFIED_DATE = "dateModified";


    private static lslDB instance;
    private static final String COL_FAVOURITE = "favourite";
    private static final String COL_PRICE = "price";

    /**
     * Items have their own autoincrement id and point at their list through list_id; no foreign
     * key is declared, so removing a list row leaves its item rows unless they are deleted
     * separately.
     */
    private static final String createTableItems = "CREATE TABLE IF NOT EXISTS " + TABLE_ITEMS + "(" +
            COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_LIST_ID + " INTEGER, " +
            COL_CREATED_DATE + " TEXT, " +
            COL_MODIFIED_DATE + " TEXT, " +
            COL_QUANTITY + " INTEGER, " +
            COL_BARCODE + " TEXT, " +
            COL_PRICE + " REAL, " +
            COL_DELETED + " INTEGER)";

    /**
     * list_id is the autoincrement key here; favourite and deleted are written from booleans and
     * read back with getInt compared against 1.
     */
    private static final String createTableShops = "CREATE TABLE IF NOT EXISTS " + TABLE_SHOPS + "(" +
            COL_LIST_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_CREATED_DATE + " TEXT, " +
            COL_MODIFIED_DATE + " TEXT, " +
            COL_SHOPLIST_NAME + " TEXT, " +
            COL_FAVOURITE + " BOOLEAN, " +
            COL_PRICE + " REAL, " +
            COL_DELETED + " BOOLEAN)";

    /**
     * Lazy singleton, synchronized so that concurrent first calls create only one helper; it is
     * built on the application context rather than on an activity.
     */
    public static synchronized lslDB getInstance(){
        if (lslDB.instance==null) {
            lslDB.instance = new lslDB();
        }
        return lslDB.instance;
    }

    private lslDB(){
        super(mApplication.getAppContext(),DATABASE_NAME,null,DATABASE_VERSION);
    }

    /**
     * Lists arrive newest first, so every index from 100 on is an older list. Each non-favourite
     * one is soft-deleted with its items removed, and then its row is deleted. For example, with
     * 103 lists, indices 100 to 102 are checked. Any exception ends the transaction without
     * success. It is swallowed, unless the cleanup runs inside a caller's transaction, whose commit
     * the failure rolls back; then it is rethrown so the caller's add does not seem to succeed.
     */
    private void performCleanup() throws Exception {
        //removes non-favourite shops beyond the newest 100
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            // Including deleted lists means they count toward the 100 and are read without the
            // deletion or item checks, so a list with no items still appears, with an empty item
            // list.
            ArrayList<ShopTable> tables = getShopTables(true);
            for (int i=MAX_SHOPS ; i < tables.size(); i++) {
                if (tables.get(i).getIsFavourite() == false) {
                    markShopTableWithIdAsDeletedAndPurgeContainedShopItems(tables.get(i).getList_id());
                    purgeShopTableWithId(tables.get(i).getList_id(), db);
                }

            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        catch (Exception ex) {
            db.endTransaction();
            if (db.inTransaction()) {
                throw ex;
            }
        }
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet; both statements use IF NOT
            // EXISTS, so running them again leaves existing tables untouched.
            db.execSQL(createTableShops);
            db.execSQL(createTableItems);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only databases created at version 1 lack the price columns; the existence check keeps
        // the upgrade from failing if a column is already there.
        if (oldVersion<2) {
        this.addColumnIfNotExists(db, TABLE_SHOPS, COL_PRICE, "REAL");
        this.addColumnIfNotExists(db, TABLE_ITEMS, COL_PRICE, "REAL");
        }
    }

    private void addColumnIfNotExists(SQLiteDatabase db, String table, String columnName, String columnType) {
        // A cursor on SELECT * exposes the table's column names even when the table has no rows,
        // so getColumnIndex returning -1 means the column is absent.
        String query = "SELECT * FROM " + table;
        Cursor res = db.rawQuery(query, null);
        int index = res.getColumnIndex(columnName);
        if (index == -1) {
            //Must add missing column
            Log.e("settingsLocalDB", "adding missing column: " + columnName);
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + columnName + " " + columnType);
        }
        res.close();
    }

    /**
     * Wraps the insert in its own transaction. On failure it ends the transaction unsuccessfully,
     * which rolls back the list row and any item rows already written, then rethrows.
     */
    public void addShopTable(ShopTable table) throws Exception {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            addShopTable(table, db);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            db.endTransaction();
            Log.e("lslDB","Failed to add ShopTable (Single)");
            throw ex;
        }

        db.endTransaction();

    }

    /**
     * Rejects a table that already has a list id, because inserting never writes list_id and would
     * give an existing list a second row under a new id.
     */
    public void addShopTable(ShopTable table, SQLiteDatabase db) throws Exception {
        if (table.getList_id()!=null) {
            throw new IllegalArgumentException("Given table already has a list id - Should be updated, not added");
        }
        addShopTableSuppressIdWarning(table, db);
    }

    /**
     * Inserts the list row without list_id, so SQLite assigns a fresh id whatever the object
     * holds. That id is passed to ShopItem.setItemsListId, and each returned item is inserted as a
     * new row. An empty item list is accepted; a null one is not. After a successful insert it
     * runs performCleanup, which starts its own transaction nested inside the caller's.
     */
    public void addShopTableSuppressIdWarning(ShopTable table, SQLiteDatabase db) throws Exception {
        if (table.getShopItems()==null) {
            throw new IllegalArgumentException("Given table returns null for shop items - nothing to add");
        }

        try {

            ContentValues shopValues = new ContentValues();
            shopValues.put(COL_CREATED_DATE, table.getDateCreated());
            shopValues.put(COL_MODIFIED_DATE, table.getDateModified());
            shopValues.put(COL_SHOPLIST_NAME, table.getListName());
            shopValues.put(COL_FAVOURITE, table.getIsFavourite());
            shopValues.put(COL_PRICE, table.getPrice());
            shopValues.put(COL_DELETED, false);

            // insertOrThrow raises SQLException on failure rather than returning -1, so the
            // negative check is a second guard.
            long row_id = db.insertOrThrow(TABLE_SHOPS,null,shopValues);
            if (row_id < 0) {
                throw new IllegalArgumentException("invalid row id?");
            }
            else {
               // Ints.checkedCast throws IllegalArgumentException if the row id is outside the int
               // range, instead of wrapping it.
               ArrayList<ShopItem> insertItems = ShopItem.setItemsListId(table.getShopItems(), Ints.checkedCast(row_id));
               for (ShopItem item : insertItems) {
                    addShopItem(item,db);
               }

                Log.i("lslDB","Succeeded adding ShopTable with rowID " + row_id);
            }
        }
        catch (Exception ex) {
            Log.e("lslDB","Exception whilst carrying out an add shopTable" + ex.getMessage(), ex);
            throw ex;
        }
        //Finally, perform a cleanup here. ensure nothing has grown too big etc
        this.performCleanup();
    }

    /**
     * Same transaction pattern as addShopTable: the list row and all its items commit or roll back
     * together.
     */
    public void updateShopTable(ShopTable table) throws Exception {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            updateShopTable(table,db);
            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            db.endTransaction();
            throw ex;
        }
        db.endTransaction();
    }

    private void updateShopTable(ShopTable table, SQLiteDatabase db) throws Exception {
        //updates the table row, then all the table's items too.
        //items found in the items table are updated, the others are added
        try {

            ContentValues cv = new ContentValues();
            cv.put(COL_FAVOURITE, table.getIsFavourite());
            cv.put(COL_DELETED, false);
            cv.put(COL_MODIFIED_DATE, table.getDateModified());
            cv.put(COL_CREATED_DATE, table.getDateCreated());
            cv.put(COL_SHOPLIST_NAME, table.getListName());
            cv.put(COL_PRICE, table.getPrice());

            // The row is chosen by list id; if no row has that id, update changes nothing and
            // raises no error. Items missing from the object are neither changed nor deleted.
            String cond = COL_LIST_ID + " = " + table.getList_id();
            db.update(TABLE_SHOPS,cv, cond,null);

            ArrayList<ShopItem> items = table.getShopItems();
            for (ShopItem shopItem : items) {
                //get the id, try to find that id in the table items. if not found, add instead
                Integer id = shopItem.getId();
                // An item is updated only when its id is non-null, non-negative and present in the
                // items table; otherwise it is inserted with a new autoincrement id, and the
                // object's id is not kept.
                if (id!= null && id >= 0 && isDataInDB(TABLE_ITEMS, COL_ID, shopItem.getId().toString(), db)) {
                    updateShopItem(shopItem, db);
                }
                else {
                    addShopItem(shopItem,db);
                }
            }
        }
        catch (Exception ex) {
            Log.e("lslDB", "Failed update Shop table " + "\n " + ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * A table is updated when its list id is set, non-negative and present; otherwise it is added
     * as a new list, also when its list id is set but no longer present. Everything runs in one
     * transaction, so a single failure rolls back every table. Cleanup runs after the commit, in
     * its own transaction.
     */
    public void updateOrAddShopTables(ArrayList<ShopTable> tables) throws Exception {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ShopTable shopTable : tables) {
                if (shopTable.getList_id()!=null && shopTable.getList_id()>-1 && isDataInDB(TABLE_SHOPS,COL_LIST_ID,shopTable.getList_id().toString(),db)) {
                    updateShopTable(shopTable,db);
                }
                else {
                    addShopTableSuppressIdWarning(shopTable,db);
                }
            }
            db.setTransactionSuccessful();
        }
        catch (Exception ex) {
            db.endTransaction();
            Log.e("lslDB", "Failed updateOrAddShopTables! " + "\n " + ex.getMessage(), ex);
            throw ex;
        }
        db.endTransaction();
        this.performCleanup();
    }

    /**
     * Returns true when at least one row matches. fieldValue is concatenated into the SQL without
     * quotes, so callers pass numeric ids as strings.
     */
    public static boolean isDataInDB(String TableName, String dbfield, String fieldValue, SQLiteDatabase db) {
        String Query = "Select * from " + TableName + " where " + dbfield + " = " + fieldValue;
        Cursor cursor = db.rawQuery(Query, null);
        if(cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        cursor.close();
        return true;

    }

    public ArrayList<ShopTable> getShopTables(boolean includeDeleted) {
        //get shopLists as normal
        SQLiteDatabase db = this.getWritableDatabase();
        return getShopTables(includeDeleted, db);
    }
    /**
     * When deleted lists are excluded, each list is loaded with the deletion check on; when they
     * are included, the check is off, and a list whose items cannot be read comes back with an
     * empty item list. A list that fails to load is logged and left out. If reading the id list
     * itself fails, null is returned instead of a list.
     */
    public ArrayList<ShopTable> getShopTables(boolean includeDeleted, SQLiteDatabase db) {
        ArrayList<ShopTable> tables = new ArrayList<>();
        try {
            ArrayList<Integer> list_ids = getAllShopTableIds(db,includeDeleted);
            for (Integer list_id : list_ids) {
                try {
                    //an error in reading an item due to serious fault shouldn't prevent the rest of DB loading
                    tables.add(getShopTableWithId(list_id, db, !includeDeleted));
                }
                catch (Exception ex) {
                    Log.i("lslDB","failed to add a shopTable " + ex.getMessage(),ex);
                }
            }
        }
        catch (Exception e) {
            tables = null;
        }
        return tables;
    }

    private ArrayList<Integer> getAllShopTableIds(SQLiteDatabase db, boolean includeDeleted) {
        String query = "SELECT " + COL_LIST_ID + " FROM " + TABLE_SHOPS;
        // The deleted flag is compared against '0', so lists flagged 1 are left out.
        if (!includeDeleted) {
            query += " WHERE " + COL_DELETED + " = " + "'0'";
        }

        // Newest first; performCleanup relies on this order to keep the first 100 lists.
        query += " ORDER BY " + COL_CREATED_DATE + " DESC";
        ArrayList<Integer> ids = new ArrayList<>();

        Cursor cursor= db.rawQuery(query, null);

        if(cursor.moveToFirst()) {
            ids.add(cursor.getInt(cursor.getColumnIndexOrThrow(COL_LIST_ID)));

            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(cursor.getColumnIndexOrThrow(COL_LIST_ID)));
            }
        }

        cursor.close();
        return ids;

    }

    /**
     * Loads every non-deleted list with its items, then filters by favourite in memory.
     */
    public ArrayList<ShopTable> getShopTablesWithFavouriteValue(Boolean favourite) {
        ArrayList<ShopTable> shopTablesAll = getShopTables(false);
        ArrayList<ShopTable> result = new ArrayList<>();

        for (ShopTable shopTable : shopTablesAll) {
            if (shopTable.getIsFavourite() == favourite) {
                result.add(shopTable);
            }
        }
        return result;
    }

    /**
     * Loads with the deletion check enforced: a list that is missing or deleted throws, and the
     * exception is logged and rethrown.
     */
    public ShopTable getShopTableWithId(int id) throws Exception {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            return getShopTableWithId(id, db);
        } catch (Exception ex) {
            Log.e("lslDB","Failed to retrieve shop table with id " + id + " , " + "\n " + ex.getMessage(), ex);
                throw ex;
        }

    }

    private ShopTable getShopTableWithId(int id, SQLiteDatabase db) throws Exception {
        return getShopTableWithId(id,db,true);
    }

    /**
     * enforceDeletionCheck also decides the case where the list's items cannot be read: when
     * enforced it throws, and when not enforced the list gets an empty item list.
     */
    private ShopTable getShopTableWithId(int id, SQLiteDatabase db, boolean enforceDeletionCheck) throws Exception {

        String query = "SELECT * FROM " + TABLE_SHOPS + " WHERE " + COL_LIST_ID + " = " + id;
        Cursor cursor= db.rawQuery(query, null);

        if(!cursor.moveToFirst()) {
            cursor.close();
            Log.e("lslDB","ShopTable with id " + id + " not found!");
            throw new IllegalArgumentException("Cursor could not find item with id " + id);
        }
        else {
            //Check if it's deleted
            if (enforceDeletionCheck && (cursor.getInt(cursor.getColumnIndex(COL_DELETED)) == 1 ) ) {
                cursor.close();
                Log.e("lslDB","ShopTable with id " + id + " was deleted!");
                throw new IllegalArgumentException("ShopTable to fetch is deleted table");

            }
            String created = cursor.getString(cursor.getColumnIndex(COL_CREATED_DATE));
            String modified = cursor.getString(cursor.getColumnIndex(COL_MODIFIED_DATE));
            String name = cursor.getString(cursor.getColumnIndex(COL_SHOPLIST_NAME));
            Boolean favourite = false;
            if  (cursor.getInt(cursor.getColumnIndex(COL_FAVOURITE)) == 1) {
                favourite = true;
            }
            float price = cursor.getFloat(cursor.getColumnIndex(COL_PRICE));
            // The list cursor is closed before the item queries run, so only one cursor from this
            // method is open at a time.
            cursor.close();
            //creating a shopTable requires a load of shopItems.first, find them and add them
            ArrayList<ShopItem> shopItems;
            try {
                shopItems = getShopItemsBelongingToShopTableWithListId(id,db);
            }
            catch (Exception ex) {
                if (enforceDeletionCheck) {
                    throw new IllegalArgumentException("Failed to fetch shopItems for shopTable with id " + id + ex.getMessage(), ex);
                }
                else {
                    //when not enforcing an all ok check, carry on with an empty item list
                    shopItems = new ArrayList<>();
                }
            }

            ShopTable shopTable = new ShopTable(id,created,modified,name,shopItems,favourite,price);
            return shopTable;
        }

    }

    /**
     * Returns an empty list when no item row references the list. Each found id is loaded
     * through getShopItemWithId, which throws for deleted items; those are logged and skipped, so
     * a list whose items are all deleted returns an empty list rather than throwing.
     */
    private ArrayList<ShopItem> getShopItemsBelongingToShopTableWithListId(int list_id, SQLiteDatabase db) throws Exception {
        ArrayList<ShopItem> items = new ArrayList<>();
        String query = "SELECT " + COL_ID  + " FROM " + TABLE_ITEMS + " WHERE " + COL_LIST_ID + " = " + list_id;
        Cursor cursor= db.rawQuery(query, null);

        if (!cursor.moveToFirst()) {
            cursor.close();
            return items;
        }
        do {
            //fetch each item; a failing item is logged and skipped
            int shopItemId = cursor.getInt(cursor.getColumnIndex(COL_ID));
            try {
                items.add(getShopItemWithId(shopItemId,db));
            }
            catch (Exception ex) {
                Log.i("lslDB","Failed to get a shop item belonging to list_id " + list_id + " " + '\n' + ex.getMessage(), ex );
            }

        } while (cursor.moveToNext());
        cursor.close();
        return  items;
    }

    private ShopItem getShopItemWithId(int id, SQLiteDatabase db) throws Exception {
        //fetch shopItem with this id.
        String query = "SELECT * FROM " + TABLE_ITEMS + " WHERE " + COL_ID + " = " + id + " AND " + COL_DELETED + " = 0";
        Cursor cursor= db.rawQuery(query, null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            throw new IllegalArgumentException("cursor couldn't find item with id " + id);
        }
        ShopItem item = new ShopItem(
                id,
                cursor.getInt(cursor.getColumnIndex(COL_LIST_ID)),
                cursor.getInt(cursor.getColumnIndex(COL_QUANTITY)),
                cursor.getString(cursor.getColumnIndex(COL_BARCODE)),
                cursor.getString(cursor.getColumnIndex(COL_CREATED_DATE)),
                cursor.getString(cursor.getColumnIndex(COL_MODIFIED_DATE)),
                cursor.getFloat(cursor.getColumnIndex(COL_PRICE))
                );

        cursor.close();
        return item;

    }

    /**
     * No id is written, so the item gets a new autoincrement id, and its deleted flag starts at 0.
     */
    private void addShopItem(ShopItem item, SQLiteDatabase db) throws Exception {
        ContentValues itemValues = new ContentValues();

        itemValues.put(COL_LIST_ID, item.getList_id());
        itemValues.put(COL_CREATED_DATE, item.getCreated());
        itemValues.put(COL_MODIFIED_DATE, item.getModified());
        itemValues.put(COL_BARCODE, item.getBarCode());
        itemValues.put(COL_QUANTITY, item.getQuantity());
        itemValues.put(COL_PRICE,item.getPrice());
        itemValues.put(COL_DELETED,false);

        db.insertOrThrow(TABLE_ITEMS,null,itemValues);


    }

    private void updateShopItem(ShopItem item, SQLiteDatabase db) throws Exception {
        //overwrites all columns of the item row and clears its deleted flag.
        //id does have to match.

        try {
            ContentValues cv = new ContentValues();
            cv.put(COL_LIST_ID, item.getList_id());
            cv.put(COL_CREATED_DATE, item.getCreated());
            cv.put(COL_MODIFIED_DATE, item.getModified());
            cv.put(COL_DELETED, false);
            cv.put(COL_BARCODE, item.getBarCode());
            cv.put(COL_QUANTITY, item.getQuantity());
            cv.put(COL_PRICE, item.getPrice());
            // If no row has this id, the update changes nothing and no error is raised.
            String cond = COL_ID + " = " + item.getId();
            db.update(TABLE_ITEMS, cv, cond, null);
        } catch (Exception ex) {
            Log.e("lslDB", "Failed update ShopItem w/id " + item.getId() + " \n " + ex.getMessage(), ex);
            throw ex;
        }

    }

    /**
     * Soft-deletes the list row, stamps a new modified date taken from clock.YYYYMMDDHHMMSS(), and
     * then hard-deletes all the list's items. Both steps share one transaction on the helper's own
     * writable database, which nests inside the caller's transaction when called from cleanup or
     * sync.
     */
    public void markShopTableWithIdAsDeletedAndPurgeContainedShopItems(int id)
            throws Exception {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.beginTransaction();
            //The two actions here - deleting table item and purging shop list items belonging to that table
            //should be a transaction on their own.
            String query = "UPDATE " + TABLE_SHOPS + " SET " + COL_DELETED + " = 1 , " + COL_MODIFIED_DATE + " = " + clock.YYYYMMDDHHMMSS() +
                    " WHERE " + COL_LIST_ID + " = "  + id;
            db.execSQL(query);
            //now purge items
            String purgeQuery = "DELETE FROM " + TABLE_ITEMS + " WHERE " + COL_LIST_ID + " = " + id;
            db.execSQL(purgeQuery);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        catch (Exception ex) {
            db.endTransaction();
            Log.e("lslDB", "Failed to purge items with ID " + id + " " + '\n' + ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * Hard-deletes only the list row, so callers remove its items first, as performCleanup does.
     */
    private void purgeShopTableWithId(int id, SQLiteDatabase db) throws Exception {
        //removes old lists so they don't grow too big
        try {
            String query = "DELETE FROM " + TABLE_SHOPS + " WHERE " + COL_LIST_ID + " = " + id;
            db.execSQL(query);
        }
        catch (Exception ex){
            Log.wtf("lslDB","Failed to purge product with id " + id + " " + "\n " + ex.getMessage(), ex);
            throw ex;
        }
        //does not delete shopItems belonging to this table.
    }

    /**
     * Every list in the synced database, deleted or not, is passed to tryForUpdate inside a single
     * local transaction. Lists that exist only locally are never touched, and any failure rolls
     * back all local changes from this comparison.
     */
    public void compareSyncedDatabase(SQLiteDatabase syncedDB) throws Exception {
        // compares each row up to synced database and updates the local db where appropriate to keep current
        // will delete deleted items too.
        // if only local db has items ..do nothing. if online db has items, it can overwrite the local
        //synced object is more important than local

        SQLiteDatabase localDB = this.getWritableDatabase();
        localDB.beginTransaction();
        try {
            ArrayList<Integer> localIds = getAllShopTableIds(localDB,true);
            ArrayList<Integer> syncedIds = getAllShopTableIds(syncedDB,true);

            Log.i("lslDB", "There are " + localIds.size() + " local ids and " + syncedIds.size() + "synced ids in this comparison/update of shopTables");

            ArrayList<Integer> idsThatUpdatedOrAdded = new ArrayList<>();
            for (Integer id : syncedIds) {
                if (tryForUpdate(syncedDB, id,localDB)) {
                    idsThatUpdatedOrAdded.add(id);
                }
            }
            Log.i("lslDB","There were " + idsThatUpdatedOrAdded + " ids that updated or added/deleted");
            localDB.setTransactionSuccessful();
            localDB.endTransaction();
        }
        catch (Exception ex) {
            localDB.endTransaction();
            throw ex;
        }
    }

    /**
     * Uses the synced list's created date to find the local copy and returns true when the local
     * database changed. If a local copy exists and the synced modified date is newer, a synced
     * deletion marks the local copy deleted (unless it already is), and otherwise the synced list
     * replaces it. If the local copy is not older, nothing happens. If there is no local copy, a
     * deleted synced list becomes a local deletion record, and any other synced list is inserted.
     */
    public boolean tryForUpdate(SQLiteDatabase syncedDB, int syncedID, SQLiteDatabase localDB) throws Exception {
        //get created date
        String syncedItemCreatedDate = getDateCreatedOfIdFromShopTable(syncedID,syncedDB);
        boolean updatedOrAdded = false;
        //if shopTable exists locally, check the synced modified date against the local one
        if (shopTableWithCreatedDateExistsInDB(syncedItemCreatedDate,localDB)) {

            long syncedModifiedDate = getModifiedDateOfItemWithCreatedDate(syncedItemCreatedDate, syncedDB);
            long localModifiedDate = getModifiedDateOfItemWithCreatedDate(syncedItemCreatedDate, localDB);
            // Both values are digit strings parsed to numbers, so the larger number is the later
            // change; for example, 1235 beats 1234 and the synced list wins.
            if (syncedModifiedDate > localModifiedDate) {
                //check for deletion status
                if (itemWithCreatedDateIsDeleted(syncedItemCreatedDate, syncedDB)) {
                    if (itemWithCreatedDateIsDeleted(syncedItemCreatedDate, localDB)) {
                        //Both local and synced are deleted. do nothing
                    } else {
                        //local table should be deleted along with all its shopItems
                        markDeletedAShopTableThatHasAMatchingCreatedDate(syncedItemCreatedDate, localDB);
                        updatedOrAdded = true;
                    }

                } else {
                    //update a shopTable
                    ShopTable table = getShopTableByCreatedDate(syncedItemCreatedDate, syncedDB);
                    updateAShopTableThatHasAMatchingCreatedDate(table,localDB);
                    updatedOrAdded = true;
                }
            }
        } else {
            //check for deletion
            if (itemWithCreatedDateIsDeleted(syncedItemCreatedDate,syncedDB)) {
                //Deletion record of something we didn't even have. Add it and then delete it
                //Generate a fake shoplist of this deletion record at the local version

                ArrayList<ShopItem> shopItems = new ArrayList<>();
                // The placeholder item gives the record the non-null item list that
                // addShopTableSuppressIdWarning requires; the deletion that follows purges the
                // record's items again. The id passed to ShopTable is never written, since inserts
                // do not set list_id.
                ShopItem shopItem = new ShopItem(1,"000000",0);
                shopItems.add(shopItem);

                // The record uses the synced created date as both its created and modified date,
                // so later comparisons match it by that date.
                ShopTable st = new ShopTable(10101,syncedItemCreatedDate,syncedItemCreatedDate,"DELETION RECORD",shopItems,false,0);

                //add it as a normal shoptable.
                addShopTableSuppressIdWarning(st,localDB);
                markDeletedAShopTableThatHasAMatchingCreatedDate(syncedItemCreatedDate,localDB);
                updatedOrAdded = true;
            }
            else {

                //it's not in local and not deleted in synced...add it locally
                addShopTableSuppressIdWarning(getShopTableByCreatedDate(syncedItemCreatedDate,syncedDB), localDB);
                updatedOrAdded = true;
            }
        }
        return updatedOrAdded;
    }


    private boolean itemWithCreatedDateIsDeleted(String date, SQLiteDatabase db) throws Exception {
        // Reads only the first row with this created date and throws when there is none.
        String query = "SELECT " + COL_DELETED + " FROM " + TABLE_SHOPS + " WHERE " + COL_CREATED_DATE + " = ?";
        Cursor cursor = db.rawQuery(query,new String[]{String.valueOf(date)});
        if (!cursor.moveToFirst()) {
            ///shouldn't ever happen. can't ask if an item is deleted if it no longer exists.
            cursor.close();
            Log.wtf("lslDB", "given item not found in db with date " + date + " " + "\n ");
            throw new Exception("Does not make sense - item with created no longer exists?");
        }
        else {
            //it's deleted if value of cursor is 1
            int deleted = cursor.getInt(cursor.getColumnIndex(COL_DELETED));
            cursor.close();
            if (deleted == 1) {
                return true;
            }

            return  false;

        }

    }

    private boolean shopTableWithCreatedDateExistsInDB(String date, SQLiteDatabase db) throws Exception {
        //returns true if the shoptable exists in DB
        //return false if doesn't exist.
            String query = "SELECT * FROM " + TABLE_SHOPS + " WHERE " + COL_CREATED_DATE +  " = ?";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(date)});
            if (cursor.moveToFirst()) {
                //move to first is if there is an entry in the DB with this created date
                cursor.close();
                return true;
            }

            //if move to first is false
            cursor.close();
            return false;

    }
    private String getDateCreatedOfIdFromShopTable(int id, SQLiteDatabase db) throws Exception {
        String query = "SELECT " + COL_CREATED_DATE + " FROM " + TABLE_SHOPS + " WHERE " + COL_LIST_ID + " = " + id;
        Cursor cursor = db.rawQuery(query, null);

        if (!cursor.moveToFirst()) {
            cursor.close();
            throw new NullPointerException("Given id can't be found in table");
        }
            String date = cursor.getString(cursor.getColumnIndex(COL_CREATED_DATE));
            cursor.close();
            return date;


    }

    /**
     * Removes hyphens from the modified date and parses the result as a long; for example, "12-34"
     * becomes 1234. Any other non-digit character makes Long.parseLong throw
     * NumberFormatException.
     */
    private long getModifiedDateOfItemWithCreatedDate(String createdDate, SQLiteDatabase db) throws Exception {
        String query = "SELECT " + COL_MODIFIED_DATE + " FROM " + TABLE_SHOPS + " WHERE " + COL_CREATED_DATE + " = ?";
        Cursor cursor = db.rawQuery(query,new String[]{String.valueOf(createdDate)});

        if (!cursor.moveToFirst()) {
            cursor.close();
            Log.wtf("lslDB","Failed fetch modified date for item with createdDate " + createdDate + " .. Does this item actually exist?");
            throw new IllegalArgumentException("Failed fetch modified date for some reason..?");
        }
        else {
            String modDate = cursor.getString(cursor.getColumnIndex(COL_MODIFIED_DATE));
            cursor.close();
            return Long.parseLong(modDate.replace("-",""));
        }

    }

    /**
     * Deletes the local list row by created date, then inserts the synced table as a new list with
     * a fresh list id; the old list's item rows are not deleted here.
     */
    private void updateAShopTableThatHasAMatchingCreatedDate(ShopTable syncedTable, SQLiteDatabase db) throws Exception {
        //simple. delete the one with this created date, then add it..simples

        String query = "DELETE FROM " + TABLE_SHOPS + " WHERE " + COL_CREATED_DATE + " = ?";
        db.execSQL(query, new Object[]{String.valueOf(syncedTable.getDateCreated())});
        addShopTableSuppressIdWarning(syncedTable,db);
    }
    /**
     * The list is loaded with the deletion check on, so it must exist, must not already be deleted
     * and must have readable items; it is then soft-deleted through its list id.
     */
    private void markDeletedAShopTableThatHasAMatchingCreatedDate(String createdDate, SQLiteDatabase db)
            throws Exception {
        //deleted via list ID
        ShopTable toMarkDeleted = getShopTableByCreatedDate(createdDate,db);
        markShopTableWithIdAsDeletedAndPurgeContainedShopItems(toMarkDeleted.getList_id());
    }
    private ShopTable getShopTableByCreatedDate(String createdDate, SQLiteDatabase db) throws Exception {
        //util method to allow a shopTable object to be fetched
        //takes an item created date -which should be unique- and simply finds whatever 'LIST_ID' this is attached to
        String query = "SELECT " + COL_LIST_ID + " FROM " + TABLE_SHOPS + " WHERE " + COL_CREATED_DATE + " = ?";
        Cursor c = db.rawQuery(query,new String[]{String.valueOf(createdDate)});

        if (!c.moveToFirst()) {
            c.close();
            throw new UnknownError("Couldn't find an item with this created date.. error in logic earlier on?");
        }

        int id = c.getInt(c.getColumnIndex(COL_LIST_ID));
        c.close();
        return this.getShopTableWithId(id,db);
    }

}
