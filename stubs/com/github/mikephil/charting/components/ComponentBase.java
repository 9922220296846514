// Stand-in for the MPAndroidChart chart renderer (not served here): a chart part that can be turned off.
package com.github.mikephil.charting.components;

public class ComponentBase {
    protected boolean enabled = true;
    protected int textColor;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getTextColor() {
        return textColor;
    }
}
