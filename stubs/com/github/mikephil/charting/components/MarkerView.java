// Stand-in for the MPAndroidChart chart renderer (not served here): the view shown over the chart at the entry a tap highlights; subclasses fill it in
// refreshContent.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

public class MarkerView extends RelativeLayout {
    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    public void setChartView(LineChart chart) {
    }

    public void refreshContent(Entry entry) {
    }
}
