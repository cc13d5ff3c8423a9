/*
 * Walks the shopping cart screen through its user paths: checking rows, sharing, moving checked
 * rows into stock, price and tax totals, editing, binning, clearing, scanning into the cart, and
 * dialogs restored after the process is lost. Rows are seeded straight into lpDB with
 * CartSteps.cart, then a fresh shoppingList is opened so its adapters read them. Results are
 * checked in the database, in the started intents, or by reopening stockList. setUp clears static
 * state and opens stockList first, as the app starts.
 */
package fresh.proj_fresh.shoppingList;

import static fresh.proj_fresh.shoppingList.CartSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.blackcat.currencyedittext.CurrencyEditText;

import fresh.proj_fresh.R;
import fresh.proj_fresh.StandIns;
import fresh.proj_fresh.products.EditProductActivity;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.settings.localDB.settingsLocalDB;
import fresh.proj_fresh.stockList.stockList;
import fresh.proj_fresh.stockList.tabs.productTabFragment;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.scanner.alternateScannerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShoppingListTest {

    @Before
    public void setUp() throws Exception {
        start();
    }

    @Test
    public void checkedItemsMovedOneByOneLandOnThePickedTabs() {
        // Both rows have place 1, so both land in the fridge section.
        cart("Milk 1L", "5000111000017", 1, 1, 100);
        cart("Butter", "5000111000024", 3, 1, 100);
        shoppingList cart = checkAll(); // Butter, then Milk
        // The header shows checked rows over all rows in the section.
        assertEquals("Fridge  2/2", text(cart.getWindow().getDecorView(), R.id.buttonLinearFridgeText));
        menu(cart, R.id.action_share);
        // Share starts a chooser; the send intent is its EXTRA_INTENT, whose text lists each
        // checked row as [X] with its count under the section name.
        Intent send = shadowOf(cart).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Fridge:\n[X] Butter x 3\n[X] Milk 1L x 1\n"));

        // Move opens one dialog per checked row, in list order; each click picks a destination and
        // brings up the next dialog.
        menu(cart, R.id.action_moveItem);
        shadowOf(dialog()).clickOnItem(0); // Butter (3) to the fridge
        idle();
        shadowOf(dialog()).clickOnItem(2); // Milk (1) to the cupboard
        idle();

        stockList home = open(stockList.class);
        // A cart row of count 3 becomes three rows on the fridge tab, one per unit.
        assertEquals(3, rowsOnTab(home, 0));
        assertEquals(1, rowsOnTab(home, 2));
    }

    @Test
    public void rowsOfOneBarcodeMergeAndCostsAddTaxRoundedWithCheckedRowsSelected() throws Exception {
        settingsLocalDB.getInstance().setTaxRate(20.0);
        cart("Apples", "5000111000031", 1, 1, 250);
        cart("Apples", "5000111000031", 1, 1, 250); // one row of 2: 500 + 20% = 600
        cart("Bread", "5000111000062", 1, 7, 101);  // places 3 to 10 are the cupboard: 101 + 20.2 = 121
        shoppingList cart = open(shoppingList.class);
        // The two seeded Apples rows appear as a single fridge row of count 2.
        assertEquals(2, cart.fridgeAdapter.CARTPRODUCTS.get(0).count.intValue());
        assertEquals("Bread", cart.cupboardAdapter.CARTPRODUCTS.get(0).name);
        final View screen = cart.getWindow().getDecorView();
        longPress(fridge(cart), 0);
        // Totals are updated later, so poll: the list total is 600 + 121 = 721, and the selected
        // total is 600 for the checked Apples row only.
        until(() -> text(screen, R.id.textView_total_cost_list).equals(Product.getDisplayablePriceForGivenValue(721L))
                && text(screen, R.id.textview_total_cost_selected).equals(Product.getDisplayablePriceForGivenValue(600L)));

        // The section header toggles its expandable layout: the first click hides it, the second
        // shows it again.
        cart.findViewById(R.id.buttonLinearFridge).performClick();
        assertEquals(View.GONE, cart.findViewById(R.id.expandableLayoutFridge).getVisibility());
        cart.findViewById(R.id.buttonLinearFridge).performClick();
        assertEquals(View.VISIBLE, cart.findViewById(R.id.expandableLayoutFridge).getVisibility());
    }

    @Test
    public void tapSelectsARowToEditWithPricesOrInADialogAndToBin() {
        cart("Butter", "5000111000024", 3, 1, 250);
        shoppingList cart = open(shoppingList.class);
        // A tap selects the row and opens the contextual action bar; with prices on, its edit item
        // starts EditProductActivity.
        tap(fridge(cart), 0);
        cab(cart, R.id.action_edit);
        Activity edit = open(EditProductActivity.class, shadowOf(cart).getNextStartedActivity());
        ((CurrencyEditText) edit.findViewById(R.id.editTextPrice)).setText("4.00");
        ((CheckBox) edit.findViewById(R.id.checkBoxTaxed)).setChecked(false);
        menu(edit, R.id.action_finish);
        // The typed "4.00" is stored in minor units as 400.
        assertEquals(400L, inCart().get(0).priceRAW.longValue());
        assertFalse(inCart().get(0).taxed);

        settingsLocalDB.getInstance().setUserIsUsingPrices(false);
        cart = open(shoppingList.class);
        // With prices off the cost bar is hidden, and edit opens a count dialog instead of a
        // screen.
        assertEquals(View.GONE, cart.findViewById(R.id.bottombar_cost_bg).getVisibility());
        tap(fridge(cart), 0);
        cab(cart, R.id.action_edit);
        ((NumberPicker) dialog().findViewById(R.id.numberPicker)).setValue(5);
        ok();
        assertEquals(5, inCart().get(0).count.intValue());

        tap(fridge(cart), 0);
        cab(cart, R.id.action_bin);
        ok();
        assertTrue(inCart().isEmpty());
        // Binning removes the row from the cart and lists the product as out of stock.
        assertEquals("Butter", lpDB.getInstance().getAllOutOfStockProducts().get(0).name);
    }

    @Test
    public void nothingCheckedWarnsCancelKeepsTheItemAndClearEmptiesTheCart() throws Exception {
        cart("Butter", "5000111000024", 3, 1, 0);
        shoppingList cart = open(shoppingList.class);
        // Each of these three actions, with nothing checked, must show its own warning dialog
        // instead of acting.
        int[][] warnings = {{R.id.action_moveItem, R.string.shoppingList_moveItemDialog_noItemsSelected_title},
                {R.id.action_bin, R.string.shoppingList_binItemDialog_noItemsSelected_title},
                {R.id.action_moveAllItems, R.string.transferAllToStockListDialog_error_nothingChecked_title}};
        for (int[] warning : warnings) {
            menu(cart, warning[0]);
            assertEquals(cart.getString(warning[1]), shadowOf(dialog()).getTitle());
        }
        longPress(fridge(cart), 0);
        menu(cart, R.id.action_moveItem);
        // Cancel in the move dialog leaves the checked row in the cart.
        shadowOf(dialog()).clickOnItem(3); // Cancel
        idle();
        assertEquals(1, inCart().size());
        menu(cart, R.id.action_clear);
        // Clear empties the cart later, so wait for it.
        until(() -> inCart().isEmpty());
    }

    @Test
    public void renamingACartItemRenamesItsCopiesInStock() {
        settingsLocalDB.getInstance().setUserIsUsingPrices(false);
        cart("Butter", "5000111000024", 1, 1, 250);
        // A fridge copy with the same barcode as the cart row.
        Product stock = StandIns.fridgeProduct("Butter");
        stock.barCode = "5000111000024";
        lpDB.getInstance().addProduct(stock, false, true);
        shoppingList cart = open(shoppingList.class);
        tap(fridge(cart), 0);
        cab(cart, R.id.action_edit);
        ((EditText) dialog().findViewById(R.id.e_pname)).setText("Salted butter");
        ok();
        // Renaming through the count dialog, with prices off, renames the fridge copy that shares
        // the barcode.
        assertEquals("Salted butter", lpDB.getInstance().getAllNonDeletedProductsFromLocation(Product.STORAGE_FRIDGE).get(0).displayName());

        settingsLocalDB.getInstance().setUserIsUsingPrices(true);
        cart = open(shoppingList.class);
        tap(fridge(cart), 0);
        cab(cart, R.id.action_edit);
        Activity edit = open(EditProductActivity.class, shadowOf(cart).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.e_pname)).setText("Butter 250g");
        menu(edit, R.id.action_finish);
        // With prices on, renaming through EditProductActivity reaches the fridge copy too.
        assertEquals("Butter 250g", lpDB.getInstance().getAllNonDeletedProductsFromLocation(Product.STORAGE_FRIDGE).get(0).displayName());
    }

    @Test
    public void scanIntoCartOpensTheScannerAndClosesTheCart() {
        Application app = RuntimeEnvironment.getApplication();
        // With camera permission granted, scanning into the cart starts the scanner at once and
        // closes the cart.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shoppingList cart = open(shoppingList.class);
        menu(cart, R.id.action_scanInItemToCart);
        assertEquals(alternateScannerActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
        assertTrue(cart.isFinishing());

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        cart = open(shoppingList.class);
        menu(cart, R.id.action_scanInItemToCart);
        // Denied: no scanner yet; the cart waits, and a granted permission result then starts the
        // scanner and closes the cart.
        assertFalse(cart.isFinishing());
        cart.onRequestPermissionsResult(101010101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(alternateScannerActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
        assertTrue(cart.isFinishing());
    }

    @Test
    public void aMoveDialogRestoredWithoutItsListClosesAndMovesNothing() {
        cart("Milk 1L", "5000111000017", 1, 1, 100);
        // Checks Milk, so both move actions open their dialogs rather than the no-selection
        // warning.
        longPress(fridge(open(shoppingList.class)), 0);
        for (int item : new int[]{R.id.action_moveAllItems, R.id.action_moveItem}) {
            ActivityController<shoppingList> before = Robolectric.buildActivity(shoppingList.class).setup();
            menu(before.get(), item);
            Bundle saved = new Bundle();
            before.saveInstanceState(saved); // then the process is gone
            // The new activity restores only from the bundle, with the dialog's item list gone; it
            // must close the dialog and leave the cart row in place.
            Robolectric.buildActivity(shoppingList.class).setup(saved);
            idle();
            assertEquals(1, inCart().size());
        }
    }

    static ListView fridge(shoppingList cart) {
        return cart.findViewById(R.id.listViewFridge);
    }

    static int rowsOnTab(stockList home, int tab) {
        home.getActionBar().setSelectedNavigationItem(tab);
        idle();
        // Reads the list of the tab fragment that the static field recorded after the selection
        // ran.
        return productTabFragment.lastOrCurrentFragment.listView.getCount();
    }
}
