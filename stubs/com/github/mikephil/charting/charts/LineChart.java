// Stand-in for the MPAndroidChart chart renderer (not served here): a View that keeps its data,
// axes, marker and view window as the app sets them, and draws the lines plainly within the
// window, scaled to the left axis, with the x axis labels at its granularity through its value
// formatter. A touch reports its gesture to the listener, a drag moves the
// window, and a tap shows the marker at the nearest point.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

public class LineChart extends View {
    private final ComponentBase description = new ComponentBase();
    private final ComponentBase legend = new ComponentBase();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private MarkerView marker;
    private Entry highlighted;
    private OnChartGestureListener gestureListener;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private float visibleXRange = Float.NaN;
    private float lowestVisibleX;
    private float touchStartX;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComponentBase getDescription() {
        return description;
    }

    public ComponentBase getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    /**
     * Scaling, pinch zoom and the grid background are ignored, so this stub never zooms.
     */
    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawGridBackground(boolean draw) {
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        gestureListener = listener;
    }

    public void setData(LineData data) {
        this.data = data;
        lowestVisibleX = 0;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    /**
     * The window is always this wide here, so data spanning less fills only part of the width; the
     * library stretches such data across the chart.
     */
    public void setVisibleXRangeMaximum(float range) {
        visibleXRange = range;
        invalidate();
    }

    /** Puts the window's left edge at x, as far as the data reaches. */
    public void moveViewToX(float x) {
        float last = data == null ? 0 : data.getEntryCount() - 1;
        float range = Float.isNaN(visibleXRange) ? last : visibleXRange;
        lowestVisibleX = Math.max(0, Math.min(x, last - range));
        invalidate();
    }

    /**
     * This stub jumps at once, ignoring y, axis and duration, where the library animates the move
     * and also centres the y value.
     */
    public void moveViewToAnimated(float x, float y, YAxis.AxisDependency axis, long duration) {
        moveViewToX(x);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                if (gestureListener != null) {
                    // This stub always reports NONE at the start and DRAG at the end, even for a
                    // tap; the library passes the gesture it recognised.
                    gestureListener.onChartGestureStart(event, ChartTouchListener.ChartGesture.NONE);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragEnabled && getWidth() > 0) {
                    moveViewToX(lowestVisibleX - (event.getX() - touchStartX) / getWidth() * windowRange());
                    touchStartX = event.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
                // A lift after a drag also highlights here, which the library's panning does not
                // do.
                highlighted = nearestEntry(event.getX());
                if (highlighted != null && marker != null) {
                    marker.refreshContent(highlighted);
                }
                if (gestureListener != null) {
                    gestureListener.onChartGestureEnd(event, ChartTouchListener.ChartGesture.DRAG);
                }
                invalidate();
                break;
        }
        return true;
    }

    private float windowRange() {
        return Float.isNaN(visibleXRange) ? Math.max(1, data.getEntryCount() - 1) : visibleXRange;
    }

    private float xToPixel(float x) {
        return (x - lowestVisibleX) / windowRange() * getWidth();
    }

    private float yToPixel(float y) {
        // Unset left-axis limits fall back to -100 and 0 in this stub, while the library derives
        // them from the data.
        float min = Float.isNaN(axisLeft.axisMinimum) ? -100 : axisLeft.axisMinimum;
        float max = Float.isNaN(axisLeft.axisMaximum) ? 0 : axisLeft.axisMaximum;
        return getHeight() - (y - min) / (max - min) * getHeight();
    }

    private Entry nearestEntry(float pixelX) {
        Entry nearest = null;
        for (ILineDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry entry = set.getEntryForIndex(i);
                if (nearest == null || Math.abs(xToPixel(entry.getX()) - pixelX) < Math.abs(xToPixel(nearest.getX()) - pixelX)) {
                    nearest = entry;
                }
            }
        }
        return nearest;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        for (ILineDataSet set : data.getDataSets()) {
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth());
            for (int i = 1; i < set.getEntryCount(); i++) {
                Entry from = set.getEntryForIndex(i - 1);
                Entry to = set.getEntryForIndex(i);
                canvas.drawLine(xToPixel(from.getX()), yToPixel(from.getY()), xToPixel(to.getX()), yToPixel(to.getY()), paint);
            }
        }
        // Only x labels are drawn in this stub: y labels, grid lines, the description and the
        // legend never appear.
        if (xAxis.isEnabled()) {
            labelPaint.setColor(xAxis.getTextColor());
            labelPaint.setTextAlign(Paint.Align.CENTER);
            float start = Float.isNaN(xAxis.axisMinimum) ? lowestVisibleX : Math.max(lowestVisibleX, xAxis.axisMinimum);
            for (float x = (float) Math.ceil(start / xAxis.granularity) * xAxis.granularity; x <= lowestVisibleX + windowRange(); x += xAxis.granularity) {
                String label = xAxis.valueFormatter == null ? String.valueOf(x) : xAxis.valueFormatter.getFormattedValue(x, xAxis);
                canvas.drawText(label, xToPixel(x), getHeight() - labelPaint.descent(), labelPaint);
            }
        }
        if (highlighted != null && marker != null) {
            marker.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            marker.layout(0, 0, marker.getMeasuredWidth(), marker.getMeasuredHeight());
            canvas.save();
            canvas.translate(xToPixel(highlighted.getX()), yToPixel(highlighted.getY()) - marker.getMeasuredHeight());
            marker.draw(canvas);
            canvas.restore();
        }
    }
}
