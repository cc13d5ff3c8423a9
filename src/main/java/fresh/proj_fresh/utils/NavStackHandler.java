package fresh.proj_fresh.utils;

import android.content.Intent;
import android.util.Log;

import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.mLifeCycleHandler;

import java.util.Timer;

/**
 * Handles back navigation.
 */
public class NavStackHandler { //TODO put in ActivityController

    /**
     * Counts back presses since the last reset; 0 means no timer is running.
     */
    static int counter = 0;
    static Timer timer;

    /**
     * handles backpress behaviour.
     * The first press starts a timer that resets the press counter.
     * While the timer runs, the second press is ignored and any further press returns to the home screen.
     */
    public static synchronized void handleBackPress(){
        // A timer is already running, so this press counts toward leaving to the home screen.
        if(counter > 0){
            counter++;
            Log.e("NavStackHandler", "BACKSTACK INFO : started"+mLifeCycleHandler.started + " paused "+mLifeCycleHandler.paused
             + " stopped "+mLifeCycleHandler.stopped); // TODO remove log messages.
            // The second press is ignored; the third and every later press before the reset sends
            // the user home.
            if(counter != 2){
                //send to home screen
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                // Required because the application context, not an activity, starts the home
                // intent.
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mApplication.getAppContext().startActivity(startMain);
            }
        }else{
            Log.e("NavStackHandler", "BACKSTACK INFO : started"+mLifeCycleHandler.started + " paused "+mLifeCycleHandler.paused
            + " stopped "+mLifeCycleHandler.stopped);

            counter++;
            timer = new Timer();
            // The timer is scheduled for 10000 ms, so the press count falls back to 0 ten seconds
            // after the first press.
            timer.schedule(new timerTask(), 10000);
        }
    }

    /**
     * Runs on the timer's own thread, not the UI thread. If no timer was ever created, timer is
     * null and cancel() throws.
     */
    public static synchronized void reset(){
        Log.e("NavStackHandler", "Back timer reset");
        counter = 0;
        timer.cancel();
        timer.purge();
        timer = null;
    }
}
