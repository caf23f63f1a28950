package com.lantenex.MoneyControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lantenex.MoneyControl.Common.Model.Category;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.Transaction;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.UI.Auxillary.BookingDetailPicker;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;
import com.lantenex.MoneyControl.UI.BookingEditor.BookingEditorActivity;
import com.lantenex.MoneyControl.UI.BookingEditor.EditorMode;
import com.lantenex.util.DateRange;
import com.lantenex.util.DateUtils;
import com.lantenex.util.Period;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.UUID;

public class BookingEditorTest extends AppTestBase {

  static final String CASH = "30056F8D-A0EE-4DC0-A410-6353154974F9";
  static final String BANK = "CB7ED834-C803-4AD6-8F57-75C84679DE87";
  static final String SAVINGS = "7277F6E5-D347-47BA-B008-E6088350B0C2";
  static final String FOOD = "C220E2D5-32C3-45C3-B530-84641094771C";
  static final String VACATION = "96FE65A9-C835-4002-B39A-0E72E60A4722";

  private ActivityController<MainActivity> mainController;
  private MainActivity main;

  // region helpers: the app's own screens, driven as a user drives them

  private DatabaseManager openMain() {
    mainController = Robolectric.buildActivity(MainActivity.class).setup();
    main = mainController.get();
    return loaded();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The editor intent the screen sent, checked for its mode. */
  private static Intent editorIntent(Activity from, EditorMode mode) {
    Intent i = shadowOf(from).getNextStartedActivity();
    assertEquals(BookingEditorActivity.class.getName(), i.getComponent().getClassName());
    assertEquals(mode, EditorMode.fromValue(i.getIntExtra("mode", -1)));
    return i;
  }

  /** Opens the editor the screen asked for; the main screen goes to the background meanwhile. */
  private BookingEditorActivity open(Activity from, EditorMode mode) {
    Intent i = editorIntent(from, mode);
    mainController.pause().stop();
    return Robolectric.buildActivity(BookingEditorActivity.class, i).setup().get();
  }

  private static MenuItem menuItem(Activity a, int id) {
    return shadowOf(a).getOptionsMenu().findItem(id);
  }

  /** Taps Save (it must be enabled) and returns to the main screen once the editor closed. */
  private void save(BookingEditorActivity ed) {
    assertTrue(menuItem(ed, R.id.bookingeditor_action_save).isEnabled());
    shadowOf(ed).clickMenuItem(R.id.bookingeditor_action_save);
    waitFor(ed::isFinishing);
    mainController.resume();
  }

  /** Keys on the editor's numpad: digits by their label, then . + - * / = */
  private static void type(Activity ed, String keys) {
    int[] ops = {R.id.button_separator, R.id.button_plus, R.id.button_minus, R.id.button_multiply,
        R.id.button_devide, R.id.button_result};
    View pad = ed.findViewById(R.id.numpadKeyboard);
    for (char c : keys.toCharArray()) {
      int op = ".+-*/=".indexOf(c);
      (op >= 0 ? pad.findViewById(ops[op]) : find(pad, String.valueOf(c))).performClick();
    }
  }

  /** Opens a detail picker and taps the row showing the given text. */
  private static void pick(Activity ed, int pickerId, String text) {
    ed.findViewById(pickerId).performClick();
    idle();
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    ListAdapter a = d.getListView().getAdapter();
    for (int i = 0; i < a.getCount(); i++) {
      if (text.equals(((TextView) a.getView(i, null, d.getListView())).getText().toString())) {
        shadowOf(d).clickOnItem(i);
        idle();
        return;
      }
    }
    fail("no row " + text);
  }

  private static Category selected(Activity ed, int pickerId) {
    return ((BookingDetailPicker) ed.findViewById(pickerId)).getSelectionDetail();
  }

  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /** First view below root that shows exactly this text. */
  private static View find(View root, String text) {
    if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
      return root;
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View v = find(((ViewGroup) root).getChildAt(i), text);
        if (v != null)
          return v;
      }
    return null;
  }

  /** Position of the first list row showing this text, -1 if none. */
  private static int row(ListView list, String text) {
    ListAdapter a = list.getAdapter();
    for (int i = 0; a != null && i < a.getCount(); i++)
      if (find(a.getView(i, null, list), text) != null)
        return i;
    return -1;
  }

  private static void tapRow(ListView list, String text) {
    int i = row(list, text);
    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
  }

  /** Shows a page of the main screen and returns its list. */
  private ListView page(int index, int listId) {
    ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(index, false);
    idle();
    return (ListView) main.findViewById(listId);
  }

