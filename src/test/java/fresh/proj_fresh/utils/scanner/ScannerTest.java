package fresh.proj_fresh.utils.scanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import fresh.proj_fresh.R;
import fresh.proj_fresh.StandIns;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.settings.localDB.settingsLocalDB;
import fresh.proj_fresh.stockList.stockList;
import fresh.proj_fresh.utils.database.localDB.lpDB;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Scanning into the stock list: barcodes reach the scanner as camera frames of Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    private static final String MILK = "5000111000017";
    private Application app;
    private stockList home;
    /**
     * Every MediaPlayer created during a test, in order, added by the create listener set in
     * setUp; an empty list means nothing beeped.
     */
    private final List<MediaPlayer> beeps = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StandIns.reset();
        StandIns.start();
        alternateScannerActivity.cartOverride = false;
        app = RuntimeEnvironment.getApplication();
        // Camera 0 keeps the default CameraInfo (back facing) and camera 1 is front facing, so
        // switching cameras should open id 1.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        // Each media source reports a 200 ms duration and no preparation delay, so a beep can play
        // through to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(player));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        home = Robolectric.buildActivity(stockList.class).setup().get();
        // milk was scanned before: its binned row is known locally
        Product milk = new Product("Semi-skimmed milk 2L");
        milk.barCode = MILK;
        // FLAG_DELETED keeps this row out of at(), which lists only non-deleted rows;
        // suggestedExpiry 7 is the value later expected as days to expiry.
        milk.flags = lpDB.FLAG_DELETED;
        milk.count = 1;
        milk.location = milk.suggestedLocation = Product.STORAGE_FRIDGE;
        milk.suggestedExpiry = 7;
        lpDB.getInstance().addProduct(milk, false, true);
    }

    @Test
    public void scanFromTheStockListAddsAKnownProductToItsTab() throws Exception {
        shadowOf(home).clickMenuItem(R.id.action_addItem);
        // The add-item menu item starts the scanner; opening the intent it started follows the
        // user's path.
        alternateScannerActivity scanner = open(shadowOf(home).getNextStartedActivity());
        scan(scanner, MILK);
        // continuous by default: the scanner stays open, counts, beeps and vibrates
        assertEquals("1", ((TextView) scanner.findViewById(R.id.scan_count)).getText().toString());
        // END means the player was released after playing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(beeps.get(0)).getState()); // played, then released
        assertEquals(150, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        scanner.findViewById(R.id.bottombar_bg_infiniscan).performClick();
        assertTrue(scanner.isFinishing());

        // A freshly built stock list reads the rows again, so its first row shows what the scan
        // stored.
        ListView tab = Robolectric.buildActivity(stockList.class).setup().get().findViewById(R.id.listview);
        Product milk = (Product) tab.getAdapter().getItem(0);
        assertEquals("Semi-skimmed milk 2L", milk.name);
        assertEquals(7, milk.getNumberDaysToExpiry().intValue());
    }

    @Test
    public void singleScanClosesTheScannerAndBeepAndVibrateCanBeTurnedOff() throws Exception {
        // With continuous mode off, a single scan finishes the scanner.
        settingsLocalDB.getInstance().setScannerAlwaysContinuous(false);
        settingsLocalDB.getInstance().setScannerBeeps(false);
        settingsLocalDB.getInstance().setScannerVibrates(false);
        alternateScannerActivity scanner = open(null);
        scan(scanner, MILK);
        assertTrue(scanner.isFinishing());
        assertEquals(1, at(Product.STORAGE_FRIDGE).size());
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(beeps.isEmpty());
    }

    @Test
    public void continuousModeGroupsRepeatsAndKeepsScanning() throws Exception {
        settingsLocalDB.getInstance().setScannerAlwaysContinuous(false);
        alternateScannerActivity scanner = open(null);
        // Continuous mode is off in settings, so this button turns it on for this scanner only.
        scanner.findViewById(R.id.button_switch_infinite).performClick();
        scan(scanner, MILK);
        scan(scanner, MILK);
        scan(scanner, "5000111000048"); // unknown here, the server knows it: a placeholder row is filled in
        offline();
        scan(scanner, "4000222000013");
        scan(scanner, "4000222000013");

        assertFalse(scanner.isFinishing());
        // Two milk scans, one peas scan and two offline scans make five.
        assertEquals("5", ((TextView) scanner.findViewById(R.id.scan_count)).getText().toString());
        // Both milk scans land in one fridge row of count 2, not two rows.
        assertEquals(2, at(Product.STORAGE_FRIDGE).get(0).count.intValue());
        // The peas lookup returns asynchronously, so the test waits for the freezer row.
        StandIns.waitFor(() -> at(Product.STORAGE_FREEZER).size() == 1);
        assertEquals("Garden peas 1kg", at(Product.STORAGE_FREEZER).get(0).name);
        // One row for the barcode shows the placeholder was updated rather than a second row
        // added.
        assertEquals(1, lpDB.getInstance().getProductsByBarCode("5000111000048").size());
        List<Product> pending = lpDB.getInstance().getAllPendingProducts();
        // The two offline scans of the same barcode make one pending row counting 2.
        assertEquals(1, pending.size());
        assertEquals(2, pending.get(0).count.intValue());
        // the scan that finds more than 8 new pending items since the scanner opened closes it
        for (int i = 1; i <= 9; i++) {
            assertFalse(scanner.isFinishing());
            // Nine new offline barcodes: the scanner is still open before each one and finished
            // after the ninth.
            scan(scanner, "4000333000" + i); // UPC-A: the writer adds the check digit
        }
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void flashFrontCameraAndCartToggles() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        alternateScannerActivity scanner = open(null);
        // The scanner fragment's view is the ZXing scanner view that scan() feeds frames to.
        ZXingScannerView view = (ZXingScannerView) scanner.mScannerFragment.getView();
        scanner.findViewById(R.id.button_switch_flash).performClick();
        assertTrue(view.getFlash());
        scanner.findViewById(R.id.button_switch_camera).performClick();
        // The camera is reopened off the main thread, so the test waits until id 1, the front
        // camera, was opened last.
        StandIns.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1);

        // Cart override retitles the scanner with the shopping list title and sends scans to the
        // shopping list.
        scanner.findViewById(R.id.button_switch_cartOverride).performClick();
        assertEquals(app.getString(R.string.shoppingList_actionBarTitle), scanner.getTitle().toString());
        scan(scanner, MILK);
        scan(scanner, MILK);
        assertEquals(1, at(Product.STORAGE_SHOP_LIST).size());
        // Two scans of milk give one shopping list row of count 2.
        assertEquals(2, at(Product.STORAGE_SHOP_LIST).get(0).count.intValue());
    }

    @Test
    public void aRefusedCameraIsExplainedBeforeItIsAskedForAgain() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        shadowOf(home).clickMenuItem(R.id.action_addItem);
        // With the permission denied and a rationale due, the menu click shows a dialog and
        // requests nothing yet.
        assertNull(shadowOf(home).getLastRequestedPermission());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Only the dialog's positive button requests the camera permission.
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void typedBarcodeMustHave8Or12Or13Digits() throws Exception {
        offline();
        // Refused: seven digits, fourteen digits, and eight characters with a letter.
        for (String refused : Arrays.asList("1234567", "12345678901234", "1234567a")) {
            alternateScannerActivity scanner = type(refused);
            assertNotNull(refused, ((EditText) scanner.findViewById(R.id.editTextBarCode)).getError());
            assertFalse(scanner.isFinishing());
        }
        for (String accepted : Arrays.asList("12345670", "123456789012", "1234567890128")) {
            alternateScannerActivity scanner = type(accepted);
            assertNull(((EditText) scanner.findViewById(R.id.editTextBarCode)).getError());
            assertTrue(scanner.isFinishing());
        }
        // Offline, each of the three accepted barcodes leaves its own pending row.
        assertEquals(3, lpDB.getInstance().getAllPendingProducts().size());
    }

    /** Opens the scanner and, once its camera is open, starts the preview as a ready surface would. */
    private alternateScannerActivity open(Intent intent) throws Exception {
        alternateScannerActivity scanner = Robolectric.buildActivity(alternateScannerActivity.class, intent).setup().get();
        ViewGroup view = (ViewGroup) scanner.mScannerFragment.getView();
        // The camera view's children appear once the camera is open, which happens asynchronously.
        StandIns.waitFor(() -> view.getChildCount() > 0);
        View preview = view.getChildAt(0);
        while (!(preview instanceof CameraPreview)) preview = ((ViewGroup) preview).getChildAt(0);
        ((CameraPreview) preview).showCameraPreview();
        return scanner;
    }

    private alternateScannerActivity type(String barcode) throws Exception {
        alternateScannerActivity scanner = open(null);
        // Selecting the menu item directly, without a menu, before typing into editTextBarCode.
        scanner.onOptionsItemSelected(new RoboMenuItem(R.id.action_brokenCode));
        ((EditText) scanner.findViewById(R.id.editTextBarCode)).setText(barcode);
        scanner.findViewById(R.id.buttonSubmitBarcode).performClick();
        return scanner;
    }

    /** Hands the scanner view a camera preview frame showing the barcode in its viewfinder. */
    private static void scan(alternateScannerActivity scanner, String barcode) throws Exception {
        ZXingScannerView view = (ZXingScannerView) scanner.mScannerFragment.getView();
        // The frame's size must match the camera's preview size, which the view uses to map the
        // viewfinder.
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The viewfinder in preview coordinates; the barcode is drawn only inside it.
        Rect finder = view.getFramingRectInPreview(size.width, size.height);
        BitMatrix bars = new MultiFormatWriter().encode(barcode,
                barcode.length() == 13 ? BarcodeFormat.EAN_13 : BarcodeFormat.UPC_A, finder.width(), finder.height());
        // An NV21-sized buffer: width times height luminance bytes plus half as many chroma bytes;
        // for example 640 by 480 gives 307200 plus 153600, 460800 in all.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 255 makes the background white, and bars are written as 0.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < finder.height(); y++) {
            for (int x = 0; x < finder.width(); x++) {
                // Row-major index into the luminance plane, shifted to the viewfinder's top-left
                // corner.
                if (bars.get(x, y)) frame[(finder.top + y) * size.width + finder.left + x] = 0;
            }
        }
        view.onPreviewFrame(frame, camera);
        // the scanner holds off repeats for 500 ms
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private void offline() {
        // No active network makes the app see itself as offline for later lookups.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static List<Product> at(int location) {
        return lpDB.getInstance().getAllNonDeletedProductsFromLocation(location);
    }
}
