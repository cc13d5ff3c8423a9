/*
 * Keeps the app's user settings in a single-row SQLite table and exposes them through one shared
 * helper instance. loadAllSettings creates that row with defaults the first time it finds the
 * table empty. Each getter reads the first row of a full-table query, and each setter updates the
 * row whose id is 1. flagChangesHasOccurred restarts a shared 20-second timer on every call; when
 * the timer fires and Drive sync is enabled, it starts a Drive sync on the main thread one second
 * later. onCreate builds the current schema, and onUpgrade adds the later columns to databases
 * made by older versions.
 */
package fresh.proj_fresh.settings.localDB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.utils.driveSync.beginSyncTask;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every setting is a column of one row, so adding a setting means adding a column in onCreate and
 * a matching onUpgrade step, plus a getter and setter.
 */
public class settingsLocalDB extends SQLiteOpenHelper {
    /**
     * Text copies of the first five columns, holding "true" or "false"; they stay null until
     * loadAllSettings runs and are not refreshed by any setter here.
     */
    public String alwaysOpenBarCodeScanner;
    public String alwaysDisplayProductIcons;
    public String alwaysDisplayProductLabels;
    public String enableNotifications;
    public String playSounds;

    /**
     * Boxed so the getters can compare a read value with equals, which compares numbers rather
     * than object identity.
     */
    Integer TRUE = 1;
    Integer FALSE = 0;
    private static final String DATABASE_NAME = "SettingsDB";
    /**
     * Raising this number makes SQLite call onUpgrade with the stored older number on the next
     * open, so each new column needs a step guarded by the version it arrives in.
     */
    private static final int DATABASE_VERSION = 11;

    private String TABLE_NAME = "SettingsTable";
    private String COL_BOOL_SCANNER = "AlwaysOpenScanner";
    private String COL_DISPLAY_PRODUCT_ICONS = "DisplayProductIcons";
    private String COL_DISPLAY_PRODUCT_LABELS = "DisplayProductLabels";
    private String COL_ENABLE_NOTIFICATIONS = "EnableNotifications";
    private String COL_PLAY_SOUNDS = "PlaySounds";
    private String COL_BOOL_USE_GOOGLE_DRIVE = "UseGoogleDrive";

    private String COL_LAST_G_DRIVE_UPDATE = "LastGDriveUpdate";
    private String COL_BOOL_LOCAL_HAS_UPDATED = "LocalHasChanged";
    private String COL_G_DRIVE_USER_EMAIL = "GDriveUserEmail";
    private String COL_BOOL_USE_JUST_WIFI = "syncOnlyOnWifi";
    private String COL_USER_HAS_PREMIUM = "userHasPremium";
    private String COL_BOOL_USE_EXTERNAL_SCAN = "useExternalScanner";
    private String COL_REST_API_USERNAME = "RESTusername";
    private String COL_REST_API_TOKEN = "RESTtoken";

    private String COL_CURRENCY_LOCALE = "currencyLocale";
    private String COL_BOOL_USE_PRICES = "usePrices";

    private String COL_TAX_RATE = "taxRate";

    private String COL_BOOL_LOADED_DUMMIES = "loadedDummies";

    // Scanner settings columns
    private String COL_INT_SCANNER_MODE = "scannerMode";
    private String COL_BOOL_SCANNER_BEEP = "scannerBeep";
    private String COL_BOOL_SCANNER_VIBRATE = "scannerVibrate";
    private String COL_BOOL_SCANNER_ROTATES = "scannerRotates";
    private String COL_BOOL_SCANNER_SCENEM = "scannerUsesBarCodeSceneMode";
    private String COL_BOOL_SCANNER_EXPOSURE = "scannerUsesExposure";
    private String COL_BOOL_SCANNER_METERING = "scannerUsesMetering";
    private String COL_BOOL_SCANNER_CONTINUOUS = "scannerAlwaysContinuous";


    public static Integer NON_PREMIUM_SIZE_LIMIT = 10;
    /**
     * Shared by every caller through getInstance, so they all use one open helper and one
     * connection pool.
     */
    private static settingsLocalDB instance;

