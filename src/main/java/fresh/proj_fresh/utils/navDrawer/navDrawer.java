package fresh.proj_fresh.utils.navDrawer;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import fresh.proj_fresh.R;
import fresh.proj_fresh.billing.introPage;
import fresh.proj_fresh.help.help;
import fresh.proj_fresh.settings.settings;
import fresh.proj_fresh.shoppingList.shoppingList;
import fresh.proj_fresh.stockList.stockList;
import fresh.proj_fresh.utils.driveSync.syncSettingsPage;

import java.util.ArrayList;

/**
 * All needed for the nav drawer
 *
 **/
public class navDrawer {

    /**
     * Both fields are null until setupDrawerMenuOptions runs.
     */
    public navAdapter theNavAdapter;
    public ListView drawerListView;

    /**
     * Sets up the drawer views and options, taking the parent Activity.
     * Each activity that wishes to have a drawer creates a navDrawer object
     * and calls this method from its onCreate(), e.g.
     *
     * public navDrawer theNavDrawerObj = new navDrawer();
     *
     * theNavDrawerObj.setupDrawerMenuOptions(stockList.this,
     * (DrawerLayout) findViewById(R.id.drawer_holder));
     *
     *
     * @param givenActivity
     * @param givenDrawerLayout
     *
     */
    public void setupDrawerMenuOptions(Activity givenActivity, DrawerLayout givenDrawerLayout) {

        // Build the view for the nav-drawer
        this.drawerListView = (ListView) givenActivity.findViewById(R.id.left_drawer_list_view);

        // The list for the adapter class to create
        ArrayList<navItem> navItems = new ArrayList<navItem>();

        // Premium message at the top of the drawer
        navItem premiumMsg = new navItem(navItem.FLAG_PREMIUM_NFO,
                introPage.class,
                null,
                null);
        // Add that to the scope we're viewing
        navItems.add(premiumMsg);

        // Stock list link
        navItem home = new navItem(navItem.FLAG_NAV_LINK, stockList.class,
                // Get the drawable for this
                givenActivity.getResources().getDrawable(R.drawable.stocklisticon),
                givenActivity.getString(R.string.navDrawer_linkStocklist));
        // The list order is the order the rows appear in the drawer, top to bottom.
        navItems.add(home);

        // Shopping list link
        navItem shoppingListLink = new navItem(
                navItem.FLAG_NAV_LINK,
                shoppingList.class,
                // Get the drawable for this thing
                givenActivity.getResources().getDrawable(R.drawable.ic_action_shoplist),
                givenActivity.getString(R.string.navDrawer_linkShoppingList)
        );
        navItems.add(shoppingListLink);

        // Cloud backup and sync link
        navItem driveSyncSetup = new navItem(navItem.FLAG_NAV_LINK, syncSettingsPage.class,
                // Get the drawable for this thing
                givenActivity.getResources().getDrawable(R.drawable.ic_action_cloud),
                givenActivity.getString(R.string.navDrawer_linkCloudBackupAndSync));
        navItems.add(driveSyncSetup);

        // Add an option for Help display
        navItem helpLink = new navItem(
                navItem.FLAG_NAV_LINK,
                help.class,
                // Get the drawable for this thing
                givenActivity.getResources().getDrawable(R.drawable.ic_action_help),
                givenActivity.getString(R.string.navDrawer_linkHelp));
        // Add the option to the types to display
        navItems.add(helpLink);

        // Settings page link
        navItem settingsPage = new navItem(
                navItem.FLAG_NAV_LINK,
                settings.class,
                // Get the drawable for this thing
                givenActivity.getResources().getDrawable(R.drawable.ic_action_settings),
                // Display the name of the settings page
                "Settings"
        );
        // Add the option to the types to display
        navItems.add(settingsPage);

        // Rate-us link; it opens a web page, so there is no class to go to
        navItem rateUs = new navItem(
                navItem.FLAG_HTML_LINK,
                null,
                // Get the drawable for this thing
                givenActivity.getResources().getDrawable(R.drawable.ic_action_important),
                givenActivity.getString(R.string.navDrawer_linkRateUs));
        // Add the option to the types to display
        navItems.add(rateUs);


        // Each row's layout is fixed when its navItem is built, so the premium row keeps the same
        // state until the drawer is built again.
        this.theNavAdapter = new navAdapter(givenActivity, navItems);
        // Assumes the activity layout holds left_drawer_list_view; if it does not, this line
        // throws.
        this.drawerListView.setAdapter(theNavAdapter);

    }

}
