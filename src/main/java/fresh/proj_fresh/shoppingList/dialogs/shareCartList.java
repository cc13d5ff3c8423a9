/*
 * Builds a plain-text version of the shopping list for sharing. It writes a header, then a titled
 * section for each of the fridge, freezer and cupboard adapters that has items, then a footer.
 * Each item line holds a checkbox mark, the display name and a quantity.
 */
package fresh.proj_fresh.shoppingList.dialogs;

import android.app.Activity;
import android.util.Log;

import fresh.proj_fresh.R;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.shoppingList.objects.listAdapter;
import fresh.proj_fresh.shoppingList.shoppingList;
import fresh.proj_fresh.stockList.stockList;

public class shareCartList extends Activity
{
    /**
     * Source of the three adapters that generatedShoppingList reads.
     */
    private shoppingList givenShoppingList;

    public shareCartList(shoppingList gaveShoppingList)
    {
        this.givenShoppingList = gaveShoppingList;
    }

    /**
     * Reads products straight from the adapter's CARTPRODUCTS list up to getCount(). An item that
     * throws is logged and skipped, so the remaining items still appear.
     */
    private void appendProdsInList(listAdapter shopListAdapter, StringBuilder theStringBuilder)
    {
        if (shopListAdapter.getCount() == 0) { return; }
        for (Integer i = 0; i < shopListAdapter.getCount(); i++)
        {
            try
            {
                Product thisProduct = shopListAdapter.CARTPRODUCTS.get(i);
                String checkBox = "[ ] ";
                // Products flagged beingEdited are printed as checked.
                if (thisProduct.beingEdited) { checkBox = "[X] "; }
                // The quantity is always printed: a count of 1 or less gives " x 1", and a count
                // of 4 gives " x 4".
                String qty = " x 1";
                if (thisProduct.count > 1) { qty = " x " + thisProduct.count; }

                String itemText = checkBox + thisProduct.displayName() + qty + "\n";
                theStringBuilder.append(itemText);
            }
            catch (Exception e) { Log.e("shareCartList", "Exception during appendProdsInList", e); }
        }
    }

    public String generatedShoppingList()
    {
        // A section with no items is left out entirely, including its title.
        StringBuilder theStringBuilder = new StringBuilder(512);
        theStringBuilder.append("\n");
        theStringBuilder.append(stockList.globalContext.getString(R.string.shoppingList_sharedList_header));
        theStringBuilder.append("\n");

        if (givenShoppingList.fridgeAdapter.getCount() > 0)
        {
            theStringBuilder.append(mApplication.getAppContext().getString(R.string.shareShopList_titleFridge));
            appendProdsInList(givenShoppingList.fridgeAdapter, theStringBuilder);
        }
        if (givenShoppingList.freezerAdapter.getCount() > 0)
        {
            theStringBuilder.append(mApplication.getAppContext().getString(R.string.shareShopList_titleFreezer));
            appendProdsInList(givenShoppingList.freezerAdapter, theStringBuilder);
        }
        if (givenShoppingList.cupboardAdapter.getCount() > 0)
        {
            theStringBuilder.append(mApplication.getAppContext().getString(R.string.shareShopList_titleCupboard));
            appendProdsInList(givenShoppingList.cupboardAdapter, theStringBuilder);
        }

        theStringBuilder.append("\n \n");
        theStringBuilder.append(stockList.globalContext.getString(R.string.shoppingList_sharedList_footer));

        return theStringBuilder.toString();
    }
}
