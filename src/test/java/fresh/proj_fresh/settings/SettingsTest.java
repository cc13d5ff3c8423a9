package fresh.proj_fresh.settings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import fresh.proj_fresh.R;
import fresh.proj_fresh.StandIns;
import fresh.proj_fresh.settings.localDB.settingsLocalDB;
import fresh.proj_fresh.stockList.stockList;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The settings page: prices, tax, currency and scanner options, and the prompt on leaving. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Read back after the page finishes, to see what was actually written.
     */
    private settingsLocalDB stored;

    @Before
    public void setUp() throws Exception {
        StandIns.reset();
        StandIns.start();
        stored = settingsLocalDB.getInstance();
        stored.loadAllSettings(); // the settings row stockList seeds on the first start
    }

    @Test
    public void settingsFromTheDrawerAreSavedWhenLeaving() {
        stockList home = Robolectric.buildActivity(stockList.class).setup().get();
        // Each drawer row labelled "Settings" is clicked; the next started intent must target
        // settings, and the page is built from that intent.
        ViewGroup drawer = home.findViewById(R.id.left_drawer_list_view);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView label = drawer.getChildAt(i).findViewById(R.id.drawer_list_item_text);
            if (label != null && label.getText().toString().equals("Settings")) drawer.getChildAt(i).performClick();
        }
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(settings.class.getName(), opened.getComponent().getClassName());

        settings page = Robolectric.buildActivity(settings.class, opened).setup().get();
        edit(page);
        page.onBackPressed();
        // Edits are pending, so Back shows a save prompt instead of finishing; its positive button
        // saves.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertTrue(page.isFinishing());
        assertEdited();
    }

    @Test
    public void leavingUnchangedAsksNothingAndDiscardKeepsTheStoredValues() {
        settings page = Robolectric.buildActivity(settings.class).setup().get();
        page.onBackPressed();
        assertTrue(page.isFinishing());
        // With no edits, Back finishes directly and shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        page = Robolectric.buildActivity(settings.class).setup().get();
        ((EditText) page.findViewById(R.id.editTextTax)).setText("7.5");
        page.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(page.isFinishing());
        // The negative button discards the typed 7.5, so the tax stays at the seeded 0 and prices
        // stay on.
        assertEquals(0.0, stored.getTaxRate(), 0);
        assertTrue(stored.getUserIsUsingPrices());
    }

    @Test
    public void editsSurviveRotationAndDoneSavesWithoutAsking() {
        ActivityController<settings> controller = Robolectric.buildActivity(settings.class).setup();
        edit(controller.get());
        // Recreating the activity keeps unsaved edits on screen: the tax field reads back as 20.0
        // rather than the typed 20, and nothing is stored yet.
        settings page = controller.recreate().get();
        shadowOf(getMainLooper()).idle();
        assertEquals("20.0", ((EditText) page.findViewById(R.id.editTextTax)).getText().toString());
        assertEquals(0.0, stored.getTaxRate(), 0);

        // Done saves the pending edits with no prompt.
        shadowOf(page).clickMenuItem(R.id.action_finish);
        assertTrue(page.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertEdited();
    }

    @Test
    public void upAsksBeforeLeavingAndATaxThatIsNoNumberSavesNone() {
        stored.setTaxRate(5.0);
        settings page = Robolectric.buildActivity(settings.class).setup().get();
        ((EditText) page.findViewById(R.id.editTextTax)).setText(".");
        // Up is handled, returning true, but with an edit pending it only prompts.
        assertTrue(page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertFalse(page.isFinishing());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(page.isFinishing());
        // Saving a tax of "." stores 0, replacing the earlier 5.0.
        assertEquals(0.0, stored.getTaxRate(), 0);

        page = Robolectric.buildActivity(settings.class).setup().get();
        ((EditText) page.findViewById(R.id.editTextTax)).setText("  ");
        // A blank tax saved through Done also stores 0.
        shadowOf(page).clickMenuItem(R.id.action_finish);
        assertTrue(page.isFinishing());
        assertEquals(0.0, stored.getTaxRate(), 0);
    }

    @Test
    public void rupeesAreShownFromPaiseLikeOtherCurrencies() {
        settings page = Robolectric.buildActivity(settings.class).setup().get();
        Spinner currencies = page.findViewById(R.id.spinner);
        // Each currency entry shows a sample amount of 1,000.00; the rupee entry at position 4
        // must show the same amount, after its symbol and code.
        assertTrue(currencies.getItemAtPosition(3).toString().endsWith("1,000.00"));
        assertEquals("₹ INR ₹ 1,000.00", currencies.getItemAtPosition(4).toString());
    }

    /** Prices off, 20 % tax, euros, focus mode B, no beep, not continuous. */
    private static void edit(settings page) {
        ((Switch) page.findViewById(R.id.usePricesSwitch)).performClick();
        ((EditText) page.findViewById(R.id.editTextTax)).setText("20");
        ((Spinner) page.findViewById(R.id.spinner)).setSelection(1);
        ((Spinner) page.findViewById(R.id.spinnerAutoFocus)).setSelection(1);
        ((Switch) page.findViewById(R.id.switchBeep)).performClick();
        ((Switch) page.findViewById(R.id.switchContinuous)).performClick();
        // Spinner selection listeners are posted to the main thread rather than called at once, so
        // they run here.
        shadowOf(getMainLooper()).idle();
    }

    private void assertEdited() {
        assertFalse(stored.getUserIsUsingPrices());
        assertEquals(20.0, stored.getTaxRate(), 0);
        // Currency spinner position 1 is stored as the fr_FR locale.
        assertEquals(new Locale("fr", "FR"), stored.getCurrencyLocale());
        // Focus spinner position 1 is stored as mode 1.
        assertEquals(1, stored.getScannerMode().intValue());
        assertFalse(stored.getScannerBeeps());
        assertFalse(stored.getScannerAlwaysContinuous());
        // edit never touches vibration, so it keeps its default of on.
        assertTrue(stored.getScannerVibrates());
    }
}
