// Stand-in for the Play billing service: it answers as for a user who has bought nothing, owns
// nothing and refuses every purchase. Only test code (package standin under src/test) sets owned.
package standin;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class BillingService extends Service {
    // the sku the user has paid for; null = unpaid
    static String owned;

    static final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            if (owned != null) {
                skus.add(owned);
                data.add("{\"packageName\":\"" + packageName + "\",\"productId\":\"" + owned + "\",\"purchaseState\":0}");
                signatures.add("");
            }
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return b;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle b = new Bundle();
            // 7: item already owned; 3: billing unavailable, nothing can be paid here
            b.putInt("RESPONSE_CODE", sku.equals(owned) ? 7 : 3);
            return b;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
