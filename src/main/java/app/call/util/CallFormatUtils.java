/*
 * Converts call data to display text and numbers: durations between seconds and "h m s" strings,
 * ratios, percentages and labels for call type codes and call feature flags. The methods are
 * static and none of them calls another.
 */
package app.call.util;

import android.provider.CallLog;

public class CallFormatUtils {
    /**
     * parse duration to totalSeconds.
     *
     * @param durationString duration as plain seconds or in "1h 2m 3s" form
     * @return duration
     */
    public static long parseDuration(String durationString) {
        // Any parse failure, including a null string, leaves the result at 0 instead of throwing.
        long duration = 0;
        try {
            // Text with none of h, m or s is read as plain seconds, so "125" gives 125.
            if (!durationString.contains("h") && !durationString.contains("m") && !durationString.contains("s")) {
                duration = Long.parseLong(durationString);
            } else {
                // Units not present stay 0, so "23m 45s" gives 23*60 + 45 = 1425.
                long h = 0, m = 0, s = 0;
                if (durationString.contains("h") && durationString.contains("m") && durationString.contains("s")) {
                    // 2h 23m 45s
                    h = Integer.parseInt(durationString.substring(0, durationString.indexOf("h")).trim());
                    m = Integer.parseInt(durationString.substring(durationString.indexOf("h") + 1, durationString.indexOf("m")).trim());
                    s = Integer.parseInt(durationString.substring(durationString.indexOf("m") + 1, durationString.indexOf("s")).trim());
                } else if (durationString.contains("m") && durationString.contains("s")) {
                    // 23m 45s
                    m = Integer.parseInt(durationString.substring(0, durationString.indexOf("m")).trim());
                    s = Integer.parseInt(durationString.substring(durationString.indexOf("m") + 1, durationString.indexOf("s")).trim());
                } else {
                    // 45s
                    s = Integer.parseInt(durationString.substring(0, durationString.indexOf("s")).trim());
                }
                // Worked example: "2h 23m 45s" gives 2*3600 + 23*60 + 45 = 8625.
                duration = (h * 60 * 60) + (m * 60) + s;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duration;
    }

    // divides the second argument by the first
    public static long ratio(float denominator, float numerator) {
        // Either argument being 0 yields 0 rather than a division by zero; the quotient is rounded
        // half up, so ratio(4, 10) gives round(2.5) = 3.
        return Math.round(denominator == 0 || numerator == 0 ? 0.0 : numerator / denominator);
    }

    /**
     * Zero parts print unpadded as "0h", "0m" and "0s", while non-zero minutes and seconds get two
     * digits and hours never do: 3725 gives "1h 02m 05s" and 60 gives "0h 01m 0s".
     */
    public static String formatSeconds(int inputSeconds) {
        String str = "00h 00m 00s";
        try {
            int hours = inputSeconds / 3600;
            int minute = (inputSeconds % 3600) / 60;
            int second = inputSeconds % 60;

            String hrStr = String.valueOf(hours);
            hrStr += "h";

            String minStr = (minute < 10 ? "0".concat(String.valueOf(minute)) : String.valueOf(minute));
            minStr += "m";

            String secStr = (second < 10 ? "0".concat(String.valueOf(second)) : String.valueOf(second));
            secStr += "s";
            str = (hours <= 0 ? "0h " : hrStr + " ") + (minute <= 0 ? "0m " : minStr + " ") + (second <= 0 ? "0s" : secStr);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return str;
    }

    /**
     * Float division: a total of 0 yields Infinity, or NaN when the first argument is also 0; 25
     * of 200 gives 12.5.
     */
    public static float percentage(float tn, float total) {
        return 100 * tn / total;
    }

    /**
     * format duration in seconds to  0m 0s format.
     *
     * @param timeInSeconds duration in seconds
     * @return formated duration.
     */
    public static String formatDuration(long timeInSeconds) {
        // Leading zero-valued units are dropped and the rest padded to two digits: 3725 gives "01h
        // 02m 05s", 125 gives "02m 05s" and 5 gives "05s".
        long hours = timeInSeconds / 3600;
        long remainder = timeInSeconds % 3600;
        long minutes = remainder / 60;
        long seconds = remainder % 60;

        String hourText = String.format("%02d", hours);
        String minuteText = String.format("%02d", minutes);
        String secondText = String.format("%02d", seconds);

        if (hours > 0) {
            return (hourText + "h " + minuteText + "m " + secondText + "s").trim();
        } else if (minutes > 0) {
            return (minuteText + "m " + secondText + "s").trim();
        } else {
            return (secondText + "s").trim();
        }

    }

    /**
     * Codes not listed return null, since the switch has no default.
     */
    public static String callTypeLabel(int callType) {
        String value = null;
        switch (callType) {
            case CallLog.Calls.MISSED_TYPE:
                value = "Missed";
                break;
            case CallLog.Calls.INCOMING_TYPE:
                value = "Incoming";
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                value = "Outgoing";
                break;
            case CallLog.Calls.REJECTED_TYPE:
            case CallLog.Calls.BLOCKED_TYPE:
            // These numeric codes share the Rejected label with the REJECTED_TYPE and BLOCKED_TYPE
            // constants.
            case 10:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
                value = "Rejected";
                break;
            // app-defined call type codes
            case 100:
                value = "Outgoing";
                break;
            case 101:
                value = "Incoming";
                break;
            case 1000:
            case 1003:
                value = "Incoming";
                break;
            case 1001:
            case 1004:
                value = "Outgoing";
                break;
            case 1002:
            case 1005:
                value = "Missed";
                break;
        }
        return value;

    }

    /**
     * Matches exact values only; the features column is a bit set, so a value combining two flags,
     * or 0, returns "(blank)".
     */
    public static String featureLabel(int feature) {
        String value = "(blank)";
        switch (feature) {
            case CallLog.Calls.FEATURES_VIDEO:
                value = "FEATURES_VIDEO";
                break;
            case CallLog.Calls.FEATURES_PULLED_EXTERNALLY:
                value = "FEATURES_PULLED_EXTERNALLY";
                break;
            case CallLog.Calls.FEATURES_HD_CALL:
                value = "FEATURES_HD_CALL";
                break;
            case CallLog.Calls.FEATURES_WIFI:
                value = "FEATURES_WIFI";
                break;
            case CallLog.Calls.FEATURES_RTT:
                value = "FEATURES_RTT";
                break;
            case CallLog.Calls.FEATURES_ASSISTED_DIALING_USED:
                value = "FEATURES_ASSISTED_DIALING_USED";
                break;
            case CallLog.Calls.FEATURES_VOLTE:
                value = "FEATURES_VOLTE";
                break;
        }
        return value;
    }
}
