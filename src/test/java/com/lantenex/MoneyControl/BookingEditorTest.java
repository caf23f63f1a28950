/*
 * Drives the main screen and the booking editor under Robolectric the way a user does, with taps
 * on buttons, numpad keys, picker rows, dialog buttons and menu items, then checks the ledger, the
 * attachment store, the template registry and the lists on the main screen's pages. openMain
 * builds the main activity and stores its controller; open turns the intent the main screen
 * started into a running editor while the main screen goes to the background, and save waits for
 * the editor to finish before resuming the main screen so its lists refresh. Tests that need data
 * before the main screen exists create it through loaded() first.
 */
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
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lantenex.MoneyControl.Common.Model.Account;
import com.lantenex.MoneyControl.Common.Model.AttachmentStore;
import com.lantenex.MoneyControl.Common.Model.Category;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.RecurringBooking;
import com.lantenex.MoneyControl.Common.Model.Transaction;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.Common.preferences.AppSettings2;
import com.lantenex.MoneyControl.UI.Attachments.ImageViewTouch;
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
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.Calendar;
import java.util.UUID;

public class BookingEditorTest extends AppTestBase {

  /**
   * Guids of seed rows, looked up through the account and category caches; the tests read the
   * matching rows back by the names Cash, Bank, Savings, Food and Vacation.
   */
  static final String CASH = "30056F8D-A0EE-4DC0-A410-6353154974F9";
  static final String BANK = "CB7ED834-C803-4AD6-8F57-75C84679DE87";
  static final String SAVINGS = "7277F6E5-D347-47BA-B008-E6088350B0C2";
  static final String FOOD = "C220E2D5-32C3-45C3-B530-84641094771C";
  static final String VACATION = "96FE65A9-C835-4002-B39A-0E72E60A4722";

  /**
   * Set by openMain, paused and stopped by open, and resumed by save, so every helper that touches
   * main needs openMain to have run first.
   */
  private ActivityController<MainActivity> mainController;
  private MainActivity main;

  // region helpers: the app's own screens, driven as a user drives them

