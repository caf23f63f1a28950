package com.lantenex.MoneyControl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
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
import com.lantenex.MoneyControl.Common.Model.Transaction;
import com.lantenex.MoneyControl.Common.Model.enums.RecurrenceInterval;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;
import com.lantenex.MoneyControl.UI.BookingEditor.BookingEditorActivity;
import com.lantenex.util.DateRange;
import com.lantenex.util.DateUtils;
import com.lantenex.util.Period;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RecurringTest extends AppTestBase {

  static final String BANK = "CB7ED834-C803-4AD6-8F57-75C84679DE87";
  static final String SAVINGS = "7277F6E5-D347-47BA-B008-E6088350B0C2";
  static final String RENT = "D730E376-5B6C-4F96-B780-0C5BD6DCBD14";
  static final String WAGES = "C3EAA003-0E1A-489B-B79D-5C29544C0A3A";

  ActivityController<MainActivity> app;
  MainActivity main;

  /** A template saved the way the editor saves it (its bookings are left to the app). */
  static RecurringBooking template(String category, double value, Date start) {
    DatabaseManager db = loaded();
    RecurringBooking r = new RecurringBooking();
    r.setValue(value);
    r.setStartDate(start);
    r.setCategory(db.getCategoryCache().getById(category));
    r.setAccount(db.getAccountCache().getById(BANK));
    db.getReportManager().save(r);
    return r;
  }

  static DateRange month(int offset) {
    return new DateRange(DateUtils.addMonths(DateUtils.today(), offset), Period.Month, AppSettings.getMonthStartOffset());
  }

  /** The template's bookings in the database, by date. */
  static List<Transaction> bookings(RecurringBooking r) {
    List<Transaction> result = new ArrayList<>();
    for (Transaction b : DatabaseManager.peekInstance().getAllBookings())
      if (r.getGuid().equals(b.getTemplateGuid()))
        result.add(b);
    result.sort((a, b) -> a.getDate().compareTo(b.getDate()));
    return result;
  }

  static List<Double> values(List<Transaction> bookings) {
    List<Double> result = new ArrayList<>();
    for (Transaction b : bookings)
      result.add(b.getValue());
    return result;
  }

  ListView recurringPage() {
    if (main == null) {
      app = Robolectric.buildActivity(MainActivity.class).setup();
      main = app.get();
      loaded();
    }
    ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2, false);
    waitFor(() -> main.findViewById(R.id.activityProgressBar) != null
        && main.findViewById(R.id.recurrings_root_container) != null);
    View root = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView();
    waitFor(() -> root.findViewById(R.id.activityProgressBar).getVisibility() == View.GONE);
    return root.findViewById(R.id.recurrings_root_container);
  }

  /** Rows as shown: "#header" or "name value". */
  static List<String> rows(ListView list) {
    List<String> result = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
      View v = list.getAdapter().getView(i, null, list);
      TextView header = v.findViewById(R.id.listHeaderFooterTextView);
      result.add(header != null ? "#" + header.getText()
          : ((TextView) v.findViewById(R.id.nameTextView)).getText() + " " + ((TextView) v.findViewById(R.id.valueTextView)).getText());
    }
    return result;
  }

  void menu(int id) {
    main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(main).getOptionsMenu().findItem(id));
  }

  BookingEditorActivity editor() {
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(BookingEditorActivity.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(BookingEditorActivity.class, intent).setup().get();
  }

  static <T extends View> T find(View root, Class<T> type, String text) {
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
    find(dialog.getWindow().getDecorView(), DatePicker.class, null).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> true);
  }

  static void save(BookingEditorActivity editor) {
    shadowOf(editor).clickMenuItem(R.id.bookingeditor_action_save);
    waitFor(editor::isFinishing);
  }

  @Test
  public void recurringPageListsTemplatesInThreeSectionsAndTapOpensOneInTheEditor() {
    template(RENT, 500, DateUtils.today());
    template(WAGES, 1500, DateUtils.today());
    RecurringBooking transfer = template(null, 50, DateUtils.today());
    transfer.setAccountTransfer(true);
    transfer.setCounterAccount(loaded().getAccountCache().getById(SAVINGS));
    loaded().getReportManager().save(transfer);

    ListView list = recurringPage();
    assertEquals(List.of("#Recurring expenses", "Rent " + MoneyFormat.formatCurrency(-500),
        "#Recurring income", "Wages " + MoneyFormat.formatCurrency(1500),
        "#Recurring transfers", "Bank -> Savings " + MoneyFormat.formatCurrency(50)), rows(list));

    list.performItemClick(null, 5, 5);
    BookingEditorActivity editor = editor();
    assertEquals(main.getString(R.string.LOC_Common_FixedTransfer), editor.getActionBar().getTitle());
    assertEquals(MoneyFormat.formatCurrency(50), ((TextView) editor.findViewById(R.id.valueTextView)).getText().toString());
  }

  @Test
  public void firstRecurringButtonAddsAMonthlyTemplateWhoseDueBookingsAreMadeAndLaterMonthsPreviewed() {
    recurringPage();
    main.findViewById(R.id.firstRecurringButton).performClick();
    BookingEditorActivity editor = editor();
    type(editor, "100");
    Date start = DateUtils.addMonths(DateUtils.today(), -3);
    pickDate(editor, R.id.recurringStartPicker, start);
    ((TextView) editor.findViewById(R.id.noteEditText)).setText("Flat");
    save(editor);

    RecurringBooking r = loaded().getReportManager().getRegularList().get(0);
    assertEquals("Flat", r.getNote());
    assertEquals(RecurrenceInterval.OneMonth, r.getInterval());
    List<Transaction> made = bookings(r);
    assertEquals(4, made.size());
    for (int i = 0; i < 4; i++)
      assertTrue(DateUtils.isSameDay(DateUtils.addMonths(start, i), made.get(i).getDate()));
    assertEquals(1, loaded().getDataLoader().getBookingsForPeriod(month(1)).size());
    assertEquals(100, loaded().getRecurringManager().getBalance(month(1)).getRecurringExpense(), 0.001);
    assertEquals(List.of("#Recurring expenses", main.getString(R.string.LOC_Category_General) + " " + MoneyFormat.formatCurrency(-100)),
        rows(recurringPage()));
  }
}
