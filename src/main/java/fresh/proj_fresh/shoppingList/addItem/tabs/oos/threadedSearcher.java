/*
 * Filters a copy of a product list against a search term on a background thread through
 * virtualSearchingDB and publishes the results in static fields. The constructor copies the
 * products and resets the shared static state. updateSearchTerms checks the term, then either
 * starts this searcher on a new Thread or, while a run is not finished, passes the term to
 * virtualSearchingDB's interupt. run calls startSearch, which fills the searching database with a
 * copy of the products, stores the search results and sets isSearching to false and isFinished to
 * true. Any exception is caught and recorded in wasError and lastException.
 */
package fresh.proj_fresh.shoppingList.addItem.tabs.oos;

import android.util.Log;

import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.products.Product;

import java.text.Normalizer;
import java.util.ArrayList;

public class threadedSearcher extends Thread{
    private String searchReq = "";
    private int searchReqIndex =0;
    private boolean cancelled = false;
    public boolean isFinished = false;
    public static boolean isSearching = false;
    public static ArrayList<Product> givenProductsToSearch = new ArrayList<>();
    public static ArrayList<Product> searchResults = new ArrayList<>();
    public static int updateIndex = 0;
    public static boolean wasError = false;
    public static Exception lastException;

    private static virtualSearchingDB vsDB;

    /**
     * These fields are static and shared by every instance, so a new searcher discards the
     * previous results and products.
     */
    public threadedSearcher(ArrayList<Product> productsToSearch) {
        super();
        givenProductsToSearch = new ArrayList<>();
        givenProductsToSearch.clear();
        givenProductsToSearch.addAll(productsToSearch);
        isSearching=false;
        isFinished = false;
        searchResults = new ArrayList<>();
        updateIndex = 0;
    }

    /**
     * Throws IllegalArgumentException on a null or blank term; for example "  " trims to empty and
     * is rejected.
     */
    public void updateSearchTerms(String searchTerm) {
        //check terms are okay
        if(searchTerm ==null){
            throw new IllegalArgumentException("search is null!!");
        }
        if(searchTerm.trim().isEmpty()){
            throw new IllegalArgumentException("search is empty/whitespace!!");
        }
        Log.e("threadedSearcher", "updated Search Terms to "+searchTerm);
        //start the thread or retarget the thread
        //this would be a good place to synchronise but im not
        searchReq = searchTerm;
        // isFinished starts as false, so a new searcher takes the redirect branch until one run
        // has completed. A Thread can be started only once, so a finished searcher runs again on
        // a new Thread.
        if (isFinished) {
            isFinished = false;
            isSearching = true;
            updateIndex = 0;
            searchResults = new ArrayList<>();
            new Thread(this).start();
        } else {
            searchReqIndex=searchReqIndex++;
            isFinished = false;
            searchResults = new ArrayList<>();
            virtualSearchingDB.getInstance(mApplication.getAppContext()).interupt(searchReq);
        }
    }

    public void stopSearch(){
        cancelled = true;
    }

    @Override
    public void run(){
        try {
            startSearch();
        } catch (Exception ex){
            cancelled = true;
            wasError = true;
            lastException = ex;
            isSearching = false;
            isFinished = true;
        }

    }
    private void startSearch(){

        //reset values
        isSearching = true;
        isFinished = false;
        wasError = false;
        lastException = null;
        if(searchReq==null){
            throw new IllegalArgumentException("searchReq cannot be null when starting request");
        }
        if(searchReq.isEmpty()){
            throw new IllegalArgumentException("searchReq was empty!!");
        }
        Log.e("threadedSearcher", "searchReq is "+searchReq);
        // The searching database is filled from a copy of the given products.
        ArrayList<Product> unusedSearchProducts = new ArrayList<>();
        unusedSearchProducts.clear();
        unusedSearchProducts.addAll(givenProductsToSearch);
        int usedIndex = searchReqIndex;
        if(vsDB == null) {
            vsDB = new virtualSearchingDB(mApplication.getAppContext());
        }
        virtualSearchingDB.getInstance(mApplication.getAppContext()).populate(unusedSearchProducts);

        if(!searchReq.isEmpty()) {
            searchResults = virtualSearchingDB.getInstance(mApplication.getAppContext()).search(searchReq);
        } else {
            Log.e("threadedSearcher", "searchReq empty!!");
            searchResults = givenProductsToSearch;
        }


        Log.e("threadedSearcher", "search finished, num products "+searchResults.size());
        //publish finished values
        isSearching=false;
        isFinished=true;

    }

    /**
     * NFD splits accented letters into a base letter and combining marks, and only chars up to
     * 0x7F are kept, so "café" becomes "cafe" and letters with no ASCII base are dropped. Only
     * kept chars are counted in j, and the string is built from the first j slots of out.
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
