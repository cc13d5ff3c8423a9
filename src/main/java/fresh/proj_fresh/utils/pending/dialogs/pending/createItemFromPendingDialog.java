/*
 * Lets the user turn a pending scanned barcode into a named product by typing a name and choosing
 * fridge, freezer or cupboard storage. The caller supplies the pending product with setProduct
 * before showing the dialog. onCreateDialog builds the form, and after recreation it restores the
 * typed name, the storage choice and the product, which it reloads from lpDB by id. onStart
 * replaces the OK button's handler so invalid input keeps the dialog open. On valid input the
 * handler builds a new product with location and suggested expiry taken from the storage choice,
 * sends that choice as feedback, rewrites the stored products sharing the barcode, adds the new
 * product and refreshes the UI; after setAttentionDialog it also closes the attention dialog once
 * nothing needs attention.
 */
package fresh.proj_fresh.utils.pending.dialogs.pending;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import fresh.proj_fresh.R;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.database.onlineDB.feedback.FeedbackQueueItem;
import fresh.proj_fresh.utils.database.onlineDB.feedback.feedbackSubmitter;
import fresh.proj_fresh.utils.globalRefresh;
import fresh.proj_fresh.utils.notifications.FreshNotif;
import fresh.proj_fresh.utils.pending.dialogs.attention.attentionDialog;

import java.util.ArrayList;

public class createItemFromPendingDialog extends DialogFragment
{

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //
    //                                                                      CLASS VARIABLES
    //
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //
    //--------------------------------------------------
    // UI ELEMENTS AND LAYOUT VARIABLES
    //--------------------------------------------------
    private EditText productNameText;
    /**
     * Label above the storage radio buttons; it carries the missing-location error, which the
     * radio group listener clears as soon as any option is checked.
     */
    private TextView storageLocationTitle;
    private RadioGroup radioGroup;
    /**
     * The OK handler maps fridge and freezer explicitly and lets every other case fall to
     * cupboard; validation first rejects the case where nothing is checked, so that fallback only
     * covers a cupboard choice.
     */
    private RadioButton radioFridge, radioFreezer, radioCupboard;
    /**
     * Inflated form view, kept as a field so the dialog builder can attach it after the widgets
     * have been looked up in it.
     */
    private View theView;
    //--------------------------------------------------
    // END UI ELEMENTS AND LAYOUT VARIABLES
    //--------------------------------------------------




    private Product product;

    /**
     * Set by setAttentionDialog; when true, a successful save also closes the attention dialog and
     * its notification if no items still need attention.
     */
    Boolean handleAttentionDialog = false;
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //
    //                                                                      END CLASS VARIABLES
    //
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------








    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //
    //                                                                      CLASS METHODS.
    //
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //  setProduct
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public void setProduct(Product givenProduct)
    {
        // The pending product whose barcode titles the dialog and is copied to the new product; it
        // must be set before the dialog is first created, because without saved state nothing else
        // supplies it.
        product = givenProduct;
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //  setStartingProductDescription
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public void setStartingProductDescription(String description)
    {
        // Writes the name onto the product object passed to setProduct, so setProduct has to be
        // called first; on a fresh start the name only reaches the text field when the product's
        // flags mark it as an attention item.
        product.name = description;
    }

    public void setAttentionDialog(){
        // Call before the user presses OK; the flag is read only inside the OK handler.
        this.handleAttentionDialog = true;
    }


    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //  onSaveInstanceState
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only the product id is saved, not the product itself; onCreateDialog reloads the product
        // from lpDB with it, so the restored product reflects what the database holds at that
        // moment.
        if (product != null)
        {
            outState.putString("id", product.id);
        }
        if (productNameText != null)
        {
            // Keeps whatever has been typed so far, including an empty string, which restores as
            // an empty field.
            outState.putString("pName", productNameText.getText().toString());
        }
        // The storage choice is saved as one of the words Fridge, Cupboard, Freezer or None;
        // onCreateDialog maps the first three back to a checked button and ignores None, leaving
        // nothing selected.
        if (radioFridge.isChecked())
        {
            outState.putString("Checked", "Fridge");
        }
        else if (radioCupboard.isChecked())
        {
            outState.putString("Checked", "Cupboard");
        }
        else if (radioFreezer.isChecked())
        {
            outState.putString("Checked", "Freezer");
        }
        else
        {
            outState.putString("Checked", "None");
        }
    }



    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //  onCreateDialog
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        //----------------------------------------------------------------------------------
        // INIT ELEMENTS
        //----------------------------------------------------------------------------------
        theView = getActivity().getLayoutInflater().inflate(R.layout.dialog_additemfrompending, null);

