/*
 * Sends feedback items as form-encoded POSTs to the product server's feedback endpoint on an
 * AsyncTask thread. doInBackground first tries the item it was built with. If the network is down
 * or the post is not answered with 200, that item goes into lpDB's feedback queue. After a
 * success, the queue is drained and each queued item is retried, with failures queued again.
 */
package fresh.proj_fresh.utils.database.onlineDB.feedback;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import fresh.proj_fresh.utils.Networking;
import fresh.proj_fresh.utils.database.localDB.lpDB;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts one feedback item to the product server (wire format: standin.ProductServer). What can't
 * be sent waits in lpDB's feedback queue, which goes out after the next post that succeeds.
 */
public class feedbackSubmitter extends AsyncTask<String, String, String> {

    private FeedbackQueueItem item;

    public feedbackSubmitter(FeedbackQueueItem item) {
        this.item = item;
    }

    /**
     * Builds an item with an empty id and the device's ANDROID_ID; the storage place is the last
     * argument of the item constructor.
     */
    public feedbackSubmitter(String barcode, String description, String location, String email, Context context) {
        this(new FeedbackQueueItem("", barcode, description, email,
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), location));
    }

    @Override
    protected String doInBackground(String... params) {
        // Short-circuits: post is not tried at all when the network is reported unavailable.
        if (!Networking.networkIsAvailable() || !post(item)) {
            lpDB.getInstance().addToFeedbackQueue(item);
            return null;
        }
        // getFeedbackQueue empties the queue, so what fails again is put back
        for (FeedbackQueueItem queued : lpDB.getInstance().getFeedbackQueue()) {
            if (!post(queued)) {
                lpDB.getInstance().addToFeedbackQueue(queued);
            }
        }
        return null;
    }

    private boolean post(FeedbackQueueItem fqi) {
        HttpURLConnection connection = null;
        try {
            // Null fields are sent as empty values, and each value is URL-encoded as UTF-8, so a
            // description "a b&c" goes out as "a+b%26c".
            byte[] body = ("barcode=" + encode(fqi.feedbackBarCode)
                    + "&description=" + encode(fqi.feedbackDescription)
                    + "&email=" + encode(fqi.feedbackEmail)
                    + "&device=" + encode(fqi.feedbackDeviceID)
                    + "&storage=" + encode(fqi.feedbackStorage)).getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(Networking.productServerUrl() + "feedback").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            // Reading the response code completes the request. Any code other than 200, including
            // other 2xx codes, counts as a failure, and the caller queues the item.
            int code = connection.getResponseCode();
            Log.i("feedbackSubmitter", "feedback for " + fqi.feedbackBarCode + " answered " + code);
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception ex) {
            Log.e("feedbackSubmitter", "feedback post failed: " + ex.getMessage(), ex);
            return false;
        } finally {
            // The connection is disconnected on success and failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }
}
