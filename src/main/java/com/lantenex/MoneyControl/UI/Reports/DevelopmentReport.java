/*
 * Builds a PDF month-by-month report. collectMonths walks the stored transactions in the chosen
 * period, keeps non-transfers that match all four filters, and nets income minus expenses per
 * calendar month, with zero rows for months that have no matches. generate calls collectMonths
 * first, then prints the filter values, one table row per month and a footer with the net total.
 * The year is printed only at the first month of each year. The month list, current period,
 * running total and year bookkeeping are instance fields shared by both methods.
 */
package com.lantenex.MoneyControl.UI.Reports;

import android.content.Context;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.Model.Transaction;
import com.lantenex.MoneyControl.Common.preferences.AppSettings2;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;
import com.lantenex.MoneyControl.Utils.pdf.PdfReport;
import com.lantenex.MoneyControl.Utils.pdf.ReportCell;
import com.lantenex.MoneyControl.Utils.pdf.ReportTable;
import com.lantenex.util.DateComparison;
import com.lantenex.util.DateRange;
import com.lantenex.util.DateUtils;
import com.lantenex.util.LogHelper;
import com.lantenex.util.Period;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DevelopmentReport extends BaseReportWriter {
    public DevelopmentReport(Context ctx) {
        super(ctx);
    }

    /**
     * One table row: the month's range, the year to print beside it (0 when this is not the first
     * month of its year), and the month's net total.
     */
    public class MonthEntry
    {
        public DateRange period;
        public int year;
        public double total;

        public MonthEntry(DateRange period, int year, double sum)
        {
            this.period = period;
            this.year = year;
            this.total = sum;
        }
    }

    List<MonthEntry> monthRows;
    Date monthStart;
    DateRange currentPeriod;

    /**
     * year is scratch space in collectMonths and the last printed year in generate. previousYear
     * is the last year given to an entry, so later months of that year get 0.
     */
    int year;
    double monthTotal;
    double minBalance;
    double maxBalance;
    int previousYear;
    double runningTotal;

    /**
     * Produces one entry per month, with no gaps, from the start date's month onward. A month is
     * closed when a matching transaction falls outside it, and any empty months in between get
     * zero entries. After the loop, the last open month is closed and zero months are added until
     * a month starts on or after the end date.
     */
    private void collectMonths(ReportSettings settings)
    {
        monthRows = new ArrayList<>();
        minBalance = 0;
        maxBalance = 0;

        // The first period begins on day 1 of the start date's month, so a range starting
        // mid-month still uses whole calendar months.
        monthStart = DateUtils.makeDate(DateUtils.getYear(settings.getStart()), DateUtils.getMonth(settings.getStart()), 1);
        currentPeriod = new DateRange(monthStart, Period.Month, 0);

        monthTotal = 0;
        runningTotal = 0;

        previousYear = 0;

        for (Transaction t : loadTransactions()){
            if (DateUtils.compare(t.getDate(), settings.getEnd()) == DateComparison.After)
                break;

            if (DateUtils.compare(t.getDate(), settings.getStart()) == DateComparison.Before)
                continue;

            if (t.isTransfer())
                continue;

            // Unlike the details report, a transaction must pass all four filters, and each filter
            // passes on Any or a matching entity.
            if (settings.isAnyCategory() || isSameDetail(settings.getCategory(), t.getCategory()))
            {
                if (settings.isAnyAccount() || isSameDetail(settings.getAccount(), t.getAccount()))
                {
                    if (settings.isAnyPerson() || isSameDetail(settings.getPerson(), t.getPerson()))
                    {
                        if (settings.isAnyGroup() || isSameDetail(settings.getGroup(), t.getGroup()))
                        {
                            rowCount++;
                            // Without the pro version, only the first 15 matching transactions are
                            // added to the months.
                            if (AppSettings2.getInstance().isProVersion() || rowCount <= 15)
                            {
                                // Is the transaction outside of the current period?
                                if (!DateUtils.inRange(t.getDate(), currentPeriod)){
                                    // Fill entries.
                                    year = DateUtils.getYear(currentPeriod.getStart());
                                    // The condition also assigns previousYear: the first month of
                                    // a year keeps its year and updates previousYear, and later
                                    // months of that year get 0. Example: November, December and
                                    // January give Y, 0, Y+1.
                                    year = year != previousYear ? previousYear = year : 0;
                                    monthRows.add(new MonthEntry(currentPeriod, year, monthTotal));

                                    // Both start at 0, so minBalance never rises above 0 and
                                    // maxBalance never drops below 0.
                                    minBalance = Math.min(minBalance, monthTotal);
                                    maxBalance = Math.max(maxBalance, monthTotal);

                                    runningTotal += monthTotal;

                                    currentPeriod = currentPeriod.next();
                                    monthTotal = 0;

                                    // Months between the closed month and the transaction's month
                                    // get zero entries; none of them is folded into min, max or
                                    // the running total.
                                    while (!DateUtils.inRange(t.getDate(), currentPeriod)){
                                        year = DateUtils.getYear(currentPeriod.getStart());
                                        year = year != previousYear ? previousYear = year : 0;
                                        monthRows.add(new MonthEntry(currentPeriod, year, 0));

                                        currentPeriod = currentPeriod.next();
                                    }
                                }

                                // Income counts positive and expenses negative.
                                if (isOutgoing(t))
                                    monthTotal -= t.getValue();
                                else
                                    monthTotal += t.getValue();
                            }
                        }

                    }
                }
            }

        }

        // The month holding the last matched transaction is still open here, or the start month if
        // nothing matched. It is closed the same way as inside the loop.
        year = DateUtils.getYear(currentPeriod.getStart());
        year = year != previousYear ? previousYear = year : 0;
        monthRows.add(new MonthEntry(currentPeriod, year, monthTotal));
        runningTotal += monthTotal;

        currentPeriod = currentPeriod.next();

        minBalance = Math.min(minBalance, monthTotal);
        maxBalance = Math.max(maxBalance, monthTotal);

        // Example: a range from mid-January to the end of March with the last match in January.
        // January is closed above, February and March get zero rows, and April ends the loop
        // because its start is not before the end.
        while (DateUtils.compare(currentPeriod.getStart(), settings.getEnd()) == DateComparison.Before)
        {
            year = DateUtils.getYear(currentPeriod.getStart());
            year = year != previousYear ? previousYear = year : 0;
            monthRows.add(new MonthEntry(currentPeriod, year, 0));

            currentPeriod = currentPeriod.next();
        }
    }

    /**
     * Renders the filter summary and the monthly table. The footer shows runningTotal, the sum of
     * all closed months, which equals the net of all counted transactions.
     */
    @Override
    public File generate(final ReportSettings settings) {
        collectMonths(settings);

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyy", Locale.getDefault());
        PdfReport writer = new PdfReport(context);
        writer.addSectionTitle(context.getString(R.string.LOC_Report_DevelopmentReport));

        writer.addKeyValue(context.getString(R.string.LOC_Report_Period), sdf.format(settings.getStart()) + " - " + sdf.format(settings.getEnd()));
        writer.addSpacing(20); // Create some space.
        writer.addKeyValue(context.getString(R.string.LOC_Common_Category), settings.isAnyCategory() ? context.getString(R.string.LOC_Report_AnyValue)
                : settings.getCategory() == null ? context.getString(R.string.LOC_Category_General)
                : settings.getCategory().getName());

        writer.addKeyValue(context.getString(R.string.LOC_Common_Account), settings.isAnyAccount() ? context.getString(R.string.LOC_Report_AnyValue)
                : settings.getAccount() == null ? context.getString(R.string.LOC_Common_NoAccount)
                : settings.getAccount().getName());

        writer.addKeyValue(context.getString(R.string.LOC_Common_Person), settings.isAnyPerson() ? context.getString(R.string.LOC_Report_AnyValue)
                : settings.getPerson() == null ? context.getString(R.string.LOC_Common_NoPerson)
                : settings.getPerson().getName());

        writer.addKeyValue(context.getString(R.string.LOC_Common_Group), settings.isAnyGroup() ? context.getString(R.string.LOC_Report_AnyValue)
                : settings.getGroup() == null ? context.getString(R.string.LOC_Common_NoGroup)
                : settings.getGroup().getName());

        addProWarning(writer);

        ReportTable tableSum = new ReportTable();
        tableSum.addHeaderColumn(0.1f, "", PdfReport.Alignment.Left);
        tableSum.addHeaderColumn(0.6f, context.getString(R.string.LOC_Common_Month), PdfReport.Alignment.Left);
        tableSum.addHeaderColumn(0.3f, context.getString(R.string.LOC_Report_Value), PdfReport.Alignment.Right);

        SimpleDateFormat monthSdf = new SimpleDateFormat("MMMM", Locale.getDefault());
        // Reset to -1 so the first entry with a non-zero year prints it; entries with year 0 leave
        // the first column empty.
        year = -1;
        for(MonthEntry entry : monthRows){
            String month = "";
            if (entry.year != year && entry.year != 0){
                year = entry.year;
                month = Integer.toString(year);
            }

            List<ReportCell> row = tableSum.addSection();

            row.add(new ReportCell(month));

            row.add(new ReportCell(monthSdf.format(entry.period.getStart())));

            // Negative month totals get colour value 0xFF0000 and others 0.
            row.add(new ReportCell(MoneyFormat.formatNumber(entry.total), entry.total >= 0 ? 0 : 0xFF0000));
        }

        tableSum.addValueColumn(0.7f, PdfReport.Alignment.Right);
        tableSum.addValueColumn(0.3f, PdfReport.Alignment.Right);

        tableSum.addValueCell(new ReportCell(context.getString(R.string.LOC_Common_Total) + ":"));
        tableSum.addValueCell(new ReportCell(MoneyFormat.formatNumber(runningTotal), runningTotal >= 0 ? 0 : 0xFF0000));

        writer.addTable(tableSum);

        File f = getOutputFile();
        LogHelper.logChunked("DevelopmentReport - Outputfile: " + (f == null ? "null!" : f.getAbsolutePath()));
        if (f != null)
            LogHelper.logChunked("DevelopmentReport - Outputfile exists1: " + f.exists());
        writer.savePdf(f);
        if (f != null)
            LogHelper.logChunked("DevelopmentReport - Outputfile exists2: " + f.exists());

        return f;
    }
}
