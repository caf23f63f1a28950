/*
 * Renders the app's home-screen widgets from a JSON file kept in the app's files directory. The
 * main app calls saveWidgetData to write totals, shortcuts, currency and the carryover flag, then
 * broadcasts an update. onUpdate, option changes and a vendor resize broadcast all end in
 * updateWidget, which reads that file back through the load helpers and reads the per-widget mode
 * from WidgetSettingsActivity. Each widget shows either a budget summary with progress bars or a
 * row of shortcut buttons, sized from its reported minimum width. Every reader catches its own
 * errors and falls back to a default, so a missing or partial file still draws a widget.
 */
package com.lantenex.MoneyControl.Widget;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.lantenex.MoneyControl.Common.Model.Account;
import com.lantenex.MoneyControl.Common.Model.BudgetSummary;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.MainActivity;
import com.lantenex.MoneyControl.MoneyControlApp;
import com.lantenex.MoneyControl.R;
import com.lantenex.util.LogHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Bundle key under which updateWidget reads the minimum width; onUpdate assigns it again to
     * the same constant.
     */
    private static String minWidthKey = AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH;

    /**
     * Starts from a freshly created summary and copies each total from the file in turn. If the
     * file is missing or a key is absent, the exception stops the copying, so earlier fields keep
     * the file's values and later ones stay as created. The key names must match those written by
     * saveWidgetData, including "saveingsDraft".
     */
    public static BudgetSummary loadSummary() {
        BudgetSummary result = BudgetSummary.create();
        try {
            JSONObject jsonObject = readWidgetData();
            result.setIncome(jsonObject.getDouble("income"));
            result.setExpense(jsonObject.getDouble("expense"));
            result.setRecurringIncome(jsonObject.getDouble("recurringIncome"));
            result.setRecurringExpense(jsonObject.getDouble("recurringExpense"));
            result.setSavingsDeposit(jsonObject.getDouble("savingsDeposit"));
            result.setSavingsDraft(jsonObject.getDouble("saveingsDraft"));
            result.setCarryover(jsonObject.getDouble("carryover"));
        } catch (Exception e) {
        }
        return result;
    }

    // Writes the data shown by the widgets to a file and asks all widgets to update
    public static void saveWidgetData(Application application, Account[] shortcuts, BudgetSummary bs, boolean useCarryover, String currencyCode) {
        try {
            JSONObject jsonStrings = new JSONObject();
            jsonStrings.put("currencyCode", currencyCode);
            jsonStrings.put("useCarryover", new Boolean(useCarryover));
            // Shortcuts are stored in order, so a shortcut's array position becomes its button
            // index in the widget; with none, the key is left out and loadShortcuts returns an
            // empty array.
            if (shortcuts != null && shortcuts.length > 0) {
                JSONArray jsonShortcuts = new JSONArray();
                for (Account a : shortcuts) {
                    JSONObject jsonShortcut = new JSONObject();
                    jsonShortcut.put("name", a.getName());
                    jsonShortcut.put("guid", a.getGuid());
                    jsonShortcut.put("iconGUID", a.getIconGuid());
                    jsonShortcut.put("isExpense", a.isExpense());
                    jsonShortcuts.put(jsonShortcut);
                }
                jsonStrings.put("shortcuts", jsonShortcuts);
            }
            // Without a summary the totals are left out, and loadSummary then keeps the values the
            // summary was created with.
            if (bs != null) {
                jsonStrings.put("income", new Double(bs.getIncome()));
                jsonStrings.put("expense", new Double(bs.getExpense()));
                jsonStrings.put("recurringIncome", new Double(bs.getRecurringIncome()));
                jsonStrings.put("recurringExpense", new Double(bs.getRecurringExpense()));
                jsonStrings.put("savingsDeposit", new Double(bs.getSavingsDeposit()));
                jsonStrings.put("saveingsDraft", new Double(bs.getSavingsDraft()));
                jsonStrings.put("carryover", new Double(bs.getCarryover()));
            }
            File filesDir = MoneyControlApp.getAppContext().getFilesDir();
            File widgetData = new File(filesDir, "widgetData.json");
            // The file is replaced on each call; the writer is closed in finally even when writing
            // fails.
            FileWriter fileWriter = new FileWriter(widgetData.getAbsolutePath());
            try {
                fileWriter.write(jsonStrings.toString());
                fileWriter.flush();
            } finally {
                fileWriter.close();
            }

            //update the widgets
            AppWidgetManager aWM = AppWidgetManager.getInstance(application);
            ComponentName cn = new ComponentName(application, WidgetProvider.class);
            int[] widgetIds = aWM.getAppWidgetIds(cn);

            Intent updateIntent = new Intent(application, WidgetProvider.class);
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            application.sendBroadcast(updateIntent);
        } catch (Exception e) {
            // Any failure, in building the JSON, writing or broadcasting, is only printed, and if
            // it happens before the broadcast the widgets are not asked to redraw.
            e.printStackTrace();
        }
    }

    /**
     * The button index is both the position in loadShortcuts and the pending intent request code.
     * The button shows only if a shortcut exists at that index and it fits within maxShortcuts; a
     * slot that loadShortcuts left null (an entry that failed to parse) hides it.
     */
    private static void setShortcutButton(Context context, int button, int resourceId, int maxShortcuts, RemoteViews views, Shortcut[] shortcuts) {
        if ((views != null) && (shortcuts != null) && (context != null)) {
            if ((shortcuts.length > button) && (maxShortcuts > button) && (shortcuts[button] != null)) {
                views.setViewVisibility(resourceId, View.VISIBLE);
                String iconGUID = shortcuts[button].iconGUID;
                // UUID.fromString throws on a malformed icon id; that exception leaves this method
                // and ends updateWidget.
                int drawable = DatabaseManager.getIconResId(UUID.fromString(iconGUID));
                views.setImageViewResource(resourceId, drawable);
                // The background tells expense shortcuts apart from income ones.
                views.setInt(resourceId, "setBackgroundResource", shortcuts[button].isExpense ? R.drawable.drawable__mcexpense : R.drawable.drawable__mcincome);
                Intent i = new Intent(context, MainActivity.class);
                // Intent.filterEquals ignores extras, so a unique action per build makes each
                // intent distinct and the pending intent carries this shortcut's guid rather than
                // one from an earlier matching intent.
                i.setAction(Long.toString(System.currentTimeMillis()));
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("shortcutGuidID", shortcuts[button].guid);
                i.putExtra("is_widget_call", true);
                // the request code keeps the pending intents of the buttons apart
                views.setOnClickPendingIntent(resourceId, PendingIntent.getActivity(context, button, i, PendingIntent.FLAG_IMMUTABLE));
            } else {
                views.setViewVisibility(resourceId, View.GONE);
            }
        }
    }

    /**
     * Builds the whole RemoteViews for one widget and pushes it; the mode comes from the
     * per-widget setting and the size from newOptions.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Get the layout for the App Widget and attach an on-click listener
        // to the button
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget__content);
        // cols counts 70-unit columns, 4 when no options are passed. Otherwise the width plus 30
        // is divided by 70, so a minimum width of 250 gives 280 / 70 = 4 and 110 gives 140 / 70 =
        // 2.
        int cols = 4;
        int extra = 30;
        int size = 70;
        if (newOptions != null) {
            // Bundle.getInt returns 0 for a missing key, which passes the check and gives 30 / 70
            // = 0 columns.
            int minWidth = newOptions.getInt(minWidthKey);
            if (minWidth > -1) {
                minWidth += extra;
                cols = minWidth / size;
            }
        }
        // The mode is stored per widget id, so two placed widgets can show different content.
        boolean showBudget = WidgetSettingsActivity.isBudgetShown(context, appWidgetId);
        views.setViewVisibility(R.id.widget_budgetContainer, showBudget ? View.VISIBLE : View.GONE);
        // The budget text and separator need at least 2 columns, the progress bar at least 3.
        views.setViewVisibility(R.id.widget_budgetinfo, cols > 1 ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_separator, cols > 1 ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_budgetProgressBar, cols > 2 ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_shortcutsContainer, !showBudget ? View.VISIBLE : View.GONE);
        if (showBudget) {
            //show budget
            boolean carryOver = isCarryoverEnabled();
            BudgetSummary budgetSummary = loadSummary();
            double total = carryOver ? budgetSummary.getTotalWithCarryover() : budgetSummary.getTotal();
            double budget = carryOver ? budgetSummary.getBudgetWithCarryover() : budgetSummary.getBudget();

            String currencyCode = getCurrencyCode();
            NumberFormat nf = NumberFormat.getCurrencyInstance();
            // Currency.getInstance throws IllegalArgumentException for an unknown code; the
            // exception leaves updateWidget, and onUpdate's retry reads the same file.
            nf.setCurrency(Currency.getInstance(currencyCode));
            nf.setMaximumFractionDigits(2);
            nf.setMinimumFractionDigits(2);
            nf.setGroupingUsed(true);
            views.setTextViewText(R.id.widget_total, context.getString(R.string.LOC_Common_Total) + ": " + nf.format(total));

            // The progress fraction places total on the range from min(total, 0) up to budget.
            // Positive: total 250 with budget 1000 gives 250 / 1000 = 0.25. Negative: total -200
            // with budget 1000 gives (0 + 200) / 1200 ≈ 0.17. A span of zero or less gives a full
            // bar of 1.0.
            boolean positive = 0 <= total;
            double progress;
            double value;
            if (positive) {
                progress = total;
                value = 0;
            } else {
                progress = 0;
                value = total;
            }
            double span = budget - value;
            if (span > 0) {
                progress = progress - value;
                progress = progress / span;
            } else {
                progress = 1.0;

            }
            // Both bars get the same percentage, truncated by the int cast (0.17 becomes 16). Only
            // the bar matching the sign of total is visible; the other is INVISIBLE, so it still
            // keeps its space in the layout.
            views.setInt(R.id.widget_positiveBudgetProgressBar, "setProgress", (int) (progress * 100.0));
            views.setViewVisibility(R.id.widget_positiveBudgetProgressBar, positive ? View.VISIBLE : View.INVISIBLE);
            views.setInt(R.id.widget_nagativeBudgetProgressBar, "setProgress", (int) (progress * 100.0));
            views.setViewVisibility(R.id.widget_nagativeBudgetProgressBar, positive ? View.INVISIBLE : View.VISIBLE);

            // Opens the main activity with only the widget marker and no shortcut guid.
            Intent i = new Intent(context, MainActivity.class);
            i.putExtra("is_widget_call", true);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            views.setOnClickPendingIntent(R.id.widget_addButton, PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE));
        } else {
            //show shortcuts
            Shortcut[] shortcuts = loadShortcuts();
            // Turns columns into a button count, with each button taking 34 + 6 = 40 units. 4
            // columns give (280 - 30) / 40 = 6 buttons, 2 give 2, and 0 give 0 after truncation
            // toward zero. At most 10 are laid out whatever the result.
            cols = (cols * size - extra) / (34 + 6);
            // Each index must stay paired with its layout slot in order, since the index selects
            // the shortcut and the request code.
            setShortcutButton(context, 0, R.id.widget_shortcutButton1, cols, views, shortcuts);
            setShortcutButton(context, 1, R.id.widget_shortcutButton2, cols, views, shortcuts);
            setShortcutButton(context, 2, R.id.widget_shortcutButton3, cols, views, shortcuts);
            setShortcutButton(context, 3, R.id.widget_shortcutButton4, cols, views, shortcuts);
            setShortcutButton(context, 4, R.id.widget_shortcutButton5, cols, views, shortcuts);
            setShortcutButton(context, 5, R.id.widget_shortcutButton6, cols, views, shortcuts);
            setShortcutButton(context, 6, R.id.widget_shortcutButton7, cols, views, shortcuts);
            setShortcutButton(context, 7, R.id.widget_shortcutButton8, cols, views, shortcuts);
            setShortcutButton(context, 8, R.id.widget_shortcutButton9, cols, views, shortcuts);
            setShortcutButton(context, 9, R.id.widget_shortcutButton10, cols, views, shortcuts);

            // This checks the array length, so a non-empty array whose slots are all null still
            // hides the label.
            views.setViewVisibility(R.id.widget_noShortcutsLabel, shortcuts.length > 0 ? View.GONE : View.VISIBLE);
        }
        // Tell the AppWidgetManager to perform an update on the current app widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Handles a vendor resize broadcast by turning its cell spans into sizes at 74 per cell and
     * redrawing through onAppWidgetOptionsChanged. A width of 4 spans gives 296, so updateWidget
     * computes (296 + 30) / 70 = 4 columns. A missing extra reads as 0, and then the broadcast is
     * ignored.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void handleResize(Context context, Intent intent) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int widgetId = intent.getIntExtra("widgetId", 0);
        int spanX = intent.getIntExtra("widgetspanx", 0);
        int spanY = intent.getIntExtra("widgetspany", 0);
        if ((widgetId > 0) && (spanX > 0) && (spanY > 0)) {
            Bundle bundle = new Bundle();
            bundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, spanY * 74);
            bundle.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, spanX * 74);
            onAppWidgetOptionsChanged(context, widgetManager, widgetId, bundle);
        }
    }

    /**
     * Reads the flag written by saveWidgetData; false when the file or key is missing.
     */
    public static boolean isCarryoverEnabled() {
        boolean result = false;
        try {
            result = readWidgetData().getBoolean("useCarryover");
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Falls back to "EUR" when the file or key is missing.
     */
    public static String getCurrencyCode() {
        String result = "EUR";
        try {
            result = readWidgetData().getString("currencyCode");
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The array length follows the stored list, so indexes match button positions. An entry that
     * fails to parse throws out of the loop, leaving it and every later slot null; a missing list
     * gives an empty array.
     */
    public static Shortcut[] loadShortcuts() {
        Shortcut[] result = new Shortcut[0];
        try {
            JSONArray jsonArray = readWidgetData().getJSONArray("shortcuts");
            result = new Shortcut[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonShortcut = jsonArray.getJSONObject(i);
                String guidID = jsonShortcut.getString("guid");
                String name = jsonShortcut.getString("name");
                String iconGUID = jsonShortcut.getString("iconGUID");

                if ((guidID == null) || (name == null) || (iconGUID == null)) {
                    continue;
                }
                Shortcut shortcut = new Shortcut();
                shortcut.guid = guidID;
                shortcut.iconGUID = iconGUID;
                shortcut.name = name;
                shortcut.isExpense = jsonShortcut.getBoolean("isExpense");
                result[i] = shortcut;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Reads the file in one read of the size available() reports, decodes it as UTF-8 and parses
     * it. Returns null on any failure, for example before the app has first saved; each caller
     * then meets an exception on the null and uses its default.
     */
    private static JSONObject readWidgetData() {
        JSONObject jsonStrings = null;
        String jsonString = null;
        try {
            Context context = MoneyControlApp.getAppContext();
            File filesDir = context.getFilesDir();
            File widgetData = new File(filesDir, "widgetData.json");
            FileInputStream is = new FileInputStream(widgetData);
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            jsonString = new String(buffer, "UTF-8");

            if (jsonString != null) {
                jsonStrings = new JSONObject(jsonString);
            }
        } catch (Exception e) {
        }
        return jsonStrings;
    }

    /**
     * Redraws at the new size; handleResize also reaches this with a bundle it builds itself.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        LogHelper.logChunked("WidgetProvider.onAppWidgetOptionsChanged");
        updateWidget(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Intents with a null action are dropped without reaching the base class. The vendor resize
     * action is handled first. Every intent with an action, including the update broadcast from
     * saveWidgetData, then goes to the base class, which dispatches to onUpdate and the other
     * callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if ((intent != null) && (intent.getAction() != null)) {
            boolean samsungWidgetResizeCall = intent.getAction().contentEquals("com.sec.android.widgetapp.APPWIDGET_RESIZE");
            if (samsungWidgetResizeCall) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    this.handleResize(context, intent);
                }
            }
            super.onReceive(context, intent);
        }
    }

    /**
     * Redraws each listed widget. Options come from the manager so the layout matches the current
     * size, and they stay null if fetching them fails.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        LogHelper.logChunked("WidgetProvider.onUpdate");
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            Bundle options = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                    minWidthKey = AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH;
                }
            } catch (Exception ex) {
            }
            // Tell the AppWidgetManager to perform an update on the current app widget
            try {
                // Laid out at the widget's current size; without options at the default 4 columns.
                updateWidget(context, appWidgetManager, appWidgetId, options);
            } catch (Exception ex) {
                // Retried at the default size; if that fails as well, this widget keeps its last
                // drawing and the others are still updated.
                try {
                    updateWidget(context, appWidgetManager, appWidgetId, null);
                } catch (Exception retryEx) {
                }
            }
        }
    }
}
