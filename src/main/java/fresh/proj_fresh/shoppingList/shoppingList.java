/*
 * Shows the shopping cart, built from the non-deleted products stored at location 4. It merges
 * rows that share a barcode, splits them by suggested location into fridge, freezer and cupboard
 * lists, and shows each list in its own expandable section. A single tap selects one product and
 * opens a contextual action bar to edit, bin or move it; a long press toggles a persisted
 * "checked" flag that the bulk menu actions and the selected-cost total read. When prices are
 * enabled, a background task sums the costs and fills a bottom bar, whose text survives recreation
 * through the saved instance state.
 */
package fresh.proj_fresh.shoppingList;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.aakira.expandablelayout.ExpandableLayoutListener;
import com.github.aakira.expandablelayout.ExpandableWeightLayout;

import fresh.proj_fresh.R;
import fresh.proj_fresh.mApplication;
import fresh.proj_fresh.products.EditProductActivity;
import fresh.proj_fresh.products.Product;
import fresh.proj_fresh.settings.clock;
import fresh.proj_fresh.settings.localDB.settingsLocalDB;
import fresh.proj_fresh.shoppingList.dialogs.confirmRemove;
import fresh.proj_fresh.shoppingList.dialogs.modCartProduct;
import fresh.proj_fresh.shoppingList.addItem.addItem;
import fresh.proj_fresh.shoppingList.dialogs.shareCartList;
import fresh.proj_fresh.shoppingList.dialogs.transferAllToStockList;
import fresh.proj_fresh.shoppingList.dialogs.transferToStockList;
import fresh.proj_fresh.shoppingList.objects.listAdapter;
import fresh.proj_fresh.shoppingList.outOfStockPage.outOfStock;
import fresh.proj_fresh.stockList.objects.productLists;
import fresh.proj_fresh.stockList.stockList;
import fresh.proj_fresh.utils.NavStackHandler;
import fresh.proj_fresh.utils.database.localDB.MoveProductActivity;
import fresh.proj_fresh.utils.database.localDB.dialogs.limitReached;
import fresh.proj_fresh.utils.database.localDB.lpDB;
import fresh.proj_fresh.utils.globalRefresh;
import fresh.proj_fresh.utils.navDrawer.navDrawer;
import fresh.proj_fresh.utils.pending.pendingUIHandler;
import fresh.proj_fresh.utils.scanner.alternateScannerActivity;

import java.util.ArrayList;
import java.util.List;

public class shoppingList extends Activity
{

	/**
	 * Set in onCreate to the most recently created instance, so other code can reach this screen
	 * through a static reference.
	 */
	public static Context cartContext;

	/**
	 * Its two lists are replaced with new empty lists on every onCreate; in this class they are
	 * read only to log their sizes when the list is cleared.
	 */
	public static productLists theDummy = new productLists();

	/**
	 * Inflated on the first refresh only; later refreshes reuse this root, so setContentView runs
	 * once and pendingUIHandler always gets the same view.
	 */
	private View theView;

	/**
	 * Assigned on every refresh; onSaveInstanceState and handleCostLongs depend on it, and
	 * onCreate calls refresh before either can run.
	 */
	private RelativeLayout bottomBarCost;

	/**
	 * Rebuilt on every refresh. Their CARTPRODUCTS lists are what the row listeners index by
	 * position and what the bulk actions and the section titles read.
	 */
	public listAdapter fridgeAdapter;

	public listAdapter freezerAdapter;

	public listAdapter cupboardAdapter;

	/**
	 * The product picked by a single tap, which the action bar acts on; it is non-null only while
	 * that bar is meant to be open. It is cleared on pause, after any action item and when the
	 * action mode is destroyed.
	 */
	public static Product editingProduct = null;

	/**
	 * Becomes true at the end of the first refresh, so getCheckedNonWhiteSpace can tell whether
	 * the adapters exist yet.
	 */
	private Boolean wasRefreshed = false;

	/**
	 * Set at the start of every refresh and used by the tap listener to start the action mode.
	 */
	private Activity thisShopActivity;

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; the two string keys
	 * are written only while the cost bar is visible.
	 */
	private String KEY_COST_BAR_IS_VISIBLE = "costbarVis";

	private String KEY_LIST_COST = "listCost";

