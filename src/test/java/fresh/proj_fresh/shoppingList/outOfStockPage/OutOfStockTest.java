/*
 * Robolectric tests of the outOfStock page, which lists binned cart products and lets them be
 * searched, added back or purged. Each test seeds the cart, then binAllAndOpen checks and bins
 * every row and opens the page from the cart's add action. The tests wait on listView.getCount(),
 * because search results reach the list later. binFour sets up four products whose names give
 * one-row and two-row matches, and the search and limit tests build on it.
 */
package fresh.proj_fresh.shoppingList.outOfStockPage;

import static fresh.proj_fresh.shoppingList.CartSteps.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.view.ActionMode;
import android.widget.SearchView;

import fresh.proj_fresh.R;
import fresh.proj_fresh.StandIns;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.shoppingList.shoppingList;
import fresh.proj_fresh.utils.database.localDB.dialogs.limitReached;
import fresh.proj_fresh.utils.database.localDB.lpDB;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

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
        // All three rows are binned, so the page opens with three rows.
        final outOfStock oos = binAllAndOpen(3);

        SearchView search = search(oos);
        // "pea" matches Peas only among the three binned products.
        search.setQuery("pea", false);
        until(() -> oos.listView.getCount() == 1);
        tap(oos.listView, 0);
        cab(oos, R.id.action_addItem);
        assertEquals("Peas", inCart().get(0).name);
        assertEquals(1, inCart().get(0).count.intValue()); // binned with 2, back with 1

        search.setQuery("", false);
        // With Peas added back, the cleared query shows the other two rows.
        until(() -> oos.listView.getCount() == 2);
        tap(oos.listView, 0);
        cab(oos, R.id.action_purge);
        ok();
        until(() -> oos.listView.getCount() == 1);
        // The purged row was Butter, and on this page purge deletes its rows outright, so no
        // product with its barcode is left.
        assertTrue(lpDB.getInstance().getProductsByBarCode("5000111000024").isEmpty());
    }

    @Test
    public void addingBackOverTheFreeLimitShowsTheLimitAndKeepsItBinned() throws Exception {
        cart("Milk 1L", "5000111000017", 1, 1, 0);
        final outOfStock oos = binAllAndOpen(1);
        // The cart is filled after the page opens, so adding Milk back meets the free limit.
        for (int i = 0; i < 11; i++) cart("Rice " + i, "50001110001" + (10 + i), 1, 3, 0);
        tap(oos.listView, 0);
        cab(oos, R.id.action_addItem);
        assertTrue(oos.getFragmentManager().findFragmentByTag("") instanceof limitReached);
        // The failed add leaves Milk flagged FLAG_DELETED, still in the bin.
        assertEquals(lpDB.FLAG_DELETED, lpDB.getInstance().getProductByBarCode("5000111000017").flags.intValue());
    }

    @Test
    public void clearingTheSecondSearchShowsEveryBinnedProductAgain() throws Exception {
        final outOfStock oos = binFour();
        SearchView search = search(oos);
        // "ch" matches Cheddar and Chorizo, then "sem" matches only Semolina.
        search.setQuery("ch", false);
        until(() -> oos.listView.getCount() == 2);
        search.setQuery("sem", false);
        until(() -> oos.listView.getCount() == 1);
        search.setQuery("", false);
        // Five seconds of looper time let every pending search finish before the full count of
        // four is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(4, oos.listView.getCount());
    }

    @Test
    public void tappedSearchResultSendsItsOwnBarcode() throws Exception {
        BluetoothDevice device = StandIns.pairedDevice();
        final outOfStock oos = binFour();
        search(oos).setQuery("sem", false);
        // The tap goes to the lone search result, so the barcode sent must be Semolina's, not that
        // of row 0 in the full list.
        until(() -> oos.listView.getCount() == 1);
        tap(oos.listView, 0);
        assertEquals("5000111000062", StandIns.barcodeSentTo(device));
    }

    @Test
    public void searchTextDeletedBeforeAnySearchKeepsThePage() throws Exception {
        final outOfStock oos = binFour();
        SearchView search = search(oos);
        search.setQuery("c", false);
        // No search has started yet, so the page must survive the empty query and still answer
        // "ch" with two rows.
        search.setQuery("", false); // deleted before the search starts
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        search.setQuery("ch", false);
        until(() -> oos.listView.getCount() == 2);
    }

    @Test
    public void rowPickedBeforeTheNextSearchRunsIsTheOneAdded() throws Exception {
        final outOfStock oos = binFour();
        SearchView search = search(oos);
        search.setQuery("sem", false);
        until(() -> oos.listView.getCount() == 1);
        search.setQuery("", false);
        until(() -> oos.listView.getCount() == 4);
        search.setQuery("ch", false); // the search starts half a second later
        // The "ch" search has not run yet, so row 0 is still the first product of the full list,
        // and that product must be the one added.
        Product shown = oos.outOfStockProductListAdapter.CARTPRODUCTS.get(0);
        tap(oos.listView, 0);
        cab(oos, R.id.action_addItem);
        assertEquals(shown.name, inCart().get(0).name);
    }

    @Test
    public void closedActionBarOpensAgainOnTheNextRow() throws Exception {
        final outOfStock oos = binFour();
        tap(oos.listView, 0);
        ((ActionMode) ReflectionHelpers.getField(oos, "mActionMode")).finish(); // back
        Product next = oos.outOfStockProductListAdapter.CARTPRODUCTS.get(1);
        // Tapping row 1 must open a new bar whose add uses row 1, not the row selected before.
        tap(oos.listView, 1);
        cab(oos, R.id.action_addItem);
        assertEquals(next.name, inCart().get(0).name);
    }

    @Test
    public void searchRunningWhenAnAddMeetsTheLimitStillShowsItsResults() throws Exception {
        final outOfStock oos = binFour();
        // Eleven rice rows push the cart to the free limit before the add.
        for (int i = 0; i < 11; i++) cart("Rice " + i, "50001110001" + (10 + i), 1, 3, 0);
        search(oos).setQuery("sem", false);
        // 510 ms passes the half-second delay, so the search is running when the row is clicked.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(510)); // the search starts
        // The click goes straight to the list's first child view at position 0.
        oos.listView.performItemClick(oos.listView.getChildAt(0), 0, 0); // and still runs at the add
        cab(oos, R.id.action_addItem);
        assertTrue(oos.getFragmentManager().findFragmentByTag("") instanceof limitReached);
        // The search that was running still shows its single Semolina row after the limit dialog.
        until(() -> oos.listView.getCount() == 1);
    }

    /** Four binned products on the out-of-stock page. */
    static outOfStock binFour() throws Exception {
        // Two names start with "Ch" and one with "Sem", which the search tests use for their
        // two-row and one-row matches.
        cart("Cheddar", "5000111000031", 1, 1, 0);
        cart("Chorizo", "5000111000079", 1, 1, 0);
        cart("Milk 1L", "5000111000017", 1, 1, 0);
        cart("Semolina", "5000111000062", 1, 3, 0);
        return binAllAndOpen(4);
    }

    /** Checks and bins every cart row, then opens the page from the cart's add action. */
    static outOfStock binAllAndOpen(final int rows) throws Exception {
        shoppingList cart = checkAll();
        menu(cart, R.id.action_bin);
        ok();
        // After binning, the cart's add action opens this page.
        final outOfStock oos = follow(cart, R.id.action_addItem, outOfStock.class);
        until(() -> oos.listView.getCount() == rows);
        return oos;
    }
}
