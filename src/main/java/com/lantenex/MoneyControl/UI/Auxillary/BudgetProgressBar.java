/*
 * Draws a horizontal bar whose filled share is the position of currentValue between minValue and
 * maxValue, over a background fill, with a separate deficit fill when the current value is below
 * the minimum. Every setter stores its value and calls invalidate, so onDraw recomputes the bar
 * from the three fields on each pass.
 */
package com.lantenex.MoneyControl.UI.Auxillary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BudgetProgressBar extends View {

    private Paint backgroundPaint;
    private Paint progressPaint;
    private Paint deficitPaint;

    private double minValue, maxValue, currentValue;

    public BudgetProgressBar(Context context) {
        super(context);

        initPaints();
    }

    public BudgetProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    public BudgetProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaints();
    }

    private void initPaints() {

        this.progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.progressPaint.setStyle(Paint.Style.FILL);
        this.progressPaint.setColor(0xffb1df95);

        this.backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.backgroundPaint.setStyle(Paint.Style.FILL);
        this.backgroundPaint.setColor(0xfff16767);

        this.deficitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.deficitPaint.setStyle(Paint.Style.FILL);
        this.deficitPaint.setColor(0xffac0000);

        // Defaults before any setter runs: range 0 to 100 at 75, drawing a bar filled to three
        // quarters.
        this.minValue = 0d;
        this.maxValue = 100d;
        this.currentValue = 75d;
    }

    public void setValues(double minValue, double maxValue, double currentValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.currentValue = currentValue;

        invalidate();
    }

    public double getCurrentValue() {
        return this.currentValue;
    }

    public double getMaxValue() {
        return this.maxValue;
    }

    public double getMinValue() {
        return this.minValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        double minValue = this.minValue;
        double maxValue = this.maxValue;
        double currentValue = this.currentValue;

        // When current is below min the two swap, so the bar measures the deficit. Example: min 0,
        // max 100, current -20 gives range 120 and progress 20/120, filling about one sixth of the
        // width.
        if (this.minValue > this.currentValue) {
            minValue = this.currentValue;
            currentValue = this.minValue;
        }

        double range = maxValue - minValue;
        // A zero or negative range counts as full progress; a current above max gives progress
        // over 1.
        double progress = (range > 0d ? (currentValue - minValue) / range : 1d);

        int finished = (int) (progress * canvas.getWidth());

        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), this.backgroundPaint);
        // Compares the unswapped fields, so the deficit paint is chosen exactly when the swap
        // above happened.
        if (this.currentValue >= this.minValue) {
            canvas.drawRect(0, 0, finished, canvas.getHeight(), this.progressPaint);
        } else {
            canvas.drawRect(0, 0, finished, canvas.getHeight(), this.deficitPaint);
        }
    }

    public void setCurrenValue(double value) {
        this.currentValue = value;

        invalidate();
    }

    public void setMaxValue(double value) {
        this.maxValue = value;

        invalidate();
    }

    public void setMinValue(double value) {
        this.minValue = value;

        invalidate();
    }
}
