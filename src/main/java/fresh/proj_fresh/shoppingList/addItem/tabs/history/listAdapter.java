package fresh.proj_fresh.shoppingList.addItem.tabs.history;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fresh.proj_fresh.R;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.shoppingList.addItem.historyObjects.ShopTable;

import java.util.ArrayList;
import java.util.List;

/**
 *  This class is responsible for the following:
 *  - Contains a list of ShopTable which represents each past shopping list
 *  - Provides access to list for List Views
 */
public class listAdapter extends ArrayAdapter<ShopTable> {
    //Set the layout ID for the adapter
    private static int LAYOUT_ID = R.layout.list_item_shophistory;

    //The Context for our adapter
    private final Context CONTEXT;

    // The shopping lists shown by the adapter
    public ArrayList<ShopTable> tables;

    /**
     * Row view from the last getView call, kept as a field, so it is only valid during that call.
     */
    View itemView;


    /*
      Constructor of <code>listAdapter</code>, it is responsible for building the
      adapter object that allow creating the list of shopping lists
      @param context proides access to resources and classes specific to the 
      application to the adapter
      @param items = tables to be loaded into the adapter
     */
    public listAdapter(Context context, List<ShopTable> items) {
        // The base adapter gets the original list, but getCount and getView read the copy in
        // tables, so changes to the caller's list are not shown.
        super(context, LAYOUT_ID, items);
        CONTEXT = context;
        tables = new ArrayList<>();
        // Copies the items so that later changes to the caller's list do not change the rows.
        tables.addAll(items);
    }

    /*
  *   Count of the total rows
   */
    @Override
    public int getCount() {
        return tables.size();
    }

    /*
    *   This method will return the view of the row based on the row position
    *   @param position
    *   @param queriedView  The view to query
    *   @param parent Parent of the view controlled by the adapter
     * @return
     */
    @Override
    public View getView(int position, View queriedView, ViewGroup parent) {
        int layoutID = LAYOUT_ID;
        Context context = CONTEXT;
        ShopTable table = tables.get(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Reuse the given row view or inflate a new one
        if (queriedView == null) {
            // A row is inflated only when no recycled view is offered; all fields below are reset
            // on each call because a recycled row keeps its old state.
            itemView = inflater.inflate(layoutID, parent, false);
        } else {
            itemView = queriedView;
        }

        //set up the text
        TextView listNameTextView = (TextView) itemView.findViewById(R.id.shopHistoryBigText);
        TextView dateCreatedTextView = (TextView) itemView.findViewById(R.id.shopHistorySmallText);
        ImageView favouriteIcon = (ImageView) itemView.findViewById(R.id.favouriteStar);
        TextView PriceView = (TextView) itemView.findViewById(R.id.shopHistoryPriceText);

        //set up colours
        if(table.isSelected()) {
            itemView.setBackgroundColor(Color.parseColor("#78c8e0"));
        } else {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        //Set the price
        PriceView.setText(Product.getDisplayablePriceForGivenValue((long) table.getPrice()));
        //Set the list name & date created
        if(table.getIsFavourite()) {
            listNameTextView.setText(table.getListName().trim());
            dateCreatedTextView.setText(table.getHumanReadableDateCreated());
            favouriteIcon.setVisibility(View.VISIBLE);
        } else {
            listNameTextView.setText(table.getHumanReadableDateCreated());
            dateCreatedTextView.setText(table.getListName().trim());
            favouriteIcon.setVisibility(View.GONE);
        }

        return itemView;
    }
}
