/*
 * Runs a ZXing camera view and turns each decoded retail barcode into a product row in the local
 * database. onCreateView restores camera settings and, in infinite scan mode, the barcodes already
 * added this session. onResume starts the camera and limits decoding to UPC and EAN formats.
 * handleResult gives beep or vibrate feedback and passes the text to handleBarcode, which first
 * increments the count of repeats. If there is no repeat, it copies a known local product, starts
 * an online lookup, or stores a nameless row. After one result the host activity is finished,
 * unless infinite scan is on, where scanning goes on with a 500 ms hold after each result.
 */
package fresh.proj_fresh.utils.scanner;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.common.primitives.Longs;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import fresh.proj_fresh.R;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.settings.clock;
import fresh.proj_fresh.settings.localDB.settingsLocalDB;
import fresh.proj_fresh.utils.database.localDB.dialogs.limitReached;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.database.onlineDB.productGet;
import fresh.proj_fresh.utils.vibrator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/* Scanner fragment built on the ZXing scanner view. */
public class alternateScannerFragment extends Fragment implements ZXingScannerView.ResultHandler {

    /**
     * Bundle keys for the camera settings written in onSaveInstanceState and read back in
     * onCreateView.
     */
    private static final String FLASH_STATE = "FLASH_STATE";
    private static final String AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE";
    private static final String SELECTED_FORMATS = "SELECTED_FORMATS";
    private static final String CAMERA_ID = "CAMERA_ID";

    /**
     * Bundle keys for infinite scan recovery. Barcodes and ids are saved as two parallel lists, so
     * index i of one belongs to index i of the other.
     */
    private static final String INFINITE_SCAN = "INFINITE_SCAN";
    private static final String INFINITE_BARCODES = "INFINITE_BARCODES";
    private static final String INFINITE_IDS = "INFINITE_IDS";

    private ZXingScannerView mScannerView;
    private boolean mFlash;
    private boolean mAutoFocus;
    /**
     * Indices into ZXingScannerView.ALL_FORMATS. A null or empty list is expanded to every index
     * by setupFormats.
     */
    private ArrayList<Integer> mSelectedIndices;
    /**
     * Stays -1 until setUseFront picks a camera, and is passed unchanged to startCamera on each
     * resume.
     */
    private int mCameraId = -1;

    /**
     * Both flags are re-read from settings in every onResume, so a changed setting applies when
     * the screen returns.
     */
    private boolean beep;
    private boolean vibrate;

    // Used to organise product lines when doing long bulk-add sessions
    public boolean infiniteScan = false;
    /**
     * True for 500 ms after an infinite-mode result. Results that arrive then are dropped, so a
     * barcode left in view isn't counted again and again.
     */
    private boolean infiniteHeld;

    // Barcodes scanned in this session, paired with their rows in the local database
    private ArrayList<ScannedItem> scannedItems = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mScannerView = new ZXingScannerView(getActivity());

