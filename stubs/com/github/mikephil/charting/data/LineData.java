// Stand-in for the MPAndroidChart chart renderer (not served here): the chart's lines.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets = new ArrayList<>();

    /**
     * Ignored here; the library passes this colour on to every data set.
     */
    public void setValueTextColor(int color) {
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return index < dataSets.size() ? dataSets.get(index) : null;
    }

    public void addDataSet(ILineDataSet set) {
        dataSets.add(set);
    }

    public void addEntry(Entry entry, int dataSetIndex) {
        dataSets.get(dataSetIndex).addEntry(entry);
    }

    public int getEntryCount() {
        int count = 0;
        for (ILineDataSet set : dataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    public void notifyDataChanged() {
    }
}
