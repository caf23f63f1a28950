/*
 * Draws a horizontal bar with two overlapping fills over a grey-blue track, both starting at the
 * left. A red fill is sized by negativeProgress and a green fill by positiveProgress, each as a
 * fraction of the width. Green is painted last, so where the two overlap only green shows, and red
 * appears only past the end of the green. onMeasure records the size in bounds for onDraw.
 */
package com.lantenex.MoneyControl.UI.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lantenex.MoneyControl.R;

public class MCProgressBar extends View {
    private Paint negativePaint;
    private Paint positivePaint;
    private Paint backgroundPaint;

    /**
     * Set in onMeasure. It is all zero before the first measure, so nothing visible is drawn until
     * then.
     */
    private RectF bounds;

    private float positiveProgress;
    private float negativeProgress;

    public MCProgressBar( Context context, AttributeSet attrs ) {
        super( context, attrs);
        initPaints();
    }

    private void initPaints() {
        bounds = new RectF();

        positivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        positivePaint.setStyle(Paint.Style.FILL);
        positivePaint.setColor(getResources().getColor(R.color.mcv8_Green));

        negativePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        negativePaint.setStyle(Paint.Style.FILL);
        negativePaint.setColor(getResources().getColor(R.color.mcv8_Red));

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(getResources().getColor(R.color.mcv8_GreyBlue));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Right edges are width × fraction, with no capping. Example: width 200, negative 0.6,
        // positive 0.25 give red 0 to 120 and green 0 to 50, so red shows from 50 to 120.
        RectF negativeRect = new RectF( bounds.left, bounds.top, bounds.width() * negativeProgress , bounds.bottom);
        RectF positiveRect = new RectF( bounds.left, bounds.top, bounds.width() * positiveProgress, bounds.bottom);

        // Drawn in this order so positive covers negative, and both cover the background.
        canvas.drawRect(bounds, backgroundPaint);
        canvas.drawRect(negativeRect, negativePaint);
        canvas.drawRect(positiveRect, positivePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        bounds.set(0, 0,  width, height);
    }

    public float getNegativeProgress() {
        return negativeProgress;
    }

    public float getPositiveProgress() {
        return positiveProgress;
    }

    /**
     * Each setter redraws at once. Setting both fractions triggers two invalidate calls, which
     * Android merges into one pending redraw.
     */
    public void setNegativeProgress(float progress) {
        negativeProgress = progress;
        invalidate();
    }

    public void setPositiveProgress(float progress) {
        positiveProgress = progress;
        invalidate();
    }


}
