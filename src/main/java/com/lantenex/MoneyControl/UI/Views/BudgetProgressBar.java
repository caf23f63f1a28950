/*
 * Draws a horizontal bar. A full-width background rectangle is drawn first, then a fill from the
 * left whose width is the current value's fraction of the min-to-max range. Values below the
 * minimum use a separate paint, and the fill length then shows how far below the minimum the value
 * lies. Each setter stores its value and calls invalidate to redraw.
 */
package com.lantenex.MoneyControl.UI.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BudgetProgressBar extends View {
    private Paint backgroundPaint;
    private Paint progressPaint;
    private Paint negativeProgressPaint;

    private double minValue;
    private double maxValue;
    private double currentValue;

    public BudgetProgressBar( Context context, AttributeSet attrs ) {
        super( context, attrs);
        initPaints();
    }

    private void initPaints() {
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setColor(0xFFB1DF95);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(0xFFF16767);

        negativeProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        negativeProgressPaint.setStyle(Paint.Style.FILL);
        negativeProgressPaint.setColor(0xFFAC0000);

        // Starting values until a setter runs: range 0 to 100 with value 75, drawn as a
        // three-quarter fill.
        minValue = 0;
        maxValue = 100;
        currentValue = 75.0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        double min = minValue;
        double max = maxValue;
        double current = currentValue;

        // Swapping puts the current value in place of min, so the fill measures the distance below
        // the minimum. Example: min 0, max 100, current −20 becomes min −20, current 0, a fraction
        // of 20/120 ≈ 0.17.
        if (min > current) {
            min = currentValue;
            current = minValue;
        }

        // A zero or negative span draws a full bar. The fraction is not capped, so a value above
        // max gives a fill wider than the canvas.
        double currentProgress = max - min > 0  ? (current - min) / (max - min) : 1;

        int width = (int)(canvas.getWidth() * currentProgress);

        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);

        // Compares the fields rather than the swapped locals, so the paint reflects whether the
        // real value is below the minimum.
        if (currentValue >= minValue) {
            canvas.drawRect(0, 0, width, canvas.getHeight(), progressPaint);
        }
        else {
            canvas.drawRect(0, 0, width, canvas.getHeight(), negativeProgressPaint);
        }
    }

    public double getCurrentValue() {
        return currentValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public double getMinValue() {
        return minValue;
    }

    public void setCurrenValue(double currentValue) {
        this.currentValue = currentValue;
        invalidate();
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setMinValue(double minValue) {
        this.minValue = minValue;
        invalidate();
    }


}
