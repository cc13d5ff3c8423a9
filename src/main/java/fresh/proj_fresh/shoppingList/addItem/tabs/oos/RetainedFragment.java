/*
 * Keeps the out-of-stock tab's state across configuration changes through setRetainInstance:
 * loaded and filtered product lists, loader and searcher threads, search text, selection, scroll
 * position and flags.
 */
package fresh.proj_fresh.shoppingList.addItem.tabs.oos;

import android.app.Fragment;
import android.os.Bundle;

import fresh.proj_fresh.products.Product;

import java.util.ArrayList;

public class RetainedFragment extends Fragment{
    public ArrayList<Product> p;
    public ArrayList<Product> resultProducts;
    public threadedLoader tL;
    public boolean searching;
    public boolean cleanCreate;
    /**
     * Starts at -1, which is outside every list index.
     */
    public int selectionIndex = -1;
    public String searchReq = "";
    public int scrollY;
    public threadedSearcher tS;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

    }
}
