/*
 * onMeasure and onLayout walk the visible children with the same wrap rule. onMeasure finds the
 * size of the lines, and onLayout places each child at its measured size. Both break a line only
 * when it already holds a child and the next one would pass the right limit. Children marked GONE
 * are skipped in both passes.
 */
package com.lantenex.MoneyControl.UI.Auxillary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the next child does not fit
 * the width. Each line is as high as its highest child.
 */
public class FlowLayout extends ViewGroup
{
    public FlowLayout(Context context)
    {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The limit is the width inside the left and right padding.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Without a width limit everything goes on one line.
        int maxWidth = (widthMode == MeasureSpec.UNSPECIFIED) ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int x = 0;
        int lineHeight = 0;
        int height = 0;
        int width = 0;

        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;

            // measureChild takes the parent's padding off the specs before measuring the child.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // The x > 0 test puts the first child of a line there even when it is wider than
            // maxWidth, so no empty line appears. For example, with maxWidth 100 and widths 60, 50
            // and 30: 60 starts the first line, 60 + 50 = 110 wraps, and 50 + 30 = 80 fits the
            // second line. The width is then 80.
            if (x > 0 && x + childWidth > maxWidth)
            {
                height += lineHeight;
                x = 0;
                lineHeight = 0;
            }

            x += childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
            // The measured width is the widest line, not the sum of all children.
            width = Math.max(width, x);
        }
        // The last line is added here, since only a wrap adds lines inside the loop.
        height += lineHeight;

        // resolveSize keeps the wanted size within the parent's spec, so an EXACTLY spec wins over
        // the computed size.
        setMeasuredDimension(
                resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // maxX is the right edge of the content area in this view's own coordinates.
        int maxX = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;

        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // Here, x > getPaddingLeft() plays the role of x > 0 in onMeasure, because layout x
            // starts at the left padding.
            if (x > getPaddingLeft() && x + childWidth > maxX)
            {
                y += lineHeight;
                x = getPaddingLeft();
                lineHeight = 0;
            }

            child.layout(x, y, x + childWidth, y + childHeight);
            x += childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }
}
