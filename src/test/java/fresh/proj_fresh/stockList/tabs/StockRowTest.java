/*
 * Robolectric tests of the actions on a selected stock-list row: edit, move, bin, bin and reorder,
 * and add to the shopping list. setUp stores one fridge product, Cheddar cheese 400g with count 5
 * and 10 days to its use-by, then launches stockList through a controller kept so tests can pause,
 * resume or recreate it. choose() taps row 0, runs an item of the tab's contextual bar and returns
 * the intent that item started. Tests pass that intent to buildActivity to open
 * EditProductActivity or MoveProductActivity. Results are checked through lpDB by location with
 * at().
 */
package fresh.proj_fresh.stockList.tabs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.view.MotionEvent;
import android.view.View;

import fresh.proj_fresh.R;
import fresh.proj_fresh.StandIns;
import fresh.proj_fresh.products.EditProductActivity;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.stockList.dialogs.moveItem;
import fresh.proj_fresh.stockList.stockList;
import fresh.proj_fresh.utils.database.localDB.MoveProductActivity;
import fresh.proj_fresh.utils.database.localDB.lpDB;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A selected row on the stock list's tab: edit, move, bin and add to the shopping list. */
@RunWith(RobolectricTestRunner.class)
public class StockRowTest {

    /**
     * Kept so tests can pause, resume or recreate the activity.
     */
    private ActivityController<stockList> homeController;
    private stockList home;

    @Before
    public void setUp() throws Exception {
        StandIns.reset();
        StandIns.start();
        Product cheese = new Product("Cheddar cheese 400g");
        cheese.barCode = "5000111000031";
        cheese.flags = lpDB.FLAG_NORMAL;
        cheese.count = 5;
        cheese.location = cheese.suggestedLocation = Product.STORAGE_FRIDGE;
        cheese.generateExpiryFromDays(10);
        lpDB.getInstance().addProduct(cheese, false, true);
        // The product is stored first, so the first list already holds it.
        homeController = Robolectric.buildActivity(stockList.class).setup();
        home = homeController.get();
    }

