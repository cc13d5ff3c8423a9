/*
 * Shows every pending product from lpDB in a scrolling list, one row per product built by
 * pendingListAdapter, with a button that opens a web page and a Close button. Each time the dialog
 * is created, the products are copied into the shared static holder theDummy. The adapter works
 * directly on that list, so row actions that remove products change what the dialog shows. The
 * dialog is shown during creation so that its window can be resized to fit the screen, with a
 * capped width and a height below the display height.
 */
package fresh.proj_fresh.utils.pending.dialogs.pending;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import fresh.proj_fresh.R;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.stockList.objects.productLists;
import fresh.proj_fresh.stockList.stockList;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.pending.pendingUIHandler;

import java.util.ArrayList;
import java.util.List;

public class pendingDialog extends DialogFragment
{

    /**
     * Page opened in a browser by the positive button.
     */
    private String url = "http://www.vendor.example/redirect/pending.php";

    //ListView display
    public static productLists theDummy = new productLists();
    /**
     * Built in onCreateDialog and kept public along with the list view; both are replaced on every
     * creation.
     */
    public pendingListAdapter listAdapter;
    public ListView listView;

    /**
     * Saves nothing: the list is read again from lpDB whenever the dialog is created, so no list
     * state needs to survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {

    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //
    //                                                                      BEGIN ON CREATE DIALOG
    //
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        //----------------------------------------------------------------------------------
        // BEGIN TOOL 1: Obtaining listview items
        //----------------------------------------------------------------------------------
        List<Product> givenProducts = lpDB.getInstance().getAllPendingProducts();
        // A fresh list replaces the previous one on each creation, so rows removed in an earlier
        // showing do not linger; the adapter below receives this same list object.
        theDummy.PRODUCTS_CURRENT = new ArrayList<>();
        theDummy.PRODUCTS_CURRENT.addAll(givenProducts);
        //----------------------------------------------------------------------------------
        // END TOOL 1: Obtaining listview items
        //----------------------------------------------------------------------------------


        //----------------------------------------------------------------------------------
        // BEGIN TOOL 2 : Setting up ListView / Adapter (ROW ADAPTER)
        //----------------------------------------------------------------------------------
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View theView = inflater.inflate(R.layout.pending_listview, null);


        listView = (ListView) theView.findViewById(R.id.pending_listview);

        // Passing this dialog lets each row dismiss it after opening the create-item dialog.
        listAdapter = new pendingListAdapter(
                getActivity(),// context
                theDummy.PRODUCTS_CURRENT,
                this
        );

        listView.setAdapter(listAdapter);

        //----------------------------------------------------------------------------------
        // END TOOL 2 : Setting up ListView
        //----------------------------------------------------------------------------------

        //--------------------------------------------------------------------
        //          BEGIN TOOL 3: Settings up the actual dialog
        //--------------------------------------------------------------------
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getString(R.string.pendingItems_dialog_title))
                .setPositiveButton(getActivity().getString(R.string.pendingItems_dialog_learnMoreButton), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.setData(Uri.parse(url));
                            startActivity(browserIntent);
                    }
                })
                .setNegativeButton(getActivity().getString(R.string.pendingItems_dialog_closeButton),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // Close refreshes the pending UI through pendingUIHandler; the
                                    // dialog then closes through the default button behaviour.
                                    pendingUIHandler.updateTheView();
                                }
                            });
        dialogBuilder.setView(theView);

        // show creates and displays the dialog so that its window exists for setLayout below; the
        // same dialog is returned.
        Dialog mDialog = dialogBuilder.show();
        WindowManager wm = (WindowManager) stockList.globalContext.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // Portrait caps the width at 1200 and uses the display height minus 500, so a 1440 by 2560
        // screen gives 1200 by 2060. Landscape caps the width at 1000 and uses 70 percent of the
        // display height, so 2560 by 1440 gives 1000 by 1008.
        int newHeight;
        //Height as padding / actual.
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if (width > 1200) {
                width = 1200; //max width
            }
            newHeight = height - 500;
        }
        else {
            if (width > 1000) {
                width = 1000; //max width
            }
            float fPercentOfHeight = ((float) height / 100.0f) * 70.0f;
            newHeight = Math.round(fPercentOfHeight);

        }
        mDialog.getWindow().setLayout(width, newHeight);
        return mDialog;
    }
}
