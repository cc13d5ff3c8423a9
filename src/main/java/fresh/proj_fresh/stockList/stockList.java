/*
 * Hosts the stock list: three action-bar tabs for fridge, freezer and cupboard, each backed by a
 * productTabFragment attached through productTabListener, plus a navigation drawer and an options
 * menu. onCreate builds the view first and then, for users without premium, binds to the Play
 * billing service; when it connects, an owned premium item grants premium in settings and starts
 * this screen again. The selected tab index travels through the saved-instance bundle under "tab"
 * and is restored at the end of setupView. The add-item action checks the product limit and camera
 * permission before opening the scanner, with onRequestPermissionsResult finishing the permission
 * path; other actions open the shopping list or an exported spreadsheet.
 */
package fresh.proj_fresh.stockList;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.github.pwittchen.swipe.library.Swipe;

import fresh.proj_fresh.R;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.settings.localDB.settingsLocalDB;
import fresh.proj_fresh.shoppingList.shoppingList;
import fresh.proj_fresh.stockList.objects.productLists;
import fresh.proj_fresh.stockList.tabs.productTabFragment;
import fresh.proj_fresh.stockList.tabs.productTabListener;
import fresh.proj_fresh.utils.NavStackHandler;
import fresh.proj_fresh.utils.database.StockListXLSExporting;
import fresh.proj_fresh.utils.database.localDB.dialogs.limitReached;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.navDrawer.navDrawer;
import fresh.proj_fresh.utils.scanner.alternateScannerActivity;

import java.io.File;
import java.util.ArrayList;

public class stockList extends Activity {
    private ActionBarDrawerToggle drawerToggle;
    DrawerLayout drawerLayout;
    protected Activity homeActivity;
    /**
     * Field initializers run during construction, so this refers to the activity itself.
     */
    public Context homeContext = this;
    /**
     * Static and overwritten in each onCreate, so it points at the most recently created instance.
     */
    public static Context globalContext;

    public static productLists theDummy = new productLists();

    ActionBar.Tab tabFridge, tabFreezer, tabCupboard;
    /**
     * One fragment per tab, created with the activity and handed to that tab's listener in
     * setupView.
     */
    Fragment fragmentTabFridge = new productTabFragment();
    Fragment fragmentTabFreezer = new productTabFragment();
    Fragment fragmentTabCupboard = new productTabFragment();

    IInAppBillingService mService;
    /**
     * Compared against each owned SKU that the billing service returns.
     */
    String SKU_PREMIUM = "paid_product";

    private Swipe swipe;

