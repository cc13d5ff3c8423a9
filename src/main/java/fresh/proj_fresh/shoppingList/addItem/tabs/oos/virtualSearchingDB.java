/*
 * Keeps an SQLite FTS3 full-text index of product display names, stored lower-cased with accents
 * stripped, and finds products whose names contain every typed word as a prefix, with neighbouring
 * words at most 20 tokens apart. populate has to run before search, because search maps the
 * matched IDs back onto the list that populate was given. interupt and search share the static
 * flag and expression: interupt queues a newer expression, and a running search stops reading rows
 * once it sees the flag, then reruns with the newest one. getInstance lazily creates one shared
 * helper, and the constructor replaces it.
 */
package fresh.proj_fresh.shoppingList.addItem.tabs.oos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import fresh.proj_fresh.products.Product;

import java.text.Normalizer;
import java.util.ArrayList;

public class virtualSearchingDB {
    private static final String DB_NAME="PRODUCTS";
    // database version, must be upped anytime the table is changed
    private static final int DATABASE_VERSION = 1;
    /**
     * FTS3 virtual table with two untyped columns: the product id and the normalized name.
     */
    private static final String FTS_VIRTUAL_TABLE = "FTS";
    /**
     * Holds the NFD-decomposed name with combining marks removed, then lower-cased, e.g. "Crème
     * Brûlée" is stored as "creme brulee".
     */
    private static final String COL_ASCII_NAME = "ASCIINAME";
    private static final String COL_ID = "ID";
    /**
     * Shared helper, assigned by both the constructor and getInstance.
     */
    public static DatabaseOpenHelper mDatabaseOpenHelper;
    private static boolean populated = false;
    /**
     * Raised whenever a new expression is queued; search's loop lowers it when it takes that
     * expression and keeps looping while it is raised.
     */
    private static boolean interruptUpdateSearchTerms = false;
    /**
     * Latest queued match expression in quoted form, e.g. 'milk* NEAR/20 choc*'.
     */
    private static String interruptSearchTerms;



    /**
     * Always replaces the shared helper, even one that getInstance created earlier.
     */
    public virtualSearchingDB(Context context) {

        virtualSearchingDB.mDatabaseOpenHelper = new DatabaseOpenHelper(context);
    }

    /**
     * Synchronized so that concurrent first callers create a single helper; later calls ignore the
     * given context.
     */
    public static synchronized DatabaseOpenHelper getInstance(Context c){

        if(mDatabaseOpenHelper==null){
            mDatabaseOpenHelper = new DatabaseOpenHelper(c);
        }

        return mDatabaseOpenHelper;

    }

    public static class DatabaseOpenHelper extends SQLiteOpenHelper{

        /**
         * IF NOT EXISTS lets populate and onUpgrade call onCreate again without failing if the
         * table is already there.
         */
        private static final String FTS_TABLE_CREATE =
                "CREATE VIRTUAL TABLE IF NOT EXISTS FTS USING fts3 (" +
                        COL_ID + ", " +
                        COL_ASCII_NAME + ")";


        /**
         * Products from the last populate call; search resolves matched IDs against this list, so
         * it needs populate to have run first.
         */
        private ArrayList<Product> givenProducts;

        /**
         * Assigned only when onCreate runs.
         */
        private SQLiteDatabase mDatabase;

        DatabaseOpenHelper(Context context){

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
            // Drop and recreate run in one transaction, and every indexed row is lost, so populate
            // has to run again afterwards.
            db.beginTransaction();
            try {

                db.execSQL("DROP TABLE IF EXISTS " + FTS_VIRTUAL_TABLE);
                onCreate(db);
                db.setTransactionSuccessful();
            }
            catch (Exception ex) {
                // endTransaction() automatically rolls back if the flag is not set.
                db.endTransaction();
                throw ex;
            }
            db.endTransaction();
        }

