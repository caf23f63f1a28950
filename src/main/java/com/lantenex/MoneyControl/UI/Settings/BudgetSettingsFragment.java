/*
 * Lets the user change three budget settings: whether the period result carries over, how many
 * months are projected, and the month start offset. The views start from the values in
 * AppSettings. updateCreateItemVisibility shows the save menu item only while any view differs
 * from its stored value. Both the Recalculate button and the menu item call recalculate, which
 * stores all three values and clears the projections through DatabaseManager.
 */
package com.lantenex.MoneyControl.UI.Settings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;

public class BudgetSettingsFragment extends BaseSettingsFragment {
	
	private CheckBox carryOverCheckBox;
	private TextView previewMonthView;
	private SeekBar previewSeekBar;
	private Button recalculateButton;
	
	private Menu menu;
	private MenuItem createItem;
	
	private TextView monthStartValueView;
	private SeekBar monthStartSeekBar;
	
	public BudgetSettingsFragment() {	
		super();
		
		// Without this call, onCreateOptionsMenu would not be called for this fragment.
		setHasOptionsMenu(true);
		
		titleResId = R.string.LOC_Settings_BudgetSettings;
	}

	/**
	 * Compares each view with AppSettings, mapping seek positions to stored values: the preview
	 * bar is zero-based, so progress 5 means 6 months, while the month start bar's progress is the
	 * offset itself. Does nothing until the menu item exists.
	 */
	private void updateCreateItemVisibility() {
		if (createItem != null) {
			boolean carryOverChanged = 
				carryOverCheckBox.isChecked() != AppSettings.isTransferResultToNextPeriod();
			boolean previewMonthsChanged =
					previewSeekBar.getProgress() + 1 != AppSettings.getMaxProjectionsMonth();
			boolean monthStartChanged = 
					monthStartSeekBar.getProgress() != AppSettings.getMonthStartOffset();
			boolean visible =
					carryOverChanged || previewMonthsChanged || monthStartChanged;
			createItem.setVisible(visible);
		}
	}
	
	/**
	 * Stores all three settings first, then clears projections behind a progress dialog that
	 * cannot be cancelled. The callback dismisses the dialog and rechecks the menu item, which now
	 * hides because the views match the stored values.
	 */
	private void recalculate() {
		AppSettings.setTransferResultToNextPeriod(carryOverCheckBox.isChecked());
		// The +1 turns the zero-based bar position back into a month count.
		AppSettings.setMaxProjectionsMonth(previewSeekBar.getProgress() + 1);
		AppSettings.setMonthStartOffset(monthStartSeekBar.getProgress());
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.LOC_Common_LoadingData));
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
		DatabaseManager.peekInstance().clearProjections(new DatabaseManager.ClearCallback() {
			@Override
			public void onCleared() {
				// After a rotation the old activity has already taken the dialog's window away.
				if (isAdded()) dialog.dismiss();
				updateCreateItemVisibility();
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment__settings__budget, 
				container, false);
		
		carryOverCheckBox = (CheckBox)result.findViewById(R.id.budgetSettings_carrayoverCheckBox);
		carryOverCheckBox.setChecked(AppSettings.isTransferResultToNextPeriod());
		carryOverCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				updateCreateItemVisibility();
			}
		});
		
		previewMonthView = (TextView)result.findViewById(R.id.budgetSettings_previewMonthTextView);
		// The label shows the stored month count while the bar sits one lower; e.g. 12 months put
		// the bar at 11.
		previewMonthView.setText(Integer.toString(AppSettings.getMaxProjectionsMonth()));
		
		previewSeekBar = (SeekBar)result.findViewById(R.id.budgetSettings_previewSeekBar);
		previewSeekBar.setProgress(AppSettings.getMaxProjectionsMonth() - 1);
		
		recalculateButton = (Button)result.findViewById(R.id.budgetSettings_recalculateButton);
		recalculateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				recalculate();
			}
		});
		
		monthStartValueView = (TextView)result.findViewById(R.id.budgetSettings_monthStartValueTextView);
		// The label shows the offset plus one, e.g. offset 0 shows "1"; the bar holds the raw
		// offset.
		monthStartValueView.setText(Integer.toString(AppSettings.getMonthStartOffset() + 1));
		monthStartSeekBar = (SeekBar)result.findViewById(R.id.budgetSettings_monthStartSeeker);
		monthStartSeekBar.setProgress(AppSettings.getMonthStartOffset());

		SeekBar.OnSeekBarChangeListener seekBarListener = 
			new SeekBar.OnSeekBarChangeListener() {		
			@Override
			public void onStopTrackingTouch(SeekBar sb) { }
			
			@Override
			public void onStartTrackingTouch(SeekBar sb) { }
			
			@Override
			public void onProgressChanged(SeekBar sb, int progress,
					boolean userTriggered) {
				// Only changes made by the user update the labels and the menu item.
				if (userTriggered) {
					if (sb == monthStartSeekBar) {
						monthStartValueView.setText(Integer.toString(progress + 1));
					} else if (sb == previewSeekBar) {
						previewMonthView.setText(Integer.toString(progress + 1));
					}
					updateCreateItemVisibility();
				}
			}
		};
		previewSeekBar.setOnSeekBarChangeListener(seekBarListener);
		monthStartSeekBar.setOnSeekBarChangeListener(seekBarListener);
		
		// The menu may not exist yet; onCreateOptionsMenu runs this check again once it does.
		updateCreateItemVisibility();
		
		return result;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu m, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_settings__budget_settings_save, m);
		menu = m;
		if (menu != null) {
			createItem = menu.findItem(R.id.budgetSettings_action_create);
			updateCreateItemVisibility();
		}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		// Does the same as the Recalculate button.
		if (item.getItemId() == R.id.budgetSettings_action_create) { 
			
			recalculate();
			
			result = true;
		}
		
		return result;
	}

}
