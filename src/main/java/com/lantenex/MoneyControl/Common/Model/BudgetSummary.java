package com.lantenex.MoneyControl.Common.Model;

/**
 * The figures of one budget period.
 * <ul>
 * <li>income, expense: bookings without a template; recurringIncome, recurringExpense: bookings
 * of recurring templates and their projections;</li>
 * <li>transferIn: transfers from an account outside the budget (flag 0, savings) into the budget,
 * i.e. savings drafts (withdrawn); transferOut: transfers from the budget to such an account,
 * i.e. savings deposits (added);</li>
 * <li>carryover: the results of the preceding periods.</li>
 * </ul>
 * budget = income + recurringIncome - recurringExpense + transferIn - transferOut is what is
 * available for the period's own expenses; total = remaining = net = budget - expense.
 * The "WithCarryover" figures add the carryover.
 */
public class BudgetSummary {
    private double income;
    private double expense;
    private double recurringIncome;
    private double recurringExpense;
    private double transferIn;
    private double transferOut;
    private double carryover;

    public static BudgetSummary create() {
        return new BudgetSummary();
    }

    public static BudgetSummary empty() {
        return create();
    }

    public static BudgetSummary copyOf(BudgetSummary other) {
        BudgetSummary result = new BudgetSummary();
        if (other != null) {
            result.income = other.income;
            result.expense = other.expense;
            result.recurringIncome = other.recurringIncome;
            result.recurringExpense = other.recurringExpense;
            result.transferIn = other.transferIn;
            result.transferOut = other.transferOut;
            result.carryover = other.carryover;
        }
        return result;
    }

    public double getIncome() {
        return income;
    }

    public void setIncome(double income) {
        this.income = income;
    }

    public double getExpense() {
        return expense;
    }

    public double getExpenses() {
        return getExpense();
    }

    public void setExpense(double expense) {
        this.expense = expense;
    }

    public double getRecurringIncome() {
        return recurringIncome;
    }

    public void setRecurringIncome(double recurringIncome) {
        this.recurringIncome = recurringIncome;
    }

    public double getRecurringExpense() {
        return recurringExpense;
    }

    public double getRecurringExpenses() {
        return getRecurringExpense();
    }

    public void setRecurringExpense(double recurringExpense) {
        this.recurringExpense = recurringExpense;
    }

    public double getTransferIn() {
        return transferIn;
    }

    public void setTransferIn(double transferIn) {
        this.transferIn = transferIn;
    }

    public double getTransferOut() {
        return transferOut;
    }

    public void setTransferOut(double transferOut) {
        this.transferOut = transferOut;
    }

    /** Savings deposits: money moved from the budget to a savings account (transferOut). */
    public double getSavingsDeposit() {
        return getTransferOut();
    }

    public double getSavingsDeposits() {
        return getTransferOut();
    }

    public double getSavingsAdded() {
        return getTransferOut();
    }

    public void setSavingsDeposit(double value) {
        setTransferOut(value);
    }

    /** Savings drafts: money taken from a savings account into the budget (transferIn). */
    public double getSavingsDraft() {
        return getTransferIn();
    }

    public double getSavingsDrafts() {
        return getTransferIn();
    }

    public double getSavingsWithdrawn() {
        return getTransferIn();
    }

    public void setSavingsDraft(double value) {
        setTransferIn(value);
    }

    public double getCarryover() {
        return carryover;
    }

    public double getCarriedOver() {
        return getCarryover();
    }

    public void setCarryover(double carryover) {
        this.carryover = carryover;
    }

    public void setCarriedOver(double carryover) {
        setCarryover(carryover);
    }

    public double getBudget() {
        return income + recurringIncome - recurringExpense + transferIn - transferOut;
    }

    public double getBudgetWithCarryover() {
        return getBudget() + carryover;
    }

    public double getTotal() {
        return getBudget() - expense;
    }

    public double getTotalWithCarryover() {
        return getTotal() + carryover;
    }

    public double getNet() {
        return getTotal();
    }

    public double getRemaining() {
        return getTotal();
    }

    public double getRemainingWithCarryover() {
        return getTotalWithCarryover();
    }
}
