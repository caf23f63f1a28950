package com.lantenex.MoneyControl.UI.Reports;

import android.content.Context;

import com.lantenex.MoneyControl.Common.Model.Category;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.Transaction;
import com.lantenex.MoneyControl.Common.preferences.AppSettings2;
import com.lantenex.MoneyControl.Common.preferences.BackupFiles;
import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Utils.pdf.PdfReport;
import com.lantenex.util.DateUtils;
import com.lantenex.util.LogHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Shared base for report writers: output file, pro notice, account comparison and transaction
 * loading.
 */
public abstract class BaseReportWriter {

    protected Context context;
    /**
     * Set by subclasses as they collect transactions. The account report compares it against its
     * non-pro row limit.
     */
    protected int rowCount;

    public BaseReportWriter(Context context) {
        this.context = context;
    }

    public File getOutputFile() {
        // HH is the 24-hour clock and sss pads seconds to three digits, so 5 seconds formats as
        // 005.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-sss", Locale.US);
        final String fileName = "MoneyControl-Report_" + dateFormat.format(DateUtils.now()) + ".pdf";
        LogHelper.logChunked("BaseReportWriter - getOutputFile: "+fileName);
        File file = null;
        try {
            // Prefers the backup directory. The cache directory is used if there is none (no
            // storage) or this throws.
            File directory = BackupFiles.getBackupDirectory();
            file = directory != null ? new File(directory, fileName) : null;
        } catch (Exception ex) {
            LogHelper.logChunked("BaseReportWriter - getOutputFile - Exception 1: "+ex.getMessage());
            file = null;
        }

        // Fall back to the app's cache directory.
        if (file == null) {
            try {
                file = new File(context.getCacheDir(), fileName);
            } catch (Exception ex) {
                LogHelper.logChunked("BaseReportWriter - getOutputFile - Exception 2: "+ex.getMessage());
            }
        }

        LogHelper.logChunked("BaseReportWriter - getOutputFile - File: "+(file!=null?file.getAbsolutePath():"null"));
        return file;
    }

    public abstract File generate(ReportSettings settings);

    public void addProWarning(PdfReport report) {
        if (!AppSettings2.getInstance().isPro()) {
            report.addColoredParagraph(context.getString(R.string.LOC_IAP_ReportExtension_Info), 0xFF0000);
        }
    }

    /**
     * Two nulls count as the same, meaning both have none. One null never matches. Otherwise
     * ids are compared, so a non-null category must have a non-null id.
     */
    protected boolean isSameDetail(Category a, Category b) {

        boolean isSame = false;
        if (a == null && b == null) {
            isSame = true;
        } else if ((a != null && b == null) || ((a == null && b != null))) {
            isSame = false;
        } else if ((a != null && b != null)) {
            isSame = a.getId().equals(b.getId());
        }

        return isSame;
    }

    /**
     * True for a booking that lowers the balance: an expense (a non-transfer outside an income
     * category) or a transfer without a counter account. The writers sign and filter by this.
     */
    protected boolean isOutgoing(Transaction t) {
        return t.isTransfer() ? t.getCounterAccount() == null : !t.isIncome();
    }

    protected List<Transaction> loadTransactions() {

        List<Transaction> allTransactions = DatabaseManager.peekInstance().getTransactionLedger().getTransactions();
        allTransactions.addAll(DatabaseManager.peekInstance().getDataLoader().getBookings());

        // Ascending by date. collectTransactions stops at the first date after the end, so this
        // order is required. Collections.sort is stable, so equal timestamps keep recurring
        // transactions first.
        Collections.sort(allTransactions, new Comparator() {

            public int compareByDate(Transaction left, Transaction right) {
                return left.getDate().getTime() == right.getDate().getTime() ? 0 : left.getDate().getTime() < right.getDate().getTime() ? -1 : 1;
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareByDate((Transaction) lhs, (Transaction) rhs);
            }
        });

        return allTransactions;
    }
}
