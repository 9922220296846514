// Stand-in for the MPAndroidChart chart renderer (not served here): a line's points.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
    int getEntryCount();

    Entry getEntryForIndex(int index);

    void addEntry(Entry entry);

    int getColor();

    float getLineWidth();
}
