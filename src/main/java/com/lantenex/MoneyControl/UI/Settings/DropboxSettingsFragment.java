/*
 * Manages the Dropbox connection, the sync and the encryption key stored in AppSettings. The
 * fragment registers itself as a DropboxSync state listener in onCreateView and removes itself in
 * onDestroy. Each syncing change, disconnect or finished authentication refreshes the buttons and
 * status through updateConnectionViews. Connecting takes two steps: onClick sets isConnecting and
 * starts authentication, and the next onResume finishes it. The save button is enabled only while
 * the typed key differs from the stored one.
 */
package com.lantenex.MoneyControl.UI.Settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.Model.DropboxSync;
import com.lantenex.MoneyControl.Common.Model.WebAppSyncManager;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.UI.Common.DropboxSyncActivity;

public class DropboxSettingsFragment extends BaseSettingsFragment implements DropboxSync.SyncStateListener, TextWatcher, OnClickListener {

	private TextView statusLabel;  
	private Button connectionButton;
	private Button syncButton;

	private TextView encryptionLabel;
	private EditText encryptionKeyEdit;
	private ImageButton savePasswordButton;
	
	private View rootView;
	
	/**
	 * Set when authentication starts and consumed in onResume(). It is saved under "IS_CONNECTING" so it
	 * survives recreation.
	 */
	private boolean isConnecting;
	
	/**
	 * Enables the save button only when the typed key differs from the key in AppSettings: with
	 * secret12 stored, typing secret12 disables it and secret123 enables it.
	 */
	private void updateSaveButtonState(){
		// The button is looked up after the text watcher is registered in onCreateView, so a call
		// can arrive while it is still null.
		if( savePasswordButton != null ){
			String aktPassword;
			
			aktPassword = encryptionKeyEdit.getText().toString();
			if(aktPassword == null) {
				aktPassword = "";
			}
			
			if(aktPassword.equals(AppSettings.getDropboxEncryptionKey())) {
				savePasswordButton.setEnabled(false);
			} else {
				savePasswordButton.setEnabled(true);
			}
		}
	}
	
	public DropboxSettingsFragment(){
		this.titleResId = R.string.LOC_Dropbox_Dropbox;
	}
	
	public static DropboxSettingsFragment newInstance(){
		return new DropboxSettingsFragment();
	}
	
	private void updateConnectionViews(){	
		// The watcher is removed while the stored key is written into the field, so this change
		// does not run onTextChanged; the save button state is refreshed explicitly instead.
		encryptionKeyEdit.removeTextChangedListener(this);
		encryptionKeyEdit.setText(AppSettings.getDropboxEncryptionKey());
		encryptionKeyEdit.addTextChangedListener(this);
		updateSaveButtonState();
		
		// The connect button is locked during a sync; the sync button works only while connected,
		// and its label switches between start and cancel.
		connectionButton.setEnabled(!DropboxSync.getInstance().isSyncing());
		syncButton.setEnabled(DropboxSync.getInstance().isConnected());
		
		if( !DropboxSync.getInstance().isConnected() ){
			statusLabel.setText(getString(R.string.LOC_Common_NotConnected));
			connectionButton.setText(R.string.LOC_Common_Connect);
		} else {
			statusLabel.setText(getString(R.string.LOC_Common_Connected));
			connectionButton.setText(R.string.LOC_Common_Disconnect);
		}
		
		if( !DropboxSync.getInstance().isSyncing() ){
			syncButton.setText(R.string.LOC_Sync_StartSync);
		} else {
			syncButton.setText(R.string.LOC_Common_Cancel);
		}
	}
	
	@Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        rootView = inflater.inflate( R.layout.fragment__settings__dropbox, container, false );
        
        // Initialise members
        statusLabel = (TextView)rootView.findViewById(R.id.dropbox_sync_statuslabel);
        connectionButton = (Button)rootView.findViewById(R.id.dropbox_sync_connectionButton);
        syncButton = (Button)rootView.findViewById(R.id.dropbox_sync_syncButton);
        
        encryptionLabel = (TextView)rootView.findViewById(R.id.dropbox_settings_encryptionTextView);
        encryptionKeyEdit = (EditText)rootView.findViewById(R.id.dropbox_settings_encryptionKeyEdit);
        encryptionKeyEdit.addTextChangedListener(this);
        
