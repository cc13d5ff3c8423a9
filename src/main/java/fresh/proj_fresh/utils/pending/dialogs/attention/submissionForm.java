/*
 * Collects a description, location and email for a barcode, sends them as feedback, and then opens
 * the dialog that creates an item from that barcode. onCreateDialog builds the fields and restores
 * them from the saved bundle, or on first creation prefills the email from the Google Drive
 * setting. onStart replaces the positive button's handler so that an invalid description keeps the
 * dialog open. On a valid submission, feedbackSubmitter sends the input, and a
 * createItemFromPendingDialog is shown with the matching product and the typed description.
 */
package fresh.proj_fresh.utils.pending.dialogs.attention;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import fresh.proj_fresh.R;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.settings.localDB.settingsLocalDB;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.database.onlineDB.feedback.feedbackSubmitter;
import fresh.proj_fresh.utils.pending.dialogs.pending.createItemFromPendingDialog;

public class submissionForm extends DialogFragment {

	/**
	 * Set by the caller before show(). It also becomes the dialog title and is saved and restored
	 * across recreation.
	 */
	public String givenBarCode;

	EditText description, location, email;

	/**
	 * Reads the three fields, so it relies on onCreateDialog having assigned them. These keys must
	 * match the ones read back in onCreateDialog.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		String barCode = this.givenBarCode;

		outState.putString("barcode", barCode);
		outState.putString("descriptionInput", description.getText().toString());
		outState.putString("locationInput", location.getText().toString());
		outState.putString("emailInput", email.getText().toString());

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		super.onCreateDialog(savedInstanceState);

		View theView = getActivity().getLayoutInflater().inflate(R.layout.dialog_productinfosubmissionform, null);

		description = (EditText) theView.findViewById(R.id.submissionform_edittext_description);
		description.setHint(getActivity().getString(R.string.attentionItems_submitDialog_descriptionHintText));

		location = (EditText) theView.findViewById(R.id.submissionform_edittext_location);
		location.setHint(getActivity().getString(R.string.attentionItems_submitDialog_locationHintText));

		email = (EditText) theView.findViewById(R.id.submissionform_edittext_email);
		email.setHint(getActivity().getString(R.string.attentionItems_submitDialog_emailHintText));

		// A non-null bundle means the dialog is being recreated, so the restored text takes the
		// place of the Drive email prefill.
		if (savedInstanceState != null) {

			// retrieve any necessary info
			this.givenBarCode = savedInstanceState.getString("barcode");
			description.setText(savedInstanceState.getString("descriptionInput"));
			location.setText(savedInstanceState.getString("locationInput"));
			email.setText(savedInstanceState.getString("emailInput"));

		} else {

			// prefill the email with the Google Drive account when one is in use
			if (settingsLocalDB.getInstance().usingGoogleDrive()) {

				email.setText(settingsLocalDB.getInstance().getGoogleDriveEmail());

			}

		}

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
		.setTitle(givenBarCode)
		.setView(theView)
		.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//crash safe
			}
		})
		.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//crash safe
			}
		});

		return dialogBuilder.create();

	}

	@Override
	public void onStart()
	{
		super.onStart();    //super.onStart() is where dialog.show() is actually called on the underlying dialog, so we have to do it after this point

		final AlertDialog d = (AlertDialog) getDialog();

		// getDialog may return null, in which case no validation handler is attached.
		if(d != null)
		{
			Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
			// Setting the button's own View listener bypasses the automatic dismiss, so the dialog
			// closes only through d.dismiss() below.
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Boolean wantToCloseDialog;
					final Animation shake = AnimationUtils.loadAnimation(mApplication.getAppContext(), R.anim.shake);

					// Descriptions shorter than 3 characters are rejected with a shake. Empty text
					// gets the blank error, while "ab" (length 2) gets the too-short error.
					if (description.length() < 3) {

						wantToCloseDialog = false;
						description.startAnimation(shake);

						if (description.length() == 0)
							description.setError(mApplication.getAppContext().getString(R.string.attentionFeedbackForm_error_nameBlank),
							mApplication.getAppContext().getResources().getDrawable(R.drawable.ic_action_error));
						else description.setError(mApplication.getAppContext().getString(R.string.attentionFeedbackForm_error_nameTooShort),
							mApplication.getAppContext().getResources().getDrawable(R.drawable.ic_action_error));

					} else {

						wantToCloseDialog = true;

						String descriptionStr = description.getText().toString();
						String locationStr = location.getText().toString();
						String emailStr = email.getText().toString();

						feedbackSubmitter submitter = new feedbackSubmitter(givenBarCode, descriptionStr, locationStr, emailStr, getActivity().getApplicationContext());
						submitter.execute();
						Toast.makeText(mApplication.getAppContext(), R.string.attentionFeedbackForm_toast_feedbackSent, Toast.LENGTH_SHORT).show();

					}

					if (wantToCloseDialog) {

						// The product is fetched again by barcode from the local database, and the
						// typed description becomes the follow-up dialog's starting text. This
						// form is dismissed before the new dialog is shown on the activity's
						// fragment manager.
						createItemFromPendingDialog dialog = new createItemFromPendingDialog();
						dialog.setProduct(lpDB.getInstance().getProductByBarCode(givenBarCode));
						dialog.setStartingProductDescription(description.getText().toString());
						dialog.setAttentionDialog(); // lets it know its not completing a regular old lost and found item
						d.dismiss();
						FragmentManager fm = getActivity().getFragmentManager();
						dialog.show(fm,"whoKnowsWhatImSupposedToPutHere");

					}

				}
			});
		}
	}
}
