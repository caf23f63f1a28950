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
import com.lantenex.MoneyControl.Common.Model.Transaction;
import com.lantenex.MoneyControl.Common.Model.enums.SectionStyle;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.UI.Auxillary.BookingDetailPicker;
import com.lantenex.MoneyControl.UI.Charts.ChartsActivity;
import com.lantenex.util.DateUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The Bookings page on bookings of two months: this month holds the seeded Wages 1500 and Rent 500
 * (today) plus the ones booked in {@link #openPage}; the previous month holds Food 40 and Wages 1200.
 */
public class BookingsPageTest extends AppTestBase {

  static final String CASH = "30056F8D-A0EE-4DC0-A410-6353154974F9", BANK = "CB7ED834-C803-4AD6-8F57-75C84679DE87",
      CARD = "317DD220-071D-4062-B95D-1377A5481715", SAVINGS = "7277F6E5-D347-47BA-B008-E6088350B0C2",
      FOOD = "C220E2D5-32C3-45C3-B530-84641094771C", CLOTH = "D3C1B900-6C26-11E0-BE4D-B3C74724019B",
      WAGES = "C3EAA003-0E1A-489B-B79D-5C29544C0A3A", INSURANCE = "490096CC-B524-4998-B893-4A853439481E",
      VACATION = "96FE65A9-C835-4002-B39A-0E72E60A4722";

  final Date today = DateUtils.today();
  final Date other = DateUtils.addDays(today, DateUtils.getDayOfMonth(today) <= 15 ? 10 : -10);
  final Date prev = DateUtils.addMonths(today, -1);
  MainActivity main;
  BookingsFragment page;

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

  Transaction save(Transaction t) {
    DatabaseManager.peekInstance().getRecurringManager().saveTransaction(t);
    return t;
  }

  /** Starts the app, books both months and shows the Bookings page. */
  void openPage() {
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    DatabaseManager db = loaded();
    save(book(20, today, FOOD, CASH, "bread"));
    save(book(30, other, FOOD, CASH, "market"));
    Transaction cloth = book(55, other, CLOTH, CARD, "market jacket");
    cloth.setAccountTo(db.getGroupCache().getById(VACATION));
    save(cloth);
    Transaction insurance = book(80, other, INSURANCE, BANK, "insurance");
    insurance.setTemplateGuid(UUID.randomUUID());
    save(insurance);
    Transaction transfer = book(100, today, null, BANK, "to savings");
    transfer.setTransfer(true);
    transfer.setCounterAccount(db.getAccountCache().getById(SAVINGS));
    save(transfer);
    save(book(40, prev, FOOD, CASH, "market"));
    save(book(1200, prev, WAGES, BANK, "wages"));
    ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
    for (Fragment f : main.getSupportFragmentManager().getFragments())
      if (f instanceof BookingsFragment) page = (BookingsFragment) f;
    waitForList();
  }

  void waitForList() {
    waitFor(() -> page.getView().findViewById(R.id.activityProgressBar).getVisibility() != View.VISIBLE);
  }

  ListView list() {
    return page.getView().findViewById(R.id.bookings_root_container);
  }

  /** The list as shown: "#title" for section headers, "title value" for rows, "=total" for footers. */
  List<String> rows() {
    List<String> out = new ArrayList<>();
    ListAdapter a = list().getAdapter();
    for (int i = 0; i < a.getCount(); i++) {
      View v = a.getView(i, null, list());
      TextView title = v.findViewById(R.id.titleTextView);
      TextView section = v.findViewById(R.id.listHeaderFooterTextView);
      if (title != null)
        out.add(title.getText() + " " + ((TextView) v.findViewById(R.id.valueTextView)).getText());
      else if (section != null)
        out.add((((TextView) section).getGravity() & android.view.Gravity.RIGHT) == android.view.Gravity.RIGHT
            ? "=" + section.getText() : "#" + section.getText());
      else if (v instanceof TextView)
        out.add("[" + ((TextView) v).getText() + "]");
    }
    return out;
  }

  static String day(Date d) {
    return DateFormat.getDateInstance(DateFormat.MEDIUM).format(d);
  }

  static String month(Date d) {
    return new java.text.SimpleDateFormat("MMMM yyyy").format(d);
  }

  /** today's and the other day's sections in date order, in Day style. */
  List<String> daySections(String... recurringAndTransfers) {
    List<String> t = asList("#" + day(today), "Wages $1,500.00", "Rent -$500.00", "Food -$20.00", "=$980.00");
    List<String> o = asList("#" + day(other), "Food -$30.00", "Clothing -$55.00", "=-$85.00");
    List<String> out = new ArrayList<>(asList("[" + month(today) + "]"));
    out.addAll(other.before(today) ? o : t);
    out.addAll(other.before(today) ? t : o);
    out.addAll(asList(recurringAndTransfers));
    return out;
  }

  /** Clicks the item of the Bookings page's menu, as the action bar does. */
  void menu(int id) {
    shadowOf(main).getOptionsMenu().performIdentifierAction(id, 0);
  }

  @SuppressWarnings("unchecked")
  <T extends DialogFragment> T dialog(String tag) {
    waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
    return (T) main.getSupportFragmentManager().findFragmentByTag(tag);
  }

  @Test
  public void listsTheMonthInDaySectionsWithRecurringAndTransferSectionsAndTotals() {
    openPage();
    assertEquals(daySections("#Recurring", day(other) + " -$80.00", "=-$80.00",
        "#Transfers", day(today) + " $100.00"), rows());
  }

  @Test
  public void monthSelectionPagesThroughMonthsWithBudgetPreviewAndShowsTheChosenMonth() {
    openPage();
    menu(R.id.bookings_action_monthSelection);
    ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(MonthSelectionActivity.class.getName(), started.intent.getComponent().getClassName());
    assertEquals(42, started.requestCode & 0xffff);

    MonthSelectionActivity months = Robolectric.buildActivity(MonthSelectionActivity.class, started.intent).setup().get();
    ViewPager pager = months.findViewById(R.id.monthSelectionPager);
    waitFor(() -> pager.getAdapter() != null);
    int current = pager.getCurrentItem();
    pager.setCurrentItem(current - 1);
    waitFor(() -> true);
    View box = pager.findViewWithTag(null);
    shadowOf(months).clickMenuItem(R.id.monthselection_action_apply);
    assertEquals(Activity.RESULT_OK, shadowOf(months).getResultCode());

    shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(months).getResultIntent());
    waitForList();
    assertEquals(asList("[" + month(prev) + "]", "#" + day(prev), "Food -$40.00", "Wages $1,200.00", "=$1,160.00"),
        rows());
  }

  @Test
  public void searchListsTheHitsOfBothMonthsAndAnEmptyResultOffersCancelAndNewSearch() {
    openPage();
    menu(R.id.bookings_action_search);
    BookingSearchDialog search = dialog("search");
    AlertDialog form = (AlertDialog) search.getDialog();
    ((EditText) form.findViewById(R.id.searchNoteEditText)).setText("market");
    form.findViewById(R.id.searchCategoryPicker).performClick();
    DialogFragment picker = dialog("picker");
    ListView choices = ((AlertDialog) picker.getDialog()).getListView();
    for (int i = 0; i < choices.getCount(); i++)
      if (String.valueOf(choices.getItemAtPosition(i)).contains("Food") || ((TextView) choices.getAdapter().getView(i, null, choices)).getText().equals("Food"))
        shadowOf(choices).performItemClick(i);
    form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitForList();
    assertEquals(asList("[Search result]", "#" + day(prev), "Food -$40.00", "=-$40.00",
        "#" + day(other), "Food -$30.00", "=-$30.00"), rows());

    menu(R.id.bookings_action_search);
    form = (AlertDialog) ((BookingSearchDialog) dialog("search")).getDialog();
    ((EditText) form.findViewById(R.id.searchNoteEditText)).setText("nothing like this");
    form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitForList();
    View hint = page.getView().findViewById(R.id.emptySearchHintContainer);
    assertEquals(View.VISIBLE, page.getView().findViewById(R.id.noDataHintContainer).getVisibility());
    assertEquals(View.VISIBLE, hint.getVisibility());
    page.getView().findViewById(R.id.newSearchButton).performClick();
    assertEquals("nothing like this", ((EditText) ((BookingSearchDialog) dialog("search")).getDialog()
        .findViewById(R.id.searchNoteEditText)).getText().toString());
    page.getView().findViewById(R.id.cancelSearchButton).performClick();
    waitForList();
    assertEquals("[" + month(today) + "]", rows().get(0));
  }

  @Test
  public void sortOrderDialogWritesTheSettingsAndTheListRegroups() {
    openPage();
    menu(R.id.bookings_action_sort);
    AlertDialog form = (AlertDialog) ((SortOrderDialog) dialog("sort")).getDialog();
    form.findViewById(R.id.sortCategoryRadioButton).performClick();
    form.findViewById(R.id.sortDescendingRadioButton).performClick();
    form.findViewById(R.id.sortRecurringsCheckBox).performClick();
    form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitForList();

    assertEquals(SectionStyle.Category, AppSettings.getSectionStyle());
    assertFalse(AppSettings.isSortOrderAscending());
    assertFalse(AppSettings.isUseSeparateSectionForRecurring());
    assertTrue(AppSettings.isUseSeparateSectionForTransfers());
    List<String> food = other.before(today)
        ? asList(day(other) + " -$30.00", day(today) + " -$20.00")
        : asList(day(today) + " -$20.00", day(other) + " -$30.00");
    List<String> expected = new ArrayList<>(asList("[" + month(today) + "]",
        "#Insurance", day(other) + " -$80.00", "=-$80.00", "#Rent", day(today) + " -$500.00", "=-$500.00", "#Food"));
    expected.addAll(food);
    expected.addAll(asList("=-$50.00", "#Clothing", day(other) + " -$55.00", "=-$55.00",
        "#Wages", day(today) + " $1,500.00", "=$1,500.00", "#Transfers", day(today) + " $100.00"));
    assertEquals(expected, rows());
  }

  @Test
  public void chartsSumTheMonthsOrTheSearchsExpensesAndIncomeByDetail() {
    openPage();
    menu(R.id.bookings_action_charts);
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(ChartsActivity.class.getName(), intent.getComponent().getClassName());
    ChartsActivity charts = Robolectric.buildActivity(ChartsActivity.class, intent).setup().get();
    PieChart pie = charts.findViewById(R.id.chart_PieChart);
    waitFor(() -> pie.getVisibility() == View.VISIBLE);
    assertEquals("Rent 500.0, Insurance 80.0, Clothing 55.0, Food 50.0", sums(pie.getData()));
    assertEquals("Total:\n$685.00", pie.getCenterText());

    charts.findViewById(R.id.chart_ButtonEntryType).performClick();
    assertEquals("Wages 1500.0", sums(pie.getData()));
    charts.findViewById(R.id.chart_ButtonEntryType).performClick();
    charts.findViewById(R.id.chart_ButtonChartType).performClick();
    charts.findViewById(R.id.chart_ButtonAccounts).performClick();
    BarChart bars = charts.findViewById(R.id.chart_BarChart);
    assertEquals(View.VISIBLE, bars.getVisibility());
    assertEquals("Bank 580.0, Credit card 55.0, Cash 50.0", sums(bars.getData()));
    charts.findViewById(R.id.chart_ButtonGroups).performClick();
    assertEquals("No group 630.0, Vacation 55.0", sums(bars.getData()));
  }

  static String sums(ChartData<?> data) {
    StringBuilder s = new StringBuilder();
    for (Entry e : data.getDataSetByIndex(0).getYVals())
      s.append(s.length() > 0 ? ", " : "").append(data.getXVals().get(e.getXIndex())).append(" ").append(e.getVal());
    return s.toString();
  }
}
