/*
 * Builds a PDF account statement for one account, for bookings with no account, or for all
 * accounts together, over the period in ReportSettings. collectTransactions walks every booking
 * once in date order. Bookings before the start date are folded into an opening balance. Bookings
 * inside the period are kept as rows and summed into a closing balance. generate must call it
 * first, then writes a header with both balances, a table whose Balance column starts at the
 * opening balance and adds each row's signed value, and a Total line, and saves the PDF to the
 * file from getOutputFile.
 */
package com.lantenex.MoneyControl.UI.Reports;

import android.content.Context;

import com.lantenex.MoneyControl.Common.Model.Transaction;
import com.lantenex.MoneyControl.Common.preferences.AppSettings2;
import com.lantenex.MoneyControl.R;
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
import java.util.List;
import java.util.Locale;

public class AccountReportWriter extends BaseReportWriter {

    /**
     * In-period bookings that belong to the report, in date order. Each collectTransactions call
     * rebuilds this list, and only generate reads it.
     */
    List<Transaction> transactions;
    /**
     * Holds the opening balance after collectTransactions. generate then reuses it as the running
     * balance of each row, so once the table is built it holds the closing figure shown as Total.
     */
    private double runningBalance;
    /**
     * Closing balance. It tracks the opening balance while bookings before the start are folded
     * in, then each in-period row's signed value is added to it.
     */
    private double endBalance;

    public AccountReportWriter(Context context) {
        super(context);
    }

    /**
     * Resets the list, both balances and rowCount first, so the same writer can build another
     * report.
     */
    private void collectTransactions(ReportSettings settings) {
        List<Transaction> allTransactions = loadTransactions();

        transactions = new ArrayList<Transaction>();
        runningBalance = 0;
        endBalance = 0;
        rowCount = 0;

        // loadTransactions returns bookings sorted by time ascending, so the first booking after
        // the end date ends the walk and no later booking is looked at.
        for (Transaction current : allTransactions) {

            if (DateUtils.compareDates(current.getDate(), settings.getEnd()) == DateComparison.After) {
                break;
            }

            // Before the start date a booking only feeds the opening balance; on or after it, the
            // booking becomes a listed row.
            DateComparison endComparison = DateUtils.compareDates(current.getDate(), settings.getStart());
            if (endComparison != DateComparison.Before) {
                // rowCount counts every in-period booking, whichever account it belongs to.
                // Bookings before the start are never counted.
                rowCount++;
            }
            // Without pro, only the first 15 in-period bookings of the whole ledger are used, and
            // the loop passes over the rest. Every booking before the start still counts toward
            // the opening balance.
            if (AppSettings2.getInstance().isPro() || rowCount <= 15) {

                boolean isSameAccount = false;
                // With any account every booking matches, and transfers are told apart further
                // down by which side is null.
                if (settings.isAnyAccount()) {
                    isSameAccount = true;
                } else {
                    isSameAccount = isSameDetail(settings.getAccount(), current.getAccount());
                    boolean skipTransaction = false;
                    if (isSameAccount) {
                        // A null setting account selects bookings that have no account. Transfers
                        // from no account are dropped here, and the counter-account branch below
                        // needs a non-null setting, so this view lists no transfers at all.
                        if (settings.getAccount() == null && current.isTransfer()) {
                            skipTransaction = true;
                        }
                    }
                    if (skipTransaction) {
                        continue;
                    }
                }

                if (isSameAccount) {

                    if (endComparison == DateComparison.Before) {
                        // For all accounts, a transfer from no account (a deposit) adds, a
                        // transfer to no account (a draft) subtracts, and a transfer between two
                        // real accounts leaves the total unchanged. Example: income of 100 and an
                        // expense of 30 before the start give an opening balance of 70.
                        if (settings.isAnyAccount()) {
                            if (current.isTransfer()) {
                                if (current.getAccount() == null) {
                                    runningBalance = runningBalance + current.getValue();
                                } else if (current.getCounterAccount() == null) {
                                    runningBalance = runningBalance - current.getValue();
                                }
                            } else if (isOutgoing(current)) {
                                runningBalance = runningBalance - current.getValue();
                            } else {
                                runningBalance = runningBalance + current.getValue();
                            }
                            // endBalance follows the opening balance so that in-period rows are
                            // added on top of it. Example: opening 70 plus an in-period expense of
                            // 20 gives a closing balance of 50.
                            endBalance = runningBalance;
                        } else {
                            // For one account, expenses and transfers out are subtracted and
                            // everything else is added. generate repeats this sign rule for each
                            // listed row.
                            if (current.isTransfer()) {
                                runningBalance = runningBalance - current.getValue();
                            } else if (isOutgoing(current)) {
                                runningBalance = runningBalance - current.getValue();
                            } else {
                                runningBalance = runningBalance + current.getValue();
                            }
                            endBalance = runningBalance;
                        }

                    } else {

                        transactions.add(current);

                        // Applies the same sign rules as for the opening balance, now to
                        // endBalance only.
                        if (settings.isAnyAccount()) {

                            // Transfers between two accounts leave the total unchanged.
                            if (current.isTransfer()) {
                                if (current.getAccount() == null) {
                                    endBalance = endBalance + current.getValue();
                                } else if (current.getCounterAccount() == null) {
                                    endBalance = endBalance - current.getValue();
                                }
                            } else if (isOutgoing(current)) {
                                endBalance = endBalance - current.getValue();
                            } else {
                                endBalance = endBalance + current.getValue();
                            }
                        } else {

                            // Here the selected account is the transfer's source, so the transfer
                            // always lowers its balance.
                            if (current.isTransfer()) {
                                endBalance = endBalance - current.getValue();
                            } else if (isOutgoing(current)) {
                                endBalance = endBalance - current.getValue();
                            } else {
                                endBalance = endBalance + current.getValue();
                            }
                        }
                    }

                } else if (current.isTransfer() && isSameDetail(current.getCounterAccount(), settings.getAccount()) && settings.getAccount() != null) {

                    // This is a transfer into the selected account from another account. It raises
                    // the opening balance before the start date, and inside the period it is
                    // listed and added to the closing balance.
                    if (endComparison == DateComparison.Before) {
                        runningBalance = runningBalance + current.getValue();
                        endBalance = runningBalance;
                    } else {
                        transactions.add(current);
                        endBalance = endBalance + current.getValue();
                    }

                }
            }
        }
    }

