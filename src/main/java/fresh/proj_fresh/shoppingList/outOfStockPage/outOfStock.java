/*
 * Shows products that are out of stock, lets the user search them, and lets a selected product be
 * added to the shopping list or removed for good. A background threadedLoader fills the static
 * threadedLoader.loadedProducts, and a main-thread Handler polls its static isFinished flag, then
 * copies the results into theDummy.PRODUCTS_CURRENT and the adapter's CARTPRODUCTS. Typing a query
 * starts a threadedSearcher after a pause in typing, and a second poll copies
 * threadedSearcher.searchResults into the adapter instead. The searching flag picks which of the
 * two polls should run. Tapping a row opens a contextual action bar. Loader, searcher, database
 * and view state are kept in a RetainedFragment tagged "oosdata", written in onSaveInstanceState
 * and read back in onCreate.
 */
package fresh.proj_fresh.shoppingList.outOfStockPage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import fresh.proj_fresh.R;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.shoppingList.addItem.tabs.oos.listAdapter;
import fresh.proj_fresh.shoppingList.addItem.tabs.oos.threadedLoader;
import fresh.proj_fresh.shoppingList.outOfStockPage.search.RetainedFragment;
import fresh.proj_fresh.shoppingList.outOfStockPage.search.threadedSearcher;
import fresh.proj_fresh.shoppingList.shoppingList;
import fresh.proj_fresh.stockList.objects.productLists;
import fresh.proj_fresh.utils.NavStackHandler;
import fresh.proj_fresh.utils.database.localDB.dialogs.limitReached;
import fresh.proj_fresh.utils.database.localDB.lpDB;

import java.util.ArrayList;

/**
 * Out of stock - navigation page for the threaded loader and threaded searcher.
 * Product list view filled from the threaded loader,
 * searchable functionality implemented with threaded searcher.
 */
public class outOfStock extends Activity{



    /**
     * Action mode opened by the first tap on a row; the row click listener finishes it when the
     * same row is tapped again, and action handlers set it to null once they are done.
     */
    ActionMode mActionMode;

