/*
 * Wraps the bind-then-call flow of the in-app billing service. startSetup binds and stores the
 * service in mService; after that, queryInventoryAsync reads owned items on a worker thread and
 * launchPurchaseFlow opens the buy screen. The purchase outcome arrives through the caller's
 * activity result, which must be passed to handleActivityResult. That method matches mRequestCode
 * and hands the stored mPurchaseListener a verified Purchase. dispose unbinds and clears this
 * shared state.
 */
package fresh.proj_fresh.utils.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * Talks to the Play billing service (API 3, in-app items). Response codes are the service's own:
 * 0 ok, 1 user canceled, 3 billing unavailable, 6 error.
 */
public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    Context mContext;
    String mKey;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Request code and listener of the purchase in flight. handleActivityResult uses them once and
     * clears the listener, so a second result with the same code is ignored.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String key) {
        mContext = ctx;
        mKey = key;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts at 3 so that a null binder reports billing unavailable instead of
                // success.
                int response = 3;
                try {
                    if (mService != null) {
                        response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
                    }
                } catch (Exception ex) {
                    Log.e("IabHelper", "isBillingSupported failed", ex);
                    response = 6;
                }
                listener.onIabSetupFinished(new IabResult(response, response == 0 ? "Billing ready" : "Billing not supported"));
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding fails, onServiceConnected never runs, so the listener is told here.
        // mServiceConn is dropped so that dispose will not unbind it.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(3, "Billing service not found"));
        }
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Read once on the calling thread. If setup has not connected yet it is null, getPurchases
        // throws, and the result is reported as 6.
        final IInAppBillingService service = mService;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                int response;
                try {
                    Bundle owned = service.getPurchases(3, mContext.getPackageName(), "inapp", null);
                    response = owned.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        // Only sku names are kept; each owned sku becomes a Purchase keyed by
                        // itself.
                        for (String sku : owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST")) {
                            inv.mPurchases.put(sku, new Purchase(sku));
                        }
                    }
                } catch (Exception ex) {
                    Log.e("IabHelper", "getPurchases failed", ex);
                    response = 6;
                }
                final IabResult result = new IabResult(response, "Inventory query");
                // The listener runs on the main thread, whichever thread called this method.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inv);
                    }
                });
            }
        }).start();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
            int response = buy.getInt("RESPONSE_CODE");
            if (response != 0) {
                listener.onIabPurchaseFinished(new IabResult(response, "Purchase refused"), null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // Stored only after the service accepts the request, so a refused start leaves no
            // listener waiting; if the launch itself throws, the catch clears it again.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception ex) {
            Log.e("IabHelper", "launchPurchaseFlow failed", ex);
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(6, "Purchase could not start"), null);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or results arriving when no purchase is in flight,
        // return without any callback.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // A cancel or missing data is reported as 1, even if the service added its own code.
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onIabPurchaseFinished(new IabResult(1, "Purchase canceled"), null);
            return;
        }
        // A missing RESPONSE_CODE extra counts as 0, leaving the signature check to decide.
        int response = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String message = "Purchase failed";
        Purchase purchase = null;
        if (response == 0) {
            try {
                // The purchase JSON must verify, under mKey decoded from Base64 as an X.509 RSA
                // public key, against the Base64 signature extra. Only then is productId read into
                // a Purchase. A failed check or any parse error turns the result into 6 with a
                // null purchase.
                Signature sig = Signature.getInstance("SHA1withRSA");
                sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(Base64.decode(mKey, Base64.DEFAULT))));
                sig.update(purchaseData.getBytes("UTF-8"));
                if (sig.verify(Base64.decode(data.getStringExtra("INAPP_DATA_SIGNATURE"), Base64.DEFAULT))) {
                    purchase = new Purchase(new JSONObject(purchaseData).getString("productId"));
                    message = "Purchase successful";
                } else {
                    message = "Signature verification failed";
                    response = 6;
                }
            } catch (Exception ex) {
                Log.e("IabHelper", "purchase data could not be verified", ex);
                message = "Purchase data could not be verified";
                response = 6;
            }
        }
        listener.onIabPurchaseFinished(new IabResult(response, message), purchase);
    }

    public void dispose() {
        // Unbinds only when a bind succeeded; the fields are cleared either way, so the helper
        // keeps no old service or listener.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }
}
