/*
 * Supplies x-axis label text for a chart: the float axis value is truncated to an index into the
 * given list, and that element's text is shown.
 */
package app.call.util;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;

public class ChartLabelFormatter extends ValueFormatter
{
    ArrayList labels;

    public ChartLabelFormatter(ArrayList labels)
    {
        this.labels = labels;
    }

    @Override
    public String getFormattedValue(float value)
    {
        String label = "";

        int index = (int)value;

        // Only values that truncate to a valid index get a label; for example 2.7 reads element 2
        // when the list has three items, otherwise the label is empty.
        if(index>=0 && value<labels.size()) {

            label = labels.get(index).toString();
        }

        return label;
    }
}