    /**
     * Latest text from the SearchView, kept in a field so the delayed debounce runnable uses the
     * text present when it fires rather than when it was posted; also copied into the retained
     * fragment on save.
     */
    private String searchReq;
    /**
     * Contextual action bar shown while one list row is selected. Every action works on the
     * product at selectedItemPosition, read from the list the adapter shows when searching and from
     * PRODUCTS_CURRENT otherwise, so that index must match the list the adapter is showing.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Inflates the outofstock_cab menu into the bar; returning true lets the bar appear.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.outofstock_cab, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu never changes after creation, so returning false tells the framework
            // nothing was updated.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Built on every click, but started only in the default branch below.
            Intent offToCartWitYe = new Intent(thisContext,shoppingList.class);
            // -1 means no row is selected, in which case the click is ignored and still reported
            // as handled.
            if (selectedItemPosition != -1){
              Product selectedProduct;
              if (searching){
                  selectedProduct = outOfStockProductListAdapter.CARTPRODUCTS.get(selectedItemPosition);
              }else {
                  selectedProduct = theDummy.PRODUCTS_CURRENT.get(selectedItemPosition);
              }
                switch (item.getItemId()) {
                    case R.id.action_addItem:
                        // Both polls are stopped before anything changes, so a poll tick cannot
                        // rebuild the adapter list from the shared lists while the product is
                        // edited and removed from them.
                        try {
                            if(threadedSearchHandler != null)
                                threadedSearchHandler.removeCallbacksAndMessages(null);
                        }catch (Exception ex){
                            Log.e("outOfStock","threadedSearchHandlerWasNull",ex);
                        }
                        try {
                            if(threadedLoaderHandler != null)
                                threadedLoaderHandler.removeCallbacksAndMessages(null);
                        }catch (Exception ex){
                            Log.e("outOfStock","threadedLoaderHandlerWasNull",ex);
                        }

                        // These changes only touch the in-memory product; they reach the database
                        // through updateProduct in the else branch below.
                        selectedProduct.location = 4;
                        selectedProduct.flags = 1;

                        selectedProduct.beingEdited = false;
                        // Count goes back to 1 and the last-modified time and expiry are set now,
                        // so the product goes to the shopping list as a single new item with an
                        // expiry derived from its suggested expiry.
                        selectedProduct.count = 1;
                        selectedProduct.initLastModified();

                        selectedProduct.generateExpiryFromSuggestedExpiry();

                        // At the limit a limitReached dialog is shown and nothing is written; the
                        // action bar stays open with the same row still selected.
                        if(db.limitReached()){
                            limitReached dialog = new limitReached();
                            dialog.show(getFragmentManager(), "");
                            // restart the polling stopped above
                            if (outOfStock.this.searching) {
                                // Whichever poll matches the current mode is restarted, so the
                                // list keeps updating after the dialog.
                                setupThreadedSearchHandler();
                            } else {
                                setupThreadedLoaderHandler();
                            }
                        }else {
                            Log.e("outOfStocky", "item added to shopping list " + selectedProduct.displayName());
                            Toast.makeText(mApplication.getAppContext(), "Item added to Shopping list",
                                    Toast.LENGTH_SHORT).show();
                            db.updateProduct(selectedProduct);

                            // clean up loading product
                            try {
                                // The product is taken out of every shared list that a poll tick
                                // copies from, otherwise the next tick would put it back on
                                // screen; each removal has its own try so one failure does not
                                // stop the rest.
                                outOfStockProductListAdapter.CARTPRODUCTS.remove(selectedProduct);
                            }catch (Exception ex){
                                Log.e("outOfStock",
                                        "failed to remove selectedProduct from listAdapter.CARTPRODUCTS",ex);
                            }
                            try {
                                threadedSearcher.givenProductsToSearch.remove(selectedProduct);
                            }catch (Exception ex){
                                Log.e("outOfStock",
                                        "failed remove selectedProduct from threadedSearcher prods to search",ex);
                            }
                            try {
                                threadedSearcher.searchResults.remove(selectedProduct);
                            }catch (Exception ex){
                                Log.e("outOfStock",
                                        "failed remove selectedProduct from threadedSearcher search results",ex);
                            }
                            try{
                                threadedLoader.loadedProducts.remove(selectedProduct);
                            }catch (Exception ex){
                                Log.e("outOfStock",
                                        "failed to remove selected product from threadedLoader loaded Products",ex);
                            }

                            // restart search
                            if (outOfStock.this.searching) {
                                // The restarted poll rebuilds the visible list from the lists
                                // trimmed above.
                                setupThreadedSearchHandler();
                            } else {
                                // call to threaded loading task -> whenever it finishes, updates View
                                setupThreadedLoaderHandler();
                            }

                            // Selection is cleared before the bar is finished, so
                            // onDestroyActionMode finds nothing left to undo but the highlight.
                            selectedItemPosition = -1;

                            outOfStock.this.closeContextMenu();
                            mActionMode = null;

                            // Action picked, so close the CAB
                            mode.finish();
                        }
                        break;
                    case R.id.action_purge:
                        // Final copy captured by the dialog listener; the listener runs only after
                        // the bar below has closed, by which time selectedItemPosition has been
                        // reset to -1.
                        final Product p = selectedProduct;
                        // The purge only happens if the user confirms this dialog; the bar closes
                        // as soon as the dialog is shown.
                        AlertDialog.Builder warningDialog = new AlertDialog.Builder(thisContext);
                        warningDialog.setTitle(getString(R.string.outOfStock_removeSuggestionDialog_title));
                        warningDialog.setMessage(getString(R.string.outOfStock_removeSuggestionDialog_msg));
                        warningDialog.setPositiveButton(getString(R.string.button_ok),
                                new DialogInterface.OnClickListener() {
                                    // Runs on confirmation: stops both polls, purges the captured
                                    // product from the database, removes it from every shared
                                    // list, refreshes the adapter and restarts the poll for the
                                    // current mode.
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            if(threadedSearchHandler != null)
                                                threadedSearchHandler.removeCallbacksAndMessages(null);
                                        }catch (Exception ex){
                                            Log.e("outOfStock","threadedSearchHandlerWasNull",ex);
                                        }
                                        try {
                                            if(threadedLoaderHandler != null)
                                                threadedLoaderHandler.removeCallbacksAndMessages(null);
                                        }catch (Exception ex){
                                            Log.e("outOfStock","threadedLoaderHandlerWasNull",ex);
                                        }

                                        // remove selected item entry, and remove from list view

                                        db.purgeProduct(p);

                                        // Taken out of the adapter's list right after the database
                                        // purge so the row disappears on the next refresh.
                                        outOfStockProductListAdapter.CARTPRODUCTS.remove(p);

                                        // clean up loading product
                                        try {
                                            outOfStockProductListAdapter.CARTPRODUCTS.remove(p);
                                        }catch (Exception ex){
                                            Log.e("outOfStock",
                                                    "failed to remove selectedProduct from listAdapter.CARTPRODUCTS",ex);
                                        }
                                        try {
                                            threadedSearcher.givenProductsToSearch.remove(p);
                                        }catch (Exception ex){
                                            Log.e("outOfStock",
                                                    "failed remove selectedProduct from threadedSearcher prods to search",ex);
                                        }
                                        try {
                                            threadedSearcher.searchResults.remove(p);
                                        }catch (Exception ex){
                                            Log.e("outOfStock",
                                                    "failed remove selectedProduct from threadedSearcher search results",ex);
                                        }
                                        try{
                                            threadedLoader.loadedProducts.remove(p);
                                        }catch (Exception ex){
                                            Log.e("outOfStock",
                                                    "failed to remove selected product from threadedLoader loaded Products",ex);
                                        }

                                        // Redraws the list without the purged product before the
                                        // poll restarts.
                                        outOfStockProductListAdapter.notifyDataSetChanged();

                                        // reset last selected item etc
                                        outOfStockProductListAdapter.notifyDataSetChanged();
                                        // Selection is dropped because the selected row no longer
                                        // exists.
                                        selectedItemPosition = -1;
                                        mActionMode = null;

                                        // The same mode check as in the add branch picks which
                                        // poll to restart.
                                        if (outOfStock.this.searching) {
                                            setupThreadedSearchHandler();
                                        } else {
                                            // call to threaded loading task -> whenever it finishes, updates View
                                            setupThreadedLoaderHandler();
                                        }
                                    }
                                });

                        // Cancelling only closes the dialog; the product stays in the database and
                        // in the list.
                        warningDialog.setNegativeButton(getString(R.string.outOfStock_removeSuggestionDialog_cancelButton), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //do nothing
                            }
                        });

                        // The dialog is shown without blocking, so the bar is finished straight
                        // after this, before the user answers.
                        warningDialog.show();

                        // Action picked, so close the CAB
                        mode.finish();
                        break;
                    default:
                        // Any other menu item clears the selection and opens the shoppingList
                        // activity; the bar itself is not finished here.
                        Log.e("outOfStock", "debug: done clicked?");
                        selectedItemPosition = -1;
                        mActionMode = null;

                        startActivity(offToCartWitYe);
                        break;
                }
            }

            return true;
        }

        // Called whenever the bar closes, whether by an action, the back button or finish().
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The highlight and the selection are undone, so the next tap opens the CAB again.
            if(selectedItemView != null){
                // Removes the highlight set by the row click listener.
                selectedItemView.setBackgroundColor(Color.TRANSPARENT);
            }
            selectedItemPosition = -1;
        }
    };



    // threaded loading task
    private threadedLoader tL;
    /**
     * Current searcher; each new search stops it and replaces it with a new instance.
     */
    private threadedSearcher tS;

