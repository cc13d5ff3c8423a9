/*
 * Turns each pending product into a list row showing its count, barcode and scan time, with a
 * discard button and an add-details button. The adapter holds the same list that pendingDialog
 * built, so discarding a product marks it deleted in lpDB, removes it from that list and redraws
 * the rows. The add-details button opens createItemFromPendingDialog for the row's product and
 * then dismisses the pending dialog.
 */
package fresh.proj_fresh.utils.pending.dialogs.pending;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import fresh.proj_fresh.R;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.settings.clock;
import fresh.proj_fresh.utils.database.localDB.lpDB;

import java.util.List;

public class pendingListAdapter extends ArrayAdapter<Product>
{
    /**
     * The same list object handed to ArrayAdapter, so removing an item from it changes what the
     * adapter shows once notifyDataSetChanged is called.
     */
    public List<Product> PRODUCTS;

    /**
     * Must be an Activity, because the add-details handler casts it to reach the fragment manager.
     */
    private final Context CONTEXT;

    private static int LAYOUT_ID = R.layout.list_item_pendingproduct;

    /**
     * Lets the anonymous click handlers call notifyDataSetChanged on this adapter.
     */
    private pendingListAdapter thisAdapter;

    private pendingDialog givenDialog;

    /**
     * Holds the most recently inflated row; each getView call overwrites it.
     */
    View itemView;

    public pendingListAdapter(Context context, List<Product> items, pendingDialog dialog)
    {

        super(context, LAYOUT_ID, items);
        this.CONTEXT = context;
        PRODUCTS = items;
        thisAdapter = this;
        givenDialog = dialog;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final Context context = CONTEXT; //Use this for GUI work.
        final List<Product> items = PRODUCTS;    //Use this to inflate
        final int layoutId = LAYOUT_ID; //Use this to inflate
        final Product item = items.get(position);

        final String service = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(service);



        //================================================================================
        //   BEGIN INFLATE THE VIEW
        //================================================================================

        itemView = inflater.inflate(layoutId, parent, false);


        //================================================================================
        //   END INFLATE THE VIEW
        //================================================================================


        TextView scannedBarCode = (TextView) itemView.findViewById(R.id.pending_item_barcode);
        // Row text is the count in brackets followed by the barcode; for example a count of 3 and
        // barcode 5012345 gives (3) 5012345.
        scannedBarCode.setText("(" + item.count + ") " + item.barCode);

        TextView scanningTime = (TextView) itemView.findViewById(R.id.pending_item_scan_date);

        // creationDate is converted by clock into the phone's display time format.
        scanningTime.setText(clock.YYYYMMDDHHMMSS_to_displayPhoneTime(item.creationDate));

        ImageButton discardButton = (ImageButton) itemView.findViewById(R.id.pending_action_delete);


        discardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Mark this item as discarded
                item.flags = lpDB.FLAG_DELETED_NO_NAME;
                // The flag change is saved to lpDB before the product is removed from the list
                // that the rows are drawn from.
                lpDB.getInstance().updateProduct(item);
                PRODUCTS.remove(item);
                thisAdapter.notifyDataSetChanged();
            }
        });





        ImageButton addSkippingPendingButton = (ImageButton) itemView.findViewById(R.id.pending_action_addInfo);
        addSkippingPendingButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // position was captured when this row was built, and the product is looked up
                    // again from PRODUCTS at click time.
                    Product mProduct = PRODUCTS.get(position);

                    createItemFromPendingDialog dialog = new createItemFromPendingDialog();
                    dialog.setProduct(mProduct);

                    Activity myActivity = (Activity) CONTEXT;
                    FragmentManager fm = myActivity.getFragmentManager();

                    dialog.show(fm, "yarrharr");
                }
                catch(Exception ex)
                {
                    Log.e("pendingListAdapter", "An exception occured showing dialog", ex);
                }

                // Runs whether or not the create dialog could be shown, because it sits after the
                // try/catch.
                givenDialog.dismiss();
            }

        });



        return itemView;

    }//end get view.
}
