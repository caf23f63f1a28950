/*
 * Exercises the passcode feature through the settings screen and through the lock that appears
 * when the app returns to the foreground. enter types a code into the screen's android.R.id.edit
 * field and presses button1, while text reads the prompt from android.R.id.message. securityRows
 * reads the last settings section via SettingsTest.rows and drops its first row. leaveAndReturn
 * runs the pause-to-resume lifecycle that brings up the lock. The state lives in
 * PasscodeManager.getInstance().getStore(); tests both set it directly and check it after the UI
 * steps.
 */
package com.lantenex.MoneyControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lantenex.MoneyControl.UI.Settings.SettingsActivity;
import com.lantenex.MoneyControl.Utils.PasscodeLock.PasscodeManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class PasscodeTest extends AppTestBase {

  static void enter(View screen, String code) {
    ((EditText) screen.findViewById(android.R.id.edit)).setText(code);
    // button1 is the confirm button. The waitFor after it lets the screen handle the entry before
    // its prompt or toast is read.
    screen.findViewById(android.R.id.button1).performClick();
    waitFor(() -> true);
  }

  static String text(View screen) {
    return ((TextView) screen.findViewById(android.R.id.message)).getText().toString();
  }

  static List<String> securityRows(SettingsActivity settings) {
    ViewGroup sections = settings.findViewById(R.id.settings_listContainer);
    List<String> rows = SettingsTest.rows((ListView) sections.getChildAt(sections.getChildCount() - 1));
    // subList(1, …) drops the section's first row and keeps the actual security entries. It needs
    // at least one row, since subList(1, 0) throws.
    return rows.subList(1, rows.size());
  }

  static ActivityController<MainActivity> start() {
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    loaded();
    return main;
  }

  /** The app goes to the background and comes back to the foreground. */
  static void leaveAndReturn(ActivityController<MainActivity> main) {
    // This is the lifecycle a real trip to the background and back would produce. In the tests it
    // is what makes the lock dialog appear.
    main.pause().stop().restart().start().resume();
    waitFor(() -> true);
  }

  @Test
  public void createAsksTwiceAndRefusesTwoThatDiffer() {
    SettingsActivity settings = SettingsTest.openSettings(start().get()).get();
    // SettingsTest.open with 4 and 1 returns the passcode setup screen that enter and text work on
    // below.
    View setup = SettingsTest.open(settings, 4, 1);
    enter(setup, "1234");
    assertEquals("Repeat the passcode", text(setup));
    // A second entry that differs from the first shows a toast and restarts at the first prompt.
    // The store stays disabled throughout.
    enter(setup, "9999");
    assertEquals("The passcodes differ. Please try again.", ShadowToast.getTextOfLatestToast());
    assertEquals("Enter a new passcode", text(setup));
    assertFalse(PasscodeManager.getInstance().getStore().isEnabled());
    // Two equal entries set the passcode. The security rows then switch from a single set row to
    // change and remove.
    enter(setup, "1234");
    enter(setup, "1234");
    assertEquals("Passcode set", ShadowToast.getTextOfLatestToast());
    assertTrue(PasscodeManager.getInstance().getStore().check("1234"));
    assertEquals(List.of("Change passcode", "Remove passcode"), securityRows(settings));
  }

  @Test
  public void returningAppIsCoveredUntilTheRightCode() {
    ActivityController<MainActivity> main = start();
    // The passcode is written straight into the store, skipping the setup screen.
    PasscodeManager.getInstance().getStore().setPasscode("1234");
    leaveAndReturn(main);
    Dialog lock = ShadowDialog.getLatestDialog();
    View screen = lock.getWindow().getDecorView();
    // A non-floating window with FLAG_FULLSCREEN covers the whole activity, so nothing behind the
    // lock can be reached.
    assertTrue(lock.isShowing() && !lock.getWindow().isFloating());
    assertTrue((lock.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    // A wrong code updates the message and leaves the lock showing.
    enter(screen, "1111");
    assertEquals("Wrong passcode", text(screen));
    assertTrue(lock.isShowing());
    enter(screen, "1234");
    assertFalse(lock.isShowing());
  }

  @Test
  public void passcodeIsChangedAndRemovedFromSettings() {
    ActivityController<MainActivity> main = start();
    PasscodeManager.getInstance().getStore().setPasscode("1234");
    ActivityController<SettingsActivity> controller = SettingsTest.openSettings(main.get());
    SettingsActivity settings = controller.get();
    View setup = SettingsTest.open(settings, 4, 1);
    // With a code already set, the same setup screen replaces it after two equal entries, and the
    // old code no longer passes check.
    enter(setup, "5678");
    enter(setup, "5678");
    assertTrue(PasscodeManager.getInstance().getStore().check("5678"));
    assertFalse(PasscodeManager.getInstance().getStore().check("1234"));

    ViewGroup sections = settings.findViewById(R.id.settings_listContainer);
    ((ListView) sections.getChildAt(sections.getChildCount() - 1)).performItemClick(null, 2, 2);
    // The remove confirmation dialog must be accepted before the toast and the disabled store can
    // be observed.
    press(dialog(), AlertDialog.BUTTON_POSITIVE);
    assertEquals("Passcode removed", ShadowToast.getTextOfLatestToast());
    assertFalse(PasscodeManager.getInstance().getStore().isEnabled());
    assertEquals(List.of("Set passcode"), securityRows(settings));
    // The latest dialog is recorded before MainActivity returns. If it is still the same object
    // afterwards, no lock was shown after removal.
    Dialog before = ShadowDialog.getLatestDialog();
    // Settings is paused and stopped first, as it would be when the whole app leaves the
    // foreground.
    controller.pause().stop();
    leaveAndReturn(main);
    assertSame(before, ShadowDialog.getLatestDialog());
  }
}
