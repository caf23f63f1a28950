/*
 * Draws a budget bar that compares spending progress with elapsed-time progress, each a fraction
 * where 1 is the full width. A grey-blue track, inset vertically by 2dp, is filled from the left
 * by budgetProgress, capped at full width. A 3dp marker spanning the full height is centred at
 * timeProgress. The fill is red above 1, yellow when budget runs ahead of time, otherwise green,
 * and the marker turns from dark blue to black in those same two cases. onMeasure stores the view
 * size in bounds for onDraw.
 */
package com.lantenex.MoneyControl.UI.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.lantenex.MoneyControl.R;

public class MCBudgetProgressBar extends View {

    private Paint greyBluePaint;
    private Paint darkBluePaint;
    private Paint redPaint;
    private Paint yellowPaint;
    private Paint greenPaint;
    private Paint blackPaint;

    /**
     * Set in onMeasure. It stays all zero until the first measure, so nothing visible is drawn
     * before then.
     */
    private RectF bounds;

    private float budgetProgress;
    private float timeProgress;

    public MCBudgetProgressBar( Context context, AttributeSet attrs ) {
        super( context, attrs);
        initPaints();
    }

    private void initPaints() {
        bounds = new RectF();

        greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        greenPaint.setStyle(Paint.Style.FILL);
        greenPaint.setColor(getResources().getColor(R.color.mcv8_Green));

        yellowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        yellowPaint.setStyle(Paint.Style.FILL);
        yellowPaint.setColor(getResources().getColor(R.color.mcv8_Yellow));

        redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redPaint.setStyle(Paint.Style.FILL);
        redPaint.setColor(getResources().getColor(R.color.mcv8_Red));

        darkBluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        darkBluePaint.setStyle(Paint.Style.FILL);
        darkBluePaint.setColor(getResources().getColor(R.color.mcv8_DarkBlue));

        greyBluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        greyBluePaint.setStyle(Paint.Style.FILL);
        greyBluePaint.setColor(getResources().getColor(R.color.mcv8_GreyBlue));

        blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackPaint.setStyle(Paint.Style.FILL);
        blackPaint.setColor(Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Converted to pixels on each draw using the display density, like delta below.
        float markerWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());

        float delta = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());

        // The track is 2dp shorter than the view at top and bottom, so the full-height marker
        // sticks out above and below it.
        RectF backRect = new RectF(bounds.left, bounds.top + delta, bounds.right, bounds.bottom - delta);

        // Right edge is track width × min(budgetProgress, 1), so any overspend fills exactly the
        // full width. Example: width 300 and progress 0.4 give a right edge of 120.
        RectF progressRect = new RectF(backRect.left, backRect.top, backRect.width() * Math.min(budgetProgress, 1.0f), backRect.bottom);

        // The marker is centred on timeProgress × track width. At 0, half of it lies left of the
        // view.
        float markerPositionX = backRect.width() * timeProgress - markerWidth/2;

        RectF markerRect = new RectF(markerPositionX, bounds.top, markerPositionX + markerWidth, bounds.bottom);

        Paint progressPaint;

        boolean overBudgetProgress = budgetProgress > 1;

        boolean budgetProgressGreaterThanTimeProgress = budgetProgress > timeProgress;

       // Overspend is tested first, so red wins even when time progress is also behind.
       if (overBudgetProgress) {
            progressPaint = redPaint;
       }
       else {
           if (budgetProgressGreaterThanTimeProgress ) {
               progressPaint = yellowPaint;
           }
           else {
               progressPaint = greenPaint;
           }
       }

       Paint markerPaint;

        // The marker darkens whenever the fill is red or yellow, and stays dark blue only for the
        // green case.
        if (overBudgetProgress || budgetProgressGreaterThanTimeProgress ) {
            markerPaint = blackPaint;
        }
        else {
            markerPaint = darkBluePaint;
        }

        // Drawn in this order so the marker stays visible over the fill, and the fill over the
        // track.
        canvas.drawRect(backRect, greyBluePaint);
        canvas.drawRect(progressRect, progressPaint);
        canvas.drawRect(markerRect, markerPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // bounds is rebuilt from the spec sizes on every measure pass.
        bounds.set(0, 0,  width, height);
    }

    public float getBudgetProgress() {
        return budgetProgress;
    }

    public float getTimeProgress() {
        return timeProgress;
    }

    public void setBudgetProgress(float progress) {
        budgetProgress = progress;
        invalidate();
    }

    public void setTimeProgress(float progress) {
        timeProgress = progress;
        invalidate();
    }


}
