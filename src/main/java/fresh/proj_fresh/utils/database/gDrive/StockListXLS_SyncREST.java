/*
 * Uploads an inventory spreadsheet to Google Drive on a background thread. If a Drive file with
 * the report title exists, its contents are overwritten; otherwise a new file is inserted.
 * doInBackground runs uploadXLS, which first checks connectivity through networkIsOkToUse and, on
 * failure, reschedules itself on a Timer with a growing delay. When the network is usable, it
 * builds a Drive client from the access token in notSoSecretSecret, lists files by title, exports
 * the local spreadsheet and then updates or inserts. Any exception after the network check is
 * logged and ends the attempt without a retry.
 */
package fresh.proj_fresh.utils.database.gDrive;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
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

import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.settings.localDB.settingsLocalDB;
import fresh.proj_fresh.utils.Networking;
import fresh.proj_fresh.utils.database.StockListXLSExporting;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StockListXLS_SyncREST extends AsyncTask<String,String,String> {

    /**
     * Access token passed to GoogleCredential when the Drive client is built; it must be set
     * before the task executes, because uploadXLS reads it on every attempt.
     */
    public String notSoSecretSecret;

    protected Drive mDrive;
    protected List<File> filesList;
    /**
     * Base retry wait in milliseconds; the actual wait is delay * delayModifier, so 30000, 60000,
     * 90000 ms and so on.
     */
    protected int delay = 30000;
    /**
     * Counts network failures across retries on this instance and is never reset, so once it
     * reaches 10 no further attempt is made.
     */
    protected int delayModifier = 0;
    protected HttpTransport httpTransport;
    protected JsonFactory jsonFactory;
    protected GoogleCredential mCredential;

    private NotificationManager nManager;
    private Timer nTimer;
    Notification n;

    public StockListXLS_SyncREST(){
        super();
    }

    @Override
    protected final String doInBackground(String... params) {
        uploadXLS();
        return "";
    }

    public void uploadXLS(){

        if( !networkIsOkToUse()){

            //network not OK
            Log.e("productsSyncREST","network was not OK to use.");

            //set up a timer to re execute uploadXLS() after delay
            delayModifier++;
            // The retry runs on the Timer's own thread, not the AsyncTask's. For example, the
            // first failure sets delayModifier to 1 and waits 30000 ms; the tenth sets it to 10
            // and waits 300000 ms, after which the check below skips the call, so at most ten
            // attempts run.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    //execute again after delay, if we fail 10 times then give up
                    if(delayModifier < 10) {
                        uploadXLS();
                    }
                }
            }, delay * delayModifier);
        }else {

            //create drive instance
            httpTransport = new NetHttpTransport();
            jsonFactory = new JacksonFactory();
            mCredential = new GoogleCredential().setAccessToken(notSoSecretSecret);
            // The root URL comes from Networking.driveRootUrl rather than the library's default
            // endpoint.
            mDrive = new Drive.Builder(httpTransport,jsonFactory,mCredential).setRootUrl(Networking.driveRootUrl()).build();

            //look up whether the report is already present in the Google Drive
            FileList files;

            try {
                // The title match is exact and can return several files; only the first one is
                // updated below.
                Drive.Files.List request = mDrive.files().list()
                        .setQ("title = 'Fresh - Inventory Report'");

                files = request.execute();
            }catch(Exception ex){
                Log.e("StockListXLSSync","Exception listing files ",ex);
                return;
            }

            filesList = files.getItems();
            Log.i("StockListXLSSync","Number of files returned was " +  filesList.size() );

            //build the local xls file
            java.io.File xlsFile = null;
            try {
                // The spreadsheet is exported only after the listing succeeds, so a failed listing
                // never builds the file.
                xlsFile = StockListXLSExporting.GetStockListXLS();
            }catch(IOException e){
                Log.e("StockListXLSSync","Couldn't get XLS File!",e);
                return;
            }
            //wrap the local xls file as upload content
            FileContent mFileContent;
            // The media type is left null; the metadata set below gives the Drive file its MIME
            // type.
            mFileContent = new FileContent(null, xlsFile);

            if (filesList.size() > 0) {
                File mDriveFile;
                try {

                    // With several files of the same title, only the first listed one is updated.
                    String mFileId = filesList.get(0).getId();
                    //fetch the drive file's metadata
                    mDriveFile = mDrive.files().get(mFileId).execute();

                    //update the properties
                    mDriveFile.setTitle("Fresh - Inventory Report");
                    mDriveFile.setDescription("Inventory Report created by Fresh Shopping Organizer");
                    mDriveFile.setMimeType("application/vnd.ms-excel");

                    // Sends the refreshed metadata and the new contents in one call, so the file
                    // keeps its existing ID.
                    mDrive.files().update(mFileId, mDriveFile, mFileContent).execute();

                    Log.i("StockListXLSSync","Updated Stock List XLS File on GoogleDrive!");

                } catch (Exception ex) {
                    Log.e("StockListXLSSync", "Error whilst Updating drive file",ex);
                    return;
                }
            }else{
                //drive did not contain the report, insert a new file.
                File mNewDriveFile = new File();
                mNewDriveFile.setTitle("Fresh - Inventory Report");
                mNewDriveFile.setDescription("Inventory Report created by Fresh Shopping Organizer");
                mNewDriveFile.setMimeType("application/vnd.ms-excel");

                try{
                    mDrive.files().insert(mNewDriveFile,mFileContent).execute();

                    //we inserted a new file
                    Log.i("StockListXLSSync","Inserted new StocklistXLS File into GoogleDrive!");

                }catch(Exception ex){
                    Log.e("StockListXLSSync","Error whilst inserting new XLS File into Google Drive",ex);
                    return;
                }
            }
        }
    }

    /**
     * Wi-Fi always qualifies; any other active network type qualifies only when the useOnlyWifi
     * setting is off; no active network yields false. It is static and reads the application
     * context, so it can be called without an instance.
     */
    public static boolean networkIsOkToUse(){

        boolean mNetworkOkToUse = false;
        boolean useOnlyWifi = settingsLocalDB.getInstance().useOnlyWifi();


        ConnectivityManager cm = (ConnectivityManager) mApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netFo = cm.getActiveNetworkInfo();
        if (netFo != null){

            // Asks the ConnectivityManager again instead of reusing netFo, so the type and the log
            // line reflect a second query.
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

}
