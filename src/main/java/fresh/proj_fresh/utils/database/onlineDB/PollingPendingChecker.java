/*
 * Runs a check on pending and attention products every ten seconds while polling is on.
 * startPolling posts a runnable to a Handler, and the runnable reposts itself on each tick. Each
 * tick starts pollTask on the thread pool. pollTask runs backgroundUpdater in app-open mode with
 * notifications when the network is up, then refreshes the UI on the main thread. stopPolling
 * clears the handler's queue to end the loop.
 */
package fresh.proj_fresh.utils.database.onlineDB;

import android.os.AsyncTask;
import android.os.Handler;

import fresh.proj_fresh.utils.Networking;
import fresh.proj_fresh.utils.globalRefresh;

public class PollingPendingChecker {
    private static int POLLING_INTERVAL_MS = 10000; // Check for new items every 10 seconds
    private static Handler pollingHandler;

    public static void startPolling() {
        // Clear any existing handler callbacks first
        if (pollingHandler != null) {
            // Clearing old callbacks first keeps a second startPolling call from running two loops
            // side by side.
            pollingHandler.removeCallbacksAndMessages(null);
        }
        
        // The Handler binds to the calling thread's Looper, so startPolling must be called from a
        // thread that has one, such as the main thread.
        pollingHandler = new Handler();
        pollingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Check for new pending items
                pollTask thePollTask = new pollTask();
                thePollTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Continue polling
                pollingHandler.postDelayed(this, POLLING_INTERVAL_MS);
            }
        }, POLLING_INTERVAL_MS);
    }

    public static void stopPolling() {
        if (pollingHandler != null) {
            pollingHandler.removeCallbacksAndMessages(null);
        }
    }

    private static class pollTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if(Networking.networkIsAvailable()){
                backgroundUpdater bgUpdater = new backgroundUpdater();
                bgUpdater.mode = backgroundUpdater.MODE_APP_OPEN_UPDATER;
                bgUpdater.notify = true;
                bgUpdater.go();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v){
            // Runs on the main thread after every tick, even when the network was down and nothing
            // was checked.
            globalRefresh.refresh();
        }
    }
}
