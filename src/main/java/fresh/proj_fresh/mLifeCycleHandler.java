/*
 * Keeps the app's pending-item checks in step with visibility. While the started and stopped
 * counts differ, some activity is visible and PollingPendingChecker polls. When the counts match
 * again, polling stops and ScheduledPendingChecker sets an alarm built from lpDB's count of items
 * needing attention.
 */
package fresh.proj_fresh;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.database.onlineDB.PollingPendingChecker;
import fresh.proj_fresh.utils.database.onlineDB.ScheduledPendingChecker;

/**
 * Counts activity starts, pauses and stops. While any activity of the app is started, pending
 * items are polled; once the last one stops, the alarm takes over.
 */
public class mLifeCycleHandler implements Application.ActivityLifecycleCallbacks {

    public static int started;
    public static int paused;
    public static int stopped;

    @Override
    public void onActivityStarted(Activity activity) {
        // Equal counts mean nothing was visible before this start. For example, opening A from
        // nothing gives 0 == 0, so polling starts; when A opens B, B's start sees 1 against 0 and
        // skips.
        if (started == stopped) {
            PollingPendingChecker.startPolling();
            ScheduledPendingChecker.removeAlarm();
        }
        started++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        stopped++;
        // The stop is counted before the check, so the last stop is the one that makes the counts
        // meet.
        if (started == stopped) {
            PollingPendingChecker.stopPolling();
            new ScheduledPendingChecker(lpDB.getInstance().numItemsNeedAttentionUI()).setAlarm();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused++;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
