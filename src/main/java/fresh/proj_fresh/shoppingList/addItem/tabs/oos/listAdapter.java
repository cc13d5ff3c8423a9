package fresh.proj_fresh.shoppingList.addItem.tabs.oos;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fresh.proj_fresh.R;
import fresh.proj_fresh.products.Product;

import java.util.ArrayList;
import java.util.List;

/**
 *  This class is responsible for the following:
 *  - Contains a list of out of stock Products
 *  - Provides access to list for List Views
 */
public class listAdapter extends ArrayAdapter<Product> {


    //Set the layout ID for the adapter
    private static int LAYOUT_ID = R.layout.list_item_outofstock_product;
    //The Context for our adapter
    private final Context CONTEXT;
    /**
     * Holds the row view built by the most recent getView call.
     */
    View itemView;
    // The products shown by the adapter
    public ArrayList<Product> CARTPRODUCTS;


    /*
      Constructor of <code>listAdapter</code>, it is responsible for building the
      adapter object that allow creating the list of products
      @param context proides access to resources and classes specific to the 
      application to the adapter
      @param _cartProducts = the Products to be listed.
     */
    public listAdapter(Context context, List<Product> _cartProducts) {
        // Rows are drawn from the copy in CARTPRODUCTS, not from the list passed to the base
        // adapter.
        super(context, LAYOUT_ID, _cartProducts);
        CONTEXT = context;
        CARTPRODUCTS = new ArrayList<Product>();
        CARTPRODUCTS.addAll(_cartProducts);
    }

    /*
  *   Count of the total rows
   */
    @Override
    public int getCount() {
        return CARTPRODUCTS.size();
    }

    /*
    *   This method will return the view of the row based on the row position
    *   @param position
    *   @param _queriedView  The view to query
    *   @param _parent Parent of the view controlled by the adapter
     * @return
     */
    @Override
    public View getView(int position, View _queriedView, ViewGroup _parent) {
        int layoutID = LAYOUT_ID;
        Context context = CONTEXT;
        List<Product> cartProducts = CARTPRODUCTS;
        Product currentProduct = cartProducts.get(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the row view
        itemView = inflater.inflate(layoutID, _parent, false);

        //set up the text
        TextView prodNameView = (TextView) itemView.findViewById(R.id.productName);
        prodNameView.setText(currentProduct.displayName());
        // The selection is read from a static field of FragmentTabOOS; a null value means nothing
        // is highlighted.
        if(FragmentTabOOS.selectedItemPosition!=null && FragmentTabOOS.selectedItemPosition.intValue()==position) {
            Log.i("outOfStock listAdapter", "this item is selected "+position);
            itemView.setBackgroundColor(Color.parseColor("#78c8e0"));
        } else {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        TextView expiryView = ((TextView)itemView.findViewById(R.id.ExpiryTime));
        // Out-of-stock rows never show an expiry time.
        expiryView.setVisibility(View.GONE);

        return itemView;
    }
}
