/*
 * Offers a three-choice list for a stock product: bin it, bin it and order more, or cancel. The
 * caller sets the product and context fields before showing the dialog. After recreation, the
 * product is reloaded from the local database by the id saved in onSaveInstanceState. Retaining
 * the instance, and clearing the dismiss message in onDestroyView, keeps the retained dialog from
 * being dismissed when its view is torn down.
 */
package fresh.proj_fresh.stockList.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import fresh.proj_fresh.R;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.shoppingList.dialogs.addCartProduct;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.globalRefresh;

public class binItem extends DialogFragment {
    public Product givenProduct;
    /**
     * Bundle key under which only the product id is saved, not the whole product.
     */
    private String PRODUCT_ID="pid";
    /**
     * Must be set before the dialog is created, since every label is read through it. It has no
     * restore path of its own and survives recreation only because the instance is retained.
     */
    public Context thisContext;

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Reads givenProduct.id, so givenProduct must be non-null by the time state is saved.
        outState.putString(PRODUCT_ID,givenProduct.id);

        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreateDialog(savedInstanceState);

        // Keeps the public fields, including thisContext, across configuration changes.
        setRetainInstance(true);
        if (savedInstanceState != null) {
            String pid = savedInstanceState.getString(PRODUCT_ID);
            // A saved id replaces whatever product the retained field still held with the
            // database's copy.
            givenProduct = lpDB.getInstance().getProductByProductID(pid);
        }
        if (givenProduct==null) Log.e("binItem","givenProduct was null!");

        final CharSequence[] items = {thisContext.getString(R.string.home_binItemDialog_optionBinOnly),thisContext.getString(R.string.home_binItemDialog_optionBinAndOrderMore),thisContext.getString(R.string.home_binItemDialog_optionCancel)};
        final AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(getActivity())
                        .setTitle(thisContext.getString(R.string.home_binItemDialog_Title))
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The value of which is the index into items: 0 bins the product,
                                // 1 opens the cart dialog, and 2 (cancel) matches neither branch,
                                // so the click only closes the list.
                                if (which == 0) {
                                    //DELETE ITEMS
                                    lpDB.getInstance().markProductAsDeleted(givenProduct);

                                    // Refreshes after the delete mark is written, so the lists
                                    // re-read the updated rows.
                                    globalRefresh.refresh();
                                    //makeToast
                                    Toast theToast = Toast.makeText(thisContext, thisContext.getString(R.string.home_binItemToast_ConfirmBinned), Toast.LENGTH_SHORT);
                                    theToast.show();

                                } else if (which == 1) {
                                    // Option 1 does not delete anything here; it hands the
                                    // product's name and id to addCartProduct with quantity "1"
                                    // and binOriginal set to true.
                                    addCartProduct window = new addCartProduct();
                                    window.cartProductName = givenProduct.displayName();
                                    window.productID=givenProduct.id;
                                    window.cartProductQTY="1";
                                    window.binOriginal=true;
                                    window.show(getFragmentManager(), "some tag 5");
                                }
                            }
                        });
        // The builder's show() both creates and displays the AlertDialog that is returned to the
        // fragment.
        return dialogBuilder.show();

    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }
}
