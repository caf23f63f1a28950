// Stand-in for MPAndroidChart, which no registry serves: holds the data the app gives it; draws nothing real.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/** Base of the charts: a View that keeps its data, description, legend and selection listener. */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    private T data;
    private String description = "";
    private final Legend legend = new Legend();
    private boolean highlightEnabled = true;
    private MarkerView markerView;
    private OnChartValueSelectedListener selectionListener;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setHighlightEnabled(boolean enabled) {
        this.highlightEnabled = enabled;
    }

    public boolean isHighlightEnabled() {
        return highlightEnabled;
    }

    public void setMarkerView(MarkerView markerView) {
        this.markerView = markerView;
    }

    public MarkerView getMarkerView() {
        return markerView;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Selects the entry at xIndex of the given data set, as a touch would: the marker is refreshed
     * and the listener told. An index with no entry (e.g. -1) clears the selection.
     */
    public void highlightValue(int xIndex, int dataSetIndex) {
        Entry e = null;
        if (data != null && data.getDataSetByIndex(dataSetIndex) != null) {
            e = data.getDataSetByIndex(dataSetIndex).getEntryForXIndex(xIndex);
        }
        if (e == null) {
            if (selectionListener != null) {
                selectionListener.onNothingSelected();
            }
            return;
        }
        Highlight h = new Highlight(xIndex, dataSetIndex);
        if (markerView != null) {
            markerView.refreshContent(e, h);
        }
        if (selectionListener != null) {
            selectionListener.onValueSelected(e, dataSetIndex, h);
        }
    }

    /** Animates the values in along the y axis; the stand-in just redraws. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    /** Animates the values in along both axes; the stand-in just redraws. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }
}
