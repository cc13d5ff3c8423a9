/*
 * Keeps a searchable copy of product IDs and display names in a SQLite full-text table and answers
 * name queries with the matching Product objects. All work goes through one nested
 * SQLiteOpenHelper, created lazily by the synchronized getInstance and held in a static field.
 * populate must run before search: it rebuilds the table in one transaction and remembers the
 * product list that search uses to turn matched IDs back into products. The two static interrupt
 * fields link the threads: interupt stores new match terms and raises the flag, and the query loop
 * in search picks them up and reruns.
 */
package fresh.proj_fresh.shoppingList.outOfStockPage.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import fresh.proj_fresh.products.Product;

import java.util.ArrayList;

/* Full-text search over product names, using an SQLite FTS3 virtual table.
 * Each search term is turned into a prefix match, and consecutive terms
 * are joined with NEAR/20.
 * */

public class virtualSearchingDB {

    /**
     * Written by interupt and by search, and read by the loop in search, which clears the flag
     * when it takes the pending terms.
     */
    private static String interruptSearchTerms;
    private static boolean interruptUpdateSearchTerms = false;

    public static class DatabaseOpenHelper extends SQLiteOpenHelper {

        private final static String DB_NAME = "PRODUCTS";
        private final static String FTS_VIRTUAL_TABLE = "FTS";
        private final static String COL_NAME = "NAME";
        private final static String COL_ID = "ID";
        private final static int DATABASE_VERSION = 1;
        /**
         * Assigned only in onCreate, which runs when the database file is first created and again
         * on every populate.
         */
        private SQLiteDatabase mDatabase;
        private ArrayList<Product> givenProducts;
        /**
         * Both columns are full-text indexed; search limits MATCH to NAME by naming that column in
         * its WHERE clause.
         */
        private final static String FTS_TABLE_CREATE =
                "CREATE VIRTUAL TABLE IF NOT EXISTS " + FTS_VIRTUAL_TABLE +
                        " USING fts3 (" + COL_ID +", "+ COL_NAME + ")";


