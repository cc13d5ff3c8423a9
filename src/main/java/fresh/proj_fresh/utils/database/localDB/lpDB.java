/*
 * Stores the app's product inventory and a queue of pending feedback entries in one on-device
 * SQLite database, reached through a single shared helper instance. Products are loaded from rows
 * into Product objects, written back from them, and placed in lists by their integer flags
 * (normal, deleted, no name, needs attention and so on) and by storage location. Most list and
 * count methods read every row and filter in Java, then call the row-to-Product mapper on the same
 * cursor. Every insert, update, soft delete and purge calls
 * settingsLocalDB.flagChangesHasOccurred(), except the single-row deleteProduct. Inserts are
 * checked against a product limit for users without premium, and productUpdates merges incoming
 * products by creation date and last-modified time.
 */
package fresh.proj_fresh.utils.database.localDB;

import android.app.FragmentManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import fresh.proj_fresh.R;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.products.productNameComparator;
import fresh.proj_fresh.settings.localDB.settingsLocalDB;
import fresh.proj_fresh.utils.database.localDB.dialogs.limitReached;
import fresh.proj_fresh.utils.database.onlineDB.feedback.FeedbackQueueItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SQLiteOpenHelper singleton. onCreate builds the current schema for a new database, and onUpgrade
 * moves older schemas forward step by step.
 */
public class lpDB extends SQLiteOpenHelper {

    /**
     * Schema version passed to SQLiteOpenHelper. Raising it makes onUpgrade run with the old
     * value, so each new step needs its own oldVersion block there.
     */
    private static final int DATABASE_VERSION = 13;
    private static final String DATABASE_NAME = "ProductsDB";
    private static final String PRODUCTS_TABLE_NAME = "products";
    /**
     * Sole instance, created lazily by getInstance and kept for the life of the process.
     */
    private static lpDB instance;

    public static final String FEEDBACK_TABLE_NAME = "feedbackQueue";

    public static final String KEY_NAME = "name";
    public static final String KEY_NOTES = "notes";
    public static final String KEY_TAXED = "taxed";
    public static final String KEY_PRICE = "price";
    public static final String KEY_CREATED = "created";
    public static final String KEY_BARCODE = "barCode";
    public static final String KEY_MODIFIED = "lastModified";
    public static final String KEY_FLAGS = "flags";
    public static final String KEY_COUNT = "count";
    public static final String KEY_EXPIRY = "expiry";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_SUGGESTED_EXPIRY = "suggestedExpiry";
    public static final String KEY_SUGGESTED_LOCATION = "suggestedLocation";
    /**
     * Holds Product.beingEdited as 0 or 1, not a user check mark.
     */
    public static final String KEY_IS_CHECKED = "isChecked";

    /**
     * Lists id as the first column. Row mappers read the primary key with getString(0), and ALTER
     * TABLE ADD COLUMN only appends columns, so id stays at index 0 after every upgrade.
     */
    String CreateTableProducts = "CREATE TABLE IF NOT EXISTS " + PRODUCTS_TABLE_NAME + "(" + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_NAME + " TEXT, " + KEY_CREATED + " TEXT, " + KEY_BARCODE + " TEXT, " + KEY_MODIFIED + " TEXT, " + KEY_COUNT + " INTEGER, " + KEY_EXPIRY + " TEXT, " + KEY_LOCATION + " INTEGER, " + KEY_SUGGESTED_EXPIRY + " INTEGER, " + KEY_SUGGESTED_LOCATION + " INTEGER, " + KEY_IS_CHECKED + " INTEGER, " + KEY_FLAGS + " INTEGER," + KEY_NOTES + " TEXT," + KEY_PRICE + " REAL, " + KEY_TAXED + " BOOLEAN)";

    /**
     * Product states kept in the flags column. Only FLAG_NORMAL rows count toward the premium
     * limit and appear in location lists. The negative values mark rows still missing data, rows
     * that need attention and rows removed from the out-of-stock list.
     */
    public static final int FLAG_DELETED = 0;
    public static final int FLAG_NORMAL = 1;
    public static final int FLAG_NO_NAME = -1;
    public static final int FLAG_DELETED_NO_NAME = -2;
    public static final int FLAG_ATTENTION_GIVEN = -4;
    public static final int FLAG_ATTENTION_ITEM = -3;
    public static final int FLAG_NO_NAME_MANUAL_ADD = -6;
    public static final int FLAG_DELETED_FROM_OOS = -7;

    public static final String KEY_EMAIL = "emailAddress";
    public static final String KEY_DEVICE_ID = "deviceID";
    public static final String KEY_STORAGE_TYPE = "storage";

    /**
     * Index on the name column. It is created only by the version 11 upgrade step.
     */
    public static final String INDEX_PRODUCT_NAMES = "idxNames";

    /**
     * The name column of this table holds the feedback description, as addToFeedbackQueue and
     * getFeedbackQueue map it.
     */
    String CreateTableFeedbackQueue = "CREATE TABLE IF NOT EXISTS " + FEEDBACK_TABLE_NAME + "(" + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_BARCODE + " TEXT, " + KEY_NAME + " TEXT, " + KEY_EMAIL + " TEXT, " + KEY_DEVICE_ID + " TEXT, " + KEY_STORAGE_TYPE + " TEXT) ";

