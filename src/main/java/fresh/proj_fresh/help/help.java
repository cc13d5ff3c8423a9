package fresh.proj_fresh.help;

import android.app.Activity;
import android.os.Bundle;

import fresh.proj_fresh.utils.NavStackHandler;

/**
 * The drawer's Help page: shows helpFragment.
 */
public class help extends Activity {

    @Override
    public void onBackPressed() {
        NavStackHandler.handleBackPress();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // after a restart the fragment manager brings helpFragment back itself
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new helpFragment()).commit();
        }
    }
}
