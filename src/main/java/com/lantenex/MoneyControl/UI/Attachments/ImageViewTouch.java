/*
 * Touch events drive the zoom and pan of the base view. Every event goes to the scale detector,
 * and the gesture detector sees it only while no pinch is running. Both detectors change the image
 * only through getScale, zoomTo and scrollBy. ZoomImageViewBase clamps the zoom to its range and
 * keeps the image centred or over the view's edges after each change.
 */
package com.lantenex.MoneyControl.UI.Attachments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Zoomable image view: pinch zooms around the fingers, a drag pans a zoomed image, and a double
 * tap zooms in at the tapped point or back to the smallest zoom.
 */
public class ImageViewTouch extends ZoomImageViewBase {

    /**
     * Multiplier on the smallest zoom for a double tap, capped at the largest zoom. With min 1 and
     * max 4 a double tap zooms to 3, and with max 2 it stops at 2.
     */
    private static final float DOUBLE_TAP_ZOOM = 3f;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ImageViewTouch(Context context) {
        super(context);
        initGestures(context);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestures(context);
    }

    public ImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGestures(context);
    }

    /**
     * Each constructor calls this after super, so both detectors exist before the first touch
     * arrives.
     */
    private void initGestures(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Above the smallest zoom a double tap goes back to it; at the smallest zoom it
                // zooms in. For example, with min 1 and max 4, scale 1 goes to 3 and scale 2 goes
                // to 1.
                float target = getScale() > getMinZoom() ? getMinZoom() : Math.min(getMaxZoom(), getMinZoom() * DOUBLE_TAP_ZOOM);
                zoomTo(target, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getScale() > getMinZoom()) {
                    // The scroll distances are the previous position minus the current one, so
                    // they are negated to move the image with the finger.
                    scrollBy(-distanceX, -distanceY);
                    return true;
                }
                // At the smallest zoom a drag does not pan.
                return false;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event so it can follow a whole pinch. Skipping the gesture
        // detector mid-pinch keeps a two-finger move from also panning.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Returning true keeps the rest of each gesture coming to this view.
        return true;
    }
}
