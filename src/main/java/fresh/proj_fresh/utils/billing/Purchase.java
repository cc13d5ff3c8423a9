/*
 * Holds only the sku of an owned or just-bought item.
 */
package fresh.proj_fresh.utils.billing;

/**
 * An owned item.
 */
public class Purchase {
    String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }
}