        // Widgets are looked up before the restore below, because the restore writes into them.
        productNameText = (EditText)  theView.findViewById(R.id.editTextProductName);
        radioFridge =  (RadioButton)  theView.findViewById(R.id.radioButtonFridge);
        radioFreezer =  (RadioButton)  theView.findViewById(R.id.radioButtonFreezer);
        radioCupboard =  (RadioButton)  theView.findViewById(R.id.radioButtonCupboard);
        storageLocationTitle= (TextView) theView.findViewById(R.id.textViewStorageLocationLabel);

        radioGroup = (RadioGroup) theView.findViewById(R.id.radioGroupStorageLocation);

        //----------------------------------------------------------------------------------
        // END INIT ELEMENTS
        //----------------------------------------------------------------------------------



        //----------------------------------------------------------------------------------
        // RadioGroup Events
        //----------------------------------------------------------------------------------
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Removes a missing-location error as soon as the user picks any option, so the
                // error does not outlive the problem it reported.
                storageLocationTitle.setError(null);
            }
        });


        //----------------------------------------------------------------------------------
        // END RadioGroup Events
        //----------------------------------------------------------------------------------


        if (savedInstanceState != null)
        {
            // Saved state wins over whatever setProduct supplied: the product is read again from
            // lpDB by its saved id.
            if (savedInstanceState.containsKey("id"))
            {
                product = lpDB.getInstance().getProductByProductID(savedInstanceState.getString("id"));
            }
            if (savedInstanceState.containsKey("Checked"))
            {
                String value = savedInstanceState.getString("Checked");

                // A value of None, or any other word, matches no branch and leaves all buttons
                // unchecked, so validation will later ask for a location.
                if (value != null)
                {
                    if (value.equals("Fridge"))
                    {
                        radioFridge.setChecked(true);
                        storageLocationTitle.setError(null);
                    }
                    else if (value.equals("Freezer"))
                    {
                        radioFreezer.setChecked(true);
                        storageLocationTitle.setError(null);
                    }
                    else if (value.equals("Cupboard"))
                    {
                        radioCupboard.setChecked(true);
                        storageLocationTitle.setError(null);
                    }
                }


            }
            if (savedInstanceState.containsKey("pName"))
            {
                // The fresh-start prefill below sits in the else branch, so on restore it cannot
                // overwrite the name the user had typed.
                productNameText.setText(savedInstanceState.getString("pName"));
            }
        }
        else
        {
            // On a fresh start the name field is only prefilled for attention items, whose flags
            // are FLAG_ATTENTION_ITEM or FLAG_ATTENTION_GIVEN; other pending products start with
            // an empty name.
            if (product != null)
            {
                if (product.flags == lpDB.FLAG_ATTENTION_ITEM || product.flags == lpDB.FLAG_ATTENTION_GIVEN)
                {
                    productNameText.setText(product.name);
                }
            }
        }

        // The barcode is the title. The OK listener here is empty because onStart replaces the
        // button's handler, while Cancel keeps the default behaviour of closing the dialog.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(product.barCode)
                .setIcon(R.drawable.ic_action_edit_dialog)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton){}
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton){}
                });

        dialogBuilder.setView(theView);
        // Stops creation with an explicit message when neither setProduct nor a saved id produced
        // a product.
        if (product == null)
        {
            throw new NullPointerException("Product was null after restore/init");
        }

        return dialogBuilder.create();
    }



    @Override
    public void onStart() {
        super.onStart();    //super.onStart() is where dialog.show() is actually called on
        //the underlying dialog, so we have to do it after this point
        AlertDialog d = (AlertDialog) getDialog();
        // getDialog is null when no dialog was created, and then there is no button to wire.
        if (d != null)
        {
            // (re)assigning the OK listener
            Button positive = d.getButton(Dialog.BUTTON_POSITIVE);
            // Setting the listener on the button itself replaces AlertDialog's own handler, which
            // would dismiss the dialog on every press; a failed validation therefore leaves the
            // dialog open showing its errors, and success dismisses it explicitly further down.
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // The checks form an if/else chain, so only the first problem is reported: a
                    // blank name hides a missing location until the name is filled in.
                    boolean isError = false;

                    //----------------------------------------------------------------------------------
                    // INPUT VALIDATION
                    //----------------------------------------------------------------------------------
                    //------------------------------
                    //Name
                    if (productNameText.getText().toString().isEmpty())
                    {
                        productNameText.setError(mApplication.getAppContext().getString(R.string.createItemFromPendingDialog_error_nameBlank));
                        isError = true;
                    }
                    //Storage location
                    else if (radioGroup.getCheckedRadioButtonId() == -1)
                    {
                        // Focus moves to the label so that its error is shown beside it, since the
                        // label itself has no input to focus.
                        storageLocationTitle.requestFocus();
                        storageLocationTitle.setError(mApplication.getAppContext().getString(R.string.createItemFromPendingDialog_error_missingStorageLocation));
                        isError = true;
                    }
                    //----------------------------------------------------------------------------------
                    // END INPUT VALIDATION
                    //----------------------------------------------------------------------------------
                    if (!isError)
                    {

                        // The new product takes the typed name, is marked as added from pending,
                        // and gets creation and last-modified times set now.
                        Product newProduct = new Product(productNameText.getText().toString());
                        newProduct.markAddedFromPending();
                        newProduct.initProductCreationDate();
                        newProduct.initLastModified();

                        //----------------------------------------------------------------------------------
                        // INITIALIZE EXPIRY INFORMATION
                        //----------------------------------------------------------------------------------
                        //Fridge
                        if (radioFridge.isChecked())
                        {
                            // Each storage choice fixes both the location and a suggested expiry
                            // number: fridge 7, freezer 30, cupboard 180.
                            newProduct.suggestedLocation = Product.STORAGE_FRIDGE;
                            newProduct.suggestedExpiry = 7;
                        }
                        //Freezer
                        else if (radioFreezer.isChecked())
                        {
                            newProduct.suggestedLocation = Product.STORAGE_FREEZER;
                            newProduct.suggestedExpiry = 30;
                        }
                        //Cupboard
                        else
                        {
                            newProduct.suggestedLocation = Product.STORAGE_CUPBOARD; //room temp
                            newProduct.suggestedExpiry = 180;
                        }
                        // The product is placed where its suggestion says; the barcode comes from
                        // the pending product because the new product was built from the name
                        // alone.
                        newProduct.location = newProduct.suggestedLocation;
                        newProduct.barCode = createItemFromPendingDialog.this.product.barCode;
                        // Must run after suggestedExpiry is set, since the expiry is generated
                        // from it; the loop below then copies the resulting expiry onto the
                        // matching products.
                        newProduct.generateExpiryFromSuggestedExpiry();
                        //----------------------------------------------------------------------------------
                        // END INITIALIZE EXPIRY INFORMATION
                        //----------------------------------------------------------------------------------
                        //----------------------------------------------------------------------------------
                        // START TRANSMITTING FOR LOCATION SUGGESTION UPDATE
                        //----------------------------------------------------------------------------------
                        String adId = Settings.Secure.getString(mApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                        // Reports the barcode, the chosen name, the storage location and the
                        // device's ANDROID_ID as feedback; the two remaining fields are passed as
                        // empty strings.
                        FeedbackQueueItem fqi = new FeedbackQueueItem("",createItemFromPendingDialog.this.product.barCode, newProduct.name, "", adId, newProduct.suggestedLocation.toString());
                        feedbackSubmitter formSubmitter = new feedbackSubmitter(fqi);
                        // The feedback is submitted before any local change is written.
                        formSubmitter.execute();
                        //----------------------------------------------------------------------------------
                        // END TRANSMITTING FOR LOCATION SUGGESTION UPDATE
                        //----------------------------------------------------------------------------------
                        //-------------------------------------------------------------------
                        // Update every other product with a matching barcode.
                        //-------------------------------------------------------------------
                        ArrayList<Product> matchingBarcodeProducts = lpDB.getInstance().getProductsByBarCode(createItemFromPendingDialog.this.product.barCode);
                        Log.e("createItemFromPen", "matchingBarcodeProducts.size is " + matchingBarcodeProducts.size() + "for item w/ barcode" + createItemFromPendingDialog.this.product.barCode);
                        // Each stored product with this barcode is brought in line with the new
                        // product: same name, expiry, suggested expiry and suggested location,
                        // FLAG_NORMAL flags and a fresh last-modified time.
                        for(int i=0; i < matchingBarcodeProducts.size(); i++)
                        {
                            Product matchingBarcodeProduct = matchingBarcodeProducts.get(i);
                            //-----------------------------------
                            // Location
                            //-----------------------------------
                            if (matchingBarcodeProduct.location.intValue() != Product.STORAGE_SHOP_LIST)
                            {
                                // Products on the shopping list keep that location, and every
                                // other match moves to the chosen storage; a match in
                                // STORAGE_SHOP_LIST still gets the new name, expiry and flags.
                                matchingBarcodeProduct.location = newProduct.location;
                            }

                            //-----------------------------------
                            //Name
                            matchingBarcodeProduct.name = newProduct.name;
                            //---------------------------------------------
                            //expiry
                            matchingBarcodeProduct.expiry = newProduct.expiry;
                            matchingBarcodeProduct.suggestedExpiry = newProduct.suggestedExpiry;
                            //---------------------------------------------
                            //storage location
                            matchingBarcodeProduct.suggestedLocation = newProduct.suggestedLocation;
                            //---------------------------------------------
                            //Set the flags
                            matchingBarcodeProduct.flags = lpDB.FLAG_NORMAL;
                            matchingBarcodeProduct.initLastModified();
                            Log.e("createItemFromPendingD", "adding item" + matchingBarcodeProduct.name + "\n ");
                            lpDB db = lpDB.getInstance();
                            // Each match is written back on its own with updateProduct inside the
                            // loop.
                            db.updateProduct(matchingBarcodeProduct);

                        }
                        //-------------------------------------------------------------------
                        //-------------------------------------------------------------------
                        //Lastly, we create the new brand new item from pending
                        //-------------------------------------------------------------------
                        //-------------------------------------------------------------------
                        Log.e("createItemFromPending", "adding product: " + newProduct.displayName());
                        //Hide this product in the main list..
                        newProduct.flags = lpDB.FLAG_NO_NAME_MANUAL_ADD;
                        // Added only after the matches are updated, so the new product is not
                        // itself picked up and rewritten by the barcode loop above.
                        lpDB.getInstance().addProduct(newProduct, false, false);



                        //Notify the user we're done!
                        Toast.makeText(mApplication.getAppContext(), R.string.createItemFromPendingDialog_toast_updated, Toast.LENGTH_SHORT).show();

                        //This list should now have removed itself from the pending items
                        globalRefresh.refresh();
                        // The attention handling below still runs within this same click after the
                        // dismiss.
                        createItemFromPendingDialog.this.dismiss();

                        //Close the attention dialog once no attention items remain.
                        try {
                            // Only runs for callers that invoked setAttentionDialog; any exception
                            // here is logged and swallowed, so the products written above stay
                            // written and no error reaches the user.
                            if (handleAttentionDialog)
                            {
                                // The attention dialog and the FreshNotif notification are closed
                                // only when the count of items needing attention is zero; with
                                // items left, both stay and only an info line is logged.
                                if (lpDB.getInstance().numItemsNeedAttentionUI() == 0)
                                {
                                    Fragment attnDialogFragment = getFragmentManager().findFragmentByTag(attentionDialog.fragmentTag);

                                    // findFragmentByTag returns null when no fragment has the tag,
                                    // and instanceof is false for null, so a missing attention
                                    // dialog takes the logging branch instead of throwing.
                                    if (attnDialogFragment instanceof DialogFragment)
                                    {
                                        DialogFragment attnDialog = (DialogFragment) attnDialogFragment;
                                        attnDialog.dismiss();
                                    }
                                    else
                                    {
                                        Log.e("createItemFromPendingD", "Dialog w/ tag" + attentionDialog.fragmentTag +" was not an instance of DialogFragment?");
                                    }
                                    // The notification is dismissed even when no attention dialog
                                    // was found under the tag.
                                    FreshNotif.dismiss();
                                }
                                else
                                {
                                    Log.i("createItemFromPendingD", "handleAttentionDialog marked true, however, as there are remaining attention items, dialog will not be closed.");
                                }

                            }
                        }
                        catch(Exception ex)
                        {
                            Log.e("createItemFromPendingD", "Exception handling attention dialog", ex);
                        }


                    }//end not error
                }//end theview onclick
            });//end dialog
        }
    }//end createitemfrompending onstart

    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    //                                                                          END CLASS METHODS
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

}//end dialog class
