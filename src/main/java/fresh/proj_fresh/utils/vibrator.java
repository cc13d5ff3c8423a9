/*
 * Vibrates the device for the given number of milliseconds through the system vibrator service.
 */
package fresh.proj_fresh.utils;

import android.content.Context;
import android.os.Vibrator;

public class vibrator {

    public static void vibrate(Context gContext, Integer length){
        Vibrator vib = (Vibrator)gContext.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(length);
    }
}
