/*
 * Robolectric tests of the Bookings page of MainActivity and of the screens it opens: month
 * selection, search, sort order and charts. Tests that call openPage build MainActivity, save
 * extra bookings through the DatabaseManager ledger, swipe the pager to the Bookings page and wait
 * until its list has loaded. rows() then flattens the ListView into strings, and the assertions
 * compare those strings. Activities started by the page are read from Robolectric's shadows and
 * built from their intents, and their results are handed back with receiveResult. Two tests hold
 * AsyncTask work in a list while an activity is recreated, then run it afterwards.
 */
package com.lantenex.MoneyControl;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.SearchCriteria;
import com.lantenex.MoneyControl.Common.Model.Transaction;
import com.lantenex.MoneyControl.Common.Model.enums.RecurrenceFilter;
import com.lantenex.MoneyControl.Common.Model.enums.SectionStyle;
import com.lantenex.MoneyControl.Common.Model.enums.TransactionFilter;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.UI.Charts.ChartsActivity;
import com.lantenex.util.DateRange;
import com.lantenex.util.DateUtils;
import com.lantenex.util.Period;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

/**
 * The Bookings page on two months: this month holds the seeded Wages 1500 and Rent 500 (today) plus
 * Food 20 (today), Food 30 and Clothing 55 (other day), a recurring Insurance 80 and a transfer of
 * 100 to Savings; the previous month holds Food 40 and Wages 1200.
 */
public class BookingsPageTest extends AppTestBase {

  /**
   * Ids that book() and the tests pass to getById on the account, category and group caches of
   * DatabaseManager.
   */
  static final String CASH = "30056F8D-A0EE-4DC0-A410-6353154974F9", BANK = "CB7ED834-C803-4AD6-8F57-75C84679DE87",
      CARD = "317DD220-071D-4062-B95D-1377A5481715", SAVINGS = "7277F6E5-D347-47BA-B008-E6088350B0C2",
      FOOD = "C220E2D5-32C3-45C3-B530-84641094771C", CLOTH = "D3C1B900-6C26-11E0-BE4D-B3C74724019B",
      WAGES = "C3EAA003-0E1A-489B-B79D-5C29544C0A3A", INSURANCE = "490096CC-B524-4998-B893-4A853439481E",
      VACATION = "96FE65A9-C835-4002-B39A-0E72E60A4722";

  final Date today = DateUtils.today();
  /**
   * A second day that always falls in today's month, because no month has fewer than 28 days: day
   * 15 moves to day 25, and day 16 moves to day 6.
   */
  final Date other = DateUtils.addDays(today, DateUtils.getDayOfMonth(today) <= 15 ? 10 : -10);
  final Date prev = DateUtils.addMonths(today, -1);
  /**
   * Kept in a field so that bookingsTurnedWhileTheyLoadListTheMonthAgain can recreate the same
   * MainActivity.
   */
  ActivityController<MainActivity> controller;
  MainActivity main;
  BookingsFragment page;

  /**
   * Builds a booking but does not store it, so callers can set a group, template or transfer
   * first. A null category is used for the transfer.
   */
  Transaction book(double value, Date date, String category, String account, String note) {
    DatabaseManager db = DatabaseManager.peekInstance();
    Transaction t = new Transaction();
    t.setValue(value);
    t.setDate(date);
    t.setNote(note);
    t.setCategory(category != null ? db.getCategoryCache().getById(category) : null);
    t.setAccount(db.getAccountCache().getById(account));
    return t;
  }

  /**
   * Stores the booking through the ledger, which the tests expect the open page to pick up.
   */
  void save(Transaction t) {
    DatabaseManager.peekInstance().getTransactionLedger().saveTransaction(t);
  }

