/*
 * Binds each product needing attention to a row that shows its count, barcode and scan time, with
 * two actions. The info button opens a submissionForm for that row's barcode. The discard button
 * flags the product as deleted in the database and drops it from the list. The list passed in is
 * the one the ArrayAdapter displays, so removing from PRODUCTS changes what is shown.
 */
package fresh.proj_fresh.utils.pending.dialogs.attention;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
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

public class attentionListAdapter extends ArrayAdapter<Product> {

	private final Context CONTEXT;
	private static int LAYOUT_ID = R.layout.list_item_attentionproduct;

	public List<Product> PRODUCTS;

	/**
	 * Kept because inside the click listeners 'this' refers to the listener, not the adapter.
	 */
	private attentionListAdapter thisAdapter;

	public attentionListAdapter(Context context, List<Product> items) {

		super(context, LAYOUT_ID, items);
		CONTEXT = context;
		PRODUCTS = items;
		thisAdapter = this;
	}

	View itemView;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final int layoutId = LAYOUT_ID;
		final Context context = CONTEXT;
		final List<Product> items = PRODUCTS;
		final Product item = items.get(position);

		LayoutInflater layout = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, and convertView is not reused.
		itemView = layout.inflate(layoutId, parent, false);

		TextView scannedBarCode = (TextView) itemView.findViewById(R.id.attention_item_barcode);
		scannedBarCode.setText("("+item.count+") " + item.barCode);

		TextView scanningTime = (TextView) itemView.findViewById(R.id.attention_item_scan_date);

		// creationDate must split on '-' into at least five parts, otherwise reading asList[4]
		// throws.
		String[] asList = item.creationDate.split("-");
		String year = asList[0];
		String month = clock.getShortMonthString(asList[1]);
		String day = asList[2];
		String time = clock.getDisplayableTime(asList[3],asList[4]);

		scanningTime.setText(clock.YYYYMMDDHHMMSS_to_displayPhoneTime(item.creationDate));

		// Add info button clicklistener

		ImageButton submitInfo = (ImageButton) itemView.findViewById(R.id.attention_action_addInfo);

		submitInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				submissionForm dialog = new submissionForm();

				// The barcode is read from PRODUCTS at click time, using the position captured
				// when the row was bound.
				String barCode = PRODUCTS.get(position).barCode;
				dialog.givenBarCode = barCode;

				FragmentManager fm = ((Activity)context).getFragmentManager();

				dialog.show(fm,"");

			}
		});

		// Add discard button clicklistener

		ImageButton discardButton = (ImageButton) itemView.findViewById(R.id.attention_action_delete);

		discardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The flag is persisted before the item leaves the list. notifyDataSetChanged then
				// redraws the rows from the shortened list.
				item.flags = lpDB.FLAG_DELETED_NO_NAME;
				lpDB.getInstance().updateProduct(item);
				PRODUCTS.remove(item);
				thisAdapter.notifyDataSetChanged();

			}
		});

		return itemView;

	}

}
