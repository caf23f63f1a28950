/*
 * Hosts the settings screens in one fragment container. On first creation, intent extras can open
 * one screen directly: account details, Dropbox, or the web app screen (which one depends on
 * AppSettings.isSupported). Otherwise the nested SettingsFragment menu opens. That menu builds
 * titled list sections in code. Tapping an item replaces the container with the matching screen on
 * the back stack, turns on the action bar's up arrow and shows that screen's title. Back and up
 * pop the stack. When the pop returns to the menu, they reset the action bar to the plain Settings
 * title without the up arrow.
 */
package com.lantenex.MoneyControl.UI.Settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.Model.enums.GroupingType;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.UI.Auxillary.ExpandableListView;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;
import com.lantenex.MoneyControl.Utils.PasscodeLock.PasscodeManager;
import com.lantenex.MoneyControl.Utils.PasscodeLock.PasscodeSetupFragment;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends FragmentActivity
{
    /**
     * The check runs before super pops the stack. A count of 1 means the single pushed screen is
     * leaving and the menu, which was added without a back stack entry, comes back, so its title
     * and up arrow are reset. At a count of 0 nothing is reset, and super leaves the activity.
     */
    @Override
    public void onBackPressed()
    {
        if (getSupportFragmentManager().getBackStackEntryCount() == 1 && getActionBar() != null)
        {
            getActionBar().setDisplayHomeAsUpEnabled(false);
            getActionBar().setTitle(R.string.LOC_Common_Settings);
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        MoneyFormat.setupDialogWindow(this, false, 75, 900, 0);

        setContentView(R.layout.activity__settings);

        // Screens are added only on a fresh start. After recreation, the fragment manager restores
        // the fragments already added, and adding them again would stack a second copy.
        if (savedInstanceState == null)
        {
            // Get settings parameters from intent.
            Intent intent = getIntent();

            // Each flag is false when the intent or the extra is missing. They are checked in the
            // order account, Dropbox, web app, so if several are set, the first one wins.
            boolean onlyAccount = (intent != null) && intent.getBooleanExtra("ACCOUNT_SETTINGS_ONLY_EXTRA", false);
            boolean onlyDropbox = (intent != null) && intent.getBooleanExtra("DROPBOX_SETTINGS_ONLY_EXTRA", false);
            boolean onlyWebApp = (intent != null) && intent.getBooleanExtra("WEBAPP_SETTINGS_ONLY_EXTRA", false);
            // The sync flag and the user name are used only by the web app settings screen below.
            boolean onSyncStart = (intent != null) && intent.getBooleanExtra("WEBAPP_SETTINGS_BACK_ON_SYNC_EXTRA", false);
            String setUserName = (intent != null) ? intent.getStringExtra("WEBAPP_SETTINGS_SET_USERNAME_EXTRA") : null;

            // Check for custom settings.
            if (onlyAccount)
            {
                BookingDetailsFragment f = BookingDetailsFragment.newInstance(GroupingType.Account);
                // Direct-entry screens are added without a back stack entry and the up arrow stays
                // off, so Back closes the activity instead of showing the menu.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.settings_fragmentsContainer, f)
                        .commit();

                if (getActionBar() != null)
                    getActionBar().setTitle(f.getTitleResId());
            }
            else if (onlyDropbox)
            {
                DropboxSettingsFragment f = DropboxSettingsFragment.newInstance();
                getSupportFragmentManager().beginTransaction()
                    .add(R.id.settings_fragmentsContainer, f)
                    .commit();

                if (getActionBar() != null)
                    getActionBar().setTitle(f.getTitleResId());
            }
            else if (onlyWebApp)
            {
                // When this returns false, an info screen is shown in place of the web app
                // settings.
                if (AppSettings.isSupported())
                {
                    WebAppSettingsFragment f = WebAppSettingsFragment.newInstance(true, onSyncStart, setUserName);
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.settings_fragmentsContainer, f)
                            .commit();

                    if (getActionBar() != null)
                        getActionBar().setTitle(f.getTitleResId());
                }
                else
                {
                    WebAppInfoFragment f = new WebAppInfoFragment();
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.settings_fragmentsContainer, f)
                            .commit();

                    if (getActionBar() != null)
                        getActionBar().setTitle(f.getTitleResId());
                }
            }
            else
            {
                // Default: show settings panel.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.settings_fragmentsContainer, new SettingsFragment())
                        .commit();
            }
        }
    }

    /**
     * This and the following lifecycle overrides only call super and add no behaviour of their
     * own.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow is handled like Back and pops the screen pushed by showFragment.
        if (item.getItemId() == android.R.id.home)
        {
            getSupportFragmentManager().popBackStack();

            // popBackStack is queued rather than run at once, so the count read here still
            // includes the screen being left. A count of 1 therefore means the menu is about to
            // return.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1 && getActionBar() != null)
            {
                getActionBar().setDisplayHomeAsUpEnabled(false);
                getActionBar().setTitle(R.string.LOC_Common_Settings);
            }

            // Returning true marks the up press as handled, so it is not passed on to super.
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Builds the settings menu as five titled sections stacked in listContainer. Each section is a
     * list whose position 0 is the title header, so item positions in the click handlers start at
     * 1.
     */
    public static class SettingsFragment extends Fragment
    {
        private LinearLayout listContainer;

        private ExpandableListView basicSettingsList;
        private ExpandableListView bookingList;
        private ExpandableListView syncList;
        private ExpandableListView exportList;
        /**
         * Keeps the current security list so that refreshSecuritySection can remove exactly that
         * view before adding its replacement.
         */
        private ExpandableListView securityList;

        /**
         * Creates one section list: a header TextView with the title on a dark blue background,
         * then one row per string resource in the given order. With no ids the section has only
         * its header.
         */
        private ExpandableListView createSection(int titleResId, int... settingResIds)
        {
            Resources res = getResources();
            // Padding is converted from dp to pixels for the screen density. For example, 10 dp
            // becomes 20 px at density 2.0, and 20 dp becomes 40 px.
            int smallPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, res.getDisplayMetrics());
            int largePadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, res.getDisplayMetrics());

            ExpandableListView list = new SettingsExpandableListView(getActivity());
            list.setPadding(0, 0, 0, largePadding);

            // Add dark blue header.
            TextView title = new TextView(getActivity());
            title.setPadding(smallPadding, smallPadding, smallPadding, smallPadding);
            title.setBackgroundColor(res.getColor(R.color.mc_dark_blue));
            title.setTextSize(18);
            title.setTextColor(Color.WHITE);
            title.setText(getString(titleResId));
            // The header takes position 0, so the first setting row has position 1 in click
            // callbacks.
            list.addHeaderView(title);

            // Set section content.
            List<String> settingItems = new ArrayList<String>();

            if (settingResIds != null && settingResIds.length > 0)
                for (int id: settingResIds)
                    settingItems.add(getString(id));

            list.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.listitem__settings, settingItems));
            list.setExpanded(true);

            return list;
        }

        /**
         * Rebuilds the security section from the passcode store's enabled state. When it is
         * enabled, the rows are change and remove; otherwise the only row is create. The old view
         * is removed first and the new one is appended to the end of listContainer, so it stays
         * last only because every other section is added before the first call.
         */
        private void refreshSecuritySection()
        {
            if (securityList != null)
                listContainer.removeView(securityList);

            if (PasscodeManager.getInstance().getStore().isEnabled())
            {
                securityList = createSection(R.string.LOC_Common_Security,
                        R.string.LOC_Passcode_ChangeCodeButton,
                        R.string.LOC_Passcode_RemovePasscode);
            }
            else
            {
                securityList = createSection(R.string.LOC_Common_Security,
                        R.string.LOC_Passcode_CreatePasscode);
            }

            // Position 1 gives the same action whether its row reads change or create.
            securityList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Position 1 is change or create, depending on state. Both open the setup
                    // fragment. Position 2 (remove) goes to the removal confirmation, and the
                    // header at position 0 does nothing.
                    if (position == 1)
                    {
                        // Show passcode fragment.
                        PasscodeSetupFragment f = new PasscodeSetupFragment();
                        showFragment(f);
                    }
                    else if (position == 2)
                    {
                        // Disable passcode.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.LOC_Common_ConfirmDelete);
                        builder.setMessage(R.string.LOC_Passcode_ConfirmDeletePasscode);
                        builder.setPositiveButton(R.string.LOC_Common_OK, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The passcode is set to null, then the section is rebuilt from
                                // the store's enabled state and a short deactivation notice is
                                // shown.
                                PasscodeManager.getInstance().getStore().setPasscode(null);

                                refreshSecuritySection();
                                Toast.makeText(getActivity(), R.string.LOC_Passcode_Deactivated, Toast.LENGTH_SHORT).show();
                            }
                        });
                        builder.setNegativeButton(R.string.LOC_Common_Cancel, null);
                        builder.show();
                    }
                }
            });

            listContainer.addView(securityList);
        }

        /**
         * Replaces the container's current screen with the given one and records the change on the
         * back stack, so Back or up returns to the menu. A null fragment does nothing; that
         * happens when a click matches no case, such as a tap on a header.
         */
        private void showFragment(Fragment fragment)
        {
            if (fragment != null)
            {
                FragmentTransaction tr = getFragmentManager().beginTransaction();

                // The arguments are enter, exit, and the pair played in reverse when the stack is
                // popped.
                tr.setCustomAnimations(
                        R.anim.enter_from_right,
                        R.anim.exit_to_left,
                        R.anim.enter_from_left,
                        R.anim.exit_to_right
                );
                tr.replace(R.id.settings_fragmentsContainer, fragment);

                tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                tr.addToBackStack(null);

                tr.commit();

                // Shows the up arrow and, for SettingsSection screens, the screen's own title. The
                // activity's back and up handlers undo this when the menu returns.
                if ((getActivity() != null) && (getActivity().getActionBar() != null))
                {
                    getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

                    if (fragment instanceof SettingsSection)
                        getActivity().getActionBar().setTitle(((SettingsSection)fragment).getTitleResId());
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View mainView = inflater.inflate(R.layout.fragment__settings, container, false);

            // Sections are appended in their on-screen order: basic, booking, sync, export and
            // backup, then security last.
            listContainer = (LinearLayout)mainView.findViewById(R.id.settings_listContainer);

            // ------------ Basic settings list
            basicSettingsList = createSection(R.string.LOC_Common_BasicSettings,
                R.string.LOC_Settings_DefaultValuesEntries,
                R.string.LOC_Settings_BudgetSettings);

            basicSettingsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // The header at position 0 leaves f null, which showFragment ignores.
                    BaseSettingsFragment f = null;
                    switch (position) {
                        case 1:
                            f = new DefaultValuesFragment();
                            break;
                        case 2:
                            f = new BudgetSettingsFragment();
                            break;
                    }

                    // Show settings in list.
                    showFragment(f);
                }
            });

            listContainer.addView(basicSettingsList);

            // ------------ Booking list
            bookingList = createSection(R.string.LOC_Common_BookingDetails,
                R.string.LOC_Common_Currencies,
                R.string.LOC_Common_Categories,
                R.string.LOC_Common_Accounts,
                R.string.LOC_Common_Persons,
                R.string.LOC_Common_Groups);

            bookingList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    BaseSettingsFragment f = null;
                    // Positions 1 to 5 follow the order of the resource ids passed to
                    // createSection above. Changing one order without the other opens the wrong
                    // screen.
                    switch (position) {
                        case 1:
                            f = new CurrencySettingsFragment();
                            break;
                        case 2:
                            f = BookingDetailsFragment.newInstance(GroupingType.Category);
                            break;
                        case 3:
                            f = BookingDetailsFragment.newInstance(GroupingType.Account);
                            break;
                        case 4:
                            f = BookingDetailsFragment.newInstance(GroupingType.Person);
                            break;
                        case 5:
                            f = BookingDetailsFragment.newInstance(GroupingType.Group);
                            break;
                    }

                    // Show settings in list.
                    showFragment(f);
                }
            });

            listContainer.addView(bookingList);

            // ----- Synchronization list
            syncList = createSection(R.string.LOC_Settings_SyncSection,
                    R.string.LOC_Common_WebApp,
                    R.string.LOC_Dropbox_Dropbox);
            syncList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    BaseSettingsFragment f = null;
                    switch (position)
                    {
                        case 1:
                            // Chooses the same way as the direct web app entry in onCreate:
                            // settings when AppSettings.isSupported() is true, otherwise the info
                            // screen.
                            f = AppSettings.isSupported() ?
                                    WebAppSettingsFragment.newInstance() :
                                    new WebAppInfoFragment();
                            break;
                        case 2:
                            f = DropboxSettingsFragment.newInstance();
                            break;
                    }

                    // Show settings in list.
                    showFragment(f);
                }
            });

            // Add sync section.
            listContainer.addView(syncList);

            // -------- Export and backup list
            exportList = createSection(R.string.LOC_Common_ExportAndBackup,
                    R.string.LOC_Settings_AutomaticBackup,
                    R.string.LOC_Common_CSVExport,
                    R.string.LOC_Settings_DeleteAllData);
            exportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    BaseSettingsFragment f = null;
                    // Position 1 opens the backup screen, 2 the CSV export and 3 data deletion,
                    // matching the row order above.
                    switch (position)
                    {
                        case 1:
                            f = new AutoBackupFragment();
                            break;
                        case 2:
                            f = new CsvExportFragment();
                            break;
                        case 3:
                            f = new DeleteDataFragment();
                            break;
                    }

                    // Show settings in list.
                    showFragment(f);
                }
            });

            // Add export and backup section.
            listContainer.addView(exportList);

            // -------- Security list
            // Note: security section has to be rebuild so we do this in extra call!
            refreshSecuritySection();

            return mainView;
        }
    }
}
