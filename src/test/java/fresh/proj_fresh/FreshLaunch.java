package fresh.proj_fresh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import fresh.proj_fresh.stockList.stockList;
import fresh.proj_fresh.utils.scanner.alternateScannerActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app in Robolectric as its user opens it. The app is made from
 * its manifest, the launcher activity opens, a barcode (system property fresh.barcode, a product the
 * stand-in server knows by default) is typed into the scanner, and target/fresh-start.png shows the
 * stock list afterwards. Not part of the plain test run (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreshLaunch {

    @Test
    public void start() throws Exception {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(stockList.class, launch).setup();
        run(1000);

        alternateScannerActivity scanner = Robolectric.buildActivity(alternateScannerActivity.class).setup().get();
        ((EditText) scanner.findViewById(R.id.editTextBarCode)).setText(System.getProperty("fresh.barcode", "5000111000017"));
        scanner.findViewById(R.id.buttonSubmitBarcode).performClick();
        run(3000);

        Activity home = Robolectric.buildActivity(stockList.class, launch).setup().get();
        run(1000);
        save(home, new File("target/fresh-start.png"));
    }

    /** Lets the main looper and the app's background work run for about the given time. */
    static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Draws the activity's window into a PNG. */
    static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
