package com.briratro.redbull.utilities;

import android.annotation.SuppressLint;

import com.briratro.redbull.model.DriverTimezone;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.util.StringUtils;

/**
 * Set of helper methods to handle DateTime objects
 */
public class DateUtils {

    /**
     * Six fields: four-digit year, then month, day, hour, minute and second as two digits each,
     * giving 14 characters with no separators.
     */
    private static final String TIME_STAMP_FORMAT = "%04d%02d%02d%02d%02d%02d";

    /**
     * Builds a {@link DateTime}object for a particular date using a particular timezone and with time set to 00:00:00
     *
     * @param date The date
     * @return {@link DateTime}, or null if the date or timezone is missing
     */
    public static DateTime getStartOfDay(DateTime date, String timeZone) {
        DateTime time = null;

        // hasText rejects null, empty and whitespace-only zone ids, so those inputs yield null
        // rather than an exception.
        if (date != null && StringUtils.hasText(timeZone)) {
            DateTimeZone zone = DateTimeZone.forID(timeZone);

            // Fields are copied from the input one by one, so the calendar date stays as it reads
            // in the input's own zone, even where that differs from the target zone.
            time = new LocalDate(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth())
                    .toDateTimeAtStartOfDay(zone);
        }

        return time;
    }

    /**
     * Builds a {@link DateTime}object for add 00:00:00 into {@link DateTime}object
     *
     * @param date       The date
     * @param timeZone   The timezone
     * @return {@link DateTime} in UTC, or null if the date or timezone is missing
     */
    public static DateTime getStartOfDayForStatusList(DateTime date, String timeZone) {
        DateTime time = null;

        if (date != null && StringUtils.hasText(timeZone)) {
            DateTimeZone userzone = DateTimeZone.forID(timeZone);

            DateTime userDT = new LocalDate(date.getYear(), date.getMonthOfYear(), date.getDayOfMonth())
                    .toDateTimeAtStartOfDay(userzone);

            // Same instant as userDT, shown in UTC; e.g. midnight in a zone at UTC-5 becomes 05:00
            // UTC.
            time = new DateTime(DateTimeZone.UTC).withMillis(userDT.getMillis());
        }

        return time;
    }

    /**
     * Builds a {@link DateTime}object for a particular date using a particular timezone and with time set to 23:59:59
     *
     * @param date     The date
     * @param timeZone The timeZone
     * @return {@link DateTime}, or null if the date or timezone is missing
     */
    public static DateTime getEndOfDay(DateTime date, String timeZone) {
        DateTime time = null;

        if (date != null && StringUtils.hasText(timeZone)) {
            DateTimeZone zone = DateTimeZone.forID(timeZone);

            // The end is the last millisecond of the day, so an inclusive range check that ends
            // here covers the whole day.
            time = new DateTime(zone)
                    .withYear(date.getYear())
                    .withMonthOfYear(date.getMonthOfYear())
                    .withDayOfMonth(date.getDayOfMonth())
                    .withHourOfDay(23)
                    .withMinuteOfHour(59)
                    .withSecondOfMinute(59)
                    .withMillisOfSecond(999);
        }

        return time;
    }

    /**
     * Builds a {@link DateTime}object for add 23:59:59 into {@link DateTime}object
     *
     * @param date       The date
     * @param timeZone   The timeZone
     * @return {@link DateTime} in UTC, or null if the date or timezone is missing
     */
    public static DateTime getEndOfDayForStatusList(DateTime date, String timeZone) {
        DateTime time = null;

        if (date != null && StringUtils.hasText(timeZone)) {
            DateTimeZone zone = DateTimeZone.forID(timeZone);

            DateTime userDT = new DateTime(zone)
                    .withYear(date.getYear())
                    .withMonthOfYear(date.getMonthOfYear())
                    .withDayOfMonth(date.getDayOfMonth())
                    .withHourOfDay(23)
                    .withMinuteOfHour(59)
                    .withSecondOfMinute(59)
                    .withMillisOfSecond(999);

            // Same instant as userDT, shown in UTC; e.g. 23:59:59.999 at UTC-5 becomes
            // 04:59:59.999 UTC on the next day.
            time = new DateTime(DateTimeZone.UTC).withMillis(userDT.getMillis());
        }

        return time;
    }

