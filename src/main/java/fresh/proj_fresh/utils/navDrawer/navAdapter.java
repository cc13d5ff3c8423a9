package fresh.proj_fresh.utils.navDrawer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fresh.proj_fresh.R;
import fresh.proj_fresh.settings.localDB.settingsLocalDB;

import java.util.List;

/**
 * Adapter that builds the nav drawer rows from a list of navItems.
 **/
public class navAdapter extends ArrayAdapter<navItem> {

    /**
     * Held for inflating rows and starting activities from row clicks.
     */
    private final Context CONTEXT;
    public List<navItem> NAV_LINKS;
    private static int LAYOUT_ID = R.layout.list_item_drawer_link;
    View itemView;

    private static String htmlRateUs = "https://play.google.com/store/apps/details?id=fresh.proj_fresh";

    /**
     * The constructor for the navAdapter - pretty straight forward stuff.
     * Set the context and the items, and call the super.
     * @param context
     * @param optionsList
     *
     **/
    public navAdapter (Context context, List<navItem> optionsList) {

        // Needed data
        super(context, LAYOUT_ID, optionsList);
        this.CONTEXT = context;
        this.NAV_LINKS = optionsList;
    }

    /**
     * Inflates the layout chosen by the item and sets it up according to its flagType.
     *
     * @param position
     * @param convertView
     * @param parent
     */
    @Override
    public View getView (int position, final View convertView, final ViewGroup parent){

        /* GET THE ITEM NEEDED FROM THE ARRAYLIST AND THE VIEW IT RESPRESENTS */
        final Context context = CONTEXT;
        // Reads the list given to the constructor, so changes made to that list show up here.
        final List<navItem> items = NAV_LINKS;
        final navItem item = items.get(position);
        // The item picks the layout, so rows of different types use different layouts.
        final int viewID = item.viewToUse;

        /* INFLATE THE LAYOUT THE ITEM ASKS FOR */
        this.itemView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(viewID, parent, false);

        /* CHECK WHAT FLAG ITEM USES IN ORDER TO RESPOND APPROPRIATELY TO IT */
        // If it is a NAV_LINK then give it the link options chosen
        if (item.flagType == navItem.FLAG_NAV_LINK) {

            // Set whatever text is given from the item to be the displayed text in the drawer
            final TextView linkName = (TextView) itemView.findViewById(R.id.drawer_list_item_text);
            linkName.setText(item.linkDisplayedString);

            // Set the icon displayed in the drawer via the item
            final ImageView linkIcon = (ImageView) itemView.findViewById(R.id.drawer_list_item_icon);
            linkIcon.setImageDrawable(item.iconToDisplay);

            // Clicking the row opens the item's page
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // item.placeToGo must be non-null for nav links or the Intent has no target.
                    Intent goToPage = new Intent(context, item.placeToGo);
                    // If context is not an Activity, this start needs FLAG_ACTIVITY_NEW_TASK, and
                    // none is set here.
                    context.startActivity(goToPage);
                }
            });
        }
        // If it is NOT a NAV_LINK but rather the premium offering notification
        else if (item.flagType == navItem.FLAG_PREMIUM_NFO) {

            // The premium row gets no text or icon here; all of its content comes from its layout.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent goToPage = new Intent(context, item.placeToGo);
                    context.startActivity(goToPage);
                }
            });
        }
        // If its a HTML_LINK then use these options to set whatever's needed
        else if (item.flagType == navItem.FLAG_HTML_LINK) {

            // Set whatever text is given from the item to be the displayed text in the drawer
            final TextView linkName = (TextView) itemView.findViewById(R.id.drawer_list_item_text);
            linkName.setText(item.linkDisplayedString);

            // Set the icon displayed in the drawer via the item
            final ImageView linkIcon = (ImageView) itemView.findViewById(R.id.drawer_list_item_icon);
            linkIcon.setImageDrawable(item.iconToDisplay);

            // Clicking the row opens the rate-us page in the browser
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every HTML link row opens htmlRateUs, whatever its item holds.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(htmlRateUs));
                    context.startActivity(browserIntent);
                }
            });
        }
        // The SYNC view shows the last update time, not as a link
        else if (item.flagType == navItem.FLAG_SYNC) {

            // FLAG_SYNC rows need a layout holding drawer_list_item_text, yet navItem assigns no
            // layout for this flag.
            final String time = settingsLocalDB.getInstance().getLastGDriveUpdate();

            final TextView syncText = (TextView) itemView.findViewById(R.id.drawer_list_item_text);
            syncText.setText(time);


            // When the text is pressed for the sync options
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("navAdapter", "TODO: Syncy thing");
                }
            });
        }

        // Return the view we've now prepared to the activity
        return itemView;

    }


}
