/*
 * Asks the user to confirm removing one or more cart products, then on OK sets each product's
 * flags to FLAG_DELETED, saves it through lpDB, and refreshes the views. The caller supplies a
 * non-empty product list and whether the items are checked or selected items. On recreation, the
 * list is rebuilt by looking up each saved id.
 */
package fresh.proj_fresh.shoppingList.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import fresh.proj_fresh.R;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.globalRefresh;

import java.util.ArrayList;

public class confirmRemove extends DialogFragment {

    /**
     * Must hold at least one product; with one, the title names it, and with more, it shows the
     * count.
     */
    public ArrayList<Product> deletingCartProducts;
    /**
     * Only changes the wording of the multi-item title, between the checked and selected labels.
     */
    public boolean isRemovingChecked = false;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        if (savedInstanceState != null) {
            //restore ids of item to be edited, and reobtain the products
            String[] productIdsToRestore = savedInstanceState.getStringArray("productIds");
            // A missing id array means the saved state is not from onSaveInstanceState, so restore
            // fails loudly.
            if (productIdsToRestore == null) {
                throw new IllegalArgumentException("productIds null during restore");
            }
            if (deletingCartProducts == null) {
                deletingCartProducts = new ArrayList<Product>();
            }
            deletingCartProducts.clear();

            // Products are looked up again by id, so the list reflects their current stored state.
            for (String id : productIdsToRestore) {
                Product p = lpDB.getInstance().getProductByProductID(id);
                deletingCartProducts.add(p);
            }


            isRemovingChecked = savedInstanceState.getBoolean("isRemovingChecked");
        }

        int amountToBeDeleted = deletingCartProducts.size();
        String message;
        // For two or more items, the title shows the count and the selection type, e.g. 3 with the
        // checked label.
        if (amountToBeDeleted > 1) { // if removing multiple
            String selected;
            if (isRemovingChecked) {
                selected = mApplication.getAppContext().getString(R.string.selectionType_checked);
            } else {
                selected = mApplication.getAppContext().getString(R.string.selectionType_selected);
            }
            message = getString(R.string.removeXofYItems, amountToBeDeleted, selected);
        } else {
            message = getString(R.string.removeXItem, deletingCartProducts.get(0).displayName());
        }

        AlertDialog.Builder theDialog = new AlertDialog.Builder(getActivity())
                .setTitle(message)
                .setMessage(mApplication.getAppContext().getString(R.string.shoppingList_confirmDeleteDialog_msgAreYouSure))
                .setCancelable(false)
                .setPositiveButton(mApplication.getAppContext().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Loop through each and mark it as deleted
                        for(int i=0; i< deletingCartProducts.size(); i++){
                            Log.e("confirmDelete", "marking product as deleted..." + deletingCartProducts.get(i).name);
                            Product deletingCartProduct = deletingCartProducts.get(i);
                            // Products are flagged and updated, not removed from storage.
                            deletingCartProduct.flags = lpDB.FLAG_DELETED;
                            lpDB.getInstance().updateProduct(deletingCartProduct);
                        }
                        globalRefresh.refresh();

                    }
                })
                .setNegativeButton(mApplication.getAppContext().getString(R.string.shoppingList_confirmDeleteDialog_cancelButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        return theDialog.create();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        //save the ids of the products so they can be reobtained on restore
        ArrayList<String> productIds = new ArrayList<String>();
        // Only ids are saved; onCreateDialog turns them back into products.
        for (int i = 0; i < deletingCartProducts.size(); ++i) {
            productIds.add(deletingCartProducts.get(i).id);
        }
        String[] idsArray = productIds.toArray(new String[deletingCartProducts.size()]);
        savedInstanceState.putStringArray("productIds", idsArray);
        savedInstanceState.putBoolean("isRemovingChecked", isRemovingChecked);

        super.onSaveInstanceState(savedInstanceState);
    }

}
