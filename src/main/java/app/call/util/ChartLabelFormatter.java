package app.call.util;

import g.e.a.a.e.d_2;

import java.util.ArrayList;

/**
 * Maps an x value to the label at its truncated index, or "" when out of range.
 */
public class ChartLabelFormatter extends d_2
{
    ArrayList labels;

    public ChartLabelFormatter(ArrayList labels)
    {
        this.labels = labels;
    }

    @Override
    public String d(float value)
    {
        String label = "";

        int index = (int)value;

        // The upper bound checks the float value rather than the truncated index.
        if(index>=0 && value<labels.size()) {

            label = labels.get(index).toString();
        }

        return label;
    }
}
