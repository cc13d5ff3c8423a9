package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

/** Test side of the billing stand-in: registers it with Robolectric and, for tests only, sets it to paid. */
public class Billing {
    /** Lets bindService for the Play billing intent reach the stand-in, which starts unpaid. */
    public static void register(Application app) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", BillingService.class.getName()), BillingService.binder);
        BillingService.owned = null;
    }

    /** The stand-in then reports sku as bought (null: unpaid). */
    public static void setOwned(String sku) {
        BillingService.owned = sku;
    }
}
