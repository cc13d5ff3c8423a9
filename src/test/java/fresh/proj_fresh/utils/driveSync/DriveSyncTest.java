/*
 * Robolectric tests of Google Drive sync. Sign-in goes through syncSettingsPage and
 * authorizationREST. The results are checked with a separate Drive client aimed at
 * Networking.driveRootUrl(), which lists an account's files by title and reads product names out
 * of a downloaded ProductsDB. Sync runs on background threads, so every check goes through
 * waitFor. waitFor sleeps in real time and advances the main looper in turn until a Callable built
 * by driveHas, driveProductsInclude or logged returns true, or a minute passes. signIn and start
 * walk the activity chain and assert that each started intent targets the expected class.
 */
package fresh.proj_fresh.utils.driveSync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import fresh.proj_fresh.R;
import fresh.proj_fresh.StandIns;
import fresh.proj_fresh.settings.localDB.settingsLocalDB;
import fresh.proj_fresh.shoppingList.addItem.historyObjects.ShopItem;
import fresh.proj_fresh.shoppingList.addItem.historyObjects.ShopTable;
import fresh.proj_fresh.stockList.stockList;
import fresh.proj_fresh.utils.Networking;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.database.localDB.lslDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {
    /**
     * Title of the report file the tests expect on Drive after a sign-in.
     */
    static final String REPORT = "Fresh - Inventory Report";

    /**
     * Each test starts with StandIns reset and running and with the stock list activity created.
     */
    @Before
    public void setUp() throws Exception {
        StandIns.reset();
        StandIns.start();
        Robolectric.buildActivity(stockList.class).setup();
    }

    /**
     * After sign-in the page shows the account address in LoginStatus and the button reads as
     * logout, and the first upload puts ProductsDB and the report on Drive. A later product change
     * must not reach Drive until at least 20 seconds after it was made.
     */
    @Test
    public void signInShowsAccountThenProductChangeSyncsTwentySecondsLater() throws Exception {
        syncSettingsPage page = signIn("ann@example.com");
        assertEquals("ann@example.com", ((TextView) page.findViewById(R.id.LoginStatus)).getText().toString());
        assertEquals(page.getString(R.string.driveSync_settings_logoutButton), ((Button) page.findViewById(R.id.loginButton)).getText().toString());
        waitFor(driveHas("ann@example.com", "ProductsDB", REPORT));

        lslDB.getInstance().addShopTable(new ShopTable(new ArrayList<ShopItem>()));
        lpDB.getInstance().addProduct(StandIns.fridgeProduct("Apples"), false, true);
        // Taken right after the change, so that the check below fails if the upload happened
        // sooner than 20000 ms.
        long changed = System.currentTimeMillis();
        waitFor(driveProductsInclude("ann@example.com", "Apples"));
        assertTrue(System.currentTimeMillis() - changed >= 20000);
        waitFor(driveHas("ann@example.com", "ProductsDB", "ShopsDB", REPORT));
    }

    /**
     * Two installs sign in to the same account with different products, Apples first and Pears
     * second. The test expects the Drive copy to end up holding both names and the second
     * install's local database to hold both rows, so sign-in merges in both directions.
     */
    @Test
    public void secondInstallWithSameAccountMergesBothProductSets() throws Exception {
        lpDB.getInstance().addProduct(StandIns.fridgeProduct("Apples"), false, true);
        signIn("bob@example.com");
        waitFor(driveProductsInclude("bob@example.com", "Apples"));
        waitFor(driveHas("bob@example.com", REPORT));

        // a second install: empty local databases, other products, same account
        Context app = RuntimeEnvironment.getApplication();
        // StandIns is reset and both local databases are deleted, so the second sign-in starts
        // from empty local state.
        StandIns.reset();
        app.deleteDatabase("ProductsDB");
        app.deleteDatabase("SettingsDB");
        Robolectric.buildActivity(stockList.class).setup();
        Thread.sleep(1100); // products are told apart by their creation second
        lpDB.getInstance().addProduct(StandIns.fridgeProduct("Pears"), false, true);
        signIn("bob@example.com");

        waitFor(driveProductsInclude("bob@example.com", "Apples", "Pears"));
        assertEquals(2, lpDB.getInstance().numRows());
    }

    /**
     * The Wi-Fi-only switch is stored at once. Logging out clears the Drive flag and email and
     * reopens the page with an empty status, the login label and the switch still on. A cancelled
     * account chooser leaves Drive off and starts nothing. The home menu item leads back to
     * stockList.
     */
    @Test
    public void logOutCancelledSignInWifiOnlySwitchAndUpOnTheSyncPage() throws Exception {
        syncSettingsPage page = signIn("cat@example.com");
        ((Switch) page.findViewById(R.id.syncOverWifiOnlySwitch)).setChecked(true);
        assertTrue(settingsLocalDB.getInstance().useOnlyWifi());

        // While signed in, the login button acts as logout.
        page.findViewById(R.id.loginButton).performClick();
        assertFalse(settingsLocalDB.getInstance().usingGoogleDrive());
        assertEquals("", settingsLocalDB.getInstance().getGoogleDriveEmail());
        // Logout reopens the sync page through a new intent, which start checks before building
        // it.
        syncSettingsPage after = start(syncSettingsPage.class, shadowOf(page).getNextStartedActivity());
        assertEquals("", ((TextView) after.findViewById(R.id.LoginStatus)).getText().toString());
        assertEquals(after.getString(R.string.driveSync_settings_loginButton), ((Button) after.findViewById(R.id.loginButton)).getText().toString());
        assertTrue(((Switch) after.findViewById(R.id.syncOverWifiOnlySwitch)).isChecked());

        after.findViewById(R.id.loginButton).performClick();
        authorizationREST auth = start(authorizationREST.class, shadowOf(after).getNextStartedActivity());
        // RESULT_CANCELED with null data is what the chooser returns when the user backs out.
        shadowOf(auth).receiveResult(shadowOf(auth).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertFalse(settingsLocalDB.getInstance().usingGoogleDrive());
        assertNull(shadowOf(auth).getNextStartedActivity());

        shadowOf(after).clickMenuItem(android.R.id.home);
        assertEquals(stockList.class.getName(), shadowOf(after).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * On a mobile connection with Wi-Fi-only set, changes are held back and the shop sync logs a
     * retry. After switching to Wi-Fi, the retry uploads both the products and the shops.
     */
    @Test
    public void wifiOnlyHoldsChangesBackOnMobileAndTheRetrySyncsThemOnWifi() throws Exception {
        syncSettingsPage page = signIn("dan@example.com");
        waitFor(driveHas("dan@example.com", "ProductsDB", REPORT));
        network(ConnectivityManager.TYPE_MOBILE);
        ((Switch) page.findViewById(R.id.syncOverWifiOnlySwitch)).setChecked(true);
        // Clearing the log means logged only matches messages written after this point.
        ShadowLog.clear();

        lslDB.getInstance().addShopTable(new ShopTable(new ArrayList<ShopItem>()));
        lpDB.getInstance().addProduct(StandIns.fridgeProduct("Apples"), false, true);
        waitFor(logged("shopSyncREST", "network was not ok to use, retrying in a bit"));
        // Two further seconds give any upload time to happen before the test checks that neither
        // file reached Drive.
        Thread.sleep(2000);
        assertFalse(driveHas("dan@example.com", "ShopsDB").call());
        assertFalse(driveProductsInclude("dan@example.com", "Apples").call());

        network(ConnectivityManager.TYPE_WIFI);
        waitFor(driveProductsInclude("dan@example.com", "Apples"));
        waitFor(driveHas("dan@example.com", "ShopsDB"));
    }

    /**
     * Replaces the active network with a connected NetworkInfo of the given type, for example
     * TYPE_MOBILE or TYPE_WIFI.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The condition holds once any ShadowLog entry under the tag has exactly the given message
     * text.
     */
    private Callable<Boolean> logged(final String tag, final String message) {
        return new Callable<Boolean>() {
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                    if (message.equals(item.msg))
                        return true;
                }
                return false;
            }
        };
    }

    /** Signs in on the sync page, picks the account in the chooser and returns the page shown after. */
    private syncSettingsPage signIn(String email) {
        // Pressing login on a fresh sync page must start authorizationREST, and that activity must
        // start the account chooser.
        syncSettingsPage page = Robolectric.buildActivity(syncSettingsPage.class).setup().get();
        page.findViewById(R.id.loginButton).performClick();
        authorizationREST auth = start(authorizationREST.class, shadowOf(page).getNextStartedActivity());
        Intent chooser = shadowOf(auth).getNextStartedActivity();
        // The chooser's result carries the email under KEY_ACCOUNT_NAME; afterwards
        // authorizationREST must be finishing and must have started the sync page again.
        shadowOf(auth).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
        assertTrue(auth.isFinishing());
        return start(syncSettingsPage.class, shadowOf(auth).getNextStartedActivity());
    }

    /**
     * Checks that the intent targets class c, then builds and sets up that activity from the same
     * intent, so every step also verifies where navigation went.
     */
    private <T extends Activity> T start(Class<T> c, Intent intent) {
        assertEquals(c.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Runs the main looper while the sync threads talk to the stand-in, for at most a minute. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round sleeps 200 ms of real time for the background threads, then advances the main
        // looper 200 ms so delayed posts such as a timed sync can come due.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /**
     * A new client per call. Its access token is a fixed prefix followed by the email, so queries
     * see only that account's files.
     */
    private Drive drive(String email) {
        return new Drive.Builder(new NetHttpTransport(), new JacksonFactory(),
                new GoogleCredential().setAccessToken("standin-token:" + email))
                .setRootUrl(Networking.driveRootUrl()).build();
    }

    /**
     * True only when every given title matches at least one file; the first title with no match
     * returns false.
     */
    private Callable<Boolean> driveHas(final String email, final String... titles) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (String title : titles) {
                    if (drive(email).files().list().setQ("title = '" + title + "'").execute().getItems().isEmpty())
                        return false;
                }
                return true;
            }
        };
    }

    /**
     * Downloads the first file titled ProductsDB and reads every name in its products table. The
     * result is true only when all the given names are present. If no such file exists yet, the
     * condition returns false instead of failing.
     */
    private Callable<Boolean> driveProductsInclude(final String email, final String... names) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                List<File> found = drive(email).files().list().setQ("title = 'ProductsDB'").execute().getItems();
                if (found.isEmpty())
                    return false;
                // createTempFile already creates the file, so the copy needs REPLACE_EXISTING or
                // Files.copy would throw.
                java.io.File copy = java.io.File.createTempFile("drive", ".db");
                Files.copy(drive(email).files().get(found.get(0).getId()).executeMediaAsInputStream(), copy.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                // Opened read-only on the downloaded copy, so the check does not write to the
                // database it inspects.
                SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                List<String> stored = new ArrayList<>();
                Cursor c = db.rawQuery("SELECT name FROM products", null);
                while (c.moveToNext())
                    stored.add(c.getString(0));
                c.close();
                db.close();
                for (String name : names) {
                    if (!stored.contains(name))
                        return false;
                }
                return true;
            }
        };
    }
}
