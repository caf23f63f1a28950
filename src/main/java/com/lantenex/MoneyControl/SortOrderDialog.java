/*
 * Shows the stored list grouping (section style), sort direction and the separate-section options
 * as radio buttons and checkboxes. These settings are written back to AppSettings only when OK is
 * pressed. After writing, it notifies the optional OnSortChangedListener so the caller can rebuild
 * its list. The neutral Cancel button closes the dialog without saving anything.
 */
package com.lantenex.MoneyControl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.lantenex.MoneyControl.Common.Model.enums.SectionStyle;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;

public class SortOrderDialog extends DialogFragment
{
	private RadioButton       sortDateRadioButton;
	private RadioButton       sortCategoryRadioButton;
	private RadioButton       sortAccountRadioButton;
	private RadioButton       sortPersonRadioButton;
	private RadioButton       sortGroupRadioButton;
	private RadioButton       sortAscendingRadioButton;
	private RadioButton       sortDescendingRadioButton;
	private CheckBox          sortRecurringsCheckBox;
	private CheckBox          sortTransfersCheckBox;
	/**
	 * Optional callback; when null, OK still saves the settings but nobody is notified.
	 */
	private OnSortChangedListener
	          listener;

	public interface OnSortChangedListener
	{
		void onSortChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Applies the Holo light dialog theme to the fragment's dialog.
		setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);
	}

	public void setOnSortChangedListener(OnSortChangedListener listener)
	{
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Inflated without a parent because the AlertDialog supplies the container through
		// setView.
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment__main__bookings_sort, null);

		builder.setView(view);

		builder.setTitle(R.string.LOC_Common_SortOrder);

		sortDateRadioButton = (RadioButton)view.findViewById(R.id.sortDateRadioButton);
		// Each style button is checked only when it matches the stored SectionStyle, so at most
		// one starts checked. A stored style with no button here leaves all of them unchecked.
		sortDateRadioButton.setChecked(AppSettings.getSectionStyle() == SectionStyle.Day);
		sortCategoryRadioButton = (RadioButton)view.findViewById(R.id.sortCategoryRadioButton);
		sortCategoryRadioButton.setChecked(AppSettings.getSectionStyle() == SectionStyle.Category);
		sortAccountRadioButton = (RadioButton)view.findViewById(R.id.sortAccountRadioButton);
		sortAccountRadioButton.setChecked(AppSettings.getSectionStyle() == SectionStyle.Account);
		sortPersonRadioButton = (RadioButton)view.findViewById(R.id.sortPersonRadioButton);
		sortPersonRadioButton.setChecked(AppSettings.getSectionStyle() == SectionStyle.Person);
		sortGroupRadioButton = (RadioButton)view.findViewById(R.id.sortGroupRadioButton);
		sortGroupRadioButton.setChecked(AppSettings.getSectionStyle() == SectionStyle.Group);
		sortAscendingRadioButton = (RadioButton)view.findViewById(R.id.sortAscendingRadioButton);
		sortAscendingRadioButton.setChecked(AppSettings.isSortOrderAscending());
		sortDescendingRadioButton = (RadioButton)view.findViewById(R.id.sortDescendingRadioButton);
		// Ascending and descending are seeded as complements, so exactly one of the pair starts
		// checked.
		sortDescendingRadioButton.setChecked(AppSettings.isSortOrderAscending() == false);
		sortRecurringsCheckBox = (CheckBox)view.findViewById(R.id.sortRecurringsCheckBox);
		sortRecurringsCheckBox.setChecked(AppSettings.isUseSeparateSectionForRecurring());
		sortTransfersCheckBox = (CheckBox)view.findViewById(R.id.sortTransfersCheckBox);
		sortTransfersCheckBox.setChecked(AppSettings.isUseSeparateSectionForTransfers());

		builder.setPositiveButton(R.string.LOC_Common_OK, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The first checked button in this chain wins. If none is checked, the stored
				// section style is left unchanged.
				if (sortDateRadioButton.isChecked()) AppSettings.setSectionStyle(SectionStyle.Day);
				else if (sortCategoryRadioButton.isChecked()) AppSettings.setSectionStyle(SectionStyle.Category);
				else if (sortAccountRadioButton.isChecked()) AppSettings.setSectionStyle(SectionStyle.Account);
				else if (sortPersonRadioButton.isChecked()) AppSettings.setSectionStyle(SectionStyle.Person);
				else if (sortGroupRadioButton.isChecked()) AppSettings.setSectionStyle(SectionStyle.Group);

				// Only the ascending button is read; descending is implied by it being unchecked.
				AppSettings.setSortOrderAscending(sortAscendingRadioButton.isChecked());

				AppSettings.setUseSeparateSectionForRecurring(sortRecurringsCheckBox.isChecked());
				AppSettings.setUseSeparateSectionForTransfers(sortTransfersCheckBox.isChecked());

				// Called after every setting is written, so the listener sees the new values.
				if (listener != null)
					listener.onSortChanged();
			}
		});

		// A null click listener just dismisses the dialog, leaving every setting as it was.
		builder.setNeutralButton(R.string.LOC_Common_Cancel, null);

		return builder.create();
	}
}
