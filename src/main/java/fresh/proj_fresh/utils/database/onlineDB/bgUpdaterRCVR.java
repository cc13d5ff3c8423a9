/*
 * When an alarm set by ScheduledPendingChecker fires, runs backgroundUpdater with notifications on
 * the receiver's thread, then schedules the next, longer-delayed alarm.
 */
package fresh.proj_fresh.utils.database.onlineDB;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class bgUpdaterRCVR extends BroadcastReceiver {
    // The scheduled background checker has been triggered
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("bgUpdaterRCVR", "Recieved..");
        Intent startServiceIntent = new Intent(context, bgUpdaterSVC.class);
        backgroundUpdater bgUpdater = new backgroundUpdater();
        bgUpdater.notify = true;
        bgUpdater.go();
        // Each alarm fires once, so rescheduling here keeps the chain going.
        ScheduledPendingChecker.updateAlarm();
    }

}