    /**
     * Private so instances come only from getInstance; it opens the database with the application
     * context taken from mApplication.
     */
    private settingsLocalDB() {
        super(mApplication.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two threads calling this at the same time cannot each build a helper.
     */
    public static synchronized settingsLocalDB getInstance() {
        if (instance == null) {
            instance = new settingsLocalDB();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The first five settings are TEXT holding "true" or "false", and the rest use INTEGER 0
        // or 1 for flags. Columns marked DEFAULT 1 read as on in a row that never set them, which
        // is why most scanner getters treat an unset value as true.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COL_BOOL_SCANNER + " TEXT, " +
                COL_DISPLAY_PRODUCT_ICONS + " TEXT, " +
                COL_DISPLAY_PRODUCT_LABELS + " TEXT, " +
                COL_ENABLE_NOTIFICATIONS + " TEXT, " +
                COL_PLAY_SOUNDS + " TEXT, " +
                COL_BOOL_USE_GOOGLE_DRIVE + " INTEGER, " +
                COL_LAST_G_DRIVE_UPDATE + " TEXT, " +
                COL_BOOL_LOCAL_HAS_UPDATED + " INTEGER," +
                COL_G_DRIVE_USER_EMAIL + " TEXT," +
                COL_BOOL_USE_JUST_WIFI + " INTEGER," +
                COL_USER_HAS_PREMIUM + " INTEGER," +
                COL_REST_API_TOKEN + " TEXT," +
                COL_REST_API_USERNAME + " TEXT," +
                COL_BOOL_USE_EXTERNAL_SCAN + " INTEGER," +
                COL_CURRENCY_LOCALE + " TEXT," +
                COL_BOOL_USE_PRICES + " INTEGER DEFAULT 1," +
                COL_TAX_RATE + " REAL," +
                COL_BOOL_LOADED_DUMMIES + " INTEGER," +
                COL_INT_SCANNER_MODE + " INTEGER," +
                COL_BOOL_SCANNER_BEEP + " INTEGER DEFAULT 1," +
                COL_BOOL_SCANNER_VIBRATE + " INTEGER DEFAULT 1, " +
                COL_BOOL_SCANNER_ROTATES + " INTEGER DEFAULT 1, " +
                COL_BOOL_SCANNER_EXPOSURE + " INTEGER, " +
                COL_BOOL_SCANNER_SCENEM + " INTEGER DEFAULT 1, " +
                COL_BOOL_SCANNER_METERING + " INTEGER DEFAULT 1," +
                COL_BOOL_SCANNER_CONTINUOUS + " INTEGER DEFAULT 1)";
        // IF NOT EXISTS makes a repeat call on an existing table do nothing instead of throwing.
        db.execSQL(CREATE_TABLE);
    }

    // Adds a column to the settings table if it is missing
    public void addColumnIfNotExists(SQLiteDatabase db, String columnName, String columnType) {
        // A full query is used only to learn the column names; the cursor reports them even when
        // the table has no rows.
        String query = "SELECT * FROM " + TABLE_NAME;
        Cursor res = db.rawQuery(query, null);
        // getColumnIndex gives -1 for an unknown name, so the ALTER runs only when the column is
        // absent and a repeat call is a no-op.
        if (res.getColumnIndex(columnName) == -1) {
            Log.e("settingsLocalDB", "adding missing column: " + columnName);
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + columnName + " " + columnType);
        }
        // Closed on both paths because the cursor is needed only for the column check.
        res.close();
    }

    /**
     * Each guard is a separate if, not an else-if, so an old database runs every later step in
     * order. For example, oldVersion 7 adds the columns for 8, 9, 10 and 11. Every step goes
     * through addColumnIfNotExists, so a column that is already present does not make the ALTER
     * fail.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Use the safeguard method for all version upgrades
        if (oldVersion < 2) addColumnIfNotExists(db, COL_BOOL_USE_EXTERNAL_SCAN, "INTEGER");
        if (oldVersion < 3) {
            addColumnIfNotExists(db, COL_REST_API_TOKEN, "TEXT");
            addColumnIfNotExists(db, COL_REST_API_USERNAME, "TEXT");
        }
        if (oldVersion < 4) addColumnIfNotExists(db, COL_CURRENCY_LOCALE, "TEXT");
        // With DEFAULT 1, SQLite fills the existing settings row with 1, so prices stay enabled
        // after the upgrade.
        if (oldVersion < 5) addColumnIfNotExists(db, COL_BOOL_USE_PRICES, "INTEGER DEFAULT 1");
        if (oldVersion < 6) addColumnIfNotExists(db, COL_TAX_RATE, "REAL");
        if (oldVersion < 7) addColumnIfNotExists(db, COL_BOOL_LOADED_DUMMIES, "INTEGER");

        // Scanner settings columns
        if (oldVersion < 8) {
            addColumnIfNotExists(db, COL_INT_SCANNER_MODE, "INTEGER");
            addColumnIfNotExists(db, COL_BOOL_SCANNER_BEEP, "INTEGER DEFAULT 1");
            addColumnIfNotExists(db, COL_BOOL_SCANNER_VIBRATE, "INTEGER DEFAULT 1");
        }
        if (oldVersion < 9) addColumnIfNotExists(db, COL_BOOL_SCANNER_ROTATES, "INTEGER DEFAULT 1");
        if (oldVersion < 10) {
            addColumnIfNotExists(db, COL_BOOL_SCANNER_EXPOSURE, "INTEGER");
            addColumnIfNotExists(db, COL_BOOL_SCANNER_SCENEM, "INTEGER DEFAULT 1");
            addColumnIfNotExists(db, COL_BOOL_SCANNER_METERING, "INTEGER DEFAULT 1");
        }
        if (oldVersion < 11) {
            addColumnIfNotExists(db, COL_BOOL_SCANNER_CONTINUOUS, "INTEGER DEFAULT 1");
        }
    }

    /**
     * Returns the stored text for the last Drive update, which loadAllSettings first sets to
     * "never"; returns null when the table has no row.
     */
    public String getLastGDriveUpdate() {
        String theReturn = null;
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            // Only the first row is read, since the table is meant to hold a single settings row.
            theReturn = cursor.getString(cursor.getColumnIndex(COL_LAST_G_DRIVE_UPDATE));
            cursor.close();
        } else {
            cursor.close();
        }
        return theReturn;
    }

    /**
     * Holds back a Drive sync until changes stop for 20 seconds. Each call cancels any pending
     * timer and schedules a new one, so three calls five seconds apart give one sync about 20
     * seconds after the last call, plus the one-second post below.
     */
    public void flagChangesHasOccurred() {
        class doSyncTask extends TimerTask {
            // the timer this task is scheduled on, made just before the task
            final Timer ownTimer = syncDelayTimer;

            @Override
            public void run() {
                // This runs on the Timer's own thread, so the database read happens off the main
                // thread. When Drive is off, nothing is posted and the field keeps its timer until
                // the next call cancels it.
                if(usingGoogleDrive()){
                // The sync object is built and started on the main looper's thread rather than on
                // the timer thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(
                        new Runnable() {
                            public void run() {String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/drive";
                                String mEmail = settingsLocalDB.this.getGoogleDriveEmail();
                                beginSyncTask mBeginSyncTask = new beginSyncTask(null, mEmail, SCOPE, null);
                                mBeginSyncTask.execute();
                                // Clears the shared timer so the next flagged change starts a new
                                // delay, unless a later change already set a newer one. The field
                                // is static, so every instance and every caller share one pending
                                // sync.
                                if (syncDelayTimer == ownTimer)
                                    syncDelayTimer = null;
                            }
                        },
                        1000);
            }}
        }

        // On the first call this creates and schedules a timer, and the block below then replaces
        // it at once.
        if (syncDelayTimer == null) {
            syncDelayTimer = new Timer();
            TimerTask delayedSync = new doSyncTask();

            //twenty seconds
            syncDelayTimer.schedule(delayedSync, 20000);
        }
        // This block runs on every call, because the field is never null here. Cancelling the old
        // Timer drops its pending task and ends its thread, and the new Timer starts the 20-second
        // wait over.
        if(syncDelayTimer != null){
            //reset the timer
            syncDelayTimer.cancel();

            syncDelayTimer = new Timer();
            TimerTask delayedSync = new doSyncTask();

            //twenty seconds
            syncDelayTimer.schedule(delayedSync, 20000);
        }
    }

