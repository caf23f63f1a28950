/*
 * Shows the menu of report types and an in-app purchase hint. onCreateView routes the five
 * clickable views to onClick and sets the hint's visibility from the pro flag. onClick maps a
 * tapped container to a ReportType and asks the hosting ReportsActivity to start that report, or
 * opens IAPActivity for the purchase button.
 */
package com.lantenex.MoneyControl.UI.Reports;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.preferences.AppSettings2;
import com.lantenex.MoneyControl.UI.Common.IAPActivity;

/**
 * Main fragment for the report generator
 */
public class ReportsMainFragment extends Fragment implements View.OnClickListener {

    private View iapHintContainer;

    /**
     * Controls the visibility of the IAP hint.
     * Is hidden, when the pro version is purchased
     */
    private void updateIapHint() {
        // Called only from onCreateView, so the hint keeps the state it had when the view was
        // created.
        iapHintContainer.setVisibility(AppSettings2.getInstance().isProVersion() ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__reports__main, container, false);

        view.findViewById(R.id.reports_iap_button).setOnClickListener(this);
        view.findViewById(R.id.reports_accounts_container).setOnClickListener(this);
        view.findViewById(R.id.reports_summary_container).setOnClickListener(this);
        view.findViewById(R.id.reports_development_container).setOnClickListener(this);
        view.findViewById(R.id.reports_details_container).setOnClickListener(this);

        iapHintContainer = view.findViewById(R.id.reports_iapHintContainer);
        updateIapHint();

        return view;
    }

    @Override
    public void onClick(View v) {
        // Accounts is the default, so a click from any view id not listed below also starts an
        // accounts report.
        ReportsActivity.ReportType type = ReportsActivity.ReportType.Accounts;
        switch (v.getId()) {
            case R.id.reports_accounts_container:
                type = ReportsActivity.ReportType.Accounts;
                break;
            case R.id.reports_summary_container:
                type = ReportsActivity.ReportType.Summary;
                break;
            case R.id.reports_development_container:
                type = ReportsActivity.ReportType.Development;
                break;
            case R.id.reports_details_container:
                type = ReportsActivity.ReportType.Details;
                break;
            case R.id.reports_iap_button:
                Intent intent = new Intent(getActivity(), IAPActivity.class);
                startActivity(intent);
                // Returns early so that the purchase button never reaches startReport.
                return;
        }

        // The cast requires the fragment to be hosted by a ReportsActivity.
        ReportsActivity activity = (ReportsActivity) getActivity();
        activity.startReport(type);
    }
}
