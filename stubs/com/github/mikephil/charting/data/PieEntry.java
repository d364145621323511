// Stand-in for MPAndroidChart 3.1.0 (com.github.PhilJay:MPAndroidChart), which no registry serves: one pie slice
// (value, label and attached data), with only the members the app calls.
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {

    private final String label;
    private final Object data;

    public PieEntry(float value, String label, Object data) {
        super(0f, value);
        this.label = label;
        this.data = data;
    }

    public String getLabel() {
        return label;
    }
}
