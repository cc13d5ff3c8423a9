package fresh.proj_fresh.utils.database.onlineDB;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import fresh.proj_fresh.R;
import fresh.proj_fresh.billing.initBilling;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.stockList.objects.productLists;
import fresh.proj_fresh.utils.Networking;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.globalRefresh;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the product server about one barcode (wire format: standin.ProductServer) and stores the
 * answer on the main thread. Modes: "M" typed and "S" scanned add a row, "X" and "Z" resolve
 * pending and attention rows, "L" only reports the free limit, "Y" fetches the billing record.
 */
public class productGet extends AsyncTask<String, String, Product> {

    public boolean silentMode;
    public productLists givenDummy;
    public int givenProductID;
    public boolean notify = false;
    public boolean shoppingListOverride = false;

    private Context mContext;
    private String mode;
    private String barcode;
    private long rowID = -1;

    public productGet(Context context, boolean silent, String mode, String barcode) {
        this.mContext = (context != null) ? context : mApplication.getAppContext();
        this.silentMode = silent;
        this.mode = mode;
        this.barcode = barcode;
    }

    /**
     * Updates the placeholder row with the given id instead of adding a row.
     */
    public productGet(Context context, boolean silent, String mode, String barcode, long rowID) {
        this(context, silent, mode, barcode);
        this.rowID = rowID;
    }

    /**
     * Returns what the server knows (flags FLAG_NORMAL) or guesses (FLAG_ATTENTION_ITEM), or null
     * for an unknown barcode, a refusal or no answer.
     */
    @Override
    protected Product doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            String deviceID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            URL url = new URL(Networking.productServerUrl() + "lookup?barcode=" + URLEncoder.encode(barcode, "UTF-8")
                    + "&mode=" + URLEncoder.encode(mode, "UTF-8")
                    + "&device=" + URLEncoder.encode(deviceID == null ? "" : deviceID, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("productGet", "server answered " + connection.getResponseCode() + " for " + barcode);
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String[] answer = String.valueOf(reader.readLine()).split("\t");
            reader.close();
            if (answer.length == 4 && (answer[0].equals("known") || answer[0].equals("guess"))) {
                Product got = new Product(answer[1]);
                got.barCode = barcode;
                got.suggestedExpiry = Integer.parseInt(answer[2]);
                got.suggestedLocation = Integer.parseInt(answer[3]);
                got.flags = answer[0].equals("known") ? lpDB.FLAG_NORMAL : lpDB.FLAG_ATTENTION_ITEM;
                return got;
            }
            Log.i("productGet", "server answered " + answer[0] + " for " + barcode);
        } catch (Exception ex) {
            Log.e("productGet", "lookup failed: " + ex.getMessage(), ex);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Product got) {
        if (mode.equals("Y")) {
            if (initBilling.lastInitBilling != null) {
                if (got != null && got.flags == lpDB.FLAG_NORMAL) {
                    initBilling.lastInitBilling.onGot(got, mContext);
                } else {
                    initBilling.lastInitBilling.failedToFetch();
                }
            }
        } else if (mode.equals("M") || mode.equals("S")) {
            addScanned(got);
            globalRefresh.refresh();
        } else if (mode.equals("X") || mode.equals("Z")) {
            if (got != null) {
                resolvePending(got);
            }
            globalRefresh.refresh();
        }
    }

    private void addScanned(Product got) {
        Product product = null;
        if (rowID != -1) {
            product = lpDB.getInstance().getProductByProductID(String.valueOf(rowID));
        }
        if (product == null) {
            product = new Product("");
            product.barCode = barcode;
            product.count = 0;
        }
        // The placeholder counts repeat scans made during the lookup; this scan is one more
        product.count += 1;

        if (got == null) {
            product.name = "";
            product.flags = lpDB.FLAG_NO_NAME;
            if (!silentMode) {
                Toast.makeText(mContext, mContext.getString(R.string.productGet_dontHaveBarCodeToast), Toast.LENGTH_SHORT).show();
            }
        } else {
            take(product, got);
        }
        if (shoppingListOverride) {
            product.location = Product.STORAGE_SHOP_LIST;
        }

        if (product.id == null) {
            lpDB.getInstance().addProduct(product, got != null && !silentMode, mode.equals("S"));
        } else {
            lpDB.getInstance().updateProduct(product);
        }
    }

    /**
     * Moves the pending and attention rows of the barcode, row givenProductID among them, to what
     * the server says: a known product for all of them, a guess only for pending ones.
     */
    private void resolvePending(Product got) {
        for (Product product : lpDB.getInstance().getProductsByBarCode(barcode)) {
            boolean pending = product.flags == lpDB.FLAG_NO_NAME;
            boolean attention = product.flags == lpDB.FLAG_ATTENTION_ITEM || product.flags == lpDB.FLAG_ATTENTION_GIVEN;

            if (pending || (attention && got.flags == lpDB.FLAG_NORMAL)) {
                take(product, got);
                lpDB.getInstance().updateProduct(product);
                if (notify) {
                    if (got.flags == lpDB.FLAG_NORMAL) {
                        ScheduledPendingChecker.addPendingAdded();
                    } else {
                        ScheduledPendingChecker.addAttentionItem();
                    }
                }
            }
        }
    }

    /**
     * Gives the product the server's name, flags and suggestions; a product in the shopping list
     * stays there.
     */
    private void take(Product product, Product got) {
        product.name = got.name;
        product.flags = got.flags;
        product.suggestedExpiry = got.suggestedExpiry;
        product.suggestedLocation = got.suggestedLocation;
        product.generateExpiryFromSuggestedExpiry();
        if (product.location == null || product.location.intValue() != Product.STORAGE_SHOP_LIST) {
            product.location = got.suggestedLocation;
        }
    }
}
