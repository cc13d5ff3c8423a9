/*
 * Lets the user edit price use, currency locale, tax rate and scanner options such as focus mode,
 * beep, vibrate, rotate, exposure, metering and continuous scanning. onCreate fills working fields
 * from the saved instance Bundle after a recreation, or otherwise from the settingsLocalDB
 * singleton. It then binds each widget to its field, so that edits change only these in-memory
 * copies. Nothing is stored until saveSettingsToSLDB runs, either from the finish menu item or
 * from the Yes button of the dialog that backButton shows when a field differs from its stored
 * value. onSaveInstanceState writes the same fields under the KEY_ constants, including the
 * unsaved tax text, for onCreate to restore.
 */
package fresh.proj_fresh.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import fresh.proj_fresh.R;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.settings.localDB.settingsLocalDB;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

public class settings extends Activity {

    /**
     * Working copies of every setting: listeners update them, and only saveSettingsToSLDB writes
     * them to settingsLocalDB.
     */
    boolean usePrices;
    Locale usedLocale;
    /**
     * Tax rate as loaded, used to fill the tax field; the text the user is editing is kept
     * separately under KEY_TAX_EDITED.
     */
    Double taxInDB;
    /**
     * Position in the two-entry focus mode spinner, passed straight to setSelection and stored as
     * is.
     */
    Integer focusMode;
    boolean beep;
    boolean vibrate;
    boolean rotate;
    boolean exposure;
    boolean metering;
    boolean continuous;
    /**
     * Bundle keys shared by onSaveInstanceState and the restore branch of onCreate; each put must
     * use the same key as its matching get.
     */
    String KEY_USE_PRICES = "usePrices";
    String KEY_USED_LOCALE = "usedLocale";
    String KEY_TAX_IN_DB = "taxDB";
    String KEY_TAX_EDITED = "taxEdited";
    String KEY_FOCUS_MODE = "focusMode";
    String KEY_BEEP = "beep";
    String KEY_VIBRATE = "KEY_VIBRATE";
    String KEY_ROTATE = "rotate";
    String KEY_EXPOSURE = "exposure";
    String KEY_METERING = "metering";
    String KEY_CONTINUOUS = "continuous";
    String KEY_CHANGES = "changes";
    /**
     * Set by most listeners and carried through the Bundle; backButton decides whether to prompt
     * by comparing values with settingsLocalDB, not by reading this flag.
     */
    boolean changes = false;//has anything be changed

    EditText taxText;
    /**
     * Position i in the currency spinner maps to element i here; element 0 is the device's own
     * currency and locale.
     */
    ArrayList<CurrencyLocaleObj> currencyLocaleObjs;