    /**
     * Determines whether a date represents the current day
     *
     * @param date    The date
     * @param timeZone The timezone
     * @return true if the date lies between the start of today and the start of tomorrow
     */
    public static boolean isToday(DateTime date, String timeZone) {
        // Both bounds come from getStartOfDay, so a blank timeZone gives null bounds and the
        // comparisons below use the current time in their place.
        DateTime startOfDay = getStartOfDay(new DateTime(), timeZone);
        DateTime endOfDay = getStartOfDay(new DateTime().plusDays(1), timeZone);

        // Both bounds are exclusive, so a date exactly at the start of today returns false. A null
        // date throws.
        boolean value = date.isAfter(startOfDay) && date.isBefore(endOfDay);

        return value;
    }

    /**
     * Get timezone offset for a location at a time
     *
     * @param timezoneName        The timezone name e.g. 'Europe/London'
     * @param timeMilliseconds The time as Unix epoch of Greenwich mean time, e.g. 1456951367000
     * @return The total offset for the location, daylight saving plus raw offset, in milliseconds
     *         e.g. 0 means no offset, 2000 means +2 seconds
     */
    public static int getTimezoneOffsetInMilliseconds(String timezoneName, long timeMilliseconds) {

        int offset = 0;

        // Negative instants, meaning times before the epoch, are treated like a missing zone and
        // give 0.
        if (StringUtils.hasText(timezoneName) && timeMilliseconds >= 0) {
            try {
                DateTimeZone timeZone = DateTimeZone.forID(timezoneName);

                // The offset depends on the instant because daylight saving changes it; e.g.
                // Europe/London gives 3600000 in summer and 0 in winter.
                offset = timeZone.getOffset(timeMilliseconds);
            } catch (IllegalArgumentException e) {
                // unknown timezone id: offset stays 0
            }
        }

        return offset;
    }

    /**
     * Returns {@link LocalTime} given a {@link String} date representation.
     *
     * @param date                    The date {@link String} representation
     * @param dateTimeFormatter       {@link DateTimeFormatter} to be used to get {@link
     *                                LocalTime} object
     * @return parsed {@link LocalTime} instance, or null if the date or formatter is missing
     */
    public static LocalTime localTimeParse(String date, DateTimeFormatter dateTimeFormatter) {
        LocalTime time = null;
        if (StringUtils.hasText(date) && dateTimeFormatter != null) {
            try {
                time = LocalTime.parse(date, dateTimeFormatter);
            } catch (IllegalArgumentException e) {
                // retry with the am/pm marker written as "a.m."/"p.m."
                if (date.toLowerCase(Locale.getDefault()).contains("am")) {
                    // Lower-casing first lets "AM" and "am" match alike. A second parse failure is
                    // not caught and reaches the caller.
                    time = LocalTime.parse(date.toLowerCase(Locale.getDefault()).replace("am", "a.m."), dateTimeFormatter);
                } else {
                    time = LocalTime.parse(date.toLowerCase(Locale.getDefault()).replace("pm", "p.m."), dateTimeFormatter);
                }
            }
        }
        return time;
    }

    /**
     * Returns a {@link String} representation of hours and minutes based on the given
     * {@link Long} parameter.
     *
     * @param millis The {@link Long} representation of the miliseconds to be extracted
     *               the hours and minutes from
     * @return {@link String} representation of a {@link Long} date.
     */
    public static String millisToHoursAndMinutesString(long millis) {
        if (millis <= 0) {
            return "00:00";
        }

        // Hours are not wrapped at 24, so 90000000 ms gives "25:00". Leftover seconds are dropped,
        // so 59999 ms gives "00:00".
        int hours = (int) TimeUnit.MILLISECONDS.toHours(millis);
        millis -= TimeUnit.HOURS.toMillis(hours);
        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(millis);

        StringBuilder strBuilder = new StringBuilder();

        String h = hours < 10 ? strBuilder.append("0").append(hours).toString() : strBuilder.append(hours).toString();

        strBuilder = new StringBuilder();

        String m = minutes < 10 ? strBuilder.append("0").append(minutes).toString() : strBuilder.append(minutes).toString();

        return h + ":" + m;
    }

