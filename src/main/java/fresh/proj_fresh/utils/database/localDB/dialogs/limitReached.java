/*
 * Shows a "limit reached" alert that offers an upgrade or a cancel, and fires a productGet task
 * with fixed arguments each time its dialog is built. The static isShown flag is shared by every
 * instance and stops a second alert from stacking on one already open. The upgrade button only
 * stores an intent for introPage. onDismiss then launches that intent, clears the flag, and closes
 * the host activity when it is an alternateScannerActivity.
 */
package fresh.proj_fresh.utils.database.localDB.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import fresh.proj_fresh.R;
import fresh.proj_fresh.billing.introPage;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.utils.database.onlineDB.productGet;
import fresh.proj_fresh.utils.scanner.alternateScannerActivity;

public class limitReached extends DialogFragment
{
    public Intent gIntent;
    /**
     * Static, so it is shared by every instance; set when a dialog is built and cleared again in
     * onDismiss.
     */
    private static boolean isShown;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        super.onCreateDialog(savedInstanceState);
        // This runs before the isShown check, so the task is started even when no dialog is
        // returned.
        productGet teller = new productGet(mApplication.getAppContext(),true,"L", "00000000");
        teller.execute();

        if(isShown){
            // Gives no dialog when another instance is already showing one.
            return null;
        }
        isShown = true;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.productsLocalDB_limitReachedDialog_title))
                .setMessage(getString(R.string.productsLocalDB_limitReachedDialog_message))
                .setPositiveButton(getString(R.string.productsLocalDB_limitReachedDialog_upgradeBtn),
                    new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Only stores the intent; the activity is started in onDismiss, after
                            // the button has closed the dialog.
                            gIntent = new Intent(limitReached.this.getActivity(), introPage.class);
                        }
                    })
                .setNegativeButton(getString(R.string.productsLocalDB_limitReachedDialog_cancelBtn),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    });

        return dialogBuilder.create();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        isShown = false;
        // gIntent stays null after cancel or any other dismissal, so nothing is launched then; an
        // exception from startActivity is swallowed.
        if(gIntent != null){
            try{
                startActivity(gIntent);
            }catch (Exception ex){
            }
        }
        if(getActivity() instanceof alternateScannerActivity){
            getActivity().finish();
        }
    }
}
