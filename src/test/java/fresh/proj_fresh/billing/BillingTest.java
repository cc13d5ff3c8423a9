package fresh.proj_fresh.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import fresh.proj_fresh.R;
import fresh.proj_fresh.StandIns;
import fresh.proj_fresh.settings.localDB.settingsLocalDB;
import fresh.proj_fresh.stockList.stockList;
import fresh.proj_fresh.utils.database.localDB.dialogs.limitReached;
import fresh.proj_fresh.utils.database.localDB.lpDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import standin.Billing;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Fresh for each test; only the public half reaches the app, and only the bad-signature test
     * signs with the private half.
     */
    KeyPair keys;

    @Before
    public void setUp() throws Exception {
        // Database singletons and the limit dialog's shown flag outlive each Robolectric
        // application, so they are dropped before anything opens a database.
        StandIns.reset();
        Billing.register(RuntimeEnvironment.getApplication());
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    @Test
    public void moreThanTenProductsBlockAddingAndOpenLimitReached() {
        addProducts(settingsLocalDB.NON_PREMIUM_SIZE_LIMIT + 1);
        // One row past the limit: every addProductRetrieveID call with two false flags must now be
        // refused with -1, and the refusal must not leave a transaction open.
        assertEquals(-1, lpDB.getInstance().addProductRetrieveID(StandIns.fridgeProduct("one more"), false, false, null));
        assertFalse(lpDB.getInstance().getWritableDatabase().inTransaction());

        stockList home = Robolectric.buildActivity(stockList.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_addItem);
        home.getFragmentManager().executePendingTransactions();
        // limitReached is shown as a fragment under the tag ".."; its positive button must lead to
        // introPage.
        limitReached dialog = (limitReached) home.getFragmentManager().findFragmentByTag("..");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(introPage.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unpaidPurchaseEndsInTransactionFailed() throws Exception {
        initBilling billing = startBilling();
        billing.onGot(StandIns.fridgeProduct(publicKey()), billing);
        assertEquals(billing.getString(R.string.billing_transactionFailedDialog_title), nextDialogTitle());
        assertFalse(settingsLocalDB.getInstance().userHasPremium());
    }

    @Test
    public void paidStandInEndsInAlreadyHasPremiumAndLiftsTheLimit() throws Exception {
        addProducts(settingsLocalDB.NON_PREMIUM_SIZE_LIMIT + 1);
        Robolectric.buildActivity(stockList.class).setup();
        Billing.setOwned("paid_product");
        initBilling billing = startBilling();
        billing.onGot(StandIns.fridgeProduct(publicKey()), billing);
        assertEquals(billing.getString(R.string.billing_alreadyHasPremiumDialog_title), nextDialogTitle());
        assertFalse(lpDB.getInstance().limitReached());
        // The same two false flags that are refused above the limit in the first test now succeed.
        assertTrue(lpDB.getInstance().addProduct(StandIns.fridgeProduct("one more"), false, false));
    }

    @Test
    public void stockListBindsStandInAndUserStaysNonPremium() {
        stockList home = Robolectric.buildActivity(stockList.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one service connection: stockList binds the billing service once when it starts.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        // Binding alone starts no other screen and grants nothing.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertFalse(settingsLocalDB.getInstance().userHasPremium());
    }

    @Test
    public void purchaseWithBadSignatureIsRejected() throws Exception {
        registerSellingService();
        initBilling billing = startBilling();
        billing.onGot(StandIns.fridgeProduct(publicKey()), billing);
        // The launch only comes after binding and the queries, so poll up to 100 rounds of idle
        // plus 10 ms for the intent-sender request.
        for (int i = 0; i < 100 && shadowOf(billing).getLastIntentSenderRequest() == null; i++) {
            idleAndWait();
        }
        assertNotNull(shadowOf(billing).getLastIntentSenderRequest());
        // The signature covers different purchase JSON from the one returned, so it cannot verify
        // even though the key pair matches the public key the app holds.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update("{\"productId\":\"other\"}".getBytes("UTF-8"));
        Intent data = new Intent()
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"paid_product\"}")
                .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signer.sign(), Base64.DEFAULT));
        // Delivers the tampered purchase as the result of the buy flow.
        shadowOf(billing).callOnActivityResult(12345, Activity.RESULT_OK, data);
        assertEquals(billing.getString(R.string.billing_transactionFailedDialog_title), nextDialogTitle());
        assertFalse(settingsLocalDB.getInstance().userHasPremium());
    }

    private initBilling startBilling() {
        // productGet is held back: the test hands initBilling its record itself
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            // Any task given to this executor is dropped and never run.
            public void execute(Runnable r) {
            }
        });
        return Robolectric.buildActivity(initBilling.class).setup().get();
    }

    private String publicKey() {
        // NO_WRAP keeps the key on one line, with no line breaks inside the product name.
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    private void addProducts(int n) {
        for (int i = 0; i < n; i++) {
            // Every row must be stored, even past the limit, for the tests that rely on this setup
            // to hold.
            assertTrue(lpDB.getInstance().addProduct(StandIns.fridgeProduct("p" + i), false, true));
        }
    }

    private void idleAndWait() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    private CharSequence nextDialogTitle() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is itself an AlertDialog, so it is skipped while waiting for the
            // dialog that carries the outcome.
            if (latest != null && !(latest instanceof ProgressDialog)) {
                return shadowOf(latest).getTitle().toString();
            }
            idleAndWait();
        }
        // After 300 rounds, about 3 s, null makes the caller's assertEquals fail.
        return null;
    }

    /** A billing service, test-only, that offers a buy intent for every item. */
    private void registerSellingService() {
        // Only the launch of this intent is checked, so it wraps an empty Intent.
        final PendingIntent buy = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // Matched by action and Play Store package; the shadow hands this stub to whichever
        // connection binds with it.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, null, new IInAppBillingService.Stub() {
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                // 0 is the Play billing OK response, so the flow goes on.
                return 0;
            }

            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                Bundle b = new Bundle();
                // An empty owned list, so nothing counts as already bought and the app asks for a
                // buy intent.
                b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                return b;
            }

            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                Bundle b = new Bundle();
                b.putParcelable("BUY_INTENT", buy);
                return b;
            }
        });
    }
}