        /**
         * Rebuilds the index in one transaction: drop, recreate, clear, then insert one row per
         * product. It returns true on commit; any exception rolls back and is rethrown, so
         * populated stays unchanged.
         */
        public boolean populate(ArrayList<Product> products){

            this.givenProducts = products;
            ContentValues initialValues ;

            // A single ContentValues is reused; both keys are overwritten for every product before
            // each insert.
            initialValues = new ContentValues();

            Log.e("virtualSearchingDB", "populate: numProds" + products.size());
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();

            try{
                db.execSQL("DROP TABLE IF EXISTS FTS");
                //CREATE TABLE
                onCreate(db);


                //DELETE FROM TABLE
                db.execSQL("delete from "+ FTS_VIRTUAL_TABLE);
                for(int i=0;i<products.size();i++){

                    Product p = products.get(i);

                    //insert Items
                    initialValues.put(COL_ID,p.id);
                    String name = p.displayName();
                    // The same normalization as search and interupt, so "CRÈME" typed by the user
                    // matches the stored "creme".
                    name = java.text.Normalizer.normalize(name, Normalizer.Form.NFD)
                            .replaceAll("\\p{M}", "");
                    name = name.toLowerCase();
                    initialValues.put(COL_ASCII_NAME,name);
                    db.insert(FTS_VIRTUAL_TABLE,null,initialValues);
                }

                if(mDatabase==null){
                    Log.e("virtualSearchingDB", "mDatabase is null?");
                }else{
                    Log.e("virtualSearchingDB", "mDatabase is not null?");
                }

                db.setTransactionSuccessful();
            }
            catch (Exception ex) {
                // endTransaction() automatically rolls back if the flag is not set.
                db.endTransaction();
                throw ex;
            }
            db.endTransaction();
            virtualSearchingDB.populated = true;
            return true;
        }

        public void finish(){

        }