  private DatabaseManager openMain() {
    // setup() runs the activity through create, start and resume; loaded() then waits until the
    // database and the ledger report Loaded.
    mainController = Robolectric.buildActivity(MainActivity.class).setup();
    main = mainController.get();
    return loaded();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The editor intent the screen sent, checked for its mode. */
  private static Intent editorIntent(Activity from, EditorMode mode) {
    // getNextStartedActivity takes the intent off the shadow's queue, so each call checks the next
    // activity started, and it gives null when there is none.
    Intent i = shadowOf(from).getNextStartedActivity();
    assertEquals(BookingEditorActivity.class.getName(), i.getComponent().getClassName());
    // A missing "mode" extra reads as -1, which fromValue turns into a mode that cannot equal the
    // expected one, so the assertion fails.
    assertEquals(mode, EditorMode.fromValue(i.getIntExtra("mode", -1)));
    return i;
  }

  /** Opens the editor the screen asked for; the main screen goes to the background meanwhile. */
  private BookingEditorActivity open(Activity from, EditorMode mode) {
    Intent i = editorIntent(from, mode);
    // The main screen is moved to the background as it is when the editor covers it; save later
    // resumes it so it reloads what the editor changed.
    mainController.pause().stop();
    return Robolectric.buildActivity(BookingEditorActivity.class, i).setup().get();
  }

  private static MenuItem menuItem(Activity a, int id) {
    return shadowOf(a).getOptionsMenu().findItem(id);
  }

  /** Taps Save (it must be enabled) and returns to the main screen once the editor closed. */
  private void save(BookingEditorActivity ed) {
    // Clicking a disabled item through the shadow would still run its handler, so the assertion
    // checks that a user could really press Save.
    assertTrue(menuItem(ed, R.id.bookingeditor_action_save).isEnabled());
    shadowOf(ed).clickMenuItem(R.id.bookingeditor_action_save);
    // waitFor idles the main looper, which lets the background save post its result and the editor
    // close.
    waitFor(ed::isFinishing);
    mainController.resume();
  }

  /** Keys on the editor's numpad: digits by their label, then . + - * / = */
  private static void type(Activity ed, String keys) {
    int[] ops = {R.id.button_separator, R.id.button_plus, R.id.button_minus, R.id.button_multiply,
        R.id.button_devide, R.id.button_result};
    View pad = ed.findViewById(R.id.numpadKeyboard);
    for (char c : keys.toCharArray()) {
      // Example: "8*5+2.5=" presses 8, multiply, 5, plus, 2, separator, 5 and result.
      int op = ".+-*/=".indexOf(c);
      (op >= 0 ? pad.findViewById(ops[op]) : find(pad, String.valueOf(c))).performClick();
    }
  }

  /** Opens a detail picker and taps the row showing the given text. */
  private static void pick(Activity ed, int pickerId, String text) {
    ed.findViewById(pickerId).performClick();
    idle();
    // The picker shows its choices in an AlertDialog, so the latest dialog after idling is the one
    // just opened.
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    ListAdapter a = d.getListView().getAdapter();
    for (int i = 0; i < a.getCount(); i++) {
      // Each row view is built from the adapter and read as a TextView, so a picker whose rows are
      // not TextViews would fail here with a ClassCastException.
      if (text.equals(((TextView) a.getView(i, null, d.getListView())).getText().toString())) {
        shadowOf(d).clickOnItem(i);
        idle();
        return;
      }
    }
    // A missing row fails the test instead of leaving the old selection in place without notice.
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
    // Depth-first, in child order, so the first match wins when several views show the same text.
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
    // A list without an adapter yet counts as "no row", which lets waitFor keep polling while the
    // page fills.
    for (int i = 0; a != null && i < a.getCount(); i++)
      if (find(a.getView(i, null, list), text) != null)
        return i;
    return -1;
  }

  private static void tapRow(ListView list, String text) {
    int i = row(list, text);
    // Position and id are both i; when the text is missing, i is -1 and building the row view
    // fails, so callers first wait for the row with row().
    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
  }

  /** Shows a page of the main screen and returns its list. */
  private ListView page(int index, int listId) {
    ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(index, false);
    // Idling lets the pager attach and draw the page before its list is looked up.
    idle();
    return (ListView) main.findViewById(listId);
  }

  /** The row amount the Accounts page shows for an account. */
  private String accountRow(ListView accounts, String name) {
    // The row view is built fresh from the adapter, so it shows the amount the adapter holds at
    // that moment.
    View v = accounts.getAdapter().getView(row(accounts, name), null, accounts);
    return ((TextView) v.findViewById(R.id.valueTextView)).getText().toString();
  }

  /**
   * Books directly through the ledger, not the editor, as a setup step; waitFor lets the
   * background save post back before the test goes on.
   */
  private static Transaction booked(DatabaseManager db, String note, double value) {
    Transaction t = new Transaction();
    t.setValue(value);
    t.setDate(DateUtils.today());
    t.setCategory(db.getCategoryCache().getById(FOOD));
    t.setAccount(db.getAccountCache().getById(CASH));
    t.setNote(note);
    db.getTransactionLedger().saveTransaction(t);
    waitFor(() -> true);
    return t;
  }

  private static Transaction withNote(DatabaseManager db, String note) {
    // Walks the ledger's bookings in their stored order and returns the first one with the note,
    // or null.
    for (Transaction t : db.getTransactionLedger().getTransactions())
      if (note.equals(t.getNote()))
        return t;
    return null;
  }

  /** Taps the booking with this note in the Bookings list and opens the editor it asks for. */
  private BookingEditorActivity editFromList(String note) {
    // Page 1 holds the Bookings list; its rows fill asynchronously, so the wait comes before the
    // tap.
    ListView bookings = page(1, R.id.bookings_root_container);
    waitFor(() -> row(bookings, note) >= 0);
    tapRow(bookings, note);
    return open(main, EditorMode.Booking);
  }

  private static Account shortcut(DatabaseManager db) {
    // Shortcuts are Account objects kept in the template registry; the name Coffee is what the
    // drawer row and shortcutBox look for.
    Account s = new Account();
    s.setName("Coffee");
    s.setBalance(3.5);
    s.setCategory(db.getCategoryCache().getById(FOOD));
    s.setAccount(db.getAccountCache().getById(CASH));
    db.getTemplateRegistry().save(s);
    return s;
  }

  /** Taps the Coffee shortcut in the shortcuts drawer; returns the shortcut dialog it shows. */
  private AlertDialog shortcutBox() {
    // The right drawer lists the shortcuts by name.
    tapRow((ListView) main.findViewById(R.id.right_drawer), "Coffee");
    idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** A finger's tap on the view: a disabled view takes it without a click. */
  private static void tap(View v) {
    // Real touch events are sent instead of performClick so that a disabled button swallows the
    // tap, as a finger's would; both events land at (1,1) inside the view, 10 ms apart.
    long t = SystemClock.uptimeMillis();
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
    idle();
  }

  private static String message() {
    // Reads the message of the latest AlertDialog, which fails with a NullPointerException when no
    // dialog was shown.
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  private static File photo(Activity a, String name) throws Exception {
    File f = new File(a.getCacheDir(), name);
    // The image bytes come from decoding the Base64 text in PNG and are written into the
    // activity's cache directory.
    Files.write(f.toPath(), Base64.getDecoder().decode(PNG));
    return f;
  }

  static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

  // endregion

  @Test
  public void everyEntryPointOpensTheEditorInItsMode() {
    openMain();
    // Each tap only records an intent that editorIntent takes and checks; no editor is built, so
    // the main screen stays in front for the next entry point.
    main.findViewById(R.id.overviewExpenseButton).performClick();
    editorIntent(main, EditorMode.NewExpense);
    main.findViewById(R.id.overviewIncomeButton).performClick();
    editorIntent(main, EditorMode.NewIncome);

    // The add menu items belong to the page on show, so each page is brought up before its menu
    // items are selected through the shadow's options menu.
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
    // Defaults are set before the editor opens, so it must read them when it starts.
    AppSettings.setDefaultAccountGuid(UUID.fromString(CASH));
    AppSettings.setDefaultGroupGuid(UUID.fromString(VACATION));
    Category anna = new Category();
    anna.setName("Anna");
    db.getPersonCache().save(anna);
    // The month total and the Cash balance are read before saving, so the checks below compare
    // against these values plus the new amount.
    DateRange month = new DateRange(DateUtils.today(), Period.Month, AppSettings.getMonthStartOffset());
    double expense = db.getTransactionLedger().getBalance(month).getExpense();
    double cash = db.getTransactionLedger().getTotal(UUID.fromString(CASH));

    main.findViewById(R.id.overviewExpenseButton).performClick();
    BookingEditorActivity ed = open(main, EditorMode.NewExpense);
    assertEquals("Cash", selected(ed, R.id.accountPicker).getName());
    assertEquals("Vacation", selected(ed, R.id.groupPicker).getName());

    // 8 times 5 is 40, plus 2.5 is 42.5, shown with two decimals and the currency.
    type(ed, "8*5+2.5=");
    assertEquals("42.50 USD", text(ed, R.id.valueTextView));
    pick(ed, R.id.categoryPicker, "Food");
    pick(ed, R.id.personPicker, "Anna");
    pick(ed, R.id.groupPicker, "Sports club");
    Calendar day = Calendar.getInstance();
    // The date moves back one day except on the 1st, so the booking is not dated today yet stays
    // in the current calendar month's expense total.
    day.add(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH) > 1 ? -1 : 0);
    ed.findViewById(R.id.datePicker).performClick();
    idle();
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    ((DatePicker) shadowOf(d).getView()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    ((EditText) ed.findViewById(R.id.noteEditText)).setText("lunch");
    save(ed);

    Transaction t = withNote(db, "lunch");
    assertEquals(42.5, t.getValue(), 0.001);
    assertEquals("Food", t.getCategory().getName());
    assertEquals("Cash", t.getAccount().getName());
    assertEquals("Anna", t.getPerson().getName());
    assertEquals("Sports club", t.getGroup().getName());
    assertTrue(DateUtils.isSameDay(day.getTime(), t.getDate()));
    // Four seconds of looper time let the animated summary reach its final value before its text
    // is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the summary animates
    // The overview shows expenses as a negative amount, so the new total is the old one plus 42.5,
    // negated.
    assertEquals(MoneyFormat.formatCurrency(-(expense + 42.5)), text(main, R.id.expenseValueTextView));
    ListView bookings = page(1, R.id.bookings_root_container);
    waitFor(() -> row(bookings, "lunch") >= 0);
    ListView accounts = page(3, R.id.accounts_root_container);
    // The Cash row must drop by exactly the expense once the Accounts page has reloaded.
    waitFor(() -> MoneyFormat.formatCurrency(cash - 42.5).equals(accountRow(accounts, "Cash")));
  }

  @Test
  public void newIncomeStartsWithAnIncomeCategoryAndRaisesItsAccount() {
    DatabaseManager db = openMain();
    double bank = db.getTransactionLedger().getTotal(UUID.fromString(BANK));
    main.findViewById(R.id.overviewIncomeButton).performClick();
    BookingEditorActivity ed = open(main, EditorMode.NewIncome);
    assertEquals(ed.getString(R.string.LOC_Common_NewIncome), ed.getActionBar().getTitle());
    // A new income starts with Wages as its category, not an expense category.
    assertEquals("Wages", selected(ed, R.id.categoryPicker).getName());
    type(ed, "1200");
    pick(ed, R.id.accountPicker, "Bank");
    ((EditText) ed.findViewById(R.id.noteEditText)).setText("salary");
    save(ed);

    assertTrue(withNote(db, "salary").isIncome());
    ListView accounts = page(3, R.id.accounts_root_container);
    // The income raises the Bank balance by the typed 1200.
    waitFor(() -> MoneyFormat.formatCurrency(bank + 1200).equals(accountRow(accounts, "Bank")));
  }

  @Test
  public void transferFromTheAccountsPageMovesMoneyBetweenTwoAccounts() {
    DatabaseManager db = openMain();
    double bank = db.getTransactionLedger().getTotal(UUID.fromString(BANK));
    double savings = db.getTransactionLedger().getTotal(UUID.fromString(SAVINGS));
    ListView accounts = page(3, R.id.accounts_root_container);
    main.onMenuItemSelected(0, menuItem(main, R.id.accounts_action_add_transfer));
    BookingEditorActivity ed = open(main, EditorMode.Transfer);
    // Transfer mode shows the source and target account pickers instead of the single account.
    assertEquals(View.VISIBLE, ed.findViewById(R.id.accountTransferContainer).getVisibility());
    type(ed, "250");
    pick(ed, R.id.sourceAccountPicker, "Bank");
    pick(ed, R.id.targetAccountPicker, "Savings");
    save(ed);

    // Both rows must change by the same 250, the source down and the target up.
    waitFor(() -> MoneyFormat.formatCurrency(bank - 250).equals(accountRow(accounts, "Bank"))
        && MoneyFormat.formatCurrency(savings + 250).equals(accountRow(accounts, "Savings")));
  }

  @Test
  public void tappedBookingIsEditedAndSaveWaitsForAChange() {
    DatabaseManager db = openMain();
    Transaction t = booked(db, "coffee", 3.2);
    BookingEditorActivity ed = editFromList("coffee");
    // The editor receives the booking's guid in the "dataObjectGUID" extra and loads the booking
    // through it.
    assertEquals(t.getGuid().toString(), ed.getIntent().getStringExtra("dataObjectGUID"));
    assertEquals("coffee", text(ed, R.id.noteEditText));
    // An unchanged booking cannot be saved.
    assertFalse(menuItem(ed, R.id.bookingeditor_action_save).isEnabled());
    // The typed digit is appended to the shown 3.2, so the saved value is 3.25.
    type(ed, "5");
    ((EditText) ed.findViewById(R.id.noteEditText)).setText("coffee and cake");
    save(ed);

    assertEquals(3.25, db.getTransactionLedger().getTransaction(t.getGuid()).getValue(), 0.001);
    // The main activity is the same instance after resume, so the Bookings list found earlier is
    // reused without changing page.
    ListView bookings = (ListView) main.findViewById(R.id.bookings_root_container);
    waitFor(() -> row(bookings, "coffee and cake") >= 0);
  }

  @Test
  public void deleteAfterConfirmationRemovesTheBookingAndItsReceipt() throws Exception {
    DatabaseManager db = openMain();
    Transaction t = booked(db, "taxi", 18);
    // A receipt is attached first so that deleting the booking can be checked to remove it too.
    AttachmentStore.getInstance().saveAttachment(t.getGuid(), photo(main, "taxi.png"));
    BookingEditorActivity ed = editFromList("taxi");
    shadowOf(ed).clickMenuItem(R.id.bookingeditor_action_delete);
    // Delete asks first; nothing is removed until the positive button is pressed.
    assertEquals(ed.getString(R.string.LOC_Msg_DeleteBooking), message());
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(ed::isFinishing);
    mainController.resume();

    assertNull(db.getTransactionLedger().getTransaction(t.getGuid()));
    assertFalse(AttachmentStore.getInstance().hasAttachment(t.getGuid()));
    ListView bookings = (ListView) main.findViewById(R.id.bookings_root_container);
    // The row disappears once the list reloads after the main screen resumes.
    waitFor(() -> row(bookings, "taxi") < 0);
  }

  @Test
  public void shortcutIsCreatedFromTheDrawerOnceItHasAName() {
    DatabaseManager db = openMain();
    ListView drawer = (ListView) main.findViewById(R.id.right_drawer);
    String create = main.getString(R.string.LOC_EntryShortcuts_Create);
    // The create entry is a view inside a drawer row that is clicked directly, not a row item
    // click.
    find(drawer.getAdapter().getView(row(drawer, create), null, drawer), create).performClick();
    BookingEditorActivity ed = open(main, EditorMode.Shortcut);
    type(ed, "3.5");
    pick(ed, R.id.categoryPicker, "Food");
    // Without a name Save stays off, so saveShortcut's placeholder name is never reached.
    assertFalse(menuItem(ed, R.id.bookingeditor_action_save).isEnabled());
    ((EditText) ed.findViewById(R.id.shortcutNameEditText)).setText("Coffee");
    save(ed);

    // The new shortcut is the first one in the registry, since none existed before.
    Account s = db.getTemplateRegistry().getByIndex(0);
    assertEquals("Coffee", s.getName());
    assertEquals(3.5, s.getBalance(), 0.001);
    assertEquals("Food", s.getCategory().getName());
    // Above 0, so the new shortcut row is not in the drawer's first position.
    assertTrue(row(drawer, "Coffee") > 0);
  }

  @Test
  public void shortcutIsEditedFromItsDialog() {
    // The app created by the runner is already loading, so the shortcut exists before the main
    // screen and its drawer first load.
    DatabaseManager db = loaded();
    Account s = shortcut(db);
    openMain();
    // The neutral button of the shortcut dialog opens the editor in Shortcut mode.
    shortcutBox().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    idle();
    BookingEditorActivity ed = open(main, EditorMode.Shortcut);
    assertEquals("Coffee", text(ed, R.id.shortcutNameEditText));
    ((EditText) ed.findViewById(R.id.shortcutNameEditText)).setText("Espresso");
    pick(ed, R.id.groupPicker, "Vacation");
    save(ed);

    // Both the new name and the new group are stored on the same shortcut, found by its guid.
    assertEquals("Espresso", db.getTemplateRegistry().getById(s.getGuid()).getName());
    assertEquals("Vacation", db.getTemplateRegistry().getById(s.getGuid()).getGroup().getName());
    assertTrue(row((ListView) main.findViewById(R.id.right_drawer), "Espresso") > 0);
  }

  @Test
  public void shortcutAppliedFromItsDialogIsBookedNow() {
    DatabaseManager db = loaded();
    shortcut(db);
    openMain();
    // Counted after the main screen has loaded, so only the shortcut's booking adds to it.
    int count = db.getTransactionLedger().getTransactions().size();
    AlertDialog box = shortcutBox();
    tap(box.getButton(DialogInterface.BUTTON_POSITIVE));
    // The second tap comes while the check mark effect runs; the count check below expects it to
    // book nothing.
    tap(box.getButton(DialogInterface.BUTTON_POSITIVE)); // again while the effect runs
    waitFor(() -> db.getTransactionLedger().getTransactions().size() == count + 1);
    // Three seconds of looper time let the effect finish and the dialog close.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the check mark effect

    assertFalse(box.isShowing());
    assertEquals(count + 1, db.getTransactionLedger().getTransactions().size());
    // The new booking is appended at the end of the ledger's list, at index count.
    Transaction t = db.getTransactionLedger().getTransactions().get(count);
    assertEquals(3.5, t.getValue(), 0.001);
    assertEquals("Food", t.getCategory().getName());
    assertTrue(DateUtils.isSameDay(DateUtils.today(), t.getDate()));
  }

  @Test
  public void shortcutDialogRecreatedAfterItsShortcutWasDeletedClosesItself() {
    DatabaseManager db = loaded();
    Account s = shortcut(db);
    openMain();
    shortcutBox();
    // Deleting through the registry while the dialog is open mimics a sync from elsewhere.
    db.getTemplateRegistry().delete(s); // as another device's sync does
    // Recreating restores the dialog fragment, which must notice its shortcut is gone and dismiss
    // itself.
    mainController.recreate();
    idle();
    assertNull(mainController.get().getSupportFragmentManager().findFragmentByTag("shortcutbox"));
  }

  @Test
  public void receiptPhotoTakenIsStoredShownZoomableAndDeleted() throws Exception {
    DatabaseManager db = openMain();
    Transaction t = booked(db, "fuel", 60);
    BookingEditorActivity ed = editFromList("fuel");
    // With a camera present, the receipt button first offers a choice, where item 0 takes a photo.
    shadowOf(ed.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    ed.findViewById(R.id.receiptButton).performClick();
    idle();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // take a photo
    idle();
    Intent camera = shadowOf(ed).getNextStartedActivity();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    // The editor tells the camera where to write, so the test places the image file at that path
    // before reporting success.
    Uri target = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    Files.move(photo(ed, "shot.png").toPath(), new File(target.getPath()).toPath());
    shadowOf(ed).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(target));
    assertTrue(AttachmentStore.getInstance().hasAttachment(t.getGuid()));
    // After the photo is stored, the camera's output file is deleted.
    assertFalse(new File(target.getPath()).exists()); // the camera's cache file is cleared

    // With a receipt present, the button opens the attachment viewer instead of the choice dialog.
    ed.findViewById(R.id.receiptButton).performClick();
    Intent view = shadowOf(ed).getNextStartedActivity();
    AttachmentViewerActivity viewer = Robolectric.buildActivity(AttachmentViewerActivity.class, view).setup().get();
    ImageViewTouch image = (ImageViewTouch) viewer.findViewById(R.id.attachViewer_ImageView);
    assertNotNull(image.getDrawable());
    long t0 = SystemClock.uptimeMillis();
    // Two down/up pairs 100 ms apart at (10,10) count as a double tap.
    for (int i = 0; i < 2; i++) { // double tap zooms in
      image.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 100 * i, MotionEvent.ACTION_DOWN, 10, 10, 0));
      image.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 100 * i + 10, MotionEvent.ACTION_UP, 10, 10, 0));
    }
    assertTrue(image.getScale() > 1);
    // Deleting from the viewer asks first, then closes the viewer and removes the attachment.
    shadowOf(viewer).clickMenuItem(R.id.attachmentviewer_action_delete);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(viewer.isFinishing());
    assertFalse(AttachmentStore.getInstance().hasAttachment(t.getGuid()));
  }

  @Test
  public void receiptPhotoPickedFromTheGalleryIsStored() throws Exception {
    DatabaseManager db = openMain();
    Transaction t = booked(db, "fuel", 60);
    BookingEditorActivity ed = editFromList("fuel");
    // No camera feature was set, so the button goes straight to the gallery pick intent.
    ed.findViewById(R.id.receiptButton).performClick(); // no camera: straight to the gallery
    Intent pick = shadowOf(ed).getNextStartedActivity();
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    File original = photo(ed, "gallery.png");
    Uri image = Uri.parse("content://gallery/images/7"); // a gallery app's answer
    // The gallery's content Uri is resolved to a file path through a cursor, which here gives the
    // test file's path for every column.
    shadowOf(ed.getContentResolver()).setCursor(image, new BaseCursor() {
      @Override public boolean moveToFirst() { return true; }
      @Override public int getColumnIndex(String column) { return 0; }
      @Override public String getString(int column) { return original.getPath(); }
      @Override public void close() { }
    });
    shadowOf(ed).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));

    assertTrue(AttachmentStore.getInstance().hasAttachment(t.getGuid()));
    // The picked file is copied, not moved, so the original stays where it was.
    assertTrue(original.exists()); // the user's own photo stays in the gallery
  }

  @Test
  public void previewBookingOpensReadOnly() {
    DatabaseManager db = openMain();
    // The booking starts in the next period, so it only shows up as a preview there.
    DateRange next = new DateRange(DateUtils.today(), Period.Month, AppSettings.getMonthStartOffset()).next();
    RecurringBooking gym = new RecurringBooking();
    gym.setValue(30);
    gym.setNote("gym");
    gym.setStartDate(next.getStart());
    gym.setCategory(db.getCategoryCache().getById(FOOD));
    db.getRecurringBookings().save(gym);
    // The data loader must first produce the preview bookings for that period.
    waitFor(() -> db.getDataLoader().getBookingsForPeriod(next).size() > 0);

    page(1, R.id.bookings_root_container);
    // The month selection screen reports its choice back as start and end milliseconds, which the
    // main screen uses to show the next period.
    main.onMenuItemSelected(0, menuItem(main, R.id.bookings_action_monthSelection));
    Intent months = shadowOf(main).getNextStartedActivity();
    shadowOf(main).receiveResult(months, Activity.RESULT_OK, new Intent()
        .putExtra("CURRENT_MONTH_START_EXTRA", next.getStart().getTime())
        .putExtra("CURRENT_MONTH_END_EXTRA", next.getEnd().getTime()));
    BookingEditorActivity ed = editFromList("gym");

    // A preview opens in Booking mode but read-only: a hint is shown, Save and Delete are hidden
    // and the fields are disabled.
    assertEquals(View.VISIBLE, ed.findViewById(R.id.previewHintTextView).getVisibility());
    assertFalse(menuItem(ed, R.id.bookingeditor_action_save).isVisible());
    assertFalse(menuItem(ed, R.id.bookingeditor_action_delete).isVisible());
    assertFalse(ed.findViewById(R.id.noteEditText).isEnabled());
    assertFalse(ed.findViewById(R.id.categoryPicker).isEnabled());
  }

  @Test
  public void openEndedTemplateStaysOpenEndedWhenTheEditorIsRecreated() {
    DatabaseManager db = openMain();
    RecurringBooking gym = new RecurringBooking();
    gym.setValue(30);
    gym.setStartDate(DateUtils.today());
    gym.setCategory(db.getCategoryCache().getById(FOOD));
    db.getRecurringBookings().save(gym);
    ListView templates = page(2, R.id.recurrings_root_container);
    // Without a note, the template's row is found by its category name.
    waitFor(() -> row(templates, "Food") >= 0);
    tapRow(templates, "Food");
    // The controller is kept so that the editor can be recreated below.
    ActivityController<BookingEditorActivity> ed = Robolectric.buildActivity(BookingEditorActivity.class,
        editorIntent(main, EditorMode.BookingTemplate)).setup();
    ed.recreate(); // as on turning the device
    // After recreation the end picker still shows Never, and Save stays off because nothing
    // changed.
    assertEquals(main.getString(R.string.LOC_Common_Never), text(ed.get(), R.id.recurringEndPicker));
    assertFalse(menuItem(ed.get(), R.id.bookingeditor_action_save).isEnabled());
  }

  @Test
  public void unpaidAppAtTheTrialLimitsShowsTheHintAndBooksNothing() throws Exception {
    DatabaseManager db = loaded();
    // Fills the month's trial quota with bookings dated today, before the main screen loads.
    for (int i = 0; i < AppSettings2.TRIAL_BOOKINGS_PER_MONTH; i++)
      booked(db, "b" + i, 1);
    shortcut(db);
    openMain();
    int count = db.getTransactionLedger().getTransactions().size();
    String limit = main.getString(R.string.LOC_Msg_TrialVersionBookingsLimit);

    main.findViewById(R.id.overviewExpenseButton).performClick();
    idle();
    assertEquals(limit, message());
    // The limit message takes the place of opening the editor.
    assertNull(shadowOf(main).getNextStartedActivity());
    // Applying a shortcut is refused with the same message and books nothing.
    shortcutBox().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertEquals(limit, message());
    assertEquals(count, db.getTransactionLedger().getTransactions().size());

    // Five attachments under random guids are enough for the receipt button to show the attachment
    // trial limit message.
    for (int i = 0; i < 5; i++)
      AttachmentStore.getInstance().saveAttachment(UUID.randomUUID(), photo(main, "p.png"));
    BookingEditorActivity ed = editFromList("b0");
    ed.findViewById(R.id.receiptButton).performClick();
    idle();
    assertEquals(ed.getString(R.string.LOC_IAP_AttachmentsExtension_TrialLimitMsg), message());
    assertNull(shadowOf(ed).getNextStartedActivity());

    // After AppSettings.setPaiPu(true), the receipt button goes to the gallery and the booking
    // limit no longer counts as reached.
    AppSettings.setPaiPu(true); // once bought, both limits are lifted
    ed.findViewById(R.id.receiptButton).performClick();
    assertEquals(Intent.ACTION_PICK, shadowOf(ed).getNextStartedActivity().getAction());
    assertFalse(AppSettings2.getInstance().isBookingLimitReached());
  }
}
