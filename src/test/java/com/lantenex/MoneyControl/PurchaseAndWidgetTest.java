/*
 * Checks the purchase screen, the rate reminder and the home-screen widget through Robolectric
 * activities and shadows. nextStarted takes the next intent the application asked to start and
 * asserts its target class. open builds and sets up an activity for an intent, and tests chain the
 * two to follow a click into the screen it launches. Purchases are simulated by setting
 * AppSettings flags, and the reminder is made due by writing 0 as its next date. Widgets are
 * created through the shadow AppWidgetManager, sized with the min-width option, configured by
 * placeWidget, and read back from their current RemoteViews with widgetView. id resolves the
 * numbered per-product and per-button views by resource name.
 */
package com.lantenex.MoneyControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lantenex.MoneyControl.Common.Model.Account;
import com.lantenex.MoneyControl.Common.Model.Category;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.Transaction;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.Common.preferences.AppSettings2;
import com.lantenex.MoneyControl.Common.preferences.PurchaseState;
import com.lantenex.MoneyControl.UI.BookingEditor.BookingEditorActivity;
import com.lantenex.MoneyControl.UI.BookingEditor.EditorMode;
import com.lantenex.MoneyControl.UI.Common.IAPActivity;
import com.lantenex.MoneyControl.UI.Common.RateReminderActivity;
import com.lantenex.MoneyControl.Widget.WidgetProvider;
import com.lantenex.MoneyControl.Widget.WidgetSettingsActivity;
import com.lantenex.util.DateUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PurchaseAndWidgetTest extends AppTestBase {

  /**
   * The same Food category GUID that DataLayerTest uses, parsed once for the cache lookups.
   */
  static final UUID FOOD = UUID.fromString(DataLayerTest.FOOD);

  static Intent nextStarted(Class<? extends Activity> expected) {
    waitFor(() -> true);
    // getNextStartedActivity removes the intent from the shadow's queue, so successive calls see
    // successive starts. If nothing was started it returns null and the next line fails.
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(expected.getName(), intent.getComponent().getClassName());
    return intent;
  }

  static <T extends Activity> T open(Class<T> type, Intent intent) {
    T activity = Robolectric.buildActivity(type, intent).setup().get();
    waitFor(() -> true);
    return activity;
  }

  // Purchase screen

  @Test
  public void purchaseScreenFromDrawerShowsFiveProductsBoughtOnlyThroughTheStore() {
    MainActivity main = MainScreenTest.start();
    ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
    IAPActivity iap = open(IAPActivity.class, nextStarted(IAPActivity.class));
    // Each key forms view ids such as iap_<key>_priceinfo and iap_<key>_button.
    String[] products = {"aiob", "pu", "re", "iv", "sw"};
    for (String product : products) {
      TextView price = iap.findViewById(id("iap_" + product + "_priceinfo"));
      View button = iap.findViewById(id("iap_" + product + "_button"));
      assertEquals(iap.getString(R.string.LOC_IAP_BuyNow), price.getText().toString());
      // Clicking a buy button must leave it enabled and the price visible, and the purchase flags
      // checked next must all stay false.
      button.performClick();
      assertTrue(product, button.isEnabled() && price.getVisibility() == View.VISIBLE);
    }
    assertFalse(AppSettings2.getInstance().isFullVersion() || AppSettings2.getInstance().isPro()
        || AppSettings2.getInstance().isIvPurchased() || AppSettings2.getInstance().isSwPurchased());

    // After these two flags are set, a freshly opened screen must treat exactly pu and iv as
    // bought: disabled button and the already-purchased label. The other three stay buyable.
    AppSettings.setPaiPu(true);
    AppSettings.setPaiRecEx(true);
    iap = open(IAPActivity.class, new Intent(main, IAPActivity.class));
    for (String product : products) {
      boolean bought = product.equals("pu") || product.equals("iv");
      assertEquals(product, !bought, iap.findViewById(id("iap_" + product + "_button")).isEnabled());
      assertEquals(product, bought, iap.getString(R.string.LOC_IAP_AlreadyPurchased).equals(
          ((TextView) iap.findViewById(id("iap_" + product + "_buttonlabel"))).getText().toString()));
    }
  }

  @Test
  public void overviewBuyButtonOpensPurchaseAndHidesOncePurchased() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    loaded();
    View buy = controller.get().findViewById(R.id.overviewIAPButton);
    assertEquals(View.VISIBLE, buy.getVisibility());
    buy.performClick();
    nextStarted(IAPActivity.class);

    AppSettings.setPaiPu(true);
    // Pausing and resuming makes the overview read the purchase state again, which hides the buy
    // button.
    controller.pause().resume();
    waitFor(() -> true);
    assertEquals(View.GONE, buy.getVisibility());
  }

  // Rate reminder

  static void makeReminderDue() {
    // commit writes synchronously, so the next read of the preferences sees the change. A next
    // date of 0 is what makes the reminder due.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("RateReminder_NextDate", 0).commit();
  }

  @Test
  public void rateReminderButtonShowsWhenDueAndOpensTheReminder() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    loaded();
    View rate = controller.get().findViewById(R.id.rateReminderButton);
    // The button starts INVISIBLE rather than GONE, so its layout space is kept even while no
    // reminder is due.
    assertEquals(View.INVISIBLE, rate.getVisibility());

    makeReminderDue();
    controller.pause().resume();
    waitFor(() -> true);
    assertEquals(View.VISIBLE, rate.getVisibility());
    rate.performClick();
    nextStarted(RateReminderActivity.class);
    ((ListView) controller.get().findViewById(R.id.left_drawer)).performItemClick(null, 5, 5);
    nextStarted(RateReminderActivity.class);
  }

  @Test
  public void eachReminderAnswerIsStored() {
    makeReminderDue();
    RateReminderActivity reminder = open(RateReminderActivity.class, null);
    reminder.findViewById(R.id.reminder_feedbackButton).performClick();
    // The feedback button starts an intent that wraps another intent in EXTRA_INTENT, as a chooser
    // does. The wrapped intent holds the mail data that is checked.
    Intent mail = shadowOf(reminder).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("info@mail.example", mail.getData().getSchemeSpecificPart());
    // Sending feedback keeps the reminder open and still due.
    assertFalse(reminder.isFinishing());
    assertTrue(PurchaseState.isRateReminderDue(reminder));

    // Review later finishes the activity and stops the reminder from being due.
    reminder.findViewById(R.id.reminder_reviewLaterButton).performClick();
    assertTrue(reminder.isFinishing());
    assertFalse(PurchaseState.isRateReminderDue(reminder));

    makeReminderDue();
    reminder = open(RateReminderActivity.class, null);
    // The review button opens the store page for the app's package, then finishes the activity.
    reminder.findViewById(R.id.reminder_reviewButton).performClick();
    assertEquals("market://details?id=com.lantenex.MoneyControl", shadowOf(reminder).getNextStartedActivity().getDataString());
    assertTrue(reminder.isFinishing());
    assertFalse(PurchaseState.isRateReminderDue(reminder));

    // Clearing the stored answer alone is enough to make the reminder due again, so the dismiss
    // path can be tested.
    AppSettings.clearPaiRev();
    assertTrue(PurchaseState.isRateReminderDue(reminder));
    reminder = open(RateReminderActivity.class, null);
    reminder.findViewById(R.id.reminder_reviewDismissButton).performClick();
    assertTrue(reminder.isFinishing());
    assertFalse(PurchaseState.isRateReminderDue(reminder));
  }

  // Home-screen widget

  static AppWidgetManager widgets() {
    return AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
  }

  /** Places a widget 250 wide (its minimum, as the launcher tells) and configures it through its settings screen. */
  static int placeWidget(boolean budget) {
    // createWidget inflates the given layout for WidgetProvider and returns the new widget id.
    int id = shadowOf(widgets()).createWidget(WidgetProvider.class, R.layout.widget__content);
    // The 250 min width is set before configuration, so the settings screen works with the narrow
    // size.
    widgets().updateAppWidgetOptions(id, width(250));
    WidgetSettingsActivity settings = open(WidgetSettingsActivity.class,
        new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
    settings.findViewById(budget ? R.id.widgetSettings_budgetRadioButton : R.id.widgetSettings_shortcutsRadioButton).performClick();
    settings.findViewById(R.id.widgetSettings_okButton).performClick();
    // RESULT_OK together with finishing is what a launcher waits for before it keeps a configured
    // widget.
    assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    assertTrue(settings.isFinishing());
    return id;
  }

  static Bundle width(int minWidth) {
    Bundle options = new Bundle();
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
    return options;
  }

  static String widgetTotal(int id) {
    return ((TextView) widgetView(id, R.id.widget_total)).getText().toString();
  }

  static View widgetView(int id, int viewId) {
    // getViewFor returns the view built from the widget's latest RemoteViews, so reads reflect the
    // last update.
    return shadowOf(widgets()).getViewFor(id).findViewById(viewId);
  }

  static int id(String name) {
    // getIdentifier returns 0 for an unknown name. The findViewById calls that use it then return
    // null.
    return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.lantenex.MoneyControl");
  }

  @Test
  public void widgetSettingsChooseBudgetOrShortcuts() {
    MainScreenTest.start();
    int budget = placeWidget(true);
    assertEquals(View.VISIBLE, widgetView(budget, R.id.widget_budgetContainer).getVisibility());
    assertEquals(View.GONE, widgetView(budget, R.id.widget_shortcutsContainer).getVisibility());
    // The total is filled in asynchronously, hence waitFor. endsWith ignores any currency sign
    // placed before the number.
    waitFor(() -> widgetTotal(budget).endsWith("1,000.00"));

    int shortcuts = placeWidget(false);
    assertEquals(View.GONE, widgetView(shortcuts, R.id.widget_budgetContainer).getVisibility());
    // A shortcuts widget with no saved shortcuts shows its empty label.
    assertEquals(View.VISIBLE, widgetView(shortcuts, R.id.widget_noShortcutsLabel).getVisibility());
  }

  @Test
  public void dataChangesRedrawTheWidget() {
    MainScreenTest.start();
    DatabaseManager db = DatabaseManager.peekInstance();
    int budget = placeWidget(true);
    waitFor(() -> widgetTotal(budget).endsWith("1,000.00"));
    Transaction t = new Transaction();
    // An expense of 42.5 dated today in Food lowers the shown total from 1,000.00 to 957.50.
    t.setValue(42.5);
    t.setDate(DateUtils.today());
    t.setCategory(db.getCategoryCache().getById(FOOD));
    db.getTransactionLedger().saveTransaction(t);
    waitFor(() -> true);
    assertTrue(widgetTotal(budget).endsWith("957.50"));
  }

  @Test
  public void wideWidgetShowsUpToTenShortcutButtons() {
    DatabaseManager db = loaded();
    int widget = placeWidget(false);
    // Widening the widget to 500 gives room for the full row of buttons. Eleven shortcuts are
    // saved so that one is left over once the ten buttons are filled.
    widgets().updateAppWidgetOptions(widget, width(500));
    for (int i = 0; i < 11; i++) {
      Account shortcut = new Account();
      shortcut.setName("S" + i);
      shortcut.setSortOrder(i);
      db.getTemplateRegistry().save(shortcut);
    }
    waitFor(() -> true);
    for (int i = 1; i <= 10; i++)
      assertEquals("button " + i, View.VISIBLE, widgetView(widget, id("widget_shortcutButton" + i)).getVisibility());
    assertEquals(View.GONE, widgetView(widget, R.id.widget_noShortcutsLabel).getVisibility());
  }

  @Test
  public void shortcutWhoseCategoryHasNoIconLeavesTheWidgetDrawn() {
    DatabaseManager db = loaded();
    Category plain = new Category();
    plain.setName("Plain");
    db.getCategoryCache().save(plain);
    for (int i = 0; i < 2; i++) {
      Account shortcut = new Account();
      shortcut.setName("S" + i);
      shortcut.setSortOrder(i);
      // The first shortcut uses Food and the second uses the new Plain category, which never had
      // an icon set.
      shortcut.setCategory(i == 0 ? db.getCategoryCache().getById(FOOD) : plain);
      db.getTemplateRegistry().save(shortcut);
    }
    int widget = placeWidget(false);
    // The widget must still be drawn with the first button visible, while the second stays gone.
    assertEquals(View.VISIBLE, widgetView(widget, R.id.widget_shortcutButton1).getVisibility());
    assertEquals(View.GONE, widgetView(widget, R.id.widget_shortcutButton2).getVisibility());
  }

  @Test
  public void widgetButtonsOpenTheEditorAndTheShortcutForTheFullVersionOnly() {
    Account coffee = new Account();
    coffee.setName("Coffee");
    coffee.setCategory(loaded().getCategoryCache().getById(FOOD));
    DatabaseManager.peekInstance().getTemplateRegistry().save(coffee);
    int budget = placeWidget(true);
    int shortcuts = placeWidget(false);

    // The add button first reopens MainActivity, which in turn starts the editor in NewExpense
    // mode. The default of -1 makes a missing extra fail the comparison.
    widgetView(budget, R.id.widget_addButton).performClick();
    open(MainActivity.class, nextStarted(MainActivity.class));
    assertEquals(EditorMode.NewExpense.getValue(), nextStarted(BookingEditorActivity.class).getIntExtra("mode", -1));

    // In the trial, a shortcut button leads to a hint dialog, and its positive button opens the
    // purchase screen.
    widgetView(shortcuts, R.id.widget_shortcutButton1).performClick();
    Intent shortcut = nextStarted(MainActivity.class);
    open(MainActivity.class, shortcut);
    AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.LOC_ShortcutsWidgetTrialHint), shadowOf(hint).getMessage().toString());
    hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    nextStarted(IAPActivity.class);

    // After the pu purchase, the same shortcut intent must open the ShortcutDialog.
    AppSettings.setPaiPu(true);
    MainActivity main = open(MainActivity.class, shortcut);
    assertTrue(main.getSupportFragmentManager().findFragmentByTag("shortcutbox") instanceof ShortcutDialog);
  }

  @Test
  public void widgetShortcutOnAColdStartOpensOnceTheDataHasLoaded() throws Exception {
    Account coffee = new Account();
    coffee.setName("Coffee");
    loaded().getTemplateRegistry().save(coffee);
    AppSettings.setPaiPu(true);
    widgetView(placeWidget(false), R.id.widget_shortcutButton1).performClick();
    Intent shortcut = nextStarted(MainActivity.class);

    // A new process: the app starts its database load, which the test holds back while
    // MainActivity is created.
    resetSingletons();
    List<Runnable> held = new ArrayList<>();
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    ((MoneyControlApp) RuntimeEnvironment.getApplication()).onCreate();
    // Only create runs here, so the held load has not started. No shortcut dialog may exist yet.
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shortcut).create();
    assertNull(main.get().getSupportFragmentManager().findFragmentByTag("shortcutbox"));

    // The load runs; its states reach the app once the main looper goes on.
    ShadowPausedAsyncTask.overrideExecutor(null);
    held.forEach(Runnable::run);
    // The remaining lifecycle steps let the load's results reach the activity. The dialog is then
    // opened for the saved Coffee shortcut, which the GUID argument confirms.
    main.start().postCreate(null).resume().visible();
    waitFor(() -> main.get().getSupportFragmentManager().findFragmentByTag("shortcutbox") instanceof ShortcutDialog);
    assertEquals(coffee.getGuid().toString(),
        main.get().getSupportFragmentManager().findFragmentByTag("shortcutbox").getArguments().getString("shortcutGUID"));
  }
}
