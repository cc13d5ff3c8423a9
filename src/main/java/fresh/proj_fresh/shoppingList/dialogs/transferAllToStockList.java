/*
 * Confirms moving a whole set of checked cart products to the stock list, or reports that nothing
 * was checked when the set is empty. The product list is kept in a retained, headless fragment
 * tagged "ttsldata2", so it survives activity recreation. On confirm, each product takes its
 * suggested location and expiry and is saved to the local product database. The batch is then
 * recorded as one shop table in the shop history database, followed by a global refresh.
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

import fresh.proj_fresh.R;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.shoppingList.addItem.historyObjects.ShopItem;
import fresh.proj_fresh.shoppingList.addItem.historyObjects.ShopTable;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.database.localDB.lslDB;
import fresh.proj_fresh.utils.globalRefresh;

import java.util.ArrayList;

public class transferAllToStockList extends DialogFragment
{
    /**
     * Set by the caller before showing; it is null after recreation until it is taken back from
     * the retained fragment.
     */
    public ArrayList<Product> givenProducts;
    TTSLRetainedFragment dataFragment;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        try
        {
            FragmentManager fm = getFragmentManager();
            dataFragment = (TTSLRetainedFragment) fm.findFragmentByTag("ttsldata2");

            {
                // A recreated dialog has no givenProducts, so it takes the list from the surviving
                // holder. A fresh call with a list replaces the holder instead.
                if (dataFragment != null && givenProducts == null)
                {
                    givenProducts = dataFragment.retainedCartProducts;
                }
                else
                {
                    // An older fragment with this tag is removed, so only the new one is kept.
                    if (dataFragment != null) fm.beginTransaction().remove(dataFragment).commit();
                    dataFragment = new TTSLRetainedFragment();
                    fm.beginTransaction().add(dataFragment, "ttsldata2").commit();
                    dataFragment.retainedCartProducts = givenProducts;
                }
            }

            AlertDialog dialog;
            // A null givenProducts throws here; the catch logs it and closes the fragment unshown.
            if (givenProducts.isEmpty())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.transferAllToStockListDialog_error_nothingChecked_title)
                        .setMessage(R.string.transferAllToStockListDialog_error_nothingChecked_message)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which) { }
                        });

                dialog = builder.create();
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.transferAllToStockListDialog_title)
                        .setMessage(R.string.transferAllToStockListDialog_Msg)
                        .setPositiveButton(R.string.transferAllToStockListDialog_BtnMove , new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                moveGivenItems();
                                globalRefresh.refresh();
                            }
                        })
                        .setNegativeButton(R.string.transferAllToStockListDialog_BtnCancel , new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id) { }
                        });

                dialog = builder.create();
            }
            return dialog;
        }
        catch (Exception ex)
        {
            Log.e("transferAllToStockList", "An exception occurred:" + ex.getMessage(), ex);
            // With dialog display turned off, the fragment does not try to show the null that is
            // returned below.
            setShowsDialog(false);
            dismiss();
            return null;
        }
    }

    /**
     * Each product leaves editing mode, moves to its suggested location, gets an expiry from its
     * suggested expiry and a fresh last-modified stamp, and is then saved.
     */
    private void moveGivenItems()
    {
        try
        {
            ArrayList<ShopItem> shopItems = new ArrayList<>();
            for (int i = 0; i < givenProducts.size(); i++)
            {
                Product theProduct = givenProducts.get(i);
                theProduct.beingEdited = false;
                theProduct.location = theProduct.suggestedLocation;
                theProduct.generateExpiryFromSuggestedExpiry();
                theProduct.initLastModified();
                lpDB.getInstance().updateProduct(theProduct);
                // One history item per product records its count, barcode and raw price; all items
                // are stored together as a single shop table after the loop.
                shopItems.add(new ShopItem(theProduct.count, theProduct.barCode, theProduct.priceRAW));
            }
            // If any product throws, the catch logs it and skips the shop table, while the
            // products already updated stay saved.
            lslDB shopDB = lslDB.getInstance();
            shopDB.addShopTable(new ShopTable(shopItems));
        }
        catch (Exception ex) { Log.e("transferAllToStockList", "An exception occurred:" + ex.getMessage(), ex); }
    }

    /**
     * Headless holder that keeps the product list across recreation by retaining its instance.
     */
    public static class TTSLRetainedFragment extends Fragment
    {
        public ArrayList<Product> retainedCartProducts;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
