/*
 * Shows stored shopping lists in a single-choice ListView, favourites first, and offers add, purge
 * and edit actions on the selected list through a contextual action mode. getShopItemsTask loads
 * on the thread pool, with refreshBlocked allowing one load at a time; its onPostExecute replaces
 * sortedTables and redraws through updateListViews. A RetainedFragment under the tag "history"
 * carries the selection and tables between onSaveInstanceState and onCreateView. Each row click
 * toggles the selection, redraws and commits all tables in the background.
 */
package fresh.proj_fresh.shoppingList.addItem.tabs.history;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import fresh.proj_fresh.R;
import fresh.proj_fresh.shoppingList.addItem.historyObjects.ShopTable;
import fresh.proj_fresh.utils.database.localDB.lslDB;
import fresh.proj_fresh.utils.globalRefresh;

import java.util.ArrayList;

public class FragmentTabHistory extends Fragment {

    RetainedFragment retainedFragment;
    private ArrayList<ShopTable> sortedTables;
    /**
     * Static, so one adapter is shared by every instance of this class; setupListViews replaces it
     * on each view creation, and the action-mode callback reads it.
     */
    private static listAdapter allListAdapter;
    private View theView;
    /**
     * Index in sortedTables of the selected list, or -1 when none is selected.
     */
    private int selectionPos = -1;
    private ActionMode mActionMode;
    private ShopTable selectedShopTable;
    /**
     * Stops overlapping loads; it is cleared once a load's results have been applied or failed to
     * apply.
     */
    private Boolean refreshBlocked = false;

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.history_cab, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_addItem:
                    addShopDialog addWindow = new addShopDialog();
                    Bundle args = new Bundle();
                    // The dialog receives the selected list's id as argument "id"; its result
                    // comes back through onActivityResult with request code 911.
                    args.putInt("id",selectedShopTable.getList_id());
                    addWindow.setArguments(args);
                    addWindow.setTargetFragment(FragmentTabHistory.this, 911);
                    addWindow.show(getFragmentManager(), "");
                    return true;
                case R.id.action_purge:
                    lslDB productPurger = lslDB.getInstance();

                    try{
                        // Failures are logged and swallowed, so the selection is still cleared and
                        // a global refresh still runs.
                        productPurger.markShopTableWithIdAsDeletedAndPurgeContainedShopItems(selectedShopTable.getList_id());
                        Log.i("FragmentTabHistory","ShopTable with ID "+selectedShopTable.getList_id()+" marked deleted");
                    }catch (Exception ex){
                        Log.e("FragmentTabHistory","Exception whilst deleting product from db. Going to purposely crash now to get your attention \n "+ex.getMessage(),ex);
                    }

