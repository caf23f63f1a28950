/*
 * Shows one period's bookings, or the results of a saved search, as a pie or bar chart of expenses
 * or income, split by category, account, person or group. On creation the fragment reads its date
 * range and search filter from the arguments and starts a background load. The load builds all
 * sixteen combinations of grouping, side and chart type at once, then hands them to the fragment
 * on the UI thread. After that, the toggle buttons only change which prepared dataset updateViews
 * puts into the charts, with no reload. The viewCreated, barDataReady and pieDataReady flags let
 * updateViews run at any time, before or after the load finishes, and while the view exists or
 * not.
 */
package com.lantenex.MoneyControl.UI.Charts;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.PercentFormatter;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.lantenex.MoneyControl.BookingSearchDialog;
import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.SearchCriteria;
import com.lantenex.MoneyControl.Common.Model.Transaction;
import com.lantenex.MoneyControl.Common.Model.enums.GroupingType;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;
import com.lantenex.util.DateRange;
import com.lantenex.util.DateUtils;
import com.lantenex.util.Period;
import com.lantenex.util.Record;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class IncomeExpenseChartFragment extends Fragment {
    // -------------------------------- Members ----------------------------

    private static final int[] incomeColorIds = {
            R.color.mc_chartcolor_income1,
            R.color.mc_chartcolor_income2,
            R.color.mc_chartcolor_income3,
            R.color.mc_chartcolor_income4,
            R.color.mc_chartcolor_income5,
            R.color.mc_chartcolor_income6,
            R.color.mc_chartcolor_income7,
            R.color.mc_chartcolor_income8,
            R.color.mc_chartcolor_income9,
            R.color.mc_chartcolor_income10,
            R.color.mc_chartcolor_income11,
            R.color.mc_chartcolor_income12
    };

    /**
     * Twelve pie slice colours for expenses, used in the same way as the income colours.
     */
    private static final int[] expenseColorIds = {
            R.color.mc_chartcolor_expense1,
            R.color.mc_chartcolor_expense2,
            R.color.mc_chartcolor_expense3,
            R.color.mc_chartcolor_expense4,
            R.color.mc_chartcolor_expense5,
            R.color.mc_chartcolor_expense6,
            R.color.mc_chartcolor_expense7,
            R.color.mc_chartcolor_expense8,
            R.color.mc_chartcolor_expense9,
            R.color.mc_chartcolor_expense10,
            R.color.mc_chartcolor_expense11,
            R.color.mc_chartcolor_expense12
    };

    /**
     * The sixteen prepared datasets (four groupings × expense/income × bar/pie) are written only
     * in the load's onPostExecute, so the UI thread alone assigns them, and updateViews picks one
     * pair by detailType and showExpenses.
     */
    BarData categoryExpenseBars, categoryIncomeBars;
    BarData accountExpenseBars, accountIncomeBars;
    BarData personExpenseBars, personIncomeBars;
    BarData groupExpenseBars, groupIncomeBars;
    PieData categoryExpensePie, categoryIncomePie;
    PieData accountExpensePie, accountIncomePie;
    PieData personExpensePie, personIncomePie;
    PieData groupExpensePie, groupIncomePie;


    // Members, View
    private TextView incomeExpenseLabel;
    /**
     * The three labels may be absent from the inflated layout; updateViews then shows the same
     * text as the activity title.
     */
    private TextView groupByLabel;
    private TextView periodLabel;
    private ProgressBar progressBar;
    /**
     * Both charts are looked up, but updateViews makes only one of them visible, according to
     * showPieChart.
     */
    private BarChart barChart;
    private PieChart pieChart;
    private ImageButton chartTypeButton;
    private ImageButton entryTypeButton;

    // Members, computing and display
    private SearchCriteria searchFilter;
    /**
     * Range of bookings to chart when searchFilter is null; it also supplies the period text in
     * the header.
     */
    private DateRange dateRange;
    /**
     * Set by onCreateView and cleared by onDestroyView; updateViews does nothing while it is
     * false, so a load that finishes with no view in place only stores its data.
     */
    private boolean viewCreated = false;
    private boolean showPieChart = true;
    private boolean showExpenses = true;
    /**
     * Grouping of the shown data; it is saved as its code in onSaveInstanceState and restored in
     * onCreate.
     */
    private GroupingType detailType = GroupingType.Category;
    /**
     * Both flags stay false until the background load has stored its datasets; while the selected
     * chart's flag is false, the progress bar is shown instead.
     */
    private boolean barDataReady = false;
    private boolean pieDataReady = false;
    /**
     * Sums over all non-excluded transactions of each side, shown as the pie's centre text when no
     * slice is selected.
     */
    double totalIncome = 0;
    double totalExpense = 0;


    // -------------------------------- Constants and classes ---------------

    private class ToggleClickListener implements View.OnClickListener {
        /**
         * One listener serves all six buttons: the chart type and entry type buttons flip a flag,
         * the four grouping buttons set detailType, and the redraw then uses the datasets that
         * were already prepared.
         */
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.chart_ButtonChartType) {
                showPieChart = !showPieChart;
            }
            if (view.getId() == R.id.chart_ButtonEntryType) {
                showExpenses = !showExpenses;
            }
            if (view.getId() == R.id.chart_ButtonCategories) {
                detailType = GroupingType.Category;
            }
            if (view.getId() == R.id.chart_ButtonAccounts) {
                detailType = GroupingType.Account;
            }
            if (view.getId() == R.id.chart_ButtonPersons) {
                detailType = GroupingType.Person;
            }
            if (view.getId() == R.id.chart_ButtonGroups) {
                detailType = GroupingType.Group;
            }
            updateViews();
        }
    }

    /**
     * Axis label formatter that prints values in the currency registry's default currency, with a
     * fixed number of fraction digits.
     */
    private class CurrencyValueFormatter implements ValueFormatter {
        private NumberFormat formatter;

        public CurrencyValueFormatter(int decimals) {
            formatter = NumberFormat.getCurrencyInstance();
            formatter.setMaximumFractionDigits(decimals);
            // Setting both minimum and maximum pins the digits, so with 0 the bar chart's axis
            // shows whole amounts with no decimals.
            formatter.setMinimumFractionDigits(decimals);
            formatter.setGroupingUsed(true);
            formatter.setCurrency(Currency.getInstance(DatabaseManager.peekInstance().getCurrencyRegistry().getDefaultCurrencyCode()));
        }

        @Override
        public String getFormattedValue(float value) {
            return formatter.format(value);
        }
    }

    /**
     * Popup shown above a highlighted bar, holding the bar's value as currency.
     */
    private class ChartMarkerView extends MarkerView {
        private TextView contentText;

        public ChartMarkerView(Context context, int layoutResource) {
            super(context, layoutResource);

            // The view is looked up once here in the layout passed to the constructor;
            // refreshContent only changes its text.
            contentText = (TextView) findViewById(R.id.chartMarker_ContentTextView);
        }

        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            if (e != null && barChart != null) {
                List<String> labels = barChart.getData().getXVals();
                // The text is set only when e.getXIndex() lies within the bar labels, so an out-of-range
                // entry leaves the previous text in place.
                if (labels != null && e.getXIndex() >= 0 && e.getXIndex() < labels.size()) {
                    String text = MoneyFormat.formatCurrency(e.getVal());
                    contentText.setText(text);
                }
            }
        }

        /**
         * Shifting left by half the width and up by the full height puts the marker centred just
         * above the touched point.
         */
        @Override
        public int getXOffset() {
            return -(getWidth() / 2);
        }

        @Override
        public int getYOffset() {
            return -(getHeight());
        }
    }

    /**
     * Running total for one category, account, person or group on one side: amount is the sum of
     * its bookings, share is that sum divided by the side's total, and label is the name shown in
     * the charts.
     */
    public class Slice {
        public double amount;
        public double share;
        public String label;
    }

    // -------------------------------- Private methods ---------------------

    private void loadChartData() {
        // Runs the whole aggregation off the UI thread; the results go into the task's own fields
        // and reach the fragment only in onPostExecute, so the fragment's fields are never written
        // from the background thread.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            // Taken while the fragment is attached: a rotation can detach it before the load ends.
            private final Resources resources = getResources();
            private double incomeTotal = 0;
            private double expenseTotal = 0;
            private BarData categoryExpenseBarData;
            private BarData categoryIncomeBarData;
            private BarData accountExpenseBarData;
            private BarData accountIncomeBarData;
            private BarData personExpenseBarData;
            private BarData personIncomeBarData;
            private BarData groupExpenseBarData;
            private BarData groupIncomeBarData;
            private PieData categoryExpensePieData;
            private PieData categoryIncomePieData;
            private PieData accountExpensePieData;
            private PieData accountIncomePieData;
            private PieData personExpensePieData;
            private PieData personIncomePieData;
            private PieData groupExpensePieData;
            private PieData groupIncomePieData;

            // Without a search filter, the bookings come from two sources for dateRange: the
            // ledger index for the configured date separation type, and the data loader's bookings
            // for the period; only Transaction records are kept. With a filter, the database query
            // alone decides the result, and dateRange is not used.
            private List<Transaction> getSelectedRecords() {
                List<Transaction> transactions = new ArrayList<Transaction>();
                if (searchFilter == null) {
                    List<Record> records = DatabaseManager.peekInstance().getTransactionLedger().getIndexFor(AppSettings.getDateSeparationType()).getRecords(dateRange);
                    records.addAll(DatabaseManager.peekInstance().getDataLoader().getBookingsForPeriod(dateRange));
                    for (Record r : records) {
                        if (r instanceof Transaction) {
                            transactions.add((Transaction) r);
                        }
                    }
                }
                else {
                    transactions = DatabaseManager.peekInstance().queryBookingsByFilter(searchFilter);
                }
                return transactions;
            }

            // Adds one booking's value to the slice for id and creates the slice on first sight
            // with the given label. A null id is a valid HashMap key, so all bookings with no
            // category (or account, person or group) add up in one slice under the default label.
            private void accumulate(UUID id, Transaction b, HashMap<UUID, Slice> out, String defaultLabel) {
                Slice slice;
                if (!out.containsKey(id)) {
                    slice = new Slice();
                    slice.amount = 0;
                    slice.label = defaultLabel;
                    out.put(id, slice);
                }
                else {
                    slice = out.get(id);
                }
                slice.amount += b.getValue();
            }

            // Orders the slices by amount, largest first, and stores each one's share of total;
            // for example amounts 60, 40 and 20 with total 120 give shares 0.5, 0.333 and 0.167.
            // Equal amounts keep the order in which the HashMap returned them.
            private List<Slice> sortAndComputeShares(HashMap<UUID, Slice> map, double total) {
                List<Slice> slices = new ArrayList<Slice>(map.values());
                Collections.sort(slices, new Comparator<Slice>() {
                    @Override
                    public int compare(Slice lhs, Slice rhs) {
                        if (lhs.amount > rhs.amount) {
                            return -1;
                        }
                        else if (lhs.amount < rhs.amount) {
                            return 1;
                        }
                        else {
                            return 0;
                        }
                    }
                });
                for (Slice slice : slices) {
                    // With a total of zero this division gives NaN or infinity rather than
                    // throwing, because it uses double arithmetic.
                    slice.share = slice.amount / total;
                }
                return slices;
            }

            // Makes one bar per slice, in sorted order with no cap on their number; the x index is
            // the slice's position, so labels.get(i) names bar i, which the marker view depends
            // on.
            private BarData buildBarData(List<Slice> in, boolean isExpense) {
                ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
                ArrayList<String> labels = new ArrayList<String>();
                for (int i = 0; i < in.size(); i++) {
                    Slice slice = in.get(i);
                    labels.add(slice.label);
                    yVals1.add(new BarEntry((float) slice.amount, i));
                }

                BarDataSet dataSet = new BarDataSet(yVals1, "");
                // Leaves 35 % of each bar's slot as a gap between bars.
                dataSet.setBarSpacePercent(35.0F);

                ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
                dataSets.add(dataSet);

                dataSet.setColor(resources.getColor(isExpense ? R.color.mc_expense : R.color.mc_income));

                BarData data = new BarData(labels, dataSets);
                // Values are not drawn on the bars; the marker view shows a bar's amount when it
                // is touched.
                data.setDrawValues(false);
                return data;
            }

            // Makes at most ten pie entries from slices sorted largest first. For amounts 50, 30,
            // 15, 3, 2 with total 100, the shares are 0.5, 0.3, 0.15, 0.03 and 0.02. The first
            // four get entries at x indices 0 to 3. The last fails the 2 % test, so it goes into
            // "Other" with amount 2 at x index 4.
            private PieData buildPieData(List<Slice> in, boolean isExpense) {
                ArrayList<String> labels = new ArrayList<String>();
                ArrayList<Entry> entries = new ArrayList<Entry>();
                // index counts the slices that got their own entry, minus one. The Other entry
                // takes index + 1, so each entry's x index equals its position in labels, and the
                // selection listener depends on that.
                int index = -1;
                // -1 marks "nothing summed yet"; Math.max resets it to 0 on the first remaining
                // slice, and Other is added only when the remainder ends up above zero.
                float otherAmount = -1;
                for (int i = 0; i < in.size(); i++) {
                    Slice slice = in.get(i);
                    // The nine largest slices above 2 % get their own entry, the rest is summed up as "Other"
                    if (i < 9 && !(slice.share <= 0.02)) {
                        labels.add(slice.label);
                        entries.add(new Entry((float) slice.amount, i));
                        index++;
                    }
                    else {
                        otherAmount = (float) (Math.max(0, otherAmount) + slice.amount);
                    }
                }
                if (otherAmount > 0) {
                    labels.add(resources.getString(R.string.LOC_Common_Other));
                    entries.add(new Entry(otherAmount, index + 1));
                }

                PieDataSet pieDataSet = new PieDataSet(entries, "");
                pieDataSet.setSliceSpace(3f);

                int[] colorIds = isExpense ? expenseColorIds : incomeColorIds;
                List<Integer> colors = new ArrayList<Integer>();
                for (int colorId : colorIds) {
                    colors.add(resources.getColor(colorId));
                }
                // The colour list is as long as the colour array, and each entry takes the colour
                // at its position.
                pieDataSet.setColors(colors);

                PieData pieData = new PieData(labels, pieDataSet);
                // Combined with setUsePercentValues in stylePieChart, this shows the slice labels
                // as percentages of the pie rather than as amounts.
                pieData.setValueFormatter(new PercentFormatter());
                pieData.setValueTextSize(11.0f);
                pieData.setValueTextColor(resources.getColor(R.color.mc_dark_gray));

                return pieData;
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Gather data
                HashMap<UUID, Slice> categoryExpenses = new HashMap<UUID, Slice>();
                HashMap<UUID, Slice> categoryIncome = new HashMap<UUID, Slice>();
                HashMap<UUID, Slice> accountExpenses = new HashMap<UUID, Slice>();
                HashMap<UUID, Slice> accountIncome = new HashMap<UUID, Slice>();
                HashMap<UUID, Slice> personExpenses = new HashMap<UUID, Slice>();
                HashMap<UUID, Slice> personIncome = new HashMap<UUID, Slice>();
                HashMap<UUID, Slice> groupExpenses = new HashMap<UUID, Slice>();
                HashMap<UUID, Slice> groupIncome = new HashMap<UUID, Slice>();
                List<Transaction> records = getSelectedRecords();
                // Each booking that is not excluded adds to its side's total and to one slice in
                // each of that side's four grouping maps, so within a side every map sums to the
                // same total.
                for (Transaction b : records) {
                    if (b.isExcluded()) {
                        continue;
                    }
                    UUID categoryId = b.getCategory() != null ? b.getCategory().getId() : null;
                    UUID accountId = b.getAccount() != null ? b.getAccount().getId() : null;
                    UUID personId = b.getPerson() != null ? b.getPerson().getId() : null;
                    UUID groupId = b.getGroup() != null ? b.getGroup().getId() : null;
                    // Anything not flagged as income counts as an expense.
                    if (!b.isIncome()) {
                        expenseTotal += b.getValue();
                        accumulate(categoryId, b, categoryExpenses, b.getCategory() != null ? b.getCategory().getName() : resources.getString(R.string.LOC_Category_General));
                        accumulate(accountId, b, accountExpenses, b.getAccount() != null ? b.getAccount().getName() : resources.getString(R.string.LOC_Common_NoAccount));
                        accumulate(personId, b, personExpenses, b.getPerson() != null ? b.getPerson().getName() : resources.getString(R.string.LOC_Common_NoPerson));
                        accumulate(groupId, b, groupExpenses, b.getGroup() != null ? b.getGroup().getName() : resources.getString(R.string.LOC_Common_NoGroup));
                    }
                    else {
                        incomeTotal += b.getValue();
                        accumulate(categoryId, b, categoryIncome, b.getCategory() != null ? b.getCategory().getName() : resources.getString(R.string.LOC_Category_General));
                        accumulate(accountId, b, accountIncome, b.getAccount() != null ? b.getAccount().getName() : resources.getString(R.string.LOC_Common_NoAccount));
                        accumulate(personId, b, personIncome, b.getPerson() != null ? b.getPerson().getName() : resources.getString(R.string.LOC_Common_NoPerson));
                        accumulate(groupId, b, groupIncome, b.getGroup() != null ? b.getGroup().getName() : resources.getString(R.string.LOC_Common_NoGroup));
                    }
                }

                // Sort and compute shares
                List<Slice> categoryExpensesList = sortAndComputeShares(categoryExpenses, expenseTotal);
                List<Slice> categoryIncomeList = sortAndComputeShares(categoryIncome, incomeTotal);
                List<Slice> accountExpensesList = sortAndComputeShares(accountExpenses, expenseTotal);
                List<Slice> accountIncomeList = sortAndComputeShares(accountIncome, incomeTotal);
                List<Slice> personExpensesList = sortAndComputeShares(personExpenses, expenseTotal);
                List<Slice> personIncomeList = sortAndComputeShares(personIncome, incomeTotal);
                List<Slice> groupExpensesList = sortAndComputeShares(groupExpenses, expenseTotal);
                List<Slice> groupIncomeList = sortAndComputeShares(groupIncome, incomeTotal);

                // Setup data
                categoryExpenseBarData = buildBarData(categoryExpensesList, true);
                categoryIncomeBarData = buildBarData(categoryIncomeList, false);
                accountExpenseBarData = buildBarData(accountExpensesList, true);
                accountIncomeBarData = buildBarData(accountIncomeList, false);
                personExpenseBarData = buildBarData(personExpensesList, true);
                personIncomeBarData = buildBarData(personIncomeList, false);
                groupExpenseBarData = buildBarData(groupExpensesList, true);
                groupIncomeBarData = buildBarData(groupIncomeList, false);

                categoryExpensePieData = buildPieData(categoryExpensesList, true);
                categoryIncomePieData = buildPieData(categoryIncomeList, false);
                accountExpensePieData = buildPieData(accountExpensesList, true);
                accountIncomePieData = buildPieData(accountIncomeList, false);
                personExpensePieData = buildPieData(personExpensesList, true);
                personIncomePieData = buildPieData(personIncomeList, false);
                groupExpensePieData = buildPieData(groupExpensesList, true);
                groupIncomePieData = buildPieData(groupIncomeList, false);

                return null;
            }

            // Runs on the UI thread: it publishes all datasets and totals together, then sets the
            // ready flags, so updateViews never sees a flag set without its data.
            @Override
            protected void onPostExecute(Void arg) {
                categoryExpenseBars = categoryExpenseBarData;
                categoryIncomeBars = categoryIncomeBarData;
                accountExpenseBars = accountExpenseBarData;
                accountIncomeBars = accountIncomeBarData;
                personExpenseBars = personExpenseBarData;
                personIncomeBars = personIncomeBarData;
                groupExpenseBars = groupExpenseBarData;
                groupIncomeBars = groupIncomeBarData;
                categoryExpensePie = categoryExpensePieData;
                categoryIncomePie = categoryIncomePieData;
                accountExpensePie = accountExpensePieData;
                accountIncomePie = accountIncomePieData;
                personExpensePie = personExpensePieData;
                personIncomePie = personIncomePieData;
                groupExpensePie = groupExpensePieData;
                groupIncomePie = groupIncomePieData;
                totalExpense = expenseTotal;
                totalIncome = incomeTotal;

                barDataReady = true;
                pieDataReady = true;

                // If the view no longer exists, this call returns at once and the data waits for
                // the next onCreateView.
                updateViews();
            }
        };
        // The thread pool executor runs the load at once instead of queuing it behind other tasks
        // on AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * Applies axis, grid and legend settings, and chooses the marker from the chart's current
     * data, so it must run after setData.
     */
    private void styleBarChart(BarChart barChart) {
        if (barChart != null) {
            barChart.setGridBackgroundColor(getResources().getColor(R.color.mc_dark_gray));
            barChart.setBackgroundColor(getResources().getColor(R.color.mc_light_gray));
            barChart.setDrawGridBackground(false);
            barChart.setDrawBarShadow(false);
            barChart.setDescription("");
            // Limits drawn value labels to 15 bars, although buildBarData already turns value
            // drawing off.
            barChart.setMaxVisibleValueCount(15);
            barChart.setPinchZoom(false);

            XAxis xAxis = barChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(true);

            YAxis leftAxis = barChart.getAxisLeft();
            // Asks for about 8 labels on the left axis; false leaves the chart free to choose
            // nicer steps than exactly 8.
            leftAxis.setLabelCount(8, false);
            leftAxis.setDrawGridLines(true);
            leftAxis.setValueFormatter(new CurrencyValueFormatter(0));

            YAxis rightAxis = barChart.getAxisRight();
            rightAxis.setEnabled(false);

            Legend legend = barChart.getLegend();
            legend.setEnabled(false);

            ChartData<?> data = barChart.getData();
            int size = 0;
            if (data != null) {
                List<String> labels = data.getXVals();
                if (labels != null) {
                    size = labels.size();
                }
            }
            // Highlighting and the marker popup are turned on only when there is at least one bar,
            // and turned off for an empty dataset.
            if (size > 0) {
                barChart.setHighlightEnabled(true);
                barChart.setMarkerView(new ChartMarkerView(getActivity(), R.layout.control__chartmarker));
            }
            else {
                barChart.setHighlightEnabled(false);
                barChart.setMarkerView(null);
            }
        }
    }

    /**
     * Sets up the ring look: the hole takes 45 % of the radius, with a see-through band out to 50
     * %, leaving room for the centre text.
     */
    private void stylePieChart(PieChart pieChart) {
        if (pieChart != null) {
            pieChart.setBackgroundColor(getResources().getColor(R.color.mc_light_gray));
            pieChart.setDescription("");
            pieChart.setUsePercentValues(true);
            pieChart.setDrawHoleEnabled(true);
            pieChart.setDrawCenterText(true);
            pieChart.setHoleRadius(45f);
            pieChart.setTransparentCircleRadius(50f);
            pieChart.setCenterTextSize(15f);

            Legend legend = pieChart.getLegend();
            if (legend != null) {
                legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
            }
        }
    }

    /**
     * Redraws from the current state: header text, which chart and buttons show, which dataset
     * each chart holds, and styling and animation for the visible chart. It can be called before
     * the data is ready and then shows the progress bar.
     */
    private void updateViews() {
        if (!viewCreated) {
            return;
        }
        // Update labels
        String titleText;
        if (showExpenses) {
            titleText = getString(R.string.LOC_Common_Expenses);
        }
        else {
            titleText = getString(R.string.LOC_Common_Income);
        }
        String detailText;
        if (detailType == GroupingType.Account) {
            detailText = getString(R.string.LOC_Common_Accounts);
        }
        else if (detailType == GroupingType.Person) {
            detailText = getString(R.string.LOC_Common_Persons);
        }
        else if (detailType == GroupingType.Group) {
            detailText = getString(R.string.LOC_Common_Groups);
        }
        else {
            detailText = getString(R.string.LOC_Common_Categories);
        }
        String timeText;
        // A search result has no single period, so its header says so instead of showing dates.
        if (searchFilter != null) {
            timeText = getString(R.string.LOC_Common_SearchResult);
        }
        else if (AppSettings.getMonthStartOffset() == 0) {
            SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
            timeText = format.format(dateRange.getStart());
        }
        else {
            SimpleDateFormat format = new SimpleDateFormat("dd.MMM", Locale.getDefault());
            timeText = String.format("%s - %s", format.format(dateRange.getStart()), format.format(dateRange.getEnd()));
        }
        if (incomeExpenseLabel != null && groupByLabel != null && periodLabel != null) {
            incomeExpenseLabel.setText(titleText);
            groupByLabel.setText(detailText);
            periodLabel.setText(timeText);
        }
        else {
            // Used when the layout has no header labels.
            getActivity().setTitle(titleText + " " + getString(R.string.LOC_Common_GroupedBy) + " " + detailText + "  (" + timeText + ")");
        }

        // Show selected view
        if (barChart != null) {
            barChart.setVisibility(!showPieChart && barDataReady ? View.VISIBLE : View.GONE);
        }
        if (pieChart != null) {
            pieChart.setVisibility(showPieChart && pieDataReady ? View.VISIBLE : View.GONE);
        }
        // The progress bar shows exactly while the selected chart type has no data yet.
        progressBar.setVisibility((showPieChart && !pieDataReady) || (!showPieChart && !barDataReady) ? View.VISIBLE : View.GONE);
        // Each button shows the choice it switches to: a bar icon while the pie shows, and a minus
        // icon while expenses show.
        chartTypeButton.setImageDrawable(showPieChart ? getResources().getDrawable(R.drawable.image__barchart2) : getResources().getDrawable(R.drawable.image__piechart));
        entryTypeButton.setImageDrawable(showExpenses ? getResources().getDrawable(R.drawable.image__plus) : getResources().getDrawable(R.drawable.image__minus));

        // Both charts get the dataset for the current grouping and side, even the hidden one, so
        // switching chart type later shows matching data.
        switch (detailType) {
            case Category:
                if (barChart != null && barDataReady) {
                    barChart.setData(showExpenses ? categoryExpenseBars : categoryIncomeBars);
                }
                if (pieChart != null && pieDataReady) {
                    pieChart.setData(showExpenses ? categoryExpensePie : categoryIncomePie);
                }
                break;
            case Account:
                if (barChart != null && barDataReady) {
                    barChart.setData(showExpenses ? accountExpenseBars : accountIncomeBars);
                }
                if (pieChart != null && pieDataReady) {
                    pieChart.setData(showExpenses ? accountExpensePie : accountIncomePie);
                }
                break;
            case Person:
                if (barChart != null && barDataReady) {
                    barChart.setData(showExpenses ? personExpenseBars : personIncomeBars);
                }
                if (pieChart != null && pieDataReady) {
                    pieChart.setData(showExpenses ? personExpensePie : personIncomePie);
                }
                break;
            case Group:
                if (barChart != null && barDataReady) {
                    barChart.setData(showExpenses ? groupExpenseBars : groupIncomeBars);
                }
                if (pieChart != null && pieDataReady) {
                    pieChart.setData(showExpenses ? groupExpensePie : groupIncomePie);
                }
                break;
        }
        // Only the visible chart is styled, redrawn and animated; the hidden one is styled when it
        // next becomes visible.
        if (barChart != null && barDataReady && !showPieChart) {
            styleBarChart(barChart);
            barChart.invalidate();
            barChart.animateY(1500);
        }
        if (pieChart != null && pieDataReady && showPieChart) {
            stylePieChart(pieChart);
            // By default the centre shows the total of the side on display; selecting a slice
            // replaces it, and clearing the selection brings it back.
            pieChart.setCenterText(getString(R.string.LOC_Common_Total) + ":\n" + MoneyFormat.formatCurrency(showExpenses ? totalExpense : totalIncome));
            pieChart.invalidate();
            pieChart.animateXY(1500, 1500);

            // The listener is replaced on every redraw, so it always reads the current
            // showExpenses and totals.
            pieChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
                    List<String> labels = pieChart.getData().getXVals();
                    // The centre text changes only when e.getXIndex() lies within the label list.
                    if (labels != null && e.getXIndex() >= 0 && e.getXIndex() < labels.size()) {
                        pieChart.setCenterText(labels.get(e.getXIndex()) + ":\n" + MoneyFormat.formatCurrency(e.getVal()));
                        pieChart.invalidate();
                    }
                }

                @Override
                public void onNothingSelected() {
                    pieChart.setCenterText(IncomeExpenseChartFragment.this.getString(R.string.LOC_Common_Total) + ":\n" + MoneyFormat.formatCurrency(showExpenses ? totalExpense : totalIncome));
                    pieChart.invalidate();
                }
            });
        }
    }


    // -------------------------------- Public methods ----------------------

    public static IncomeExpenseChartFragment newInstance(DateRange dateRange, SearchCriteria searchCriteria) {
        // Dates go into the arguments as epoch milliseconds; with no range, the keys are left out
        // and onCreate falls back to the month containing today.
        IncomeExpenseChartFragment fragment = new IncomeExpenseChartFragment();
        Bundle args = new Bundle();
        if (dateRange != null) {
            args.putLong("startDate", dateRange.getStart().getTime());
            args.putLong("endDate", dateRange.getEnd().getTime());
        }
        // The search criteria go into the same bundle, and onCreate reads them back with
        // readFromBundle.
        BookingSearchDialog.writeToBundle(searchCriteria, args);
        fragment.setArguments(args);
        return fragment;
    }


    // -------------------------------- Overridden methods ------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds all views, routes the six buttons to a single toggle listener, and then marks the
        // view as ready. The data may already be loaded at that point, for example after the view
        // is recreated, so the updateViews call can draw the charts at once.
        View rootView = inflater.inflate(R.layout.fragment__common__charts, container, false);

        incomeExpenseLabel = (TextView) rootView.findViewById(R.id.charts_IncomeExpenseTextView);
        groupByLabel = (TextView) rootView.findViewById(R.id.charts_GroupByTextView);
        periodLabel = (TextView) rootView.findViewById(R.id.charts_PeriodTextView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.chart_ProgressBar);
        barChart = (BarChart) rootView.findViewById(R.id.chart_BarChart);
        pieChart = (PieChart) rootView.findViewById(R.id.chart_PieChart);
        chartTypeButton = (ImageButton) rootView.findViewById(R.id.chart_ButtonChartType);
        entryTypeButton = (ImageButton) rootView.findViewById(R.id.chart_ButtonEntryType);
        ImageButton categoryTypeButton = (ImageButton) rootView.findViewById(R.id.chart_ButtonCategories);
        ImageButton accountTypeButton = (ImageButton) rootView.findViewById(R.id.chart_ButtonAccounts);
        ImageButton personTypeButton = (ImageButton) rootView.findViewById(R.id.chart_ButtonPersons);
        ImageButton groupTypeButton = (ImageButton) rootView.findViewById(R.id.chart_ButtonGroups);
        ToggleClickListener listener = new ToggleClickListener();
        chartTypeButton.setOnClickListener(listener);
        entryTypeButton.setOnClickListener(listener);
        categoryTypeButton.setOnClickListener(listener);
        accountTypeButton.setOnClickListener(listener);
        personTypeButton.setOnClickListener(listener);
        groupTypeButton.setOnClickListener(listener);

        // Must be set before updateViews, which does nothing while it is false.
        viewCreated = true;
        updateViews();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores only the toggle state; the chart data is not saved and is reloaded below on
        // every creation.
        if (savedInstanceState != null) {
            showPieChart = savedInstanceState.getBoolean("showPieChart", true);
            showExpenses = savedInstanceState.getBoolean("showExpenses", true);
            detailType = GroupingType.fromCode(savedInstanceState.getInt("detailType", GroupingType.Category.getCode()));
        }

        // The arguments are read without a null check, so the fragment must be given arguments, as
        // newInstance does.
        Bundle args = getArguments();
        long startDate = args.getLong("startDate", 0L);
        long endDate = args.getLong("endDate", 0L);
        // A stored 0 in either key counts as missing, and the current month, shifted by the
        // configured month start offset, is used instead.
        if (startDate != 0L && endDate != 0L) {
            dateRange = new DateRange(new Date(startDate), new Date(endDate));
        }
        else {
            dateRange = new DateRange(DateUtils.today(), Period.Month, AppSettings.getMonthStartOffset());
        }

        searchFilter = BookingSearchDialog.readFromBundle(args);

        // Started here rather than in onCreateView, so the load begins once per fragment instance
        // and not again each time the view is recreated.
        loadChartData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the three toggles under the same keys and defaults that onCreate reads; a null
        // detailType is saved as Category.
        if (outState != null) {
            outState.putBoolean("showPieChart", showPieChart);
            outState.putBoolean("showExpenses", showExpenses);
            outState.putInt("detailType", detailType != null ? detailType.getCode() : GroupingType.Category.getCode());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // From here on a finishing load or a click only updates the fields, and nothing is drawn
        // until onCreateView runs again.
        viewCreated = false;
    }
}
