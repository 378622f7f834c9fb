package com.brisarix.zcast.utilities;

import android.content.Context;
import android.text.format.DateUtils;

import com.brisarix.zcast.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {
    public static final String TAG = DateFormatter.class.getSimpleName();
    private static SimpleDateFormat sDateFormat;

    /**
     * Each check formats both instants with the same pattern and compares the strings. These
     * formatters use the default locale at class load.
     */
    private static SimpleDateFormat dayFormatter = new SimpleDateFormat("D, y");
    private static SimpleDateFormat weekFormatter = new SimpleDateFormat("w, y");
    private static SimpleDateFormat yearFormatter = new SimpleDateFormat("y");
    private static SimpleDateFormat yesterdayFormatter = new SimpleDateFormat("yD");
    private static SimpleDateFormat hourMinuteFormatter = new SimpleDateFormat("h:mm a");

    /**
     * Tries three patterns in order, each after removing commas. Returns null if none parse. The
     * context argument is not used.
     */
    public static Date format(Context context, String dateString) {

        Date date = null;

        try {
            date = getSimpleDate(dateString);
        } catch (ParseException ex) {
            ex.printStackTrace();
            try {
                // "2014-04-14T16:54:50Z"
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                // The trailing Z marks UTC.
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = dateFormat.parse(dateString.replace(",", ""));
            } catch (ParseException e) {
                e.printStackTrace();
                try {
                    // Date-only fallback, so the time is midnight.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("E dd MMM yyyy", Locale.ENGLISH);
                    date = dateFormat.parse(dateString.replace(",", ""));
                } catch (ParseException ex1) {
                    ex1.printStackTrace();
                    if (ex1 != null) {
                        ex1.printStackTrace();
                    }
                }
            }
        }
        return date;
    }

    public static String getSimpleDate(long milliSeconds) {
        DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
        return dateFormat.format(milliSeconds);
    }

    /**
     * parse ignores trailing text: "Mon, 14 Apr 2014 16:54:50 +0000" parses with the offset
     * dropped. A null date throws NullPointerException from replace.
     */
    public static Date getSimpleDate(String date) throws ParseException {
        if (sDateFormat == null) {
            sDateFormat = new SimpleDateFormat("E dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
        }
        return sDateFormat.parse(date.replace(",", ""));
    }

    public static String getSimpleDateTime(Date date) {
        DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
        return dateFormat.format(date);
    }

    public static String getSimpleDate(Date dateObject) {
        DateFormat dateFormat = SimpleDateFormat.getDateInstance();
        return dateFormat.format(dateObject);
    }

    private static boolean isSameDay(long milliSeconds) {
        // Format both dates using the a simple formatter
        return dayFormatter.format(milliSeconds)
                .equals(dayFormatter.format(System.currentTimeMillis()));
    }

    /**
     * Checks to see if the given date is in the current week.
     * <p/>
     * Uses SimpleDateFormat to format both dates as weeks into strings and
     * compares them.
     *
     * @param milliSeconds A date object represented as milliseconds.
     * @return Whether the given date occurs in the current week.
     */
    private static boolean isSameWeek(long milliSeconds) {
        // Format both dates using the a simple formatter
        return weekFormatter.format(milliSeconds)
                .equals(weekFormatter.format(System.currentTimeMillis()));
    }

    /**
     * Checks to see if the given date is in the current year.
     * <p/>
     * Uses SimpleDateFormat to format both dates as years into strings and
     * compares them.
     *
     * @param milliSeconds A date object represented as milliseconds.
     * @return Whether the given date occurs in the current year.
     */
    private static boolean isSameYear(long milliSeconds) {
        // Format both dates using the a simple formatter

        return yearFormatter.format(milliSeconds)
                .equals(yearFormatter.format(System.currentTimeMillis()));
    }

    /**
     * Compares year and day-of-year against one day before now, so the comparison works across a
     * year boundary.
     */
    private static boolean isYesterday(long milliSeconds) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return yesterdayFormatter.format(milliSeconds)
                .equals(yesterdayFormatter.format(yesterday.getTime()));
    }

    /**
     * With a 24-hour setting, "h:mm a" becomes "H:mm" in a new formatter. Otherwise the input is
     * returned as is.
     */
    public static SimpleDateFormat accountFor24HourTime(Context context, SimpleDateFormat input) {
        boolean isUsing24HourTime = android.text.format.DateFormat.is24HourFormat(context);
        if (isUsing24HourTime) {
            return new SimpleDateFormat(input.toPattern().replace('h', 'H').replaceAll(" a", ""));
        } else {
            return input;
        }
    }

    /**
     * Check order matters. Today shows only the time, yesterday wins over the weekday form, and
     * the current week wins over month and day. The year shows only for other years.
     */
    public static String getMessageTimestamp(Context context, long milliSeconds) {

        String timeString = ", " +
                accountFor24HourTime(context, hourMinuteFormatter).format(milliSeconds);

        if (isSameDay(milliSeconds)) {
            return accountFor24HourTime(context, hourMinuteFormatter).format(milliSeconds);
        } else if (isYesterday(milliSeconds)) {
            return context.getString(R.string.date_yesterday) + timeString;
        } else if (isSameWeek(milliSeconds)) {
            return DateUtils.formatDateTime(context, milliSeconds, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY) + timeString;
        } else if (isSameYear(milliSeconds)) {
            return DateUtils.formatDateTime(context, milliSeconds, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE) + timeString;
        } else {
            return DateUtils.formatDateTime(context, milliSeconds, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE) + timeString;
        }
    }
}
