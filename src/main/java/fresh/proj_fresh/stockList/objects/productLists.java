package fresh.proj_fresh.stockList.objects;

import fresh.proj_fresh.products.Product;

import java.util.ArrayList;

/**
 * Class to hold the product lists.
 */
public class productLists {
    // Attributes
    /**
     * Current products list.
     */
    public ArrayList<Product> PRODUCTS_CURRENT;
    /**
     * Checked products list.
     */
    public ArrayList<Product> PRODUCTS_CHECKED;
}
