/*
 * Robolectric tests of the stock list's two bottom bars. One counts pending scans made offline;
 * the other counts attention items, which are scans the server answers only with another install's
 * guess. Each bar opens a list dialog, and from there the naming dialog or the feedback form.
 * scanOffline and guessedScan create the items, then openHome builds stockList. Bars and rows are
 * clicked, and every dialog is fetched through ShadowDialog.getLatestDialog after the main looper
 * idles. name fills in and confirms the naming dialog; lookup reads the server's current answer
 * straight over HTTP.
 */
package fresh.proj_fresh.utils.pending;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import fresh.proj_fresh.R;
import fresh.proj_fresh.StandIns;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.stockList.stockList;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.database.onlineDB.feedback.feedbackSubmitter;
import fresh.proj_fresh.utils.scanner.alternateScannerActivity;
import fresh.proj_fresh.utils.scanner.alternateScannerFragment;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Pending and attention items: the stock list's bars, their dialogs and naming (stand-in server). */
@RunWith(RobolectricTestRunner.class)
public class PendingTest {

    /**
     * Set by openHome; openBar reads it, so openHome must run first.
     */
    private stockList home;

    @Before
    public void setUp() throws Exception {
        StandIns.reset();
        StandIns.start();
    }

    /**
     * Two offline scans show as "2 item(s) waiting" in the bar. Deleting the second row leaves
     * one, and naming that one closes the list and hides the bar. The deleted barcode is not
     * removed: it stays in lpDB flagged FLAG_DELETED_NO_NAME.
     */
    @Test
    public void pendingScansAreCountedListedDiscardedAndNamed() throws Exception {
        scanOffline(false, "4000333000012", "4000333000029");
        openHome();
        TextView bar = home.findViewById(R.id.listviewbottombar);
        assertEquals("2 item(s) waiting to be looked up", bar.getText().toString());

        AlertDialog list = openBar(R.id.bottombar_bg);
        ListView rows = list.findViewById(R.id.pending_listview);
        // Row index 1 is the second pending row, which the last assertion shows belongs to the
        // barcode ending 029.
        rows.getChildAt(1).findViewById(R.id.pending_action_delete).performClick();
        assertEquals(1, rows.getAdapter().getCount());
        AlertDialog naming = openNaming(rows);
        name(naming, "Oat drink", R.id.radioButtonFridge);

        assertFalse(list.isShowing());
        assertEquals(View.GONE, bar.getVisibility());
        Product named = (Product) ((ListView) home.findViewById(R.id.listview)).getAdapter().getItem(0);
        assertEquals("Oat drink", named.displayName());
        assertEquals(lpDB.FLAG_DELETED_NO_NAME, lpDB.getInstance().getProductByBarCode("4000333000029").flags.intValue());
    }

    /**
     * The same barcode is scanned once into stock and once into the cart. OK with a blank name
     * sets an error on the name field; OK with a name but no place sets an error on the storage
     * label. In both cases the dialog stays open and both rows stay pending. Naming with the
     * freezer fixes both rows.
     */
    @Test
    public void namingNeedsANameAndAPlaceAndKeepsCartRowsInTheCart() throws Exception {
        scanOffline(false, "4000333000036");
        scanOffline(true, "4000333000036");
        openHome();
        AlertDialog naming = openNaming((ListView) openBar(R.id.bottombar_bg).findViewById(R.id.pending_listview));
        EditText nameField = naming.findViewById(R.id.editTextProductName);
        TextView placeLabel = naming.findViewById(R.id.textViewStorageLocationLabel);

        naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(home.getString(R.string.createItemFromPendingDialog_error_nameBlank), nameField.getError().toString());
        nameField.setText("Frozen berries");
        naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(home.getString(R.string.createItemFromPendingDialog_error_missingStorageLocation), placeLabel.getError().toString());
        assertTrue(naming.isShowing());
        // Both scans of the barcode are still pending after the two refused attempts.
        assertEquals(2, lpDB.getInstance().numItemsPendingUI().intValue());

        name(naming, "Frozen berries", R.id.radioButtonFreezer);
        List<Product> rows = lpDB.getInstance().getProductsByBarCode("4000333000036");
        // Expected expiry is today plus 30 days in LocalDate's ISO text form, the form row.expiry
        // is compared in.
        String in30Days = LocalDate.now().plusDays(30).toString();
        assertEquals(Product.STORAGE_FREEZER, rows.get(0).location);
        assertEquals(Product.STORAGE_SHOP_LIST, rows.get(1).location);
        // Only the first two rows are checked; subList throws if fewer than two rows came back.
        for (Product row : rows.subList(0, 2)) {
            assertEquals(lpDB.FLAG_NORMAL, row.flags.intValue());
            assertEquals("Frozen berries", row.displayName());
            assertEquals(in30Days, row.expiry);
        }
    }

