package com.lantenex.MoneyControl;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantenex.MoneyControl.Common.Model.BudgetSummary;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.enums.DatabaseLoadState;
import com.lantenex.MoneyControl.Common.Model.enums.LoadState;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.UI.Auxillary.BudgetProgressBar;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;
import com.lantenex.util.DateComparison;
import com.lantenex.util.DateRange;
import com.lantenex.util.DateUtils;
import com.lantenex.util.Period;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * <p>This activity allows the user to select the month in which the application will operate. It presents the months
 * according to the budget date range configuration and loads summary information for each of them.</p>
 */
public class MonthSelectionActivity extends FragmentActivity {

    /**
     * <p>On this key there will be a data type long which represents the time of the start of the selected month's
     * date range. This may be 0 if the default option should be selected.</p>
     */
    public static final String CURRENT_MONTH_START_EXTRA = "CURRENT_MONTH_START_EXTRA";

    /**
     * <p>On this key there will be a data type long which represents the time of the end of the selected month's
     * date range.</p>
     */
    public static final String CURRENT_MONTH_END_EXTRA = "CURRENT_MONTH_END_EXTRA";

    /**
     * <p>View displayed while the activity is loading the contents to display.</p>
     */
    private View progressBar;

    /**
     * <p>Pager which holds the list of months which the user can move between and select one.</p>
     */
    private ViewPager monthPager;

    /**
     * <p>Adapter for the pager.</p>
     */
    private MonthPagerAdapter pagerAdapter;

    /**
     * <p>This indicates the month which is currently selected as the current one.</p>
     */
    private DateRange selectedMonth;

    /**
     * <p>This indicates the current position in the pager for the {@link #selectedMonth}.</p>
     */
    private int selectedIndex;

    /**
     * <p>This indicates whether we are listening for the application model while it loads.</p>
     */
    private boolean isListeningModelState;

    /**
     * <p>Indicates whether we are listening for the load state of the transaction ledger.</p>
     */
    private boolean isListeningLoadState;

    /**
     * <p>Indicates whether we already have a ready to use pager adapter.</p>
     */
    private boolean isAdapterReady;

    /**
     * <p>The listeners waiting for the model while it loads; removed when the activity is destroyed.</p>
     */
    private LoadState.LoadStateListener loadListener;
    private DatabaseLoadState.StateChangeListener stateListener;

