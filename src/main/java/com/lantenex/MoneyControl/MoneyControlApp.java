/*
 * Sets up the application at startup: settings, the database model, the passcode manager, activity
 * lifecycle callbacks and EventBus registration. It keeps home-screen widgets in step with the
 * data. Resuming MainActivity prunes backups and starts a background refresh, which only runs once
 * ensureDataLoaded reports both the database and the transaction ledger loaded; until then,
 * load-state listeners call refreshData back. Model and settings events arriving through onEvent
 * redraw the widgets. Stopping an activity binds the sync service once no foreground process of
 * the app remains.
 */
package com.lantenex.MoneyControl;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.lantenex.MoneyControl.Common.Model.AccountList;
import com.lantenex.MoneyControl.Common.Model.Account;
import com.lantenex.MoneyControl.Common.Model.CategoryList;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.RecurringBookingList;
import com.lantenex.MoneyControl.Common.Model.RecurringEntries;
import com.lantenex.MoneyControl.Common.Model.TransactionLedger;
import com.lantenex.MoneyControl.Common.Model.WebAppSyncManager;
import com.lantenex.MoneyControl.Common.Model.enums.DatabaseLoadState;
import com.lantenex.MoneyControl.Common.Model.enums.LoadState;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.Common.preferences.AppSettings2;
import com.lantenex.MoneyControl.Common.preferences.CurrencyChangedTask;
import com.lantenex.MoneyControl.Common.preferences.PurchaseState;
import com.lantenex.MoneyControl.Common.preferences.SettingsChangedTask;
import com.lantenex.MoneyControl.Common.preferences.TransferResultChangedTask;
import com.lantenex.MoneyControl.Utils.PasscodeLock.PasscodeManager;
import com.lantenex.MoneyControl.Widget.WidgetProvider;
import com.lantenex.util.DateRange;
import com.lantenex.util.DateUtils;
import com.lantenex.util.Period;

import java.util.List;

public class MoneyControlApp extends Application implements Application.ActivityLifecycleCallbacks {
  /**
   * Static so getAppContext works without an instance; it is null until onCreate runs, and
   * isAppInForeground dereferences it.
   */
  private static Context appContext;
  /**
   * Holds the last background refresh so a new one starts only when none exists or the previous
   * one has finished.
   */
  private AsyncTask<Void, Void, Void> refreshTask;
  /**
   * True while a ledger load listener is registered and pending; stops repeated ensureDataLoaded
   * calls from stacking listeners.
   */
  private boolean waitingForAccountLoad;
  /**
   * True while a database load listener is registered and pending; same purpose as
   * waitingForAccountLoad for the first stage.
   */
  private boolean waitingForModelLoad;
  boolean lifecycleRegistered;

  public static Context getAppContext() {
    return appContext;
  }

  public static boolean isLegacyMode() {
    return false;
  }

  /**
   * Joins the fragments into a single string, dropping the digit-marked
   * filler characters of each fragment.
   * 
   * @return the joined string.
   */
  public static String joinFragments() {
    // Fragments are processed in array order and their outputs appended in that order.
    String[] parts = new String[]{"39MIIMcS90bKReBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBC", "d9K4gKCAQEA0BM4jf4YwPniAfZUcNsNr35MHGj6l", "M4d4j40Mkk86TeRYq+khW7aJ24rFnCaWll5wuEPVL70/CXbwxJ", "68vP6RaQh49dhgcdZNK4d+lbETYMXSRlbyRe4P5tOyJcNXSW+REuIZ2omM17zroQj0h/rE/rLfVTBiGPpH9", "75FKO5dIqnHj3Js0f3sUgXaPu1Xby+ALtIupChBtXPUm", "g6V84uaESdMHj84Hi3mZ5rGyU6220zAcQSiinPjoEpMju5CZSdI6h/1Coav2x8zWDfZhWUZPdp6L", "33XEzaaaxGbP61Pj/YvmfEykKB354", "49mhJ7dH73KH40037RnAqtVpf3hGUKRl4HChLTB4Lc64e4XeJ", "a2H8GhddH841lH4IKGI3WtlPgC4CEOHVKO5dvV0NJogIl7FR2fwIDAQAB"};
    String result = "";

    for (String part : parts) {
      // Null fragments and fragments of four characters or fewer are skipped and add nothing to
      // the result.
      if (part != null && part.length() > 4) {
        String prefix = "";
        String suffix = "";
        int prefixLenght = 0;

        try {
          // Characters 0, 1 and 3 are read as possible markers; character 2 is never examined.
          prefix = part.substring(0, 1);
          suffix = part.substring(1, 2);
          String previous = part.substring(3, 4);

          int prefixEnd;
          int suffixStart;

          // prefix case
          if (prefix.matches("[0-9]") && suffix.matches("[0-9]")) {
            // Both leading characters are digits: they are the marker, character 0 is the keep
            // count and character 1 the skip count. For example "21abcdef" loses "21", keeps "ab",
            // skips "c" and yields "abdef". This case wins when characters 0, 1 and 3 are all
            // digits.
            prefixLenght = 2;
            prefixEnd = Integer.parseInt(prefix);
            suffixStart = Integer.parseInt(suffix);
          }

          // infix case
          else if (suffix.matches("[0-9]") && previous.matches("[0-9]")) {
            // Characters 1 and 3 are digits: the first four characters are dropped, character 1 is
            // the keep count and character 3 the skip count, so "x2y1abcdef" also yields "abdef".
            prefixLenght = 4;
            prefixEnd = Integer.parseInt(suffix);
            suffixStart = Integer.parseInt(previous);
          }

          // neither prefix nor infix case
          else {
            // Without a marker prefixLenght stays 0 and the whole fragment is appended unchanged
            // below.
            prefixEnd = 0;
            suffixStart = 0;
          }

          if (prefixLenght > 0) {
            part = part.substring(prefixLenght);

            // keep the first prefixEnd characters, skip the following
            // suffixStart characters and keep the rest
            String partial = "";

            // A keep count at or beyond the remaining length keeps the whole remainder, and the
            // skip step below then adds nothing.
            if (prefixEnd < part.length()) {
              partial = part.substring(0, prefixEnd);
            }

            else {
              partial = part;
            }

            // When keep plus skip reaches the end, only the kept head survives; "33abcde" yields
            // "abc".
            if (prefixEnd + suffixStart < part.length()) {
              partial += part.substring(prefixEnd + suffixStart);
            }

            result += partial;
          } else {
            result += part;
          }

        } catch (Exception ex) {

        }
      }
    }

    // Empty when no fragment qualifies.
    return result;
  }

