/*
 * A numeric keypad view that edits a money value with two fixed decimals and doubles as a
 * left-to-right calculator. Key presses reach ButtonClickListener, which routes them to
 * appendDigit, enterDecimal, eraseDigit, clearAll or applyOperation. These change value,
 * inputState, accumulator and pendingOperation, and each ends in updateDisplay, which writes HTML
 * into the value text view and notifies the listener. The host supplies the value and interim text
 * views through setters, and they stay blank until then. The numeric-pad setting decides whether
 * 7-8-9 or 1-2-3 is on the top row, both for the labels and for the click mapping.
 */
package com.lantenex.MoneyControl.UI.BookingEditor;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.R;

import java.util.Currency;
import java.util.Locale;

public class NumpadKeyboard extends LinearLayout {

    public interface OnValueChangedListener {
        void onValueChanged(double newValue);
    }

    private void initViews(Context context, AttributeSet attrs) {
        // In layout preview nothing is inflated, so all buttons stay null.
        if (!isInEditMode()) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                root = inflater.inflate(R.layout.control__numpadkeyboard, this, true);

                buttonTopLeft = (Button) root.findViewById(R.id.buttonTopLeft);
                buttonTopCenter = (Button) root.findViewById(R.id.buttonTopCenter);
                buttonTopRight = (Button) root.findViewById(R.id.buttonTopRight);
                buttonCenterLeft = (Button) root.findViewById(R.id.buttonCenterLeft);
                buttonCenterCenter = (Button) root.findViewById(R.id.buttonCenterCenter);
                buttonCenterRight = (Button) root.findViewById(R.id.buttonCenterRight);
                buttonBottomLeft = (Button) root.findViewById(R.id.buttonBottomLeft);
                buttonBottomCenter = (Button) root.findViewById(R.id.buttonBottomCenter);
                buttonBottomRight = (Button) root.findViewById(R.id.buttonBottomRight);
                zeroButton = (Button) root.findViewById(R.id.button_zero);
                separatorButton = (Button) root.findViewById(R.id.button_separator);
                eraseButton = (ImageButton) root.findViewById(R.id.button_erase);
                clearButton = (Button) root.findViewById(R.id.button_clear);
                plusButton = (ImageButton) root.findViewById(R.id.button_plus);
                minusButton = (ImageButton) root.findViewById(R.id.button_minus);
                multiplyButton = (ImageButton) root.findViewById(R.id.button_multiply);
                divideButton = (ImageButton) root.findViewById(R.id.button_devide);
                resultButton = (ImageButton) root.findViewById(R.id.button_result);

                ButtonClickListener btnClickListener = new ButtonClickListener();
                buttonTopLeft.setOnClickListener(btnClickListener);
                buttonTopCenter.setOnClickListener(btnClickListener);
                buttonTopRight.setOnClickListener(btnClickListener);
                buttonCenterLeft.setOnClickListener(btnClickListener);
                buttonCenterCenter.setOnClickListener(btnClickListener);
                buttonCenterRight.setOnClickListener(btnClickListener);
                buttonBottomLeft.setOnClickListener(btnClickListener);
                buttonBottomCenter.setOnClickListener(btnClickListener);
                buttonBottomRight.setOnClickListener(btnClickListener);
                zeroButton.setOnClickListener(btnClickListener);
                separatorButton.setOnClickListener(btnClickListener);
                eraseButton.setOnClickListener(btnClickListener);
                clearButton.setOnClickListener(btnClickListener);
                plusButton.setOnClickListener(btnClickListener);
                minusButton.setOnClickListener(btnClickListener);
                multiplyButton.setOnClickListener(btnClickListener);
                divideButton.setOnClickListener(btnClickListener);
                resultButton.setOnClickListener(btnClickListener);

                // The labels are set once here, while onClick reads the setting again on each
                // press to pick the digit.
                if (AppSettings.isUseCalculatorNumPad()) {
                    buttonTopLeft.setText("7");
                    buttonTopCenter.setText("8");
                    buttonTopRight.setText("9");
                    buttonBottomLeft.setText("1");
                    buttonBottomCenter.setText("2");
                    buttonBottomRight.setText("3");
                } else {
                    buttonTopLeft.setText("1");
                    buttonTopCenter.setText("2");
                    buttonTopRight.setText("3");
                    buttonBottomLeft.setText("7");
                    buttonBottomCenter.setText("8");
                    buttonBottomRight.setText("9");
                }

            }
        }
    }

    public NumpadKeyboard(Context context) {
        super(context);
        initViews(context, null);
    }

    public NumpadKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public NumpadKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context, null);
    }

    private View root;

    private boolean focused;

    // buttons
    private Button buttonTopLeft;
    private Button buttonTopCenter;
    private Button buttonTopRight;
    private Button buttonCenterLeft;
    private Button buttonCenterCenter;
    private Button buttonCenterRight;
    private Button buttonBottomLeft;
    private Button buttonBottomCenter;
    private Button buttonBottomRight;
    private Button zeroButton;
    private Button separatorButton;

    // special buttons
    private ImageButton eraseButton;
    private Button clearButton;
    private ImageButton plusButton;
    private ImageButton minusButton;
    private ImageButton multiplyButton;
    private ImageButton divideButton;
    private ImageButton resultButton;


    // text views
    private TextView valueView;
    private TextView interimView;

    /**
     * The current entered value or result, as last passed to updateDisplay.
     */
    private double value;

    /**
     * Running result of the chained operations, clamped to 0..999999999999.99 and reset to 0 after
     * a result or a cancel.
     */
    private double accumulator;

    private OnValueChangedListener valueListener;

    public double getValue() {
        return value;
    }

    /**
     * Returns this view's own editing flag, set by setFocused, not the framework's focus state.
     */
    @Override
    public boolean isFocused() {
        return focused;
    }
    /**
     * Which digit the next key writes: the last integer digit, the first decimal or the second
     * decimal; it also picks the underlined digit.
     */
    private SeparatorPosition inputState;

    private void enterDecimal() {
        // Only moves the cursor from the integer part to the first decimal; pressed at any other
        // time, it just redraws.
        if (inputState == SeparatorPosition.BeforSeparator) {
            inputState = SeparatorPosition.FirstAfterSeparator;
        }
        updateDisplay(this.value, false);
    }

    private CalcOperator pendingOperation = CalcOperator.None;

    private void updateDisplay(double value, boolean forceVerifyState) {
        this.value = value;


        // Locale.US keeps a dot as the separator, so fixed offsets from the end split the text;
        // e.g. 123.45 gives 12, 3, 4 and 5 for the part before the last integer digit, that digit,
        // and the two decimals.
        String text_digitfull = String.format(Locale.US, "%.2f", this.value);
        String text_digit3 = text_digitfull.substring(text_digitfull.length() - 4, text_digitfull.length() - 3);
        String text_digit12 = text_digitfull.length() > 4 ? text_digitfull.substring(0, text_digitfull.length() - 4) : "";
        String text_digit4 = text_digitfull.substring(text_digitfull.length() - 2, text_digitfull.length() - 1);
        String text_digit5 = text_digitfull.substring(text_digitfull.length() - 1, text_digitfull.length());

        // Derives the cursor from the value: .00 puts it on the integer part, and anything else
        // puts it on the second decimal.
        if (forceVerifyState) {
            if (text_digit5.equals("0") && text_digit4.equals("0"))
                inputState = SeparatorPosition.BeforSeparator;
            else
                inputState = SeparatorPosition.SecondAfterSeparator;
        }


        // Builds the text from the parts, then a space and the currency, whose string form is its
        // ISO code.
        StringBuilder display = new StringBuilder();
        display.append(text_digit12.toString()); // part 1 and 2
        if (inputState == SeparatorPosition.BeforSeparator && focused)
            display.append("<u>" + text_digit3.toString() + "</u>"); // selectable part 3
        else
            display.append(text_digit3.toString());

        display.append(".");
        if (inputState == SeparatorPosition.FirstAfterSeparator && focused)
            display.append("<u>" + text_digit4.toString() + "</u>"); // selectable part 4
        else
            display.append(text_digit4.toString());

        if (inputState == SeparatorPosition.SecondAfterSeparator && focused)
            display.append("<u>" + text_digit5.toString() + "</u>"); // selectable part 5
        else
            display.append(text_digit5.toString());

        // part6
        // currency
        display.append(" " + Currency.getInstance(DatabaseManager.peekInstance().getCurrencyRegistry().getDefaultCurrencyCode()));

        String displayString = display.toString();

        if (focused)
            displayString = "<b>" + displayString + "</b>";

        setValueText(displayString);

        // Fires on every redraw, including ones that do not change the value, such as moving the
        // cursor.
        if (valueListener != null)
            valueListener.onValueChanged(this.value);
    }



    private void appendDigit(long digit) {
        if (digit >= 0 && digit <= 9) {	//1 char 0-9
            // A keeps one decimal, B the integer part, and C the first decimal alone; e.g. 12.53
            // gives 12.5, 12 and 0.5.
            double cpy_valueA = (long) Math.floor(this.value * 10) / 10.0;// value cut digits 2
            // after ,
            long cpy_valueB = (long) Math
                    .floor(this.value);// value cut digit 1 before ,
            double cpy_valueC = cpy_valueA - cpy_valueB;// first digit after ,
            double cpy_valueD = this.value;

            if (inputState == SeparatorPosition.BeforSeparator) {
                // Shifts the integer part left and drops the fraction, e.g. 12 and 5 give 125;
                // once the result would reach 999999999999, the last digit is replaced instead,
                // using integer division on the long.
                if ((cpy_valueB * 10 + digit) >= 999999999999L)
                    cpy_valueD = cpy_valueB / 10 * 10 + digit;
                else
                    cpy_valueD = cpy_valueB * 10 + digit;
            } else if (inputState == SeparatorPosition.FirstAfterSeparator) {
                // Sets the first decimal, drops the second, and moves the cursor on; e.g. 12 and 5
                // give 12.5.
                cpy_valueD = cpy_valueB
                        + 0.1 * digit;
                inputState = SeparatorPosition.SecondAfterSeparator;
            } else {
                // The cursor stays on the second decimal, so further digits overwrite it; e.g.
                // 12.53 and 7 give 12.57.
                cpy_valueD = cpy_valueC + cpy_valueB
                        + 0.01 * digit;
            }
            updateDisplay(cpy_valueD, false);
        }
    }

    private void eraseDigit() {
        double cpy_valueA, cpy_valueB, cpy_valueC;

        cpy_valueA = this.value;

        // Moves the cursor back one digit: 125 becomes 12 on the integer part, 12.57 becomes 12.5
        // with the cursor on the first decimal, and from the first decimal the fraction is dropped
        // and the cursor returns to the integer part.
        if (inputState == SeparatorPosition.BeforSeparator) {
            cpy_valueB = Math.floor(cpy_valueA / 10);
        } else {

            double cpy_valueD, cpy_valueE;

            cpy_valueD = (int) Math.floor(this.value * 10) / 10.0;
            cpy_valueE = (int) Math.floor(this.value);
            cpy_valueC = cpy_valueD - cpy_valueE;

            if (inputState == SeparatorPosition.FirstAfterSeparator) {
                cpy_valueB = Math.floor(this.value);
                inputState = SeparatorPosition.BeforSeparator;
            } else {
                cpy_valueB = Math.floor(this.value * 10) / 10;
                inputState = SeparatorPosition.FirstAfterSeparator;
            }
        }

        updateDisplay(cpy_valueB, false);
    }

    private void clearAll() {
        // With no operation pending, this clears to 0 and puts the cursor on the integer part;
        // otherwise it cancels the operation and shows the accumulated value again.
        if (pendingOperation == CalcOperator.None)
            updateDisplay(0, true);
        else {
            updateDisplay(accumulator, true);
            accumulator = 0.0;
            setInterimText("");
            pendingOperation = CalcOperator.None;
        }
        clearButton.setText("AC");
    }

    private void applyOperation(CalcOperator op) {
        double operand = this.value;

        // A zero operand with nothing pending has nothing to start from. After an operator the
        // display is 0, so pressing another operator at once keeps the accumulator for Add,
        // Subtract and, through the 1, Divide, while a pending Multiply yields 0; the new operator
        // then replaces the old one.
        if (operand == 0) {
            //no operand
            if (pendingOperation == CalcOperator.None)
                return;
            else if (pendingOperation == CalcOperator.Devide) {
                operand = 1.0;
            }
        }

        // Applies the earlier operator left to right, with no precedence; with none pending, the
        // operand just becomes the accumulator. E.g. 12.5 then + stores 12.5, and 3 then = gives
        // 15.5.
        if (this.pendingOperation != null) {
            switch (this.pendingOperation) {
                case None:
                    accumulator = operand;
                    break;
                case Add:
                    accumulator = operand + accumulator;
                    break;
                case Subtract:
                    accumulator = accumulator - operand;
                    break;
                case Multiply:
                    accumulator = operand * accumulator;
                    break;
                case Devide:
                    accumulator = accumulator / operand;
                    break;
            }
        }

        // The clear key reads C while an operation is pending and AC once a result is shown;
        // clearAll sets it back to AC.
        if (op == CalcOperator.None)
            clearButton.setText("AC");
        else
            clearButton.setText("C");

        //keep value in bounds
        accumulator = Math.max(0, Math.min(999999999999.99, accumulator));

        String interim = "";
        // A result is shown with its derived cursor and the accumulator is reset; an operator
        // instead clears the display for the next operand and shows e.g. "12.50 +" above it.
        if (op == CalcOperator.None) {
            updateDisplay(accumulator, true);
            setInterimText(interim);
            accumulator = 0.0;
        } else {
            String opstr = "+";
            switch (op) {
                case Subtract:
                    opstr = "-";
                    break;
                case Multiply:
                    opstr = "*";
                    break;
                case Devide:
                    opstr = "÷";
                    break;
            }

            updateDisplay(0.0, true);
            // The interim text is formatted in the default locale, unlike the value display, so
            // its separator may differ.
            setInterimText(String.format("%.2f", accumulator) + " " + opstr);
        }
        this.pendingOperation = op;

    }

    private void setInterimText(String text) {
        if (text == null)
            text = "";
        // Calls made before setInterimResultTextView are dropped, and no text is stored to show
        // later.
        if (this.interimView != null)
            interimView.setText(text);
    }

    private void setValueText(String text) {
        if (text == null)
            text = "";
        if (this.valueView != null) {
            // The display text carries underline and bold markup, which Html.fromHtml turns into
            // styled text.
            this.valueView.setText(Html.fromHtml(text));
        }
    }

    public void setFocused(boolean focused) {
        // Entering or leaving edit mode with an operation pending completes it, so the result
        // becomes the value; otherwise it just redraws for the new underline and bold state.
        if (this.focused != focused) {
            this.focused = focused;

            if (pendingOperation != CalcOperator.None) {
                applyOperation(CalcOperator.None);
            } else {
                updateDisplay(this.value, false);
            }
        }
    }

    public void setInterimResultTextView(TextView interimView) {
        this.interimView = interimView;
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.valueListener = listener;
    }

    public void setValue(double value) {
        this.value = value;
        // Also sets the cursor from the decimals and notifies the listener.
        updateDisplay(value, true);
    }

    public void setValueTextView(TextView valueView) {
        this.valueView = valueView;
    }

    private class ButtonClickListener implements OnClickListener  {

        @Override
        public void onClick(View view) {

            // Read on each press so the digit matches the labels set in initViews for the same
            // setting.
            boolean isCalculatorNumPad = AppSettings.isUseCalculatorNumPad();

            // enter number
            if (view == buttonTopLeft) {
                if (isCalculatorNumPad)
                    appendDigit(7L);
                else
                    appendDigit(1L);
            }
            else if (view == buttonTopCenter) {
                if (isCalculatorNumPad)
                    appendDigit(8L);
                else
                    appendDigit(2L);
            }
            else if (view == buttonTopRight) {
                if (isCalculatorNumPad)
                    appendDigit(9L);
                else
                    appendDigit(3L);
            }
            else if (view == buttonCenterLeft)
                appendDigit(4L);
            else if (view == buttonCenterCenter)
                appendDigit(5L);
            else if (view == buttonCenterRight)
                appendDigit(6L);
            else if (view == buttonBottomLeft) {
                if (isCalculatorNumPad)
                    appendDigit(1L);
                else
                    appendDigit(7L);
            }
            else if (view == buttonBottomCenter) {
                if (isCalculatorNumPad)
                    appendDigit(2L);
                else
                    appendDigit(8L);
            }
            else if (view == buttonBottomRight) {
                if (isCalculatorNumPad)
                    appendDigit(3L);
                else
                    appendDigit(9L);
            }
            else if (view == zeroButton)
                appendDigit(0L);

                // enter decimal point
            else if (view == separatorButton)
                enterDecimal();

                // base operations
            else if (view == eraseButton)
                eraseDigit();
            else if (view == clearButton)
                clearAll();

                // math operations
            else if (view == plusButton)
                applyOperation(CalcOperator.Add);
            else if (view == minusButton)
                applyOperation(CalcOperator.Subtract);
            else if (view == multiplyButton)
                applyOperation(CalcOperator.Multiply);
            else if (view == divideButton)
                applyOperation(CalcOperator.Devide);
            else if (view == resultButton) {
                // The result key does nothing when no operation is pending.
                if (pendingOperation != CalcOperator.None)
                    applyOperation(CalcOperator.None);
            }
        }
    }
}
