/*
 * Keeps static references to a status TextView and a spinner ImageView that every caller shares.
 * markSyncing sets the syncing flag, shows the in-progress text and starts a one-off rotation of
 * the spinner.
 */
package fresh.proj_fresh.utils.driveSync;

import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

public class drawerSyncUIHandler {

    static TextView statusView;
    static ImageView spinner;

    /**
     * Set to true by markSyncing; nothing in this class resets it.
     */
    private static boolean syncing = false;

    private static void useViews(TextView statusView, ImageView spinner) {
        drawerSyncUIHandler.statusView = statusView;
        drawerSyncUIHandler.spinner = spinner;
    }

    public static void markSyncing() {
        syncing = true;
        if (statusView != null) {
            try {
                statusView.setText("Sync in Progress...");
                spinSpinner();
            }
            catch (Exception e) {
                // Drops the view if updating it fails, so later calls skip the UI work.
                statusView = null;
            }
        }
    }

    private static void spinSpinner() {
        AnimationSet animSet = new AnimationSet(true);
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.setFillAfter(true);
        animSet.setFillEnabled(true);

        // Rotates from 0 to -90 degrees, a quarter turn anticlockwise, around the view's centre;
        // fill-after keeps the end angle once the 1500 ms have passed.
        final RotateAnimation animRotate = new RotateAnimation(0.0f, -90.0f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        animRotate.setDuration(1500);
        animRotate.setFillAfter(true);
        animSet.addAnimation(animRotate);

        spinner.startAnimation(animSet);

        // TODO: Spin the spinner when the sync is happening - stop it on finish.
    }
    private static void stopSpinner() {

    }
}
