/*
 * Static helpers that parse, reformat and compare date strings and epoch milliseconds for display.
 * Most methods parse with SimpleDateFormat under Locale.ENGLISH. On a parse failure they print the
 * stack trace and fall back to a default, which is the input itself, an empty string, null or zero
 * depending on the method. Today and Yesterday labels come from comparing the input with now and
 * one calendar day earlier, rendered in the caller's pattern. Relative and range labels first turn
 * strings into millis through parseMillis. Formatters are created per call, so no state is kept
 * between calls.
 */
package app.call.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.rallevo.callyzerbiz.Exception.CustomException;
import com.rallevo.callyzerbiz.Exception.ErrorLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils {

    /**
     * Hours 0 to 11 give AM; every other value gives PM, including out-of-range hours above 23.
     */
    public static String amPmMarker(int hour) {
        if (hour < 12) {
            return "AM";
        }
        return "PM";
    }

    /**
     * Matches today and yesterday by comparing strings, ignoring case, so the input must be
     * written in exactly the same pattern. Any other date is shown as day and full month name; for
     * example, with pattern dd/MM the input 05/03 becomes 05 March.
     */
    public static String formatDayMonthLabel(String date, String pattern) {
        String today = formatNow(pattern);
        String yesterday = getYesterdayFormatted(pattern);
        String isoPattern = "dd MMMM";
        // The conversion runs before the Today and Yesterday checks, and reformatDate hands back
        // unparsable input unchanged.
        String convertedDate = reformatDate(pattern, isoPattern, date);
        if (date.equalsIgnoreCase(today)) {
            return "Today";
        } else if (date.equalsIgnoreCase(yesterday)) {
            return "Yesterday";
        }
        return convertedDate;
    }

    /**
     * Works like formatDayMonthLabel, but the caller picks the output pattern used for dates that
     * are neither today nor yesterday.
     */
    public static String getDayLabel(String date, String localPattern, String dayPattern) {
        String today = formatNow(localPattern);
        String yesterday = getYesterdayFormatted(localPattern);
        String convertedDate = reformatDate(localPattern, dayPattern, date);
        if (date.equalsIgnoreCase(today)) {
            return "Today";
        } else if (date.equalsIgnoreCase(yesterday)) {
            return "Yesterday";
        }
        return convertedDate;
    }

    /**
     * Maps a 0 to 23 hour onto a zero-padded 12-hour clock value. Both 0 and 12 give 12, 15 gives
     * 03, and 9 gives 09.
     */
    public static String formatHour12(int hourOfDay) {
        String hour = "0";
        if (hourOfDay == 12 || hourOfDay == 0) {
            hour = "12";
        } else if (hourOfDay > 12) {
            hourOfDay = hourOfDay - 12;
            if (hourOfDay < 10) {
                hour = "0" + hourOfDay;
            } else {
                hour = String.valueOf(hourOfDay);
            }
        } else if (hourOfDay < 12) {
            if (hourOfDay < 10) {
                hour = "0" + hourOfDay;
            } else {
                hour = String.valueOf(hourOfDay);
            }
        }
        return hour;
    }

    /**
     * Zero-pads hours below 10 and leaves other hours as they are, so 7 gives 07 and 18 gives 18.
     */
    public static String formatHour24(int hourOfDay) {
        String hour = "0";
        if (hourOfDay == 12) {
            hour = "12";
        } else if (hourOfDay > 12) {
            if (hourOfDay < 10) {
                hour = "0" + hourOfDay;
            } else {
                hour = String.valueOf(hourOfDay);
            }
        } else if (hourOfDay < 12) {
            if (hourOfDay < 10) {
                hour = "0" + hourOfDay;
            } else {
                hour = String.valueOf(hourOfDay);
            }
        }
        return hour;
    }

    /**
     * Adds a leading zero to values below 10, so 7 gives 07; values of 10 or more are returned
     * unchanged.
     */
    public static String padTwoDigits(int value) {
        if (value < 10) {
            return "0" + value;
        }
        return String.valueOf(value);
    }

    /**
     * Any exception, whether from a bad pattern or from text that does not parse, returns the
     * original string. Callers therefore get readable text even when the conversion did not
     * happen.
     */
    public static String reformatDate(String fromPattern, String toPattern, String date) {
        try {
            SimpleDateFormat sdfIn = new SimpleDateFormat(fromPattern, Locale.ENGLISH);
            Date d = sdfIn.parse(date);
            SimpleDateFormat sdfOut = new SimpleDateFormat(toPattern, Locale.ENGLISH);
            return sdfOut.format(d);
        } catch (Exception e) {
            e.printStackTrace();
            return date;
        }
    }

    /**
     * Turns a 24-hour database timestamp into a 12-hour display form, so 14:30:00 shows as 02:30
     * PM. It returns an empty string when the text does not parse.
     */
    public static String formatDateTime12h(String dateOrTime) {
        try {
            String pattern = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat iso = new SimpleDateFormat(pattern, Locale.ENGLISH);
            Date time = iso.parse(dateOrTime);
            SimpleDateFormat showOutput = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH);
            return showOutput.format(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads a display label in the form day, short month, year, then hour and minute, and keeps
     * only the date part as yyyy-MM-dd. The time is dropped, and an empty string is returned on
     * parse failure.
     */
    public static String convertLabelToIsoDate(String inputDate) {
        try {
            String iso8601Format = "dd MMM yyyy, HH:mm";
            SimpleDateFormat iso = new SimpleDateFormat(iso8601Format, Locale.ENGLISH);
            Date parse = iso.parse(inputDate);
            SimpleDateFormat convertInDesireFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            return convertInDesireFormat.format(parse);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns the pattern of the device's short date format. The cast throws ClassCastException if
     * the platform ever returns a non-SimpleDateFormat instance.
     */
    public static String getDatePattern(Context context) {
        return ((SimpleDateFormat) DateFormat.getDateFormat(context)).toPattern();
    }

    /**
     * Renders a yyyy-MM-dd string in the device's own date format. Null, blank or unparsable input
     * is returned as given.
     */
    public static String formatDateLocale(Context context, String inputDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        if (inputDate != null && inputDate.trim().length() > 0) {
            try {
                Date parse = formatter.parse(inputDate);
                if (parse != null) {
                    java.text.DateFormat format = DateFormat.getDateFormat(context);
                    String strDate = format.format(parse);
                    return strDate;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return inputDate;
    }

    /**
     * Reorders yyyy-MM-dd into dd-MM-yyyy. Null input gives an empty string, while unparsable
     * input is returned as is.
     */
    public static String convertIsoToDmy(Context context, String inputDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat toFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        if (inputDate != null) {
            try {
                Date parse = formatter.parse(inputDate);
                return toFormat.format(parse);
            } catch (ParseException e) {
                return inputDate;
            }
        }
        return "";
    }

    /**
     * Reads the text as wall-clock time in fromTimezone and writes the same instant as wall-clock
     * time in toTimeZone. For example, 10:00 in UTC becomes 15:30 in a zone at UTC+5:30. On
     * failure the input is returned unchanged.
     */
    public static String convertTimeZone(String fromPattern, String inputDate, TimeZone fromTimezone, String toPattern, TimeZone toTimeZone) {
        SimpleDateFormat formatter = new SimpleDateFormat(fromPattern, Locale.ENGLISH);
        formatter.setTimeZone(fromTimezone);
        SimpleDateFormat toFormat = new SimpleDateFormat(toPattern, Locale.ENGLISH);
        toFormat.setTimeZone(toTimeZone);
        try {
            Date parse = formatter.parse(inputDate);
            if (parse != null) {
                inputDate = toFormat.format(parse);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return inputDate;
    }

    /**
     * Reads the text as UTC wall time. Empty input and any failure both return 0, which is also
     * the value of the epoch itself.
     */
    public static long parseUtcMillis(String pattern, String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        long time = 0;
        try {
            if (!TextUtils.isEmpty(date)) {
                Date parse = dateFormat.parse(date);
                if (parse != null) {
                    time = parse.getTime();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * DateFormat.parse(String) does not need to consume the whole text, so a trailing fraction or
     * Z after the seconds is ignored. Text that isBlankText treats as blank, and any parse
     * failure, give 0.
     */
    public static long parseUtcIsoMillis(String isoTimestamp) {
        long timestamp = 0;
        if (!CallUtils.isBlankText(isoTimestamp)) {
            try {
                TimeZone utc = TimeZone.getTimeZone("UTC");
                String format = "yyyy-MM-dd'T'HH:mm:ss";
                SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
                dateFormat.setTimeZone(utc);
                Date parse = dateFormat.parse(isoTimestamp);
                if (parse != null) {
                    timestamp = parse.getTime();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return timestamp;
    }

    /**
     * Shows a UTC timestamp as the device-local calendar day. The text is parsed as UTC, formatted
     * again in the default zone, then read back as local time. At UTC+2, 23:30 UTC therefore lands
     * on the following day. The input must not be null, because trim is called on it.
     */
    public static String formatUtcDate(String timestampIso) {
        String out = "";
        if (timestampIso.trim().length() > 0) {
            try {
                SimpleDateFormat inFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                inFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date utcDate = inFmt.parse(timestampIso);
                // The same formatter is switched to the default zone, so the string it produces
                // carries local wall-clock time.
                inFmt.setTimeZone(TimeZone.getDefault());
                String localTime = inFmt.format(utcDate);
                Date localDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).parse(localTime);
                out = new SimpleDateFormat("MMM-dd-yyyy", Locale.ENGLISH).format(localDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return out;
    }

    /**
     * Returns null when the text does not match the pattern.
     */
    public static Date parseDate(String inputDate, String pattern) {
        java.text.DateFormat formatter = new SimpleDateFormat(pattern, Locale.ENGLISH);
        try {
            Date date = formatter.parse(inputDate);
            return date;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses yyyy-MM-dd to local midnight of that day. Null, empty or unparsable input gives null.
     */
    public static Date parseIsoDate(String isoDate) {
        java.text.DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        Date date = null;
        if (isoDate != null && isoDate.length() > 0) {
            try {
                date = formatter.parse(isoDate);
                return date;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    /**
     * Same UTC-to-local conversion as formatUtcDate, but the output keeps the time on a 12-hour
     * clock with an AM or PM marker. It returns an empty string on failure.
     */
    public static String formatUtcDateTime(String timestampIso) {
        String out = "";
        if (timestampIso.trim().length() > 0) {
            try {
                SimpleDateFormat inFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                inFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date utcDate = inFmt.parse(timestampIso);
                inFmt.setTimeZone(TimeZone.getDefault());
                if (utcDate != null) {
                    String localTime = inFmt.format(utcDate);
                    Date localDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).parse(localTime);
                    SimpleDateFormat outFmt = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.ENGLISH);
                    if (localDate != null) {
                        return outFmt.format(localDate);
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return out;
    }

    /**
     * Reads a date written in the device's short date pattern and returns it as yyyy-MM-dd. Null
     * or empty input gives null, and unparsable input is returned unchanged.
     */
    public static String convertLocalToIsoDate(Context context, String inputDate) {
        String pattern = getDatePattern(context);
        String isoPattern = "yyyy-MM-dd";
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.ENGLISH);
        String strDate = null;
        if (inputDate != null && inputDate.length() > 0) {
            try {
                Date parse = formatter.parse(inputDate);
                SimpleDateFormat convertInDesireFormat = new SimpleDateFormat(isoPattern, Locale.ENGLISH);
                strDate = convertInDesireFormat.format(parse);
                return strDate;
            } catch (ParseException e) {
                e.printStackTrace();
                return inputDate;
            }
        }
        return strDate;
    }

    public static long currentMillis() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Compares whole days counted since the epoch in UTC, not local calendar days. Two instants on
     * the same local day can compare false if they fall on either side of UTC midnight.
     */
    public static boolean isSameDay(long startTimeMillis, long endTimeMillis) {
        return TimeUnit.MILLISECONDS.toDays(startTimeMillis) == TimeUnit.MILLISECONDS.toDays(endTimeMillis);
    }

    /**
     * Both dates resolve to local midnight, so today itself returns false. If parsing yields null,
     * the resulting exception is wrapped in a CustomException that is thrown and caught straight
     * away, so only stack traces are printed and false is returned.
     */
    public static boolean isBeforeToday(String isoDate) {
        try {
            Date inputDate = parseIsoDate(isoDate);
            Date today = parseIsoDate(formatNow("yyyy-MM-dd"));
            return inputDate.before(today);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                throw new CustomException("date=" + isoDate, e);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Any instant later than now counts. An earlier instant counts only if its local date string
     * matches today's, so any earlier time today also returns true.
     */
    public static boolean isTodayOrFuture(Calendar selected) {

        if (selected.getTimeInMillis() > System.currentTimeMillis()) {
            return true;
        }

        String selectedDate = formatMillisAsDate(String.valueOf(selected.getTimeInMillis()));
        String currentDate = formatMillisAsDate(String.valueOf(System.currentTimeMillis()));

        return (selectedDate.equals(currentDate));
    }

    /**
     * Compares only the month field, so the same month in two different years returns true.
     */
    public static boolean isSameMonth(long startTimeMillis, long endTimeMillis) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(startTimeMillis);
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(endTimeMillis);
        return (startCal.get(Calendar.MONTH) == endCal.get(Calendar.MONTH));
    }

    public static boolean isSameYear(long startTimeMillis, long endTimeMillis) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(startTimeMillis);
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(endTimeMillis);
        return (startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR));
    }

    /**
     * Formats in the default time zone, and returns an empty string if the pattern is invalid.
     */
    public static String formatMillis(long millis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        try {
            return format.format(new Date(millis));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Takes millis as a decimal string and returns a date string. Non-numeric input gives an empty
     * string. isTodayOrFuture compares two of these results for equality.
     */
    public static String formatMillisAsDate(String millis) {
        String date = "";
        try {
            date = DateFormat.format("yyy-MM-dd", Long.parseLong(millis)).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * A zero or negative timestamp gives null, and so does a formatting exception.
     */
    public static String formatTimestamp(long timestamp, String pattern) {
        if (timestamp <= 0) {
            return null;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
            Date calendar = new Date();
            calendar.setTime(timestamp);

            return sdf.format(calendar);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true only when the text parses to an instant after the epoch in the default zone.
     * SimpleDateFormat is lenient by default, so out-of-range fields such as month 13 roll over
     * and do not cause a failure.
     */
    public static boolean isValidDate(String pattern, String inputDate) {
        boolean status = false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
            Date datetime = sdf.parse(inputDate);
            if (datetime != null && datetime.getTime() > 0) {
                status = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Parses in the default time zone. Empty input gives 0, and a failure also gives 0 after the
     * exception is passed to ErrorLogger.
     */
    public static long parseMillis(String pattern, String inputDate) {
        long milliseconds = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
            if (!TextUtils.isEmpty(inputDate)) {
                Date calendar = sdf.parse(inputDate);
                if (calendar != null) {
                    milliseconds = calendar.getTime();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.logException(e);
        }
        return milliseconds;
    }

    /**
     * Truncates toward zero, so 1999 gives 1. Zero and negative values are returned without
     * dividing by 1000, so -5000 stays -5000.
     */
    public static int millisToSeconds(long milliseconds) {
        return milliseconds <= 0 ? (int) milliseconds : (int) (milliseconds / 1000);
    }

    public static int currentMonth() {
        return Calendar.getInstance().get(Calendar.MONTH);
    }

    public static int currentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Changing the Calendar's zone does not move the instant; the UTC formatter alone produces the
     * Z-suffixed text, with millisecond precision. Any exception gives null.
     */
    public static String nowUtcIso() {
        try {
            Date date = Calendar.getInstance().getTime();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
            Date currentDateTimeUtc = calendar.getTime();
            SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(currentDateTimeUtc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String formatNow(String pattern) {
        String datetime = null;
        Date dateTime = Calendar.getInstance().getTime();
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        datetime = format.format(dateTime);
        return datetime;
    }

    /**
     * Steps back one calendar day in the default zone, so the result stays a correct calendar day
     * across month and year boundaries.
     */
    private static String getYesterdayFormatted(String localPattern) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -1);
        Date yesterday = c.getTime();
        SimpleDateFormat format = new SimpleDateFormat(localPattern, Locale.ENGLISH);
        return format.format(yesterday);
    }

    /**
     * Takes the absolute difference and truncates it to whole units, so 90 minutes asked for in
     * HOURS gives 1. Units not listed, such as MICROSECONDS, go through the generic TimeUnit
     * conversion.
     */
    public static int diffInUnit(long startTime, long endTime, TimeUnit toUnit) {
        long diffInMillis = Math.abs(endTime - startTime);
        if (toUnit == TimeUnit.DAYS) {
            long d = TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);
            return (int) d;
        } else if (toUnit == TimeUnit.HOURS) {
            long d = TimeUnit.HOURS.convert(diffInMillis, TimeUnit.MILLISECONDS);
            return (int) d;
        } else if (toUnit == TimeUnit.MINUTES) {
            long d = TimeUnit.MINUTES.convert(diffInMillis, TimeUnit.MILLISECONDS);
            return (int) d;
        } else if (toUnit == TimeUnit.SECONDS) {
            long d = TimeUnit.SECONDS.convert(diffInMillis, TimeUnit.MILLISECONDS);
            return (int) d;
        } else if (toUnit == TimeUnit.MILLISECONDS) {
            return (int) diffInMillis;
        }
        return (int) toUnit.convert(diffInMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Signed, unlike daysBetween. An end 90 seconds before the start gives -1, because the
     * division truncates toward zero.
     */
    public static int minutesBetween(long startTime, long endTime) {
        long d = TimeUnit.MILLISECONDS.toMinutes(endTime - startTime);
        return (int) d;
    }

    /**
     * Counts whole 24-hour periods in the absolute difference, regardless of the order of the
     * arguments.
     */
    public static int daysBetween(long startTime, long endTime) {
        long diffInMillis = Math.abs(endTime - startTime);
        long d = TimeUnit.DAYS.convert(diffInMillis, TimeUnit.MILLISECONDS);
        return (int) d;
    }

    /**
     * Counts calendar month boundaries and ignores the day of the month, so the 31st of one month
     * to the 1st of the next gives 1. An end before the start gives a negative count.
     */
    public static int monthsBetween(long startTime, long endTime) {
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(startTime);
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(endTime);
        int startYear = startCal.get(Calendar.YEAR);
        int endMonth = endCal.get(Calendar.MONTH);
        int startMonth = startCal.get(Calendar.MONTH);
        int endYear = endCal.get(Calendar.YEAR);
        int monthsBetween = 12 * (endYear - startYear) + (endMonth - startMonth);
        return monthsBetween;
    }

    /**
     * Today and Yesterday use exact, case-sensitive string equality against the caller's pattern.
     * Otherwise the gap in days picks the unit: under 31 gives days, 31 to 364 gives calendar
     * months through monthsBetween, and longer gaps give days divided by 365. For example, 400
     * days gives 1 years ago. daysBetween is absolute, so a future date also reads as ago.
     */
    public static String describeRelativeTime(String isoDate, String localPattern) {
        String todayFormatted = formatNow(localPattern);
        String yesterdayFormatted = getYesterdayFormatted(localPattern);
        if (todayFormatted.equals(isoDate)) {
            return "Today";
        } else if (isoDate.equals(yesterdayFormatted)) {
            return "Yesterday";
        }
        int days = daysBetween(parseMillis(localPattern, isoDate), parseMillis(localPattern, todayFormatted));
        String timeLabel;
        if (days < 31) {
            timeLabel = days + " days ago";
            return timeLabel;
        } else if (days >= 31 && days < 365) {
            timeLabel = monthsBetween(parseMillis(localPattern, isoDate), parseMillis(localPattern, todayFormatted)) + " months ago";
            return timeLabel;
        } else if (days >= 365) {
            timeLabel = days / 365 + " years ago";
            return timeLabel;
        }
        return days + " days ago";
    }

    /**
     * Returns an empty string for the current year, so labels in the current year carry no year.
     */
    private static String formatYearIfNotCurrent(int year) {
        if (year != currentYear()) {
            return String.valueOf(year);
        }
        return "";
    }

    /**
     * Builds a from-to label. Month and year are taken from millis parsed with localPattern, while
     * the label text is reformatted from yyyy-MM-dd. The same month and year gives the form 05 to
     * 12 Mar, followed by a space and the year when it is not the current one. Different years
     * always show both years. Different months within one year show both day and month pairs, with
     * the year only on the end and only when it is not current. Any exception gives an empty
     * string.
     */
    public static String formatDateRange(String startDate, String endDate, String localPattern) {
        try {
            Calendar startCal = Calendar.getInstance();
            long startTimeInMillis = parseMillis(localPattern, startDate);
            startCal.setTimeInMillis(startTimeInMillis);
            Calendar endCal = Calendar.getInstance();
            long endTimeInMillis = parseMillis(localPattern, endDate);
            endCal.setTimeInMillis(endTimeInMillis);
            String monthYearFrmt = "dd MMM";
            String isoPattern = "yyyy-MM-dd";
            String dateRange = null;
            if (startCal.get(Calendar.MONTH) == endCal.get(Calendar.MONTH)
                    && startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR)) {
                String startDay = reformatDate(isoPattern, "dd", startDate);
                String endDateLabel = reformatDate(isoPattern, monthYearFrmt, endDate) + " " + formatYearIfNotCurrent(startCal.get(Calendar.YEAR));
                dateRange = startDay + " to " + endDateLabel;
            } else if (startCal.get(Calendar.YEAR) != endCal.get(Calendar.YEAR)) {
                String startDateLabel = reformatDate(isoPattern, monthYearFrmt, startDate) + " " + startCal.get(Calendar.YEAR);
                String endDateLabel = reformatDate(isoPattern, monthYearFrmt, endDate) + " " + endCal.get(Calendar.YEAR);
                dateRange = startDateLabel + " to " + endDateLabel;
            } else if (startCal.get(Calendar.MONTH) != endCal.get(Calendar.MONTH)) {
                String startDateLabel = reformatDate(isoPattern, monthYearFrmt, startDate);
                String endDateLabel = reformatDate(isoPattern, monthYearFrmt, endDate) + " " + formatYearIfNotCurrent(endCal.get(Calendar.YEAR));
                dateRange = startDateLabel + " to " + endDateLabel;
            }
            return dateRange;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Buckets a duration into rough words. Up to 59 gives N minutes, 60 to 120 gives 1 hour, up to
     * 1440 gives few hours, up to 2880 gives day, and anything above that gives few days. Shared
     * boundaries go to the earlier branch, so 120 gives 1 hour, and negative values fall into the
     * first branch.
     */
    public static String formatDurationMinutes(int minutes) {
        if (minutes <= 59) {
            return minutes + " minutes";
        } else if (minutes >= 60 && minutes <= 120) {
            return "1 hour";
        } else if (minutes >= 120 && minutes <= 1440) {
            return "few hours";
        } else if (minutes >= 1440 && minutes <= 2880) {
            return "day";
        } else if (minutes >= 2880) {
            return "few days";
        }
        return minutes + " Minutes";
    }
}
