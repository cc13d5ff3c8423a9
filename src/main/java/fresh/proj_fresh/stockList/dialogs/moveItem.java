/*
 * Lists destinations for moving a product: the action-bar tabs other than the selected one, then
 * Shopping List and Cancel. The choice is matched by its label text. Moving into the freezer sets
 * a 30-day expiry, and leaving the freezer regenerates the expiry from the suggested value. The
 * product is then timestamped and saved, the shared current-products list is reloaded from the
 * database for the selected tab, the tab's adapter is notified, and a toast names the destination.
 * On recreation, the product and activity come back from a retained non-UI fragment tagged
 * "midata", and a saved product id, when present, overrides the product.
 */
package fresh.proj_fresh.stockList.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import fresh.proj_fresh.R;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.stockList.objects.productLists;
import fresh.proj_fresh.stockList.stockList;
import fresh.proj_fresh.stockList.tabs.productTabFragment;
import fresh.proj_fresh.utils.database.localDB.lpDB;

public class moveItem extends DialogFragment {

    /**
     * Both public fields are set by the caller before showing; a non-null productToBeMoved marks a
     * fresh launch rather than a recreation.
     */
    public Product productToBeMoved;
    public Activity givenActivity;
    private MIRetainedFragment dataFragment;
    private productLists dummy;
    private String KEY_PRODUCT ="prodID";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Shared list holder from stockList; its PRODUCTS_CURRENT is refilled after each move.
        dummy=stockList.theDummy;
        FragmentManager fm = getFragmentManager();
        dataFragment = (MIRetainedFragment) fm.findFragmentByTag("midata");
        // create the fragment and data the first time
        if (dataFragment == null || productToBeMoved!=null) {
            // add the fragment, in place of an earlier one
            if (dataFragment != null)
                fm.beginTransaction().remove(dataFragment).commit();
            // On first use, or when the caller supplied a new product, any earlier retained
            // fragment is replaced so stale data from a previous move is not reused.
            dataFragment = new MIRetainedFragment();
            dataFragment.setRetainInstance(true);
            fm.beginTransaction().add(dataFragment, "midata").commit();
            // The fields are set on the same object just added, so they are in place whatever the
            // timing of the transaction commit.
            dataFragment.retainedGivenActivity=givenActivity;
            dataFragment.retainedProductToBeMoved = productToBeMoved;

        }else{
            // On recreation the caller's fields are null, so both are copied back from the
            // retained fragment.
            productToBeMoved=dataFragment.retainedProductToBeMoved;
            givenActivity=dataFragment.retainedGivenActivity;
        }
        if (savedInstanceState!=null){
            //use productID to retrieve product
            productToBeMoved=lpDB.getInstance().getProductByProductID(savedInstanceState.getString(KEY_PRODUCT));
        }
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(mApplication.getAppContext().getString(R.string.home_moveItemDialog_Title));
        Integer tabCount;
        try {
            tabCount=getActivity().getActionBar().getTabCount();
        }catch(NullPointerException e){
            throw new NullPointerException();
        }

        String currentTab=getActivity().getActionBar().getSelectedTab().getText().toString();
        // Four fixed slots, with the loop filling from index 0, so the layout assumes exactly two
        // tabs differ from the current one. For example, with three tabs and the first selected,
        // the options are the second tab, the third tab, Shopping List and Cancel.
        int optionCount=4;
        final CharSequence[] options = new CharSequence[optionCount];
        int oC=0;
        for (int i=0;i<tabCount;i++){
            if (!getActivity().getActionBar().getTabAt(i).getText().toString().equals(currentTab)){
                String locationName=getActivity().getActionBar().getTabAt(i).getText().toString();
                options[oC]=locationName;
                oC++;
            }
        }

        options[2] = "Shopping List";
        options[3] = "Cancel";

        dialogBuilder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Matches on the label rather than the index, since the tab names shift position
                // with the selected tab.
                if (options[which].toString().equals(mApplication.getAppContext().getString(R.string.fridge))) {
                    if (productToBeMoved.location.equals(Product.STORAGE_FREEZER)) {
                        productToBeMoved.generateExpiryFromSuggestedExpiry();
                    }
                    productToBeMoved.location = Product.STORAGE_FRIDGE;

                } else if (options[which].toString().equals(mApplication.getAppContext().getString(R.string.freezer))) {
                    productToBeMoved.location = Product.STORAGE_FREEZER;
                    // Entering the freezer sets the expiry from a fixed 30 days, regardless of
                    // where the product came from.
                    productToBeMoved.generateExpiryFromDays(30);

                } else if (options[which].toString().equals(mApplication.getAppContext().getString(R.string.cupboard))) {
                    if (productToBeMoved.location.equals(Product.STORAGE_FREEZER)) {
                        productToBeMoved.generateExpiryFromSuggestedExpiry();
                    }
                    productToBeMoved.location = Product.STORAGE_CUPBOARD;
                } else if (options[which].toString().equals("Shopping List")) {
                    productToBeMoved.location = Product.STORAGE_SHOP_LIST;
                    productToBeMoved.beingEdited=false;
                } else if (options[which].toString().equals("Cancel")) {
                    // Cancel returns before anything is saved, refreshed or toasted.
                    return;
                }

                // The timestamp is refreshed immediately before the row is written.
                productToBeMoved.initLastModified();
                lpDB.getInstance().updateProduct(productToBeMoved);

                // PRODUCTS_CURRENT is cleared and refilled from the database for the selected tab,
                // so the moved product drops out of the visible list.
                dummy.PRODUCTS_CURRENT.clear();
                String currentTabLoc=getActivity().getActionBar().getSelectedTab().getText().toString();
                Integer tabLoc = 0;
                if (currentTabLoc.equals(getText(R.string.fridge))){
                    tabLoc = Product.STORAGE_FRIDGE;
                }else if (currentTabLoc.equals(getText(R.string.freezer))){
                    tabLoc = Product.STORAGE_FREEZER;
                }else if (currentTabLoc.equals(getText(R.string.cupboard))){
                    tabLoc = Product.STORAGE_CUPBOARD;
                }else{
                    // No matching tab leaves tabLoc at 0, and that value is still used in the
                    // query below.
                    Log.wtf("moveItem","invalid location");
                }

                dummy.PRODUCTS_CURRENT.addAll(lpDB.getInstance().getAllNonDeletedProductsFromLocation(tabLoc));

                // Static adapter shared by the tab fragments; notifying it redraws the list just
                // refilled.
                productTabFragment.productListAdapter.notifyDataSetChanged();
                //make a toast
                Toast theToast = Toast.makeText(mApplication.getAppContext(), givenActivity.getString(R.string.moveItem_itemMovedToast)+options[which].toString(), Toast.LENGTH_SHORT);
                theToast.show();
            }
        });

        return dialogBuilder.create();
    }

    /**
     * A simple non-ui fragment that stores data
     */
    public static class MIRetainedFragment extends Fragment {
        // data object we want to retain
        private Activity retainedGivenActivity;
        /**
         * Private, but the enclosing dialog reads and writes these fields directly.
         */
        private Product retainedProductToBeMoved;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the product id is saved; onCreateDialog reloads the product from the database with
        // it.
        outState.putString(KEY_PRODUCT,productToBeMoved.id);
    }

}
