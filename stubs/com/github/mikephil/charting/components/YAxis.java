// Stand-in for the MPAndroidChart chart renderer (not served here): a y axis.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT }

    public void setDrawTopYLabelEntry(boolean draw) {
    }
}
