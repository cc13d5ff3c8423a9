/*
 * Hosts two action-bar tabs, each showing one fragment in fragment_container, and keeps the
 * selected tab across recreation. onCreate calls setupView, which reads the saved tab index and
 * builds both tabs with one addTabListener each. It adds the tabs unselected and then selects the
 * saved one, so that selection loads the matching fragment. Each listener acts only on its own tab
 * position. On deselection the listener calls handleTabDeselected, which has the tab's fragment
 * drop its retained companion, and then detaches and removes that fragment. currentFragment is
 * shared by both listeners.
 */
package fresh.proj_fresh.shoppingList.addItem;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;

import fresh.proj_fresh.R;
import fresh.proj_fresh.shoppingList.addItem.tabs.history.FragmentTabHistory;
import fresh.proj_fresh.shoppingList.addItem.tabs.oos.FragmentTabOOS;

public class addItem extends Activity{

    Fragment fragTabOOS;
    Fragment fragTabHistory;
    /**
     * Fragment last placed by the restore path of onTabSelected; shared by both listeners so the
     * next restore can save its state and hide it.
     */
    Fragment currentFragment;
    ActionBar ab;
    ActionBar.Tab tabOOS;
    ActionBar.Tab tabHistory;
    /**
     * Bundle key for the selected tab position, written in onSaveInstanceState and read back in
     * setupView.
     */
    private final String KEY_TAB_INDEX = "index";

    @Override
    protected void onSaveInstanceState(Bundle outstate){
        super.onSaveInstanceState(outstate);
        // Reads from ab, which setupView sets only when the activity has an action bar.
        outstate.putInt(KEY_TAB_INDEX,ab.getSelectedTab().getPosition());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)   {
        super.onCreate(savedInstanceState);
        setupView(savedInstanceState);
    }


