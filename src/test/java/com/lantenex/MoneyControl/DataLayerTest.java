/*
 * Tests the data layer through DatabaseManager and its TransactionLedger. Each test takes the
 * database from loaded(), books or edits Transaction objects with saveTransaction, and then checks
 * the ledger's lists, the current month's balance and per-account totals. Balances and totals are
 * compared against a snapshot taken before the change, so bookings already in the database do not
 * alter the expected differences. One test also rewrites the saved SQLite file between two app
 * instances, so that reopening has to fill in the recurring original date.
 */
package com.lantenex.MoneyControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.database.sqlite.SQLiteDatabase;

import com.lantenex.MoneyControl.Common.Model.BudgetSummary;
import com.lantenex.MoneyControl.Common.Model.Category;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.Transaction;
import com.lantenex.MoneyControl.Common.Model.TransactionLedger;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.util.DateRange;
import com.lantenex.util.DateUtils;
import com.lantenex.util.Period;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

public class DataLayerTest extends AppTestBase {

  /**
   * CASH and SAVINGS are looked up in the account cache and FOOD and WAGES in the category cache,
   * so the seeded database must contain all four ids.
   */
  static final String CASH = "30056F8D-A0EE-4DC0-A410-6353154974F9";
  static final String FOOD = "C220E2D5-32C3-45C3-B530-84641094771C";
  static final String WAGES = "C3EAA003-0E1A-489B-B79D-5C29544C0A3A";
  static final String SAVINGS = "7277F6E5-D347-47BA-B008-E6088350B0C2";

  @Test
  public void freshAppSeedsItsDatabaseAndBooksThroughTheLedger() {
    DatabaseManager db = loaded();
    // A fresh database holds 4 accounts and 23 categories; both counts break if the seed data
    // changes.
    assertEquals(4, db.getAccountCache().size());
    assertEquals(23, db.getCategoryCache().size());
    TransactionLedger ledger = db.getTransactionLedger();
    // Bookings already in the ledger are counted first, so the later size check only has to
    // account for the one new booking.
    int seeded = ledger.getTransactions().size();

    Category cash = db.getAccountCache().getById(CASH);
    // The month range is built from today and the configured start offset, so the before and after
    // balances cover the same days.
    DateRange month = new DateRange(DateUtils.today(), Period.Month, AppSettings.getMonthStartOffset());
    BudgetSummary before = ledger.getBalance(month);
    double cashBefore = ledger.getTotal(cash.getGuid());

    Transaction t = new Transaction();
    t.setValue(42.5);
    t.setDate(DateUtils.today());
    t.setAccount(cash);
    t.setCategory(db.getCategoryCache().getById(FOOD));
    t.setNote("lunch");
    ledger.saveTransaction(t);
    // The condition is already true, so this call only gives queued work a chance to run before
    // the checks.
    waitFor(() -> true);

    assertEquals(seeded + 1, ledger.getTransactions().size());
    // assertSame shows the ledger hands back the very object that was saved, not a copy loaded
    // again.
    assertSame(t, ledger.getTransaction(t.getGuid()));
    // A 42.5 expense raises the month's expense by 42.5 and lowers the cash total by the same
    // amount; for example, a cash total of 100 becomes 57.5.
    assertEquals(before.getExpense() + 42.5, ledger.getBalance(month).getExpense(), 0.001);
    assertEquals(cashBefore - 42.5, ledger.getTotal(cash.getGuid()), 0.001);
  }

  @Test
  public void upgradeGivesEachRecurringBookingItsOwnDateAsOriginalDate() throws Exception {
    // One random template id links three bookings, dated two months ago, one month ago and today,
    // into a recurring series.
    UUID template = UUID.randomUUID();
    for (int month = -2; month <= 0; month++) {
      Transaction t = new Transaction();
      t.setValue(100);
      t.setDate(DateUtils.addMonths(DateUtils.today(), month));
      t.setAccount(loaded().getAccountCache().getById(CASH));
      t.setCategory(loaded().getCategoryCache().getById(FOOD));
      t.setTemplateGuid(template);
      loaded().getTransactionLedger().saveTransaction(t);
    }
    waitFor(() -> true);
    // the database as a version without original recurring dates and timestamps left it
    Object[] app = switchApp(null);
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old.sqlite");
    Files.write(file.toPath(), (byte[]) app[1]);
    SQLiteDatabase old = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    // The triggers are dropped before the OriginalRecurringDate and Timestamp columns, so
    // reopening must add the columns back and derive their values.
    for (String sql : new String[] {"DROP TRIGGER BookingsInsert", "DROP TRIGGER BookingsUpdate",
        "ALTER TABLE Bookings DROP COLUMN OriginalRecurringDate", "ALTER TABLE Bookings DROP COLUMN Timestamp"})
      old.execSQL(sql);
    old.close();
    // The edited bytes replace element 1, so switchApp(app) reopens the app on the altered file.
    app[1] = Files.readAllBytes(file.toPath());
    switchApp(app);

    int recurring = 0;
    for (Transaction t : loaded().getAllBookings())
      if (template.equals(t.getTemplateGuid())) {
        // Dates are compared as DatabaseManager formats them, and each recurring booking's
        // original date must equal its own date.
        assertEquals(DatabaseManager.formatDate(t.getDate()), DatabaseManager.formatDate(t.getOriginalRecurringDate()));
        recurring++;
      }
    // Only the three bookings saved above carry the random template id, so exactly 3 must be
    // found.
    assertEquals(3, recurring);
  }

