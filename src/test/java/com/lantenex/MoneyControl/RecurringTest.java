/*
 * Covers recurring templates end to end: the list on main-screen page 2, adding, editing and
 * deleting them in the booking editor, the bookings made for due dates, the previews for later
 * months, the trial limit, and the date stepping in RecurringEntries. page starts MainActivity
 * into the app and main fields on first use and waits until a page's progress bar is gone. Helpers
 * such as menu and editor read main, so a page call must come first. template saves a
 * RecurringBooking on the BANK account with no bookings of its own. bookings gathers the database
 * bookings carrying the template's GUID, sorted by date. month(n) is the budget period n months
 * from today.
 */
package com.lantenex.MoneyControl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.RecurringBooking;
import com.lantenex.MoneyControl.Common.Model.RecurringEntries;
import com.lantenex.MoneyControl.Common.Model.Transaction;
import com.lantenex.MoneyControl.Common.Model.enums.RecurrenceInterval;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.Common.preferences.AppSettings2;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;
import com.lantenex.MoneyControl.UI.BookingEditor.BookingEditorActivity;
import com.lantenex.util.DateRange;
import com.lantenex.util.DateUtils;
import com.lantenex.util.Period;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class RecurringTest extends AppTestBase {

  /**
   * GUIDs of seeded records. BANK and SAVINGS are looked up in the account cache, the other four
   * in the category cache.
   */
  static final String BANK = "CB7ED834-C803-4AD6-8F57-75C84679DE87";
  static final String SAVINGS = "7277F6E5-D347-47BA-B008-E6088350B0C2";
  static final String RENT = "D730E376-5B6C-4F96-B780-0C5BD6DCBD14";
  static final String WAGES = "C3EAA003-0E1A-489B-B79D-5C29544C0A3A";
  static final String FOOD = "C220E2D5-32C3-45C3-B530-84641094771C";
  static final String CLOTH = "D3C1B900-6C26-11E0-BE4D-B3C74724019B";

  /**
   * Stay null until the first page call. Every later helper in the same test then reuses them.
   */
  ActivityController<MainActivity> app;
  MainActivity main;

  /** A template saved the way the editor saves it (its bookings are left to the app). */
  static RecurringBooking template(String category, double value, Date start) {
    // loaded() is what supplies the DatabaseManager the caches and the save go through.
    DatabaseManager db = loaded();
    RecurringBooking r = new RecurringBooking();
    r.setValue(value);
    r.setNote("");
    r.setStartDate(start);
    r.setCategory(db.getCategoryCache().getById(category));
    r.setAccount(db.getAccountCache().getById(BANK));
    db.getRecurringBookings().save(r);
    return r;
  }

  static DateRange month(int offset) {
    // month(0) is the current period and month(1) the next. The range is built from today plus
    // offset months with Period.Month and the configured month start offset, so a changed offset
    // moves the boundaries.
    return new DateRange(DateUtils.addMonths(DateUtils.today(), offset), Period.Month, AppSettings.getMonthStartOffset());
  }

  /** The template's bookings in the database, by date. */
  static List<Transaction> bookings(RecurringBooking r) {
    List<Transaction> result = new ArrayList<>();
    // A scan over every booking in the database. Previews and bookings of other templates fail the
    // GUID match.
    for (Transaction b : DatabaseManager.peekInstance().getAllBookings())
      if (r.getGuid().equals(b.getTemplateGuid()))
        result.add(b);
    // Date order lets index i stand for the i-th occurrence in the assertions.
    result.sort((a, b) -> a.getDate().compareTo(b.getDate()));
    return result;
  }

  static List<Double> values(List<Transaction> bookings) {
    List<Double> result = new ArrayList<>();
    for (Transaction b : bookings)
      result.add(b.getValue());
    return result;
  }

  /** Shows a page of the main screen once it has loaded; the app starts on the first call. */
  View page(int index) {
    // The activity is created only once per test. Later calls just switch pages.
    if (main == null) {
      app = Robolectric.buildActivity(MainActivity.class).setup();
      main = app.get();
      loaded();
    }
    ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(index, false);
    waitFor(() -> true);
    View root = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index).getView();
    View progress = root.findViewById(R.id.activityProgressBar);
    // Pages without a progress bar pass at once. The others wait until it is GONE, that is until
    // their list has loaded.
    waitFor(() -> progress == null || progress.getVisibility() == View.GONE);
    return root;
  }

  ListView recurringPage() {
    return page(2).findViewById(R.id.recurrings_root_container);
  }

  /** Rows as shown: "#header" or "name value". */
  static List<String> rows(ListView list, int nameId) {
    List<String> result = new ArrayList<>();
    // The last adapter item is always left out of the result.
    for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
      View v = list.getAdapter().getView(i, null, list);
      TextView header = v.findViewById(R.id.listHeaderFooterTextView);
      TextView name = v.findViewById(nameId);
      result.add(header != null ? "#" + header.getText()
          : name != null ? name.getText() + " " + ((TextView) v.findViewById(R.id.valueTextView)).getText() : String.valueOf(v));
    }
    return result;
  }

  static List<String> rows(ListView list) {
    return rows(list, R.id.nameTextView);
  }

  void menu(int id) {
    // The item comes from the shadow's options menu and is passed straight to onMenuItemSelected
    // as an options-panel selection.
    main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(main).getOptionsMenu().findItem(id));
  }

  BookingEditorActivity editor() {
    // Takes the next started intent from main, asserts it targets the editor, and sets up an
    // editor with that same intent.
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(BookingEditorActivity.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(BookingEditorActivity.class, intent).setup().get();
  }

  static <T extends View> T find(View root, Class<T> type, String text) {
    // With text null any view of the type matches. Otherwise root is cast to TextView, so type
    // must be a TextView subclass. The first match in depth-first order wins.
    if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString())))
      return type.cast(root);
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        T found = find(((ViewGroup) root).getChildAt(i), type, text);
        if (found != null)
          return found;
      }
    return null;
  }

  static void type(BookingEditorActivity editor, String digits) {
    // Clearing first makes the digits replace the current value. Each character must match a
    // numpad button label, or find returns null and performClick fails.
    editor.findViewById(R.id.button_clear).performClick();
    for (char c : digits.toCharArray())
      find(editor.findViewById(R.id.numpadKeyboard), Button.class, String.valueOf(c)).performClick();
  }

  static void pickDate(BookingEditorActivity editor, int pickerId, Date date) {
    editor.findViewById(pickerId).performClick();
    waitFor(() -> true);
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    // Calendar.MONTH is zero-based, as updateDate expects, so the month is passed on unchanged.
    find(dialog.getWindow().getDecorView(), DatePicker.class, null).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> true);
  }

  static void save(BookingEditorActivity editor) {
    shadowOf(editor).clickMenuItem(R.id.bookingeditor_action_save);
    // Saving finishes the editor, so waiting for isFinishing means the save has gone through.
    waitFor(editor::isFinishing);
  }

  @Test
  public void recurringPageListsTemplatesInThreeSectionsAndTapOpensOneInTheEditor() {
    template(RENT, 500, DateUtils.today());
    template(WAGES, 1500, DateUtils.today());
    // A null category and a counter account turn this template into a transfer from BANK to
    // SAVINGS.
    RecurringBooking transfer = template(null, 50, DateUtils.today());
    transfer.setAccountTransfer(true);
    transfer.setCounterAccount(loaded().getAccountCache().getById(SAVINGS));
    loaded().getRecurringBookings().save(transfer);

    ListView list = recurringPage();
    // Expenses are shown negative and come first, then income, then transfers, each under its own
    // header.
    assertEquals(List.of("#Recurring expenses", "Rent " + MoneyFormat.formatCurrency(-500),
        "#Recurring income", "Wages " + MoneyFormat.formatCurrency(1500),
        "#Recurring transfers", "Bank -> Savings " + MoneyFormat.formatCurrency(50)), rows(list));

    // Index 5 is the transfer row in the six rows above.
    list.performItemClick(null, 5, 5);
    BookingEditorActivity editor = editor();
    assertEquals(main.getString(R.string.LOC_Common_FixedTransfer), editor.getActionBar().getTitle());
    assertTrue(((TextView) editor.findViewById(R.id.valueTextView)).getText().toString().startsWith("50.00"));
  }

  @Test
  public void firstRecurringButtonAddsAMonthlyTemplateWhoseDueBookingsAreMadeAndLaterMonthsPreviewed() {
    recurringPage();
    main.findViewById(R.id.firstRecurringButton).performClick();
    BookingEditorActivity editor = editor();
    type(editor, "100");
    // Starting three months back, today is the fourth monthly occurrence. That gives four made
    // bookings, at start plus 0 to 3 months.
    Date start = DateUtils.addMonths(DateUtils.today(), -3);
    pickDate(editor, R.id.recurringStartPicker, start);
    ((TextView) editor.findViewById(R.id.noteEditText)).setText("Flat");
    save(editor);

    RecurringBooking r = loaded().getRecurringBookings().getRegularList().get(0);
    assertEquals("Flat", r.getNote());
    assertEquals(RecurrenceInterval.OneMonth, r.getInterval());
    List<Transaction> made = bookings(r);
    assertEquals(4, made.size());
    for (int i = 0; i < 4; i++)
      assertTrue(DateUtils.isSameDay(DateUtils.addMonths(start, i), made.get(i).getDate()));
    // Next month holds a single preview, and its 100 counts as recurring expense.
    assertEquals(1, loaded().getDataLoader().getBookingsForPeriod(month(1)).size());
    assertEquals(100, loaded().getTransactionLedger().getBalance(month(1)).getRecurringExpense(), 0.001);
    // No category was chosen in the editor, so the template shows under the General category name.
    assertEquals(List.of("#Recurring expenses", main.getString(R.string.LOC_Category_General) + " " + MoneyFormat.formatCurrency(-100)),
        rows(recurringPage()));
  }

  @Test
  public void menuAddsARecurringTransferEveryTwoWeeks() {
    recurringPage();
    menu(R.id.recurrings_action_add_transfer);
    BookingEditorActivity editor = editor();
    type(editor, "50");
    Date start = DateUtils.addDays(DateUtils.today(), -14);
    pickDate(editor, R.id.recurringStartPicker, start);
    editor.findViewById(R.id.recurringIntervalButton).performClick();
    AlertDialog intervals = ShadowAlertDialog.getLatestAlertDialog();
    // Item 1 of the interval list is the two-week interval, as the assertion below confirms.
    intervals.getListView().performItemClick(null, 1, 1);
    intervals.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> true);
    save(editor);

    RecurringBooking r = loaded().getRecurringBookings().getTransferList().get(0);
    assertEquals(RecurrenceInterval.TwoWeek, r.getInterval());
    List<Transaction> made = bookings(r);
    assertTrue(made.get(0).isTransfer());
    // A start 14 days ago makes two bookings with a two-week step: one on the start date and one
    // today.
    assertTrue(DateUtils.isSameDay(start, made.get(0).getDate()));
    assertTrue(DateUtils.isSameDay(DateUtils.today(), made.get(1).getDate()));
    // Source and target are the editor's default accounts for a new transfer, shown as the Deposit
    // label and Cash.
    assertEquals(List.of("#Recurring transfers", main.getString(R.string.LOC_AccountTransfer_Deposit) + " -> Cash "
        + MoneyFormat.formatCurrency(50)), rows(recurringPage()));
  }

  @Test
  public void dueBookingsAreMadeOnceWhenTheAppResumesAndLaterMonthsPreviewedUpToTheSetting() {
    RecurringBooking r = template(RENT, 100, DateUtils.addMonths(DateUtils.today(), -3));
    assertEquals(0, bookings(r).size());
    // page(1) starts the app, and its template update makes the four due bookings.
    page(1);
    waitFor(() -> bookings(r).size() == 4);
    AppSettings.clearTemplateUpdateDate(); // as on a later day
    // The resume runs the update again. The count must stay at 4, so bookings are not duplicated.
    app.pause().resume();
    waitFor(() -> AppSettings.getLastTemplateUpdateDate() != null);
    assertEquals(4, bookings(r).size());
    assertTrue(rows(page(1).findViewById(R.id.bookings_root_container), R.id.titleTextView).stream()
        .anyMatch(row -> row.endsWith(" " + MoneyFormat.formatCurrency(-100))));

    // Month 3 holds a preview until the projection setting is lowered to 2 months, after which it
    // holds none.
    assertEquals(1, loaded().getDataLoader().getBookingsForPeriod(month(3)).size());
    AppSettings.setMaxProjectionsMonth(2);
    assertEquals(0, loaded().getDataLoader().getBookingsForPeriod(month(3)).size());
    menu(R.id.bookings_action_monthSelection);
    MonthSelectionActivity months = Robolectric.buildActivity(MonthSelectionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    ViewPager pager = months.findViewById(R.id.monthSelectionPager);
    waitFor(() -> pager.getAdapter() != null);
    // The last pager page is chosen so that the furthest months are created as fragments.
    pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
    waitFor(() -> true);
    Map<String, String> shown = new HashMap<>();
    // Maps each kept fragment's headline to its preview recurring-expense value.
    for (Fragment f : months.getSupportFragmentManager().getFragments())
      shown.put(((TextView) f.getView().findViewById(R.id.msbDateHeadlineTextView)).getText().toString(),
          ((TextView) f.getView().findViewById(R.id.msdPreviewRecurringExpenseValueTextView)).getText().toString());
    SimpleDateFormat headline = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
    // Month 2 still previews -100. Month 3 lies past the limit and has no fragment at all.
    assertEquals(MoneyFormat.formatCurrency(-100), shown.get(headline.format(month(2).getStart())));
    assertFalse(shown.containsKey(headline.format(month(3).getStart())));
  }

  @Test
  public void bookingMadeRecurringFromItsEditorBecomesTheTemplatesFirstBooking() {
    ListView list = page(1).findViewById(R.id.bookings_root_container);
    int rent = 0;
    // Walks down to the first row titled Rent. If there is none, get runs past the end and throws.
    while (!rows(list, R.id.titleTextView).get(rent).startsWith("Rent "))
      rent++;
    list.performItemClick(null, rent, rent);
    BookingEditorActivity editor = editor();
    // The editor was opened for the Rent booking, whose GUID arrives in the dataObjectGUID extra.
    Transaction booking = loaded().getTransactionLedger().getTransaction(UUID.fromString(
        editor.getIntent().getStringExtra("dataObjectGUID")));
    // The recurring action finishes this editor and starts a new one for the template.
    shadowOf(editor).clickMenuItem(R.id.bookingeditor_action_recurring);
    waitFor(editor::isFinishing);
    editor = editor();
    assertEquals(main.getString(R.string.LOC_Common_FixedEntry), editor.getActionBar().getTitle());
    save(editor);

    RecurringBooking r = loaded().getRecurringBookings().getRegularList().get(0);
    assertEquals(1, bookings(r).size());
    // The existing booking itself becomes the template's only booking, and no copy is made.
    assertEquals(booking.getGuid(), bookings(r).get(0).getGuid());
    assertEquals(1, loaded().getDataLoader().getBookingsForPeriod(month(1)).size());
  }

  @Test
  public void editAppliedToFutureKeepsTheMadeBookingsAndAppliedToAllRewritesThem() {
    RecurringBooking r = template(RENT, 100, DateUtils.addMonths(DateUtils.today(), -3));
    recurringPage();
    waitFor(() -> bookings(r).size() == 4);
    // Apply-to-future runs first with 120, then apply-to-all with 130, on the same template.
    for (int option : new int[] {R.id.recurringOptions_applyToFuturButton, R.id.recurringOptions_applyToAllButton}) {
      recurringPage().performItemClick(null, 1, 1);
      BookingEditorActivity editor = editor();
      type(editor, option == R.id.recurringOptions_applyToAllButton ? "130" : "120");
      shadowOf(editor).clickMenuItem(R.id.bookingeditor_action_save);
      waitFor(() -> true);
      // A changed amount makes the editor ask through the fragment tagged "options" before it
      // saves.
      android.app.Dialog dialog = ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("options")).getDialog();
      assertEquals(View.VISIBLE, dialog.findViewById(R.id.recurringOptions_applyToAllButton).getVisibility());
      dialog.findViewById(option).performClick();
      waitFor(editor::isFinishing);
      if (option == R.id.recurringOptions_applyToFuturButton) {
        // Applying to the future leaves the four made bookings at 100, while next month's preview
        // already counts 120.
        assertEquals(List.of(100.0, 100.0, 100.0, 100.0), values(bookings(r)));
        assertEquals(120, loaded().getTransactionLedger().getBalance(month(1)).getRecurringExpense(), 0.001);
      }
    }
    assertEquals(List.of(130.0, 130.0, 130.0, 130.0), values(bookings(r)));
    assertEquals(130, loaded().getTransactionLedger().getBalance(month(1)).getRecurringExpense(), 0.001);
  }

  @Test
  public void endDateAddedInTheEditorSavesWithoutAskingAndEndsThePreviews() {
    RecurringBooking r = template(RENT, 100, DateUtils.today());
    recurringPage().performItemClick(null, 1, 1);
    BookingEditorActivity editor = editor();
    // The end date falls on the last day of next month's period.
    pickDate(editor, R.id.recurringEndPicker, month(1).getEnd());
    save(editor);

    // Adding an end date saves directly, without the options dialog.
    assertNull(editor.getSupportFragmentManager().findFragmentByTag("options"));
    assertTrue(DateUtils.isSameDay(month(1).getEnd(), r.getEndDate()));
    assertEquals(1, loaded().getDataLoader().getBookingsForPeriod(month(1)).size());
    // Previews stop after the end date, so next month has one and the month after has none.
    assertEquals(0, loaded().getDataLoader().getBookingsForPeriod(month(2)).size());
  }

  @Test
  public void templateMovedToTheSavingsAccountLeavesTheBudgetPreview() {
    RecurringBooking r = template(RENT, 100, DateUtils.today());
    r.setAccount(loaded().getAccountCache().getById(SAVINGS));
    loaded().getRecurringBookings().save(r);
    assertEquals(1, loaded().getDataLoader().getBookingsForPeriod(month(1)).size());
    // The preview stays, but on the SAVINGS account it no longer counts as recurring expense in
    // the budget.
    assertEquals(0, loaded().getTransactionLedger().getBalance(month(1)).getRecurringExpense(), 0.001);
  }

  @Test
  public void reloadingThePreviewsKeepsEachOnce() {
    template(RENT, 100, DateUtils.today());
    DatabaseManager db = loaded();
    // A reload must replace the previews instead of adding to them, so exactly one remains.
    db.getDataLoader().startReload();
    waitFor(() -> !db.getDataLoader().getPeriods().isEmpty());
    assertEquals(1, db.getDataLoader().getBookingsForPeriod(month(1)).size());
    assertEquals(100, db.getTransactionLedger().getBalance(month(1)).getRecurringExpense(), 0.001);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void firstStartAfterAnUpdateDropsTheEndDateOfOneDayDemoTemplatesOnce() throws Exception {
    RecurringBooking demo = new RecurringBooking();
    demo.setValue(10);
    demo.setNote("");
    demo.setStartDate(DateUtils.makeDate(2000, 6, 1));
    // A demo template whose start and end fall on the same day.
    demo.setEndDate(DateUtils.makeDate(2000, 6, 1));
    loaded().getRecurringBookings().save(demo);
    // switchApp's result is used as stored state, and its first element holds the settings map.
    Object[] older = switchApp(null);
    ((Map<String, Object>) older[0]).remove("App_RunOnce_V31"); // as kept by a version before 3.1
    // Switching back with the key removed makes the app behave as on the first start after an
    // update.
    switchApp(older);
    assertNull(loaded().getRecurringBookings().findById(demo.getGuid()).getEndDate());
    // The run-once flag has already been consumed by that start, so a second call returns false.
    assertFalse(AppSettings.consumeRunOnceV31());
  }

  @Test
  public void deletingATemplateInTheEditorDropsItWithItsPreviewsAndLeavingThePageStoresTheOrder() {
    RecurringBooking rent = template(RENT, 500, DateUtils.today());
    RecurringBooking food = template(FOOD, 200, DateUtils.today());
    RecurringBooking cloth = template(CLOTH, 50, DateUtils.today());
    // Row 1 is Rent, the first expense under its header.
    recurringPage().performItemClick(null, 1, 1);
    BookingEditorActivity editor = editor();
    shadowOf(editor).clickMenuItem(R.id.bookingeditor_action_delete);
    // Deleting needs the confirmation dialog accepted before the editor finishes.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(editor::isFinishing);

    DatabaseManager db = loaded();
    assertNull(db.getRecurringBookings().findById(rent.getGuid()));
    // No preview of the deleted template may be left among the loaded bookings.
    for (Transaction preview : db.getDataLoader().getBookings())
      assertNotEquals(rent.getGuid(), preview.getTemplateGuid());
    assertEquals(List.of("#Recurring expenses", "Food " + MoneyFormat.formatCurrency(-200), "Clothing " + MoneyFormat.formatCurrency(-50)),
        rows(recurringPage()));
    // Leaving the recurring page stores the current order, with Food at 0 and Clothing at 1.
    page(0);
    List<RecurringBooking> stored = db.getTemplates();
    assertEquals(List.of(food.getGuid(), cloth.getGuid()), List.of(stored.get(0).getGuid(), stored.get(1).getGuid()));
    assertEquals(List.of(0, 1), List.of(stored.get(0).getSortOrder(), stored.get(1).getSortOrder()));
  }

  @Test
  public void trialLimitBlocksNewTemplatesUntilTheRecurringExtensionIsBought() {
    // Fills the trial up to its template limit, with distinct values 10, 11 and so on.
    for (int i = 0; i < AppSettings2.TRIAL_RECURRING_TEMPLATES; i++)
      template(RENT, 10 + i, DateUtils.today());
    recurringPage();
    menu(R.id.recurrings_action_add_entry);
    // At the limit, the add action starts no editor and shows the limit message instead.
    assertNull(shadowOf(main).getNextStartedActivity());
    assertEquals(main.getString(R.string.LOC_Msg_TrialVersionRecurringLimit),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    // Existing templates can still be opened at the limit.
    recurringPage().performItemClick(null, 1, 1);
    assertNotNull(shadowOf(main).getNextStartedActivity());

    // Buying the recurring extension lifts the limit, so the editor opens for a new entry.
    AppSettings.setPaiRecEx(true);
    menu(R.id.recurrings_action_add_entry);
    assertEquals(main.getString(R.string.LOC_Common_FixedEntry), editor().getActionBar().getTitle());
  }

  @Test
  public void occurrencesKeepTheStartDayInShortMonthsStepByWeeksAndStopAtTheEndDate() {
    loaded(); // the app's database load must not outlive the test
    RecurringBooking r = new RecurringBooking();
    r.setStartDate(DateUtils.makeDate(2025, 1, 31));
    r.setEndDate(DateUtils.makeDate(2025, 4, 30));
    List<Date> dates = new ArrayList<>();
    // nextOccurrence returns null once the next date would pass the end date, which ends the loop.
    for (Date d = r.getStartDate(); d != null; d = RecurringEntries.nextOccurrence(r, d))
      dates.add(d);
    // A start on the 31st keeps that day where the month has it and otherwise falls back to the
    // last day: 31, 28, 31, 30 over four months.
    assertEquals(List.of(DateUtils.makeDate(2025, 1, 31), DateUtils.makeDate(2025, 2, 28), DateUtils.makeDate(2025, 3, 31),
        DateUtils.makeDate(2025, 4, 30)), dates);
    // The occurrence returned comes strictly after the given date: from the 28th, the next one is
    // the 31st of the following month. From the end date itself there is none, so null.
    assertEquals(DateUtils.makeDate(2025, 3, 31), RecurringEntries.findFirstOccurrence(r, DateUtils.makeDate(2025, 2, 28)));
    assertNull(RecurringEntries.findFirstOccurrence(r, DateUtils.makeDate(2025, 4, 30)));

    r.setStartDate(DateUtils.makeDate(2025, 1, 1));
    r.setInterval(RecurrenceInterval.TwoWeek);
    // With two-week steps from the 1st, the occurrences fall on the 1st, 15th and 29th. Asking
    // from the 15th returns the 29th.
    assertEquals(DateUtils.makeDate(2025, 1, 29), RecurringEntries.findFirstOccurrence(r, DateUtils.makeDate(2025, 1, 15)));
    assertEquals(DateUtils.makeDate(2025, 1, 15), RecurringEntries.nextOccurrence(r, DateUtils.makeDate(2025, 1, 1)));
  }
}
