/*
 * Edits a stock product's use-by date, name and notes in one dialog. On first show, the starting
 * date is parsed from the product's expiry string, split on '-' as year, month and day. After
 * recreation, it comes from the picker values saved in onSaveInstanceState, and the product is
 * reloaded by id. On OK, the picked date is formatted back into the same year-month-day shape. A
 * changed name is written to every product with the same barcode and queued as feedback, then the
 * product is saved and all lists are refreshed.
 */
package fresh.proj_fresh.stockList.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import fresh.proj_fresh.R;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.stockList.tabs.productTabFragment;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.database.onlineDB.feedback.FeedbackQueueItem;
import fresh.proj_fresh.utils.database.onlineDB.feedback.feedbackSubmitter;
import fresh.proj_fresh.utils.globalRefresh;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class modUseBy extends DialogFragment {
    public Product givenProduct;
    public productTabFragment givenTabFragment;
    /**
     * Keys for the saved picker state; the month is stored zero-based, exactly as DatePicker
     * reports it.
     */
    private String KEY_DAY="day";
    private String KEY_MONTH="month";
    private String KEY_YEAR="year";
    private String KEY_PRODUCT_ID="id";
    /**
     * Both are assigned in onCreateDialog, and onSaveInstanceState reads datePicker, so that
     * method relies on the dialog having been created first.
     */
    View theView;
    DatePicker datePicker;


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current picker values rather than the product's expiry, so an unconfirmed date
        // choice survives rotation.
        int dpDay = datePicker.getDayOfMonth();
        int dpMonth = datePicker.getMonth();
        int dpYear = datePicker.getYear();
        outState.putInt(KEY_DAY, dpDay);
        outState.putInt(KEY_MONTH, dpMonth);
        outState.putInt(KEY_YEAR, dpYear);
        outState.putString(KEY_PRODUCT_ID,givenProduct.id);

        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int iDay;
        int iMonth;
        int iYear;

        if (savedInstanceState!=null){
            iDay=savedInstanceState.getInt(KEY_DAY);
            iMonth=savedInstanceState.getInt(KEY_MONTH);
            iYear=savedInstanceState.getInt(KEY_YEAR);
            givenProduct=lpDB.getInstance().getProductByProductID(savedInstanceState.getString(KEY_PRODUCT_ID));
        }else{
            String productCurrentDate = givenProduct.expiry;
            Log.e("modUseBy", " productCurrentDate = " + productCurrentDate);
            String[] items = productCurrentDate.split("-");
            // The regex strips leading zeros but, because of the (?!$) lookahead, keeps a lone
            // zero: "07" becomes "7" and "0" stays "0".
            String day = items[2].replaceFirst("^0+(?!$)", "");
            String month = items[1].replaceFirst("^0+(?!$)", "");
            String year = items[0].replaceFirst("^0+(?!$)", "");
            iDay = Integer.parseInt(day);
            // Calendar and DatePicker months are zero-based, so a stored month "03" becomes 2.
            iMonth = Integer.parseInt(month)-1;
            iYear = Integer.parseInt(year);
        }
        
        theView = getActivity().getLayoutInflater().inflate(R.layout.dialog_adduseby, null);
        final AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(getActivity())
                        .setTitle(givenProduct.barCode)
                        .setIcon(R.drawable.ic_action_edit_dialog)
                        .setView(theView);
        datePicker = ((DatePicker) theView.findViewById(R.id.addUseByDatePicker));
        // No change listener is set; the chosen date is read from the picker only when OK is
        // pressed.
        datePicker.init(iYear, iMonth, iDay, null);
        final EditText e_productNotes = (EditText) theView.findViewById(R.id.editTextProductNotes);
        // Notes are prefilled only when non-empty; otherwise the field keeps its layout default.
        if (givenProduct.notes!=null&&!givenProduct.notes.equals("")){
            e_productNotes.setText(givenProduct.notes);
        }

        final EditText e_productName = (EditText) theView.findViewById(R.id.editTextProductName);
        e_productName.setText(givenProduct.displayName());

        dialogBuilder.setPositiveButton(getActivity().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                DatePicker datePicker = (DatePicker) (theView.findViewById(R.id.addUseByDatePicker));
                Calendar calendar = Calendar.getInstance();
                int day = datePicker.getDayOfMonth();
                int month = datePicker.getMonth();
                int year = datePicker.getYear();
                // Only the date fields are set; the time of day from getInstance() is left in
                // place but does not appear in the formatted output.
                calendar.set(year, month, day);

                // With three pattern letters, SimpleDateFormat prints the full year rather than
                // truncating it, so a four-digit year comes out as four digits, matching the split
                // in onCreateDialog.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd");
                // Formatting in the calendar's own zone keeps the printed day equal to the picked
                // day.
                dateFormat.setTimeZone(calendar.getTimeZone());
                String theDate = dateFormat.format(calendar.getTime());
                // Save modified product

                givenProduct.expiry = theDate;

                if (!givenProduct.name.equals(e_productName.getText().toString())) {
                    // Every stored product with this barcode is renamed, marked name-edited and
                    // saved one by one, so all entries of the same item show the new name.
                    ArrayList<Product> updatingProducts = lpDB.getInstance().getProductsByBarCode(givenProduct.barCode);

                    for (int i = 0; i < updatingProducts.size(); i++) {
                        Product p = updatingProducts.get(i);
                        p.name = e_productName.getText().toString();
                        p.markNameEdited();
                        lpDB.getInstance().updateProduct(p);
                    }

                    //SEND FEEDBACK
                    String device_id = Settings.Secure.getString(mApplication.getAppContext().getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    // The feedback item carries the barcode, the new name prefixed with "$ ", the
                    // device's ANDROID_ID and the product's location; it is handed to
                    // feedbackSubmitter and started with execute().
                    FeedbackQueueItem fqi = new FeedbackQueueItem("",
                            givenProduct.barCode,
                            "$ " + e_productName.getText().toString(),
                            "",
                            device_id,
                            givenProduct.location.toString()
                    );
                    feedbackSubmitter f = new feedbackSubmitter(fqi);
                    f.execute();

                    // Set after the loop so givenProduct still matches the entered name, marked as
                    // the loop marked its row, when it is saved below.
                    givenProduct.name = e_productName.getText().toString();
                    givenProduct.markNameEdited();
                }

                if (e_productNotes.getText().toString()!=null && !e_productNotes.getText().equals("")) {
                    givenProduct.notes = e_productNotes.getText().toString();
                }

                // Saved after the barcode loop, so this product's new expiry, notes and name are
                // the final write for its row.
                lpDB.getInstance().updateProduct(givenProduct);
                globalRefresh.refresh();
            }
        });

        // The negative button does nothing itself; AlertDialog closes the dialog after the click.
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //do nothing
            }
        });

        return dialogBuilder.show();
    }
}
