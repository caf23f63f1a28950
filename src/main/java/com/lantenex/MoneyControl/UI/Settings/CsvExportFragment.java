/*
 * Exports every transaction of the ledger to a semicolon-separated UTF-8 CSV file and offers the
 * file for sharing. A tap on the export button disables the button and starts a CsvExportTask on
 * the thread pool. onPreExecute shows a modal progress dialog. doInBackground writes the file into
 * the backup directory, or into the cache directory, and returns it, or null on any error.
 * onPostExecute dismisses the dialog and re-enables the button, then either shows an error toast
 * or indexes and shares the file. csvField escapes names and notes that contain the separator or
 * quotes.
 */
package com.lantenex.MoneyControl.UI.Settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.Transaction;
import com.lantenex.MoneyControl.Common.preferences.BackupFiles;
import com.lantenex.util.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class CsvExportFragment extends BaseSettingsFragment {

	/**
	 * Runs one export, with the UI-thread callbacks showing a progress dialog around the file
	 * writing and re-enabling the given button afterwards. The click handler executes each
	 * instance once.
	 */
	private class CsvExportTask extends AsyncTask<Void, Void, File>{
		
		/**
		 * Created in onPreExecute and dismissed in onPostExecute; it is not cancelable, so the
		 * user waits for the export to end.
		 */
		private ProgressDialog progressDialog;
		
		/**
		 * The export button, disabled by the click handler before the task starts; onPostExecute
		 * enables it again, also after a failed export.
		 */
		private Button button;
		
		@Override
		protected void onPreExecute() {
			this.progressDialog = new ProgressDialog(getActivity());
			this.progressDialog.setMessage(getString(R.string.LOC_Common_LoadingData));
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setCancelable(false);

			this.progressDialog.show();
		}
		
		@Override
		protected File doInBackground(Void... params) {
			FileOutputStream stream = null;
			try{
				// Falls back to the app's cache directory when no backup directory is available.
				File backupDir = BackupFiles.getBackupDirectory();
				if( backupDir == null ){
					backupDir = getActivity().getCacheDir();
				}
				
				// Names the file by the current time, down to the second, in a fixed US pattern,
				// so an export within the same second gets the same name and replaces the earlier
				// file.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
				String fileName = String.format("MoneyControl_%s.csv", format.format(DateUtils.now()));
				File result = new File(backupDir, fileName);
				if( result.exists() ){
					result.delete();
				}
				
				stream = new FileOutputStream(result);
				
				// UTF-8 byte order mark
				byte[] bomBytes = new byte[]{(byte)0xEF, (byte)0xBB, (byte)0xBF};
				// The byte order mark lets spreadsheet programs read the file as UTF-8, so
				// non-ASCII names and notes are decoded correctly.
				stream.write(bomBytes);
				
				String headers = getString(R.string.LOC_Common_CSVColumHeaders);
				// Line breaks are removed so the localized header text stays a single row; every
				// row, the header included, ends with CRLF.
				headers = headers.replace("\r", "");
				headers = headers.replace("\n", "");
				stream.write(headers.getBytes("UTF-8"));
				stream.write("\r\n".getBytes("UTF-8"));
				
				// Dates use the device locale but a fixed day.month.year order.
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
				
				List<Transaction> recurringTrans = DatabaseManager.peekInstance().getTransactionLedger().getTransactions();
				// Each row holds ten semicolon-terminated fields: date, kind, signed amount,
				// currency code, category, person, account, counter account, group and note.
				for( Transaction tr : recurringTrans ){
					String line = "";
					
					line += dateFormat.format(tr.getDate()) + ";";
				
					if( tr.isTransfer() ){
						line += getString(R.string.LOC_AccountTransfer_Transfer) + ";";
					} else if( tr.isIncome() ){
						line += getString(R.string.LOC_Common_Income) + ";";
					} else {
						line += getString(R.string.LOC_Common_Expense) + ";";
					}
					
					// Expenses are exported as negative amounts, so a value of 12.5 becomes
					// -12.50. isOnSavingsAccount() tells a savings account; it decides only for transfers,
					// which are negative when they go into savings.
					double transValue = tr.getValue();
					if( tr.isTransfer() ? tr.isOnSavingsAccount() : !tr.isIncome() ){
						transValue = transValue * -1.0;
					}
					// Formatted with the device locale and two decimals, so the decimal separator
					// follows the locale: -12.5 becomes -12,50 under a German locale, and the
					// semicolon separator keeps that comma from splitting the field.
					line += String.format(Locale.getDefault(), "%.2f;", transValue);
					// Every row carries the registry's default currency code, whatever the
					// transaction.
					line += DatabaseManager.peekInstance().getCurrencyRegistry().getDefaultCurrencyCode()+";";
					
					// Transfers leave the category, person and group fields empty but keep the
					// field count; a non-transfer without a category is written under the general
					// category label.
					if( tr.isTransfer() ){
						line += ";";
					} else {
						line += csvField(tr.getCategory() != null ? tr.getCategory().getName() : getString(R.string.LOC_Category_General))+";";
					}
					
					if( tr.isTransfer() ){
						line += ";";
					} else {
						line += csvField(tr.getPerson() != null ? tr.getPerson().getName() : "") + ";";
					}
					
					// A missing account is written as the deposit label for transfers and as an
					// empty field otherwise.
					line += csvField(tr.getAccount() != null ? tr.getAccount().getName() : tr.isTransfer() ? getString(R.string.LOC_AccountTransfer_Deposit) : "") + ";";
					
					// Only transfers fill the counter-account field, using the draft label when
					// they have none.
					line += csvField(tr.isTransfer() ? tr.getCounterAccount() != null ? tr.getCounterAccount().getName() : getString(R.string.LOC_AccountTransfer_Draft) : "") + ";";
					
					if( tr.isTransfer() ){
						line += ";";
					} else {
						line += csvField(tr.getGroup() != null ? tr.getGroup().getName() : "") + ";";
					}
					
					// Line breaks in the note become spaces so each transaction stays on one CSV
					// row.
					String note = tr.getNote() != null ? tr.getNote() : "";
					note = note.replace("\r\n", " ");
					note = note.replace("\r",  " ");
					note = note.replace("\n",  " ");
					line += csvField(note.replace("\r", " ").replace("\n", " ")) + ";";

					stream.write(line.getBytes("UTF-8"));
					stream.write("\r\n".getBytes("UTF-8"));
				}
				
				// Reached only when every write succeeded; the file is then returned for sharing.
				stream.flush();
				stream.close();				

				return result;
			}
			catch(Exception ex)
			{
				// Any failure ends up here. The stream is closed and the null result is reported
				// as a toast in onPostExecute.
				try{
					if( stream != null ) stream.close();
				} catch(Exception closeEx){
				}
				return null;
			}
		}
		@Override
		protected void onPostExecute(File result) {
			
			// Once the fragment is detached (the screen was rotated or left), its activity and the
			// dialog's window are gone, so nothing is shown.
			if( !isAdded() ){
				return;
			}
			
			this.progressDialog.dismiss();
			
			if( this.button != null ){
				this.button.setEnabled(true);
			}
			
			if( result == null ){
				Toast.makeText(getActivity(), "Error: No CSV File generated.", Toast.LENGTH_SHORT).show();
			} else {
				// Registers the new file with the media scanner so that other apps can see it; no
				// completion callback is used.
				MediaScannerConnection.scanFile(getActivity(), new String[]{result.getAbsolutePath()}, 
						null, 
						null
				);
				
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/csv");
				// Shares the file through a file URI under the text/csv type; if starting the
				// chooser throws, a toast reports it instead.
				share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" +result.getAbsolutePath()));
				
				try{
					startActivity(Intent.createChooser(share, getString(R.string.LOC_Common_Share)));
				} catch(Exception ex){
	            	Toast.makeText(getActivity(), "Error: Cannot open or share created CSV file.", Toast.LENGTH_SHORT).show();
				}
			}
			
		}
		
		public CsvExportTask( Button button ){
			this.button = button;
		}
		
	}
	
	/**
	 * A name or note holding the separator or a double quote is written in double quotes, with its
	 * quotes doubled, as CSV readers expect. Any other text is written as it is.
	 */
	private static String csvField(String text) {
		// For example the note 12" TV becomes "12"" TV", and a;b becomes "a;b".
		return text.contains(";") || text.contains("\"") ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
	}
	
	public CsvExportFragment(){
		// Sets the inherited title resource id for this settings screen.
		this.titleResId = R.string.LOC_Common_CSVExport;
	}
	
	@Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
        final View result = inflater.inflate( R.layout.fragment__settings__csvexport, container, false );
    	
    	final Button exportButton = (Button)result.findViewById(R.id.csvExport_ExportButton);
    	exportButton.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick( View v ){
    			
    			// Disabled first so a second tap cannot start a parallel export; the task enables
    			// it again in onPostExecute.
    			exportButton.setEnabled(false);

    			CsvExportTask task = new CsvExportTask(exportButton);
    			// The thread pool executor runs the export without waiting behind other AsyncTasks
    			// queued on the default serial executor.
    			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);

    		}
    	});
    	
        return result;
    }
	
}
