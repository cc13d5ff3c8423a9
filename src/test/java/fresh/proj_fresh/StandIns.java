package fresh.proj_fresh;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import fresh.proj_fresh.settings.localDB.settingsLocalDB;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.database.localDB.lslDB;

/**
 * Test and launch helper: starts the stand-ins from stubs/ and points the app's settings at
 * them, and drops the app's database singletons and activity counts, which outlive each
 * Robolectric application.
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

    /** Forgets the database helpers and activity counts of an earlier test's application. */
    public static void reset() throws Exception {
        mLifeCycleHandler.started = mLifeCycleHandler.paused = mLifeCycleHandler.stopped = 0;
        for (Class<?> c : new Class<?>[]{lpDB.class, lslDB.class, settingsLocalDB.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