  /** Books both months through the ledger, once the app has loaded. */
  void bookBothMonths() {
    DatabaseManager db = loaded();
    save(book(20, today, FOOD, CASH, "bread"));
    save(book(30, other, FOOD, CASH, "market"));
    Transaction cloth = book(55, other, CLOTH, CARD, "market jacket");
    cloth.setGroup(db.getGroupCache().getById(VACATION));
    save(cloth);
    Transaction insurance = book(80, other, INSURANCE, BANK, "insurance");
    // A template guid is what makes this booking show under Recurring and match
    // RecurrenceFilter.RecurringOnly in the assertions below.
    insurance.setTemplateGuid(UUID.randomUUID());
    save(insurance);
    Transaction transfer = book(100, today, null, BANK, "to savings");
    transfer.setTransfer(true);
    transfer.setCounterAccount(db.getAccountCache().getById(SAVINGS));
    save(transfer);
    save(book(40, prev, FOOD, CASH, "market"));
    save(book(1200, prev, WAGES, BANK, "wages"));
  }

  /** Starts the app, books both months and shows the Bookings page. */
  void openPage() {
    // setup() drives the activity through create, start and resume, so its fragments and options
    // menu exist.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    main = controller.get();
    bookBothMonths();
    ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
    findPage();
  }

  void findPage() {
    // Cleared first so that, after a recreate, a fragment from the old activity is not accepted.
    page = null;
    waitFor(() -> {
      for (Fragment f : main.getSupportFragmentManager().getFragments())
        if (f instanceof BookingsFragment) page = (BookingsFragment) f;
      // The view must exist, because waitForList and rows() read from page.getView().
      return page != null && page.getView() != null;
    });
    waitForList();
  }

  void waitForList() {
    // The list counts as loaded once the page's progress bar is no longer visible.
    waitFor(() -> page.getView().findViewById(R.id.activityProgressBar).getVisibility() != View.VISIBLE);
  }

  /** Clicks an item of the Bookings page's menu, as the action bar does. */
  void menu(int id) {
    // Uses the options menu that Robolectric captured for MainActivity, so the page's own menu
    // handling runs.
    shadowOf(main).getOptionsMenu().performIdentifierAction(id, 0);
  }

  @SuppressWarnings("unchecked")
  <T extends DialogFragment> T dialog(String tag) {
    // Dialogs are shown as fragments under a tag, and this waits until the tag is attached. The
    // cast is unchecked, so a wrong type only fails at the caller.
    waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
    return (T) main.getSupportFragmentManager().findFragmentByTag(tag);
  }

  /** Opens the search from the menu, enters the note (and picks the category) and presses OK. */
  void search(String note, String category) {
    menu(R.id.bookings_action_search);
    AlertDialog form = (AlertDialog) dialog("search").getDialog();
    ((EditText) form.findViewById(R.id.searchNoteEditText)).setText(note);
    if (category != null) {
      // Opens the category picker. Each of its rows is built with no convertView, and the first
      // row whose text equals the category name gets clicked. If no row matches, the search keeps
      // no category.
      form.findViewById(R.id.searchCategoryPicker).performClick();
      ListView choices = ((AlertDialog) dialog("picker").getDialog()).getListView();
      for (int i = 0; i < choices.getCount(); i++)
        if (((TextView) choices.getAdapter().getView(i, null, choices)).getText().equals(category))
          shadowOf(choices).performItemClick(i);
    }
    // OK starts the search, and waitForList then waits for the result list.
    form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitForList();
  }

  /** The list as shown: "[header]", "#section title", "title value" for rows, "=section total". */
  List<String> rows() {
    // Every adapter position is turned into a new view and classified by the view ids it contains.
    ListView list = page.getView().findViewById(R.id.bookings_root_container);
    ListAdapter a = list.getAdapter();
    List<String> out = new ArrayList<>();
    for (int i = 0; i < a.getCount(); i++) {
      View v = a.getView(i, null, list);
      TextView title = v.findViewById(R.id.titleTextView);
      TextView section = v.findViewById(R.id.listHeaderFooterTextView);
      if (title != null)
        out.add(title.getText() + " " + text(v, R.id.valueTextView));
      else if (section != null)
        out.add(((section.getGravity() & Gravity.RIGHT) == Gravity.RIGHT ? "=" : "#") + section.getText());
      else if (v instanceof TextView)
        out.add("[" + ((TextView) v).getText() + "]");
    }
    return out;
  }

