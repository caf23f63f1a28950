/*
 * Shows the booking details of one kind in one or two lists inside a scroll view. It opens
 * BookingDetailEditorDialog for a tapped row, or for a new entry from the add button. onCreate
 * reads the kind from the arguments; onCreateView picks the store and the headlines, then calls
 * refreshLists. ScrollOnEditorResult calls refreshLists again after each save or delete in the
 * editor. On pause, each list's current order is written back as sort order, unless the editor was
 * opened since the previous pause.
 */
package com.lantenex.MoneyControl.UI.Settings;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.Category;
import com.lantenex.MoneyControl.Common.Model.CategoryList;
import com.lantenex.MoneyControl.Common.Model.enums.GroupingType;
import com.lantenex.MoneyControl.UI.Auxillary.CategoryAdapter;
import com.lantenex.MoneyControl.UI.Auxillary.ExpandableListView;

import java.util.List;

public class BookingDetailsFragment extends BaseSettingsFragment {

	private GroupingType detailType;
	private CategoryList detailStore;
	/**
	 * Rows currently bound to the lists; saveOrder reads them on pause, and each row's index
	 * becomes its sort order.
	 */
	private List<Category> primaryDetails;
	private List<Category> secondaryDetails;
	private String primaryHeadline;
	private String secondaryHeadline;
	/**
	 * True for Category and Account, whose entries are split across two lists by flag 0.
	 */
	private boolean hasSecondaryList;
	// Set by newInstance before construction; the constructor picks the title from it
	private static GroupingType pendingDetailType;
	
	public static BookingDetailsFragment newInstance(GroupingType detailType) {
		// Must be set before the constructor runs, since the constructor reads it; the kind also
		// goes into the arguments for onCreate.
		pendingDetailType = detailType;
		
		BookingDetailsFragment result = new BookingDetailsFragment();
		Bundle arguments = new Bundle();
		arguments.putInt("detailType", detailType.getCode());
		result.setArguments(arguments);
		return result;
	}
	
	/**
	 * The title comes from the static pendingDetailType, which newInstance sets. When the system
	 * recreates the fragment in a new process it is null and the title stays 0; only newInstance's
	 * callers read the title.
	 */
	public BookingDetailsFragment() {	
		super();
		
		if (pendingDetailType != null) switch (pendingDetailType) {
			case Category:
				titleResId = R.string.LOC_Common_Categories;
				break;
			case Account:
				titleResId = R.string.LOC_Common_Accounts;
				break;
			case Person:
				titleResId = R.string.LOC_Common_Persons;
				break;
			case Group:
				titleResId = R.string.LOC_Common_Groups;
				break;
		}
	}

	/**
	 * Package-visible so that ScrollOnEditorResult can scroll to a list after an edit.
	 */
	ScrollView scrollView;
	ExpandableListView primaryListView;
	private TextView primaryHeadlineView;
	ExpandableListView secondaryListView;
	private TextView secondaryHeadlineView;
	private ViewGroup secondaryContainer;
	private Button addButton;	
	
