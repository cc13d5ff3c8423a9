/*
 * Shows a confirm dialog for one past shopping list (ShopTable) and, on OK, copies each of its
 * items into the product database as new products, then finishes the activity. The table is looked
 * up by an "id" read from the saved state when the dialog is recreated, otherwise from the
 * fragment arguments, and onSaveInstanceState writes that same key back. If the lookup throws or
 * yields no table, the activity is finished and null is returned in place of a dialog. Cancel
 * reports RESULT_CANCELED to the target fragment with the activity's intent.
 */
package fresh.proj_fresh.shoppingList.addItem.tabs.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import fresh.proj_fresh.R;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.shoppingList.addItem.historyObjects.ShopItem;
import fresh.proj_fresh.shoppingList.addItem.historyObjects.ShopTable;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.database.localDB.lslDB;

public class addShopDialog extends DialogFragment {

    /**
     * The list whose items are added; loaded in onCreateDialog and read by the OK handler and
     * onSaveInstanceState.
     */
    private ShopTable  givenTable;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = null;
        //restore state
        if(savedInstanceState!=null){
            lslDB shopDB = lslDB.getInstance();
            try {
            givenTable = shopDB.getShopTableWithId(savedInstanceState.getInt("id"));
            } catch (Exception ex){
                Log.wtf("addShopDialog", "Unexpected exception whilst restoring shopTable \n "+ex.getMessage(),ex);
                getActivity().finish();
                return dialog;
            }
        } else if(getArguments()!=null){
            lslDB shopDB = lslDB.getInstance();
            try {
                givenTable = shopDB.getShopTableWithId(getArguments().getInt("id"));
            } catch (Exception ex){
                Log.wtf("addShopDialog", "Unexpected exception whilst restoring shopTable \n "+ex.getMessage(),ex);
                getActivity().finish();
                return dialog;
            }
        }
        // Still null when neither bundle is present or the lookup gave null.
        if(givenTable == null) {
            Log.wtf("addShopDialog", "givenTable missing???");
            getActivity().finish();
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity()).setMessage(R.string.addShop_dialog_title)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //add all the items as new products
                            for(ShopItem item : givenTable.getShopItems()) {
                                // Uses the existing product with the item's barcode as a template
                                // for the copy.
                                Product p = lpDB.getInstance().getProductByBarCode(item.getBarCode());
                                Log.i("addShopDialog", "add item "+item.getBarCode()+" "+p.name);
                                p.count = item.getQuantity();
                                p.initLastModified();
                                // Clears the id and resets the dates and edit state, so the copy
                                // carries fresh metadata instead of that of the looked-up product.
                                p.id = null;
                                p.initProductCreationDate();
                                p.beingEdited = false;
                                p.location = 4;

                                // A product flagged as deleted is set back to normal so the copy
                                // is not stored as deleted.
                                if(p.flags.intValue() == lpDB.FLAG_DELETED) {
                                    p.flags = lpDB.FLAG_NORMAL;
                                }
                                //update price for non favourites by default
                                if(! givenTable.getIsFavourite()) {
                                    p.priceRAW = (long) item.getPrice();
                                }

                                lpDB.getInstance().addProduct(p, false, true);
                            }
                            //done
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, getActivity().getIntent());
                        }
                    });
            dialog = dialogBuilder.create();
        }

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same "id" key that onCreateDialog reads back on recreation.
        outState.putInt("id",givenTable.getList_id());
    }
}
