/*
 * Lets the user edit the report settings held by the hosting ReportsActivity, for whichever report
 * type is active. onCreate fetches the settings object, onCreateView looks up the views of every
 * section, and populateViews fills them from the settings, shows only the container that matches
 * the report type and attaches the listeners. After that, checkbox and radio changes arrive in
 * onCheckedChanged, picker choices arrive in onPicked, and spinner, date and period-button changes
 * arrive in anonymous listeners, each writing straight back into settings. Widgets in different
 * sections share settings: the summary checkboxes and the details radios set the same expense and
 * income flags. The create menu action hands off to the activity to build the report.
 */
package com.lantenex.MoneyControl.UI.Reports;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.Model.Category;
import com.lantenex.MoneyControl.UI.Auxillary.BookingDetailPicker;
import com.lantenex.MoneyControl.UI.Auxillary.CustomDatePicker;
import com.lantenex.MoneyControl.UI.Auxillary.DetailSelection;
import com.lantenex.MoneyControl.UI.Auxillary.SelectionType;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Fragment for configuring the detail parameters of the report
 */
public class ReportsDetailsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, BookingDetailPicker.OnPickedListener {

    /**
     * Accounts section; its account picker shares the account and any-account settings with the
     * development and details account pickers.
     */
    View accountsContainer;
    BookingDetailPicker accountPicker;

    View summaryContainer;
    CheckBox expensesCheckBox;
    CheckBox incomeCheckBox;
    CheckBox categoriesCheckBox;
    CheckBox accountsCheckBox;
    CheckBox personsCheckBox;
    CheckBox groupsCheckBox;

    /**
     * Development section pickers; they read and write the same category, account, person and
     * group settings as the details pickers, so a choice made in one section shows up in the
     * other.
     */
    View developmentContainer;
    BookingDetailPicker developmentCategoryPicker;
    BookingDetailPicker developmentAccountPicker;
    BookingDetailPicker developmentPersonPicker;
    BookingDetailPicker developmentGroupPicker;

    /**
     * Details section: the radios choose expenses or income, and the spinner position decides
     * which one of the four detail pickers is visible and which breakdown flag is set.
     */
    View detailsContainer;
    RadioButton expensesRadio;
    RadioButton incomeRadio;
    Spinner detailTypeSpinner;
    BookingDetailPicker detailCategoryPicker;
    BookingDetailPicker detailAccountPicker;
    BookingDetailPicker detailPersonPicker;
    BookingDetailPicker detailGroupPicker;

    /**
     * Period controls: the two date pickers edit start and end one at a time, and the four buttons
     * replace both dates at once with a period computed by settings.
     */
    CustomDatePicker periodStartPicker;
    CustomDatePicker periodEndPicker;
    Button currentPeriodButton;
    Button lastPeriodButton;
    Button currentYearButton;
    Button lastYearButton;

