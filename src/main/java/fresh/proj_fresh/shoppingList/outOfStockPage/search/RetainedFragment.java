package fresh.proj_fresh.shoppingList.outOfStockPage.search;

import android.app.Fragment;
import android.os.Bundle;

import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.shoppingList.addItem.tabs.oos.threadedLoader;
import fresh.proj_fresh.utils.database.localDB.lpDB;

import java.util.ArrayList;

public class RetainedFragment extends Fragment {

    // data object we want to retain
    public lpDB db;
    public ArrayList<Product> p;
    public ArrayList<Product> resultProducts;
    public threadedLoader tL;
    public threadedSearcher tS;
    public int selectionIndex = -1;
    public String searchReq = "";
    public int scrollY;
    public boolean searching;


    // this method is only called once for this fragment
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // retain this fragment
        setRetainInstance(true);
    }
}