	private String KEY_SELECTED_COST = "selectedCost";
	protected Activity cartActivity;
	/**
	 * Handle returned by startActionMode; it is finished on pause, on a second tap of the same
	 * row, and on a long press while a product is selected.
	 */
	ActionMode mActionMode;
	/**
	 * Contextual action bar shown while a tapped product is selected; every item acts only on
	 * editingProduct.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
	{
		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.shoplist_cab, menu);
			return true;
		}

		// Called each time the action mode is shown. Always called after
		// onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Returning false tells the framework the menu was not changed, so the items inflated
			// in onCreateActionMode stay as they are.
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			boolean needsRefresh = true;
			switch (item.getItemId()) {
				case R.id.action_edit:
					Product gItem = editingProduct;
					// The edit route follows the prices setting: with prices, the full editor
					// opens; without them, a lighter dialog edits the product in place.
					if (settingsLocalDB.getInstance().getUserIsUsingPrices()) {
						Intent intent = new Intent(shoppingList.this, EditProductActivity.class);
						// The editor receives the product through a static field rather than
						// intent extras, so the field must be set before startActivity.
						EditProductActivity.product = gItem;
						shoppingList.this.startActivity(intent);
					}
					else {
						modCartProduct modCartProductDialog = new modCartProduct();
						modCartProductDialog.givenProduct = gItem;
						modCartProductDialog.show(getFragmentManager(), null);
					}
					break;
				case R.id.action_bin:
					confirmRemove removeDialog = new confirmRemove();
					// The single selected product is wrapped in a list because the confirm dialog
					// takes a list; the same dialog handles the bulk delete from the options menu.
					removeDialog.deletingCartProducts = new ArrayList<>();
					removeDialog.deletingCartProducts.add(editingProduct);
					removeDialog.show(getFragmentManager(), "some tag 911omg");
					mode.finish();
					break;
				case R.id.action_moveItem:
					Bundle b = new Bundle();
					// The product id is sent as an int under the key "kp"; Integer.parseInt throws
					// NumberFormatException if the id is not numeric text.
					b.putInt("kp", Integer.parseInt(editingProduct.id));
					Intent i = new Intent(shoppingList.this, MoveProductActivity.class);
					i.putExtras(b);
					startActivity(i);
					break;
				default:
					break;
			}

			// Clearing first and then finishing the mode also runs onDestroyActionMode, which
			// refreshes again, so the lists are redrawn with no row selected.
			editingProduct = null;
			mode.finish(); // Action picked, so close the CAB
			shoppingList.this.refresh();
			return needsRefresh;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// Reached both after an action item and when the user dismisses the bar, so the
			// selection is dropped either way.
			editingProduct = null;
			shoppingList.this.refresh();
		}
	};

	@Override
	public void onBackPressed() {
		// The navigation stack handler is told before the default back handling finishes the
		// activity.
		NavStackHandler.handleBackPress();
		super.onBackPressed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// A selection is not kept across a pause; finishing the action mode also triggers
		// onDestroyActionMode, which redraws the lists.
		editingProduct = null;
		if (mActionMode != null) {
			mActionMode.finish();
		}
	}

	@SuppressWarnings("ConstantConditions")
	public void refresh()
	{
		this.thisShopActivity = this;
		String service = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater inflater = (LayoutInflater) getSystemService(service);

		// Null only on the first call; the layout is inflated into cartViewGroup and set as the
		// content view once.
		if (theView == null) {
			ViewGroup vg = (ViewGroup) findViewById(R.id.cartViewGroup);
			theView = inflater.inflate(R.layout.activity_cart, vg);
			super.setContentView(theView);
		}

		final LinearLayout buttonToggleFridge = (LinearLayout) findViewById(R.id.buttonLinearFridge);
		final LinearLayout buttonToggleFreezer = (LinearLayout) findViewById(R.id.buttonLinearFreezer);
		final LinearLayout buttonToggleCupboard = (LinearLayout) findViewById(R.id.buttonLinearCupboard);

		final ImageView buttonToggleFridgeIcon = (ImageView) findViewById(R.id.buttonLinearFridgeIcon);
		final ImageView buttonToggleFreezerIcon = (ImageView) findViewById(R.id.buttonLinearFreezerIcon);
		final ImageView buttonToggleCupboardIcon = (ImageView) findViewById(R.id.buttonLinearCupboardIcon);

		final TextView buttonToggleFridgeText = (TextView) findViewById(R.id.buttonLinearFridgeText);
		final TextView buttonToggleFreezerText = (TextView) findViewById(R.id.buttonLinearFreezerText);
		final TextView buttonToggleCupboardText = (TextView) findViewById(R.id.buttonLinearCupboardText);

		// These listeners read the expandable layout fields at click time. The fields are assigned
		// later in this same method, so they are set before the user can tap.
		buttonToggleFridge.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (expandableRelLayoutFridge.isExpanded()) {
					expandableRelLayoutFridge.collapse();
					buttonToggleFridgeIcon.setImageResource(R.drawable.expand_icon);
				} else {
					expandableRelLayoutFridge.expand();
					buttonToggleFridgeIcon.setImageResource(R.drawable.collapse_icon);
				}
			}
		});
		buttonToggleFreezer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (expandableRelLayoutFreezer.isExpanded()) {
					expandableRelLayoutFreezer.collapse();
					buttonToggleFreezerIcon.setImageResource(R.drawable.expand_icon);
				} else {
					expandableRelLayoutFreezer.expand();
					buttonToggleFreezerIcon.setImageResource(R.drawable.collapse_icon);
				}
			}
		});
		buttonToggleCupboard.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (expandableRelLayoutCupboard.isExpanded()) {
					expandableRelLayoutCupboard.collapse();
					buttonToggleCupboardIcon.setImageResource(R.drawable.expand_icon);
				} else {
					expandableRelLayoutCupboard.expand();
					buttonToggleCupboardIcon.setImageResource(R.drawable.collapse_icon);
				}
			}
		});

		// do some stuff with pending Message

		if (pendingUIHandler.setupMessages(theView, this))
		{
			// pending message handler did something I guess
			Log.e("shoppingList", "pending UI Handler worked");
		} else
		{
			// pending message handler failed somehow I guess
			Log.e("shoppingList", "pendingUI Handler went somehow quite wrong indeed.");
		}


		// Only products that are not marked deleted are loaded, so rows merged away on an earlier
		// refresh do not come back.
		ArrayList<Product> dbCartProducts = lpDB.getInstance().getAllNonDeletedProductsFromLocation(4);

		ArrayList<Product> cartProducts = new ArrayList<>();

		// The first row seen for each barcode is kept; every later row with that barcode adds its
		// count to the kept row, which is saved, and is itself marked deleted. For example, three
		// rows for one barcode with counts 1, 2 and 3 become one row with count 6 and two deleted
		// rows.
		for (Product dbCartProduct : dbCartProducts) {
			final String barcode = dbCartProduct.barCode;
			Boolean match = false;
			for (Product product : cartProducts) {
				if (product.barCode.equals(barcode)) {
					match = true;
					break;
				}
			}
			if (match) {
				// The scan repeats here to get the kept product itself, because the first loop
				// recorded only that a match exists.
				for (Product product : cartProducts) {
					if (product.barCode.equals(barcode)) {
						lpDB.getInstance().markProductAsDeleted(dbCartProduct);
						product.count += dbCartProduct.count;
						lpDB.getInstance().updateProduct(product);
						break;
					}
				}
			} else {
				cartProducts.add(dbCartProduct);
			}
		}

		Log.e("shoppingList", "refresh occurred, num Items to display is:" + cartProducts.size());

		bottomBarCost = (RelativeLayout) findViewById(R.id.bottombar_cost_bg);

		// A new task is made on each refresh because an AsyncTask instance can run only once; the
		// thread pool executor lets it run alongside other tasks instead of queuing on the serial
		// default. It sums the merged list, so costs include products in no section.
		addUpCostsTask myCostTask = new addUpCostsTask();
		boolean usePrices = settingsLocalDB.getInstance().getUserIsUsingPrices();
		if (usePrices) {
			bottomBarCost.setVisibility(View.VISIBLE);
			myCostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cartProducts);
		}
		else {
			// Without prices the bar is hidden and no task starts, so the cost texts keep whatever
			// they last showed.
			bottomBarCost.setVisibility(View.GONE);
		}

		List<Product> dbCartFridge = new ArrayList<>();
		List<Product> dbCartFreezer = new ArrayList<>();
		List<Product> dbCartCupboard = new ArrayList<>();


		// Suggested location 1 goes to the fridge, 2 to the freezer and 3 through 10 to the
		// cupboard; any other value appears in no section, though it still counts toward the cost
		// totals.
		for (int i = 0; i < cartProducts.size(); i++)
		{
			Product theProduct = cartProducts.get(i);
			if (theProduct.suggestedLocation == 1) {
				dbCartFridge.add(theProduct);
			} else if (theProduct.suggestedLocation == 2) {
				dbCartFreezer.add(theProduct);
			} else if (theProduct.suggestedLocation > 2 && theProduct.suggestedLocation < 11) {
				dbCartCupboard.add(theProduct);
			}
		}

		dbCartFridge = listSorter.getSortedList(dbCartFridge);
		dbCartFreezer = listSorter.getSortedList(dbCartFreezer);
		dbCartCupboard = listSorter.getSortedList(dbCartCupboard);

		// These fields are looked up again on every refresh, and the toggle listeners read them
		// when clicked, so they always act on the current layouts; the listeners set here leave
		// every callback empty.
		expandableRelLayoutFridge = (ExpandableWeightLayout) findViewById(R.id.expandableLayoutFridge);
		expandableRelLayoutFridge.setListener(new ExpandableLayoutListener()
		{
			@Override
			public void onAnimationStart()
			{

			}

			@Override
			public void onAnimationEnd()
			{

			}

			@Override
			public void onPreOpen()
			{

			}

			@Override
			public void onPreClose()
			{

			}

			@Override
			public void onOpened()
			{

			}

			@Override
			public void onClosed()
			{

			}
		});

		expandableRelLayoutFreezer = (ExpandableWeightLayout) findViewById(R.id.expandableLayoutFreezer);
		expandableRelLayoutFreezer.setListener(new ExpandableLayoutListener()
		{
			@Override
			public void onAnimationStart()
			{

			}

			@Override
			public void onAnimationEnd()
			{

			}

			@Override
			public void onPreOpen()
			{

			}

			@Override
			public void onPreClose()
			{

			}

			@Override
			public void onOpened()
			{

			}

			@Override
			public void onClosed()
			{

			}
		});

		expandableRelLayoutCupboard = (ExpandableWeightLayout) findViewById(R.id.expandableLayoutCupboard);
		expandableRelLayoutCupboard.setListener(new ExpandableLayoutListener()
		{
			@Override
			public void onAnimationStart()
			{

			}

			@Override
			public void onAnimationEnd()
			{

			}

			@Override
			public void onPreOpen()
			{

			}

			@Override
			public void onPreClose()
			{

			}

			@Override
			public void onOpened()
			{

			}

			@Override
			public void onClosed()
			{

			}
		});

		// The drawer is wired only when the layout holds drawer_layout; otherwise drawerToggle
		// stays null, and every later use of it checks for null.
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		if (drawerLayout != null) {
			if (getActionBar() != null) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
			// The two zeros are passed as the open and close description resource ids.
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0)
			{

				@Override
				public void onDrawerClosed(View view) {
					super.onDrawerClosed(view);
					// Invalidating the options menu makes onCreateOptionsMenu run again whenever
					// the drawer opens or closes.
					invalidateOptionsMenu();
					syncState();
				}

				@Override
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
					invalidateOptionsMenu();
					syncState();
				}
			};

			drawerLayout.setDrawerListener(drawerToggle);

			if (getActionBar() != null) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
				getActionBar().setHomeButtonEnabled(true);
			}
		}

		navDrawer theDrawer = new navDrawer();
		theDrawer.setupDrawerMenuOptions(this, null);

		ListView listViewFridge = (ListView) findViewById(R.id.listViewFridge);
		ListView listViewFreezer = (ListView) findViewById(R.id.listViewFreezer);
		ListView listViewCupboard = (ListView) findViewById(R.id.listViewCupboard);

		// Each adapter's CARTPRODUCTS is refilled from the sorted section list, because the row
		// listeners and bulk actions index that list by row position.
		fridgeAdapter = new listAdapter(this, dbCartFridge, usePrices);
		fridgeAdapter.CARTPRODUCTS.clear();
		fridgeAdapter.CARTPRODUCTS.addAll(dbCartFridge);

		freezerAdapter = new listAdapter(this, dbCartFreezer, usePrices);
		freezerAdapter.CARTPRODUCTS.clear();
		freezerAdapter.CARTPRODUCTS.addAll(dbCartFreezer);

		cupboardAdapter = new listAdapter(this, dbCartCupboard, usePrices);
		cupboardAdapter.CARTPRODUCTS.clear();
		cupboardAdapter.CARTPRODUCTS.addAll(dbCartCupboard);

		listViewFridge.setAdapter(fridgeAdapter);
		listViewFreezer.setAdapter(freezerAdapter);
		listViewCupboard.setAdapter(cupboardAdapter);

		setupClickListeners(listViewFridge, fridgeAdapter);
		setupClickListeners(listViewFreezer, freezerAdapter);
		setupClickListeners(listViewCupboard, cupboardAdapter);

		// The "no items" text is shown only when a section has no rows.
		if (fridgeAdapter.getCount() > 0) {
			TextView text = (TextView) findViewById(R.id.fridgeNoItemsText);
			text.setVisibility(View.GONE);
		} else {
			TextView text = (TextView) findViewById(R.id.fridgeNoItemsText);
			text.setVisibility(View.VISIBLE);
		}

		if (freezerAdapter.getCount() > 0) {
			TextView text = (TextView) findViewById(R.id.freezerNoItemsText);
			text.setVisibility(View.GONE);
		} else {
			TextView text = (TextView) findViewById(R.id.freezerNoItemsText);
			text.setVisibility(View.VISIBLE);
		}

		if (cupboardAdapter.getCount() > 0) {
			TextView text = (TextView) findViewById(R.id.cupboardNoItemsText);
			text.setVisibility(View.GONE);
		} else {
			TextView text = (TextView) findViewById(R.id.cupboardNoItemsText);
			text.setVisibility(View.VISIBLE);
		}

		fridgeAdapter.notifyDataSetChanged();
		freezerAdapter.notifyDataSetChanged();
		cupboardAdapter.notifyDataSetChanged();

		// Each title shows checked rows over all rows; for example, 2 long-pressed products out of
		// 5 in the fridge gives "Fridge  2/5".
		int fridgeCheckedSize = extractCheckedProductsFromList(fridgeAdapter.CARTPRODUCTS).size();
		int freezerCheckedSize = extractCheckedProductsFromList(freezerAdapter.CARTPRODUCTS).size();
		int cupboardCheckedSize = extractCheckedProductsFromList(cupboardAdapter.CARTPRODUCTS).size();
		int fridgeSize = fridgeAdapter.CARTPRODUCTS.size();
		int freezerSize = freezerAdapter.CARTPRODUCTS.size();
		int cupboardSize = cupboardAdapter.CARTPRODUCTS.size();
		String fridgeTitle = "Fridge" + "  " + fridgeCheckedSize + "/" + fridgeSize;
		String freezerTitle = "Freezer" + "  " + freezerCheckedSize + "/" + freezerSize;
		String cupboardTitle = "Cupboard" + "  " + cupboardCheckedSize + "/" + cupboardSize;
		buttonToggleFridgeText.setText(fridgeTitle);
		buttonToggleFreezerText.setText(freezerTitle);
		buttonToggleCupboardText.setText(cupboardTitle);

		wasRefreshed = true;
	}

	/**
	 * Wires one section's list: a tap runs the single-selection logic for the action bar, and a
	 * long press toggles the persisted checked flag.
	 */
	private void setupClickListeners(ListView givenView, final listAdapter givenAdapter)
	{
		givenView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int i, long l)
			{
				final Product tappedProduct = givenAdapter.CARTPRODUCTS.get(i);

				// Three cases: tapping another row while one is selected moves the selection and
				// keeps the bar open; tapping with nothing selected selects and opens the bar;
				// tapping the selected row again deselects it and closes the bar.
				if (editingProduct != null && !tappedProduct.id.equals(editingProduct.id)) {
					editingProduct = tappedProduct;
					refresh();
				} else if (editingProduct == null) {
					editingProduct = tappedProduct;

					mActionMode = thisShopActivity.startActionMode(mActionModeCallback);

					refresh();
				} else {
					if (editingProduct.id.equals(tappedProduct.id)) {
						editingProduct = null;
						mActionMode.finish();
						refresh();
					}
				}

				// The barcode is sent over Bluetooth only when a product is left selected, so
				// deselecting sends nothing.
				if (editingProduct != null) {
					mApplication.getInstance().sendBarcodeViaBluetooth(editingProduct.barCode);
				}
			}
		});

		givenView.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				final Product clickedCartProduct = givenAdapter.CARTPRODUCTS.get(position);

				// While a tap selection exists, a long press only ends that selection and does not
				// toggle any checked flag.
				if (editingProduct != null) {
					// if a product is being edited, stop editing it
					editingProduct = null;
					mActionMode.finish();
					refresh();
				} else if (clickedCartProduct.flags != -5) {
					// if its not white, set checked
					clickedCartProduct.beingEdited = !clickedCartProduct.beingEdited;
					lpDB.getInstance().updateProduct(clickedCartProduct);

					refresh();
				}

				// Returning true consumes the long press so the tap listener does not also fire.
				return true;
			}

		});
	}

	// makes sure the adapters are loaded before collecting checked products
	private ArrayList<Product> getCheckedNonWhiteSpace()
	{
		// A refresh runs first if none has happened yet, so the three adapters exist before they
		// are read.
		if (wasRefreshed != true)
			refresh();

		// grab all checked items across all lists.
		ArrayList<Product> checkedList = new ArrayList<>();
		checkedList.clear();

		// Checked products are gathered in fridge, freezer, cupboard order; this order is the
		// order the delete, move and move-all dialogs receive them.
		checkedList.addAll(extractCheckedProductsFromList(fridgeAdapter.CARTPRODUCTS));
		checkedList.addAll(extractCheckedProductsFromList(freezerAdapter.CARTPRODUCTS));
		checkedList.addAll(extractCheckedProductsFromList(cupboardAdapter.CARTPRODUCTS));

		return checkedList;
	}

	/**
	 * Returns a new list of the products whose beingEdited flag is set, leaving the input
	 * untouched; an empty input gives an empty list.
	 */
	private List<Product> extractCheckedProductsFromList(List<Product> products)
	{
		ArrayList<Product> checkedProducts = new ArrayList<>();
		for (int i = 0; i < products.size(); i++)
		{
			Product theProduct = products.get(i);
			if (theProduct.beingEdited)
			{
				checkedProducts.add(theProduct);
			}
		}
		return checkedProducts;
	}

	/**
	 * Null when the layout has no drawer; onPostCreate, onConfigurationChanged and
	 * onOptionsItemSelected check for this.
	 */
	private ActionBarDrawerToggle drawerToggle;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Registration and the static context fields are set before the first refresh. Refresh
		// must run before the saved state is restored, because bottomBarCost is assigned there.
		globalRefresh.registerCart(this);

		stockList.globalContext = this;

		// Both dummy lists start empty for each new instance.
		theDummy.PRODUCTS_CURRENT = new ArrayList<>();
		theDummy.PRODUCTS_CHECKED = new ArrayList<>();

		super.onCreate(savedInstanceState);

		cartActivity = this;
		cartContext = this;

		refresh();

		// Restores the cost texts saved before recreation. If prices are on, the cost task started
		// by refresh may later overwrite them with freshly computed totals.
		if (savedInstanceState != null) {
			try {
				boolean isVisible = savedInstanceState.getBoolean(KEY_COST_BAR_IS_VISIBLE);
				String selectedCostString = savedInstanceState.getString(KEY_SELECTED_COST);
				String listCostString = savedInstanceState.getString(KEY_LIST_COST);

				if (isVisible && selectedCostString != null && listCostString != null) {
					TextView costSelectedTextView = (TextView) findViewById(R.id.textview_total_cost_selected);
					TextView costListTextView = (TextView) findViewById(R.id.textView_total_cost_list);

					bottomBarCost.setVisibility(View.VISIBLE);
					costSelectedTextView.setText(selectedCostString);
					costListTextView.setText(listCostString);
				} else {
					bottomBarCost.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				Log.e("shoppingList", ex.getMessage(), ex);
			}

		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (drawerToggle != null)
			drawerToggle.syncState();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		TextView costSelectedTextView = (TextView) findViewById(R.id.textview_total_cost_selected);
		TextView costListTextView = (TextView) findViewById(R.id.textView_total_cost_list);
		// The text already on screen is saved rather than recomputed, and only while the bar is
		// visible.
		if (bottomBarCost.getVisibility() == View.VISIBLE) {
			outState.putBoolean(KEY_COST_BAR_IS_VISIBLE, true);
			outState.putString(KEY_LIST_COST, costListTextView.getText().toString());
			outState.putString(KEY_SELECTED_COST, costSelectedTextView.getText().toString());
		} else {
			outState.putBoolean(KEY_COST_BAR_IS_VISIBLE, false);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Resync the drawer toggle after a configuration change
		if (drawerToggle != null)
			drawerToggle.syncState();
	}

	/**
	 * Marks every product in the three adapters deleted on a new background thread, then asks
	 * globalRefresh to refresh. Only products shown in a section are cleared, since the loops read
	 * the adapter lists.
	 */
	private void clearShopList()
	{

		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				Log.i("shoppingList", "clearing shopping list... sizes " + theDummy.PRODUCTS_CURRENT.size() + " " + theDummy.PRODUCTS_CHECKED.size());
				for (Product p : fridgeAdapter.CARTPRODUCTS) {
					lpDB.getInstance().markProductAsDeleted(p);
				}

				for (Product p : freezerAdapter.CARTPRODUCTS) {
					lpDB.getInstance().markProductAsDeleted(p);
				}

				for (Product p : cupboardAdapter.CARTPRODUCTS) {
					lpDB.getInstance().markProductAsDeleted(p);
				}

				globalRefresh.refresh();
			}
		};

		Thread cartClearThread = new Thread(r);
		cartClearThread.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cart, menu);
		return true;
	}

	private ExpandableWeightLayout expandableRelLayoutFridge;

	private ExpandableWeightLayout expandableRelLayoutFreezer;

	private ExpandableWeightLayout expandableRelLayoutCupboard;

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// This request code must match the one both request paths in onOptionsItemSelected pass to
		// requestPermissions.
		switch (requestCode) {
			case 101010101:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// camera permission granted, open the scanner

					alternateScannerActivity.cartOverride = true;

					Intent i = new Intent(shoppingList.this, alternateScannerActivity.class);
					startActivity(i);

					finish();

				} else {
					// A denied or cancelled request, which leaves the result arrays empty, shows a
					// toast and opens nothing.
					Toast.makeText(mApplication.getAppContext(), R.string.shoppingList_noScannerPermsError, Toast.LENGTH_SHORT).show();
				}
			default:
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// The drawer toggle gets the item first, so the home button opens the drawer instead of
		// reaching the checks below.
		if ((drawerToggle != null) && (drawerToggle.onOptionsItemSelected(item))) {
			return true;
		}
		else if (id == R.id.action_share) {
			// Builds the list as plain text and offers it through the system chooser with
			// ACTION_SEND.
			shareCartList share = new shareCartList(this);
			Log.e("shoppingList", " initiated shareCartList");
			String shopList = share.generatedShoppingList();
			Log.e("shoppingList", "shop list: \n" + shopList);
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, shopList);
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, getString(R.string.shoppingList_shareShoppingListDialog_title)));

			return true;
		}
		else if (id == R.id.action_scanInItemToCart)
		{
			// When the database limit is reached, the limit dialog is shown and the scanner is not
			// opened.
			if (lpDB.getInstance().limitReached()) {
				limitReached dialog = new limitReached();
				dialog.show(getFragmentManager(), "..");
			} else {
				// With the camera permission already granted, the scanner opens at once. Otherwise
				// the user is either shown an explanation whose OK button asks again, or asked
				// directly; the answer arrives in onRequestPermissionsResult.
				int scannerPerms = android.support.v4.content.ContextCompat.checkSelfPermission(mApplication.getAppContext(), Manifest.permission.CAMERA);

				if (scannerPerms != PackageManager.PERMISSION_GRANTED) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
						new AlertDialog.Builder(shoppingList.this).setMessage(R.string.shoppingList_noScannerPermsError).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{

								// The user has seen the explanation, request the permission again.

								ActivityCompat.requestPermissions(shoppingList.this, new String[]{Manifest.permission.CAMERA}, 101010101);

							}
						}).show();

					} else {
						ActivityCompat.requestPermissions(shoppingList.this, new String[]{Manifest.permission.CAMERA}, 101010101);
					}
				}
				else {
					alternateScannerActivity.cartOverride = true;

					Intent i = new Intent(shoppingList.this, alternateScannerActivity.class);
					startActivity(i);

					finish();
				}
			}
			return true;
		}
		else if (id == R.id.action_moveAllItems) {
			// The move-all dialog receives the checked products in section order; an empty list is
			// passed on unchanged.
			ArrayList<Product> checkedProducts = getCheckedNonWhiteSpace();
			transferAllToStockList dialog = new transferAllToStockList();
			dialog.givenProducts = checkedProducts;
			dialog.show(getFragmentManager(), "blablablablala");
		}

		if (id == R.id.action_addItem)
		{
			Intent goToOutOfStock = new Intent(getBaseContext(), outOfStock.class);
			startActivity(goToOutOfStock);
			return true;
		} else if (id == R.id.action_addFromHistory)
		{
			startActivity(new Intent(getBaseContext(), addItem.class));
			return true;
		} else if (id == R.id.action_bin)
		{
			// Deletes only the long-pressed rows: with none checked, a warning is shown; otherwise
			// the confirm dialog is told these are checked items and tagged with a timestamp from
			// clock.
			ArrayList<Product> deletingCartProducts = getCheckedNonWhiteSpace();

			if (deletingCartProducts.isEmpty()) {
				// Warn the user - nothing to delete
				android.app.AlertDialog.Builder emptyWarning = new android.app.AlertDialog.Builder(this);
				emptyWarning.setTitle(getString(R.string.shoppingList_binItemDialog_noItemsSelected_title));
				emptyWarning.setMessage(getString(R.string.shoppingList_binItemDialog_noItemsSelected_message));
				emptyWarning.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{

					}
				});
				emptyWarning.show();

			} else {
				confirmRemove window = new confirmRemove();
				window.deletingCartProducts = deletingCartProducts;
				window.isRemovingChecked = true;
				String theTag = clock.YYYYMMDDHHMMSS();
				window.show(getFragmentManager(), theTag);
			}
			return true;
		} else if (id == R.id.action_moveItem)
		{
			// Grab all checked Products from all lists - then move them all at once.
			ArrayList<Product> cartProducts = getCheckedNonWhiteSpace();
			if (cartProducts.size() > 0)
			{
				Log.e("shoppingList", "cartProducts.size equals" + cartProducts.size());
				transferToStockList window = new transferToStockList();
				window.givenCartProducts = cartProducts;
				window.progress_position = 1;
				window.progress_max = cartProducts.size();
				window.givenShoppingList = this;
				window.show(getFragmentManager(), "some tag" + ")");
			} else
			{
				// Warn the user - nothing to move
				new android.app.AlertDialog.Builder(this)
						.setTitle(getString(R.string.shoppingList_moveItemDialog_noItemsSelected_title))
						.setMessage(getString(R.string.shoppingList_moveItemDialog_noItemsSelected_message))
						.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{

							}
						})
						.show();

			}
			return true;
		} else if (id == R.id.action_clear)
		{
			// The clear runs on its own thread, and the item then falls through to the superclass
			// handler below.
			clearShopList();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		// Refreshes the pending messages, then registers this activity with globalRefresh and asks
		// it to refresh, as onCreate does, so changes made in other screens or dialogs show on
		// return.
		super.onResume();
		pendingUIHandler.setupMessages(theView, this);
		globalRefresh.registerCart(this);
		globalRefresh.refresh();
	}

	@SuppressLint("SetTextI18n")
	public void handleCostLongs(ArrayList<Long> longs)
	{
		Long costList = longs.get(0);
		Long costSelected = longs.get(1);

		Log.i("shoppingList", "handleCostLongs - List:" + costList + " Selected: " + costSelected);

		bottomBarCost.setVisibility(View.VISIBLE);

		TextView costSelectedTextView = (TextView) findViewById(R.id.textview_total_cost_selected);
		costSelectedTextView.setText(Product.getDisplayablePriceForGivenValue(costSelected));

		TextView costListTextView = (TextView) findViewById(R.id.textView_total_cost_list);
		costListTextView.setText(Product.getDisplayablePriceForGivenValue(costList));
	}

	/**
	 * Sums costs off the UI thread from a snapshot list of products, then hands the two totals
	 * back to handleCostLongs on the UI thread.
	 */
	private class addUpCostsTask extends AsyncTask<ArrayList<Product>, Integer, ArrayList<Long>>
	{
		@Override
		protected ArrayList<Long> doInBackground(ArrayList<Product>[] array)
		{
			ArrayList<Product> products = array[0];

			Long costList = 0L;
			Long costSelected = 0L;

			Double tax = settingsLocalDB.getInstance().getTaxRate();

			for (int i = 0; i < products.size(); i++) {
				// Each line cost is raw price times count; lines that are zero or negative are
				// skipped entirely.
				Long price = (products.get(i).priceRAW) * (products.get(i).count);
				if (price > 0) {
					if (products.get(i).taxed) {
						// A taxed line adds the tax rate as a percentage, rounded to the nearest
						// unit; for example, price 250 with count 2 gives 500, and a rate of 20.0
						// makes it 500 + 5.0 × 20 = 600.
						price = Math.round(price + ((price / 100.0) * (tax)));
					}

					costList = costList + price;
					// A checked row adds the same taxed amount to the selected total, so the
					// selected total never exceeds the list total.
					if (products.get(i).beingEdited) {
						costSelected = costSelected + price;
					}
				}
			}

			ArrayList<Long> results = new ArrayList<>();
			results.add(costList);
			results.add(costSelected);

			return results;
		}

		@Override
		protected void onPostExecute(ArrayList<Long> longs)
		{
			// onPostExecute runs on the UI thread, which is why the views can be updated from
			// here.
			handleCostLongs(longs);
		}
	}

}