    /**
     * Returns a {@link Calendar} containing date time in client local timezone
     */
    public static Calendar getDriverLocalCalendarNow(DriverTimezone driverTimezone) {
        //Get local timezone ith a possible dst offset
        final TimeZone tz = TimeZone.getTimeZone(driverTimezone.getTimezoneName());

        // This gives the current instant; only the zone used to read its fields is set here.
        final Calendar localCalendar = Calendar.getInstance((tz));

        //Compute driver time by removing dst offset
        int dstOffset = 0;

        //Driver clock is not already offset by daylight saving time
        if (!driverTimezone.isDst()) {
            if (tz.inDaylightTime(localCalendar.getTime())) {
                dstOffset = tz.getDSTSavings();
            }
        }

        // Subtracting the savings moves the instant back so the fields read standard time when the
        // driver's clock ignores DST.
        localCalendar.setTime(new Date(localCalendar.getTime().getTime() - dstOffset));

        return localCalendar;
    }

    public static DateTime utcMillisToUtcDateTime(long millis) {
        DateTime utcDateTime = new DateTime(DateTimeZone.UTC);
        return utcDateTime.withMillis(millis);
    }

    /**
     * Converts <utcTimeInMillis> , which is the number of milliseconds since Jan. 1, 1970, midnight UTC to Driver's local version of the same time.
     */
    public static Calendar utcMillisToDriverLocalCalendar(long timeInMillis, DriverTimezone driverTimezone) {
        TimeZone tz = TimeZone.getTimeZone(driverTimezone.getTimezoneName());

        int dstOffset = 0;

        if (!driverTimezone.isDst()) {
            // We must determine whether we have to offset manually for daylight saving time
            if (tz.inDaylightTime(new Date(timeInMillis))) {
                dstOffset = tz.getDSTSavings();
            }
        }

        //Convert date in LOCAL timezone
        Date localDate = new Date(timeInMillis - dstOffset);

        // Any DST savings were already taken out of localDate above, so reading its fields in this
        // zone gives the driver's standard-time clock.
        GregorianCalendar gc = new GregorianCalendar((tz));

        gc.setTime(localDate);

        return gc;
    }

    /**
     * Converts <calendar>, which represents a time in the Driver's locale timezone, to a display String accepted by the user
     */
    public static String driverLocalCalendarToDateAndTimeDisplayString(Calendar calendar, DriverTimezone driverTimezone) {

        // The leading space is part of the pattern, so every result starts with a space. Locale.US
        // keeps month names and the AM/PM marker in English on every device.
        SimpleDateFormat dateFormat = new SimpleDateFormat(" MMMM d h:mm a", Locale.US);
        TimeZone tz = TimeZone.getTimeZone(driverTimezone.getTimezoneName());
        dateFormat.setTimeZone(tz); // e.g. "Europe/Paris"

        return dateFormat.format(calendar.getTime());
    }

    /**
     * Converts <utcMillis> , which is the number of milliseconds since Jan. 1, 1970, midnight UTC, to Driver's local version of the same time in a string representation that
     * is accepted by the user
     */
    public static String utcMillisToDriverLocalDateTimeString (long utcMillis, DriverTimezone driverTimezone) {
        // First, convert utcMillis into its equivalent in the Driver's local timezone
        Calendar calendar = utcMillisToDriverLocalCalendar(utcMillis, driverTimezone);

        // Next, convert the above <calendar> into a String that conveys the time in the Driver's local zone that the user will understand
        return driverLocalCalendarToDateAndTimeDisplayString(calendar, driverTimezone);
    }

    /**
     * Converts <localCalendar> which represents the number of milliseconds since Jan. 1, 1970, midnight in local Driver clock, to UTC Calendar.
     */
    public static Calendar driverLocalCalendarToUtcCalendar(Calendar calendar, DriverTimezone driverTimezone) {
        TimeZone tz = TimeZone.getTimeZone(driverTimezone.getTimezoneName());

        int dstOffset = 0;

        if (!driverTimezone.isDst()) {
            // We must determine whether we have to offset manually for daylight saving time
            if (tz.inDaylightTime(calendar.getTime())) {
                // This adds back the savings that utcMillisToDriverLocalCalendar subtracted, so
                // the two methods reverse each other.
                dstOffset = tz.getDSTSavings();
            }
        }

        //Convert date to UTC timezone
        Date localDate = new Date(calendar.getTimeInMillis() + dstOffset);

        GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

        gc.setTime(localDate);

        return gc;
    }

