package com.lantenex.MoneyControl;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.enums.DatabaseLoadState;
import com.lantenex.MoneyControl.Common.Model.enums.LoadState;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

/**
 * Runs each test on a fresh MoneyControlApp (Robolectric creates it from the manifest) and drops
 * the app's singletons afterwards, so the next test's app starts from scratch.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

  /** Idles the main looper until the condition holds (background AsyncTasks post back to it). */
  public static void waitFor(Callable<Boolean> condition) {
    long end = System.currentTimeMillis() + 20000;
    try {
      while (!condition.call()) {
        if (System.currentTimeMillis() > end)
          throw new AssertionError("timed out waiting");
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(5);
      }
    } catch (AssertionError e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits until the database and the bookings ledger are loaded. */
  public static DatabaseManager loaded() {
    waitFor(() -> DatabaseManager.peekInstance().getLoadState() == DatabaseLoadState.Loaded
        && DatabaseManager.peekInstance().getRecurringManager().getState() == LoadState.Loaded);
    return DatabaseManager.peekInstance();
  }

  @After
  public void resetSingletons() throws Exception {
    waitFor(() -> true);
    for (String name : new String[] {"com.lantenex.MoneyControl.Common.Model.DatabaseManager",
        "com.lantenex.MoneyControl.Common.Model.AttachmentStore",
        "com.lantenex.MoneyControl.Common.Model.WebAppSyncManager",
        "com.lantenex.MoneyControl.Common.Model.DropboxSync",
        "com.lantenex.MoneyControl.Common.preferences.AppSettings2",
        "com.lantenex.MoneyControl.Utils.PasscodeLock.PasscodeManager",
        "de.greenrobot.event.EventBus"}) {
      for (Field field : Class.forName(name).getDeclaredFields()) {
        if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
            && field.getType().getName().equals(name)) {
          field.setAccessible(true);
          field.set(null, null);
        }
      }
    }
    // AppSettings.init keeps the first app's preferences; the next app must read its own.
    for (String name : new String[] {"appContext", "preferences"}) {
      Field field = AppSettings.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, null);
    }
  }
}