    /**
     * selectedMonth must be set before loadMonths, because the background task looks it up in the
     * month list to pick the initial page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MoneyFormat.setupDialogWindow(this, false, 75, 900, 0);

        isAdapterReady = false;

        super.setTitle(R.string.LOC_Common_MonthSelection);

        this.setContentView(R.layout.activity__month_selection);

        this.progressBar = this.findViewById(R.id.monthSelectionActivityProgressBar);
        this.monthPager = (ViewPager) this.findViewById(R.id.monthSelectionPager);
        this.monthPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                // nothing to do here
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // nothing to do here
            }

            // selectedMonth follows the page shown. If it ends up null, the apply action finishes
            // the activity as cancelled.
            @Override
            public void onPageSelected(int position) {
                // remember the month shown on the selected page
                selectedMonth = null;
                if (pagerAdapter != null)
                    selectedMonth = pagerAdapter.getMonthAt(position);
            }
        });

        // calculate the padding between the pager's border and its contents
        final int contentPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                60f, this.getResources().getDisplayMetrics());
        // Pages are inset by 60dp on each side and separated by 30dp. At a density of 2.0 that is
        // 120px of padding and a 60px gap.
        final int marginWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                30f, this.getResources().getDisplayMetrics());
        this.monthPager.setPadding(contentPadding, 0, contentPadding, 0);
        // With clipping off, the pages drawn into the padding stay visible, so neighbouring months
        // peek in at the edges.
        this.monthPager.setClipToPadding(false);

        // set margins for the pager
        this.monthPager.setPageMargin(marginWidth);

        // see which date is preselected
        long selectedMonthStart = 0;

        final Intent intent = this.getIntent();
        if (intent != null)
            selectedMonthStart = intent.getLongExtra(CURRENT_MONTH_START_EXTRA, 0L);

        final Date refDate;
        // A missing, zero or negative extra falls back to the current date.
        if (selectedMonthStart > 0)
            refDate = new Date(selectedMonthStart);
        else
            refDate = DateUtils.now();

        // Any instant inside the month is enough: the range is derived from it and the configured
        // month start day.
        this.selectedMonth = new DateRange(refDate, Period.Month, AppSettings.getMonthStartOffset());

        // build the list of months to display
        this.loadMonths();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A listener still waiting would call loadMonths on this activity after it is gone.
        DatabaseManager.peekInstance().removeLoadStateListener(this.stateListener);
        if (this.loadListener != null)
            DatabaseManager.peekInstance().getTransactionLedger().removeListener(this.loadListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_main__monthselection, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown items return false, so they are left to the default handling.
        boolean result = true;
        // Handle action bar item clicks here.
        if (item.getItemId() == R.id.monthselection_action_cancel)
            this.finishWithResult(null);
        else if (item.getItemId() == R.id.monthselection_action_apply)
            this.finishWithResult(this.selectedMonth);
        else
            result = false;
        return result;
    }

    /**
     * <p>Finishes this activity with the specified date range as the result of its operation, if the range is not null,
     * the result code will be Activity.RESULT_OK. In this case there we be 2 extras stored in the return object,
     * identified by CURRENT_MONTH_START_EXTRA and CURRENT_MONTH_END_EXTRA. In each of them will be stored the
     * corresponding date, i.e. selected month start and end, respectively.</p>
     * <p>On the other hand, if the {@code range} argument is {@code null}, the result will
     * be Activity.RESULT_CANCELED and no extras in the return {@link Intent}, and then the activity will finish.</p>
     *
     * @param range The date range of the month which should be assumed as the result of the operation.
     */
    private void finishWithResult(final DateRange range) {
        // A cancelled result still carries an Intent, just without extras.
        final Intent intent = new Intent();
        if (range != null) {
            intent.putExtra(CURRENT_MONTH_START_EXTRA, range.getStart().getTime());
            intent.putExtra(CURRENT_MONTH_END_EXTRA, range.getEnd().getTime());
            this.setResult(Activity.RESULT_OK, intent);
        } else
            this.setResult(Activity.RESULT_CANCELED, intent);
        this.finish();
    }

