package app.call.util;

import g.e.a.a.e.c;

import java.text.DecimalFormat;

/**
 * Adds nothing to its superclass. The DecimalFormat argument is ignored.
 */
public class ChartValueFormatter extends c
{
    public ChartValueFormatter(DecimalFormat decimalFormat){}
}