                    selectionPos = -1;
                    mActionMode.finish();
                    globalRefresh.refresh();
                    return true;
                case R.id.action_edit:
                    editDialog window = new editDialog();
                    window.setShopList(selectedShopTable);
                    window.setTargetFragment(FragmentTabHistory.this,911);
                    window.show(getFragmentManager(),"");
                    mActionMode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs whenever the action mode ends, by any path, and clears the selected flags in
            // the shared adapter's tables.
            allListAdapter.tables = ShopTable.deselectAllTables(allListAdapter.tables);
            allListAdapter.notifyDataSetChanged();
        }
    };

    public void destroyRetainedFragment(FragmentManager fm){
        try{
            // Uses the same tag that onCreateView registers the companion under; exceptions are
            // only logged.
            retainedFragment = (RetainedFragment) fm.findFragmentByTag("history");
            if(retainedFragment != null)
                fm.beginTransaction().remove(retainedFragment).commit();

            Log.i("FragmentTabHistory","destroyed retained fragment..");
        }catch (Exception e){
            Log.i("FragmentTabHistory","Attempt to destroy fragment failed - not started yet?");
        }
    }

    public void refresh(){
        if(refreshBlocked){
            Log.e("FragmentTabHistory","Refresh attempt was attempted whilst blocked");
        }else{
            // Set before the task starts and cleared in its onPostExecute on both outcomes; a call
            // that arrives in between is logged and dropped, not queued.
            refreshBlocked = true;
            Log.i("FragmentTabHistory", "Refreshing... ");
            getShopItemsTask shopItemsTask = new getShopItemsTask();
            shopItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i("FragmentTabHistory"," -  -  - onActivityCreated - - -");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.i("FragmentTabHistory","onCreateView firing");
        super.onCreateView(inflater, container, savedInstanceState);
        sortedTables = new ArrayList<ShopTable>();
        FragmentManager fm = getFragmentManager();
        // A companion left from an earlier view restores the selection and tables, and reopens the
        // action mode if a list was selected; otherwise a new companion is added under the tag
        // "history".
        retainedFragment = (RetainedFragment) fm.findFragmentByTag("history");

        if(retainedFragment != null){
            Log.i("FragmentTabHistory","RetainedFragment was not null!");
            selectionPos = retainedFragment.selectionPos;
            selectedShopTable = retainedFragment.selectedShopTable;
            sortedTables = retainedFragment.sortedTables;
            if(selectionPos != -1){
                mActionMode = getActivity().startActionMode(mActionModeCallback);
            }
        }else{
            Log.i("FragmentTabHistory","Retained Fragment null; creating instead");
            retainedFragment = new RetainedFragment();
            fm.beginTransaction().add(retainedFragment,"history").commit();
        }

        theView = inflater.inflate(R.layout.activity_add_previous_shop, container, false);
        setupListViews();
        // Reloads from the database even when tables were restored, replacing them when the task
        // finishes; registering with globalRefresh lets other code start the same reload.
        refresh();
        globalRefresh.registerHistory(this);
        return theView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        Log.i("FragmentTabHistory","On saveinstanceState called");
        // Expects the companion registered in onCreateView to still be present. Copies the current
        // state into it and then ends the action mode.
        retainedFragment = (RetainedFragment) getFragmentManager().findFragmentByTag("history");
        retainedFragment.selectionPos = selectionPos;
        retainedFragment.selectedShopTable = selectedShopTable;
        retainedFragment.sortedTables = sortedTables;
        if(mActionMode != null) {
            mActionMode.finish();
        }
    }

    private void updateListViews(){
        Log.i("FragmentTabHistory","Updating listViews");

        // The helpers change sortedTables in place and return it, so the adapter and this fragment
        // share one list object.
        allListAdapter.tables = ShopTable.deselectAllTables(sortedTables);

        // With selectionPos -1 every row is drawn unselected; otherwise only the row at that index
        // is marked.
        if(selectionPos != -1)
            allListAdapter.tables = ShopTable.selectShopTableFromTables(sortedTables, selectionPos);
        else
            allListAdapter.tables = ShopTable.deselectAllTables(sortedTables);

        allListAdapter.notifyDataSetChanged();
    }

    private class commitChangesTask extends AsyncTask<Void,Void,Void>{
        protected Void doInBackground(Void... params) {
            Log.i("FragmentTabHistory", "Commit changes task started");

            lslDB shopDB = lslDB.getInstance();

            // Copies sortedTables on the background thread, so a later reassignment of the field
            // does not change what is saved.
            ArrayList<ShopTable> savingTables = new ArrayList<ShopTable>();
            savingTables.addAll(sortedTables);
            int failures = 0;
            Exception lastException = new IllegalArgumentException("Exception not set");
            // Up to three attempts. It sleeps 500 ms after the first failure, 1000 ms after the
            // second and 1500 ms after the third, then throws the last exception wrapped. An
            // interrupted sleep ends the task without throwing.
            while(failures < 3) {
                try {
                    shopDB.updateOrAddShopTables(savingTables);
                    // failures counts earlier failed attempts, so a first-try success logs #0.
                    Log.i("FragmentTabHistory", "Commit succeeded on attempt no #" + failures );
                    return null;
                } catch (Exception e) {
                    Log.e("FragmentTabHistory", "Failed to commit: \n" + e.getMessage(), e);
                    lastException = e;
                    failures++;
                    try {
                        Thread.sleep(failures * 500);
                    } catch (Exception e1) {
                        Log.wtf("FragmentTabHistory", "interrupted??? ");
                        return null;
                    }
                }
            }
            throw new RuntimeException(lastException);
        }

        @Override
        protected void onPostExecute(Void args){
            // Runs only when doInBackground returns, which happens on success or an interrupted
            // sleep, and triggers a global reload.
            globalRefresh.refresh();
        }
    }

    private void setupListViews(){
        ListView listViewAll = (ListView) theView.findViewById(R.id.listViewHistory);
        allListAdapter = new listAdapter(getActivity(), sortedTables);
        listViewAll.setAdapter(allListAdapter);
        listViewAll.setSelector(R.drawable.selector);
        listViewAll.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listViewAll.clearChoices();

        listViewAll.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.i("FragmentTabHistory", "history item with position " + i + " clicked");
                // Clicking an unselected row selects it and opens the action mode; clicking the
                // selected row clears the selection and closes the mode. Either way the rows are
                // redrawn and every table is committed.
                if (!(sortedTables.get(i)).isSelected()) {
                    Log.i("FragmentTabHistory", "history item was not selected - selecting " + i);
                    selectionPos = i;
                    sortedTables = ShopTable.selectShopTableFromTables(sortedTables, i);
                    mActionMode = getActivity().startActionMode(mActionModeCallback);
                    selectedShopTable = sortedTables.get(i);
                } else {
                    Log.i("FragmentTabHistory", "history item was selected " + i);
                    selectionPos = -1;
                    sortedTables = ShopTable.deselectAllTables(sortedTables);
                    mActionMode.finish();
                }
                updateListViews();

                commitChangesTask commitTask = new commitChangesTask();
                commitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 911 is the request code both dialogs receive as their target.
        if (requestCode == 911) {
            Log.i("FragmentTabHistory", "Dialog result detected..");
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("FragmentTabHistory", " > Dialog was Cancelled");
                selectionPos = -1;
                if(mActionMode != null)
                    mActionMode.finish();
                updateListViews();
            } else if (resultCode == 1) {
                Log.i("FragmentTabHistory", " > Dialog was OK'd");
                // Only clears this field; the companion stays registered in the fragment manager
                // under "history".
                retainedFragment = null; //clear stored sortedTables etc, we want to start afresh.
            }
        }
    }


    private class getShopItemsTask extends AsyncTask<Void,Void,ArrayList<ShopTable>> {

        protected ArrayList<ShopTable> doInBackground(Void... notUsedYo) {
            try {
                Log.i("FragmentTabHistory", "getting ShopItems");

                lslDB shopDB = lslDB.getInstance();

                ArrayList<ShopTable> output = new ArrayList<ShopTable>();
                // Favourites are fetched and appended first, which gives the favourites-first
                // order; any database exception yields an empty list instead of failing.
                ArrayList<ShopTable> favourites = shopDB.getShopTablesWithFavouriteValue(true);
                ArrayList<ShopTable> history = shopDB.getShopTablesWithFavouriteValue(false);

                output.addAll(favourites);
                output.addAll(history);

                return output;
            }catch (Exception ex){
                Log.e("FragmentTabHistory","Exception during getShopItemsTask: "+ex.getMessage(),ex);
                return new ArrayList<ShopTable>();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<ShopTable> shopTables){
            try {
                // Builds a new list rather than refilling the old one, so the adapter's list
                // changes only inside updateListViews; refreshBlocked is cleared on both outcomes.
                sortedTables = new ArrayList<ShopTable>();
                sortedTables.clear();
                sortedTables.addAll(shopTables);
                updateListViews();
                refreshBlocked = false;
            }catch (Exception ex){
                Log.i("fragmentTabHistory","Exception during getShopItemsTask onPostExecute \n non fatal - likely caused by screen rotation? \n "+ex.getMessage(),ex);
                refreshBlocked = false;
            }
        }
    }
}
