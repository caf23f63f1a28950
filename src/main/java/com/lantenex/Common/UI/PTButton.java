/*
 * Draws a button with an icon bitmap to the left of its label, the two centred together. The
 * constructor reads attributes once: icon, size, tint, offsets and spacing. toBitmap also records
 * the icon's aspect ratio, which onDraw uses when a fixed width or height replaces the square
 * default size. onDraw shifts the canvas right by half the icon block and lets the normal button
 * draw its text. It then paints the icon into a rectangle worked out from the view centre and the
 * measured text width.
 */
package com.lantenex.Common.UI;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import android.support.v7.widget.AppCompatButton;

import com.lantenex.MoneyControl.R;

public class PTButton extends AppCompatButton {
    private Bitmap iconBitmap;
    /**
     * Width divided by height of the drawable last passed to toBitmap, or 1.0 when that drawable
     * reports no positive height. It is 0 until toBitmap runs.
     */
    private double iconAspectRatio;
    /**
     * Raw pixel gap between icon and text, reserved only when there is visible text. A
     * ptIconSpacing attribute replaces this default with a dimension in pixels.
     */
    private int iconSpacing = 5;
    private int iconSize;
    /**
     * -1 means unset. In onDraw fixedWidth takes precedence over fixedHeight when both are set.
     */
    private int fixedWidth = -1;
    private int fixedHeight = -1;
    private int iconOffsetX = 0;
    private int iconOffsetY = 0;

    /**
     * Resolved against the button's current drawable state at every draw, so pressed or disabled
     * colours follow state changes.
     */
    private ColorStateList iconTint;

    public PTButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs){
        // Default icon size is 32dp in pixels. The ptIconSize attribute replaces it when set.
        iconSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, this.getResources().getDisplayMetrics());
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PTButton);
        // Only attributes actually set are visited.
        for(int index = 0; index < a.getIndexCount(); ++index){
            int attr = a.getIndex(index);
            switch (attr) {
                case R.styleable.PTButton_ptFixedHeight:
                    fixedHeight = a.getDimensionPixelSize(attr, 0);
                    break;
                case R.styleable.PTButton_ptIconOffsetX:
                    iconOffsetX = a.getDimensionPixelSize(attr, 0);
                    break;
                case R.styleable.PTButton_ptIconOffsetY:
                    iconOffsetY = a.getDimensionPixelSize(attr, 0);
                    break;
                case R.styleable.PTButton_ptIconSpacing:
                    iconSpacing = a.getDimensionPixelSize(attr, 0);
                    break;
                case R.styleable.PTButton_ptIconSize:
                    iconSize = a.getDimensionPixelSize(attr, 0);
                    break;
                case R.styleable.PTButton_ptIcon:
                    // The drawable is converted here, so iconAspectRatio is settled while
                    // attributes are read, before any draw.
                    iconBitmap = toBitmap(a.getDrawable(attr));
                    break;
                case R.styleable.PTButton_ptIconTint:
                    iconTint = a.getColorStateList(attr);
                    break;
                case R.styleable.PTButton_ptFixedWidth:
                    fixedWidth = a.getDimensionPixelSize(attr, 0);
                    break;
            }
        }
        a.recycle();
    }

    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable is rendered once, at its
     * intrinsic size, into a new ARGB_8888 bitmap.
     */
    public Bitmap toBitmap(Drawable drawable) {
        iconAspectRatio = drawable.getIntrinsicHeight() > 0
                ? (double) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight()
                : 1.0;
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        String buttonText = getText() != null ? getText().toString() : "";

        // Text that is only whitespace counts as no text, so no width and no icon spacing are
        // reserved for it.
        float textWidth = buttonText != null && !buttonText.trim().isEmpty() ? getPaint().measureText(buttonText) : 0;

        int width = iconSize, height = iconSize;

        // Example: fixedWidth 60 with aspect ratio 2.0 gives a 60×30 icon. With only fixedHeight
        // 40 it becomes 80×40. With neither set, it is iconSize square.
        if (fixedWidth >= 0) {
            width = fixedWidth;
            height = (int)(width / iconAspectRatio);
        }
        else if (fixedHeight >= 0) {
            height = fixedHeight;
            width = (int)(height * iconAspectRatio);
        }

        int totalWidth = textWidth <= 0 ? width : width + iconSpacing;

        if (iconBitmap != null) {
            canvas.save();
            // Shifting by half the icon block centres the icon and text together. The text that
            // super draws moves right by totalWidth/2 in integer pixels.
            int x = totalWidth / 2;
            canvas.translate(x, 0);
        }

        super.onDraw(canvas);

        if (iconBitmap != null) {
            // In translated coordinates: centre, minus half the text, minus the icon block.
            // Example: view width 200, text 80, icon 32, spacing 5 gives totalWidth 37 and a shift
            // of 18. left is 100−40−37=23, so on screen the icon covers 41 to 73, and the shifted
            // text starts at 60+18=78, 5 pixels further on.
            int left = (int) (getWidth() / 2.0F - textWidth / 2 - totalWidth + iconOffsetX);
            int top = getHeight() / 2 - height / 2 + iconOffsetY;
            Rect targetRect = new Rect(left, top, left + width, top + height);
            Rect source = new Rect(0, 0, iconBitmap.getWidth(), iconBitmap.getHeight());

            Paint paint = new Paint();

            if (iconTint != null) {
                int color = iconTint.getDefaultColor();
                int[] drawableState = this.getDrawableState();
                color = iconTint.getColorForState(drawableState, color);

                // SRC_ATOP recolours only the icon's opaque pixels, so the tint keeps the icon's
                // shape.
                paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
            }

            canvas.drawBitmap(iconBitmap, source, targetRect, paint);

            // Pairs with the save above. Both sit under the same iconBitmap check, so save and
            // restore always run together or not at all.
            canvas.restore();
        }
    }
}