  static String text(View v, int id) {
    return ((TextView) v.findViewById(id)).getText().toString();
  }

  static String day(Date d) {
    // The medium date format of the default locale, matching the day section headings the tests
    // expect.
    return DateFormat.getDateInstance(DateFormat.MEDIUM).format(d);
  }

  static String month(Date d) {
    // The month header text, in the default locale.
    return new SimpleDateFormat("MMMM yyyy").format(d);
  }

  /** Labels and values of a chart's data, in entry order. */
  static String sums(ChartData<?> data) {
    StringBuilder s = new StringBuilder();
    // Reads only the first data set, and each entry's label comes from the x values at its xIndex.
    // A Food entry of 50 therefore prints "Food 50.0".
    for (Entry e : data.getDataSetByIndex(0).getYVals())
      s.append(s.length() > 0 ? ", " : "").append(data.getXVals().get(e.getXIndex())).append(" ").append(e.getVal());
    return s.toString();
  }

  @Test
  public void listsTheMonthInDaySectionsWithRecurringAndTransferSectionsAndTotals() {
    openPage();
    // Today's section total is 1500 - 500 - 20 = 980. The other day's total is -30 - 55 = -85.
    List<String> t = asList("#" + day(today), "Wages $1,500.00", "Rent -$500.00", "Food -$20.00", "=$980.00");
    List<String> o = asList("#" + day(other), "Food -$30.00", "Clothing -$55.00", "=-$85.00");
    List<String> expected = new ArrayList<>(asList("[" + month(today) + "]"));
    // Day sections run in date order, so the earlier of the two days comes first.
    expected.addAll(other.before(today) ? o : t);
    expected.addAll(other.before(today) ? t : o);
    // Insurance stays out of its day section and the transfer stays out of today's, each listed
    // under its own section by date. The Transfers section shows no total row.
    expected.addAll(asList("#Recurring", day(other) + " -$80.00", "=-$80.00", "#Transfers", day(today) + " $100.00"));
    assertEquals(expected, rows());
  }

  @Test
  public void deletingABookingTakesItsRowOutOfTheListAndItsSectionTotal() {
    openPage();
    for (Transaction t : DatabaseManager.peekInstance().getTransactionLedger().getTransactions())
      if ("bread".equals(t.getNote()))
        DatabaseManager.peekInstance().getTransactionLedger().removeTransaction(t);
    // The list is read only after this wait, whose condition already holds when it starts.
    waitFor(() -> true);
    List<String> rows = rows();
    int at = rows.indexOf("#" + day(today));
    // With bread gone, today's total falls from 980 to 1500 - 500 = 1000.
    assertEquals(asList("Wages $1,500.00", "Rent -$500.00", "=$1,000.00"), rows.subList(at + 1, at + 4));
  }

  @Test
  public void deletingTheOnlyBookingOfALaterSectionAfterOthersKeepsTheRestOfTheList() {
    // Books only today's rows and opens the page without openPage, so the Recurring section holds
    // one row.
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    loaded();
    Transaction insurance = book(80, today, INSURANCE, BANK, "insurance");
    insurance.setTemplateGuid(UUID.randomUUID());
    for (Transaction t : asList(book(20, today, FOOD, CASH, "bread"), book(30, today, FOOD, CASH, "milk"), insurance))
      save(t);
    ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
    for (Fragment f : main.getSupportFragmentManager().getFragments())
      if (f instanceof BookingsFragment) page = (BookingsFragment) f;
    waitForList();
    // two rows of today's section go, then the Recurring section's only row with its header and total
    for (Transaction t : new ArrayList<>(DatabaseManager.peekInstance().getTransactionLedger().getTransactions()))
      if (asList("bread", "milk", "insurance").contains(t.getNote()))
        DatabaseManager.peekInstance().getTransactionLedger().removeTransaction(t);
    waitFor(() -> true);
    // The Recurring section vanishes with its header and total, and no Transfers section appears
    // because none was booked.
    assertEquals(asList("[" + month(today) + "]", "#" + day(today), "Wages $1,500.00", "Rent -$500.00", "=$1,000.00"),
        rows());
  }

