/*
 * Shows the non-deleted products stored at one location as a list where a single row can be
 * selected to open an action bar for binning, editing, moving or adding to the shopping list.
 * onCreateView works out the location from the action bar's navigation index, fills the shared
 * stockList.theDummy.PRODUCTS_CURRENT from lpDB, pads it with blank rows and wraps that same list
 * in a listAdapter. refresh() later refills that list in place and notifies the adapter. The
 * selection lives in the static selectedItemPosition, where -1 means none; listAdapter reads it to
 * colour rows, and the action bar callback reads it and resets it when the action mode ends.
 */
package fresh.proj_fresh.stockList.tabs;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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

import fresh.proj_fresh.R;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.products.EditProductActivity;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.shoppingList.dialogs.addCartProduct;
import fresh.proj_fresh.stockList.dialogs.binItem;
import fresh.proj_fresh.stockList.objects.listAdapter;
import fresh.proj_fresh.stockList.stockList;
import fresh.proj_fresh.utils.database.localDB.MoveProductActivity;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.database.onlineDB.backgroundUpdater;
import fresh.proj_fresh.utils.globalRefresh;
import fresh.proj_fresh.utils.pending.pendingUIHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class productTabFragment extends Fragment {

    /**
     * Static, so it is shared by every instance of this fragment and replaced each time a view is
     * created.
     */
    public static listAdapter productListAdapter;
    /**
     * Row index of the selected product, or -1 for none; listAdapter also treats null as no
     * selection.
     */
    public static Integer selectedItemPosition;
    public static productTabFragment lastOrCurrentFragment;
    /**
     * Location id used by both onCreateView and refresh; a navigation index of 0 gives location 1.
     */
    public static Integer theLocation;
    public View fragmentView;
    public ListView listView;
    private View theView, selectedItemView;
    ActionMode mActionMode;

    @Override
    public View onCreateView (LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Set before anything else, so other code can reach the newest instance even if view
        // creation fails further down.
        productTabFragment.lastOrCurrentFragment = this;
        super.onCreateView(inflater, container, savedInstanceState);

        theView = inflater.inflate(R.layout.activity_home, container, false);

        // initiate the properties from the database.
        // determine location id for query
        try {
            // If the action bar or its navigation is unavailable, the catch below selects
            // navigation item 1 and falls back to the fridge location.
            theLocation = getActivity().getActionBar().getSelectedNavigationIndex() + 1;

        } catch (Exception e) {
            getActivity().getActionBar().setSelectedNavigationItem(1);
            theLocation = Product.STORAGE_FRIDGE;
        }

        fragmentView = theView;

        // new list for the products shown in this tab
        stockList.theDummy.PRODUCTS_CURRENT = new ArrayList<>();

        backgroundUpdater bgUpdate = new backgroundUpdater();
        bgUpdate.execute();

        // Get the list of products at this location
        List<Product> allProductsNonDeleted = lpDB.getInstance().getAllNonDeletedProductsFromLocation(theLocation);

        // Copies rows into the shared list rather than adopting the returned list, so the list
        // object the adapter is built on stays the same one.
        for (int u = 0; u < allProductsNonDeleted.size(); u++) {
            stockList.theDummy.PRODUCTS_CURRENT.add(allProductsNonDeleted.get(u));
        }

        // Natural ordering from Product's compareTo; blank padding rows are appended only after
        // this sort.
        Collections.sort(stockList.theDummy.PRODUCTS_CURRENT);

        if (pendingUIHandler.pendingNoticeIsShown()) {
            // One blank row per shown notice, so with both a pending and an attention notice the
            // list ends with two blank rows.
            addWhiteSpace();
        }

        // add a little more space if attention is also needed
        if (pendingUIHandler.attentionNoticeIsShown()) {
            addWhiteSpace();
        }
        // assign the list into a listAdapter.
        productListAdapter = new listAdapter(getActivity(), stockList.theDummy.PRODUCTS_CURRENT);

        // A false result is only logged; the list is still set up.
        if (!pendingUIHandler.setupMessages(theView, getActivity())) {
            Log.e("productTabFragment", "problem with pending ui adapter.. 1");
        }


        listView = (ListView) theView.findViewById(R.id.listview);
        productListAdapter.sort(new Comparator<Product>() {
            public int compare(Product object1, Product object2) {
                return object1.compareTo(object1) - object2.compareTo(object2);
            }
        });

        // The adapter was built on the same list that the click listener and action bar index
        // into, so a row position is also an index into PRODUCTS_CURRENT.
        listView.setAdapter(productListAdapter);

        listView.setSelector(R.drawable.selector);
        listView.setDivider(null);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.clearChoices();
        // -1 matches no row in listAdapter, so no row starts highlighted.
        selectedItemPosition = -1;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView<?> parent, View view, int position, long id) {

                // Blank rows (flags -5) are ignored. Otherwise the click either starts a selection
                // and the action bar, ends it when the same row is clicked again, or moves the
                // highlight to a new row while the open action bar stays and then acts on the new
                // position.
                Log.e("productTabFragment", "position was" + position);
                // handle actionMode if white space selected do zilch
                if (stockList.theDummy.PRODUCTS_CURRENT.get(position).flags != -5) {

                    if (selectedItemPosition == -1) {
                        // init. value here.. start selection

                        selectedItemPosition = position;
                        selectedItemView = view;

                        stockList.theDummy.PRODUCTS_CURRENT.get(position).beingEdited = true;

                        view.setBackgroundColor(Color.parseColor("#78c8e0"));

                        // Start the CAB using the ActionMode.Callback
                        mActionMode = getActivity().startActionMode(mActionModeCallback);

                        Log.i("productTabFragment", "attempt send barcode via BLE..");
                        // The selected product's barcode is passed on each time a selection starts
                        // or moves, not when it ends.
                        mApplication.getInstance().sendBarcodeViaBluetooth(stockList.theDummy.PRODUCTS_CURRENT.get(position).barCode);
                    }
                    // re-clicked it.. end selection
                    else if (selectedItemPosition == position) {
                        // this view alr. selected re-do selection to end.

                        selectedItemPosition = -1;
                        stockList.theDummy.PRODUCTS_CURRENT.get(position).beingEdited = false;

                        view.setBackgroundColor(Color.TRANSPARENT);
                        // Finishing the action mode also runs onDestroyActionMode, which again
                        // clears selectedItemView and the position.
                        mActionMode.finish();
                    }
                    // a view is already selected.. make it un-selected and start anew
                    else {
                        // A failure while un-highlighting the previous row is only logged, so the
                        // selection still moves to the clicked row.
                        try {
                            selectedItemView.setBackgroundColor(Color.TRANSPARENT);

                            stockList.theDummy.PRODUCTS_CURRENT.get(selectedItemPosition).beingEdited = false;
                        } catch (Exception j) {
                            Log.e("productTabFragment", j.getMessage(), j);
                        }

                        selectedItemPosition = position;
                        selectedItemView = view;

                        view.setBackgroundColor(Color.parseColor("#78c8e0"));

                        stockList.theDummy.PRODUCTS_CURRENT.get(position).beingEdited = true;

                        Log.i("productTabFragment", "attempt send barcode via BLE..");
                        mApplication.getInstance().sendBarcodeViaBluetooth(stockList.theDummy.PRODUCTS_CURRENT.get(position).barCode);

                    }
                }
            }
        });

        return theView;
    }

    @Override
    public void onResume () {
        super.onResume();

        // The fragment is registered before the refresh is requested, and the notice messages are
        // rebuilt each time the fragment resumes.
        globalRefresh.registerHomeTabFragment(this);
        globalRefresh.refresh();
        pendingUIHandler.setupMessages(theView, getActivity());
    }

    @Override
    public void onDestroy () {
        super.onDestroy();

        // Ends an open action bar so it does not outlive the fragment; its end callback also
        // resets the shared selection to -1.
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    // Refresh methods
    public void refresh () {

        // Any exception is logged and swallowed; if it is thrown after the clear, the list can be
        // left empty or partly filled until the next refresh.
        try {
            Log.e("productTabFragment", "refresh occurred.");

            // Uses the location kept from the last onCreateView, which is static and so shared by
            // all instances.
            List<Product> allProductsNonDeleted = lpDB.getInstance().getAllNonDeletedProductsFromLocation(theLocation);

            // empty the shown list before refilling it
            stockList.theDummy.PRODUCTS_CURRENT.clear();

            for (int u = 0; u < allProductsNonDeleted.size(); u++) {
                stockList.theDummy.PRODUCTS_CURRENT.add(allProductsNonDeleted.get(u));
            }

            java.util.Collections.sort(stockList.theDummy.PRODUCTS_CURRENT);

            if (pendingUIHandler.pendingNoticeIsShown()) {
                addWhiteSpace();
            }
            // add a little more space if attention is also needed
            if (pendingUIHandler.attentionNoticeIsShown()) {
                addWhiteSpace();
            }

            // assign the list into the listAdapter.
            // This only updates the adapter's own field; the base class still holds the list it
            // was built with, which is the same object here.
            productListAdapter.PRODUCTS = stockList.theDummy.PRODUCTS_CURRENT;

            productListAdapter.sort(new Comparator<Product>() {
                public int compare (Product object1, Product object2) {
                    return object1.compareTo(object1) - object2.compareTo(object2);
                }
            });

            // refresh the list view
            productListAdapter.notifyDataSetChanged();

            if (!pendingUIHandler.setupMessages(theView, getActivity())) {
                Log.e("productTabFragment", "problem with pending ui adapter.. 2");
            }
        } catch (Exception ex) {
            Log.e("productTabFragment", "Exception during Refresh", ex);
        }
    }

    // Private methods
    private void addWhiteSpace () {
        // Blank padding row: flags -5 makes listAdapter draw it empty and makes clicks on it do
        // nothing.
        Product whiteSpace = new Product("");
        whiteSpace.flags = -5;
        // The fixed date gives the row a non-null expiry, so listAdapter never has to generate one
        // for it.
        whiteSpace.expiry = "9999-01-01";
        stockList.theDummy.PRODUCTS_CURRENT.add(whiteSpace);
    }

    // Contextual Action Bar for the selected product
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode (ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.home_cab, menu);
            return true;
        }

        // Called each time action mode is shown.
        @Override
        public boolean onPrepareActionMode (ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        // Called when a menu item is clicked.
        @Override
        public boolean onActionItemClicked (ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_bin:
                    binItem binThis = new binItem();
                    binThis.thisContext = getActivity().getApplicationContext();

                    // The product is read before mode.finish(), because ending the mode resets
                    // selectedItemPosition to -1 and a later lookup with -1 would throw.
                    Log.e("productTabFragment", "binItem givenProduct was " + stockList.theDummy.PRODUCTS_CURRENT.get(selectedItemPosition).name);
                    binThis.givenProduct = stockList.theDummy.PRODUCTS_CURRENT.get(selectedItemPosition);

                    binThis.show(getFragmentManager(), "some tag 3");
                    mode.finish();
                    return true;
                // The product is handed over through a static field rather than the intent; the
                // action bar is not finished here, so the row stays selected while editing.
                case R.id.action_edit:
                    Intent intent = new Intent(getActivity(), EditProductActivity.class);

                    EditProductActivity.product = stockList.theDummy.PRODUCTS_CURRENT.get(selectedItemPosition);
                    intent.putExtra("shopList", false);

                    startActivity(intent);
                    return true;
                case R.id.action_moveItem:

                    Bundle b = new Bundle();
                    // The id is stored as a String and parsed here, so a non-numeric id throws
                    // NumberFormatException.
                    b.putInt("kp", Integer.parseInt(stockList.theDummy.PRODUCTS_CURRENT.get(selectedItemPosition).id));

                    Intent ice = new Intent(getActivity(), MoveProductActivity.class);
                    ice.putExtras(b);
                    startActivity(ice);

                    mode.finish();
                    return true;
                case R.id.action_addToShoplist:
                    addCartProduct addToShopList = new addCartProduct();

                    addToShopList.productID = stockList.theDummy.PRODUCTS_CURRENT.get(selectedItemPosition).id;
                    addToShopList.cartProductName = stockList.theDummy.PRODUCTS_CURRENT.get(selectedItemPosition).displayName();
                    // A new shopping list entry always starts with a quantity of one.
                    addToShopList.cartProductQTY = "1";

                    addToShopList.show(getFragmentManager(), "pointless string is pointless");
                    mode.finish();
                    return true;

                default:
                    return false;
            }
        }

        // Called when the action mode ends.
        @Override
        public void onDestroyActionMode (ActionMode mode) {
            // Clears the highlight and selection however the mode ends (menu action, re-click or
            // fragment destroy); the product's beingEdited flag is not reset here.
            if (selectedItemView != null) {
                selectedItemView.setBackgroundColor(Color.TRANSPARENT);
            }

            productTabFragment.selectedItemPosition = -1;
            mActionMode = null;
        }
    };
}
