/*
 * Drives each report type end to end under Robolectric and checks the figures in the PDF it
 * produces. A test first books transactions into the current month with book(), after moveSeeds()
 * has pushed the seeded bookings out of every period these tests use. report() then walks the
 * Reports screen in a fixed order: report type, period preset, extra options, create, and View or
 * Share. It follows the chooser intent to the PDF file and runs the external pdftoppm and
 * pdftotext tools in that file's directory. The assertions match the collapsed text line by line,
 * so expected strings carry single spaces.
 */
package com.lantenex.MoneyControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.Transaction;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.UI.Reports.ReportsActivity;
import com.lantenex.util.DateUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Creates each report from the Reports screen for a month holding bookings in several categories
 * and accounts (the seeded bookings, moved back, leave 1,000.00 in Bank) and opens the PDF with
 * poppler: pdftoppm renders it, pdftotext reads its figures.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportsTest extends AppTestBase {

  /**
   * Ids looked up with getById: book() passes CASH and BANK to the account cache and FOOD, CLOTH
   * and WAGES to the category cache.
   */
  static final String CASH = "30056F8D-A0EE-4DC0-A410-6353154974F9";
  static final String BANK = "CB7ED834-C803-4AD6-8F57-75C84679DE87";
  static final String FOOD = "C220E2D5-32C3-45C3-B530-84641094771C";
  static final String CLOTH = "D3C1B900-6C26-11E0-BE4D-B3C74724019B";
  static final String WAGES = "C3EAA003-0E1A-489B-B79D-5C29544C0A3A";

  /**
   * Today's date with its day of month set to d, so every booking made through it falls in the
   * current month.
   */
  static Date day(int d) {
    return DateUtils.setDay(DateUtils.today(), d);
  }

  /**
   * Formats day(d) the way the account statement prints dates, e.g. date(2) gives day 02 of this
   * month and year.
   */
  static String date(int d) {
    return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(day(d));
  }

  /**
   * The value is always positive here; the category decides its sign in the reports (Food 30 shows
   * as -30.00, Wages 100 as 100.00). Saves without waiting, so callers wait once after their last
   * booking.
   */
  static void book(int d, double value, String category, String account) {
    DatabaseManager db = DatabaseManager.peekInstance();
    Transaction t = new Transaction();
    t.setValue(value);
    t.setDate(day(d));
    t.setCategory(db.getCategoryCache().getById(category));
    t.setAccount(db.getAccountCache().getById(account));
    db.getTransactionLedger().saveTransaction(t);
  }

  /** Moves the seeded bookings (Wages 1500, Rent 500 in Bank, dated today) two years back. */
  static void moveSeeds() {
    for (Transaction t : loaded().getTransactionLedger().getTransactions()) {
      // First of this month minus 24 months lies before both the current period and last year, yet
      // the seeds still count in Bank's start balance: 1,500 - 500 = 1,000.00.
      t.setDate(DateUtils.addMonths(day(1), -24));
      DatabaseManager.peekInstance().getTransactionLedger().saveTransaction(t);
    }
  }

  /** This month: Food 30 Cash, Clothing 20 Bank, Wages 100 Bank, Food 12 Bank. */
  static void bookMonth() {
    moveSeeds();
    book(2, 30, FOOD, CASH);
    book(3, 20, CLOTH, BANK);
    book(4, 100, WAGES, BANK);
    book(5, 12, FOOD, BANK);
    waitFor(() -> true);
  }

  static String run(File dir, String... command) throws Exception {
    // Merging stderr into stdout lets a tool's error text reach the assertion message.
    Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    // All output is read before waitFor, so a tool that fills the pipe cannot block while the test
    // waits for it to exit.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // A nonzero exit code fails the test and shows the tool's output as the message.
    assertEquals(out, 0, p.waitFor());
    return out;
  }

  /**
   * Picks the report on the Reports screen, clicks the period preset, sets the options, creates
   * the report and takes View (or Share) in the result dialog; returns the PDF's text with blanks
   * collapsed.
   */
  static String report(int reportId, int presetId, boolean share, Consumer<ReportsActivity> options) throws Exception {
    ReportsActivity activity = Robolectric.buildActivity(ReportsActivity.class).setup().get();
    activity.findViewById(reportId).performClick();
    // The period buttons only exist once a report type has been picked, so the preset click must
    // wait for them.
    waitFor(() -> activity.findViewById(R.id.reports_currentPeriodButton) != null);
    activity.findViewById(presetId).performClick();
    options.accept(activity);
    // Clears earlier dialogs, such as the category picker opened by options, so the next latest
    // dialog is the one that create shows.
    ShadowAlertDialog.reset();
    shadowOf(activity).clickMenuItem(R.id.reports_action_create);
    // Creating first shows a ProgressDialog, itself an AlertDialog, so the wait skips it until the
    // result dialog replaces it.
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
    // Item 0 of the result dialog is View and item 1 is Share.
    shadowOf(choices).clickOnItem(share ? 1 : 0);
    waitFor(() -> true);

    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // A second started activity would mean the report was handed on twice.
    assertNull("started once", shadowOf(activity).getNextStartedActivity());
    Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(share ? Intent.ACTION_SEND : Intent.ACTION_VIEW, target.getAction());
    assertEquals("application/pdf", target.getType());
    // A share intent carries the file as EXTRA_STREAM, while a view intent carries it as its data
    // URI.
    Uri uri = share ? (Uri) target.getParcelableExtra(Intent.EXTRA_STREAM) : target.getData();
    File pdf = new File(uri.getPath());

    File dir = pdf.getParentFile();
    // Renders at 20 dpi to page-1.png beside the PDF; the empty expected output also rules out any
    // warnings from the renderer.
    assertEquals("", run(dir, "pdftoppm", "-r", "20", "-png", pdf.getName(), "page"));
    assertTrue(new File(dir, "page-1.png").length() > 0);
    // With -layout each table row stays on one line. Collapsing runs of blanks to one space lets
    // the tests match strings such as "Food -30.00 USD 970.00 USD".
    return run(dir, "pdftotext", "-layout", pdf.getName(), "-").replaceAll("[ \\t]+", " ");
  }

  /**
   * Leaves every report option at its default.
   */
  static final Consumer<ReportsActivity> NONE = a -> { };

  @Test
  public void accountStatementListsEachBookingWithRunningBalanceAndSharesOnce() throws Exception {
    bookMonth();
    String pdf = report(R.id.reports_accounts_container, R.id.reports_currentPeriodButton, true, NONE);
    // The statement covers both accounts, so the running balance goes 1,000 - 30 = 970, - 20 =
    // 950, + 100 = 1,050, - 12 = 1,038.
    assertTrue(pdf, pdf.contains("Start balance 1,000.00 USD"));
    assertTrue(pdf, pdf.contains("End balance 1,038.00 USD"));
    assertTrue(pdf, pdf.contains(date(2) + " Food -30.00 USD 970.00 USD"));
    assertTrue(pdf, pdf.contains(date(3) + " Clothing -20.00 USD 950.00 USD"));
    assertTrue(pdf, pdf.contains(date(4) + " Wages 100.00 USD 1,050.00 USD"));
    assertTrue(pdf, pdf.contains(date(5) + " Food -12.00 USD 1,038.00 USD"));
    assertTrue(pdf, pdf.contains("Total: 1,038.00 USD"));
  }

  @Test
  public void accountStatementSubtractsAWithdrawalAndKeepsAGroupOnOneLine() throws Exception {
    moveSeeds();
    DatabaseManager db = DatabaseManager.peekInstance();
    Transaction withdrawal = new Transaction();
    withdrawal.setValue(50);
    withdrawal.setDate(day(2));
    withdrawal.setAccount(db.getAccountCache().getById(BANK));
    // A transfer with no counter account is listed as a withdrawal from Bank: 1,000 - 50 = 950.00.
    withdrawal.setTransfer(true);
    db.getTransactionLedger().saveTransaction(withdrawal);
    Transaction shirt = new Transaction();
    shirt.setValue(20);
    shirt.setDate(day(3));
    shirt.setCategory(db.getCategoryCache().getById(CLOTH));
    // The shirt has no account and only a group. The total then drops by 20 more: 950 - 20 =
    // 930.00.
    shirt.setGroup(SettingsTest.named(db.getGroupCache(), "Sports club"));
    db.getTransactionLedger().saveTransaction(shirt);
    waitFor(() -> true);
    String pdf = report(R.id.reports_accounts_container, R.id.reports_currentPeriodButton, false, NONE);
    assertTrue(pdf, pdf.contains("Bank -> Withdrawal -50.00 USD 950.00 USD"));
    assertTrue(pdf, pdf.contains("Group: Sports club"));
    assertTrue(pdf, pdf.contains("Total: 930.00 USD"));
  }

  @Test
  public void summarySumsIncomeAndExpensesByCategoryAndAccount() throws Exception {
    bookMonth();
    String pdf = report(R.id.reports_summary_container, R.id.reports_currentPeriodButton, false,
        a -> a.findViewById(R.id.reports_details_summary_incomeCB).performClick());
    // Food sums both accounts, 30 + 12 = 42. Bank nets 100 - 20 - 12 = 68, and Cash holds only the
    // -30.
    assertTrue(pdf, pdf.contains("Food -42.00 USD"));
    assertTrue(pdf, pdf.contains("Clothing -20.00 USD"));
    assertTrue(pdf, pdf.contains("Wages 100.00 USD"));
    assertTrue(pdf, pdf.contains("Cash -30.00 USD"));
    assertTrue(pdf, pdf.contains("Bank 68.00 USD"));
  }

  @Test
  public void developmentSumsTheYearMonthByMonth() throws Exception {
    bookMonth();
    String pdf = report(R.id.reports_development_container, R.id.reports_currentYearButton, false, NONE);
    String month = new SimpleDateFormat("MMMM", Locale.getDefault()).format(day(1));
    // The month name uses the default locale. The month's net is 100 - 30 - 20 - 12 = 38.00.
    assertTrue(pdf, pdf.contains(month + " 38.00 USD"));
    assertTrue(pdf, pdf.contains("Total: 38.00 USD"));
  }

  @Test
  public void detailsBreaksAnyCategorysExpensesDownByAccount() throws Exception {
    bookMonth();
    String pdf = report(R.id.reports_details_container, R.id.reports_currentPeriodButton, false, a -> {
      a.findViewById(R.id.reports_details_details_detailCategoryPicker).performClick();
      waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
      // Item 0 of the category picker is Any. The expenses total 62: Bank has 20 + 12 = 32, or
      // 32/62 = 51.61%, and Cash has 30, or 48.39%.
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Any
    });
    assertTrue(pdf, pdf.contains("Category Any"));
    assertTrue(pdf, pdf.contains("Bank 51.61% -32.00 USD"));
    assertTrue(pdf, pdf.contains("Cash 48.39% -30.00 USD"));
    assertTrue(pdf, pdf.contains("Total: -62.00 USD"));
  }

  @Test
  public void detailsIncomeRadioSumsTheIncome() throws Exception {
    bookMonth();
    String pdf = report(R.id.reports_details_container, R.id.reports_currentPeriodButton, false, a -> {
      a.findViewById(R.id.reports_details_details_incomeRB).performClick();
      a.findViewById(R.id.reports_details_details_detailCategoryPicker).performClick();
      waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Any
    });
    // With the income radio only the 100 of Wages in Bank counts, so Bank holds all of it.
    assertTrue(pdf, pdf.contains("Bank 100.00% 100.00 USD"));
    assertTrue(pdf, pdf.contains("Total: 100.00 USD"));
  }

  @Test
  public void periodWithoutBookingsGivesEmptyReports() throws Exception {
    bookMonth();
    // Last year holds no bookings: this month's are current and the seeds lie two years back. The
    // statement still shows the seeds' 1,000.00 start balance, the summary only its column header,
    // and the other reports zero totals.
    int[] reports = {R.id.reports_accounts_container, R.id.reports_summary_container,
        R.id.reports_development_container, R.id.reports_details_container};
    String[] answers = {"Total: 1,000.00 USD", "Category Value", "Total: 0.00 USD", "Total: 0.00 USD"};
    for (int i = 0; i < reports.length; i++) {
      String pdf = report(reports[i], R.id.reports_lastYearButton, false, NONE);
      assertTrue(pdf, pdf.contains(answers[i]));
      assertFalse(pdf, pdf.contains("Food"));
    }
  }

  @Test
  public void unpaidReportsUseTheFirst15RowsWithTheNoticePaidUseAll() throws Exception {
    moveSeeds();
    // Twenty bookings of 1 each let the test tell the row limit apart from the full list.
    for (int i = 0; i < 20; i++)
      book(2, 1, FOOD, CASH);
    waitFor(() -> true);
    String notice = DatabaseManager.peekInstance().getContext().getString(R.string.LOC_IAP_ReportExtension_Info);

    String unpaid = report(R.id.reports_accounts_container, R.id.reports_currentPeriodButton, false, NONE);
    // Counting parts after split gives the number of matches, since text always follows the last
    // row. Unpaid shows 15 rows, and the end balance uses only those: 1,000 - 15 = 985.
    assertEquals(15, unpaid.split("Food -1.00 USD").length - 1);
    assertTrue(unpaid, unpaid.contains("End balance 985.00 USD"));
    assertTrue(unpaid, unpaid.contains(notice));

    AppSettings.setPaiRepEx(true);
    // With the flag set all 20 rows appear and no notice is shown: 1,000 - 20 = 980.
    String paid = report(R.id.reports_accounts_container, R.id.reports_currentPeriodButton, false, NONE);
    assertEquals(20, paid.split("Food -1.00 USD").length - 1);
    assertTrue(paid, paid.contains("End balance 980.00 USD"));
    assertFalse(paid, paid.contains(notice));
  }
}
