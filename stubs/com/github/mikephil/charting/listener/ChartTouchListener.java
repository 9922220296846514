// Stand-in for the MPAndroidChart chart renderer (not served here): the gestures a touch can make.
package com.github.mikephil.charting.listener;

public class ChartTouchListener {
    public enum ChartGesture { NONE, DRAG }
}
