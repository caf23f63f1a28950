package com.lantenex.MoneyControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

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
}