    /**
     * Copies the five text settings into the public fields. On an empty table, it inserts the
     * default row and sets the fields to those same defaults. The result is true in both cases.
     */
    public boolean loadAllSettings() {

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT  * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            alwaysOpenBarCodeScanner = cursor.getString(cursor.getColumnIndex(COL_BOOL_SCANNER));
            alwaysDisplayProductIcons = cursor.getString(cursor.getColumnIndex(COL_DISPLAY_PRODUCT_ICONS));
            alwaysDisplayProductLabels = cursor.getString(cursor.getColumnIndex(COL_DISPLAY_PRODUCT_LABELS));
            enableNotifications = cursor.getString(cursor.getColumnIndex(COL_ENABLE_NOTIFICATIONS));
            playSounds = cursor.getString(cursor.getColumnIndex(COL_PLAY_SOUNDS));
            cursor.close();
        } else
        {
            // Only these columns get values; the others take their DEFAULT from the schema or stay
            // NULL. For example, Drive use stays NULL, so usingGoogleDrive reads it as off.
            ContentValues initValues = new ContentValues();

            initValues.put("AlwaysOpenScanner", "true");
            initValues.put("DisplayProductIcons", "false");
            initValues.put("DisplayProductLabels", "true");
            initValues.put("EnableNotifications", "false");
            initValues.put("playSounds", "true");
            initValues.put("LastGDriveUpdate", "never");
            // Marks local data as changed from the start.
            initValues.put("LocalHasChanged", 1);
            initValues.put(COL_USER_HAS_PREMIUM, FALSE);

            // The insert needs a writable handle; on an empty table it creates the row the id=1
            // setters target.
            SQLiteDatabase dbw = this.getWritableDatabase();
            dbw.insert(TABLE_NAME, null, initValues);

            alwaysOpenBarCodeScanner = "true";
            alwaysDisplayProductIcons = "false";
            alwaysDisplayProductLabels = "true";
            enableNotifications = "false";
            playSounds = "true";
            // The cursor stays open until after the insert on this path and is closed here.
            cursor.close();
        }
        return true;
    }


    /**
     * True only when the Drive column equals TRUE; a missing row gives false.
     */
    public boolean usingGoogleDrive() {
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT  * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            Integer useGoogleDrive = cursor.getInt(cursor.getColumnIndex(COL_BOOL_USE_GOOGLE_DRIVE));
            cursor.close();
            return useGoogleDrive.equals(TRUE);
        } else {
            cursor.close();
        }
        return false;
    }

    /**
     * Turning Drive off also blanks the stored account email, so a later sync needs a fresh
     * setGoogleDriveEmail call.
     */
    public void setUsingGoogleDrive(boolean use) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues toBeInserted = new ContentValues();

        if (use) {
            toBeInserted.put(COL_BOOL_USE_GOOGLE_DRIVE, TRUE);
        } else {
            toBeInserted.put(COL_BOOL_USE_GOOGLE_DRIVE, FALSE);
            toBeInserted.put(COL_G_DRIVE_USER_EMAIL, "");
        }

        // If no row with id 1 exists, the update changes nothing and raises no error, so
        // loadAllSettings must have created the row first.
        db.update(TABLE_NAME, toBeInserted, "id=1", null);

    }

    /**
     * Stores the account email that the delayed sync in flagChangesHasOccurred reads back through
     * getGoogleDriveEmail.
     */
    public void setGoogleDriveEmail(String givenEmail) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues toBeInserted = new ContentValues();

        toBeInserted.put(COL_G_DRIVE_USER_EMAIL, givenEmail);

        db.update(TABLE_NAME, toBeInserted, "id=1", null);
    }

    /**
     * Stores the Wi-Fi-only sync choice as TRUE or FALSE; useOnlyWifi reads it back.
     */
    public void setUseOnlyWifi(boolean use) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues toBeInserted = new ContentValues();

        if (use) {
            toBeInserted.put(COL_BOOL_USE_JUST_WIFI, TRUE);
        } else {
            toBeInserted.put(COL_BOOL_USE_JUST_WIFI, FALSE);
        }

        db.update(TABLE_NAME, toBeInserted, "id=1", null);
    }

    /**
     * True only when the column equals TRUE; a missing row gives false.
     */
    public boolean useOnlyWifi() {
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT  * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            Integer iUseOnlyWifi = cursor.getInt(cursor.getColumnIndex(COL_BOOL_USE_JUST_WIFI));
            cursor.close();
            return iUseOnlyWifi.equals(TRUE);
        } else {
            cursor.close();
        }
        return false;
    }

    /**
     * Returns the stored email. Turning Drive off stores an empty string, and with no row this
     * returns a fixed message string instead of null.
     */
    public String getGoogleDriveEmail() {
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT  * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            String email = cursor.getString(cursor.getColumnIndex(COL_G_DRIVE_USER_EMAIL));
            cursor.close();
            return email;
        } else {
            cursor.close();
        }
        return "Uh-Oh. Something went very wrong here.";
    }

    /**
     * Sets only the premium flag to TRUE; nothing here clears it again.
     */
    public void giveUserPremium() {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues toBeInserted = new ContentValues();

        toBeInserted.put(COL_USER_HAS_PREMIUM, TRUE);

        db.update(TABLE_NAME, toBeInserted, "id=1", null);
    }

    /**
     * Rejects null before touching the database.
     */
    public void setCurrencyLocale(Locale locale) {
        if (locale == null) {
            throw new IllegalArgumentException("locale cannot be null");
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues insertPls = new ContentValues();
        // Locale.toString joins the parts with underscores, for example "en_US", which
        // getCurrencyLocale splits back apart.
        String craploc = locale.toString();
        insertPls.put(COL_CURRENCY_LOCALE, craploc);

        db.update(TABLE_NAME, insertPls, "id=1", null);

        // The in-memory copy in Product is updated only after the database write, so both hold the
        // same locale.
        Product.updateLocaleInMemory(locale);
    }

    /**
     * Rebuilds the stored Locale, falls back to the device locale when none is stored, and returns
     * null if there is no row or the fallback throws.
     */
    public Locale getCurrencyLocale() {
        Locale locale = null;
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT * FROM " + TABLE_NAME;
        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            String storedLocale = c.getString(c.getColumnIndex(COL_CURRENCY_LOCALE));
            c.close();
            // NULL and blank values are both treated as not set.
            if (storedLocale == null || storedLocale.trim().isEmpty()) {

                Log.e("settingsLocalDB", "no locale pref set... ");
                try {
                    Log.e("settingsLocalDB", "... using device pref");
                    // Uses the locale from the device's current resource configuration as the
                    // fallback; it is returned but not saved.
                    locale = mApplication.getAppContext().getResources().getConfiguration().locale;
                } catch (Exception ex) {
                    Log.e("settingsLocalDB", "... could not generate missing iso" + ex.getMessage(), ex);
                }
            } else {
                Log.e("settingsLocalDB", "haveLocale " + storedLocale);

                // Splitting reverses setCurrencyLocale: "en_US" gives two parts and Locale("en",
                // "US"), while "fr" gives one part and Locale("fr").
                String[] crapLoc = storedLocale.split("_");

                if (crapLoc.length == 1) {
                    locale = new Locale(crapLoc[0]);
                } else if (crapLoc.length == 2) {
                    locale = new Locale(crapLoc[0], crapLoc[1]);
                } else if (crapLoc.length > 2) {
                    // Parts after the third are ignored.
                    locale = new Locale(crapLoc[0], crapLoc[1], crapLoc[2]);
                } else {
                    // Reached only when the split yields no parts, since the stored text is known
                    // not to be blank here.
                    Log.wtf("settingsLocalDB", "idk what happened but something bad \n \n \n");
                    throw new IllegalArgumentException("The inexplicable has happened, please prepare for doomsday");
                }
            }
        } else {
            // With no settings row, the method returns null.
            c.close();
            Log.wtf("settingsLocalDB", "Table does not exist? \n \n \n \n \n \n Table does not exist?");
        }
        return locale;
    }

    /**
     * Stores the flag as 1 or 0 in the column whose default is 1.
     */
    public void setUserIsUsingPrices(boolean usePrices) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues insertionValues = new ContentValues();
        int iUsePrices = 0;

        if (usePrices) {
            iUsePrices = 1;
        }

        insertionValues.put(COL_BOOL_USE_PRICES, iUsePrices);
        db.update(TABLE_NAME, insertionValues, "id=1", null);
    }

    /**
     * Only a stored 1 counts as on. A missing row returns true, which matches the column default.
     */
    public Boolean getUserIsUsingPrices() {
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT * FROM " + TABLE_NAME;
        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            Integer usePrices = c.getInt(c.getColumnIndex(COL_BOOL_USE_PRICES));

            if (usePrices == 1) {
                c.close();
                return true;
            } else {
                c.close();
                return false;
            }
        } else {
            c.close();
            return true;
        }
    }

    /**
     * True only when the premium column equals TRUE. The default row stores FALSE, and a missing
     * row gives false.
     */
    public Boolean userHasPremium() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            Integer hasPremium = cursor.getInt(cursor.getColumnIndex(COL_USER_HAS_PREMIUM));
            cursor.close();
            return (hasPremium.equals(TRUE));
        } else {
            cursor.close();
            return false;
        }
    }

    /**
     * Stores the rate as given, with no range check; getTaxRate returns it unchanged.
     */
    public void setTaxRate(Double newTax) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_TAX_RATE, newTax);

        db.update(TABLE_NAME, contentValues, "id=1", null);
    }

    /**
     * With no row, this returns 0.0. An existing row whose rate was never set has NULL, which the
     * SQLite cursor reads as 0.0 as well.
     */
    public Double getTaxRate() {
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            Double retVal = cursor.getDouble(cursor.getColumnIndex(COL_TAX_RATE));
            cursor.close();
            return retVal;
        } else {
            cursor.close();
            return 0.0;
        }

    }

    /**
     * True only once setUsedDummies has stored 1, so callers can load the sample products a single
     * time.
     */
    public Boolean dummyProductsLoadedBefore() {
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT * FROM " + TABLE_NAME;
        Cursor c = db.rawQuery(query, null);

        if (c.moveToFirst()) {
            int hasBool = c.getInt(c.getColumnIndex(COL_BOOL_LOADED_DUMMIES));
            c.close();
            return (hasBool == 1);
        } else {
            c.close();
            Log.wtf("settingsLocalDB", "Cursor couldn't find the row in settingsDB??");
            return false;
        }
    }

    /**
     * Sets the flag to 1, and no method here resets it.
     */
    public void setUsedDummies() {
        ContentValues cv = new ContentValues();
        cv.put(COL_BOOL_LOADED_DUMMIES, 1);

        SQLiteDatabase db = this.getWritableDatabase();
        db.update(TABLE_NAME, cv, "id=1", null);
    }

    // --- Scanner settings methods ---

    public void setScannerMode(Integer scannerMode) {
        // Stores the mode number as given; getScannerMode reads it back, and gives 0 when no row
        // exists.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cV = new ContentValues();
        cV.put(COL_INT_SCANNER_MODE, scannerMode);
        db.update(TABLE_NAME, cV, "id=1", null);
    }

    public Integer getScannerMode() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_NAME;
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            Integer mode = c.getInt(c.getColumnIndex(COL_INT_SCANNER_MODE));
            c.close();
            return mode;
        }
        c.close();
        return 0;
    }

    public void setScannerBeeps(boolean beep) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // A boolean put into ContentValues is stored by SQLite as 1 or 0, which the getters
        // compare with 1.
        cv.put(COL_BOOL_SCANNER_BEEP, beep);
        db.update(TABLE_NAME, cv, "id=1", null);
    }

    /**
     * Unlike the other scanner getters, a missing row gives false here, although the column
     * default is 1.
     */
    public boolean getScannerBeeps() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_NAME;
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            boolean beep = (c.getInt(c.getColumnIndex(COL_BOOL_SCANNER_BEEP)) == 1);
            c.close();
            return beep;
        }
        c.close();
        return false;
    }

    public void setScannerVibrates(boolean vibrates) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_BOOL_SCANNER_VIBRATE, vibrates);
        db.update(TABLE_NAME, cv, "id=1", null);
    }

    /**
     * A missing row gives true, which matches the column default of 1.
     */
    public boolean getScannerVibrates() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_NAME;
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            boolean vibrates = (c.getInt(c.getColumnIndex(COL_BOOL_SCANNER_VIBRATE)) == 1);
            c.close();
            return vibrates;
        }
        c.close();
        return true;
    }

    public void setScannerRotates(boolean rotates) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_BOOL_SCANNER_ROTATES, rotates);
        db.update(TABLE_NAME, cv, "id=1", null);
    }

    /**
     * A missing row gives true, which matches the column default of 1.
     */
    public boolean getScannerRotates() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_NAME;
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            boolean rotates = (c.getInt(c.getColumnIndex(COL_BOOL_SCANNER_ROTATES)) == 1);
            c.close();
            return rotates;
        }
        c.close();
        return true;
    }

    public void setScannerUsesSceneMode(boolean usesSceneMode) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_BOOL_SCANNER_SCENEM, usesSceneMode);
        db.update(TABLE_NAME, cv, "id=1", null);
    }

    /**
     * A missing row gives true, which matches the column default of 1.
     */
    public boolean getScannerUsesSceneMode() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_NAME;
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            boolean usesSceneMode = (c.getInt(c.getColumnIndex(COL_BOOL_SCANNER_SCENEM)) == 1);
            c.close();
            return usesSceneMode;
        }
        c.close();
        return true;
    }

    public void setScannerUsesExposure(boolean exposure) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_BOOL_SCANNER_EXPOSURE, exposure);
        db.update(TABLE_NAME, cv, "id=1", null);
    }

    /**
     * A missing row gives true. The column has no default, so a row that never set it holds NULL
     * and reads as false.
     */
    public boolean getScannerUsesExposure() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_NAME;
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            boolean exposure = (c.getInt(c.getColumnIndex(COL_BOOL_SCANNER_EXPOSURE)) == 1);
            c.close();
            return exposure;
        }
        c.close();
        return true;
    }

    public void setScannerUsesMetering(boolean metering) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_BOOL_SCANNER_METERING, metering);
        db.update(TABLE_NAME, cv, "id=1", null);
    }

    /**
     * A missing row gives true, which matches the column default of 1.
     */
    public boolean getScannerUsesMetering() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_NAME;
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            boolean metering = (c.getInt(c.getColumnIndex(COL_BOOL_SCANNER_METERING)) == 1);
            c.close();
            return metering;
        }
        c.close();
        return true;
    }

    public void setScannerAlwaysContinuous(boolean continuous) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COL_BOOL_SCANNER_CONTINUOUS, continuous);
        db.update(TABLE_NAME, cv, "id=1", null);
    }

    /**
     * A missing row gives true, which matches the column default of 1.
     */
    public boolean getScannerAlwaysContinuous() {
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + TABLE_NAME;
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst()) {
            boolean continuous = (c.getInt(c.getColumnIndex(COL_BOOL_SCANNER_CONTINUOUS)) == 1);
            c.close();
            return continuous;
        }
        c.close();
        return true;
    }

    /**
     * Static, so every call to flagChangesHasOccurred shares one pending timer; it is null when no
     * sync is waiting.
     */
    private static Timer syncDelayTimer;
}