        /**
         * Builds the same expression as search and publishes it through the shared static fields;
         * a running search picks it up at its next row or loop check. Example: "Milk  Choc"
         * becomes 'milk* NEAR/20 choc*'.
         */
        public void interupt(String newSearch){
            //queue up the next search query, normalized as search() and the index are
            newSearch = java.text.Normalizer.normalize(newSearch, Normalizer.Form.NFD)
                                                .replaceAll("\\p{M}", "");
            newSearch = newSearch.toLowerCase();
            // Trimming first and splitting on whitespace runs means repeated spaces yield no empty
            // terms.
            String[] searchTerms = newSearch.trim().split("\\s+");
            String searchedTerms = "";
            //preprocess searchTerms
            for(int i = 0; i < searchTerms.length; i++){
                if (i>0){
                    searchedTerms += " NEAR/20 " + searchTerms[i] + "*";
                }else{
                    // The first term opens the quote; each term gets * so it matches as a prefix.
                    searchedTerms = "'" + searchTerms[i] + "*";
                }
            }
            searchedTerms += "'";
            searchedTerms = searchedTerms.trim();


            virtualSearchingDB.interruptUpdateSearchTerms = true;
            virtualSearchingDB.interruptSearchTerms = searchedTerms;

        }
        /**
         * Returns the populated products whose normalized names match every term as a prefix, in
         * the cursor's ID order. If a newer expression arrives from interupt while rows are being
         * read, the results are those of the newest expression.
         */
        public ArrayList<Product> search(String inSearchTerms){
            inSearchTerms = java.text.Normalizer.normalize(inSearchTerms, Normalizer.Form.NFD)
                                                .replaceAll("\\p{M}", "");
            inSearchTerms = inSearchTerms.toLowerCase();
            ArrayList<Product> returnProds = new ArrayList<Product>();

            SQLiteDatabase db = this.getReadableDatabase();
            // A transaction that is still open is ended and the call fails instead of nesting.
            if(db.inTransaction()){
                db.endTransaction();
                throw new IllegalArgumentException("database already in transaction?");
            }
            db.beginTransaction();

            ArrayList<Integer> product_ids = new ArrayList<Integer>();
            String searchedTerms;

            try {
                if (inSearchTerms == null) {
                    throw new IllegalArgumentException("Search Terms was null!");
                } else if (inSearchTerms.trim().isEmpty()) {
                    throw new IllegalArgumentException("Search Terms was empty!");
                }
                Log.e("virtualSearchingDB", "searching " + inSearchTerms);

                String[] searchTerms = inSearchTerms.trim().split("\\s+");
                    searchedTerms = "";
                //preprocess searchTerms
                for(int i = 0; i < searchTerms.length; i++){
                    if (i>0){
                        searchedTerms += " NEAR/20 " + searchTerms[i] + "*";
                    }else{
                            searchedTerms = "'" + searchTerms[i] + "*";
                    }
                }
                searchedTerms += "'";
                searchedTerms = searchedTerms.trim();
                String databaseQuery;


                // Publishing its own expression through the shared fields makes the loop run at
                // least once, and lets a concurrent interupt replace it.
                virtualSearchingDB.interruptUpdateSearchTerms = true;
                virtualSearchingDB.interruptSearchTerms = searchedTerms;

                // Loops until no newer expression has been queued while results were being read;
                // each pass runs the latest expression and keeps only its matches.
                while(virtualSearchingDB.interruptUpdateSearchTerms){
                    if(virtualSearchingDB.interruptUpdateSearchTerms){
                        searchedTerms = virtualSearchingDB.interruptSearchTerms.trim();
                        virtualSearchingDB.interruptUpdateSearchTerms=false;
                    }
                    // Both lists are cleared on each pass so that only the newest expression's
                    // matches survive.
                    product_ids.clear();
                    returnProds.clear();
                    // bind the match expression without its surrounding quotes
                    String matchExpression = searchedTerms;
                    // The expression is bound as a parameter, so the quotes are stripped: 'milk*
                    // NEAR/20 choc*' becomes milk* NEAR/20 choc*.
                    if (matchExpression.length() >= 2 && matchExpression.startsWith("'")
                            && matchExpression.endsWith("'")) {
                        matchExpression = matchExpression.substring(1, matchExpression.length() - 1);
                    }
                    databaseQuery = "SELECT " + COL_ID + " FROM " + FTS_VIRTUAL_TABLE +
                            " WHERE " + COL_ASCII_NAME + " MATCH ?";
                    Log.e("virtualSearchingDB", "searchTerms '\"" + searchedTerms + "\"'");



                    Cursor cursor = db.rawQuery(databaseQuery, new String[]{matchExpression});
                    Log.e("virtualSearchingDB", "Cursor count: "+cursor.getCount());

                    // Stops reading as soon as a newer expression is queued; the outer loop then
                    // reruns with it.
                    while (cursor.moveToNext()) { // a newer search was queued: stop reading these results
                        if (virtualSearchingDB.interruptUpdateSearchTerms) {
                            Log.e("virtualSearchingDB", "search interrupted");
                            break;
                        }
                        product_ids.add(cursor.getInt(cursor.getColumnIndex(COL_ID)));
                    }
                    cursor.close();
                    // Only logs the total number of indexed rows.
                    Cursor rowCount = db.rawQuery("SELECT * FROM " + FTS_VIRTUAL_TABLE, null);
                    Log.e("virtualSearchingDB", "rowCount: "+rowCount.getCount());
                    rowCount.close();

                    // Compares each matched integer ID, as text, with every given product's id
                    // string, so "12" matches but "012" would not. Every product sharing that id
                    // is added, in the cursor's order.
                    for (int i = 0; i< product_ids.size(); ++i){
                        for (int ii = 0; ii<  givenProducts.size(); ++ii){
                            if(givenProducts.get(ii).id.equals( product_ids.get(i).toString())){
                                returnProds.add(givenProducts.get(ii));
                            }
                        }
                    }

                }

                // Only reads were made, so committing changes nothing.
                db.setTransactionSuccessful();
            }
            catch (Exception ex){
                Log.e("virtualSearchingDB", "Exception during search", ex);
                db.endTransaction();
                throw ex;
            }

            db.endTransaction();


            Log.e("virtualSearchingDB", "num results = " + returnProds.size());
            return returnProds;
        }
    }

}
