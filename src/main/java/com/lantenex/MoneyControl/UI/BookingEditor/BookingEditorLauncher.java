/*
 * Starts the booking editor activity for a mode and an optional data object, unless a trial limit
 * blocks a new booking or recurring template; in that case it shows a hint with a button that
 * opens the upgrade screen. On launch it sends a random id for this launcher and registers on the
 * default EventBus. The editor's SaveAndExitTask event then reaches onEvent, which unregisters and
 * passes the three flags to the ChangeListener, so set that listener before the event arrives.
 */
package com.lantenex.MoneyControl.UI.BookingEditor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.lantenex.MoneyControl.Common.Model.Transaction;
import com.lantenex.MoneyControl.Common.preferences.AppSettings2;
import com.lantenex.MoneyControl.Common.preferences.BaseModel;
import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.UI.Common.IAPActivity;

import java.util.UUID;

public class BookingEditorLauncher {
	/**
	 * Random UUID string fixed per launcher and sent as the editorID extra; onEvent compares it so
	 * that results from editors opened by other launchers are not forwarded.
	 */
	String editorId;
	private EditorMode mode;
	private ChangeListener listener;
	
	public interface ChangeListener {
		public void onChangesApplied(boolean saveRequested, boolean deleteRequested, boolean recurringRequested);
	}
	
	public BookingEditorLauncher() {
		editorId = UUID.randomUUID().toString();
	}
	
	public void startEditor(final Context context, EditorMode mode, Object dataObject) {
		this.mode = mode;
		
		// Booking or Transfer with a null data object counts as new and is checked like NewIncome
		// and NewExpense, while with an object it is an edit and opens freely. Template modes are
		// checked only when the object is null or a Transaction, and Shortcut is never checked.
		if ((mode == EditorMode.NewIncome || mode == EditorMode.NewExpense || ((mode == EditorMode.Booking || mode == EditorMode.Transfer) && dataObject == null)) &&
				AppSettings2.getInstance().isBookingLimitReached()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getString(R.string.LOC_Common_Hint));
			builder.setMessage(context.getString(R.string.LOC_Msg_TrialVersionBookingsLimit));
			
			builder.setPositiveButton(context.getString(R.string.LOC_IAP_PremiumUpgrade_Buy),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
			    			Intent i = new Intent(context, IAPActivity.class);
			    			context.startActivity(i);
						}
					});
			// A null listener makes this button only close the hint.
			builder.setNeutralButton(R.string.LOC_Common_OK, null);
			builder.show();
		} 
		else if ((mode == EditorMode.BookingTemplate || mode == EditorMode.TransferTemplate)&&
				(dataObject==null||(dataObject instanceof Transaction))&&AppSettings2.getInstance().isRecurringLimitReached()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getString(R.string.LOC_Common_Hint));
			builder.setMessage(context.getString(R.string.LOC_Msg_TrialVersionRecurringLimit));
			
			builder.setPositiveButton(context.getString(R.string.LOC_IAP_PremiumUpgrade_Buy),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
			    			Intent i = new Intent(context, IAPActivity.class);
			    			context.startActivity(i);
						}
					});
			builder.setNeutralButton(R.string.LOC_Common_OK, null);
			builder.show();
		}
		else {
			UUID dataObjectGUID = null;
			
			// Only a BaseModel contributes a GUID; any other object opens the editor without the
			// dataObjectGUID extra.
			if (dataObject != null && dataObject instanceof BaseModel) {
				dataObjectGUID = ((BaseModel)dataObject).getGuid();
			}
			
			Intent i = new Intent(context, BookingEditorActivity.class);
			// Sent as its int code, which EditorMode.fromValue maps back.
			i.putExtra("mode", mode.getValue());
			if (dataObjectGUID != null)
				i.putExtra("dataObjectGUID", dataObjectGUID.toString());
			i.putExtra("editorID", editorId);
	
			// Registered before the activity starts so the result event cannot arrive while no one
			// is listening.
			de.greenrobot.event.EventBus.getDefault().register(this);
			
			context.startActivity(i);
		}
	}
	
	public void setListener(ChangeListener listener) {
		this.listener = listener;
	}

	// Receives the editor's result, unregisters and forwards it if it belongs to this launcher
	public void onEvent(BookingEditorActivity.SaveAndExitTask args) {
		// Unregisters on the first event of this type, even one whose id belongs to another
		// editor.
		de.greenrobot.event.EventBus.getDefault().unregister(this);

		if (args != null && args.getEditorId().equals(editorId)) {
			if (listener != null)
				listener.onChangesApplied(args.isSaveRequested(), args.isDeleteRequested(), args.isRecurringRequested());
		}
	}
}
