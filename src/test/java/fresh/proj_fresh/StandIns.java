package fresh.proj_fresh;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.settings.localDB.settingsLocalDB;
import fresh.proj_fresh.utils.database.localDB.dialogs.limitReached;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.database.localDB.lslDB;
import fresh.proj_fresh.utils.scanner.alternateScannerActivity;

/**
 * Test and launch helper: starts the stand-ins from stubs/ and points the app's settings at
 * them, and drops the app's static state (database singletons, activity counts, the limit
 * dialog's shown flag), which outlives each Robolectric application.
 */
public class StandIns {

    /**
     * Starts the stand-in product and Drive servers on loopback and points the settings at them;
     * binding the Play billing service reaches the (unpaid) billing stand-in.
     */
    public static void start() {
        System.setProperty("fresh.productServer", standin.ProductServer.start());
        System.setProperty("fresh.driveRoot", standin.DriveServer.start());
        standin.Billing.register(RuntimeEnvironment.getApplication());
    }

    /**
     * Forgets the database helpers, activity counts, scanner's cart mode and shown limit dialog of
     * an earlier test's application.
     */
    public static void reset() throws Exception {
        mLifeCycleHandler.started = mLifeCycleHandler.paused = mLifeCycleHandler.stopped = 0;
        alternateScannerActivity.cartOverride = false;
        for (Class<?> c : new Class<?>[]{lpDB.class, lslDB.class, settingsLocalDB.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field shown = limitReached.class.getDeclaredField("isShown");
        shown.setAccessible(true);
        shown.set(null, false);
    }

    /** Waits for the tasks started with execute() and runs what they post to the main thread. */
    public static void drainSerialTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        shadowOf(getMainLooper()).idle();
    }

    /** Lets background work and the main thread run until the condition holds (at most ~10 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /** A product of count 1 in the fridge, as a known scan leaves it. */
    public static Product fridgeProduct(String name) {
        Product p = new Product(name);
        p.flags = lpDB.FLAG_NORMAL;
        p.location = Product.STORAGE_FRIDGE;
        p.count = 1;
        return p;
    }

    /** Turns Bluetooth on with one paired device, the one mApplication sends barcodes to. */
    public static BluetoothDevice pairedDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /** The first line the app sent the device over its serial port (waits up to ~5 s). */
    public static String barcodeSentTo(BluetoothDevice device) throws Exception {
        InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        for (int i = 0; i < 100 && sink.available() == 0; i++) {
            Thread.sleep(50);
        }
        return new BufferedReader(new InputStreamReader(sink, "UTF-8")).readLine();
    }
}
