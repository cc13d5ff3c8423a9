/*
 * Lets the user move a stored product to another location, edit its name, and set how many items
 * to move. The product id arrives as an int intent extra under KEY_PRODUCTS, and the product is
 * loaded through lpDB. The list shows only locations other than the current one, and tapping a row
 * writes the changes back through lpDB and closes the screen. When the chosen quantity is smaller
 * than the product's count, the product is split into two database rows, one staying behind and
 * one moving. The up arrow closes the screen without saving anything.
 */
package fresh.proj_fresh.utils.database.localDB;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fresh.proj_fresh.R;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.utils.InputFilterMinMax;

import java.util.ArrayList;

public class MoveProductActivity extends Activity
{

    /**
     * Callers store the product id under this key with putExtra as an int.
     */
    public static final String KEY_PRODUCTS = "kp";

    ArrayList<String> moveOptions = new ArrayList<>();
    TextView textViewProductName;
    TextView textViewQty;
    Product productToMove;
    /**
     * Keys for saving the edited name and quantity across recreation. They are read back at the
     * end of onCreate.
     */
    final String KEY_NAME = "n";
    final String KEY_QTY = "q";


    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_move_product);


        if (getIntent().getExtras() == null)
        {
            throw new RuntimeException("No instance data passed to MoveProductActivity!");
        }

        Integer prodID;
        try
        {
            // Bundle.getInt returns 0 when the key is absent. A missing id therefore reaches the
            // lookup as "0" without raising any exception.
            prodID = getIntent().getExtras().getInt(KEY_PRODUCTS);

        }
        catch (NullPointerException e)
        {
            throw new RuntimeException("Product id not given to MoveProductActivity", e);
        }

        // The database lookup takes the id as a string.
        productToMove = lpDB.getInstance().getProductByProductID(prodID.toString());

        // Each check leaves out the product's current location. When that location is one of the
        // four constants, three options remain.
        if (!productToMove.location.equals(Product.STORAGE_FRIDGE))
        {
            moveOptions.add(getString(R.string.fridge));
        }
        if (!productToMove.location.equals(Product.STORAGE_FREEZER))
        {
            moveOptions.add(getString(R.string.freezer));
        }
        if (!productToMove.location.equals(Product.STORAGE_CUPBOARD))
        {
            moveOptions.add(getString(R.string.cupboard));
        }
        if (!productToMove.location.equals(Product.STORAGE_SHOP_LIST))
        {
            moveOptions.add(getString(R.string.shoppingList_actionBarTitle));
        }


        ListView moveOptionsListView = (ListView) findViewById(R.id.location_list);
        MoveOptionsAdapter adapter = new MoveOptionsAdapter(this, moveOptions.toArray(new String[moveOptions.size()]));
        moveOptionsListView.setAdapter(adapter);

        textViewProductName = (TextView) findViewById(R.id.move_product_text_box);
        textViewProductName.setText(productToMove.displayName());

        textViewQty = (TextView) findViewById(R.id.editTextProductQTY);
        // The filter is built with bounds 1 and 99, which match the limits the increment and
        // decrement buttons keep.
        textViewQty.setText(productToMove.count.toString());
        textViewQty.setFilters(new InputFilter[]{new InputFilterMinMax("1", "99")});


        android.app.ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);


        Button incrementButton = (Button) findViewById(R.id.button_increment);
        incrementButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A value of 99 becomes 100 and is not written back, so the field stays at 99.
                Integer num = Integer.parseInt(textViewQty.getText().toString());
                num++;
                if (num < 100)
                {
                    textViewQty.setText(num.toString());
                }
            }
        });

        Button decrementButton = (Button) findViewById(R.id.button_decrement);
        decrementButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A value of 1 becomes 0 and is not written back, so the quantity never drops
                // below 1 through this button.
                Integer num = Integer.parseInt(textViewQty.getText().toString());
                num--;
                if (num > 0)
                {
                    textViewQty.setText(num.toString());
                }
            }
        });

        // Restoring happens after the fields were filled from the database, so the user's unsaved
        // edits win over the stored product values.
        if (savedInstanceState != null)
        {
            textViewProductName.setText(savedInstanceState.getString(KEY_NAME));
            textViewQty.setText(savedInstanceState.getString(KEY_QTY));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle outPersistentState)
    {
        // Saves the on-screen name and quantity under the keys that onCreate reads back.
        savedInstanceState.putString(KEY_NAME, textViewProductName.getText().toString());
        savedInstanceState.putString(KEY_QTY, textViewQty.getText().toString());

        super.onSaveInstanceState(savedInstanceState, outPersistentState);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }

    }


    private class MoveOptionsAdapter extends ArrayAdapter<String>
    {
        private final Context context;
        private final String[] values;

        private MoveOptionsAdapter(Context context, String[] values)
        {
            // A resource id of -1 is passed because getView inflates its own row layout and never
            // uses the adapter's resource.
            super(context, -1, values);
            this.context = context;
            this.values = values;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = inflater.inflate(R.layout.spinner_item_leftalign, parent, false);

            TextView textView = (TextView) rowView.findViewById(R.id.spinner_text_view);

            textView.setText(values[position]);

            rowView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The tapped row's text is mapped back to a location constant by comparing it
                    // with the same string resources used to build the list.
                    String locationString = ((TextView) view.findViewById(R.id.spinner_text_view)).getText().toString();
                    Integer newLocation = -1;
                    if (locationString.equals(getString(R.string.fridge)))
                    {
                        newLocation = Product.STORAGE_FRIDGE;
                    }
                    if (locationString.equals(getString(R.string.cupboard)))
                    {
                        newLocation = Product.STORAGE_CUPBOARD;
                    }
                    if (locationString.equals(getString(R.string.freezer)))
                    {
                        newLocation = Product.STORAGE_FREEZER;
                    }
                    if (locationString.equals(getString(R.string.shoppingList_actionBarTitle)))
                    {
                        newLocation = Product.STORAGE_SHOP_LIST;
                    }

                    if (newLocation == -1)
                    {
                        throw new RuntimeException("Invalid Operation: new location can't be -1?");
                    }


                    //set user count and update count and propagate to the database.
                    Integer usersNewCount = Integer.parseInt(textViewQty.getText().toString());
                    // The edited name is written to the product, and the notes are cleared on
                    // every move.
                    productToMove.name = textViewProductName.getText().toString();
                    productToMove.notes = "";
                    // The old expiry is saved before any regeneration below, so the split branch
                    // can give it back to the part that stays.
                    String remainderExpiry = productToMove.expiry;

                    // Anything moved into the freezer gets a new expiry 30 days out, whatever its
                    // old location.
                    if (newLocation.equals(Product.STORAGE_FREEZER))
                    {
                        productToMove.generateExpiryFromDays(30);
                    }
                    // This checks the old location, so items coming off the shopping list get
                    // their suggested expiry, unless they go into the freezer.
                    else if (productToMove.location.equals(Product.STORAGE_SHOP_LIST))
                    {
                        productToMove.generateExpiryFromSuggestedExpiry();
                    }

                    // When the whole product moves, the count is set to the user's value, which
                    // can be larger. For example, with 5 items and 7 entered, one row moves with
                    // count 7 and its original expiry kept unless it was regenerated above.
                    if (usersNewCount >= productToMove.count)
                    {
                        Log.i("MoveProductActivity", "User set quantity to more or equal to original, not splitting");
                        productToMove.location = newLocation;
                        productToMove.count = usersNewCount;
                        lpDB.getInstance().updateProduct(productToMove);
                        finish();
                    }
                    else
                    {
                        //User is trying to cut the original product into multiple pieces at different locations.
                        Log.i("MoveProductActivity", "User set quantity to less than original, splitting");
                        // The original row keeps the remainder at its old location. For example,
                        // with 5 items and 2 moved, 3 stay and 2 go. The same object is then
                        // reused as the new row, so its id is cleared before the insert, leaving
                        // it to the database to assign one. Only the moved part takes the new
                        // expiry; the remainder keeps its own.
                        String movedExpiry = productToMove.expiry;
                        // The remainder row goes back with its old location and expiry, and its
                        // count reduced by the moved amount.
                        productToMove.expiry = remainderExpiry;
                        productToMove.count -= usersNewCount;
                        lpDB.getInstance().updateProduct(productToMove);

                        productToMove.expiry = movedExpiry;
                        productToMove.count = usersNewCount;
                        productToMove.location = newLocation;
                        productToMove.id = null;
                        // The same object is inserted as a new row carrying the new location, the
                        // new count and the possibly regenerated expiry.
                        lpDB.getInstance().addProduct(productToMove, false, true);
                        finish();
                    }

                }

            });
            return rowView;
        }


    }
}