  @Test
  public void editedBookingMovesItsAmountBetweenAccountTotals() {
    DatabaseManager db = loaded();
    TransactionLedger ledger = db.getTransactionLedger();
    // New accounts start with no bookings, which lets the moves below be checked as exact totals
    // rather than as differences.
    Category wallet = new Category();
    wallet.setName("Wallet");
    db.getAccountCache().save(wallet);
    Category safe = new Category();
    safe.setName("Safe");
    db.getAccountCache().save(safe);
    Transaction t = new Transaction();
    t.setValue(20);
    t.setDate(DateUtils.today());
    t.setAccount(wallet);
    t.setCategory(db.getCategoryCache().getById(FOOD));
    ledger.saveTransaction(t);

    // Moving the booking takes its 20 off wallet, which returns to 0, and puts it on safe, which
    // drops to -20 because the booking is an expense.
    t.setAccount(safe);
    ledger.saveTransaction(t);
    assertEquals(0, ledger.getTotal(wallet.getGuid()), 0.001);
    assertEquals(-20, ledger.getTotal(safe.getGuid()), 0.001);

    // without an account, the no-account total takes it, and its switch from expense to income
    double none = ledger.getTotal(TransactionLedger.defaultAccountId);
    t.setAccount(null);
    ledger.saveTransaction(t);
    t.setCategory(db.getCategoryCache().getById(WAGES));
    // After the account is cleared the total is none - 20; switching to WAGES turns the booking
    // into income, so the total ends at none + 20.
    ledger.saveTransaction(t);
    assertEquals(none + 20, ledger.getTotal(TransactionLedger.defaultAccountId), 0.001);
  }

  @Test
  public void bookingOnTheSavingsAccountStaysOutOfTheBudgetWhenEdited() {
    DatabaseManager db = loaded();
    TransactionLedger ledger = db.getTransactionLedger();
    DateRange month = new DateRange(DateUtils.today(), Period.Month, AppSettings.getMonthStartOffset());
    Transaction t = new Transaction();
    t.setValue(30);
    t.setDate(DateUtils.today());
    t.setAccount(db.getAccountCache().getById(SAVINGS));
    t.setCategory(db.getCategoryCache().getById(FOOD));
    ledger.saveTransaction(t);
    // The snapshot is taken after the savings booking exists, so any change in the sums can only
    // come from the edit.
    BudgetSummary before = ledger.getBalance(month);

    t.setCategory(db.getCategoryCache().getById(WAGES));
    t.setTemplateGuid(UUID.randomUUID());
    // The edit makes the booking WAGES income with a template id; the month's income, expense and
    // recurring income must still ignore it.
    ledger.saveTransaction(t);
    BudgetSummary after = ledger.getBalance(month);
    assertEquals(before.getIncome(), after.getIncome(), 0.001);
    assertEquals(before.getExpense(), after.getExpense(), 0.001);
    assertEquals(before.getRecurringIncome(), after.getRecurringIncome(), 0.001);
    // The account total itself does follow the edit: +30 as income. The exact value requires that
    // no other booking sits on the seeded savings account.
    assertEquals(30, ledger.getTotal(db.getAccountCache().getById(SAVINGS).getGuid()), 0.001);
  }

  @Test
  public void accountDeletedWhileTheLedgerLoadsLetsItsTransferBe() {
    DatabaseManager db = loaded();
    TransactionLedger ledger = db.getTransactionLedger();
    Category wallet = new Category();
    wallet.setName("Wallet");
    db.getAccountCache().save(wallet);
    // Reloading here puts the ledger in its start-up state while wallet already exists.
    ledger.load(); // as at a start
    Transaction t = new Transaction();
    t.setValue(10);
    // The transfer moves 10 from wallet to cash and has no date set.
    t.setTransfer(true);
    t.setAccount(wallet);
    t.setCounterAccount(db.getAccountCache().getById(CASH));
    ledger.saveTransaction(t);

    db.getAccountCache().delete(wallet.getGuid());
    loaded();
    // After wallet is deleted and the app reloaded, the transfer is still found, now with a null
    // account instead of being dropped.
    assertNull(ledger.getTransaction(t.getGuid()).getAccount());
  }
}
