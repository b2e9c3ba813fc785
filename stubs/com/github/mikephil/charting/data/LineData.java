// Stand-in for MPAndroidChart (v2 API): the x labels and lines of a line chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

import com.github.mikephil.charting.utils.ValueFormatter;

public class LineData {

    private final List<LineDataSet> dataSets;

    /**
     * xVals are dropped; the library keeps them as x labels.
     */
    public LineData(List<String> xVals, List<LineDataSet> dataSets) {
        this.dataSets = dataSets == null ? new ArrayList<LineDataSet>() : dataSets;
    }

    public List<LineDataSet> getDataSets() {
        return dataSets;
    }

    public void setValueFormatter(ValueFormatter formatter) {
    }
}
