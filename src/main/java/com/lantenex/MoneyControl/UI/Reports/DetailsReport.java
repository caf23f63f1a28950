/*
 * Builds a PDF "details" report. aggregate walks the stored transactions in the chosen period and
 * keeps non-transfer expenses or income that pass the breakdown filter. It adds each signed amount
 * to four subtotal maps (category, account, person, group) and to a grand total. generate must
 * call aggregate first, because the rest of generate reads the header fields, maps and grand total
 * that aggregate writes. It then renders one sorted table for each dimension whose breakdown flag
 * is off and saves the PDF to the file from getOutputFile.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class DetailsReport extends BaseReportWriter {
    /**
     * Shared map key for transactions with no category, account, person or group, so all such
     * transactions pool into a single "General" or "No ..." row per map instead of one row each.
     * It is random per class load, so it only has meaning as a key inside these maps.
     */
    private static UUID placeholderId = UUID.randomUUID();

    /**
     * One row of a breakdown table: the entity (null for the pooled row), its display name, and
     * the signed sum of the transactions credited to it.
     */
    public static class Subtotal
    {
        public Category entity;
        public double total;
        public String name;
    }

    /**
     * Label and value for the header line under the title. aggregate takes them from the first
     * enabled breakdown, and both stay empty strings when none is enabled.
     */
    String headerLabel;
    String headerValue;

    /**
     * Subtotals keyed by entity GUID or placeholderId, one map per dimension. Every counted
     * transaction adds to exactly one entry in each map, so each map's totals add up to
     * grandTotal.
     */
    HashMap<UUID, Subtotal> categoryTotals;
    HashMap<UUID, Subtotal> accountTotals;
    HashMap<UUID, Subtotal> personTotals;
    HashMap<UUID, Subtotal> groupTotals;

    /**
     * Sorted copies of the map values, filled by generate only for dimensions that get a section.
     */
    List<Subtotal> categoryRows;
    List<Subtotal> accountRows;
    List<Subtotal> personRows;
    List<Subtotal> groupRows;

    /**
     * Net of all counted transactions and the denominator for every section's percentages, so each
     * section's shares add up to 100% apart from rounding.
     */
    double grandTotal;

    public DetailsReport(Context c) {
        super(c);
    }

    /**
     * Appends one table after 50 units of spacing: a row per subtotal with name, share and amount,
     * then a footer with the total. Header widths 0.2, 0.5 and 0.3 sum to 1, and the footer's 0.7
     * column spans the first two header columns so the total lines up under the value column.
     */
    private void addBreakdownSection(PdfReport writer, String title, String columnHeader, List<Subtotal> data, double total)
    {
        writer.addSpacing(50);
        ReportTable table = new ReportTable();

        table.addHeaderColumn(0.2f, columnHeader, PdfReport.Alignment.Left);
        table.addHeaderColumn(0.5f, "%", PdfReport.Alignment.Right);
        table.addHeaderColumn(0.3f, context.getString(R.string.LOC_Report_Value), PdfReport.Alignment.Right);

        for (Subtotal subtotal : data)
        {
            // Share of the section total, e.g. 25 of 200 gives 12.50%. In expenses-only mode both
            // values are negative, so the share stays positive. A zero total gives NaN or infinity
            // here, not an exception, because this is double division.
            double percentage = (subtotal.total/total)*100;

            List<ReportCell> row = table.addSection();

            row.add(new ReportCell(subtotal.name));

            row.add(new ReportCell(String.format(Locale.getDefault(), "%.2f%%", percentage)));

            // Amounts below zero get colour value 0xFF0000 and others 0; in expenses-only mode
            // that applies to every row.
            row.add(new ReportCell(MoneyFormat.formatNumber(subtotal.total), subtotal.total >= 0 ? 0 : 0xFF0000));
        }

        table.addValueColumn(0.7f, PdfReport.Alignment.Right);
        table.addValueColumn(0.3f, PdfReport.Alignment.Right);

        table.addValueCell(new ReportCell(context.getString(R.string.LOC_Common_Total) + ":"));
        table.addValueCell(new ReportCell(MoneyFormat.formatNumber(total), total >= 0 ? 0 : 0xFF0000));

        writer.addTable(table);
    }

    /**
     * Resets every map, list and total so that a repeated call starts fresh, then fills them from
     * loadTransactions.
     */
    private void aggregate(ReportSettings settings)
    {
        categoryTotals = new HashMap<>();
        accountTotals = new HashMap<>();
        personTotals = new HashMap<>();
        groupTotals = new HashMap<>();

        categoryRows = new ArrayList<>();
        accountRows = new ArrayList<>();
        personRows = new ArrayList<>();
        groupRows = new ArrayList<>();

        grandTotal = 0;

        for (Transaction t : loadTransactions())
        {
            // The loop stops at the first transaction dated after the end, so no later entry is
            // examined. This drops only out-of-range entries when the sequence is in ascending
            // date order.
            if (DateUtils.compare(t.getDate(), settings.getEnd()) == DateComparison.After)
                break;

            // Earlier transactions are skipped rather than ending the loop.
            if (DateUtils.compare(t.getDate(), settings.getStart()) == DateComparison.Before)
                continue;

            // Transfers are excluded from every total.
            if (t.isTransfer())
                continue;

            // Only consider expenses or income, depending on filter settings.
            if (settings.isExpensesIncluded() && isOutgoing(t) || !settings.isExpensesIncluded() && !isOutgoing(t))
            {
                // Only expenses reach here when expenses are included, and only income
                // otherwise, because && binds before ||. A transaction counts if any enabled
                // breakdown is set to Any or its chosen entity matches it. With no breakdown
                // enabled, nothing is summed.
                if (settings.isCategoryBreakdown() && (settings.isAnyCategory() || isSameDetail(settings.getCategory(), t.getCategory())) ||
                    settings.isAccountBreakdown() && (settings.isAnyAccount() || isSameDetail(settings.getAccount(), t.getAccount())) ||
                    settings.isPersonBreakdown() && (settings.isAnyPerson() || isSameDetail(settings.getPerson(), t.getPerson())) ||
                    settings.isGroupBreakdown() && (settings.isAnyGroup() || isSameDetail(settings.getGroup(), t.getGroup())))
                {
                    // rowCount counts matched transactions. Without the pro version only the first
                    // 15 are summed; the rest still raise the counter but add nothing.
                    rowCount++;
                    if (AppSettings2.getInstance().isProVersion() || rowCount <= 15)
                    {
                        // Each of the four blocks below follows the same steps. It starts from
                        // placeholderId, a null entity and the dimension's "none" name, replaces
                        // them with the transaction's entity when present, then fetches or creates
                        // the Subtotal for that key. Example: two transactions without a category
                        // both land on the placeholderId entry named General.
                        UUID id = placeholderId;
                        Category entity = null;
                        String name = context.getString(R.string.LOC_Category_General);

                        // Get category data.
                        if (t.getCategory() != null)
                        {
                            id = t.getCategory().getGuid();
                            entity = t.getCategory();
                            name = t.getCategory().getName();
                        }

                        // Add item to categories totals.
                        Subtotal sum = categoryTotals.get(id);
                        if (sum == null){
                            sum = new Subtotal();
                            sum.entity = entity;
                            sum.total = 0;
                            sum.name = name;

                            categoryTotals.put(id, sum);
                        }

                        // id, entity and name are reset before each dimension, so a value from the
                        // previous dimension never leaks into the next lookup.
                        id = placeholderId;
                        entity = null;
                        name = context.getString(R.string.LOC_Common_NoAccount);

                        // Get account data.
                        if (t.getAccount() != null)
                        {
                            id = t.getAccount().getGuid();
                            entity = t.getAccount();
                            name = t.getAccount().getName();
                        }

                        // Add item to account totals.
                        Subtotal accountSum = accountTotals.get(id);
                        if (accountSum == null){
                            accountSum = new Subtotal();
                            accountSum.entity = entity;
                            accountSum.total = 0;
                            accountSum.name = name;

                            accountTotals.put(id, accountSum);
                        }

                        id = placeholderId;
                        entity = null;
                        name = context.getString(R.string.LOC_Common_NoPerson);

                        // Get person data.
                        if (t.getPerson() != null)
                        {
                            id = t.getPerson().getGuid();
                            entity = t.getPerson();
                            name = t.getPerson().getName();
                        }

                        // Add item to person totals.
                        Subtotal personSum = personTotals.get(id);
                        if (personSum == null){
                            personSum = new Subtotal();
                            personSum.entity = entity;
                            personSum.total = 0;
                            personSum.name = name;

                            personTotals.put(id, personSum);
                        }

                        id = placeholderId;
                        entity = null;
                        name = context.getString(R.string.LOC_Common_NoGroup);

                        // Get group data.
                        if (t.getGroup() != null)
                        {
                            id = t.getGroup().getGuid();
                            entity = t.getGroup();
                            name = t.getGroup().getName();
                        }

                        // Add item to group totals.
                        Subtotal groupSum = groupTotals.get(id);
                        if (groupSum == null){
                            groupSum = new Subtotal();
                            groupSum.entity = entity;
                            groupSum.total = 0;
                            groupSum.name = name;

                            groupTotals.put(id, groupSum);
                        }

                        // Expenses are negated, so income adds positively and expenses negatively.
                        // In expenses-only mode every total comes out negative.
                        double value = t.getValue();
                        if (isOutgoing(t))
                            value *= -1; // Sign reversal.

                        // All four subtotals are fetched or created before any is changed, and
                        // each receives the same signed value as grandTotal.
                        sum.total += value;
                        personSum.total += value;
                        accountSum.total += value;
                        groupSum.total += value;
                        grandTotal += value;
                    }
                }
            }
        }

        // The header follows the first enabled breakdown in the order category, account, person,
        // group. A null selected entity shows that dimension's "none" text, and Any shows the
        // any-value text.
        headerLabel = "";
        headerValue = "";

        // Get section header.
        if (settings.isCategoryBreakdown()){
            headerLabel = context.getString(R.string.LOC_Common_Category);
            headerValue = settings.isAnyCategory() ? context.getString(R.string.LOC_Report_AnyValue)
                    : settings.getCategory() == null ? context.getString(R.string.LOC_Category_General)
                    : settings.getCategory().getName();
        } else if (settings.isAccountBreakdown()){
            headerLabel = context.getString(R.string.LOC_Common_Account);
            headerValue = settings.isAnyAccount() ? context.getString(R.string.LOC_Report_AnyValue)
                    : settings.getAccount() == null ? context.getString(R.string.LOC_Common_NoAccount)
                    : settings.getAccount().getName();
        } else if (settings.isPersonBreakdown()){
            headerLabel = context.getString(R.string.LOC_Common_Person);
            headerValue = settings.isAnyPerson() ? context.getString(R.string.LOC_Report_AnyValue)
                    : settings.getPerson() == null ? context.getString(R.string.LOC_Common_NoPerson)
                    : settings.getPerson().getName();
        } else if (settings.isGroupBreakdown()){
            headerLabel = context.getString(R.string.LOC_Common_Group);
            headerValue = settings.isAnyGroup() ? context.getString(R.string.LOC_Report_AnyValue)
                    : settings.getGroup() == null ? context.getString(R.string.LOC_Common_NoGroup)
                    : settings.getGroup().getName();
        }
    }

    /**
     * Renders the period line, the header line and the pro warning, then one section per dimension
     * whose breakdown flag is off, and returns the saved file. Example: with only the category
     * breakdown on, the PDF has account, person and group sections but no category section.
     */
    @Override
    public File generate(final ReportSettings settings) {
        aggregate(settings);

        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd.MM.yyy", Locale.getDefault());
        PdfReport writer = new PdfReport(context);
        writer.addSectionTitle(context.getString(R.string.LOC_Report_DetailReport));

        writer.addKeyValue(context.getString(R.string.LOC_Report_Period), sdf.format(settings.getStart()) + " - " + sdf.format(settings.getEnd()));
        writer.addKeyValue(headerLabel, headerValue);

        addProWarning(writer);

        // Orders rows for display: larger first when both totals are zero or above, otherwise
        // smaller first. In expenses-only mode, where totals are negative, the biggest expense
        // therefore leads. Example: 80 and 20 sort as 80, 20; -50 and -10 sort as -50, -10.
        Comparator<Subtotal> comp = new Comparator<Subtotal>() {
            @Override
            public int compare(Subtotal lhs, Subtotal rhs) {
                if (lhs.total >= 0 && rhs.total >= 0)
                {
                    return rhs.total > lhs.total ? 1 : rhs.total < lhs.total ? -1 : 0;
                }
                else
                    return lhs.total > rhs.total ? 1 : lhs.total < rhs.total ? -1 : 0;
            }
        };

        if (!settings.isCategoryBreakdown()){
            categoryRows = new ArrayList<>(categoryTotals.values());
            Collections.sort(categoryRows, comp);
            addBreakdownSection(writer, context.getString(R.string.LOC_Common_Categories), context.getString(R.string.LOC_Common_Category), categoryRows, grandTotal);
        }

        if (!settings.isAccountBreakdown()){
            accountRows = new ArrayList<>(accountTotals.values());
            Collections.sort(accountRows, comp);
            addBreakdownSection(writer, context.getString(R.string.LOC_Common_Accounts), context.getString(R.string.LOC_Common_Account), accountRows, grandTotal);
        }

        if (!settings.isPersonBreakdown()){
            personRows = new ArrayList<>(personTotals.values());
            Collections.sort(personRows, comp);
            addBreakdownSection(writer, context.getString(R.string.LOC_Common_Persons), context.getString(R.string.LOC_Common_Person), personRows, grandTotal);
        }

        if (!settings.isGroupBreakdown()){
            groupRows = new ArrayList<>(groupTotals.values());
            Collections.sort(groupRows, comp);
            addBreakdownSection(writer, context.getString(R.string.LOC_Common_Groups), context.getString(R.string.LOC_Common_Group), groupRows, grandTotal);
        }

        // getOutputFile may return null, and the logging allows for that. It records whether the
        // file exists before and after savePdf writes it.
        File f = getOutputFile();
        LogHelper.logChunked("DetailsReport - Outputfile: " + (f == null ? "null!" : f.getAbsolutePath()));
        if (f != null)
            LogHelper.logChunked("DetailsReport - Outputfile exists1: " + f.exists());
        writer.savePdf(f);
        if (f != null)
            LogHelper.logChunked("DetailsReport - Outputfile exists2: " + f.exists());

        return f;
    }
}
