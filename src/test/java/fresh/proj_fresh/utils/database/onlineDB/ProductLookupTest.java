/*
 * Robolectric tests that send barcode lookups and feedback to the product server started by
 * StandIns, then check the rows left in lpDB and the toasts, dialogs, notifications and alarms
 * that follow. Before each test, setUp calls StandIns.reset and then StandIns.start. The lookups
 * finish on other threads, so each test waits for them with StandIns.waitFor on a database
 * condition or with StandIns.drainSerialTasks. Tests that need an outage stop
 * standin.ProductServer. Tests that need offline scans set the ConnectivityManager shadow's active
 * network to null and restore it afterwards.
 */
package fresh.proj_fresh.utils.database.onlineDB;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.RadioButton;

import fresh.proj_fresh.R;
import fresh.proj_fresh.StandIns;
import fresh.proj_fresh.billing.initBilling;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.stockList.stockList;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.database.onlineDB.feedback.feedbackSubmitter;
import fresh.proj_fresh.utils.pending.dialogs.pending.createItemFromPendingDialog;
import fresh.proj_fresh.utils.scanner.alternateScannerActivity;
import fresh.proj_fresh.utils.scanner.alternateScannerFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Online lookup and feedback against the stand-in product server (stubs/standin/products.tsv). */
@RunWith(RobolectricTestRunner.class)
public class ProductLookupTest {

    /**
     * Robolectric application, used for string resources, system services and deleting the
     * products database.
     */
    private Application app;

