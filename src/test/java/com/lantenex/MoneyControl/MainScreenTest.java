/*
 * Drives MainActivity under Robolectric and checks what its pager pages, budget dialog and two
 * drawers show for the seeded data. start sets up the activity and calls loaded() before
 * returning. page jumps the pager to an index and reads every shown text from the fragment tagged
 * "android:switcher:<pager id>:<index>", using texts to collect them depth first. frames advances
 * the main looper in 17 ms steps and draws the decor view after each step, so drawer animations
 * finish before a test reads the drawer state. One test holds back the background tasks started by
 * the application's onCreate, so that the screen resumes before the data load runs.
 */
package com.lantenex.MoneyControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lantenex.MoneyControl.Common.Model.Account;
import com.lantenex.MoneyControl.Common.preferences.BackupFiles;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MainScreenTest extends AppTestBase {

  /** The texts shown below a view (TextViews and Buttons that are on screen). */
  static List<String> texts(View view) {
    List<String> result = new ArrayList<>();
    // isShown is true only when the view and every ancestor are visible. Buttons are TextViews, so
    // their labels are collected too.
    if (view.isShown() && view instanceof TextView)
      result.add(((TextView) view).getText().toString());
    // Children are visited in index order, so the list follows the layout order. A hidden group is
    // still walked, but its descendants fail isShown and add nothing.
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        result.addAll(texts(((ViewGroup) view).getChildAt(i)));
    return result;
  }

  static MainActivity start() {
    // setup() takes the activity through create, start, postCreate, resume and visible. loaded()
    // is called afterwards and its result is dropped.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    loaded();
    return activity;
  }

  static List<String> page(MainActivity activity, int page) {
    ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page, false);
    waitFor(() -> true);
    // The tag follows the FragmentPagerAdapter naming scheme. Only pages the adapter has already
    // instantiated can be found; for any other page getView is called on null.
    return texts(activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView());
  }

  /** Draws the window for half a second of frames, as the screen would, so that animations run. */
  static void frames(Activity activity) {
    // A 1x1 bitmap is enough because only the drawing pass matters, not the pixels it produces.
    Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
    // 30 frames of 17 ms advance the clock by 510 ms, which is close to 60 frames per second.
    for (int i = 0; i < 30; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
      activity.getWindow().getDecorView().draw(canvas);
    }
  }

  @Test
  public void startShowsMonthBudgetWelcomeOnceAndEachPageItsSeededList() {
    MainActivity activity = start();
    List<String> overview = page(activity, 0);
    // The assertion message prints every collected text, so a failure shows what the overview page
    // held instead of the three amounts.
    assertTrue(overview.toString(), overview.containsAll(List.of(MoneyFormat.formatCurrency(1500),
        MoneyFormat.formatCurrency(-500), MoneyFormat.formatCurrency(1000))));

    AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.LOC_Msg_TrialVersionWelcome), shadowOf(welcome).getMessage().toString());
    // A second start must not show the welcome again, so the latest alert dialog has to remain the
    // very same object.
    start();
    assertSame(welcome, ShadowAlertDialog.getLatestAlertDialog());

    // the pages load their lists in the background
    waitFor(() -> page(activity, 1).containsAll(List.of("Wages", "Rent")));
    waitFor(() -> page(activity, 2).contains(activity.getString(R.string.first_recurring_hint)));
    waitFor(() -> page(activity, 3).containsAll(List.of("Cash", "Bank", "Credit card", MoneyFormat.formatCurrency(1000))));
  }

  @Test
  public void mainScreenResumedBeforeTheDatabaseHasLoadedMakesTheAutoBackupAndShowsTheBudget() throws Exception {
    // A new process whose database load has not run yet when MainActivity resumes.
    loaded();
    // resetSingletons followed by a fresh onCreate acts as a new process. Every Runnable handed to
    // the paused AsyncTask executor lands in held instead of running, so MainActivity is fully set
    // up before any of them runs.
    resetSingletons();
    List<Runnable> held = new ArrayList<>();
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    ((MoneyControlApp) RuntimeEnvironment.getApplication()).onCreate();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The executor is restored before the held tasks run, so any task they start runs normally.
    ShadowPausedAsyncTask.overrideExecutor(null);
    held.forEach(Runnable::run);
    loaded();
    // Exactly one file ending in .bak must be in the auto-backup directory once the held load and
    // the resume have both happened.
    assertEquals(1, BackupFiles.listFiles(BackupFiles.getAutoBackupDirectory(), ".bak").size());
    assertTrue(page(activity, 0).contains(MoneyFormat.formatCurrency(1500)));
  }

  @Test
  public void budgetButtonOpensTheMonthsBudgetDetails() {
    MainActivity activity = start();
    activity.findViewById(R.id.overviewBudgetButton).performClick();
    waitFor(() -> true);
    // The budget dialog is found by its fragment tag "budget". Income and total must both read
    // 1500.
    DialogFragment budget = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("budget");
    assertTrue(budget instanceof BudgetFragment);
    View view = budget.getView();
    assertEquals(MoneyFormat.formatCurrency(1500), ((TextView) view.findViewById(R.id.obiIncomeValueTextView)).getText().toString());
    assertEquals(MoneyFormat.formatCurrency(1500), ((TextView) view.findViewById(R.id.obiTotalValueTextView)).getText().toString());
  }

  @Test
  public void drawersOpenFromTheActionBarAndListTheirItems() {
    Account shortcut = new Account();
    shortcut.setName("Coffee");
    // A template Account named Coffee is saved before start, so the right drawer gets one shortcut
    // row.
    loaded().getTemplateRegistry().save(shortcut);
    MainActivity activity = start();
    DrawerLayout drawers = activity.findViewById(R.id.drawer_layout);

    // The home item of the action bar opens the left drawer. frames lets the open animation end
    // before isDrawerOpen is read.
    shadowOf(activity).clickMenuItem(android.R.id.home);
    frames(activity);
    assertTrue(drawers.isDrawerOpen(Gravity.LEFT));
    ListAdapter left = ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter();
    List<Object> items = new ArrayList<>();
    for (int i = 0; i < left.getCount(); i++)
      items.add(left.getItem(i));
    // The adapter's item objects themselves are compared, so they must equal these strings in
    // exactly this order.
    assertEquals(List.of("Web app", "Reports", "Settings", "Upgrades", "About MoneyControl", "Rate the app", "Support"), items);

    // Opening the shortcut drawer must also close the left one.
    shadowOf(activity).clickMenuItem(R.id.overview_action_shortcut);
    frames(activity);
    assertFalse(drawers.isDrawerOpen(Gravity.LEFT));
    assertTrue(drawers.isDrawerOpen(Gravity.RIGHT));
    assertTrue(texts(activity.findViewById(R.id.right_drawer)).containsAll(List.of("Shortcuts", "Coffee")));
  }

  @Test
  public void tapsOnTheShortcutDrawersHeaderAndFootersOpenNoShortcut() {
    Account shortcut = new Account();
    shortcut.setName("Coffee");
    loaded().getTemplateRegistry().save(shortcut);
    MainActivity activity = start();
    ListView drawer = activity.findViewById(R.id.right_drawer);
    // the "Shortcuts" header, the row of the add button and the hint below it
    for (int position : new int[] {0, drawer.getCount() - 2, drawer.getCount() - 1})
      drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
    waitFor(() -> true);
    assertNull(activity.getSupportFragmentManager().findFragmentByTag("shortcutbox"));
  }
}
