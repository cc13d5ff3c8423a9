/*
 * Runs the premium upgrade. When a network is up, onCreate starts a productGet fetch behind a
 * progress dialog; otherwise it shows an alert. The Product handed to onGot supplies the key for a
 * new IabHelper, and a successful setup leads to chkPurchase. chkPurchase queries inventory for
 * SKU_PREMIUM and either records premium locally or calls mkPurchase to launch the purchase flow.
 * Each failure or finish ends in an alert whose OK button, and from API 17 its dismissal, opens
 * stockList. The progress dialog and mHelper are shared by these callbacks, so onGot must run
 * before chkPurchase or mkPurchase.
 */
package fresh.proj_fresh.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import fresh.proj_fresh.R;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.settings.localDB.settingsLocalDB;
import fresh.proj_fresh.stockList.stockList;
import fresh.proj_fresh.utils.billing.IabHelper;
import fresh.proj_fresh.utils.billing.IabResult;
import fresh.proj_fresh.utils.billing.Inventory;
import fresh.proj_fresh.utils.billing.Purchase;
import fresh.proj_fresh.utils.database.onlineDB.productGet;

import java.util.ArrayList;
import java.util.List;

public class initBilling extends Activity {
    /**
     * Set by the constructor and cleared in onDestroy, so it holds the most recently constructed
     * instance until that one is destroyed; being public and static, it gives code without a
     * reference a way to reach this activity.
     */
    static public initBilling lastInitBilling;
    /**
     * Product id used both for the inventory check in chkPurchase and for the purchase in
     * mkPurchase.
     */
    String SKU_PREMIUM = "paid_product";

    /*
     * attempts to start up the payment service
     */

    private ProgressDialog dialog;
    /**
     * Null until onGot builds it; onActivityResult and onDestroy check for null, while chkPurchase
     * and mkPurchase use it directly.
     */
    IabHelper mHelper;
    /**
     * Lets the anonymous listeners below use this activity as their Context.
     */
    Activity mActivity = this;

