/*
 * Builds one row view per product from a private copy of the list passed in, filling in the name,
 * the count with notes, and the price or nothing. The row is then coloured when its id matches
 * shoppingList.editingProduct. Both getCount and getView read CARTPRODUCTS, so changes to the rows
 * must go through that copy.
 */
package fresh.proj_fresh.shoppingList.objects;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fresh.proj_fresh.R;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.shoppingList.shoppingList;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the shopping list products of one section. A row shows the name (struck through when
 * checked), "(count) notes" and, when prices are used, the price; the selected product is
 * highlighted.
 */
public class listAdapter extends ArrayAdapter<Product> {

    private static int LAYOUT_ID = R.layout.list_item_product;
    private final Context CONTEXT;
    private final boolean USE_PRICES;
    // The products shown by the adapter, indexed by row position
    public ArrayList<Product> CARTPRODUCTS;

    public listAdapter(Context context, List<Product> _cartProducts, boolean usePrices) {
        super(context, LAYOUT_ID, _cartProducts);
        CONTEXT = context;
        USE_PRICES = usePrices;
        // Later changes to the caller's list do not reach the rows, and getCount reports this copy
        // rather than the list handed to the superclass.
        CARTPRODUCTS = new ArrayList<Product>();
        CARTPRODUCTS.addAll(_cartProducts);
    }

    @Override
    public int getCount() {
        return CARTPRODUCTS.size();
    }

    @Override
    public View getView(int position, View _queriedView, ViewGroup _parent) {
        Product currentProduct = CARTPRODUCTS.get(position);
        LayoutInflater inflater = (LayoutInflater) CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated on every call and _queriedView is never reused, so each row is
        // rebuilt from the product's current state.
        View itemView = inflater.inflate(LAYOUT_ID, _parent, false);

        TextView prodNameView = (TextView) itemView.findViewById(R.id.productName);
        prodNameView.setText(currentProduct.displayName());
        // The strike flag is only ever added, never cleared, which relies on the view being
        // freshly inflated each time.
        if (currentProduct.beingEdited) {
            prodNameView.setPaintFlags(prodNameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        String notes = currentProduct.notes;
        // Notes stored as the text "null" are shown as empty, so a product with count 3 and no
        // notes reads "(3) ".
        if (notes == null || notes.equals("null")) notes = "";
        TextView notesView = (TextView) itemView.findViewById(R.id.productNotes);
        notesView.setText("(" + currentProduct.count + ") " + notes);

        TextView priceView = (TextView) itemView.findViewById(R.id.ExpiryTime);
        if (USE_PRICES) {
            priceView.setText(currentProduct.displayPrice());
        } else {
            priceView.setVisibility(View.GONE);
        }

        // Matches by id, not by reference, so a reloaded copy of the edited product is still
        // highlighted.
        if (shoppingList.editingProduct != null && shoppingList.editingProduct.id.equals(currentProduct.id)) {
            itemView.setBackgroundColor(Color.parseColor("#78c8e0"));
        } else {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        return itemView;
    }
}
