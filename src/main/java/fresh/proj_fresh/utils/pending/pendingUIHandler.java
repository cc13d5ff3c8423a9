/*
 * Keeps the stock list's two bottom bars in step with the local database. One bar counts pending
 * items and opens a pendingDialog; the other counts items needing attention and opens an
 * attentionDialog. setupMessages stores the view and activity in static fields and draws the bars,
 * and updateTheView redraws them from those fields when data changes, so setupMessages must run
 * first. Both checks catch database errors and report false, which hides the matching bar.
 */
package fresh.proj_fresh.utils.pending;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fresh.proj_fresh.R;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.stockList.stockList;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.pending.dialogs.attention.attentionDialog;
import fresh.proj_fresh.utils.pending.dialogs.pending.pendingDialog;
import fresh.proj_fresh.utils.vibrator;

public class pendingUIHandler {

	/**
	 * Static and shared by every caller. updateTheView and the click listeners read these fields,
	 * so they must refer to a live view and activity.
	 */
	static View lastGivenView;
	static Activity lastGivenActivity;

	/**
	 * True when the pending count is non-zero. Any exception is logged and yields false.
	 */
	public static boolean pendingNoticeIsShown () {

		boolean returnVal = false;

		try {

			if (lpDB.getInstance().numItemsPendingUI() != 0) returnVal = true;

		} catch (Exception ex) {

			Log.e("pendingUIHandler", "An Exception Occurred (pendingNoticeIsShown())", ex);

		}

		return returnVal;
	}


	/**
	 * True when at least one product has a help request. Any exception is logged and yields false.
	 */
	public static boolean attentionNoticeIsShown () {

		boolean returnVal = false;

		try {

			if (!lpDB.getInstance().getAllProductsWithHelpRequests().isEmpty()) returnVal = true;

		} catch (Exception ex) {

			Log.e("pendingUIHandler", "An Exception Occurred (attentionNoticeIsShown())", ex);

		}

		return returnVal;
	}




	/**
	 * Returns true only when updateTheView completes. Any exception, including one from a null
	 * view, is logged and false is returned.
	 */
	public static Boolean setupMessages(View theView, Activity gActivity) { // CALL THIS ONCE AT APPLICATION START!

		Boolean b = false;

		try {

			lastGivenView = theView;
			lastGivenActivity = gActivity;

			updateTheView();

			b = true;

		} catch (Exception ex) {

			Log.e("pendingUIHandler", ex.getMessage(), ex);

		}

		return b;

	}





	public static void updateTheView() { // CALL THIS AFTER LOGGING PRODUCT ENTRIES!!!

		Log.e("pendingUIHandler", "updateTheView initiated");

		// If lastGivenView is still null, this line throws a NullPointerException. That exception
		// is caught only when the call comes through setupMessages.
		TextView pendingInfo = (TextView) lastGivenView.findViewById(R.id.listviewbottombar);
		ImageView pendingInfoBtn = (ImageView) lastGivenView.findViewById(R.id.listviewbottombarlink);
		RelativeLayout pendingInfoBar = (RelativeLayout) lastGivenView.findViewById(R.id.bottombar_bg);

		if (!pendingNoticeIsShown()) {

			pendingInfo.setVisibility(View.GONE);
			pendingInfoBtn.setVisibility(View.GONE);
			pendingInfoBar.setVisibility(View.GONE);

		} else {

			pendingInfo.setVisibility(View.VISIBLE);
			pendingInfoBtn.setVisibility(View.VISIBLE);
			pendingInfoBar.setVisibility(View.VISIBLE);

			String amountofPending = Integer.toString(lpDB.getInstance().numItemsPendingUI());
			String pendingInfoString =  amountofPending + " " + stockList.globalContext.getString(R.string.pendingItems_notificationText);

			pendingInfo.setText(pendingInfoString);

			// The listener is set again on each refresh, replacing the previous one. The dialog is
			// shown on lastGivenActivity's fragment manager.
			pendingInfoBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					vibrator.vibrate(mApplication.getAppContext(),50);

					pendingDialog dialog = new pendingDialog();
					dialog.show(lastGivenActivity.getFragmentManager(),"");

				}
			});

		}



		TextView attentionInfo = (TextView) lastGivenView.findViewById(R.id.listviewbottombar2);
		ImageView attentionInfoBtn = (ImageView) lastGivenView.findViewById(R.id.listviewbottombar2link);
		RelativeLayout attentionInfoBar = (RelativeLayout) lastGivenView.findViewById(R.id.bottombar2_bg);

		// Visibility follows the help-request list, while the count shown comes from
		// numItemsNeedAttentionUI, which is a separate query.
		if (!attentionNoticeIsShown()) {

			attentionInfo.setVisibility(View.GONE);
			attentionInfoBtn.setVisibility(View.GONE);
			attentionInfoBar.setVisibility(View.GONE);

		} else {

			attentionInfo.setVisibility(View.VISIBLE);
			attentionInfoBtn.setVisibility(View.VISIBLE);
			attentionInfoBar.setVisibility(View.VISIBLE);

			String amountOfAttentionItems = Integer.toString(lpDB.getInstance().numItemsNeedAttentionUI());
			String attentionInfoString =  amountOfAttentionItems + " " + stockList.globalContext.getString(R.string.attentionItems_notificationText);

			attentionInfo.setText(attentionInfoString);

			attentionInfoBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					vibrator.vibrate(mApplication.getAppContext(), 50);

					attentionDialog dialog = new attentionDialog();
					// The shared tag lets the fragment manager find this dialog by
					// attentionDialog.fragmentTag.
					dialog.show(lastGivenActivity.getFragmentManager(),attentionDialog.fragmentTag);

				}
			});

		}

	}

}
