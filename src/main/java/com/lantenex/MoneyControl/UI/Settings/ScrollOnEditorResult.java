/*
 * Editor listener that BookingDetailsFragment attaches to each editor dialog. After every result
 * it reloads the fragment's lists. For a new entry, or one whose flags changed, it also scrolls to
 * the bottom of the list that now holds the entry.
 */
package com.lantenex.MoneyControl.UI.Settings;

import android.view.View;
import android.widget.ListView;

import com.lantenex.MoneyControl.Common.Model.Category;

class ScrollOnEditorResult extends BookingDetailsFragment.EditorResultListener {
	
	final BookingDetailsFragment fragment;
	
	ScrollOnEditorResult(BookingDetailsFragment instance) {
		instance.super();
		fragment = instance;
	}
	
	/**
	 * Adds up getTop() along the parent chain until the parent is the root view; e.g. a top of 40
	 * inside a parent at 100 gives 140.
	 */
	public int getTopInRoot(View view) {
		if (view.getParent() == view.getRootView()) {
			return view.getTop();
		} else {
			return view.getTop() + 
				getTopInRoot((View)view.getParent());
		}
	}

	@Override
	public void onEditorResult(Category editedDetailEntity,
			boolean isDeleted, Category savedDetailEntity) {
		fragment.refreshLists();
		if ((editedDetailEntity != null) && !isDeleted) {
			if (savedDetailEntity == null || (savedDetailEntity.getFlags().getValue() !=
					editedDetailEntity.getFlags().getValue())) {
				ListView targetListView = (editedDetailEntity.getFlags().isSet(0) ?
						fragment.secondaryListView : fragment.primaryListView);
				
				int y = getTopInRoot(targetListView);
				y += targetListView.getHeight();
				
				fragment.scrollView.smoothScrollTo(0, y);		
			}
		}
	}
}
