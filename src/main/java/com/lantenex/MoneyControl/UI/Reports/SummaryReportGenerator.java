/*
 * Builds the summary PDF with net totals per category, account, person and group over the chosen
 * period. generate first calls aggregate, which walks loadTransactions, filters by date, type and
 * the pro limit, and adds each transaction into four maps keyed by GUID. generate then writes the
 * header and, for each enabled breakdown, sorts that map's entries and passes them to
 * addSummaryTable. The maps, row lists and maximum fields are instance state that aggregate fills
 * and generate reads, so aggregate must run first. The PDF is saved to the file from
 * getOutputFile, and that same file is returned.
 */
package com.lantenex.MoneyControl.UI.Reports;

import android.content.Context;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.Model.Category;
import com.lantenex.MoneyControl.Common.Model.Transaction;
import com.lantenex.MoneyControl.Common.preferences.AppSettings2;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;
import com.lantenex.MoneyControl.Utils.pdf.PdfReport;
import com.lantenex.MoneyControl.Utils.pdf.ReportCell;
import com.lantenex.MoneyControl.Utils.pdf.ReportTable;
import com.lantenex.util.DateComparison;
import com.lantenex.util.DateUtils;
import com.lantenex.util.LogHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * generator for the summary report
 */
public class SummaryReportGenerator extends BaseReportWriter {

    /**
     * Random key shared by every transaction that lacks a category, account, person or group, so
     * each map gathers those transactions into one entry with a localized label.
     */
    private static UUID noId = UUID.randomUUID();

    /**
     * Per-kind state: the map sums totals by GUID, the list holds the rows sorted for the PDF, and
     * the max field records the largest absolute running total reached in that map.
     */
    HashMap<UUID, SummaryEntry> categoryTotals;
    List<SummaryEntry> categoryRows;
    double maxCategoryAbs;
    HashMap<UUID, SummaryEntry> accountTotals;
    List<SummaryEntry> accountRows;
    double maxAccountAbs;
    HashMap<UUID, SummaryEntry> personTotals;
    List<SummaryEntry> personRows;
    double maxPersonAbs;
    HashMap<UUID, SummaryEntry> groupTotals;
    List<SummaryEntry> groupRows;
    double maxGroupAbs;

    public SummaryReportGenerator(Context context) {
        super(context);
    }




    /**
     * Appends the headline and a 70/30 two-column table. Negative totals print in RED, and zero
     * counts as normal.
     */
    private void addSummaryTable(PdfReport report, String headline, String columnHeader, List<SummaryEntry> entries) {
        report.addSpacing(50);
        report.addSectionTitle(headline);
        final int RED = 0xFF0000;
        final int NORMAL = 0;

        ReportTable summaryTable = new ReportTable();
        summaryTable.addHeaderColumn(0.7f, columnHeader, PdfReport.Alignment.Left);
        summaryTable.addHeaderColumn(0.3f, context.getString(R.string.LOC_Report_Value), PdfReport.Alignment.Right);
        // Rows print in the order of entries, so callers sort before calling.
        for (SummaryEntry entry : entries) {
            List<ReportCell> row = summaryTable.addSection();
            row.add(new ReportCell(entry.name));
            row.add(new ReportCell(MoneyFormat.formatNumber(entry.total), (entry.total >= 0) ? NORMAL : RED));
        }
        report.addTable(summaryTable);
    }