        if(savedInstanceState != null) {
            mFlash = savedInstanceState.getBoolean(FLASH_STATE, false);
            mAutoFocus = savedInstanceState.getBoolean(AUTO_FOCUS_STATE, true);
            mSelectedIndices = savedInstanceState.getIntegerArrayList(SELECTED_FORMATS);
            mCameraId = savedInstanceState.getInt(CAMERA_ID, -1);

            infiniteScan = savedInstanceState.getBoolean(INFINITE_SCAN);
            if(infiniteScan) {
                try {
                    ArrayList<String> barcodes = new ArrayList<>();
                    ArrayList<Long> ids = new ArrayList<>();

                    // getLongArray gives null when the key is absent, and iterating it throws the
                    // NullPointerException caught below.
                    for(long l : savedInstanceState.getLongArray(INFINITE_IDS)) {
                        ids.add(l);
                    }

                    for(String s: savedInstanceState.getStringArrayList(INFINITE_BARCODES)) {
                        barcodes.add(s);
                    }

                    // Check for malformations first.
                    if (ids.size() != barcodes.size()) {
                        throw new Exception("Throwing a wobbler because lists don't match in size when should");
                    }

                    // Repack
                    scannedItems = new ArrayList<>();

                    // Pairs are rebuilt by index, for example barcodes [A, B] with ids [7, 9] give
                    // (A, 7) and (B, 9).
                    for(int i = 0;i < ids.size();i++) {
                        scannedItems.add(new ScannedItem(barcodes.get(i),ids.get(i)));
                    }

                } catch (NullPointerException e) {
                    // Saved lists missing: start with an empty list
                    scannedItems = new ArrayList<>();
                } catch (Exception e) {
                    // Leave the list as it is; lines might fail to separate.
                    Log.wtf("altScannerFragment","Couldn't recover scanned barcodes. Grouping will fail silently");
                }
            }
        } else {
            // A fresh start uses these defaults: torch off, autofocus on, all formats and camera
            // -1.
            mFlash = false;
            mAutoFocus = true;
            mSelectedIndices = null;
            mCameraId = -1;
        }

        // With no saved selection this enables all formats, but onResume later replaces them with
        // the four retail formats.
        setupFormats();

        return mScannerView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The handler and camera are set up on every resume because onPause stops the camera.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera(mCameraId);
        mScannerView.setFlash(mFlash);
        mScannerView.setAutoFocus(mAutoFocus);

        // Don't make the user choose the format
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        // This fixed list overrides whatever setupFormats applied, so any saved format selection
        // has no effect while the fragment is resumed.
        formats.add(BarcodeFormat.UPC_E);
        formats.add(BarcodeFormat.EAN_8);
        formats.add(BarcodeFormat.EAN_13);
        formats.add(BarcodeFormat.UPC_A);

        mScannerView.setFormats(formats);

        beep = settingsLocalDB.getInstance().getScannerBeeps();
        vibrate = settingsLocalDB.getInstance().getScannerVibrates();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean(FLASH_STATE, mFlash);
        state.putBoolean(AUTO_FOCUS_STATE, mAutoFocus);
        state.putIntegerArrayList(SELECTED_FORMATS, mSelectedIndices);
        state.putInt(CAMERA_ID, mCameraId);

