/*
 * Displays a list of products loaded by a background threadedLoader and lets the user filter it
 * through the action-bar SearchView. Selecting a row opens a contextual action bar, from which the
 * product can be purged from this list or saved back to the shopping list. Loading and searching
 * run on threadedLoader and threadedSearcher threads. Main-thread Handlers poll those threads and
 * copy their static result lists into theDummy.PRODUCTS_CURRENT (the full list) and the adapter's
 * CARTPRODUCTS (the rows shown). The searching flag decides which polling loop runs and which list
 * a selected position indexes. When the view is recreated, state is carried in a RetainedFragment
 * tagged "oosdata": onSaveInstanceState fills it, and onCreateView, onCreateOptionsMenu and the
 * handlers read it back to resume without reloading.
 */
package fresh.proj_fresh.shoppingList.addItem.tabs.oos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import fresh.proj_fresh.R;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.shoppingList.shoppingList;
import fresh.proj_fresh.stockList.objects.productLists;
import fresh.proj_fresh.utils.database.localDB.dialogs.limitReached;
import fresh.proj_fresh.utils.database.localDB.lpDB;

import java.util.ArrayList;

/**
 * Uses the framework android.app Fragment and FragmentManager, so the retained "oosdata" fragment
 * lives in the host Activity's fragment manager alongside this one.
 */
public class FragmentTabOOS extends Fragment {




    /**
     * Fields for use in this Fragment's methods
     */

    /*
    A static reference to the dummy list
     */
    public static productLists theDummy = new productLists();
    /**
     * -1 means no row is selected. A click sets it, and every action-mode exit or completed action
     * resets it. While searching it indexes CARTPRODUCTS, otherwise PRODUCTS_CURRENT. Being
     * static, it is shared by every instance of this fragment.
     */
    static public Integer selectedItemPosition;

    /*
     The list contents and adapter
     */
    public listAdapter outOfStockProductListAdapter;

    /**
     * Bound to outOfStockProductListAdapter in onCreateView; the polling handlers also use it to
     * restore the scroll position and to replay a saved selection with performItemClick.
     */
    public ListView listView;

    /*
    sV: searchView = null until onCreateOptionsMenu
    cleanCreate (initialised as true or restored from retainedFragment)
            - only used in onCreateOptionsMenu
    */
    private SearchView sV;
    /**
     * After onCreateOptionsMenu first expands the search field, this is set false in both this
     * fragment and the retained fragment, so a recreated view does not force the search field open
     * again.
     */
    private boolean cleanCreate = true;

    /*
     - The search string, set on query text change or restored from retainedFragment
    */
    private String searchReq;

    /*
     false on view creation - set true when a search starts
     or when a searching retained Fragment is restored
    */
    private boolean searching = false;
    //last selected view
    private View selectedItemView;

    /*
     TIMER UTILS (to display searcher)
     */
    private static Handler keyboardTimerHandler;
    /**
     * Polls the loader every 50ms until it finishes, then every 200ms. Each setup method clears
     * the old handler's pending callbacks before replacing it, so a restart does not leave a
     * second loop running.
     */
    private static Handler threadedLoaderHandler;
    /**
     * Polls the current searcher every 100ms until it finishes, then every 2 seconds. Because the
     * field is static, the loop is shared by any instance of the fragment.
     */
    private static Handler threadedSearchHandler;

    /*
     just spinner
     */
    private ProgressBar spinner;


