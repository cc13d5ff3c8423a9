/*
 * Lets the user edit one product, held in the static product field, either as a shopping-list
 * entry (price and taxed box shown) or as a stored item with a use-by date picker. onCreate fills
 * the views from the product or from saved instance state, and setupButtonListeners wires
 * press-and-hold quantity buttons. Back and Up both go through backButton, which compares each
 * view with the product and finishes at once only when nothing changed, otherwise asking whether
 * to save. Saving goes through saveChanges, which writes to lpDB and may send name feedback, and
 * is followed by globalRefresh.refresh() and finish().
 */
package fresh.proj_fresh.products;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;

import com.blackcat.currencyedittext.CurrencyEditText;

import fresh.proj_fresh.R;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.settings.localDB.settingsLocalDB;
import fresh.proj_fresh.utils.InputFilterMinMax;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.database.onlineDB.feedback.FeedbackQueueItem;
import fresh.proj_fresh.utils.database.onlineDB.feedback.feedbackSubmitter;
import fresh.proj_fresh.utils.globalRefresh;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class EditProductActivity extends Activity {
/**
 * Shared with whatever starts this activity: on a fresh start onCreate reads it without assigning
 * it, so it must already hold the product to edit; after a restore it is reloaded from lpDB by id.
 */
public static Product  product;
private Button         buttonIncrementProductQTY;
private Button         buttonDecrementProductQTY;
/**
 * One handler serves both quantity buttons and is non-null only while a button is held, so
 * pressing the other button during a hold schedules no repeat of its own.
 */
private Handler        buttonHeldHandler;
private EditText       editTextProductName;
private EditText       editTextProductNotes;
private EditText       editTextProductQTY;
private CurrencyEditText editTextProductPrice;
/**
 * True for a shopping-list entry and false for a stored product; it picks whether backButton and
 * saveChanges compare and write the price or the expiry date.
 */
private boolean        shopList;
private CheckBox       checkBoxTaxed;
private DatePicker     useByDatePicker;
/**
 * Bundle keys used only by onSaveInstanceState and the restore path in onCreate, so both sides
 * must keep using the same keys.
 */
private String         KEY_P_ID          = "id";
private String         KEY_P_EDITED_NAME = "editedName";
private String         KEY_P_QTY         = "qty";
private String         KEY_P_PRICE       = "priceRAW";
private String         KEY_P_EDITED_NOTES = "notes";
private String         KEY_P_TAXED        = "taxed";
/**
 * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; the repeat runnables check these
 * before each step so a hold stops stepping once the button is released.
 */
private boolean        incrementIsDown = false;
private boolean        decrementIsDown = false;
/**
 * The three use-by date parts are saved and restored only when shopList is false.
 */
private String KEY_DAY = "day";
private String KEY_MONTH = "month";
private String KEY_YEAR = "year";
private String KEY_PRODUCT_ID= "id";
    /**
     * Decides whether leaving needs a prompt. Null notes, price and count on the product are first
     * set to "", 0 and 1 so the equals calls below cannot fail on them. Fields are compared in
     * order: name, notes, quantity, then price for a shopping-list entry or expiry otherwise. The
     * first difference shows the save dialog, and only a full match finishes silently. Yes saves,
     * refreshes and finishes; No finishes without saving.
     */
    void backButton() {
        //if no changes made, just return to shoplist
        //else, ask to save changes
        Calendar c = Calendar.getInstance();
        if (product.notes == null) {product.notes = "";}
        if (product.priceRAW == null) {product.priceRAW = 0l;}
        if (product.count == null) {product.count = 1;}
        // DatePicker months are zero-based like Calendar.set, so month index 2 with day 5 formats
        // as "...-03-05", the same form stored in product.expiry.
        int d = useByDatePicker.getDayOfMonth();
        int m = useByDatePicker.getMonth();
        int y = useByDatePicker.getYear();
        c.set(y, m, d);
        // Three y letters still print the full year, so the result has the same year-month-day
        // layout as the stored expiry string.
        SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd");
        sdf.setTimeZone(c.getTimeZone());
        String theDate = sdf.format(c.getTime());
        // Both sides are trimmed and displayName() drops every "$", so a product stored as "$
        // Milk" matches typed "Milk" and counts as unchanged.
        if (product.displayName().trim().equals(editTextProductName.getText().toString().trim())) {
            if (     product.notes.equals(editTextProductNotes.getText().toString())) {
                // The TextWatcher in onCreate resets empty or "0" text to "1", so parseInt
                // receives a number here.
                if (    product.count == Integer.parseInt(editTextProductQTY.getText().toString())) {
                    // With shopList true only the raw price is compared; with it false only the
                    // expiry string built above.
                    if ((shopList) && (product.priceRAW.equals(editTextProductPrice.getRawValue()))
                        || (!(shopList)) && product.expiry.equals(theDate)) {
                        finish();
                    }
                    else {
                    // Same dialog as in the other branches: Yes saves before the refresh and
                    // finish, No just finishes.
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.shoppingListEditProduct_saveChangesDialog_msg)
                                    .setPositiveButton(R.string.shoppingListEditProduct_saveChangesDialog_msg_Yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            saveChanges(product);
                                            globalRefresh.refresh();
                                            finish();
                                        }
                                    })
                                    .setNegativeButton(R.string.shoppingListEditProduct_saveChangesDialog_msg_No, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            finish();
                                        }
                                    });
                    Dialog dialog = builder.create();
                    dialog.show();
                    }
                } else {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.shoppingListEditProduct_saveChangesDialog_msg)
                                    .setPositiveButton(R.string.shoppingListEditProduct_saveChangesDialog_msg_Yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            saveChanges(product);
                                            globalRefresh.refresh();
                                            finish();
                                        }
                                    })
                                    .setNegativeButton(R.string.shoppingListEditProduct_saveChangesDialog_msg_No, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            finish();
                                        }
                                    });
                    Dialog dialog = builder.create();
                    dialog.show();
                }
            }
            else {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.shoppingListEditProduct_saveChangesDialog_msg)
                                .setPositiveButton(R.string.shoppingListEditProduct_saveChangesDialog_msg_Yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        saveChanges(product);
                                        globalRefresh.refresh();
                                        finish();
                                    }
                                })
                                .setNegativeButton(R.string.shoppingListEditProduct_saveChangesDialog_msg_No, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        finish();
                                    }

                                });
                Dialog dialog = builder.create();
                dialog.show();
            }

        }
        else {
            //product has changed, ask to save changes
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this)
            .setTitle(R.string.shoppingListEditProduct_saveChangesDialog_msg)
            .setPositiveButton(R.string.shoppingListEditProduct_saveChangesDialog_msg_Yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    saveChanges(product);
                    globalRefresh.refresh();
                    finish();
                }
            })
            .setNegativeButton(R.string.shoppingListEditProduct_saveChangesDialog_msg_No, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }

            });
            Dialog dialog = builder.create();
            dialog.show();
        }
    }
        /**
         * Writes the view values into the given product and stores it with lpDB. When the name
         * text differs from displayName(), every product sharing the barcode is renamed and
         * re-stored, a FeedbackQueueItem with the barcode, the "$ "-prefixed name, the device
         * ANDROID_ID and the location is sent through feedbackSubmitter.execute(), and this
         * product takes the marked name. Then either the expiry (stored product) or taxed and
         * price (shopping list) is written, followed by notes, quantity and lastModified.
         */
        void saveChanges(Product product) {
            if (!product.displayName().trim().equals(editTextProductName.getText().toString())) {
                Context context = mApplication.getAppContext();
                // Every local row with this product's barcode gets the new name, not just the one
                // being edited.
                ArrayList<Product> updatingProducts = lpDB.getInstance().getProductsByBarCode(product.barCode);

                for ( int ii = 0; ii < updatingProducts.size(); ii ++) {
                    Product p = updatingProducts.get(ii);
                    // Products whose name already matches the typed text are stored unchanged. The
                    // others take the new name with the "$ " marker.
                    if (!(p.name.equals(editTextProductName.getText().toString()))) {
                        p.name = editTextProductName.getText().toString();
                        // markNameEdited rebuilds the name as "$ " plus displayName(), so typed
                        // "Milk" is stored as "$ Milk" and repeated edits do not stack markers.
                        p.markNameEdited();
                    }
                    lpDB.getInstance().updateProduct(p);
                }
            // create feedback item to upload
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Empty strings fill the first and fourth fields; the name carries the same "$ "
            // prefix the local copies get.
            FeedbackQueueItem fqi = new FeedbackQueueItem("", product.barCode, "$ "+editTextProductName.getText().toString(), "", androidId, product.location.toString());

            feedbackSubmitter form = new feedbackSubmitter(fqi);
            form.execute();
                // The in-memory product is renamed as well so the final updateProduct call below
                // stores the new name rather than the old one.
                product.name = editTextProductName.getText().toString();
                product.markNameEdited();
            }

        if (!shopList) { //editing regular refrigerated product
            Calendar c = Calendar.getInstance();
            if (product.notes == null) {product.notes = "";}
            if (product.priceRAW == null) {product.priceRAW = 0l;}
            if (product.count == null) {product.count = 1;}
            int d = useByDatePicker.getDayOfMonth();
            int m = useByDatePicker.getMonth();
            int y = useByDatePicker.getYear();
            c.set(y, m, d);
            SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd");
            sdf.setTimeZone(c.getTimeZone());
            // Written in the same layout backButton builds for its comparison, so an untouched
            // picker later compares equal.
            product.expiry = sdf.format(c.getTime());
        }
        else { //editing shoplist product
        product.taxed = checkBoxTaxed.isChecked();
        //User wants to change price for current item
            if (!(product.priceRAW.longValue() == (editTextProductPrice.getRawValue()))) {
                product.markPriceHasChanged();
            }
        // An empty price field stores 0 instead of reading getRawValue.
        if (editTextProductPrice.getText().toString().equals("")) {
            product.priceRAW = 0l;
        }
        else {
            product.priceRAW = editTextProductPrice.getRawValue();
        }
            }
        product.notes = editTextProductNotes.getText().toString();
        product.count = Integer.parseInt(editTextProductQTY.getText().toString());
            // Stamped just before the write so the stored row carries the time of this save.
            product.initLastModified();
        lpDB.getInstance().updateProduct(product);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        Bundle extras;
        // getExtras() gives null when the intent has no extras, and the NullPointerException from
        // getBoolean is caught to default to the shopping list; extras without the key give false
        // instead.
        try {
        extras = i.getExtras();
        shopList = extras.getBoolean("shopList");
        }
        catch (NullPointerException e ) {
            //shoplist argument not supplied, shoplist is assumed
            shopList=true;
        }
        ActionBar actionBar = getActionBar();
        // The title and Up button depend on the action bar, so creation stops here without one.
        if (actionBar==null) { throw new IllegalArgumentException("Action bar was null");}
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.ic_action_edit);
        setContentView(R.layout.activity_shoppinglist_editproduct);
        editTextProductName = (EditText)findViewById(R.id.e_pname);
        editTextProductNotes = (EditText) findViewById(R.id.e_notes);
        editTextProductQTY = (EditText) findViewById(R.id.editTextProductQTY);
        editTextProductPrice = (CurrencyEditText) findViewById(R.id.editTextPrice);
        buttonIncrementProductQTY = (Button) findViewById(R.id.button_increment);
        buttonDecrementProductQTY = (Button) findViewById(R.id.button_decrement);
        checkBoxTaxed = (CheckBox) findViewById(R.id.checkBoxTaxed);
        useByDatePicker = (DatePicker) findViewById(R.id.addUseByDatePicker);

        editTextProductQTY.setSelectAllOnFocus(true);
        // Quantity input is bounded with InputFilterMinMax "1" to "99"; the hold buttons enforce
        // the same 1 and 99 limits on their own.
        editTextProductQTY.setFilters(new InputFilter[]{ new InputFilterMinMax("1", "99")});
        editTextProductQTY.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // an empty or zero quantity falls back to 1
                String txt = s.toString();
                // Setting "1" fires this watcher again, but "1" passes the check, so it does not
                // loop; selectAll lets the next digit typed replace it.
                if (txt.trim().isEmpty() || txt.equals("0")) {
                    editTextProductQTY.setText("1");
                    editTextProductQTY.selectAll();

                }
            }
        });
        try{
            // A failure to read or apply the currency locale is only logged, and the price field
            // keeps its default locale.
            editTextProductPrice.setLocale(settingsLocalDB.getInstance().getCurrencyLocale());
        }catch (Exception e) {
           Log.e("EditProductActivity","Failed set edit text locale. \n" + e.getMessage(),e);
        }

        // After a restore the product is reloaded by its saved id, because the static field may no
        // longer hold it; a missing id or row stops creation.
        if (savedInstanceState != null) {
            String id = savedInstanceState.getString(KEY_P_ID);
            if (id==null || id.isEmpty()) {
                throw new IllegalArgumentException("Restored product id was null or empty");
            }
            product = lpDB.getInstance().getProductByProductID(id);
            if (product==null) {
                throw new IllegalArgumentException("Restored product was null");
            }
            actionBar.setTitle(product.barCode);
            // Name, quantity, notes and taxed come from the bundle, keeping edits that were not
            // yet saved.
            editTextProductName.setText(savedInstanceState.getString(KEY_P_EDITED_NAME));
            editTextProductQTY.setText(String.valueOf(savedInstanceState.getInt(KEY_P_QTY)));
            editTextProductNotes.setText(savedInstanceState.getString(KEY_P_EDITED_NOTES));
            String rawPriceString = String.valueOf(savedInstanceState.getFloat(KEY_P_PRICE));
            editTextProductPrice.setText(editTextProductPrice.formatCurrency(product.priceRAW));
            checkBoxTaxed.setChecked(savedInstanceState.getBoolean(KEY_P_TAXED));
        } else {
            // Following block should probably be initProduct() like functionality
            {
                // Fresh start: the name shows without "$" markers and the title shows the barcode.
                editTextProductName.setText(product.displayName());
                editTextProductQTY.setText(String.valueOf(product.count));
                editTextProductNotes.setText(product.notes);
                editTextProductPrice.setText(editTextProductPrice.formatCurrency(product.priceRAW));
                actionBar.setTitle(product.barCode);
                checkBoxTaxed.setChecked(product.taxed);
            }


        }

        // For stored products the price and taxed views are hidden and the date picker starts from
        // the saved parts or from product.expiry.
        if (!shopList) {
            checkBoxTaxed.setVisibility(View.GONE);
            editTextProductPrice.setVisibility(View.GONE);
            int day;
            int month;
            int year;
            if (savedInstanceState != null) {
                //Restore state
                day = savedInstanceState.getInt(KEY_DAY);
                month = savedInstanceState.getInt(KEY_MONTH);
                year = savedInstanceState.getInt(KEY_YEAR);
            } else {
                //Initialize state
                String productCurrentDate = product.expiry;
                Log.e("modUseBy"," productCurrentDate = " + productCurrentDate);
                // product.expiry must be year-month-day joined by dashes; parts "03" and "05" give
                // the picker month 2, since it counts from zero, and day 5.
                String dateArray[] = productCurrentDate.split("-");
                String d = dateArray[2].replaceFirst("^0+(?!$)", ""); //strips leading zeros, e.g. 04 -> 4
                String m = dateArray[1].replaceFirst("^0+(?!$)", "");
                String y = dateArray[0].replaceFirst("^0+(?!$)", "");
                day = Integer.parseInt(d);
                month = Integer.parseInt(m) - 1;
                year = Integer.parseInt(y);
            }
            // No change listener: the picker is only read in backButton, saveChanges and
            // onSaveInstanceState.
            useByDatePicker.init(year, month, day, null);
        }
        else {
            //hide useByDatePicker for shoplist
            useByDatePicker.setVisibility(View.GONE);
        }
        // Listeners are attached after the quantity text is filled, so the buttons always parse a
        // set value.
        setupButtonListeners();
        editTextProductNotes.requestFocus();

    }

    /**
     * Each button steps the quantity by one on release and repeats while held, within 1 to 99.
     * ACTION_DOWN posts a runnable that first runs after 300 ms, steps once and reposts every 250
     * ms until the limit or release; ACTION_UP or ACTION_CANCEL clears the flag, removes the
     * callbacks and nulls the handler. Example: holding increment at 1 for about 600 ms steps at
     * 300 and 550 ms, then the release adds one, ending at 4; a tap shorter than 300 ms adds only
     * one.
     */
    public void setupButtonListeners() {
        buttonIncrementProductQTY.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    buttonIncrementProductQTY.setSelected(true);
                    incrementIsDown = true;
                    // The repeat is scheduled only when no handler exists, so a second ACTION_DOWN
                    // during a hold does not stack another repeat.
                    if (buttonHeldHandler == null) {
                        buttonHeldHandler= new Handler();
                        buttonHeldHandler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (incrementIsDown) {
                                            int qty = Integer.parseInt(editTextProductQTY.getText().toString());
                                            // At 99 the runnable neither steps nor reposts, which
                                            // ends the repeat.
                                            if (qty != 99) {
                                                qty += 1;
                                                editTextProductQTY.setText(String.valueOf(qty));
                                                buttonHeldHandler.postDelayed(this, 250);
                                            }
                                        }
                                    }
                                },
                                300);        // 300ms delay before the callback runs.
                    }

                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    buttonIncrementProductQTY.setSelected(false);
                    incrementIsDown = false;
                    if (buttonHeldHandler != null) {
                        // Dropping the pending step means nothing changes the quantity after the
                        // button is let go.
                        buttonHeldHandler.removeCallbacksAndMessages(null);
                    }
                    buttonHeldHandler = null;
                    // A release, not a cancel, adds one more step, including after a held repeat.
                    int qty = Integer.parseInt(editTextProductQTY.getText().toString());
                        if (qty != 99 && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            qty += 1;
                            editTextProductQTY.setText(String.valueOf(qty));
                        }


                }
                return true; // the touch event is always consumed
            }
        });
        buttonDecrementProductQTY.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Every touch on the decrement button is logged at error level with the view ids
                // and action code.
                Log.e("EditProductActivity","decrement debug:\n" +
                        "touch Event View ID: " + view.getId() + "\n" +
                        "MotionEvent type: " + event.getAction() + "\n" +
                        "IncrementButton ID:" + buttonIncrementProductQTY.getId() + "\n" +
                        "Decrement ID: " + buttonDecrementProductQTY.getId() + "\n");
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    buttonDecrementProductQTY.setSelected(true);
                    decrementIsDown = true;
                    if (buttonHeldHandler == null) {
                        buttonHeldHandler= new Handler();
                    buttonHeldHandler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (decrementIsDown) {
                                        int qty = Integer.parseInt(editTextProductQTY.getText().toString());
                                        // Mirrors the increment repeat with 1 as the floor.
                                        if (qty != 1) {
                                            qty -= 1;
                                            editTextProductQTY.setText(String.valueOf(qty));
                                            buttonHeldHandler.postDelayed(this, 250);
                                        }
                                    }
                                }
                            },
                            300);        // 300ms delay before the callback runs.
                }

                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    buttonDecrementProductQTY.setSelected(false);
                    decrementIsDown = false;
                    if (buttonHeldHandler != null) {
                        buttonHeldHandler.removeCallbacksAndMessages(null);
                    }
                    buttonHeldHandler = null;
                    int qty = Integer.parseInt(editTextProductQTY.getText().toString());
                    // Only a real release subtracts, and never below 1.
                    if (qty != 1 && event.getAction() == MotionEvent.ACTION_UP) {
                        qty -= 1;
                        editTextProductQTY.setText(String.valueOf(qty));
                    }
                }
                return true; // the touch event is always consumed
            }
        });
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.shoplist_edititemactivity_finish, menu);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The id lets onCreate reload the row; the other values keep the unsaved view contents
        // across recreation.
        outState.putString(KEY_P_ID, product.id);
        outState.putString(KEY_P_EDITED_NAME, editTextProductName.getText().toString());
        outState.putInt(KEY_P_QTY, Integer.parseInt(editTextProductQTY.getText().toString()));
        outState.putFloat(KEY_P_PRICE, Float.parseFloat(String.valueOf(editTextProductPrice.getRawValue())));
        outState.putString(KEY_P_EDITED_NOTES, editTextProductNotes.getText().toString());
        outState.putBoolean(KEY_P_TAXED, checkBoxTaxed.isChecked());
        // Date parts are saved only for stored products, matching the condition under which
        // onCreate reads them.
        if (!shopList) {
            int day = useByDatePicker.getDayOfMonth();
            int month = useByDatePicker.getMonth();
            int year = useByDatePicker.getYear();
            outState.putInt(KEY_DAY,day);
            outState.putInt(KEY_MONTH, month);
            outState.putInt(KEY_YEAR,year);
        }
        super.onSaveInstanceState(outState);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch(item.getItemId())
        {
            // The finish action saves without comparing or asking.
            case R.id.action_finish: {
                saveChanges(product);
                globalRefresh.refresh();
                finish();
                return true;
            }
            // Up goes through backButton, the same as the hardware back key.
            case android.R.id.home: {
                backButton();
                return true;
            }

            default:return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onBackPressed(){
        // Back never closes directly; backButton decides whether to prompt first.
        backButton();
    }
}
