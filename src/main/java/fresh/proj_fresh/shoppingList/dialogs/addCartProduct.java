/*
 * Shows a dialog that adds an existing product to the shopping cart with a name and a quantity
 * limited to 1–99. The caller sets productID, and optionally a prefilled name, quantity and
 * binOriginal, before showing it. On confirm, the product is loaded from lpDB and rewritten for
 * the cart; the original is marked deleted if binOriginal is set; the id is cleared and the
 * product is added as a new record, then views refresh. The plus and minus buttons step once on a
 * tap and repeat while held: the first step comes after 300 ms, then one every 250 ms, plus a
 * final step on release. Typed name, quantity and id survive recreation through the saved state.
 */
package fresh.proj_fresh.shoppingList.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import fresh.proj_fresh.R;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.settings.clock;
import fresh.proj_fresh.stockList.stockList;
import fresh.proj_fresh.utils.InputFilterMinMax;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.globalRefresh;

/**
 * Add item to cart
 *       basically same as adding to stock
 */

public class addCartProduct extends DialogFragment {
    /**
     * Must name a product that lpDB can find; the confirm handler edits a copy looked up by this
     * id.
     */
    public String productID;//productID of currently existing product
    /**
     * Optional prefill, and also the name restored after recreation; when it is set, focus starts
     * in the quantity field.
     */
    public String cartProductName;
    public String cartProductQTY;
    /**
     * When true, confirming also marks the original product as deleted before the new cart copy is
     * added.
     */
    public boolean binOriginal = false;
    private EditText e_cartProductName;
    private EditText editTextProductQTY;
    private Button buttonIncrementProductQTY;
    private Button buttonDecrementProductQTY;
    /**
     * One handler is shared by both buttons; it is null when no hold repeat is pending.
     */
    private Handler buttonHeldHandler;
    /**
     * Checked by the delayed runnable, so releasing the button stops further steps even if a
     * callback is already queued.
     */
    private boolean incrementIsDown = false;
    private boolean decrementIsDown = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what is currently typed in the fields, not the prefill fields, so user edits
        // survive recreation.
        String savedNameInput = e_cartProductName.getText().toString();
        String savedQuantityInput = editTextProductQTY.getText().toString();

        outState.putString("savedNameInput", savedNameInput);
        outState.putString("savedQuantityInput", savedQuantityInput);
        outState.putString("savedID", productID);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        this.getFragmentManager();


        // Restored values replace any prefill set by the caller.
        if (savedInstanceState != null) {
            cartProductName = savedInstanceState.getString("savedNameInput");
            cartProductQTY = savedInstanceState.getString("savedQuantityInput");
            productID = savedInstanceState.getString("savedID");
        }
        final View theView = inflater.inflate(R.layout.dialog_cartadditem, null);
        e_cartProductName = (EditText) theView.findViewById(R.id.addCartItemEditTextProductInput);
        editTextProductQTY = (EditText) theView.findViewById(R.id.editTextProductQTY);
        buttonIncrementProductQTY = (Button) theView.findViewById(R.id.button_increment);
        buttonDecrementProductQTY = (Button) theView.findViewById(R.id.button_decrement);
        setupButtonListeners();

        final AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(getActivity())
                    .setTitle(stockList.globalContext.getString(R.string.shoppingList_addProductDialog_title))
                    .setView(theView);


        if (cartProductName != null) {
            Log.e("addCartProduct", "cartProductName was not empty. name restored");
            e_cartProductName.setText(cartProductName);
            editTextProductQTY.requestFocus();
        }
        if (cartProductQTY != null) {
            editTextProductQTY.setText(cartProductQTY);
        }

