/*
 * Configuration screen shown for a newly placed widget, where the user chooses budget or shortcut
 * mode. The choice is stored per widget id in shared preferences, and WidgetProvider.updateWidget
 * reads it back through isBudgetShown. OK saves the choice, redraws the widget at once and
 * confirms placement, while cancel or back leaves the canceled result.
 */
package com.lantenex.MoneyControl.Widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.lantenex.MoneyControl.R;
import com.lantenex.util.LogHelper;

public class WidgetSettingsActivity extends Activity {

    /**
     * Stays invalid unless the launching intent carries a widget id.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    public static Boolean isBudgetShown(Context context, int appWidgetId) {
        return getWidgetFlag(context, appWidgetId, "_showBudget");
    }

    /**
     * Keys have the form MoneyControlWidget_id followed by the id and the key suffix; the OK
     * handler must build the same string. A widget with no stored value reads false, so it shows
     * shortcuts.
     */
    public static Boolean getWidgetFlag(Context context, int appWidgetId, String key) {
        SharedPreferences prefs = context.getSharedPreferences("com.lantenex.MoneyControl.WidgetSettings", Context.MODE_PRIVATE);
        return prefs.getBoolean("MoneyControlWidget_id" + appWidgetId + key, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogHelper.logChunked("WidgetSettingsActivity.onCreate");

        super.onCreate(savedInstanceState);
        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.widget__settings);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // If they gave us an intent without the widget id, just bail.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish() does not return from onCreate, so the views and listeners below are still
            // set up.
            finish();
        }
        final RadioButton budgetRadioButton = (RadioButton) findViewById(R.id.widgetSettings_budgetRadioButton);
        final RadioButton shortcutsRadioButton = (RadioButton) findViewById(R.id.widgetSettings_shortcutsRadioButton);
        // Budget mode is preselected here, though a widget with no saved choice reads as
        // shortcuts.
        budgetRadioButton.setChecked(true);
        shortcutsRadioButton.setChecked(false);
        findViewById(R.id.widgetSettings_cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.widgetSettings_okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = getSharedPreferences("com.lantenex.MoneyControl.WidgetSettings", Context.MODE_PRIVATE).edit();
                // commit writes synchronously, so the updateWidget call below already reads the
                // new choice.
                editor.putBoolean("MoneyControlWidget_id" + appWidgetId + "_showBudget", budgetRadioButton.isChecked());
                editor.commit();

                AppWidgetManager aWM = AppWidgetManager.getInstance(WidgetSettingsActivity.this);
                // Null options draw the widget at the default 4 columns until the host reports its
                // real size.
                WidgetProvider.updateWidget(WidgetSettingsActivity.this, aWM, appWidgetId, null);

                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // RESULT_OK with the widget id tells the host to keep the widget.
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });
    }
}
