// Stand-in for MPAndroidChart, which no registry serves: holds the data the app gives it; draws nothing real.
package com.github.mikephil.charting.utils;

/** Turns a chart value into the text shown for it. */
public interface ValueFormatter {
    String getFormattedValue(float value);
}
