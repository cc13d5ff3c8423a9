/*
 * Keeps a local SQLite shops database in step with a copy on Google Drive, running as an AsyncTask
 * on a background thread. It looks up the Drive file titled ShopsDB, copies its contents into a
 * cache file, hands that file to lslDB.compareSyncedDatabase to merge, and then pushes the local
 * shopDB database back to Drive. The drive client and filesList fields are set by downloadDB and
 * read later by uploadDB, so the steps must run in that order. The access token has to be placed
 * in notSoSecretSecret before the task starts. When the network check fails, the pass is retried
 * on a Timer with a growing delay.
 */
package fresh.proj_fresh.utils.database.gDrive;

import android.database.sqlite.SQLiteDatabase;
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
import fresh.proj_fresh.utils.Networking;
import fresh.proj_fresh.utils.database.localDB.lslDB;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class shopsSyncREST extends AsyncTask<String, String, String>
{

    /**
     * OAuth access token given to the GoogleCredential in downloadDB. No refresh is set up, so the
     * token must still be valid for the whole pass.
     */
    public String notSoSecretSecret;
    private GoogleCredential googleCredential;
    private HttpTransport httpTransport;
    private JsonFactory jsonFactory;
    /**
     * Null until the first Drive listing succeeds. A failed listing leaves the value from an
     * earlier pass in place.
     */
    private List<File> filesList;
    private Drive drive;

    /**
     * Base retry wait. The actual wait is delay times delayModifier, so it grows by 30 seconds
     * with each failed network check.
     */
    private int delay = 30000; //in ms
    /**
     * Counts failed network checks and is only ever incremented here. As a trace: the first
     * failure waits 30 s, the third waits 90 s, and the tenth schedules a run that stops because
     * 10 is not below 10.
     */
    private int delayModifier = 0;

    @Override
    protected final String doInBackground(String... params)
    {
        try
        {
            Log.i("shopSyncRest", "Sync has been started...");

            // When the network is not usable, a retry is scheduled and this pass stops.
            if (!productsSyncREST.networkIsOkToUse())
            {
                Log.i("shopSyncREST", "network was not ok to use, retrying in a bit");
                delayModifier++;
                Timer timer = new Timer();
                // The retry calls doInBackground directly on the Timer's thread, not through
                // AsyncTask.execute. Cancelling the timer inside its own task ends that Timer's
                // thread once this run finishes.
                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        timer.cancel();
                        if (delayModifier < 10)
                        {
                            doInBackground(new String[]{null});
                        }
                    }
                }, delay * delayModifier);
                return null;
            }
            // The order matters: doComparing reads the temp file that downloadDB writes, and
            // uploadDB reuses the drive client and filesList that downloadDB sets up. The upload
            // runs only after both earlier steps succeeded, or when Drive has no copy yet, so a
            // failed download or merge does not overwrite the Drive copy. The results are
            // reported together.
            boolean downloaded = downloadDB();

            boolean compared = doComparing();

            boolean uploaded = (downloaded && compared || filesList != null && filesList.isEmpty()) && uploadDB();

            if (downloaded && compared && uploaded)
            {
                Log.i("shopsSyncREST", "Succeeded this sync without error");
            }
            else
            {
                Log.i("shopSyncREST", "Function(s) failed during sync:\n download success: " + downloaded + "\n upload success: " + uploaded + "\n compare success: " + compared);
            }
        }
        catch (Exception ex)
        {
            Log.e("shopSyncREST", "Exception during sync: " + ex.getMessage(), ex);
        }

        return null;
    }

    /**
     * Download the latest version of the current drive DB
     */
    private boolean downloadDB()
    {
        // A fresh transport, JSON factory and credential are built on every pass, so a token
        // changed between passes takes effect.
        httpTransport = new NetHttpTransport();
        jsonFactory = new JacksonFactory();
        googleCredential = new GoogleCredential().setAccessToken(notSoSecretSecret);

        // The root URL comes from Networking instead of the library default.
        drive = new Drive.Builder(httpTransport, jsonFactory, googleCredential).setRootUrl(Networking.driveRootUrl()).build();

        FileList files;

        try
        {
            // The query matches the title exactly, so files with other names, including the local
            // name shopDB, are not returned.
            Drive.Files.List request = drive.files().list().setQ("title = 'ShopsDB'");
            files = request.execute();
        }
        catch (Exception ex)
        {
            Log.e("shopSyncREST", "exception during files.list \n " + ex.getMessage(), ex);
            return false;
        }


        // Kept in the field so that uploadDB can decide between update and insert without listing
        // again.
        filesList = files.getItems();
        Log.i("shopsSyncREST", "number of files returned was " + filesList.size());

        // When several files share the title, only the first one returned is downloaded. That same
        // file is the one uploadDB later overwrites.
        if (filesList.size() >= 1)
        {

            File mFile = filesList.get(0);
            try (InputStream inputStream = drive.files().get(mFile.getId()).executeMediaAsInputStream())
            {
                byte[] buffer = new byte[1024];


                java.io.File targetFile = new java.io.File(mApplication.getAppContext().getCacheDir(), "ShopDB.tmp");

                // A leftover temp file is removed first, so the download starts from an empty
                // file. If a plain delete fails, the path is retried as a directory.
                if (targetFile.exists())
                {
                    if (!targetFile.delete())
                    {
                        Log.e("shopsSyncRest", "Error deleting as file, trying as folder...");
                    }
                }

                if (targetFile.exists())
                {
                    if (!productsSyncREST.deleteDir(targetFile))
                    {
                        Log.e("shopSyncREST", "Error deleting as dir, terminating sync process");
                        return false;
                    }
                }

                // createNewFile returns false if the path still exists. In that case control falls
                // through to the final return false.
                if (targetFile.createNewFile())
                {
                    OutputStream outputStream = new FileOutputStream(targetFile);
                    int read = 0;
                    try
                    {
                        // The data is copied in 1024-byte chunks until read returns -1 at the end
                        // of the stream.
                        while ((read = inputStream.read(buffer)) != -1)
                        {
                            outputStream.write(buffer, 0, read);
                        }
                    }
                    finally
                    {
                        outputStream.close();
                    }

                    Log.i("shopSyncREST", "Success writing to ShopDB.tmp");
                    return true;
                }
                else
                {
                    Log.wtf("shopSyncREST", "Weird error failed CreateNewFile on temp directory");

                }
            }
            catch (Exception ex)
            {
                Log.e("shopSyncREST", "Failed to download db \n " + ex.getMessage(), ex);

                return false;
            }

        }

        // Reached when Drive has no ShopsDB file or the temp file could not be created. Either way
        // doComparing then finds no file and fails.
        return false;
    }

    private boolean doComparing()
    {
        try
        {
            // The download is opened read-only, so the merge can only read from the Drive copy.
            // Changes go into the local database through lslDB.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(mApplication.getAppContext().getCacheDir().getPath() + "/ShopDB.tmp", null, SQLiteDatabase.OPEN_READONLY);
            lslDB shopDB = lslDB.getInstance();

            shopDB.compareSyncedDatabase(db);
            db.close();

            // The temp file is deleted after a successful merge, so a later pass never compares
            // against stale data.
            java.io.File targetFile = new java.io.File(mApplication.getAppContext().getCacheDir(), "ShopDB.tmp");
            if (!targetFile.delete())
            {
                Log.wtf("shopsSyncREST", "FAILED TO DELETE TEMP DB FILE");
            }

        }
        catch (Exception ex)
        {
            Log.e("shopsSyncREST", "Failed to carry out doComparing() with Exception  \n " + ex.getMessage(), ex);
            return false;
        }

        return true;
    }

    /**
     * Pushes the local shopDB file to Drive. It updates the first file that downloadDB found, or
     * creates a new ShopsDB file when none exists. It runs only after downloadDB has listed the
     * Drive files.
     */
    private boolean uploadDB()
    {
        Log.i("shopsSyncREST", "begin uploading. . .");

        // The local database file is named shopDB, while the Drive copy is titled ShopsDB and the
        // temp file is ShopDB.tmp.
        java.io.File deviceFile = mApplication.getAppContext().getDatabasePath("shopDB");
        // A null MIME type is passed, so the content is sent without a declared type.
        FileContent fileContent = new FileContent(null, deviceFile);

        String title = "ShopsDB";

        if (filesList.size() > 0)
        {
            try
            {
                String fileID = filesList.get(0).getId();
                // The current metadata is fetched and passed back unchanged, so the update
                // replaces only the file content.
                File driveFile = drive.files().get(fileID).execute();

                drive.files().update(fileID, driveFile, fileContent).execute();
            }
            catch (Exception ex)
            {
                Log.e("shopsSyncRest", "error whilst updating drive file \n " + ex.getMessage(), ex);
                return false;
            }

            Log.i("shopsSyncREST", "updated drive file");
            return true;

        }
        else
        {
            try
            {
                // No existing file means a new one is created with the fixed title, which later
                // listings will match.
                File newDriveFile = new File();
                newDriveFile.setTitle(title);
                newDriveFile.setDescription("Fresh Shops backup");

                try
                {
                    drive.files().insert(newDriveFile, fileContent).execute();
                }
                catch (Exception ex)
                {
                    Log.e("shopsSyncREST", "Error whilst inserting drive file.. \n " + ex.getMessage(), ex);
                    return false;
                }
            }
            catch (Exception ex)
            {
                // Insert failures are caught by the inner block. This outer catch only sees
                // exceptions from building the File metadata.
                Log.i("shopsSyncREST", "Non-fatal exception - perhaps the user does not have a Shops db yet?" + ex.getMessage(), ex);
            }

            Log.i("shopsSyncREST", "inserted drive file");
        }
        return true;
    }


}
