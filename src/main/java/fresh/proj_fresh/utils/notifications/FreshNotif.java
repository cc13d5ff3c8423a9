/*
 * Posts and manages status-bar notifications that open the stock list activity when tapped. The
 * constructor builds a notification with sound and vibration and posts it at once under an id
 * picked by generateID. updateMsg later reposts silently under that same instance id, which
 * replaces the earlier notification. The static lastId is shared across instances, so the static
 * dismiss can cancel whichever notification was posted most recently without needing an instance.
 */
package fresh.proj_fresh.utils.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import fresh.proj_fresh.R;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.stockList.stockList;

import java.util.Random;

public class FreshNotif {

	Notification mNotification;
	NotificationManager mNotifyMgr;

	/**
	 * Shared by all instances: the id of the most recently posted notification, read by dismiss.
	 */
	static int lastId = 0;
	/**
	 * This instance's notification id. It stays 0 until generateID runs and is then reused by
	 * updateMsg.
	 */
	int id = 0;

	public FreshNotif(String title, String message) {

		Bitmap mb = BitmapFactory.decodeResource(mApplication.getAppContext().getResources(),R.drawable.fresh_tomato);

		Intent notificationIntent = new Intent(mApplication.getAppContext(), stockList.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing stock list activity to the front instead of
		// stacking a new copy on top of it.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(mApplication.getAppContext(), 0, notificationIntent, 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mApplication.getAppContext())
		.setSmallIcon(R.drawable.tomato_notificon)
		.setLargeIcon(mb)
		.setContentTitle(title)
		.setContentText(message)
		.setVibrate(new long[] {100, 150, 100})
		.setContentIntent(contentIntent)
		.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		mNotification = mBuilder.build();

		mNotifyMgr = (NotificationManager) mApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

		// Show a notification
		mNotifyMgr.notify(generateID(), mNotification);

	}

	/**
	 * Picks an id in 0..20 that differs from lastId by retrying random draws, then records it in
	 * lastId. Because id starts at 0, a new instance only enters the loop when lastId is also 0.
	 * If lastId is, say, 7, the loop is skipped and 0 is returned.
	 */
	private int generateID() {

		// guarantees 'lastId' is different than 'id'
		while(id == lastId){

			int min = 0;
			int max = 20;
			// nextInt(21) yields 0 to 20 inclusive, and adding min (0) keeps that range.
			id = new Random().nextInt((max - min) + 1) + min;
		}

		lastId = id; // stamp the new id

		return id;

	}




	/**
	 * Reposts under this instance's id with no sound or vibration, replacing its own notification
	 * rather than adding a new one.
	 */
	public void updateMsg (String title, String message) {

		Bitmap mb = BitmapFactory.decodeResource(mApplication.getAppContext().getResources(),R.drawable.fresh_tomato);

		Intent notificationIntent = new Intent(mApplication.getAppContext(), stockList.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(mApplication.getAppContext(), 0, notificationIntent, 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mApplication.getAppContext())
		.setSmallIcon(R.drawable.tomato_notificon)
		.setLargeIcon(mb)
		.setContentTitle(title)
		.setContentText(message)
		.setVibrate(null)
		.setContentIntent(contentIntent)
		.setSound(null);



		mNotification = mBuilder.build();

		mNotifyMgr = (NotificationManager) mApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

		// Update this notification silently
		mNotifyMgr.notify(id, mNotification);

	}



	/**
	 * Cancels the notification under lastId, which may belong to any instance. A failure from the
	 * manager is logged as a warning rather than thrown.
	 */
	public static void dismiss() {
		try {
			NotificationManager mgr = (NotificationManager) mApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
			mgr.cancel(lastId);
		} catch (Exception ex) {
			Log.w("FreshNotif", "Failed to dismiss notification", ex);
		}
	}



}
