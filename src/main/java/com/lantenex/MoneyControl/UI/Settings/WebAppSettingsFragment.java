/*
 * Settings page for connecting to and synchronizing with the web app. It shows connection state,
 * credentials, server host and sync options, and refreshViews reads all of them from the
 * WebAppSyncManager singleton. onCreateView binds the views and listeners, applies an optional new
 * username from the arguments and ends with refreshViews. onResume reads the two flag arguments.
 * While a next sync time is known, a one-second Timer keeps redrawing an auto-sync countdown on
 * the checkbox label. The fragment registers with EventBus in onCreate and unregisters in
 * onDestroy, and ScheduleStateTask events trigger the same countdown refresh.
 */
package com.lantenex.MoneyControl.UI.Settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.Model.DropboxSync;
import com.lantenex.MoneyControl.Common.Model.WebAppSyncManager;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.UI.Common.WebAppSyncActivity;
import com.lantenex.util.DateUtils;
import com.lantenex.util.ServiceError;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WebAppSettingsFragment extends BaseSettingsFragment implements TextWatcher
{
    /**
     * These keys name the entries that newInstance puts in the arguments bundle; onCreateView and
     * onResume read them back.
     */
    private static final String WEBAPP_SETTINGS_ONLY_KEY = "WEBAPP_SETTINGS_ONLY_KEY";
    private static final String BACK_ON_START_SYNC_KEY = "BACK_ON_START_SYNC_KEY";
    private static final String NEW_USERNAME_KEY = "NEW_USERNAME_KEY";

    /**
     * Non-null only while a countdown is running. refreshAutoSyncHint creates it lazily and
     * cancels it once there is no next sync time or no activity.
     */
    private Timer refreshTimer;

    /**
     * Counts taps on the server label. It is reset in onCreateView and on every fifth tap.
     */
    private int tapCount;

    private TextView statusLabel;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private TextView serverLabel;
    private Button connectionButton;
    private Button syncButton;

    private CheckBox syncReceiptsCheckBox;
    private CheckBox autoSyncCheckBox;
    private CheckBox wifiOnlyCheckBox;

    /**
     * Taken from the arguments in onResume. When true, the sync and log buttons finish the host
     * activity instead of opening WebAppSyncActivity.
     */
    private boolean backOnStartSync;

    /**
     * Called from refreshViews, from EventBus events and every second from the Timer's own thread.
     * That is why the view work is posted to the UI thread.
     */
    private void refreshAutoSyncHint()
    {
        // Once the fragment is detached, there is no activity to post to, so the timer stops
        // itself here instead of ticking on.
        if(getActivity() == null)
        {
            if(refreshTimer != null)
            {
                refreshTimer.cancel();
                refreshTimer = null;
            }

            return;
        }

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A tick posted just before the fragment was detached finds it gone.
                if(!isAdded())
                {
                    return;
                }

                int hours = WebAppSyncManager.getInstance().getSyncIntervalHours();
                // The label is rebuilt from the localized hint on every tick before the countdown
                // is appended, so the suffix never piles up.
                autoSyncCheckBox.setText(String.format(getString(R.string.LOC_Sync_AutoSyncHint), hours));

                Date nextSyncDate = WebAppSyncManager.getInstance().getNextSyncTime();
                if(nextSyncDate != null)
                {
                    // time holds the whole seconds left, printed as minutes:seconds without an
                    // hour field. For example, 125 s gives 125/60 = 2 and 125%60 = 5, shown as
                    // (02:05), and 3725 s shows as (62:05). Locale.US keeps the digits ASCII.
                    long time = (nextSyncDate.getTime() - DateUtils.now().getTime()) / 1000;
                    autoSyncCheckBox.setText(String.format(Locale.US, "%s (%02d:%02d)",autoSyncCheckBox.getText(), time / 60, time % 60));

                    // Only one timer is ever started, because later ticks find it non-null. With a
                    // delay of 0, the first tick runs at once and re-enters this method.
                    if(refreshTimer == null)
                    {
                        refreshTimer = new Timer();

                        refreshTimer.scheduleAtFixedRate(new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                refreshAutoSyncHint();
                            }
                        }, 0, 1000);
                    }
                }
                else if(refreshTimer != null)
                {
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
            }
        });
    }

    public WebAppSettingsFragment()
    {
        titleResId = R.string.LOC_WebApp_WebAppSync;
    }

    public static WebAppSettingsFragment newInstance()
    {
        // Default page: all flags are off and there is no username, so no arguments bundle is set.
        return newInstance(false, false, null);
    }

    public static WebAppSettingsFragment newInstance(boolean webAppOnlySettingsPage, boolean backOnStartSync, String newUsername)
    {
        WebAppSettingsFragment fragment = new WebAppSettingsFragment();

        // The bundle stays null unless some flag or username is given. getArguments() can
        // therefore return null, and every reader checks for that.
        Bundle bundle = null;

        if(webAppOnlySettingsPage)
        {
            bundle = new Bundle();
            bundle.putBoolean(WEBAPP_SETTINGS_ONLY_KEY, true);
        }

        if(backOnStartSync)
        {
            if(bundle == null)
            {
                bundle = new Bundle();
            }

            bundle.putBoolean(BACK_ON_START_SYNC_KEY, true);
        }

        if(newUsername != null)
        {
            if(bundle == null)
            {
                bundle = new Bundle();
            }

            bundle.putString(NEW_USERNAME_KEY, newUsername);
        }

        if(bundle != null)
        {
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    private void showAlert(int titleResId, int messageResId)
    {
        // The OK button has no listener, so tapping it only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(titleResId));
        builder.setMessage(getString(messageResId));
        builder.setPositiveButton(R.string.LOC_Common_OK, null);
        builder.show();
    }

    /**
     * Replaces the settings container with the given page and pushes it on the back stack, so Back
     * returns here. A null page does nothing. The action bar gets an up arrow and, for a
     * SettingsSection, that page's title.
     */
    private void showFragment(Fragment fragment)
    {
        if(fragment != null)
        {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
            transaction.replace(R.id.settings_fragmentsContainer, fragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();

            if(getActivity() != null && getActivity().getActionBar() != null)
            {
                getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

                if(fragment instanceof SettingsSection)
                {
                    getActivity().getActionBar().setTitle(((SettingsSection)fragment).getTitleResId());
                }
            }
        }
    }

    private void startSyncActivity(boolean autoStart)
    {
        Intent syncActivityIntent = new Intent(getActivity(), WebAppSyncActivity.class);
        // The sync button passes true and the log button false, so WebAppSyncActivity knows
        // whether to start syncing at once.
        syncActivityIntent.putExtra("AUTOSTART_SYNC_EXTAR", autoStart);
        startActivity(syncActivityIntent);
    }

    private void refreshViews()
    {
        // Every shown value comes from WebAppSyncManager. While connected, the credential fields
        // are dimmed to 0.6 alpha and locked, and only then is the sync button enabled.
        boolean connected = WebAppSyncManager.getInstance().isConnected();
        statusLabel.setText(connected ? getString(R.string.LOC_Common_Connected) : getString(R.string.LOC_Common_NotConnected));

        float alpha = connected ? 0.6f : 1.0f;

        // The watcher is removed while the text is set, so this programmatic update does not reach
        // onTextChanged and write the values back to the manager.
        usernameEdit.removeTextChangedListener(this);
        usernameEdit.setText(WebAppSyncManager.getInstance().getUsername());
        usernameEdit.addTextChangedListener(this);
        usernameEdit.setAlpha(alpha);
        usernameEdit.setEnabled(!connected);

        passwordEdit.removeTextChangedListener(this);
        passwordEdit.setText(WebAppSyncManager.getInstance().getPassword());
        passwordEdit.addTextChangedListener(this);
        passwordEdit.setAlpha(alpha);
        passwordEdit.setEnabled(!connected);

        connectionButton.setText(connected ? getString(R.string.LOC_Common_Disconnect) : getString(R.string.LOC_Common_Connect));
        syncButton.setEnabled(connected);

        String serverFormat = getString(R.string.LOC_Sync_Server) + ": " + WebAppSyncManager.getInstance().getServerHost();

        serverLabel.setText(serverFormat);
        syncReceiptsCheckBox.setChecked(WebAppSyncManager.getInstance().isSyncAttachments());

        // setChecked fires the auto-sync listener only when the state changes, and that listener
        // writes back the same value.
        autoSyncCheckBox.setChecked(WebAppSyncManager.getInstance().isAutoSync());
        // Enabling before checking matters. When auto-sync is off, the Wi-Fi box is already
        // disabled when it is unchecked, so its listener leaves the stored Wi-Fi setting alone.
        wifiOnlyCheckBox.setEnabled(WebAppSyncManager.getInstance().isAutoSync());
        wifiOnlyCheckBox.setChecked(WebAppSyncManager.getInstance().isAutoSync() && WebAppSyncManager.getInstance().isWifiOnly());

        refreshAutoSyncHint();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment__settings__webapp, container, false);

        Button infoButton = (Button)view.findViewById(R.id.webapp_settings_infoButton);

        infoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WebAppInfoFragment infoFragment = new WebAppInfoFragment();
                showFragment(infoFragment);
            }
        });

        statusLabel = (TextView)view.findViewById(R.id.webapp_settings_statuslabel);
        serverLabel = (TextView)view.findViewById(R.id.webapp_settings_serverLabel);
        usernameEdit = (EditText)view.findViewById(R.id.webapp_settings_usernameEdit);
        passwordEdit = (EditText)view.findViewById(R.id.webapp_settings_passwordEdit);

        tapCount = 0;

        // Five taps on the server label open the server settings while not connected
        serverLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                tapCount++;

                // The counter resets on every fifth tap even when connected, so the server page
                // needs five fresh taps later.
                if(tapCount == 5)
                {
                    tapCount = 0;

                    if(!WebAppSyncManager.getInstance().isConnected())
                    {
                        WebAppServerFragment fragment = new WebAppServerFragment();
                        showFragment(fragment);
                    }
                }
            }
        });

        connectionButton = (Button)view.findViewById(R.id.webapp_settings_connectionButton);

        connectionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Disconnecting only resets the manager's sync state and redraws; no server call
                // is made.
                if(WebAppSyncManager.getInstance().isConnected())
                {
                    WebAppSyncManager.getInstance().resetSyncState();
                    refreshViews();
                }
                else
                {
                    // A web app connection is not started while Dropbox sync is connected; the
                    // user only gets a hint.
                    if(DropboxSync.getInstance().isConnected())
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.LOC_Common_Hint));
                        builder.setMessage(getString(R.string.LOC_Sync_Msg_DropboxHint));
                        builder.setNeutralButton(R.string.LOC_Common_OK, null);
                        builder.show();
                    }
                    else
                    {
                        // The button is disabled and a non-cancelable progress dialog is shown, so
                        // no second authenticate can start before the callback re-enables the
                        // button.
                        connectionButton.setEnabled(false);

                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(getString(R.string.LOC_Common_Connecting));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);
                        progressDialog.show();

                        WebAppSyncManager.getInstance().authenticate(new WebAppSyncManager.SyncCallback()
                        {
                            @Override
                            public void onResult(boolean success, ServiceError error)
                            {
                                // A result that arrives after the page was rotated or left finds
                                // the fragment detached, its activity and the dialog gone.
                                if(!isAdded())
                                {
                                    return;
                                }

                                progressDialog.dismiss();
                                connectionButton.setEnabled(true);

                                // refreshViews runs on both success and failure, so the status
                                // label and the connect button text match the result.
                                refreshViews();

                                if(success)
                                {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(getString(R.string.LOC_Common_Connected));
                                    builder.setMessage(getString(R.string.LOC_Sync_Msg_Connection));
                                    builder.setNeutralButton(R.string.LOC_Common_OK, null);
                                    builder.show();
                                }
                                else
                                {
                                    // Each listed code maps to a localized message. For example,
                                    // 2002, 2005 and 1002 give the authentication-failed text, and
                                    // 2001 adds the try-again text. A null error, or any code not
                                    // listed, leaves errMsg null, so no dialog is shown.
                                    String errMsg = null;
                                    if (error != null) {
                                        switch (error.getCode()) {
                                            case 2002:
                                            case 2005: {
                                                errMsg = getString(R.string.LOC_Sync_Msg_Connection_AuthenticationFailed);
                                                break;
                                            }
                                            case 2004: {
                                                errMsg = getString(R.string.LOC_Sync_Msg_Connection_TimeDifference);
                                                break;
                                            }
                                            case 2006: {
                                                errMsg = getString(R.string.LOC_Sync_Msg_Connection_NoSubsctiption);
                                                break;
                                            }
                                            case 2001: {
                                                errMsg = String.format("%s %s", getString(R.string.LOC_Sync_Msg_Connection_HTTPError),
                                                        getString(R.string.LOC_Msg_TryAgainOrContactSupport));
                                                break;
                                            }
                                            case 2003:
                                            case 2007:
                                            case 2008: {
                                                errMsg = String.format("%s %s", getString(R.string.LOC_Sync_Msg_Connection_TechnicalError),
                                                        getString(R.string.LOC_Msg_TryAgainOrContactSupport));
                                                break;
                                            }
                                            case 1001: {
                                                errMsg = String.format("%s %s", getString(R.string.LOC_Sync_Msg_Connection_SaltHTTPError),
                                                        getString(R.string.LOC_Msg_TryAgainOrContactSupport));
                                                break;
                                            }
                                            case 1002: {
                                                errMsg = getString(R.string.LOC_Sync_Msg_Connection_AuthenticationFailed);
                                                break;
                                            }
                                        }
                                    }
                                    if (errMsg != null && errMsg.length() > 0) {
                                        // error is non-null here because errMsg is only set inside
                                        // the error check. The suffix shows the outer and inner
                                        // codes, with -1 when there is no inner error; for
                                        // example, 2004 with no inner error ends in "Code
                                        // 2004/-1".
                                        int errCode = error.getCode();
                                        int innerErrCode = -1;
                                        if (error.getInnerError() != null) {
                                            innerErrCode = error.getInnerError().getCode();
                                        }
                                        errMsg = String.format(Locale.US, "%s\n\nCode %d/%d", errMsg, errCode, innerErrCode);

                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle(getString(R.string.LOC_Sync_Msg_ConnectionError));
                                        builder.setMessage(errMsg);
                                        builder.setNeutralButton(R.string.LOC_Common_OK, null);
                                        builder.show();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });

        syncButton = (Button)view.findViewById(R.id.webapp_settings_syncButton);

        syncButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The manual sync is requested first. Then the host activity either finishes and
                // returns to its caller, or opens WebAppSyncActivity with autostart on.
                WebAppSyncManager.getInstance().synchronizeManually();

                if(backOnStartSync)
                {
                    getActivity().finish();
                }
                else
                {
                    startSyncActivity(true);
                }
            }
        });

        Button showLogButton = (Button)view.findViewById(R.id.webapp_settings_showLogButton);

        showLogButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Shows the log without starting a sync, or just finishes when this page was
                // opened to start a sync from elsewhere.
                if(backOnStartSync)
                {
                    getActivity().finish();
                }
                else
                {
                    startSyncActivity(false);
                }
            }
        });

        syncReceiptsCheckBox = (CheckBox)view.findViewById(R.id.webapp_settings_syncReceiptsCB);

        syncReceiptsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The attachment option goes to AppSettings directly, while the other options go
                // through WebAppSyncManager.
                AppSettings.setSyncAttachments(isChecked);
            }
        });

        autoSyncCheckBox = (CheckBox)view.findViewById(R.id.webapp_settings_autoSyncCB);

        autoSyncCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Turning auto-sync on re-enables the Wi-Fi box and restores its stored value.
                // Turning it off unchecks the box without touching the stored value, because the
                // box is disabled first.
                WebAppSyncManager.getInstance().setAutoSync(isChecked);
                wifiOnlyCheckBox.setEnabled(isChecked);
                wifiOnlyCheckBox.setChecked(isChecked && WebAppSyncManager.getInstance().isWifiOnly());
            }
        });

        wifiOnlyCheckBox = (CheckBox)view.findViewById(R.id.webapp_settings_wifiOnlyCB);

        wifiOnlyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Changes made while the box is disabled come from code, not the user, so they are
                // not stored.
                if(wifiOnlyCheckBox.isEnabled())
                {
                    WebAppSyncManager.getInstance().setWifiOnly(isChecked);
                }
            }
        });

        Button resetSyncDateButton = (Button)view.findViewById(R.id.webapp_settings_restSyncDateButton);

        resetSyncDateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only local sync data is cleared here; the views are not redrawn.
                WebAppSyncManager.getInstance().clearLocalData();
            }
        });

        Bundle arguments = getArguments();
        // A new username is stored only while not connected, and an alert reports either outcome.
        // This runs each time the view is created, so returning to this page from the back stack
        // repeats it.
        String newUsername = arguments != null ? arguments.getString(NEW_USERNAME_KEY) : null;

        if(newUsername != null)
        {
            if(WebAppSyncManager.getInstance().isConnected())
            {
                showAlert(R.string.LOC_WebApp_WebAppSync, R.string.LOC_Sync_Msg_WebApp_AutoAddUser_Conntected);
            }
            else
            {
                WebAppSyncManager.getInstance().setUsername(newUsername);
                showAlert(R.string.LOC_WebApp_WebAppSync, R.string.LOC_Sync_Msg_WebApp_AutoAddUser_Success);
            }
        }

        // Runs last, after all listeners are attached and the username is applied, so every view
        // is bound and shows the stored values.
        refreshViews();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Pairs with the unregister in onDestroy. EventBus delivers ScheduleStateTask events to
        // the onEvent method below.
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy()
    {
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // ignore
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // A change to either field saves both: the username trimmed, the password exactly as
        // typed.
        WebAppSyncManager.getInstance().setUsername(usernameEdit.getText().toString().trim());
        WebAppSyncManager.getInstance().setPassword(passwordEdit.getText().toString());
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // ignore
    }

    public void onEvent(WebAppSyncManager.ScheduleStateTask event)
    {
        // Events may arrive off the main thread, so the refresh is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                refreshAutoSyncHint();
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Bundle arguments = getArguments();
        // Each flag counts as false when there are no arguments.
        boolean webAppOnlySettings = arguments != null && arguments.getBoolean(WEBAPP_SETTINGS_ONLY_KEY);
        boolean dropboxHintShown = AppSettings.isDropboxHintShown();

        if(webAppOnlySettings && !dropboxHintShown)
        {
            // This hint flag is shared with WebAppInfoFragment, so whichever page shows the hint
            // first suppresses it on the other.
            AppSettings.setDropboxHintShown(true);

            showAlert(R.string.LOC_Common_Hint, R.string.LOC_WebApp_DropboxAvailableHint);
        }

        // backOnStartSync is set only here, so clicks handled before the first onResume see false.
        backOnStartSync = arguments != null && arguments.getBoolean(BACK_ON_START_SYNC_KEY);
    }
}
