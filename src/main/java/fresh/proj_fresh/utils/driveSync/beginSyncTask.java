/*
 * Fetches a Google auth token for the given account and scope on a background thread, then hands
 * it to three Drive sync tasks on the UI thread. The token field links the two phases:
 * doInBackground fills it, and onPostExecute reads it. A null token means no sync is started. When
 * the user can recover from an auth error, the error goes to authorizationREST.handleException.
 */
package fresh.proj_fresh.utils.driveSync;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.utils.database.gDrive.StockListXLS_SyncREST;
import fresh.proj_fresh.utils.database.gDrive.productsSyncREST;
import fresh.proj_fresh.utils.database.gDrive.shopsSyncREST;

import java.io.IOException;

public class beginSyncTask extends AsyncTask<Void, Void, Void> {

    Activity mActivity;
    String mScope;
    String mEmail;
    authorizationREST mREST;

    String token;

    /**
     * The name argument is the account email passed to getToken; a null mREST is replaced with a
     * new authorizationREST.
     */
    public beginSyncTask(Activity activity, String name, String scope, authorizationREST mREST) {
        this.mActivity = activity;
        this.mScope = scope;
        this.mEmail = name;
        if (mREST != null)
            this.mREST = mREST;
        else this.mREST = new authorizationREST();
    }

    /**
     * Fetches the auth token in the background.
     */
    @Override
    protected Void doInBackground(Void... params) {
        try {
            // If this throws IOException, the token stays null and onPostExecute skips all
            // syncing.
            token = fetchToken();
        } catch (IOException ex) {
            Log.e("beginSyncTask", "could not fetch the token, no sync", ex);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread after doInBackground; the token is null if fetching failed or the
        // user must act first.
        if (token != null) {
            // Got a token: hand it to each sync task and run them in parallel.
            Log.e("GetUsernameTask", "got token, executing productsSyncREST...");
            productsSyncREST mProductsSyncREST = new productsSyncREST();
            mProductsSyncREST.notSoSecretSecret = token;
            // THREAD_POOL_EXECUTOR lets the three tasks run at the same time instead of one after
            // another; the (String) null cast passes one null argument to the varargs execute.
            mProductsSyncREST.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) null);

            shopsSyncREST mShopsSyncREST = new shopsSyncREST();
            mShopsSyncREST.notSoSecretSecret = token;
            mShopsSyncREST.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) null);

            StockListXLS_SyncREST xlsSyncREST = new StockListXLS_SyncREST();
            xlsSyncREST.notSoSecretSecret = token;
            xlsSyncREST.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) null);

        }
    }

    /**
     * Gets an authentication token from Google and handles any
     * GoogleAuthException that may occur.
     */
    protected String fetchToken() throws IOException {
        try {
            // A blocking call, run here on the background thread; it uses the application context,
            // not mActivity.
            return GoogleAuthUtil.getToken(mApplication.getAppContext(), mEmail, mScope);
        } catch (UserRecoverableAuthException userRecoverableException) {
            // The user can recover from this, so let the auth activity handle it.
            if (mREST != null)
                mREST.handleException(userRecoverableException);
            else
                Log.e("beginSyncTask", "there was a problem fetching token and mRest was null");
        } catch (GoogleAuthException fatalException) {
            // Unrecoverable; no token is returned.
            Log.e("beginSyncTask", "could not fetch the token, no sync", fatalException);
        }
        // Reached after either GoogleAuthException branch, so the caller gets a null token.
        return null;
    }

}
