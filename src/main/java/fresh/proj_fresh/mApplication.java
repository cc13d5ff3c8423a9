package fresh.proj_fresh;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * The app's Application: gives the app context to code that has no Activity at hand and tracks
 * activities through mLifeCycleHandler.
 */
public class mApplication extends Application {

    // serial port profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static mApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(new mLifeCycleHandler());
    }

    public static mApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * Sends the barcode as one line of text to the first paired device over the serial port
     * profile, on its own thread. Does nothing when Bluetooth is absent or off or nothing is paired.
     */
    public void sendBarcodeViaBluetooth(final String barcode) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    Set<BluetoothDevice> paired = adapter.getBondedDevices();
                    if (paired == null || paired.isEmpty()) {
                        return;
                    }
                    BluetoothDevice device = paired.iterator().next();
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    OutputStream out = socket.getOutputStream();
                    out.write((barcode + "\n").getBytes("UTF-8"));
                    out.flush();
                } catch (Exception e) {
                    Log.e("mApplication", "sending barcode via bluetooth failed", e);
                } finally {
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            Log.e("mApplication", "closing bluetooth socket failed", e);
                        }
                    }
                }
            }
        }).start();
    }
}
