/*
 * Hosts the camera scanner fragment and the controls around it: toggles for torch, continuous
 * scanning, camera side and shopping-list destination, a scan counter bar, and a collapsible
 * manual barcode entry panel. The toggle flags and counter are written to the saved-instance
 * bundle and read back in onCreate, then pushed into the fragment through setTorch, setUseFront
 * and its infiniteScan field. The manual panel opens from the options menu item, which pauses the
 * fragment. It closes through a tap on the scanner layout or a back press, which resume it. A
 * submitted barcode is checked for digits and length, then resolved from the local product
 * database, fetched online, or stored as a nameless pending product when offline. After a valid
 * submit the activity finishes.
 */
package fresh.proj_fresh.utils.scanner;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.aakira.expandablelayout.ExpandableRelativeLayout;

import fresh.proj_fresh.R;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.settings.clock;
import fresh.proj_fresh.settings.localDB.settingsLocalDB;
import fresh.proj_fresh.utils.NavStackHandler;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.database.onlineDB.productGet;
import fresh.proj_fresh.utils.vibrator;

public class alternateScannerActivity extends FragmentActivity {

    /**
     * Static, so it is shared by every instance and outlives activity recreation without going
     * into the bundle; when true, products added here are placed on the shopping list instead of
     * their suggested location.
     */
    public static boolean cartOverride = false;
    /**
     * Current torch toggle; saved and restored with the bundle and applied to the fragment in
     * onCreate and in the flash listener.
     */
    public boolean torchState;
    alternateScannerFragment mScannerFragment;
    /**
     * Activity copy of the continuous-scan flag; the fragment keeps its own copy, set in onCreate
     * and flipped alongside this one in the infinite toggle listener.
     */
    boolean infiniteScan;
    boolean useFrontCam;
    TextView mScanCount;
    ImageButton mToggleButtonInfinite;
    ImageButton mToggleButtonSwitchCam;
    ImageButton mToggleButtonFlash;
    ImageButton mToggleButtonCartOverride;
    /**
     * Whether the manual-entry menu item should be visible; onCreateOptionsMenu reads it each time
     * the menu is rebuilt.
     */
    boolean brokenScannerIsShown = true;
    /**
     * True while the manual barcode panel is expanded; the tap and back handlers act only when it
     * is set.
     */
    boolean brokenCodeExpanded = false;
    RelativeLayout mRL_infiniBar;
    /**
     * Number shown in the scan count view; saved in the bundle so it survives rotation.
     */
    int lScanCount = 0;
    /**
     * Pending-product count at the start of the scanning session, the baseline incrementCount
     * measures new pending items against.
     */
    int pendingsAtStart = 0;
    private android.content.Context mContext;
    /**
     * Captured in onCreateOptionsMenu and used afterwards to change the manual-entry item's
     * visibility; it stays null until the menu has been created.
     */
    private Menu scannerMenu;

    /**
     * Asks the package manager for the camera flash feature; any exception while asking yields
     * false, which makes onCreate hide the flash button.
     */
    private boolean hasFlash() {

        boolean retval;
        try {
            retval = mApplication.getAppContext().getApplicationContext()
                    .getPackageManager()
                    .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        } catch (Exception e) {
            Log.w("altScannerActivity", "Failed to detect if flash available, returning false", e);
            retval = false;
        }

        return retval;

    }

