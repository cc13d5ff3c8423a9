package fresh.proj_fresh.utils.driveSync;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.UserRecoverableAuthException;

import fresh.proj_fresh.settings.localDB.settingsLocalDB;

/**
 * Signs in to Google Drive: the user picks a Google account, which is stored, a first sync is
 * started with it and the sync page is shown again in its signed-in state.
 */
public class authorizationREST extends Activity {

    static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
    static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/drive";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent pickAccount = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
        startActivityForResult(pickAccount, REQUEST_CODE_PICK_ACCOUNT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the settings as they were.
        if (requestCode == REQUEST_CODE_PICK_ACCOUNT && resultCode == RESULT_OK) {
            String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            settingsLocalDB.getInstance().setUsingGoogleDrive(true);
            settingsLocalDB.getInstance().setGoogleDriveEmail(email);
            new beginSyncTask(this, email, SCOPE, this).execute();

            Intent showSignedIn = new Intent(getBaseContext(), syncSettingsPage.class);
            startActivity(showSignedIn);
        }
        finish();
    }

    /**
     * Called by beginSyncTask off the main thread when the user must act before a token is given.
     */
    public void handleException(final UserRecoverableAuthException e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivityForResult(e.getIntent(), REQUEST_CODE_RECOVER_FROM_AUTH_ERROR);
            }
        });
    }
}