  /** Notes of the bookings the search finds, sorted. */
  static List<String> hits(SearchCriteria criteria) {
    List<String> notes = new ArrayList<>();
    // Queries the database directly with no page involved. Notes are sorted so the assertions do
    // not depend on query order.
    for (Transaction t : DatabaseManager.peekInstance().queryBookingsByFilter(criteria))
      notes.add(t.getNote());
    java.util.Collections.sort(notes);
    return notes;
  }

  @Test
  public void searchFiltersByDateRangeRecurrenceEntryTypeAndDetails() {
    // Needs no activity of its own: bookBothMonths waits on loaded() and then books.
    bookBothMonths();
    DatabaseManager db = DatabaseManager.peekInstance();
    SearchCriteria c = new SearchCriteria();
    c.setRecurringType(RecurrenceFilter.RecurringOnly);
    assertEquals(asList("insurance"), hits(c));

    c = new SearchCriteria();
    c.setEntryType(TransactionFilter.TransfersOnly);
    c.setDoSearchCounterAccount(true);
    c.setCounterAccount(db.getAccountCache().getById(SAVINGS));
    assertEquals(asList("to savings"), hits(c));

    c = new SearchCriteria();
    // The month range for prev with offset 0. Its start and end limit the search to last month.
    DateRange last = new DateRange(prev, Period.Month, 0);
    c.setStartDate(last.getStart());
    c.setEndDate(last.getEnd());
    c.setEntryType(TransactionFilter.PaymentsOnly);
    c.setRecurringType(RecurrenceFilter.NonRecurringOnly);
    // PaymentsOnly still returns the income wages, while transfers and recurring bookings are left
    // out.
    assertEquals(asList("market", "wages"), hits(c));

    c = new SearchCriteria();
    c.setDoSearchGroup(true);
    c.setGroup(db.getGroupCache().getById(VACATION));
    c.setDoSearchAccount(true);
    c.setAccount(db.getAccountCache().getById(CARD));
    assertEquals(asList("market jacket"), hits(c));
  }

  /** The MonthSelectionActivity page (shown by a pager) of the month with this headline. */
  static View box(FragmentActivity months, String month) {
    // A one-element array, because the lambda cannot assign a local variable.
    View[] box = new View[1];
    waitFor(() -> {
      for (Fragment f : months.getSupportFragmentManager().getFragments())
        if (f.getView() != null && text(f.getView(), R.id.msbDateHeadlineTextView).equals(month)
            && f.getView().findViewById(R.id.msbActivityProgressBar).getVisibility() == View.GONE)
          box[0] = f.getView();
      return box[0] != null;
    });
    return box[0];
  }

