package fresh.proj_fresh.utils.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns, by sku.
 */
public class Inventory {
    Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }
}
