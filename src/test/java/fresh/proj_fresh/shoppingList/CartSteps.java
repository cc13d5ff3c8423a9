package fresh.proj_fresh.shoppingList;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import fresh.proj_fresh.R;
import fresh.proj_fresh.StandIns;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.stockList.stockList;
import fresh.proj_fresh.utils.database.localDB.lpDB;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Steps the shopping list tests share: the app opened at its launcher, cart rows, menus, dialogs. */
public class CartSteps {

    public static void start() throws Exception {
        StandIns.reset();
        open(stockList.class);
    }

    /** A cart row as addCartProduct leaves it. */
    public static void cart(String name, String barcode, int count, int place, long price) {
        Product p = new Product(name);
        p.barCode = barcode;
        p.count = count;
        p.location = Product.STORAGE_SHOP_LIST;
        p.flags = lpDB.FLAG_NORMAL;
        p.suggestedLocation = place;
        p.suggestedExpiry = 5;
        p.priceRAW = price;
        p.taxed = true;
        p.beingEdited = false;
        lpDB.getInstance().addProduct(p, false, true);
    }

    public static List<Product> inCart() {
        return lpDB.getInstance().getAllNonDeletedProductsFromLocation(Product.STORAGE_SHOP_LIST);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets threads and timed posts run until the condition holds (at most ~20 s). */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.call());
    }

    public static <T extends Activity> T open(Class<T> screen, Intent... started) {
        T activity = Robolectric.buildActivity(screen, started.length > 0 ? started[0] : null).setup().get();
        idle();
        return activity;
    }

    /** Clicks an options menu item and opens the screen it starts. */
    public static <T extends Activity> T follow(Activity from, int menuItem, Class<T> screen) {
        shadowOf(from).clickMenuItem(menuItem);
        return open(screen, shadowOf(from).getNextStartedActivity());
    }

    public static void menu(Activity screen, int item) {
        shadowOf(screen).clickMenuItem(item);
        idle();
    }

    public static void longPress(ListView list, int row) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        idle();
    }

    /** Opens the cart and long-presses every row, which checks them all. */
    public static shoppingList checkAll() {
        shoppingList cart = open(shoppingList.class);
        for (int id : new int[]{R.id.listViewFridge, R.id.listViewFreezer, R.id.listViewCupboard}) {
            ListView section = cart.findViewById(id);
            for (int i = 0; i < section.getCount(); i++) longPress(section, 0); // checked rows sort last
        }
        return cart;
    }

    public static void tap(ListView list, int row) {
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
    }

    /** Clicks an item of the contextual action bar the screen or fragment keeps in mActionMode. */
    public static void cab(Object screen, int item) {
        ((ActionMode) ReflectionHelpers.getField(screen, "mActionMode")).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    public static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The search field the screen or fragment keeps in sV after building its options menu. */
    public static SearchView search(Object screen) {
        return ReflectionHelpers.getField(screen, "sV");
    }
}