    /**
     * Rebuilds all maps from scratch on each call. Income adds and expenses subtract, so 50 of
     * income and 120 of expenses in one category give -70.
     */
    private void aggregate(ReportSettings params) {
        // The lists and maxima are reset along with the maps, so a second generate call does not
        // mix in totals from the previous run.
        categoryRows = new ArrayList<>();
        accountRows = new ArrayList<>();
        personRows = new ArrayList<>();
        groupRows = new ArrayList<>();
        categoryTotals = new HashMap<>();
        accountTotals = new HashMap<>();
        personTotals = new HashMap<>();
        groupTotals = new HashMap<>();
        maxCategoryAbs = 0;
        maxPersonAbs = 0;
        maxAccountAbs = 0;
        maxGroupAbs = 0;
        for (Transaction transaction : loadTransactions()) {
            // The loop ends at the first transaction dated after the period end, so any
            // transaction listed after it is never counted; transactions before the start are only
            // skipped.
            if (DateUtils.compare(transaction.getDate(), params.getEnd()) == DateComparison.After)
                break;
            if (DateUtils.compare(transaction.getDate(), params.getStart()) == DateComparison.Before)
                continue;
            // Expenses pass only when isExpensesIncluded (the expenses box), and income only when
            // isIncomeIncluded (the income box). Transfers pass either way.
            if ((isOutgoing(transaction) && !params.isExpensesIncluded()) ||
                    (!isOutgoing(transaction) && !params.isIncomeIncluded())) {
                if (!transaction.isTransfer())
                    continue;
            }

            // rowCount counts the transactions that passed the filters; without the pro version,
            // only the first 15 of them are added to the totals.
            ++rowCount;
            if (!AppSettings2.getInstance().isProVersion() && rowCount > 15)
                continue;

            // find summary for category and account and person and group
            UUID categoryId = noId;
            // Each of the four lookups falls back to noId and a localized label when the detail is
            // missing, and creates a zero-total entry the first time a key appears; that entry
            // keeps the name and detail seen first.
            String categoryName = context.getString(R.string.LOC_Category_General);
            Category category = null;
            if (transaction.getCategory() != null) {
                categoryId = transaction.getCategory().getGuid();
                category = transaction.getCategory();
                categoryName = transaction.getCategory().getName();
            }
            SummaryEntry categorySummary = categoryTotals.get(categoryId);
            if (categorySummary == null) {
                categorySummary = new SummaryEntry();
                categorySummary.detail = category;
                categorySummary.total = 0;
                categorySummary.name = categoryName;
                categoryTotals.put(categoryId, categorySummary);
            }

            UUID accountId = noId;
            String accountName = context.getString(R.string.LOC_Common_NoAccount);
            Category account = null;
            if (transaction.getAccount() != null) {
                accountId = transaction.getAccount().getGuid();
                account = transaction.getAccount();
                accountName = transaction.getAccount().getName();
            }
            SummaryEntry accountSummary = accountTotals.get(accountId);
            if (accountSummary == null) {
                accountSummary = new SummaryEntry();
                accountSummary.detail = account;
                accountSummary.total = 0;
                accountSummary.name = accountName;
                accountTotals.put(accountId, accountSummary);
            }

            UUID personId = noId;
            String personName = context.getString(R.string.LOC_Common_NoPerson);
            Category person = null;
            if (transaction.getPerson() != null) {
                personId = transaction.getPerson().getGuid();
                person = transaction.getPerson();
                personName = transaction.getPerson().getName();
            }
            SummaryEntry personSummary = personTotals.get(personId);
            if (personSummary == null) {
                personSummary = new SummaryEntry();
                personSummary.detail = person;
                personSummary.total = 0;
                personSummary.name = personName;
                personTotals.put(personId, personSummary);
            }

            UUID groupId = noId;
            String groupName = context.getString(R.string.LOC_Common_NoGroup);
            Category group = null;
            if (transaction.getGroup() != null) {
                groupId = transaction.getGroup().getGuid();
                group = transaction.getGroup();
                groupName = transaction.getGroup().getName();
            }
            SummaryEntry groupSummary = groupTotals.get(groupId);
            if (groupSummary == null) {
                groupSummary = new SummaryEntry();
                groupSummary.detail = group;
                groupSummary.total = 0;
                groupSummary.name = groupName;
                groupTotals.put(groupId, groupSummary);
            }

            // A transfer still creates the category, person and group entries above but leaves
            // their totals untouched, so such an entry can print with a total of 0.
            if (transaction.isTransfer()) {
                // transfers are reflected in the account summary table
                // find the second account and add flow to it
                if (transaction.getCounterAccount() != null) {
                    UUID counterAccountId = transaction.getCounterAccount().getGuid();
                    Category counterAccount = transaction.getCounterAccount();
                    String counterAccountName = transaction.getCounterAccount().getName();
                    SummaryEntry counterAccountSummary = accountTotals.get(counterAccountId);
                    if (counterAccountSummary == null) {
                        counterAccountSummary = new SummaryEntry();
                        counterAccountSummary.detail = counterAccount;
                        counterAccountSummary.total = 0;
                        counterAccountSummary.name = counterAccountName;
                        accountTotals.put(counterAccountId, counterAccountSummary);
                    }
                    counterAccountSummary.total += transaction.getValue();
                    maxAccountAbs = Math.max(Math.abs(counterAccountSummary.total), maxAccountAbs);
                }

                // The source account loses the value whether or not a counter account is set; for
                // example, a transfer of 100 from A to B leaves A at -100 and B at +100.
                accountSummary.total -= transaction.getValue();
                maxAccountAbs = Math.max(Math.abs(accountSummary.total), maxAccountAbs);
            } else {
                // Expenses are negated so that a net-expense bucket ends up negative and prints in
                // red.
                double sign = 1.0;
                if (isOutgoing(transaction))
                    sign = -1.0;

                double value = transaction.getValue() * sign;
                // Every transaction lands in exactly one entry per map, so the category, person
                // and group tables all add up to the same net total.
                categorySummary.total += value;
                personSummary.total += value;
                accountSummary.total += value;
                groupSummary.total += value;

                // The maxima follow running totals, so they can exceed any final value; +80 then
                // -100 in one category records 80, though the category ends at -20.
                maxCategoryAbs = Math.max(Math.abs(categorySummary.total), maxCategoryAbs);
                maxPersonAbs = Math.max(Math.abs(personSummary.total), maxPersonAbs);
                maxAccountAbs = Math.max(Math.abs(accountSummary.total), maxAccountAbs);
                maxGroupAbs = Math.max(Math.abs(groupSummary.total), maxGroupAbs);
            }
        }
    }

