/*
 * Gathers the local products that are pending or need attention and starts a productGet lookup for
 * each one by barcode. Each lookup is given the product id, the shared stockList dummy, a mode
 * letter and the notify flag. go can run as this AsyncTask's background work or be called directly
 * on the caller's thread. Each lookup is started with execute and is not awaited, so go returns
 * before the lookups finish.
 */
package fresh.proj_fresh.utils.database.onlineDB;

import android.os.AsyncTask;
import android.util.Log;

import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.stockList.stockList;
import fresh.proj_fresh.utils.database.localDB.lpDB;

import java.util.ArrayList;

public class backgroundUpdater extends AsyncTask<String, String, String> {

    private ArrayList<Product> unassignedProducts;
    public Boolean notify = false;
    /**
     * Chooses the letter sent with each lookup: MODE_DEFAULT_X sends "X" and any other value sends
     * "Z".
     */
    public int mode = 0;

    public static int MODE_DEFAULT_X = 0;
    public static int MODE_APP_OPEN_UPDATER = 1;

    @Override
    protected String doInBackground(String... params) {
        go();
        return null;
    }

    public void go(){
        try{
            Log.e("backgroundUpdater", "executing");

            unassignedProducts = new ArrayList<>();
            unassignedProducts.clear();
            unassignedProducts.addAll( lpDB.getInstance().getAllUniquePendingProducts());
            // Attention products are appended after the pending ones as they are, with no merging
            // of the two lists.
            unassignedProducts.addAll( lpDB.getInstance().getAllUniqueAttentionProducts());

            Log.e("backgroundUpdater", "number of unassigned products was " + unassignedProducts.size());
            if (unassignedProducts.size() != 0) {
                String modeStr = "";
                if(mode == MODE_DEFAULT_X){
                    modeStr = "X";
                }else{
                    modeStr = "Z";
                }
                for(int i = 0; i< unassignedProducts.size();i++){
                    productGet productGetter = new productGet(null, true, modeStr, unassignedProducts.get(i).barCode);
                    productGetter.silentMode = true;
                    productGetter.givenDummy = stockList.theDummy;
                    // A non-numeric id throws NumberFormatException, which lands in the catch
                    // below and ends the loop, so later products are not looked up.
                    productGetter.givenProductID = Integer.parseInt(unassignedProducts.get(i).id);
                    if(notify == true){
                        productGetter.notify = true;
                    }
                    productGetter.execute();
                }
            }
        }catch (Exception ex){
            Log.e("backgroundUpdater","Exception occured:" + ex.getMessage(),ex);
        }
    }
}
