/*
 * Static helpers for showing money and for sizing activities that are shown as dialogs.
 * formatCurrency and formatNumber both use two fraction digits and the default currency code from
 * the database manager's registry, and showAmount adds colouring by sign. For dialogs,
 * setupDialogWindow turns on dimming and sizes the window through sizeDialogWindow on tablets, and
 * it sets the requested orientation on every device.
 */
package com.lantenex.MoneyControl.UI.Auxillary;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.R;

import java.text.NumberFormat;
import java.util.Currency;

public class MoneyFormat {


    public static String formatCurrency(double amount) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        format.setGroupingUsed(true);
        // Any exception here, such as a missing registry or an unknown code rejected by
        // Currency.getInstance, is swallowed and the locale's own currency stays.
        try {
            format.setCurrency(Currency.getInstance(DatabaseManager.peekInstance().getCurrencyRegistry().getDefaultCurrencyCode()));
        } catch (Exception ignored) {
        }

        return format.format(amount);
    }

    public static void showAmount(double amount, TextView textView, boolean inverseAmount, boolean isDark) {
        if (textView != null) {

            // The sign is inverted before both the text and the colour are set, so the colour
            // matches the sign shown.
            if (inverseAmount)
                amount = amount * -1.0;

            textView.setText(formatCurrency(amount));

            // Zero counts as non-negative; NaN fits neither branch and leaves the colour
            // unchanged.
            if (amount >= 0) {
                textView.setTextColor(isDark ? Color.WHITE : Color.BLACK);
            } else if (amount < 0) {
                textView.setTextColor(isDark ? 0xFFF16767 : 0xFFCF2800);
            }
        }
    }

    public static void applyDialogSize(Activity activity, int margin) {
        // With no bottom alignment and 10000 as both caps, on tablets only the screen size less
        // the margins bounds the window.
        setupDialogWindow(activity, false, margin, 10000, 10000);
    }

    public static void sizeDialogWindow(Activity activity, boolean alignBottom, int margin, int maxWidth, int maxHeight) {
        boolean isTablet = activity.getResources().getBoolean(R.bool.isTablet);

        if (isTablet) {
            //adapt dialog size
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.alpha = 1.0f;
            params.dimAmount = 0.3f;
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // A cap of zero or below means no cap.
            if (maxWidth <= 0) maxWidth = 10000;
            if (maxHeight <= 0) maxHeight = 10000;

            int dialogWidth = Math.min(maxWidth, size.x);
            int dialogHeight = Math.min(maxHeight, size.y);

            // Width loses the margin on both sides, while height loses it only once when
            // bottom-aligned, because the window sits on the bottom edge; e.g. a 1200x1900 screen
            // with margin 50 and alignBottom gives 1100x1850.
            dialogWidth = Math.min(dialogWidth, size.x - (margin * 2));
            dialogHeight = Math.min(dialogHeight, size.y - ((alignBottom ? 1 : 2) * margin));

            if (alignBottom)
                params.gravity = Gravity.BOTTOM;

            activity.getWindow().setAttributes(params);
            activity.getWindow().setLayout(dialogWidth, dialogHeight);
        }
    }

    public static String formatNumber(double amount) {
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        format.setGroupingUsed(true);
        // Puts the code after the number instead of a symbol; unlike formatCurrency, a failure
        // reaching the registry is not caught here.
        return format.format(amount) + " " + DatabaseManager.peekInstance().getCurrencyRegistry().getDefaultCurrencyCode();
    }

    public static void setupDialogWindow(Activity activity, boolean alignBottom, int margin, int maxWidth, int maxHeight) {
        boolean isTablet = activity.getResources().getBoolean(R.bool.isTablet);

        if (isTablet) {
            // Window features must be requested before the content view is set, so this method has
            // to run before setContentView.
            activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            //adapt dialog size
            sizeDialogWindow(activity, alignBottom, margin, maxWidth, maxHeight);
            // Tablets follow the orientation of the activity behind; phones are locked to
            // portrait.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