    private boolean searching = false; // is search in progress - this is for
    // changing between threaded loader and threaded searcher

    // handler
    private Handler threadedLoaderHandler;
    public ListView listView;
    /**
     * Main-thread handlers whose runnables repost themselves to poll the loader or the searcher;
     * each is stopped before the other starts, so only one is meant to be driving the list at a
     * time.
     */
    private Handler threadedSearchHandler;
    /**
     * threadedSearcher.updateIndex as read when the latest search was started.
     */
    private int lastSearchResultsUpdateIndex = 0;



    // adapter for list
    public listAdapter outOfStockProductListAdapter;
    // database
    public static lpDB db;



    /**
     * Kept as a field so the anonymous listeners can reach the activity as a Context.
     */
    public Context thisContext = this;
    // dummy class
    public static productLists theDummy = new productLists();
    /**
     * Static index into the adapter's list of the selected row, -1 when none; compared against int
     * positions, so it unboxes on each comparison.
     */
    public static Integer selectedItemPosition;
    /**
     * Row view that carries the selection highlight, so it can be cleared when the selection moves
     * or the bar closes.
     */
    private View selectedItemView;



    // retaining fragment
    RetainedFragment retainedFragment;

    /**
     * Set only in onCreateOptionsMenu, so it is still null while onCreate runs on a new instance.
     */
    private SearchView sV;

    /**
     * Debounce timer for typing; its pending runnable is replaced on every text change.
     */
    private Handler keyboardTimerHandler;
    /**
     * Progress indicator shown while a search or load is still running.
     */
    private ProgressBar spinner;

