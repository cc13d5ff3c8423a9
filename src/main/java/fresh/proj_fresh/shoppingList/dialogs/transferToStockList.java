/*
 * Walks the user through a sequence of cart products one at a time, asking whether each goes to
 * the fridge, freezer or cupboard. Choosing a place deletes the cart row and adds one stock row
 * per unit. If more products remain, a new instance of this dialog is shown for the next one;
 * after the last, a toast confirms. Position, total, products and shopping list pass from step to
 * step through public fields and are mirrored in a retained fragment tagged "ttsldata", so a step
 * survives recreation. progress_position is one-based and must lie between 1 and progress_max.
 */
package fresh.proj_fresh.shoppingList.dialogs;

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
import fresh.proj_fresh.shoppingList.shoppingList;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.globalRefresh;

import java.util.ArrayList;

public class transferToStockList extends DialogFragment
{
    /**
     * One-based index of the current product and the total to handle. Position 2 of 5 shows the
     * second product with a "2/5" counter.
     */
    public int progress_max;
    public int progress_position;
    /**
     * Supplies the string resources used for the titles and the final toast.
     */
    public shoppingList givenShoppingList;
    public ArrayList<Product> givenCartProducts;
    TTSLRetainedFragment dataFragment;

    /**
     * Headless holder that keeps one step's state across recreation by retaining its instance.
     */
    public static class TTSLRetainedFragment extends Fragment
    {
        private int retainedProgressPos;
        private int retainedProgressMax;
        private ArrayList<Product> retainedCartProducts;
        private shoppingList retainedGivenShoppingList;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        public void setRetainedProgressPos(int retainedProgressPos) { this.retainedProgressPos = retainedProgressPos; }
        public void setRetainedProgressMax(int retainedProgressMax) { this.retainedProgressMax = retainedProgressMax; }

        public int getRetainedProgressPos() { return retainedProgressPos; }
        public int getRetainedProgressMax() { return retainedProgressMax; }

        public ArrayList<Product> getRetainedCartProducts() { return retainedCartProducts; }
        public shoppingList getRetainedGivenShoppingList()
        {
            return retainedGivenShoppingList;
        }

        public void setRetainedCartProducts(ArrayList<Product> retainingCartProducts) { this.retainedCartProducts = retainingCartProducts; }
        public void setRetainedGivenShoppingList(shoppingList retainingShoppingList) { this.retainedGivenShoppingList = retainingShoppingList; }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);

        //return a dialog with options "Fridge" "Freezer" and "Cupboard" that will return user there selected location.
        FragmentManager fm = getFragmentManager();
        dataFragment = (TTSLRetainedFragment) fm.findFragmentByTag("ttsldata");

        // create the fragment and data the first time
        if (dataFragment == null || givenCartProducts != null)
        {
            // An existing "ttsldata" fragment is removed, so only the new one is kept.
            if (dataFragment != null) fm.beginTransaction().remove(dataFragment).commit();
            dataFragment = new TTSLRetainedFragment();
            fm.beginTransaction().add(dataFragment, "ttsldata").commit();

            dataFragment.setRetainedGivenShoppingList(givenShoppingList);
            dataFragment.setRetainedCartProducts(givenCartProducts);
            dataFragment.setRetainedProgressPos(progress_position);
            dataFragment.setRetainedProgressMax(progress_max);
        }
        else
        {
            givenCartProducts = dataFragment.getRetainedCartProducts();
            givenShoppingList = dataFragment.getRetainedGivenShoppingList();
            progress_position = dataFragment.getRetainedProgressPos();
            progress_max = dataFragment.getRetainedProgressMax();
        }

        // A holder restored after the process was recreated has no list; the step closes unshown.
        if (givenCartProducts == null)
        {
            setShowsDialog(false);
            dismiss();
            return null;
        }

        // The click handler matches choices by these literal strings, so the labels and the
        // comparisons must change together.
        final CharSequence[] items = {"Fridge", "Freezer", "Cupboard", "Cancel"};
        String message;

        Log.e("transferToStockList", "givenCartProducts size equals" + givenCartProducts.size());

        // A single product gets a move message with its name. Otherwise the title carries a
        // counter: position 3 of 4 gives "3/4): " followed by the name on the next line.
        if (givenCartProducts.size() == 1) {
            message = givenShoppingList.getString(R.string.transferToStockListDialog_moveItemMsg) + givenCartProducts.get(progress_position - 1).displayName();
        } else {
            message = givenShoppingList.getString(R.string.shoppingList_transferToStockDialog_title) + progress_position + "/" + progress_max + "): \n" + givenCartProducts.get(progress_position - 1).displayName();
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(message)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        Product transferringProduct = givenCartProducts.get(progress_position - 1);

                        // Choices map to location 1 for the fridge, 2 for the freezer and 3 for
                        // the cupboard. Cancel returns before any change, so the product stays in
                        // the cart and no further steps are shown.
                        if (items[item].toString().equals("Fridge")) transferringProduct.location = 1;
                        if (items[item].toString().equals("Freezer")) transferringProduct.location = 2;
                        if (items[item].toString().equals("Cupboard")) transferringProduct.location = 3;
                        if (items[item].toString().equals("Cancel")) return;

                        // Before being re-added, the product gets the normal flag, a new
                        // last-modified time and an expiry from its suggested expiry.
                        transferringProduct.initLastModified();
                        transferringProduct.flags = lpDB.FLAG_NORMAL;
                        transferringProduct.generateExpiryFromSuggestedExpiry();
                        // The cart row is replaced by one single-count stock row per item, id
                        // cleared each time so each is a new record.
                        lpDB.getInstance().deleteProduct(transferringProduct);
                        // Example: a count of 3 gives three stock rows of count 1 each, while a
                        // count of 0 deletes the cart row and adds nothing.
                        int count = transferringProduct.count;
                        transferringProduct.count = 1;
                        for (int i = 0; i < count; i++) {
                            transferringProduct.id = null;
                            lpDB.getInstance().addProduct(transferringProduct, false, true);
                        }
                        globalRefresh.refresh();

                        // Each next step is a fresh dialog instance with the position advanced by
                        // one. A list click closes this dialog, so only one step is on screen at a
                        // time.
                        if (progress_position < progress_max)
                        {
                            //loop through all selected items.
                            //each selection will bring up the next item until the last
                            //item is handled, then a message will appear indicating all items have been added

                            transferToStockList windowNext = new transferToStockList();
                            progress_position++;
                            windowNext.progress_position = progress_position;
                            windowNext.progress_max = progress_max;
                            windowNext.givenCartProducts = givenCartProducts;
                            windowNext.givenShoppingList = givenShoppingList;
                            windowNext.show(getFragmentManager(), "some tag");
                        } else {
                            // The product count decides the message: a single product gets the
                            // one-item toast, and several get the all-items-added toast.
                            if (givenCartProducts.size() == 1) {
                                int duration = Toast.LENGTH_SHORT;
                                Toast.makeText(mApplication.getAppContext(), R.string.transferItemToStockList_toast, duration).show();
                            } else {
                                int duration = Toast.LENGTH_SHORT;
                                Toast theToast = Toast.makeText(getActivity().getApplicationContext(), givenShoppingList.getString(R.string.shoppingList_transferToStockListToast_allItemsAdded), duration);
                                theToast.show();
                            }
                        }
                    }
                });

        return dialogBuilder.show();
    }
}
