// Stand-in for MPAndroidChart 3.1.0 (com.github.PhilJay:MPAndroidChart), which no registry serves: the formatter
// that writes large values with a k/m/b/t suffix (1500 gives "1.5k", 7 gives "7"), as the library does.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public class LargeValueFormatter extends ValueFormatter {

    private static final String[] SUFFIX = new String[]{"", "k", "m", "b", "t"};
    private static final int MAX_LENGTH = 5;
    private final DecimalFormat format = new DecimalFormat("###E00");

    public LargeValueFormatter() {
    }

    @Override
    public String getFormattedValue(float value) {
        String r = format.format(value);
        int exponent = Integer.parseInt(r.substring(r.length() - 2));
        r = r.replaceAll("E[0-9][0-9]", SUFFIX[exponent / 3]);
        while (r.length() > MAX_LENGTH || r.matches("[0-9]+\\.[a-z]")) {
            r = r.substring(0, r.length() - 2) + r.substring(r.length() - 1);
        }
        return r;
    }
}