    /**
     * Returns a {@link Calendar} containing the Device time in local timezone.
     **/
    public static Calendar getDeviceTimeCalendar() {
        Calendar calendar = Calendar.getInstance();

        // Use the date/time currently set on the device
        calendar.setTime(TimeProvider.getInstance().getCurrentDeviceDateTime().toDate());

        return calendar;
    }

    public static String driverLocalCalendarToTimeDisplayString(Calendar calendar, DriverTimezone driverTimezone) {
        // The SHORT style for Locale.US gives a form such as "3:05 PM".
        DateFormat dateFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.US);
        // Format the time of day in the driver's timezone
        TimeZone timeZone = TimeZone.getTimeZone(driverTimezone.getTimezoneName());
        dateFormat.setTimeZone(timeZone);

        // calendar is not affected by this since it merely contains the right number of milliseconds
        // since Jan. 1, 1970, midnight GMT
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Returns duration in short String format like "1h 10m"
     *
     * @param durationInMilliseconds duration in milliseconds
     * @return String
     */
    public static String getDurationInShortString(long durationInMilliseconds) {
        long diff = durationInMilliseconds;
        // Remainders from 0 to 500 ms are cut off; above 500 ms, adding half a second rounds the
        // value to the nearest second.
        if (diff % 1000 > 500) {
            diff = diff + 500;   // Add half second to the milliseconds so Java will round up when it calculates the division below
        }

        // e.g. 4200000 ms gives 1 hour and 10 minutes, shown as "1h 10m". A whole number of hours
        // such as 3600000 gives "1h " with a trailing space, and zero gives "0h 0m".
        long elapsedHours = diff / (60 * 60 * 1000);
        long elapsedMinutes = ((diff % (60 * 60 * 1000)) / (60 * 1000));

        String shortDuration;
        if (elapsedMinutes == 0 && elapsedHours != 0) {
            shortDuration = String.valueOf(elapsedHours) + "h" + " ";
        } else {
            shortDuration = String.valueOf(elapsedHours) + "h" + " " + String.valueOf(elapsedMinutes) + "m";
        }

        return shortDuration;
    }

    /**
     * Converts a {@link Calendar} to UTC time stamp
     * There is NOT any conversion performed. Date/time is copied directly to timestamp.
     * Create UTC Calendar using driverLocalCalendarToUtcCalendar method if need the conversion.
     *
     * @param calendar to be converted
     * @return timestamp string in format of:
     * <p>
     * yyyyMMddHHmmss
     */
    @SuppressLint("DefaultLocale")
    public static String utcCalendarToUtcTimeStamp(final Calendar calendar) {

        // Calendar.MONTH counts from zero, hence the +1. The fields are read in the calendar's own
        // zone, so a non-UTC calendar gives a local time stamp.
        return String.format(
                TIME_STAMP_FORMAT,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
    }

    /**
     * Get the number of seconds in UTC from the epoch to Dec 31, 1989 . . . as a long
     */
    public static long getDTEEtalon() {
        GregorianCalendar utcCal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

        // set() leaves the milliseconds as they were, so the next line clears them to keep the
        // result stable.
        utcCal.set(1989, Calendar.DECEMBER, 31, 0, 0, 0);
        utcCal.set(Calendar.MILLISECOND, 0);

        // expressed in seconds as a long value type . . . not milliseconds
        long utcMillisSinceEtalon = utcCal.getTimeInMillis();
        long utcSecondsSinceEtalon = utcMillisSinceEtalon / 1000;

        return utcSecondsSinceEtalon;
    }

    /**
     * Get the next date/time (after the current time) as at the beginning of hour.
     *
     * Example: for DateTime.now() = 2018-03-06T17:23:29 the following will be return:
     *
     * DateTime nextHour = DateUtils.getNextExactHour() ==> 2018-03-06T18:00:00
     *
     * @return DateTime in UTC
     */
    public static DateTime getNextExactHour() {
        // Adding the hour before truncating makes a time exactly on the hour move to the next
        // hour, so the result is always after now.
        return new DateTime(DateTimeZone.UTC)
                .plusHours(1)
                .withMinuteOfHour(0)
                .withSecondOfMinute(0)
                .withMillisOfSecond(0);
    }
}