    /**
     * Called from onCreate and again from the load listeners. Once an adapter has been built it is
     * reused; otherwise the pager stays hidden until the background task delivers one.
     */
    private void loadMonths() {
        if (this.isAdapterReady)
            this.showMonths(this.pagerAdapter);
        else {
            // show the progress indicator while loading
            this.progressBar.setVisibility(View.VISIBLE);
            this.monthPager.setVisibility(View.GONE);

            // When this returns false, nothing starts here; a listener registered by
            // ensureDataLoaded calls loadMonths again later.
            if (this.ensureDataLoaded())
                new AsyncTask<Void, Void, MonthPagerAdapter>() {

                    // The insertions below are made on the list object returned by getRanges(),
                    // and that same list is handed to the adapter.
                    private List<DateRange> months;

                    @Override
                    protected MonthPagerAdapter doInBackground(Void... arg0) {
                        // calculate the starting month
                        this.months = DatabaseManager.peekInstance().getTransactionLedger()
                                .getIndexFor(Period.Month).getRanges();
                        final Date today = DateUtils.today();
                        final DateRange currentMonth = new DateRange(today, Period.Month,
                                AppSettings.getMonthStartOffset());
                        int currentIDX = -1;
                        DateRange monthRange = null;
                        // find the last month which does not start after today
                        for (int i = this.months.size() - 1; i >= 0; i--) {
                            monthRange = this.months.get(i);
                            currentIDX = i;
                            if (DateUtils.compare(today, monthRange.getStart()) != DateComparison.Before)
                                break;
                        }
                        Date rollLimit = DateUtils.addMonths(today, AppSettings.getMaxProjectionsMonth());

                        // Only when stored ranges lie beyond the found month is the limit pushed
                        // out to the end of the last stored range, so rolling never stops short of
                        // months the model already holds. For example, with a look-ahead limit in
                        // April and a last stored range ending in June, rolling runs to June.
                        if (currentIDX < (this.months.size() - 1)) {
                            final DateRange lastRange = this.months.get(this.months.size() - 1);
                            rollLimit = (DateUtils.compare(rollLimit, lastRange.getEnd()) == DateComparison.After)
                                    ? rollLimit : lastRange.getEnd();
                        }

                        // An empty model list yields a single entry: the current month, at index
                        // 0.
                        if (monthRange == null) {
                            // first entry
                            monthRange = currentMonth;
                            this.months.add(monthRange);
                            currentIDX = 0;
                        } else {
                            // check that we are not duplicating
                            if (!monthRange.equals(currentMonth)) {
                                // check position relative to months in the list
                                if (DateUtils.isBefore(monthRange.getStart(), currentMonth.getStart())) {
                                    // "monthRange" before "currentMonth"
                                    final int nextIDX = currentIDX + 1;
                                    if (currentIDX < (this.months.size() - 1)) {
                                        if (!this.months.get(nextIDX).equals(currentMonth))
                                            // this is an insertion
                                            this.months.add(nextIDX, currentMonth);
                                    } else
                                        // this is an addition at the end
                                        this.months.add(currentMonth);
                                    // From here on, currentIDX points at the current month in the
                                    // list.
                                    currentIDX = nextIDX;
                                } else
                                    // "monthRange" after "currentMonth"
                                    this.months.add(currentIDX, currentMonth);
                                // Rolling below starts from this range, so after this line it must
                                // be the current month.
                                monthRange = currentMonth;
                            }
                        }

                        // roll until end is reached, starting from the next month
                        DateRange rollRange = monthRange.next();
                        int rollIDX = currentIDX + 1;
                        // The check is inclusive: a month that starts exactly at rollLimit is
                        // still added.
                        while (DateUtils.compare(rollRange.getStart(), rollLimit)
                                != DateComparison.After) {
                            final DateRange nextRange = (rollIDX < this.months.size())
                                    ? this.months.get(rollIDX) : null;
                            if ((nextRange == null) || !rollRange.equals(nextRange))
                                // insert range at position
                                this.months.add(rollIDX, rollRange);
                            rollRange = rollRange.next();
                            rollIDX++;
                        }

                        // determine which month was selected
                        selectedIndex = -1;
                        for (int i = 0; i < this.months.size(); i++)
                            if (this.months.get(i).equals(selectedMonth)) {
                                selectedIndex = i;
                                break;
                            }
                        // no index found, fall back to the current month
                        if (selectedIndex == -1) {
                            selectedIndex = currentIDX;
                            selectedMonth = monthRange;
                        }

                        // create listener
                        final OnMonthSelectedListener listener = new OnMonthSelectedListener() {
                            @Override
                            public void onMonthSelected(DateRange dateRange) {
                                finishWithResult(dateRange);
                            }
                        };

                        // create adapter for the pager
                        return new MonthPagerAdapter(getSupportFragmentManager(), this.months, listener);
                    }

                    @Override
                    protected void onPostExecute(MonthPagerAdapter result) {
                        // Setting isAdapterReady makes any later loadMonths call reuse this
                        // adapter instead of recomputing the months.
                        pagerAdapter = result;
                        isAdapterReady = true;
                        showMonths(result);
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        }
    }

    /**
     * Returns true only when both the database and the transaction ledger report Loaded. Otherwise
     * it registers at most one listener of each kind, guarded by the two flags, and returns false.
     * That listener calls loadMonths again once loading finishes.
     */
    protected boolean ensureDataLoaded() {
        boolean result = false;

        if (DatabaseManager.peekInstance().getLoadState() == DatabaseLoadState.Loaded) {
            // check load state of the transaction ledger
            if (DatabaseManager.peekInstance().getTransactionLedger().getState() == LoadState.Loaded)
                result = true;
            else if (!this.isListeningLoadState) {
                // create listener to wait for loading state change
                this.isListeningLoadState = true;
                this.loadListener = new LoadState.LoadStateListener() {
                    @Override
                    public void onLoadStateChanged(Object obj, LoadState state) {
                        if (state == LoadState.Loaded) {
                            // The listener removes itself before reloading, so each registration
                            // triggers loadMonths at most once.
                            DatabaseManager.peekInstance().getTransactionLedger().removeListener(this);
                            isListeningLoadState = false;
                            loadMonths();
                        }
                    }
                };
                DatabaseManager.peekInstance().getTransactionLedger().addListener(loadListener);

                // if the state was loaded in the meantime among the initial load decision and the start listening,
                // try again to ensure that the load state won't be ignored
                if (DatabaseManager.peekInstance().getTransactionLedger().getState() == LoadState.Loaded) {
                    // The listener is removed before retrying, so a late callback cannot start a
                    // second load alongside the retry.
                    DatabaseManager.peekInstance().getTransactionLedger().removeListener(loadListener);
                    this.isListeningLoadState = false;
                    result = this.ensureDataLoaded();
                }
            }
        } else if (!this.isListeningModelState) {
            // create listener to wait for the loading to complete
            this.isListeningModelState = true;
            this.stateListener = new DatabaseLoadState.StateChangeListener() {
                @Override
                public void onStateChanged(DatabaseManager dm, DatabaseLoadState state,
                                           DatabaseLoadState formerState) {
                    // Intermediate states are ignored and the listener stays registered until
                    // Loaded arrives.
                    if ((state == DatabaseLoadState.Loaded)) {
                        DatabaseManager.peekInstance().removeLoadStateListener(this);
                        isListeningModelState = false;
                        loadMonths();
                    }
                }
            };
            DatabaseManager.peekInstance().addLoadStateListener(stateListener);

            // if the state was loaded in the meantime among the initial load decision and the start listening,
            // try again to ensure that the load state won't be ignored
            if (DatabaseManager.peekInstance().getLoadState() == DatabaseLoadState.Loaded) {
                DatabaseManager.peekInstance().removeLoadStateListener(stateListener);
                this.isListeningModelState = false;
                // The retry now takes the Loaded branch, so it goes on to check the recurring
                // manager and may register its listener.
                result = this.ensureDataLoaded();
            }
        }
        return result;
    }

    /**
     * A null adapter is accepted. The page is only selected when selectedIndex lies within the
     * adapter's count, and the progress view is hidden in every case.
     */
    private void showMonths(final MonthPagerAdapter adapter) {
        // display the pager
        this.monthPager.setAdapter(adapter);

        // select the specified month
        if (((adapter != null) && (this.selectedIndex >= 0))
                && (this.selectedIndex < adapter.getCount())) {
            this.monthPager.setCurrentItem(this.selectedIndex);
        }

        this.progressBar.setVisibility(View.GONE);
        this.monthPager.setVisibility(View.VISIBLE);
    }

    /**
     * <p>Listener for the selection of a month.</p>
     *
     */
    private static interface OnMonthSelectedListener {
        void onMonthSelected(DateRange range);
    }

    /**
     * <p>This is the fragment used by {@link MonthSelectionActivity} to display each month's information in the
     * monthly summary and activate the selection of the month as the current one.</p>
     *
     *
     */
    public static class MonthSelectionFragment extends Fragment {

        /**
         * <p>Adds arguments to the fragment to build it to display the {@code range} date range.</p>
         *
         * @param range The date range of the month which the fragment will display.
         * @return A ready to use fragment.
         */
        public static MonthSelectionFragment newInstance(final DateRange range) {
            // A null range is stored as 0 for both ends, so the fragment then shows a range from
            // the epoch to the epoch.
            final MonthSelectionFragment result = new MonthSelectionFragment();
            final Bundle args = new Bundle();
            args.putLong("startTime", (range != null) ? range.getStart().getTime() : 0L);
            args.putLong("endTime", (range != null) ? range.getEnd().getTime() : 0L);
            result.setArguments(args);
            return result;
        }

        /**
         * <p>The root view for the fragment which displays the monthly information.</p>
         */
        private View rootView;

        /**
         * <p>View to display the activity progress of the fragment.</p>
         */
        private View activityProgressBar;

        /**
         * <p>The text view which displays the month and year as the headline of the view.</p>
         */
        private TextView dateHeadlineTextView;

        /**
         * <p>The text view which displays the headline for the budget summary when the month is shown as a
         * preview.</p>
         */
        private TextView previewHeadlineTextView;

        /**
         * <p>View which embeds the fixed budget information for this month.</p>
         */
        private View budgetContainer;

        /**
         * <p>Text view which displays the word "Budget".</p>
         */
        private TextView budgetHeadlineTextView;

        /**
         * <p>Text view which displays the budget amount for the month.</p>
         */
        private TextView budgetValueTextView;

        /**
         * <p>Text view which displays the carry over amount for the month.</p>
         */
        private TextView carryoverValueTextView;

        /**
         * <p>Text view which displays the total amount of expenses for the month.</p>
         */
        private TextView expensesValueTextView;

        /**
         * <p>Views which contain the sub elements to display the budget information for the month.</p>
         */
        private View previewCarryoverContainer, previewIncomeContainer, previewExpenseContainer, expensesContainer,
                savingsContainer;

        private TextView previewCarryoverValueTextView, previewIncomeValueTextView, previewExpenseValueTextView,
                previewRecurringIncomeValueTextView, previewRecurringExpenseValueTextView, savingsValueTextView;

        /**
         * <p>The progress bar which displays the percentage of expenses over the budget for the month.</p>
         */
        private BudgetProgressBar budgetProgressBar;

        /**
         * <p>Text view which displays the total remaining amount for the month.</p>
         */
        private TextView totalValueTextView;

        /**
         * <p>This holds the date range for this month.</p>
         */
        private DateRange interval;

        /**
         * <p>This summary holds the information of the budget for the month managed by the fragment.</p>
         */
        private BudgetSummary budgetSummary;

        /**
         * <p>Listener to invoke when the fragment is tapped by the user.</p>
         */
        private View.OnClickListener clickListener;

        /**
         * <p>Indicates whether the view has been created or not.</p>
         */
        private boolean isViewCreated;

        /**
         * <p>Indicates whether the summary for the month has been loaded.</p>
         */
        private boolean isDataLoaded;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // prepare the date range interval
            final Bundle args = this.getArguments();

            // set initial values
            this.isDataLoaded = false;
            this.isViewCreated = false;

            // Missing arguments fall back to 0.
            this.interval = new DateRange(new Date(args.getLong("startTime", 0L)),
                    new Date(args.getLong("endTime", 0L)));

            // load data from the model
            new AsyncTask<DateRange, Void, BudgetSummary>() {

                @Override
                protected BudgetSummary doInBackground(DateRange... ranges) {
                    BudgetSummary result = BudgetSummary.empty();
                    // interval is always non-null here, so the summary is always requested from
                    // the transaction ledger.
                    if ((ranges.length > 0) && (ranges[0] != null)) {
                        result = DatabaseManager.peekInstance().getTransactionLedger()
                                .getBalance(ranges[0]);
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(BudgetSummary summary) {
                    // isDataLoaded must be set before updateViews, or the empty placeholder would
                    // be shown. If the view does not exist yet, the summary is only stored, and
                    // onCreateView displays it.
                    isDataLoaded = true;
                    updateViews(summary);
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.interval);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            this.rootView = inflater.inflate(R.layout.fragment__main__month_selection_box, container,
                    false);

            // wire the click listener
            this.rootView.setOnClickListener(this.clickListener);

            this.activityProgressBar = this.rootView.findViewById(R.id.msbActivityProgressBar);
            this.previewHeadlineTextView = (TextView) this.rootView
                    .findViewById(R.id.msbPreviewHeadlineTextView);
            this.dateHeadlineTextView = (TextView) this.rootView
                    .findViewById(R.id.msbDateHeadlineTextView);

            this.budgetContainer = this.rootView.findViewById(R.id.msbBudgetContainer);
            this.expensesContainer = this.rootView.findViewById(R.id.msbExpensesContainer);
            this.previewCarryoverContainer = this.rootView
                    .findViewById(R.id.msbPreviewCarryoverContainer);
            this.previewIncomeContainer = this.rootView.findViewById(R.id.msbPreviewIncomeContainer);
            this.previewExpenseContainer = this.rootView.findViewById(R.id.msbPreviewExpenseContainer);
            this.savingsContainer = this.rootView.findViewById(R.id.msbSavingsContainer);

            this.budgetHeadlineTextView = (TextView) this.rootView
                    .findViewById(R.id.msbBudgetHeadlineTextView);
            this.budgetValueTextView = (TextView) this.rootView
                    .findViewById(R.id.msdBudgetValueTextView);
            this.carryoverValueTextView = (TextView) this.rootView
                    .findViewById(R.id.msdCarryoverValueTextView);
            this.expensesValueTextView = (TextView) this.rootView
                    .findViewById(R.id.msdExpensesValueTextView);

            this.previewCarryoverValueTextView = (TextView) this.rootView
                    .findViewById(R.id.msdPreviewCarryoverValueTextView);
            this.previewIncomeValueTextView = (TextView) this.rootView
                    .findViewById(R.id.msdPreviewIncomeValueTextView);
            this.previewRecurringIncomeValueTextView = (TextView) this.rootView
                    .findViewById(R.id.msdPreviewRecurringIncomeValueTextView);
            this.previewExpenseValueTextView = (TextView) this.rootView
                    .findViewById(R.id.msdPreviewExpenseValueTextView);
            this.previewRecurringExpenseValueTextView = (TextView) this.rootView
                    .findViewById(R.id.msdPreviewRecurringExpenseValueTextView);
            this.savingsValueTextView = (TextView) this.rootView
                    .findViewById(R.id.msdSavingsValueTextView);

            this.budgetProgressBar = (BudgetProgressBar) this.rootView.findViewById(R.id.msdProgressBar);
            this.totalValueTextView = (TextView) this.rootView.findViewById(R.id.msdTotalValueTextView);

            // the view has been created
            this.isViewCreated = true;
            // update the display according to stored data
            this.updateViews(null);
            return this.rootView;
        }

        /**
         * <p>Defines the action to take in the occurrence of the tap event.</p>
         *
         * @param listener The {@link OnMonthSelectedListener} to invoke in the tap event.
         */
        public void setOnMonthSelectedListener(final OnMonthSelectedListener listener) {
            // A null listener clears the click handling.
            this.clickListener = null;
            if (listener != null) {
                this.clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // interval is read at tap time, not when the listener is created.
                        listener.onMonthSelected(interval);
                    }
                };
            }
            if (this.rootView != null)
                this.rootView.setOnClickListener(this.clickListener);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // With this flag cleared, a summary arriving later is only stored and no views are
            // touched.
            this.isViewCreated = false;
        }

        /**
         * A null summary keeps the previously stored one. Views are written only while
         * isViewCreated is true.
         */
        private void updateViews(final BudgetSummary summary) {
            // store the fresh summary
            if (summary != null)
                this.budgetSummary = summary;

            if (this.isViewCreated) {

                // build a date formatter
                final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

                // display the month and year according to budget configuration
                this.dateHeadlineTextView.setText(dateFormat
                        .format((AppSettings.getMonthStartOffset() > 15) ? this.interval.getEnd()
                                : this.interval.getStart()));

                // use a dummy summary if the data is not loaded yet
                final BudgetSummary currentSummary = ((this.isDataLoaded) && (this.budgetSummary != null))
                        ? this.budgetSummary : BudgetSummary.empty();

                // switch the activity progress indicator
                this.activityProgressBar.setVisibility(this.isDataLoaded ? View.GONE : View.VISIBLE);

                // display different contents on the budget for this month according to whether the month is a preview
                final boolean isPreview = DateUtils.isNotBefore(this.interval.getStart(),
                        DateUtils.now());
                this.previewHeadlineTextView.setVisibility(isPreview ? View.VISIBLE : View.GONE);
                this.budgetContainer.setVisibility(isPreview ? View.GONE : View.VISIBLE);
                this.expensesContainer.setVisibility(isPreview ? View.GONE : View.VISIBLE);
                this.budgetProgressBar.setVisibility(isPreview ? View.GONE : View.VISIBLE);

                this.previewCarryoverContainer.setVisibility(isPreview ? View.VISIBLE : View.GONE);
                this.previewIncomeContainer.setVisibility(isPreview ? View.VISIBLE : View.GONE);
                this.previewExpenseContainer.setVisibility(isPreview ? View.VISIBLE : View.GONE);
                this.savingsContainer.setVisibility(isPreview ? View.VISIBLE : View.GONE);

                // update the budget headline
                String headline = this.getString(R.string.LOC_Common_Budget);
                if (AppSettings.isTransferResultToNextPeriod())
                    // budget can contain carry over values
                    headline = headline + " (\u00B1 " + this.getString(R.string.LOC_Common_Carryover) + ")";
                this.budgetHeadlineTextView.setText(headline);

                // update texts according to the summary
                MoneyFormat.showAmount(currentSummary.getBudget(), this.budgetValueTextView, false, false);
                MoneyFormat.showAmount(currentSummary.getCarryover(), this.carryoverValueTextView, false, false);
                MoneyFormat.showAmount(currentSummary.getExpenses(), this.expensesValueTextView, true, false);

                MoneyFormat.showAmount(currentSummary.getCarryover(), this.previewCarryoverValueTextView, false,
                        false);
                MoneyFormat.showAmount(currentSummary.getIncome(), this.previewIncomeValueTextView, false, false);
                MoneyFormat.showAmount(currentSummary.getRecurringIncome(), this.previewRecurringIncomeValueTextView,
                        false, false);
                MoneyFormat.showAmount(currentSummary.getExpenses(), this.previewExpenseValueTextView, true, false);
                MoneyFormat.showAmount(currentSummary.getRecurringExpenses(),
                        this.previewRecurringExpenseValueTextView, true, false);
                // Net savings movement, for example 200 added minus 50 withdrawn gives 150.
                MoneyFormat.showAmount(currentSummary.getSavingsAdded() - currentSummary.getSavingsWithdrawn(),
                        this.savingsValueTextView, false, false);

                // update the progress bar
                double current = 0;
                // The same remaining value drives both the progress bar, measured against the
                // budget, and the total text.
                if (AppSettings.isTransferResultToNextPeriod())
                    current = currentSummary.getRemainingWithCarryover();
                else
                    current = currentSummary.getRemaining();
                this.budgetProgressBar.setMaxValue(currentSummary.getBudget());
                this.budgetProgressBar.setCurrenValue(current);

                // display the remaining amount
                MoneyFormat.showAmount(current, this.totalValueTextView, false, false);
            }
        }

    }

    /**
     * <p>Adapter for the pager which contains the list of months the user can choose from.</p>
     *
     *
     */
    private class MonthPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * <p>The listener which should be notified when a month is selected by the user.</p>
         */
        private OnMonthSelectedListener listener;

        /**
         * <p>Month configurations obtained from the data model.</p>
         */
        private List<DateRange> months;

        /**
         * A null list becomes an empty one, so getCount returns 0.
         */
        public MonthPagerAdapter(final FragmentManager fm, final List<DateRange> months,
                                 final OnMonthSelectedListener listener) {
            super(fm);

            // store the months to display
            this.months = (months == null) ? new ArrayList<DateRange>() : months;
            this.listener = listener;
        }

        @Override
        public Fragment getItem(int index) {
            // Each call builds a new fragment. The listener is attached before its view exists and
            // is wired to the view in onCreateView.
            final MonthSelectionFragment result = MonthSelectionFragment.newInstance(this.months
                    .get(index));
            result.setOnMonthSelectedListener(this.listener);
            return result;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a rotation the fragment manager restores the fragments without getItem, so
            // every fragment shown gets the listener here.
            final MonthSelectionFragment result = (MonthSelectionFragment) super.instantiateItem(container, position);
            result.setOnMonthSelectedListener(this.listener);
            return result;
        }

        @Override
        public int getCount() {
            return this.months.size();
        }

        /**
         * <p>Returns the month at the given position, or {@code null} if the position is out of range.</p>
         */
        public DateRange getMonthAt(final int index) {
            DateRange result = null;
            if ((this.months != null) && ((index >= 0) && (index < this.months.size())))
                result = this.months.get(index);
            return result;
        }
    }
}
