/*
 * Holds the options for one report: the type, which dimensions are broken down, the chosen entity
 * or Any flag per dimension, expense versus income selection, and the date range. The constructor
 * sets defaults per type and precomputes four candidate ranges with labels: current period,
 * previous period, current year and previous year. It ends by selecting the current period.
 * useCurrentPeriod, usePreviousPeriod, useYear and usePreviousYear switch start and end between
 * those ranges, while setStart and setEnd set them directly.
 */
package com.lantenex.MoneyControl.UI.Reports;

import android.content.Context;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.Model.Category;
import com.lantenex.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ReportSettings states the parameters that will be used to generate reports.
 */
public class ReportSettings {
    private ReportsActivity.ReportType type;

    private boolean categoryBreakdown;
    private boolean accountBreakdown;
    private boolean personBreakdown;
    private boolean groupBreakdown;

    /**
     * Account, person and group entities share the Category type. The reports label a null
     * selection with the dimension's "none" text, for example General for categories.
     */
    private Category category;
    private Category account;
    private Category person;
    private Category group;

    private boolean anyCategory;
    private boolean anyAccount;
    private boolean anyPerson;
    private boolean anyGroup;

    private boolean incomeIncluded;
    private boolean expensesIncluded;

    private String title;

    private String currentLabel;
    private String previousLabel;
    private String yearLabel;
    private String previousYearLabel;

    /**
     * Candidate ranges, computed once in the constructor; start and end below point at one of
     * them.
     */
    private Date currentStart;
    private Date currentEnd;
    private Date previousStart;
    private Date previousEnd;
    private Date yearStart;
    private Date yearEnd;
    private Date previousYearStart;
    private Date previousYearEnd;

    private Date start;
    private Date end;

    public ReportSettings(Context context, ReportsActivity.ReportType type)
    {
        this.type = type;

        // Any type not listed here keeps title null and every flag false.
        switch(type)
        {
            // Accounts: account breakdown with any account, so every account qualifies.
            case Accounts:
                title = context.getString(R.string.LOC_Report_AccountReport);
                accountBreakdown = true;
                account = null;
                anyAccount = true;
                break;
            // Summary: expenses only, with all four breakdowns on and no Any flag set.
            case Summary:
                title = context.getString(R.string.LOC_Report_SummaryReport);
                expensesIncluded = true;
                incomeIncluded = false;
                categoryBreakdown = true;
                accountBreakdown = true;
                personBreakdown = true;
                groupBreakdown = true;
                break;
            // Development: no breakdown, but all four Any flags are on, so DevelopmentReport's
            // all-filters check lets every transaction through.
            case Development:
                title = context.getString(R.string.LOC_Report_DevelopmentReport);
                anyCategory = true;
                anyAccount = true;
                anyPerson = true;
                anyGroup = true;
                break;
            // Details: expenses only with no breakdown enabled, so DetailsReport sums nothing
            // until a caller turns one on.
            case Details:
                title = context.getString(R.string.LOC_Report_DetailReport);
                expensesIncluded = true;
                incomeIncluded = false;
                break;
        }

        // Set default report period.
        Date now = DateUtils.now();

        SimpleDateFormat short_sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
        SimpleDateFormat long_sdf = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

        if (type != ReportsActivity.ReportType.Development)
        {
            // For any day in a month, currentStart is that month's 1st and currentEnd is one month
            // later minus one day, which is the month's last day; the previous month is derived
            // the same way.
            currentStart = DateUtils.setDay(now, 1);
            currentEnd = DateUtils.addDays(DateUtils.addMonths(currentStart, 1), -1);

            previousStart = DateUtils.addMonths(currentStart, -1);
            previousEnd = DateUtils.addDays(DateUtils.addMonths(previousStart, 1), -1);

            currentLabel = long_sdf.format(currentStart);
            previousLabel = long_sdf.format(previousStart);
        }
        else
        {
            // Determine quarter.
            int quarter = (DateUtils.getMonth(now) - 1) / 3;

            currentStart = DateUtils.makeDate(DateUtils.getYear(now), quarter * 3 + 1, 1);
            currentEnd = DateUtils.addDays(DateUtils.addMonths(currentStart, 3), -1);

            previousStart = DateUtils.addMonths(currentStart, -3);
            previousEnd = DateUtils.addDays(DateUtils.addMonths(previousStart, 3), -1);

            currentLabel = String.format("Q%d %s", quarter + 1, short_sdf.format(currentStart));
            // The previous quarter's number equals the current index, except in the first quarter.
            // There it wraps to 4, and previousStart falls in the prior year, so the label shows
            // that year.
            previousLabel = String.format("Q%d %s", quarter > 0 ? quarter : 4, short_sdf.format(previousStart));
        }

        yearStart = DateUtils.makeDate(DateUtils.getYear(now), 1, 1);
        yearEnd = DateUtils.makeDate(DateUtils.getYear(now), 12, 31);

        previousYearStart = DateUtils.makeDate(DateUtils.getYear(now)-1, 1, 1);
        previousYearEnd = DateUtils.makeDate(DateUtils.getYear(now)-1, 12, 31);

        yearLabel = short_sdf.format(yearStart);
        previousYearLabel = short_sdf.format(previousYearStart);

        // New settings default to the current month, or to the current quarter for the development
        // type.
        useCurrentPeriod();
    }