        DatabaseOpenHelper(Context context) {
            super(context, DB_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            mDatabase = db;
            mDatabase.execSQL(FTS_TABLE_CREATE);
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(virtualSearchingDB.class.getSimpleName(),
                    "Upgrading database from version " + oldVersion + " to "
                            + newVersion + ", which will destroy all old data");

            // Drop and recreate share one transaction; on failure, ending it without
            // setTransactionSuccessful rolls the drop back before the exception is rethrown.
            db.beginTransaction();
            try {
                db.execSQL("DROP TABLE IF EXISTS " + FTS_VIRTUAL_TABLE);
                onCreate(db);
                db.setTransactionSuccessful();
            } catch(Exception ex) {
                db.endTransaction();
                throw ex;
            }
            // Reached only on success, so the transaction is ended once on each path.
            db.endTransaction();
        }

        public boolean populate(ArrayList<Product> products) {
            // Kept by reference; search maps matched IDs back through this list, so populate has
            // to run first.
            this.givenProducts = products;
            // One ContentValues is reused for every row; both keys are overwritten on each pass,
            // so nothing carries over from the previous product.
            ContentValues initialValues = new ContentValues();
            Log.e("virtualSearchingDB","populate: numProds"+products.size());

            // The first getWritableDatabase call can itself create the file and run onCreate
            // before the explicit drop below.
            SQLiteDatabase db = this.getWritableDatabase();

            db.beginTransaction();
            try {
                // Dropping and recreating discards every row of the previous population, inside
                // the transaction so a failure leaves the old rows in place.
                db.execSQL("DROP TABLE IF EXISTS " + FTS_VIRTUAL_TABLE);

                onCreate(db);

                db.execSQL("delete from "+FTS_VIRTUAL_TABLE);

                for(int i = 0; i<products.size(); i++) {
                    Product p = products.get(i);
                    // The ID is stored as text; search reads it back with getInt and compares its
                    // decimal form with Product.id, so an ID such as "42" matches but "042" would
                    // not.
                    initialValues.put(COL_ID, p.id);
                    initialValues.put(COL_NAME, p.displayName());
                    db.insert(FTS_VIRTUAL_TABLE, null, initialValues);
                }

                if(mDatabase == null) {
                    Log.e("virtualSearchingDB", "mDatabase is null?");
                } else {
                    Log.e("virtualSearchingDB", "mDatabase is not null?");
                }

                db.setTransactionSuccessful();
            } catch (Exception ex) {
                db.endTransaction();
                throw ex;
            }

            db.endTransaction();

            // Sets the outer class's static flag, which a nested static class can reach directly.
            populated = true;

            return true;
        }

        public void finish() {
        }

        /**
         * Builds the same expression as search: "  green apple " splits into green and apple and
         * becomes green* NEAR/20 apple*, which is then published for a running search loop to pick
         * up.
         */
        public void interupt(String newSearch) {
            //we allow the current search to be interrupted by setting a flag it checks
            String[] parts = newSearch.trim().split("\\s+");
            String searchTerms = "";
            for (int i=0; i < parts.length; i++) {
                if(i>0) {
                    searchTerms += " NEAR/20 "+(parts[i])+"*";
                } else {
                    searchTerms += (parts[i])+"*";
                }
            }

            searchTerms = searchTerms.trim();
            interruptUpdateSearchTerms = true;
            interruptSearchTerms = searchTerms;
        }

        public ArrayList<Product> search(String searchString) {
            ArrayList<Product> returnProds = new ArrayList<>();

            SQLiteDatabase db = this.getReadableDatabase();
            // A transaction already open on this shared connection is ended and the search
            // refused, rather than nesting inside it.
            if(db.inTransaction()) {
                db.endTransaction();
                throw new IllegalArgumentException("database already in transaction?");
            }

            db.beginTransaction();

            ArrayList<Integer> product_ids = new ArrayList<>();


            try {
                if (searchString == null) {
                    throw new IllegalArgumentException("Search Terms was null!");
                }
                if (searchString.trim().isEmpty()) {
                    throw new IllegalArgumentException("Search Terms was empty!");
                }
                Log.e("virtualSearchingDB", "searching " + searchString);


                String[] parts = searchString.trim().split("\\s+");
                searchString = "";
                for (int i=0; i < parts.length; i++) {
                    if(i>0) {
                        searchString += " NEAR/20 "+(parts[i])+"*";
                    } else {
                        searchString += (parts[i])+"*";
                    }
                }

                searchString = searchString.trim();
                // Search publishes its own terms through the interrupt fields, so on its first
                // pass the loop below reads them like any pending interruption.
                interruptUpdateSearchTerms = true;
                interruptSearchTerms = searchString;

                // Repeats for as long as another thread keeps replacing the terms; a pass that
                // finishes with no new interrupt leaves the flag false and ends the loop.
                while(interruptUpdateSearchTerms) {
                    if (interruptUpdateSearchTerms) {
                        searchString = interruptSearchTerms.trim();
                        interruptUpdateSearchTerms = false;
                    }
                    // each pass keeps only the matches of the latest terms
                    product_ids.clear();
                    returnProds.clear();
                    // the match expression is bound as a parameter
                    String sql = "" +
                            "SELECT " + COL_ID +
                            " FROM " + FTS_VIRTUAL_TABLE +
                            " WHERE " + COL_NAME + " MATCH ?";

                Log.e("virtualSearchingDB","searchTerms '\"" + searchString + "\"'");
                Cursor cursor = db.rawQuery(sql, new String[]{searchString});

                Log.e("virtualSearchingDB","Cursor count: " + cursor.getCount());

                    while (cursor.moveToNext()) {

                        // New terms arriving mid-read abandon this cursor; the outer loop then
                        // reruns with them after clearing the partial IDs.
                        if(interruptUpdateSearchTerms) {
                            Log.e("virtualSearchingDB","search interrupted");
                            break;
                        }

                        product_ids.add(cursor.getInt(cursor.getColumnIndex(COL_ID)));
                    }

                cursor.close();

                // Counts all rows only for the log line below.
                Cursor rowCount = db.rawQuery("SELECT * FROM " + FTS_VIRTUAL_TABLE, null);

                Log.e("virtualSearchingDB","rowCount: " + rowCount.getCount());
                rowCount.close();

                // Each matched ID is compared with every remembered product, so results follow the
                // order FTS returned the IDs, and a product present twice in the given list is
                // added twice.
                for(int i = 0; i<product_ids.size(); i++) {
                    for(int ii = 0; ii<givenProducts.size(); ii++) {
                        if(givenProducts.get(ii).id.equals(product_ids.get(i).toString())) {
                            returnProds.add(givenProducts.get(ii));
                        }
                    }
                }
                }

                db.setTransactionSuccessful();
            } catch(Exception ex) {
                Log.e("virtualSearchingDB", "Exception during search", ex);
                db.endTransaction();
                throw ex;
            }

            db.endTransaction();

            Log.e("virtualSearchingDB", "num results = "+returnProds.size());
            return returnProds;

        }
    }


    public static DatabaseOpenHelper mDatabaseOpenHelper;
    private static boolean populated = false;


    /**
     * Replaces the shared helper every time, unlike getInstance, which creates one only when none
     * exists.
     */
    public virtualSearchingDB(Context context) {
        mDatabaseOpenHelper = new DatabaseOpenHelper(context);
    }

    /**
     * Synchronized so two threads calling it first at the same moment don't each create a helper.
     */
    public static synchronized DatabaseOpenHelper getInstance(Context c) {
        if (mDatabaseOpenHelper == null) {
            mDatabaseOpenHelper = new DatabaseOpenHelper(c);
        }
        return mDatabaseOpenHelper;
    }


}
