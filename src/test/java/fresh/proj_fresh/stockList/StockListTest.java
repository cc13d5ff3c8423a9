/*
 * Robolectric tests of stockList, the launcher screen. They cover its tabs per storage place and
 * rows sorted by days to use-by, the pending and attention bars, the navigation drawer, XLS export
 * through FileProvider, the back-press count, and barcode sending on row select. setUp resets
 * StandIns and clears FileProvider's static path cache. Each test stores products in lpDB with
 * add(), then calls launch(), which builds the activity from the package's launch intent and idles
 * the main looper. rows() and text() read the views only after that idle.
 */
package fresh.proj_fresh.stockList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import fresh.proj_fresh.R;
import fresh.proj_fresh.StandIns;
import fresh.proj_fresh.help.help;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.settings.localDB.settingsLocalDB;
import fresh.proj_fresh.utils.NavStackHandler;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.pending.dialogs.attention.attentionDialog;
import fresh.proj_fresh.utils.pending.dialogs.pending.pendingDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start screen: tabs, rows, bars, drawer, XLS export, back presses and the Bluetooth barcode. */
@RunWith(RobolectricTestRunner.class)
public class StockListTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        StandIns.reset();
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the paths of an earlier test's files dir
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    @Test
    public void startShowsEachPlaceSortedByUseByWithDaysLeft() {
        // The days argument sets each product's use-by relative to today.
        add("Milk", "11", Product.STORAGE_FRIDGE, 5, lpDB.FLAG_NORMAL);
        add("Yoghurt", "12", Product.STORAGE_FRIDGE, 2, lpDB.FLAG_NORMAL);
        // The "$ " prefix is not shown, so the row reads "Ham -1", and the expired product sorts
        // first.
        add("$ Ham", "13", Product.STORAGE_FRIDGE, -1, lpDB.FLAG_NORMAL);
        add("Peas", "14", Product.STORAGE_FREEZER, 30, lpDB.FLAG_NORMAL);
        stockList home = launch();

        assertTrue(app instanceof mApplication);
        // Three tabs; the first one shows the fridge, and tab 1 shows the freezer.
        assertEquals(3, home.getActionBar().getTabCount());
        assertEquals("Ham -1|Yoghurt 2|Milk 5|", rows(home));
        // With no pending or attention items, both bottom bars are GONE.
        assertEquals(View.GONE, home.findViewById(R.id.bottombar_bg).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.bottombar2_bg).getVisibility());

        home.getActionBar().setSelectedNavigationItem(1);
        idle();
        assertEquals("Peas 30|", rows(home));
    }

    @Test
    public void pendingAndAttentionBarsCountTheirItemsAndOpenTheirDialogs() {
        add("Milk", "11", Product.STORAGE_FRIDGE, 5, lpDB.FLAG_NORMAL);
        // An item with no name, FLAG_NO_NAME and location 0 counts only in the pending bar; the
        // two FLAG_ATTENTION_ITEM products count in the attention bar and are not shown as rows.
        add("", "21", 0, 0, lpDB.FLAG_NO_NAME);
        add("Oat drink", "22", Product.STORAGE_FRIDGE, 3, lpDB.FLAG_ATTENTION_ITEM);
        add("Kefir", "23", Product.STORAGE_FRIDGE, 3, lpDB.FLAG_ATTENTION_ITEM);
        stockList home = launch();

        assertEquals("1 item(s) waiting to be looked up", text(home, R.id.listviewbottombar));
        assertEquals("2 item(s) need your attention", text(home, R.id.listviewbottombar2));
        // one blank row per bar keeps the last product above them
        assertEquals("Milk 5| | |", rows(home));

        home.findViewById(R.id.bottombar_bg).performClick();
        home.findViewById(R.id.bottombar2_bg).performClick();
        idle();
        assertTrue(home.getFragmentManager().findFragmentByTag(attentionDialog.fragmentTag) instanceof attentionDialog);
        // The attention dialog is found by its tag; the pending dialog is the second fragment in
        // the manager's list.
        assertTrue(home.getFragmentManager().getFragments().get(1) instanceof pendingDialog);
    }

    @Test
    public void drawerRowsOpenTheirPages() {
        stockList home = launch();
        // android.R.id.home opens the drawer, but its slide only advances when computeScroll runs.
        shadowOf(home).clickMenuItem(android.R.id.home);
        DrawerLayout drawerLayout = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        // Up to 100 steps of 20 ms, two seconds of looper time, are allowed for the drawer to
        // open.
        for (int i = 0; i < 100 && !drawerLayout.isDrawerOpen(Gravity.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawerLayout.computeScroll(); // what each drawn frame does
        }
        assertTrue(drawerLayout.isDrawerOpen(Gravity.START));

        ListView drawer = (ListView) home.findViewById(R.id.left_drawer_list_view);
        StringBuilder opened = new StringBuilder();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            drawer.getAdapter().getView(i, null, drawer).performClick();
            // Clicking each drawer row's view must start exactly one activity.
            Intent next = shadowOf(app).getNextStartedActivity();
            // An intent with a component is recorded by its short class name; an implicit one is
            // recorded as its action and data.
            opened.append(next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction() + " " + next.getData()).append('|');
        }
        assertEquals(".billing.introPage|.stockList.stockList|.shoppingList.shoppingList|.utils.driveSync.syncSettingsPage|"
                + ".help.help|.settings.settings|android.intent.action.VIEW https://play.google.com/store/apps/details?id=fresh.proj_fresh|",
                opened.toString());

        // The help page hosts a PreferenceFragment whose first entry must be titled "Stock list".
        help page = Robolectric.buildActivity(help.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) page.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("Stock list", fragment.getPreferenceScreen().getPreference(0).getTitle().toString());

        settingsLocalDB.getInstance().giveUserPremium();
        // After premium is granted, a fresh launch rebuilds the drawer so that row 0 carries the
        // premium title.
        drawer = (ListView) launch().findViewById(R.id.left_drawer_list_view);
        View premiumRow = drawer.getAdapter().getView(0, null, drawer);
        assertEquals("Fresh Premium", ((TextView) ((ViewGroup) premiumRow).getChildAt(0)).getText().toString());
    }

    @Test
    public void xlsExportIsSharedThroughTheFileProvider() throws Exception {
        add("Milk", "11", Product.STORAGE_FRIDGE, 5, lpDB.FLAG_NORMAL);
        add("Yoghurt", "12", Product.STORAGE_FRIDGE, 2, lpDB.FLAG_NORMAL);
        add("Peas", "14", Product.STORAGE_FREEZER, 30, lpDB.FLAG_NORMAL);
        stockList home = launch();
        shadowOf(home).clickMenuItem(R.id.action_view_xls);

        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The export is shared as a content URI under the app's FileProvider authority, pointing
        // at shared/Fresh_Stocklist.xls in the files dir.
        assertEquals("content://com.fresh.proj_fresh.fp/shared/Fresh_Stocklist.xls", view.getDataString());
        assertEquals("application/vnd.ms-excel", view.getType());
        try (InputStream in = new FileInputStream(new File(app.getFilesDir(), "shared/Fresh_Stocklist.xls"))) {
            HSSFWorkbook book = new HSSFWorkbook(in);
            Sheet fridge = book.getSheet("Fridge");
            // Rows 0 and 1 are headers, so data starts at row 2, sorted by days left: Yoghurt at 2
            // before Milk at 5.
            assertEquals("Yoghurt", fridge.getRow(2).getCell(0).getStringCellValue());
            assertEquals("Milk", fridge.getRow(3).getCell(0).getStringCellValue());
            assertEquals("Peas", book.getSheet("Freezer").getRow(2).getCell(0).getStringCellValue());
            // The Cupboard sheet has no products, so only its fixed rows count.
            assertEquals(4, book.getSheet("Cupboard").getPhysicalNumberOfRows()); // headers, blank, footer
        }
    }

    @Test
    public void xlsExportWithNoViewerOffersTheInstall() {
        // checkActivities(true) makes startActivity fail for any intent nothing resolves; only a
        // browser for https VIEW is registered, so the XLS viewer is missing.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

        stockList home = launch();
        shadowOf(home).clickMenuItem(R.id.action_view_xls);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This feature needs Google Sheets", shadowOf(dialog).getMessage().toString());
        // no store app either: the store page opens in the browser
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle() lets the button's work run before the started intent is read.
        idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.apps.docs.editors.sheets",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void thirdBackPressWithinTenSecondsGoesHome() throws Exception {
        // timer is a private static of NavStackHandler, so it is read through reflection; a
        // non-null value means presses are still counted.
        Field timer = NavStackHandler.class.getDeclaredField("timer");
        timer.setAccessible(true);
        if (timer.get(null) != null) {
            NavStackHandler.reset(); // presses left by an earlier test
        }
        stockList home = launch();
        home.onBackPressed();
        home.onBackPressed();
        // Two presses start nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        home.onBackPressed();
        // The third press starts an intent with the HOME category.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // The timer runs on real time, so the loop sleeps in 100 ms steps for up to 15 seconds
        // until it clears.
        for (int i = 0; i < 150 && timer.get(null) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(timer.get(null));
        home.onBackPressed();
        home.onBackPressed();
        // After the timer clears, the count starts again, so two presses start nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        NavStackHandler.reset(); // leave no presses to later tests
    }

    @Test
    public void selectingARowSendsItsBarcodeToThePairedDevice() throws Exception {
        add("Milk", "5000111000017", Product.STORAGE_FRIDGE, 5, lpDB.FLAG_NORMAL);
        BluetoothDevice device = StandIns.pairedDevice();
        stockList home = launch();

        // Selecting the row must send its barcode to the paired device.
        shadowOf((ListView) home.findViewById(R.id.listview)).performItemClick(0);
        assertEquals("5000111000017", StandIns.barcodeSentTo(device));
    }

    @Test
    public void theListIsCreatedOnceAndKeepsItsBillingConnectionWhenItOpensTheScannerOrTheCart() {
        // A one-element array lets the anonymous callback change the count.
        final int[] created = {0};
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle state) { created[0]++; }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            public void onActivityDestroyed(Activity a) { }
        });
        // The camera is granted so that the scanner action starts the scanner activity.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        stockList home = launch();
        // Only stockList is created by the launch.
        assertEquals(1, created[0]);

        shadowOf(home).clickMenuItem(R.id.action_addItem);
        shadowOf(home).clickMenuItem(R.id.action_goToCart);
        // The permission result, under this request code, starts the scanner again, which is the
        // third intent checked.
        home.onRequestPermissionsResult(101010101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(".utils.scanner.alternateScannerActivity", shadowOf(app).getNextStartedActivity().getComponent().getShortClassName());
        assertEquals(".shoppingList.shoppingList", shadowOf(app).getNextStartedActivity().getComponent().getShortClassName());
        assertEquals(".utils.scanner.alternateScannerActivity", shadowOf(app).getNextStartedActivity().getComponent().getShortClassName());
        // No service connection was unbound, so the billing connection stays open while other
        // screens start.
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
    }

    private stockList launch() {
        // The launch intent gives the activity the same intent a launcher start would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        stockList home = Robolectric.buildActivity(stockList.class, launch).setup().get();
        idle();
        return home;
    }

    /**
     * Stores a product with count 1, using one location for location and suggestedLocation, and
     * one day count for the suggested expiry and the generated use-by.
     */
    private static void add(String name, String barcode, int location, int days, int flags) {
        Product p = new Product(name);
        p.barCode = barcode;
        p.location = location;
        p.suggestedLocation = location;
        p.suggestedExpiry = days;
        p.generateExpiryFromDays(days);
        p.count = 1;
        p.flags = flags;
        lpDB.getInstance().addProduct(p, false, true);
    }

    /** The shown list as "name days|" per row. */
    private static String rows(stockList home) {
        ListView list = (ListView) home.findViewById(R.id.listview);
        StringBuilder shown = new StringBuilder();
        // getChildCount counts only laid-out rows, so blank rows show up as " |" entries.
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.append(text(list.getChildAt(i), R.id.productName)).append(' ')
                    .append(text(list.getChildAt(i), R.id.ExpiryTime)).append('|');
        }
        return shown.toString();
    }

    /**
     * Searches the whole decor view, so it finds views outside the list, such as the bars.
     */
    private static String text(stockList home, int id) {
        return text(home.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs the main-looper tasks that are due now; delayed ones wait.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
