/*
 * Lets the user rename a shop table and toggle its favourite flag, then saves it. The table is
 * given through setShopList before the dialog is first shown, or reloaded from the saved "id" when
 * it is recreated. The favourite button flips the flag on the in-memory ShopTable at once and
 * swaps the icon, but nothing is written until OK, which copies the text box into the name,
 * updates the table through lslDB, runs globalRefresh and notifies the target fragment. Cancel
 * only notifies the target fragment. A failed update or restore finishes the activity.
 */
package fresh.proj_fresh.shoppingList.addItem.tabs.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import fresh.proj_fresh.R;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.shoppingList.addItem.historyObjects.ShopTable;
import fresh.proj_fresh.utils.database.localDB.lslDB;
import fresh.proj_fresh.utils.globalRefresh;

public class editDialog extends DialogFragment{
    /**
     * Set by setShopList or restored in onCreateDialog; the favourite button and the OK handler
     * both change this object in place.
     */
    private ShopTable shopList;
    private EditText textBoxShopName;
    private ImageButton favouriteButton;

    /**
     * Must be called before the dialog is created when there is no saved state, since
     * onCreateDialog reads shopList's flag and name.
     */
    public void setShopList(ShopTable shopTable){
        this.shopList = shopTable;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Load the view to load into the edit dialog
        View theView = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_shop, null);
        //Build the handler for the dialog buttons
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.shopHistoryEditDialog_title).setIcon(R.drawable.ic_action_edit_dialog).setView(theView)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The name is read from the text box at click time, so edits made
                            // after the dialog opened are kept.
                            shopList.setListName(textBoxShopName.getText().toString());
                            lslDB db = lslDB.getInstance();
                            db.updateShopTable(shopList);
                            // Runs after the update so other screens reload the saved name and
                            // flag.
                            globalRefresh.refresh();
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, getActivity().getIntent());
                        } catch (Exception e) {
                            Log.e("editDialog", "Failed to add shopTable!");
                            //todo notify the user
                            getActivity().finish();
                        }
                    }
                })
                .setNegativeButton(R.string.shopHistoryEditDialog_btnCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, getActivity().getIntent());
                    }
                });
        //Prepare other parts of the view
        textBoxShopName = (EditText) theView.findViewById(R.id.editTextShopName);
        // The listener reads the shopList field at click time, so a table restored further down
        // this method is the one it toggles.
        favouriteButton = (ImageButton) theView.findViewById(R.id.imageButtonFavourite);
        favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shopList.setIsFavourite(!shopList.getIsFavourite());
                if(shopList.getIsFavourite()) {
                    favouriteButton.setImageResource(R.drawable.ic_action_important);
                } else {
                    favouriteButton.setImageResource(R.drawable.ic_action_not_important);
                }
            }
        });
        //menu button colours
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled}, // enabled
                new int[] {-android.R.attr.state_enabled}, // disabled
                new int[] {-android.R.attr.state_checked}, // unchecked
                new int[] { android.R.attr.state_pressed}  // pressed
        };
        // All four states map to the same colour, so the tint does not change with the button's
        // state.
        int[] colors = new int[] {
                mApplication.getAppContext().getResources().getColor(R.color.favouriteselected),
                mApplication.getAppContext().getResources().getColor(R.color.favouriteselected),
                mApplication.getAppContext().getResources().getColor(R.color.favouriteselected),
                mApplication.getAppContext().getResources().getColor(R.color.favouriteselected)
        };
        ColorStateList csl = new ColorStateList(states, colors);
        // setImageTintList exists from API 21, the level above KITKAT_WATCH; older devices keep
        // the untinted icon.
        if(Build.VERSION.SDK_INT> Build.VERSION_CODES.KITKAT_WATCH) {
            favouriteButton.setImageTintList(csl);
        }
        //restore state
        if(savedInstanceState!=null){
            int id = savedInstanceState.getInt("id");
            lslDB db = lslDB.getInstance();
            try {
             shopList = db.getShopTableWithId(id);
            } catch (Exception e) {
                Log.wtf("editDialog","Could not restore shopTable");
                getActivity().finish();
                return null;
            }
        }

        //Prepare this specific shopping list's various views
        if(shopList.getIsFavourite()) {
            favouriteButton.setImageResource(R.drawable.ic_action_important);
        } else {
            favouriteButton.setImageResource(R.drawable.ic_action_not_important);
        }
        // A null or blank name leaves the text box as the layout defines it.
        if(shopList.getListName()!=null&&!shopList.getListName().trim().isEmpty()) {
            textBoxShopName.setText(shopList.getListName());
        }

        return dialogBuilder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The id lets onCreateDialog reload the table after recreation.
        outState.putInt("id", shopList.getList_id());
        super.onSaveInstanceState(outState);
    }
}
