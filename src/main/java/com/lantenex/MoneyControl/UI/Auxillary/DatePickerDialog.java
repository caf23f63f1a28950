/*
 * newInstance stores the date as milliseconds only when it is non-null, plus the never flag and
 * its text. onCreateDialog starts a spinner-style DatePicker at that day or now. OK rebuilds a
 * date from the picker's year, month and day and passes it through DateUtils.normalize before
 * reporting it. The never button reports null, and reports reach the listener only when one is
 * set.
 */
package com.lantenex.MoneyControl.UI.Auxillary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.lantenex.MoneyControl.R;
import com.lantenex.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date dialog behind CustomDatePicker. OK reports the day shown in the picker, at noon as the
 * app keeps its dates. When "never" is allowed, a third button labelled with the never text
 * reports null. Cancel reports nothing. Without a date the picker starts at today.
 */
public class DatePickerDialog extends DialogFragment {

    /**
     * Keys of the arguments Bundle. The date key is present only when a date was given.
     */
    private static final String ARG_DATE = "date";
    private static final String ARG_ALLOW_NEVER = "allowNever";
    private static final String ARG_NEVER_TEXT = "neverText";

    private CustomDatePicker.OnDatePickedListener onDatePickedListener;

    public static DatePickerDialog newInstance(Date date, boolean allowNever, String neverText) {
        DatePickerDialog dialog = new DatePickerDialog();

        Bundle args = new Bundle();
        if (date != null) {
            args.putLong(ARG_DATE, date.getTime());
        }
        args.putBoolean(ARG_ALLOW_NEVER, allowNever);
        args.putString(ARG_NEVER_TEXT, neverText);
        dialog.setArguments(args);

        return dialog;
    }

    public void setOnDatePickedListener(CustomDatePicker.OnDatePickedListener onDatePickedListener) {
        this.onDatePickedListener = onDatePickedListener;
    }

    private void reportDate(Date date) {
        if (onDatePickedListener != null) {
            onDatePickedListener.onDatePicked(date);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        // Starts at the current time and is overwritten only when a date was stored.
        Calendar calendar = Calendar.getInstance();
        if (args.containsKey(ARG_DATE)) {
            calendar.setTimeInMillis(args.getLong(ARG_DATE));
        }

        final DatePicker datePicker = new DatePicker(getActivity());
        // Hides the calendar view so only the date fields show.
        datePicker.setCalendarViewShown(false);
        // No change listener is set here: the picker's values are read only when OK is pressed.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(datePicker);
        builder.setPositiveButton(R.string.LOC_Common_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing focus lets a value still being typed into a picker field be taken in
                // before the fields are read.
                datePicker.clearFocus();

                Calendar picked = Calendar.getInstance();
                // Clearing zeroes every field, including the time. The date therefore starts at
                // midnight of the picked day before DateUtils.normalize sets its time.
                picked.clear();
                // Both DatePicker and Calendar count months from 0, so the month passes through
                // unchanged.
                picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                reportDate(DateUtils.normalize(picked.getTime()));
            }
        });
        // Without allowNever there is no way to report null.
        if (args.getBoolean(ARG_ALLOW_NEVER, false)) {
            builder.setNeutralButton(args.getString(ARG_NEVER_TEXT), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    reportDate(null);
                }
            });
        }
        // Cancel has no listener, so it reports nothing to onDatePickedListener.
        builder.setNegativeButton(R.string.LOC_Common_Cancel, null);

        return builder.create();
    }
}
