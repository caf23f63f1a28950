/*
 * Runs the main screen: four swipeable pages tied one-to-one to action bar tabs, a left navigation
 * drawer that opens other screens, and a right drawer that lists entry shortcuts from the
 * database's template registry. The selected page index lives in currentPage. selectPage turns it
 * into activate and deactivate calls on the page fragments that implement PageLifecycle, and
 * onResume, onStop and onSaveInstanceState keep that state in step with the activity lifecycle.
 * Shortcut lookups wait until the database load state reaches LoadingBookings, so widget launches
 * and the shortcut list can both run before loading has finished.
 */
package com.lantenex.MoneyControl;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lantenex.MoneyControl.Common.Model.Account;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.DropboxSync;
import com.lantenex.MoneyControl.Common.Model.WebAppSyncManager;
import com.lantenex.MoneyControl.Common.Model.enums.DatabaseLoadState;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.Common.preferences.AppSettings2;
import com.lantenex.MoneyControl.UI.BookingEditor.BookingEditorLauncher;
import com.lantenex.MoneyControl.UI.BookingEditor.EditorMode;
import com.lantenex.MoneyControl.UI.Common.AboutFragment;
import com.lantenex.MoneyControl.UI.Common.DropboxSyncActivity;
import com.lantenex.MoneyControl.UI.Common.IAPActivity;
import com.lantenex.MoneyControl.UI.Common.RateReminderActivity;
import com.lantenex.MoneyControl.UI.Common.WebAppSyncActivity;
import com.lantenex.MoneyControl.UI.Reports.ReportsActivity;
import com.lantenex.MoneyControl.UI.Settings.SettingsActivity;
import com.lantenex.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Fragment references are shared between the pager adapter, onAttachFragment and selectPage, so
 * whichever path creates or restores a page fragment, selectPage can still reach it.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Page fragments implement this to learn when they become the visible page (activate) and when
     * they stop being it (deactivate). selectPage and onStop are the only callers here.
     */
    public interface PageLifecycle
    {
        void activate();
        void deactivate();
    }

    /**
     * The drawer layout that holds both side drawers. Its left list carries the navigation items
     * and its right list carries the shortcuts.
     */
    private DrawerLayout drawerLayout;
    private ListView leftDrawerList;
    private ListView rightDrawerList;
    /**
     * Links the action bar home button to the drawer layout, so the button opens and closes the
     * left drawer.
     */
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    
    /**
     * These are left drawer positions. They are not final because onCreate moves About, Rate and
     * Support up by one in legacy mode. Being static, they are shared by DrawerAdapter, the click
     * listener and every instance of this activity. In legacy mode ITEM_PURCHASE and ITEM_ABOUT
     * both equal 3, and position 3 resolves to About because the purchase branches also require
     * isLegacyMode() to be false.
     */
    private static int ITEM_SYNC = 0;
    private static int ITEM_REPORTS = 1;
    private static int ITEM_SETTINGS = 2;
    private static int ITEM_PURCHASE = 3;
    private static int ITEM_ABOUT = 4;
    private static int ITEM_RATE = 5;
    private static int ITEM_SUPPORT = 6;
    
    private ViewPager pager;
    private MainPagerAdapter pagerAdapter;

    /**
     * Index 0 to 3 of the visible page. onCreate may set it to -1 when no saved state exists, and
     * selectPage turns that into 0.
     */
    private int currentPage;
    /**
     * Each of these is set either by MainPagerAdapter.getItem or by onAttachFragment when the
     * fragment manager re-attaches restored pages. It stays null until its page has been created.
     */
    private Fragment overviewFragment;
    private Fragment bookingsFragment;
    private Fragment recurringFragment;
    private Fragment accountsFragment;

    // Navigation Drawer
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        /**
         * Compares the tapped position with the ITEM_* values in order, so the first matching
         * branch wins. Positions that match no branch still reach the delayed drawer close at the
         * end.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) 
        {
            // A connected DropboxSync takes precedence over a connected web app. When neither is
            // connected, the user is sent to the settings screen restricted to web app settings,
            // so that one can be set up.
            if (position == ITEM_SYNC) // Sync
            {
                if(DropboxSync.getInstance().isConnected())
                {
                    Intent intent = new Intent(MainActivity.this, DropboxSyncActivity.class);
                    startActivity(intent);
                }
                else if(WebAppSyncManager.getInstance().isConnected())
                {
                    Intent intent = new Intent(MainActivity.this, WebAppSyncActivity.class);
                    // Asks the web app sync screen to also show a button that leads to its
                    // settings.
                    intent.putExtra("SHOW_SETTINGS_BUTTON_EXTRA", true);
                    startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                    intent.putExtra("WEBAPP_SETTINGS_ONLY_EXTRA", true);
                    startActivity(intent);
                }
            }
            else if (position == ITEM_REPORTS) // Reports
            {
                Intent intent = new Intent(MainActivity.this, ReportsActivity.class);
                startActivity(intent);
            }
            else if (position == ITEM_SETTINGS) // Settings
            {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
            else if (position == ITEM_PURCHASE && MoneyControlApp.isLegacyMode() == false) // Purchase
            {
                Intent intent = new Intent(MainActivity.this, IAPActivity.class);
                startActivity(intent);
            }
            else if (position == ITEM_ABOUT) // About
            {
                // About is shown as a dialog fragment on top of the current page, not as a
                // separate activity.
                android.support.v4.app.FragmentTransaction transaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
                AboutFragment aboutFragment = new AboutFragment();
                aboutFragment.show(transaction, "about");
            }
            else if (position == ITEM_RATE) // Rate
            {
                // Offer the user to rate the app
                Intent intent = new Intent(MainActivity.this, RateReminderActivity.class);
                startActivity(intent);
            }
            else if (position == ITEM_SUPPORT) // Support
            {
                // Send E-Mail
            	String subject = "";
            	// The subject names the variant, so support mails from the two editions can be
            	// told apart.
            	if (MoneyControlApp.isLegacyMode())
        			subject = "MoneyControl Plus (Android)";
        		else
        			subject = "MoneyControl (Android)";
            	
            	// ACTION_SENDTO with a mailto URI matches only mail apps, not every app that can
            	// share text.
            	Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto","info@vendor.example", null));
            	intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            	// Blank lines come before the debug info, leaving room for the user to type above
            	// it.
            	intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n" + CommonUtils.getDebugInfo(MainActivity.this));
				// If no mail app is installed, the chooser launch throws
				// ActivityNotFoundException, and the user gets a toast instead of a crash.
				try {
					startActivity(Intent.createChooser(intent,
							MainActivity.this.getString(R.string.LOC_Common_SendMail)));
				}
				catch(ActivityNotFoundException anfe) {
					Toast.makeText(MainActivity.this, getString(R.string.LOC_Common_NoMailClientInstalled), Toast.LENGTH_SHORT).show();
				}
            }
            
            // Close drawer after small delay 
            new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// Runs one second after the tap on the main thread's handler. This lets the
					// launched screen or dialog appear first, and it closes the left drawer
					// whichever branch ran.
					drawerLayout.closeDrawer(Gravity.LEFT);	
				}
			}, 1000);
        }
    }

    /**
     * Sets the current selected page in all held fragments instances.
     * 
     * @param newPage
     *            The page which should be selected.
     */
    private void selectPage(int newPage) {
        // First: save for later use
        int oldPage = currentPage;

        // Second: set new page
        currentPage = newPage == -1 ? 0 : newPage;

        // Finally: update fragments
        // Overview Fragment
        if (overviewFragment != null && overviewFragment instanceof PageLifecycle) {
            // Each page fragment is activated when it becomes current, and deactivated only when
            // it was the old page and is not the new one. For example, a move from page 1 to page
            // 3 deactivates bookings, activates accounts and leaves the other two alone. Selecting
            // the same page again calls activate again without a deactivate, which onResume and
            // the shortcut dialog rely on. Fragments that do not implement PageLifecycle are
            // skipped.
            if (currentPage == 0)
                ((PageLifecycle) overviewFragment).activate();
            else if (oldPage == 0)
                ((PageLifecycle) overviewFragment).deactivate();
        }

        // Bookings Fragment
        if (bookingsFragment != null && bookingsFragment instanceof PageLifecycle) {
            // Same rule as the overview above, for page index 1.
            if (currentPage == 1)
                ((PageLifecycle) bookingsFragment).activate();
            else if (oldPage == 1)
                ((PageLifecycle) bookingsFragment).deactivate();
        }

        // RecurringBooking Fragment
        if (recurringFragment != null     && recurringFragment instanceof PageLifecycle) {
            // Same rule for page index 2.
            if (currentPage == 2)
                ((PageLifecycle) recurringFragment).activate();
            else if (oldPage == 2)
                ((PageLifecycle) recurringFragment).deactivate();
        }

        // Accounts
        if (accountsFragment != null && accountsFragment instanceof PageLifecycle) {
            // Same rule for page index 3.
            if (currentPage == 3)
                ((PageLifecycle) accountsFragment).activate();
            else if (oldPage == 3)
                ((PageLifecycle) accountsFragment).deactivate();
        }
    }
    /**
     * Shows the dialog for a single shortcut. Its callback decides whether the visible page is
     * refreshed or the shortcut editor is opened.
     */
    private void showShortcutBox(final Account account)
    {
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ShortcutDialog dialog = ShortcutDialog.newInstance(account);
        dialog.setListener(new ShortcutDialog.ShortcutListener()
        {
            @Override
            public void onShortcutAction(final Account _shortcut, final boolean refreshUI, final boolean edit)
            {
                // refreshUI takes precedence over edit. It closes the shortcut drawer and
                // re-selects the current page, which calls activate on that page's fragment again
                // so it can reload.
                if (refreshUI) {
                    drawerLayout.closeDrawer(Gravity.RIGHT);
                    selectPage(currentPage);
                } else if (edit) {
                    // Reached only when refreshUI is false and edit is true. When both are false,
                    // the dialog result is ignored.
                    openShortcutEditor(_shortcut);
                }
            }
        });
        dialog.show(transaction, "shortcutbox");
    }
    /**
     * Opens the shortcut with this GUID now, or, on a cold start from the widget, once the database
     * load has reached LoadingBookings (the shortcuts exist from then on, as ShortcutAdapter waits).
     */
    private void showShortcutWhenLoaded(final UUID guid)
    {
        // Load states are compared by their numeric codes, so any state whose code is at least
        // that of LoadingBookings counts as far enough along.
        if (DatabaseManager.peekInstance().getLoadState().getCode() >= DatabaseLoadState.LoadingBookings.getCode()) {
            Account shortcut = DatabaseManager.peekInstance().getTemplateRegistry().getById(guid);
            // A GUID that matches no shortcut in the template registry is ignored silently.
            if (shortcut != null) {
                showShortcutBox(shortcut);
            }
        } else {
            // Registers a listener that stays registered until a state at or past LoadingBookings
            // arrives. The first such state removes it.
            DatabaseManager.peekInstance().addLoadStateListener(new DatabaseLoadState.StateChangeListener() {
                @Override
                public void onStateChanged(DatabaseManager db, DatabaseLoadState newState, DatabaseLoadState oldState) {
                    if (newState.getCode() >= DatabaseLoadState.LoadingBookings.getCode()) {
                        // Removed before the lookup, so it fires at most once.
                        db.removeLoadStateListener(this);
                        // Calls back into this method, which now takes the first branch because
                        // the state has advanced, and performs the lookup.
                        showShortcutWhenLoaded(guid);
                    }
                }
            });
        }
    }
    /**
     * A null shortcut opens the editor to create a new one, which is what the add button passes. A
     * non-null shortcut opens it for editing.
     */
    private void openShortcutEditor(final Account _shortcut)
    {
        BookingEditorLauncher booking = new BookingEditorLauncher();
        booking.setListener(new BookingEditorLauncher.ChangeListener()
        {
            @Override
            public void onChangesApplied(boolean saveRequested, boolean deleteRequested, boolean recurringRequested)
            {
                // The right list has a header and footers, so getAdapter returns the wrapper. The
                // wrapped ShortcutAdapter has to be pulled out before it can be told to reload.
                ListAdapter adapter = rightDrawerList.getAdapter();

                if (adapter instanceof HeaderViewListAdapter) {
                    adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
                }

                // The list is reloaded unless the editor reports a save request without a delete
                // request.
                if ((saveRequested == false || deleteRequested) && (adapter instanceof ShortcutAdapter)) {
                    ((ShortcutAdapter) adapter).notifyDataSetChanged();
                }
            }
        });
        // Starts the editor in shortcut mode. The listener above runs when the editor reports its
        // changes.
        booking.startEditor(MainActivity.this, EditorMode.Shortcut, _shortcut);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onAttachFragment(android.support.v4.app.Fragment)
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        // Runs for every fragment the activity attaches, including those the fragment manager
        // restores after recreation. FragmentPagerAdapter reuses restored fragments by tag without
        // calling getItem, so this is where the references are set in that case.
        super.onAttachFragment(fragment);

        // Only the first instance of each page type is kept. A reference that is already set is
        // never replaced here.
        if (fragment instanceof OverviewFragment && overviewFragment == null)
            overviewFragment = (OverviewFragment) fragment;

        if (fragment instanceof BookingsFragment && bookingsFragment == null)
            bookingsFragment = (BookingsFragment) fragment;

        if (fragment instanceof RecurringsFragment && recurringFragment == null)
            recurringFragment = (RecurringsFragment) fragment;

        if (fragment instanceof AccountsFragment && accountsFragment == null)
            accountsFragment = (AccountsFragment) fragment;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	// Must run before DrawerAdapter and the click listener read the positions. With no
    	// purchase row, About, Rate and Support become 3, 4 and 5.
    	if(MoneyControlApp.isLegacyMode())
    	{
            // No purchase item: the following items move up by one
            ITEM_ABOUT = 3;
            ITEM_RATE = 4;
            ITEM_SUPPORT = 5;
    	}

    	// On tablets the orientation follows the activity behind.
    	if (getResources().getBoolean(R.bool.isTablet) == true) {
    		// Requested before super.onCreate, so the orientation rule is already set when the
    		// window is built.
    		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
    	}
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity__main);

        // Initialize pager adapter
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

        // The pager's page indices 0 to 3 match the tab order added below.
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        // Restore current page index
        currentPage = savedInstanceState != null
                ? savedInstanceState.getInt("CURRENT_PAGE_INDEX_KEY", -1)
                : -1;
        
        // Swiping keeps the tab highlight in step and runs selectPage. Together with
        // onTabSelected, the tabs and the pager each forward a selection to the other.
        pager.setOnPageChangeListener (new ViewPager.SimpleOnPageChangeListener ()
        {
        	@Override public void onPageSelected (int position)
        	{
                getActionBar ().setSelectedNavigationItem (position);
                selectPage (position);
        	}
        });

        // Initialize actionbar
        ActionBar actionBar = getActionBar();
        // Tab navigation is needed before tabs are added. The home button is enabled so the drawer
        // toggle can use it.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Create tabs
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {

            @Override
            public void onTabUnselected(
                    android.app.ActionBar.Tab tab,
                    FragmentTransaction ft) {
                // nothing to do
            }

            @Override
            public void onTabSelected(
                    android.app.ActionBar.Tab tab, FragmentTransaction ft) {
                // Tab positions equal pager indices, so tab 2 shows the recurring bookings page.
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabReselected(
                    android.app.ActionBar.Tab tab, FragmentTransaction ft) {
                // nothing to do
            }
        };

        // Add tabs
        actionBar.addTab(actionBar.newTab()
                .setText(R.string.LOC_Common_Overview)
                .setTabListener(tabListener));

        // Tabs must be added in this order: overview, bookings, recurring bookings, then accounts,
        // matching the cases in MainPagerAdapter.getItem.
        actionBar.addTab(actionBar.newTab()
                .setText(R.string.LOC_MainPage_BookingsPageTabTitle)
                .setTabListener(tabListener));

        actionBar.addTab(actionBar.newTab()
                .setText(R.string.LOC_Common_RecurringBookings)
                .setTabListener(tabListener));

        actionBar.addTab(actionBar.newTab()
                .setText(R.string.LOC_Common_Accounts)
                .setTabListener(tabListener));

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Initialize navigation drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawerList = (ListView) findViewById(R.id.left_drawer);
        rightDrawerList = (ListView) findViewById(R.id.right_drawer);

        // The scrim color dims the page content while either drawer is open.
        drawerLayout.setScrimColor(getResources().getColor(R.color.mc_drawer_scrim));

        // Zero is passed for both accessibility description resources. The open and close
        // callbacks are overridden with empty bodies.
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout,
                0, 0) {

            @Override
            public void onDrawerOpened (View view) {
            }

            @Override
            public void onDrawerClosed(View view) {
            }
        };

        // Registering the toggle as the drawer listener lets its home icon follow the drawer's
        // open and closed state.
        drawerLayout.setDrawerListener(drawerToggle);

        // Populate left drawer
        leftDrawerList.setAdapter(new DrawerAdapter(this));

        // Drawer rows are indexed by the ITEM_* values, which the listener compares against.
        leftDrawerList.setOnItemClickListener(new DrawerItemClickListener());


        // Create header
        TextView header = new TextView(this, null, R.attr.sectionsListHeaderTextViewStyle);
        header.setText(R.string.LOC_EntryShortcuts);
        // The header takes list position 0, so shortcut rows start at 1 and the click handler
        // reads the shortcut at the tapped position. Header and footers are added before
        // setAdapter. Once they exist, getAdapter returns a HeaderViewListAdapter wrapper, which
        // openShortcutEditor unwraps.
        rightDrawerList.addHeaderView(header);

        // Create add-button
        Button addButton = new Button(this, null, R.attr.sectionsListFooterButtonStyle);
        addButton.setText(R.string.LOC_EntryShortcuts_Create);
        // The add button lives in a list footer, so it scrolls with the shortcuts and opens the
        // editor for a new shortcut.
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openShortcutEditor(null);
            }
        });
        // The container centers the button within the full footer width.
        RelativeLayout addButtonContainer = new RelativeLayout(this, null, R.attr.sectionsListFooterButtonContainerStyle);
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addButtonContainer.addView(addButton, layoutParams);

        // Create footer textview
        rightDrawerList.addFooterView(addButtonContainer);
        // The footers appear in the order added: the add button first, then the hint text below
        // it.
        TextView info = new TextView(this, null, R.attr.sectionsListFooterTextViewStyle);
        info.setText(R.string.LOC_EntryShortcuts_InfoHint);
        rightDrawerList.addFooterView(info);


        // Create list
        rightDrawerList.setAdapter(new ShortcutAdapter(this));
        rightDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's header and footers carry no shortcut, so a tap on them opens nothing.
                Object shortcut = parent.getItemAtPosition(position);
                if (shortcut instanceof Account) {
                    showShortcutBox((Account) shortcut);
                }
            }
        });

        // Evaluate intent
        Intent currentIntent = getIntent();
        // Extras set by the home screen widget. A widget call with a GUID opens that shortcut, and
        // one without a GUID opens a new expense.
        Boolean isWidgetCall = currentIntent != null ? currentIntent.getBooleanExtra("is_widget_call", false) : false;
        String shortcutGUID = currentIntent != null ? currentIntent.getStringExtra("shortcutGuidID") : null;

        // Alter behaviour of fragment
        if(isWidgetCall)
        {
            // Check if the user requested a shortcut
            if(shortcutGUID != null)
            {
                // Only the full version may open shortcuts from the widget. Other versions get a
                // hint dialog that offers the purchase screen.
                if(AppSettings2.getInstance().isFullVersion())
                {
                    // Show shortcut popup as soon as the shortcuts are loaded
                    showShortcutWhenLoaded(UUID.fromString(shortcutGUID));
                }
                else
                {
                    // The user requested a shortcut but only the full version has this function
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setTitle(getString(R.string.LOC_Common_Hint));
                    dialog.setMessage(getString(R.string.LOC_ShortcutsWidgetTrialHint));
                    // Buy now opens the purchase screen. The neutral OK button has no listener and
                    // only closes the dialog.
                    dialog.setPositiveButton(getString(R.string.LOC_IAP_BuyNow), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(MainActivity.this, IAPActivity.class);
                            startActivity(intent);
                        }
                    });
                    dialog.setNeutralButton(R.string.LOC_Common_OK, null);
                    dialog.show();
                }
            }
            else
            {
                // Let user edit new booking
                BookingEditorLauncher booking = new BookingEditorLauncher();
                
                // No listener is set, so this editor's result does not update this screen
                // directly.
                booking.startEditor(this, EditorMode.NewExpense, null);
            }
        }

        // Intent called by webapp
        if (currentIntent != null && Intent.ACTION_VIEW.equals(currentIntent.getAction()))
        {
            // Only the URI with this scheme, the host webapp and the path /user, compared
            // case-insensitively, is handled. Any other VIEW intent opens just the main screen.
            Uri action = currentIntent.getData();

            if(action.getScheme().equalsIgnoreCase("primoco") &&
                    action.getHost().equalsIgnoreCase("webapp") &&
                    action.getPath().equalsIgnoreCase("/user"))
            {
                // The name query parameter is forwarded unchanged to the web app settings screen,
                // to be entered as the user name. A URI without it passes null.
                String username = action.getQueryParameter("name");

                Intent intent = new Intent(this, SettingsActivity.class);
                intent.putExtra("WEBAPP_SETTINGS_ONLY_EXTRA", true);
                intent.putExtra("WEBAPP_SETTINGS_SET_USERNAME_EXTRA", username);
                startActivity(intent);
            }
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The shortcut action always closes the left drawer and toggles the right one. Any other
        // item closes both drawers first, so a drawer is never left open over what the item opens.
        boolean handled = false;

        // Handle shortcut flyout
        if (item.getItemId() == R.id.overview_action_shortcut) {
            drawerLayout.closeDrawer(Gravity.LEFT);
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT))
                drawerLayout.closeDrawer(Gravity.RIGHT);
            else
                drawerLayout.openDrawer(Gravity.RIGHT);

            handled  = true;
        }
        else {
            // Close the drawers if anything else has been clicked
            if (drawerLayout.isDrawerOpen(Gravity.LEFT))
                drawerLayout.closeDrawer(Gravity.LEFT);

            if (drawerLayout.isDrawerOpen(Gravity.RIGHT))
                drawerLayout.closeDrawer(Gravity.RIGHT);

            // The drawer toggle gets the first chance at the item, so the home button opens the
            // left drawer. Only items the toggle does not handle go to the superclass.
            handled = drawerToggle.onOptionsItemSelected(item);
            if (handled == false)
                handled = super.onOptionsItemSelected(item);
        }

        return  handled;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPostCreate(android.os.Bundle)
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Called after state restore so the toggle's icon matches whether the drawer was restored
        // open.
        drawerToggle.syncState();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // Re-selects the current page so its fragment is activated again after onStop deactivated
        // it.
        super.onResume();

        // First: select the current page to make shure its will be activated
        selectPage(currentPage);

        // Inform user that this is his first app start
        if (AppSettings.consumeFirstAppStart())
        {
            // The welcome dialog appears whenever consumeFirstAppStart returns true. Its text
            // depends on whether the app runs in legacy mode.
            String htmlText = "";
            
            if (MoneyControlApp.isLegacyMode())
                htmlText = getString(R.string.LOC_Msg_FullVersionWelcome);
            else
                htmlText = getString(R.string.LOC_Msg_TrialVersionWelcome);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.LOC_Common_Hint);
            builder.setMessage(htmlText);
            builder.setPositiveButton(R.string.LOC_Common_OK, null);
            // The neutral button opens the support website. Any exception, including having no app
            // to view the URL, is caught and shown as a toast.
            builder.setNeutralButton(R.string.LOC_Common_OpenWebsite, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.Const_SupportURL)));
                        startActivity(intent);
                    }
                    catch(Exception ex)
                    {
                        Toast.makeText(MainActivity.this, "No application can handle this request. Please install a webbrowser", Toast.LENGTH_LONG).show();
                    }
                }
            });

            builder.show();
        }
        
        try
        {
        	// Wrapped in a catch-all, so any exception from the usage reporting call is swallowed
        	// and resume continues.
        	com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(getApplicationContext(), "YOUR_CONVERSION_ID");
        }
        catch(Exception ex)
        {
        	// do nothing
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save current fragment index
        outState.putInt("CURRENT_PAGE_INDEX_KEY", currentPage);
        // Saved under the same key that onCreate reads with a default of -1, which selectPage
        // later turns into page 0.
        super.onSaveInstanceState(outState);
    }

    
    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        // Deactivates only the current page, pairing with the activate call made by selectPage in
        // onResume.
        super.onStop();

        // Deactive current fragment
        if (currentPage == 0) {
            // The reference is null when the page has never been created, and then nothing is
            // deactivated.
            if (overviewFragment != null)
                ((PageLifecycle)overviewFragment).deactivate();
        }
        else if (currentPage == 1) {
            if (bookingsFragment != null)
                ((PageLifecycle)bookingsFragment).deactivate();
        }
        else if (currentPage == 2) {
            if (recurringFragment != null)
                ((PageLifecycle)recurringFragment).deactivate();
        }
        else if (currentPage == 3) {
            if (accountsFragment != null)
                ((PageLifecycle)accountsFragment).deactivate();
        }
    }

    /**
     * Titles are keyed by the ITEM_* positions. In legacy mode the purchase key is absent and the
     * following keys have already moved up, so the keys stay contiguous from 0. For example, there
     * are seven entries, keys 0 to 6, normally and six, keys 0 to 5, in legacy mode, so size
     * equals the row count and get(position) finds every row.
     */
    private static class DrawerAdapter extends BaseAdapter {

        private Context context;
        private SparseArray<String> titles;

        public DrawerAdapter(Context context) {
            this.context = context;

            this.titles = new SparseArray<String>();

            // The sync title is chosen once, when the adapter is built, from the DropboxSync
            // connection state at that moment.
            if (DropboxSync.getInstance().isConnected())
                this.titles.put(ITEM_SYNC, context.getString(R.string.LOC_Dropbox_Dropbox));
            else
                this.titles.put(ITEM_SYNC, context.getString(R.string.LOC_Common_WebApp));
            
            this.titles.put(ITEM_REPORTS, context.getString(R.string.LOC_ReportPage_Title));
            this.titles.put(ITEM_SETTINGS, context.getString(R.string.LOC_Common_Settings));
            
            if (MoneyControlApp.isLegacyMode() == false)
                this.titles.put(ITEM_PURCHASE, context.getString(R.string.LOC_IAP_Title));
            
            this.titles.put(ITEM_ABOUT, context.getString(R.string.LOC_Common_AboutMoneyControl));
            this.titles.put(ITEM_RATE, context.getString(R.string.LOC_Common_ReateApp));
            this.titles.put(ITEM_SUPPORT, context.getString(R.string.LOC_Common_Support));
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            // The count comes from the number of keys, which equals the highest position plus one
            // because the keys are contiguous.
            return this.titles.size();
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(final int position) {
            // Returns the title string for the row, looked up by key, since keys equal positions.
            return this.titles.get(position);
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(final int position) {
            // Row ids are the positions themselves, matching the ITEM_* values.
            return position;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(final int position, final View reuseView, final ViewGroup parent) {

            // Get view from reuse
            final View newView;
            final DrawerViewHolder holder;
            // A recycled row reuses the holder kept in its tag, so findViewById runs only when a
            // row is first inflated.
            if (reuseView == null) {
                holder = new DrawerViewHolder();
                // Inflated with a null parent, so the row is not attached here. The list attaches
                // the returned view.
                newView = ((LayoutInflater)this.context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listitem__navigationdrawer, null);

                // Populate holder
                holder.titleView = (TextView) newView.findViewById(R.id.titleTextView);
                holder.iconView = (ImageView)newView.findViewById(R.id.iconImageView);

                newView.setTag(holder);
            }
            else {
                newView = reuseView;
                holder = (DrawerViewHolder) reuseView.getTag();
            }

            // Fill the view with the data from the given source
            holder.titleView.setText(this.titles.get(position));

            // Set icon
            final int iconResID;

            // Icons follow the same branch order as the click listener. In legacy mode the
            // purchase guard makes position 3 take the About icon. The sync icon checks the
            // DropboxSync connection on every call.
            if (position == ITEM_SYNC) // Sync
            {
                if(DropboxSync.getInstance().isConnected())
                    iconResID = R.drawable.image__white__dropbox;
                else
                    iconResID = R.drawable.image__white__cloudupload;
            }
            else if (position == ITEM_REPORTS) // Reports
            {
                iconResID = R.drawable.image__white__report;
            }
            else if (position == ITEM_SETTINGS) // Settings
            {
                iconResID = R.drawable.image__white__settings;
            }
            else if (position == ITEM_PURCHASE && MoneyControlApp.isLegacyMode() == false) // Purchase
            {
                iconResID = R.drawable.image__white__cart;
            }
            else if (position == ITEM_ABOUT) // About
            {
                iconResID = R.drawable.image__white__mclogo_o;
            }
            else if (position == ITEM_RATE) // Rate App
            {
                iconResID = R.drawable.image__white__star;
            }
            else if (position == ITEM_SUPPORT) // Support
            {
                iconResID = R.drawable.image__white__support;
            }
            else
                iconResID = 0;

            // Positions with no match get resource 0, which clears the icon instead of leaving the
            // one from a recycled row.
            Drawable icon = iconResID != 0 ? context.getResources().getDrawable (iconResID) : null;
            holder.iconView.setImageDrawable(icon);

            return newView;
        }

        static class DrawerViewHolder
        {
            TextView titleView;
            ImageView iconView;
        }
    }

    /**
     * This {@link PagerAdapter} host all the {@link Fragment} which will be showed in the {@link ViewPager}.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds the four page fragments for the ViewPager, indexed in the same order as the action
         * bar tabs.
         */
        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment for the position is already
         * attached. Each call closes the left drawer. The overview and bookings fragments are
         * reused if already held, while recurring and accounts are always created fresh.
         */
        @Override
        public Fragment getItem(int pageIndex) {

            // Ensure that the left drawer is closed
            drawerLayout.closeDrawer(Gravity.LEFT);

            Fragment fragment = null;
            boolean newCreated = true;
            switch (pageIndex) {
                // The default branch serves index 0 and any index outside 1 to 3.
                default:
                    if (overviewFragment == null)
                        overviewFragment = new OverviewFragment();
                    else
                        newCreated = false;

                    fragment = overviewFragment;
                    break;

                case 1:
                    if (bookingsFragment == null)
                        bookingsFragment = new BookingsFragment();
                    else
                        newCreated = false;

                    fragment = bookingsFragment;
                    break;
                case 2:
                    recurringFragment = new RecurringsFragment();
                    fragment = recurringFragment;
                    break;
                case 3:
                    accountsFragment = new AccountsFragment();
                    fragment = accountsFragment;
                    break;
            }

            // A newly created fragment for the current page missed the earlier selectPage call
            // while its reference was null. This call activates it now. For example, a restored
            // currentPage of 2 with a freshly created recurring fragment leads to selectPage(2),
            // which calls activate on it.
            if (fragment != null && currentPage == pageIndex && newCreated)
                selectPage(currentPage);

            fragment.setArguments(new Bundle());
            return  fragment;
        }

        @Override
        public int getCount() {
            // Four pages, one per tab added in onCreate.
            return 4;
        }
    }

    /**
     * Copies the template registry into a local list for the right drawer. Rows are read from that
     * copy, not directly from the database.
     */
    private static class ShortcutAdapter extends BaseAdapter {

        private Context context;

        private List<Account> bookings;
        
        /**
         * True while a load state listener is registered, so repeated refresh calls before loading
         * ends add only one listener.
         */
        private boolean loading;

        public ShortcutAdapter(Context context) {
            this.context = context;

            this.bookings = new ArrayList<Account>();
            // The list starts empty. refresh either fills it now or once the database reaches
            // LoadingBookings.
            refresh();
        }

		private void refresh() {
			
			// Once the state code is at or past LoadingBookings, the registry is read straight
			// away through notifyDataSetChanged. Otherwise a listener waits for that state.
			if (DatabaseManager.peekInstance().getLoadState()
					.getCode() >= DatabaseLoadState.LoadingBookings.getCode())
				notifyDataSetChanged();
			else if (!loading) {
				loading = true;
				DatabaseLoadState.StateChangeListener listener = 
				new DatabaseLoadState.StateChangeListener() {

					@Override
					public void onStateChanged(final DatabaseManager instance,
							final DatabaseLoadState newState,
							final DatabaseLoadState oldState) {
						// Checks the database's current state rather than the newState argument
						// before acting.
						if (DatabaseManager.peekInstance().getLoadState()
								.getCode() >= DatabaseLoadState.LoadingBookings
								.getCode()) {
							// The listener is removed and the flag cleared before refresh, so
							// refresh takes its first branch and fills the list.
							DatabaseManager.peekInstance().removeLoadStateListener(this);
							loading = false;
							refresh();
						}
					}
				};
				DatabaseManager.peekInstance().addLoadStateListener(listener); 
			}
		}

        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            // Counts shortcuts only. The header and footers are added by the wrapping list
            // adapter.
            return bookings.size();
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(final int position) {
            // Positions here are relative to the shortcut list. The wrapper shifts them past the
            // header.
            return bookings.get(position);
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(final int position) {
            return position;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(final int position, final View reuseView, final ViewGroup parent) {

            // Get view from reuse
            final View newView;
            final ShortcutViewHolder holder;
            if (reuseView == null) {
                holder = new ShortcutViewHolder();
                newView = ((LayoutInflater)this.context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listitem__shortcut, null);

                // Populate holderW
                holder.label = (TextView) newView.findViewById(R.id.shortcutTextView);

                newView.setTag(holder);
            }
            else {
                newView = reuseView;
                holder = (ShortcutViewHolder) reuseView.getTag();
            }

            // Fill the view
            Account currentBooking = bookings.get(position);

            // The shortcut's name is the row label.
            String bookingName = currentBooking.getName();

            holder.label.setText(bookingName);

            // Load icon
            int iconId = DatabaseManager.peekInstance().getIconResId(currentBooking.getIconGuid());

            // The icon resource goes above the label text, and an id of 0 shows no drawable.
            holder.label.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);

            return newView;
        }

        /**
         * Holds the label view so recycled rows skip findViewById.
         */
        static class ShortcutViewHolder {
            TextView label;
        }

        /* (non-Javadoc)
         * @see android.widget.BaseAdapter#notifyDataSetChanged()
         */
        @Override
        public void notifyDataSetChanged() {

            // Collect bookings
            bookings.clear();

            // Each call clears the list and re-reads every registry entry in index order before
            // notifying observers. This is why the shortcut editor's listener calls this method to
            // pick up added, changed or deleted shortcuts.
            for (int i = 0; i < DatabaseManager.peekInstance().getTemplateRegistry().size(); i++) {
                Account b = DatabaseManager.peekInstance().getTemplateRegistry().getByIndex(i);
                bookings.add(b);
            }

            // Observers are told to redraw only after the list has been rebuilt, so getCount and
            // getView see the new contents.
            super.notifyDataSetChanged();
        }
    }
}