        // Infinite scanning recovery
        state.putBoolean(INFINITE_SCAN,infiniteScan);
        // The lists are written only in infinite mode, and onCreateView reads them only when
        // INFINITE_SCAN is true.
        if (infiniteScan) {
            ArrayList<String> barcodes = new ArrayList<>();
            ArrayList<Long> ids = new ArrayList<>();

            for(ScannedItem scannedItem : scannedItems) {
                barcodes.add(scannedItem.barcode);
                ids.add(scannedItem.id);
            }

            state.putStringArrayList(INFINITE_BARCODES,barcodes);
            // Longs.toArray unboxes the ids into the long[] that putLongArray needs.
            state.putLongArray(INFINITE_IDS,Longs.toArray(ids));
        }
    }

    @Override
    public void handleResult(Result rawResult) {
        // Handles the barcode immediately; keeps scanning when in infinite scan mode

        if(infiniteScan && infiniteHeld) {
            // Hold off
            mScannerView.resumeCameraPreview(this);

        } else {

            // The count only goes up when the host is an alternateScannerActivity, and other hosts
            // skip it.
            if (getActivity() instanceof alternateScannerActivity) {
                ((alternateScannerActivity) getActivity()).incrementCount();
            }

            // beep if needed
            if (beep) {
                try {
                    // MediaPlayer.create returns null when it cannot build a player. The resulting
                    // exception is caught below, so a failed beep never stops the scan.
                    MediaPlayer mPlayer = MediaPlayer.create(getContext(), R.raw.beep);
                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // Each beep gets its own player, so it is released once it has played.
                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    mPlayer.start();
                } catch (Exception e) {
                    Log.w("altScannerFragment", "Failed to make tone", e);
                }
            }

            //vibrate if needed
            if(vibrate) {
                vibrator.vibrate(mApplication.getAppContext(), 150);

            }

            // A toast is shown only for single scans, so a fast bulk session doesn't pile up
            // toasts.
            handleBarcode(rawResult.getText(), !infiniteScan);

            // Close the scanner after a single scan
            if (!infiniteScan) {
                // In single-scan mode the first result ends the screen.
                getActivity().finish();

            } else {

                // If the limit has been reached, then the user will be notified immediately and there
                //  is no point in continuing.
                if (lpDB.getInstance().limitReached()) {
                    limitReached dialog = new limitReached();
                    dialog.show(getActivity().getFragmentManager(), "..");

                    // Stop the camera on this screen
                    mScannerView.stopCamera();

                    // Fall through to setting held state
                }

                // The hold is set before the preview resumes, so a result delivered straight away
                // is already dropped.
                infiniteHeld = true;
                mScannerView.resumeCameraPreview(this);

                // Put some delay in here to prevent against dupe scans
                Handler handler = new Handler();
                // After 500 ms the hold clears and results are handled again. The Handler posts to
                // the looper of the thread that created it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            infiniteHeld = false;

                        } catch (Exception e) {
                            Log.w("altScannerFragment", "Failed to resume scanner", e);
                        }
                    }
                }, 500);



            }

        }
    }

    /**
     * Infinite scanning support class
     *
     * Pairs a barcode with its row in the local database.
     *
     */
    class ScannedItem {
        /**
         * Both values must be present, because nulls would break the save path: Longs.toArray
         * cannot unbox a null id.
         */
        public ScannedItem(String barcode, Long id) {
            if (barcode == null) {
                throw (new NullPointerException("barcode cannot be null"));
            } else if (id == null) {
                throw (new NullPointerException("id cannot be null"));
            }

            this.barcode = barcode;
            this.id = id;
        }

        /**
         * Holds the scanned text and the id of the local row it was stored in, which handleBarcode
         * uses to find repeats.
         */
        String barcode;
        Long id;

    }

    /**
     * Add the scanned barcode as a product
     *
     * @param barcode : barcoded number
     * @param toastUser : show the barcode in a toast
     */
    public void handleBarcode(String barcode, Boolean toastUser) {
        Log.i("altScannerFragment", "handleBarcode " + barcode);

        // Send via bluetooth
        mApplication.getInstance().sendBarcodeViaBluetooth(barcode);

        // Sending over Bluetooth and the optional toast happen for every barcode, before any
        // database work.
        if(toastUser) {
            Toast.makeText(mApplication.getAppContext(),barcode,Toast.LENGTH_SHORT).show();
        }

        // See if this barcode is already in the cart
        if(alternateScannerActivity.cartOverride) {

            // Iterate through the cart, find match
            List<Product> cartProducts = lpDB.getInstance().getAllNonDeletedProductsFromLocation(Product.STORAGE_SHOP_LIST);

            // This is a linear scan of the shopping list. The first product with the same barcode
            // gets count + 1 and the method returns, so no second row is made.
            for(Product lookup : cartProducts) {
                if(lookup.barCode.equals(barcode)) {

                    lookup.count += 1;
                    lpDB.getInstance().updateProduct(lookup);

                    Log.i("altScannerFragment","Found matching cart product, incrementing count..");
                    return;

                }
            }

            // Fall-through
            Log.i("altScannerFragment","Couldn't find cart product already in cart, adding first one");
            // Carry on with regular scan (will place in cart)

        } else if(infiniteScan) {
            // Repeated barcodes in this session increment the count of their existing row

            for(ScannedItem lookup : scannedItems) {
                // In an infinite session, a repeat reloads its row by the stored id and adds one.
                // A barcode first added from a local match with count 1 reaches count 3 after two
                // more scans.
                if(lookup.barcode.equals(barcode)) {

                    Product toUpdate = lpDB.getInstance().getProductByProductID(lookup.id.toString());
                    toUpdate.count += 1;
                    lpDB.getInstance().updateProduct(toUpdate);

                    return;
                }

            }

            // No existing match in this group, fall through to regular scan
        }

        // The path from here on runs only for a barcode that wasn't handled above as a repeat.
        Product theProduct = lpDB.getInstance().getProductByBarCode(barcode);

        // If a product is found
        if (theProduct != null && (!theProduct.name.equals(""))) {
            // Both timestamps are reset and count is set to 1, so the stored copy is a new entry
            // rather than an edit of the old one.
            theProduct.lastModified = clock.YYYYMMDDHHMMSS();
            theProduct.creationDate = clock.YYYYMMDDHHMMSS();
            theProduct.count = 1;

            // Transfer suggested expiry
            theProduct.generateExpiryFromSuggestedExpiry();

            // Deleted flags are turned back into live ones: FLAG_DELETED becomes FLAG_NORMAL and
            // FLAG_DELETED_NO_NAME becomes FLAG_NO_NAME. The other listed flags, and any flag not
            // listed, are kept as they are.
            if(    theProduct.flags == lpDB.FLAG_NO_NAME
                    || theProduct.flags == lpDB.FLAG_DELETED_NO_NAME
                    || theProduct.flags == lpDB.FLAG_ATTENTION_ITEM
                    || theProduct.flags == lpDB.FLAG_ATTENTION_GIVEN
                    || theProduct.flags == lpDB.FLAG_DELETED
                    ) {

                if(theProduct.flags == lpDB.FLAG_DELETED_NO_NAME) {
                    theProduct.flags = lpDB.FLAG_NO_NAME;
                } else if(theProduct.flags == lpDB.FLAG_DELETED) {
                    theProduct.flags = lpDB.FLAG_NORMAL;
                }

            }

            // Cart scans go to the shopping list
            if(alternateScannerActivity.cartOverride) {
                // Cart scans always go to the shopping list, and other scans go to the product's
                // suggested location.
                theProduct.location = Product.STORAGE_SHOP_LIST;

            } else {
                theProduct.location = theProduct.suggestedLocation;
            }

            // Unlock for saving
            theProduct.beingEdited = false;

            // In infinite mode the new row id is kept, so later scans of this barcode increment
            // this row instead of adding another.
            if(!infiniteScan) {
                lpDB.getInstance().addProduct(theProduct, true, true);
            } else {
                long id = lpDB.getInstance().addProductRetrieveID(theProduct, true, true,null);
                scannedItems.add(new ScannedItem(barcode,id));
            }

        } else {

            // Not known locally: look the barcode up online if a connection is available

            ConnectivityManager CM = (ConnectivityManager) mApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no network, which takes the offline
            // branch.
            NetworkInfo activeNetwork = CM.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                Log.e("altScannerFragment", "Scan did not get a product name from localDB, trying online..");

                final String ARG_NORMAL_SCAN = "S";
                final String ARG_OVER_LIMIT_SCAN = "L";

                // The argument passed to productGet is chosen by whether the local database limit
                // has been reached.
                String getterArg;
                if (lpDB.getInstance().limitReached()) {
                    getterArg = ARG_OVER_LIMIT_SCAN;
                } else {
                    getterArg = ARG_NORMAL_SCAN;
                }

                productGet productGetter;
                // Cart scans and single scans hand productGet only the barcode. An infinite
                // non-cart scan first stores a placeholder, so a row id exists at once for
                // counting repeats while the lookup runs.
                if(alternateScannerActivity.cartOverride || (!infiniteScan)) {
                    // No local placeholder here
                    productGetter = new productGet(mApplication.getAppContext(), false, getterArg, barcode);
                    if(alternateScannerActivity.cartOverride) {
                        productGetter.shoppingListOverride = true;
                    }

                } else {
                    // The placeholder is flagged FLAG_NO_NAME and stored with the barcode, and its
                    // id goes to the lookup.
                    Product placeHolder = new Product("Place-Holder");
                    placeHolder.barCode = barcode;
                    placeHolder.flags = lpDB.FLAG_NO_NAME;

                    // Store a placeholder locally first and hand its id to the lookup
                    long id = lpDB.getInstance().addProductRetrieveID(placeHolder,false,true,null);

                    productGetter = new productGet(mApplication.getAppContext(), false, getterArg, barcode,id);
                    scannedItems.add(new ScannedItem(barcode,id));

                }

                // The thread pool executor lets several lookups run at once. The default serial
                // executor would queue them behind each other during bulk scanning.
                productGetter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

            } else {
                Log.i("stockList", "scan couldn't get a product name locally and no internet available.");
                // With no network, a nameless FLAG_NO_NAME row with count 1 is stored, so the scan
                // is never lost.
                Product lastGotProduct = new Product("");
                lastGotProduct.barCode = barcode;
                lastGotProduct.flags = lpDB.FLAG_NO_NAME;
                lastGotProduct.count = 1;

                // Only cart scans set a location here, and other offline rows keep the Product
                // default.
                if(alternateScannerActivity.cartOverride) {
                    lastGotProduct.location = Product.STORAGE_SHOP_LIST;
                }

                lastGotProduct.creationDate = clock.YYYYMMDDHHMMSS();

                // Add the barcode in any circumstance

                if(infiniteScan && (!alternateScannerActivity.cartOverride)) {
                    // Cart scans are left out of scannedItems because cart repeats are matched
                    // through the shopping list instead.
                    Long id = lpDB.getInstance().addProductRetrieveID(lastGotProduct,false,false,null);
                    scannedItems.add(new ScannedItem(barcode,id));
                } else {
                    lpDB.getInstance().addProduct(lastGotProduct, false, false);
                }

            }
        }
    }

    public void setupFormats() {
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        // A null or empty selection becomes every index 0 to n-1 of ALL_FORMATS, so decoding is
        // never set up with no formats.
        if(mSelectedIndices == null || mSelectedIndices.isEmpty()) {
            mSelectedIndices = new ArrayList<Integer>();
            for(int i = 0; i < ZXingScannerView.ALL_FORMATS.size(); i++) {
                mSelectedIndices.add(i);
            }
        }

        for(int index : mSelectedIndices) {
            formats.add(ZXingScannerView.ALL_FORMATS.get(index));
        }
        // The view may be missing when this is called, and the selection is still kept for later
        // use.
        if(mScannerView != null) {
            mScannerView.setFormats(formats);
        }
    }

    /**
     * Switch the torch and remember its state
     *
     * @param state : boolean result of torch switch at the parent
     */
    public void setTorch(boolean state) {
        // mFlash is updated as well, so the torch state survives onResume and a saved instance
        // state.
        mScannerView.setFlash(state);
        mFlash = state;
    }

    /**
     * Switch to the first front or back camera
     *
     * @param state : boolean for front on or back off
     */
    public void setUseFront(boolean state) {

        // Cameras are checked in index order, and the first one facing the wanted way is started
        // and remembered in mCameraId. If none matches, the current camera stays as it is.
        int cameraCount = 0;

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();

        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);

            if (state) {
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mScannerView.stopCamera();
                    mScannerView.startCamera(i);
                    mCameraId = i;
                    return;
                }
            } else {
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    mScannerView.stopCamera();
                    mScannerView.startCamera(i);
                    mCameraId = i;
                    return;
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is released whenever the fragment leaves the foreground, and onResume starts
        // it again.
        mScannerView.stopCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mScannerView.stopCamera();
        // The view reference is dropped at destroy, and a later onCreateView builds a new view.
        mScannerView = null;
    }
}