    /*
     For ActionBar
    */
    ActionMode mActionMode;
    /**
     * Builds the contextual bar shown while a row is selected. Its item clicks act on the product
     * at selectedItemPosition, and finishing it clears the row highlight.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.outofstock_cab, menu);
            // Returning true lets the action mode be created; false would abort it.
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked (final ActionMode mode, MenuItem item) {
            // Only the default branch below uses this intent, to open the shoppingList activity.
            final Intent offToCartWitYe = new Intent(mApplication.getAppContext(), shoppingList.class);
            Product p;
            // With no selection, every menu click is ignored and the method simply reports it as
            // handled.
            if (selectedItemPosition != -1){
                // global list of products - covers search or simple view
                if (searching) {
                    // The position refers to a row of the list on screen. For example, if a search
                    // shows 3 of 10 loaded products, position 2 is the third search result, not
                    // the third loaded product.
                    p = outOfStockProductListAdapter.CARTPRODUCTS.get(selectedItemPosition);
                } else {
                    p = theDummy.PRODUCTS_CURRENT.get(selectedItemPosition);
                }
                // Final copy so the dialog listener below can capture the product after the action
                // mode has cleared the selection.
                final Product selectedProduct = p;
                switch(item.getItemId()) {
                    // Purge only asks for confirmation here; the actual removal runs in the
                    // positive button's listener.
                    case R.id.action_purge:
                        AlertDialog.Builder warningDialog = new AlertDialog.Builder(getActivity());
                        warningDialog.setTitle(getString(R.string.outOfStock_removeSuggestionDialog_title));
                        warningDialog.setMessage(getString(R.string.outOfStock_removeSuggestionDialog_msg));
                        warningDialog.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Kill the handlers
                                try {
                                    // Stop both polling loops first, so a tick cannot copy
                                    // loadedProducts (still holding the product) back into the
                                    // shown lists while it is being removed.
                                    if (threadedSearchHandler != null) {
                                        threadedSearchHandler.removeCallbacksAndMessages(null);
                                    }
                                } catch ( Exception ex ) {
                                    Log.e("outOfStock", "threadedSearchHandlerWasNull",ex);
                                }
                                try {
                                    if (threadedLoaderHandler != null) {
                                        threadedLoaderHandler.removeCallbacksAndMessages(null);

                                    }
                                } catch ( Exception ex ) {
                                    Log.e("outOfStock", "threadedLoaderHandlerWasNull",ex);
                                }

                                //flag as "purged" from the outOfStock list
                                lpDB.getInstance().markProductAsDeletedFromOOS(selectedProduct);
                                // The product is removed from the shown list and from the
                                // searcher's inputs, search results and loadedProducts. Each
                                // polling loop rebuilds the shown lists from those static lists,
                                // so leaving it in any of them would bring it back on the next
                                // tick. PRODUCTS_CURRENT is not edited here; the restarted loader
                                // loop refills it from loadedProducts.
                                outOfStockProductListAdapter.CARTPRODUCTS.remove(selectedProduct);

                                // Each removal is wrapped separately, so a failure on one list is
                                // logged and the remaining lists are still cleaned.
                                try {
                                    outOfStockProductListAdapter.CARTPRODUCTS.remove(selectedProduct);
                                } catch ( Exception ex ) {
                                    Log.e("outOfStock", "failed to remove selectedProduct from listAdapter.CARTPRODUCTS",ex);
                                }

                                try {
                                    threadedSearcher.givenProductsToSearch.remove(selectedProduct);
                                } catch ( Exception ex ) {
                                    Log.e("outOfStock","failed remove selectedProduct from threadedSearcher prods to search",ex);
                                }

                                try {
                                    threadedSearcher.searchResults.remove(selectedProduct);
                                } catch ( Exception ex ) {
                                    Log.e("outOfStock","failed remove selectedProduct from threadedSearcher search results",ex);
                                }

                                try {
                                    threadedLoader.loadedProducts.remove(selectedProduct);
                                } catch ( Exception ex ) {
                                    Log.e("outOfStock","failed to remove selected product from threadedLoader loaded Products",ex);
                                }

                                // Redraw the list without the removed row.
                                outOfStockProductListAdapter.notifyDataSetChanged();
                                outOfStockProductListAdapter.notifyDataSetChanged();


                                //set de-selected
                                selectedItemPosition = -1;
                                //close submenu
                                mActionMode = null;
                                // Restart the loop stopped above that matches the current mode, so
                                // the lists keep tracking the background results.
                                if (searching){
                                    setupThreadedSearchHandler();
                                }else{
                                    setupThreadedLoaderHandler();
                                }
                            }
                        });
                        // Cancel leaves everything unchanged. The selection was already cleared
                        // when mode.finish() closed the bar.
                        warningDialog.setNegativeButton(getString(R.string.outOfStock_removeSuggestionDialog_cancelButton), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //no action
                            }
                        });
                        warningDialog.show();
                        // Runs as soon as the dialog is shown, not after the user chooses. The bar
                        // closes and onDestroyActionMode clears the highlight and
                        // selectedItemPosition, but selectedProduct is already captured for the OK
                        // listener.
                        mode.finish();
                        break;

                    // Add-to-shopping-list first stops both polling loops, for the same reason as
                    // the purge branch, then edits the product and saves it unless the local
                    // database limit is reached.
                    case R.id.action_addItem:
                        // Kill the handlers
                        try {
                            if (threadedSearchHandler != null) {
                                threadedSearchHandler.removeCallbacksAndMessages(null);
                            }
                        } catch ( Exception ex ) {
                            Log.e("outOfStock", "threadedSearchHandlerWasNull",ex);
                        }
                        try {
                            if (threadedLoaderHandler != null) {
                                threadedLoaderHandler.removeCallbacksAndMessages(null);

                            }
                        } catch ( Exception ex ) {
                            Log.e("outOfStock", "threadedLoaderHandlerWasNull",ex);
                        }

                        // Change location to cart
                        selectedProduct.location = 4;
                        selectedProduct.flags = 1;
                        // Clears the marker that the row-click listener set when the row was
                        // selected.
                        selectedProduct.beingEdited = false;
                        // reset count
                        selectedProduct.count = 1;
                        // These field changes are made before the limit check, so they stay on the
                        // in-memory object even when the limit blocks saving.
                        selectedProduct.initLastModified();
                        selectedProduct.generateExpiryFromSuggestedExpiry();
                        // When lpDB reports its limit, the limitReached dialog is shown, the
                        // product is not saved and it stays in every list.
                        if (lpDB.getInstance().limitReached()) {
                            limitReached dialog = new limitReached();
                            dialog.show(getFragmentManager(), "");
                            // restart the handler stopped above for the current mode
                            if (searching){
                                setupThreadedSearchHandler();
                            }else{
                                setupThreadedLoaderHandler();
                            }
                            // This break skips closeContextMenu and mode.finish below, so the
                            // contextual bar and the current selection stay open after the limit
                            // dialog.
                            break;
                        }
                        else {
                            Log.e("outOfStocky", "item added to shopping list " + selectedProduct.displayName());
                            Toast.makeText(mApplication.getAppContext(), R.string.tabOOS_toast_itemAddedToShoppingList, Toast.LENGTH_SHORT).show();
                            // The product is saved before it is removed from the shown list and
                            // from the static loader and searcher lists that the polling loops
                            // copy from.
                            lpDB.getInstance().updateProduct(selectedProduct);
                            try {
                                outOfStockProductListAdapter.CARTPRODUCTS.remove(selectedProduct);
                            } catch ( Exception ex ) {
                                Log.e("outOfStock", "failed to remove selectedProduct from listAdapter.CARTPRODUCTS",ex);
                            }

                            try {
                                threadedSearcher.givenProductsToSearch.remove(selectedProduct);
                            } catch ( Exception ex ) {
                                Log.e("outOfStock","failed remove selectedProduct from threadedSearcher prods to search",ex);
                            }

                            try {
                                threadedSearcher.searchResults.remove(selectedProduct);
                            } catch ( Exception ex ) {
                                Log.e("outOfStock","failed remove selectedProduct from threadedSearcher search results",ex);
                            }

                            try {
                                threadedLoader.loadedProducts.remove(selectedProduct);
                            } catch ( Exception ex ) {
                                Log.e("outOfStock","failed to remove selected product from threadedLoader loaded Products",ex);
                            }
                            // restart the handler for the current mode
                            if (searching){
                                setupThreadedSearchHandler();
                            }else{
                                setupThreadedLoaderHandler();
                            }

                            //set de-selected
                            selectedItemPosition = -1;
                        }

                        // Cleanup, dismiss the action bar
                        getActivity().closeContextMenu();
                        //close submenu
                        mActionMode = null;
                        mode.finish();
                        break;

                    // Any other item in the bar clears the selection and opens the shoppingList
                    // activity without changing any product.
                    default:
                        Log.e("outOfStock","debug: done clicked?");
                        //set de-selected
                        selectedItemPosition = -1;
                        //close submenu
                        mActionMode = null;
                        startActivity( offToCartWitYe );
                        break;
                }
            }
            // Reports the click as handled in every case, including when nothing was selected.
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            //if selectedItemView is null, calling setBackgroundColor on it would crash
            if (selectedItemView != null){
                // Runs whenever the bar closes, whether from code or from the user dismissing it.
                // The beingEdited flags on the products are not cleared here.
                selectedItemView.setBackgroundColor(Color.TRANSPARENT);
                //reset de-selected
                selectedItemPosition = -1;
            }
        }
    };
    /**
     * Removes the "oosdata" fragment, so the next onCreateView finds none and starts a fresh load.
     * Any exception during the lookup or removal is logged and ignored.
     */
    public void destroyRetainedFragment(FragmentManager fm){
        try {
            retainedFragment = (RetainedFragment) fm.findFragmentByTag("oosdata");
            if (retainedFragment != null) {
                fm.beginTransaction().remove(retainedFragment).commit();
            }
            Log.i("FragmentTabOOS", "destroyed retained fragment..");
        }catch ( Exception ex){
            Log.i("FragmentTabOOS", "Attempt to destroy fragment failed - not started yet?");
        }
    }
     /*
     RETAINED FRAGMENT
     */
    RetainedFragment retainedFragment;

