/*
 * A chart marker that writes the tapped entry's y value as a whole number into the marker_value
 * text view.
 */
package ca.vallania.gpsiris.services.models;

import android.content.Context;
import android.widget.TextView;

import ca.vallania.gpsiris.R;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;

/**
 * Shows the RSSI value of the chart entry the user taps.
 */
public class ChartMarkerView extends MarkerView {
    private final TextView value;

    public ChartMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        value = (TextView) findViewById(R.id.marker_value);
    }

    @Override
    public void refreshContent(Entry entry) {
        // The cast drops the fraction toward zero, so -67.8 shows as -67.
        value.setText(String.valueOf((int) entry.getY()));
    }
}