        savePasswordButton = (ImageButton)rootView.findViewById(R.id.dropbox_sync_savePasswordButton);
        savePasswordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick( View view ){
				
				String aktPassword;
				
				aktPassword = encryptionKeyEdit.getText().toString();
				
				// Keys of one to seven characters are refused: the field is cleared, a hint is
				// shown and nothing is stored. An empty key, or one of eight or more characters,
				// is saved, so saving an empty field stores an empty key.
				if((aktPassword.length() < 8) && (aktPassword.length() > 0)) {
					encryptionKeyEdit.setText("");
					
        	        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
                    builder.setTitle( R.string.LOC_Common_Hint );
                    builder.setMessage( getString(R.string.LOC_Dropbox_EnyryptionLenghHintMsg));

                    // Add the buttons
					
                    builder.setNeutralButton(R.string.LOC_Common_OK, null);
                    builder.show();
				} else {
					AppSettings.setDropboxEncryptionKey(aktPassword);
				}
				
				// Runs after either branch so the button reflects the cleared field or the newly
				// saved key.
				updateSaveButtonState();
			}
		});        
        
        connectionButton.setOnClickListener(this);
        syncButton.setOnClickListener(this);
        
        encryptionLabel.setText(getString(R.string.LOC_Common_Encryption) + " " + getString(R.string.LOC_Dropbox_EnyryptionLenghHint));
        
        // Add as sync listener
        DropboxSync.getInstance().addStateListener(this);
        updateConnectionViews();
        
        return rootView;
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	isConnecting = false;
    	
    	// Restores the flag saved in onSaveInstanceState().
    	if( savedInstanceState != null ){
    		isConnecting = savedInstanceState.getBoolean("IS_CONNECTING", false);
    	}
    }

	@Override
	public void onSyncingChanged( boolean newValue ){
		updateConnectionViews();
	}
	
	@Override
	public void afterTextChanged( Editable s ){
		
	}

	@Override
	public void beforeTextChanged( CharSequence s, int start, int count, int after ){}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putBoolean("IS_CONNECTING", isConnecting);
	}
	
	@Override
	public void onClick( View view ){
		// Serves both the connect and the sync button, which it tells apart by view id.
		if( view.getId() == R.id.dropbox_sync_connectionButton ){
			if( DropboxSync.getInstance().isConnected() ){
				DropboxSync.getInstance().disconnect();
				updateConnectionViews();
			} else {
				// While the web app sync is connected, Dropbox is not connected; only a hint is
				// shown.
				if( WebAppSyncManager.getInstance().isConnected() ){
	        		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
	                builder.setTitle( getString(R.string.LOC_Common_Hint) );
	                builder.setMessage( getString(R.string.LOC_Sync_Msg_PrivateCloudHint) );
	                builder.setNeutralButton(R.string.LOC_Common_OK, null);
	                builder.show();
				} else {
					// Set before authenticating so that onResume() knows to finish the authentication.
					isConnecting = true;
					DropboxSync.getInstance().authenticate(getActivity());
				}
			}
		} else if ( view.getId() == R.id.dropbox_sync_syncButton ){
			// The sync button does nothing unless connected; during a sync it requests
			// cancellation instead of starting another.
			if( DropboxSync.getInstance().isConnected() ){
				if( DropboxSync.getInstance().isSyncing() ){
					DropboxSync.getInstance().requestCancel();
				} else {
					// Starting a sync hands over to DropboxSyncActivity with the
					// AUTOSTART_SYNC_EXTAR flag set.
					Intent i = new Intent(getActivity(), DropboxSyncActivity.class);
					i.putExtra("AUTOSTART_SYNC_EXTAR", true);
					startActivity(i);
				}
			}
		}
	}
	
	@Override
	public void onTextChanged( CharSequence s, int start, int before, int count ){
    	updateSaveButtonState();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Only a resume following authenticate() completes the connection; the flag is then
		// cleared on every resume, so later resumes do not finish again.
		if( isConnecting ){
			DropboxSync.getInstance().finishAuthentication();
			updateConnectionViews();
		}
		
		isConnecting = false;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		DropboxSync.getInstance().removeStateListener(this);
	}
	
}