    private void setupView(Bundle savedInstanceState){
        // Defaults to the first tab (position 0) when there is no saved state.
        int tab = 0;

        if(savedInstanceState != null){
            tab = savedInstanceState.getInt(KEY_TAB_INDEX);
        }

        super.setContentView(R.layout.activity_add_tab_wrapper);
        // Without an action bar there is nowhere to put tabs, so the activity logs and finishes
        // instead of building them.
        if(this.getActionBar() == null){
            Log.wtf("addItem","ActionBar was null??");
            this.finish();
        }else{
            ab = this.getActionBar();
            this.ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            ab.setTitle("Add ");

            tabOOS = this.ab.newTab().setIcon(this.getResources().getDrawable(R.drawable.ic_action_oos));
            tabHistory = this.ab.newTab().setIcon(this.getResources().getDrawable(R.drawable.ic_action_history));

            this.fragTabOOS = new FragmentTabOOS();
            this.fragTabHistory = new FragmentTabHistory();

            // Positions 0 and 1 must match the order of the addTab calls below, because each
            // listener compares them with the event's tab position.
            this.tabOOS.setTabListener(new addTabListener(this.fragTabOOS, "oos", 0));
            this.tabHistory.setTabListener(new addTabListener(this.fragTabHistory, "history", 1));

            // Both tabs are added unselected, so no selection fires while they are being built;
            // the explicit selection at the end triggers onTabSelected for the saved tab.
            this.ab.addTab(this.tabOOS, false);
            this.ab.addTab(this.tabHistory, false);

            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);

            // For example, a saved index of 1 fires onTabSelected on the history listener, which
            // places fragTabHistory in the container.
            this.ab.setSelectedNavigationItem(tab);
        }
    }

    /**
     * Tab listener bound to one fragment, a fragment-manager tag and the tab position it serves.
     * Each callback compares the event's tab position with myPos before acting.
     */
    class addTabListener implements ActionBar.TabListener {

        Fragment fragment;
        String tag;
        int myPos;


        public addTabListener(Fragment fragment, String tag,int positionInTabs) {
            this.fragment = fragment;
            this.tag = tag;
            this.myPos = positionInTabs;

            // Asks the framework to keep this fragment instance across activity recreation.
            fragment.setRetainInstance(true);
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            Log.i("addTabListener","onTabSelected ("+tab.getPosition()+")");

            if(tab.getPosition() == this.myPos) {
                Log.i("addTabListener", "Restoring Fragment with tag " + this.tag);
                // A fragment already registered under this tag selects the restore path; otherwise
                // the first-time path runs.
                Fragment restored = getFragmentManager().findFragmentByTag(tag);

                if (restored != null) {
                    Log.i("addTabListener","restored fragment w/ tag "+tag);
                    // Restore path: reattaches this fragment, then saves the state of the previous
                    // fragment and hides it, records this one as current and puts it in the
                    // container.
                    ft.attach(fragment);
                    if(currentFragment != null) {
                        getFragmentManager().saveFragmentInstanceState(currentFragment);
                        ft.hide(currentFragment);
                    }
                    currentFragment = fragment;
                    ft.replace(R.id.fragment_container, fragment);
                }else{
                    Log.i("addTabListener","new fragment?? "+tag);
                    // First-time path: only places the fragment and leaves currentFragment
                    // unchanged.
                    ft.replace(R.id.fragment_container, fragment);
                }
            }else{
                Log.i("addTabListener","not restoring fragment - not my position!");
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            Log.i("addTabListener", "onTabUnselected ("+tab.getPosition()+")");
            // Only the listener whose position matches handles the event; a mismatch, or a null
            // fragment, throws IllegalArgumentException.
            if(tab.getPosition() == this.myPos){
                // Lets the tab's fragment remove its retained companion and save state before it
                // is detached and removed below.
                handleTabDeselected(tab.getPosition());
                if(fragment != null) {
                    Log.i("addTabListener", "Fragment with tag " + this.tag + "in pos "+this.myPos+"("+tab.getPosition()+") being removed");
                    try {
                        this.fragment.onDestroy();
                        ft.detach(fragment);
                        ft.remove(fragment);
                    } catch (Exception e) {
                        Log.e("addItem", "Failed recreate fragment for tab " + this.myPos);
                    }
                }
                else
                    throw new IllegalArgumentException("No fragment to detach?");
            }else{
                throw new IllegalArgumentException("onTabUnselected fired for non listener tab");
            }
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        /**
         * Builds a new instance of the same fragment class through its no-argument constructor and
         * seeds it with the original's saved state; any failure is rethrown as a RuntimeException
         * that names the class.
         */
        private Fragment recreateFragment(Fragment f){
            try{
                Log.i("addItem","recreating fragment with tag "+f.getTag());
                Fragment.SavedState savedState = getFragmentManager().saveFragmentInstanceState(f);

                Fragment newInstance = f.getClass().newInstance();

                newInstance.setInitialSavedState(savedState);

                return newInstance;
            }
            catch (Exception e) {
                throw new RuntimeException("Cannot reinstantiate fragment " + f.getClass().getName()+" \n "+e.getMessage(), e);
            }
        }


    }

    /**
     * Maps a tab position to its fragment: 0 means fragTabOOS and any other value means
     * fragTabHistory. Each is cast to its concrete type so it can remove its retained fragment and
     * then save state into a throwaway Bundle.
     */
    void handleTabDeselected(int tabDeselected){
        if(getFragmentManager() == null)
            Log.wtf("addItem","Cannot get FragmentManager");

        if(tabDeselected == 0) {
            if(fragTabOOS != null) {
                FragmentTabOOS ftoos = (FragmentTabOOS) fragTabOOS;
                ftoos.destroyRetainedFragment(getFragmentManager());
                ftoos.onSaveInstanceState(new Bundle());
            }
        }else{
            if(fragTabHistory != null) {
                FragmentTabHistory fth = (FragmentTabHistory) fragTabHistory;
                fth.destroyRetainedFragment(getFragmentManager());
                fth.onSaveInstanceState(new Bundle());
            }
        }
    }
}
