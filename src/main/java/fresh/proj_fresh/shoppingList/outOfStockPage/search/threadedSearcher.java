/*
 * Runs a product-name search off the UI thread and shares its state through static fields that
 * other threads poll. The constructor copies the products into the shared list and resets the
 * results. While isFinished is false, updateSearchTerms passes new terms to the helper's interupt
 * hook; otherwise it starts this Runnable on a fresh Thread. run calls startSearch, which rebuilds
 * the full-text table from a copy of the shared products, queries it, stores the matches in
 * searchResults and then raises isFinished; any exception is exposed through wasError and
 * lastException.
 */
package fresh.proj_fresh.shoppingList.outOfStockPage.search;

import android.util.Log;

import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.products.Product;

import java.text.Normalizer;
import java.util.ArrayList;

public class threadedSearcher extends Thread {

    /**
     * Set only when a search completes or fails; updateSearchTerms uses it to choose between
     * interrupting and starting a new thread.
     */
    public boolean isFinished = false;
    //this variable is to allow us to check across threads if we're currently searching
    public static boolean isSearching = false;
    /**
     * Static, so these lists and flags are shared by every searcher instance and are replaced
     * whenever a new one is constructed.
     */
    public static ArrayList<Product> givenProductsToSearch = new ArrayList<>();
    public static ArrayList<Product> searchResults = new ArrayList<>();
    public static int updateIndex = 0;
    public static boolean wasError = false;
    public static Exception lastException = null;
    private static virtualSearchingDB vsDB;


    private String searchReq = "";
    private int searchReqIndex = 0; //changes each time a new search request is made
    private boolean cancelled = false;

    public threadedSearcher(ArrayList<Product> productsToSearch) {
        givenProductsToSearch = new ArrayList<>();
        givenProductsToSearch.clear();
        givenProductsToSearch.addAll(productsToSearch);
        isSearching = false;
        isFinished = false;
        searchResults = new ArrayList<>();
        updateIndex = 0;
    }

    public void updateSearchTerms(String search) {
        // Null and blank terms are rejected here, before the search helper's own checks could
        // throw inside the worker thread.
        if(search == null) { throw new IllegalArgumentException("search is null!!"); }
        if(search.trim().isEmpty()) { throw new IllegalArgumentException("search is empty/whitespace!!"); }
        Log.e("threadedSearcher", "updated Search Terms to "+search);
        searchReq = search;

        if(!isFinished) {
            //interrupt the running search with the new terms
            searchReqIndex++;
            isFinished = false;
            searchResults = new ArrayList<>();
            // The helper turns the text into a match expression and raises a flag that the running
            // query loop polls, so that loop reruns with these terms and no thread is started.
            virtualSearchingDB.getInstance(mApplication.getAppContext()).interupt(searchReq);

        } else {
            isFinished = false;
            isSearching = true;
            updateIndex = 0;
            searchResults = new ArrayList<>();
            // a Thread starts only once, so a finished searcher runs again on a new one
            new Thread(this).start();
        }
    }

    public void stopSearch() {
        cancelled = true;
    }

    @Override
    public void run() {
        try {
            startSearch();
        } catch (Exception ex) {
            cancelled = true;
            wasError = true;
            lastException = ex;
            isSearching = false;
            isFinished = true;
        }
    }

    private void startSearch() {
        isSearching = true;
        isFinished = false;
        wasError = false;
        lastException = null;
        if(searchReq == null) {
            throw new IllegalArgumentException("searchReq cannot be null when starting request");
        }
        if(searchReq.isEmpty()) {
            throw new IllegalArgumentException("searchReq was empty!!");
        }
        Log.e("threadedSearcher", "searchReq is "+searchReq);

        // Works on a copy, so later changes to the shared list don't alter the rows being
        // inserted; populate keeps this copy to map matched IDs back to products.
        ArrayList<Product> unusedSearchProducts = new ArrayList<>();
        unusedSearchProducts.clear();
        unusedSearchProducts.addAll(threadedSearcher.givenProductsToSearch);

        int req = searchReqIndex;


        // Constructing the outer class replaces its shared helper, so on first use getInstance
        // below returns the helper created here.
        if(vsDB == null) { vsDB = new virtualSearchingDB(mApplication.getAppContext()); }
        // The table is dropped and refilled before each query here, so results reflect the current
        // product list.
        virtualSearchingDB.getInstance(mApplication.getAppContext()).populate(unusedSearchProducts);

        if(!searchReq.isEmpty()) {
            searchResults = virtualSearchingDB.getInstance(mApplication.getAppContext()).search(searchReq);
        } else {
            Log.e("threadedSearcher", "searchReq empty!!");
            searchResults = threadedSearcher.givenProductsToSearch;
        }

        Log.e("threadedSearcher", "search finished, num products "+searchResults.size());


        isSearching = false;
        isFinished = true;
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and only characters up
     * to U+007F are kept; for example "Crème" becomes "Creme", and a character with no ASCII base,
     * such as a CJK ideograph, disappears.
     */
    public static String flattenToAscii(String string) {
        char[] out = new char[string.length()];
        String normalized = Normalizer.normalize(string, Normalizer.Form.NFD);
        int j = 0;
        for (int i = 0, n = normalized.length(); i < n; ++i) {
            char c = normalized.charAt(i);
            if (c <= '\u007F') out[j++] = c;
        }
        return new String(out, 0, j);
    }
}
