/*
 * Screen to start or cancel a Dropbox sync and follow its log. All state lives in the DropboxSync
 * singleton. This activity registers as a state listener and a log listener in onCreate and
 * removes both in onDestroy. State changes redraw the label and button through updateViews, while
 * log updates replace the log text. The single button starts a sync when idle and asks before
 * cancelling one that runs; Back does the same while syncing. An intent extra can start a sync at
 * once.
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

import com.lantenex.MoneyControl.Common.Model.DropboxSync;
import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;

public class DropboxSyncActivity extends Activity implements View.OnClickListener, DropboxSync.SyncLogListener, DropboxSync.SyncStateListener {
	private TextView statusLabel;
	private Button syncButton;
	private TextView logView;
	
	/**
	 * When not connected, the button is disabled whatever the sync state. When connected, it reads
	 * Cancel while syncing and StartSync otherwise, and the status label follows.
	 */
	private void updateViews() {
		logView.setText(DropboxSync.getInstance().getStatus());
		
		if (!DropboxSync.getInstance().isConnected()) {
			statusLabel.setText(this.getString(R.string.LOC_Common_NotConnected));
			syncButton.setEnabled(false);
		} else {
			syncButton.setEnabled(true);
			
			if (DropboxSync.getInstance().isSyncing()) {
				statusLabel.setText(this.getString(R.string.LOC_Sync_Syncing));
				syncButton.setText(this.getString(R.string.LOC_Common_Cancel));
			} else {
				statusLabel.setText(this.getString(R.string.LOC_Sync_Inactive));
				syncButton.setText(this.getString(R.string.LOC_Sync_StartSync));
			}
		}
	}
	
	/**
	 * During a sync, asks for confirmation first; only confirming cancels. finishActivity decides
	 * whether confirming closes the screen or only shows a toast.
	 */
	private void cancelSync(final boolean finishActivity) {
		if (DropboxSync.getInstance().isSyncing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.LOC_Common_Cancel);
			builder.setMessage(DropboxSyncActivity.this.getString(R.string.LOC_Sync_Msg_CancelSync));
			builder.setNegativeButton(R.string.LOC_Common_OK, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DropboxSync.getInstance().requestCancel();
					// Stays disabled until the next state change, when updateViews enables it
					// again while still connected.
					syncButton.setEnabled(false);
					
					if (finishActivity) {
					   	finish();
					} else {
						Toast.makeText(
								DropboxSyncActivity.this, 
								DropboxSyncActivity.this.getString(R.string.LOC_Sync_Log_SyncCanceled), 
								Toast.LENGTH_SHORT)
							.show();
					}
				}
			});
			// A null listener only closes the question, and the sync keeps running.
			builder.setNeutralButton(R.string.LOC_Common_Cancel, null);
			builder.show();
		}
	}

	@Override
	public void onStatusChanged(final String status) {
		// Replaces the log text with the latest status instead of appending to it.
		if (logView != null)
			logView.setText(status);
	}

	@Override
	public void onSyncingChanged(boolean isSyncing) {
		// The flag is ignored; updateViews reads the current state from the singleton again.
		updateViews();
	}
	
	@Override
	public void onBackPressed() {
		if (DropboxSync.getInstance().isSyncing()) {
			// The screen closes only if the user confirms the cancel; declining keeps both the
			// sync and the screen.
			cancelSync(true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View btn) {
		// One button serves both actions, chosen by the current sync state at the time of the
		// click.
		if (DropboxSync.getInstance().isSyncing())
			cancelSync(false);
		else
			DropboxSync.getInstance().startSync();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MoneyFormat.setupDialogWindow(this, false, 75, 900, 0);
		
		setTitle(R.string.LOC_Dropbox_Dropbox);
		setContentView(R.layout.activity__dropbox_sync);
		
		statusLabel = (TextView)this.findViewById(R.id.dropbox_sync_statuslabel);
		syncButton = (Button)this.findViewById(R.id.dropbox_sync_syncButton);
		logView = (TextView)this.findViewById(R.id.dropbox_sync_logTextView);

		syncButton.setOnClickListener(this);
		
		// Each add...Listener must be matched by a remove...Listener in onDestroy.
		DropboxSync.getInstance().addStateListener(this);
		DropboxSync.getInstance().addLogListener(this);
		
		// eventuell die Synchronisation starten
		boolean autostartFlag = false;
		Intent i = getIntent();
		
		if (i != null)
			autostartFlag = i.getBooleanExtra("AUTOSTART_SYNC_EXTAR", false);
			
		// These guards prevent a second start; for example, when the activity is recreated from
		// the same intent while a sync is still running, nothing new is started.
		if (autostartFlag && DropboxSync.getInstance().isConnected() && !DropboxSync.getInstance().isSyncing())
			DropboxSync.getInstance().startSync();
		
		// First draw; later changes arrive through the two listeners.
		updateViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Removing both listeners keeps the singleton from calling back into a destroyed activity.
		DropboxSync.getInstance().removeStateListener(this);
		DropboxSync.getInstance().removeLogListener(this);
	}
}