        // Selecting everything on focus means typing a digit replaces the quantity rather than
        // appending to it.
        editTextProductQTY.setSelectAllOnFocus(true);
        // Input filter constructed with the bounds 1 and 99, matching the limits the buttons stop
        // at.
        editTextProductQTY.setFilters(new InputFilter[]{new InputFilterMinMax("1", "99")});
            editTextProductQTY.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String text = editable.toString();
                    // An empty field or "0" becomes "1" and is selected. The nested setText calls
                    // this watcher again with "1", which matches neither case, so it does not
                    // loop.
                    if (text.trim().isEmpty() || text.equals("0")) {
                        addCartProduct.this.editTextProductQTY.setText("1");
                        addCartProduct.this.editTextProductQTY.selectAll();
                    }
                }
            });

            dialogBuilder.setPositiveButton(R.string.stocklist_addProductToShopListDialog_addBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, int i) {
                    // set the cart item name

                    final EditText e_cartProductName = (EditText) theView.findViewById(R.id.addCartItemEditTextProductInput);
                    final EditText e_cartProductQTY = (EditText) theView.findViewById(R.id.editTextProductQTY);
                    String s_cartProductQTY = e_cartProductQTY.getText().toString();

                    // Falls back to one item if the field is somehow empty at confirm time.
                    if (s_cartProductQTY.equals("")){
                        s_cartProductQTY = "1";
                    }




                    new clock();

                    // Edits are applied to the product loaded by productID, which becomes the new
                    // cart record below.
                    Product theCartProduct = lpDB.getInstance().getProductByProductID(addCartProduct.this.productID);
                    theCartProduct.name = e_cartProductName.getText().toString();
                    theCartProduct.location = 4;
                    theCartProduct.initLastModified(); //last modified now
                    theCartProduct.count = Integer.parseInt(s_cartProductQTY);  // create the normal product with inputed amount
                    theCartProduct.flags = lpDB.FLAG_NORMAL;
                    theCartProduct.beingEdited = false;

                    //mark the bin item as deleted (keep it around for sync)
                    if(binOriginal) {
                        lpDB.getInstance().markProductAsDeleted(theCartProduct);
                    }
                    //put the same item in the list but with a new ID.
                    //clear the ID so a new one is assigned
                    theCartProduct.id = null;
                    lpDB.getInstance().addProduct(theCartProduct, false, true);
                    globalRefresh.refresh();
                    Toast.makeText(mApplication.getAppContext(), R.string.stockList_addItemToShopListDialog_toast_itemAdded, Toast.LENGTH_SHORT).show();
                }
            });
            dialogBuilder.setNegativeButton(R.string.stockList_addItemToShopListDialog_BtnCancel, null);

        return dialogBuilder.create();


    }

    /**
     * Both listeners share buttonHeldHandler, so while one button has a pending repeat, a press on
     * the other schedules none.
     */
    public void setupButtonListeners() {
        buttonIncrementProductQTY.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == android.view.MotionEvent.ACTION_DOWN) {

                    buttonIncrementProductQTY.setSelected(true);
                    incrementIsDown = true;

                    // Schedules the first repeat only when no hold is already pending. Holding
                    // from 5 for about 600 ms steps at 300 ms and 550 ms, and release adds one
                    // more, ending at 8.
                    if(buttonHeldHandler==null){
                        buttonHeldHandler = new Handler();
                        buttonHeldHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (incrementIsDown) {

                                    // Relies on the text watcher keeping the field numeric and
                                    // non-empty.
                                    int productQTY = Integer.parseInt(editTextProductQTY.getText().toString());

                                    // At 99 the runnable is not reposted, so the repeat ends.
                                    if (productQTY != 99) {
                                        productQTY++;
                                        editTextProductQTY.setText(String.valueOf(productQTY));
                                        buttonHeldHandler.postDelayed(this, 250);
                                    }
                                }
                            }
                        },300);
                    }

                } else if (motionEvent.getAction() == android.view.MotionEvent.ACTION_UP || motionEvent.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
                    // Release or cancel removes queued repeats and drops the handler, so the next
                    // press starts a fresh 300 ms delay.
                    buttonIncrementProductQTY.setSelected(false);
                    incrementIsDown = false;
                    if(buttonHeldHandler!=null){
                        buttonHeldHandler.removeCallbacksAndMessages(null);
                    }
                    buttonHeldHandler = null;

                    int productQTY = Integer.parseInt(editTextProductQTY.getText().toString());

                    // Only a real release adds the final step; a cancelled gesture leaves the
                    // quantity as it is. This final step is what makes a quick tap count as +1.
                    if (productQTY != 99 && motionEvent.getAction() == android.view.MotionEvent.ACTION_UP) {
                        productQTY++;
                        editTextProductQTY.setText(String.valueOf(productQTY));
                    }
                }
                // Returning true consumes every event, so the button's default press and click
                // handling never runs.
                return true;
            }
        });

        buttonDecrementProductQTY.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Debug log of each touch event on the minus button.
                Log.e("EditProductActivity", "decrement debug:" +
                        "\ntouch Event View ID: "+view.getId()+
                        "\nMotionEvent type: "+ motionEvent.getAction()+
                        "\nIncrementButton ID:"+buttonIncrementProductQTY.getId()+
                        "\nDecrement ID: " + buttonDecrementProductQTY.getId() +"\n");
                if (motionEvent.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                    buttonDecrementProductQTY.setSelected(true);
                    decrementIsDown = true;

                    if(buttonHeldHandler==null) {
                        buttonHeldHandler = new Handler();
                        buttonHeldHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (decrementIsDown) {
                                    int productQTY = Integer.parseInt(editTextProductQTY.getText().toString());

                                    // At 1 the repeat stops, mirroring the 99 ceiling of the plus
                                    // button.
                                    if (productQTY != 1) {
                                        productQTY--;
                                        editTextProductQTY.setText(String.valueOf(productQTY));
                                        buttonHeldHandler.postDelayed(this, 250);
                                    }
                                }
                            }
                        },300);
                    }

                } else if (motionEvent.getAction() == android.view.MotionEvent.ACTION_UP || motionEvent.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
                    buttonDecrementProductQTY.setSelected(false);
                    decrementIsDown = false;
                    if(buttonHeldHandler!=null){
                        buttonHeldHandler.removeCallbacksAndMessages(null);
                    }
                    buttonHeldHandler = null;
                    int productQTY = Integer.parseInt(editTextProductQTY.getText().toString());

                    // A real release below 2 leaves the quantity at 1.
                    if (productQTY != 1 && motionEvent.getAction() == android.view.MotionEvent.ACTION_UP) {
                        productQTY--;
                        editTextProductQTY.setText(String.valueOf(productQTY));
                    }
                }
                return true;
            }
        });
    }
}
