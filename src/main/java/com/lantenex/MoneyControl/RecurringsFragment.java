/*
 * Shows the stored recurring booking templates as a sectioned list of expenses, incomes and
 * transfers, and opens the booking editor to create or change them. Loading runs through the base
 * LoadTask: createLoadTask returns a RecurringsLoader, whose loadData reads the three lists from
 * the DatabaseManager and whose buildItems turns the non-empty ones into titled sections, a new
 * adapter and a click listener. bindData then attaches these to the ListView once the view exists.
 * EventBus events for categories and recurring bookings call requestRefresh, while sync and backup
 * notices call refreshIfVisible. On deactivate with dataPending set, each section's current order
 * is written back as sort order.
 */
package com.lantenex.MoneyControl;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lantenex.MoneyControl.Common.Model.CategoryList;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.RecurringBooking;
import com.lantenex.MoneyControl.Common.Model.RecurringBookingList;
import com.lantenex.MoneyControl.Common.Model.enums.RecurrenceInterval;
import com.lantenex.MoneyControl.UI.Auxillary.ListSection;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;
import com.lantenex.MoneyControl.UI.Auxillary.SectionListAdapter;
import com.lantenex.MoneyControl.UI.BookingEditor.BookingEditorLauncher;
import com.lantenex.MoneyControl.UI.BookingEditor.EditorMode;
import com.lantenex.util.LogHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RecurringsFragment extends LoadingFragment implements MainActivity.PageLifecycle {
    /**
     * The add items are taken from the inflated menu, and onOptionsItemSelected matches against
     * them by reference, so before the menu is created no selected item matches them.
     */
    private MenuItem addEntryItem, addTransferItem;
    private Menu optionsMenu;

    /**
     * adapter and itemClickListener are replaced on every buildItems run and only reach the
     * ListView through bindData.
     */
    private RecurringsAdapter adapter;
    private ListView listView;
    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * Registering in the constructor lets the onEvent methods below receive model changes from the
     * time the fragment is constructed.
     */
    public RecurringsFragment() {
        // Register for model change events
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    /**
     * Fragment Lifecycle
     */

    @Override
    protected boolean hasContent(){
        // Before the first buildItems there is no adapter, so this reports no content.
        return (adapter != null && adapter.getItemCount() > 0);
    }

    @Override
    public void deactivate() {
        super.deactivate();

        markFresh();

        // Positions are only persisted when dataPending is set and an adapter exists; each section
        // list is handed to savePositions, which rewrites sort orders that differ from list
        // indices.
        if(dataPending && adapter != null) {
            // Data changes pending, store position
            for(List<RecurringBooking> list: adapter.getSections()){
                savePositions(list);
            }
        }
    }

    /**
     * Options Menu Creation
     */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        LogHelper.logChunked("RecurringsFragment: onCreateOptionsMenu");

        inflater.inflate(R.menu.menu_main__recurrings, menu);

        // Kept so the menu and its two add items remain reachable after inflation; the items stay
        // null if the menu lacks those ids.
        optionsMenu = menu;
        if (optionsMenu != null) {
            LogHelper.logChunked("RecurringsFragment: onCreateOptionsMenu - optionsMenu != null");
            addEntryItem = optionsMenu.findItem(R.id.recurrings_action_add_entry);
            addTransferItem = optionsMenu.findItem(R.id.recurrings_action_add_transfer);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogHelper.logChunked("RecurringsFragment: onOptionsItemSelected");

        // Only the two add actions count as handled; any other item returns false so other
        // handlers may process it.
        boolean handled = true;
        if (item == addEntryItem) {
                new BookingEditorLauncher()
                    .startEditor(getActivity(), EditorMode.BookingTemplate, null);

        }else if(item == addTransferItem){
            new BookingEditorLauncher()
                    .startEditor(getActivity(), EditorMode.TransferTemplate, null);

        }else {
            handled = false;
        }

        return handled;
    }

    /**
     * Loading Process
     */

    @Override
    protected LoadTask createLoadTask() {
        return new RecurringsLoader();
    }

    /**
     * ListView Content
     */

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Besides the list, this fills the progressBar, emptyView and container fields inherited
        // from the base class, and the list view becomes that container.
        View rootView = inflater.inflate(R.layout.fragment__main__recurrings, container, false);

        // Bindings
        progressBar = (ProgressBar) rootView.findViewById(R.id.activityProgressBar);
        emptyView = rootView.findViewById(R.id.firstRecurringHintContainer);
        listView = (ListView) rootView.findViewById(R.id.recurrings_root_container);
        this.container = listView;

        ((Button) rootView.findViewById(R.id.firstRecurringButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hint start editor
                new BookingEditorLauncher()
                        .startEditor(getActivity(), EditorMode.BookingTemplate, null /*null: new*/);
            }
        });

        return rootView;
    }

    @Override
    protected void bindData() {
        // Without a created view there is no ListView to attach to, so the call does nothing until
        // viewCreated is set.
        if(viewCreated) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(itemClickListener);
        }
    }

    @Override
    protected void onLoad(Bundle args) {
        // Enables this fragment's options menu, which causes onCreateOptionsMenu to be called.
        setHasOptionsMenu(true);
    }

    /**
     * Saves sorting order for passed list
     *
     * @param list     Recurring booking list to store positions for, may be null
     */
    private void savePositions(List<RecurringBooking> list) {
        // Compares each item's stored sort order with its list index and calls moveTo only on
        // mismatches. Example: for [A(0), C(2), B(1)], index 1 finds C with 2 and moves it to 1,
        // then index 2 reads B's sort order at that step and moves it to 2 if it differs.
        if(list != null) {
            for(int idx = 0; idx < list.size(); ++idx) {

                RecurringBooking recurringBooking = list.get(idx);
                if(recurringBooking.getSortOrder() != idx) {

                    DatabaseManager.peekInstance().getRecurringBookings().moveTo(recurringBooking, idx);
                }
            }
        }
    }

    /**
     * Loads the recurring templates grouped into expenses, incomes and transfers
     */
    private class RecurringsLoader extends LoadTask {
        /**
         * Filled by loadData and read by buildItems, so buildItems must run after loadData.
         */
        private List<RecurringBooking> expenses, incomes, transfers;

        /**
         * Workload of the loader
         */
        @Override
        protected void loadData() {
            expenses = DatabaseManager.peekInstance().getRecurringBookings().getRegularList();
            incomes = DatabaseManager.peekInstance().getRecurringBookings().getOtherList();
            transfers = DatabaseManager.peekInstance().getRecurringBookings().getTransferList();
        }

        /**
         * Empty lists add no section, so no title appears without rows. Each section copies the
         * templates, cannot collapse and is titled from the string resource, and sections appear
         * in call order: expenses, incomes, transfers.
         */
        private void addSection(List<RecurringBooking> section, int labelID, List<ListSection<RecurringBooking>> list) {
            if (section.size() > 0) {
                final ListSection<RecurringBooking> subList = new ListSection<>();
                subList.addAll(section);
                subList.setCollapsible(false);
                subList.setTitle(RecurringsFragment.this.getString(labelID));
                list.add(subList);
            }
        }

        @Override
        protected void buildItems() {
            /* Build the displayed sections from the loaded templates */

            // Create data items
            final List<ListSection<RecurringBooking>> list = new ArrayList<>();
            addSection(expenses, R.string.LOC_Common_FixedExpense, list);
            addSection(incomes, R.string.LOC_Common_FixedIncome, list);
            addSection(transfers, R.string.LOC_Common_FixedTransfers, list);

            adapter = new RecurringsAdapter(getActivity(), list);

            // Create on-click listener
            itemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only positions the adapter reports as items open the editor; other positions
                    // are ignored.
                    if(adapter.isItem(position)) {
                        // Item selected
                        RecurringBooking templateBooking = (RecurringBooking) adapter.getItem(position);

                        // The editor mode follows the template: transfers open the transfer
                        // template editor, everything else the booking template editor, both with
                        // the existing template to edit.
                        new BookingEditorLauncher()
                                .startEditor(getActivity(), (templateBooking.isAccountTransfer() ? EditorMode.TransferTemplate : EditorMode.BookingTemplate), templateBooking);
                    }
                }
            };
        }
    }

    /**
     * Recurring Template Adapter
     */

    private static class RecurringsAdapter extends SectionListAdapter<RecurringBooking> {
        public RecurringsAdapter(Context context, List<ListSection<RecurringBooking>> list) {
            super(context, list);
        }

        @Override
        public View newItemView(ViewGroup parent) {
            return inflater.inflate(R.layout.listitem__recurringtemplate, parent, false);
        }

        /**
         * Template Holding Pattern
         */
        static class ViewHolder {
            /**
             * Caches the row's five text views, created once per inflated row by createHolder, so
             * bindView avoids repeated lookups.
             */
            TextView nameView, noteView, intervalView, periodView, valueView;
        }

        @Override
        public Object createHolder(View view) {
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.nameView = (TextView)view.findViewById(R.id.nameTextView);
            viewHolder.noteView = (TextView)view.findViewById(R.id.noteTextView);
            viewHolder.intervalView = (TextView)view.findViewById(R.id.intervalTextView);
            viewHolder.periodView = (TextView)view.findViewById(R.id.periodTextView);
            viewHolder.valueView = (TextView)view.findViewById(R.id.valueTextView);

            return viewHolder;
        }

        @Override
        public void bindView(Object holder, RecurringBooking item) {
            // The holder is the ViewHolder built by createHolder for this row; the amount is
            // formatted from the template's value and its isRegular flag.
            ViewHolder viewHolder = (ViewHolder)holder;

            // Configure view
            MoneyFormat.showAmount(item.getValue(), viewHolder.valueView, item.isRegular(), false /*no markup*/);
            viewHolder.intervalView.setText(RecurrenceInterval.getLabel(item.getInterval(), context));

            // Fill data for interval display
            DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
            // A missing end date shows the localized "never" text, e.g. a start date with no end
            // gives "<start> - <never text>", both dates in medium date style.
            String interval = format.format(item.getStartDate()) + " - " +
                                    (item.getEndDate() != null ?
                                            format.format(item.getEndDate()) : context.getString(R.string.LOC_Common_Never));
            viewHolder.periodView.setText(interval);

            String note;
            // A null or empty note is replaced by the no-note text, so the note line is never
            // blank.
            if (item.getNote() == null || item.getNote().length() <= 0) {
                note = context.getString(R.string.LOC_Common_NoNote);
            } else {
                note = item.getNote();
            }
            viewHolder.noteView.setText(note);

            if(item.isAccountTransfer()) {
                // Transfer

                String from = (item.getAccount() != null)?item.getAccount().getName():context.getString(R.string.LOC_AccountTransfer_Deposit);
                // A missing source account shows the deposit label and a missing target the draft
                // label, giving "from -> to".
                String to = (item.getCounterAccount() != null)?item.getCounterAccount().getName():context.getString(R.string.LOC_AccountTransfer_Draft);
                viewHolder.nameView.setText(from + " -> " + to);

                UUID accountGuid = DatabaseManager.ACCOUNT_TRANSFER_GUID;
                // The icon defaults to the plain transfer icon when both accounts are set; a
                // missing source picks the incoming icon and a missing target the outgoing one.
                // With both missing, the incoming icon wins because it is checked first.
                if (item.getAccount() == null) {
                    // money comes from external sources to a real account
                    accountGuid = DatabaseManager.ACCOUNT_TRANSFER_IN_GUID;
                } else if (item.getCounterAccount() == null) {
                    // money goes from real account to outside world
                    accountGuid = DatabaseManager.ACCOUNT_TRANSFER_OUT_GUID;
                }

                // Fill icon
                int iconResID = DatabaseManager.peekInstance().getIconResId(accountGuid);

                // The icon is placed left of the name text.
                viewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(iconResID, 0, 0, 0);
            }
            else {
                // Booking

                String category = (item.getCategory() != null)?item.getCategory().getName():context.getString(R.string.LOC_Category_General);
                // A template without category shows the general category name and the price tag
                // icon.
                viewHolder.nameView.setText(category);

                // Fill icon
                int iconResID = DatabaseManager.peekInstance().getIconResId((item.getCategory() != null)?item.getCategory().getIconGuid():DatabaseManager.PRICE_TAG_GUID);

                viewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(iconResID, 0, 0, 0);
            }
        }
    }

 	/*
     * EventBus receivers
	 */

    public void onEvent(CategoryList.CategoryUpdatedEvent event) {
        // Category changes alter the names and icons the rows show, so all three category events
        // request a refresh.
        requestRefresh();
    }

    public void onEvent(CategoryList.CategoryRemovedEvent event) {
        requestRefresh();
    }

    public void onEvent(CategoryList.CategoryAddedEvent event) {
        requestRefresh();
    }

    /**
     * Any add, remove or update of a recurring template requests a reload of the list.
     */
    public void onEvent(RecurringBookingList.AddEvent event) {
        requestRefresh();
    }

    public void onEvent(RecurringBookingList.RemoveEvent event) {
        requestRefresh();
    }

    public void onEvent(RecurringBookingList.UpdateEvent event) {
        requestRefresh();
    }


    /**
     * Sync and backup notices use refreshIfVisible instead of requestRefresh.
     */
    public void onEvent(DatabaseManager.SyncNotifyTask event) {
        refreshIfVisible();
    }

    public void onEvent(DatabaseManager.BackupNotifyTask event) {
        refreshIfVisible();
    }
}
