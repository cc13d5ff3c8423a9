package fresh.proj_fresh.shoppingList.outOfStockPage;

import static fresh.proj_fresh.shoppingList.CartSteps.*;
import static org.junit.Assert.*;

import android.widget.SearchView;

import fresh.proj_fresh.R;
import fresh.proj_fresh.shoppingList.shoppingList;
import fresh.proj_fresh.utils.database.localDB.dialogs.limitReached;
import fresh.proj_fresh.utils.database.localDB.lpDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OutOfStockTest {

    @Before
    public void setUp() throws Exception {
        start();
    }

    @Test
    public void binnedProductsAreSearchedAddedBackOnceAndPurged() throws Exception {
        cart("Milk 1L", "5000111000017", 1, 1, 0);
        cart("Butter", "5000111000024", 3, 1, 0);
        cart("Peas", "5000111000048", 2, 2, 0);
        final outOfStock oos = binAllAndOpen(3);

        SearchView search = search(oos);
        search.setQuery("pea", false);
        until(() -> oos.listView.getCount() == 1);
        tap(oos.listView, 0);
        cab(oos, R.id.action_addItem);
        assertEquals("Peas", inCart().get(0).name);
        assertEquals(1, inCart().get(0).count.intValue()); // binned with 2, back with 1

        search.setQuery("", false);
        until(() -> oos.listView.getCount() == 2);
        tap(oos.listView, 0);
        cab(oos, R.id.action_purge);
        ok();
        until(() -> oos.listView.getCount() == 1);
        assertTrue(lpDB.getInstance().getProductsByBarCode("5000111000024").isEmpty());
    }

    @Test
    public void addingBackOverTheFreeLimitShowsTheLimitAndKeepsItBinned() throws Exception {
        cart("Milk 1L", "5000111000017", 1, 1, 0);
        final outOfStock oos = binAllAndOpen(1);
        for (int i = 0; i < 11; i++) cart("Rice " + i, "50001110001" + (10 + i), 1, 3, 0);
        tap(oos.listView, 0);
        cab(oos, R.id.action_addItem);
        assertTrue(oos.getFragmentManager().findFragmentByTag("") instanceof limitReached);
        assertEquals(lpDB.FLAG_DELETED, lpDB.getInstance().getProductByBarCode("5000111000017").flags.intValue());
    }

    /** Checks and bins every cart row, then opens the page from the cart's add action. */
    static outOfStock binAllAndOpen(final int rows) throws Exception {
        shoppingList cart = checkAll();
        menu(cart, R.id.action_bin);
        ok();
        final outOfStock oos = follow(cart, R.id.action_addItem, outOfStock.class);
        until(() -> oos.listView.getCount() == rows);
        return oos;
    }
}
