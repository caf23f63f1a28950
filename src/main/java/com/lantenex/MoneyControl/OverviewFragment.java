/*
 * Shows the current month's budget state: a date headline, the budget, the expenses, the total and
 * the total per remaining day, and a progress bar, plus buttons for new bookings, the budget
 * detail dialog, purchase and a rate reminder. updateView does the work: it first waits for the
 * database and then the transaction ledger to load through one-shot listeners. Once both are
 * loaded it fetches a BudgetSummary for the month range and either writes the values or animates
 * them from the previous summary. The visible flag, the two waiting flags and the summary field
 * are shared between these calls. onCreateView must bind the views and set visible before any
 * refresh has an effect.
 */
package com.lantenex.MoneyControl;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lantenex.MoneyControl.Common.Model.BudgetSummary;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.enums.DatabaseLoadState;
import com.lantenex.MoneyControl.Common.Model.enums.LoadState;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.Common.preferences.AppSettings2;
import com.lantenex.MoneyControl.Common.preferences.PurchaseState;
import com.lantenex.MoneyControl.UI.Auxillary.BudgetProgressBar;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;
import com.lantenex.MoneyControl.UI.BookingEditor.BookingEditorLauncher;
import com.lantenex.MoneyControl.UI.BookingEditor.EditorMode;
import com.lantenex.MoneyControl.UI.Common.IAPActivity;
import com.lantenex.MoneyControl.UI.Common.RateReminderActivity;
import com.lantenex.util.DateRange;
import com.lantenex.util.DateUtils;
import com.lantenex.util.LogHelper;
import com.lantenex.util.Period;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class OverviewFragment extends Fragment implements View.OnClickListener, MainActivity.PageLifecycle
{
	private TextView    dateHeadline;
	private ProgressBar progressBar;
	private TextView    budgetValueText;
	private TextView    expenseValueText;
	private BudgetProgressBar budgetProgressBar;
	private TextView    totalValueText;
	private TextView    totalPerDayValueText;
	private TextView    totalPerDayLabel;
	private View        iapButton;
	private Button      rateReminderButton;
	/**
	 * Loaded once in onCreateView and replayed each time the rate reminder is found due.
	 */
	Animation           bounceAnimation;

	/**
	 * True while a ledger load listener is registered, so repeated updateView calls during loading
	 * register only one.
	 */
	private boolean     waitingForExpenses;
	/**
	 * Same guard as waitingForExpenses, but for the database load-state listener.
	 */
	private boolean     waitingForLoad;

	/**
	 * Last balance fetched from the loaded ledger. It stays null until the first load, and on
	 * later refreshes it becomes the starting point of the animation.
	 */
	BudgetSummary       summary;

	/**
	 * Set only while the views from onCreateView are bound. updateView and activate do nothing
	 * while it is false.
	 */
	protected boolean   visible = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without this the fragment's onCreateOptionsMenu is not called and the overview menu
		// items never appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		LogHelper.logChunked("OverviewFragment: onCreateOptionsMenu");

		inflater.inflate(R.menu.menu_main__overview, menu);
	}

	@Override
	public void activate()
	{
		// Before the views exist this does nothing; onCreateView performs the first refresh
		// itself.
		if (visible)
		{
			updateView();
			updateRateReminderVisibility();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View contentLayout = inflater.inflate(R.layout.fragment__main__overview, container, false);

		iapButton = contentLayout.findViewById(R.id.overviewIAPButton);
		iapButton.setOnClickListener(this);
		dateHeadline = (TextView) contentLayout.findViewById(R.id.dateHeadlineTextView);
		progressBar = (ProgressBar) contentLayout.findViewById(R.id.progressBar);
		budgetValueText = (TextView) contentLayout.findViewById(R.id.budgetValueTextView);
		expenseValueText = (TextView) contentLayout.findViewById(R.id.expenseValueTextView);
		budgetProgressBar = (BudgetProgressBar) contentLayout.findViewById(R.id.budgetProgressBar);
		totalValueText = (TextView) contentLayout.findViewById(R.id.totalValueTextView);
		totalPerDayValueText = (TextView) contentLayout.findViewById(R.id.totalPerDayValueTextView);
		totalPerDayLabel = (TextView) contentLayout.findViewById(R.id.totalPerDayTextView);

		// The spinner stays visible until the ledger has loaded and a summary is fetched.
		progressBar.setIndeterminate(true);

		Button expenseButton = (Button) contentLayout.findViewById(R.id.overviewExpenseButton);
		expenseButton.setOnClickListener(this);

		Button incomeButton = (Button) contentLayout.findViewById(R.id.overviewIncomeButton);
		incomeButton.setOnClickListener(this);

		Button budgetButton = (Button)contentLayout.findViewById(R.id.overviewBudgetButton);
		budgetButton.setOnClickListener(this);

		// Starting values for the bar until updateView supplies the budget and total.
		budgetProgressBar.setValues(0, 100, 0);

		rateReminderButton = (Button) contentLayout.findViewById(R.id.rateReminderButton);
		rateReminderButton.setOnClickListener(this);
		// INVISIBLE rather than GONE keeps the button's space in the layout, so the screen does
		// not shift when the reminder appears.
		rateReminderButton.setVisibility(View.INVISIBLE);

		bounceAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.bounce);
		bounceAnimation.setInterpolator(new SpringInterpolator());
		// The bounce starts 500 ms after startAnimation is called.
		bounceAnimation.setStartOffset(500);

		// Must be set before the call below, because updateView returns at once while visible is
		// false.
		visible = true;

		updateView();

		return contentLayout;
	}

	/**
	 * No teardown here; a pending load listener stays registered until its load completes and then
	 * removes itself.
	 */
	@Override
	public void deactivate()
	{
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public final void onDestroyView()
	{
		super.onDestroyView();

		// Load listeners that fire after this point call updateView, which then returns without
		// touching the released views.
		visible = false;
	}

	/**
	 * Spring easing that starts at 0 and overshoots before settling at 1. At t=0 it gives 1*-1*1+1
	 * = 0. Near t=0.314, cos is about -1 and the decay is about 0.043, giving roughly 1.043. At
	 * t=1 the decay is about 0.00005, so the result is effectively 1.
	 */
	public class SpringInterpolator implements Interpolator
	{
		/*
		 Functions used are Exponential Decay and cosine wave - exp(-t/.1)*-1*cos(20*t)+1
		 The exponential decay over time provides the decay, the cosine wave provides the spring effect
		 Exp Decay gets calculated e^(-t/.1) where .1 is a damping constant
		*/
		@Override
		public float getInterpolation(float t)
		{
			double tmpDamping = .1;
			double tmpTotalTime = 1;
			double tmpCosScale = 20 * tmpTotalTime;

			// Get the current value for our exponential decay
			double tmpDecayValue = Math.pow(Math.E, -t / tmpDamping);

			// Present Cos wave
			double tmpCosVal = Math.cos(tmpCosScale * t);

			return (float) (tmpDecayValue * -1 * tmpCosVal + 1);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Dispatches on view id; all five clickable views bound in onCreateView share this one
		// listener.
		int id = v.getId();

		if (id == R.id.overviewIAPButton)
		{
			startActivity(new Intent(getActivity(), IAPActivity.class));
		}
		else if (id == R.id.overviewBudgetButton)
		{
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			// Opens the budget breakdown as a dialog fragment under the tag "budget".
			new BudgetFragment().show(transaction, "budget");
		}
		else if (id == R.id.overviewExpenseButton)
		{
			BookingEditorLauncher launcher = new BookingEditorLauncher();
			// The expense and income buttons differ only in the editor mode passed to the
			// launcher.
			launcher.startEditor(getActivity(), EditorMode.NewExpense, null);
		}
		else if (id == R.id.overviewIncomeButton)
		{
			BookingEditorLauncher launcher = new BookingEditorLauncher();
			launcher.startEditor(getActivity(), EditorMode.NewIncome, null);
		}
		else if (id == R.id.rateReminderButton)
		{
			startActivity(new Intent(getActivity(), RateReminderActivity.class));
		}
	}

	public void updateView()
	{
		BudgetSummary oldSummary = null;

		if (visible == false) return;

		// The purchase button is hidden once the purchase is recorded and shown again otherwise,
		// on every refresh.
		iapButton.setVisibility(AppSettings2.getInstance().isPurchased() ? View.GONE : View.VISIBLE);

		DateRange range = new DateRange(DateUtils.now(), Period.Month, AppSettings.getMonthStartOffset());

		// With a start offset the period crosses a month boundary, so both ends are shown as day
		// and short month. Without an offset only the start month's full name and year are shown.
		if (AppSettings.getMonthStartOffset() > 0)
		{
			SimpleDateFormat df = new SimpleDateFormat("dd.MMM", Locale.getDefault());

			dateHeadline.setText(df.format(range.getStart()) + " - " + df.format(range.getEnd()));
		}
		else
		{
			SimpleDateFormat df = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

			dateHeadline.setText(df.format(range.getStart()));
		}

		// Clamped to at least 1 so the per-day division below never divides by zero. For example,
		// 5 days left gives 5, and 0 on the period's last day gives 1.
		int remainingDays = Math.max(1, DateUtils.daysBetween(DateUtils.now(), range.getEnd()));

		// The singular day string is used only when remainingDays is exactly 1.
		totalPerDayLabel.setText(getString(R.string.LOC_Common_Total) + "/" + Integer.toString(remainingDays) + " " + (remainingDays > 1 ? getString(R.string.LOC_Common_Days) : getString(R.string.LOC_Common_Day)));

		// Database still loading: show the spinner and fall through to render the cached or empty
		// summary.
		if (DatabaseManager.peekInstance().getLoadState() != DatabaseLoadState.Loaded)
		{
			progressBar.setVisibility(View.VISIBLE);

			// Only the first call while loading registers a listener; later calls just re-render.
			if (waitingForLoad == false)
			{
				waitingForLoad = true;

				DatabaseLoadState.StateChangeListener listener = new DatabaseLoadState.StateChangeListener()
				{
					@Override
					public void onStateChanged(DatabaseManager sender, DatabaseLoadState newState, DatabaseLoadState oldState)
					{
						if (newState == DatabaseLoadState.Loaded)
						{
							// Removing itself before refreshing makes the listener fire its
							// refresh only once.
							DatabaseManager.peekInstance().removeLoadStateListener(this);

							waitingForLoad = false;

							updateView();
						}
					}
				};

				DatabaseManager.peekInstance().addLoadStateListener(listener);

				// Loading may have finished before the listener was registered
				if (DatabaseManager.peekInstance().getLoadState() == DatabaseLoadState.Loaded)
				{
					DatabaseManager.peekInstance().removeLoadStateListener(listener);

					waitingForLoad = false;

					updateView();

					// The recursive updateView already rendered the loaded state, so the rest of
					// this call must not render again.
					return;
				}
			}
		}
		else
		{
			if (DatabaseManager.peekInstance().getTransactionLedger().getState() == LoadState.Loaded)
			{
				// The previous summary is kept before fetching so the change can be animated; on
				// the first load it is null and the values are written directly.
				oldSummary = summary;
				summary = DatabaseManager.peekInstance().getTransactionLedger().getBalance(range);

				progressBar.setVisibility(View.GONE);

				updateRateReminderVisibility();
			}
			else
			{
				progressBar.setVisibility(View.VISIBLE);

				// Same register-once and re-check pattern as the database wait above, applied to
				// the transaction ledger.
				if (waitingForExpenses == false)
				{
					waitingForExpenses = true;

					LoadState.LoadStateListener listener = new LoadState.LoadStateListener()
					{
						@Override
						public void onLoadStateChanged(Object sender, LoadState newState)
						{
							if (newState == LoadState.Loaded)
							{
								DatabaseManager.peekInstance().getTransactionLedger().removeListener(this);

								waitingForExpenses = false;

								updateView();
							}
						}
					};

					DatabaseManager.peekInstance().getTransactionLedger().addListener(listener);

					// Loading may have finished before the listener was registered
					if (DatabaseManager.peekInstance().getTransactionLedger().getState() == LoadState.Loaded)
					{
						DatabaseManager.peekInstance().getTransactionLedger().removeListener(listener);

						waitingForExpenses = false;

						updateView();

						return;
					}
				}
			}
		}

		// This local shadows the field. While nothing has loaded yet, an empty summary is rendered
		// so the views still get values.
		BudgetSummary summary = this.summary != null ? this.summary : BudgetSummary.empty();

		// Only a refresh that fetched a new summary while an older one existed animates; the first
		// load and all loading states write directly.
		if (oldSummary != null)
		{
			animateSummary(oldSummary, summary, remainingDays);
		}
		else
		{
			// Show the resulting summary
			double totalExpense = AppSettings.isTransferResultToNextPeriod() ? summary.getTotalWithCarryover() : summary.getTotal();
			// Both the total and the budget switch to their carryover variants together, following
			// the transfer-to-next-period setting.
			double budget = AppSettings.isTransferResultToNextPeriod() ? summary.getBudgetWithCarryover() : summary.getBudget();

			MoneyFormat.showAmount(budget, budgetValueText, false, false);
			MoneyFormat.showAmount(summary.getExpense(), expenseValueText, true, false);
			MoneyFormat.showAmount(totalExpense, totalValueText, false, false);
			// The per-day value is clamped at zero. For example, 300 over 5 days shows 60, while
			// -30 over 3 days shows 0.
			MoneyFormat.showAmount(Math.max(0.0, totalExpense / remainingDays), totalPerDayValueText, false, false);

			budgetProgressBar.setValues(0, budget, totalExpense);
		}
	}

	private void updateRateReminderVisibility()
	{
		// When due, the button is shown and bounces; otherwise it becomes INVISIBLE again.
		if (PurchaseState.isRateReminderDue(getActivity()))
		{
			rateReminderButton.setVisibility(View.VISIBLE);
			rateReminderButton.startAnimation(bounceAnimation);
		}
		else
		{
			rateReminderButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Tweens the budget, expense, total and per-day values from oldSummary to newSummary over 2500
	 * ms after a 500 ms delay. Each frame computes old + (new - old) * fraction. For example, a
	 * budget going from 100 to 200 with fraction 0.9375 (the quart easing at half time) shows
	 * 193.75.
	 */
	private void animateSummary(BudgetSummary oldSummary, final BudgetSummary newSummary, final int remainingDays)
	{
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);

		animator.setInterpolator(new DecelerateQuartInterpolator());
		animator.setDuration(2500);
		animator.setStartDelay(500);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animator)
			{
				float relativeValue = (float)animator.getAnimatedValue();

				// The carryover setting is read again on every frame, so both summaries are always
				// compared in the same variant.
				double oldBudget = AppSettings.isTransferResultToNextPeriod() ? oldSummary.getBudgetWithCarryover() : oldSummary.getBudget();
				double newBudget = AppSettings.isTransferResultToNextPeriod() ? newSummary.getBudgetWithCarryover() : newSummary.getBudget();
				double currentBudget = oldBudget + ((newBudget - oldBudget) * relativeValue);

				MoneyFormat.showAmount(currentBudget, budgetValueText, false, false);

				MoneyFormat.showAmount(oldSummary.getExpense() + ((newSummary.getExpense() - oldSummary.getExpense()) * relativeValue), expenseValueText, true, false);

				double oldTotalExpense = AppSettings.isTransferResultToNextPeriod() ? oldSummary.getTotalWithCarryover() : oldSummary.getTotal();
				double newTotalExpense = AppSettings.isTransferResultToNextPeriod() ? newSummary.getTotalWithCarryover() : newSummary.getTotal();
				double currentTotalExpense = oldTotalExpense + ((newTotalExpense - oldTotalExpense) * relativeValue);

				MoneyFormat.showAmount(currentTotalExpense, totalValueText, false, false);

				MoneyFormat.showAmount(Math.max(0.0, currentTotalExpense / remainingDays), totalPerDayValueText, false, false);

				// The bar's maximum jumps to the new budget at once while only its filled value is
				// animated.
				budgetProgressBar.setValues(0, newBudget, currentTotalExpense);
			}
		});

		animator.start();
	}

	/**
	 * Quartic ease-out 1-(1-t)^4: t=0.5 gives 1-0.0625 = 0.9375, so most of the change happens
	 * early.
	 */
	public class DecelerateQuartInterpolator implements Interpolator
	{
		@Override
		public float getInterpolation(float t)
		{
			return (float)(1.0f - Math.pow((1.0f - t), 4));
		}
	}
}
