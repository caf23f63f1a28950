// Stand-in for MPAndroidChart, which no registry serves: holds the data the app gives it; draws nothing real.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** A pie holds a single data set. */
public class PieData extends ChartData<PieDataSet> {
    public PieData(List<String> xVals, PieDataSet dataSet) {
        super(xVals, asList(dataSet));
    }

    private static List<PieDataSet> asList(PieDataSet dataSet) {
        List<PieDataSet> sets = new ArrayList<PieDataSet>();
        if (dataSet != null) {
            sets.add(dataSet);
        }
        return sets;
    }

    public PieDataSet getDataSet() {
        return getDataSetByIndex(0);
    }
}
