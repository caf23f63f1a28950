/*
 * Extends ScrollView with a touch lock, a click callback on touches and a smooth scroll that
 * reports when motion has settled. smoothScrollByThen starts the scroll and a Runnable that
 * compares scroll positions every 100 ms. The scrolling flag it sets blocks new requests until the
 * position stops changing.
 */
package com.lantenex.MoneyControl.UI.Auxillary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView {

    private View.OnClickListener onClickListener;
    private Runnable scrollChecker;
    private int lastScrollY;
    private boolean scrolling;

    boolean touchLocked;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Calls made while a scroll is still being polled are dropped and their listener is never
     * called. If dy cannot move the view, the first check after 100 ms already sees no change and
     * reports the stop.
     */
    public void smoothScrollByThen(final int dy, final OnScrollStoppedListener listener) {
        if (!scrolling) {
            scrolling = true;

            // polls the scroll position until it no longer changes
            scrollChecker = new Runnable() {
                @Override
                public void run() {
                    int newScrollY = getScrollY();
                    if (lastScrollY - newScrollY == 0) {
                        scrolling = false;
                        if (listener != null) {
                            listener.onScrollStopped();
                        }
                    } else {
                        lastScrollY = getScrollY();
                        // The delay lets animation frames move the view between two checks.
                        postDelayed(scrollChecker, 100);
                    }
                }
            };

            // The baseline is taken before smoothScrollBy so the first check compares against the
            // starting position.
            lastScrollY = this.getScrollY();
            postDelayed(scrollChecker, 100);

            smoothScrollBy(0, dy);
        }
    }

    public void setTouchLocked(boolean value) {
        this.touchLocked = value;
    }

    public int getVerticalScrollExtent() {
        return computeVerticalScrollExtent();
    }

    public int getVerticalScrollOffset() {
        return computeVerticalScrollOffset();
    }

    public int getVerticalScrollRange() {
        return computeVerticalScrollRange();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked, children still get every event since the parent never intercepts, and
        // onTouchEvent consumes touches without scrolling.
        if (touchLocked) {
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every touch event reaching this view, moves included, invokes the stored click listener
        // before scrolling is handled.
        if (onClickListener != null) {
            onClickListener.onClick(this);
        }

        if (touchLocked) {
            return true;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Kept locally so onTouchEvent can call it, and also handed to the base class.
        onClickListener = l;

        super.setOnClickListener(l);
    }

    public interface OnScrollStoppedListener {
        void onScrollStopped();
    }

}