    /**
     * Bound in onCreate only for users without premium; mService is non-null only between a
     * connect and a disconnect.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);


            try {
                // Billing API version 3 query for owned in-app items; the null continuation token
                // asks for the first page of results.
                Bundle ownedItems = mService.getPurchases(3, mApplication.getAppContext().getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                // 0 is the billing OK response; any other code leaves premium status unchanged.
                if (response == 0) {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");



                    // The SKU list and purchase data list are parallel, so index i refers to the
                    // same purchase in both.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {

                        Log.e("stockList", "detected user already has premium and unlocking self");

                        String sku = ownedSkus.get(i);

                        if(sku.equals(SKU_PREMIUM)) {
                            // Premium is recorded locally before the new instance starts, so that
                            // instance skips the billing bind in its onCreate.
                            settingsLocalDB.getInstance().giveUserPremium();

                            Intent intent = new Intent(getBaseContext(), stockList.class);
                            startActivity(intent);
                        }

                    }

                }
            } catch (Exception ex) {
                // A remote failure or a missing list ends the check with only a log entry; premium
                // stays ungranted until a later connection finds the purchase.
                Log.e("stockList", "exception occurred during onServiceConnected IAB", ex);

            }

        }
    };

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        Integer currentTabToRestore;

        try {
            // Reads the tab index through the last shown fragment's activity; when no fragment
            // exists yet this throws NullPointerException and index 1, the freezer tab, is saved
            // instead.
            Fragment currentFrag = productTabFragment.lastOrCurrentFragment;
            currentTabToRestore = currentFrag.getActivity().getActionBar().getSelectedNavigationIndex();

        } catch(NullPointerException ex) {
            currentTabToRestore = 1;
        }

        savedInstanceState.putInt("tab", currentTabToRestore);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globalContext = this;

        setupView(savedInstanceState);

        // Binding comes after setupView, so a failure building the UI stops creation before any
        // service is bound.
        if(settingsLocalDB.getInstance().userHasPremium() == false) {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // Naming the package makes the bind intent explicit, which bindService requires from
            // Android 5.0 on.
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        }
    }

    @Override
    public void onBackPressed() {
        //called when the back button is pressed
        NavStackHandler.handleBackPress();
        // NavStackHandler runs first; super then applies the default back behaviour, which
        // finishes this activity.
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void setupView(Bundle savedInstanceState) {
        try {
            Log.e("OnCreate is firing", "at stockList");

            homeActivity = this;

            // Only when this returns true is the tab layout set; otherwise findViewById below
            // returns null and the drawer setup is skipped.
            boolean hasUserConfirmedUserExists = settingsLocalDB.getInstance().loadAllSettings();



            if (hasUserConfirmedUserExists == true) {
                super.setContentView(R.layout.activity_home_tab_wrapper);
            }

            final ActionBar actionBar = getActionBar();
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            actionBar.setTitle("Fresh");

            tabFridge = actionBar.newTab().setText(getString(R.string.fridge));
            tabFreezer = actionBar.newTab().setText(getString(R.string.freezer));
            tabCupboard = actionBar.newTab().setText(getString(R.string.cupboard));

            tabFridge.setTabListener(new productTabListener(fragmentTabFridge));
            tabFreezer.setTabListener(new productTabListener(fragmentTabFreezer));
            tabCupboard.setTabListener(new productTabListener(fragmentTabCupboard));

            // The first tab added is selected automatically, so the fridge fragment shows unless a
            // saved index changes it; this order fixes indices 0, 1 and 2 for the saved "tab"
            // value.
            actionBar.addTab(tabFridge);
            actionBar.addTab(tabFreezer);
            actionBar.addTab(tabCupboard);



            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            // Every later use of drawerToggle checks drawerLayout first, because the toggle exists
            // only when the layout supplied a drawer.
            if (drawerLayout != null) {
                drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {
                    /** Called when a drawer has settled in a completely closed state. */
                    public void onDrawerClosed(View view) {
                        super.onDrawerClosed(view);
                        // Rebuilds the options menu through onCreateOptionsMenu so the action bar
                        // matches the drawer state.
                        invalidateOptionsMenu();
                        syncState();
                    }

                    /** Called when a drawer has settled in a completely open state. */
                    public void onDrawerOpened(View drawerView) {
                        super.onDrawerOpened(drawerView);
                        invalidateOptionsMenu();
                        syncState();
                    }
                };
                drawerLayout.setDrawerListener(drawerToggle);
            }

