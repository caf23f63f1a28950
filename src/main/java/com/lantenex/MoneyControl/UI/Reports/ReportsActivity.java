/*
 * Hosts the report screens and runs report generation. startReport stores new ReportSettings for
 * the chosen type and pushes the details fragment. generateReport passes those settings to an
 * AsyncTask, which picks the writer for the type and runs it on a background thread. Meanwhile a
 * progress dialog that cannot be cancelled is shown and the back button is ignored. The finished
 * PDF is then offered for viewing or sharing through a chooser, and the up button and title follow
 * the fragment back stack.
 */
package com.lantenex.MoneyControl.UI.Reports;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;

import java.io.File;

public class ReportsActivity extends FragmentActivity {

    /**
     * Settings of the current report. startReport sets them; fragments read them through
     * getReportParams, and generateReport hands them to the background task.
     */
    private ReportSettings reportParams;
    /**
     * True from onPreExecute until finishReport, both on the UI thread; onBackPressed does nothing
     * while it is set.
     */
    private boolean isGenerating = false;

    /**
     * reportParams must be set before this runs, because the title is read from it; startReport
     * assigns it first.
     */
    private void showFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
            transaction.replace(R.id.reports_fragmentsContainer, fragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // The back stack entry lets back and up return to the previous fragment.
            transaction.addToBackStack(null);
            transaction.commit();
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(reportParams.getTitle());
        }
    }

    private void resetTitle() {
        // This is called before the pop takes effect, since popBackStack is asynchronous and
        // onBackPressed calls this before super. A count of 1 therefore means the pop returns to
        // the main fragment, so the plain title is restored and the up button hidden.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            getActionBar().setDisplayHomeAsUpEnabled(false);
            getActionBar().setTitle(R.string.LOC_ReportPage_Title);
        }
    }

    /* Public interface */

    public void startReport(ReportType type) {
        // A null type falls back to the account report.
        type = type != null ? type : ReportType.Accounts;
        this.reportParams = new ReportSettings(this, type);
        showFragment(new ReportsDetailsFragment());
    }

    public ReportSettings getReportParams() {
        return reportParams;
    }

    public void generateReport() {
        // Raw AsyncTask type: parameters and result are plain Object and are cast by hand below.
        AsyncTask task = new AsyncTask() {

            private ProgressDialog progressDialog;

            // A null file gives an error toast. Otherwise a dialog offers View at index 0 and
            // Share.
            private void showReportChoices(final File outputFile) {
                if (outputFile == null) {
                    Toast.makeText(ReportsActivity.this, "Error: No report generated.", Toast.LENGTH_SHORT).show();
                } else {
                    String[] resultActions = new String[]{getString(R.string.LOC_Common_View), getString(R.string.LOC_Common_Share)};
                    AlertDialog.Builder choiceDialog = new AlertDialog.Builder(ReportsActivity.this);
                    choiceDialog.setTitle(R.string.LOC_Common_Done);
                    choiceDialog.setItems(resultActions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if(which==0){
                                Intent target = new Intent(Intent.ACTION_VIEW);
                                target.setType("application/pdf");
                                target.setDataAndType(Uri.fromFile(outputFile), "application/pdf");
                                target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                                try {
                                    // If no app can take the intent, a toast is shown and the
                                    // dialog opens again, so the other choice can still be tried.
                                    startActivity(Intent.createChooser(target, getString(R.string.LOC_Common_View)));
                                } catch (Exception ex) {
                                    Toast.makeText(ReportsActivity.this, getString(R.string.LOC_Common_NoPDFViewerApp), Toast.LENGTH_SHORT).show();
                                    showReportChoices(outputFile);
                                }
                            }
                            else
                            {
                                Intent target = new Intent(Intent.ACTION_SEND);
                                target.setType("application/pdf");
                                target.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + outputFile.getAbsolutePath()));

                                try {
                                    startActivity(Intent.createChooser(target, getString(R.string.LOC_Common_Share)));
                                } catch (Exception ex) {
                                    Toast.makeText(ReportsActivity.this, "Error: Cannot open or share created PDF report.", Toast.LENGTH_SHORT).show();
                                    showReportChoices(outputFile);
                                }
                            }

                            dialog.dismiss();
                        }
                    });
                    choiceDialog.show();
                }
            }

            // Runs on the background thread. Without settings it builds default account-report
            // settings. A type with no case leaves the writer null, and the null result is
            // reported as an error by showReportChoices.
            protected File createReport(ReportSettings... params) {

                ReportSettings settings = null;
                if (params != null && params.length > 0) {
                    settings = params[0];
                } else {
                    settings = new ReportSettings(ReportsActivity.this, ReportType.Accounts);
                }

                BaseReportWriter reportWriter = null;
                switch (settings.getType()) {
                    case Accounts:
                        reportWriter = new AccountReportWriter(ReportsActivity.this);
                        break;
                    case Summary:
                        reportWriter = new SummaryReportGenerator(ReportsActivity.this);
                        break;
                    case Details:
                        reportWriter = new DetailsReport(ReportsActivity.this);
                        break;
                    case Development:
                        reportWriter = new DevelopmentReport(ReportsActivity.this);
                        break;
                    default:
                        break;
                }

                File outputFile = reportWriter == null
                        ? null
                        : reportWriter.generate(settings);

                return outputFile;
            }

            protected void finishReport(File outputFile) {

                // Reached through onPostExecute on the UI thread, so the flag and the dialog are
                // changed there.
                isGenerating = false;

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                showReportChoices(outputFile);
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                // The cast holds because generateReport passes a ReportSettings[] as the varargs
                // array, and that array arrives here unchanged.
                return createReport((ReportSettings[]) objects);
            }

            @Override
            protected void onPostExecute(Object result) {
                finishReport((File) result);
            }

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the UI thread before doInBackground, so back is locked
                // before any work starts.
                isGenerating = true;

                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(ReportsActivity.this);
                    progressDialog.setMessage(getString(R.string.LOC_Common_LoadingData));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }
        };

        // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queuing it
        // behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ReportSettings[]{reportParams});
    }

    /* System functions */

    @Override
    public void onBackPressed() {
        // Back presses are ignored while a report is being generated.
        if (!isGenerating) {
            resetTitle();
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MoneyFormat.setupDialogWindow(this, false, 75, 900, 0);
        setContentView(R.layout.activity__reports);
        setTitle(R.string.LOC_ReportPage_Title);

        // The main fragment is added only on first creation. After recreation the fragment manager
        // restores the fragments itself, so adding it again would stack a second main fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.reports_fragmentsContainer, new ReportsMainFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_reports__common, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        // Close ends the activity, while home pops one fragment and restores the title.
        if (id == R.id.reports_action_close) {
            finish();
        } else if (id == android.R.id.home) {
            getSupportFragmentManager().popBackStack();
            resetTitle();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Each type carries a numeric code, and the codes do not follow declaration order: Development
     * is 2 and Details is 3.
     */
    public enum ReportType {
        Accounts(0),
        Summary(1),
        Development(2),
        Details(3);

        /**
         * Filled once by the static block after all constants exist, mapping each code to its
         * type; a repeated code would overwrite the earlier entry.
         */
        private static final SparseArray<ReportType> codeLookup = new SparseArray<ReportType>();

        static {
            for (ReportType type : ReportType.values()) {
                codeLookup.put(type.code, type);
            }
        }

        private int code;

        private ReportType(int code) {
            this.code = code;
        }
    }
}