    ReportsActivity reportsActivity;
    /**
     * The fragment keeps no settings of its own; every listener below writes into this object.
     */
    ReportSettings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // onCreate runs before onCreateView, so settings is already set when populateViews reads
        // it; the cast requires a ReportsActivity as host.
        reportsActivity = (ReportsActivity) getActivity();
        settings = reportsActivity.getReportParams();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_reports__create, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the create action is handled here; for every item the default result of super is
        // returned.
        switch (item.getItemId()) {
            case R.id.reports_action_create:
                // start the report generation
                reportsActivity.generateReport();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views of all four sections are looked up whatever the report type; populateViews
        // then hides the sections that are not in use.
        View view = inflater.inflate(R.layout.fragment__reports__details, container, false);

        // Accounts section
        accountsContainer = view.findViewById(R.id.reports_details_accountsContainer);
        accountPicker = (BookingDetailPicker) view.findViewById(R.id.reports_details_accounts_accountPicker);

        // Summary section
        summaryContainer = view.findViewById(R.id.reports_details_summaryContainer);
        expensesCheckBox = (CheckBox) view.findViewById(R.id.reports_details_summary_expensesCB);
        incomeCheckBox = (CheckBox) view.findViewById(R.id.reports_details_summary_incomeCB);
        categoriesCheckBox = (CheckBox) view.findViewById(R.id.reports_details_summary_categoriesCB);
        accountsCheckBox = (CheckBox) view.findViewById(R.id.reports_details_summary_accountsCB);
        personsCheckBox = (CheckBox) view.findViewById(R.id.reports_details_summary_personsCB);
        groupsCheckBox = (CheckBox) view.findViewById(R.id.reports_details_summary_groupsCB);

        // Development section
        developmentContainer = view.findViewById(R.id.reports_details_developmentContainer);
        developmentCategoryPicker = (BookingDetailPicker) view.findViewById(R.id.reports_details_development_CategoryPicker);
        developmentAccountPicker = (BookingDetailPicker) view.findViewById(R.id.reports_details_development_AccountPicker);
        developmentPersonPicker = (BookingDetailPicker) view.findViewById(R.id.reports_details_development_PersonPicker);
        developmentGroupPicker = (BookingDetailPicker) view.findViewById(R.id.reports_details_development_GroupPicker);

        // Details section
        detailsContainer = view.findViewById(R.id.reports_details_detailsContainer);
        expensesRadio = (RadioButton) view.findViewById(R.id.reports_details_details_expensesRB);
        incomeRadio = (RadioButton) view.findViewById(R.id.reports_details_details_incomeRB);
        detailTypeSpinner = (Spinner) view.findViewById(R.id.reports_details_details_detailTypeSpinner);
        detailCategoryPicker = (BookingDetailPicker) view.findViewById(R.id.reports_details_details_detailCategoryPicker);
        detailAccountPicker = (BookingDetailPicker) view.findViewById(R.id.reports_details_details_detailAccountPicker);
        detailPersonPicker = (BookingDetailPicker) view.findViewById(R.id.reports_details_details_detailPersonPicker);
        detailGroupPicker = (BookingDetailPicker) view.findViewById(R.id.reports_details_details_detailGroupPicker);

        // Period group
        periodStartPicker = (CustomDatePicker) view.findViewById(R.id.reports_periodStartPicker);
        periodEndPicker = (CustomDatePicker) view.findViewById(R.id.reports_periodEndPicker);
        currentPeriodButton = (Button) view.findViewById(R.id.reports_currentPeriodButton);
        lastPeriodButton = (Button) view.findViewById(R.id.reports_lastPeriodButton);
        currentYearButton = (Button) view.findViewById(R.id.reports_currentYearButton);
        lastYearButton = (Button) view.findViewById(R.id.reports_lastYearButton);

        // Must come after all the lookups above, because populateViews dereferences every one of
        // these fields.
        populateViews();

        return view;
    }

    private void populateViews() {

        // Each section is visible only while its report-type flag is set.
        accountsContainer.setVisibility(settings.isAccountsReport() ? View.VISIBLE : View.GONE);
        setupPicker(accountPicker, settings.isAnyAccount(), settings.getAccount());

        summaryContainer.setVisibility(settings.isSummaryReport() ? View.VISIBLE : View.GONE);
        // expensesCheckBox mirrors isExpensesIncluded and incomeCheckBox mirrors isIncomeIncluded.
        // The summary generator uses these flags to admit expenses and income respectively.
        expensesCheckBox.setChecked(settings.isExpensesIncluded());
        expensesCheckBox.setOnCheckedChangeListener(this);
        incomeCheckBox.setChecked(settings.isIncomeIncluded());
        incomeCheckBox.setOnCheckedChangeListener(this);

        // Each box is checked before its listener is attached, so loading the initial state does
        // not call onCheckedChanged and write the same values back.
        categoriesCheckBox.setChecked(settings.isCategoryBreakdown());
        categoriesCheckBox.setOnCheckedChangeListener(this);
        accountsCheckBox.setChecked(settings.isAccountBreakdown());
        accountsCheckBox.setOnCheckedChangeListener(this);
        personsCheckBox.setChecked(settings.isPersonBreakdown());
        personsCheckBox.setOnCheckedChangeListener(this);
        groupsCheckBox.setChecked(settings.isGroupBreakdown());
        groupsCheckBox.setOnCheckedChangeListener(this);


        // The development pickers and the details pickers below start from the same four any-flags
        // and details, so both sections open with the same choices.
        developmentContainer.setVisibility(settings.isDevelopmentReport() ? View.VISIBLE : View.GONE);
        setupPicker(developmentCategoryPicker, settings.isAnyCategory(), settings.getCategory());
        setupPicker(developmentAccountPicker, settings.isAnyAccount(), settings.getAccount());
        setupPicker(developmentPersonPicker, settings.isAnyPerson(), settings.getPerson());
        setupPicker(developmentGroupPicker, settings.isAnyGroup(), settings.getGroup());


        detailsContainer.setVisibility(settings.isDetailsReport() ? View.VISIBLE : View.GONE);
        // The radios reuse the expense and income flags of the summary checkboxes; as above, they
        // are set before their listener is attached.
        expensesRadio.setChecked(settings.isExpensesIncluded());
        expensesRadio.setOnCheckedChangeListener(this);
        incomeRadio.setChecked(settings.isIncomeIncluded());
        incomeRadio.setOnCheckedChangeListener(this);

        setupPicker(detailCategoryPicker, settings.isAnyCategory(), settings.getCategory());
        setupPicker(detailAccountPicker, settings.isAnyAccount(), settings.getAccount());
        setupPicker(detailPersonPicker, settings.isAnyPerson(), settings.getPerson());
        setupPicker(detailGroupPicker, settings.isAnyGroup(), settings.getGroup());

        // The item order fixes the position mapping used below and in onItemSelected: 0 category,
        // 1 account, 2 person, 3 group.
        List<String> spinnerItems = Arrays.asList(
                getString(R.string.LOC_Common_Category),
                getString(R.string.LOC_Common_Account),
                getString(R.string.LOC_Common_Person),
                getString(R.string.LOC_Common_Group));

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinnerItems);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The starting position follows the breakdown flags, with group first, then person, then
        // account, and category as the fallback; for example, person and account both true gives
        // 2, and no flag true gives 0.
        int selection = 0;
        if (settings.isGroupBreakdown()) selection = 3;
        else if (settings.isPersonBreakdown()) selection = 2;
        else if (settings.isAccountBreakdown()) selection = 1;

