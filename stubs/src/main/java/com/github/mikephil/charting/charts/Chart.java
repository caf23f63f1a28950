// Stand-in for MPAndroidChart, which no registry serves: holds the data the app gives it; draws nothing real.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class Chart<T extends ChartData<?>> extends View {
    private T data;
    private final Legend legend = new Legend();

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public void setDescription(String description) {
    }

    public Legend getLegend() {
        return legend;
    }

    public void setHighlightEnabled(boolean enabled) {
    }

    public void setMarkerView(MarkerView markerView) {
    }

    /**
     * The listener is dropped here, so no selection callback ever fires.
     */
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
    }

    /**
     * No animation runs here; the library animates over the given milliseconds.
     */
    public void animateY(int durationMillis) {
    }

    public void animateXY(int durationMillisX, int durationMillisY) {
    }
}
