package fresh.proj_fresh.products;

import android.util.Log;

import com.blackcat.currencyedittext.CurrencyTextFormatter;

import fresh.proj_fresh.settings.clock;
import fresh.proj_fresh.settings.localDB.settingsLocalDB;
import fresh.proj_fresh.utils.globalRefresh;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Currency;
import java.util.Locale;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Mutable product record. It is ordered by expiry date through compareTo, with missing dates
 * sorting last.
 */
public class Product implements Comparable<Product>{
    public String  id;
    public String  barCode;
    public String  name;
    public Boolean taxed;
    public String  creationDate;
    public String  lastModified;
    public String  expiry;
    public Integer count;
    public Integer location;
    public Long    priceRAW;
    public String  notes;
    public Boolean beingEdited;
    public Integer flags;
    public Integer suggestedExpiry;
    public Integer suggestedLocation;
    private boolean priceChangeFlagged = false;

    /**
     * Filled from the settings database on first use and replaced through updateLocaleInMemory.
     */
    private static Locale fastLocaleOverride; //fast locale override, used for getting currency without querying db.

//STORAGE LOCATION flags
public static Integer STORAGE_FRIDGE = 1;
public static Integer STORAGE_FREEZER = 2;
public static Integer STORAGE_CUPBOARD = 3;
public static Integer STORAGE_SHOP_LIST = 4;

    public Product(String displayName) {
        this.name=displayName;
        this.notes="";
        this.initProductCreationDate();
        initLastModified();
    }

    public String displayName() {
        // Names can carry "$" markers (see markNameEdited and markAddedFromPending). These are
        // removed for display, so "$ Milk" shows as "Milk".
        String noDollars = name.replaceAll("\\$", "");		//replace all dollar signs with empty string
        return (noDollars.trim());
    }

    public String displayPrice() {
        return getDisplayablePriceForGivenValue(priceRAW);

    }

    /**
     * Return a localized price for the given raw value, using the cached currency locale
     * @param price raw price value
     * @return String with correct currency representation
     */
    public static String getDisplayablePriceForGivenValue(Long price) {
        if (fastLocaleOverride == null) {
            settingsLocalDB slDb = settingsLocalDB.getInstance();
            fastLocaleOverride = slDb.getCurrencyLocale();
        }
        return getDisplayablePriceForGivenValueWithLocale(price, fastLocaleOverride);
    }

    /**
     * Return a localized price for the given raw value and given locale
     * @param price raw price value
     * @param givenLoc object to represent locale, e.g. Locale loc = new Locale("fr"); fr for french, or en_US
     * @return String with correct currency representation
     */
    public static String getDisplayablePriceForGivenValueWithLocale(Long price, Locale givenLoc) {
        Currency currency;
        try {
            // Currency.getInstance throws for a locale with no country or an unknown one. Those
            // cases fall back to the pound sterling.
            currency = Currency.getInstance(givenLoc);
        } catch (Exception ex) {
            Log.e("Product","givenLoc invalid for currency, falling back to GBP",ex);
            currency = Currency.getInstance(new Locale("en","GB"));
        }
        String priceString = price.toString();
        String displayablePrice;
        // For India the raw value in paise is grouped as lakh/crore, for example 123456789
        // becomes "₹ 12,34,567.89".
        if (givenLoc.getCountry().equals("IN")) {
            // Indian digit grouping
            displayablePrice =  "₹ " + new DecimalFormat("##,##,##0.00").format(BigDecimal.valueOf(price, 2));
        }
        else {
            displayablePrice = CurrencyTextFormatter.formatText(priceString, currency,givenLoc);
        }
        return displayablePrice;
    }
    public static void updateLocaleInMemory(Locale l) {
        if (l == null) {
           throw new  IllegalArgumentException("locale given was null");
        }
        // Sets the locale used by all later price formatting, then refreshes the views so they
        // pick up the new currency.
        fastLocaleOverride = l;
        globalRefresh.refresh();
    }

    public Integer getNumberDaysToExpiry() {
        LocalDate ldToday = LocalDate.now();
        // Joda parses ISO text such as "2024-03-05". A null expiry will make this throw.
        LocalDate ldExpdate = LocalDate.parse(this.expiry);
        Days period = Days.daysBetween(ldToday, ldExpdate);
        return period.getDays();
    }
    //Useful for telling the user we fixed their name and uploaded it
    public void markNameEdited() {
        // displayName strips existing "$" characters first, so calling this more than once does
        // not stack markers.
        this.name = "$ " + this.displayName();
    }
    //Useful for telling the user this was added from the pending dialog
    public void markAddedFromPending() {
        this.name = "$$ " + this.displayName();
    }

    public void initProductCreationDate() {
        this.creationDate = clock.YYYYMMDDHHMMSS();
    }
    public void initLastModified() {
        this.lastModified = clock.YYYYMMDDHHMMSS();
    }

    //expiry is a string, suggested expiry is an integer.
    public void generateExpiryFromSuggestedExpiry() {
        LocalDate nowDate = LocalDate.now();
        LocalDate generatedExpiry = nowDate.plusDays(this.suggestedExpiry);
        // In Joda, "YYYY" means year-of-era. For present-day dates this gives the same digits as
        // "yyyy".
        DateTimeFormatter fmt = DateTimeFormat.forPattern("YYYY-MM-dd");
        this.expiry = fmt.print(generatedExpiry);
    }

    public void generateExpiryFromDays(int numDays) {
        LocalDate nowDate = LocalDate.now();
        LocalDate generatedExpiry = nowDate.plusDays(numDays);
        DateTimeFormatter fmt = DateTimeFormat.forPattern("YYYY-MM-dd");
        this.expiry = fmt.print(generatedExpiry);
    }

    @Override
    public int compareTo(Product comparisonProduct) {

        String otherExpiry;
        if (comparisonProduct.expiry !=null) {
            otherExpiry=comparisonProduct.expiry;
        }
        else {
            otherExpiry="No Expiry Date";
        }

        int otherExpday;
        if (otherExpiry.equals("No Expiry Date")) {
            // Larger than any eight-digit yyyyMMdd value, so entries with no date sort after all
            // dated ones.
            otherExpday=999999999;
        }
        else {
            // Removing the dashes turns "2024-03-05" into the integer 20240305, and these integers
            // sort in date order.
            otherExpday = Integer.parseInt(otherExpiry.replace("-",""));
        }

        // products without an expiry date sort last
        int ownExpday;
        if (this.expiry == null || this.expiry.equals("No Expiry Date")) {
            ownExpday=999999999;
        }
        else {
            ownExpday = Integer.parseInt(this.expiry.replace("-",""));
        }

        return ownExpday < otherExpday ? -1 : (ownExpday == otherExpday ? 0 : 1);
    }

    /**
     * Call to mark state dirty.
     * Must reset with priceChangeIsFlagged();
     */
    public void markPriceHasChanged() {
        priceChangeFlagged = true;
    }

    /**
     * Reading the flag also clears it, so it reports true once per markPriceHasChanged.
     */
    public boolean priceChangeIsFlagged() {
        boolean isFlagged = false;
        if (priceChangeFlagged) {
            priceChangeFlagged = false;
            isFlagged = true;
        }
        return isFlagged;
    }
}
