/*
 * Edits one cart product in a dialog that shows its display name, its notes and a quantity picker.
 * On OK the values are written back to the local product database and the lists are refreshed. A
 * name change is applied to every local product with the same barcode, and it is also sent to the
 * online database as a feedback item carrying the device id. Across recreation only the product
 * id, the notes and the picker value are saved. When givenProduct is unset, onCreateDialog reloads
 * it by that id, so callers must set givenProduct before the dialog is first shown.
 */
package fresh.proj_fresh.shoppingList.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import fresh.proj_fresh.R;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.stockList.stockList;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.database.onlineDB.feedback.FeedbackQueueItem;
import fresh.proj_fresh.utils.database.onlineDB.feedback.feedbackSubmitter;
import fresh.proj_fresh.utils.globalRefresh;

import java.util.ArrayList;

public class modCartProduct extends DialogFragment
{
    /**
     * Set by the caller before showing; after recreation it is reloaded from the local database
     * using the saved id.
     */
    public Product givenProduct;
    private EditText e_cartProductNotes;
    private EditText e_productName;
    private NumberPicker n_cartProductQTY;
    /**
     * Bundle keys shared by onSaveInstanceState and onCreateDialog; both must use the same values.
     */
    private String PRODUCT_ID = "pid";
    private String EDIT_TEXT_NOTES = "notes";
    private String NUMBER_PICKER_NUM = "numP";

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString(PRODUCT_ID, givenProduct.id);
        outState.putString(EDIT_TEXT_NOTES,e_cartProductNotes.getText().toString());
        // The picker value is saved and onCreateDialog restores it after recreation.
        outState.putInt(NUMBER_PICKER_NUM, n_cartProductQTY.getValue());
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);

        View theView = getActivity().getLayoutInflater().inflate(R.layout.dialog_cartmoditem, null);
        e_cartProductNotes = (EditText)theView.findViewById(R.id.e_notes);

        e_productName = (EditText)theView.findViewById(R.id.e_pname);
        n_cartProductQTY = (NumberPicker)theView.findViewById(R.id.numberPicker);

        // On a recreated dialog the product comes from the database and the notes from the bundle,
        // so unsaved text edits survive. On a first show the stored notes are used unless they are
        // empty.
        if (givenProduct == null && savedInstanceState != null)
        {
            String productID = savedInstanceState.getString(PRODUCT_ID);
            givenProduct = lpDB.getInstance().getProductByProductID(productID);

            String notes = savedInstanceState.getString(EDIT_TEXT_NOTES);
            if (notes != null) { e_cartProductNotes.setText(notes); }
        }
        else if (givenProduct.notes != null && !givenProduct.notes.equals("")) { e_cartProductNotes.setText(givenProduct.notes); }

        e_productName.setText(givenProduct.displayName());

        n_cartProductQTY.setMinValue(1);
        n_cartProductQTY.setMaxValue(10);
        // Picker range is 1 to 10, and a restored value takes priority over the product count.
        // Example: count 3 with no saved state shows 3.
        n_cartProductQTY.setValue(savedInstanceState != null ? savedInstanceState.getInt(NUMBER_PICKER_NUM, givenProduct.count) : givenProduct.count);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(givenProduct.barCode)
                .setIcon(R.drawable.ic_action_edit_dialog)
                .setView(theView)
                .setPositiveButton(stockList.globalContext.getString(R.string.button_ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The local rows and the online feedback are updated only when the edited
                        // text differs from the stored name.
                        if (!givenProduct.name.equals(e_productName.getText().toString()))
                        {
                            // Update local DB first
                            ArrayList<Product> updatingProducts = lpDB.getInstance().getProductsByBarCode(givenProduct.barCode);
                            // Every product with this barcode gets the new name and is marked as
                            // name-edited; rows that already have that name are still written back
                            // unchanged.
                            for (int i = 0; i < updatingProducts.size(); i++) {
                                Product p = updatingProducts.get(i);
                                if (!p.name.equals(e_productName.getText().toString())) {
                                    p.name = e_productName.getText().toString();
                                    p.markNameEdited();
                                }
                                lpDB.getInstance().updateProduct(p);
                            }

                            // Now update online DB
                            String device_id = Settings.Secure.getString(mApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                            // The new name is sent with a "$ " prefix, together with the barcode,
                            // device id and location, as one feedback queue item.
                            FeedbackQueueItem fqi = new FeedbackQueueItem("", givenProduct.barCode, "$ " + e_productName.getText().toString(), "", device_id, givenProduct.location.toString());
                            feedbackSubmitter formSubmitter = new feedbackSubmitter(fqi);
                            formSubmitter.execute();
                            // Keeps the in-memory product in step, so the save below does not
                            // write the old name back over the rows just updated.
                            givenProduct.name = e_productName.getText().toString();
                        }

                        // Quantity and notes are saved on every OK, even when unchanged, and then
                        // globalRefresh redraws the lists.
                        Integer qty = n_cartProductQTY.getValue();
                        String notes = e_cartProductNotes.getText().toString();
                        givenProduct.notes = notes;
                        givenProduct.count = qty;
                        lpDB.getInstance().updateProduct(givenProduct);
                        globalRefresh.refresh();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int i) { }
                });

        AlertDialog dialog = dialogBuilder.create();
        return dialog;
    }
}