    @Override
    public File generate(ReportSettings params) {
        // Must come first, since the tables below read the maps that aggregate fills.
        aggregate(params);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyy", Locale.getDefault());

        PdfReport report = new PdfReport(context);
        report.addSectionTitle(context.getString(R.string.LOC_Report_SummaryReport));
        report.addKeyValue(context.getString(R.string.LOC_Report_Period), sdf.format(params.getStart()) + " - " + sdf.format(params.getEnd()));
        addProWarning(report);
        // Negative totals sort before non-negative ones; for example, totals 5, 0, -1 and -10 sort
        // to -10, -1, 5, 0.
        Comparator<SummaryEntry> comparator = new Comparator<SummaryEntry>() {
            @Override
            public int compare(SummaryEntry lhs, SummaryEntry rhs) {
                // non-negative totals are sorted descending, all others ascending
                if (lhs.total >= 0 && rhs.total >= 0)
                    return rhs.total > lhs.total ? 1 : (rhs.total < lhs.total ? -1 : 0);
                return lhs.total > rhs.total ? 1 : (lhs.total < rhs.total ? -1 : 0);
            }
        };

        // Tables are added in the fixed order category, account, person, group, each only when its
        // breakdown flag is set; a disabled kind keeps the empty row list from aggregate.
        if (params.isCategoryBreakdown()) {
            categoryRows = new ArrayList<>(categoryTotals.values());
            Collections.sort(categoryRows, comparator);
            addSummaryTable(report, context.getString(R.string.LOC_Common_Categories), context.getString(R.string.LOC_Common_Category), categoryRows);
        }
        if (params.isAccountBreakdown()) {
            accountRows = new ArrayList<>(accountTotals.values());
            Collections.sort(accountRows, comparator);
            addSummaryTable(report, context.getString(R.string.LOC_Common_Accounts), context.getString(R.string.LOC_Common_Account), accountRows);
        }
        if (params.isPersonBreakdown()) {
            personRows = new ArrayList<>(personTotals.values());
            Collections.sort(personRows, comparator);
            addSummaryTable(report, context.getString(R.string.LOC_Common_Persons), context.getString(R.string.LOC_Common_Person), personRows);
        }
        if (params.isGroupBreakdown()) {
            groupRows = new ArrayList<>(groupTotals.values());
            Collections.sort(groupRows, comparator);
            addSummaryTable(report, context.getString(R.string.LOC_Common_Groups), context.getString(R.string.LOC_Common_Group), groupRows);
        }
        // The null checks in the logging allow for a missing output file; the same value goes to
        // savePdf and is returned.
        File file = getOutputFile();
        LogHelper.logChunked("SummaryReport - Outputfile: " + (file == null ? "null!" : file.getAbsolutePath()));
        if (file != null) LogHelper.logChunked("SummaryReport - Outputfile exists1: " + file.exists());
        report.savePdf(file);
        if (file != null) LogHelper.logChunked("SummaryReport - Outputfile exists2: " + file.exists());
        return file;
    }


    /**
     * One row of a summary table: detail is the source entity, null for the shared noId entry;
     * total is the signed net amount; name is the printed label.
     */
    public static class SummaryEntry {
        public Category detail;
        public double total;
        public String name;
    }
}
