/*
 * Deletes all app data behind two steps: the delete button stays disabled until the toggle is
 * checked, and a tap on it opens a confirmation dialog. Confirming shows a non-cancelable progress
 * dialog and asks DatabaseManager to reset the database. The reset's completion callback dismisses
 * the dialog and finishes the hosting activity.
 */
package com.lantenex.MoneyControl.UI.Settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ToggleButton;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;

public class DeleteDataFragment extends BaseSettingsFragment {

	public DeleteDataFragment(){
		this.titleResId = R.string.LOC_Settings_DeleteAllData;
	}
	
	@Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
        final View result = inflater.inflate(R.layout.fragment__settings__deletedata, container, false);
        
        final Button deleteButton = (Button)result.findViewById(R.id.deletedataButton);
        // Starts disabled; only the toggle listener below enables it.
        deleteButton.setEnabled(false);
        deleteButton.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick( View v ){
    	        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
                builder.setTitle( R.string.LOC_ResetData_DoResetHeadline );
                builder.setMessage( getString(R.string.LOC_ResetData_DoResetMsg));

                // Add the buttons
                builder.setNegativeButton(R.string.LOC_Common_Delete, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int id ){

                    	// Not cancelable, so the back key cannot dismiss it while the reset runs.
                    	final ProgressDialog loading = new ProgressDialog(getActivity());
    					loading.setMessage(getString(R.string.LOC_Common_LoadingData));
    					loading.setIndeterminate(true);
    					loading.setCancelable(false);

    					loading.show();

                    	DatabaseManager.peekInstance().resetDatabase(new DatabaseManager.LoadCompleteCallback() {
							
							@Override
							public void onComplete() {

								loading.dismiss();
								// Finishing the activity leaves the settings screen once the data
								// is gone.
								getActivity().finish();
							}
						});
                       
                    }
                });
                builder.setNeutralButton(R.string.LOC_Common_Cancel, null);
                builder.show();
        	}
        });
        
        final ToggleButton deleteToggle = (ToggleButton)result.findViewById(R.id.deletedataToggleButton);
        // Reset to unchecked before the listener is attached, so the toggle and the disabled
        // button start in agreement.
        deleteToggle.setChecked(false);
        deleteToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ){
				// The button follows the toggle both ways, so unchecking it locks the delete
				// action again.
				deleteButton.setEnabled(isChecked);
			}
		});
        
        return result;
    }
}
