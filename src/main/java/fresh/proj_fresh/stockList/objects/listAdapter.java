package fresh.proj_fresh.stockList.objects;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fresh.proj_fresh.R;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.stockList.tabs.productTabFragment;

import java.util.List;

/**
 * Custom adapter for displaying products in a listview.
 */
public class listAdapter extends ArrayAdapter<Product> {

    // Attributes
    private final Context CONTEXT;
    /**
     * The adapter keeps the list it was given, so other code sharing this list sees the same rows;
     * reassigning this field does not change the list the ArrayAdapter base class holds.
     */
    public List<Product> PRODUCTS;
    private static int LAYOUT_ID = R.layout.list_item_product;

    /**
     * Creates the listView adapter
     *
     * @param context  current context.
     * @param products products for listViews
     */
    public listAdapter (Context context, List<Product> products) {
        // The base class is given the same list, so sort() and getCount() work on it while getView
        // reads rows through PRODUCTS.
        super(context, LAYOUT_ID, products);

        this.CONTEXT = context;
        this.PRODUCTS = products;

        return;
    }

    /**
     * This method handles the view for each row.
     *
     * @param position    position of given row (row being created)
     * @param convertView given row view (new rows).
     * @param parent      parent (listView) of the row (container)
     * @return (View) view for each row.
     */
    @Override
    public View getView (int position, View convertView, ViewGroup parent) {

        View itemView;
        ViewHolder mHolder;

        Context mContext = CONTEXT;
        List<Product> products = PRODUCTS;

        // Position indexes PRODUCTS, so it must hold at least as many rows as the base list
        // reports, or get() throws.
        Product product = products.get(position);

        // If there is no view, create one & pull children
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(LAYOUT_ID, parent, false);

            // Setup ViewHolder
            mHolder = new ViewHolder();
            mHolder.productNameTextView = (TextView) itemView.findViewById(R.id.productName);
            mHolder.productExpiryTextView = (TextView) itemView.findViewById(R.id.ExpiryTime);
            mHolder.productNotesTextView = (TextView) itemView.findViewById(R.id.productNotes);
            mHolder.dividerView = itemView.findViewById(R.id.divider);

            // The holder is stored on the row so a recycled row skips the findViewById lookups.
            itemView.setTag(mHolder);
        }
        // If there is a view recycle it
        else {
            // A recycled row always carries a ViewHolder, because every row this adapter inflates
            // gets one tagged at creation.
            mHolder = (ViewHolder) convertView.getTag();
            itemView = convertView;
        }

        // Handle SelectedItem coloring
        if ((productTabFragment.selectedItemPosition != null) && (productTabFragment.selectedItemPosition == position)) {
            itemView.setBackgroundColor(Color.parseColor("#78c8e0"));
        } else {
            // Recycled rows keep their old background, so every row that is not selected must be
            // reset explicitly.
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        // white space rows (flags == -5) show nothing but empty space
        if (product.flags == -5) {
            mHolder.dividerView.setAlpha(0);
            mHolder.productNameTextView.setText("");
            mHolder.productExpiryTextView.setText("");
            mHolder.productNotesTextView.setVisibility(View.GONE);
        }
        else {
            // Visibility and divider alpha are restored here, since a recycled view may have been
            // a padding row.
            mHolder.productNotesTextView.setVisibility(View.VISIBLE);
            mHolder.dividerView.setAlpha((float) 0.1);


            // Define some string variables for the current product row.
            String theExpiry;

            // Generate Expiry from Suggested Expiry if Product Expiry is null
            if (product.expiry == null) {
                // This fills product.expiry as a side effect on the shared Product, so later calls
                // skip this step.
                product.generateExpiryFromSuggestedExpiry();
            }

            theExpiry = product.expiry;

            // Set product notes
            String theNotes = "(" + product.count + ") ";

            // quick null check
            if (product.notes == null || product.notes.equals("null")) product.notes = "";

            theNotes = theNotes + product.notes;

            mHolder.productNotesTextView.setText(theNotes);
            mHolder.productNotesTextView.setVisibility(View.VISIBLE);

            // Set the product name for display.
            mHolder.productNameTextView.setText(product.displayName());

            // Finish the expiry string creation.
            if (theExpiry.equals("0")) {
                // Product set with no expiry.
                mHolder.productExpiryTextView.setText(mContext.getString(R.string.home_listAdapter_ProductNoExpiry));
            } else {
                String daysToExpiry = product.getNumberDaysToExpiry().toString();
                mHolder.productExpiryTextView.setText(daysToExpiry);
            }
        }

        return itemView;
    }

    // Subclass for ViewHolder on listView rows for faster rendering
    public static class ViewHolder {
        public TextView productNameTextView;
        public TextView productExpiryTextView;
        public TextView productNotesTextView;
        public View dividerView;
    }

}
