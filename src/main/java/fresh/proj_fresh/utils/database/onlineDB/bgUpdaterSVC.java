package fresh.proj_fresh.utils.database.onlineDB;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class bgUpdaterSVC extends Service {

    //Runs the background updater for pending item statuses and reschedules the pending checker alarm

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
        // Code to execute when the service is first created
        Log.e("BGUpdaterSVC" , "onCreate . . . " + ScheduledPendingChecker.alarmNum);
        // The update runs in onCreate, so it happens once per service creation and not on later
        // start commands.
        backgroundUpdater bgUpdater = new backgroundUpdater();
        bgUpdater.notify = true;
        bgUpdater.go();
        ScheduledPendingChecker.updateAlarm();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        // The work is done in onCreate, so stop right away and don't restart.
        stopSelf();
        // Does not ask to be restarted after the system stops it. Rescheduling relies on the
        // alarm.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The service is no longer used and is being destroyed
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
        bgUpdaterSVC getService() {
            // Return this instance of the service so clients can call public methods
            return bgUpdaterSVC.this;
        }
    }
}
