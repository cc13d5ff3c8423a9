package fresh.proj_fresh.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import fresh.proj_fresh.mApplication;

public class Networking {

    /**
     * Address of the online product server; the system property fresh.productServer points it
     * elsewhere (README).
     */
    public static String productServerUrl() {
        return System.getProperty("fresh.productServer", "https://products.example.com/fresh/");
    }

    /**
     * Root URL of the Google Drive API; the system property fresh.driveRoot points it elsewhere
     * (README).
     */
    public static String driveRootUrl() {
        return System.getProperty("fresh.driveRoot", "https://www.googleapis.com/");
    }

    /**
     * Returns true only when there is an active network that is connected or connecting.
     */
    public static boolean networkIsAvailable(){
        ConnectivityManager cm = (ConnectivityManager) mApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netFo = cm.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network at all.
        if (netFo == null || netFo.isConnectedOrConnecting() ==false){
            return false;
        }
        cm.getActiveNetworkInfo().getType();
        // Queries the active network again, which could be null if it dropped after the check
        // above.
        Log.e("backgroundSync", "network type is:"+cm.getActiveNetworkInfo().toString());
        return true;
    }
}