    /**
     * Private so that instances come only from getInstance. It uses the application context, so
     * the helper does not keep an Activity alive.
     */
    private lpDB() {
        super(mApplication.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot each create a helper with
     * its own connection to the same file.
     */
    public static synchronized lpDB getInstance() {

        if (instance == null) {
            instance = new lpDB();
        }
        return instance;
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not yet exist. Both tables are
     * built at the full current schema, so none of the onUpgrade steps run for a fresh install.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(CreateTableProducts);
        db.execSQL(CreateTableFeedbackQueue);
        Log.i("productsLocalDB", " table initialised");

    }

    /**
     * Opens SELECT * only to read the table's column names from the cursor. getColumnIndex returns
     * -1 for a name that is not there, and only then is the column added. This makes the step
     * harmless when the table already has the column. It checks only the products table.
     */
    public void addColumnIfNotExists(SQLiteDatabase db, String columnName, String columnType) {
        String query = "SELECT * FROM " + PRODUCTS_TABLE_NAME;
        Cursor res = db.rawQuery(query,null);
        if (res.getColumnIndex(columnName) == -1) {
            Log.e("settingsLocalDB", "adding missing column: " + columnName);
            db.execSQL("ALTER TABLE " + PRODUCTS_TABLE_NAME + " ADD COLUMN " + columnName + " " + columnType);
        }
        res.close();
    }

    /**
     * Each block tests oldVersion and not newVersion, so the steps add up in order. For example,
     * upgrading from version 8 runs the steps for 9, 10, 11, 12 and 13 one after another.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.e("lpDB","on Upgrade was called! old vers" + oldVersion + ", new vers"+newVersion);

        // Version 1 tables get the notes column here, before the version 9 rebuild, because that
        // step copies notes from the old table.
        if (oldVersion == 1) {


            addColumnIfNotExists(db,KEY_NOTES,"TEXT");

        }

        // Rebuilds the products table: rename it, create the current schema, copy the shared
        // columns, then drop the copy. The schema created here already contains price and taxed,
        // so the later addColumnIfNotExists calls find them and do nothing.
        if (oldVersion < 9) {
            Log.e("lpDB","onUpgrade was called, old vers" + oldVersion + ", new vers"+newVersion);

            db.execSQL("ALTER TABLE " + PRODUCTS_TABLE_NAME
                    + " RENAME TO " + "tmp");

            db.execSQL(CreateTableProducts);

            // suggestedExpiry, price and taxed are not in the copied column list, so copied rows
            // get NULL in those columns.
            db.execSQL("INSERT INTO " + PRODUCTS_TABLE_NAME
                    + "(name, created, barCode, lastModified, count, expiry, location, suggestedLocation, isChecked, flags, notes)"
                    + " SELECT name, created, barCode, lastModified, count, expiry, location, suggestedLocation, isChecked, flags, notes FROM tmp");

            db.execSQL("DROP TABLE tmp");

            // After the copy, every row whose flags value is 1 (FLAG_NORMAL) is rewritten to
            // FLAG_NO_NAME.
            ContentValues values = new ContentValues();
            values.put(KEY_FLAGS, FLAG_NO_NAME);
            String[] args = new String[]{"1"};
            db.update(PRODUCTS_TABLE_NAME, values, KEY_FLAGS + "=?", args);
        }

        // Uses CREATE TABLE IF NOT EXISTS, so this step also holds for a database where the
        // feedback table was made some other way.
        if (oldVersion < 10) {
            db.execSQL(CreateTableFeedbackQueue);
        }

        // Plain CREATE INDEX with no IF NOT EXISTS. It runs only on an upgrade from a version
        // below 11, so it fails if the index already exists.
        if (oldVersion < 11) {
            db.execSQL("CREATE INDEX " + INDEX_PRODUCT_NAMES + " ON " + PRODUCTS_TABLE_NAME + "(name)");
        }

        if (oldVersion < 12) {
            addColumnIfNotExists(db,KEY_PRICE,"REAL");
        }

        if (oldVersion < 13) {
            addColumnIfNotExists(db,KEY_TAXED,"BOOLEAN");
        }

    }

    /**
     * Same test as the one addProductRetrieveID uses to refuse an insert. The comparison is
     * strict: with a limit of 50, the 51st normal row can still be added, and this turns true only
     * once 51 exist.
     */
    public boolean limitReached() {
        return !settingsLocalDB.getInstance().userHasPremium() && premiumCount() > settingsLocalDB.NON_PREMIUM_SIZE_LIMIT;
    }

    /**
     * Inserts one row built from the item's fields. It returns false only if an exception is
     * thrown. db.insert reports a constraint failure by returning -1 rather than throwing, so that
     * case still returns true.
     */
    public boolean addToFeedbackQueue(FeedbackQueueItem item) {

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(KEY_NAME,item.feedbackDescription);
            values.put(KEY_BARCODE,item.feedbackBarCode);
            values.put(KEY_EMAIL,item.feedbackEmail);
            values.put(KEY_DEVICE_ID,item.feedbackDeviceID);
            values.put(KEY_STORAGE_TYPE,item.feedbackStorage);

            db.insert(FEEDBACK_TABLE_NAME, null, values);
            return true;
        } catch (Exception ex) {
            Log.e("lpDB","Error adding to feedback queue. \n " + ex.getMessage(),ex);
            return false;
        }
    }

    /**
     * Reads all queued items and then empties the table. The returned list is therefore the only
     * remaining copy, and the caller must keep or resend it. Any failure is logged, and whatever
     * was read so far is returned.
     */
    public ArrayList<FeedbackQueueItem> getFeedbackQueue() {

        ArrayList<FeedbackQueueItem> items = new ArrayList<FeedbackQueueItem>();

        try {

            SQLiteDatabase db = this.getReadableDatabase();

            String query = "SELECT * FROM " + FEEDBACK_TABLE_NAME;

            Cursor cursor = db.rawQuery(query, null);

            // Values are passed to the FeedbackQueueItem constructor in the order id, barcode,
            // name (description), email, device id, storage.
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndex("id"));
                    String barcode = cursor.getString(cursor.getColumnIndex(KEY_BARCODE));
                    String name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
                    String email = cursor.getString(cursor.getColumnIndex(KEY_EMAIL));
                    String device_id = cursor.getString(cursor.getColumnIndex(KEY_DEVICE_ID));
                    String storage = cursor.getString(cursor.getColumnIndex(KEY_STORAGE_TYPE));

                    items.add(new FeedbackQueueItem(id,barcode,name,email,device_id,storage));

                } while (cursor.moveToNext());
            }
            cursor.close();
            // Inside the try block after the read, so an exception during reading skips the clear
            // and the rows stay queued for the next call.
            clearFeedbackTable();
        } catch (Exception ex) {
            Log.e("lpDB","Error reading from feedback queue. \n " + ex.getMessage(),ex);
        }

        return items;
    }

    /**
     * Deletes every row of the feedback queue and then runs VACUUM to shrink the file. Failures
     * are logged and not passed on.
     */
    private void clearFeedbackTable() {

        try {

            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("delete from "+ FEEDBACK_TABLE_NAME);
            db.execSQL("vacuum");
            Log.e("lpDB","Feedback table was cleared");

        } catch (Exception ex) {
            Log.e("lpDB","clearFeedbackTable Failed \n " + ex.getMessage(), ex);
        }
    }

    /**
     * Wraps the four-argument overload in its own transaction. A refused or failed insert still
     * commits, because only an exception skips setTransactionSuccessful. An exception rolls the
     * transaction back and returns false.
     */
    public boolean addProduct(Product theProduct, final boolean toastUser, final boolean premiumLimitOverride) {

        SQLiteDatabase db = this.getWritableDatabase();
        try {

            db.beginTransaction();
            Boolean success = addProduct(theProduct,toastUser,premiumLimitOverride, db);
            db.setTransactionSuccessful();
            db.endTransaction();
            return success;

        } catch (Exception ex) {

            Log.wtf("lpDB","Failed to add product " + ex.getMessage(), ex);
            db.endTransaction();
            return false;
        }

    }

    /**
     * The caller owns db and its transaction. Because db is not null, addProductRetrieveID neither
     * begins nor ends one. The result is true when a row id came back, and false when the limit
     * refused the product or insert returned -1.
     */
    public boolean addProduct(Product theProduct, final boolean toastUser, final boolean premiumLimitOverride, SQLiteDatabase db) {

        return addProductRetrieveID(theProduct,toastUser,premiumLimitOverride,db) != -1;
    }

    /**
     * Returns the new row id, or -1 when the limit stopped the insert or SQLite refused the row.
     * db may be null. The method then opens the writable database and runs the insert in a
     * transaction of its own, committed only on the insert path.
     */
    public long addProductRetrieveID(Product theProduct, final boolean toastUser,
                                     final boolean premiumLimitOverride,
                                     @Nullable SQLiteDatabase db) {

        // Records whether the transaction belongs to the caller. This decides whether this method
        // begins, commits or ends one, and mixing these up would nest or leave open transactions.
        boolean dbInstanceGiven = (db != null);
        long ID = -1;

        if (!dbInstanceGiven) {
            db = this.getWritableDatabase();
            db.beginTransaction();
        }

        Log.e("productsLocalDB","adding product to db" + theProduct.name);

        // The limit is skipped for premium users and whenever premiumLimitOverride is true, for
        // example when productUpdates merges incoming products.
        if (!settingsLocalDB.getInstance().userHasPremium() && premiumCount() > settingsLocalDB.NON_PREMIUM_SIZE_LIMIT && !premiumLimitOverride) {
            // Ends this method's own transaction without marking it successful, so nothing is
            // written. ID stays -1.
            if (!dbInstanceGiven) {
                db.endTransaction();
            }
            try {
                Log.e("lpDB","limit was reached");
                try {
                    // Shows the limit dialog by casting the application context to
                    // FragmentActivity. If the cast or show fails, the error is logged and the
                    // method still returns -1.
                    FragmentManager fragmentManager = ((FragmentActivity)mApplication.getAppContext()).getFragmentManager();
                    limitReached LR = new limitReached();
                    LR.show(fragmentManager, "..");
                } catch (Exception e2) {
                    Log.e("lpDB","Can't get fragment manager!");
                }
            } catch (Exception ex) {
                Log.e("productsLocalDB","probably a cast exception.. " + ex.getMessage(), ex);
                return -1;
            }

            Log.e("productsLocalDB", "premium limit reached");
        }
        else {

            // A toast is shown only when the caller asks for it, the product is not an attention
            // item and its location is above 0.
            if (toastUser) {

                if (!(theProduct.flags == lpDB.FLAG_ATTENTION_ITEM)) {

                    if (theProduct.location > 0) {
                        Toast theToast = Toast.makeText(mApplication.getAppContext(), mApplication.getAppContext().getString(R.string.productsLocalDB_itemAddedToast), Toast.LENGTH_SHORT);
                        theToast.show();
                    }
                }
            }

            // Sets a fresh lastModified before building the row. productUpdates compares this
            // value between copies, so it has to show when the row was last written.
            theProduct.initLastModified();
            ContentValues values = new ContentValues();
            values.put(KEY_NAME, theProduct.name);
            values.put(KEY_CREATED, theProduct.creationDate);
            values.put(KEY_BARCODE, theProduct.barCode);
            values.put(KEY_MODIFIED, theProduct.lastModified);
            values.put(KEY_FLAGS, theProduct.flags);
            values.put(KEY_COUNT, theProduct.count);
            values.put(KEY_EXPIRY, theProduct.expiry);
            values.put(KEY_LOCATION, theProduct.location);
            values.put(KEY_SUGGESTED_EXPIRY, theProduct.suggestedExpiry);
            values.put(KEY_SUGGESTED_LOCATION, theProduct.suggestedLocation);
            values.put(KEY_NOTES, theProduct.notes);
            // Price is stored as the raw long in a REAL column. getProductByProductID rounds it
            // back to a long when reading.
            values.put(KEY_PRICE,theProduct.priceRAW);
            values.put(KEY_TAXED,theProduct.taxed);

            // beingEdited can be null. Null and false are both stored as 0, and only true is
            // stored as 1.
            int productBeingEdited = 0;
            if (!(theProduct.beingEdited == null) && theProduct.beingEdited == true) {
                productBeingEdited = 1;

            }

            values.put(KEY_IS_CHECKED, productBeingEdited);

            // Returns -1 if SQLite refuses the row. That value passes straight through as ID.
            ID = db.insert(PRODUCTS_TABLE_NAME, null, values);

            // Runs even when insert returned -1.
            settingsLocalDB.getInstance().flagChangesHasOccurred();

            Log.e("lpDB", "item was added with barcode " + theProduct.barCode);

            // Commits only when this method opened the transaction. When the caller passed db in,
            // committing is left to the caller.
            if (!dbInstanceGiven) {
                db.setTransactionSuccessful();
                db.endTransaction();
            }

        }

        // -1 unless the insert path ran and SQLite accepted the row.
        return ID;
    }

    /**
     * Inserts the whole list in one transaction without toasts. A product refused by the limit is
     * just skipped, while any exception rolls back every insert in the batch and is thrown again.
     */
    public void addProducts(ArrayList<Product> products, final boolean premiumLimitOverride) throws Exception {

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            for (Product product : products) {
                // Passes the shared db, so each insert joins this transaction instead of
                // committing on its own.
                addProduct(product, false, premiumLimitOverride, db);
            }


            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception ex) {
            db.endTransaction();
            Log.wtf("lpDB","Failed to add a set of products " + ex.getMessage(),ex);
            throw ex;
        }

    }

    /**
     * Counts only FLAG_NORMAL rows, so deleted, pending and attention rows do not count toward the
     * limit. numRows, by contrast, counts every row.
     */
    private Integer premiumCount() {

        String query = "SELECT  count(*) FROM " + PRODUCTS_TABLE_NAME + " WHERE " + KEY_FLAGS + " = " + FLAG_NORMAL;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * The SQL already keeps only FLAG_ATTENTION_ITEM rows. Each row is mapped by passing this same
     * cursor to getProductByProductID without closing it.
     */
    public ArrayList<Product> getAllProductsWithHelpRequests() {

        ArrayList<Product> PRODUCTS = new ArrayList<Product>();
        String query = "SELECT * FROM " + PRODUCTS_TABLE_NAME +
                           " WHERE " + KEY_FLAGS + " = " + FLAG_ATTENTION_ITEM;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                int product_Flags = cursor.getInt(cursor.getColumnIndex(KEY_FLAGS));

                if (product_Flags == FLAG_ATTENTION_ITEM) {

                    // Column 0 is the id. The mapper rescans from the first row to the row with
                    // this id and leaves the cursor there, so moveToNext continues from the same
                    // place.
                    String id = cursor.getString(0);

                    Product p =
                            getProductByProductID(id, cursor, false);
                    if (p != null)
                       PRODUCTS.add(p);

                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return PRODUCTS;
    }

    /**
     * Reads every row and keeps those flagged FLAG_NO_NAME. Duplicate barcodes are not removed
     * here, unlike getAllUniquePendingProducts.
     */
    public ArrayList<Product> getAllPendingProducts() {

        ArrayList<Product> PRODUCTS = new ArrayList<Product>();
        String query = "SELECT * FROM " + PRODUCTS_TABLE_NAME;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                int product_Flags = cursor.getInt(cursor.getColumnIndex(KEY_FLAGS)) ;

                boolean product_Is_Pending = (product_Flags == FLAG_NO_NAME);

                if (product_Is_Pending) {

                    String id = cursor.getString(0);
                    Product p =
                            getProductByProductID(id, cursor, false);
                    if (p != null)
                       PRODUCTS.add(p);

                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return PRODUCTS;
    }

    /**
     * Returns normal products for one storage location. The SQL keeps only FLAG_NORMAL rows, and
     * the Java check then rules out each deleted, no-name and attention flag.
     */
    public ArrayList<Product> getAllNonDeletedProductsFromLocation(Integer theLocation) {

        ArrayList<Product> PRODUCTS = new ArrayList<Product>();
        String query = "SELECT * FROM " + PRODUCTS_TABLE_NAME +
                           " WHERE "    + KEY_FLAGS + "=" + lpDB.FLAG_NORMAL;


        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {

                Integer product_Location = cursor.getInt(cursor.getColumnIndex(KEY_LOCATION));
                Integer product_Flags    = cursor.getInt(cursor.getColumnIndex(KEY_FLAGS));

                boolean notDeleted = (product_Flags != FLAG_DELETED) && (product_Flags != FLAG_DELETED_NO_NAME) &&
                        (product_Flags != FLAG_ATTENTION_ITEM) && (product_Flags != FLAG_ATTENTION_GIVEN)  &&
                        (product_Flags != FLAG_NO_NAME) && (product_Flags != FLAG_NO_NAME_MANUAL_ADD);

                // A row qualifies on an exact location match. When theLocation equals
                // Product.STORAGE_CUPBOARD, rows at any location above Product.STORAGE_SHOP_LIST
                // also qualify. Unboxing theLocation throws if it is null.
                boolean locationQualifies = (product_Location.equals(theLocation)) ||
                        ((theLocation.intValue() == Product.STORAGE_CUPBOARD) && (product_Location.intValue() > Product.STORAGE_SHOP_LIST));

                if (locationQualifies && notDeleted) {
                    String id = cursor.getString(0);
                    Product p =
                            getProductByProductID(id, cursor, false);

                    if (p != null)
                      PRODUCTS.add(p);
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
        return PRODUCTS;
    }

    /**
     * Collects rows whose product data is incomplete or being handled: flags FLAG_NO_NAME,
     * FLAG_DELETED_NO_NAME, FLAG_ATTENTION_ITEM or FLAG_ATTENTION_GIVEN. The list keeps the order
     * in which rows come from the SQL query.
     */
    public ArrayList<Product> getAllBarCodeProductsWithNoDataAssigned() {

        ArrayList<Product> PRODUCTS = new ArrayList<Product>();
        String query = "SELECT  * FROM " + PRODUCTS_TABLE_NAME;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {

                int product_Flags = cursor.getInt(cursor.getColumnIndex(KEY_FLAGS));

                boolean product_Incomplete = product_Flags == lpDB.FLAG_NO_NAME ||
                        product_Flags == lpDB.FLAG_DELETED_NO_NAME ||
                        product_Flags == lpDB.FLAG_ATTENTION_ITEM ||
                        product_Flags == lpDB.FLAG_ATTENTION_GIVEN;

                if (product_Incomplete) {

                    String id = cursor.getString(0);
                    Product p =
                            getProductByProductID(id, cursor, false);
                    if (p != null)
                       PRODUCTS.add(p);

                }

            } while (cursor.moveToNext());
        }
        cursor.close();
        return PRODUCTS;
    }

    /**
     * Keeps one product per barcode, taken from the first matching row in table order, and returns
     * it only if that row is FLAG_NO_NAME. For example, if barcode X has a FLAG_DELETED_NO_NAME
     * row before a FLAG_NO_NAME row, X is left out, because only the first row is tested.
     */
    public ArrayList<Product> getAllUniquePendingProducts()  {


         // Get all the barcode products
         ArrayList<Product> productsWithNoDataAssigned = getAllBarCodeProductsWithNoDataAssigned();

         // The duplicate check compares against everything kept so far, so the work grows with the
         // square of the row count. barCode must not be null, since equals is called on it.
         ArrayList<Product> uniqueProductsWithNoDataAssigned = new ArrayList<Product>();

         Integer i;
         Integer ii;

         // Make a list of *unique* barcode products
         for (i = 0; i < productsWithNoDataAssigned.size(); i++) {

           Product compareProduct = productsWithNoDataAssigned.get(i);

           boolean isUnique = true;
           for (ii = 0; ii < uniqueProductsWithNoDataAssigned.size(); ii++) {

               Product comparedTo = uniqueProductsWithNoDataAssigned.get(ii);
               if (comparedTo.barCode.equals(compareProduct.barCode)) {
                   isUnique = false;
                   break;
               }
           }

           if (isUnique)
              uniqueProductsWithNoDataAssigned.add(compareProduct);

        }

         // Make a list of *unique* pending products
        ArrayList<Product> uniquePendingProducts = new ArrayList<Product>();

        for (i = 0; i < uniqueProductsWithNoDataAssigned.size(); i++) {

            Product uniqueProductWithNoDataAssigned = uniqueProductsWithNoDataAssigned.get(i);

            // Filters only after duplicates are removed, so the flag tested is the one on each
            // barcode's first row.
            if (uniqueProductWithNoDataAssigned.flags.intValue() == lpDB.FLAG_NO_NAME) {
                uniquePendingProducts.add(uniqueProductWithNoDataAssigned);
            }
        }

        return uniquePendingProducts;

    }

    /**
     * Counts FLAG_NO_NAME rows one by one, without merging by barcode. For example, two pending
     * rows that share a barcode give 2 here but one entry in getAllUniquePendingProducts.
     */
    public Integer numItemsPendingUI() {


        Integer count = 0;

        String query = "SELECT  * FROM " + PRODUCTS_TABLE_NAME;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {

                int product_Flags = cursor.getInt(cursor.getColumnIndex(KEY_FLAGS));

                if (product_Flags == lpDB.FLAG_NO_NAME) {
                   count++;
                }

            } while (cursor.moveToNext());
        }
        cursor.close();

        return count;

    }



    /**
     * Counts FLAG_ATTENTION_ITEM rows only. FLAG_ATTENTION_GIVEN rows are not counted, although
     * getAllUniqueAttentionProducts returns them.
     */
    public Integer numItemsNeedAttentionUI() {


        Integer count = 0;

        String query = "SELECT  * FROM " + PRODUCTS_TABLE_NAME;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {

                int product_Flags = cursor.getInt(cursor.getColumnIndex(KEY_FLAGS));

                if (product_Flags == lpDB.FLAG_ATTENTION_ITEM) {

                    count++;

                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        return count;

    }

    /**
     * Same first-row-per-barcode rule as getAllUniquePendingProducts, but a barcode is kept when
     * its first row is FLAG_ATTENTION_ITEM or FLAG_ATTENTION_GIVEN.
     */
    public ArrayList<Product> getAllUniqueAttentionProducts() {

        // Get all the barcode products
        ArrayList<Product> productsWithNoDataAssigned = getAllBarCodeProductsWithNoDataAssigned();

        ArrayList<Product> uniqueProductsWithNoDataAssigned = new ArrayList<Product>();

        Integer i;
        Integer ii;

        // Make a list of *unique* barcode products
        for (i = 0; i < productsWithNoDataAssigned.size(); i++) {

            Product compareProduct = productsWithNoDataAssigned.get(i);

            boolean isUnique = true;
            for (ii = 0; ii < uniqueProductsWithNoDataAssigned.size(); ii++) {

                Product comparedTo = uniqueProductsWithNoDataAssigned.get(ii);
                if (comparedTo.barCode.equals(compareProduct.barCode)) {
                    isUnique = false;
                    break;
                }
            }

            if (isUnique)
                uniqueProductsWithNoDataAssigned.add(compareProduct);

        }

        // Make a list of *unique* attention and given products
        ArrayList<Product> uniqueAttentionProducts = new ArrayList<Product>();

        for (i = 0; i < uniqueProductsWithNoDataAssigned.size(); i++) {

            Product uniqueProductWithNoDataAssigned = uniqueProductsWithNoDataAssigned.get(i);

            // flags is unboxed here, so a product mapped with a null flags value would throw.
            int uFlag = uniqueProductWithNoDataAssigned.flags.intValue();
            if (uFlag == lpDB.FLAG_ATTENTION_ITEM || uFlag == lpDB.FLAG_ATTENTION_GIVEN) {
                uniqueAttentionProducts.add(uniqueProductWithNoDataAssigned);
            }
        }

        return uniqueAttentionProducts;

    }



    /**
     * Builds the out-of-stock list from FLAG_DELETED rows, with one entry per barcode, sorted with
     * productNameComparator. Rows set to FLAG_DELETED_FROM_OOS do not match, which is how
     * markProductAsDeletedFromOOS takes a barcode off this list.
     */
    public ArrayList<Product> getAllOutOfStockProducts() {

        String query = "SELECT * FROM " + PRODUCTS_TABLE_NAME;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        ArrayList<Product> deletedProducts = new ArrayList<Product>();

        if (cursor.moveToFirst()) {
            do {

                int productFlag = cursor.getInt(cursor.getColumnIndex(KEY_FLAGS));

                if (productFlag == lpDB.FLAG_DELETED) {

                    String productBarCode = cursor.getString(cursor.getColumnIndex(KEY_BARCODE));
                    String productName = cursor.getString(cursor.getColumnIndex(KEY_NAME));

                    // A row with a null or empty name stays as a bare Product("") and is not
                    // loaded in full.
                    Product gotProduct = new Product("");

                    // Named rows are loaded again with a separate query by id, not mapped from
                    // this cursor, so this cursor keeps its position.
                    if (!(productName == null) && !productName.equals("")) {
                        String productID = String.valueOf(cursor.getInt(cursor.getColumnIndex("id")));
                        gotProduct = getProductByProductID(productID);
                    }

                    boolean alreadyInList = false;
                    // Checks every entry already in the list for the row's barcode, so only the
                    // first deleted row met for each barcode is added.
                    for (Integer i = 0; i < deletedProducts.size(); i++) {

                        Product currentProduct = deletedProducts.get(i);

                        if (currentProduct.barCode.equals(productBarCode))
                            alreadyInList = true;
                    }

                    if (!alreadyInList)
                        deletedProducts.add(gotProduct);

                }

            } while (cursor.moveToNext());

        }

        // Sorted after all rows are read, so the order comes from the comparator and not from the
        // table.
        Collections.sort(deletedProducts, new productNameComparator());

        cursor.close();

        return deletedProducts;
    }

    /**
     * Soft delete: sets only flags to FLAG_DELETED and refreshes lastModified, so the row moves to
     * the out-of-stock list instead of being removed. It returns true unless an exception is
     * thrown.
     */
    public boolean markProductAsDeleted(Product theProduct) {

        SQLiteDatabase db;
        String query = "SELECT * FROM " + PRODUCTS_TABLE_NAME;

        db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        ContentValues values = new ContentValues();

        // Sets lastModified on the caller's object too, so the caller's copy matches the stored
        // row.
        theProduct.initLastModified();
        values.put(KEY_FLAGS, FLAG_DELETED);
        values.put(KEY_MODIFIED, theProduct.lastModified);

        // theProduct.id must be a numeric string. Otherwise parseInt throws NumberFormatException
        // before anything is written.
        Integer rowID = Integer.parseInt(theProduct.id);
        db = this.getWritableDatabase();

        Log.e("productName ", theProduct.name);

        db.update(PRODUCTS_TABLE_NAME, values, "id" + "=" + (rowID), null);

        Log.e("lpDB", "item marked as deleted in DB: " + theProduct.name);

        cursor.close();

        settingsLocalDB.getInstance().flagChangesHasOccurred();

        return true;
    }

    /**
     * Marks every row sharing the product's barcode, not just this one, as FLAG_DELETED_FROM_OOS
     * through updateProduct. This keeps the barcode out of getAllOutOfStockProducts.
     */
    public void markProductAsDeletedFromOOS(Product product) {

        ArrayList<Product> products =
                getProductsByBarCode(product.barCode);

        for (Product p : products) {
            p.flags = FLAG_DELETED_FROM_OOS;
            p.initLastModified();

            updateProduct(p);

        }
    }

    /**
     * Hard delete of every row that shares the given product's barcode, followed by a single
     * change flag.
     */
    public boolean purgeProduct(Product theProduct) {

        ArrayList<Product> deletingProducts = getProductsByBarCode(theProduct.barCode);

        for (Integer i = 0; i < deletingProducts.size(); i++) {

            Product NEWPRODUCT = deletingProducts.get(i);
            deleteProduct(NEWPRODUCT);
        }

        settingsLocalDB.getInstance().flagChangesHasOccurred();

        return true;
    }

    /**
     * Removes one row by id. Unlike the other write methods, it does not call
     * flagChangesHasOccurred, which purgeProduct does after its loop.
     */
    public void deleteProduct(Product theProduct) {

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(PRODUCTS_TABLE_NAME, "id" + "=" + theProduct.id, null);

    }

    /**
     * Scans all rows and returns the first one in table order whose barcode equals the argument.
     * It returns null when none matches. Rows with a null barcode are skipped.
     */
    public Product getProductByBarCode(String BarCode) {

        Product product = null;

        String query = "SELECT * FROM " + PRODUCTS_TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        ArrayList<Product> PRODUCTS = new ArrayList<Product>();

        if (cursor.moveToFirst()) {

            do {
                // The null check comes first so that equals is never called on a NULL column
                // value.
                if (cursor.getString(cursor.getColumnIndex(KEY_BARCODE)) != null && cursor.getString(cursor.getColumnIndex("barCode")).equals(BarCode)) {

                    String id = cursor.getString(0);
                    Product p =
                            getProductByProductID(id, cursor, false);
                    if (p != null) {

                          // Assign product to variable
                          product = p;

                          // close cursor
                          cursor.close();

                          // return product
                          return p;
                    }

                }

            } while (cursor.moveToNext());

        }
        cursor.close();


        if (!PRODUCTS.isEmpty()) {
            product = PRODUCTS.get(0);
            return product;
        } else {
            return product;
        }
    }

    /**
     * Returns every row with this barcode, each loaded with its own query by id. A row that throws
     * while being read is logged and skipped, so the list can be shorter than the match count.
     */
    public ArrayList<Product> getProductsByBarCode(String BarCode) {

        ArrayList<Product> matchingProducts = new ArrayList<Product>();

        // Binds the barcode as a query parameter, so quote characters in a barcode cannot break
        // the SQL text.
        String query = "SELECT * FROM " + PRODUCTS_TABLE_NAME + " WHERE barCode=?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(BarCode)});
        Log.e("localProductsDB", "Barcode was: " + BarCode);
        if (cursor.moveToFirst()) {

            do {

                try {

                    if (cursor.getString(cursor.getColumnIndex(KEY_BARCODE)).equals(BarCode)) {

                        String productID = cursor.getString(cursor.getColumnIndex("id"));
                        Product matchingProduct = getProductByProductID(productID);
                        matchingProducts.add(matchingProduct);

                    }

                } catch (Exception e1) {
                    Log.e("localProductSDB", "get products by barcode error", e1);
                }

            } while (cursor.moveToNext());
        }

        cursor.close();
        return matchingProducts;
    }

    /**
     * Overwrites every column of the row with this product's id, taken from the object. Fields
     * left unset on the object are written as they are.
     */
    public void updateProduct(Product theProduct) {

        theProduct.initLastModified();
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, theProduct.name);
        values.put(KEY_CREATED, theProduct.creationDate);
        values.put(KEY_BARCODE, theProduct.barCode);
        values.put(KEY_MODIFIED, theProduct.lastModified);
        values.put(KEY_FLAGS, theProduct.flags);
        values.put(KEY_COUNT, theProduct.count);
        values.put(KEY_EXPIRY, theProduct.expiry);
        values.put(KEY_LOCATION, theProduct.location);
        values.put(KEY_NOTES, theProduct.notes);
        values.put(KEY_PRICE,theProduct.priceRAW);
        values.put(KEY_TAXED,theProduct.taxed);

        // Null and false both become 0, and only true becomes 1, the same as on insert.
        Integer beingEditedBoolean = 0;

        if (!(theProduct.beingEdited == null)) {
            if (theProduct.beingEdited)
                beingEditedBoolean = 1;
        }

        values.put(KEY_IS_CHECKED, beingEditedBoolean);
        values.put(KEY_SUGGESTED_EXPIRY, theProduct.suggestedExpiry);
        values.put(KEY_SUGGESTED_LOCATION, theProduct.suggestedLocation);
        // Requires a numeric id string, just like markProductAsDeleted.
        Integer rowID = Integer.parseInt(theProduct.id);
        SQLiteDatabase db = this.getWritableDatabase();
        db.update(PRODUCTS_TABLE_NAME, values, "id" + "=" + (rowID), null);
        settingsLocalDB.getInstance().flagChangesHasOccurred();

        Log.i("productsLocalDB","product updated in db:" + theProduct.name);

        // update price for all products with the same barcode
        if (theProduct.priceChangeIsFlagged()) {

            // The fetched list includes this product's own row. Each one gets the new price and
            // goes back through updateProduct, which checks priceChangeIsFlagged again on the
            // reloaded object.
            List<Product> productsToUpdate = new ArrayList<>();
            productsToUpdate.addAll(getProductsByBarCode(theProduct.barCode));

            for (Product productToUpdate : productsToUpdate) {
                productToUpdate.initLastModified();
                productToUpdate.priceRAW = theProduct.priceRAW;
                updateProduct(productToUpdate);
            }
        }
    }

    /**
     * Opens a readable database and delegates to the overload. Errors are logged and then thrown
     * again.
     */
    public ArrayList<Integer> getAllProductIds() throws Exception {

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            return getAllProductIds(db);
        } catch (Exception ex) {
            Log.wtf("lpDB","Failed to fetch product IDS" + ex.getMessage(),ex);
            throw ex;
        }
    }

    /**
     * Loads every product with one extra query per id, so the cost grows with the number of rows.
     * It uses the given db so that it can run inside a caller's transaction.
     */
    public ArrayList<Product> getAllProducts(SQLiteDatabase db) throws Exception {

        ArrayList<Integer> ids = getAllProductIds(db);
        ArrayList<Product> products = new ArrayList<Product>();
        for (Integer id : ids) {
            Product product = getProductByProductID(id.toString(),db);
            products.add(product);
        }
        return products;
    }

    /**
     * Returns the ids in the order SQLite gives them, which is not guaranteed to be sorted because
     * the query has no ORDER BY. An empty table gives an empty list.
     */
    public ArrayList<Integer> getAllProductIds(SQLiteDatabase db) throws Exception {

        String query = "SELECT " + "id" +" FROM " + PRODUCTS_TABLE_NAME;

        Cursor cursor = db.rawQuery(query, null);
        ArrayList<Integer> ids = new ArrayList<Integer>();

        if (cursor.moveToFirst()) {
            do {
                ids.add(cursor.getInt(cursor.getColumnIndex("id")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return ids;
    }

    /**
     * Opens a readable database and runs the lookup there. The cursor it creates is closed by the
     * overload chain.
     */
    public Product getProductByProductID(final String ID) {

        SQLiteDatabase db = this.getReadableDatabase();
        return getProductByProductID(ID,db);
    }

    public Product getProductByProductID(final String ID, SQLiteDatabase db) {

        // The id is joined into the SQL text, so it must be a plain number. Any other text makes
        // rawQuery fail or match something else.
        String query = "SELECT * FROM " + PRODUCTS_TABLE_NAME + " WHERE "+"id"+"=" + ID;
        Cursor cursor = db.rawQuery(query, null);

        if (cursor != null) {
            return getProductByProductID(ID,cursor);
        }
        else {
            return null;
        }

    }

    /**
     * Closes the cursor once mapping is done. This suits a cursor made only for this lookup, but
     * not a cursor the caller is still looping over.
     */
    public Product getProductByProductID(final String ID, Cursor cursor) {

        return getProductByProductID(ID, cursor, true);
    }


    // scans the cursor from its first row and stops on the row with the given ID
    public Product getProductByProductID(final String ID, Cursor cursor, Boolean closeCursorWhenDone) {

        // Returns null when the ID is null or empty, when no row has that id, or when mapping
        // throws. The exception is logged and not passed on.
        Product product = null;

        if (ID != null && !ID.isEmpty()) {

            try {

                // Moving to the first row resets the caller's cursor. When the id belongs to the
                // row the caller is on, the scan ends on that same row, so the caller's loop
                // position is kept.
                if (cursor.moveToFirst()) {

                    do {

                        // getString(0) reads the id column, which every SELECT * here returns
                        // first.
                        if (cursor.getString(0).equals(ID)) {
                            product = new Product(cursor.getString(cursor.getColumnIndex(KEY_NAME)));
                            product.id = cursor.getString(0);
                            product.location = cursor.getInt(cursor.getColumnIndex(KEY_LOCATION));
                            product.flags = cursor.getInt(cursor.getColumnIndex(KEY_FLAGS));
                            product.count = cursor.getInt(cursor.getColumnIndex(KEY_COUNT));
                            product.creationDate = cursor.getString(cursor.getColumnIndex(KEY_CREATED));
                            product.barCode = cursor.getString(cursor.getColumnIndex(KEY_BARCODE));
                            product.lastModified = cursor.getString(cursor.getColumnIndex(KEY_MODIFIED));
                            product.expiry = cursor.getString(cursor.getColumnIndex(KEY_EXPIRY));
                            product.suggestedExpiry = cursor.getInt(cursor.getColumnIndex(KEY_SUGGESTED_EXPIRY));
                            product.suggestedLocation = cursor.getInt(cursor.getColumnIndex(KEY_SUGGESTED_LOCATION));

                            // Any stored value other than 1, including NULL read as 0, maps to
                            // false.
                            int flagEdited = cursor.getInt(cursor.getColumnIndex(KEY_IS_CHECKED));

                            product.beingEdited = (flagEdited == 1);
                            product.notes = cursor.getString(cursor.getColumnIndex((KEY_NOTES)));
                            // taxed was stored from a boolean, which SQLite keeps as 1 or 0. NULL,
                            // as in rows copied by the version 9 upgrade, reads as 0 and becomes
                            // false.
                            product.taxed = cursor.getInt(cursor.getColumnIndex((KEY_TAXED))) == 1;

                            // NULL reads as 0. The float is rounded to a long, so a stored 1299.0
                            // comes back as 1299.
                            Float price = cursor.getFloat(cursor.getColumnIndex(KEY_PRICE));
                            product.priceRAW = Long.parseLong(String.valueOf(Math.round(price)));

                            if (closeCursorWhenDone) {
                                cursor.close();
                            }

                            return product;
                        }

                    } while (cursor.moveToNext());
                }

                // Reached only when no row matched. The cursor is closed here only if the caller
                // asked for it.
                if (closeCursorWhenDone) {
                    cursor.close();
                }

            } catch (Exception ex) {
                Log.wtf("lpDB","Exception whilst getting product with ID " + ID + " \n \n " + ex.getMessage(),ex);
                product = null;
            }
        } else {
            // ID given was null or empty
            Log.wtf("lpDB","getProductByProductID: A given ID was null \n \n ");
        }


        return product;
    }

    /**
     * Returns the first row in table order whose creation date exactly equals the argument, or
     * null. productUpdates uses this value to tell whether a product already exists.
     */
    public Product getProductByCreatedDate(String givenCreatedDate) {

        String query = "SELECT * FROM " + PRODUCTS_TABLE_NAME;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {

            do {

                // Calls equals on the column value, so a row with a NULL creation date would throw
                // here.
                if (cursor.getString(cursor.getColumnIndex(KEY_CREATED)).equals(givenCreatedDate)) {
                    String id = cursor.getString(0);
                    Product productByProductID = getProductByProductID(id, cursor, false);

                    if (productByProductID != null) {
                        cursor.close();
                        return productByProductID;
                    }
                }

            } while (cursor.moveToNext());
        }

        cursor.close();
        return null;
    }

    /**
     * Compares the lastModified values as numbers after removing the dashes. For example, 12-34-56
     * becomes 123456. Both values must therefore contain only digits and dashes, or parseLong
     * throws NumberFormatException.
     */
    public Integer matchingProductComparedToGiven(Product givenProduct, Product matchingProduct) {

        // if the matching product was modified more recently
        // return 1

        // if the matching product was modified at the same time
        // return 2

        // if the matching product was modified less recently than the given product
        // return 3

        String matchingProductDateAF, givenProductDateAF;

        matchingProductDateAF = matchingProduct.lastModified.replaceAll("-", "");
        Long matchingProductDate = Long.parseLong(matchingProductDateAF);
        givenProductDateAF = givenProduct.lastModified.replaceAll("-", "");
        Long givenProductDate = Long.parseLong(givenProductDateAF);

        // The two strings must have the same number of digits once the dashes are gone, or
        // comparing them as numbers would not match their order.
        int retVal = matchingProductDate.compareTo(givenProductDate);

        if (retVal > 0) return 1;
        else if (retVal == 0) return 2;
        else if (retVal < 0) return 3;

        return 4;

    }

    /**
     * Merges one incoming product into the table by creation date. If no row has that date, it is
     * added with the premium limit skipped. Otherwise the lastModified values decide whether to
     * overwrite. It returns true when the product was added or updated, and also when the stored
     * row is newer. It returns false when the product is null, has no creation date, is unchanged
     * or an error occurs.
     */
    public boolean productUpdates(Product givenProduct) {

        try {

            if (givenProduct == null) {
                Log.e("productsLocalDB", "productUpdatesgiven product was null!!");
                return false;
            } else if (givenProduct.creationDate == null) {
                Log.e("productsLocalDB", "productUpdatesgiven product creation date was null!!");
                return false;
            } else {

                // The creation date serves as the key that links an incoming copy to a stored row,
                // because ids are not shared between copies.
                Product matchingProduct = getProductByCreatedDate(givenProduct.creationDate);

                // addProduct's own result is not used here, so a failed insert still returns true.
                if (matchingProduct == null) {

                    // add product
                    addProduct(givenProduct, false, true);
                    return true;

                } else {

                    // The stored row is passed first and the incoming product second, so a result
                    // of 1 means the incoming lastModified is later than the stored one.
                    Integer compareResult = matchingProductComparedToGiven(matchingProduct, givenProduct);

                    // The incoming product takes the stored row's id so that updateProduct
                    // overwrites that row instead of needing a new one.
                    if (compareResult == 1) {
                        // product updated
                        givenProduct.id = matchingProduct.id;
                        updateProduct(givenProduct);
                        return true;
                    } else if (compareResult == 2) {
                        // product unchanged
                        return false;
                    } else if (compareResult == 3) {
                        // The stored row is newer. Nothing is written, but the method still
                        // returns true.
                        return true;
                    } else if (compareResult == 4) {
                        // error
                        Log.e("productsLocalDB", "ERROR: product matcher returned 4.");
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("productsLocalDB", "Exception: " + e.toString(), e);
        }

        return false;
    }
    /**
     * Returns the schema version together with the total product row count, for example "Database
     * Version 13 (42)".
     */
    public String getDatabaseVersion() {
        return "Database Version " + DATABASE_VERSION + " (" + numRows() + ")";
    }

    /**
     * Counts every product row, whatever its flags. premiumCount counts only FLAG_NORMAL rows, so
     * the two values can differ.
     */
    public int numRows() {
        SQLiteDatabase db = getReadableDatabase();

        return (int) DatabaseUtils.queryNumEntries(db, PRODUCTS_TABLE_NAME);
    }

}
