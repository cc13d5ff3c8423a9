/*
 * Keeps one active list screen (the cart list, stock tab fragment or history fragment) and
 * refreshes it on request from any thread. A register method stores the screen and a mode code.
 * refresh() then posts a task to the main looper that reads the mode and calls that screen's
 * refresh; the cart and stock modes first call pendingUIHandler.updateTheView(). Exceptions at
 * each stage are logged, not passed to callers.
 */
package fresh.proj_fresh.utils;

import android.os.Handler;
import android.util.Log;

import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.shoppingList.addItem.tabs.history.FragmentTabHistory;
import fresh.proj_fresh.shoppingList.shoppingList;
import fresh.proj_fresh.stockList.tabs.productTabFragment;
import fresh.proj_fresh.utils.pending.pendingUIHandler;

public class globalRefresh {

    /**
     * Mode codes, compared with equals against currentlyUsing; USING_NONE means no screen is
     * registered.
     */
    private static Integer USING_HOME = 0, USING_CART= 1, USING_NONE = 2, USING_HISTORY=3;

    private static shoppingList gShoppingList = null;
    private static productTabFragment gHomeTabFragment = null;
    private static FragmentTabHistory fragTabHistory = null;

    /**
     * Null until the first register or deRegister call, so a refresh before then throws inside the
     * posted task and that task's catch logs it.
     */
    private static Integer currentlyUsing;


    /**
     * The entry point for a request to refresh the active listview.
     */
    public static void refresh(){
        try {
            // A Handler on the main looper lets callers on background threads ask for a refresh
            // that then runs on the UI thread.
            Handler mainHandler = new Handler(mApplication.getAppContext().getMainLooper());
            refresh(mainHandler);
        }catch(Exception ex){
            Log.e("globalRefresh","Exception during refresh "+ex.getMessage(),ex);
        }
    }

    /**
     * Pushes the refresh call on to the UI thread, for the active listview to refresh itself.
     * @param mainHandler handler bound to the main looper
     */
    private static void refresh(Handler mainHandler){

        Runnable uiThreadRunnable = new Runnable() {
            @Override
            public void run() {
                try{
                    // The mode is read when the task runs, not when refresh was called, so a
                    // screen registered in between is the one refreshed.
                    if (currentlyUsing.equals(USING_CART)) {
                        Log.e("globalRefresh", "refreshing shoppingList");
                        pendingUIHandler.updateTheView();
                        globalRefresh.refreshCart();
                    } else if (currentlyUsing.equals(USING_HOME)) {
                        Log.e("globalRefresh", "refreshing stockList");
                        pendingUIHandler.updateTheView();
                        globalRefresh.refreshHome();
                    } else if (currentlyUsing.equals(USING_NONE)) {
                        Log.e("globalRefresh", "refreshing none");
                        Log.i("globalRefresh","Refresh was called when no listView present");
                    } else if (currentlyUsing.equals(USING_HISTORY)) {
                        Log.e("globalRefresh", "refreshing history page");
                        globalRefresh.refreshHistory();
                    }
                }catch (Exception ex) {
                    Log.wtf("globalRefresh","Exception during refresh.. \n " + ex.getMessage(), ex);
                }
            }
        };
        try {
            mainHandler.post(uiThreadRunnable);
        }catch(Exception ex){
            Log.e("globalRefresh", "Failed run on ui thread"+ex.getMessage(),ex);
        }
    }

    //region registration of the active list
    public static void registerCart(shoppingList myShoppingList) {
        // Clearing every reference first leaves only the new screen set, matching the mode.
        deRegister();
        gShoppingList = myShoppingList;
        currentlyUsing = USING_CART;
    }

    public static void registerHomeTabFragment(productTabFragment aTabFragment){
        deRegister();
        gHomeTabFragment = aTabFragment;
        currentlyUsing = USING_HOME;
    }

    public static void registerHistory(FragmentTabHistory frag) {
        deRegister();
        fragTabHistory = frag;
        currentlyUsing = USING_HISTORY;
    }
    /**
     * After this, a refresh only logs and touches no screen.
     */
    public static void deRegister(){
        gShoppingList = null;
        gHomeTabFragment = null;
        fragTabHistory = null;
        currentlyUsing = USING_NONE;
    }
    //endregion

    //region specific-list refresh calls
    private static void refreshHome() {
        try {
            // A null or failing fragment is caught here, so the exception does not reach the
            // posted task.
            gHomeTabFragment.refresh();
        }catch(Exception e){
            Log.e("globalRefresh","refreshHome exception:",e);
        }
    }
    private static void refreshCart() {
        try {
            gShoppingList.refresh();
        }catch(Exception e){
            Log.e("globalRefresh","refreshHome exception:",e);
        }
    }
    private static void refreshHistory() {
        try {
            fragTabHistory.refresh();
        }catch(Exception e){
            Log.e("globalRefresh","refreshHistory exception: ",e);
        }
    }
    //endregion

}
