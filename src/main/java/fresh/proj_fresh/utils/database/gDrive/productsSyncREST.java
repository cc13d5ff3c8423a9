package fresh.proj_fresh.utils.database.gDrive;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import fresh.proj_fresh.R;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.settings.localDB.settingsLocalDB;
import fresh.proj_fresh.utils.Networking;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.globalRefresh;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Two-way sync of the products database with a Drive file titled "ProductsDB". The Drive copy is
 * downloaded to the cache, any newer rows are merged into the local database, and the merged local
 * file is uploaded back.
 */
public class productsSyncREST extends AsyncTask<String,String,String>{

    public String notSoSecretSecret;

    protected Drive mDrive;
    protected List<File> filesList;
    /**
     * Retry delay in milliseconds, multiplied by delayModifier. For example, the third failure
     * waits 90000 ms.
     */
    protected int delay = 30000;
    protected int delayModifier = 0;
    protected HttpTransport httpTransport;
    protected JsonFactory jsonFactory;
    protected GoogleCredential mCredential;

    private NotificationManager nManager;
    private Timer nTimer;
    Notification n;

    public productsSyncREST(){
        super();
    }

    @Override
    protected final String doInBackground(String... params) {

        // When the network is unusable, the whole sync is rescheduled.
        if( !networkIsOkToUse()){
            //network not OK
            Log.e("productsSyncREST","network was not OK to use.");

            //set up a timer to re execute the sync after delay
            delayModifier++;
            final Timer retryTimer = new Timer();
            retryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    retryTimer.cancel();
                    //execute again after delay, if we fail 10 times then give up
                    if(delayModifier < 10) {
                        doInBackground(new String[]{null});
                    }
                }
            }, delay * delayModifier);

        }else {

            //network was OK, now run Sync

            //first - download the drive copy of products db to our temp location
            Boolean downloaded = downloadDB();

            //then compare with local db, any products in the drive version which are newer, overwrite the local db with the values present in the newer drive version
            Boolean compared = beginComparing();

            //lastly. upload the changed local version to drive, but only after a good download and
            //merge (or when drive has no copy yet), so a failure does not overwrite the drive copy.
            Boolean uploaded = downloaded && (compared || filesList.isEmpty()) && uploadDB();

            // Any single failed step counts as a failed sync and schedules a retry. The retry
            // stops once delayModifier reaches 10.
            if( downloaded && compared && uploaded ){
                Log.i("ProductsSyncREST","Download, compare and uploaded succeeded!");

            }
            else{
                Log.e("ProductsSyncREST","A failure occured during Drive Sync:\n" +
                        "Download success: "+downloaded+"\n" +
                        "Compare success: "+compared+"\n" +
                        "Upload success: "+uploaded);

                //failure to download compare or upload occured so delay and retry
                delayModifier++;
                Log.e("productsSyncREST","failure occurred, retry after" + (delay*delayModifier));
                // As in the network-failure path, this retry runs the whole sync, on a Timer thread.
                final Timer retryTimer = new Timer();
                retryTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        retryTimer.cancel();
                        //execute again after delay, if we fail 10 times then give up
                        if(delayModifier < 10) {
                            doInBackground(new String[]{null});
                        }
                    }
                }, delay * delayModifier);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String mResult){
        //refresh the view, our local database needs different results now
        Log.e("productsSyncREST","sync appears to have finished, attempting refresh any visible lists");
        try {
            globalRefresh.refresh();
        }catch(Exception e1){
            Log.e("productsSyncREST","could not refresh.");
        }
    }

    /**
     * Returns true when the Drive copy was written to ProductsDB.tmp in the cache, and also when
     * Drive has no ProductsDB file at all. It returns false on any listing, delete or download
     * error.
     */
    private boolean downloadDB() {
        try {
            //create drive instance
            httpTransport = new NetHttpTransport();
            jsonFactory = new JacksonFactory();
            mCredential = new GoogleCredential().setAccessToken(notSoSecretSecret);
            mDrive = new Drive.Builder(httpTransport, jsonFactory, mCredential).setRootUrl(Networking.driveRootUrl()).build();

            //look up whether a database is already present in the Google Drive
            FileList files;

            try {
                Drive.Files.List request = mDrive.files().list()
                        .setQ("title = 'ProductsDB'");
                files = request.execute();

            } catch (Exception e) {
                Log.e("productsSyncREST", "exception during files.list", e);
                return false;
            }

            filesList = files.getItems();
            Log.e("productsSyncREST","number of files returned was: " + filesList.size());

            //filesList at this point should contain driveDB
            //the file is in filesList(0)
            //download the file:
            if (filesList.size() > 0) {
                File mFile = filesList.get(0);

                mFile.getDownloadUrl();

                try (InputStream mInputStream = mDrive.files().get(mFile.getId()).executeMediaAsInputStream()) {

                    OutputStream mOutputStream = null;
                    byte[] buffer = new byte[1024];
                    int bytesRead;

                    java.io.File targetFile = new java.io.File(mApplication.getAppContext().getCacheDir(), "ProductsDB.tmp");
                    // A leftover temp entry is removed first, either as a file or, if that fails,
                    // as a directory tree. createNewFile() below only succeeds when nothing exists
                    // at the path.
                    if (targetFile.exists()) {
                        if (!targetFile.delete())
                            Log.e("productsSyncREST", "error deleting as file, trying as folder...");
                    }

                    if (targetFile.exists()) {
                        boolean deleted = deleteDir(targetFile);
                        if (!deleted) {
                            Log.e("productsSyncREST", "error deleting as dir, terminating sync process");
                            return false;
                        }
                    }

                    if (targetFile.createNewFile()) {

                        //set up output stream
                        mOutputStream = new FileOutputStream(targetFile);

                        //write each byte
                        try {
                            while ((bytesRead = mInputStream.read(buffer)) != -1) {
                                mOutputStream.write(buffer, 0, bytesRead);
                            }
                        } finally {
                            //flush and close the output stream.
                            mOutputStream.close();
                        }

                        Log.e("productsSyncREST", "Success writing to ProductsDB");
                        return true;
                    } else {
                        Log.e("productsSyncREST", "Failure writing to ProductsDB");

                    }
                } catch (Exception e1) {
                    Log.e("backgroundSync", "exception during file download", e1);
                    return false;
                }
                // Reached when createNewFile() returns false, so nothing was downloaded.
                return false;
            }
            // No Drive copy exists, which is treated as success so that uploadDB() can insert a
            // new file.
            return true;
        }catch(Exception ex){
            Log.wtf("productsSyncREST","Unexpected error during downloadDB() \n " + ex.getMessage(),ex);
            return false;
        }
    }

    /**
     * Merges each row of the downloaded temp database into the local database through
     * lpDB.productUpdates(). It returns true when the temp database could be read, also when it had
     * no rows. The temp file is deleted only when it had rows.
     */
    private boolean beginComparing(){

        boolean isTruth = false;
        try {

            Log.e("productsSyncREST", "beginComparing executing..");

            // Fails with an exception when no temp file was downloaded, for example on first use.
            // That makes this step report false.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(mApplication.getAppContext().getCacheDir().getPath() + "/ProductsDB.tmp", null, SQLiteDatabase.OPEN_READWRITE);
            String query = "SELECT * FROM products";

            Cursor cursor = db.rawQuery(query, null);

            String[] cNames = cursor.getColumnNames();
            Log.e("productsSyncREST", "num Columns : " + cNames.length);
            Boolean didUpdateSomething = false;

            //iterate through temp database we made.
            if (cursor.moveToFirst()) {
                do {
                    Product theProduct = buildProduct(cursor);

                    //productUpdates reports whether the local copy was changed
                    Boolean isNew = lpDB.getInstance().productUpdates(theProduct);
                    if (isNew) didUpdateSomething = true;

                } while (cursor.moveToNext());
                cursor.close();
                db.close();

                Log.e("productsSyncREST", "didUpdateSomething" + didUpdateSomething);

                //delete the temp db
                java.io.File targetFile = new java.io.File(mApplication.getAppContext().getCacheDir(), "ProductsDB.tmp");
                boolean deleted = targetFile.delete();
                if (!deleted) {
                    Log.wtf("productsSyncREST", "FAILED TO DELETE TEMP DB FILE");
                }
                isTruth = true;
            } else {
                // An empty table has nothing to merge, so the upload may go ahead; the temp file is
                // kept until the next download replaces it.
                Log.e("productsSyncREST", "db has 0 rows?");
                cursor.close();
                db.close();
                isTruth = true;
            }
        }catch(Exception ex) {
            Log.wtf("productsSyncREST", "Unexpected Exception during Drive Sync \n" + ex.getMessage(),ex);
            isTruth = false;
        }
        return isTruth;
    }

    /**
     * Builds a Product from the current cursor row of the downloaded database. Column 1 is checked
     * for null before the "name" column is read by name; a null gives a product named "0".
     */
    Product buildProduct(Cursor gCursor) {
        Product theProduct;

        if (gCursor.getString(1) == null) {
            theProduct = new Product("0");
        } else {
            theProduct = new Product(gCursor.getString(gCursor.getColumnIndex("name")));
        }
        theProduct.location = gCursor.getInt(gCursor.getColumnIndex("location"));
        theProduct.flags = gCursor.getInt(gCursor.getColumnIndex("flags"));
        theProduct.count = gCursor.getInt(gCursor.getColumnIndex("count"));
        theProduct.creationDate = gCursor.getString(gCursor.getColumnIndex("created"));
        theProduct.barCode = gCursor.getString(gCursor.getColumnIndex("barCode"));
        theProduct.lastModified = gCursor.getString(gCursor.getColumnIndex("lastModified"));
        theProduct.expiry = gCursor.getString(gCursor.getColumnIndex("expiry"));

        // Price and taxed share one try block. If the price column is missing, taxed is left unset
        // as well.
        try{
            //try get the price - older databases may not have this variable
            theProduct.priceRAW = gCursor.getLong(gCursor.getColumnIndex("price"));
            theProduct.taxed = (gCursor.getInt(gCursor.getColumnIndex("taxed")) == 1); //if value is 1, taxed is true. If its not 1 (e.g 0) taxed is false
        }catch(Exception ex){

        }

        String suggExpiryAsString = gCursor.getString(gCursor.getColumnIndex("suggestedExpiry"));
        // suggestedExpiry is read as an int only when it is all digits. For any other value, a
        // flags value of 1 is turned into -1.
        if(suggExpiryAsString != null && containsOnlyNumbers(suggExpiryAsString)){
            //the suggestedExpiry is numeric, set it as normal
            theProduct.suggestedExpiry = gCursor.getInt(gCursor.getColumnIndex("suggestedExpiry"));
        }else{
            //check if the product wanted an unknown expiry
            if(theProduct.flags == lpDB.FLAG_NORMAL){
                theProduct.flags = lpDB.FLAG_NO_NAME;
            }
        }

        theProduct.suggestedLocation = gCursor.getInt(gCursor.getColumnIndex("suggestedLocation"));

        try {
            theProduct.notes = gCursor.getString(gCursor.getColumnIndex("notes"));
        }catch (Exception e){
            Log.e("productsSyncREST", "download db had no product notes column");
        }

        theProduct.beingEdited = (gCursor.getInt(gCursor.getColumnIndex("isChecked")) == 1);

        return theProduct;
    }

    /**
     * Uploads the local ProductsDB file to Drive, updating the first file from the last listing or
     * inserting a new one when the listing was empty. It returns false when there is no listing or
     * the Drive call fails.
     */
    private boolean uploadDB(){

        Log.e("productsSyncREST","begin uploading...");
        //copy local products db into googledrive's

        java.io.File mDeviceFile = mApplication.getAppContext().getDatabasePath("ProductsDB");

        //wrap the local database as upload content
        FileContent mFileContent;
        File mDriveFile;
        mFileContent = new FileContent(null, mDeviceFile);

        // filesList is null only when no listing ever succeeded in this task.
        if (filesList == null) {
            //the drive listing never succeeded, so there is nothing to update against
            Log.e("productsSyncREST", "no drive file list available, cannot upload");
            return false;
        }

        if (filesList.size() > 0) {
            //drive has database, perform update on it using ours
            try {
                String mFileId = filesList.get(0).getId();
                mDriveFile = mDrive.files().get(mFileId).execute();
                // The fetched metadata is sent back unchanged, so only the content is replaced.
                mDrive.files().update(mFileId, mDriveFile, mFileContent).execute();
            } catch (Exception e1) {
                Log.e("productsSyncREST", "error whilst updating drive file", e1);
                return false;
            }

            Log.e("productsSyncREST", "updated drive file");
            showSyncNotification();
            //then close the notification
            TimerTask nTimerTask = new TimerTask() {
                @Override
                public void run() {
                    //just close it.
                    nManager.cancelAll();
                    nTimer.cancel();
                    nTimer.purge();
                }
            };
            // A new Timer is created for each upload, replacing the field. The scheduled task
            // cancels whatever nTimer refers to when it runs.
            nTimer = new Timer("nTimer");
            long delay = 5000L;
            nTimer.schedule(nTimerTask, delay);

            return true;

        }else{
            //drive did not contain a database, insert a new file.
            File mNewDriveFile = new File();
            mNewDriveFile.setTitle("ProductsDB");
            mNewDriveFile.setDescription("Fresh database backup");

            try{
                mDrive.files().insert(mNewDriveFile,mFileContent).execute();
            } catch (Exception e1) {
                Log.e("productsSyncREST", "error whilst inserting drive file", e1);
                return false;
            }

            //we inserted a new file
            Log.e("productsSyncREST", "inserted drive file");
            showSyncNotification();
            //then close the notification
            TimerTask nTimerTask = new TimerTask() {
                @Override
                public void run() {
                    //just close it.
                    nManager.cancelAll();
                    nTimer.cancel();
                    nTimer.purge();
                }
            };
            nTimer = new Timer("nTimer");
            long delay = 5000L;
            nTimer.schedule(nTimerTask, delay);

            return true;
        }

    }

    /**
     * Returns true on Wi-Fi, or on any other active network when the useOnlyWifi setting is off.
     * It returns false when there is no active network.
     */
    public static boolean networkIsOkToUse(){

        boolean mNetworkOkToUse = false;
        boolean useOnlyWifi = settingsLocalDB.getInstance().useOnlyWifi();


        ConnectivityManager cm = (ConnectivityManager) mApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netFo = cm.getActiveNetworkInfo();
        if (netFo != null){

            int networkType = cm.getActiveNetworkInfo().getType();
            Log.e("backgroundSync", "network type is:" + cm.getActiveNetworkInfo().toString());

            if( networkType == ConnectivityManager.TYPE_WIFI ){
                //current connection is wifi
                mNetworkOkToUse = true;
            }else{

                if( !useOnlyWifi ){
                    //we dont mind about using other types
                    mNetworkOkToUse = true;
                }else mNetworkOkToUse = false;
            }
        }
        else mNetworkOkToUse = false;

        return mNetworkOkToUse;
    }

    /**
     * On API 16 and later an ongoing notification is posted with id 0. On older versions a compat
     * notification is posted with id 1.
     */
    private void showSyncNotification() {

        //show notification
        nManager = (NotificationManager) mApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent notifyPIntent = PendingIntent.getActivity(mApplication.getAppContext().getApplicationContext(), 0, new Intent(), 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { //Notification.Builder.build() needs API 16
            n = new Notification.Builder(mApplication.getAppContext())
                    .setContentTitle(mApplication.getAppContext().getString(R.string.backgroundSync_Notification))
                    .setTicker(mApplication.getAppContext().getString(R.string.backgroundSync_Notification))
                    .setSmallIcon(R.drawable.ic_action_refresh)
                    .setOngoing(true)
                    .setContentIntent(notifyPIntent).build();

            nManager.notify(0,n);
        }else{
            int mNiD = 1;

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(mApplication.getAppContext())
                            .setSmallIcon(R.drawable.ic_action_refresh)
                            .setContentTitle(mApplication.getAppContext().getString(R.string.backgroundSync_Notification))
                            .setContentText(mApplication.getAppContext().getString(R.string.backgroundSync_Notification));

            NotificationManager mNotifyMgr = (NotificationManager) mApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Builds the notification and issues it.
            mNotifyMgr.notify(mNiD, mBuilder.build());
        }
    }

    /**
     * Deletes children depth-first and stops at the first failure. The return value reports
     * whether dir itself was removed.
     */
    public static boolean deleteDir(java.io.File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new java.io.File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Returns true for the empty string, because the loop never runs. Character.isDigit also
     * accepts non-ASCII digits.
     */
    public static boolean containsOnlyNumbers(String str){
        for (int i = 0; i < str.length(); i++) {
            //If we find a non-digit character we return false.
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