    @Test
    public void editChangesTheRowInStockMode() throws Exception {
        EditProductActivity edit = Robolectric.buildActivity(EditProductActivity.class, choose(R.id.action_edit)).setup().get();
        // The price field is GONE when editing a stock row.
        assertEquals(View.GONE, edit.findViewById(R.id.editTextPrice).getVisibility());
        // The increment raises the count from 5 to 6.
        tap(edit.findViewById(R.id.button_increment));
        ((EditText) edit.findViewById(R.id.e_notes)).setText("opened");
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 12);
        ((DatePicker) edit.findViewById(R.id.addUseByDatePicker)).updateDate(
                later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.action_finish));
        assertTrue(edit.isFinishing());

        // Pause and resume make the list reload after the edit activity finished.
        homeController.pause().resume();
        shadowOf(getMainLooper()).idle();
        Product cheese = (Product) ((ListView) home.findViewById(R.id.listview)).getAdapter().getItem(0);
        assertEquals(6, cheese.count.intValue());
        assertEquals("opened", cheese.notes);
        assertEquals(12, cheese.getNumberDaysToExpiry().intValue());
    }

    @Test
    public void backAsksToSaveOnlyAfterAChange() throws Exception {
        Intent intent = choose(R.id.action_edit);
        EditProductActivity edit = Robolectric.buildActivity(EditProductActivity.class, intent).setup().get();
        // With nothing changed, back finishes at once without a dialog.
        edit.onBackPressed();
        assertTrue(edit.isFinishing());

        edit = Robolectric.buildActivity(EditProductActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.e_pname)).setText("Mature cheddar");
        edit.onBackPressed();
        // After a change, back shows a save dialog; its positive button saves and finishes.
        assertFalse(edit.isFinishing());
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(edit.isFinishing());
        assertEquals("Mature cheddar", at(Product.STORAGE_FRIDGE).get(0).displayName());
    }

    @Test
    public void moveSplitsTheCountAndTheFreezerResetsTheUseByOfTheMovedPartOnly() throws Exception {
        MoveProductActivity move = Robolectric.buildActivity(MoveProductActivity.class, choose(R.id.action_moveItem)).setup().get();
        ListView places = move.findViewById(R.id.location_list);
        assertEquals(3, places.getAdapter().getCount());
        // Three decrements leave 2 to move, so the fridge keeps 5 − 3 = 3 with its 10 days, and
        // only the moved 2 get the freezer's 30 days.
        for (int i = 0; i < 3; i++) move.findViewById(R.id.button_decrement).performClick();
        places.getChildAt(0).performClick(); // Freezer
        assertTrue(move.isFinishing());
        assertEquals(3, at(Product.STORAGE_FRIDGE).get(0).count.intValue());
        assertEquals(10, at(Product.STORAGE_FRIDGE).get(0).getNumberDaysToExpiry().intValue());
        Product moved = at(Product.STORAGE_FREEZER).get(0);
        assertEquals(2, moved.count.intValue());
        assertEquals(30, moved.getNumberDaysToExpiry().intValue());
    }

    @Test
    public void movingTheWholeCountKeepsOneRowAndItsUseBy() throws Exception {
        MoveProductActivity move = Robolectric.buildActivity(MoveProductActivity.class, choose(R.id.action_moveItem)).setup().get();
        ((ListView) move.findViewById(R.id.location_list)).getChildAt(1).performClick(); // Cupboard
        assertTrue(at(Product.STORAGE_FRIDGE).isEmpty());
        Product moved = at(Product.STORAGE_CUPBOARD).get(0);
        assertEquals(5, moved.count.intValue());
        assertEquals(10, moved.getNumberDaysToExpiry().intValue());
    }

    @Test
    public void binOnlyDeletesTheRow() throws Exception {
        choose(R.id.action_bin);
        // Item 0 of the bin dialog bins the row and confirms it with a toast.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(getMainLooper()).idle();
        assertTrue(at(Product.STORAGE_FRIDGE).isEmpty());
        assertEquals(home.getString(R.string.home_binItemToast_ConfirmBinned), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void binAndOrderMoreMovesItToTheShoppingList() throws Exception {
        choose(R.id.action_bin);
        // Item 1 opens the add-to-cart dialog with the name filled in; the increment turns 1 into
        // 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(getMainLooper()).idle();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cheddar cheese 400g", ((EditText) add.findViewById(R.id.addCartItemEditTextProductInput)).getText().toString());
        tap(add.findViewById(R.id.button_increment));
        ok(add);
        assertTrue(at(Product.STORAGE_FRIDGE).isEmpty());
        assertEquals(2, at(Product.STORAGE_SHOP_LIST).get(0).count.intValue());
    }

    @Test
    public void addToShoppingListTakesAQuantityFrom1To99() throws Exception {
        choose(R.id.action_addToShoplist);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        EditText qty = add.findViewById(R.id.editTextProductQTY);
        assertEquals("1", qty.getText().toString());
        // 100 and 0 are both rejected and the field returns to "1", so only 1 to 99 is accepted.
        qty.setText("100");
        assertEquals("1", qty.getText().toString());
        qty.setText("0");
        assertEquals("1", qty.getText().toString());
        qty.setText("99");
        // At 99 the increment leaves the value at 99, and the decrement then gives 98.
        tap(add.findViewById(R.id.button_increment));
        assertEquals("99", qty.getText().toString());
        tap(add.findViewById(R.id.button_decrement));
        ok(add);
        assertEquals(98, at(Product.STORAGE_SHOP_LIST).get(0).count.intValue());
        // Adding to the shopping list leaves the fridge count at 5.
        assertEquals(5, at(Product.STORAGE_FRIDGE).get(0).count.intValue());
    }

    @Test
    public void upAsksToSaveFirst() throws Exception {
        EditProductActivity edit = Robolectric.buildActivity(EditProductActivity.class, choose(R.id.action_edit)).setup().get();
        ((EditText) edit.findViewById(R.id.e_notes)).setText("opened");
        // handled here, so Android does not also navigate up to a declared parent
        assertTrue(edit.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertFalse(edit.isFinishing());
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(edit.isFinishing());
        assertEquals("opened", at(Product.STORAGE_FRIDGE).get(0).notes);
    }

    @Test
    public void moveDialogStillMovesAfterRotation() throws Exception {
        // The dialog is filled and shown directly, then the activity is recreated; picking Freezer
        // on the new dialog must still move the product.
        moveItem dialog = new moveItem();
        dialog.productToBeMoved = at(Product.STORAGE_FRIDGE).get(0);
        dialog.givenActivity = home;
        dialog.show(home.getFragmentManager(), "move");
        shadowOf(getMainLooper()).idle();
        home = homeController.recreate().get();
        shadowOf(getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Freezer
        shadowOf(getMainLooper()).idle();
        assertEquals(1, at(Product.STORAGE_FREEZER).size());
        // The toast is the moved message followed by the freezer name.
        assertEquals(home.getString(R.string.moveItem_itemMovedToast) + home.getString(R.string.freezer), ShadowToast.getTextOfLatestToast());
    }

    /** Taps the tab's first row and the given item of the contextual action bar it opens. */
    private Intent choose(int action) {
        ListView list = home.findViewById(R.id.listview);
        shadowOf(list).performItemClick(0);
        // The tab fragment is reached through its static lastOrCurrentFragment, whose mActionMode
        // holds the opened bar.
        productTabFragment tab = productTabFragment.lastOrCurrentFragment;
        tab.mActionMode.getMenu().performIdentifierAction(action, 0);
        shadowOf(getMainLooper()).idle();
        // Returns null for actions that start no activity, such as bin.
        return shadowOf(home).getNextStartedActivity();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static void tap(View button) {
        // Sends a DOWN event, then an UP event at (0, 0), so the view gets a full touch.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static List<Product> at(int location) {
        // Only products that are not deleted count, so binned rows drop out.
        return lpDB.getInstance().getAllNonDeletedProductsFromLocation(location);
    }
}
