/*
 * Drives a manual sync through the WebAppSyncManager singleton, which holds all sync state; the
 * screen only reads that state and sends commands. onCreate binds the views and registers with the
 * default EventBus, and each SyncStateTask posted there makes updateViews redraw the label, the
 * button and the log. The single sync button starts a sync when idle and asks to cancel while
 * syncing. Back during a sync uses the same confirmation and closes the screen only after the user
 * confirms.
 */
package com.lantenex.MoneyControl.UI.Common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lantenex.MoneyControl.Common.Model.WebAppSyncManager;
import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;
import com.lantenex.MoneyControl.UI.Settings.SettingsActivity;

import de.greenrobot.event.EventBus;

/**
 * The manual web app sync screen: one button starts or cancels a sync, below it the sync log. With
 * "SHOW_SETTINGS_BUTTON_EXTRA" a settings button opens the web app settings, whose sync button then returns here;
 * with "AUTOSTART_SYNC_EXTAR" a sync starts at once.
 */
public class WebAppSyncActivity extends Activity implements View.OnClickListener {
	private TextView statusLabel;
	private Button syncButton;
	private Button settingsButton;
	private TextView logView;

	/**
	 * The log is refreshed in every state. When not connected, the button is disabled but keeps
	 * its last text.
	 */
	private void updateViews() {
		logView.setText(WebAppSyncManager.getInstance().getStatus());

		if (!WebAppSyncManager.getInstance().isConnected()) {
			statusLabel.setText(this.getString(R.string.LOC_Common_NotConnected));
			syncButton.setEnabled(false);
		} else {
			syncButton.setEnabled(true);

			// While connected, the button is enabled, and its text matches the branch onClick will
			// take: Cancel during a sync, start otherwise.
			if (WebAppSyncManager.getInstance().isSyncing()) {
				statusLabel.setText(this.getString(R.string.LOC_Sync_Syncing));
				syncButton.setText(this.getString(R.string.LOC_Common_Cancel));
			} else {
				statusLabel.setText(this.getString(R.string.LOC_Sync_Inactive));
				syncButton.setText(this.getString(R.string.LOC_Sync_StartSync));
			}
		}
	}

	/**
	 * During a sync, asks for confirmation first; only confirming cancels. finishActivity decides whether
	 * confirming closes the screen or only shows a toast.
	 */
	private void cancelSync(final boolean finishActivity) {
		// If the sync has already ended, nothing is shown.
		if (WebAppSyncManager.getInstance().isSyncing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.LOC_Common_Cancel);
			builder.setMessage(getString(R.string.LOC_Sync_Msg_CancelSync));
			builder.setPositiveButton(R.string.LOC_Common_OK, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					WebAppSyncManager.getInstance().cancelSync();
					// Disabled at once so a second tap does nothing until the next updateViews
					// call sets the button from the manager's state.
					syncButton.setEnabled(false);

					if (finishActivity) {
						finish();
					} else {
						Toast.makeText(WebAppSyncActivity.this, getString(R.string.LOC_Sync_Log_SyncCanceled), Toast.LENGTH_SHORT).show();
					}
				}
			});
			// This button has no listener, so it only closes the dialog and the sync keeps
			// running.
			builder.setNeutralButton(R.string.LOC_Common_Cancel, null);
			builder.show();
		}
	}

	/**
	 * EventBus finds this handler by its name and calls it on the main thread, so the views can be
	 * changed directly.
	 */
	public void onEventMainThread(WebAppSyncManager.SyncStateTask event) {
		updateViews();
	}

	@Override
	public void onBackPressed() {
		if (WebAppSyncManager.getInstance().isSyncing()) {
			cancelSync(true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View btn) {
		// Both buttons share this listener, so anything that is not the settings button is the
		// sync button.
		if (btn == settingsButton) {
			Intent intent = new Intent(this, SettingsActivity.class);
			intent.putExtra("WEBAPP_SETTINGS_ONLY_EXTRA", true);
			intent.putExtra("WEBAPP_SETTINGS_BACK_ON_SYNC_EXTRA", true);
			startActivity(intent);
		} else if (WebAppSyncManager.getInstance().isSyncing()) {
			cancelSync(false);
		} else {
			WebAppSyncManager.getInstance().synchronizeManually();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MoneyFormat.setupDialogWindow(this, false, 75, 900, 0);

		setTitle(R.string.LOC_WebApp_WebAppSync);
		setContentView(R.layout.activity__webapp_sync);

		statusLabel = (TextView)this.findViewById(R.id.webapp_sync_statuslabel);
		syncButton = (Button)this.findViewById(R.id.webapp_sync_syncButton);
		settingsButton = (Button)this.findViewById(R.id.webapp_sync_settingsButton);
		logView = (TextView)this.findViewById(R.id.webapp_sync_logTextView);

		syncButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);
		settingsButton.setVisibility(getIntent().getBooleanExtra("SHOW_SETTINGS_BUTTON_EXTRA", false) ? View.VISIBLE : View.GONE);

		// Registered until onDestroy.
		EventBus.getDefault().register(this);

		// A sync starts only when connected and not already running. A recreated activity, which
		// gets the same intent back, therefore does not start a second sync.
		if (getIntent().getBooleanExtra("AUTOSTART_SYNC_EXTAR", false) && WebAppSyncManager.getInstance().isConnected()
				&& !WebAppSyncManager.getInstance().isSyncing())
			WebAppSyncManager.getInstance().synchronizeManually();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The settings opened from here may have connected or disconnected.
		updateViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// This matches the registration in onCreate, so the bus keeps no reference to a destroyed
		// activity.
		EventBus.getDefault().unregister(this);
	}
}
