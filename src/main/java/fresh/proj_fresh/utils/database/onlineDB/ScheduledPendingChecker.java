/*
 * Schedules one-shot wake-up alarms that broadcast to bgUpdaterRCVR, waiting longer each round,
 * and keeps the counters behind the "items added" and "need attention" notifications. The
 * constructor stores the AlarmManager and PendingIntent in static fields. setAlarm, updateAlarm
 * and removeAlarm all rely on those fields, so their alarm parts do nothing until one instance has
 * been built. All state is static and shared across the process. removeAlarm cancels the alarm,
 * dismisses the notification and zeroes the counters, ending the cycle.
 */
package fresh.proj_fresh.utils.database.onlineDB;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.utils.notifications.FreshNotif;

public class ScheduledPendingChecker {
    private static AlarmManager alarmMgr;
    private static PendingIntent alarmIntent;
    public static FreshNotif theNotification;
    /**
     * Rounds since setAlarm; updateAlarm uses it to choose the next delay.
     */
    public static int alarmNum = 0;
    /**
     * Items already reported in the current notification; 0 means no notification has been created
     * in this cycle.
     */
    public static int previouslyPendingAdded = 0;
    public static int numNewPendingAdded = 0;
    public static int lastAttentionNeeded = 0;
    public static int newAttentionNeeded = 0;

    /**
     * Resets the counters but not alarmNum; a nonzero startAttentionNeeded stops the next
     * attention item from posting a new notification.
     */
    public ScheduledPendingChecker(int startAttentionNeeded) {
        Log.e("ScheduledPendingChecker" , "Class Constructed");
        alarmMgr = (AlarmManager)mApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mApplication.getAppContext(), bgUpdaterRCVR.class);
        alarmIntent = PendingIntent.getBroadcast(mApplication.getAppContext(), 0, intent, 0);
        previouslyPendingAdded = 0;
        numNewPendingAdded = 0;
        lastAttentionNeeded = startAttentionNeeded;
        newAttentionNeeded = 0;
    }

    public void setAlarm() {
        if (alarmMgr != null) {
            if (alarmIntent != null) {
                Log.e("ScheduledPendingChecker" , "Alarm was set");
                alarmNum = 0;
                previouslyPendingAdded = 0;
                numNewPendingAdded = 0;
                lastAttentionNeeded = 0;
                newAttentionNeeded = 0;
                //this starts the alarm in 60 seconds, this is subsequently updated to increase the time.
                long millis = System.currentTimeMillis();
                // The first round fires 60 seconds out; setAlarm also zeroes lastAttentionNeeded,
                // overriding the value given to the constructor.
                int addMillis = 60000;
                millis += addMillis;
                alarmMgr.set(AlarmManager.RTC_WAKEUP, millis, alarmIntent);
            }
        }
    }

    public static void updateAlarm(){
        if(alarmMgr != null && alarmIntent != null){
            int addMillis = 0;
            alarmNum ++;
            // Example: after setAlarm leaves alarmNum at 0, successive calls wait 3, 6, 10, 20 and
            // 20 minutes, then one hour for the sixth call and every later one.
            if(alarmNum == 1){
                addMillis = 180000;// 180000 = 3 Minutes
            }else if (alarmNum == 2){
                addMillis = 360000;// 360000 = 6 Minutes
            }else if(alarmNum == 3){
                addMillis = 600000;// 600000 = 10 Minutes
            }else if(alarmNum == 4){
                addMillis = 1200000;// 1200000 = 20 Minutes
            }else if(alarmNum == 5){
                addMillis = 1200000;// 1200000 = 20 Minutes
            }else{
                addMillis = 3600000;// stop increasing the interval at a max of 1 hour
            }
            long millis = System.currentTimeMillis();
            millis += addMillis;
            if (alarmMgr != null) {
                // Cancels the alarm already scheduled for this PendingIntent, so only the new time
                // remains.
                alarmMgr.cancel(alarmIntent);
            }
            alarmMgr.set(AlarmManager.RTC_WAKEUP, millis, alarmIntent);
            Log.e("ScheduledPendingChecker" , "Alarm was updated (" + addMillis + " )");
        }
    }

    public static void removeAlarm(){
        if (alarmMgr != null) {
            alarmMgr.cancel(alarmIntent);
        }
        if(theNotification != null){
            FreshNotif.dismiss();
        }
        alarmNum = 0;
        previouslyPendingAdded = 0;
        numNewPendingAdded = 0;
        lastAttentionNeeded = 0;
        newAttentionNeeded = 0;
        Log.e("ScheduledPendingChecker" , "Alarm was removed");
    }

    public static void addPendingAdded(){
        Log.e("ScheduledPendingChecker" , "A new item was found");
        // Example: the first call with previouslyPendingAdded 0 creates "1 item(s) added!"; the
        // next call updates the same notification to "2 item(s) added!".
        numNewPendingAdded = previouslyPendingAdded+1;
        if(previouslyPendingAdded  == 0){
            Log.e("ScheduledPendingChecker" , "A new pending notification was created");
            theNotification = new FreshNotif("Fresh", numNewPendingAdded + " item(s) added!");
        }else{
            Log.e("ScheduledPendingChecker" , "A pending notification was updated");
            // Relies on theNotification having been created by an earlier call in the same cycle.
            theNotification.updateMsg("Fresh", numNewPendingAdded + " item(s) added!");
        }
        previouslyPendingAdded = numNewPendingAdded;
    }

    public static void addAttentionItem(){
        newAttentionNeeded = lastAttentionNeeded+1;
        // Only the first attention item in a cycle posts a notification; later items only raise
        // the count, and the notification object is not kept, so it is never updated.
        if(lastAttentionNeeded  == 0){
            //new notification with different text, kept apart from the pending one.
            new FreshNotif("Fresh", "Item(s) need your attention");
        }

        lastAttentionNeeded = newAttentionNeeded;
    }


}
