/*
 * Exercises the Settings screen as a user reaches it: from the main screen's drawer, then by
 * clicking a section row to load its page into the fragment container. Tests change values through
 * the page's widgets and then check the stored result in AppSettings or DatabaseManager. They also
 * check what the main screen or a new booking shows after back() returns to it. The field main is
 * set by openSettings() and read by back(), so a test calls them in that order. The static book()
 * and named() helpers are used by ReportsTest too.
 */
package com.lantenex.MoneyControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lantenex.MoneyControl.Common.Model.Category;
import com.lantenex.MoneyControl.Common.Model.CategoryList;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.Transaction;
import com.lantenex.MoneyControl.Common.preferences.BackupFiles;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.UI.Auxillary.BookingDetailPicker;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;
import com.lantenex.MoneyControl.UI.BookingEditor.BookingEditorActivity;
import com.lantenex.MoneyControl.UI.Settings.BookingDetailsFragment;
import com.lantenex.MoneyControl.UI.Settings.SettingsActivity;
import com.lantenex.util.CommonUtils;
import com.lantenex.util.DateRange;
import com.lantenex.util.DateUtils;
import com.lantenex.util.Period;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class SettingsTest extends AppTestBase {

  /**
   * Main screen controller kept so back() and the assertions can pause, resume and read it after
   * leaving the settings.
   */
  ActivityController<MainActivity> main;

  /** Starts the app and opens Settings from the drawer. */
  SettingsActivity openSettings() {
    loaded();
    main = Robolectric.buildActivity(MainActivity.class).setup();
    loaded();
    return openSettings(main.get()).get();
  }

  static ActivityController<SettingsActivity> openSettings(MainActivity main) {
    ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 2, 2);
    return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
  }

  /** Clicks a row of a settings section and returns the page it opens. */
  static View open(SettingsActivity settings, int section, int row) {
    ((ListView) ((ViewGroup) settings.findViewById(R.id.settings_listContainer)).getChildAt(section)).performItemClick(null, row, row);
    waitFor(() -> true);
    // section is the index of a ListView in the container. row counts the section's header as row
    // 0 (see the drawer test), so open(settings, 0, 2) opens Budget.
    return settings.getSupportFragmentManager().findFragmentById(R.id.settings_fragmentsContainer).getView();
  }

  /** Leaves the settings: the main screen comes back to the front. */
  void back(SettingsActivity settings) {
    // Finishing the settings and pausing and resuming main runs main's resume path, as when the
    // user comes back to it.
    settings.finish();
    main.pause().resume();
    waitFor(() -> true);
  }

  static List<String> rows(ListView list) {
    List<String> result = new ArrayList<>();
    ListAdapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      Object item = adapter.getItem(i);
      // Category rows give their name and other items their string form; a section's header view
      // row is included as well.
      result.add(item instanceof Category ? ((Category) item).getName() : String.valueOf(item));
    }
    return result;
  }

  @Test
  public void drawerOpensSettingsWithItsSections() {
    SettingsActivity settings = openSettings();
    ViewGroup sections = settings.findViewById(R.id.settings_listContainer);
    List<String> shown = new ArrayList<>();
    for (int i = 0; i < sections.getChildCount(); i++) {
      ListView section = (ListView) sections.getChildAt(i);
      // The header is read by building view 0 of the section's adapter; subList(1, …) then drops
      // it from the rows.
      shown.add(((TextView) ((HeaderViewListAdapter) section.getAdapter()).getView(0, null, section)).getText()
          + ": " + rows(section).subList(1, section.getAdapter().getCount()));
    }
    assertEquals(List.of("Basic settings: [Default values for entries, Budget]",
        "Entry details: [Currencies, Categories, Accounts, Persons, Groups]",
        "Synchronisation: [Web app, Dropbox]",
        "Export and backup: [Automatic backup, CSV export, Delete all data]",
        "Security: [Set passcode]"), shown);
  }

  @Test
  public void defaultValuesAreWhatANewBookingStartsWith() {
    // Persons are stored as Category objects in the person cache. Saving Ann here makes her row 1
    // of the person picker.
    Category ann = new Category();
    ann.setName("Ann");
    loaded().getPersonCache().save(ann);
    SettingsActivity settings = openSettings();
    View page = open(settings, 0, 1);
    for (int picker : new int[] {R.id.defaultsExpenseCategoryPicker, R.id.defaultsAccountPicker,
        R.id.defaultsPersonPicker, R.id.defaultsGroupPicker}) {
      page.findViewById(picker).performClick();
      // Choosing row 1 in each picker gives Food, Cash, Ann and Vacation, which the new expense
      // booking must start with.
      shadowOf(dialog()).clickOnItem(1);
    }
    back(settings);
    main.get().findViewById(R.id.overviewExpenseButton).performClick();
    BookingEditorActivity editor = Robolectric.buildActivity(BookingEditorActivity.class,
        shadowOf(main.get()).getNextStartedActivity()).setup().get();
    List<String> shown = new ArrayList<>();
    for (int picker : new int[] {R.id.categoryPicker, R.id.accountPicker, R.id.personPicker, R.id.groupPicker})
      shown.add(((BookingDetailPicker) editor.findViewById(picker)).getSelectionDetail().getName());
    assertEquals(List.of("Food", "Cash", "Ann", "Vacation"), shown);
  }

  @Test
  public void budgetSettingsAreStoredByRecalculateAndTheOverviewFollows() {
    DatabaseManager db = loaded();
    // Start of the month period with offset 14. One booking lands on that first day and another on
    // the day before, so only the first should count.
    Date start = new DateRange(DateUtils.today(), Period.Month, 14).getStart();
    book(30, start, named(db.getCategoryCache(), "Food"), null, null, "first day");
    book(4, DateUtils.addDays(start, -1), named(db.getCategoryCache(), "Food"), null, null, "day before");
    SettingsActivity settings = openSettings();
    // The recalculation replaces the data loader, so the test waits until the reference differs
    // from this one.
    Object model = db.getDataLoader();
    View page = open(settings, 0, 2);
    // The preview month count is displayed next to its seek bar. Progress 2 is then expected to
    // store 3 months.
    assertEquals("12", ((TextView) page.findViewById(R.id.budgetSettings_previewMonthTextView)).getText().toString());
    ((CheckBox) page.findViewById(R.id.budgetSettings_carrayoverCheckBox)).setChecked(false);
    ((SeekBar) page.findViewById(R.id.budgetSettings_previewSeekBar)).setProgress(2);
    ((SeekBar) page.findViewById(R.id.budgetSettings_monthStartSeeker)).setProgress(14);
    page.findViewById(R.id.budgetSettings_recalculateButton).performClick();
    waitFor(() -> db.getDataLoader() != model);
    assertFalse(AppSettings.isTransferResultToNextPeriod());
    assertEquals(3, AppSettings.getMaxProjectionsMonth());
    assertEquals(14, AppSettings.getMonthStartOffset());
    back(settings);
    // Advances the main looper four seconds so delayed work posted by the main screen runs before
    // it is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    String headline = ((TextView) main.get().findViewById(R.id.dateHeadlineTextView)).getText().toString();
    // Offset 14 makes periods run from the 15th to the 14th. The expense is the seeded Rent dated
    // today plus the 30 on the first day: -530.
    assertTrue(headline, headline.matches("15\\.\\S+ - 14\\.\\S+"));
    assertEquals(MoneyFormat.formatCurrency(-530), ((TextView) main.get().findViewById(R.id.expenseValueTextView)).getText().toString());
  }

  @Test
  public void chosenCurrencyFormatsTheAmounts() {
    SettingsActivity settings = openSettings();
    View page = open(settings, 1, 1);
    ListView list = page.findViewById(R.id.autobackupAutoListView);
    // The row is found by its text, so the assertions do not depend on where GBP sits in the
    // currency list.
    int pound = rows(list).indexOf("GBP - British Pound");
    list.performItemClick(null, pound, pound);
    assertEquals("British Pound", ((TextView) page.findViewById(R.id.currenySettingsInfoTextView)).getText().toString());
    assertEquals(pound, list.getCheckedItemPosition());
    back(settings);
    String budget = ((TextView) main.get().findViewById(R.id.budgetValueTextView)).getText().toString();
    assertTrue(budget, budget.contains(Currency.getInstance("GBP").getSymbol()) && budget.contains("1,500.00"));
  }

  @Test
  public void categoryIsAddedAndEditedWhileABlankNameKeepsSaveDisabled() {
    SettingsActivity settings = openSettings();
    View page = open(settings, 1, 2);
    page.findViewById(R.id.addBookingDetailButton).performClick();
    AlertDialog editor = dialog();
    EditText name = editor.findViewById(R.id.labelEditText);
    // A name of blanks only must keep Save disabled.
    name.setText("  ");
    assertFalse(editor.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    name.setText("Lottery");
    // The true flag radio makes the category an income, so it joins the income list after the
    // three seeded incomes.
    editor.findViewById(R.id.trueFlagRadioButton).performClick();
    ((ViewGroup) editor.findViewById(R.id.iconsContainer)).getChildAt(3).performClick();
    press(editor, AlertDialog.BUTTON_POSITIVE);
    ListView incomes = page.findViewById(R.id.secondaryListView);
    assertEquals(List.of("Wages", "Rental income", "Gifts received", "Lottery"), rows(incomes));
    Category saved = (Category) incomes.getAdapter().getItem(3);
    // Icon child 3 must map to entry 3 of the icon map's key list.
    assertEquals(DatabaseManager.getIconMap().keyList().get(3), saved.getIconGuid());

    // Clicking a saved row reopens the editor; the rename must reach both the list and the cache
    // entry with the same id.
    incomes.performItemClick(null, 3, 3);
    editor = dialog();
    ((EditText) editor.findViewById(R.id.labelEditText)).setText("Lotto");
    press(editor, AlertDialog.BUTTON_POSITIVE);
    assertEquals("Lotto", rows(incomes).get(3));
    assertEquals("Lotto", DatabaseManager.peekInstance().getCategoryCache().getById(saved.getId()).getName());
  }

  @Test
  public void detailIsDeletedOnlyAfterBothConfirmations() {
    SettingsActivity settings = openSettings();
    ListView groups = open(settings, 1, 5).findViewById(R.id.primaryListView);
    groups.performItemClick(null, 0, 0);
    // Two dialogs follow a row click. Answering negative on both keeps the group, while negative
    // on the first and positive on the second deletes it.
    press(dialog(), AlertDialog.BUTTON_NEGATIVE);
    press(dialog(), AlertDialog.BUTTON_NEGATIVE);
    assertEquals(List.of("Vacation", "Sports club"), rows(groups));
    groups.performItemClick(null, 0, 0);
    press(dialog(), AlertDialog.BUTTON_NEGATIVE);
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    assertEquals(List.of("Sports club"), rows(groups));
    assertEquals(1, DatabaseManager.peekInstance().getGroupCache().size());
  }

  @Test
  public void reorderedListIsKeptWhenLeavingThePage() {
    SettingsActivity settings = openSettings();
    ListView accounts = open(settings, 1, 3).findViewById(R.id.primaryListView);
    @SuppressWarnings("unchecked")
    ArrayAdapter<Category> adapter = (ArrayAdapter<Category>) accounts.getAdapter();
    // Moves Credit card from position 2 to the front in the adapter itself. Pressing back must
    // store that order, as read back from the account cache.
    Category card = adapter.getItem(2);
    adapter.remove(card);
    adapter.insert(card, 0);
    settings.onBackPressed();
    waitFor(() -> true);
    List<String> stored = new ArrayList<>();
    for (Category c : DatabaseManager.peekInstance().getAccountCache().getFiltered(false, 0))
      stored.add(c.getName());
    assertEquals(List.of("Credit card", "Cash", "Bank"), stored);
  }

  @Test
  public void accountsPageMenuOpensOnlyTheAccountSettings() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    loaded();
    ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3, false);
    waitFor(() -> true);
    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(activity).getOptionsMenu().findItem(R.id.accounts_action_settings));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertTrue(intent.getBooleanExtra("ACCOUNT_SETTINGS_ONLY_EXTRA", false));
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    View page = settings.getSupportFragmentManager().findFragmentById(R.id.settings_fragmentsContainer).getView();
    assertEquals(List.of("Cash", "Bank", "Credit card"), rows(page.findViewById(R.id.primaryListView)));
    assertEquals(List.of("Savings"), rows(page.findViewById(R.id.secondaryListView)));
    // In accounts only mode the section list is absent and the accounts page is loaded directly.
    assertNull(settings.findViewById(R.id.settings_listContainer));
  }

  @Test
  public void accountSettingsComeBackInANewProcess() throws Exception {
    loaded();
    Intent intent = new Intent().putExtra("ACCOUNT_SETTINGS_ONLY_EXTRA", true);
    Bundle state = new Bundle();
    // Saves the instance state and destroys the activity, as the system does before killing the
    // process.
    Robolectric.buildActivity(SettingsActivity.class, intent).setup().saveInstanceState(state).pause().stop().destroy();
    Field pending = BookingDetailsFragment.class.getDeclaredField("pendingDetailType");
    pending.setAccessible(true);
    // Clears the static that newInstance sets, so the recreated page must rebuild from the saved
    // state alone.
    pending.set(null, null); // the new process has not run newInstance
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup(state).get();
    View page = settings.getSupportFragmentManager().findFragmentById(R.id.settings_fragmentsContainer).getView();
    assertEquals(List.of("Cash", "Bank", "Credit card"), rows(page.findViewById(R.id.primaryListView)));
  }

  static Transaction book(double value, Date date, Category category, Category account, Category counterAccount, String note) {
    Transaction t = new Transaction();
    t.setValue(value);
    t.setDate(date);
    t.setCategory(category);
    t.setAccount(account);
    t.setCounterAccount(counterAccount);
    // The booking is a transfer exactly when a counter account is given.
    t.setTransfer(counterAccount != null);
    t.setNote(note);
    DatabaseManager.peekInstance().getTransactionLedger().saveTransaction(t);
    waitFor(() -> true);
    return t;
  }

  static Category named(CategoryList list, String name) {
    // Returns the first entry whose name matches exactly, or null when none does.
    for (Category c : list.getAll())
      if (c.getName().equals(name))
        return c;
    return null;
  }

  @Test
  public void dailyAutomaticBackupIsMadeOnResumeAndTheOldestArePruned() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    loaded();
    File dir = BackupFiles.getAutoBackupDirectory();
    for (int day = 1; day <= 6; day++) {
      File old = new File(dir, "old" + day + ".bak");
      // Six backups aged 1 to 6 days. The resume adds a new one, and pruning to 5 removes the two
      // oldest: 4 old + 1 new = 5.
      assertTrue(old.createNewFile() && old.setLastModified(System.currentTimeMillis() - day * 86400000L));
    }
    SettingsActivity settings = openSettings();
    main.pause().resume();
    assertEquals(5, BackupFiles.listFiles(dir, ".bak").size());
    assertFalse(new File(dir, "old5.bak").exists() || new File(dir, "old6.bak").exists());
    assertEquals(5, ((ListView) open(settings, 3, 1).findViewById(R.id.autobackupAutoListView)).getAdapter().getCount());
  }

  @Test
  public void restoredBackupBringsBackItsBookingsAndThePagesReload() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    SettingsActivity settings = openSettings();
    View page = open(settings, 3, 1);
    // Booked after the page opened, so only the manual backup made next holds it. Removing it
    // afterwards proves the restore brought it back.
    Transaction late = book(7, DateUtils.today(), null, null, null, "Late");
    page.findViewById(R.id.autobackupManuelButton).performClick();
    ListView manual = page.findViewById(R.id.autobackupManuelListView);
    assertEquals(1, manual.getAdapter().getCount());
    DatabaseManager.peekInstance().getTransactionLedger().removeTransaction(late);
    assertFalse(MainScreenTest.page(main.get(), 1).contains("Late"));
    manual.performItemClick(null, 0, 0);
    // Item 1 of the backup menu restores, and the confirmation's positive button starts it.
    shadowOf(dialog()).clickOnItem(1);
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    waitFor(() -> "Backup restored".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    loaded();
    assertEquals("Late", DatabaseManager.peekInstance().getTransactionLedger().getTransaction(late.getGuid()).getNote());
    back(settings);
    waitFor(() -> MainScreenTest.page(main.get(), 1).contains("Late"));
  }

  @Test
  public void backupThatIsNoMoneyControlDatabaseIsRefusedAndTheDataKept() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    SettingsActivity settings = openSettings();
    View page = open(settings, 3, 1);
    page.findViewById(R.id.autobackupManuelButton).performClick();
    ListView manual = page.findViewById(R.id.autobackupManuelListView);
    // Overwrites the backup with zero bytes. The restore must refuse it with the corrupted message
    // and leave the set of booking ids unchanged.
    Files.write(((File) manual.getAdapter().getItem(0)).toPath(), new byte[0]);
    Set<UUID> before = bookings();
    manual.performItemClick(null, 0, 0);
    shadowOf(dialog()).clickOnItem(1);
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    assertEquals(settings.getString(R.string.LOC_Msg_BackupCorruptedMsg), shadowOf(dialog()).getMessage().toString());
    assertEquals(before, bookings());
  }

  @Test
  public void backupIsSharedAndDeleted() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    SettingsActivity settings = openSettings();
    View page = open(settings, 3, 1);
    page.findViewById(R.id.autobackupManuelButton).performClick();
    ListView manual = page.findViewById(R.id.autobackupManuelListView);
    File backup = (File) manual.getAdapter().getItem(0);
    manual.performItemClick(null, 0, 0);
    // Item 0 shares the backup as a file URI and item 2 deletes it after a confirmation.
    shadowOf(dialog()).clickOnItem(0);
    Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Uri.parse("file://" + backup), share.getParcelableExtra(Intent.EXTRA_STREAM));
    manual.performItemClick(null, 0, 0);
    shadowOf(dialog()).clickOnItem(2);
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    assertFalse(backup.exists());
    assertEquals(0, manual.getAdapter().getCount());
  }

  @Test
  public void sliderAtZeroOffersToDeleteAllAutomaticBackups() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    loaded();
    SettingsActivity settings = openSettings();
    View page = open(settings, 3, 1);
    page.findViewById(R.id.autobackupManuelButton).performClick();
    ListView auto = page.findViewById(R.id.autobackupAutoListView);
    assertEquals(1, auto.getAdapter().getCount());
    SeekBar count = page.findViewById(R.id.autobackupCountSeekBar);
    // Progress is set to 1 in code and then moved to 0 by a key press, so the change reaches the
    // listener as a user change.
    count.setProgress(1);
    count.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
    assertEquals(0, AppSettings.getMaxAutoBackups());
    assertEquals("0", ((TextView) page.findViewById(R.id.autobackupCountTextView)).getText().toString());
    // Confirming deletes the automatic backups only; the manual one stays listed.
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    assertEquals(0, auto.getAdapter().getCount());
    assertEquals(1, ((ListView) page.findViewById(R.id.autobackupManuelListView)).getAdapter().getCount());
  }

  @Test
  public void sliderAtZeroWithoutStorageAsksNothing() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    SettingsActivity settings = openSettings();
    SeekBar count = open(settings, 3, 1).findViewById(R.id.autobackupCountSeekBar);
    count.setProgress(1);
    // Clears earlier dialogs so dialog() returning null proves no question was asked without
    // storage.
    ShadowAlertDialog.reset();
    count.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
    assertEquals(0, AppSettings.getMaxAutoBackups());
    assertNull(dialog());
  }

  @Test
  public void csvExportHoldsEveryBookingWithItsAmountThenOffersToShare() throws Exception {
    DatabaseManager db = loaded();
    book(12.5, DateUtils.today(), named(db.getCategoryCache(), "Food"), named(db.getAccountCache(), "Cash"), null, "lunch");
    // The note holds a quote and a semicolon, so its field must be quoted, with inner quotes
    // doubled.
    book(100, DateUtils.today(), null, named(db.getAccountCache(), "Bank"), named(db.getAccountCache(), "Savings"), "for \"rainy; days\"");
    SettingsActivity settings = openSettings();
    open(settings, 3, 2).findViewById(R.id.csvExport_ExportButton).performClick();
    waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
    Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("text/csv", share.getType());
    File csv = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    assertTrue(csv.getName(), csv.getName().matches("MoneyControl_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.csv"));
    byte[] bytes = Files.readAllBytes(csv.toPath());
    // The file starts with the UTF-8 byte order mark EF BB BF, and lines end with CRLF.
    assertEquals("efbbbf", String.format("%02x%02x%02x", bytes[0], bytes[1], bytes[2]));
    List<String> lines = new ArrayList<>(List.of(new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8).split("\r\n")));
    assertEquals(settings.getString(R.string.LOC_Common_CSVColumHeaders), lines.get(0));
    List<String> header = List.of(lines.remove(0).split(";"));
    // Every row ends with a separator, so the lunch row is found by its note followed by ";".
    String[] lunch = lines.stream().filter(line -> line.endsWith(";lunch;")).findFirst().get().split(";");
    assertEquals(header.size(), lunch.length);
    assertEquals(List.of("-12.50", "Food", "Cash", "lunch"), List.of(lunch[header.indexOf("Value")],
        lunch[header.indexOf("Category")], lunch[header.indexOf("Account")], lunch[header.indexOf("Note")]));
    String day = new SimpleDateFormat("dd.MM.yyyy").format(DateUtils.today()) + ";";
    String code = ";" + db.getCurrencyRegistry().getDefaultCurrencyCode() + ";";
    // Rows include the two seeded bookings. Expenses and the transfer are written as negative
    // amounts, and the transfer leaves its category empty.
    assertEquals(Set.of(day + "Income;1500.00" + code + "Wages;;Bank;;;Wages;", day + "Expense;-500.00" + code + "Rent;;Bank;;;Rent;",
        day + "Expense;-12.50" + code + "Food;;Cash;;;lunch;", day + "Transfer;-100.00" + code + ";;Bank;Savings;;\"for \"\"rainy; days\"\"\";"), Set.copyOf(lines));
  }

  @Test
  public void csvExportEndingAfterTheScreenTurnedShowsNothing() {
    loaded();
    main = Robolectric.buildActivity(MainActivity.class).setup();
    ActivityController<SettingsActivity> settings = openSettings(main.get());
    View page = open(settings.get(), 3, 2);
    List<Runnable> held = new ArrayList<>();
    // Holds the export's background work until the activity has been recreated, so it finishes
    // after its screen was replaced and must show no toast.
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    page.findViewById(R.id.csvExport_ExportButton).performClick();
    settings.recreate();
    ShadowPausedAsyncTask.overrideExecutor(null);
    held.forEach(Runnable::run);
    waitFor(() -> true);
    assertNull(ShadowToast.getLatestToast());
  }

  @Test
  public void deleteAllDataNeedsTheToggleAndAConfirmation() {
    SettingsActivity settings = openSettings();
    Transaction extra = book(9, DateUtils.today(), null, null, null, "extra");
    View page = open(settings, 3, 3);
    View delete = page.findViewById(R.id.deletedataButton);
    // The delete button stays disabled until the toggle is switched on.
    assertFalse(delete.isEnabled());
    page.findViewById(R.id.deletedataToggleButton).performClick();
    delete.performClick();
    // The confirmation's negative button is what deletes here; the activity then finishes.
    // Afterwards the extra booking is gone and 2 remain.
    press(dialog(), AlertDialog.BUTTON_NEGATIVE);
    waitFor(settings::isFinishing);
    assertNull(loaded().getTransactionLedger().getTransaction(extra.getGuid()));
    assertEquals(2, DatabaseManager.peekInstance().getTransactionLedger().getTransactions().size());
  }

  @Test
  public void aboutAndSupportOpenFromTheDrawer() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ListView drawer = activity.findViewById(R.id.left_drawer);
    // Drawer position 4 opens the about dialog and position 6 a mail intent, whose body ends with
    // the app's debug info.
    drawer.performItemClick(null, 4, 4);
    AlertDialog about = dialog();
    assertEquals(activity.getString(R.string.LOC_Common_AboutMoneyControl), shadowOf(about).getTitle().toString());
    assertTrue(shadowOf(about).getMessage().toString().startsWith(activity.getString(R.string.app_name)));
    drawer.performItemClick(null, 6, 6);
    Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("info@vendor.example", mail.getData().getSchemeSpecificPart());
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(CommonUtils.getDebugInfo(activity)));
  }
}