    /**
     * Both polls are stopped so no tick touches the views while the page is not visible.
     */
    @Override
    protected void onStop(){
        if(threadedLoaderHandler!= null)
            threadedLoaderHandler.removeCallbacksAndMessages(null);
        if(threadedSearchHandler != null)
            threadedSearchHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    /**
     * The navigation stack is updated before the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed(){
        // handle the Nav Stack
        NavStackHandler.handleBackPress();
        super.onBackPressed();
    }

    /**
     * Wires the SearchView's close and text listeners and, after a recreation, puts back the saved
     * query; runs after onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.outofstock, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Closing the search goes back to loader mode: the search poll stops, the loader poll
        // starts and both lists are refilled from the loader's results.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if(threadedSearchHandler != null)
                    threadedSearchHandler.removeCallbacksAndMessages(null);
                setupThreadedLoaderHandler();
                searching = false;
                // restore view
                theDummy.PRODUCTS_CURRENT.clear();
                // The full loaded list is copied back so the list shows every product again.
                theDummy.PRODUCTS_CURRENT.addAll(threadedLoader.loadedProducts);
                // remove all old products and replace with new list
                outOfStockProductListAdapter.CARTPRODUCTS.clear();
                outOfStockProductListAdapter.CARTPRODUCTS.addAll(threadedLoader.loadedProducts);
                outOfStockProductListAdapter.notifyDataSetChanged();
                Log.e("outOfStock","searchView was closed");
                // Returning false keeps the SearchView's own close behaviour.
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            // Empty text leaves search mode at once; any other text waits for a pause in typing
            // before searching.
            @Override
            public boolean onQueryTextChange(String s) {
                searchReq = s;


                // A null or whitespace-only query, such as "   ", counts as empty.
                if(s == null || s.trim().isEmpty()) {
                    try {
                        // reset and refresh view
                        Log.e("outOfStock", "go back to displaying all items..");
                        // The whole reset is inside one try, so if any step throws, the steps
                        // after it are skipped and only a log line is written.
                        searching = false;

                        // stop search
                        threadedSearchHandler.removeCallbacksAndMessages(null);

                        // restore view - cancel any ordering as well
                        setupThreadedLoaderHandler();

                        // restore view
                        theDummy.PRODUCTS_CURRENT.clear();
                        theDummy.PRODUCTS_CURRENT.addAll(threadedLoader.loadedProducts);
                        // remove all old products and replace with new list
                        outOfStockProductListAdapter.CARTPRODUCTS.clear();
                        outOfStockProductListAdapter.CARTPRODUCTS.addAll(threadedLoader.loadedProducts);
                    }catch (Exception ex){
                        Log.e("outOfStock","error going back to loaded products 134");
                    }
                }else {
                    // Search mode and the spinner start on the first keystroke, before the delayed
                    // search begins.
                    searching = true;
                    spinner.setVisibility(View.VISIBLE);

                    // wait for typing to pause before starting the search
                    if(keyboardTimerHandler != null)
                        keyboardTimerHandler.removeCallbacksAndMessages(null);
                    // Each keystroke cancels the pending runnable and posts a new one 500 ms
                    // later; typing "milk" quickly posts four runnables but only the one posted
                    // after the "k" runs.
                    keyboardTimerHandler = new Handler();
                    keyboardTimerHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // searchReq is checked again because the text may have been cleared
                            // during the 500 ms wait.
                            if(searchReq != null && !searchReq.trim().isEmpty()){
                                threadedLoaderHandler.removeCallbacksAndMessages(null);
                                // Searches over PRODUCTS_CURRENT, which in loader mode holds the
                                // full loaded list.
                                setupThreadedSearchTask(theDummy.PRODUCTS_CURRENT,searchReq);
                                keyboardTimerHandler.removeCallbacksAndMessages(null);
                            }else {
                                if(threadedSearchHandler != null)
                                    threadedSearchHandler.removeCallbacksAndMessages(null);
                                spinner.setVisibility(View.GONE);
                            }
                        }
                    },500);
                }
                // Returning false leaves the text change to the SearchView's default handling.
                return false;
            }
        });



        sV = searchView;
        // A non-blank query saved in the retained fragment means the page was searching before it
        // was recreated, so the search item is expanded and the query put back.
        if (retainedFragment != null && retainedFragment.searchReq != null && !retainedFragment
                .searchReq.trim().isEmpty()){
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            menu.findItem(R.id.search).expandActionView();
            Log.e("outOfStock",
                    "restore searchReq: retainedFragment not null, restoring "+
                            retainedFragment.searchReq);
            searchView.setQuery(retainedFragment.searchReq,false);
            final String s = retainedFragment.searchReq;
            // The query is set a second time in a posted runnable, which runs after the expansion
            // above has been handled.
            searchView.post(new Runnable(){
                @Override
                public void run() {
                    searchView.setQuery(s, false);
                }
            });
        }

        String query = sV.getQuery().toString();
        // A non-blank query here restarts the search at once over a copy of the product list saved
        // in the retained fragment.
        if (query != null && !query.trim().isEmpty()) {
            // load in into searchView
            Log.e("outOfStock S", "updating search terms..");
            Log.e("outOfStock", "have query," + query);

            ArrayList<Product> products = new ArrayList<Product>();
            products.addAll(retainedFragment.p);
                setupThreadedSearchTask(products, query.trim());
            }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is inflated by hand and passed to setContentView before any view lookups
        // below.
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View theView = inflater.inflate(R.layout.activity_outofstock, null);
        super.setContentView(theView);

        try{
            // getActionBar can return null; the catch keeps a missing action bar from stopping
            // onCreate.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }catch (Exception ex){
            Log.e("outOfStock","display home as up enabled failed",ex);
        }

        // A new list each time the activity is created, handed to the adapter below.
        theDummy.PRODUCTS_CURRENT = new ArrayList<>();

        // BELOW - CUSTOM VIEW
        outOfStockProductListAdapter = new listAdapter(this, theDummy.PRODUCTS_CURRENT);
        this.listView = (ListView) super.findViewById(R.id.listview);
        listView.setAdapter(outOfStockProductListAdapter);

        // No row is selected when the page opens.
        selectedItemPosition = -1;

        final Activity pageActivity = this;

        // Three cases: with nothing selected, a tap on row 2 selects it and opens the bar; a
        // second tap on row 2 clears it and finishes the bar; a tap on row 5 while row 2 is
        // selected moves the selection and leaves the bar open.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(selectedItemPosition == -1 ){
                    selectedItemPosition = position;
                    selectedItemView = view;
                    outOfStockProductListAdapter.CARTPRODUCTS.get(position).beingEdited=true;
                    // Every newly selected product's barcode is sent through the application's
                    // Bluetooth helper.
                    mApplication.getInstance().sendBarcodeViaBluetooth(
                            outOfStockProductListAdapter.CARTPRODUCTS.get(position).barCode);
                    // show contextualActionBar
                    view.setBackgroundColor(Color.parseColor("#78c8e0"));
                    mActionMode = pageActivity.startActionMode(mActionModeCallback);
                }else if (selectedItemPosition == position){
                    selectedItemPosition = -1;
                    outOfStockProductListAdapter.CARTPRODUCTS.get(position).beingEdited=false;
                    // hide contextualActionBar
                    view.setBackgroundColor(Color.TRANSPARENT);
                    mActionMode.finish();
                }
                else{
                    // The previous row loses its highlight and editing flag before the new row
                    // takes both.
                    selectedItemView.setBackgroundColor(Color.TRANSPARENT);
                    outOfStockProductListAdapter.CARTPRODUCTS.get(selectedItemPosition).beingEdited=false;
                    selectedItemPosition = position;
                    selectedItemView = view;
                    view.setBackgroundColor(Color.parseColor("#78c8e0"));
                    outOfStockProductListAdapter.CARTPRODUCTS.get(position).beingEdited=true;
                    mApplication.getInstance().sendBarcodeViaBluetooth(
                            outOfStockProductListAdapter.CARTPRODUCTS.get(position).barCode);
                }
            }
        });
        // The spinner's indeterminate drawable is tinted green by multiplying it with Color.GREEN.
        spinner = (ProgressBar)findViewById(R.id.progressBar);
        spinner.getIndeterminateDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);

        // CHECK RETAINED FRAGMENT
        FragmentManager fm = getFragmentManager();
        // A fragment under this tag means the activity is being recreated, so the loader,
        // searcher, database and list state are taken from it instead of starting a new load.
        retainedFragment = (RetainedFragment) fm.findFragmentByTag("oosdata");
        if (retainedFragment != null) {
            db = retainedFragment.db;
            tL = retainedFragment.tL;
            tS = retainedFragment.tS;
            searchReq = retainedFragment.searchReq;
            // The page was searching when saved, so it resumes the search rather than the loader.
            if (retainedFragment.searching) {
                // restoring threaded stuff then
                searching = true;

                // restore searchView
                if(sV != null) {
                    // Only runs if sV is already set; on a new instance it is null here, and the
                    // query is restored in onCreateOptionsMenu and in the search poll instead.
                    Log.e("outOfStock","attempted restore searchView in onCreate,");
                    sV.setQuery(retainedFragment.searchReq, false);
                }

                // restore adapter list
                if(tS != null) {
                    // The adapter first shows the searcher's last results while the restarted
                    // search runs.
                    theDummy.PRODUCTS_CURRENT.clear();
                    theDummy.PRODUCTS_CURRENT.addAll(threadedLoader.loadedProducts);
                    // remove all old products and replace with new list
                    outOfStockProductListAdapter.CARTPRODUCTS.clear();
                    outOfStockProductListAdapter.CARTPRODUCTS.addAll(threadedSearcher.searchResults);
                    outOfStockProductListAdapter.notifyDataSetChanged();
                }
                else
                    Log.e("outOfStock", "threadedSearcher was null?");

                Log.e("outOfStock", "threadedSearcher was started from retained fragment");
                // The search is restarted over the loader's results with the saved, trimmed query;
                // a null or blank query only writes a log line.
                if (searchReq != null && !searchReq.trim().isEmpty()) {
                    spinner.setVisibility(View.VISIBLE);
                    Log.e("outOfStock", "threadedSearched searchReq = " + searchReq.trim());
                    setupThreadedSearchTask(threadedLoader.loadedProducts, searchReq.trim());
                } else
                    if (searchReq == null)
                        Log.e("outOfStock", "searchReq is null");
                    else {
                        Log.e("outOfStock", "searchReq is empty");
                    }
            } else {

                // resume threadedLoader
                Log.e("outOfStock", "258threadedLoaderHandler was started by retained Fragment");
                // Loader mode: the list is filled straight from the loader's results before the
                // poll is restarted.
                theDummy.PRODUCTS_CURRENT.clear();
                theDummy.PRODUCTS_CURRENT.addAll(threadedLoader.loadedProducts);
                // remove all old products and replace with new list
                outOfStockProductListAdapter.CARTPRODUCTS.clear();
                outOfStockProductListAdapter.CARTPRODUCTS.addAll(threadedLoader.loadedProducts);
                outOfStockProductListAdapter.notifyDataSetChanged();
                setupThreadedLoaderHandler();
            }

            // restore scroll position from retainedFragment
            listView.setScrollY(retainedFragment.scrollY);
        } else {
            // No existing worker fragment, so start new threadedLoader
            db = lpDB.getInstance();
            // First start: the database comes from lpDB.getInstance and a new loader is started
            // along with its poll.
            theDummy.PRODUCTS_CURRENT = new ArrayList<>();
            Log.e("outOfStock", "273 threadedLoadingTask started due to no retained fragment");
            setupThreadedLoadingTask();
        }
    }

    /**
     * Stores the live state in the retained fragment, creating and adding it under "oosdata" the
     * first time.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        FragmentManager fm = getFragmentManager();
        retainedFragment = (RetainedFragment) fm.findFragmentByTag("oosdata");
        if (retainedFragment == null) {
            retainedFragment = new RetainedFragment();
            fm.beginTransaction().add(retainedFragment, "oosdata").commit();
        }
        retainedFragment.tL = tL;
        retainedFragment.tS = tS;
        retainedFragment.db = db;
        // New lists are made so that later clears of PRODUCTS_CURRENT or CARTPRODUCTS do not empty
        // the saved copies.
        retainedFragment.p = new ArrayList<>();
        retainedFragment.p.clear();
        retainedFragment.p.addAll(theDummy.PRODUCTS_CURRENT);
        retainedFragment.resultProducts = new ArrayList<>();
        retainedFragment.resultProducts.clear();
        retainedFragment.resultProducts.addAll(outOfStockProductListAdapter.CARTPRODUCTS);
        // The first visible row index is stored; the polls pass it to setSelectionFromTop and then
        // reset it to 0, so a stored 0 means there is nothing to restore.
        retainedFragment.scrollY = listView.getFirstVisiblePosition();
        retainedFragment.searching = searching;
        // The polls re-click this row once results are back, which reselects it and reopens the
        // bar.
        retainedFragment.selectionIndex = selectedItemPosition;
        retainedFragment.searchReq = searchReq;
        Log.e("outOfStock", "scrollY at save =" + listView.getScrollY());
        // Call super last
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Starts a new searcher over the given products, replacing any running one, then switches to
     * search mode and starts the search poll; a blank request does nothing apart from a log line.
     */
    public void setupThreadedSearchTask(ArrayList<Product> products, String searchRequest) {
        if (searchRequest != null && !searchRequest.trim().isEmpty()) {
            Log.e("setupThreadedSearchTask","searchRequest = "+searchRequest);
            // Both branches create a new searcher; the else branch first stops the old one so only
            // the newest search runs.
            if (tS == null) {
                this.tS = new threadedSearcher(products);
                this.tS.updateSearchTerms(searchRequest);
                // remember the search results update this search started from
                lastSearchResultsUpdateIndex = threadedSearcher.updateIndex;
                this.tS.start();
            } else {
                this.tS.stopSearch();
                this.tS = new threadedSearcher(products);
                this.tS.updateSearchTerms(searchRequest);
                lastSearchResultsUpdateIndex = threadedSearcher.updateIndex;
                this.tS.start();
            }
            this.searching = true;
            setupThreadedSearchHandler();
        } else {
            Log.e("setupThreadedSearchTask","Search cannot be empty!! \n RETURNING WITHOUT START SEARCH");
        }
    }

    /**
     * Stops both polls and posts a new search poll: the first tick comes after 50 ms, then every
     * 100 ms while the searcher runs and every 2000 ms once it has finished.
     */
    private void setupThreadedSearchHandler() {
        if(threadedLoaderHandler != null)
            threadedLoaderHandler.removeCallbacksAndMessages(null);
        if(threadedSearchHandler != null)
            threadedSearchHandler.removeCallbacksAndMessages(null);
        threadedSearchHandler = new Handler();
        threadedSearchHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Log.e("outOfStock", "threaded searchHandler fired..");
                if(threadedLoaderHandler != null)
                    threadedLoaderHandler.removeCallbacksAndMessages(null);
                // UPDATE VIEW FOR SEARCH
                // if search has futher results to show, then update visual list

                if(tS != null && tS.isFinished) {

                    // The spinner is hidden only when the loader has also finished; otherwise it
                    // stays visible.
                    if(threadedLoader.isFinished)
                        spinner.setVisibility(View.GONE);
                    else
                        Log.e("outOfStock","threaded Loader hasn't finished yet so re-search soon");

                    // The adapter's list is replaced by a new one filled from the searcher's
                    // shared results.
                    outOfStockProductListAdapter.CARTPRODUCTS = new ArrayList<>();
                    outOfStockProductListAdapter.CARTPRODUCTS.clear();
                    outOfStockProductListAdapter.CARTPRODUCTS.addAll(threadedSearcher.searchResults);
                    outOfStockProductListAdapter.notifyDataSetChanged();
                    listView.invalidate();


                    // Scroll position and selection saved before a recreation are applied once, on
                    // the first tick with results, and then reset so later ticks do not repeat
                    // them.
                    if(retainedFragment != null) {
                        // restore scroll position
                        if (retainedFragment.scrollY != 0) {
                            listView.setSelectionFromTop(retainedFragment.scrollY, 0);
                            retainedFragment.scrollY = 0;
                        }

                        // restore selected item
                        if (retainedFragment.selectionIndex != -1) {
                            // performItemClick goes through the row click listener, which selects
                            // the row and opens the bar; an index past the end of the new results
                            // throws and is only logged.
                            try {
                                listView.performItemClick(listView.getAdapter().getView(retainedFragment.selectionIndex, null, null),
                                        retainedFragment.selectionIndex, listView.getItemIdAtPosition(retainedFragment.selectionIndex));
                            }catch (Exception ex){
                                Log.e("outOfStock","threadedSearcher was lost?");
                            }
                            retainedFragment.selectionIndex = -1;

                        }
                    }
                }else {
                    // While the search is still running, the spinner stays visible for any query
                    // except "".
                    if (!searchReq.equals("")) {
                        spinner.setVisibility(View.VISIBLE);
                    }
                }
                // Logs which of the conditions below stops the query from being restored.
                if(retainedFragment == null)
                    Log.e("OOS","retained fragment null");
                else if(sV == null)
                    Log.e("OOS","sV null");
                else if (retainedFragment.searchReq == null)
                    Log.e("OOS","searchReq is null");
                else if (retainedFragment.searchReq.trim().isEmpty())
                    Log.e("OOS","searchReqIsEmpty");
                // The saved query is put back into the SearchView once, after which it is set to
                // "" so later ticks skip this.
                if (retainedFragment != null && sV != null &&
                        retainedFragment.searchReq != null && !retainedFragment.searchReq.trim()
                        .isEmpty()){
                    Log.e("OutOfStock","attempt restore search request during search handler");
                    sV.setQuery(retainedFragment.searchReq,false);
                    retainedFragment.searchReq = "";
                }

                if (tS != null && tS.isFinished) {
                    // check if any error
                    if (threadedSearcher.wasError) {
                        // The error is logged and the flag reset, so each error is reported once.
                        Exception ex = threadedSearcher.lastException;
                        Log.e("outOfStock", ex.getMessage(), ex);
                        threadedSearcher.wasError = false; // reset error
                    } else {
                        Log.e("outOfStock", "search finished with no errors, numResults = "
                                + threadedSearcher.searchResults.size());
                    }
                    // After the search finishes the poll keeps running every 2 s, so the list
                    // keeps following the shared search results.
                    threadedSearchHandler.postDelayed(this, 2000);
                } else {

                    // The searcher has not finished yet, so the list is left as it is until a
                    // later tick.
                    Log.e("outOfStock", "search handler: threadNotFinished, will fire again");

                    // wait 0.1s before firing again,
                    threadedSearchHandler.postDelayed(this, 100);
                }
            }
        }, 50);
    }

    /**
     * Starts a new loader thread and its poll; called only when no retained fragment exists.
     */
    public void setupThreadedLoadingTask() {
        this.tL = new threadedLoader();
        this.tL.start();
        setupThreadedLoaderHandler();
    }

    /**
     * Stops only the previous loader poll, then posts a new one; the first tick comes after 50 ms,
     * then every 50 ms until the loader finishes and every 200 ms after that.
     */
    private void setupThreadedLoaderHandler() {
        if(threadedLoaderHandler != null)
            threadedLoaderHandler.removeCallbacksAndMessages(null);
        threadedLoaderHandler = new Handler();
        threadedLoaderHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("outOfStock", "THREADED LOADER handler fired..");
                // isFinished and the other fields read here are static on threadedLoader, so a
                // loader kept in the retained fragment is polled the same way.
                if (threadedLoader.isFinished) {
                    spinner.setVisibility(View.GONE);
                    Log.e("outOfStock", "handler: thread finished ");
                    // check if any error
                    if (threadedLoader.wasError) {
                        // On error nothing is copied and the list keeps its current contents,
                        // while the poll goes on.
                        Log.e("outOfStock", "THREADED LOADER handler: wasError: " + threadedLoader.lastException.getMessage());
                    } else {
                        Log.e("outOfStock", "THREADED LOADER handler: no error, numProds" + threadedLoader.loadedProducts.size());

                        // update theDummy
                        theDummy.PRODUCTS_CURRENT = new ArrayList<>();
                        // Each finished tick rebuilds both lists from the loader's results, so a
                        // product removed from loadedProducts disappears from view on the next
                        // tick.
                        theDummy.PRODUCTS_CURRENT.addAll(threadedLoader.loadedProducts);

                        // update adapter
                        // remove all old products and replace with new list
                        outOfStockProductListAdapter.CARTPRODUCTS.clear();
                        outOfStockProductListAdapter.CARTPRODUCTS.addAll(threadedLoader.loadedProducts);
                        outOfStockProductListAdapter.notifyDataSetChanged();
                        // Same one-time restore of scroll position and selection as in the search
                        // poll.
                        if(retainedFragment != null) {
                            // restore scroll position
                            if (retainedFragment.scrollY != 0) {
                                Log.e("outOfStock", "THREADED LOADER restore scrollY:" + retainedFragment.scrollY);
                                listView.setSelectionFromTop(retainedFragment.scrollY, 0);
                                retainedFragment.scrollY = 0;
                            }

                            // Re-clicking the saved row selects it again and reopens the bar; the
                            // index is then set to -1 so this happens only once.
                            if (retainedFragment.selectionIndex != -1) {
                                listView.performItemClick(listView.getAdapter().getView(retainedFragment.selectionIndex, null, null),
                                        retainedFragment.selectionIndex, listView.getItemIdAtPosition(retainedFragment.selectionIndex));
                                retainedFragment.selectionIndex = -1;
                            }
                        }
                    }
                    // Keeps polling every 200 ms after the loader has finished.
                    threadedLoaderHandler.postDelayed(this,200);
                } else {
                    // Not finished yet, so the next check comes in 50 ms.
                    Log.e("outOfStock", "handler: threadNotFinished, will fire again");
                    // wait 0.05s before firing again,
                    threadedLoaderHandler.postDelayed(this, 50);
                }
            }
        }, 50);
    }
}