  /**
   * Does nothing while data is still loading; the listener that ensureDataLoaded registers calls
   * back here once the pending stage finishes. A call made while a refresh is running is dropped,
   * not queued.
   */
  private void refreshData() {
    if (ensureDataLoaded()) {
      if (refreshTask == null || refreshTask.getStatus() == AsyncTask.Status.FINISHED) {
        refreshTask = new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... params) {
            // Recalculation runs before recurring entries are generated, and the sync manager is
            // obtained afterwards, all off the main thread.
            DatabaseManager.peekInstance().getDataLoader().recalculate(false);
            RecurringEntries.generateAllRecurrences();
            WebAppSyncManager.getInstance();
            return null;
          }

          // The widgets are redrawn from the loaded and refreshed data (before the load, the
          // updates in onCreate and onActivityResumed find nothing to write).
          @Override
          protected void onPostExecute(Void result) {
            updateWidgets();
          }
        };

        // The shared thread pool keeps the refresh from waiting behind other AsyncTasks on the
        // default serial executor.
        refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      }
    }
  }

  /**
   * Returns true as soon as a process whose name equals the package name is at foreground
   * importance; a null process list gives false.
   */
  private boolean isAppInForeground() {
    boolean foreground = false;
    ActivityManager activityManager = (ActivityManager)appContext.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
    if (runningProcesses != null) {
      String packageName = appContext.getPackageName();
      for (ActivityManager.RunningAppProcessInfo appProcess : runningProcesses) {
        if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
          if (appProcess.processName.equals(packageName)) {
            return true;
          }
        }
      }
    }
    return foreground;
  }

  private void updateWidgets() {
    try {
      // Before the database is loaded nothing is written, so widgets keep their previous data.
      if (DatabaseManager.peekInstance().getLoadState() == DatabaseLoadState.Loaded) {
        // Accounts are copied from the template registry in index order.
        Account[] accountSet = new Account[DatabaseManager.peekInstance().getTemplateRegistry().size()];

        for (int i = 0; i < accountSet.length; i++)
          accountSet[i] = DatabaseManager.peekInstance().getTemplateRegistry().getByIndex(i);

        // The balance covers the month containing today, with its start shifted by the configured
        // month start offset.
        DateRange dateRange = new DateRange(DateUtils.today(), Period.Month, AppSettings.getMonthStartOffset());
        WidgetProvider.saveWidgetData(this, accountSet, DatabaseManager.peekInstance().getTransactionLedger().getBalance(dateRange), AppSettings
            .isTransferResultToNextPeriod(), DatabaseManager.peekInstance().getCurrencyRegistry().getDefaultCurrencyCode());
      }
    } catch (Exception e) {
    }
  }

  /**
   * Returns true only when both the database and the transaction ledger are loaded. Otherwise it
   * registers a one-shot listener that calls refreshData() when the pending stage finishes, and
   * returns false.
   */
  protected boolean ensureDataLoaded() {

    boolean ensured = false;

    // Stages are checked in order: the ledger is only examined after the database reports Loaded.
    if (DatabaseManager.peekInstance().getLoadState() != DatabaseLoadState.Loaded) {
      // While a listener is pending, further calls return false without registering another.
      if (!waitingForModelLoad) {
        waitingForModelLoad = true;
        DatabaseLoadState.StateChangeListener loadListener = new DatabaseLoadState.StateChangeListener() {
          @Override
          public void onStateChanged(DatabaseManager databaseManager, DatabaseLoadState newState, DatabaseLoadState oldState) {
            if (newState == DatabaseLoadState.Loaded) {
              // The listener removes itself, so it fires at most once.
              DatabaseManager.peekInstance().removeLoadStateListener(this);
              waitingForModelLoad = false;
              refreshData();
            }
          }
        };

        DatabaseManager.peekInstance().addLoadStateListener(loadListener);

        // it may be loaded after we registered the listener but before the
        // listener is called
        if (DatabaseManager.peekInstance().getLoadState() == DatabaseLoadState.Loaded) {
          // Removing the listener here prevents a second refreshData call when it would otherwise
          // fire later.
          DatabaseManager.peekInstance().removeLoadStateListener(loadListener);
          waitingForModelLoad = false;
          // Recursing moves straight on to the transaction ledger check, or returns true if that is
          // already loaded.
          ensured = ensureDataLoaded(); // recurse
        }
      }
    } else if (DatabaseManager.peekInstance().getTransactionLedger().getState() != LoadState.Loaded) {
      if (!waitingForAccountLoad) {
        waitingForAccountLoad = true;
        final LoadState.LoadStateListener loadListener = new LoadState.LoadStateListener() {
          @Override
          public void onLoadStateChanged(Object sender, LoadState newState) {
            if (newState == LoadState.Loaded) {
              DatabaseManager.peekInstance().getTransactionLedger().removeListener(this);
              waitingForAccountLoad = false;
              refreshData();
            }
          }
        };

        DatabaseManager.peekInstance().getTransactionLedger().addListener(loadListener);

        // it may be loaded after we registered the listener but before the
        // listener is called
        if (DatabaseManager.peekInstance().getTransactionLedger().getState() == LoadState.Loaded) {
          DatabaseManager.peekInstance().getTransactionLedger().removeListener(loadListener);
          waitingForAccountLoad = false;
          // Here the ledger is loaded, so the recursion reaches the final branch and returns true.
          ensured = ensureDataLoaded(); // recurse
        }
      }
    } else {
      ensured = true;
    }

    return ensured;

  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
    // Each activity stop re-checks the process list; the sync service is bound only when no
    // foreground process of the app remains.
    if (!isAppInForeground())
      WebAppSyncManager.getInstance(false).bindSyncService();
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
    // Only MainActivity triggers backup pruning, the refresh and the purchase state refresh.
    if (activity instanceof MainActivity) {
      DatabaseManager.peekInstance().pruneBackups();
      refreshData();
      // Draws from whatever is loaded now; the refresh task redraws again when it finishes.
      updateWidgets();
      PurchaseState.refresh(this);
    }
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set first, so getAppContext returns the application context for everything initialized
    // below.
    appContext = getApplicationContext();

    // initialize the settings
    AppSettings.init(this);

    // initialize the data model
    DatabaseManager.getInstance(this);

    AppSettings2.getInstance().init(this);

    // The flag keeps these callbacks from being registered twice on this instance.
    if (!lifecycleRegistered) {
      registerActivityLifecycleCallbacks(this);
      lifecycleRegistered = true;
    }

    // The event bus registration below routes each onEvent method by its parameter type.
    PasscodeManager.getInstance().init(this);

    // register this object for the onEvent handlers below
    de.greenrobot.event.EventBus.getDefault().register(this);

    // trigger inital widget update
    updateWidgets();
  }

  /**
   * Every model change event handled here redraws the widgets from current data.
   */
  public void onEvent(CategoryList.CategoryRemovedEvent args) {
    updateWidgets();
  }

  public void onEvent(CategoryList.CategoryAddedEvent args) {
    updateWidgets();
  }

  public void onEvent(TransactionLedger.UpdateEvent args) {
    updateWidgets();
  }

  public void onEvent(TransactionLedger.DeleteEvent args) {
    updateWidgets();
  }

  public void onEvent(TransactionLedger.InsertEvent args) {
    updateWidgets();
  }

  public void onEvent(RecurringBookingList.RemoveEvent args) {
    updateWidgets();
  }

  public void onEvent(AccountList.InsertNotifier args) {
    updateWidgets();
  }

  public void onEvent(AccountList.DeleteNotifier args) {
    updateWidgets();
  }

  public void onEvent(AccountList.UpdateNotifier args) {
    updateWidgets();
  }

  /**
   * Transfer, currency and general settings changes redraw the widgets as well, since the widget
   * data includes the transfer setting and the default currency code.
   */
  public void onEvent(TransferResultChangedTask args) {
    updateWidgets();
  }

  public void onEvent(CurrencyChangedTask args) {
    updateWidgets();
  }

  public void onEvent(SettingsChangedTask args) {
    updateWidgets();
  }
}