    /**
     * Android creates the activity through this no-argument constructor, which is where the static
     * reference gets recorded.
     */
    public initBilling(){
        lastInitBilling = this;
    }
    /**
     * Returns false when there is no active network (getActiveNetworkInfo gives null) or when the
     * active one is not yet connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if(isNetworkAvailable()){
            // The fetch runs asynchronously through execute(); the progress dialog shown next
            // stays up until a later step dismisses it.
            productGet pGet = new productGet(mActivity,false, "Y", "54317530134");
            pGet.execute();
            dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.billing_progressDialog_startingMsg));
            dialog.show();
        }else{
            final Intent sendUserHome = new Intent(mActivity,stockList.class);
            final AlertDialog.Builder mDialog = new AlertDialog.Builder(mActivity)
                    .setTitle(getString(R.string.billing_noConnectionDialog_Title))
                    .setMessage(getString(R.string.billing_noConnectionDialog_MsgLine1)
                            + getString(R.string.billing_noConnectionDialog_MsgLine2))
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(sendUserHome);
                                }
                            }
                    );
            // Dismiss listeners on a Builder need API 17, so on older devices only the OK button
            // leads home; on newer ones closing the alert by any means, such as the back key, also
            // opens stockList.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        startActivity(sendUserHome);
                    }
                });
            }
            mDialog.show();
        }
    }
    /**
     * Dismisses the progress dialog, builds mHelper from the product's name, then starts
     * asynchronous setup; success calls chkPurchase(false), failure shows an error alert that
     * includes the IabResult.
     */
    public void onGot(Product gotProduct,Context gCon){
        Log.e("initBilling", "onGot executing..");
        dialog.dismiss();

        //uString is the 'key'
        final String uString = gotProduct.name;

        mHelper = new IabHelper(gCon, uString);
        mHelper.startSetup(new
                IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (!result.isSuccess()) {
                            transactionInf(getString(R.string.msg_error), getString(R.string.billing_errorDialog_startupFail_description),result);
                            Log.e("initBilling", "problems occurred" + result);
                        } else {
                            Log.e("initBilling", "success.");
                            chkPurchase(false);
                        }
                    }
                });
    }

    /**
     * Shows a connection-problem alert whose OK button, and from API 17 any dismissal, opens
     * stockList; it does not touch the progress dialog.
     */
    public void failedToFetch() {
        final Intent sendUserHome = new Intent(mActivity, stockList.class);
        final AlertDialog.Builder mDialog = new AlertDialog.Builder(mActivity)
                .setTitle(getString(R.string.billing_connectionProblemDialog_Title))
                .setMessage(getString(R.string.billing_connectionProblemDialog_MsgLine1) + getString(R.string.billing_connectionProblemDialog_MsgLine2))
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(sendUserHome);
                            }
                        }
                );
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    startActivity(sendUserHome);
                }
            });
        }
        mDialog.show();
    }

    /**
     * isAfterPurchase only picks the wording of the premium-owned alert: false gives the
     * already-has-premium title and text, true gives the success ones. The query runs
     * asynchronously and reports to mGotInventoryListener.
     */
    public void chkPurchase(final boolean isAfterPurchase) {
        /* For checking what an owned item is*/
        // Listener that's called when we finish querying the items and
        // subscriptions we own
        IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {

                if (result.isFailure()) {
                    transactionInf(getString(R.string.billing_errorDialog_connectionFail_title), getString(R.string.billing_errorDialog_connectionFail_description), result);
                } else {
                    // does the user have the premium upgrade?
                    if (!inv.hasPurchase(SKU_PREMIUM)) {
                        Log.e("chkPurchase", "user does not have premium");
                        // Not owned yet, so the flow goes straight on to the purchase screen.
                        mkPurchase();
                    } else {
                        //responds to case that user already has purchased premium in past
                        Log.e("chkPurchase", "user already has premium");
                        settingsLocalDB slDB = settingsLocalDB.getInstance();
                        // Records premium in the local settings store, whether it was bought just
                        // now or earlier.
                        slDB.giveUserPremium();
                        String userMsg;
                        String dialogTitle;
                        if(isAfterPurchase){
                            userMsg = getString(R.string.billing_successDialog_description);
                            dialogTitle = getString(R.string.billing_successDialog_title);
                        }else{
                            userMsg =getString(R.string.billing_alreadyHasPremiumDialog_description);
                            dialogTitle = getString(R.string.billing_alreadyHasPremiumDialog_title);
                        }
                        dialog.dismiss();
                        final AlertDialog mDialog = new AlertDialog.Builder(mActivity)
                                .setTitle(dialogTitle)
                                .setMessage(userMsg)
                                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent goHome = new Intent(mActivity,stockList.class);
                                                mActivity.startActivity(goHome);
                                            }
                                        }
                                ).show();
                        mDialog.show();
                    }
                }
            }
        };

        // The lookup asks only about SKU_PREMIUM; the true flag passed below asks for item details
        // as well as ownership.
        List<String> SKUListArgs = new ArrayList<String>();
        SKUListArgs.add(SKU_PREMIUM);
        mHelper.queryInventoryAsync(true, SKUListArgs, mGotInventoryListener);
    }
    /**
     * Launches the purchase of SKU_PREMIUM with request code 12345 and an empty payload. The
     * outcome comes back through onActivityResult, which forwards it to mHelper, which then calls
     * mPurchaseFinishedListener: success records premium and shows the success alert, failure
     * shows the transaction-failed alert.
     */
    public void mkPurchase(){
        List SKUListArgs =  new ArrayList<String>();
        SKUListArgs.add(SKU_PREMIUM);
        // payment listener. Called when purchase is finished
        IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
                new IabHelper.OnIabPurchaseFinishedListener() {
                     public void onIabPurchaseFinished(IabResult result, Purchase info) {
                         if (result.isFailure()) {
                             transactionInf(getString(R.string.billing_transactionFailedDialog_title), getString(R.string.billing_transactionFailedDialog_description), result);
                             Log.e("mkPurchase","error during purchase: "+result);
                         } else {
                             settingsLocalDB slDB = settingsLocalDB.getInstance();
                             slDB.giveUserPremium();
                             transactionInf(getString(R.string.billing_successDialog_title), getString(R.string.billing_successDialog_description), result);
                         }
                     }
                 };
            mHelper.launchPurchaseFlow(this, SKU_PREMIUM,
                    12345, mPurchaseFinishedListener, "");
    }


    /**
     * The purchase result arrives here, so forwarding it to mHelper is what lets the purchase
     * listener run; if mHelper is still null, the result is only passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mHelper != null) {
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Releases the billing helper and clears the static reference, so lastInitBilling never points
     * at a destroyed activity.
     */
    public void onDestroy(){
        super.onDestroy();
        if(mHelper!=null){
            mHelper.dispose();
        }
        mHelper=null;
        lastInitBilling=null;
    }
    /**
     * Dismisses the progress dialog, then shows an alert whose text is dMsg, then a Google Play
     * response heading, then the IabResult's string form; OK, and from API 17 any dismissal, opens
     * stockList.
     */
    private void transactionInf(String dTitle,String dMsg,IabResult result){
        dialog.dismiss();
        String s = dMsg + getString(R.string.billing_googlePlayResponseTitle) +result;
        AlertDialog.Builder mDialog = new AlertDialog.Builder(mActivity)
                .setTitle(dTitle)
                .setMessage(s)
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent goHome = new Intent(mActivity,stockList.class);
                                startActivity(goHome);
                            }
                        }
                );
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                        Intent goHome = new Intent(mActivity,stockList.class);
                        startActivity(goHome);
                }
            });
        }
        mDialog.show();
    }
	}
