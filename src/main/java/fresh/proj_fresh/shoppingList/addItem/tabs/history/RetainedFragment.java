/*
 * Keeps the history tab's sorted shop tables, the selected table and its list position in a
 * fragment that setRetainInstance holds across configuration changes such as rotation.
 */
package fresh.proj_fresh.shoppingList.addItem.tabs.history;

import android.app.Fragment;
import android.os.Bundle;

import fresh.proj_fresh.shoppingList.addItem.historyObjects.ShopTable;

import java.util.ArrayList;

public class RetainedFragment extends Fragment{
    public ArrayList<ShopTable> sortedTables;
    public ShopTable selectedShopTable;
    public int selectionPos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

    }
}
