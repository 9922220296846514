// Stand-in for the MPAndroidChart chart renderer (not served here): an axis keeps its range, steps, label count and formatter as set.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase extends ComponentBase {
    public float axisMinimum = Float.NaN;
    public float axisMaximum = Float.NaN;
    public float granularity = 1f;
    public int labelCount = 6;
    public boolean drawGridLines = true;
    public IAxisValueFormatter valueFormatter;

    public void setDrawGridLines(boolean draw) {
        drawGridLines = draw;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public void setLabelCount(int count, boolean force) {
        labelCount = count;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }
}
