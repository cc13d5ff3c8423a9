/*
 * Robolectric tests of the add-item screen's two tabs: the out-of-stock tab at navigation index 0
 * and the History tab at index 1, both reached from the shopping-list cart. Each test seeds the
 * cart with cart(...), then moves or bins the rows and opens addItem through the cart's
 * add-from-history action. It then taps list rows and items on the contextual action bar, and
 * checks both the shown list and the lpDB and lslDB stores. The static helpers find the current
 * tab fragment and its list view by the selected navigation index, so a tab must be chosen before
 * list() is called. Results that arrive later are waited out with until() polls or by idling the
 * main looper.
 */
package fresh.proj_fresh.shoppingList.addItem;

import static fresh.proj_fresh.shoppingList.CartSteps.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import fresh.proj_fresh.R;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.shoppingList.addItem.historyObjects.ShopItem;
import fresh.proj_fresh.shoppingList.addItem.historyObjects.ShopTable;
import fresh.proj_fresh.shoppingList.addItem.tabs.oos.FragmentTabOOS;
import fresh.proj_fresh.shoppingList.shoppingList;
import fresh.proj_fresh.utils.database.localDB.dialogs.limitReached;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.database.localDB.lslDB;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AddItemTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, ahead of any cart(...) seeding the test does.
        start();
    }

    /** Issue 6: a "move all" shop is listed on History, re-added to the cart, renamed, favoured, purged. */
    @Test
    public void movedShopIsReAddedRenamedFavouredAndPurgedFromHistory() throws Exception {
        // The second number is the count and the last acts as a unit price: Butter 3 × 250 plus
        // Milk 1 × 100 gives the 850 asserted on the history row.
        cart("Milk 1L", "5000111000017", 1, 1, 100);
        cart("Butter", "5000111000024", 3, 1, 250);
        shoppingList cart = checkAll();
        // Moving every checked row empties the cart and places both products in the fridge, as the
        // two assertions after ok() check.
        menu(cart, R.id.action_moveAllItems);
        ok();
        assertTrue(inCart().isEmpty());
        assertEquals(2, lpDB.getInstance().getAllNonDeletedProductsFromLocation(Product.STORAGE_FRIDGE).size());

        // History must list exactly one shop, the one just moved.
        addItem add = history(cart, 1);
        assertEquals(Product.getDisplayablePriceForGivenValue(850L), row(add, R.id.shopHistoryPriceText));
        // Row 0 is tapped first so that the contextual action bar exists before cab() picks an
        // item from it.
        tap(list(add), 0);
        cab(tab(add), R.id.action_addItem);
        ok();
        // Adding from History finishes the screen and restores both items with their original
        // counts.
        assertTrue(add.isFinishing());
        assertEquals("Butter 3 Milk 1L 1 ", names(inCart()));

        // A new addItem is opened because the previous one finished after the add.
        add = history(cart, 1);
        tap(list(add), 0);
        cab(tab(add), R.id.action_edit);
        ((EditText) dialog().findViewById(R.id.editTextShopName)).setText("Weekly shop");
        dialog().findViewById(R.id.imageButtonFavourite).performClick();
        ok();
        // The copy is final because add is reassigned, and the lambdas passed to until() need an
        // effectively final variable.
        final addItem shown = add;
        // The rename reaches the list later, so the first row's big text is polled until it shows
        // the new name.
        until(() -> row(shown, R.id.shopHistoryBigText).equals("Weekly shop"));
        assertEquals(1, lslDB.getInstance().getShopTablesWithFavouriteValue(true).size());

        tap(list(add), 0);
        cab(tab(add), R.id.action_purge);
        // After the purge, the History list empties and lslDB holds no shop tables.
        until(() -> list(shown).getCount() == 0);
        assertTrue(lslDB.getInstance().getShopTables(false).isEmpty());
    }

    @Test
    public void oosTabSearchesBinnedProductsAddsOneBackAndHidesAnother() throws Exception {
        // These rows have price 0; only the counts, 2 and 3, matter here.
        cart("Milk 1L", "5000111000017", 2, 1, 0);
        cart("Butter", "5000111000024", 3, 1, 0);
        final addItem add = oosTab(2);

        SearchView search = search(tab(add));
        // "mil" narrows the binned list to Milk 1L alone; adding it back gives count 1 even though
        // it was binned with 2.
        search.setQuery("mil", false);
        until(() -> list(add).getCount() == 1);
        tap(list(add), 0);
        cab(tab(add), R.id.action_addItem);
        assertEquals("Milk 1L 1 ", names(inCart()));

        // With Milk gone, the cleared query leaves only Butter, which is purged.
        search.setQuery("", false);
        until(() -> list(add).getCount() == 1);
        tap(list(add), 0);
        cab(tab(add), R.id.action_purge);
        ok();
        until(() -> list(add).getCount() == 0);
        // Purge from this tab keeps the row and sets its flags to FLAG_DELETED_FROM_OOS, so it is
        // still found by barcode.
        assertEquals(lpDB.FLAG_DELETED_FROM_OOS, lpDB.getInstance().getProductByBarCode("5000111000024").flags.intValue());
    }

    @Test
    public void historyKeepsTheNewestHundredShopsAndEveryFavouriteListedFirst() throws Exception {
        lslDB shops = lslDB.getInstance();
        SQLiteDatabase db = shops.getWritableDatabase();
        // All inserts share one transaction; setTransactionSuccessful before endTransaction
        // commits them, and endTransaction alone would roll them back.
        db.beginTransaction();
        shops.addShopTableSuppressIdWarning(shop("2019-01-01-00-00-00", "Party", true), db);
        // The loop runs 101 times, i = 0..100, one more than the hundred History keeps.
        for (int i = 0; i <= 100; i++) {
            // i / 60 and i % 60 give minutes and seconds, so i = 100 gives "2020-01-01-00-01-40"
            // and i = 0 is the oldest shop.
            shops.addShopTableSuppressIdWarning(shop(String.format("2020-01-01-00-%02d-%02d", i / 60, i % 60), "", false), db);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        List<ShopTable> kept = shops.getShopTablesWithFavouriteValue(false);
        // Only the newest hundred non-favourites remain, so i = 0 is dropped and the oldest kept,
        // at index 99, is i = 1.
        assertEquals(100, kept.size());
        assertEquals("2020-01-01-00-00-01", kept.get(99).getDateCreated());

        // 100 kept shops plus the older favourite give 101 rows, and the favourite is listed first
        // despite its date.
        final addItem add = history(open(shoppingList.class), 101);
        assertEquals("Party", row(add, R.id.shopHistoryBigText));
    }

    @Test
    public void aShopWithNoItemsIsListedAndOneWhoseRowIsGoneIsSavedAgain() throws Exception {
        lslDB shops = lslDB.getInstance();
        // A shop with an empty item list must still appear as one History row.
        shops.addShopTable(new ShopTable(new ArrayList<ShopItem>()));
        history(open(shoppingList.class), 1);
        assertTrue(shops.getShopTables(false).get(0).getShopItems().isEmpty());

        ArrayList<ShopTable> saving = new ArrayList<>();
        saving.add(shop("2020-01-01-00-00-00", "Weekly", false)); // list id 0 is in no row
        // Id 0 matches no stored row, so the update stores the shop as a new one next to the empty
        // shop.
        shops.updateOrAddShopTables(saving);
        assertEquals("Weekly", shops.getShopTablesWithFavouriteValue(false).get(1).getListName());
    }

    @Test
    public void oosTabSearchTimerBeforeAnySearchAndRowPickedBeforeTheNextSearch() throws Exception {
        cart("Milk 1L", "5000111000017", 2, 1, 0);
        cart("Butter", "5000111000024", 3, 1, 0);
        // Nulling the static handler through ReflectionHelpers makes the first query meet no
        // handler at all.
        ReflectionHelpers.setStaticField(FragmentTabOOS.class, "threadedSearchHandler", null); // no search yet
        final addItem add = oosTab(2);
        SearchView search = search(tab(add));
        search.setQuery("b", false);
        search.setQuery("", false); // deleted before the search starts
        // One second of looper time lets any delayed search run; the tab must still work after its
        // only query was cleared.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        search.setQuery("mil", false);
        until(() -> list(add).getCount() == 1);
        search.setQuery("", false);
        until(() -> list(add).getCount() == 2);
        search.setQuery("b", false); // the search starts half a second later
        // The new query has not run yet, so the adapter still holds both rows in either order;
        // picking Butter's index keeps the tap tied to the product.
        int butter = ((FragmentTabOOS) tab(add)).outOfStockProductListAdapter.CARTPRODUCTS.get(0).name.equals("Butter") ? 0 : 1;
        tap(list(add), butter);
        cab(tab(add), R.id.action_addItem);
        assertEquals("Butter 1 ", names(inCart()));
    }

    @Test
    public void oosTabSearchRunningWhenAnAddMeetsTheLimitStillShowsItsResults() throws Exception {
        cart("Milk 1L", "5000111000017", 2, 1, 0);
        cart("Butter", "5000111000024", 3, 1, 0);
        final addItem add = oosTab(2);
        // Eleven more rows, barcodes "5000111000110" to "5000111000120", fill the cart so that the
        // later add back meets the free limit.
        for (int i = 0; i < 11; i++) cart("Rice " + i, "50001110001" + (10 + i), 1, 3, 0);
        search(tab(add)).setQuery("mil", false);
        // 510 ms passes the half-second delay before a search starts.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(510)); // the search starts
        list(add).performItemClick(list(add).getChildAt(0), 0, 0); // and still runs at the add
        cab(tab(add), R.id.action_addItem);
        // The limitReached dialog is looked up under the empty tag.
        assertTrue(add.getFragmentManager().findFragmentByTag("") instanceof limitReached);
        // The search that was running still delivers its single Milk result.
        until(() -> list(add).getCount() == 1);
    }

    /** Bins every cart row and opens addItem on its out-of-stock tab. */
    static addItem oosTab(final int rows) throws Exception {
        // Every cart row is checked and binned, so the out-of-stock tab shows all of them.
        shoppingList cart = checkAll();
        menu(cart, R.id.action_bin);
        ok();
        final addItem add = follow(cart, R.id.action_addFromHistory, addItem.class);
        // The tab fills later, so the count is polled until it reaches rows.
        until(() -> list(add).getCount() == rows);
        return add;
    }

    /**
     * Builds a shop with id 0 and one item, passing created for both of its date arguments, with a
     * total of 100f.
     */
    static ShopTable shop(String created, String name, boolean favourite) {
        ArrayList<ShopItem> items = new ArrayList<>();
        items.add(new ShopItem(1, "5000111000017", 100f));
        return new ShopTable(0, created, created, name, items, favourite, 100f);
    }

    static addItem history(shoppingList cart, final int rows) throws Exception {
        final addItem add = follow(cart, R.id.action_addFromHistory, addItem.class);
        // Selecting navigation item 1 switches to History; idle() lets the fragment swap run
        // before list() looks up the History list.
        add.getActionBar().setSelectedNavigationItem(1);
        idle();
        until(() -> list(add).getCount() == rows);
        return add;
    }

    static Fragment tab(addItem add) {
        return add.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static ListView list(addItem add) {
        // Index 0 is the out-of-stock tab with R.id.listview; any other index uses the History
        // list view.
        return add.findViewById(add.getActionBar().getSelectedNavigationIndex() == 0 ? R.id.listview : R.id.listViewHistory);
    }

    static String row(addItem add, int id) {
        // Reads the first visible child, so the list must already have a row.
        return text(list(add).getChildAt(0), id);
    }

    static String names(List<Product> products) {
        StringBuilder s = new StringBuilder();
        // Each product adds "name count " with a trailing space, giving, e.g., "Milk 1L 1 ".
        for (Product p : products) s.append(p.name).append(' ').append(p.count).append(' ');
        return s.toString();
    }
}
