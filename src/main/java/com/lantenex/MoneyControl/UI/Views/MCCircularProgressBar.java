/*
 * Draws a progress ring. The progress arc ends at the top and reaches back counterclockwise by the
 * value's share of the range. The remaining arc fills the rest of the circle clockwise from the
 * top. Style attributes supply range, value, colours and stroke widths at construction. Every
 * setter, and setValues, calls invalidate, which is overridden to rebuild both paints first so new
 * colours and widths take effect. onMeasure fits the arc into a centred square inside the padding,
 * and the instance-state bundle carries all settings across recreation.
 */
package com.lantenex.MoneyControl.UI.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.lantenex.MoneyControl.R;

public class MCCircularProgressBar extends View {
    private Paint progressPaint;
    private Paint remainingPaint;

    private double minValue;
    private double maxValue;
    private double currentValue;

    private int progressColor;
    private int negativeProgressColor;
    private int remainingColor;

    private float progressLineWidth;
    private float remainingLineWidth;

    private RectF arcBounds = new RectF();

    public MCCircularProgressBar( Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MCCircularProgressBar( Context context, AttributeSet attrs, int defStyle ) {
        super( context, attrs, defStyle);

        // defStyle serves as the default style attribute.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MCCircularProgressBar, defStyle, 0);

        // The value setters called in here already trigger invalidate and so initPaints, while
        // colours and widths are still unread at 0.
        readStyleAttributes(a);

        a.recycle();

        // This rebuilds the paints with the colours and widths just read, replacing those built
        // during readStyleAttributes.
        this.initPaints();
    }

    protected void readStyleAttributes(TypedArray a) {
        setMinValue(a.getFloat(R.styleable.MCCircularProgressBar_minValue, 0));
        setMaxValue(a.getFloat(R.styleable.MCCircularProgressBar_maxValue, 100));
        setCurrentValue(a.getFloat(R.styleable.MCCircularProgressBar_currentValue, 75));

        progressColor = a.getColor(R.styleable.MCCircularProgressBar_progressColor, getResources().getColor(R.color.mcv8_Green));
        negativeProgressColor = a.getColor(R.styleable.MCCircularProgressBar_negativeProgressColor, getResources().getColor(R.color.mcv8_DarkRed));

        remainingColor = a.getColor(R.styleable.MCCircularProgressBar_remainingColor, getResources().getColor(R.color.mcv8_Red));

        // The defaults 8 and 5 are plain pixels, not dp.
        progressLineWidth = a.getDimension(R.styleable.MCCircularProgressBar_progressLineWidth, 8);
        remainingLineWidth = a.getDimension(R.styleable.MCCircularProgressBar_remainingLineWidth, 5);
    }

    /**
     * Creates new Paint objects each call from the current fields. Round caps extend each arc end
     * by half its stroke width.
     */
    protected void initPaints()
    {
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(progressLineWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(progressColor);

        remainingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        remainingPaint.setStyle(Paint.Style.STROKE);
        remainingPaint.setStrokeWidth(remainingLineWidth);
        remainingPaint.setStrokeCap(Paint.Cap.ROUND);
        remainingPaint.setColor(remainingColor);
    }

    /**
     * Sets all three values, then redraws once, unlike the single setters, which each invalidate.
     */
    public void setValues(double minValue, double maxValue, double currentValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.currentValue = currentValue;
        this.invalidate();
    }

    @Override
    public void invalidate() {
        this.initPaints();
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double min = this.minValue;
        double max = this.maxValue;
        double current = this.currentValue;

        // Decided from the raw fields before the swap below.
        boolean drawNegative = min > current;

        // when negative, the arc shows how far the current value lies below the minimum
        if (drawNegative) {
            current = this.minValue;
            min = this.currentValue;
        }

        // Capping at max makes any value above max draw a full ring. Negative example: min 0, max
        // 100, current −30 becomes min −30, current 0, a fraction of 30/130 ≈ 0.23, about 83°, in
        // negativeProgressColor.
        double currentProgress = Math.min(current, max);
        // Example: 75 in 0 to 100 gives 0.75, so 270°. Progress starts at 0°, the right side, and
        // sweeps clockwise through the bottom and left to the top. Remaining covers the 90° from
        // the top back to the right. A zero or negative span draws a full ring.
        double currentPositive = max - min > 0 ? (currentProgress - min) / (max - min) : 1;

        float   totalWidthAngle = 360f,
                progressWidthAngle = (float)currentPositive * totalWidthAngle,
                remainingWidthAngle = totalWidthAngle - progressWidthAngle,
                fixedAngle = 270f;

        float   progressStartAngle = fixedAngle - progressWidthAngle,
                remainingStartAngle = fixedAngle;

        canvas.drawArc(arcBounds, remainingStartAngle, remainingWidthAngle, false, remainingPaint);

        // The colour is chosen per draw, overriding the one initPaints set, so flipping between
        // normal and negative needs no paint rebuild.
        progressPaint.setColor(drawNegative ? negativeProgressColor : progressColor);

        canvas.drawArc(arcBounds, progressStartAngle, progressWidthAngle, false, progressPaint);
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        super.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        final int width           = MeasureSpec.getSize(widthMeasureSpec);
        final int height          = MeasureSpec.getSize(heightMeasureSpec);

        // Example: 200×100 with no padding and widest stroke 8 gives smallDim 100, xOffset 50,
        // inset 5, so the arc box is 55,5 to 145,95.
        final int smallDim        = Math.min(width, height);
        final float xOffset       = (width - smallDim) / 2f;
        final float yOffset       = (height - smallDim) / 2f;

        final float maxLineWidth = Math.max(progressLineWidth, remainingLineWidth);

        final float maxLineWidthOffset = (maxLineWidth + 2)/2; // inset by half the widest stroke plus a small margin

        arcBounds.set(
            getPaddingLeft() + xOffset + maxLineWidthOffset,
            getPaddingTop() + yOffset + maxLineWidthOffset,
            width - getPaddingRight() - xOffset - maxLineWidthOffset,
            height - getPaddingBottom() - yOffset - maxLineWidthOffset
        );
    }

    @Override
    protected void onRestoreInstanceState( Parcelable state ) {
        // Only a Bundle from onSaveInstanceState is unpacked. Any other state goes straight to
        // super.
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            progressLineWidth = bundle.getFloat("progress_line_width");
            remainingLineWidth = bundle.getFloat("remaining_line_width");

            maxValue = bundle.getDouble("max_value");
            minValue = bundle.getDouble("min_value");
            currentValue = bundle.getDouble("current_value");

            progressColor = bundle.getInt("progress_color");
            negativeProgressColor = bundle.getInt("negative_progress_color");

            remainingColor = bundle.getInt("remaining_color");

            // Calls initPaints directly to apply the restored colours and widths. A redraw will
            // follow with the restored view anyway.
            this.initPaints();

            // The framework's own view state was nested under this key and must be passed back to
            // super.
            super.onRestoreInstanceState(bundle.getParcelable("saved_instance"));
            return;
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        final Bundle bundle = new Bundle();
        // Android saves and restores this state only for views with an id. The keys written here
        // must match those read in onRestoreInstanceState.
        bundle.putParcelable("saved_instance", super.onSaveInstanceState());

        bundle.putFloat("progress_line_width", this.getProgressLineWidth());
        bundle.putFloat("remaining_line_width", this.getRemainingLineWidth());

        bundle.putDouble("max_value", this.getMaxValue());
        bundle.putDouble("min_value", this.getMinValue());
        bundle.putDouble("current_value", this.getCurrentValue());

        bundle.putInt("progress_color", this.getProgressColor());
        bundle.putInt("negative_progress_color", this.getNegativeProgressColor());

        bundle.putInt("remaining_color", this.getRemainingColor());

        return bundle;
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

    public int getNegativeProgressColor() {
        return negativeProgressColor;
    }

    public int getProgressColor() {
        return progressColor;
    }

    public float getProgressLineWidth() {
        return progressLineWidth;
    }

    public int getRemainingColor() {
        return remainingColor;
    }

    public float getRemainingLineWidth() {
        return remainingLineWidth;
    }

    public void setCurrentValue(double currentValue) {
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

    public void setNegativeProgressColor(int negativeProgressColor) {
        this.negativeProgressColor = negativeProgressColor;
        invalidate();
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
        invalidate();
    }

    public void setProgressLineWidth(float progressLineWidth) {
        this.progressLineWidth = progressLineWidth;
        invalidate();
    }

    public void setRemainingColor(int remainingColor) {
        this.remainingColor = remainingColor;
        invalidate();
    }

    public void setRemainingLineWidth(float remainingLineWidth) {
        this.remainingLineWidth = remainingLineWidth;
        invalidate();
    }



}