    /* * * * * * * * * * * * * * * * * * * * * * * * * * * * ** * * * * * * * * * * * * * * * * * * * *  * * * * * * * * * * * * * * *  * * * /
    //                                      VIEW CREATION START
    */ /*  * *  *  * *  * *    * *     *       *         *           *           *          *               *    *       *       *   *      */

    // THREADED SEARCHER / LOADER TASKS
    private threadedSearcher tS;
    /**
     * Instance references to the current worker threads. onSaveInstanceState hands them to the
     * retained fragment and then nulls them here; onCreateView takes them back.
     */
    private threadedLoader tL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Needed for onCreateOptionsMenu to run; that is where the SearchView and its listeners
        // are set up.
        setHasOptionsMenu(true);



        //[1] - INITIALIZING RESOURCES
        View theView = inflater.inflate(R.layout.activity_outofstock,container,false);
        /*
        display all items on View Creation
        */
        theDummy.PRODUCTS_CURRENT = new ArrayList<>();
        // The adapter starts with the new, empty PRODUCTS_CURRENT. After this, every other method
        // fills what is shown through the adapter's CARTPRODUCTS field.
        outOfStockProductListAdapter = new listAdapter(getActivity(),theDummy.PRODUCTS_CURRENT);
        listView = (ListView) theView.findViewById(R.id.listview);
        listView.setAdapter(outOfStockProductListAdapter);