    @Override
    public File generate(ReportSettings settings) {

        // This must run first, because it fills the row list and both balances that the header and
        // the table read.
        collectTransactions(settings);

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyy", Locale.getDefault());

        PdfReport report = new PdfReport(context);

        report.addSectionTitle(context.getString(R.string.LOC_Report_AccountReport));

        // The header shows the any-account text, the chosen account's name, or the no-account text
        // when the setting account is null.
        String account = settings.isAnyAccount()
                ? context.getString(R.string.LOC_Report_AnyValue)
                : settings.getAccount() != null
                ? settings.getAccount().getName()
                : context.getString(R.string.LOC_Common_NoAccount);
        report.addKeyValue(context.getString(R.string.LOC_Common_Account), account);
        report.addKeyValue(context.getString(R.string.LOC_Report_Period), dateFormat.format(settings.getStart()) + " - " + dateFormat.format(settings.getEnd()));
        report.addSpacing(20);

        // Both balances are written before the table loop, which changes runningBalance. Negative
        // amounts get color 0xFF0000 and all others get 0.
        report.addKeyValueColored(context.getString(R.string.LOC_Report_StartBalance), MoneyFormat.formatNumber(runningBalance), runningBalance >= 0 ? 0 : 0xFF0000);
        report.addKeyValueColored(context.getString(R.string.LOC_Report_EndBalance), MoneyFormat.formatNumber(endBalance), endBalance >= 0 ? 0 : 0xFF0000);

        addProWarning(report);

        ReportTable table = new ReportTable();
        // The five column widths add up to 1.
        table.addHeaderColumn(.14f, context.getString(R.string.LOC_Common_Date), PdfReport.Alignment.Left);
        table.addHeaderColumn(.23f, context.getString(R.string.LOC_Common_Info), PdfReport.Alignment.Left);
        table.addHeaderColumn(.23f, context.getString(R.string.LOC_Common_Note), PdfReport.Alignment.Left);
        table.addHeaderColumn(.2f, context.getString(R.string.LOC_Report_Value), PdfReport.Alignment.Right);
        table.addHeaderColumn(.2f, context.getString(R.string.LOC_Report_Balance), PdfReport.Alignment.Right);

        // The first row shows the start date and the opening balance in the Balance column.
        List<ReportCell> row = table.addSection();
        row.add(new ReportCell(dateFormat.format(settings.getStart())));
        row.add(new ReportCell(""));
        row.add(new ReportCell(""));
        row.add(new ReportCell(""));
        row.add(new ReportCell(MoneyFormat.formatNumber(runningBalance), runningBalance >= 0 ? 0 : 0xFF0000));

        for (Transaction current : transactions) {

            double value = current.getValue();

            // Expenses, transfers to no account and transfers out of the selected account are
            // shown as negative. Incoming transfers stay positive, and so does a transfer between
            // two accounts in the all-accounts view.
            if (isOutgoing(current) || current.isTransfer() && settings.getAccount() != null && isSameDetail(settings.getAccount(), current.getAccount())) {
                value = value * -1;
            }

            // Only a transfer between two real accounts in the all-accounts view leaves the
            // running balance unchanged, as collectTransactions did for endBalance. So the last
            // row's balance equals the closing balance.
            if (!current.isTransfer() || current.isTransfer() && (!settings.isAnyAccount() || current.getAccount() == null || current.getCounterAccount() == null)) {
                runningBalance = runningBalance + value;
            }

            String infoText = "";

            // A transfer shows "from -> to", with deposit or draft text where an account is
            // missing. Other bookings show the category (general when there is none), plus person
            // and group lines when those are set.
            if (current.isTransfer()) {
                String from = current.getAccount() != null ? current.getAccount().getName() : context.getString(R.string.LOC_AccountTransfer_Deposit);
                String to = current.getCounterAccount() != null ? current.getCounterAccount().getName() : context.getString(R.string.LOC_AccountTransfer_Draft);
                infoText = from + " -> " + to;
            } else {
                String category = current.getCategory() != null ? current.getCategory().getName() : context.getString(R.string.LOC_Category_General);
                String person = current.getPerson() != null ? ("\n" + context.getString(R.string.LOC_Common_Person) + ": " + current.getPerson().getName()) : "";
                String group = current.getGroup() != null ? ("\n" + context.getString(R.string.LOC_Common_Group) + ": " + current.getGroup().getName()) : "";
                infoText = category + person + group;
            }

            row = table.addSection();
            row.add(new ReportCell(dateFormat.format(current.getDate())));
            row.add(new ReportCell(infoText));
            row.add(new ReportCell(current.getNote() != null ? current.getNote() : ""));
            row.add(new ReportCell(MoneyFormat.formatNumber(value), value >= 0 ? 0 : 0xFF0000));
            row.add(new ReportCell(MoneyFormat.formatNumber(runningBalance), runningBalance >= 0 ? 0 : 0xFF0000));
        }

        // The 0.8-wide label column covers the first four table columns, so the total lands under
        // Balance.
        table.addValueColumn(.8f, PdfReport.Alignment.Right);
        table.addValueColumn(.2f, PdfReport.Alignment.Right);
        table.addValueCell(new ReportCell(context.getString(R.string.LOC_Common_Total) + ":"));
        // After the loop runningBalance holds the closing balance.
        table.addValueCell(new ReportCell(MoneyFormat.formatNumber(runningBalance), runningBalance >= 0 ? 0 : 0xFF0000));

        report.addTable(table);

        // getOutputFile may return null. Whatever it returns goes back to ReportsActivity, which
        // shows an error toast for null. Whether the file exists is logged before and after
        // saving.
        File outputFile = getOutputFile();
        LogHelper.logChunked("AccountReport - Outputfile: " + (outputFile == null ? "null!" : outputFile.getAbsolutePath()));
        if (outputFile != null) {
            LogHelper.logChunked("AccountReport - Outputfile exists1: " + outputFile.exists());
        }
        report.savePdf(outputFile);
        if (outputFile != null) {
            LogHelper.logChunked("AccountReport - Outputfile exists2: " + outputFile.exists());
        }
        return outputFile;
    }
}
