/*
 * Edits one booking detail of a given kind (category, account, person or group) in an alert dialog
 * that works on a copy, so the stored entity stays unchanged until Save is pressed. onCreate finds
 * the stored entity from the UUID argument, or starts a new one. onCreateDialog then picks the
 * matching store and binds three controls to the copy: the name field, the flag-0 radio pair and a
 * row of icon buttons. Each control re-checks the Save button, which is enabled only while the
 * copy differs from the stored entity and has a non-blank name. Save, and Delete after its
 * confirmation, write through the store and then report to the listener given by setListener,
 * together with the stored original.
 */
package com.lantenex.MoneyControl.UI.Settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.Category;
import com.lantenex.MoneyControl.Common.Model.CategoryList;
import com.lantenex.MoneyControl.Common.Model.enums.GroupingType;
import com.lantenex.MoneyControl.UI.Auxillary.FlowLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BookingDetailEditorDialog extends DialogFragment {
	
	/**
	 * Kind being edited; it selects the store, the title, and whether the flag radio pair is
	 * shown.
	 */
	private GroupingType detailType;
	/**
	 * Working copy that every control writes into; Save persists this object, not savedDetail.
	 */
	private Category editedDetail;
	/**
	 * Entity as found in the database, or null for a new entry; Save compares the copy against it,
	 * and the listener receives it to compare flags.
	 */
	private Category savedDetail;
	/**
	 * Also true when the GUID argument fails to parse or matches nothing; it hides Delete and
	 * preselects the first icon.
	 */
	private boolean isNew;
	private boolean typeSelectorVisible;
	
	/**
	 * Only the kind code and the UUID string go into the arguments, so onCreate can rebuild the
	 * dialog from them; a null detail opens the editor for a new entry.
	 */
	public static BookingDetailEditorDialog newInstance(GroupingType detailType, Category detail) {
		BookingDetailEditorDialog result = new BookingDetailEditorDialog();
		Bundle arguments = new Bundle();
		arguments.putInt("detailType", detailType.getCode());
		if (detail != null) {
			arguments.putString("detailGUID", detail.getUuid().toString());
		}
		result.setArguments(arguments);
		
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(STYLE_NORMAL, 
				android.R.style.Theme_Holo_Light_Dialog);
		
		Bundle arguments = getArguments();
		detailType = GroupingType.fromCode(arguments.getInt("detailType"));
		editedDetail = null;
		
		// A GUID that does not parse leaves sourceId null, and an id with no match leaves
		// savedDetail null; both cases fall through to creating a new entry.
		if (arguments.containsKey("detailGUID")) {
			UUID sourceId = null;
			try { 
				sourceId = UUID.fromString(arguments.getString("detailGUID")); 
			} catch (Exception e) { }
			if (sourceId != null) {
				savedDetail = 
					DatabaseManager.peekInstance().findEntity(sourceId);
			}
		}
		
		if (savedDetail == null) {
			editedDetail = new Category();
			isNew = true;
		} else {
			// Editing a copy keeps the cached entity unchanged if the dialog is cancelled, and
			// lets equals() tell whether anything was edited.
			editedDetail = savedDetail.copy();
		}
	}
	
	/**
	 * Set by setListener after newInstance; while it is null, results are not reported.
	 */
	private BookingDetailsFragment.EditorResultListener listener;

	/**
	 * Passes savedDetail along so the listener can compare the old and new flags.
	 */
	protected void onDetailEdited(Category editedDetailEntity, boolean isDeleted) {
		if (listener != null) {
			listener.onEditorResult(editedDetailEntity, isDeleted, savedDetail);
		}
	}
	
	public void setListener(BookingDetailsFragment.EditorResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Store for the current kind; Save and Delete call it only when it is non-null, but they
	 * notify the listener either way.
	 */
	private CategoryList detailStore;
	private EditText labelEditText;
	private ViewGroup typeContainer;
	private RadioButton falseFlagButton;
	private RadioButton trueFlagButton;
	private FlowLayout iconsContainer;
	private List<Button> iconButtons;
	private Button saveButton;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.fragment__settings__bookingdetails_editor, null);
		
		labelEditText = (EditText)dialogView.findViewById(R.id.labelEditText);
		typeContainer = (ViewGroup)dialogView.findViewById(R.id.typeContainer);
		falseFlagButton = (RadioButton)dialogView.findViewById(R.id.falseFlagRadioButton);
		trueFlagButton = (RadioButton)dialogView.findViewById(R.id.trueFlagRadioButton);
		iconsContainer = (FlowLayout)dialogView.findViewById(R.id.iconsContainer);
		
		// Only Category and Account use flag 0 (expense/income, payment/savings account), so only
		// they show the radio pair; Person and Group leave this false.
		typeSelectorVisible = false;
		
		switch (detailType) {
			case Category:
				detailStore = 
					DatabaseManager.peekInstance().getCategoryCache();
				builder.setTitle(R.string.LOC_Common_Category);
				typeSelectorVisible = true;
				falseFlagButton.setText(getString(R.string.LOC_Common_Expense));
				trueFlagButton.setText(getString(R.string.LOC_Common_Income));
				break;
			case Account:
				detailStore = 
					DatabaseManager.peekInstance().getAccountCache();
				builder.setTitle(R.string.LOC_Common_Account);
				typeSelectorVisible = true;
				falseFlagButton.setText(getString(R.string.LOC_Common_PaymentAccount));
				trueFlagButton.setText(getString(R.string.LOC_Common_SavingsAccount));
				break;
			case Person:
				detailStore = 
					DatabaseManager.peekInstance().getPersonCache();
				builder.setTitle(R.string.LOC_Common_Person);
				break;
			case Group:
				detailStore = 
					DatabaseManager.peekInstance().getGroupCache();
				builder.setTitle(R.string.LOC_Common_Group);
				break;
		}
		
		labelEditText.setText(editedDetail.getName());
		// Puts the cursor after the existing name.
		labelEditText.setSelection(labelEditText.getText().length());
		labelEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			// Each edit updates the copy's name, then re-checks Save; a name of only spaces, e.g.
			// "   ", trims to length 0 and keeps Save disabled. saveButton is null until onShow
			// runs, hence the guard.
			@Override
			public void afterTextChanged(Editable s) {
				editedDetail.setName(s.toString());
				if (saveButton != null) {
					saveButton.setEnabled(
						!(editedDetail.equals(savedDetail)) &&
						(editedDetail.getName().trim().length() > 0));
				}
			}
		});

		typeContainer.setVisibility(typeSelectorVisible ? 
				View.VISIBLE : View.GONE);
		
		// When flag 0 is set, the second option (income or savings account) is checked.
		falseFlagButton.setChecked(!editedDetail.getFlags().isSet(0));
		trueFlagButton.setChecked(editedDetail.getFlags().isSet(0));
		
		View.OnClickListener typeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both radio buttons share this listener; the click has already toggled the
				// checked state, so trueFlagButton alone gives the new flag value.
				editedDetail.getFlags().setFlag(0, 
						trueFlagButton.isChecked());
				if (saveButton != null) {
					saveButton.setEnabled(
							!(editedDetail.equals(savedDetail)) &&
							(editedDetail.getName().trim().length() > 0));
				}
			}
		};
		falseFlagButton.setOnClickListener(typeListener);
		trueFlagButton.setOnClickListener(typeListener);
		
		// Keys and values of the icon map are used as parallel lists: iconGuids.get(i) is the GUID
		// for the drawable iconResIds.get(i), and iconButtons is filled in the same order below.
		final List<UUID> iconGuids = 
				DatabaseManager.peekInstance().getIconMap().keyList();
		List<Integer> iconResIds = 
				DatabaseManager.peekInstance().getIconMap().valueList();
		
		View.OnClickListener iconListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selects only the clicked button and stores the GUID at its index; this works
				// only while iconButtons keeps the loop's creation order.
				for (int i = 0; i < iconButtons.size(); i++) {
					Button currentButton = iconButtons.get(i);
					if (currentButton == v) {
						currentButton.setSelected(true);
						editedDetail.setIconGuid(iconGuids.get(i));
					} else {
						currentButton.setSelected(false);
					}
				}
				
				saveButton.setEnabled(
					!(editedDetail.equals(savedDetail)) &&
					(editedDetail.getName().trim().length() > 0));
			}
		};
		
		
		iconButtons = new ArrayList<Button>();
		boolean selectedIconSet = false;
		
		// A new entry gets the first icon up front, which matches the first button being
		// preselected in the loop.
		if (isNew) {
			editedDetail.setIconGuid(iconGuids.get(0));
		}
		for (int i = 0; i < iconResIds.size(); i++) {
			int iconResId = iconResIds.get(i).intValue();
			Button buttonView = new Button(getActivity(), null, 
					R.attr.iconButtonStyle);
			// Below API 18 the button gets an explicit selector background and padding; newer
			// versions keep what iconButtonStyle gives.
			if (android.os.Build.VERSION.SDK_INT < 
					android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
				buttonView.setBackgroundDrawable(
					getResources().getDrawable(R.drawable.button_selector__mclightblue));
				buttonView.setPadding(5, 5, 5, 5);
			}
			buttonView.setCompoundDrawablesWithIntrinsicBounds(
					iconResId, 0, 0, 0);
			buttonView.setOnClickListener(iconListener);
			// For a new entry the button at i = 0 is selected; otherwise the first button whose
			// GUID equals the copy's icon is. selectedIconSet allows at most one selected button,
			// and none is selected if no GUID matches.
			if (!selectedIconSet && (isNew ? true : 
				iconGuids.get(i).equals(editedDetail.getIconGuid()))) {
				buttonView.setSelected(true);
				selectedIconSet = true;
			}
			iconsContainer.addView(buttonView);
			iconButtons.add(buttonView);
		}
		
		builder.setView(dialogView);
		
		builder.setPositiveButton(R.string.LOC_Common_Save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An unchanged copy is neither saved nor reported.
				if (!(editedDetail.equals(savedDetail))) {
					if (detailStore != null) {
						detailStore.save(editedDetail);
					}
					onDetailEdited(editedDetail, false);
				}
			}
		});
		
		// Cancel has no handler, so the copy is simply dropped.
		builder.setNeutralButton(R.string.LOC_Common_Cancel, null);
		// Delete is offered only for stored entries.
		if (!isNew) {
			builder.setNegativeButton(R.string.LOC_Common_Delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// Categories and accounts get their own warning; persons and groups share a
					// generic one. Every variant gets the restart hint after a blank line.
					String mainText;
					switch(detailType) {
						case Category:
							mainText = getString(R.string.LOC_Common_DeleteCategoryHint);
							break;
						case Account:
							mainText = getString(R.string.LOC_Common_DeleteAccountHint);
							break;
						default:
							mainText = getString(R.string.LOC_Common_DeleteBookingDetailHint);
							break;
					}
					String hint = mainText 
						+ "\r\n\r\n"
						+ getString(R.string.LOC_Common_DeleteBookingDetailRestartHint);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.LOC_Common_ConfirmDelete);
					builder.setMessage(hint);
					builder.setPositiveButton(R.string.LOC_Common_OK, new DialogInterface.OnClickListener() {	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (detailStore != null) {
								detailStore.delete(editedDetail.getUuid());
							}
							// Reported with isDeleted true, so the listener refreshes but does not
							// scroll.
							onDetailEdited(editedDetail, true);
						}
					});
					builder.setNegativeButton(R.string.LOC_Common_Cancel, null);
					builder.show();
				}
			});
		}
		
		// The dialog buttons exist only once the dialog is shown, so Save is captured and styled
		// in onShow.
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				positiveButton
					.setCompoundDrawablesWithIntrinsicBounds(R.drawable.image__check, 0, 0, 0);
				// Once saveButton is stored here, the text, radio and icon listeners can toggle
				// it; it starts disabled until an edit enables it.
				saveButton = positiveButton;
				saveButton.setEnabled(false);
				
				dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
					.setCompoundDrawablesWithIntrinsicBounds(R.drawable.image__cancel, 0, 0, 0);
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
					.setCompoundDrawablesWithIntrinsicBounds(R.drawable.image__trash, 0, 0, 0);
			}
		});
		
		return dialog;	
	}
}
