package com.lantenex.MoneyControl.UI.Attachments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image through two matrices: a base matrix that fits the image into
 * the view by the display type, and a zoom matrix with the user's zoom and pan on top. A zoom of 1
 * is the fitted size. The image is kept centred where it is smaller than the view and kept over
 * the view's edges where it is larger.
 */
public class ZoomImageViewBase extends ImageView {

    public enum ImageDisplayType {
        /** The image keeps its own size. */
        NONE,
        /** The image is scaled up or down to fit the view. */
        FIT_TO_SCREEN,
        /** The image is scaled down to fit the view, but never scaled up. */
        FIT_IF_BIGGER
    }

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] matrixValues = new float[9];

    private ImageDisplayType displayType = ImageDisplayType.FIT_TO_SCREEN;
    private Matrix initialMatrix;
    private float minZoom = 1f;
    private float maxZoom = 4f;

    public ZoomImageViewBase(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public ZoomImageViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public ZoomImageViewBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    public ImageDisplayType getDisplayType() {
        return displayType;
    }

    public void setDisplayType(ImageDisplayType type) {
        if (type != null && type != displayType) {
            displayType = type;
            resetDisplay();
        }
    }

    /**
     * Shows the bitmap with an optional starting zoom matrix. A minZoom or maxZoom of 0 or less
     * means the default: the fitted size as the smallest zoom, four times that as the largest.
     */
    public void setImageBitmap(Bitmap bitmap, Matrix matrix, float minZoom, float maxZoom) {
        this.minZoom = minZoom > 0 ? minZoom : 1f;
        this.maxZoom = maxZoom > this.minZoom ? maxZoom : Math.max(4f, this.minZoom);
        this.initialMatrix = matrix != null ? new Matrix(matrix) : null;

        super.setImageBitmap(bitmap);
        resetDisplay();
    }

    public float getMinZoom() {
        return minZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    /**
     * The current zoom on top of the fitted size.
     */
    public float getScale() {
        zoomMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Zooms to the given scale, limited to the zoom range, around the point (centerX, centerY) in
     * view coordinates.
     */
    public void zoomTo(float scale, float centerX, float centerY) {
        float target = Math.max(minZoom, Math.min(maxZoom, scale));
        float delta = target / getScale();
        zoomMatrix.postScale(delta, delta, centerX, centerY);
        applyMatrix();
    }

    public void scrollBy(float dx, float dy) {
        zoomMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            resetDisplay();
        }
    }

    /**
     * Fits the image again and drops the user's zoom. Does nothing until the view has a size.
     */
    protected void resetDisplay() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }

        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
        if (displayType == ImageDisplayType.FIT_IF_BIGGER) {
            scale = Math.min(scale, 1f);
        } else if (displayType == ImageDisplayType.NONE) {
            scale = 1f;
        }

        baseMatrix.setScale(scale, scale);
        baseMatrix.postTranslate((viewWidth - imageWidth * scale) / 2f, (viewHeight - imageHeight * scale) / 2f);

        zoomMatrix.reset();
        if (initialMatrix != null) {
            zoomMatrix.set(initialMatrix);
        }
        applyMatrix();
    }

    private void applyMatrix() {
        keepInView();
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(zoomMatrix);
        setImageMatrix(displayMatrix);
    }

    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(zoomMatrix);
        matrix.mapRect(rect);

        zoomMatrix.postTranslate(offsetInto(rect.left, rect.right, getWidth()), offsetInto(rect.top, rect.bottom, getHeight()));
    }

    private static float offsetInto(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            return (size - length) / 2f - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0f;
    }
}
