/*
 * A DialogFragment that asks how changes to a recurring entry should be applied. newInstance
 * stores two flags in the arguments, onCreate reads them back, and onCreateDialog builds the
 * message and buttons from them. Each button reports a RecurringOption to the listener given
 * through setListener. That listener is a plain field, so on a fragment rebuilt by the system it
 * is null until set again, and clicks report nothing.
 */
package com.lantenex.MoneyControl.UI.BookingEditor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lantenex.MoneyControl.R;

public class RecurringOptionsDialog extends DialogFragment {
	private RecurringOptionListener listener;
	
	boolean recurringChanged;
	boolean entryChanged;
	
	public enum RecurringOption {
		OK, Cancel, ApplyToAll, ApplyToFuture
	}
	
	/**
	 * Use this instead of the constructor, because onCreate reads both flags from the arguments
	 * Bundle.
	 */
	public static RecurringOptionsDialog newInstance(boolean recurringDetailsChanged, boolean entryDetailsChanged) {
        final RecurringOptionsDialog f = new RecurringOptionsDialog();

        Bundle args = new Bundle();
        args.putBoolean("recurringDetailsChanged", recurringDetailsChanged);
        args.putBoolean("entryDetailsChanged", entryDetailsChanged);
        f.setArguments(args);
        
        return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);
		
		Bundle args = getArguments();
		recurringChanged = args.getBoolean("recurringDetailsChanged", false);
		entryChanged = args.getBoolean("entryDetailsChanged", false);
	}

	public void setListener(RecurringOptionListener listener) {
		this.listener = listener;
	}
	
	public interface RecurringOptionListener {
		void onOptionSelected(RecurringOption option);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();

		View dialogView = inflater.inflate(R.layout.fragment__bookingeditor__recurringoptionsdlg, null);
		builder.setView(dialogView);
		builder.setTitle(R.string.LOC_Common_Hint);

		TextView msgTextView = (TextView) dialogView.findViewById(R.id.recurringOptions_msgTextView);
		Button applyToAllButton = (Button) dialogView.findViewById(R.id.recurringOptions_applyToAllButton);
		Button applyToFuturButton = (Button) dialogView.findViewById(R.id.recurringOptions_applyToFuturButton);
		final RecurringOption selected;

		// Both apply buttons start hidden and are shown only when entry details changed.
		applyToAllButton.setVisibility(View.GONE);
		applyToAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Buttons inside a custom view do not close the dialog by themselves, unlike the
				// neutral button added below.
				if (listener != null)
					listener.onOptionSelected(RecurringOption.ApplyToAll);
			}
		});
		applyToFuturButton.setVisibility(View.GONE);
		applyToFuturButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (listener != null)
					listener.onOptionSelected(RecurringOption.ApplyToFuture);
			}
		});

		// recurringChanged alone gives the info text with an OK button that reports OK.
		// entryChanged alone gives the apply-to text with Cancel and both apply buttons. Both
		// flags join the two texts with a blank line, and Cancel wins. Neither flag leaves the
		// text null and adds no neutral button.
		String msg = null;
		String btnLabel = "";
		RecurringOption option = RecurringOption.OK;
		
		if (recurringChanged) {
			msg = getString(R.string.LOC_ReccuringChangeAlert_InfoLabel);
			btnLabel = getString(R.string.LOC_Common_OK);
			option = RecurringOption.OK;
		}
		if (entryChanged) {
			if (msg != null)
				msg += "\r\n\r\n" + getString(R.string.LOC_ReccuringChangeAlert_ApplyToLabel);
			else
				msg = getString(R.string.LOC_ReccuringChangeAlert_ApplyToLabel);
			btnLabel = getString(R.string.LOC_Common_Cancel);
			option = RecurringOption.Cancel;
			applyToAllButton.setVisibility(View.VISIBLE);
			applyToFuturButton.setVisibility(View.VISIBLE);
		}
		
		
		
		msgTextView.setText(msg);

		// Final copy so the click handler below can read the chosen option.
		selected = option;
		// An empty label means neither flag was set, so no neutral button is added.
		if (!btnLabel.equals("")) {
			builder.setNeutralButton(btnLabel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					if (listener != null)
						listener.onOptionSelected(selected);
				}
			});
		}

		return builder.create();
	}
}
