package com.lantenex.MoneyControl.Common.preferences;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * The rate reminder. Once the user rated or dismissed it, AppSettings' PAI_Rev flag is set and
 * the reminder never comes back. Otherwise it is due from a date that refresh() sets on first use
 * (a week ahead) and remindLater() moves a week ahead again.
 */
public class PurchaseState {
    private static final String NEXT_REMINDER_KEY = "RateReminder_NextDate";
    private static final long REMINDER_DELAY = 7L * 24 * 60 * 60 * 1000;

    /** Called when the main screen resumes: starts the reminder clock on first use. */
    public static void refresh(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!preferences.contains(NEXT_REMINDER_KEY))
            scheduleReminder(context);
    }

    public static boolean isRateReminderDue(Context context) {
        if (context == null || AppSettings.isPaiRev())
            return false;
        long next = PreferenceManager.getDefaultSharedPreferences(context).getLong(NEXT_REMINDER_KEY, Long.MAX_VALUE);
        return System.currentTimeMillis() >= next;
    }

    /** Opens the app's store page, in the store app if there is one, else in the browser. */
    public static void openRatingPage(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void markRated(Activity activity) {
        AppSettings.setPaiRev();
    }

    public static void remindLater(Activity activity) {
        scheduleReminder(activity);
    }

    public static void dismissReminder(Activity activity) {
        AppSettings.setPaiRev();
    }

    private static void scheduleReminder(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(NEXT_REMINDER_KEY, System.currentTimeMillis() + REMINDER_DELAY);
        editor.commit();
    }
}
