/*
 * Runs one dialog-styled editor for a single booking, transfer, recurring template or shortcut
 * account. The launching intent supplies a mode, the GUID of the object to edit and an editor id.
 * onCreate wires the views and listeners, then restoreState finds the model, may switch the mode,
 * and copies the model into the editor fields (value, dates, category, accounts, person, group,
 * note); refreshViews then pushes those fields into the widgets. Each widget listener writes back
 * into a field and calls refreshMenuState, which compares the fields with the model to enable the
 * menu items. Saving copies the fields into the model and writes it on an AsyncTask behind a
 * progress dialog. Its callback closes the activity and starts a SaveAndExitTask;
 * onSaveInstanceState and restoreState share bundle keys so edits survive recreation.
 */
package com.lantenex.MoneyControl.UI.BookingEditor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lantenex.MoneyControl.AttachmentViewerActivity;
import com.lantenex.MoneyControl.Common.Model.Account;
import com.lantenex.MoneyControl.Common.Model.AttachmentStore;
import com.lantenex.MoneyControl.Common.Model.Category;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.RecurringBooking;
import com.lantenex.MoneyControl.Common.Model.RecurringEntries;
import com.lantenex.MoneyControl.Common.Model.Transaction;
import com.lantenex.MoneyControl.Common.Model.enums.RecurrenceInterval;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.Common.preferences.AppSettings2;
import com.lantenex.MoneyControl.Common.preferences.BaseModel;
import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.UI.Auxillary.BookingDetailPicker;
import com.lantenex.MoneyControl.UI.Auxillary.CustomDatePicker;
import com.lantenex.MoneyControl.UI.Auxillary.DetailSelection;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;
import com.lantenex.MoneyControl.UI.Auxillary.SelectionType;
import com.lantenex.util.ActivityAction;
import com.lantenex.util.CommonUtils;
import com.lantenex.util.DateUtils;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * After restoreState, the first non-null of booking, template and shortcut decides what is edited
 * and saved, and most methods test booking first. The editor fields, not the model objects, hold
 * the user's edits until a save copies them across.
 */
public class BookingEditorActivity extends FragmentActivity {
	
	// region SaveAndExitTask
	
	public final class SaveAndExitTask extends ActivityAction {
		
		/**
		 * SaveAndExitTask carries the editor's outcome. finishEditing creates and starts it right
		 * after finish(), passing the id from EXTRA_EDITOR_ID and the three flags. The id is null
		 * when the extra is absent and "" only when the activity had no intent.
		 */
		private String editorId;
		/**
		 * In this file this is true only when the editor closes through the back key. The save,
		 * apply and recurring paths have already written the model and pass false.
		 */
		private boolean saveRequested;
		/**
		 * True only from the callback of DeleteBookingTask, after the delete has run.
		 */
		private boolean deleteRequested;
		/**
		 * True only from saveAsRecurring, and only after the booking or transfer itself was saved
		 * successfully.
		 */
		private boolean recurringRequested;
		
		// region Constructor
		
		public SaveAndExitTask(Object sender, String editorId, boolean save, boolean delete, boolean createRecurring) {
			super(sender);
			
			this.editorId = editorId;
			saveRequested = save;
			deleteRequested = delete;
			recurringRequested = createRecurring;
		}
		
		// endregion
		
		// region Properties
		
		public boolean isSaveRequested() {
			return saveRequested;
		}
		
		public boolean isDeleteRequested() {
			return deleteRequested;
		}
		
		public boolean isRecurringRequested() {
			return recurringRequested;
		}
		
		public String getEditorId() {
			return editorId;
		}
		
		// endregion
		
	}
	
	// endregion
	
	// region ProgressTask
	
	private abstract class ProgressTask<P> extends AsyncTask<P, Void, Boolean> {
		
		/**
		 * Optional; null skips notification. It is called after onResultReady, so a subclass can
		 * show its error dialog before the caller reacts to the result, for example by closing the
		 * activity.
		 */
		private ResultCallback callback;
		/**
		 * Created in onPreExecute on the UI thread and dismissed in deliverResult. It is not
		 * cancelable, so the editor stays blocked while the database write runs.
		 */
		private ProgressDialog progressDialog;
		
		// region Constructor
		
		public ProgressTask(ResultCallback callback) {
			super();
			this.callback = callback;
		}
		
		// endregion
		
		// region Private Methods
		
		protected final void deliverResult(Boolean result) {
			// Runs on the UI thread through onPostExecute. The order is fixed: dismiss the dialog,
			// let the subclass react to the result, then hand the result to the callback, which
			// may finish the activity.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			onResultReady(result);
			
			if (callback != null) {
				callback.onResult(result);
			}
		}
		
		// endregion
		
		// region Overrides
		
		protected void onResultReady(Boolean result) {
		}
		
		/**
		 * AsyncTask calls this on the UI thread with the return value of doInBackground, so
		 * dialogs and callbacks reached from here may touch views.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			deliverResult(result);
		}
		
		/**
		 * Runs on the UI thread before doInBackground. The null check means a dialog that already
		 * exists is reused rather than a second one being shown.
		 */
		@Override
		protected void onPreExecute() {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(BookingEditorActivity.this);
				progressDialog.setMessage(getString(R.string.LOC_Common_LoadingData));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}
		
		// endregion
		
	}
	
	// endregion
	
	// region SaveBookingTask
	
	private class SaveBookingTask extends ProgressTask<Transaction> {
		
		/**
		 * Runs on the worker thread. Only the first argument is written, and a null or empty array
		 * returns false without touching the ledger. A saveTransaction result of zero or more
		 * counts as success, so a negative return leads to the error dialog in onResultReady.
		 */
		protected Boolean writeBooking(Transaction... params) {
			boolean success = false;
			Transaction model = (params != null && params.length > 0 ? params[0] : null);
			
			if (model != null) {
				success = (DatabaseManager.peekInstance().getTransactionLedger().saveTransaction(model) >= 0);
			}
			
			return success;
		}
		
		// region Overrides
		
		@Override
		protected void onResultReady(Boolean result) {
			// Only a failed write shows the dialog. The callback still receives false afterwards,
			// so save() leaves the editor open with the user's input intact.
			if (!result) {
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(BookingEditorActivity.this);
				dlgBuilder.setTitle(getString(R.string.LOC_Msg_DatabaseErrorTitle));
				dlgBuilder.setMessage(getString(R.string.LOC_Msg_DatabaseErrorMsg));
				dlgBuilder.setNeutralButton(R.string.LOC_Common_OK, null);
				dlgBuilder.show();
			}
		}
		
		/**
		 * Runs off the UI thread; the model passed in was filled on the UI thread by saveBooking
		 * or applyChanges before execution.
		 */
		@Override
		protected Boolean doInBackground(Transaction... params) {
			return writeBooking(params);
		}
		
		// endregion

		// region Constructor
		
		public SaveBookingTask(ResultCallback callback) {
			super(callback);
		}
		
		// endregion
		
	}
	
	// endregion

	// region SaveRecurringTask
	
	private class SaveRecurringTask extends ProgressTask<Boolean> {
		
		/**
		 * Reads up to three flags by position: regenerate from date, remove all, skip existing. A
		 * missing position counts as false. This method reads the activity's template and
		 * sourceBooking fields from the worker thread; saveRecurringTemplate fills template before
		 * starting the task. It returns true for any non-null params.
		 */
		protected Boolean writeRecurringTemplate(Boolean... params) {
			boolean success = false;
			
			if (params != null) {
				boolean isRegenerateFromDate = params.length > 0 ? params[0] : false;
				boolean isRemoveAll = params.length > 1 ? params[1] : false;
				boolean isSkipExisting = params.length > 2 ? params[2] : false;
				
				// The template is written first. When it was made from an existing booking, that
				// booking is then given the template's GUID and written back, and its date becomes
				// the starting point for regeneration.
				DatabaseManager.peekInstance().getRecurringBookings()
						.save(template);
				Date sourceBookingDate = null;
				if (sourceBooking != null) {
					// Link the booking the template was created from to the saved template
					sourceBooking.setTemplateGuid(template.getGuid());
					DatabaseManager.peekInstance().getTransactionLedger()
							.saveTransaction(sourceBooking);
					sourceBookingDate = sourceBooking.getDate();
				}
				
				// A new template, called with (true, false, false), goes to regenerateFrom with
				// the source booking's date, or null when no booking was the source. An edited
				// template goes to refreshBookings, whose second argument is the negation of
				// isRemoveAll: ApplyToAll passes false there, and any other path passes true.
				if (isRegenerateFromDate) {
					RecurringEntries.regenerateFrom(template, sourceBookingDate);
				} else {
					RecurringEntries.refreshBookings(template, !isRemoveAll, isSkipExisting);
				}
				success = true;
			}
			
			return success;
		}
		
		// region Overrides
		
		@Override
		protected Boolean doInBackground(Boolean... params) {
			return writeRecurringTemplate(params);
		}
		
		// endregion
		
		// region Constructor
		
		public SaveRecurringTask(ResultCallback callback) {
			super(callback);
		}
		
		// endregion
		
	}
	
	// endregion
	
	// region UI Listeners
	
