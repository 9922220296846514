// Stand-in for the MPAndroidChart chart renderer (not served here): a stock colour.
package com.github.mikephil.charting.utils;

public class ColorTemplate {
    public static int getHoloBlue() {
        return 0xFF33B5E5;
    }
}
