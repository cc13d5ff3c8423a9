/*
 * A settings screen for Drive backup and sync. onCreate inflates the layout, binds the widgets and
 * sets the Wi-Fi-only switch from settingsLocalDB. It then chooses one of two modes from the
 * stored Drive flag. Logged out, the account button opens the authorizationREST activity. Logged
 * in, it shows the stored email; the button clears the flag and reopens this page so it is drawn
 * in the logged-out state.
 */
package fresh.proj_fresh.utils.driveSync;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import fresh.proj_fresh.R;
import fresh.proj_fresh.settings.localDB.settingsLocalDB;
import fresh.proj_fresh.stockList.stockList;
import fresh.proj_fresh.utils.NavStackHandler;

public class syncSettingsPage extends Activity {

    /**
     * Its label and click listener are set by whichever of notUsingDrive and usingDrive runs.
     */
    Button accountButton;
    TextView accountInfoTxt;
    // Switch to decide if it's OK to update over mobile data or not.
    Switch syncWifiSwitch;

    /**
     * Opened in a browser by the more-information menu item.
     */
    String url = "http://www.appmaker.example/redirect/fresh/sync.php";

    @Override
    public void onBackPressed() {
        // NavStackHandler is told of the back press before the default handling finishes the
        // activity.
        NavStackHandler.handleBackPress();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupView();
        // Must run after setupView, because both mode methods use the views bound there.
        decideAccStatus();
    }

    private void setupView() {
        View theView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_sync_settingspage, null);
        super.setContentView(theView);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        accountButton = (Button) findViewById(R.id.loginButton);
        accountInfoTxt = (TextView) findViewById(R.id.LoginStatus);
        syncWifiSwitch = (Switch) findViewById(R.id.syncOverWifiOnlySwitch);
        // Called after the switch is looked up, since setupSwitch uses it straight away.
        setupSwitch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sync_settings, menu);
        return true;
    }

    private void setupSwitch() {
        // The stored value is applied before the listener is attached, so this initial setChecked
        // does not write the setting back.
        if (settingsLocalDB.getInstance().useOnlyWifi()) {
            syncWifiSwitch.setChecked(true);
        }
        else {
            syncWifiSwitch.setChecked(false);
        }

        // Each toggle saves the new value to settingsLocalDB at once; checked means sync over
        // Wi-Fi only.
        syncWifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                // If it's on then use only wifi 'true' is selected
                if (isChecked)
                    settingsLocalDB.getInstance().setUseOnlyWifi(true);
                else
                    settingsLocalDB.getInstance().setUseOnlyWifi(false);
            }
        });
    }

    private void decideAccStatus() {
        // usingGoogleDrive decides whether the page shows the login or the logout state.
        if (settingsLocalDB.getInstance().usingGoogleDrive())
            usingDrive();
        else
            notUsingDrive();

    }

    private void notUsingDrive() {
        accountButton.setText(getString(R.string.driveSync_settings_loginButton));
        accountInfoTxt.setText("");
        setupAccountButtonToLogin();
    }

    private void usingDrive() {
        accountButton.setText(getString(R.string.driveSync_settings_logoutButton));
        // Shows the stored Drive account email under the logout button.
        accountInfoTxt.setText(settingsLocalDB.getInstance().getGoogleDriveEmail());
        ImageView imgView = (ImageView) findViewById(R.id.imageViewTomatoCloud);
        imgView.setImageResource(R.drawable.fresh_tomato_cloud_happy);
        setupAccountButtonToLogOut();
    }

    private void setupAccountButtonToLogin() {
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the auth activity without waiting for a result, so this page keeps its
                // logged-out state until it is opened again.
                Intent goToRESTAuth = new Intent(syncSettingsPage.this.getBaseContext(), authorizationREST.class);
                startActivity(goToRESTAuth);
            }
        });
    }

    private void setupAccountButtonToLogOut() {
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the Drive flag is cleared; this code leaves the stored email as it is.
                settingsLocalDB.getInstance().setUsingGoogleDrive(false);
                // Opens a fresh copy of this page to show the logged-out state in place of the
                // current instance.
                Intent restartActivity = new Intent(syncSettingsPage.this.getBaseContext(), syncSettingsPage.class);
                startActivity(restartActivity);
                // Finishing this instance leaves only the new copy, which reads the cleared flag
                // in onCreate.
                finish();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_syncMoreInformation) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        else if (id == android.R.id.home) {
            // Up opens stockList with a new intent instead of relying on a manifest parent.
            Intent goHome = new Intent(this, stockList.class);
            startActivity(goHome);
        }

        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
