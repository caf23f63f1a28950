/*
 * Shows the income and expense chart for one month in a dialog-styled window that may rotate. The
 * month comes from the launcher's CURRENT_MONTH_START_EXTRA in milliseconds, or from today when
 * that extra is missing or not positive. It is widened to a month DateRange using the configured
 * month start offset. Search filters read from the same intent go to the chart fragment together
 * with that range.
 */
package com.lantenex.MoneyControl.UI.Charts;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lantenex.MoneyControl.BookingSearchDialog;
import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;
import com.lantenex.util.DateRange;
import com.lantenex.util.DateUtils;
import com.lantenex.util.Period;

import java.util.Date;

public class ChartsActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	MoneyFormat.setupDialogWindow(this, false, 75, 900, 0);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	
    	setContentView(R.layout.activity__charts);
        setTitle(R.string.LOC_Common_Charts);

        Intent launcher = getIntent();
        Date monthPeriod = null;
        
        // Zero doubles as "not given", since getLongExtra returns the default 0 when the extra is
        // absent.
        long periodStartMillis = 0;

        if (launcher != null)
        	periodStartMillis = launcher.getLongExtra("CURRENT_MONTH_START_EXTRA", 0);

        if (periodStartMillis > 0)
        	monthPeriod = new Date(periodStartMillis);
        else
        	monthPeriod = DateUtils.today();

        DateRange range = new DateRange(monthPeriod, Period.Month, AppSettings.getMonthStartOffset());

        // Built on every create, but only used when no saved state exists.
        IncomeExpenseChartFragment expenseChart = IncomeExpenseChartFragment.newInstance(range, BookingSearchDialog.readFromIntent(launcher));

    	// After a rotation the fragment manager restores the chart already added.
    	if (savedInstanceState == null)
	    	getSupportFragmentManager().beginTransaction()
		    	.add(R.id.chartsActivity_fragmentsContainer, expenseChart)
		    	.commit();
    }
}
