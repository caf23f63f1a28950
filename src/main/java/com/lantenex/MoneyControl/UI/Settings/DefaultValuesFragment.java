/*
 * Edits, through five pickers, the default expense category, income category, account, person and
 * group stored in AppSettings. onCreateView wires one shared listener to all pickers. It then
 * preloads each picker from its stored id, resolved through the matching DatabaseManager cache.
 * The listener tells the pickers apart by reference and writes the picked detail's id to the
 * matching setting, or null when the selection has no detail. The expense and income pickers
 * always show a detail selection; the account, person and group pickers show no selection when
 * nothing is stored or the id is unknown.
 */
package com.lantenex.MoneyControl.UI.Settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.Model.Category;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.UI.Auxillary.BookingDetailPicker;
import com.lantenex.MoneyControl.UI.Auxillary.DetailSelection;
import com.lantenex.MoneyControl.UI.Auxillary.SelectionType;

import java.util.List;
import java.util.UUID;

public class DefaultValuesFragment extends BaseSettingsFragment {

	/**
	 * Kept as fields so the shared listener can compare the calling picker against each of them.
	 */
	private BookingDetailPicker expenseCategoryPicker;
	private BookingDetailPicker incomeCategoryPicker;
	private BookingDetailPicker accountPicker;
	private BookingDetailPicker personPicker;
	private BookingDetailPicker groupPicker;
	
	public DefaultValuesFragment(){
		this.titleResId = R.string.LOC_Settings_DefaultValuesEntries;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
        final View result = inflater.inflate( R.layout.fragment__settings__defaultvalues, container, false );
        
        expenseCategoryPicker = (BookingDetailPicker)result.findViewById(R.id.defaultsExpenseCategoryPicker);
        incomeCategoryPicker = (BookingDetailPicker)result.findViewById(R.id.defaultsIncomeCategoryPicker);
        accountPicker = (BookingDetailPicker)result.findViewById(R.id.defaultsAccountPicker);
        personPicker = (BookingDetailPicker)result.findViewById(R.id.defaultsPersonPicker);
        groupPicker = (BookingDetailPicker)result.findViewById(R.id.defaultsGroupPicker);
        
        // A selection without a detail stores null and so removes that default; later loads then
        // show that picker's fallback.
        BookingDetailPicker.OnPickedListener pickedCallback = new BookingDetailPicker.OnPickedListener() {
			@Override
			public void onPicked(BookingDetailPicker picker, DetailSelection selection) {
				// A null selection leaves the stored setting unchanged.
				if( selection == null ){
					return;
				}
				
				// Compared by identity; a picker that is none of the five falls through every
				// branch, and nothing is stored.
				if( picker == expenseCategoryPicker ){
					if( selection.getDetail() != null ){
						AppSettings.setDefaultExpenseCategoryGuid(selection.getDetail().getId());
					} else {
						AppSettings.setDefaultExpenseCategoryGuid(null);
					}
				} 
				else if ( picker == incomeCategoryPicker ){
					if( selection.getDetail() != null ){
						AppSettings.setDefaultIncomeCategoryGuid(selection.getDetail().getId());
					} else {
						AppSettings.setDefaultIncomeCategoryGuid(null);
					}
				}
				else if ( picker == accountPicker ){
					if( selection.getDetail() != null ){
						AppSettings.setDefaultAccountGuid(selection.getDetail().getId());
					} else {
						AppSettings.setDefaultAccountGuid(null);
					}
				}
				else if ( picker == personPicker ){
					if( selection.getDetail() != null ){
						AppSettings.setDefaultPersonGuid(selection.getDetail().getId());
					} else {
						AppSettings.setDefaultPersonGuid(null);
					}
				}
				else if ( picker == groupPicker ){
					if( selection.getDetail() != null ){
						AppSettings.setDefaultGroupGuid(selection.getDetail().getId());
					} else {
						AppSettings.setDefaultGroupGuid(null);
					}
				}
				
			}
		};
        
        this.expenseCategoryPicker.setOnPickedListener(pickedCallback);
        this.incomeCategoryPicker.setOnPickedListener(pickedCallback);
        this.accountPicker.setOnPickedListener(pickedCallback);
        this.personPicker.setOnPickedListener(pickedCallback);
        this.groupPicker.setOnPickedListener(pickedCallback);
        
        // Update expenses
        UUID defExpenseCatId = AppSettings.getDefaultExpenseCategoryGuid();
        // The cache resolves the stored id; when no category matches, defExpenseCat stays null.
        Category defExpenseCat = DatabaseManager.peekInstance().getCategoryCache().getById(defExpenseCatId);
        
        // Set to a detail selection even when no category was found, unlike the account, person
        // and group pickers below.
        this.expenseCategoryPicker.setSelectionType(SelectionType.Detail);
        this.expenseCategoryPicker.setSelectionDetail(defExpenseCat);
        
        // Update incomes
        UUID defIncomeCatId = AppSettings.getDefaultIncomeCategoryGuid();
        Category defIncomeCat = DatabaseManager.peekInstance().getCategoryCache().getById(defIncomeCatId);
        // Without a stored income category, the first entry of getFiltered(true, 0) is shown. It
        // is only saved if the user picks it.
        if( defIncomeCat == null ){
        	List<Category> cats = DatabaseManager.peekInstance().getCategoryCache().getFiltered(true, 0);
        	// With no filtered categories the picker keeps a null detail.
        	if( cats.size() > 0 ){
        		defIncomeCat = cats.get(0);
        	}
        }
        
        this.incomeCategoryPicker.setSelectionType(SelectionType.Detail);
        this.incomeCategoryPicker.setSelectionDetail(defIncomeCat);
        
        // Update account
        UUID defAccountId = AppSettings.getDefaultAccountGuid();
        // The account cache also returns a Category; the same type serves for persons and groups
        // below.
        Category defAccount = DatabaseManager.peekInstance().getAccountCache().getById(defAccountId);
        // Example: with no stored account, or with an id the cache no longer knows, the picker
        // gets SelectionType.None instead of a detail.
        if( defAccount != null ){
        	this.accountPicker.setSelectionType(SelectionType.Detail);
        	this.accountPicker.setSelectionDetail(defAccount);
        }else{
        	this.accountPicker.setSelectionType(SelectionType.None);
        }
        
        // Update person
        UUID defPersonId = AppSettings.getDefaultPersonGuid();
        // Same fallback as for the account: an unmatched person id leaves the picker without a
        // selection.
        Category defPerson = DatabaseManager.peekInstance().getPersonCache().getById(defPersonId);
        if( defPerson != null ){
        	this.personPicker.setSelectionType(SelectionType.Detail);
        	this.personPicker.setSelectionDetail(defPerson);
        }else{
        	this.personPicker.setSelectionType(SelectionType.None);
        }
        
        // Update group
        UUID defGroupId = AppSettings.getDefaultGroupGuid();
        Category defGroup = DatabaseManager.peekInstance().getGroupCache().getById(defGroupId);
        if( defGroup != null ){
        	this.groupPicker.setSelectionType(SelectionType.Detail);
        	this.groupPicker.setSelectionDetail(defGroup);
        }else{
        	this.groupPicker.setSelectionType(SelectionType.None);
        }

        return result;
    }
}
