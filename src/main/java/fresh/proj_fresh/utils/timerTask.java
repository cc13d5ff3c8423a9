/*
 * Scheduled by NavStackHandler; when it fires, it resets the back-press counter and timer.
 */
package fresh.proj_fresh.utils;

import java.util.TimerTask;

class timerTask extends TimerTask {
    @Override
    public void run(){
        NavStackHandler.reset();
    }
}