	private void confirmAndSave(final ResultCallback callback) {
		// Dispatches on which model is loaded and hands the callback to the matching save. For an
		// existing template it compares the editor fields with originalTemplate. datesChanged
		// covers the start day, the end day (only when the old and new end dates are both set) and
		// any interval change. valuesChanged covers the value, the note, and either the two
		// transfer accounts or category, account, person and group, depending on the original's
		// transfer flag.
		if (booking != null) {
			saveBooking(callback);
		} else if (shortcut != null) {
			saveShortcut(callback);
		} else if (template != null) {
			if (originalTemplate == null) {
				// It is a new template - no confirmation request
				saveRecurringTemplate(true, false, false, callback);
			} else {
				// Example: an original end date replaced by no end date gives no date change from
				// the end part, because that part needs both dates non-null. Moving the start by
				// one day, or picking any other interval, sets datesChanged.
				boolean datesChanged =
						!DateUtils.isSameDay(originalTemplate.getStartDate(), recurringStart)
								|| (originalTemplate.getEndDate() != null && recurringEnd != null && !DateUtils.isSameDay(
										originalTemplate.getEndDate(), recurringEnd)) || originalTemplate.getInterval() != recurringInterval;
				
				// Identify which template values were changed
				final boolean valuesChanged =
						originalTemplate.getValue() != value
								|| (originalTemplate.isAccountTransfer()
										&& (!CommonUtils.equalsNullSafe(originalTemplate.getAccount(), sourceAccount) || !CommonUtils.equalsNullSafe(
												originalTemplate.getCounterAccount(), targetAccount))
										|| (!originalTemplate.isAccountTransfer() && (!CommonUtils.equalsNullSafe(originalTemplate.getCategory(), category)
												|| !CommonUtils.equalsNullSafe(originalTemplate.getAccount(), account)
												|| !CommonUtils.equalsNullSafe(originalTemplate.getPerson(), person) || !CommonUtils.equalsNullSafe(
												originalTemplate.getGroup(), group)))
										|| !CommonUtils.equalsNullSafe(originalTemplate.getNote(), this.note));
				
				// With nothing changed, the template is still written, and its bookings are
				// refreshed with isRemoveAll false.
				if (!datesChanged && !valuesChanged) {
					saveRecurringTemplate(false, false, false, callback);
				} else {
					
					// Template was changed - request change confirmation
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					final RecurringOptionsDialog dlg = RecurringOptionsDialog.newInstance(datesChanged, valuesChanged);
					dlg.setListener(new RecurringOptionsDialog.RecurringOptionListener() {
						
						// region RecurringOptionListener
						
						@Override
						public void onOptionSelected(RecurringOptionsDialog.RecurringOption option) {
							// Cancel ends the save only when values changed. With only dates
							// changed, every option reaches saveRecurringTemplate with isRemoveAll
							// false.
							boolean cancel = valuesChanged && option == RecurringOptionsDialog.RecurringOption.Cancel;
							if (cancel) {
								// Cancel the operation and return
								if (callback != null) {
									// Reporting false keeps the editor open in save(),
									// applyChanges() and saveAsRecurring(), since each of them
									// closes only on true.
									callback.onResult(false);
								}
							} else {
								boolean isApplyToAllBookings = valuesChanged && option == RecurringOptionsDialog.RecurringOption.ApplyToAll;
								saveRecurringTemplate(false, isApplyToAllBookings, false, callback);
							}
						}
						
						// endregion
						
					});
					dlg.show(ft, "options");
				}
			}
		}
	}
	
	/**
	 * finish() is called first. The task is then started in the same call with its own copy of the
	 * editor id and the flags, so the outcome is handed on while the activity closes.
	 */
	private void finishEditing(boolean save, boolean delete, boolean createRecurring) {
		finish();
		new SaveAndExitTask(this, editorId, save, delete, createRecurring).start();
	}
	
