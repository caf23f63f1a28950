/*
 * Shows the automatic and manual backup files in two lists, lets the user set the maximum number
 * of automatic backups with a seek bar, and creates a manual backup with a button. onCreateView
 * binds the views, shows the stored limit and then calls reloadBackupLists, which fetches both
 * file lists from BackupFiles and gives each list view a fresh BackupFileAdapter and click
 * handler. Tapping a row opens a menu to share, restore or delete that file. Deleting, and moving
 * the seek bar to zero, ask for confirmation first and then reload the lists from disk. Restoring
 * hands the file to DatabaseManager and reports its result code in a dialog.
 */
package com.lantenex.MoneyControl.UI.Settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.enums.ResultCode;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.Common.preferences.BackupFiles;
import com.lantenex.MoneyControl.UI.Auxillary.ExpandableListView;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class AutoBackupFragment extends BaseSettingsFragment
{
	private SeekBar backupCountSeekBar;
	private TextView backupCountText;
	private ExpandableListView manualBackupList;
	private ExpandableListView autoBackupList;
	private Button manualBackupButton;
	
	/**
	 * The list objects stored here are the ones the adapters hold, so adding or removing an entry
	 * and then calling notifyDataSetChanged updates the rows. Both stay null if reloadBackupLists
	 * finds no storage.
	 */
	private List<File> autoBackups;
	private List<File> manualBackups;
	
	/**
	 * Renders each backup file as one row showing its last-modified date and formatted size, and
	 * reuses recycled rows through a view holder kept in the row tag.
	 */
	private static class BackupFileAdapter extends ArrayAdapter<File>
	{
		private Context context;
		private int itemLayoutId;
		private List<File> files;
		
		/**
		 * Caches the two text views of a row so that a recycled row skips the findViewById
		 * lookups.
		 */
		static class BackupFileViewHolder
		{
			TextView dateText;
			TextView sizeText;
		}		
		
		public BackupFileAdapter(Context context, List<File> objects)
		{
			super(context, R.layout.listitem__backupfile, objects);

			this.context = context;
			itemLayoutId = R.layout.listitem__backupfile;
			// This is the same list passed to super, so getView reads the same entries that the
			// adapter counts.
			files = objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = null;
			BackupFileViewHolder holder = null;
			
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(itemLayoutId, null);
				
				holder = new BackupFileViewHolder();
				holder.dateText = (TextView)row.findViewById(R.id.dateTextView);
				holder.sizeText = (TextView)row.findViewById(R.id.sizeTextView);
				
				// The holder is stored on the row so that the else branch can get it back when the
				// list hands this row in again as convertView.
				row.setTag(holder);
			} 
			else
			{
				row = convertView;
				holder = (BackupFileViewHolder)row.getTag();
			}
			
			File file = files.get(position);
			// lastModified is in milliseconds since the epoch. It is 0 if the file is gone, and
			// such a row shows the epoch date.
			Date date = new Date(file.lastModified());
			// Uses medium-length date and time styles in the device's default locale.
			String dateString = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
			String sizeString = BackupFiles.formatFileSize(file);
			
			holder.dateText.setText(dateString);
			holder.sizeText.setText(sizeString);
			
			return row;
		}
	}
	
	public AutoBackupFragment()
	{
		titleResId = R.string.LOC_Settings_AutomaticBackup;
	}
	
	/**
	 * Asks the open database to write a backup. A null result means nothing was created, and the
	 * list is left as it is. Otherwise the file is appended to manualBackups, which the manual
	 * adapter shares, so notifying the adapter adds the row at the end without rereading the
	 * directory.
	 */
	private void addLocalBackup()
	{
		File backupFile = DatabaseManager.peekInstance().createBackup();
		
		if (backupFile != null)
		{
			manualBackups.add(backupFile);
			((BackupFileAdapter)manualBackupList.getAdapter()).notifyDataSetChanged();
		}
	}
	
	/**
	 * Rereads both backup directories and replaces each list's adapter and click handler. Without
	 * storage nothing changes, and the earlier lists and adapters stay in place.
	 */
	private void reloadBackupLists()
	{
		if (BackupFiles.hasStorage())
		{
			autoBackups = BackupFiles.listBackups(BackupFiles.getAutoBackupDir(), ".bak");
			manualBackups = BackupFiles.listBackups(BackupFiles.getManualBackupDir(), ".bak");
			
			autoBackupList.setAdapter(new BackupFileAdapter(getActivity(), autoBackups));
			// The handler must be bound again because the previous one captured the previous list
			// object. Keeping it would remove entries from a list that is no longer shown.
			bindItemClicks(autoBackupList, autoBackups);
			
			manualBackupList.setAdapter(new BackupFileAdapter(getActivity(), manualBackups));
			bindItemClicks(manualBackupList, manualBackups);
		}
	}

	/**
	 * Shows a title and message with a single OK button that only closes the dialog. It is used to
	 * report restore results.
	 */
	private void showMessage(int titleResId, int messageResId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(titleResId));
		builder.setMessage(getString(messageResId));
		builder.setNeutralButton(R.string.LOC_Common_OK, null);
		builder.show();
	}

	/**
	 * Both parameters are final because the listener and the dialogs it opens capture them. The
	 * delete path removes the chosen file from this same list and refreshes this same view.
	 */
	private void bindItemClicks(final ListView listView, final List<File> files)
	{
		if (listView != null && files != null)
		{
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Positions outside the captured list are ignored, so files.get cannot throw
					// here.
					if (position >= 0 && position < files.size())
					{
						final File theFile = files.get(position);
						
						// The order of these three entries fixes the which index handled below: 0
						// shares, 1 restores, 2 deletes.
						String menuItems[] = { 
							getString(R.string.LOC_Common_Share),
							getString(R.string.LOC_Msg_RestoreBackupTitle),
							getString(R.string.LOC_Common_Delete)
						};
						
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.LOC_Common_Backup);
						builder.setItems(menuItems, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case 0:
										// Share.
										shareBackup(theFile);
										break;

									case 1:
										// Restore.
										confirmRestoreBackup(theFile);
										break;

									case 2:
										// Delete.
										confirmDeleteBackup(theFile, files, listView);
										break;
								}

								// The menu closes after the choice is dispatched. Each action then
								// opens its own dialog or chooser.
								dialog.dismiss();
							}
						});
						builder.setNeutralButton(R.string.LOC_Common_Cancel, null);
						builder.show();
					}
				}
			});
		}
	}
	
	private void shareBackup(File file)
	{
		if (file != null)
		{
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("application/octet-stream");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file));

			startActivity(Intent.createChooser(intent, getString(R.string.LOC_Common_Share)));
		}
	}
	
	/**
	 * On confirmation, deletes the file through BackupFiles, removes it from the list its row came
	 * from and refreshes that adapter. It then calls reloadBackupLists, which rebuilds both lists
	 * from disk.
	 */
	private void confirmDeleteBackup(final File file, final List<File> files, final ListView listView)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.LOC_AutoBackup_DeleteBackupTitle);
		builder.setMessage(R.string.LOC_AutoBackup_DeleteBackup);
		builder.setPositiveButton(R.string.LOC_Common_Delete, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				BackupFiles.deleteBackup(file, getActivity());
				files.remove(file);
				
				((BackupFileAdapter)listView.getAdapter()).notifyDataSetChanged();
				reloadBackupLists();
			}
		});
		builder.setNeutralButton(R.string.LOC_Common_Cancel, null);
		builder.show();
	}
	
	/**
	 * After confirmation, shows an indeterminate progress dialog that cannot be cancelled while
	 * DatabaseManager restores from the file. The callback closes it and maps the result: OK gives
	 * a success message, NotFound a missing-backup error, and ConnectionError a corrupted-backup
	 * error. Any other result code only closes the progress dialog.
	 */
	private void confirmRestoreBackup(final File file)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.LOC_Msg_RestoreBackupTitle);
		builder.setMessage(R.string.LOC_Msg_RestoreBackupMsg);
		builder.setPositiveButton(R.string.LOC_Msg_RestoreBackupTitle, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Show progress dialog.
				final ProgressDialog progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage(getString(R.string.LOC_Common_LoadingData));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();

				DatabaseManager.peekInstance().restoreDatabase(
					file,
					new DatabaseManager.ConnectionCallback()
					{
						@Override
						public void onConnectResult(ResultCode result)
						{
							progressDialog.dismiss();

							switch (result)
							{
								case OK:
									showMessage(R.string.LOC_Msg_BackupRestoredTitle, R.string.LOC_Msg_BackupRestoredMsg);
									break;
								case NotFound:
									showMessage(R.string.LOC_Common_Error, R.string.LOC_Msg_BackupNotFoundMsg);
									break;
								case ConnectionError:
									showMessage(R.string.LOC_Common_Error, R.string.LOC_Msg_BackupCorruptedMsg);
									break;
							}
						}
					}
				);
			}
		});
		builder.setNeutralButton(R.string.LOC_Common_Cancel, null);
		builder.show();
	}

	/**
	 * Only automatic backups are deleted; manual backups are kept. With no automatic backups, or
	 * none listed because there was no storage, nothing is asked.
	 */
	private void confirmDeleteAllBackups()
	{
		if (autoBackups != null && autoBackups.size() > 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.LOC_AutoBackup_DeleteAllBackupsTitle);
			builder.setMessage(R.string.LOC_AutoBackup_DeleteAllBackups);
			builder.setPositiveButton(R.string.LOC_Common_Delete, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Deletes every file in the last loaded automatic list, then reloads so that
					// the list shows what remains on disk.
					BackupFiles.deleteAllBackups(autoBackups);
					reloadBackupLists();
				}
			});
			builder.setNeutralButton(R.string.LOC_Common_Cancel, null);
			builder.show();
		}
	}
	
	/**
	 * The views must be bound before reloadBackupLists runs at the end, because it sets adapters
	 * on both list views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		View mainView = inflater.inflate(R.layout.fragment__settings__autobackup, container, false);
		backupCountText = (TextView)mainView.findViewById(R.id.autobackupCountTextView);
		backupCountSeekBar = (SeekBar)mainView.findViewById(R.id.autobackupCountSeekBar);
		autoBackupList = (ExpandableListView)mainView.findViewById(R.id.autobackupAutoListView);
		manualBackupList = (ExpandableListView)mainView.findViewById(R.id.autobackupManuelListView);
		manualBackupButton = (Button)mainView.findViewById(R.id.autobackupManuelButton);
		
		autoBackupList.setExpanded(true);
		manualBackupList.setExpanded(true);
		
		// The text and the seek bar both start from the stored maximum. For example, a limit of 5
		// shows "5" and puts the thumb at 5.
		backupCountText.setText(Integer.toString(AppSettings.getMaxAutoBackups()));
		backupCountSeekBar.setProgress(AppSettings.getMaxAutoBackups());
		backupCountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Progress changes not made by the user are ignored. Only a user's move writes the
				// setting.
				if (fromUser)
				{
					// The previous limit is read before it is overwritten, so the delete-all
					// prompt appears only on a move to zero from a non-zero value. For example, 3
					// to 0 asks, but 0 to 1 does not.
					boolean wasZero = (AppSettings.getMaxAutoBackups() == 0);
					
					// Update setting and text.
					AppSettings.setMaxAutoBackups(progress);
					backupCountText.setText(Integer.toString(progress));
					
					// Confirm deletion?
					if (progress <= 0 && !wasZero)
						confirmDeleteAllBackups();
				}
			}
		});
		
		manualBackupButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addLocalBackup();
			}
		});
		
		// Initial list load!
		reloadBackupLists();
		
		return mainView;
	}
}
