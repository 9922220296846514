// Stand-in for the MPAndroidChart chart renderer (not served here): a line's points and its colour and width.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {
    public enum Mode { CUBIC_BEZIER }

    private final List<Entry> entries = new ArrayList<>();
    private int color = 0xFF33B5E5;
    private float lineWidth = 1f;

    public LineDataSet(List<Entry> entries, String label) {
        if (entries != null) {
            this.entries.addAll(entries);
        }
    }

    public int getEntryCount() {
        return entries.size();
    }

    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    public void addEntry(Entry entry) {
        entries.add(entry);
    }

    public int getColor() {
        return color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    /**
     * This stub always draws straight segments, ignoring the cubic mode and its intensity, which
     * make the library draw curves.
     */
    public void setMode(Mode mode) {
    }

    public void setCubicIntensity(float intensity) {
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
    }

    /**
     * Circles are never drawn in this stub.
     */
    public void setDrawCircles(boolean draw) {
    }

    public void setHighLightColor(int color) {
    }

    public void setDrawValues(boolean draw) {
    }
}