	/**
	 * Copies the editor fields into template on the UI thread before the worker reads it. A null
	 * or empty note is stored as "". Any mode other than BookingTemplate is written as a transfer
	 * that sets only the source and counter accounts, so category, person and group keep whatever
	 * the template already held. The three flags are passed in the order writeRecurringTemplate
	 * reads them.
	 */
	private void saveRecurringTemplate(boolean isRegenerateFromDate, boolean isRemoveAll, boolean isSkipExisting, ResultCallback callback) {
		
		template.setValue(value);
		template.setInterval(recurringInterval);
		template.setStartDate(recurringStart);
		template.setEndDate(recurringEnd);
		template.setNote(note != null && note.length() > 0 ? note : "");
		
		if (mode == EditorMode.BookingTemplate) {
			template.setAccountTransfer(false);
			
			template.setCategory(category);
			template.setAccount(account);
			template.setPerson(person);
			template.setGroup(group);
		} else {
			template.setAccountTransfer(true);
			
			template.setAccount(sourceAccount);
			template.setCounterAccount(targetAccount);
		}
		
		new SaveRecurringTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, isRegenerateFromDate, isRemoveAll, isSkipExisting);
	}
	
	/**
	 * Counterpart of showNumpad. It runs on the back key, on every menu selection, and through
	 * DismissKeyboardListener when another control is clicked or focused.
	 */
	private void hideNumpad() {
		numpadKeyboard.setVisibility(View.GONE);
		numpadKeyboard.setFocused(false);
	}
	
	/**
	 * Deletes whichever model is loaded, testing booking, then template, then shortcut. For a
	 * booking, the attachment stored under the booking's GUID is removed as well. deleteBooking
	 * returns true on every path, so confirmDelete's callback closes the editor with the delete
	 * flag.
	 */
	private class DeleteBookingTask extends ProgressTask<Void> {
		
		protected Boolean deleteBooking(Void... params) {
			
			if (booking != null) {
				DatabaseManager.peekInstance().getTransactionLedger()
						.removeTransaction(booking);
				
				AttachmentStore
						.getInstance()
						.deleteAttachment(booking.getGuid());
			} else if (template != null) {
				DatabaseManager.peekInstance().getRecurringBookings()
						.delete(template);
			} else if (shortcut != null) {
				DatabaseManager.peekInstance().getTemplateRegistry()
						.delete(shortcut);
			}
			return true;
		}
		
		// region Overrides
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return deleteBooking(params);
		}
		
		// endregion
		
		// region Constructor
		
		public DeleteBookingTask(ResultCallback callback) {
			super(callback);
		}
		
		// endregion
		
	}
	
	/**
	 * Saves the first Account argument to the template registry and reports true. A null or empty
	 * argument array gives false. The local variable shadows the activity's shortcut field, so
	 * only the passed object is written.
	 */
	private class SaveShortcutTask extends ProgressTask<Account> {
		
		protected Boolean writeShortcut(Account... shortcuts) {
			boolean success = false;
			Account shortcut = null;
			
			if (shortcuts != null && shortcuts.length > 0) {
				shortcut = shortcuts[0];
				
				DatabaseManager.peekInstance().getTemplateRegistry()
						.save(shortcut);
				success = true;
			}
			
			return success;
		}
		
		// region Overrides
		
		@Override
		protected Boolean doInBackground(Account... params) {
			return writeShortcut(params);
		}
		
		// endregion
		
		// region Constructor
		
		public SaveShortcutTask(ResultCallback callback) {
			super(callback);
		}
		
		// endregion
		
	}
	
	/**
	 * One instance serves the background views, the date and detail pickers and the two text
	 * fields. Any click, or gaining focus, hides the custom numpad. The interval button subclasses
	 * it so its dialog also opens with the numpad hidden.
	 */
	class DismissKeyboardListener implements View.OnClickListener, View.OnFocusChangeListener {
		
		// region Listeners
		
		@Override
		public void onClick(View view) {
			hideNumpad();
		}
		
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (hasFocus) {
				hideNumpad();
			}
		}
		
		// endregion
		
	}
	
	/**
	 * A base class with no behaviour, so the anonymous watchers in onCreate only need to override
	 * afterTextChanged.
	 */
	class EmptyTextWatcher implements TextWatcher {
		
		// region TextWatcher
		
		@Override
		public void afterTextChanged(Editable s) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		// endregion
		
	}
	
	// endregion
	
	// region Keys
	
	private static final String KEY_SAVED_INSTANCE_STATE_HAS_BOOKING_DATA = "SIS_HAS_BOOKING_DATA";
	/**
	 * These keys are shared by onSaveInstanceState and restoreState. The three HAS_* flags tell
	 * restoreState which model type the saved values belong to. The value, date, note and GUID
	 * keys are reused across types.
	 */
	private static final String KEY_SAVED_INSTANCE_STATE_HAS_RECURRING_DATA = "SIS_HAS_RECURRING_DATA";
	private static final String KEY_SAVED_INSTANCE_STATE_HAS_SHORTCUT_DATA = "SIS_HAS_SHORTCUT_DATA";
	
	private static final String KEY_SAVED_INSTANCE_STATE_VALUE = "SIS_VALUE";
	
	private static final String KEY_SAVED_INSTANCE_STATE_DATE = "SIS_DATE";
	
	private static final String KEY_SAVED_INSTANCE_STATE_RECURRING_START = "SIS_RECURRING_START";
	private static final String KEY_SAVED_INSTANCE_STATE_RECURRING_END = "SIS_RECURRING_END";
	private static final String KEY_SAVED_INSTANCE_STATE_RECURRING_INTERVAL = "SIS_RECURRING_INTERVAL";
	/**
	 * Written for bookings and templates but read back only for templates. A restored booking
	 * takes its transfer flag from the booking loaded from the database.
	 */
	private static final String KEY_SAVED_INSTANCE_STATE_IS_ACCOUNT_TRANSFER = "SIS_IS_ACCOUNT_TRANSFER";
	
	private static final String KEY_SAVED_INSTANCE_STATE_CATEGORY_GUID = "SIS_CATEGORY_GUID";
	/**
	 * Holds the plain account for ordinary entries and the source account for transfers. Both are
	 * restored through the account cache.
	 */
	private static final String KEY_SAVED_INSTANCE_STATE_ACCOUNT_GUID = "SIS_ACCOUNT_GUID";
	private static final String KEY_SAVED_INSTANCE_STATE_PERSON_GUID = "SIS_PERSON_GUID";
	private static final String KEY_SAVED_INSTANCE_STATE_GROUP_GUID = "SIS_GROUP_GUID";
	
	private static final String KEY_SAVED_INSTANCE_STATE_COUNTER_ACOUNT_GUID = "SIS_COUNTER_ACCOUNT_GUID";
	
	private static final String KEY_SAVED_INSTANCE_STATE_NOTE = "SIS_NOTE";
	
	private static final String KEY_SAVED_INSTANCE_STATE_SHORTCUT_NAME = "SIS_SHORTCUT_NAME";
	
	// endregion
	
	// region Constants
	
	// region Other
	
	private static final int ATTACHMENT_CAMERA_REQUEST = 420;
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. Only the
	 * camera and gallery codes get their own handling there; the viewer's result just leads to the
	 * receipt icon refresh that follows every result.
	 */
	private static final int ATTACHMENT_GALERY_REQUEST = 421;
	
	private static final int ATTACHMENT_VIEWER_REQUEST = 422;
	
	// endregion
	
	private static final String EXTRA_MODE = "mode";
	
	/**
	 * Intent extras read in onCreate: the mode as an int for EditorMode.fromValue (0 when absent),
	 * the GUID of the object to edit as a string, and the editor id that is handed on to
	 * SaveAndExitTask.
	 */
	private static final String EXTRA_DATA_OBJECT_GUID = "dataObjectGUID";
	
	private static final String EXTRA_EDITOR_ID = "editorID";
	
	// endregion
	
	// region Members
	
	// region Views
	
	private View rootView;
	
	private View rootScrollView;
	
	private ViewGroup shortcutLabelContainer;
	
	private ViewGroup dateContainer;
	
	private ViewGroup recurringContainer;
	
	private ViewGroup bookingDetailsContainer;
	
	private ViewGroup accountTransferContainer;
	
	private ViewGroup receiptContainer;
	
	private View previewHint;
	
	private EditText shortcutNameEditText;
	
	private TextView valueTextView;
	
	private TextView calculationTextView;
	
	private CustomDatePicker datePicker;
	
	private CustomDatePicker recurringStartPicker;
	
	private CustomDatePicker recurringEndPicker;
	
	android.widget.Button recurringIntervalButton;
	
	private BookingDetailPicker categoryPicker;
	
	private BookingDetailPicker accountPicker;
	
	private BookingDetailPicker personPicker;
	
	private BookingDetailPicker groupPicker;
	
	private BookingDetailPicker sourceAccountPicker;
	
	private BookingDetailPicker targetAccountPicker;
	
	private EditText noteEditText;
	
	private ImageButton receiptButton;
	
	/**
	 * This keypad stands in for the soft keyboard when entering the amount. It writes the entry
	 * into valueTextView and the interim calculation into calculationTextView, and reports the
	 * number through its value listener.
	 */
	private NumpadKeyboard numpadKeyboard;
	
	// endregion

	private Menu menu;
	
	/**
	 * The menu items stay null until onCreateOptionsMenu runs, which is why refreshMenuState
	 * checks each one before use.
	 */
	private MenuItem saveMenuItem;
	
	private MenuItem applyMenuItem;
	
	private MenuItem deleteMenuItem;
	
	private MenuItem recurringMenuItem;
	
	private String editorId;
	
	/**
	 * The mode can change after launch. restoreState and setCategory may switch between NewExpense
	 * and NewIncome, between Booking and Transfer, and between the two template modes.
	 * refreshViews, the menu and the save paths all read the final value.
	 */
	private EditorMode mode;
	
	private UUID dataGuid;
	
	/**
	 * True only when the GUID was found solely through the data loader's findBooking, and not
	 * among recurring bookings, the ledger or the template registry. In that case every input is
	 * disabled and the save, apply, delete and recurring items are hidden.
	 */
	private boolean readOnly;
	
	/**
	 * Target file of a pending camera capture. It is saved under "attachmentTargetFileUri" so it
	 * survives recreation, and it is cleared after each activity result.
	 */
	private Uri attachmentUri;
	
	/**
	 * The booking being edited. restoreState also creates it for new expenses, new incomes and new
	 * transfers.
	 */
	private Transaction booking;
	
	/**
	 * A copy of the booking as found for the GUID, taken before restoreState replaces or changes
	 * booking. It is non-null only for a booking that already existed, which is what the recurring
	 * item and the transfer delete item test.
	 */
	private Transaction bookingTemplate;
	
	private RecurringBooking template;
	
	/**
	 * A copy of a loaded template and the baseline for confirmAndSave's change checks. It stays
	 * null for a new template, so no options dialog appears and the delete item stays hidden.
	 */
	private RecurringBooking originalTemplate;
	
	/**
	 * The ledger booking that a new template is being created from. On save it receives the
	 * template's GUID and is written again.
	 */
	private Transaction sourceBooking;
	
	private Account shortcut;
	
	/**
	 * A copy of a loaded shortcut, or null for a new one. isShortcutChanged treats a null copy as
	 * changed, and the delete item needs it to be non-null.
	 */
	private Account originalShortcut;
	
	// Editor values
	
	String shortcutName;
	
	/**
	 * The current amount from the numpad. hasUnsavedChanges returns false for every model type
	 * while it is 0.
	 */
	private double value;
	
	private Date bookingDate;
	
	private Date recurringStart;
	
	private Date recurringEnd;
	
	/**
	 * Set from the model in restoreState and from the interval dialog's OK button.
	 */
	RecurrenceInterval recurringInterval;
	
	private Category category;
	
	private Category account;
	
	private Category person;
	
	private Category group;
	
	/**
	 * setSourceAccount and setTargetAccount keep these two from matching. For transfers,
	 * sourceAccount is saved as the account and targetAccount as the counter account.
	 */
	private Category sourceAccount;
	
	private Category targetAccount;
	
	String note;
	
	/**
	 * Holds the interval dialog's current selection. Only the OK button turns it into
	 * recurringInterval.
	 */
	int intervalIndex;
	
	// endregion
	
	// region Event Handlers
	
	private void onReceiptClicked() {
		// Without an attachment, it first checks the attachment limit. Then it offers camera or
		// gallery when the device has a camera, and goes straight to the gallery when it does not.
		// With an attachment, it opens the viewer for this booking's GUID. booking must be
		// non-null here; the receipt row is shown only in the booking modes, where restoreState
		// always sets it.
		if (!AttachmentStore
				.getInstance()
				.hasAttachment(booking.getGuid())) {
			
			if (AttachmentStore
					.getInstance()
					.isLimitReached()) {
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
				dlgBuilder.setTitle(getString(R.string.LOC_Common_Hint));
				dlgBuilder.setMessage(getString(R.string.LOC_IAP_AttachmentsExtension_TrialLimitMsg));
				dlgBuilder.setNeutralButton(R.string.LOC_Common_OK, null);
				dlgBuilder.show();
			} else {
				final PackageManager packageManager = getPackageManager();
				if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					
					AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
					dlgBuilder.setTitle(R.string.LOC_Attachments_Name);
					dlgBuilder.setItems(
							new CharSequence[] { getString(R.string.LOC_Common_TakeFoto),
									getString(R.string.LOC_Common_SelectPhotoFromAlbum) },
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// which is the tapped position in the two-item list: 0 is the
									// camera entry and 1 is the album entry.
									if (which == 0) {
										pickAttachment(true);
									} else if (which == 1) {
										pickAttachment(false);
									}
									
								}
							});
					dlgBuilder.show();
				} else {
					pickAttachment(false);
				}
			}
		} else {
			
			Intent intent = new Intent(this, AttachmentViewerActivity.class);
			
			intent.putExtra("BOOKING_GUID_EXTRA", booking.getGuid()
					.toString());
			startActivityForResult(intent, ATTACHMENT_VIEWER_REQUEST);
		}
	}
	
	/**
	 * For the camera, it names a random file in the external cache dir and passes its file URI as
	 * EXTRA_OUTPUT. The URI is kept in attachmentUri for onActivityResult. Any exception while
	 * preparing it, such as a null cache dir, leaves destinationTarget null and shows a toast
	 * instead. For the gallery, the picker returns a content URI that onActivityResult resolves to
	 * a path.
	 */
	private void pickAttachment(boolean pickFromCamera) {
		if (pickFromCamera) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File destinationTarget = null;
			try {
				File baseFolder = getExternalCacheDir();
				baseFolder.mkdirs();
				destinationTarget = new File(baseFolder, UUID
						.randomUUID()
						.toString());
			} catch (Exception ex) {
			}
			
			if (destinationTarget == null) {
				Toast.makeText(this, "Could not create cache file", Toast.LENGTH_LONG)
						.show();
			} else {
				attachmentUri = Uri.fromFile(destinationTarget);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, attachmentUri);
				startActivityForResult(intent, ATTACHMENT_CAMERA_REQUEST);
			}
		} else {
			Intent galeryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(galeryIntent, ATTACHMENT_GALERY_REQUEST);
		}
	}
	
	// endregion
	
	// region UI Handlers
	
	private boolean hasUnsavedChanges() {
		// Compares the editor fields with the loaded model, checking the first non-null of
		// booking, template and shortcut. For bookings and templates the detail fields are
		// compared in every case, and the source and target accounts only when the model is a
		// transfer. A shortcut counts as changed whenever it has a non-zero value and a non-empty
		// name. Example: a loaded booking of 12.5 with untouched fields gives false, typing 12.6
		// gives true, and clearing the amount to 0 gives false again.
		boolean result = false;
		
		if (booking != null) {
			result = value != 0
					&& (value != booking.getValue() || !DateUtils.isSameDay(bookingDate, booking.getDate())
							|| !CommonUtils.equalsNullSafe(category, booking.getCategory())
							|| !CommonUtils.equalsNullSafe(account, booking.getAccount())
							|| !CommonUtils.equalsNullSafe(person, booking.getPerson())
							|| !CommonUtils.equalsNullSafe(group, booking.getGroup())
							|| (booking.isTransfer() && !CommonUtils.equalsNullSafe(sourceAccount, booking.getAccount()))
							|| (booking.isTransfer() && !CommonUtils.equalsNullSafe(targetAccount, booking.getCounterAccount())) || !CommonUtils
							.equalsNullSafe(note, booking.getNote()));
		} else if (template != null) {
			result = value != 0
					&& (value != template.getValue() || !DateUtils.isSameDay(recurringStart, template.getStartDate())
							|| !DateUtils.isSameDay(recurringEnd, template.getEndDate()) || recurringInterval != template.getInterval()
							|| !CommonUtils.equalsNullSafe(category, template.getCategory())
							|| !CommonUtils.equalsNullSafe(account, template.getAccount())
							|| !CommonUtils.equalsNullSafe(person, template.getPerson())
							|| !CommonUtils.equalsNullSafe(group, template.getGroup())
							|| (template.isAccountTransfer() && !CommonUtils.equalsNullSafe(sourceAccount, template.getAccount()))
							|| (template.isAccountTransfer() && !CommonUtils.equalsNullSafe(targetAccount, template.getCounterAccount())) || !CommonUtils
							.equalsNullSafe(note, template.getNote()));
		} else if (shortcut != null) {
			result = value != 0 && shortcutName != null && shortcutName.length() > 0;
		}
		return result;
	}
	
	/**
	 * The soft keyboard for fromView's window is hidden first, so it and the numpad are not open
	 * at the same time.
	 */
	private void showNumpad(View fromView) {
		hideKeyboard(fromView);
		
		numpadKeyboard.setVisibility(View.VISIBLE);
		numpadKeyboard.setFocused(true);
	}
	
	/**
	 * A null view does nothing, because the window token is taken from the view.
	 */
	private void hideKeyboard(View currentFocus) {
		if (currentFocus != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
	}
	
	/**
	 * One listener serves all of these views. The two text fields also get it as a focus listener,
	 * so gaining focus closes the numpad. This must run after onCreate has looked up every view,
	 * since each one is dereferenced here.
	 */
	private void bindClickListeners() {
		
		DismissKeyboardListener handler = new DismissKeyboardListener();
		
		rootView.setOnClickListener(handler);
		rootScrollView.setOnClickListener(handler);
		
		shortcutNameEditText.setOnFocusChangeListener(handler);
		shortcutNameEditText.setOnClickListener(handler);
		
		datePicker.setOnClickListener(handler);
		recurringStartPicker.setOnClickListener(handler);
		recurringEndPicker.setOnClickListener(handler);
		
		categoryPicker.setOnClickListener(handler);
		
		accountPicker.setOnClickListener(handler);
		
		personPicker.setOnClickListener(handler);
		
		groupPicker.setOnClickListener(handler);
		
		sourceAccountPicker.setOnClickListener(handler);
		
		targetAccountPicker.setOnClickListener(handler);
		
		noteEditText.setOnFocusChangeListener(handler);
		noteEditText.setOnClickListener(handler);
		
	}
	
	/**
	 * Called after every field change. The save item is enabled by hasUnsavedChanges. The apply
	 * item's icon is greyed by that same test, but its enabled state follows isShortcutChanged, so
	 * for a shortcut the icon and the enabled state can disagree. mutate() gives the icon its own
	 * state, so the grey filter does not spread to other uses of the drawable.
	 */
	public void refreshMenuState() {
		if (saveMenuItem != null) {
			Drawable icon = this
					.getResources()
					.getDrawable(R.drawable.image__white__check2);
			if (!hasUnsavedChanges()) {
				icon.mutate()
						.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
			}
			saveMenuItem.setIcon(icon);
			saveMenuItem.setEnabled(hasUnsavedChanges());
		}
		
		if (applyMenuItem != null) {
			Drawable icon = this
					.getResources()
					.getDrawable(R.drawable.image__white__doublecheck);
			if (!hasUnsavedChanges()) {
				icon.mutate()
						.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
			}
			applyMenuItem.setIcon(icon);
			applyMenuItem.setEnabled(isShortcutChanged());
		}
	}
	
	/**
	 * True for a named shortcut that is new (no originalShortcut), or whose name differs from the
	 * original copy. It is also true when the value, category, account, person, group or note
	 * differs from the shortcut object. That object changes only in restoreState and saveShortcut,
	 * so before a save it still holds the loaded values.
	 */
	public boolean isShortcutChanged() {
		return shortcut != null && shortcutName != null && shortcutName.length() > 0
				&& (originalShortcut == null || !originalShortcut.getName()
						.equals(shortcutName) || value != shortcut.getBalance()
						|| !CommonUtils.equalsNullSafe(category, shortcut.getCategory())
						|| !CommonUtils.equalsNullSafe(account, shortcut.getAccount()) || !CommonUtils.equalsNullSafe(person, shortcut.getPerson())
						|| !CommonUtils.equalsNullSafe(group, shortcut.getGroup()) || !CommonUtils.equalsNullSafe(note, shortcut.getNote()));
	}
	
	// endregion
	
	// region Activity Overrides
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled. Every result, cancelled ones and the viewer's
		// included, then refreshes the receipt icon and clears attachmentUri.
		super.onActivityResult(requestCode, resultCode, data);
		
		boolean isOK = resultCode == RESULT_OK;
		
		if (isOK) {
			
			switch (requestCode) {
				// The camera writes to the file chosen in pickAttachment. That file is handed to
				// saveAttachment under the booking's GUID and then deleted from the cache.
				case ATTACHMENT_CAMERA_REQUEST:
					if (attachmentUri != null) {
						File source = new File(attachmentUri.getPath());
						if (source.exists()) {
							AttachmentStore
									.getInstance()
									.saveAttachment(booking.getGuid(), source);
							source.delete();
						} else {
							Toast.makeText(this, "Cache file not found", Toast.LENGTH_LONG)
									.show();
						}
					}
					break;
				
				// Resolves the picked content URI to a file path through the MediaStore DATA
				// column, then hands that file to the store. Unlike the camera file, the picked
				// original is left in place.
				case ATTACHMENT_GALERY_REQUEST:
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String filePath = cursor.getString(columnIndex);
					cursor.close();
					
					File source = new File(filePath);
					if (source.exists()) {
						AttachmentStore
								.getInstance()
								.saveAttachment(booking.getGuid(), source);
					} else {
						Toast.makeText(this, "Image file not found", Toast.LENGTH_LONG)
								.show();
					}
					
					break;
			}
		}
		
		updateReceiptIcon();
		attachmentUri = null;
	}
	
	/**
	 * Shows the photo image when the booking has an attachment and the camera image otherwise. It
	 * does nothing without a button or a booking, as in template and shortcut modes.
	 */
	private void updateReceiptIcon() {
		if (receiptButton != null && booking != null) {
			boolean hasAttachment = AttachmentStore
					.getInstance()
					.hasAttachment(booking.getGuid());
			receiptButton.setImageDrawable(hasAttachment ?
					getResources().getDrawable(R.drawable.image__photo) :
					getResources().getDrawable(R.drawable.image__camera));
		}
	}
	
	/**
	 * The order matters. The pending camera URI is restored first, then views are looked up and
	 * listeners attached, then the intent is read. restoreState then loads the model and fields,
	 * and refreshViews pushes them into the widgets. The text watchers are attached before
	 * refreshViews, so its setText calls also run them and refresh the menu.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A camera capture can outlast this instance, so the target URI saved in
		// onSaveInstanceState is parsed back before anything else; onActivityResult can then still
		// find the file.
		if (savedInstanceState != null) {
			String attachmentPath = savedInstanceState.getString("attachmentTargetFileUri", null);
			if (attachmentPath != null) {
				attachmentUri = Uri.parse(attachmentPath);
			}
		}
		
		MoneyFormat.setupDialogWindow(this, false, 75, 900, 0);
		
		setContentView(R.layout.activity__bookingeditor);
		
		rootView = findViewById(R.id.bookingEditorRootView);
		rootScrollView = findViewById(R.id.bookingEditorRootScrollView);
		
		shortcutLabelContainer = (ViewGroup) findViewById(R.id.shortcutLabelContainer);
		dateContainer = (ViewGroup) findViewById(R.id.dateContainer);
		recurringContainer = (ViewGroup) findViewById(R.id.recurringContainer);
		bookingDetailsContainer = (ViewGroup) findViewById(R.id.bookingDetailsContainer);
		accountTransferContainer = (ViewGroup) findViewById(R.id.accountTransferContainer);
		receiptContainer = (ViewGroup) findViewById(R.id.receiptContainer);
		
		previewHint = findViewById(R.id.previewHintTextView);
		
		shortcutNameEditText = (EditText) findViewById(R.id.shortcutNameEditText);
		// Each edit stores the name and refreshes the menu, since both hasUnsavedChanges and
		// isShortcutChanged depend on a non-empty name.
		shortcutNameEditText.addTextChangedListener(new EmptyTextWatcher() {
			
			// region Overrides
			
			@Override
			public void afterTextChanged(Editable s) {
				shortcutName = s.toString();
				refreshMenuState();
			}
			
			// endregion
			
		});
		
		valueTextView = (TextView) findViewById(R.id.valueTextView);
		calculationTextView = (TextView) findViewById(R.id.calculationTextView);
		
		valueTextView.setRawInputType(InputType.TYPE_CLASS_TEXT);
		valueTextView.setTextIsSelectable(true);
		
		calculationTextView.setRawInputType(InputType.TYPE_CLASS_TEXT);
		calculationTextView.setTextIsSelectable(true);
		
		View.OnTouchListener listener = new View.OnTouchListener() {
			
			// region Listeners
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Resets the soft input mode and brings up the numpad in place of the keyboard.
				// Returning false lets the text view still handle the touch itself.
				BookingEditorActivity.this.getWindow()
						.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
				showNumpad(view);
				
				return false;
			}
			
			// endregion
			
		};
		valueTextView.setOnTouchListener(listener);
		calculationTextView.setOnTouchListener(listener);
		
		datePicker = (CustomDatePicker) findViewById(R.id.datePicker);
		datePicker.setOnDatePickedListener(new CustomDatePicker.OnDatePickedListener() {
			
			// region Listeners
			
			@Override
			public void onDatePicked(Date date) {
				bookingDate = date;
				refreshMenuState();
			}
			
			// endregion
			
		});
		recurringStartPicker = (CustomDatePicker) findViewById(R.id.recurringStartPicker);
		recurringStartPicker.setOnDatePickedListener(new CustomDatePicker.OnDatePickedListener() {
			
			// region Listeners
			
			@Override
			public void onDatePicked(Date date) {
				// setRecurringStart also moves the end date up to the start when the end would
				// otherwise fall before it.
				setRecurringStart(date);
				refreshMenuState();
			}
			
			// endregion
			
		});
		recurringEndPicker = (CustomDatePicker) findViewById(R.id.recurringEndPicker);
		recurringEndPicker.setOnDatePickedListener(new CustomDatePicker.OnDatePickedListener() {
			
			// region Listeners
			
			@Override
			public void onDatePicked(Date date) {
				setRecurringEnd(date);
				refreshMenuState();
			}
			
			// endregion
			
		});
		recurringIntervalButton = (android.widget.Button) findViewById(R.id.recurringIntervalButton);
		recurringIntervalButton.setOnClickListener(new DismissKeyboardListener() {
			
			// region Listeners
			
			@Override
			public void onClick(View v) {
				// super.onClick hides the numpad before the dialog opens.
				super.onClick(v);
				
				// The index from getIndex preselects the current interval. The choice is kept in
				// intervalIndex and only applied on OK, so Cancel leaves recurringInterval
				// unchanged.
				intervalIndex = RecurrenceInterval.getIndex(recurringInterval);
				AlertDialog.Builder builder = new AlertDialog.Builder(BookingEditorActivity.this);
				builder.setTitle(R.string.LOC_Common_Interval);
				
				builder.setSingleChoiceItems(RecurrenceInterval.getAllLabels(BookingEditorActivity.this), intervalIndex,
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								intervalIndex = which;
							}
						});
				
				builder.setPositiveButton(getString(R.string.LOC_Common_OK), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						recurringInterval = RecurrenceInterval.fromIndex(intervalIndex);
						recurringIntervalButton.setText(RecurrenceInterval.getLabel(recurringInterval, BookingEditorActivity.this));
						refreshMenuState();
					}
				});
				builder.setNeutralButton(getString(R.string.LOC_Common_Cancel), null);
				builder.create()
						.show();
				
			}
			
			// endregion
			
		});
		
		categoryPicker = (BookingDetailPicker) findViewById(R.id.categoryPicker);
		categoryPicker.setOnPickedListener(new BookingDetailPicker.OnPickedListener() {
			
			// region Listeners
			
			@Override
			public void onPicked(BookingDetailPicker picker, DetailSelection pickedResult) {
				// Uses setCategory rather than a plain assignment, so picking a category can
				// switch a new entry between expense and income.
				setCategory(pickedResult.getItem());
				refreshMenuState();
			}
			
			// endregion
			
		});
		accountPicker = (BookingDetailPicker) findViewById(R.id.accountPicker);
		accountPicker.setOnPickedListener(new BookingDetailPicker.OnPickedListener() {
			
			// region Listeners
			
			@Override
			public void onPicked(BookingDetailPicker picker, DetailSelection pickedResult) {
				account = pickedResult.getItem();
				refreshMenuState();
			}
			
			// endregion
			
		});
		personPicker = (BookingDetailPicker) findViewById(R.id.personPicker);
		personPicker.setOnPickedListener(new BookingDetailPicker.OnPickedListener() {
			
			// region Listeners
			
			@Override
			public void onPicked(BookingDetailPicker picker, DetailSelection pickedResult) {
				person = pickedResult.getItem();
				refreshMenuState();
			}
			
			// endregion
			
		});
		
		groupPicker = (BookingDetailPicker) findViewById(R.id.groupPicker);
		groupPicker.setOnPickedListener(new BookingDetailPicker.OnPickedListener() {
			
			// region Listeners
			
			@Override
			public void onPicked(BookingDetailPicker picker, DetailSelection pickedResult) {
				group = pickedResult.getItem();
				refreshMenuState();
			}
			
			// endregion
			
		});
		
		sourceAccountPicker = (BookingDetailPicker) findViewById(R.id.sourceAccountPicker);
		sourceAccountPicker.setOnPickedListener(new BookingDetailPicker.OnPickedListener() {
			
			// region Listeners
			
			@Override
			public void onPicked(BookingDetailPicker picker, DetailSelection pickedResult) {
				// setSourceAccount may clear or replace the target account, so the target picker
				// is reset from the field and redrawn.
				setSourceAccount(pickedResult.getItem());
				
				targetAccountPicker.setSelectionDetail(targetAccount);
				targetAccountPicker.setSelectionType(targetAccount != null ? SelectionType.Detail : SelectionType.None);
				targetAccountPicker.invalidate();
				
				refreshMenuState();
			}
			
			// endregion
			
		});
		targetAccountPicker = (BookingDetailPicker) findViewById(R.id.targetAccountPicker);
		targetAccountPicker.setOnPickedListener(new BookingDetailPicker.OnPickedListener() {
			
			// region Listeners
			
			@Override
			public void onPicked(BookingDetailPicker picker, DetailSelection pickedResult) {
				// setTargetAccount may clear or replace the source account, so the source picker
				// is reset from the field and redrawn.
				setTargetAccount(pickedResult.getItem());
				
				sourceAccountPicker.setSelectionDetail(sourceAccount);
				sourceAccountPicker.setSelectionType(sourceAccount != null ? SelectionType.Detail : SelectionType.None);
				sourceAccountPicker.invalidate();
				
				refreshMenuState();
			}
			
			// endregion
			
		});
		
		noteEditText = (EditText) findViewById(R.id.noteEditText);
		noteEditText.addTextChangedListener(new EmptyTextWatcher() {
			
			// region Overrides
			
			@Override
			public void afterTextChanged(Editable s) {
				note = s.toString();
				refreshMenuState();
			}
			
			// endregion
			
		});
		
		receiptButton = (ImageButton) findViewById(R.id.receiptButton);
		receiptButton.setOnClickListener(new View.OnClickListener() {
			
			// region Overrides
			
			@Override
			public void onClick(View v) {
				onReceiptClicked();
			}
			// endregion
		});
		
		numpadKeyboard = (NumpadKeyboard) findViewById(R.id.numpadKeyboard);
		numpadKeyboard.setValueTextView(valueTextView);
		numpadKeyboard.setInterimResultTextView(calculationTextView);
		
		numpadKeyboard.setOnValueChangedListener(new NumpadKeyboard.OnValueChangedListener() {
			
			// region Listeners
			
			@Override
			public void onValueChanged(double value) {
				// The qualifier is needed because the listener's parameter shadows the field.
				BookingEditorActivity.this.value = value;
				refreshMenuState();
			}
			
			// endregion
			
		});
		
		Intent intent = getIntent();
		// Without an intent, the editor opens as a new expense with no GUID. With an intent, a
		// missing mode extra is read as 0 and passed to fromValue.
		mode = intent != null ? EditorMode.fromValue(intent.getIntExtra(EXTRA_MODE, 0))
				: EditorMode.NewExpense;
		dataGuid = intent != null ? CommonUtils.parseUuid(intent.getStringExtra(EXTRA_DATA_OBJECT_GUID)) : null;
		editorId = intent != null ? intent.getStringExtra(EXTRA_EDITOR_ID) : "";
		
		bindClickListeners();
		
		// restoreState needs mode and dataGuid from the intent, and must finish before
		// refreshViews reads the fields it sets.
		restoreState(savedInstanceState);
		refreshViews();
		
		// The final height depends on the mode after restoreState, which may have switched it. A
		// mode without its own case keeps the initial value.
		int dialogHeight = 800;
		
		switch (mode) {
			case Booking:
			case NewExpense:
			case NewIncome:
				dialogHeight = 800;
				break;
			case Transfer:
				dialogHeight = 700;
				break;
			case Shortcut:
				dialogHeight = 900;
				break;
			case BookingTemplate:
				dialogHeight = 900;
				break;
			case TransferTemplate:
				dialogHeight = 700;
				break;
			default:
				break;
		}
		
		MoneyFormat.sizeDialogWindow(this, false, 75, 900, dialogHeight);
	}
	
	/**
	 * Visibility is decided once, from readOnly, the mode and the loaded models. Delete shows in
	 * Booking mode, for templates and shortcuts that already existed, and for transfers loaded
	 * from the database. The recurring item shows for loaded bookings and transfers, and its title
	 * depends on whether the booking already has a template.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_bookingeditor, menu);
		this.menu = menu;
		
		if (this.menu != null) {
			saveMenuItem = this.menu.findItem(R.id.bookingeditor_action_save);
			applyMenuItem = this.menu.findItem(R.id.bookingeditor_action_apply);
			deleteMenuItem = this.menu.findItem(R.id.bookingeditor_action_delete);
			recurringMenuItem = this.menu.findItem(R.id.bookingeditor_action_recurring);
			
			// These enabled states are provisional; the refreshMenuState call at the end sets the
			// real ones for save and apply.
			saveMenuItem.setVisible(!readOnly);
			saveMenuItem.setEnabled(false);
			applyMenuItem.setVisible(!readOnly && mode == EditorMode.Shortcut);
			applyMenuItem.setEnabled(true);
			deleteMenuItem.setVisible(!readOnly
					&& (mode == EditorMode.Booking || ((mode == EditorMode.BookingTemplate || mode == EditorMode.TransferTemplate)
							&& originalTemplate != null) || (mode == EditorMode.Shortcut && originalShortcut != null) || (mode == EditorMode.Transfer && bookingTemplate != null)));
			deleteMenuItem.setEnabled(true);
			recurringMenuItem
					.setVisible(!readOnly && (mode == EditorMode.Booking || mode == EditorMode.Transfer) && bookingTemplate != null);
			// The item is visible only with a non-null bookingTemplate, so hasTemplate is called
			// on the copy of a loaded booking.
			if (recurringMenuItem.isVisible()) {
				recurringMenuItem.setTitle(bookingTemplate.hasTemplate() ? getString(R.string.LOC_Common_EditRecurringTemplate)
						: getString(R.string.LOC_Common_CreateRecurringTemplate));
			}
		}
		
		refreshMenuState();
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The numpad's visibility acts as its open state, which showNumpad and hideNumpad keep
			// up to date.
			if (numpadKeyboard.getVisibility() == View.VISIBLE) {
				hideNumpad();
			} else {
				// Closes without writing the model here; the save flag in SaveAndExitTask is the
				// only trace of the request.
				finishEditing(true, false, false);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Runs before any item is handled, including items passed on to the superclass.
		hideNumpad();
		
		int id = item.getItemId();
		
		if (id == R.id.bookingeditor_action_save) {
			save();
		} else if (id == R.id.bookingeditor_action_apply) {
			applyChanges();
		} else if (id == R.id.bookingeditor_action_delete) {
			confirmDelete();
		} else if (id == R.id.bookingeditor_action_recurring) {
			saveAsRecurring();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
	
	// endregion
	
	// region Save
	
	private void saveBooking(ResultCallback callback) {
		
		// Fills the booking from the editor fields on the UI thread, then writes it on the thread
		// pool. The date is normalized before it is stored. Transfer mode sets only the two
		// accounts. The other modes set category, account, person and group and leave any counter
		// account as it was. A null or empty note is stored as "".
		booking.setValue(value);
		booking.setDate(DateUtils.normalize(bookingDate));
		if (mode == EditorMode.Transfer) {
			booking.setTransfer(true);
			
			booking.setAccount(sourceAccount);
			booking.setCounterAccount(targetAccount);
		} else {
			booking.setTransfer(false);
			
			booking.setCategory(category);
			booking.setAccount(account);
			booking.setPerson(person);
			booking.setGroup(group);
		}
		booking.setNote(note != null && note.length() > 0 ? note : "");
		
		new SaveBookingTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, booking);
	}
	
	/**
	 * Stores the pick, then keeps the pair distinct. If the two now match and the source is
	 * non-null, the target is cleared. If they match with a null source, the target becomes the
	 * first cached account, provided the cache holds any. Example: with target A, picking A as the
	 * source clears the target, and the user must choose a new one.
	 */
	private void setSourceAccount(Category account) {
		sourceAccount = account;
		// Source and target account of a transfer must not be the same
		if (CommonUtils.equalsNullSafe(targetAccount, sourceAccount)) {
			if (sourceAccount == null) {
				if (DatabaseManager.peekInstance().getAccountCache().size() > 0) {
					targetAccount = DatabaseManager.peekInstance().getAccountCache().getByIndex(0);
				}
			} else {
				targetAccount = null;
			}
		}
	}
	
	/**
	 * Mirror of setSourceAccount. A target equal to a non-null source clears the source, and a
	 * match with a null target puts the first cached account into the source.
	 */
	private void setTargetAccount(Category account) {
		targetAccount = account;
		// Source and target account of a transfer must not be the same
		if (CommonUtils.equalsNullSafe(targetAccount, sourceAccount)) {
			if (targetAccount == null) {
				if (DatabaseManager.peekInstance().getAccountCache().size() > 0) {
					sourceAccount = DatabaseManager.peekInstance().getAccountCache().getByIndex(0);
				}
			} else {
				sourceAccount = null;
			}
		}
	}
	
	private void saveShortcut(ResultCallback callback) {
		// An empty or null name falls back to the placeholder string. The date is the editor date,
		// normalized like a booking's.
		shortcut.setName(shortcutName != null && shortcutName.length() > 0 ? shortcutName : getString(R.string.LOC_EntryShortcuts_NamePlaceholder));
		shortcut.setBalance(value);
		shortcut.setDate(DateUtils.normalize(bookingDate));
		
		shortcut.setCategory(category);
		shortcut.setAccount(account);
		shortcut.setPerson(person);
		shortcut.setGroup(group);
		
		shortcut.setNote(note != null && note.length() > 0 ? note : "");
		
		new SaveShortcutTask(callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, shortcut);
	}
	
	/**
	 * Closes the editor only on a true result. A failed write, or a template options dialog that
	 * was cancelled, leaves it open.
	 */
	private void save() {
		confirmAndSave(new ResultCallback() {
			
			@Override
			public void onResult(Boolean result) {
				if (result) {
					finishEditing(false, false, false);
				}
			}
		});
	}
	
	// endregion
	
	// region Apply
	
	private void applyChanges() {
		// Reached from the apply item, which is visible only in Shortcut mode. The shortcut is
		// saved first. Then, unless the booking limit is reached, a new non-transfer transaction
		// is booked from the same fields. With the limit reached, the hint is shown and the editor
		// closes without booking.
		confirmAndSave(new ResultCallback() {
			
			@Override
			public void onResult(Boolean result) {
				if (result) {
					// The limit is checked only after the shortcut save succeeded, so the shortcut
					// is stored even when no booking follows.
					if (AppSettings2
							.getInstance()
							.isBookingLimitReached()) {
						AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(BookingEditorActivity.this);
						dlgBuilder.setTitle(getString(R.string.LOC_Common_Hint));
						dlgBuilder.setMessage(getString(R.string.LOC_Msg_TrialVersionBookingsLimit));
						dlgBuilder.setNeutralButton(R.string.LOC_Common_OK, null);
						dlgBuilder.show();
						finishEditing(false, false, false);
					} else {
						Transaction entry = new Transaction();
						entry.setValue(value);
						// The raw editor date is used here, whereas saveBooking and saveShortcut
						// store a normalized date.
						entry.setDate(bookingDate);
						entry.setCategory(category);
						entry.setAccount(account);
						entry.setPerson(person);
						entry.setGroup(group);
						entry.setNote(note != null && note.length() > 0 ? note : "");
						entry.setTransfer(false);
						
						// This task uses execute rather than executeOnExecutor, so it runs on
						// AsyncTask's default executor.
						new SaveBookingTask(new ResultCallback() {
							
							@Override
							public void onResult(Boolean result) {
								// Closes whatever the write returned. A failure has already shown
								// its dialog in onResultReady by this point.
								finishEditing(false, false, false);
							}
						}).execute(entry);
						
					}
				}
			}
		});
	}
	
	// endregion
	
	// region Save As Recurring
	
	private void saveAsRecurring() {
		confirmAndSave(new ResultCallback() {
			
			@Override
			public void onResult(Boolean result) {
				// The recurring flag is set only after the booking or transfer itself was saved.
				if (result) {
					finishEditing(false, false, true);
				}
			}
		});
	}
	
	// endregion
	
	// region Delete
	
	private void confirmDelete() {
		
		// The message follows the loaded model: the booking text, otherwise the shortcut text, and
		// in every other case the template text. Cancel just dismisses the dialog.
		String message =
				booking != null ?
						getString(R.string.LOC_Msg_DeleteBooking) :
						(shortcut != null ? getString(R.string.LOC_EntryShortcuts_ConfirmDelete) :
								getString(R.string.LOC_Msg_DeleteTemplate));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(BookingEditorActivity.this);
		builder.setTitle(getString(R.string.LOC_Common_ConfirmDelete));
		builder.setMessage(message);
		
		builder.setPositiveButton(getString(R.string.LOC_Common_Delete), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				DeleteBookingTask maskTask =
						new DeleteBookingTask(new ResultCallback() {
							
							@Override
							public void onResult(Boolean result) {
								// Closes with the delete flag whatever the task returned.
								finishEditing(false, true, false);
							}
						});
				// The null varargs array is passed through to deleteBooking, which ignores its
				// parameters.
				maskTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			}
		});
		builder.setNeutralButton(R.string.LOC_Common_Cancel, null);
		
		builder.show();
	}
	
	// endregion
	
	// region State Management
	
	private void restoreState(Bundle savedInstanceState) {
		// Resolves dataGuid in a fixed order: recurring bookings, then the ledger, then the
		// shortcut registry, then the data loader, whose hits open read-only. In the template
		// modes a booking found in the ledger becomes a new template. The found object sets
		// booking, shortcut and their copies. The mode branch then creates missing models and may
		// switch the mode, and the title follows the final mode. Saved bundle values overwrite the
		// model before its fields are copied into the editor.
		BaseModel entry = DatabaseManager.peekInstance().getRecurringBookings()
				.findById(dataGuid);
		if (entry instanceof RecurringBooking) {
			template = (RecurringBooking) entry;
			// The copy is the baseline for confirmAndSave; all edits go into template only.
			originalTemplate = template.copy();
		} else {
			entry = DatabaseManager.peekInstance().getTransactionLedger()
					.getTransaction(dataGuid);
			if (entry instanceof Transaction) {
				Transaction model = (Transaction) entry;
				if (mode == EditorMode.BookingTemplate || mode == EditorMode.TransferTemplate) {
					// Create a new template from an existing booking
					template = new RecurringBooking(model);
					entry = template;
					// The mode follows the booking, whichever template mode was requested: a
					// transfer booking yields TransferTemplate, and any other booking yields
					// BookingTemplate.
					mode = template.isAccountTransfer() ? EditorMode.TransferTemplate : EditorMode.BookingTemplate;
					sourceBooking = model;
				}
			}
		}
		
		if (entry == null) {
			entry = DatabaseManager.peekInstance().getTemplateRegistry()
					.getById(dataGuid);
		}
		
		// Reset before the last lookup, so only a hit from findBooking makes the editor read-only.
		readOnly = false;
		if (entry == null) {
			entry = DatabaseManager.peekInstance().getDataLoader()
					.findBooking(dataGuid);
			readOnly = (entry != null);
		}
		
		// In the template modes entry is the new RecurringBooking, so booking stays null even
		// though a ledger booking was found.
		booking = (entry instanceof Transaction) ? (Transaction) entry : null;
		// Taken before the defaults below. For NewExpense and NewIncome it is therefore null
		// unless the GUID itself matched a booking.
		bookingTemplate = booking != null ? booking.copy() : null;
		
		shortcut = (entry instanceof Account) ? (Account) entry : null;
		originalShortcut = shortcut != null ? shortcut.copy() : null;
		
		// New entries get a fresh Transaction, dropping whatever was found for the GUID along with
		// any template or shortcut.
		if (mode == EditorMode.NewExpense || mode == EditorMode.NewIncome) {
			booking = new Transaction();
			template = null;
			shortcut = null;
			
			if (mode == EditorMode.NewIncome) {
				// NewIncome starts with the first category from getFiltered(true, 0). With no
				// categories, the editor falls back to NewExpense.
				List<Category> categories = DatabaseManager.peekInstance().getCategoryCache().getFiltered(true, 0);
				if (categories.size() > 0) {
					booking.setCategory(categories.get(0));
				} else {
					mode = EditorMode.NewExpense;
				}
			}
			
			// The default category can flip the mode again. Example: NewExpense whose default
			// expense category has flag 0 becomes NewIncome, and NewIncome whose default income
			// category lacks flag 0 becomes NewExpense. setCategory applies the same rule to later
			// picks.
			UUID catGuid = mode == EditorMode.NewIncome ? AppSettings.getDefaultIncomeCategoryGuid()
					: AppSettings.getDefaultExpenseCategoryGuid();
			if (catGuid != null) {
				Category foundCat = DatabaseManager.peekInstance().getCategoryCache()
						.getById(catGuid);
				if (foundCat != null) {
					booking.setCategory(foundCat);
					if (mode == EditorMode.NewExpense && foundCat.getFlags()
							.hasFlag(0)) {
						mode = EditorMode.NewIncome;
					} else if (mode == EditorMode.NewIncome && !foundCat.getFlags()
							.hasFlag(0)) {
						mode = EditorMode.NewExpense;
					}
				}
			}
			
			// Every new entry takes its default account, person and group from AppSettings through
			// the matching caches.
			booking.setAccount(DatabaseManager.peekInstance().getAccountCache()
					.getById(AppSettings.getDefaultAccountGuid()));
			booking.setPerson(DatabaseManager.peekInstance().getPersonCache()
					.getById(AppSettings.getDefaultPersonGuid()));
			booking.setGroup(DatabaseManager.peekInstance().getGroupCache()
					.getById(AppSettings.getDefaultGroupGuid()));
			
		} else if (mode == EditorMode.Booking || mode == EditorMode.Transfer) {
			// An unknown GUID in Booking mode opens a new expense. In Transfer mode it opens a new
			// transfer whose counter account is the first account from getFiltered(false, 0), or from
			// getFiltered(true, 0) when that list is empty. With no accounts at all, it also falls
			// back to NewExpense.
			if (booking == null) {
				booking = new Transaction();
				
				if (mode == EditorMode.Booking) {
					mode = EditorMode.NewExpense;
				} else {
					booking.setTransfer(true);
					
					if (DatabaseManager.peekInstance().getAccountCache() != null) {
						List<Category> categories = DatabaseManager.peekInstance().getAccountCache()
								.getFiltered(false, 0);
						if (categories.size() == 0) {
							categories = DatabaseManager.peekInstance().getAccountCache()
									.getFiltered(true, 0);
						}
						
						if (categories.size() <= 0) {
							booking.setTransfer(false);
							mode = EditorMode.NewExpense;
						} else {
							booking.setCounterAccount(categories.get(0));
						}
					}
				}
			} else if (mode == EditorMode.Booking && booking.isTransfer()) {
				mode = EditorMode.Transfer;
			} else if (mode == EditorMode.Transfer && !booking.isTransfer()) {
				mode = EditorMode.Booking;
			}
			
			template = null;
			shortcut = null;
		} else if (mode == EditorMode.Shortcut) {
			booking = null;
			template = null;
			
			// A new shortcut starts as an empty Account, and the shortcut branch below copies its
			// fields into the editor.
			if (shortcut == null) {
				shortcut = new Account();
			}
		} else if (mode == EditorMode.BookingTemplate || mode == EditorMode.TransferTemplate) {
			booking = null;
			shortcut = null;
			
			// A new transfer template takes its counter account the same way a new transfer does:
			// the first of getFiltered(false, 0), otherwise the first of getFiltered(true, 0).
			// With no accounts it becomes a BookingTemplate.
			if (template == null) {
				template = new RecurringBooking();
				if (mode == EditorMode.TransferTemplate) {
					template.setAccountTransfer(true);
					
					if (DatabaseManager.peekInstance().getAccountCache() != null) {
						List<Category> categories = DatabaseManager.peekInstance().getAccountCache()
								.getFiltered(false, 0);
						if (categories.size() == 0) {
							categories = DatabaseManager.peekInstance().getAccountCache()
									.getFiltered(true, 0);
						}
						
						if (categories.size() <= 0) {
							template.setAccountTransfer(false);
							mode = EditorMode.BookingTemplate;
						} else {
							template.setCounterAccount(categories.get(0));
						}
					}
				}
			}
		}
		
		// Booking, and any mode without its own case, gets the generic entry title. setCategory
		// below can still change the title for new entries.
		switch (mode) {
			case NewExpense:
				setActionBarTitle(getString(R.string.LOC_Common_NewExpense));
				break;
			case NewIncome:
				setActionBarTitle(getString(R.string.LOC_Common_NewIncome));
				break;
			case Transfer:
				setActionBarTitle(getString(R.string.LOC_AccountTransfer_Transfer));
				break;
			case Shortcut:
				setActionBarTitle(getString(R.string.LOC_Common_Shortcut));
				break;
			case BookingTemplate:
				setActionBarTitle(getString(R.string.LOC_Common_FixedEntry));
				break;
			case TransferTemplate:
				setActionBarTitle(getString(R.string.LOC_Common_FixedTransfer));
				break;
			default:
				setActionBarTitle(getString(R.string.LOC_Common_Entry));
				break;
		}
		
		// Restore the saved state
		if (booking != null) {
			// Booking was changed
			if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_SAVED_INSTANCE_STATE_HAS_BOOKING_DATA, false)) {
				// Saved values are written into the model itself, so after recreation the editor
				// fields and the model start out equal.
				booking.setValue(savedInstanceState.getDouble(KEY_SAVED_INSTANCE_STATE_VALUE, 0));
				booking.setDate(new Date(savedInstanceState.getLong(KEY_SAVED_INSTANCE_STATE_DATE, DateUtils
						.now()
						.getTime())));
				
				if (booking.isTransfer()) {
					booking.setAccount(DatabaseManager.peekInstance().getAccountCache()
							.getById(savedInstanceState.getString(KEY_SAVED_INSTANCE_STATE_ACCOUNT_GUID)));
					booking.setCounterAccount(DatabaseManager.peekInstance().getAccountCache()
							.getById(savedInstanceState.getString(KEY_SAVED_INSTANCE_STATE_COUNTER_ACOUNT_GUID)));
				} else {
					booking.setCategory(DatabaseManager.peekInstance().getCategoryCache()
							.getById(savedInstanceState.getString(KEY_SAVED_INSTANCE_STATE_CATEGORY_GUID)));
					
					booking.setAccount(DatabaseManager.peekInstance().getAccountCache()
							.getById(savedInstanceState.getString(KEY_SAVED_INSTANCE_STATE_ACCOUNT_GUID)));
					booking.setPerson(DatabaseManager.peekInstance().getPersonCache()
							.getById(savedInstanceState.getString(KEY_SAVED_INSTANCE_STATE_PERSON_GUID)));
					booking.setGroup(DatabaseManager.peekInstance().getGroupCache()
							.getById(savedInstanceState.getString(KEY_SAVED_INSTANCE_STATE_GROUP_GUID)));
				}
				
				booking.setNote(savedInstanceState.getString(KEY_SAVED_INSTANCE_STATE_NOTE, ""));
			}
			
			// The editor fields are copied from the model after any restore. setCategory may
			// switch between NewExpense and NewIncome at this point.
			value = booking.getValue();
			bookingDate = booking.getDate();
			
			setCategory(booking.getCategory());
			account = booking.getAccount();
			person = booking.getPerson();
			group = booking.getGroup();
			note = booking.getNote();
			// setSourceAccount runs first, checked against whatever targetAccount holds at that
			// moment. setTargetAccount then applies the same distinct-accounts rule to the loaded
			// pair.
			if (booking.isTransfer()) {
				setSourceAccount(booking.getAccount());
				setTargetAccount(booking.getCounterAccount());
			}
		} else if (template != null) {
			// Template was changed
			if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_SAVED_INSTANCE_STATE_HAS_RECURRING_DATA, false)) {
				// A missing start date key falls back to the current time; a missing end date key is
				// an open end (putDate writes no null date). A missing interval falls back to OneMonth.
				template.setValue(savedInstanceState.getDouble(KEY_SAVED_INSTANCE_STATE_VALUE, 0));
				template.setStartDate(new Date(savedInstanceState.getLong(KEY_SAVED_INSTANCE_STATE_RECURRING_START, DateUtils
						.now()
						.getTime())));
				template.setEndDate(savedInstanceState.containsKey(KEY_SAVED_INSTANCE_STATE_RECURRING_END) ? new Date(
						savedInstanceState.getLong(KEY_SAVED_INSTANCE_STATE_RECURRING_END)) : null);
				template.setInterval(RecurrenceInterval.fromCode(savedInstanceState.getInt(KEY_SAVED_INSTANCE_STATE_RECURRING_INTERVAL,
						RecurrenceInterval.OneMonth
								.getCode())));
				
				template.setAccountTransfer(savedInstanceState.getBoolean(KEY_SAVED_INSTANCE_STATE_IS_ACCOUNT_TRANSFER, false));
				if (template.isAccountTransfer()) {
					template.setAccount(DatabaseManager.peekInstance().getAccountCache()
							.getById(savedInstanceState.getString(KEY_SAVED_INSTANCE_STATE_ACCOUNT_GUID)));
					template.setCounterAccount(DatabaseManager.peekInstance().getAccountCache()
							.getById(savedInstanceState.getString(KEY_SAVED_INSTANCE_STATE_COUNTER_ACOUNT_GUID)));
				} else {
					template.setCategory(DatabaseManager.peekInstance().getCategoryCache()
							.getById(savedInstanceState.getString(KEY_SAVED_INSTANCE_STATE_CATEGORY_GUID)));
					
					template.setAccount(DatabaseManager.peekInstance().getAccountCache()
							.getById(savedInstanceState.getString(KEY_SAVED_INSTANCE_STATE_ACCOUNT_GUID)));
					template.setPerson(DatabaseManager.peekInstance().getPersonCache()
							.getById(savedInstanceState.getString(KEY_SAVED_INSTANCE_STATE_PERSON_GUID)));
					template.setGroup(DatabaseManager.peekInstance().getGroupCache()
							.getById(savedInstanceState.getString(KEY_SAVED_INSTANCE_STATE_GROUP_GUID)));
				}
				
				template.setNote(savedInstanceState.getString(KEY_SAVED_INSTANCE_STATE_NOTE, ""));
			}
			
			// setRecurringStart runs before setRecurringEnd, so a stored end date that lies before
			// the start pulls the start back to the end.
			value = template.getValue();
			setRecurringStart(template.getStartDate());
			setRecurringEnd(template.getEndDate());
			recurringInterval = template.getInterval();
			setCategory(template.getCategory());
			account = template.getAccount();
			person = template.getPerson();
			group = template.getGroup();
			note = template.getNote();
			if (template.isAccountTransfer()) {
				setSourceAccount(template.getAccount());
				setTargetAccount(template.getCounterAccount());
			}
			
		} else if (shortcut != null) {
			// Shortcut was changed
			if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_SAVED_INSTANCE_STATE_HAS_SHORTCUT_DATA, false)) {
				shortcut.setName(savedInstanceState.getString(KEY_SAVED_INSTANCE_STATE_SHORTCUT_NAME, ""));
				shortcut.setBalance(savedInstanceState.getDouble(KEY_SAVED_INSTANCE_STATE_VALUE, 0));
				shortcut.setDate(new Date(savedInstanceState.getLong(KEY_SAVED_INSTANCE_STATE_DATE, DateUtils
						.now()
						.getTime())));
				
				shortcut.setCategory(DatabaseManager.peekInstance().getCategoryCache()
						.getById(savedInstanceState.getString(KEY_SAVED_INSTANCE_STATE_CATEGORY_GUID)));
				shortcut.setAccount(DatabaseManager.peekInstance().getAccountCache()
						.getById(savedInstanceState.getString(KEY_SAVED_INSTANCE_STATE_ACCOUNT_GUID)));
				shortcut.setPerson(DatabaseManager.peekInstance().getPersonCache()
						.getById(savedInstanceState.getString(KEY_SAVED_INSTANCE_STATE_PERSON_GUID)));
				shortcut.setGroup(DatabaseManager.peekInstance().getGroupCache()
						.getById(savedInstanceState.getString(KEY_SAVED_INSTANCE_STATE_GROUP_GUID)));
				shortcut.setNote(savedInstanceState.getString(KEY_SAVED_INSTANCE_STATE_NOTE, ""));
			}
			
			// A shortcut is edited with today's date, whatever date it had when it was stored.
			shortcutName = shortcut.getName();
			value = shortcut.getBalance();
			bookingDate = DateUtils.today();
			setCategory(shortcut.getCategory());
			account = shortcut.getAccount();
			person = shortcut.getPerson();
			group = shortcut.getGroup();
			note = shortcut.getNote();
		} else {
			// Reached only for a mode that no branch above handles. It fills neutral defaults:
			// today, an open-ended monthly recurrence and no details.
			shortcutName = getString(R.string.LOC_EntryShortcuts_NamePlaceholder);
			
			value = 0;
			bookingDate = DateUtils.today();
			setRecurringStart(bookingDate);
			setRecurringEnd(null);
			recurringInterval = RecurrenceInterval.OneMonth;
			setCategory(null);
			account = null;
			person = null;
			group = null;
			setSourceAccount(null);
			// Example: with accounts cached, the source ends up null and the target is the first
			// cached account.
			setTargetAccount(DatabaseManager.peekInstance().getAccountCache()
					.size() > 0 ? DatabaseManager.peekInstance().getAccountCache()
					.getByIndex(0) : null);
			note = "";
		}
	}
	
	/**
	 * Writes the editor fields, not the model, under the keys restoreState reads, with the HAS_*
	 * flag for the loaded model type. putDate and putEntryGuid skip null dates and null entries.
	 * The pending camera URI is kept whatever model is loaded.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (outState != null) {
			
			if (attachmentUri != null) {
				outState.putString("attachmentTargetFileUri", attachmentUri.toString());
			}
			
			if (booking != null) {
				// Booking was changed
				outState.putBoolean(KEY_SAVED_INSTANCE_STATE_HAS_BOOKING_DATA, true);
				
				outState.putDouble(KEY_SAVED_INSTANCE_STATE_VALUE, value);
				putDate(KEY_SAVED_INSTANCE_STATE_DATE, bookingDate, outState);
				
				outState.putString(KEY_SAVED_INSTANCE_STATE_NOTE, note != null && note.length() > 0 ? note : "");
				
				// The mode decides which GUID keys are written. restoreState chooses which set to
				// read by the booking's own transfer flag.
				if (mode == EditorMode.Transfer) {
					outState.putBoolean(KEY_SAVED_INSTANCE_STATE_IS_ACCOUNT_TRANSFER, true);
					
					putEntryGuid(KEY_SAVED_INSTANCE_STATE_ACCOUNT_GUID, sourceAccount, outState);
					putEntryGuid(KEY_SAVED_INSTANCE_STATE_COUNTER_ACOUNT_GUID, targetAccount, outState);
				} else {
					outState.putBoolean(KEY_SAVED_INSTANCE_STATE_IS_ACCOUNT_TRANSFER, false);
					
					putEntryGuid(KEY_SAVED_INSTANCE_STATE_CATEGORY_GUID, category, outState);
					putEntryGuid(KEY_SAVED_INSTANCE_STATE_ACCOUNT_GUID, account, outState);
					putEntryGuid(KEY_SAVED_INSTANCE_STATE_PERSON_GUID, person, outState);
					putEntryGuid(KEY_SAVED_INSTANCE_STATE_GROUP_GUID, group, outState);
				}
			} else if (template != null) {
				// Template was changed
				outState.putBoolean(KEY_SAVED_INSTANCE_STATE_HAS_RECURRING_DATA, true);
				
				outState.putDouble(KEY_SAVED_INSTANCE_STATE_VALUE, value);
				// The interval is stored by its code and read back with fromCode, falling back to
				// OneMonth when the key is missing.
				outState.putInt(KEY_SAVED_INSTANCE_STATE_RECURRING_INTERVAL, recurringInterval.getCode());
				putDate(KEY_SAVED_INSTANCE_STATE_RECURRING_START, recurringStart, outState);
				putDate(KEY_SAVED_INSTANCE_STATE_RECURRING_END, recurringEnd, outState);
				
				outState.putString(KEY_SAVED_INSTANCE_STATE_NOTE, note != null && note.length() > 0 ? note : "");
				
				if (mode == EditorMode.BookingTemplate) {
					outState.putBoolean(KEY_SAVED_INSTANCE_STATE_IS_ACCOUNT_TRANSFER, false);
					
					putEntryGuid(KEY_SAVED_INSTANCE_STATE_CATEGORY_GUID, category, outState);
					putEntryGuid(KEY_SAVED_INSTANCE_STATE_ACCOUNT_GUID, account, outState);
					putEntryGuid(KEY_SAVED_INSTANCE_STATE_PERSON_GUID, person, outState);
					putEntryGuid(KEY_SAVED_INSTANCE_STATE_GROUP_GUID, group, outState);
				} else {
					outState.putBoolean(KEY_SAVED_INSTANCE_STATE_IS_ACCOUNT_TRANSFER, true);
					
					putEntryGuid(KEY_SAVED_INSTANCE_STATE_ACCOUNT_GUID, sourceAccount, outState);
					putEntryGuid(KEY_SAVED_INSTANCE_STATE_COUNTER_ACOUNT_GUID, targetAccount, outState);
				}
			} else if (shortcut != null) {
				// Shortcut was changed
				outState.putBoolean(KEY_SAVED_INSTANCE_STATE_HAS_SHORTCUT_DATA, true);
				
				outState.putString(KEY_SAVED_INSTANCE_STATE_SHORTCUT_NAME, shortcutName != null && shortcutName.length() > 0 ? shortcutName
						: "");
				outState.putDouble(KEY_SAVED_INSTANCE_STATE_VALUE, value);
				putDate(KEY_SAVED_INSTANCE_STATE_DATE, bookingDate, outState);
				
				putEntryGuid(KEY_SAVED_INSTANCE_STATE_CATEGORY_GUID, category, outState);
				putEntryGuid(KEY_SAVED_INSTANCE_STATE_ACCOUNT_GUID, account, outState);
				putEntryGuid(KEY_SAVED_INSTANCE_STATE_PERSON_GUID, person, outState);
				putEntryGuid(KEY_SAVED_INSTANCE_STATE_GROUP_GUID, group, outState);
				
				outState.putString(KEY_SAVED_INSTANCE_STATE_NOTE, note != null && note.length() > 0 ? note : "");
			}
		}
	}
	
	// endregion
	
	// region Helper
	
	private void refreshViews() {
		
		// Pushes every editor field into the widgets and sets visibility by mode. The date row
		// shows in the non-template modes, the recurring row in the template modes, and the detail
		// pickers for non-transfers. The account pickers show for transfers, the name row only for
		// Shortcut, and the receipt row only for editable booking modes. readOnly disables every
		// input and shows the preview hint.
		previewHint.setVisibility(readOnly ? View.VISIBLE : View.GONE);
		
		shortcutLabelContainer.setVisibility(mode == EditorMode.Shortcut ? View.VISIBLE : View.GONE);
		
		dateContainer.setVisibility(mode != EditorMode.BookingTemplate && mode != EditorMode.TransferTemplate ? View.VISIBLE : View.GONE);
		recurringContainer.setVisibility(mode == EditorMode.BookingTemplate || mode == EditorMode.TransferTemplate ? View.VISIBLE : View.GONE);
		bookingDetailsContainer.setVisibility(mode != EditorMode.Transfer && mode != EditorMode.TransferTemplate ? View.VISIBLE : View.GONE);
		accountTransferContainer.setVisibility(mode == EditorMode.Transfer || mode == EditorMode.TransferTemplate ? View.VISIBLE : View.GONE);
		
		shortcutNameEditText.setText(shortcutName);
		// Puts the cursor at the end of the restored text.
		shortcutNameEditText.setSelection(shortcutNameEditText
				.getText()
				.length());
		
		numpadKeyboard.setValue(value);
		
		datePicker.setDate(bookingDate);
		
		recurringStartPicker.setDate(recurringStart);
		recurringEndPicker.setDate(recurringEnd);
		recurringIntervalButton.setText(RecurrenceInterval.getLabel(recurringInterval, this));
		
		categoryPicker.setSelectionDetail(category);
		
		accountPicker.setSelectionDetail(account);
		
		personPicker.setSelectionDetail(person);
		
		groupPicker.setSelectionDetail(group);
		
		sourceAccountPicker.setSelectionDetail(sourceAccount);
		// An empty side is shown as SelectionType.None rather than as an empty detail.
		sourceAccountPicker.setSelectionType(sourceAccount != null ? SelectionType.Detail : SelectionType.None);
		
		targetAccountPicker.setSelectionDetail(targetAccount);
		targetAccountPicker.setSelectionType(targetAccount != null ? SelectionType.Detail : SelectionType.None);
		
		noteEditText.setText(note);
		noteEditText.setSelection(noteEditText
				.getText()
				.length());
		
		receiptContainer.setVisibility(!readOnly
				&& (mode == EditorMode.Booking || mode == EditorMode.NewExpense || mode == EditorMode.NewIncome || mode == EditorMode.Transfer)
				? View.VISIBLE
				: View.GONE);
		
		updateReceiptIcon();
		
		shortcutNameEditText.setEnabled(!readOnly);
		
		valueTextView.setEnabled(!readOnly);
		
		datePicker.setEnabled(!readOnly);
		
		recurringStartPicker.setEnabled(!readOnly);
		recurringEndPicker.setEnabled(!readOnly);
		recurringIntervalButton.setEnabled(!readOnly);
		
		categoryPicker.setEnabled(!readOnly);
		
		accountPicker.setEnabled(!readOnly);
		
		personPicker.setEnabled(!readOnly);
		
		groupPicker.setEnabled(!readOnly);
		
		sourceAccountPicker.setEnabled(!readOnly);
		
		targetAccountPicker.setEnabled(!readOnly);
		
		noteEditText.setEnabled(!readOnly);
		
		receiptButton.setEnabled(!readOnly);
		
		// On the first call the menu may not exist yet; refreshMenuState then skips the items
		// until onCreateOptionsMenu calls it again.
		refreshMenuState();
	}
	
	/**
	 * Only the two new-entry modes react to the pick. Example: in NewExpense, picking a category
	 * whose flags have flag 0 turns the editor into NewIncome and retitles it. In NewIncome,
	 * picking a category without flag 0, or none, turns it back. Because the mode changes here,
	 * this can override the title restoreState has just set.
	 */
	private void setCategory(Category category) {
		this.category = category;
		
		// Switch between new expense and new income depending on the picked category
		if (mode == EditorMode.NewExpense || mode == EditorMode.NewIncome) {
			if (mode == EditorMode.NewIncome
					&& (this.category == null || !this.category
					.getFlags()
					.hasFlag(0))) {
				mode = EditorMode.NewExpense;
				setActionBarTitle(getString(R.string.LOC_Common_NewExpense));
			} else if (mode == EditorMode.NewExpense && this.category != null && this.category
					.getFlags()
					.hasFlag(0)) {
				mode = EditorMode.NewIncome;
				setActionBarTitle(getString(R.string.LOC_Common_NewIncome));
			}
		}
	}
	
	private void setActionBarTitle(String title) {
		getActionBar().setTitle(title);
	}
	
	// endregion
	
	private void setRecurringStart(Date recurringStart) {
		// Keeps the end on or after the start: a start later than the end drags the end to the
		// start. Example: end on day 10 and new start on day 15 gives an end on day 15. A null on
		// either side skips the check.
		this.recurringStart = recurringStart;
		if (this.recurringEnd != null && this.recurringStart != null && this.recurringEnd.before(this.recurringStart)) {
			this.recurringEnd = this.recurringStart;
		}
	}
	
	/**
	 * The mirror rule: an end before the start pulls the start back to the end, so the picker
	 * changed last wins.
	 */
	private void setRecurringEnd(Date recurringEnd) {
		this.recurringEnd = recurringEnd;
		if (this.recurringEnd != null && this.recurringStart != null && this.recurringEnd.before(this.recurringStart)) {
			this.recurringStart = this.recurringEnd;
		}
	}
	
	private void putDate(String key, Date date, Bundle bundle) {
		// Stores the normalized date as epoch milliseconds. A null date writes nothing, so
		// restoreState falls back to the current time, or to no end date for a template.
		if (key != null && date != null && bundle != null) {
			bundle.putLong(key, DateUtils
					.normalize(date)
					.getTime());
		}
	}
	
	/**
	 * A null entry writes no key, so restoreState's getString returns null for it and that null is
	 * passed to getById.
	 */
	private void putEntryGuid(String key, Category entry, Bundle bundle) {
		if (key != null && entry != null && bundle != null) {
			bundle.putString(key, entry
					.getGuid()
					.toString());
		}
	}
	
	/**
	 * Each task delivers its Boolean through this on the UI thread, after the progress dialog is
	 * dismissed. The cancel path of the template options dialog calls it directly with false.
	 */
	public interface ResultCallback {
		
		void onResult(Boolean result);
		
	}
	
}