  /** The row amount the Accounts page shows for an account. */
  private String accountRow(ListView accounts, String name) {
    View v = accounts.getAdapter().getView(row(accounts, name), null, accounts);
    return ((TextView) v.findViewById(R.id.valueTextView)).getText().toString();
  }

  private static Transaction booked(DatabaseManager db, String note, double value) {
    Transaction t = new Transaction();
    t.setValue(value);
    t.setDate(DateUtils.today());
    t.setCategory(db.getCategoryCache().getById(FOOD));
    t.setAccount(db.getAccountCache().getById(CASH));
    t.setNote(note);
    db.getRecurringManager().saveTransaction(t);
    waitFor(() -> true);
    return t;
  }

  private static Transaction withNote(DatabaseManager db, String note) {
    for (Transaction t : db.getRecurringManager().getTransactions())
      if (note.equals(t.getNote()))
        return t;
    return null;
  }

  // endregion

  @Test
  public void everyEntryPointOpensTheEditorInItsMode() {
    openMain();
    main.findViewById(R.id.overviewExpenseButton).performClick();
    editorIntent(main, EditorMode.NewExpense);
    main.findViewById(R.id.overviewIncomeButton).performClick();
    editorIntent(main, EditorMode.NewIncome);

    page(1, R.id.bookings_root_container);
    main.onMenuItemSelected(0, menuItem(main, R.id.bookings_action_add_entry));
    editorIntent(main, EditorMode.NewExpense);
    main.onMenuItemSelected(0, menuItem(main, R.id.bookings_action_add_transfer));
    editorIntent(main, EditorMode.Transfer);
    main.findViewById(R.id.firstBookingButton).performClick();
    editorIntent(main, EditorMode.NewExpense);

    page(3, R.id.accounts_root_container);
    main.onMenuItemSelected(0, menuItem(main, R.id.accounts_action_add_entry));
    editorIntent(main, EditorMode.NewExpense);
    main.onMenuItemSelected(0, menuItem(main, R.id.accounts_action_add_transfer));
    editorIntent(main, EditorMode.Transfer);
  }

  @Test
  public void newExpenseStartsWithTheDefaultsAndIsSavedToEveryPage() {
    DatabaseManager db = openMain();
    AppSettings.setDefaultAccountGuid(UUID.fromString(CASH));
    AppSettings.setDefaultGroupGuid(UUID.fromString(VACATION));
    Category anna = new Category();
    anna.setName("Anna");
    db.getPersonCache().save(anna);
    DateRange month = new DateRange(DateUtils.today(), Period.Month, AppSettings.getMonthStartOffset());
    double expense = db.getRecurringManager().getBalance(month).getExpense();
    double cash = db.getRecurringManager().getTotal(UUID.fromString(CASH));

    main.findViewById(R.id.overviewExpenseButton).performClick();
    BookingEditorActivity ed = open(main, EditorMode.NewExpense);
    assertEquals("Cash", selected(ed, R.id.accountPicker).getName());
    assertEquals("Vacation", selected(ed, R.id.groupPicker).getName());

    type(ed, "8*5+2.5=");
    assertTrue(text(ed, R.id.valueTextView).startsWith("42.50"));
    pick(ed, R.id.categoryPicker, "Food");
    pick(ed, R.id.personPicker, "Anna");
    pick(ed, R.id.groupPicker, "Sports club");
    Calendar day = Calendar.getInstance();
    day.add(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH) > 1 ? -1 : 0);
    ed.findViewById(R.id.datePicker).performClick();
    idle();
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    ((DatePicker) shadowOf(d).getView()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ((EditText) ed.findViewById(R.id.noteEditText)).setText("lunch");
    save(ed);

    Transaction t = withNote(db, "lunch");
    assertEquals(42.5, t.getValue(), 0.001);
    assertEquals("Food", t.getCategory().getName());
    assertEquals("Cash", t.getAccount().getName());
    assertEquals("Anna", t.getAccountFrom().getName());
    assertEquals("Sports club", t.getAccountTo().getName());
    assertTrue(DateUtils.isSameDay(day.getTime(), t.getDate()));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the summary animates
    assertEquals(MoneyFormat.formatCurrency(-(expense + 42.5)), text(main, R.id.expenseValueTextView));
    ListView bookings = page(1, R.id.bookings_root_container);
    waitFor(() -> row(bookings, "lunch") >= 0);
    ListView accounts = page(3, R.id.accounts_root_container);
    waitFor(() -> MoneyFormat.formatCurrency(cash - 42.5).equals(accountRow(accounts, "Cash")));
  }
}
