/*
 * Seeds the local databases with sample products and shops taken from database files bundled as
 * assets, on a thread-pool AsyncTask. For each set, the file name is picked from the network
 * country, with a Germany variant or a default. The asset is copied into the cache directory and
 * the copy is opened read-only. Its rows are read through the lpDB or lslDB helpers and written
 * into the permanent databases. Products load first, and a failure there aborts the whole run. A
 * shop failure is only logged, and the used-dummies setting and a global refresh still follow.
 */
package fresh.proj_fresh.utils.database.localDB.dummydb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.settings.localDB.settingsLocalDB;
import fresh.proj_fresh.shoppingList.addItem.historyObjects.ShopTable;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.database.localDB.lslDB;
import fresh.proj_fresh.utils.globalRefresh;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

//These are debugging/testing tools.
public class DummyLoader {

    /**
     * Uses the thread pool rather than the default serial executor, so this load does not queue
     * behind other serially run AsyncTasks.
     */
    public static void load() {
        new loadingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    private static void loadProducts() throws Exception {
        try{
            String dbName = "DummyProducts";
            String country = "";
            String code = getCountryCode();
            // Example: network code "de" gives "DummyProductsGermany.db"; any other code,
            // including an empty one with no network, gives "DummyProducts.db".
            if(code.equalsIgnoreCase("DE") || code.equalsIgnoreCase("DEU") || code.equals("276")){
                country = "Germany";
            }
            String extension = ".db";
            dbName = dbName + country + extension;
            //get database from assets and copy it to internal storage. Database name is passed here.
            copyAssetDBToInternalStorage(dbName);

            //open it read-only from its new location.
            SQLiteDatabase productsDummyDB = SQLiteDatabase.openDatabase(mApplication.getAppContext().getCacheDir().getPath()+"/"+ dbName, null, SQLiteDatabase.OPEN_READONLY);

            // The rows are read into memory first, so the cache copy can be closed before the
            // inserts into the permanent database.
            ArrayList<Product> products = lpDB.getInstance().getAllProducts(productsDummyDB);//get ArrayList of items from the copied database
            productsDummyDB.close();

            lpDB.getInstance().addProducts(products,true);//insert those items into permanent database.

        }catch (Exception ex){
            Log.e("dummyDB.loader","Failed to add dummy products.. " + ex.getMessage(),ex);
            // Rethrown after logging, so loadingTask skips the shops, the settings flag and the
            // refresh.
            throw ex;
        }

    }

    private static void loadShops(){
        try{
            String dbName = "DummyShops";
            String country = "";
            String code = getCountryCode();
            if(code.equalsIgnoreCase("DE") || code.equalsIgnoreCase("DEU") || code.equals("276")){
                country = "Germany";
            }
            String extension = ".db";
            dbName = dbName + country + extension;
            copyAssetDBToInternalStorage(dbName);
            SQLiteDatabase shopsDummyDB = SQLiteDatabase.openDatabase(mApplication.getAppContext().getCacheDir().getPath()+"/"+ dbName, null, SQLiteDatabase.OPEN_READONLY);

            ArrayList<ShopTable> shops = lslDB.getInstance().getShopTables(false,shopsDummyDB);
            shopsDummyDB.close();

            for (ShopTable s: shops){
                // Shops are written one at a time; a failure partway leaves the earlier shops
                // inserted and only gets logged in the catch below.
                lslDB.getInstance().addShopTableSuppressIdWarning(s,lslDB.getInstance().getWritableDatabase());
            }

        }catch (Exception ex){
            Log.wtf("dummyDb.DummyLoader","Failed to load dummy shops: " + ex.getMessage(),ex);
        }
    }

    /**
     * A plain byte copy in 1 KB chunks; FileOutputStream truncates any earlier copy of the same
     * name, so each load starts again from the asset.
     */
    private static void copyAssetDBToInternalStorage(String dbName) throws Exception {
        //get inputstream from the bundled asset database
        InputStream is = mApplication.getAppContext().getAssets().open(dbName);
        //get an outputStream to the target file in the cache directory
        String outputDir = mApplication.getAppContext().getCacheDir()+"/"+ dbName;
        OutputStream os = new FileOutputStream(outputDir);

        //Do the transfer
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop through the > 0 test.
        while ((length = is.read(buffer)) > 0) {
            os.write(buffer, 0, length);
        }
        os.flush();
        os.close();//cleanup
        is.close();
    }

    /**
     * Goes by the country of the current mobile network, not the device locale, and the result may
     * be empty when there is no network.
     */
    private static String getCountryCode(){
        TelephonyManager tm = (TelephonyManager) mApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkCountryIso();
    }

    private static class loadingTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... notUsed) {
            try{
                loadProducts();
                loadShops();
                Log.i("dummyDb.DummyLoader","Finished loading task");
                // Reached only when the products loaded, since a product failure jumps straight to
                // the catch.
                settingsLocalDB.getInstance().setUsedDummies();
                globalRefresh.refresh();
            }catch (Exception ex){
                Log.wtf("dummyDb.DummyLoader","Exception loading items.. " + ex.getMessage(),ex);
            }
            return null;
        }
    }
}
