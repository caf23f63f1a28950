/*
 * Shows a date as button text, or a never text when no date is set and that is allowed, rebuilding
 * the text on every draw and on setDate. A click opens DatePickerDialog with the current date and
 * never settings. The picked date is stored through setDate and then passed to the registered
 * OnDatePickedListener. The hosting Context must be a FragmentActivity.
 */
package com.lantenex.MoneyControl.UI.Auxillary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.widget.Button;

import com.lantenex.MoneyControl.R;
import com.lantenex.util.DateUtils;

import java.text.DateFormat;
import java.util.Date;

public class CustomDatePicker extends Button {

    private Context context;
    private Date date;
    private boolean allowNever;
    private String neverText;
    /**
     * Holds a java.text.DateFormat style constant, not the raw attribute value; with no attributes
     * it stays 0, which is DateFormat.FULL.
     */
    private int dateStyle;
    OnDatePickedListener onDatePickedListener;

    public CustomDatePicker(Context context) {
        super(context);

        readAttributes(context, null);
    }

    public CustomDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    public CustomDatePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs);
    }

    private void updateText() {
        // Falls back to neverText only when getDate returns null, which can happen only while
        // allowNever is true.
        String text = neverText;
        if (this.getDate() != null) {
            text = DateFormat.getDateInstance(this.dateStyle).format(getDate());
        }

        setText(text);
    }

    private void readAttributes(Context context, AttributeSet attrs) {

        this.context = context;
        // Read before the attribute check, so the never text is set even when attrs is null;
        // setNeverText can replace it later.
        this.neverText = this.context.getString(R.string.LOC_Common_Never);

        if (attrs != null) {
            TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.CustomDatePicker);
            this.allowNever = t.getBoolean(R.styleable.CustomDatePicker_allowNever, false);

            // attribute values: 0 = short, 1 = medium, 2 = long, 3 = full
            switch (t.getInt(R.styleable.CustomDatePicker_dateStyle, 1)) {
                case 0:
                    this.dateStyle = DateFormat.SHORT;
                    break;
                case 2:
                    this.dateStyle = DateFormat.LONG;
                    break;
                case 3:
                    this.dateStyle = DateFormat.FULL;
                    break;

                // Covers attribute value 1 and any unknown value.
                default:
                    this.dateStyle = DateFormat.MEDIUM;
                    break;
            }

            t.recycle();
        }
    }

    public boolean getAllowNever() {
        return this.allowNever;
    }

    public Date getDate() {
        // Reading has a side effect: when never is not allowed, a missing date is replaced with
        // today and kept, so the text and the dialog both see it.
        if (!this.allowNever && this.date == null) {
            this.date = DateUtils.today();
        }
        return this.date;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateText();
        super.onDraw(canvas);
    }

    @Override
    public boolean performClick() {
        super.performClick();

        FragmentTransaction transaction = ((FragmentActivity) this.context).getSupportFragmentManager().beginTransaction();

        // Going through getDate means a picker that disallows never hands today to the dialog, not
        // null.
        DatePickerDialog dialog = DatePickerDialog.newInstance(getDate(), this.allowNever, this.neverText);

        dialog.setOnDatePickedListener(new OnDatePickedListener() {
            @Override
            public void onDatePicked(Date date) {
                // setDate runs first so the text is current before the outer listener sees the
                // date.
                setDate(date);

                if (onDatePickedListener != null) {
                    onDatePickedListener.onDatePicked(date);
                }
            }
        });

        dialog.show(transaction, "picker");

        return false;
    }

    public void setAllowNever(boolean allowNever) {
        this.allowNever = allowNever;
    }

    public void setDate(Date date) {
        this.date = date;
        updateText();
    }

    public void setNeverText(String neverText) {
        this.neverText = neverText;
    }

    public void setOnDatePickedListener(OnDatePickedListener onDatePickedListener) {
        this.onDatePickedListener = onDatePickedListener;
    }

    public interface OnDatePickedListener {
        void onDatePicked(Date date);
    }
}
