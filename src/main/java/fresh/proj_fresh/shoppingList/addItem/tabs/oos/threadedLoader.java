/*
 * Loads all out-of-stock products from lpDB on a background thread and publishes them through
 * static fields that other code polls. isRunning is true while loading, isFinished turns true once
 * the run ends, and wasError with lastException report a failure. Results are in loadedProducts.
 */
package fresh.proj_fresh.shoppingList.addItem.tabs.oos;

import android.util.Log;

import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.utils.database.localDB.lpDB;

import java.util.ArrayList;

public class threadedLoader extends Thread {

    public static Exception lastException;

    public static volatile boolean isRunning = false;
    public static volatile boolean isFinished = false;
    public static volatile boolean wasError = false;
    public static ArrayList<Product> loadedProducts = new ArrayList<>();

    public threadedLoader(){
        super();
    }

    @Override
    public void run(){

        try {
            // A launch while a run is flagged as running reports an IllegalArgumentException
            // through the error fields and returns without loading.
            if(isRunning){
                lastException = new IllegalArgumentException("Thread launched when already running");
                isRunning = false;
                wasError =  true;
                isFinished = true;
                return;
            }
            isRunning = true;
            isFinished = false;

            //create a new array
            loadedProducts = new ArrayList<>();
            loadedProducts.clear();

            //get the products
            loadedProducts.addAll(lpDB.getInstance().getAllOutOfStockProducts());

            //done
            Log.e("threadedLoader", "finished, num products "+loadedProducts.size());
            isFinished = true;
            isRunning = false;


        } catch (Exception ex){

            //report the error
            Log.e("threadedLoader", "an exception occurred loading products "+ex.getMessage(), ex);
            // The error fields and isFinished are set so pollers stop waiting after a failure.
            lastException = ex;
            wasError = true;
            isFinished = true;
            isRunning = false;

        }

    }

}