  @Test
  public void monthSelectionPagesThroughMonthsWithTheirBudgetAndShowsTheChosenMonth() {
    openPage();
    menu(R.id.bookings_action_monthSelection);
    ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(MonthSelectionActivity.class.getName(), started.intent.getComponent().getClassName());
    // Only the low 16 bits are compared: when a fragment starts an activity for result, the
    // support FragmentActivity puts its own index in the upper bits.
    assertEquals(42, started.requestCode & 0xffff);

    MonthSelectionActivity months = Robolectric.buildActivity(MonthSelectionActivity.class, started.intent).setup().get();
    ViewPager pager = months.findViewById(R.id.monthSelectionPager);
    waitFor(() -> pager.getAdapter() != null);
    View shown = box(months, month(today));
    // Carryover is last month's 1200 - 40 = 1160, and expenses are 500 + 20 + 30 + 55 = 605,
    // leaving out insurance and the transfer. The total is 1320 + 1160 - 605 = 1875.
    assertEquals("$1,320.00 $1,160.00 -$605.00 $1,875.00", text(shown, R.id.msdBudgetValueTextView) + " "
        + text(shown, R.id.msdCarryoverValueTextView) + " " + text(shown, R.id.msdExpensesValueTextView) + " "
        + text(shown, R.id.msdTotalValueTextView));
    View next = box(months, month(DateUtils.addMonths(today, 1)));
    assertEquals(View.VISIBLE, next.findViewById(R.id.msbPreviewHeadlineTextView).getVisibility());
    // Next month is a preview, and its carryover is this month's total of 1875.
    assertEquals("Preview $1,875.00", text(next, R.id.msbPreviewHeadlineTextView) + " "
        + text(next, R.id.msdPreviewCarryoverValueTextView));

    // One page to the left is the previous month, whose total is 1200 - 40 = 1160.
    pager.setCurrentItem(pager.getCurrentItem() - 1);
    shown = box(months, month(prev));
    assertEquals("$1,200.00 -$40.00 $1,160.00", text(shown, R.id.msdBudgetValueTextView) + " "
        + text(shown, R.id.msdExpensesValueTextView) + " " + text(shown, R.id.msdTotalValueTextView));
    // Applying the shown month sets RESULT_OK and a result intent.
    shadowOf(months).clickMenuItem(R.id.monthselection_action_apply);
    assertEquals(Activity.RESULT_OK, shadowOf(months).getResultCode());

    // Hands the result back to MainActivity as if the month selection had finished. The list
    // should then show the previous month.
    shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(months).getResultIntent());
    waitForList();
    assertEquals(asList("[" + month(prev) + "]", "#" + day(prev), "Food -$40.00", "Wages $1,200.00", "=$1,160.00"),
        rows());
  }

  @Test
  public void monthSelectionListsAStoredLaterMonthOnceAndStillSelectsAfterATurn() {
    openPage();
    // Stores a booking two months ahead, so a later month exists in the data as well as in the
    // pager.
    save(book(10, DateUtils.addMonths(today, 2), FOOD, CASH, "later"));
    menu(R.id.bookings_action_monthSelection);
    ActivityController<MonthSelectionActivity> controller = Robolectric.buildActivity(MonthSelectionActivity.class,
        shadowOf(main).getNextStartedActivityForResult().intent).setup();
    ViewPager pager = controller.get().findViewById(R.id.monthSelectionPager);
    waitFor(() -> pager.getAdapter() != null);
    int start = pager.getCurrentItem();
    List<String> shown = new ArrayList<>();
    for (int i = 0; i < pager.getAdapter().getCount(); i++) {
      // Jumps without smooth scrolling. instantiateItem then returns the page fragment for
      // position i, whose headline is recorded.
      pager.setCurrentItem(i, false);
      waitFor(() -> true);
      shown.add(text(((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView(), R.id.msbDateHeadlineTextView));
    }
    // A LinkedHashSet drops repeats but keeps order, so the lists are equal only if no month
    // headline appears twice.
    assertEquals(new ArrayList<>(new LinkedHashSet<>(shown)), shown);

    // Goes back to the starting page before recreating, so today's month is the one that must
    // still select.
    pager.setCurrentItem(start, false);
    controller.recreate(); // as on turning the device
    MonthSelectionActivity months = controller.get();
    waitFor(() -> ((ViewPager) months.findViewById(R.id.monthSelectionPager)).getAdapter() != null);
    MainScreenTest.frames(months);
    // Clicking the month's page after the turn must still return RESULT_OK.
    box(months, month(today)).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(months).getResultCode());
  }

  @Test
  public void searchListsTheHitsOfBothMonthsAndAnEmptyResultOffersCancelAndNewSearch() {
    openPage();
    // Both months are searched. The category Food keeps out "market jacket", leaving prev's 40 and
    // the other day's 30, each in its own day section.
    search("market", "Food");
    assertEquals(asList("[Search result]", "#" + day(prev), "Food -$40.00", "=-$40.00",
        "#" + day(other), "Food -$30.00", "=-$30.00"), rows());

    search("nothing like this", null);
    // An empty result shows the no-data container with the empty-search hint instead of the
    // first-booking hint.
    assertEquals(View.VISIBLE, page.getView().findViewById(R.id.noDataHintContainer).getVisibility());
    assertEquals(View.VISIBLE, page.getView().findViewById(R.id.emptySearchHintContainer).getVisibility());
    assertEquals(View.GONE, page.getView().findViewById(R.id.firstBookingHintContainer).getVisibility());
    page.getView().findViewById(R.id.newSearchButton).performClick();
    DialogFragment again = dialog("search");
    // The reopened search form keeps the last note entered.
    assertEquals("nothing like this", text(again.getDialog().getWindow().getDecorView(), R.id.searchNoteEditText));
    again.dismiss();
    // Cancelling the search returns to the month list and shows the list container again.
    page.getView().findViewById(R.id.cancelSearchButton).performClick();
    waitForList();
    assertEquals("[" + month(today) + "]", rows().get(0));
    assertEquals(View.VISIBLE, page.getView().findViewById(R.id.bookings_root_container).getVisibility());
  }

  @Test
  public void sortOrderDialogWritesTheSettingsAndTheListRegroups() {
    openPage();
    menu(R.id.bookings_action_sort);
    AlertDialog form = (AlertDialog) dialog("sort").getDialog();
    form.findViewById(R.id.sortCategoryRadioButton).performClick();
    form.findViewById(R.id.sortDescendingRadioButton).performClick();
    // The click switches off the separate Recurring section, so insurance is listed under its
    // category.
    form.findViewById(R.id.sortRecurringsCheckBox).performClick();
    form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitForList();

    assertEquals(SectionStyle.Category, AppSettings.getSectionStyle());
    assertFalse(AppSettings.isSortOrderAscending());
    assertFalse(AppSettings.isUseSeparateSectionForRecurring());
    assertTrue(AppSettings.isUseSeparateSectionForTransfers());
    // descending: expense categories by falling sort order, then the income ones; transfers apart
    List<String> expected = new ArrayList<>(asList("[" + month(today) + "]", "#Insurance", day(other) + " -$80.00",
        "=-$80.00", "#Rent", day(today) + " -$500.00", "=-$500.00", "#Food"));
    // Within a section, rows stay in date order even though the sort is descending. Food totals
    // -20 - 30 = -50.
    expected.addAll(other.before(today) ? asList(day(other) + " -$30.00", day(today) + " -$20.00")
        : asList(day(today) + " -$20.00", day(other) + " -$30.00"));
    expected.addAll(asList("=-$50.00", "#Clothing", day(other) + " -$55.00", "=-$55.00",
        "#Wages", day(today) + " $1,500.00", "=$1,500.00", "#Transfers", day(today) + " $100.00"));
    assertEquals(expected, rows());
  }

  @Test
  public void chartsSumTheMonthOrTheActiveSearchByDetail() {
    openPage();
    menu(R.id.bookings_action_charts);
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(ChartsActivity.class.getName(), intent.getComponent().getClassName());
    ChartsActivity charts = Robolectric.buildActivity(ChartsActivity.class, intent).setup().get();
    PieChart pie = charts.findViewById(R.id.chart_PieChart);
    waitFor(() -> pie.getVisibility() == View.VISIBLE);
    // Expenses by category, largest first. Food is 20 + 30 = 50, and the centre total is 500 + 80
    // + 55 + 50 = 685.
    assertEquals("Rent 500.0, Insurance 80.0, Clothing 55.0, Food 50.0", sums(pie.getData()));
    assertEquals("Total:\n$685.00", pie.getCenterText());
    charts.findViewById(R.id.chart_ButtonEntryType).performClick();
    assertEquals("Wages 1500.0", sums(pie.getData()));

    charts.findViewById(R.id.chart_ButtonEntryType).performClick();
    charts.findViewById(R.id.chart_ButtonChartType).performClick();
    charts.findViewById(R.id.chart_ButtonAccounts).performClick();
    BarChart bars = charts.findViewById(R.id.chart_BarChart);
    assertEquals(View.VISIBLE, bars.getVisibility());
    // The same 685 by account: Cash is 20 + 30 = 50, the card holds the 55, and Bank holds the
    // other 580.
    assertEquals("Bank 580.0, Credit card 55.0, Cash 50.0", sums(bars.getData()));
    charts.findViewById(R.id.chart_ButtonGroups).performClick();
    // Only the jacket is in the Vacation group, leaving 685 - 55 = 630 under No group.
    assertEquals("No group 630.0, Vacation 55.0", sums(bars.getData()));

    // After a search, charts sum only the hits: Food 40 + 30 = 70 plus the "market jacket" 55.
    search("market", null);
    menu(R.id.bookings_action_charts);
    charts = Robolectric.buildActivity(ChartsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    PieChart hits = charts.findViewById(R.id.chart_PieChart);
    waitFor(() -> hits.getVisibility() == View.VISIBLE);
    assertEquals("Food 70.0, Clothing 55.0", sums(hits.getData()));
    assertEquals("Search result", text(charts.getWindow().getDecorView(), R.id.charts_PeriodTextView));
  }

  @Test
  public void chartsTurnedWhileTheyLoadShowOneChart() {
    openPage();
    menu(R.id.bookings_action_charts);
    List<Runnable> loads = new ArrayList<>();
    // Background work of every AsyncTask is queued in loads instead of run, so the chart load is
    // still pending when the activity is recreated.
    ShadowPausedAsyncTask.overrideExecutor(loads::add); // the loads wait until after the turn
    ActivityController<ChartsActivity> controller = Robolectric.buildActivity(ChartsActivity.class,
        shadowOf(main).getNextStartedActivity()).setup();
    controller.recreate();
    // Puts back the normal executor before running the queued loads.
    ShadowPausedAsyncTask.overrideExecutor(null);
    loads.forEach(Runnable::run);
    ChartsActivity charts = controller.get();
    PieChart pie = charts.findViewById(R.id.chart_PieChart);
    waitFor(() -> pie.getVisibility() == View.VISIBLE);
    // After the turn the charts activity holds one fragment, and it shows the full month's
    // expenses.
    assertEquals(1, charts.getSupportFragmentManager().getFragments().size());
    assertEquals("Rent 500.0, Insurance 80.0, Clothing 55.0, Food 50.0", sums(pie.getData()));
  }

  @Test
  public void bookingsTurnedWhileTheyLoadListTheMonthAgain() {
    openPage();
    List<String> before = rows();
    List<Runnable> loads = new ArrayList<>();
    ShadowPausedAsyncTask.overrideExecutor(loads::add); // the load has not ended when the page goes
    // Starts a fresh load, which is queued and so still unfinished when the page is destroyed.
    page.startLoad();
    controller.recreate();
    ShadowPausedAsyncTask.overrideExecutor(null);
    loads.forEach(Runnable::run);
    main = controller.get();
    // Finds the page of the new activity, whose list must match the one read before the turn.
    findPage();
    assertEquals(before, rows());
  }
}