        detailTypeSpinner.setAdapter(spinnerAdapter);
        detailTypeSpinner.setSelection(selection);

        // A Spinner also reports its initial selection once after layout, so this handler can run
        // without user input and apply its reset to the loaded settings.
        detailTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Exactly one breakdown flag ends up true; for example, position 2 clears the
                // category, account and group breakdowns and sets the person breakdown.
                int selection = detailTypeSpinner.getSelectedItemPosition();
                settings.setCategoryBreakdown(selection == 0);
                settings.setAccountBreakdown(selection == 1);
                settings.setPersonBreakdown(selection == 2);
                settings.setGroupBreakdown(selection == 3);

                // Reset selections
                settings.setCategory(settings.isCategoryBreakdown() ? detailCategoryPicker.getSelectionDetail() : null);
                // The chosen kind takes its picker's current detail and the other three details
                // are cleared; the any-flags are left unchanged.
                settings.setAccount(settings.isAccountBreakdown() ? detailAccountPicker.getSelectionDetail() : null);
                settings.setPerson(settings.isPersonBreakdown() ? detailPersonPicker.getSelectionDetail() : null);
                settings.setGroup(settings.isGroupBreakdown() ? detailGroupPicker.getSelectionDetail() : null);

                // Only the picker of the chosen kind stays visible, so the section shows a single
                // picker that matches the breakdown flag.
                detailCategoryPicker.setVisibility(settings.isCategoryBreakdown() ? View.VISIBLE : View.GONE);
                detailAccountPicker.setVisibility(settings.isAccountBreakdown() ? View.VISIBLE : View.GONE);
                detailPersonPicker.setVisibility(settings.isPersonBreakdown() ? View.VISIBLE : View.GONE);
                detailGroupPicker.setVisibility(settings.isGroupBreakdown() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Each date picker starts from the stored date and writes any newly picked date straight
        // into settings.
        periodStartPicker.setDate(settings.getStart());
        periodStartPicker.setOnDatePickedListener(new CustomDatePicker.OnDatePickedListener() {
            @Override
            public void onDatePicked(Date date) {
                settings.setStart(date);
            }
        });
        periodEndPicker.setDate(settings.getEnd());
        periodEndPicker.setOnDatePickedListener(new CustomDatePicker.OnDatePickedListener() {
            @Override
            public void onDatePicked(Date date) {
                settings.setEnd(date);
            }
        });

        // Each preset button shows a label that settings produces; a click lets settings compute
        // the new start and end, and both pickers are then refreshed from it, since otherwise they
        // would still show the old dates.
        currentPeriodButton.setText(settings.getCurrentLabel());
        currentPeriodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.useCurrentPeriod();
                periodStartPicker.setDate(settings.getStart());
                periodEndPicker.setDate(settings.getEnd());
            }
        });
        lastPeriodButton.setText(settings.getPreviousLabel());
        lastPeriodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.usePreviousPeriod();
                periodStartPicker.setDate(settings.getStart());
                periodEndPicker.setDate(settings.getEnd());
            }
        });
        currentYearButton.setText(settings.getYearLabel());
        currentYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.useYear();
                periodStartPicker.setDate(settings.getStart());
                periodEndPicker.setDate(settings.getEnd());
            }
        });
        lastYearButton.setText(settings.getPreviousYearLabel());
        lastYearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.usePreviousYear();
                periodStartPicker.setDate(settings.getStart());
                periodEndPicker.setDate(settings.getEnd());
            }
        });
    }


    /**
     * Sets the detail first, then the selection type. When None is allowed, a detail that is not
     * "any" maps to None if it is null and to Detail otherwise; for example, isAnything false with
     * a null detail gives None, but gives Detail when None is not allowed.
     */
    private void setupPicker(BookingDetailPicker picker, boolean isAnything, Category detail) {
        picker.setSelectionDetail(detail);
        if (picker.getAllowNoneSelection()) {
            picker.setSelectionType(isAnything ? SelectionType.Any : (detail == null ? SelectionType.None : SelectionType.Detail));
        } else {
            picker.setSelectionType(isAnything ? SelectionType.Any : SelectionType.Detail);
        }

        // Every picker reports back to onPicked, which tells them apart by reference.
        picker.setOnPickedListener(this);
    }

    @Override
    public void onPicked(BookingDetailPicker sender, DetailSelection selection) {
        // For each kind, the stored detail is cleared first, then the any-flag and breakdown flag
        // follow the picked type, and a detail is stored only when the type is not Any; for
        // example, Any on detailCategoryPicker leaves category null with anyCategory and
        // categoryBreakdown both true.
        if (sender == developmentCategoryPicker || sender == detailCategoryPicker) {
            settings.setCategory(null);
            settings.setAnyCategory(selection.getType() == SelectionType.Any);
            // Any choice other than None turns the breakdown on; this is the same flag that the
            // summary categories box and the details spinner set, so the last change from any of
            // them wins.
            settings.setCategoryBreakdown(selection.getType() != SelectionType.None);
            if (!settings.isAnyCategory())
                settings.setCategory(selection.getSelection());
        }
        // The accounts-section picker is grouped here with the other two account pickers, so all
        // three update the same account settings.
        if (sender == accountPicker || sender == developmentAccountPicker || sender == detailAccountPicker) {
            settings.setAccount(null);
            settings.setAnyAccount(selection.getType() == SelectionType.Any);
            settings.setAccountBreakdown(selection.getType() != SelectionType.None);
            if (!settings.isAnyAccount())
                settings.setAccount(selection.getSelection());
        }
        if (sender == developmentPersonPicker || sender == detailPersonPicker) {
            settings.setPerson(null);
            settings.setAnyPerson(selection.getType() == SelectionType.Any);
            settings.setPersonBreakdown(selection.getType() != SelectionType.None);
            if (!settings.isAnyPerson())
                settings.setPerson(selection.getSelection());
        }
        if (sender == developmentGroupPicker || sender == detailGroupPicker) {
            settings.setGroup(null);
            settings.setAnyGroup(selection.getType() == SelectionType.Any);
            settings.setGroupBreakdown(selection.getType() != SelectionType.None);
            if (!settings.isAnyGroup())
                settings.setGroup(selection.getSelection());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Summary section
        if (buttonView == expensesCheckBox) {
            // Each summary box writes one setting; the expense and income boxes write the same
            // flags that the details radios use.
            settings.setExpensesIncluded(isChecked);
        }
        if (buttonView == incomeCheckBox) {
            settings.setIncomeIncluded(isChecked);
        }
        // The breakdown boxes write flags that onPicked and the details spinner also set.
        if (buttonView == categoriesCheckBox) {
            settings.setCategoryBreakdown(isChecked);
        }
        if (buttonView == accountsCheckBox) {
            settings.setAccountBreakdown(isChecked);
        }
        if (buttonView == personsCheckBox) {
            settings.setPersonBreakdown(isChecked);
        }
        if (buttonView == groupsCheckBox) {
            settings.setGroupBreakdown(isChecked);
        }

        // Details section
        if (buttonView == expensesRadio) {
            // The radios keep expenses and income exclusive. If one is unchecked while the other
            // is checked, both callbacks leave the same result; for example, switching to income
            // gives expenses false and income true in either order.
            settings.setExpensesIncluded(isChecked);
            settings.setIncomeIncluded(!isChecked);
        }
        if (buttonView == incomeRadio) {
            settings.setExpensesIncluded(!isChecked);
            settings.setIncomeIncluded(isChecked);
        }
    }
}
