/*
 * Shows how close a kit is, either as proximity circles with a timeline or as a scrolling RSSI
 * line chart, and the options menu toggles between the two. The kit's JSON arrives as an extra on
 * the hosting activity's intent and sets the title. Between onStart and onStop a callback sits on
 * the KitDetectionWrapper singleton. Averaged readings update the banner and circles and store
 * lastRSSI, and grouped readings extend the timeline. A one-second timer, started by the first
 * reading, appends lastRSSI to the chart. Each resume rebuilds all three views from the wrapper's
 * stored event lists.
 */
package ca.vallania.gpsiris.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ca.vallania.gpsiris.R;
import ca.vallania.gpsiris.services.callbacks.IKitDetectionWrapperCallback;
import ca.vallania.gpsiris.services.models.ChartMarkerView;
import ca.vallania.gpsiris.services.models.RSSIData;
import ca.vallania.gpsiris.services.utils.KitDetectionWrapper;
import ca.vallania.gpsiris.ui.control.ProximityCircles;
import ca.vallania.gpsiris.ui.control.ProximityTimeLine;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class KitDetectionFragment extends GpsIrisFragment {

    private LineChart rssiChart;

    private JSONObject kitInfo;

    RelativeLayout kitTrackLayout;
    RelativeLayout kitChartLayout;

    ImageButton btnGoToFirst;
    ImageButton btnGoToEnd;

    /**
     * False while the track layout is shown; only switchView flips it.
     */
    Boolean isChartView = false;
    /**
     * When true, each appended chart entry scrolls the view to the newest point. Any chart gesture
     * and the go-to-first button clear it, and the go-to-end button sets it again.
     */
    Boolean moveToLast = true;

    /**
     * Created lazily by initTimer, so at most one runs while this is non-null; onDestroyView
     * cancels and nulls it.
     */
    private Timer timer;
    /**
     * Written by the averaged-reading callback and feedChartData, read by each timer tick, so the
     * chart repeats the same value every second until a new reading arrives.
     */
    private int lastRSSI;

    private KitDetectionWrapper kitDetectionWrapper;

    private ProximityCircles mCircles;
    private ProximityTimeLine mTimeLine;
    private TextView rssiListTextView;

    /**
     * switchView changes this item's icon, so it relies on onCreateOptionsMenu having run first.
     */
    MenuItem chartViewButton;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        View frameLayout = inflater.inflate(R.layout.fragment_kit_detection, container, false);

        // A parse failure is only logged, leaving kitInfo null.
        try {
            String strKitInfo = getActivity().getIntent().getStringExtra("kitInfo");
            kitInfo = new JSONObject(strKitInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        kitTrackLayout = (RelativeLayout) frameLayout.findViewById(R.id.kit_track_fragment_root);
        kitChartLayout = (RelativeLayout) frameLayout.findViewById(R.id.kit_detection_chart_fragment_root);
        rssiChart = (LineChart) frameLayout.findViewById(R.id.levels_chart);
        mCircles = (ProximityCircles) frameLayout.findViewById(R.id.proximity_circles_view);
        mTimeLine = (ProximityTimeLine) frameLayout.findViewById(R.id.proximity_timeline_view);
        rssiListTextView = (TextView) frameLayout.findViewById(R.id.rssi_list);

        btnGoToFirst = (ImageButton) frameLayout.findViewById(R.id.btn_goto_first);
        btnGoToFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Animates back to x = 0 over 3000 ms and stops auto-follow so later ticks do not
                // pull the view back to the end.
                LineData data = rssiChart.getData();
                if (data.getEntryCount() > 0) {
                    rssiChart.moveViewToAnimated(0, 0, YAxis.AxisDependency.LEFT, 3000);
                }
                setMoveToLast(false);
            }
        });

        btnGoToEnd = (ImageButton) frameLayout.findViewById(R.id.btn_goto_end);
        btnGoToEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Entries have x values 0 to count - 1, so moving to the entry count lands at the
                // newest point.
                LineData data = rssiChart.getData();
                if (data.getEntryCount() > 0) {
                    rssiChart.moveViewToAnimated(data.getEntryCount(), 0, YAxis.AxisDependency.LEFT, 3000);
                }
                setMoveToLast(true);
            }
        });

        // setTitle needs kitInfo parsed above, and initChart needs rssiChart looked up above.
        setTitle();
        initChart();
        setHasOptionsMenu(true);

        return frameLayout;
    }

    /**
     * The wrapper may call these from any thread, so each UI change is posted with runOnUiThread.
     * A missing activity means the fragment is detached, and the update is dropped.
     */
    private IKitDetectionWrapperCallback getWrapperCallback()
    {
        return new IKitDetectionWrapperCallback() {
            @Override
            public void averageRSSI(final RSSIData rssiData) {
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For example, a percentage of 72 displays as "72%".
                        String percentageDisplay = String.format("%s%%", rssiData.percentage);
                        setBannerMessage(percentageDisplay);
                        mCircles.setProximityPercent(rssiData.percentage);
                        lastRSSI = rssiData.rssi;

                        // The first averaged reading starts the per-second chart feed; later
                        // readings only refresh lastRSSI.
                        if (timer == null) {
                            initTimer();
                        }

                        mCircles.invalidate();
                    }
                });
            }

            @Override
            public void averageBeaconInGroup(final RSSIData rssiData) {
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTimeLine.addProximityPercent(rssiData.percentage);
                        mTimeLine.invalidate();
                    }
                });
            }

            // Individual ranging results are ignored here; only averaged and grouped values are
            // shown.
            @Override
            public void onRangeKit(RSSIData rssiData) {
            }
        };
    }

    public void setBannerMessage(String message) {
        rssiListTextView.setText(message);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_simple_chart_view, menu);
        // The switch-view button is taken by position, as the menu's first item.
        chartViewButton = menu.getItem(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_switch_view:
                switchView();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setTitle()
    {
        try {
            String customName = kitInfo.getString("CustomName");
            // The literal text "null" is rejected as well, since org.json returns a JSON null from
            // getString as that text. A missing key throws and is only logged, leaving the title
            // unchanged.
            if (null != customName && !customName.equals("null")) {
                setActivityTitle(customName);
            } else {
                setActivityTitle(getString(R.string.default_vehicle_name));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void switchView()
    {
        // Both layouts stay in the hierarchy; only their visibility swaps, so the chart keeps
        // receiving entries while hidden.
        if (!isChartView) {
            kitChartLayout.setVisibility(View.VISIBLE);
            kitTrackLayout.setVisibility(View.INVISIBLE);
            chartViewButton.setIcon(getResources().getDrawable(R.drawable.ic_track_view));
            isChartView = true;
        } else {
            kitChartLayout.setVisibility(View.INVISIBLE);
            kitTrackLayout.setVisibility(View.VISIBLE);
            chartViewButton.setIcon(getResources().getDrawable(R.drawable.ic_chart_view));
            isChartView = false;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // We want to redraw entries, etc.

        feedProximityTimeLine();
        // These feeds read kitDetectionWrapper, which onStart assigns; onStart always runs before
        // onResume.
        feedProximityCircles();
        feedChartData();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Initialize the KitDetectionWrapper
        kitDetectionWrapper = KitDetectionWrapper.getInstance();
        // Registering here and clearing in onStop limits live updates to the time the fragment is
        // started.
        if (null != kitDetectionWrapper) {
            kitDetectionWrapper.setKitDetectionWrapperCallback(getWrapperCallback());
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        kitDetectionWrapper = KitDetectionWrapper.getInstance();
        if (null != kitDetectionWrapper) {
            kitDetectionWrapper.clearKitDetectionWrapperCallback();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Nulling the field lets a later reading or feedChartData start a fresh timer after the
        // view is recreated.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void initTimer()
    {
        if (timer == null) {
            timer = new Timer();
            // The first tick fires at once and then every 1000 ms. TimerTask runs on the timer's
            // own thread, so the chart change is posted to the UI thread.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addEntry(lastRSSI);
                        }
                    });
                }
            }, 0, 1000);
        }
    }

    /**
     * Runs from onCreateView and again on every resume via feedChartData. Each call installs a
     * new, empty LineData, discarding earlier entries.
     */
    private void initChart()
    {
        // no description text
        rssiChart.getDescription().setEnabled(false);

        // enable touch gestures
        rssiChart.setTouchEnabled(true);

        // enable dragging, disable scaling
        rssiChart.setDragEnabled(true);
        rssiChart.setScaleEnabled(false);

        rssiChart.setDrawGridBackground(true);

        rssiChart.getLegend().setEnabled(false);

        ChartMarkerView mv = new ChartMarkerView(getActivity(), R.layout.chart_value_marker);
        mv.setChartView(rssiChart);
        rssiChart.setMarker(mv);

        rssiChart.setPinchZoom(false);
        rssiChart.setBackgroundColor(Color.TRANSPARENT);

        rssiChart.setOnChartGestureListener(getOnChartGestureListener());

        XAxis xl = rssiChart.getXAxis();
        xl.setTextColor(Color.argb(255, 0, 112, 231));
        xl.setDrawGridLines(true);
        xl.setAvoidFirstLastClipping(true);
        xl.setEnabled(true);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setGranularity(5F);
        // The X axis starts at 1, so the entry at x = 0 is outside the axis range.
        xl.setAxisMinimum(1);
        xl.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The value is read as seconds. For example, 3725 gives hour 1, minute 2, seconds
                // 5 and prints "01:02:05", 65 prints "01:05", and 7 prints ":07".
                int hour    = (int) (value / 3600);
                int minute  = (int) ((value - hour * 3600) / 60);
                int seconds = (int) (value - (hour * 3600 + minute * 60));

                String dt = String.format(":%02d", seconds);
                if (hour > 0) {
                    dt = String.format("%02d:%02d:%02d", hour, minute, seconds);
                } else if (minute > 0) {
                    dt = String.format("%02d:%02d", minute, seconds);
                }

                return dt;
            }
        });

        YAxis leftAxis = rssiChart.getAxisLeft();
        leftAxis.setTextColor(Color.argb(255, 0, 112, 231));
        leftAxis.setDrawTopYLabelEntry(false);
        // This range matches the clamping in addEntry, so plotted values stay within the axis.
        leftAxis.setAxisMaximum(-10f);
        leftAxis.setAxisMinimum(-100f);
        leftAxis.setLabelCount(9, false);
        leftAxis.setDrawGridLines(true);

        YAxis rightAxis = rssiChart.getAxisRight();
        rightAxis.setEnabled(false);

        LineData data = new LineData();
        data.setValueTextColor(Color.WHITE);
        rssiChart.setData(data);
    }

    private void addEntry(int rssi)
    {
        // Only two cases are changed: a reading of 0 plots at the floor, -100, and anything above
        // -10, such as -5, is pinned to -10.
        if (rssi == 0) {
            rssi = -100;
        } else if (rssi > -10) {
            rssi = -10;
        }

        LineData data = rssiChart.getData();

        if (data != null) {
            // initChart leaves LineData without data sets, so the single data set at index 0 is
            // created on the first entry.
            ILineDataSet set = data.getDataSetByIndex(0);

            if (set == null) {
                set = createSet();
                data.addDataSet(set);
            }

            // The new x is the set's current size, so entries get x = 0, 1, 2, and so on, one per
            // call, which at one tick per second lines up with the seconds formatter.
            data.addEntry(new Entry(set.getEntryCount(), rssi), 0);
            // The data must be recomputed before the chart is notified, and both must happen
            // before the visible range and scroll are applied, or the chart works on stale bounds.
            data.notifyDataChanged();

            rssiChart.notifyDataSetChanged();
            // Caps the window at 30 x units, about 30 seconds of ticks, leaving the rest reachable
            // by dragging.
            rssiChart.setVisibleXRangeMaximum(30);

            if (moveToLast) {
                rssiChart.moveViewToX(data.getEntryCount());
            }
        }
    }

    private LineDataSet createSet()
    {
        LineDataSet set = new LineDataSet(null, "");
        set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        set.setCubicIntensity(0.3f);
        set.setAxisDependency(YAxis.AxisDependency.LEFT);
        set.setColor(ColorTemplate.getHoloBlue());
        set.setDrawCircles(false);
        set.setLineWidth(2f);
        set.setHighLightColor(Color.rgb(244, 117, 117));
        set.setDrawValues(false);

        return set;
    }

    private OnChartGestureListener getOnChartGestureListener()
    {
        return new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                // The start of any touch gesture stops auto-follow, so a user's drag is not undone
                // by the next tick.
                setMoveToLast(false);
            }

            @Override
            public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            }

            @Override
            public void onChartLongPressed(MotionEvent me) {
            }

            @Override
            public void onChartDoubleTapped(MotionEvent me) {
            }

            @Override
            public void onChartSingleTapped(MotionEvent me) {
            }

            @Override
            public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
            }

            @Override
            public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
            }

            @Override
            public void onChartTranslate(MotionEvent me, float dX, float dY) {
            }
        };
    }

    private void setMoveToLast(Boolean moveTo)
    {
        moveToLast = moveTo.booleanValue();
    }

    private void feedProximityTimeLine()
    {
        // The timeline is always cleared, so with no grouped events an empty list is passed and
        // the timeline ends up blank.
        mTimeLine.clearProximityPercents();

        ArrayList<Integer> groupedProximityPercents = new ArrayList<>();

        // Walk the grouped events backwards, one 5 second slot per step (19 slots at most);
        // a slot without a recent enough event gets 0.

        if (kitDetectionWrapper.groupedKitEvents.size() > 0) {
            int groupedEventCount = kitDetectionWrapper.groupedKitEvents.size();

            int count = 0;
            int loopIndex = groupedEventCount - 1;
            Date dateNow = new Date();

            // Slot k has the cutoff now - 5000·k ms. An event fills the slot only if it is newer
            // than that cutoff, and then the walk moves to the previous event; otherwise the slot
            // gets 0 and the same event is tested against the next, older cutoff. For example,
            // with events at now - 3 s and now - 12 s, slot 1 takes the first, slot 2 (cutoff -10
            // s) gets 0, and slot 3 (cutoff -15 s) takes the second. The list can be shorter than
            // 19 when events run out.
            while (count < 19) {
                if (loopIndex < 0) {
                    break;
                }

                RSSIData rssiData = kitDetectionWrapper.groupedKitEvents.get(loopIndex);

                count++;
                Date slotCutoffDate = new Date(dateNow.getTime() - (5000 * count));
                if (rssiData != null && rssiData.date.after(slotCutoffDate)) {
                    groupedProximityPercents.add(rssiData.percentage);
                    loopIndex--;
                } else {
                    groupedProximityPercents.add(0);
                }
            }
        }

        mTimeLine.addProximityPercents(groupedProximityPercents);
        mTimeLine.invalidate();
    }

    private void feedProximityCircles()
    {
        // Only the last averaged event is shown, and only if it is less than 4 seconds old.
        if (kitDetectionWrapper.averagedKitEvents.size() > 0) {
            int averagedIndex = kitDetectionWrapper.averagedKitEvents.size() - 1;
            RSSIData rssiData = kitDetectionWrapper.averagedKitEvents.get(averagedIndex);

            Date datePastFourSecondsAgo = new Date(new Date().getTime() - (4 * 1000));
            if (rssiData != null && rssiData.date.after(datePastFourSecondsAgo)) {
                mCircles.setProximityPercent(rssiData.percentage);

                String percentageDisplay = String.format("%s%%", rssiData.percentage);
                setBannerMessage(percentageDisplay);
            }
        }

        mCircles.invalidate();
    }

    private void feedChartData()
    {
        // Resetting first keeps repeated resumes from appending stored events on top of the
        // earlier ones.
        initChart();

        // Feed the chart with all the averaged RSSI events and keep the last one in lastRSSI.

        if (kitDetectionWrapper.averagedKitEvents.size() > 0) {
            int averagedIndex = kitDetectionWrapper.averagedKitEvents.size() - 1;
            Boolean hasEntries = false;

            // Each stored reading goes through addEntry, so it is clamped, gets consecutive x
            // values, and scrolls the chart when moveToLast is set.
            for (int loopIndex = 0; loopIndex <= averagedIndex; loopIndex++) {
                addEntry(kitDetectionWrapper.averagedKitEvents.get(loopIndex).rssi);
                hasEntries = true;
            }

            // The last stored reading seeds lastRSSI, so timer ticks continue from it. initTimer
            // does nothing when a timer from before the pause is still running, because only
            // onDestroyView cancels it.
            if (hasEntries) {
                lastRSSI = kitDetectionWrapper.averagedKitEvents.get(averagedIndex).rssi;
                initTimer();
            }
        }
    }
}
