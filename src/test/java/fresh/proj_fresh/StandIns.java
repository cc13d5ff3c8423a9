package fresh.proj_fresh;

import java.lang.reflect.Field;

import fresh.proj_fresh.settings.localDB.settingsLocalDB;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.database.localDB.lslDB;

/**
 * Test and launch helper: starts the stand-in servers from stubs/ and points the app's settings at
 * them, and drops the app's database singletons, which outlive each Robolectric application.
 */
public class StandIns {

    /** Starts the stand-in product and Drive servers on loopback and points the settings at them. */
    public static void start() {
        System.setProperty("fresh.productServer", standin.ProductServer.start());
        System.setProperty("fresh.driveRoot", standin.DriveServer.start());
    }

    /** Forgets the database helpers of an earlier test's application. */
    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{lpDB.class, lslDB.class, settingsLocalDB.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }
}