    /**
     * saves the toggle states to restore them in onCreate()
     *
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // These keys must match the ones read in onCreate, or a recreated activity falls back to
        // false and zero.
        outState.putBoolean("torchState", torchState);
        outState.putBoolean("useFrontCam", useFrontCam);
        outState.putBoolean("infiniteScan", infiniteScan);
        outState.putInt("lScanCount", lScanCount);
        outState.putInt("pendingsAtStart", pendingsAtStart);
        super.onSaveInstanceState(outState);

    }

    @Override
    protected void onResume() {

        super.onResume();
        // The click listener is set again on every resume, replacing the previous one, so the
        // panel can always be closed by tapping the scanner area.
        RelativeLayout relativeLayoutScanner = findViewById(R.id.rel_layout_scanner);

        relativeLayoutScanner.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Taps on the scanner area do nothing unless the manual panel is open;
                        // when it is, they undo what onOptionsItemSelected did on expand.
                        if (brokenCodeExpanded) {

                            // Toggle the expanded view
                            ExpandableRelativeLayout expandableRelativeLayout = findViewById(R.id.expandableLayoutScanner);
                            expandableRelativeLayout.toggle();
                            brokenCodeExpanded = !brokenCodeExpanded;
                            brokenScannerIsShown = !brokenScannerIsShown;

                            // Reset the title bar and scanner
                            setTitle(getString(R.string.scannerActivity_titleBarTitle));
                            // Calling the fragment's onResume directly restarts the scanning that
                            // onOptionsItemSelected stopped with onPause.
                            mScannerFragment.onResume();

                            // Enable the hidden toggle buttons
                            mToggleButtonSwitchCam.setEnabled(true);
                            // Only the switch-camera and flash buttons are re-enabled on this
                            // path; invalidateOptionsMenu then rebuilds the menu, and since
                            // brokenScannerIsShown was flipped back to true the manual-entry item
                            // reappears.
                            mToggleButtonFlash.setEnabled(true);

                            // show the menu item
                            invalidateOptionsMenu();

                            // hide keyboard once back
                            View focusedView = alternateScannerActivity.this.getCurrentFocus();
                            if (focusedView != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                            }
                        }
                    }
                }

        );
    }

    @Override
    public void onBackPressed() {

        // getCurrentFocus returns null when no view holds focus, so the keyboard is hidden only
        // when one does.
        View focusedView = this.getCurrentFocus();

        // Hide keyboard on back-press
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The panel collapse is nested inside the focused-view check, so it runs only when
            // some view held focus at the time of the back press.
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);

            // hide inputbox if expanded
            if (brokenCodeExpanded) {

                // Toggle the expanded view
                ExpandableRelativeLayout expandableRelativeLayout = findViewById(R.id.expandableLayoutScanner);
                expandableRelativeLayout.toggle();
                brokenCodeExpanded = !brokenCodeExpanded;
                brokenScannerIsShown = !brokenScannerIsShown;

                // Reset the menu settings
                scannerMenu.findItem(R.id.action_brokenCode).setVisible(true);
                // Reset the title bar and scanner
                setTitle(getString(R.string.scannerActivity_titleBarTitle));
                mScannerFragment.onResume();

                // Enable the hidden toggle buttons
                mToggleButtonSwitchCam.setEnabled(true);
                mToggleButtonFlash.setEnabled(true);

            }
        }

        // Releases the NOSENSOR orientation lock that onCreate may have set before the activity
        // goes away.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // The navigation stack handler is told about the back press before the default handling
        // finishes the activity.
        NavStackHandler.handleBackPress();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.scanner, menu);

        // Visibility follows brokenScannerIsShown, so any invalidateOptionsMenu call rebuilds the
        // menu in the current panel state.
        if (brokenScannerIsShown) {
            MenuItem menuItem = menu.findItem(R.id.action_brokenCode);
            menuItem.setVisible(true);
        } else {
            MenuItem menuItem = menu.findItem(R.id.action_brokenCode);
            menuItem.setVisible(false);
        }

        // Kept so onBackPressed and onOptionsItemSelected can reach the manual-entry item later.
        scannerMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        int id = item.getItemId();
        // Stays true for the manual-entry item; other items take whatever the superclass returns.
        boolean returnvalue = true;

        if (id == R.id.action_brokenCode) {
            // Toggle the expanded view
            ExpandableRelativeLayout expandableRelativeLayout = findViewById(R.id.expandableLayoutScanner);
            // The layout toggle and the flag flip happen together so brokenCodeExpanded keeps
            // matching the panel's real state.
            expandableRelativeLayout.toggle();

            brokenCodeExpanded = !brokenCodeExpanded;

            // Only the expanding case does more work; while the panel is open the item is hidden,
            // and collapsing goes through the scanner-area tap or back press instead.
            if (brokenCodeExpanded) {
                // hide the expand button
                brokenScannerIsShown = false;
                item.setVisible(false);
                invalidateOptionsMenu();

                // Also hide the menu item through the stored menu
                MenuItem brokenCodeButton = scannerMenu.findItem(R.id.action_brokenCode);
                brokenCodeButton.setVisible(false);
                invalidateOptionsMenu();
                // Disable the unused controls
                mToggleButtonSwitchCam.setEnabled(false);
                // The infinite toggle is disabled here along with the camera and flash buttons
                // while the user types.
                mToggleButtonInfinite.setEnabled(false);
                mToggleButtonFlash.setEnabled(false);

                // Stop the scanning
                mScannerFragment.onPause();
                setTitle(getString(R.string.scannerActivity_titleBarTitleManualEntry));

                final EditText barcodeEditText = findViewById(R.id.editTextBarCode);
                barcodeEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // SHOW_FORCED opens the keyboard even though onCreate set the window's soft input
                // mode to always hidden.
                imm.showSoftInput(barcodeEditText, InputMethodManager.SHOW_FORCED);

                final ImageButton barCodeSubmitButton = findViewById(R.id.buttonSubmitBarcode);

                // The keyboard's Done action goes through the submit button's click listener, so
                // validation and lookup live in one place.
                barcodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            barCodeSubmitButton.performClick();
                            return true;
                        }
                        return false;
                    }
                });

            }

        } else {
            returnvalue = super.onOptionsItemSelected(item);
        }

        return returnvalue;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        //Should the scanner activity rotate
        boolean scannerRotates = settingsLocalDB.getInstance().getScannerRotates();
        // The orientation request is made before super.onCreate so the activity starts in the
        // locked orientation when rotation is turned off in settings.
        if (!scannerRotates) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
        super.onCreate(savedInstanceState);

        // The keyboard stays hidden when the scanner opens; it appears only when the manual panel
        // is expanded.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The application context is used for toasts, vibration, system services and the online
        // product fetch, not this activity.
        mContext = mApplication.getAppContext();

        // if instance state is saved, get saved values of toggles.
        if (savedInstanceState != null) {
            // A recreated activity restores the toggles, the counter and the session baseline
            // instead of taking new defaults.
            this.torchState = savedInstanceState.getBoolean("torchState");
            this.useFrontCam = savedInstanceState.getBoolean("useFrontCam");
            this.infiniteScan = savedInstanceState.getBoolean("infiniteScan");
            this.lScanCount = savedInstanceState.getInt("lScanCount");
            this.pendingsAtStart = savedInstanceState.getInt("pendingsAtStart");

        } else {
            // default is back camera. torch false
            this.useFrontCam = false;
            this.torchState = false;
            // Continuous scanning starts in whatever state the always-continuous setting gives.
            this.infiniteScan = settingsLocalDB.getInstance().getScannerAlwaysContinuous();
            // The baseline is the pending count when the scanning session began; a restore keeps
            // the value saved in onSaveInstanceState.
            this.pendingsAtStart = lpDB.getInstance().getAllPendingProducts().size();
        }

        setContentView(R.layout.activity_scan);

        // The fragment is declared in the layout, so it can only be looked up after
        // setContentView.
        mScannerFragment = (alternateScannerFragment) getSupportFragmentManager().findFragmentById(R.id.scanner_fragment);
        mToggleButtonFlash = (ImageButton) findViewById(R.id.button_switch_flash);
        mToggleButtonFlash.setOnClickListener(createToggleFlashListener());

        mToggleButtonInfinite = (ImageButton) findViewById(R.id.button_switch_infinite);
        mToggleButtonInfinite.setOnClickListener(createToggleInfiniteListener());

        mToggleButtonSwitchCam = (ImageButton) findViewById(R.id.button_switch_camera);
        mToggleButtonSwitchCam.setOnClickListener(createToggleCamListener());

        mToggleButtonCartOverride = (ImageButton) findViewById(R.id.button_switch_cartOverride);
        mToggleButtonCartOverride.setOnClickListener(toggleCartOverrideListener());


        // Because cartOverride is static, the title and icon show the destination chosen in any
        // earlier instance, not a fresh default.
        if (cartOverride) {
            setTitle(R.string.shoppingList_actionBarTitle);
            mToggleButtonCartOverride.setImageResource(R.drawable.ic_action_shoplist);
        } else {
            setTitle(R.string.navDrawer_linkStocklist);
            mToggleButtonCartOverride.setImageResource(R.drawable.stocklisticon);
        }

        mScanCount = (TextView) findViewById(R.id.scan_count);
        // Shows the restored count, or zero on a fresh start.
        mScanCount.setText(String.valueOf(lScanCount));

        //Hide switch cam button if only one cam
        if (Camera.getNumberOfCameras() < 2) {
            mToggleButtonSwitchCam.setVisibility(View.GONE);
            mToggleButtonSwitchCam.setOnClickListener(null);
        }

        //hide flash button if not available
        if (!hasFlash()) {
            mToggleButtonFlash.setVisibility(View.GONE);
            mToggleButtonFlash.setOnClickListener(null);
        }

        /**
         * setImageAlpha(100) gives a toggled-off button image a "disabled button" look,
         * 255 shows it fully when toggled on.
         */

