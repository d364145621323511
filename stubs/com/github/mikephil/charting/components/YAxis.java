// Stand-in for MPAndroidChart 3.1.0 (com.github.PhilJay:MPAndroidChart), which no registry serves: a y axis of a chart,
// with only the members the app calls.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    private float spacePercentTop = 10f;

    public void setSpaceTop(float percent) {
        spacePercentTop = percent;
    }
}