    /**
     * Only start and end change; every label keeps the value set in the constructor.
     */
    public void useCurrentPeriod(){
        start = currentStart;
        end = currentEnd;
    }

    public void usePreviousPeriod(){
        start = previousStart;
        end = previousEnd;
    }

    public void useYear(){
        start = yearStart;
        end = yearEnd;
    }

    public void usePreviousYear(){
        start = previousYearStart;
        end = previousYearEnd;
    }

    public ReportsActivity.ReportType getType()
    {
        return type;
    }

    public boolean isSummaryReport(){
        return type == ReportsActivity.ReportType.Summary;
    }

    public boolean isDetailsReport(){
        return type == ReportsActivity.ReportType.Details;
    }

    public boolean isAccountsReport(){
        return type == ReportsActivity.ReportType.Accounts;
    }

    public boolean isDevelopmentReport(){
        return type == ReportsActivity.ReportType.Development;
    }

    public boolean isCategoryBreakdown() {
        return categoryBreakdown;
    }

    public void setCategoryBreakdown(boolean categoryBreakdown) {
        this.categoryBreakdown = categoryBreakdown;
    }

    public boolean isAccountBreakdown() {
        return accountBreakdown;
    }

    public void setAccountBreakdown(boolean accountBreakdown) {
        this.accountBreakdown = accountBreakdown;
    }

    public boolean isPersonBreakdown() {
        return personBreakdown;
    }

    public void setPersonBreakdown(boolean personBreakdown) {
        this.personBreakdown = personBreakdown;
    }

    public boolean isGroupBreakdown() {
        return groupBreakdown;
    }

    public void setGroupBreakdown(boolean groupBreakdown) {
        this.groupBreakdown = groupBreakdown;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Category getAccount() {
        return account;
    }

    public void setAccount(Category account) {
        this.account = account;
    }

    public Category getPerson() {
        return person;
    }

    public void setPerson(Category person) {
        this.person = person;
    }

    public Category getGroup() {
        return group;
    }

    public void setGroup(Category group) {
        this.group = group;
    }

    public boolean isAnyCategory() {
        return anyCategory;
    }

    public void setAnyCategory(boolean anyCategory) {
        this.anyCategory = anyCategory;
    }

    public boolean isAnyAccount() {
        return anyAccount;
    }

    public void setAnyAccount(boolean anyAccount) {
        this.anyAccount = anyAccount;
    }

    public boolean isAnyPerson() {
        return anyPerson;
    }

    public void setAnyPerson(boolean anyPerson) {
        this.anyPerson = anyPerson;
    }

    public boolean isAnyGroup() {
        return anyGroup;
    }

    public void setAnyGroup(boolean anyGroup) {
        this.anyGroup = anyGroup;
    }

    public boolean isIncomeIncluded() {
        return incomeIncluded;
    }

    public void setIncomeIncluded(boolean incomeIncluded) {
        this.incomeIncluded = incomeIncluded;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    /**
     * DetailsReport sums only expenses when this flag is set and only income when it is not.
     */
    public boolean isExpensesIncluded() {
        return expensesIncluded;
    }

    public void setExpensesIncluded(boolean expensesIncluded) {
        this.expensesIncluded = expensesIncluded;
    }

    public String getTitle() {
        return title;
    }

    public String getCurrentLabel() {
        return currentLabel;
    }

    public String getPreviousLabel() {
        return previousLabel;
    }

    public String getYearLabel() {
        return yearLabel;
    }

    public String getPreviousYearLabel() {
        return previousYearLabel;
    }
}
