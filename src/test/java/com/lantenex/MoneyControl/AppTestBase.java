package com.lantenex.MoneyControl;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.Transaction;
import com.lantenex.MoneyControl.Common.Model.enums.DatabaseLoadState;
import com.lantenex.MoneyControl.Common.Model.enums.LoadState;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.util.DateUtils;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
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
      // Idles first, so what is already posted (an event, a task's start) runs before the check.
      for (shadowOf(Looper.getMainLooper()).idle(); !condition.call(); shadowOf(Looper.getMainLooper()).idle()) {
        if (System.currentTimeMillis() > end)
          throw new AssertionError("timed out waiting");
        Thread.sleep(5);
      }
    } catch (AssertionError e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /** The dialog shown last, once what is posted has run. */
  static AlertDialog dialog() {
    waitFor(() -> true);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** Taps a dialog button and lets what it posts run. */
  static void press(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    waitFor(() -> true);
  }

  /** Taps the list row below the view whose item reads the text. */
  static void clickRow(View view, String text) {
    if (view instanceof ListView) {
      for (int i = 0; i < ((ListView) view).getCount(); i++)
        if (text.equals(String.valueOf(((ListView) view).getItemAtPosition(i))))
          ((ListView) view).performItemClick(null, i, 0);
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        clickRow(((ViewGroup) view).getChildAt(i), text);
    }
  }

  /** Waits until the database and the bookings ledger are loaded. */
  public static DatabaseManager loaded() {
    waitFor(() -> DatabaseManager.peekInstance().getLoadState() == DatabaseLoadState.Loaded
        && DatabaseManager.peekInstance().getTransactionLedger().getState() == LoadState.Loaded);
    return DatabaseManager.peekInstance();
  }

  /** Books a Food expense from Cash today through the ledger. */
  public static UUID book(String note) {
    Transaction t = new Transaction();
    t.setValue(12.5);
    t.setDate(DateUtils.today());
    t.setAccount(loaded().getAccountCache().getById(DataLayerTest.CASH));
    t.setCategory(loaded().getCategoryCache().getById(DataLayerTest.FOOD));
    t.setNote(note);
    loaded().getTransactionLedger().saveTransaction(t);
    waitFor(() -> true);
    return t.getGuid();
  }

  /** The guids of the bookings in the ledger. */
  public static Set<UUID> bookings() {
    Set<UUID> guids = new TreeSet<>();
    for (Transaction t : loaded().getTransactionLedger().getTransactions())
      guids.add(t.getGuid());
    return guids;
  }

  /**
   * Puts this app instance aside (its database files and settings) and starts another as the app does on launch: a
   * fresh one, or the one put aside before (other).
   */
  @SuppressWarnings("unchecked")
  public Object[] switchApp(Object[] other) throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    File db = app.getDatabasePath("MoneyControl.sqlite");
    resetSingletons();
    Object[] mine = {new HashMap<>(prefs.getAll()), Files.readAllBytes(db.toPath())};
    for (File f : db.getParentFile().listFiles())
      f.delete();
    SharedPreferences.Editor editor = prefs.edit().clear();
    if (other != null) {
      for (Map.Entry<String, ?> e : ((Map<String, ?>) other[0]).entrySet())
        if (e.getValue() instanceof Boolean)
          editor.putBoolean(e.getKey(), (Boolean) e.getValue());
        else if (e.getValue() instanceof Long)
          editor.putLong(e.getKey(), (Long) e.getValue());
        else if (e.getValue() instanceof Integer)
          editor.putInt(e.getKey(), (Integer) e.getValue());
        else
          editor.putString(e.getKey(), (String) e.getValue());
      Files.write(db.toPath(), (byte[]) other[1]);
    }
    editor.commit();
    ((MoneyControlApp) app).onCreate();
    loaded();
    return mine;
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