        //block-level def required
        final Activity pageActivity = getActivity();
        // Start with no selection; the click listener relies on -1 to mean "nothing selected".
        selectedItemPosition = -1;
        // Three cases. With nothing selected, tapping row 3 selects and highlights it and opens
        // the action bar. Tapping row 3 again deselects it and closes the bar. Tapping row 5 while
        // row 3 is selected moves the highlight and the beingEdited marks to row 5 and keeps the
        // bar open. Each case updates beingEdited at the same position in both PRODUCTS_CURRENT
        // and CARTPRODUCTS.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectedItemPosition == -1) {
                    selectedItemPosition = position;
                    selectedItemView = view;
                    theDummy.PRODUCTS_CURRENT.get(position).beingEdited = true;
                    outOfStockProductListAdapter.CARTPRODUCTS.get(position).beingEdited = true;
                    // Highlight colour for the selected row.
                    view.setBackgroundColor(Color.parseColor("#78c8e0"));
                    mActionMode = pageActivity.startActionMode(mActionModeCallback);
                } else if (selectedItemPosition == position) {
                    selectedItemPosition = -1;
                    theDummy.PRODUCTS_CURRENT.get(position).beingEdited = false;
                    outOfStockProductListAdapter.CARTPRODUCTS.get(position).beingEdited = false;
                    view.setBackgroundColor(Color.TRANSPARENT);
                    // Finishing the mode also runs onDestroyActionMode, which clears the
                    // background of selectedItemView.
                    mActionMode.finish();
                } else {
                    selectedItemView.setBackgroundColor(Color.TRANSPARENT);
                    theDummy.PRODUCTS_CURRENT.get(selectedItemPosition).beingEdited = false;
                    outOfStockProductListAdapter.CARTPRODUCTS.get(selectedItemPosition).beingEdited = false;
                    selectedItemPosition = position;
                    selectedItemView = view;
                    view.setBackgroundColor(Color.parseColor("#78c8e0"));
                    theDummy.PRODUCTS_CURRENT.get(position).beingEdited = true;
                    outOfStockProductListAdapter.CARTPRODUCTS.get(position).beingEdited = true;
                }
                // Redraw so rows reflect the changed beingEdited flags.
                outOfStockProductListAdapter.notifyDataSetChanged();
            }

        });


        //                      initialize the spinner
        spinner = (ProgressBar) theView.findViewById(R.id.progressBar);
        // MULTIPLY blends the spinner's drawable colours with green.
        spinner.getIndeterminateDrawable().setColorFilter(Color.GREEN, android.graphics.PorterDuff.Mode.MULTIPLY);

        //[2] RESTORE STATE - check for retainedFragment
        // retain scrollY, searching, productLists, cleanCreate, and selection
        FragmentManager fm = getFragmentManager();
        // A non-null result means state was saved by an earlier view of this tab, so loading or
        // searching resumes instead of starting over.
        retainedFragment = (RetainedFragment) fm.findFragmentByTag("oosdata");

        if (retainedFragment != null) {

            Log.i("FragmentTabOOS", "retained Fragment was not null");

            // Take back the flags, thread references and search text stored by
            // onSaveInstanceState.
            cleanCreate = retainedFragment.cleanCreate;
            tL = retainedFragment.tL;
            tS = retainedFragment.tS;
            searchReq = retainedFragment.searchReq;

            //if searching == true, restore threadedSearch and its products, otherwise
            // restore threadedLoader and its products
            if (retainedFragment.searching) {
                searching = true;
                // sV is only set by onCreateOptionsMenu, so this runs only if that has already run
                // on this instance. Otherwise the query is restored by onCreateOptionsMenu or by
                // the search handler.
                if (sV != null) {
                    Log.e("outOfStock", "attempted restore searchView in onCreate,");
                    sV.setQuery(retainedFragment.searchReq, false);
                }

                // Both lists are refilled from the static loader and searcher results rather than
                // from the saved snapshots p and resultProducts.
                if (tS != null) {
                    theDummy.PRODUCTS_CURRENT.clear();
                    theDummy.PRODUCTS_CURRENT.addAll(threadedLoader.loadedProducts);
                    outOfStockProductListAdapter.CARTPRODUCTS.clear();
                    outOfStockProductListAdapter.CARTPRODUCTS.addAll(threadedSearcher.searchResults);
                    outOfStockProductListAdapter.notifyDataSetChanged();
                }else{
                    Log.e("outOfStock","threadedSearcher was null?");
                }

                Log.e("outOfStock", "threadedSearcher was started from retained fragment");
                // With a non-blank saved query, a new searcher is started over loadedProducts and
                // the spinner is shown until the search handler hides it.
                if (searchReq != null && !searchReq.trim().isEmpty()) {
                    spinner.setVisibility(View.VISIBLE);
                    Log.e("outOfStock", "threadedSearched searchReq = " + searchReq.trim());
                    setupThreadedSearchTask(threadedLoader.loadedProducts, searchReq.trim());
                } else if (searchReq == null) {
                    Log.e("outOfStock","searchReq is null");
                } else {
                    Log.e("outOfStock","searchReq is empty");
                }

            }else{
                // Not searching: show the full loaded list and restart only the polling loop. The
                // loader thread itself is not restarted here.
                Log.e("outOfStock", "258threadedLoaderHandler was started by retained Fragment");
                theDummy.PRODUCTS_CURRENT.clear();
                theDummy.PRODUCTS_CURRENT.addAll(threadedLoader.loadedProducts);
                outOfStockProductListAdapter.CARTPRODUCTS.clear();
                outOfStockProductListAdapter.CARTPRODUCTS.addAll(threadedLoader.loadedProducts);
                outOfStockProductListAdapter.notifyDataSetChanged();
                setupThreadedLoaderHandler();
            }

            listView.setScrollY(retainedFragment.scrollY);

        } else {
            //Retained fragment was null
            Log.i("FragmentTabOOS", "retained Fragment was null");

            // First creation: add the retained fragment so later saves and lookups by the
            // "oosdata" tag find it, then start loading.
            retainedFragment = new RetainedFragment();
            fm.beginTransaction().add(retainedFragment, "oosdata").commit();
            //[3] BEGIN LOADING TASK
            theDummy.PRODUCTS_CURRENT = new ArrayList<>();
            Log.e("outOfStock", "273 threadedLoadingTask started due to no retained fragment");
            // Starts the loader thread and its polling loop; the list stays empty until the loader
            // reports it has finished.
            setupThreadedLoadingTask();
        }

        //returned view
        return theView;
    }

    //                                          VIEW CREATION END
    /* * * *  * * * * * * * * *  * * * * * * * ** * * * * * * * * * * * * * * *  *  * * * * *  ** * * * * * * * * * * * * * * * * * /
    //                                         OPTIONS MENU START
    /* * * * * * * * * * * * * * * * * * * ** * * * * * * * * * * * * * * *  * * * * * * * * * ** *  * * * * * * * * * * * * * * *  */

    /*
    save the current state into the retained Fragment to avoid re-loading
    */
    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        Log.i("FragmentTabOOS", "On saveInstanceState called");
        // Relies on the "oosdata" fragment that onCreateView found or added.
        retainedFragment = (RetainedFragment) getFragmentManager().findFragmentByTag("oosdata");
        //threads
        retainedFragment.tL = tL;
        retainedFragment.tS = tS;
        //content
        retainedFragment.p = new ArrayList<Product>();
        // Fresh lists hold snapshots, so later edits to the live lists do not change what was
        // saved. onCreateOptionsMenu searches p again when it restores a query.
        retainedFragment.p.clear();
        retainedFragment.p.addAll(theDummy.PRODUCTS_CURRENT);
        retainedFragment.resultProducts = new ArrayList<Product>();
        retainedFragment.resultProducts.clear();
        retainedFragment.resultProducts.addAll(outOfStockProductListAdapter.CARTPRODUCTS);
        //state
        retainedFragment.scrollY = listView.getFirstVisiblePosition();
        retainedFragment.searching = searching;
        // Saved before the action mode is finished below, because onDestroyActionMode resets
        // selectedItemPosition to -1.
        retainedFragment.selectionIndex = selectedItemPosition;
        //search text field
        retainedFragment.searchReq = searchReq;

        // After this, only the retained fragment holds the thread references.
        tS = null;
        tL = null;

        if (mActionMode != null){
            mActionMode.finish();
        }
        Log.e("outOfStock", "scrollY at save =" + listView.getScrollY());
        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * MANAGE THE OPTIONS MENU
     * - listen for closing of searchView
     * - listen for input into searchView editText field
     * - restore a retained search request
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {

        Log.i("FragmentTabOOS", "onCreateOptionsMenu fired");

        inflater.inflate(R.menu.outofstock, menu);


        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);


        /*
        SETUP SEARCH
        - on close, revert to displaying the full outOfStock list
        - on text change, after 500ms without new input start a threadedSearcher
        */
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

        // Closing search stops the search loop, switches back to the loader loop and shows the
        // full loaded list. Returning false keeps SearchView's own close behaviour.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                //terminate threadedSearcher prior to event
                if (threadedSearchHandler != null){
                    threadedSearchHandler.removeCallbacksAndMessages(null);
                }

                //turn off search mode
                setupThreadedLoaderHandler();
                // The loader loop's first tick is posted 50ms ahead on this same thread, so
                // setting the flag after restarting it is still seen by that tick.
                searching = false;

                //display everything
                theDummy.PRODUCTS_CURRENT.clear();
                theDummy.PRODUCTS_CURRENT.addAll(threadedLoader.loadedProducts);
                outOfStockProductListAdapter.CARTPRODUCTS.clear();
                outOfStockProductListAdapter.CARTPRODUCTS.addAll(threadedLoader.loadedProducts);
                outOfStockProductListAdapter.notifyDataSetChanged();
                Log.e("outOfStock", "searchView was closed");
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // USER SUBMITS
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submit does nothing extra; filtering is driven only by onQueryTextChange.
                return false;
            }


            // FILTER VIEW WITH INPUT ON FIELD
            @Override
            public boolean onQueryTextChange(final String s) {

                // Every change is stored, including an empty one, so the delayed runnable reads
                // the latest text when it fires.
                searchReq = s;
                /*
                THE TIMER OPERATION
                - 500ms delayed timer that is restarted whenever new search terms are posted
                */

                if ((s != null) && !s.trim().isEmpty()) {
                    // Debounce. Typing "mi" and then "mil" within 500ms cancels the first pending
                    // runnable, so only one search, for "mil", starts 500ms after the last key.
                    searching = true;

                    spinner.setVisibility(View.VISIBLE);

                    //kill, restart handler, (for dealing with every single key event)
                    if (keyboardTimerHandler != null) {
                        keyboardTimerHandler.removeCallbacksAndMessages(null);
                    }

                    // Created on the UI thread, so the runnable runs there and may touch views.
                    keyboardTimerHandler = new Handler();
                    keyboardTimerHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Checked again when the runnable fires, because the text may have
                            // been cleared during the 500ms.
                            if ((searchReq != null) && !searchReq.trim().isEmpty()) {
                                // Stops the loader loop so it cannot overwrite the search results.
                                // The search runs over PRODUCTS_CURRENT, the full list currently
                                // held.
                                threadedLoaderHandler.removeCallbacksAndMessages(null);
                                setupThreadedSearchTask(theDummy.PRODUCTS_CURRENT, searchReq);
                                keyboardTimerHandler.removeCallbacksAndMessages(null);
                            }
                            //if the search String becomes empty just remove callbacks and revert
                            else {
                                // Reached when the text was cleared after this runnable was
                                // posted. The empty-text branch below does not cancel pending
                                // keyboard runnables, so this one still fires.
                                if (threadedSearchHandler != null) {
                                    threadedSearchHandler.removeCallbacksAndMessages(null);
                                }
                                spinner.setVisibility(View.GONE);
                            }
                        }
                    }, 500);
                }

                //just present the original list WITH NO SEARCH
                else {
                    // Blank text returns to the full list. Any exception, such as
                    // threadedSearchHandler still being null because no search has run, is logged
                    // and the revert stops there.
                    try {

                        Log.e("outOfStock", "go back to displaying all items..");
                        //show the original items when the searchText is empty
                        searching = false;
                        threadedSearchHandler.removeCallbacksAndMessages(null);
                        // The adapter is not notified here; the restarted loader loop calls
                        // notifyDataSetChanged on its next tick once the loader has finished.
                        setupThreadedLoaderHandler();
                        theDummy.PRODUCTS_CURRENT.clear();
                        theDummy.PRODUCTS_CURRENT.addAll(threadedLoader.loadedProducts);
                        outOfStockProductListAdapter.CARTPRODUCTS.clear();
                        outOfStockProductListAdapter.CARTPRODUCTS.addAll(threadedLoader.loadedProducts);
                    } catch (Exception e2) {
                        Log.e("outOfStock", "error going back to loaded products 134");
                    }
                }
                // Returning false keeps SearchView's default handling of the text change.
                return false;
            }
        });
        // Kept so onCreateView and the search handler can restore query text into it.
        sV = searchView;
        //restore retained search request
        if ( ( retainedFragment == null ) || retainedFragment.searchReq == null || retainedFragment.searchReq.trim().isEmpty() ) {
            //do nothing
        }
        else {
            // A saved non-blank query reopens the search field with that text. Passing false to
            // setQuery keeps it from being submitted.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            menu.findItem(R.id.search).expandActionView();
            Log.e("outOfStock","restore searchReq: retainedFragment not null, restoring " + retainedFragment.searchReq);
            searchView.setQuery(retainedFragment.searchReq,false);
            // Final copy for the posted runnable.
            final String s = retainedFragment.searchReq;
            //set the query again once the view has been laid out
            searchView.post( new Runnable(){
                @Override
                public void run() {
                    searchView.setQuery(s,false);
                }
            });
        }


        //STYLE SEARCH ACTION BAR
        styleUglySearchView(searchView);

        //Open the search field by default, but only for the first instantiation
        if ( cleanCreate ){
            // Only the first menu creation of this tab opens the search field. Both flags are
            // cleared, which assumes retainedFragment was set by onCreateView.
            menu.findItem(R.id.search).expandActionView();
            searchView.focusSearch(View.FOCUS_LEFT);
            cleanCreate = false;
            retainedFragment.cleanCreate = false;
        }


        //if the search field already holds a query, search the retained products again
        final String query = sV.getQuery().toString();
        // If the field already holds a query, for example one just restored above, search the
        // saved snapshot p again. A copy is passed so the new searcher has its own list.
        if ( !query.trim().isEmpty () ) {
            Log.e("outOfStock S", "updating search terms..");
            Log.e("outOfStock", "have query," + query);

            ArrayList<Product> products = new ArrayList<Product>();
            products.addAll(retainedFragment.p);

            setupThreadedSearchTask(products, query.trim());
        }

    }
    /**
     * Looks up SearchView's internal views by their framework id names through getIdentifier. A
     * missing search plate throws a NullPointerException, which propagates out of
     * onCreateOptionsMenu. A missing text view is only logged.
     */
    private void styleUglySearchView(SearchView searchView){
        /* Style the search action bar UI
        1. set the search plate background to transparent
        2. change text colours
        */


        //[1] MAKE THE SEARCH PLATE TRANSPARENT
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(searchPlateId);
        if (searchPlate == null){
            //abort the styling
            Log.e("FragmentTabOOS","searchPlate null!");
            throw new NullPointerException("searchPlate null");
        }else{
            Log.i("FragmentTabOOS","SearchPlate not null");
        }

        // A transparent plate removes the default background behind the text field.
        searchPlate.setBackgroundColor(Color.TRANSPARENT);

        //[2] CHANGE TEXT COLORS
        int searchTextId = searchPlate.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchText = (TextView) searchPlate.findViewById(searchTextId);
        if (searchText != null){
            Log.i("FragmentTabOOS","searchText not null");
            // White text with red hint text.
            searchText.setTextColor(Color.WHITE);
            searchText.setHintTextColor(Color.RED);
        }else{
            Log.e("FragmentTabOOS","searchText null!");
        }


    }
    //                                          OPTIONS MENU END
    /* * * *  * * * * *    * * * * * * * * * * *  * *  *  * * * * * * * * *  * * * * * * * * * * * * * * *  * * * * * * * *  * * * * /
    //                                     LOADING / SEARCHING THREADS START
    /* * * * * * * * * * * * * * * * * * *  * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */

    /**
     * Starts a threaded search over the given products and
     * the handler that shows its results
     * @param threadedLoaderProducts
     * @param searchRequest
     */
    public void setupThreadedSearchTask(ArrayList<Product> threadedLoaderProducts, String searchRequest) {

        // A null or blank request only logs. searching is left unchanged and no handler is
        // started.
        if ((searchRequest == null) || searchRequest.trim().isEmpty()){
            Log.e("setupThreadedSearchTask", "Search cannot be empty!! \n RETURNING WITHOUT START SEARCH");
        }else {
            Log.e("setupThreadedSearchTask", "searchRequest = " + searchRequest);

            // Both branches start a new searcher with the same inputs; the second first calls
            // stopSearch on the previous one, so only the newest searcher is polled.
            if (tS == null){
                tS = new threadedSearcher(threadedLoaderProducts);
                tS.updateSearchTerms(searchRequest);
                tS.start();
            }else{
                tS.stopSearch();
                tS = new threadedSearcher(threadedLoaderProducts);
                tS.updateSearchTerms(searchRequest);
                tS.start();
            }
            // Marks search mode and restarts the polling loop that copies the new results into the
            // list.
            searching = true;
            setupThreadedSearchHandler();
        }
    }

    /**
     * Starts the loop that moves search results onto the screen. The first tick runs after 50ms.
     * It reposts every 100ms until the searcher finishes, then every 2 seconds.
     */
    private void setupThreadedSearchHandler(){
        //stop the loader handler so it does not override the search results
        if (threadedLoaderHandler != null){
            threadedLoaderHandler.removeCallbacksAndMessages(null);
        }

        if (threadedSearchHandler != null) {
            threadedSearchHandler.removeCallbacksAndMessages(null);
        }
        // Replacing the handler after clearing its callbacks leaves only one search loop running.
        threadedSearchHandler = new Handler();
        threadedSearchHandler.postDelayed(new Runnable() {

            @Override
            public void run() {


                // Without an Activity the runnable returns without reposting, so this loop ends.
                if (getActivity() == null) {
                    Log.e("FragmentTabOOS", "getActivity() is null - Assuming screen rotation and returning");
                }else {
                    Log.e("outOfStock", "threaded searchHandler fired..");
                    if (threadedLoaderHandler != null) {
                        threadedLoaderHandler.removeCallbacksAndMessages(null);
                    }
                    //if search finished copy search results to CARTPRODUCTS
                    if (tS != null && tS.isFinished == true) {

                        // The spinner is hidden only when both the searcher and the loader have
                        // finished.
                        if (threadedLoader.isFinished) {
                            spinner.setVisibility(View.GONE);
                        } else {
                            Log.e("outOfStock", "threaded Loader hasn't finished yet so re-search soon");
                        }

                        // Replaces the adapter's list object with a copy of the search results.
                        outOfStockProductListAdapter.CARTPRODUCTS = new ArrayList<Product>();
                        outOfStockProductListAdapter.CARTPRODUCTS.clear();
                        outOfStockProductListAdapter.CARTPRODUCTS.addAll(threadedSearcher.searchResults);
                        outOfStockProductListAdapter.notifyDataSetChanged();
                        listView.invalidate();
                        //restore scroll position and selection
                        if (retainedFragment != null) {
                            if (retainedFragment.scrollY != 0) {
                                listView.setSelectionFromTop(retainedFragment.scrollY, 0);
                                retainedFragment.scrollY = 0;
                            }
                            if (retainedFragment.selectionIndex != -1) {
                                try {
                                    // Replays the saved selection through the row-click listener,
                                    // which marks the row and opens the action bar. Any exception,
                                    // such as an index past the current results, is logged.
                                    listView.performItemClick(
                                            listView.getAdapter().getView(retainedFragment.selectionIndex, null, null),
                                            retainedFragment.selectionIndex,
                                            listView.getItemIdAtPosition(retainedFragment.selectionIndex));

                                } catch (Exception e) {
                                    Log.e("outOfStock", "threadedSearcher was lost?");
                                }
                                //cleanse selection Index
                                retainedFragment.selectionIndex = -1;
                            }
                        }
                    } else if (!searchReq.equals("")) {
                        spinner.setVisibility(View.VISIBLE);
                    }

                    // Only logs which of the restore conditions below is missing. When sV is null
                    // the runnable returns without reposting, which ends this loop.
                    if (retainedFragment == null) {
                        Log.e("OOS", "retained fragment null");
                    } else if (sV == null) {
                        Log.e("OOS", "sV null");
                        return;
                    } else if (retainedFragment.searchReq == null) {
                        Log.e("OOS", "searchReq is null");
                    } else if (retainedFragment.searchReq.trim().isEmpty()) {
                        Log.e("OOS", "searchReqIsEmpty");
                    }

                    // attempt restore search request text field
                    if ((retainedFragment != null) && (sV != null) && (retainedFragment.searchReq != null) && (!retainedFragment.searchReq.trim().isEmpty())) {
                        Log.e("OutOfStock", "attempt restore search request during search handler");
                        sV.setQuery(retainedFragment.searchReq, false);
                        retainedFragment.searchReq = "";
                    }

                    //if threadSearch hasn't finished set it to post again
                    if (tS != null && tS.isFinished == true) {
                        // Each error is logged once because the flag is reset after logging.
                        if (threadedSearcher.wasError) {
                            Log.e("outOfStock", threadedSearcher.lastException.getMessage(), threadedSearcher.lastException);
                            threadedSearcher.wasError = false;  //resetState
                        } else {
                            Log.e("outOfStock", "search finished with no errors, numResults = " + threadedSearcher.searchResults.size());
                        }
                        // After a finished search the loop keeps running every 2 seconds,
                        // re-copying the static results; a removed product stays removed only
                        // because it was also removed from searchResults.
                        threadedSearchHandler.postDelayed(this, 2000);   //check again every 2 seconds
                    } else {    //thread not finished
                        Log.e("outOfStock", "search handler: threadNotFinished, will fire again");
                        threadedSearchHandler.postDelayed(this, 100);
                    }
                }
            }
        }, 50);
    }

    /**
     * Each call creates and starts a new loader thread, then restarts the polling loop that picks
     * up its results.
     */
    public void setupThreadedLoadingTask(){

        tL = new threadedLoader();
        tL.start();
        setupThreadedLoaderHandler();
    }

    /**
     * Starts the loop that moves loaded products onto the screen. The first tick runs after 50ms,
     * then every 50ms until the loader finishes, then every 200ms.
     */
    private void setupThreadedLoaderHandler(){
        if (threadedLoaderHandler != null) {
            threadedLoaderHandler.removeCallbacksAndMessages(null);
        }
        threadedLoaderHandler = new Handler();
        threadedLoaderHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // Without an Activity the runnable returns without reposting, so this loop ends.
                if (getActivity() == null){
                    Log.e("threadedLoaderHandler", "getActivity() null. Assuming screen rotation and returning");
                }else {
                    //if the threadedLoader has finished loading
                    if (threadedLoader.isFinished) {
                        // On a loader error the spinner is hidden and the lists are left
                        // unchanged, but the loop keeps reposting.
                        spinner.setVisibility(View.GONE);
                        if (threadedLoader.wasError){
                            Log.e("outOfStock", "THREADED LOADER handler: wasError: " + threadedLoader.lastException.getMessage());
                        }else {
                            // PRODUCTS_CURRENT gets a new list object on every tick. Any reference
                            // taken to the old list no longer sees updates, and the shown list is
                            // rebuilt from loadedProducts every 200ms while not searching.
                            theDummy.PRODUCTS_CURRENT = new ArrayList<Product>();
                            theDummy.PRODUCTS_CURRENT.addAll(threadedLoader.loadedProducts);
                            outOfStockProductListAdapter.CARTPRODUCTS.clear();
                            outOfStockProductListAdapter.CARTPRODUCTS.addAll(threadedLoader.loadedProducts);
                            // As in the search handler, saved scroll and selection are applied
                            // once and then cleared.
                            if (retainedFragment != null) {
                                if (retainedFragment.scrollY != 0) {
                                    Log.e("outOfStock", "THREADED LOADER restore scrollY:" + retainedFragment.scrollY);
                                    listView.setSelectionFromTop(retainedFragment.scrollY, 0);
                                    retainedFragment.scrollY = 0;
                                }
                                // The replay goes through the row-click listener, so it toggles
                                // the selection and may open the action bar.
                                if (retainedFragment.selectionIndex != -1) {
                                    Log.i("threadedLoaderHandler", " retained fragment selection index is " + retainedFragment.selectionIndex + " \n restoring selection . . . ");
                                    //if the item at index has been removed this could fail

                                    listView.performItemClick(
                                            listView.getAdapter().getView(retainedFragment.selectionIndex, null, null),
                                            retainedFragment.selectionIndex,
                                            listView.getItemIdAtPosition(retainedFragment.selectionIndex));


                                    // If the replayed click did not leave an action bar open,
                                    // start one directly so the restored selection can be acted
                                    // on.
                                    if (mActionMode == null) {
                                        Log.wtf("threadedLoaderHandler", "mActionMode null= " + true + "getActivity null= " + (getActivity() == null) + "actionModeCallBackNull=" + (mActionModeCallback == null));
                                        if (getActivity() == null) {
                                            Log.wtf("threadedLoaderHandler", "activity null ! ! ! ! !! ! ! ! ! ! ! ! ! !");
                                        } else {
                                            mActionMode = getActivity().startActionMode(mActionModeCallback);
                                        }
                                    }
                                    retainedFragment.selectionIndex = -1;
                                }
                            } else {
                                // Without a retained fragment, re-apply the beingEdited mark at
                                // the current selection in both refilled lists.
                                if (selectedItemPosition != -1) {
                                    Log.i("threadedLoaderHandler", "retained fragment is null however there is a selection of " + selectedItemPosition);
                                    theDummy.PRODUCTS_CURRENT.get(selectedItemPosition).beingEdited = true;
                                    outOfStockProductListAdapter.CARTPRODUCTS.get(selectedItemPosition).beingEdited = true;
                                }
                            }
                            outOfStockProductListAdapter.notifyDataSetChanged();
                        }
                        // Keeps polling after the load has finished, so changes to loadedProducts,
                        // such as removals in the action-bar handlers, reach the screen within
                        // 200ms.
                        threadedLoaderHandler.postDelayed(this, 200);   //check again every 200ms
                    }else {
                        //give the loader a moment to finish
                        threadedLoaderHandler.postDelayed(this,50);
                    }
                }
            }
        }, 50); // 50ms delay (takes millis)

    }

}
