package fresh.proj_fresh.utils.navDrawer;

import android.graphics.drawable.Drawable;

import fresh.proj_fresh.R;
import fresh.proj_fresh.settings.localDB.settingsLocalDB;

/**
 * One entry of the nav drawer, passed to navAdapter as part of an ArrayList<navItem>.
 */
public class navItem {

    // The actual new page that is going to be loaded from a link click
    public Class placeToGo;
    // The drawable icon displayed from the item
    public Drawable iconToDisplay;
    // The text displayed by the item
    public String linkDisplayedString;
    // The type of drawer item, one of the FLAG_ values
    public Integer flagType;

    /**
     * The values are not final, so code can change them, and navItem compares against whatever
     * they currently hold.
     */
    public static int FLAG_NAV_LINK = 1;
    public static int FLAG_PREMIUM_NFO = 2;
    public static int FLAG_HTML_LINK = 3;
    public static int FLAG_SYNC = 4;

    // The actual view you wish to pass into the getView for display
    public int viewToUse;

    /**
     * If the object is to be a normal link (e.g. the regular options of the navDrawer) pass a
     * regular non-null value for the given Class itemClass aka the placeToGo
     *
     * Special case alert for premium nfo - can either pass nulls or indicate the itemClass needs
     * to be brought up for the objects that are premium, e.g. the splash-screen.
     *
     * @param givenFlagType Type of Drawer item it is
     * @param givenClass aka the itemClass
     * @param givenDrawable icon displayed
     * @param givenLinkString string displayed
     */
    public navItem (Integer givenFlagType, Class givenClass, Drawable givenDrawable, String givenLinkString) {
        // placeToGo may be null for HTML and premium items; those rows never use it, or do not
        // need it.
        this.placeToGo = givenClass;
        this.iconToDisplay = givenDrawable;
        this.linkDisplayedString = givenLinkString;
        // flagType is an Integer and the FLAG_ values are ints, so the comparisons unbox it, and a
        // null flag throws a NullPointerException.
        this.flagType = givenFlagType;

        // Based on givenFlagType this must select which view they want to be used for display
        if (this.flagType == FLAG_NAV_LINK || this.flagType == FLAG_HTML_LINK)
            this.viewToUse = R.layout.list_item_drawer_link;

        // If premium is given
        if (this.flagType == FLAG_PREMIUM_NFO) {
            // If they don't have premium give them the buy message
            if (!settingsLocalDB.getInstance().userHasPremium())
                this.viewToUse = R.layout.list_item_drawer_premium_buymessage;
            // Otherwise let them know they have it
            else this.viewToUse = R.layout.list_item_drawer_premium_have;

        }

    }
}