        //Set the initial values for the toggle buttons
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (!torchState) {
                mToggleButtonFlash.setImageAlpha(100);
            } else {
                mToggleButtonFlash.setImageAlpha(255);
            }
        }
        // The fragment gets the torch state, restored or false, so the light matches the button's
        // alpha.
        mScannerFragment.setTorch(torchState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (!infiniteScan) {
                mToggleButtonInfinite.setImageAlpha(100);
            } else {
                mToggleButtonInfinite.setImageAlpha(255);
            }
        }

        mRL_infiniBar = (RelativeLayout) findViewById(R.id.bottombar_bg_infiniscan);
        // The finish bar is hidden only when continuous mode is off and the count reads "0"; a
        // restored count of 3 keeps it visible even in single-scan mode.
        if (!this.infiniteScan && mScanCount.getText().equals("0")) {
            mRL_infiniBar.setVisibility(View.GONE);
        } else {
            mRL_infiniBar.setVisibility(View.VISIBLE);
        }

        // Tapping the finish bar leaves the scanner through onBackPressed.
        mRL_infiniBar.setOnClickListener(finishButtonListener());
        final EditText barcodeEditText = findViewById(R.id.editTextBarCode);
        final ImageButton barCodeSubmitButton = findViewById(R.id.buttonSubmitBarcode);

        // In always-continuous mode, move the remaining buttons into a single column
        if (settingsLocalDB.getInstance().getScannerAlwaysContinuous()) {
            findViewById(R.id.scanner_buttons_column0).setVisibility(View.GONE);
            findViewById(R.id.scanner_buttons_column1).setVisibility(View.GONE);

            ViewGroup mToggleButtonSwitchCamParent = (ViewGroup) mToggleButtonSwitchCam.getParent();
            ViewGroup mToggleButtonFlashParent = (ViewGroup) mToggleButtonFlash.getParent();
            ViewGroup mToggleButtonInfiniteParent = (ViewGroup) mToggleButtonInfinite.getParent();
            ViewGroup mToggleButtonCartOverrideParent = (ViewGroup) mToggleButtonCartOverride.getParent();

            // Each button is detached from its old parent first; Android rejects addView for a
            // view that already has a parent.
            mToggleButtonSwitchCamParent.removeView(mToggleButtonSwitchCam);
            mToggleButtonFlashParent.removeView(mToggleButtonFlash);
            mToggleButtonInfiniteParent.removeView(mToggleButtonInfinite);
            mToggleButtonCartOverrideParent.removeView(mToggleButtonCartOverride);
            mToggleButtonInfinite.setVisibility(View.GONE);


            LinearLayout mScannerButtonsColumn2 = (LinearLayout) findViewById(R.id.scanner_buttons_column2);
            mScannerButtonsColumn2.addView(mToggleButtonSwitchCam);
            mScannerButtonsColumn2.addView(mToggleButtonFlash);
            mScannerButtonsColumn2.addView(mToggleButtonCartOverride);
        }

        barCodeSubmitButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_accept));
        barCodeSubmitButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        boolean inputIsSane = true;
                        String insaneReason = "Unknown Error";

                        // matches needs the whole string to be digits, so an empty field also
                        // fails here.
                        if (!barcodeEditText.getText().toString().matches("[0-9]+")) {
                            inputIsSane = false;
                            insaneReason = "Barcode must be all digits";
                        }

                        // The length check runs after the digit check, so when both fail the
                        // length message is the one shown; "12a" reports "Barcode must be 8, 12 or
                        // 13 digits".
                        if (!(barcodeEditText.getText().toString().length() == 8 ||
                                barcodeEditText.getText().toString().length() == 12 ||
                                barcodeEditText.getText().toString().length() == 13)) {
                            inputIsSane = false;
                            insaneReason = "Barcode must be 8, 12 or 13 digits";
                        }


                        if (!inputIsSane) {
                            barcodeEditText.setError(insaneReason);
                        } else {

                            // Each valid barcode is sent over Bluetooth before any database
                            // lookup, whatever the lookup finds.
                            String barcode = barcodeEditText.getText().toString();

                            //Send the barcode via bluetooth
                            mApplication.getInstance().sendBarcodeViaBluetooth(barcode);

                            //Check the product DB
                            Product theProduct = lpDB.getInstance().getProductByBarCode(barcode);

                            // A local hit with a non-empty name is added as a single new item
                            // stamped with the current time; its expiry comes from the product's
                            // suggested expiry.
                            if (theProduct != null && !theProduct.name.equals("")) {
                                //Set the correct scandate
                                theProduct.lastModified = clock.YYYYMMDDHHMMSS();
                                theProduct.creationDate = clock.YYYYMMDDHHMMSS();
                                theProduct.count = 1;
                                //Generate expiry date from default expiry date given in product info
                                theProduct.generateExpiryFromSuggestedExpiry();

                                // Deleted entries are revived: FLAG_DELETED_NO_NAME becomes
                                // FLAG_NO_NAME and FLAG_DELETED becomes FLAG_NORMAL. The toast is
                                // shown for any of the listed flags that is still not normal
                                // afterwards, such as no-name or attention items.
                                if (theProduct.flags == lpDB.FLAG_NO_NAME ||
                                        theProduct.flags == lpDB.FLAG_DELETED_NO_NAME ||
                                        theProduct.flags == lpDB.FLAG_ATTENTION_ITEM ||
                                        theProduct.flags == lpDB.FLAG_ATTENTION_GIVEN ||
                                        theProduct.flags == lpDB.FLAG_DELETED) {

                                    if (theProduct.flags == lpDB.FLAG_DELETED_NO_NAME) {
                                        theProduct.flags = lpDB.FLAG_NO_NAME;

                                    } else if (theProduct.flags == lpDB.FLAG_DELETED) {
                                        theProduct.flags = lpDB.FLAG_NORMAL;

                                    }

                                    if (theProduct.flags != lpDB.FLAG_NORMAL) {
                                        Toast theToast = Toast.makeText(mContext, mContext.getString(R.string.productGet_dontHaveBarCodeToast), Toast.LENGTH_SHORT);
                                        theToast.show();
                                    }

                                }

                                // The shopping-list override takes precedence over the product's
                                // suggested storage location.
                                if (cartOverride) {
                                    theProduct.location = Product.STORAGE_SHOP_LIST;
                                } else {
                                    theProduct.location = theProduct.suggestedLocation;
                                }

                                lpDB.getInstance().addProduct(theProduct, true, false);
                            } else {
                                //check for internet
                                ConnectivityManager CM =
                                        (ConnectivityManager) mContext.
                                                getSystemService(Context.CONNECTIVITY_SERVICE);
                                // getActiveNetworkInfo returns null when no network is active, so
                                // both the null check and isConnected are needed.
                                NetworkInfo activeNetwork = CM.getActiveNetworkInfo();
                                if (activeNetwork != null && activeNetwork.isConnected()) {
                                    //Get the product from online db
                                    Log.e("stockList", "Scan did not get a product name from localDB, trying online..");
                                    // The mode letter passed to the fetcher depends only on
                                    // whether the local database reports its limit as reached.
                                    String productGetterMode, ARG_NORMAL_SCAN = "M", ARG_OVER_LIMIT_SCAN = "L";
                                    if (lpDB.getInstance().limitReached()) {
                                        productGetterMode = ARG_OVER_LIMIT_SCAN;
                                    } else {
                                        productGetterMode = ARG_NORMAL_SCAN;
                                    }
                                    productGet productGetter = new productGet(mContext, false, productGetterMode, barcode);
                                    // The fetcher gets its own override flag, so the shopping-list
                                    // choice also applies to products fetched online.
                                    if (cartOverride) {
                                        productGetter.shoppingListOverride = true;
                                    }
                                    // Runs on the shared thread pool, so it can run alongside
                                    // other async tasks instead of waiting behind them; no string
                                    // arguments are passed.
                                    productGetter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

                                } else {
                                    Log.e("stockList", "scan couldn't get a product name locally and no internet available.");
                                    //Add a product to the temp DB to be fetched later
                                    Product lastGotProduct = new Product("");
                                    lastGotProduct.barCode = barcode;
                                    lastGotProduct.flags = lpDB.FLAG_NO_NAME;
                                    lastGotProduct.count = 1;
                                    if (cartOverride) {
                                        lastGotProduct.location = Product.STORAGE_SHOP_LIST;
                                    }
                                    lastGotProduct.creationDate = clock.YYYYMMDDHHMMSS();

                                    lpDB.getInstance().addProduct(lastGotProduct, false, false);
                                    //Only notify about being offline while the limit is not reached
                                    if (!lpDB.getInstance().limitReached()) {
                                        Toast theToast = Toast.makeText(mContext, getString(R.string.home_scanToast_notifyUserIsOffline), Toast.LENGTH_SHORT);
                                        theToast.show();
                                    }
                                }
                            }


                            // hide keyboard
                            View focusedView = alternateScannerActivity.this.getCurrentFocus();
                            // After any valid submission the keyboard is hidden and the activity
                            // finishes, so each manual entry adds at most one product per visit.
                            if (focusedView != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                            }

                            // Finish this activity
                            finish();
                        }
                    }
                }
        );

        // Sets the fragment's copy of the continuous flag once the fragment is known; from here
        // the two copies change together only in the infinite toggle listener.
        mScannerFragment.infiniteScan = this.infiniteScan;

    }


    /**
     * Each tap vibrates, flips torchState, dims the icon to alpha 100 when off or 255 when on, and
     * passes the new state to the fragment.
     */
    private View.OnClickListener createToggleFlashListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(mContext, 20);
                torchState = !torchState;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (!torchState) {
                        mToggleButtonFlash.setImageAlpha(100);
                    } else {
                        mToggleButtonFlash.setImageAlpha(255);
                    }
                }
                mScannerFragment.setTorch(torchState);
            }
        };
    }

    private View.OnClickListener createToggleInfiniteListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vibrator.vibrate(mContext, 20);

                // The fragment flag and the activity flag are each negated, not copied, so they
                // stay equal only because onCreate started them equal.
                mScannerFragment.infiniteScan = !mScannerFragment.infiniteScan;
                infiniteScan = !infiniteScan;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (!infiniteScan) {
                        mToggleButtonInfinite.setImageAlpha(100);
                    } else {
                        mToggleButtonInfinite.setImageAlpha(255);
                    }
                }

                // Uses the same visibility rule as onCreate, so turning continuous mode on always
                // shows the finish bar.
                if (!infiniteScan && mScanCount.getText().equals("0")) {
                    mRL_infiniBar.setVisibility(View.GONE);
                } else {
                    mRL_infiniBar.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    private View.OnClickListener createToggleCamListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(mContext, 20);
                // The fragment is told which camera to use; the flag is also saved for recreation.
                useFrontCam = !useFrontCam;
                mScannerFragment.setUseFront(useFrontCam);
            }
        };
    }

    private View.OnClickListener toggleCartOverrideListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(mContext, 20);
                // Flipping the static flag changes the destination for all later adds in this
                // class.
                cartOverride = !cartOverride;

                if (!cartOverride) {
                    mToggleButtonCartOverride.setImageResource(R.drawable.stocklisticon);
                } else {
                    mToggleButtonCartOverride.setImageResource(R.drawable.ic_action_shoplist);
                }

                if (cartOverride) {
                    setTitle(R.string.shoppingList_actionBarTitle);
                } else {
                    setTitle(R.string.navDrawer_linkStocklist);
                }

                // Changing destination resets the count while continuous mode is on. If continuous
                // mode was turned on by the user, not forced by the setting, the infinite button
                // is also clicked, which vibrates again and switches continuous scanning off.
                if (infiniteScan && !settingsLocalDB.getInstance().getScannerAlwaysContinuous()) {
                    resetCount();
                    mToggleButtonInfinite.performClick();
                } else if (infiniteScan) {
                    resetCount();
                }

            }
        };
    }

    private View.OnClickListener finishButtonListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrator.vibrate(mContext, 20);
                // Goes through the same path as the hardware back key, including orientation
                // release and the navigation stack update.
                onBackPressed();
            }
        };
    }

    /**
     * Increments and shows the count, then compares the database's pending count with the session
     * baseline. With pendingsAtStart 2 and numPending 11 the difference is 9, above 8, so the
     * scanner closes.
     */
    public void incrementCount() {
        this.lScanCount++;
        mScanCount.setText(String.valueOf(this.lScanCount));

        //Compare the pending items in the DB with the amount of pending items from when the scanner
        //was entered. If too many new products were added, the scanner closes.
        int numPending = lpDB.getInstance().numItemsPendingUI();

        if (numPending - pendingsAtStart > 8) {
            finish();
        }
    }

    /**
     * Only the counter and its text are reset; the finish bar's visibility is not re-evaluated
     * here.
     */
    public void resetCount() {
        this.lScanCount = 0;
        mScanCount.setText("0");

    }

    /**
     * Public entry point that simply finishes this activity.
     */
    public void finishActivity() {
        this.finish();
    }

    @Override
    public void onDestroy() {

        // Nothing beyond the default teardown happens here.
        super.onDestroy();
    }

    /**
     * Wraps the view's background so DrawableCompat can tint it. mutate keeps the tint from
     * reaching other views that share the same drawable state. color must be a color resource id,
     * because it is resolved through getResources.
     */
    public void tintWidget(View view, int color) {
        Drawable wrappedDrawable = DrawableCompat.wrap(view.getBackground());
        DrawableCompat.setTint(wrappedDrawable.mutate(), getResources().getColor(color));
        view.setBackgroundDrawable(wrappedDrawable);
    }

}
