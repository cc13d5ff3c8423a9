package fresh.proj_fresh;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.settings.localDB.settingsLocalDB;
import fresh.proj_fresh.utils.database.localDB.dialogs.limitReached;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.database.localDB.lslDB;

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
     * Forgets the database helpers, activity counts and shown limit dialog of an earlier test's
     * application.
     */
    public static void reset() throws Exception {
        mLifeCycleHandler.started = mLifeCycleHandler.paused = mLifeCycleHandler.stopped = 0;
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
}
