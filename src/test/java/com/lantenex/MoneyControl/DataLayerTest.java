package com.lantenex.MoneyControl;

import static org.junit.Assert.assertEquals;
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

  static final String CASH = "30056F8D-A0EE-4DC0-A410-6353154974F9";
  static final String FOOD = "C220E2D5-32C3-45C3-B530-84641094771C";

  @Test
  public void freshAppSeedsItsDatabaseAndBooksThroughTheLedger() {
    DatabaseManager db = loaded();
    assertEquals(4, db.getAccountCache().size());
    assertEquals(23, db.getCategoryCache().size());
    TransactionLedger ledger = db.getRecurringManager();
    int seeded = ledger.getTransactions().size();

    Category cash = db.getAccountCache().getById(CASH);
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
    waitFor(() -> true);

    assertEquals(seeded + 1, ledger.getTransactions().size());
    assertSame(t, ledger.getTransaction(t.getGuid()));
    assertEquals(before.getExpense() + 42.5, ledger.getBalance(month).getExpense(), 0.001);
    assertEquals(cashBefore - 42.5, ledger.getTotal(cash.getGuid()), 0.001);
  }

  @Test
  public void upgradeGivesEachRecurringBookingItsOwnDateAsOriginalDate() throws Exception {
    UUID template = UUID.randomUUID();
    for (int month = -2; month <= 0; month++) {
      Transaction t = new Transaction();
      t.setValue(100);
      t.setDate(DateUtils.addMonths(DateUtils.today(), month));
      t.setAccount(loaded().getAccountCache().getById(CASH));
      t.setCategory(loaded().getCategoryCache().getById(FOOD));
      t.setTemplateGuid(template);
      loaded().getRecurringManager().saveTransaction(t);
    }
    waitFor(() -> true);
    // the database as a version without original recurring dates and timestamps left it
    Object[] app = switchApp(null);
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old.sqlite");
    Files.write(file.toPath(), (byte[]) app[1]);
    SQLiteDatabase old = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    for (String sql : new String[] {"DROP TRIGGER BookingsInsert", "DROP TRIGGER BookingsUpdate",
        "ALTER TABLE Bookings DROP COLUMN OriginalRecurringDate", "ALTER TABLE Bookings DROP COLUMN Timestamp"})
      old.execSQL(sql);
    old.close();
    app[1] = Files.readAllBytes(file.toPath());
    switchApp(app);

    int recurring = 0;
    for (Transaction t : loaded().getAllBookings())
      if (template.equals(t.getTemplateGuid())) {
        assertEquals(DatabaseManager.formatDate(t.getDate()), DatabaseManager.formatDate(t.getRecurrenceEnd()));
        recurring++;
      }
    assertEquals(3, recurring);
  }
}