    @Override
    public void onBackPressed() {
        // Hardware back follows the same compare-and-prompt path as the action bar Up button.
        backButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_settings_page);
        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);
        String editTextTaxRate = "";
        // A non-null Bundle means the activity is being recreated, so in-progress edits are
        // restored instead of the stored values.
        if (savedInstanceState != null) {
            usePrices = savedInstanceState.getBoolean(KEY_USE_PRICES);
            String strLoc = savedInstanceState.getString(KEY_USED_LOCALE);
            // The locale string comes from usedLocale.toString() in onSaveInstanceState, which
            // localeFromString splits on '_' again.
            usedLocale = localeFromString(strLoc);

            taxInDB = savedInstanceState.getDouble(KEY_TAX_IN_DB);

            focusMode = savedInstanceState.getInt(KEY_FOCUS_MODE);
            beep = savedInstanceState.getBoolean(KEY_BEEP);
            vibrate = savedInstanceState.getBoolean(KEY_VIBRATE);
            rotate = savedInstanceState.getBoolean(KEY_ROTATE);
            exposure = savedInstanceState.getBoolean(KEY_EXPOSURE);
            metering = savedInstanceState.getBoolean(KEY_METERING);
            changes = savedInstanceState.getBoolean(KEY_CHANGES);

            continuous = savedInstanceState.getBoolean(KEY_CONTINUOUS);

            try {
                // onSaveInstanceState stores 0 for an empty field, so 0 or less restores an empty
                // field; a typed "7.5" comes back as "7.5", but "07" comes back as "7.0".
                if (savedInstanceState.getDouble(KEY_TAX_EDITED) > 0)
                    editTextTaxRate = String.valueOf(savedInstanceState.getDouble(KEY_TAX_EDITED));
                else
                    editTextTaxRate = "";
            } catch (Exception ex) {
                Log.wtf("settings", "???" + ex.getMessage(), ex);
            }
        } else {
            usePrices = settingsLocalDB.getInstance().getUserIsUsingPrices();
            usedLocale = settingsLocalDB.getInstance().getCurrencyLocale();
            taxInDB = settingsLocalDB.getInstance().getTaxRate();

            focusMode = settingsLocalDB.getInstance().getScannerMode();
            beep = settingsLocalDB.getInstance().getScannerBeeps();
            vibrate = settingsLocalDB.getInstance().getScannerVibrates();
            rotate = settingsLocalDB.getInstance().getScannerRotates();
            exposure = settingsLocalDB.getInstance().getScannerUsesExposure();
            metering = settingsLocalDB.getInstance().getScannerUsesMetering();

            continuous = settingsLocalDB.getInstance().getScannerAlwaysContinuous();

            // A stored rate of 20.0 shows as "20.0", while 0.0 becomes "0.0" and is blanked just
            // below.
            editTextTaxRate = String.valueOf(taxInDB);
        }
        taxText = findViewById(R.id.editTextTax);
        // A zero rate shows as an empty field rather than "0.0".
        if (editTextTaxRate.trim().equals("0.0"))
            editTextTaxRate = "";
        taxText.setText(editTextTaxRate);


        // get currencies: device default first, then a fixed selection
        currencyLocaleObjs = new ArrayList<>();
        // Currency.getInstance throws when the device locale has no usable country, and the GBP
        // en_GB entry then takes position 0, so the list always has six entries.
        try {
            currencyLocaleObjs.add(new CurrencyLocaleObj(
                    Currency.getInstance(mApplication.getAppContext().getResources().getConfiguration().locale),
                    mApplication.getAppContext().getResources().getConfiguration().locale
            ));
        } catch (Exception e) {
            currencyLocaleObjs.add(new CurrencyLocaleObj(Currency.getInstance("GBP"), new Locale("en", "GB")));
        }
        // The fixed entries follow; one of them may repeat position 0, for example on a device set
        // to en_GB.
        currencyLocaleObjs.add(new CurrencyLocaleObj(Currency.getInstance("EUR"), new Locale("fr", "FR")));
        currencyLocaleObjs.add(new CurrencyLocaleObj(Currency.getInstance("GBP"), new Locale("en", "GB")));
        currencyLocaleObjs.add(new CurrencyLocaleObj(Currency.getInstance("USD"), new Locale("en", "US")));
        currencyLocaleObjs.add(new CurrencyLocaleObj(Currency.getInstance("INR"), new Locale("hi", "IN")));
        currencyLocaleObjs.add(new CurrencyLocaleObj(Currency.getInstance("ZAR"), new Locale("af", "ZA")));


        // setup adapter for spinner
        ArrayList<String> currencies = new ArrayList<>();
        // Labels are built in list order, so the spinner position of each label is its index in
        // currencyLocaleObjs.
        for (int i = 0; i < currencyLocaleObjs.size(); i++) {
            currencies.add(currencyLocaleObjs.get(i).exampleText());
            Log.i("settings", "Currency: " + currencyLocaleObjs.get(i).exampleText());
        }
        ArrayAdapter<String> currencyAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, currencies);
        final Spinner currencySpinner = findViewById(R.id.spinner);
        currencySpinner.setAdapter(currencyAdapter);
        currencyAdapter.setDropDownViewResource(R.layout.spinner_item_rightalign);


        // focus mode spinner
        ArrayList<String> focusModes = new ArrayList<>();
        // Only positions 0 and 1 exist, so focusMode is expected to be 0 or 1 when passed to
        // setSelection below.
        focusModes.add("Focus Mode A");
        focusModes.add("Focus Mode B");
        ArrayAdapter<String> focusModeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, focusModes);
        Spinner focusModeSpinner = findViewById(R.id.spinnerAutoFocus);
        focusModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        focusModeSpinner.setAdapter(focusModeAdapter);
        // set default focus mode
        focusModeSpinner.setSelection(focusMode);
        focusModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                changes = true;
                focusMode = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        //continuous switch
        Switch continuousSwitch = findViewById(R.id.switchContinuous);
        // The initial state is set before the listener is attached, so loading the stored value
        // doesn't run the listener.
        continuousSwitch.setChecked(continuous);
        continuousSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Unlike the other listeners, this one leaves changes untouched; backButton still
                // sees a changed value by comparing it with settingsLocalDB.
                continuous = continuousSwitch.isChecked();
            }
        });

        // list vibrate switch
        Switch listVibrateSwitch = findViewById(R.id.switchVibrate);
        listVibrateSwitch.setChecked(vibrate);
        listVibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                vibrate = listVibrateSwitch.isChecked();
                changes = true;
            }
        });
        // If the device reports no vibrator, or the lookup throws (a null service included), the
        // switch is hidden; vibrate keeps its loaded value and is still saved.
        try {
            // try and detect if vibrator is available
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            boolean hasVibrator = v.hasVibrator();
            if (!hasVibrator)
                listVibrateSwitch.setVisibility(View.GONE);
        } catch (Exception ex) {
            Log.w("settings", "Trying to detect if the device supports vibrate caused an exception! \n Assuming device does not support vibrate...", ex);
            listVibrateSwitch.setVisibility(View.GONE);
        }

        // beep switch
        Switch listBeepSwitch = findViewById(R.id.switchBeep);
        listBeepSwitch.setChecked(beep);
        listBeepSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                beep = b;
                changes = true;
            }
        });


        // set default currency
        Locale current = usedLocale;
        // Picks the first entry whose locale equals the loaded one, so a stored locale equal to
        // the device's picks position 0; with no match, no selection is set here.
        for (int i = 0; i < currencyLocaleObjs.size(); i++) {
            if (current.equals(currencyLocaleObjs.get(i).locale)) {
                currencySpinner.setSelection(i);
                changes = true;
                break;
            }
        }
        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Locale locale;
                // Position 0 takes the current device locale from the configuration, not the
                // entry's own locale; the two differ only when the GBP fallback filled that slot.
                if (i == 0)//phone's default location is first in list
                    locale = mApplication.getAppContext().getResources().getConfiguration().locale;
                else
                    locale = currencyLocaleObjs.get(i).locale;
                usedLocale = locale;
                changes = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // use prices switch
        Switch usePricesSwitch = findViewById(R.id.usePricesSwitch);
        usePricesSwitch.setChecked(usePrices);
        usePricesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                usePrices = b;
                changes = true;
            }
        });


        // rotate switch
        Switch rotateSwitch = findViewById(R.id.switchRotate);
        // The rotate, exposure and metering switches below follow the same pattern: set the state
        // first, then attach a listener that copies the new state into the field and marks
        // changes.
        rotateSwitch.setChecked(rotate);
        rotateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                rotate = b;
                changes = true;
            }
        });

        // exposure switch
        Switch exposureSwitch = findViewById(R.id.switchExposure);
        exposureSwitch.setChecked(exposure);
        exposureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                exposure = b;
                changes = true;
            }
        });


        // metering switch
        Switch meteringSwitch = findViewById(R.id.switchMetering);
        meteringSwitch.setChecked(metering);
        meteringSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                metering = b;
                changes = true;
            }
        });

        // The base onCreate is called only after all widgets are wired.
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.shoplist_edititemactivity_finish, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Finish saves without comparing against stored values or asking first.
            case R.id.action_finish:
                saveSettingsToSLDB();
                finish();
                return true;
            // Up behaves like back, so it also prompts when values differ from the stored ones.
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                backButton();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Compares every working value with settingsLocalDB and finishes at once when all match;
     * otherwise a dialog offers Yes, which saves and then finishes, or No, which finishes and
     * drops the edits.
     */
    void backButton() {
        Log.e("settings", "backPress fired");
        // Tax is parsed the same way saveSettingsToSLDB parses it, so a blank field against a
        // stored 0.0 counts as unchanged and shows no prompt.
        Double tax = 0.0;
        // Text that isn't a number, such as ".", counts as an empty field, as it is saved.
        if (!taxText.getText().toString().trim().isEmpty()) {
            Log.e("settings", "taxText empty");
            try {
                tax = Double.parseDouble(taxText.getText().toString());
            } catch (NumberFormatException ex) {
                tax = 0.0;
            }
        }
        // The checks short-circuit at the first difference; tax uses Double.equals, so "20" parses
        // to 20.0 and matches a stored 20.0, and the locale must match in language, country and
        // variant.
        if (usePrices == settingsLocalDB.getInstance().getUserIsUsingPrices() &&
                usedLocale.equals(settingsLocalDB.getInstance().getCurrencyLocale()) &&
                tax.equals(settingsLocalDB.getInstance().getTaxRate()) &&
                focusMode.equals(settingsLocalDB.getInstance().getScannerMode()) &&
                beep == settingsLocalDB.getInstance().getScannerBeeps() && vibrate == settingsLocalDB.getInstance().getScannerVibrates() &&
                rotate == settingsLocalDB.getInstance().getScannerRotates() &&
                exposure == settingsLocalDB.getInstance().getScannerUsesExposure() &&
                metering == settingsLocalDB.getInstance().getScannerUsesMetering() &&
                continuous == settingsLocalDB.getInstance().getScannerAlwaysContinuous()) {
            Log.e("settings", "no changes");
            finish();
        } else {
            Log.e("settings", "changes - dialog");
            // Dismissing the dialog without pressing either button leaves the activity open with
            // its edits kept.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.settings_saveChangesDialogTitle)
                    .setPositiveButton(R.string.settings_saveChangesDialog_BtnYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            saveSettingsToSLDB();
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.settings_saveChangesDialog_BtnNo, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .create()
                    .show();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_USE_PRICES, usePrices);
        // toString gives the language_COUNTRY_variant form that localeFromString splits again on
        // restore.
        outState.putString(KEY_USED_LOCALE, usedLocale.toString());
        outState.putDouble(KEY_TAX_IN_DB, taxInDB);
        outState.putInt(KEY_FOCUS_MODE, focusMode);
        outState.putBoolean(KEY_VIBRATE, vibrate);
        outState.putBoolean(KEY_BEEP, beep);
        outState.putBoolean(KEY_ROTATE, rotate);
        outState.putBoolean(KEY_METERING, metering);
        outState.putBoolean(KEY_EXPOSURE, exposure);
        outState.putBoolean(KEY_CHANGES, changes);
        outState.putBoolean(KEY_CONTINUOUS, continuous);
        // The tax text is stored as a parsed double, with 0 for an empty field; text that doesn't
        // parse leaves the key unset, and getDouble in onCreate then reads 0.0, which restores an
        // empty field.
        if (taxText.getText().toString().trim().isEmpty())
            outState.putDouble(KEY_TAX_EDITED, 0);
        else {
            try {
                outState.putDouble(KEY_TAX_EDITED, Double.parseDouble(taxText.getText().toString()));
            } catch (Exception ex) {
                Log.wtf("settings", "give me a break" + ex.getMessage(), ex);
            }
        }
    }


    /**
     * Converts locale from string to Locale
     *
     * @param locale string representing locale in form of language_contry_variant
     * @return Convertd locale
     */
    Locale localeFromString(String locale) {
        // Empty or whitespace-only input is rejected here, before splitting.
        if (locale == null || locale.trim().isEmpty())
            throw new IllegalArgumentException("localeString cannot be null/empty");
        Log.e("settingsLocalDB", "haveLocale " + locale);

        Locale parsedLocale;
        // "en_GB" splits into two parts and gives Locale("en", "GB"); "fr" gives a language-only
        // locale; with more than three parts the extra ones are ignored.
        String[] crapLoc = locale.split("_");

        if (crapLoc.length == 1)
            parsedLocale = new Locale(crapLoc[0]);

        else if (crapLoc.length == 2)
            parsedLocale = new Locale(crapLoc[0], crapLoc[1]);

        else if (crapLoc.length > 2)
            parsedLocale = new Locale(crapLoc[0], crapLoc[1], crapLoc[2]);

        else {
            // Reached only for input made solely of underscores, such as "_", because split drops
            // trailing empty strings and returns no parts.
            Log.wtf("settingsLocalDB", "idk what happened but something bad \n \n \n");
            throw new IllegalArgumentException("The inexplicable has happened, please prepare for doomsday");
        }

        return parsedLocale;
    }

    private void saveSettingsToSLDB() {
        // Each working value is written to the settingsLocalDB singleton.
        settingsLocalDB.getInstance().setUserIsUsingPrices(usePrices);
        // A field holding only spaces, or text that isn't a number such as ".", saves no tax,
        // as backButton counts it.
        if (!taxText.getText().toString().trim().isEmpty()) {
            try {
                settingsLocalDB.getInstance().setTaxRate(Double.parseDouble(taxText.getText().toString()));
            } catch (NumberFormatException ex) {
                settingsLocalDB.getInstance().setTaxRate(0.0);
            }
        } else
            settingsLocalDB.getInstance().setTaxRate(0.0);
        // The locale is stored first and then pushed to Product's in-memory copy, so prices
        // formatted after this call use the new locale.
        settingsLocalDB.getInstance().setCurrencyLocale(usedLocale);

        //in memory cache
        Product.updateLocaleInMemory(usedLocale);
        settingsLocalDB.getInstance().setScannerMode(focusMode);
        settingsLocalDB.getInstance().setScannerBeeps(beep);
        settingsLocalDB.getInstance().setScannerVibrates(vibrate);
        settingsLocalDB.getInstance().setScannerRotates(rotate);
        settingsLocalDB.getInstance().setScannerUsesExposure(exposure);
        settingsLocalDB.getInstance().setScannerUsesMetering(metering);
        settingsLocalDB.getInstance().setScannerAlwaysContinuous(continuous);
    }

    /**
     * Builds one entry for each available locale whose currency lookup succeeds; locales without a
     * country make getInstance throw and are skipped, and several locales may share one currency.
     */
    public static ArrayList<CurrencyLocaleObj> getAllCurrencies() {
        ArrayList<CurrencyLocaleObj> toret = new ArrayList<>();
        Locale[] locs = Locale.getAvailableLocales();

        for (Locale loc : locs) {
            try {
                toret.add(new CurrencyLocaleObj(Currency.getInstance(loc), loc));
            } catch (Exception exc) {
                continue; // Locale not a valid ISO 3166 country code.
            }
        }

        return toret;
    }

}
