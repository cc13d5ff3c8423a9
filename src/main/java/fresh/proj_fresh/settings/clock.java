/*
 * Creates and reformats timestamps. YYYYMMDDHHMMSS stamps the current moment in UTC as
 * hyphen-separated fields. YYYYMMDDHHMMSS_to_displayPhoneTime parses such a stamp back as UTC,
 * shifts it to the device's default time zone and builds a day, short month, year and time label.
 * The month name comes from getShortMonthString, which reads string resources through
 * stockList.globalContext, and the time part comes from getDisplayableTime, so only the display
 * depends on the device's zone.
 */
package fresh.proj_fresh.settings;

import android.util.Log;

import fresh.proj_fresh.R;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.stockList.stockList;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class clock {
    public static String YYYYMMDDHHMMSS() {
        // Runs on every call, before the UTC DateTime is built, so Joda's time zone data is set up
        // for the app context.
        JodaTimeAndroid.init(mApplication.getAppContext());

        DateTime theDateTime = new DateTime(DateTimeZone.UTC);
        // Every field is zero-padded and separated by '-', which is the layout the parser in
        // YYYYMMDDHHMMSS_to_displayPhoneTime expects.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd-HH-mm-ss");
        String theReturn = fmt.print(theDateTime);
        return theReturn;

    }

    /**
     * Pass in a valid month string from 01-12
     *
     * @return short month string as per string resource for month
     */
    public static String getShortMonthString(String givenMonthStr) {
        // The regex drops leading zeros but keeps a lone final digit, so "03" becomes "3" and "0"
        // stays "0"; text that isn't a number makes parseInt throw NumberFormatException.
        int givenMonth = Integer.parseInt(givenMonthStr.replaceFirst("^0+(?!$)", ""));

        String shortMonthString;
        // Values outside 1 to 12 fall through to the literal error text below instead of throwing.
        if (givenMonth == 1)
            shortMonthString = stockList.globalContext.getString(R.string.shortMonth_jan);
        else if (givenMonth == 2)
            shortMonthString = stockList.globalContext.getString(R.string.shortMonth_feb);
        else if (givenMonth == 3)
            shortMonthString = stockList.globalContext.getString(R.string.shortMonth_Mar);
        else if (givenMonth == 4)
            shortMonthString = stockList.globalContext.getString(R.string.shortMonth_apr);
        else if (givenMonth == 5)
            shortMonthString = stockList.globalContext.getString(R.string.shortMonth_may);
        else if (givenMonth == 6)
            shortMonthString = stockList.globalContext.getString(R.string.shortMonth_jun);
        else if (givenMonth == 7)
            shortMonthString = stockList.globalContext.getString(R.string.shortMonth_jul);
        else if (givenMonth == 8)
            shortMonthString = stockList.globalContext.getString(R.string.shortMonth_aug);
        else if (givenMonth == 9)
            shortMonthString = stockList.globalContext.getString(R.string.shortMonth_sep);
        else if (givenMonth == 10)
            shortMonthString = stockList.globalContext.getString(R.string.shortMonth_oct);
        else if (givenMonth == 11)
            shortMonthString = stockList.globalContext.getString(R.string.shortMonth_nov);
        else if (givenMonth == 12)
            shortMonthString = stockList.globalContext.getString(R.string.shortMonth_dec);
        else
            shortMonthString = "Error in clock";

        return shortMonthString;
    }


    /**
     * @param hours               from 0 to 23
     * @param minutes             from 00 to 59
     * @return the string that should be displayed for beginning of a time display
     */
    public static String getDisplayableTime(String hours, String minutes) {
        // No padding is added here; the display parser passes an already two-digit HH and mm, so
        // "09" and "05" give "09:05".
        return new StringBuilder()
                .append(hours)
                .append(":")
                .append(minutes)
                .toString();
    }

    /**
     * @param time yyyy-MM-dd-HH-mm-ss
     * @return the displayable phone time
     */
    public static String YYYYMMDDHHMMSS_to_displayPhoneTime(String time) {
        try {
            Calendar.getInstance();
            TimeZone tz = TimeZone.getTimeZone("UTC");
            // The stamp is read as UTC to match how YYYYMMDDHHMMSS writes it; parse throws on text
            // not in this layout.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            sdf.setTimeZone(tz);
            Date value = sdf.parse(time);
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy-HH-mm");
            // Formatting in the default zone moves the moment to local time, so a stamp at 23:30
            // UTC shows as 01:30 the next day on a device two hours ahead of UTC; the
            // dd-MM-yyyy-HH-mm order fixes the split indexes listed below.
            dateFormatter.setTimeZone(TimeZone.getDefault());

            List<String> items = Arrays.asList(dateFormatter.format(value).split("-"));
            /*
            0 day
            1 month
            2 year
            3 hours
            4 mins
            */
            String displayTime = getDisplayableTime(items.get(3), items.get(4));
            String day = items.get(0);
            String month = getShortMonthString(items.get(1));
            String year = items.get(2);
            // The day keeps its leading zero while the month becomes a resource string, giving
            // day, month and year separated by spaces, then a comma and the HH:mm time.
            return new StringBuilder()
                    .append(day)
                    .append(" ")
                    .append(month)
                    .append(" ")
                    .append(year)
                    .append(", ")
                    .append(displayTime)
                    .toString();
        } catch (Exception ex) {
            // Any failure, including a malformed or null stamp, is logged and returned as the
            // literal "error" rather than thrown to the caller.
            Log.e("clock", "Exception:" + ex.getMessage(), ex);
            return "error";
        }
    }

}