	/**
	 * Reloads the rows from the store and binds fresh adapters and click handlers. With two lists,
	 * getFiltered(false, 0) fills the primary list and getFiltered(true, 0) the secondary one;
	 * this matches the editor's flag-0 radio pair and ScrollOnEditorResult's choice of list.
	 * Otherwise all entries go into the primary list and the secondary container is hidden. When
	 * detailStore is null, only the headlines are set.
	 */
	final void refreshLists() {
		primaryHeadlineView.setText(primaryHeadline);
		secondaryHeadlineView.setText(secondaryHeadline);
		
		if (detailStore != null) {
			if (hasSecondaryList) {
				primaryDetails = detailStore.getFiltered(
						false, 0);
				secondaryDetails = detailStore.getFiltered(
						true, 0);
				secondaryContainer.setVisibility(View.VISIBLE);
			} else {
				primaryDetails = detailStore.getAll();
				secondaryDetails = null;
				secondaryContainer.setVisibility(View.GONE);
			}
			
			if (primaryDetails != null) {
				primaryListView.setAdapter(
					new CategoryAdapter(getActivity(), primaryDetails));
				bindItemClicks(primaryListView, primaryDetails);
			}
			if (secondaryDetails != null) {
				secondaryListView.setAdapter(
					new CategoryAdapter(getActivity(), secondaryDetails));
				bindItemClicks(secondaryListView, secondaryDetails);
			}

			primaryListView.setExpanded(true);
			secondaryListView.setExpanded(true);	
		}
	}
	
	
	/**
	 * The handler holds the list it was bound with; a position outside that list is ignored.
	 */
	private void bindItemClicks(ListView listView, final List<Category> items) {
		if (listView != null && items != null) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parentView, View childView,
						int position, long id) {
					if ((position >= 0) && (position < items.size())) {
						Category detail = items.get(position);
						
						openEditor(detail);
					}
					
				}
				
			});
		}
	}
	
	private void openEditor(Category detail) {
		// Makes the next onPause() skip saveOrder once, so opening the editor does not write the sort
		// order.
		skipSaveOrder = true;
		
		FragmentTransaction transaction = 
			getFragmentManager().beginTransaction();
		BookingDetailEditorDialog dialog = 
				BookingDetailEditorDialog.newInstance(detailType, detail);
		
		dialog.setListener(new ScrollOnEditorResult(this));
		
		dialog.show(transaction, "editor");
	}
	
	/**
	 * Inner, non-static abstract class, so each subclass needs an enclosing fragment instance;
	 * ScrollOnEditorResult supplies it with instance.super().
	 */
	public abstract class EditorResultListener {
		public abstract void onEditorResult(Category editedDetailEntity, 
				boolean isDeleted, Category savedDetailEntity);
	}
	
	
	private boolean skipSaveOrder;
	/**
	 * For each entry whose stored sort order differs from its index, the store is asked to move it
	 * from that order to the index, passing its flag 0; e.g. an entry at index 2 with sort order 4
	 * gives move(4, 2, 0, flag). Entries already in place are skipped.
	 */
	private void saveOrder(List<Category> items) {
		if (items != null && detailStore != null) {
			for (int i = 0; i < items.size(); i++) {
				Category detail = items.get(i);
				if (detail.getSortOrder() != i) {
					detailStore.move(detail.getSortOrder(), i, 0, 
						detail.getFlags().isSet(0));
				}
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment__settings__bookingdetails, 
				container, false);
		
		scrollView = (ScrollView)result.findViewById(R.id.rootScrollView);

		primaryListView = (ExpandableListView)result.findViewById(R.id.primaryListView);
		primaryHeadlineView = (TextView)result.findViewById(R.id.primaryHeadlineTextView);
		secondaryListView = (ExpandableListView)result.findViewById(R.id.secondaryListView);
		secondaryHeadlineView = (TextView)result.findViewById(R.id.secondaryHeadlineTextView);
		secondaryContainer = (ViewGroup)result.findViewById(R.id.secondaryContainer);
		
		addButton = (Button)result.findViewById(R.id.addBookingDetailButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openEditor(null);
			}
		});
		
		// Only Category and Account set this to true below.
		hasSecondaryList = false;
		
		switch (detailType) {
			case Category:
				detailStore = 
					DatabaseManager.peekInstance().getCategoryCache();
				hasSecondaryList = true;
				primaryHeadline = getString(R.string.LOC_Common_Expense);
				secondaryHeadline = getString(R.string.LOC_Common_Income);
				break;
			case Account:
				detailStore = 
					DatabaseManager.peekInstance().getAccountCache();
				hasSecondaryList = true;
				primaryHeadline = getString(R.string.LOC_Common_PaymentAccount);
				secondaryHeadline = getString(R.string.LOC_Common_SavingsAccount);
				break;
			case Person:
				detailStore = 
					DatabaseManager.peekInstance().getPersonCache();
				primaryHeadline = getString(R.string.LOC_Common_Persons);
				break;
			case Group:
				detailStore = 
					DatabaseManager.peekInstance().getGroupCache();
				primaryHeadline = getString(R.string.LOC_Common_Groups);
				break;
		}
		// detailStore and both headlines must be assigned before this call; Person and Group leave
		// the secondary headline null.
		refreshLists();
		
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreateView switches on detailType, so it has to be read here first.
		detailType = GroupingType.fromCode(getArguments().getInt("detailType"));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (!skipSaveOrder) {
			// For single-list kinds secondaryDetails is null, which saveOrder ignores.
			saveOrder(primaryDetails);
			saveOrder(secondaryDetails);
		}
		// Cleared on every pause, so the skip covers only one pause.
		skipSaveOrder = false;
	}

}
