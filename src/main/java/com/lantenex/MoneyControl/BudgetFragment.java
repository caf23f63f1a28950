/*
 * Shows a dialog with the budget breakdown for the current month: income, recurring income,
 * recurring expense, net savings, carryover and the resulting budget. All figures come from one
 * balance query against the transaction ledger in onCreateView, so the dialog does not refresh
 * while it is open.
 */
package com.lantenex.MoneyControl;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantenex.MoneyControl.Common.Model.BudgetSummary;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;
import com.lantenex.util.DateRange;
import com.lantenex.util.DateUtils;
import com.lantenex.util.Period;

public class BudgetFragment extends DialogFragment
{
	private TextView incomeText;
	private TextView recurringIncomeText;
	private TextView recurringExpenseText;
	private TextView savingsText;
	private TextView savingsLabelText;
	private TextView carryoverText;
	private TextView carryoverLabelText;
	private TextView totalText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View contentLayout = inflater.inflate(R.layout.fragment__main__overview_budget, container, false);

		getDialog().setTitle(getString(R.string.LOC_Common_Budget));

		incomeText = (TextView)contentLayout.findViewById(R.id.obiIncomeValueTextView);
		recurringIncomeText = (TextView)contentLayout.findViewById(R.id.obiRecurringIncomeValueTextView);
		recurringExpenseText = (TextView)contentLayout.findViewById(R.id.obiRecurringExpenseValueTextView);
		savingsText = (TextView)contentLayout.findViewById(R.id.obiSavingsValueTextView);
		savingsLabelText = (TextView)contentLayout.findViewById(R.id.obiSavingsTextView);
		carryoverText = (TextView)contentLayout.findViewById(R.id.obiCarryoverValueTextView);
		carryoverLabelText = (TextView)contentLayout.findViewById(R.id.obiCarryoverTextView);
		totalText = (TextView)contentLayout.findViewById(R.id.obiTotalValueTextView);

		// Month range that contains today, shifted by the configured month-start offset;
		// OverviewFragment builds the same range, so both screens sum the same period.
		DateRange range = new DateRange(DateUtils.now(), Period.Month, AppSettings.getMonthStartOffset());

		BudgetSummary summary = DatabaseManager.peekInstance().getTransactionLedger().getBalance(range);

		// Net savings is drafts minus deposits, e.g. 200 drafted and 50 deposited gives 150, while
		// 50 drafted and 200 deposited gives -150.
		double savings = summary.getSavingsDrafts() - summary.getSavingsDeposits();

		MoneyFormat.showAmount(summary.getIncome(), incomeText, false, false);
		MoneyFormat.showAmount(summary.getRecurringIncome(), recurringIncomeText, false, false);
		MoneyFormat.showAmount(summary.getRecurringExpense(), recurringExpenseText, true, false);
		MoneyFormat.showAmount(savings, savingsText, false, false);
		MoneyFormat.showAmount(summary.getCarryover(), carryoverText, false, false);
		// The total includes the carryover only when the transfer-to-next-period setting is on;
		// the carryover row below is shown under the same condition.
		MoneyFormat.showAmount(AppSettings.isTransferResultToNextPeriod() ? summary.getBudgetWithCarryover() : summary.getBudget(), totalText, false, true);

		// A zero or positive net is labelled as drafts and a negative one as a deposit, so the
		// sign of savings picks the caption.
		savingsLabelText.setText(savings >= 0 ? getString(R.string.LOC_BudgetInfo_SavingsDrafts) : getString(R.string.LOC_BudgetInfo_SavingsDeposit));
		// With the setting off, both the carryover value and its label are removed from the layout
		// (GONE), not just blanked.
		carryoverText.setVisibility(AppSettings.isTransferResultToNextPeriod() ? View.VISIBLE : View.GONE);
		carryoverLabelText.setVisibility(AppSettings.isTransferResultToNextPeriod() ? View.VISIBLE : View.GONE);

		return contentLayout;
	}
}
