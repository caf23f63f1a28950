/*
 * Shows one month's bookings, or the results of a search, as a list split into sections with
 * totals, and rebuilds that list when ledger, category, recurring-template, sync, backup or
 * settings events arrive. BookingLoader reads currentMonth or searchFilter and groups the
 * transactions into BookingSections by the configured section style. It adds separate trailing
 * sections for recurring bookings and transfers, then sorts the sections. buildItems turns the
 * result into the adapter, the click listener and the header title, and bindData then puts them
 * into the ListView. Ledger events move currentMonth and set pendingBooking so the next load
 * scrolls to the affected row; menu items open the booking editor, the month picker, the search
 * and sort dialogs, and the charts.
 */
package com.lantenex.MoneyControl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lantenex.MoneyControl.Common.Model.AttachmentStore;
import com.lantenex.MoneyControl.Common.Model.CategoryList;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.RecurringBooking;
import com.lantenex.MoneyControl.Common.Model.RecurringBookingList;
import com.lantenex.MoneyControl.Common.Model.SearchCriteria;
import com.lantenex.MoneyControl.Common.Model.Transaction;
import com.lantenex.MoneyControl.Common.Model.TransactionLedger;
import com.lantenex.MoneyControl.Common.Model.enums.SectionStyle;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.Common.preferences.BaseModel;
import com.lantenex.MoneyControl.Common.preferences.SettingsChangedEvent;
import com.lantenex.MoneyControl.UI.Auxillary.ListSection;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;
import com.lantenex.MoneyControl.UI.Auxillary.SectionListAdapter;
import com.lantenex.MoneyControl.UI.BookingEditor.BookingEditorLauncher;
import com.lantenex.MoneyControl.UI.BookingEditor.EditorMode;
import com.lantenex.MoneyControl.UI.Charts.ChartsActivity;
import com.lantenex.util.DateRange;
import com.lantenex.util.DateUtils;
import com.lantenex.util.LogHelper;
import com.lantenex.util.Period;
import com.lantenex.util.Record;
import com.lantenex.util.TransactionIndex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BookingsFragment extends LoadingFragment {
    /**
     * Created once in createView and kept across view recreation; bindData removes it and adds it
     * again each time so its text follows headerTitle.
     */
    private TextView listHeaderView;
    /**
     * Written by buildItems and shown twice: as the list header text and as the headline of the
     * empty view.
     */
    private String headerTitle;
    private TextView headlineTextView;
    private View emptySearchHint;
    private View firstBookingHint;

    /**
     * Holds a copy of the transaction open in the editor, or null for new entries. The update and
     * insert handlers compare against it to decide whether the view may jump to another month.
     */
    private Transaction editingBooking;

    // menu items
    private Menu optionsMenu;
    /**
     * Filled by id lookup in onCreateOptionsMenu. onOptionsItemSelected matches these by
     * reference, so they must be set before any menu dispatch.
     */
    private MenuItem addEntryMenuItem;
    private MenuItem addTransferMenuItem;
    private MenuItem addRecurringMenuItem;
    private MenuItem monthSelectionMenuItem;
    private MenuItem searchMenuItem;
    private MenuItem sortMenuItem;
    private MenuItem chartsMenuItem;

    @Override
    protected boolean hasContent() {
        // Counts booking rows only, not section headers. The result is false before the first load
        // has built an adapter, and false when the month or search yields no rows.
        return adapter != null && adapter.getItemCount() > 0;
    }

    private ListView listView;
    private BookingListAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;

    public BookingsFragment() {
        super();

        this.requiresModel = true;

        // Registering in the constructor means the onEvent handlers can be called before
        // createView has run.
        de.greenrobot.event.EventBus.getDefault().register(this);

        // Starts on the month that contains today, shifted by the configured month start offset.
        // The same construction is used in the event handlers, so their ranges can be compared
        // with equals.
        this.currentMonth = new DateRange(DateUtils.today(), Period.Month, AppSettings.getMonthStartOffset());
    }

    @Override
    public void deactivate() {
        super.deactivate();
        markFresh();
    }

    @Override
    protected void showEmpty() {
        super.showEmpty();
        // The guard covers calls made before createView. Both hint views come from the same layout
        // as emptyView. Exactly one hint is shown: the no-results hint while a search filter is
        // active, and the first-booking hint otherwise.
        if(emptyView != null) {
            emptySearchHint.setVisibility(searchFilter != null ? View.VISIBLE : View.GONE);
            firstBookingHint.setVisibility(emptySearchHint.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        LogHelper.logChunked("BookingsFragment: onCreateOptionsMenu");
        inflater.inflate(R.menu.menu_main__bookings, menu);

        // The menu is kept so that the item fields below can be resolved by id; the inflated
        // resource must define all seven ids.
        this.optionsMenu = menu;
        if(this.optionsMenu != null) {
            LogHelper.logChunked("BookingsFragment: onCreateOptionsMenu - optionsMenu != null");
            this.addEntryMenuItem =
                    this.optionsMenu.findItem(R.id.bookings_action_add_entry);
            this.addTransferMenuItem =
                    this.optionsMenu.findItem(R.id.bookings_action_add_transfer);
            this.addRecurringMenuItem =
                    this.optionsMenu.findItem(R.id.bookings_action_add_recurring);
            this.monthSelectionMenuItem =
                    this.optionsMenu.findItem(R.id.bookings_action_monthSelection);
            this.searchMenuItem =
                    this.optionsMenu.findItem(R.id.bookings_action_search);
            this.sortMenuItem =
                    this.optionsMenu.findItem(R.id.bookings_action_sort);
            this.chartsMenuItem =
                    this.optionsMenu.findItem(R.id.bookings_action_charts);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogHelper.logChunked("BookingsFragment: onOptionsItemSelected");
        // Stays false for items this fragment does not own, so other handlers can process them.
        boolean ret = false;

        if(item == this.addEntryMenuItem) {
            openEditor(EditorMode.NewExpense, null);
            ret = true;
        } else if(item == this.addTransferMenuItem) {
            openEditor(EditorMode.Transfer, null);
            ret = true;
        } else if(item == this.addRecurringMenuItem) {
            openEditor(EditorMode.BookingTemplate, null);
            ret = true;
        } else if(item == this.monthSelectionMenuItem) {
            Intent intent  = new Intent(getActivity(), MonthSelectionActivity.class);
            // Passes the start of the shown month in milliseconds, or 0 when there is no month.
            // Request code 42 is matched again in onActivityResult.
            intent.putExtra("CURRENT_MONTH_START_EXTRA", this.currentMonth != null ? this.currentMonth.getStart().getTime() : 0);
            startActivityForResult(intent, 42);
            ret = true;
        } else if(item == this.searchMenuItem) {
            final FragmentTransaction fm = getFragmentManager().beginTransaction();
            BookingSearchDialog bookingSearchDialog =
                    BookingSearchDialog.newInstance(this.searchFilter);
            bookingSearchDialog.setOnSearchListener(new BookingSearchDialog.SearchListener() {

                @Override
                public void onSearch(SearchCriteria criteria) {
                    // A reload happens when a filter is set, or when the state changes between
                    // filtered and unfiltered. Clearing a filter that was never set skips it:
                    // before true, now true, filter null, so there is no refresh.
                    boolean noFilterBefore = searchFilter == null;
                    boolean noFilterNow = criteria == null;
                    searchFilter = criteria;
                    if(searchFilter != null || noFilterBefore != noFilterNow) {
                        BookingsFragment.this.refresh();
                    }
                }
            });
            bookingSearchDialog.show(fm, "search");
            ret = true;
        } else if(item == this.sortMenuItem) {
            final FragmentTransaction fm = getFragmentManager().beginTransaction();
            SortOrderDialog sortOrderDialog = new SortOrderDialog();
            // The loader reads the sort direction from AppSettings while sorting, so a full reload
            // is the only way the new order appears.
            sortOrderDialog.setOnSortChangedListener(new SortOrderDialog.OnSortChangedListener() { @Override
                public void onSortChanged() {
                BookingsFragment.this.refresh();
                }
            });

            sortOrderDialog.show(fm, "sort");
            ret = true;
        } else if(item == this.chartsMenuItem) {
            Intent intent  = new Intent(getActivity(), ChartsActivity.class);
            intent.putExtra("CURRENT_MONTH_START_EXTRA", this.currentMonth != null ? this.currentMonth.getStart().getTime() : 0);
            // Passes the active search criteria along so the charts cover the same bookings as the
            // list.
            if(searchFilter != null) {
                BookingSearchDialog.writeToIntent(searchFilter, intent);
            }
            startActivity(intent);
            ret = true;
        }

        return ret;
    }

    /**
     * For a Transaction, its copy() is kept in editingBooking. For null, editingBooking is
     * cleared. Any other object, such as a RecurringBooking template, leaves editingBooking as it
     * was. This lets a template editor opened from a booking still see that booking.
     */
    private void openEditor(EditorMode mode, final Object booking) {
        if(booking instanceof Transaction) {
            editingBooking = ((Transaction) booking).copy();
        } else if(booking == null) {
            editingBooking = null;
        }

        BookingEditorLauncher  launcher = new BookingEditorLauncher();
        // Runs after the editor closes. When nothing was being edited (new entries), nothing
        // happens. Without a template request, editingBooking is cleared. Otherwise the editor
        // reopens on the template of the edited booking, or on the booking itself when it has no
        // template.
        launcher.setListener(new BookingEditorLauncher.ChangeListener() {
            @Override
            public void onChangesApplied(boolean saveRequested, boolean deleteRequested, boolean showTemplateEditor) {
                if(editingBooking != null) {
                    if(!showTemplateEditor) {
                        editingBooking = null;
                    } else {
                        // b stays null when the editor was opened with something other than a
                        // Transaction. Then target stays null, and the recursive openEditor clears
                        // editingBooking.
                        Transaction b = null;
                        BaseModel target = null;
                        if(booking instanceof Transaction) {
                            b = (Transaction) booking;
                            target = b;
                        }

                        // edit the template of a template based booking
                        if (target != null && b.hasTemplate())
                        {
                            // If findById yields null, the template editor is opened with null
                            // and editingBooking is cleared.
                            DatabaseManager db = DatabaseManager.peekInstance();
                            target = db.getRecurringBookings().findById(b.getTemplateGuid());
                        }
                        // The template mode comes from editingBooking rather than target, because
                        // target may be a RecurringBooking.
                        openEditor(
                                editingBooking.isTransfer() ? EditorMode.TransferTemplate : EditorMode.BookingTemplate,
                                target);
                    }
                }
            }
        });
        // The editor receives the original object, not the copy held in editingBooking.
        launcher.startEditor(getActivity(), mode, booking);
    }

    @Override
    protected LoadTask createLoadTask() {
        // A fresh loader is made for each load; it reads and writes the fragment's fields
        // directly.
        return new BookingLoader();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Hands progressBar, emptyView and the list, as container, to the base class. Each lookup
        // must succeed, because the buttons below are dereferenced without checks.
        View mainView = inflater.inflate(R.layout.fragment__main__bookings, container, false);
        this.progressBar = (ProgressBar)mainView.findViewById(R.id.activityProgressBar);
        this.emptyView = mainView.findViewById(R.id.noDataHintContainer);
        this.listView = (ListView)mainView.findViewById(R.id.bookings_root_container);
        this.container = this.listView;
        this.headlineTextView = (TextView)mainView.findViewById(R.id.noDataHeadlineTextView);
        this.emptySearchHint = mainView.findViewById(R.id.emptySearchHintContainer);

        // Leaving search clears the filter and reloads the current month.
        Button b = (Button)mainView.findViewById(R.id.cancelSearchButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchFilter = null;
                refresh();
            }
        });
        // Reuses the menu path so the dialog is built in one place. This relies on
        // onCreateOptionsMenu having set searchMenuItem.
        b = (Button)mainView.findViewById(R.id.newSearchButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOptionsItemSelected(searchMenuItem);
            }
        });

        this.firstBookingHint = mainView.findViewById(R.id.firstBookingHintContainer);
        b = (Button)mainView.findViewById(R.id.firstBookingButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEditor(EditorMode.NewExpense, null);
            }
        });


        // Only the first createView builds the header; later view creations reuse the same
        // TextView.
        if(this.listHeaderView == null) {
            this.listHeaderView = new TextView(
                    getActivity(), null, R.attr.bookingsListHeaderTextViewStyle);
        }

        return mainView;
    }

    @Override
    protected void bindData() {
        // Skipped until the view exists. A load that finishes earlier leaves adapter and
        // headerTitle in the fields for a later bind.
        if (viewCreated) {
            if(this.listHeaderView != null) {
                // Removing before adding keeps exactly one header, since bindData runs on every
                // load.
                this.listView.removeHeaderView(this.listHeaderView);
                this.listHeaderView.setText(this.headerTitle);
                this.listView.addHeaderView(this.listHeaderView);
            }
            this.listView.setAdapter(this.adapter);
            // Cleared after use, so each load scrolls at most once. Set after the adapter, which
            // resets the selection, and past the list header.
            if(this.pendingScrollItem != null) {
                int pos = adapter.indexOf(this.pendingScrollItem);
                listView.setSelection(pos + listView.getHeaderViewsCount());
                this.pendingScrollItem = null;
            }
            // The listener from the latest buildItems refers to the adapter built in that same
            // load.
            this.listView.setOnItemClickListener(this.itemClickListener);
            this.listView.invalidate();
            this.headlineTextView.setText(this.headerTitle);

        }
    }

    @Override
    protected void onLoad(Bundle savedInstanceState) {
        // Options menu callbacks only arrive after this is set.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode)
        {
            case 42:
                // Both extras default to 0, so a result missing either end is ignored.
                if (resultCode == Activity.RESULT_OK && data != null)
                {
                    long t1 = data.getLongExtra("CURRENT_MONTH_START_EXTRA", 0);
                    long t2 = data.getLongExtra("CURRENT_MONTH_END_EXTRA", 0);
                    if(t1 > 0 && t2 > 0)
                    {
                        DateRange dr = new DateRange(new Date(t1), new Date(t2));
                        // Picking the month already shown does nothing. A different range clears
                        // any search and sets monthChanged, so the loader keeps an empty month
                        // instead of jumping away.
                        if(!dr.equals(this.currentMonth))
                        {
                            this.searchFilter = null;
                            this.currentMonth = dr;
                            this.monthChanged = true;
                            refresh();
                        }
                    }
                }
        }
    }

    /**
     * Category changes alter section titles, row titles, icons and category sort order, so the
     * list is rebuilt.
     */
    public void onEvent(CategoryList.CategoryUpdatedEvent event) {
        refreshIfVisible();
    }

    public void onEvent(CategoryList.CategoryRemovedEvent event) {
        refreshIfVisible();
    }

    public void onEvent(CategoryList.CategoryAddedEvent event) {
        refreshIfVisible();
    }

    public void onEvent(final TransactionLedger.UpdateEvent event) {
        // The handler body runs on the UI thread because it changes fields read by bindData and by
        // the loader setup.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Transaction b = event.getTransaction();
                if(b != null) {
                    // The booking's month uses the same offset as the constructor, so equals
                    // against currentMonth works for month ranges.
                    DateRange dr = new DateRange(b.getDate(), Period.Month, AppSettings.getMonthStartOffset());
                    boolean refresh = true;

                    // prevent reload for template based bookings which are
                    // NOT in the current month view
                    if(b.hasTemplate() && BookingsFragment.this.editingBooking != null) {
                        if(BookingsFragment.this.editingBooking.getTemplateGuid() == null
                                || BookingsFragment.this.editingBooking.getTemplateGuid().equals(b.getTemplateGuid())) {
                            if(!dr.equals(BookingsFragment.this.currentMonth)) {
                                refresh = false;
                            }
                        }
                    }

                    if (refresh) {
                        // The loader matches this guid to pick the row to scroll to. Moving
                        // currentMonth makes the list follow the updated booking.
                        pendingBooking = b;
                        BookingsFragment.this.currentMonth = dr;
                        refreshIfVisible();
                    }
                }
            }
        });
    }

    public void onEvent(final TransactionLedger.DeleteEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Transaction order = event.getTransaction();

                // Deletions outside the shown month need no action.
                if(order != null && DateUtils.isInRange(order.getDate(), BookingsFragment.this.currentMonth)) {
                    // While dataPending is set, the row is removed in place instead of reloading.
                    // Adapter positions include section headers and footers, which isItem filters
                    // out. Only the first equal row is removed.
                    if(dataPending) {
                        for(int i = 0; i < adapter.getCount(); i++) {
                            if(adapter.isItem(i)) {
                                BookingItem item = (BookingItem) adapter.getItem(i);
                                if (item.getBooking().equals(order)) {
                                    // Passes the same signed amount the row contributed to its
                                    // section total: incomes positive, expenses negated, as in
                                    // BookingItem.getAmount. Transfers pass 0 because
                                    // BookingSection.addItem never counted them. Example: deleting
                                    // an expense of 50 passes -50.
                                    double deltaAmount = 0;
                                    if(!order.isTransfer()) {
                                        if(!order.isIncome()) {
                                            deltaAmount = order.getValue() * -1.0;
                                        } else {
                                            deltaAmount = order.getValue();
                                        }
                                    }

                                    adapter.removeItem(i, deltaAmount);
                                    break;
                                }
                            }
                        }
                        // A reload when the last row disappears lets the empty view and its hints
                        // take over.
                        if (adapter.getItemCount() == 0)
                            refreshIfVisible();
                    } else {
                        refreshIfVisible();
                    }
                }
            }
        });
    }

    public void onEvent(final TransactionLedger.InsertEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Transaction b = event.getTransaction();
                if (b != null) {

                    DateRange dr = new DateRange(b.getDate(), Period.Month, AppSettings.getMonthStartOffset());
                    // Jumps to the inserted booking's month only if it equals the booking being
                    // edited or already lies in the shown month. New entries leave editingBooking
                    // null, so they only refresh their own month.
                    if(b.equals(BookingsFragment.this.editingBooking)
                            || dr.equals(BookingsFragment.this.currentMonth)) {
                        pendingBooking = b;
                        BookingsFragment.this.currentMonth = dr;
                        refreshIfVisible();
                    }
                }
            }
        });
    }

    /**
     * Template changes affect the recurring section and its order, so the list is rebuilt.
     */
    public void onEvent(RecurringBookingList.AddEvent event) {
        refreshIfVisible();
    }

    public void onEvent(RecurringBookingList.RemoveEvent event) {
        refreshIfVisible();
    }

    public void onEvent(RecurringBookingList.UpdateEvent event) {
        refreshIfVisible();
    }

    /**
     * Sync and backup can change stored data, so the list is rebuilt.
     */
    public void onEvent(DatabaseManager.SyncNotifyTask task) {
        refreshIfVisible();
    }

    public void onEvent(DatabaseManager.BackupNotifyTask task) {
        refreshIfVisible();
    }

    /**
     * Section style, sort direction, separate-section flags and the month offset are all read
     * during a load.
     */
    public void onEvent(SettingsChangedEvent event) {
        refreshIfVisible();
    }

    // search criteria
    private SearchCriteria searchFilter;

    // month selection
    public boolean monthChanged = false;
    /**
     * Reassigned by month picks, by ledger events, and by the loader when it jumps to a range that
     * has bookings.
     */
    private DateRange currentMonth;

    // pending scroll item
    private Transaction pendingBooking;
    /**
     * Chosen during loadData, then consumed and cleared by bindData.
     */
    private BookingItem pendingScrollItem;

    /**
     * loadData fills the lists below, and buildItems turns sections into the adapter. A cancelled
     * loadData returns early with finished set and the lists partly built.
     */
    private class BookingLoader extends LoadTask {

        List<BookingSection> sections;

        List<Transaction> recurringIncomes;
        List<Transaction> recurringExpenses;
        List<Transaction> recurringTransfers;

        List<Transaction> transfers;

        private BookingLoader() {
            super();
        }

        /**
         * Builds the map key that decides which bookings share a section. The key is the entity id
         * for Account, Group, Person or Category style, and a yyyy-MM-dd day string otherwise.
         * Bookings without that entity all get "" and share one section. Example: two bookings at
         * 09:00 and 18:00 on the same day both map to the same day key.
         */
        private String groupKey(Transaction order) {
            String ret = "";
            if(order != null) {
                switch(AppSettings.getSectionStyle()) {
                    case Account: if(order.getAccount() != null) ret = order.getAccount().getId().toString(); break;
                    case Group: if(order.getGroup() != null) ret = order.getGroup().getId().toString(); break;
                    case Person: if(order.getPerson() != null) ret = order.getPerson().getId().toString(); break;
                    case Category: if(order.getCategory() != null) ret = order.getCategory().getId().toString(); break;
                    default: ret = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(order.getDate());
                }
            }
            return ret;
        }

        @Override
        protected void loadData() {
            recurringIncomes = new ArrayList<Transaction>();
            recurringExpenses = new ArrayList<Transaction>();
            recurringTransfers = new ArrayList<Transaction>();

            transfers = new ArrayList<Transaction>();

            List<Record> bookings;
            List<Transaction> plainBookings;
            // The unfiltered path merges index records for the month with the data loader's
            // bookings for the same period. Non-Transaction records are dropped below.
            if(searchFilter == null) {
                TransactionIndex recurringBookings = DatabaseManager.peekInstance().getTransactionLedger()
                        .getIndexFor(AppSettings.getDateSeparationType());
                bookings = recurringBookings.getRecords(currentMonth);
                if(isCancelled()) {
                    finished = true;
                    return;
                }
                bookings.addAll(DatabaseManager.peekInstance().getDataLoader().getBookingsForPeriod(currentMonth));

                // The jump only runs when the user did not pick this month explicitly. Candidate
                // cycles must not start after today and must hold index records; data loader
                // bookings are not considered for the test. There is no break, so the last match
                // wins: the matching cycle with the lowest index.
                if(bookings.size() == 0 && !monthChanged) {
                    // no bookings found in the current range:
                    // switch to a range which has bookings
                    Date today = DateUtils.today();
                    for(int i = recurringBookings.getCycleCount() - 1; i >= 0; i--) {
                        if(isCancelled()) {
                            finished = true;
                            return;
                        }

                        DateRange range = recurringBookings.getCycle(i);
                        List<Record> recurringList;
                        if(!DateUtils.isAfter(range.getStart(), today)
                                && (recurringList = recurringBookings.getRecords(range)).size() > 0) {
                            currentMonth = range;

                            recurringList.addAll(DatabaseManager.peekInstance().getDataLoader().getBookingsForPeriod(currentMonth));
                            bookings = recurringList;
                        }
                    }
                }
                // Reset after one unfiltered load, so later reloads may jump again when empty.
                monthChanged = false;

                plainBookings = new ArrayList<Transaction>();
                for(Record b : bookings) {
                    if(b instanceof Transaction) {
                        plainBookings.add((Transaction)b);
                    }
                }
            } else {
                // The search path uses only the filter, with no month range and no jump.
                // monthChanged is left as it was.
                plainBookings = DatabaseManager.peekInstance().queryBookingsByFilter(searchFilter);
            }

            // Day section titles use the default locale's medium date format. The grouping key
            // still comes from groupKey.
            DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
            HashMap<String, BookingSection> sortedSections = new HashMap<String, BookingSection>();
            for(Transaction order : plainBookings) {
                if(isCancelled()) {
                    finished = true;
                    return;
                }

                // move recurring bookings to special section
                if(order.hasTemplate() && AppSettings.isUseSeparateSectionForRecurring()) {
                    if(order.isTransfer()) {
                        recurringTransfers.add(order);
                    } else if(order.isIncome()) {
                        recurringIncomes.add(order);
                    } else {
                        recurringExpenses.add(order);
                    }
                    continue;
                }

                // move transfers to special section if enabled
                if(order.isTransfer() && (AppSettings.isUseSeparateSectionForTransfers() || AppSettings.getSectionStyle() != SectionStyle.Day)) {
                    transfers.add(order);
                    continue;
                }

                String title = null;
                // The row type complements the section title. Day sections show category rows.
                // Account, Group and Person sections show category titles with a date note.
                // Category sections show date rows.
                BookingRowType type = BookingRowType.Category;
                switch(AppSettings.getSectionStyle()) {
                    case Day:
                        title = dateFormat.format(order.getDate());
                        break;
                    case Account:
                        title = order.getAccount() != null ? order.getAccount().getName() : getString(R.string.LOC_Common_NoAccount);
                        type = BookingRowType.OtherDetail;
                        break;
                    case Group:
                        title = order.getGroup() != null ? order.getGroup().getName() : getString(R.string.LOC_Common_NoGroup);
                        type = BookingRowType.OtherDetail;
                        break;
                    case Person:
                        title = order.getPerson() != null ? order.getPerson().getName() : getString(R.string.LOC_Common_NoPerson);
                        type = BookingRowType.OtherDetail;
                        break;
                    default:
                        title = order.getCategory() != null ? order.getCategory().getName() : getString(R.string.LOC_Category_General);
                        type = BookingRowType.Date;
                        break;
                }
                // Only reachable in Day style without the transfer setting, since other transfers
                // were set aside above.
                if(order.isTransfer()) {
                    type = BookingRowType.Transfer;
                }

                BookingItem item = new BookingItem(type, order);
                // Matched by guid, so a reloaded instance of the same booking is still found.
                if(pendingBooking != null && pendingBooking.getGuid().equals(order.getGuid())) {
                    pendingScrollItem = item;
                }


                String group = groupKey(order);

                // A new section takes its title from the first booking that hits its key.
                BookingSection section = sortedSections.get(group);
                if(section == null) {
                    section = new BookingSection(title);
                    sortedSections.put(group, section);
                }
                section.addItem(item);
            }

            if(isCancelled()) {
                finished = true;
                return;
            }

            sections = new ArrayList<BookingSection>(sortedSections.values());
            // Sections are ordered by their first booking. In Day style the dates are compared.
            // Otherwise the sortOrder of that booking's account, group, person or category is
            // compared, with -1 when it is missing. Sections that are empty, or are not both
            // present, compare as 0.
            Collections.sort(this.sections, new Comparator<BookingSection>() {
                public int compareSections(BookingSection s1, BookingSection s2) {
                    int result = 0;
                    if (s1 != null && s2 != null) {
                        Transaction order1 = null, order2 = null;
                        if(s1.size() > 0) {
                            order1 = s1.get(0).getBooking();
                        }
                        if(s2.size() > 0) {
                            order2 = s2.get(0).getBooking();
                        }



                        if(order1 != null && order2 != null) {

                            // The same comparison serves both directions: descending order simply
                            // flips the sign of each result.
                            boolean sortReverse = !AppSettings.isSortOrderAscending();

                            if(AppSettings.getSectionStyle() == SectionStyle.Day) {
                                if(!sortReverse) {
                                    result = order1.getDate().compareTo(order2.getDate());
                                } else {
                                    result = order2.getDate().compareTo(order1.getDate());
                                }
                            } else {
                                int id1 = -1, id2 = -1;

                                switch(AppSettings.getSectionStyle()) {
                                    case Account:
                                        id1 = order1.getAccount() != null ? order1.getAccount().getSortOrder() : -1;
                                        id2 = order2.getAccount() != null ? order2.getAccount().getSortOrder() : -1;
                                        break;
                                    case Group:
                                        id1 = order1.getGroup() != null ? order1.getGroup().getSortOrder() : -1;
                                        id2 = order2.getGroup() != null ? order2.getGroup().getSortOrder() : -1;
                                        break;
                                    case Person:
                                        id1 = order1.getPerson() != null ? order1.getPerson().getSortOrder() : -1;
                                        id2 = order2.getPerson() != null ? order2.getPerson().getSortOrder() : -1;
                                        break;
                                    case Category:
                                        // In Category style income sections come before expense
                                        // sections before any category sortOrder is consulted.
                                        // Example: ascending, income against expense gives ids 0
                                        // and 1 and result -1, so income comes first. Descending
                                        // puts it last.
                                        if(order1.isIncome() && !order2.isIncome()) {
                                            id1 = 0;
                                            id2 = 1;
                                        } else if(order2.isIncome() && !order1.isIncome()) {
                                            id1 = 1;
                                            id2 = 0;
                                        } else {
                                            id1 = order1.getCategory() != null ? order1.getCategory().getSortOrder() : -1;
                                            id2 = order2.getCategory() != null ? order2.getCategory().getSortOrder() : -1;
                                        }
                                        break;
                                }

                                if(id1 == id2) {
                                    result = 0;
                                } else if(id1 < id2) {
                                    result = sortReverse ? 1 : -1;
                                } else {
                                    result = sortReverse ? -1 : 1;
                                }
                            }
                        }
                    }

                    return result;
                }

                @Override
                public int compare(BookingSection o1, BookingSection o2) {
                    return compareSections(o1, o2);
                }
            });

            if(isCancelled()) {
                finished = true;
                return;
            }

            // Orders recurring rows by their template's sortOrder. A booking with no template, or
            // whose template is not found, gets -1 and so comes first. The sort setting does not
            // reverse this order.
            Comparator<Transaction> sortOrderComparator = new Comparator<Transaction>() {
                public int compareBySortOrder(Transaction o1, Transaction o2) {
                    int index1 = -1;
                    int index2 = -1;
                    RecurringBooking rb = null;
                    if(o1 != null && o1.hasTemplate()) {
                        rb = DatabaseManager.peekInstance().getRecurringBookings()
                                .findById(o1.getTemplateGuid());
                        if(rb != null) {
                            index1 = rb.getSortOrder();
                        }
                    }

                    if(o2 != null && o2.hasTemplate()) {
                        rb = DatabaseManager.peekInstance().getRecurringBookings()
                                .findById(o2.getTemplateGuid());
                        if(rb != null) {
                            index2 = rb.getSortOrder();
                        }
                    }

                    int result = 0;
                    if(index1 == index2) {
                        result = 0;
                    } else if(index1 < index2) {
                        result = -1;
                    } else {
                        result = 1;
                    }

                    return result;
                }

                @Override
                public int compare(Transaction book1, Transaction book2) {
                    return compareBySortOrder(book1, book2);
                };
            };

            // sort recurring bookings
            Collections.sort(this.recurringIncomes, sortOrderComparator);
            if(isCancelled()) {
                finished = true;
                return;
            }
            Collections.sort(this.recurringExpenses, sortOrderComparator);
            if(isCancelled()) {
                finished = true;
                return;
            }
            Collections.sort(this.recurringTransfers, sortOrderComparator);


            // create recurring section
            if(isCancelled()) {
                finished = true;
                return;
            }
            // The recurring section is appended after the sorted sections, so it always follows
            // the regular ones. Its rows run incomes, then expenses, then transfers, with incomes
            // and expenses shown as date rows.
            if(recurringExpenses.size() > 0 || recurringIncomes.size() > 0 || recurringTransfers.size() > 0) {

                BookingSection recurringSection = new BookingSection(
                        getString(R.string.LOC_Common_RecurringBookings));

                for(Transaction b : recurringIncomes) {

                    BookingItem item = new BookingItem(BookingRowType.Date, b);
                    recurringSection.addItem(item);

                    if(b.equals(pendingBooking)) {
                        pendingScrollItem = item;
                    }
                }

                for(Transaction b : recurringExpenses) {

                    BookingItem item = new BookingItem(BookingRowType.Date, b);
                    recurringSection.addItem(item);

                    if(b.equals(pendingBooking)) {
                        pendingScrollItem = item;
                    }
                }

                for(Transaction b : recurringTransfers) {

                    BookingItem item = new BookingItem(BookingRowType.Transfer, b);
                    recurringSection.addItem(item);

                    if(b.equals(pendingBooking)) {
                        pendingScrollItem = item;
                    }
                }

                // Only income and expense rows contribute to a total, so a section with only
                // transfers hides its total.
                recurringSection.setShowTotal(recurringIncomes.size() != 0 || recurringExpenses.size() != 0);
                sections.add(recurringSection);
            }

            // create transfer section
            if(transfers.size() > 0) {
                BookingSection transferSection = new BookingSection(getString(R.string.LOC_AccountTransfer_Transfers));
                transferSection.setShowTotal(false);
                for(Transaction b : transfers) {

                    BookingItem item = new BookingItem(BookingRowType.Transfer, b);
                    transferSection.addItem(item);

                    if(b.equals(pendingBooking)) {
                        pendingScrollItem = item;
                    }
                }

                sections.add(transferSection);
            }

            // Reached only by a load that completed, so a cancelled load leaves the scroll target
            // for the next one.
            pendingBooking = null;
        }

        @Override
        protected void buildItems() {
            // Copies into a list typed by ListSection, which the adapter constructor expects. Each
            // load gets a new adapter and a new listener.
            List<ListSection<BookingItem>> newSections =
                    new ArrayList<ListSection<BookingItem>>();
            for(ListSection<BookingItem> section : this.sections) {
                newSections.add(section);
            }
            adapter = new BookingListAdapter(getActivity(), newSections);
            itemClickListener = new AdapterView.OnItemClickListener() { @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // skip the list header
                i = i - 1;
                // Positions also cover section headers and footers; isItem filters these out.
                if(i >= 0 && i < adapter.getCount() && adapter.isItem(i)) {
                    BookingItem item = (BookingItem)adapter.getItem(i);
                    final Transaction order = item.getBooking();

                    // Transfers open in transfer mode and all other bookings in booking mode.
                    // openEditor keeps a copy for the event handlers.
                    EditorMode editorMode = order.isTransfer() ? EditorMode.Transfer : EditorMode.Booking;
                    BookingsFragment.this.openEditor(editorMode, order); // open booking in editor dialog
                }
                }
            };

            // Uses the search result label while filtering. Otherwise the title is "MMMM yyyy"
            // when the offset is 0, or a "dd.MMM - dd.MMM" span of the range's start and end for
            // shifted months.
            headerTitle = getString(R.string.LOC_Common_SearchResult);
            if(searchFilter == null) {
                if(AppSettings.getMonthStartOffset() == 0) {
                    SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
                    headerTitle = format.format(currentMonth.getStart());
                } else {
                    SimpleDateFormat format = new SimpleDateFormat("dd.MMM", Locale.getDefault());
                    headerTitle = String.format("%s - %s", format.format(currentMonth.getStart()), format.format(currentMonth.getEnd()));
                }
            }
        }
    }

    /**
     * The base class supplies inflater and section positioning. This subclass provides the row,
     * header and footer layouts and fills rows from BookingItem.
     */
    private static class BookingListAdapter extends SectionListAdapter<BookingItem> {

        /**
         * Caches view lookups per row so that binding does not search the layout again.
         */
        static class ViewHolder {

            ImageView icon;
            TextView title;
            TextView value;
            TextView note;
            ImageView accountHint;
            ImageView personHint;
            ImageView groupHint;
            ImageView receiptHint;
        }

        public BookingListAdapter(Context context, List<ListSection<BookingItem>> sections) {
            super(context, sections);
        }

        @Override
        public View newItemView(ViewGroup parent) {
            return inflater.inflate(R.layout.listitem__booking, parent, false);
        }

        @Override
        public Object createHolder(View item) {
            BookingListAdapter.ViewHolder holder = new BookingListAdapter.ViewHolder();
            holder.icon =  (ImageView)item.findViewById(R.id.iconImageView);
            holder.title = (TextView)item.findViewById(R.id.titleTextView);
            holder.value = (TextView)item.findViewById(R.id.valueTextView);
            holder.note = (TextView)item.findViewById(R.id.noteTextView);
            holder.accountHint =  (ImageView)item.findViewById(R.id.accountHintImageView);
            holder.personHint =  (ImageView)item.findViewById(R.id.personHintImageView);
            holder.groupHint =  (ImageView)item.findViewById(R.id.groupHintImageView);
            holder.receiptHint =  (ImageView)item.findViewById(R.id.receiptHintImageView);
            return holder;
        }

        @Override
        public void bindView(Object holder, BookingItem item) {
            BookingListAdapter.ViewHolder h = (BookingListAdapter.ViewHolder)holder;

            DatabaseManager db = DatabaseManager.peekInstance();
            // The icon resource is resolved on every bind from the guid stored in the item.
            int iconId = db.getIconResId(item.getIconGuid());

            h.icon.setImageResource(iconId);
            h.title.setText(item.getTitle());
            MoneyFormat.showAmount(item.getAmount(), h.value, false, false);
            h.note.setText(item.getNote());
            // Visibilities were computed in populate when the item was built, so attachment
            // changes after a load only show after the next reload.
            h.accountHint.setVisibility(item.accountHintVisibility);
            h.personHint.setVisibility(item.personHintVisibility);
            h.groupHint.setVisibility(item.groupHintVisibility);
            h.receiptHint.setVisibility(item.receiptHintVisibility);
        }

        @Override
        public View newHeaderView(ViewGroup parent) {
            return inflater.inflate(R.layout.listitem__booking__sectionheader, parent, false);
        }

        @Override
        public View newFooterView(ViewGroup parent) {
            return inflater.inflate(R.layout.listitem__booking__sectionfooter, parent, false);
        }
    }

    private class BookingSection extends ListSection<BookingItem> {

        public BookingSection(String title) {
            this.setTitle(title);
        }

        /**
         * Totals add getAmount, so incomes count positive and expenses negative. Example: an
         * expense of 30 and an income of 100 give a total of 70. Transfers are added as rows but
         * never counted.
         */
        public boolean addItem(BookingItem item) {
            // transfers do not count towards the section total
            if(item != null && item.getBooking() != null && !item.getBooking().isTransfer()) {
                this.setTotal(this.getTotal() + item.getAmount());
            }
            // The row is added even when its amount is skipped, so transfers still appear in the
            // list.
            return super.add(item);
        }
    }

    /**
     * Display data for one row, computed once in the constructor through populate. The type
     * chooses how title, note and icon are filled.
     */
    private class BookingItem {
        private BookingRowType type;

        private Transaction booking;
        private UUID iconGuid;
        private String title = "";
        private String note = "";

        public int accountHintVisibility;
        public int personHintVisibility;
        public int groupHintVisibility;
        public int receiptHintVisibility;

        public BookingItem(BookingRowType type, Transaction booking) {
            this.type = type;
            this.booking = booking;
            this.populate();
        }

        /**
         * Null becomes "", so getTitle never returns null.
         */
        private void setTitle(String title) {
            if(title == null) {
                this.title = "";
            } else {
                this.title =  title;
            }
        }

        /**
         * Null becomes "", so getNote never returns null.
         */
        private void setNote(String note) {
            if(note == null) {
                this.note = "";
            } else {
                this.note = note;
            }
        }

        private void populate() {
            int visibile = View.VISIBLE;
            int invisibile = View.GONE;
            this.accountHintVisibility = this.booking != null && this.booking.getAccount() != null ?
                    visibile : invisibile;
            this.personHintVisibility = this.booking != null && this.booking.getPerson() != null ?
                    visibile : invisibile;
            this.groupHintVisibility = this.booking != null && this.booking.getGroup() != null ?
                    visibile : invisibile;
            // Asks AttachmentStore once per item at construction time whether the booking's guid
            // has an attachment.
            this.receiptHintVisibility = this.booking != null && AttachmentStore.getInstance().hasAttachment(this.booking.getGuid()) ?
                    visibile : invisibile;

            DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);

            switch(type) {
                // Date rows appear in category and recurring sections. The title is the booking
                // date, the note is the booking note, and the icon is the category's, or null
                // without one.
                case Date:
                    this.iconGuid = null;

                    this.setNote(this.booking.getNote());
                    if(this.booking != null) {
                        this.setTitle(dateFormat.format(this.booking.getDate()));
                        if(this.booking.getCategory() != null) {
                            this.iconGuid = this.booking.getCategory().getIconGuid();
                        }
                    }
                    break;
                // Used in account, group and person sections. The title is the category name,
                // falling back to the general label, and the note is the date.
                case OtherDetail:
                    this.setTitle(getString(R.string.LOC_Category_General));
                    this.iconGuid = null;

                    if (this.booking != null)
                    {
                        this.setNote(dateFormat.format(this.booking.getDate()));
                        if(this.booking.getCategory() != null) {
                            this.setTitle(this.booking.getCategory().getName());
                            this.iconGuid = this.booking.getCategory().getIconGuid();
                        }
                    }
                    break;
                case Transfer:
                    if(this.booking != null) {
                        if(this.booking.isTransfer()) {
                            // The note reads "source -> target". A missing account shows the
                            // deposit label and a missing counter account shows the draft label.
                            String info = String.format("%s -> %s",
                                    this.booking.getAccount() != null ? this.booking.getAccount().getName() : getString(R.string.LOC_AccountTransfer_Deposit),
                                    this.booking.getCounterAccount() != null ? this.booking.getCounterAccount().getName() : getString(R.string.LOC_AccountTransfer_Draft));
                            setNote(info);
                            // Icon choice: no account gives the incoming icon, no counter account
                            // gives the outgoing icon, and both present gives the incoming icon.
                            // The title is always the date.
                            if(this.booking.getAccount() == null) {
                                this.iconGuid = DatabaseManager.ACCOUNT_TRANSFER_IN_GUID;
                                this.setTitle(dateFormat.format(this.booking.getDate()));
                            } else if(this.booking.getCounterAccount() == null) {
                                this.iconGuid = DatabaseManager.ACCOUNT_TRANSFER_OUT_GUID;
                                this.setTitle(dateFormat.format(this.booking.getDate()));
                            } else {
                                this.iconGuid = DatabaseManager.ACCOUNT_TRANSFER_IN_GUID;
                                this.setTitle(dateFormat.format(this.booking.getDate()));
                            }
                        } else {
                            // A non-transfer shown as a transfer row takes its account's icon and
                            // name, or a fallback icon and the no-account label.
                            if(this.booking.getAccount() != null) {
                                this.iconGuid = this.booking.getAccount().getIconGuid();
                                this.setTitle(this.booking.getAccount().getName());
                            } else {
                                this.iconGuid = DatabaseManager.TRANSFER_FALLBACK_GUID;
                                this.setTitle(getString(R.string.LOC_Common_NoAccount));
                            }
                        }
                    }
                    break;
                case RecurringIncome:
                    this.iconGuid = null;
                    this.setTitle(getString(R.string.LOC_Common_FixedIncome));
                    this.setNote(this.booking.getNote());
                    break;
                case RecurringExpese:
                    this.iconGuid = null;
                    this.setTitle(getString(R.string.LOC_Common_FixedExpense));
                    this.setNote(this.booking.getNote());
                    break;
                case RecurringTransfer:
                    this.iconGuid = null;
                    this.setTitle(getString(R.string.LOC_Common_FixedTransfers));
                    this.setNote(this.booking.getNote());
                    break;
                case RecurringDraft:
                    this.iconGuid = null;
                    this.setTitle(getString(R.string.LOC_Common_FixedTransfers));
                    this.setNote(this.booking.getNote());
                    break;
                case RecurringWithdrawl:
                    this.iconGuid = null;
                    this.setTitle(getString(R.string.LOC_Common_FixedTransfers));
                    this.setNote(this.booking.getNote());
                    break;
                case Category:
                default:
                    // The general label and a null icon are defaults, replaced when the booking
                    // has a category.
                    this.setTitle(getString(R.string.LOC_Category_General));
                    this.iconGuid = null;
                    this.setNote(this.booking.getNote());
                    if(this.booking != null) {
                        if(this.booking.getCategory() != null) {
                            this.setTitle(this.booking.getCategory().getName());
                            this.iconGuid = this.booking.getCategory().getIconGuid();
                        }
                    }
                    break;
            }
        }

        public Transaction getBooking() {
            return booking;
        }

        public UUID getIconGuid() {
            return this.iconGuid;
        }

        public String getTitle() {
            return title;
        }

        public String getNote() {
            return note;
        }

        /**
         * Sign convention shared with section totals and the delete handler: stored values stay as
         * they are for incomes and are negated for expenses. Example: an expense of 100 yields
         * -100. Transfers are negated when isIncome holds (no counter account). A missing booking
         * yields 0.
         */
        public double getAmount() {
            double amount = 0;
            if(this.booking != null) {
                amount = this.booking.getValue();
                if(booking.isTransfer() ? booking.isIncome() : !booking.isIncome()) {
                    amount *= -1.0;
                }
            }
            return amount;
        }
    }

    /**
     * Chosen by the loader per row and read by populate to decide the title, note and icon.
     */
    public enum BookingRowType {
        Date,
        Category,
        OtherDetail,
        Transfer,
        RecurringIncome,
        RecurringExpese,
        RecurringTransfer,
        RecurringDraft,
        RecurringWithdrawl
    }
}
