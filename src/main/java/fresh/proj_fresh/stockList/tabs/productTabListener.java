package fresh.proj_fresh.stockList.tabs;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;

import fresh.proj_fresh.R;

/**
 * Puts its tab's productTabFragment into the tab wrapper's container when the tab is selected.
 * The fragment's view is built again each time, so it reads the newly selected location.
 */
public class productTabListener implements ActionBar.TabListener {

    private Fragment fragment;

    public productTabListener(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        ft.replace(R.id.fragment_container, fragment);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
