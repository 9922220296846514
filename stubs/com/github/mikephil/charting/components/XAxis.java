// Stand-in for the MPAndroidChart chart renderer (not served here): the x axis.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    public enum XAxisPosition { BOTTOM }

    public XAxisPosition position = XAxisPosition.BOTTOM;

    public void setAvoidFirstLastClipping(boolean avoid) {
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
