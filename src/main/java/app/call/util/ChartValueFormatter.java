/*
 * Chart value formatter that adds no behaviour of its own to LargeValueFormatter.
 */
package app.call.util;

import com.github.mikephil.charting.formatter.LargeValueFormatter;

import java.text.DecimalFormat;

public class ChartValueFormatter extends LargeValueFormatter
{
    public ChartValueFormatter(DecimalFormat decimalFormat){}
}