//Turn on the up caret to be a back button

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            navDrawer mNavDrawer = new navDrawer();

            mNavDrawer.setupDrawerMenuOptions(this, null);
        }
        catch(Throwable t) {
            Log.e("Error", "Something went wrong in homeTabHandler", t);
            // Logged and rethrown unchecked so creation fails rather than continuing with a
            // half-built action bar.
            throw new RuntimeException(t);
        }
        if(savedInstanceState != null) {
            //restore the previously selected tab
            Integer tab = savedInstanceState.getInt("tab");
            // getInt returns 0 for a missing key, which would select the fridge tab.
            getActionBar().setSelectedNavigationItem(tab);


        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if(drawerLayout!= null) {
            // Syncs the drawer indicator after state restoration, once the drawer's open or closed
            // state is known.
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(drawerLayout != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);

        // The setting is held as a string, so only the exact text "true" swaps the add icon for
        // the scan icon.
        if(settingsLocalDB.getInstance().alwaysOpenBarCodeScanner.equals("true")) {
            menu.findItem(R.id.action_addItem).setIcon(R.drawable.ic_action_scan);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            // Must equal MY_PERMISSIONS_REQUEST_CAMERA in onOptionsItemSelected; other request
            // codes fall through and are ignored.
            case (101010101): {
                // An empty result array means the request was interrupted, and it is handled like
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //good, we were granted permission

                    // Cleared before each scanner launch from this screen, the same as in the
                    // granted path of onOptionsItemSelected.
                    alternateScannerActivity.cartOverride = false;
                    Intent intent = new Intent(this, alternateScannerActivity.class);

                    startActivity(intent);

                } else {
                    Toast.makeText(mApplication.getAppContext(), getString(R.string.shoppingList_noScannerPermsError), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }






    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Returned only by paths that fall through to the superclass at the end, namely the
        // spreadsheet action and unhandled items.
        boolean isFinished = true;



        //Handle the drawer opening and closing toggle events
        if (drawerLayout != null && drawerToggle.onOptionsItemSelected(item)){
            return true;
        }



        if (id == R.id.action_addItem) {

            //adding is blocked once the product limit is reached
            if(lpDB.getInstance().limitReached()) {

                // The dialog takes the place of the scanner; this click does nothing else.
                limitReached dialog = new limitReached();
                dialog.show(getFragmentManager(), "..");
                return true;
            }

            final String perm = android.Manifest.permission.CAMERA;
            final int MY_PERMISSIONS_REQUEST_CAMERA = 101010101;
            // Without the grant the scanner isn't started here; onRequestPermissionsResult
            // launches it if the user allows.
            if (!(ContextCompat.checkSelfPermission(mApplication.getAppContext(),
                    perm) == PackageManager.PERMISSION_GRANTED)) {

                // True after an earlier denial; the explanation is shown and the request is made
                // only when OK is tapped.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        perm)) {
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.shoppingList_noScannerPermsError))
                            .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(stockList.this,
                                            new String[]{perm},
                                            MY_PERMISSIONS_REQUEST_CAMERA);
                                }
                            }).show();
                    return true;


                } else {

                    ActivityCompat.requestPermissions(this,
                            new String[]{perm},
                            MY_PERMISSIONS_REQUEST_CAMERA);
                    return true;
                }
            } else {
                //scanner perms are enabled
                alternateScannerActivity.cartOverride = false;
                Intent intent = new Intent(this, alternateScannerActivity.class);
                startActivity(intent);
                return true;
            }
        } else if(id == R.id.action_goToCart) {

            Intent goToCart = new Intent(getBaseContext(), shoppingList.class);
            startActivity(goToCart);
            return true;



        }  else if (id == R.id.action_view_xls) {

            try {

            // Any failure producing the file goes to the outer catch and is only logged.
            File theFile = StockListXLSExporting.GetStockListXLS();

                //try google-sheets intent
                Intent viewSpreadSheet = new Intent();
                viewSpreadSheet.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setAction(Intent.ACTION_VIEW);
                String type = "application/vnd.ms-excel";

                // The authority must match a FileProvider declared in the manifest; the content
                // URI lets the viewing app open the file without file-system access.
                Uri sharedFileUri = FileProvider.getUriForFile(mApplication.getAppContext(),"com.fresh.proj_fresh.fp",theFile);

                viewSpreadSheet.setDataAndType(sharedFileUri, type);

                // Grants the receiving app read access to that URI for this intent.
                viewSpreadSheet.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {

                    startActivity(viewSpreadSheet);

                } catch (ActivityNotFoundException e)
                {
                    // No installed app handles the spreadsheet type, so the user is offered the
                    // store page.
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setMessage("This feature needs Google Sheets")
                            .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The market: scheme needs a store app; when none handles
                                        // it, the same page opens over https.
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("market://details?id=com.google.android.apps.docs.editors.sheets")));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        //let's open the market in their browser
                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.docs.editors.sheets")));
                                    }
                                }

                            })
                        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing
                                    }
                                });


                    builder.show();
                }
            } catch(Exception ex) {
                Log.e("ActivityAbout", "Exception doing XLS Export", ex);
            }

        }
            // Reached after the spreadsheet action and for unhandled item IDs; every other branch
            // has already returned.
            isFinished = super.onOptionsItemSelected(item);

        return isFinished;
    }

    /**
     * Called when activity gets destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // mService is set only once the connection is established, so unbinding happens only in
        // that case; an unbind failure is logged and ignored.
        if (mService != null) {
            try {
                unbindService(mServiceConn);
            } catch (Exception ex) {
                Log.e("stockList", "unable to unbind service", ex);

            }
        }
    }

}