    /**
     * reset runs before start so every test begins from the same StandIns state; the application
     * is fetched afterwards.
     */
    @Before
    public void setUp() throws Exception {
        StandIns.reset();
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The typed-barcode path: text goes into editTextBarCode, then the submit button is clicked.
     * The lookup result is awaited by polling the freezer list, not asserted at once.
     */
    @Test
    public void typedBarcodeTheServerKnowsIsAddedToItsTab() throws Exception {
        alternateScannerActivity scanner = Robolectric.buildActivity(alternateScannerActivity.class).setup().get();
        ((EditText) scanner.findViewById(R.id.editTextBarCode)).setText("5000111000048");
        scanner.findViewById(R.id.buttonSubmitBarcode).performClick();
        StandIns.waitFor(() -> !lpDB.getInstance().getAllNonDeletedProductsFromLocation(Product.STORAGE_FREEZER).isEmpty());
        // The first freezer row must be the server's product for this barcode with a count of 1,
        // so one submit adds exactly one unit.
        Product peas = lpDB.getInstance().getAllNonDeletedProductsFromLocation(Product.STORAGE_FREEZER).get(0);
        assertEquals("Garden peas 1kg", peas.name);
        assertEquals(1, peas.count.intValue());
    }

    /**
     * An unknown barcode becomes a pending row and shows the "don't have barcode" toast. Once it
     * is named through createItemFromPendingDialog, a fresh empty database scanning the same
     * barcode gets that name back as an attention item, not as a normal one.
     */
    @Test
    public void unknownScanIsPendingAndItsNamingReachesAnotherInstall() throws Exception {
        new alternateScannerFragment().handleBarcode("4000222000017", false);
        StandIns.waitFor(() -> lpDB.getInstance().numItemsPendingUI() == 1);
        assertEquals(app.getString(R.string.productGet_dontHaveBarCodeToast), ShadowToast.getTextOfLatestToast());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        createItemFromPendingDialog naming = new createItemFromPendingDialog();
        naming.setProduct(lpDB.getInstance().getAllPendingProducts().get(0));
        naming.show(activity.getFragmentManager(), "name");
        // Idling the main looper lets the DialogFragment's show transaction run, so getDialog
        // returns the built AlertDialog.
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) naming.getDialog();
        ((EditText) dialog.findViewById(R.id.editTextProductName)).setText("Oat drink 1L");
        ((RadioButton) dialog.findViewById(R.id.radioButtonFridge)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The naming must reach the server before the local database is wiped, otherwise the
        // second scan would find nothing.
        StandIns.drainSerialTasks();

        // another install: an empty database scans the same barcode
        lpDB.getInstance().close();
        // The database is closed before its file is deleted, and lpDB.getInstance() is then used
        // against the emptied store.
        app.deleteDatabase("ProductsDB");
        StandIns.reset();
        new alternateScannerFragment().handleBarcode("4000222000017", false);
        StandIns.waitFor(() -> lpDB.getInstance().numItemsNeedAttentionUI() == 1);
        assertEquals("Oat drink 1L", lpDB.getInstance().getProductByBarCode("4000222000017").name);
    }

    /**
     * While the server is stopped, the first feedback cannot be delivered. The test expects it to
     * be held and sent with the next post once the server is back. The later productGet for that
     * barcode then returns attention-flagged, and the local feedback queue ends empty.
     */
    @Test
    public void feedbackWaitsWhileTheServerIsDownAndGoesWithTheNextPost() throws Exception {
        standin.ProductServer.stop();
        new feedbackSubmitter("4000222000024", "Rye crackers", "3", "", app).execute();
        // Draining here lets the failed post finish before the server restarts, so its holding is
        // what gets tested.
        StandIns.drainSerialTasks();
        StandIns.start();
        new feedbackSubmitter("4000222000031", "Kefir 500ml", "1", "", app).execute();
        new productGet(app, true, "S", "4000222000024").execute();
        StandIns.drainSerialTasks();
        assertEquals(lpDB.FLAG_ATTENTION_ITEM, lpDB.getInstance().getProductByBarCode("4000222000024").flags.intValue());
        assertTrue(lpDB.getInstance().getFeedbackQueue().isEmpty());
    }

    /**
     * One barcode gets a server guess through feedback, then three barcodes are scanned offline
     * into pending. Firing the ScheduledPendingChecker alarm resolves them: two known products are
     * added and the guessed one needs attention, each reported in its own notification.
     */
    @Test
    public void backgroundLookupResolvesOfflineScansAndNotifiesAddedAndAttentionApart() throws Exception {
        new feedbackSubmitter("4000222000024", "Rye crackers", "3", "", app).execute(); // the server now holds a guess
        StandIns.drainSerialTasks();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline scans.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        for (String barcode : new String[]{"5000111000055", "4000222000024", "5000111000048"})
            new alternateScannerFragment().handleBarcode(barcode, false);
        shadowOf(cm).setActiveNetworkInfo(network);
        assertEquals(3, lpDB.getInstance().numItemsPendingUI().intValue());

        // Scheduling with 0 and then sending the alarm's PendingIntent directly runs the check
        // without moving the clock.
        new ScheduledPendingChecker(0).setAlarm();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        // Idling delivers the broadcast on the main looper, and draining then lets the lookups it
        // starts finish.
        shadowOf(getMainLooper()).idle();
        StandIns.drainSerialTasks();

        assertEquals("Basmati rice 1kg", lpDB.getInstance().getAllNonDeletedProductsFromLocation(Product.STORAGE_CUPBOARD).get(0).name);
        List<String> shown = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            shown.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sorted so the comparison does not depend on the order the notifications were posted.
        Collections.sort(shown);
        assertEquals(Arrays.asList("2 item(s) added!", "Item(s) need your attention"), shown);
    }

    /**
     * With the server down, the scan stays pending while the stock list is open. After restart,
     * advancing the main looper lets the open app's polling resolve it. No alarm exists while the
     * activity runs; one is scheduled only after pause and stop.
     */
    @Test
    public void openAppPollsPendingItemsAndSetsTheAlarmWhenClosed() throws Exception {
        standin.ProductServer.stop();
        new alternateScannerFragment().handleBarcode("5000111000055", true);
        ActivityController<stockList> home = Robolectric.buildActivity(stockList.class).setup();
        StandIns.drainSerialTasks();
        assertEquals(1, lpDB.getInstance().numItemsPendingUI().intValue());

        StandIns.start();
        // idleFor moves Robolectric's main-looper clock 10 seconds, letting delayed main-thread
        // posts of the open stock list come due.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        StandIns.waitFor(() -> lpDB.getInstance().numItemsPendingUI() == 0);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Null means no alarm is scheduled while the app is in the foreground.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        home.pause().stop();
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    /**
     * A lookup made with mode "L" must raise the server's limit-report count by exactly one and
     * must store no product.
     */
    @Test
    public void limitReportAddsNothing() throws Exception {
        // The count is read first so the assertion is relative to whatever the server has already
        // recorded.
        int reports = standin.ProductServer.limitReports();
        new productGet(app, true, "L", "5000111000017").execute();
        StandIns.drainSerialTasks();
        assertEquals(reports + 1, standin.ProductServer.limitReports());
        assertEquals(0, lpDB.getInstance().numRows());
    }

    /**
     * Setting up initBilling against the server is expected to end in the dialog titled with the
     * billing connection-problem string.
     */
    @Test
    public void refusedBillingRecordFailsToFetch() throws Exception {
        Robolectric.buildActivity(initBilling.class).setup();
        StandIns.drainSerialTasks();
        assertEquals(app.getString(R.string.billing_connectionProblemDialog_Title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
