/*
 * Shows a dialog listing products that have help requests, reloaded from the local database each
 * time the dialog is created. The products are copied into the shared static theDummy list and
 * handed to attentionListAdapter, whose rows can open the submission form or discard items. The
 * positive button opens the feedback page in a browser, and the negative one refreshes the bottom
 * bars through pendingUIHandler. The dialog window is then sized to the screen and orientation.
 */
package fresh.proj_fresh.utils.pending.dialogs.attention;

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

public class attentionDialog extends DialogFragment {

	// since this dialog is opened from its href button in bottom info box
	// it may be simpler to just create a new dialog each time in "lastGivenActivity"
	// and not make anything static

	public ListView listView;
	public attentionListAdapter listAdapter;

	/**
	 * Static, so every instance of this dialog shares one holder. onCreateDialog gives it a fresh
	 * list on each creation.
	 */
	public static productLists theDummy = new productLists(); // to work with regular list adapter

	private String url = "http://feedback.example/redirect/fresh/feedback.php";

	/**
	 * Nothing is saved here, so a recreated dialog reloads its list from the database in
	 * onCreateDialog.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// state is deliberately not saved
	}

	public static String fragmentTag = "attentionDialog";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		List<Product> givenProducts = lpDB.getInstance().getAllProductsWithHelpRequests();

		// A new list is assigned rather than clearing the old one, so an adapter built by an
		// earlier dialog keeps its own list.
		theDummy.PRODUCTS_CURRENT = new ArrayList<Product>();
		theDummy.PRODUCTS_CURRENT.addAll(givenProducts);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View theView = inflater.inflate(R.layout.pending_listview, null);

		listView = (ListView) theView.findViewById(R.id.pending_listview);
		listAdapter = new attentionListAdapter(getActivity(), theDummy.PRODUCTS_CURRENT);

		listView.setAdapter(listAdapter);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
		.setTitle(getActivity().getString(R.string.attentionItems_dialog_title))
		.setPositiveButton(getActivity().getString(R.string.attentionItems_dialog_learnMoreButton), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(url));

				startActivity(browserIntent);
			}
		})
		.setNegativeButton(getActivity().getString(R.string.attentionItems_dialog_closeButton), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Close the dialog and refresh the bottom info bars

				pendingUIHandler.updateTheView();

			}
		});
		dialogBuilder.setView(theView);

		Dialog mDialog = dialogBuilder.show();

		// Uses the stock list's global context to reach the window service, so that context must
		// already be set when this dialog opens.
		WindowManager wm = (WindowManager) stockList.globalContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;

		int newHeight;
		Configuration config = getResources().getConfiguration();

		// In portrait, width is capped at 1200 px and height is the screen height minus 500 px, so
		// 1080x1920 gives 1080x1420. In landscape, width is capped at 1000 px and height is 70% of
		// the screen height, so 1920x1080 gives 1000 by round(10.8 * 70) = 756.
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT){
			if (width > 1200) width = 1200;
			newHeight = height - 500;
		} else {
			if (width > 1000) width = 1000;
			float fPercentOfHeight = (((float)height / 100.0f) * 70.0f);
			int iPercentOfHeight = Math.round(fPercentOfHeight);
			newHeight = iPercentOfHeight;
		}
		mDialog.getWindow().setLayout(width, newHeight); //height in pixels

		return mDialog;

	}

}