    /**
     * Describing an attention item in the feedback form sends that text to the server, whose
     * answer then begins with the new guess. The form then opens the naming dialog prefilled with
     * the description. Picking a place finishes it, so the bar hides and the row's flag becomes
     * normal.
     */
    @Test
    public void attentionItemIsDescribedToTheServerThenNamed() throws Exception {
        guessedScan("4000333000043");
        openHome();
        assertEquals("1 item(s) need your attention", ((TextView) home.findViewById(R.id.listviewbottombar2)).getText().toString());

        AlertDialog list = openBar(R.id.bottombar2_bg);
        AlertDialog form = openForm(list, 0);
        ((EditText) form.findViewById(R.id.submissionform_edittext_description)).setText("Soy yoghurt 500g");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIns.drainSerialTasks();
        // The reply is tab-separated; only its start is compared, so later fields are not checked.
        assertTrue(lookup("4000333000043").startsWith("guess\tSoy yoghurt 500g"));

        // The naming dialog opened by the form is the latest dialog, not one the test opened
        // itself.
        AlertDialog naming = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Soy yoghurt 500g", ((EditText) naming.findViewById(R.id.editTextProductName)).getText().toString());
        name(naming, null, R.id.radioButtonFridge);
        assertFalse(list.isShowing());
        assertEquals(View.GONE, home.findViewById(R.id.bottombar2_bg).getVisibility());
        assertEquals(lpDB.FLAG_NORMAL, lpDB.getInstance().getProductByBarCode("4000333000043").flags.intValue());
    }

    /**
     * A blank description gets the nameBlank error and "ab" gets the tooShort error; the form
     * stays open and the server's guess is left unchanged. After one of two items is named, the
     * attention list stays open with one item left.
     */
    @Test
    public void formRefusesShortDescriptionsAndListStaysWhileItemsRemain() throws Exception {
        guessedScan("4000333000050");
        guessedScan("4000333000067");
        openHome();
        AlertDialog list = openBar(R.id.bottombar2_bg);
        AlertDialog form = openForm(list, 0);
        EditText description = form.findViewById(R.id.submissionform_edittext_description);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(home.getString(R.string.attentionFeedbackForm_error_nameBlank), description.getError().toString());
        description.setText("ab");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(home.getString(R.string.attentionFeedbackForm_error_nameTooShort), description.getError().toString());
        assertTrue(form.isShowing());
        // Confirms the refused submissions sent nothing, since the server still holds the guess
        // made by guessedScan.
        assertTrue(lookup("4000333000050").startsWith("guess\tGuess 4000333000050"));

        description.setText("Rice cakes");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIns.drainSerialTasks();
        name((AlertDialog) ShadowDialog.getLatestDialog(), null, R.id.radioButtonCupboard);
        assertTrue(list.isShowing());
        assertEquals(1, lpDB.getInstance().numItemsNeedAttentionUI().intValue());
    }

    /** Scans the barcodes with no connection, into the stock or (cart) the shopping list. */
    private static void scanOffline(boolean cart, String... barcodes) {
        // The network is nulled only for the scans and restored at the end, so later lookups in
        // the test go online.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // cartOverride is static, so it is set back to false afterwards, or later scans in any
        // test would also go to the cart.
        alternateScannerActivity.cartOverride = cart;
        for (String barcode : barcodes) new alternateScannerFragment().handleBarcode(barcode, false);
        alternateScannerActivity.cartOverride = false;
        shadowOf(cm).setActiveNetworkInfo(network);
    }

    /** Another install names the barcode, so this install's scan gets the server's guess. */
    private static void guessedScan(String barcode) throws Exception {
        // Feedback from a notional other device gives the server a name to return as its guess for
        // this barcode.
        new feedbackSubmitter(barcode, "Guess " + barcode, "1", "", RuntimeEnvironment.getApplication()).execute();
        StandIns.drainSerialTasks();
        // The wait is relative to this count, so the helper can be called several times in one
        // test.
        int before = lpDB.getInstance().numItemsNeedAttentionUI();
        new alternateScannerFragment().handleBarcode(barcode, false);
        StandIns.waitFor(() -> lpDB.getInstance().numItemsNeedAttentionUI() == before + 1);
    }

    private void openHome() throws Exception {
        home = Robolectric.buildActivity(stockList.class).setup().get();
        // Draining lets the stock list's startup tasks finish before the bars are read.
        StandIns.drainSerialTasks();
    }

    private AlertDialog openBar(int bar) {
        home.findViewById(bar).performClick();
        // Idling runs the click's main-thread work so the dialog is shown before it is fetched.
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static AlertDialog openNaming(ListView rows) {
        // Always acts on the first visible row of the pending list.
        rows.getChildAt(0).findViewById(R.id.pending_action_addInfo).performClick();
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static AlertDialog openForm(AlertDialog list, int row) {
        ((ListView) list.findViewById(R.id.pending_listview)).getChildAt(row).findViewById(R.id.attention_action_addInfo).performClick();
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Fills in the naming dialog (name null keeps what it shows) and presses OK. */
    private static void name(AlertDialog naming, String name, int place) throws Exception {
        // A null name leaves the field as the dialog filled it, as after the feedback form.
        if (name != null) ((EditText) naming.findViewById(R.id.editTextProductName)).setText(name);
        ((RadioButton) naming.findViewById(place)).setChecked(true);
        naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIns.drainSerialTasks();
        // The dialog must close, so callers only pass a name and place the dialog accepts.
        assertFalse(naming.isShowing());
    }

    /** What the stand-in server now answers for the barcode. */
    private static String lookup(String barcode) throws Exception {
        // The server's base URL comes from the fresh.productServer system property.
        // try-with-resources closes the stream even if reading fails.
        try (InputStream in = new URL(System.getProperty("fresh.productServer") + "lookup?barcode=" + barcode + "&mode=S&device=t").openStream()) {
            // The \A delimiter makes the whole reply one token; next() throws if the reply is
            // empty.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
