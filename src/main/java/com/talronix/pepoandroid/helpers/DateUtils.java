/*
 * Formats Unix timestamps for display as clock times, countdowns, relative phrases such as
 * "Yesterday" or "5 hours ago", and full dates, and compares timestamps by minute or calendar day.
 * Most methods accept either seconds or milliseconds: any value below 10^12 is taken as seconds
 * and multiplied by 1000. Other methods take one fixed unit, and formatTime, formatDateLowerCase
 * and formatTimeAmPm take seconds, so callers holding milliseconds divide by 1000 before calling
 * them. Calendar comparisons use GregorianCalendar in the default time zone, and output uses fixed
 * English patterns. No formatter is shared between calls; each method builds its own
 * SimpleDateFormat.
 */
package com.talronix.pepoandroid.helpers;

import java.text.DateFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    private static final String[] dayNames = {
            "Sunday",
            "Monday",
            "Tuesday",
            "Wednesday",
            "Thursday",
            "Friday",
            "Saturday"
    };


    /**
     * Takes seconds and scales them to milliseconds before comparing with the clock; a timestamp
     * equal to now to the millisecond counts as not past.
     */
    public static boolean isInPast(long timestamp) {
        long now = System.currentTimeMillis();
        return now > (timestamp * 1000);
    }

    /**
     * Expects seconds; the remaining milliseconds go to formatCountdown, so a timestamp already
     * passed yields a negative difference.
     */
    public static String formatTimeUntil(long timeStamp) {
        long timeUntil = (timeStamp * 1000) - System.currentTimeMillis();

        return DateUtils.formatCountdown(timeUntil);

    }

    // Formats as mm:ss when under an hour, otherwise as hh:mm:ss with hours wrapping at 24
    public static String formatCountdown(long millis) {
        // Example: 3725000 ms gives 3725 s, 62 min and 1 h, so "01:02:05"; 125000 ms gives 125 s,
        // 2 min and 0 h, so "02:05".
        long secondsUntil = millis / 1000;
        long minutesUntil = secondsUntil / 60;
        long hoursUntil = minutesUntil / 60;

        if (hoursUntil < 1) {
            return String.format(Locale.US,"%02d", minutesUntil % 60) + ":" + String.format(Locale.US,"%02d", secondsUntil % 60);
        }
        return String.format(Locale.US,"%02d", hoursUntil % 24) + ":" + String.format(Locale.US,"%02d", minutesUntil % 60) + ":" + String.format(Locale.US,"%02d", secondsUntil % 60);

    }

    /**
     * Same difference as formatTimeUntil but returned raw in milliseconds: positive for a future
     * seconds timestamp, negative once it has passed.
     */
    public static long millisUntil(long timeStamp) {
        return (timeStamp * 1000) - System.currentTimeMillis();
    }


    /**
     * Takes seconds; gives a 12-hour clock time with AM/PM marker in the formatter's default zone.
     */
    public static String formatTime(long timeStamp) {
        Date date = new Date(timeStamp * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US); // the format of your date

        return sdf.format(date);
    }

    public static String formatTimeAmPm(long timeStamp) {

        // Uses the device's current zone and supplies its own DateFormatSymbols so the marker is
        // always the literal "AM" or "PM".
        TimeZone timeZone = Calendar.getInstance().getTimeZone();

        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
        sdf.setTimeZone(timeZone);

        DateFormatSymbols dfs = new DateFormatSymbols(Locale.US);
        dfs.setAmPmStrings(new String[]{"AM", "PM"});
        sdf.setDateFormatSymbols(dfs);

        Date d = new Date((timeStamp * 1000));
        return sdf.format(d);
    }

    public static String formatDateLowerCase(long timeStamp) {

        // Takes seconds; renders full month name, two-digit day and four-digit year in the device
        // zone, then lower-cases the whole string, month name included.
        TimeZone timeZone = Calendar.getInstance().getTimeZone();

        SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
        sdf.setTimeZone(timeZone);

        Date d = new Date((timeStamp * 1000));
        String formattedDate = sdf.format(d);
        return formattedDate.toLowerCase();
    }

    // Formats recent dates and times relative to now
    public static String formatActivityTime(long timeStamp) {
        // Alias: seconds or milliseconds both work because formatRelativeTime detects the unit.
        return formatRelativeTime(timeStamp);
    }

    public static String formatRelativeTime(long time) {
        String output;

        // Values under 10^12 are taken as seconds, so 5 becomes 5000 ms, while current millisecond
        // timestamps already exceed the limit and pass through unchanged.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }

        long now = System.currentTimeMillis();
        // Future or non-positive times skip the relative wording and show only the clock time;
        // time/1000 returns to seconds because formatTime multiplies by 1000 again.
        if (time > now || time <= 0) {
            return formatTime(time / 1000);
        } else {
            Date compareDate = new Date(time);

            GregorianCalendar today = new GregorianCalendar();
            today.setTimeInMillis(now);


            GregorianCalendar compareTime = new GregorianCalendar();
            compareTime.setTimeInMillis(time);

            // Day-of-year tests run only inside the same year; any other year goes straight to the
            // dated form with a two-digit year.
            if (today.get(Calendar.YEAR) == compareTime.get(Calendar.YEAR)) {
                if (today.get(Calendar.DAY_OF_YEAR) == compareTime.get(Calendar.DAY_OF_YEAR)) {
                    output = new SimpleDateFormat("hh:mm a", Locale.US).format(compareDate);
                } else if (today.get(Calendar.DAY_OF_YEAR) == compareTime.get(Calendar.DAY_OF_YEAR) + 1) {
                    output = "Yesterday";
                } else if (today.get(Calendar.DAY_OF_YEAR) > compareTime.get(Calendar.DAY_OF_YEAR) &&
                        today.get(Calendar.DAY_OF_YEAR) < compareTime.get(Calendar.DAY_OF_YEAR) + 7) {
                    // Weekday name covers two to six days back: with today at day 100, day 96
                    // passes (100 > 96 and 100 < 103), day 93 fails (100 < 100 is false) and falls
                    // to month and day, and day 99 was already taken as Yesterday.
                    output = new SimpleDateFormat("EEEE", Locale.US).format(compareDate);
                } else {
                    output = new SimpleDateFormat("MMMM dd", Locale.US).format(compareDate);
                }
            } else {
                output = new SimpleDateFormat("MMMM dd, yy", Locale.US).format(compareDate);
            }
        }

        return output;
    }



    public static String formatRelativeDate(long time) {
        // Same unit detection and day-of-year branching as formatRelativeTime, but the same-day
        // case yields the word "Today" instead of a clock time.
        String output;

        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }

        long now = System.currentTimeMillis();
        if (time > now || time <= 0) {
            // time/1000 converts back to seconds, which formatDateLowerCase expects.
            return formatDateLowerCase(time/1000);
        } else {
            Date compareDate = new Date(time);

            GregorianCalendar today = new GregorianCalendar();
            today.setTimeInMillis(now);


            GregorianCalendar compareTime = new GregorianCalendar();
            compareTime.setTimeInMillis(time);

            if (today.get(Calendar.YEAR) == compareTime.get(Calendar.YEAR)) {
                if (today.get(Calendar.DAY_OF_YEAR) == compareTime.get(Calendar.DAY_OF_YEAR)) {
                    output = "Today";
                } else if (today.get(Calendar.DAY_OF_YEAR) == compareTime.get(Calendar.DAY_OF_YEAR) + 1) {
                    output = "Yesterday";
                } else if (today.get(Calendar.DAY_OF_YEAR) > compareTime.get(Calendar.DAY_OF_YEAR) &&
                        today.get(Calendar.DAY_OF_YEAR) < compareTime.get(Calendar.DAY_OF_YEAR) + 7) {
                    output = new SimpleDateFormat("EEEE", Locale.US).format(compareDate);
                } else {
                    output = new SimpleDateFormat("MMMM dd", Locale.US).format(compareDate);
                }
            } else {
                output = new SimpleDateFormat("MMMM dd, yy", Locale.US).format(compareDate);
            }
        }

        return output;
    }

    public static String formatShortDate(long time) {
        // Has no day-distance cases: past times this year show month and day, other years add a
        // two-digit year, and future or non-positive times use the lower-cased full date.
        String output;

        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }

        long now = System.currentTimeMillis();
        if (time > now || time <= 0) {
            return formatDateLowerCase(time/1000);
        } else {
            Date compareDate = new Date(time);

            GregorianCalendar today = new GregorianCalendar();
            today.setTimeInMillis(now);


            GregorianCalendar compareTime = new GregorianCalendar();
            compareTime.setTimeInMillis(time);

            if (today.get(Calendar.YEAR) == compareTime.get(Calendar.YEAR)) {
                output = new SimpleDateFormat("MMMM dd", Locale.US).format(compareDate);
            } else {
                output = new SimpleDateFormat("MMMM dd, yy", Locale.US).format(compareDate);
            }
        }

        return output;
    }


    // Formats recent dates relative to now and includes the time
    public static String formatRelativeDateTime(long time) {
        // Today and Yesterday are prefixed to the 12-hour time; other days this year use an
        // abbreviated month with the time, other years add a two-digit year, and no weekday case
        // exists.
        String output;

        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }

        long now = System.currentTimeMillis();
        if (time > now || time <= 0) {
            // Out-of-range times fall back to the lower-cased full date, without any time of day.
            return formatDateLowerCase(time/1000);
        } else {
            Date compareDate = new Date(time);

            GregorianCalendar today = new GregorianCalendar();
            today.setTimeInMillis(now);


            GregorianCalendar compareTime = new GregorianCalendar();
            compareTime.setTimeInMillis(time);

            if (today.get(Calendar.YEAR) == compareTime.get(Calendar.YEAR)) {
                if (today.get(Calendar.DAY_OF_YEAR) == compareTime.get(Calendar.DAY_OF_YEAR)) {
                    output = "Today " + new SimpleDateFormat("hh:mm a", Locale.US).format(compareDate);
                } else if (today.get(Calendar.DAY_OF_YEAR) == compareTime.get(Calendar.DAY_OF_YEAR) + 1) {
                    output = "Yesterday " + new SimpleDateFormat("hh:mm a", Locale.US).format(compareDate);
                } else {
                    output = new SimpleDateFormat("MMM dd hh:mm a", Locale.US).format(compareDate);
                }
            } else {
                output = new SimpleDateFormat("MMM dd, yy hh:mm a", Locale.US).format(compareDate);
            }
        }

        return output;
    }

    // Formats a full date and time with format: dd MMMM, yyyy at hh:mm a
    public static String formatFullDateTime(long time) {
        // Both formatters receive the long directly; SimpleDateFormat treats a Number as epoch
        // milliseconds, which is why seconds are scaled first. No range check is made, so future
        // and non-positive values are formatted too.
        final Format formatDate = new SimpleDateFormat("dd MMMM, yyyy", Locale.US);
        final Format formatTime = new SimpleDateFormat("hh:mm a", Locale.US);
        if (time < 1000000000000L) {
            time *= 1000;
        }
        return formatDate.format(time) + " at " + formatTime.format(time);
    }


    public static boolean isSameDay(long timeStamp1, long timeStamp2) {
        // Alias for isSameDayOfYear, so each argument may be in either unit.
        return isSameDayOfYear(timeStamp1, timeStamp2);
    }

    /**
     * True when no time is set: null, zero or negative.
     */
    public static boolean isNullOrEmpty(Long timeStamp) {
        return timeStamp == null || timeStamp <= 0;
    }

    /**
     * Two timestamps (seconds or milliseconds) fall in one group when they show the same time,
     * that is the same minute of the same day.
     */
    public static boolean isSameTimeGroup(long timeStamp1, long timeStamp2) {
        // Each argument is normalised on its own, so a seconds value can be compared with a
        // milliseconds value.
        if (timeStamp1 < 1000000000000L) {
            timeStamp1 *= 1000;
        }
        if (timeStamp2 < 1000000000000L) {
            timeStamp2 *= 1000;
        }
        // Integer division by 60000 gives whole minutes since the epoch: 60000 and 119999 both
        // give 1 and match, while 120000 gives 2; no calendar or zone is involved.
        return timeStamp1 / 60000 == timeStamp2 / 60000;
    }

    public static boolean isSameDayOfYear(long timeStamp1, long timeStamp2) {
        if (timeStamp1 < 1000000000000L) {
            timeStamp1 *= 1000;
        }
        if (timeStamp2 < 1000000000000L) {
            timeStamp2 *= 1000;
        }

        // Both calendars use the default zone, so a match means the same local date; year and
        // day-of-year must both agree.
        GregorianCalendar calendar1 = new GregorianCalendar();
        calendar1.setTimeInMillis(timeStamp1);

        GregorianCalendar calendar2 = new GregorianCalendar();
        calendar2.setTimeInMillis(timeStamp2);

        boolean sameYear = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
        boolean sameDay = calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);

        return sameYear && sameDay;
    }

    public static long getStartOfDay(long timeStamp) {
        // Accepts either unit but always returns seconds: local midnight of the timestamp's date
        // in the default zone, with every time field zeroed.
        if (timeStamp < 1000000000000L) {
            timeStamp *= 1000;
        }
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(timeStamp);
        calendar.set(GregorianCalendar.HOUR_OF_DAY,0);
        calendar.set(GregorianCalendar.MINUTE,0);
        calendar.set(GregorianCalendar.SECOND,0);
        calendar.set(GregorianCalendar.MILLISECOND,0);

        return calendar.getTimeInMillis()/1000;
    }

    public static String formatTimeSince(long time) {

        // Alias of formatTimeAgo, including its null result for non-positive input.
        return formatTimeAgo(time);
    }

    public static String formatTimeAgo(long time) {
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }
        long now = System.currentTimeMillis();

        Date compareDate = new Date(time);

        GregorianCalendar today = new GregorianCalendar();
        today.setTimeInMillis(now);

        GregorianCalendar timeToCompare = new GregorianCalendar();
        timeToCompare.setTimeInMillis(time);

        // Calendars are built before this test; for non-positive times they go unused and null is
        // returned.
        if (time <= 0) {
            return null;
        } else if (today.get(Calendar.YEAR) == timeToCompare.get(Calendar.YEAR)) {
            // Future times read "just now" only within the current year; a future time in another
            // year reaches the full-date branch. Example: 150000 ms ago fails the 60 s and 120 s
            // tests and gives 150000/60000, so "2 minutes ago"; 90 s ago gives "a minute ago".
            if (time > now || (now - time) < (60 * 1000)) {
                return "just now";
            } else if ((now - time) < (120 * 1000)) {
                return "a minute ago";
            } else if ((now - time) < (60 * 60 * 1000)) {
                return ((now - time)/(60 * 1000)) + " minutes ago";
            } else if ((now - time) < (120 * 60 * 1000)) {
                return "an hour ago";
            } else if ((now - time) < (24 * 60 * 60 * 1000)) {
                // Hours are truncated, so a gap of 5 h 59 min gives "5 hours ago".
                return ((now - time) / (60 * 60 * 1000)) + " hours ago";
            } else if (today.get(Calendar.DAY_OF_YEAR) == timeToCompare.get(Calendar.DAY_OF_YEAR) + 1) {
                // Reached only once the gap is at least 24 hours, so a time 20 hours back on the
                // previous date has already returned "20 hours ago".
                return "Yesterday";
            } else if (today.get(Calendar.DAY_OF_YEAR) > timeToCompare.get(Calendar.DAY_OF_YEAR) &&
                    today.get(Calendar.DAY_OF_YEAR) < timeToCompare.get(Calendar.DAY_OF_YEAR) + 7) {
                return new SimpleDateFormat("EEEE", Locale.US).format(compareDate);
            } else {
                // Older dates this year put the day before the month, unlike the month-first forms
                // of formatRelativeTime.
                return new SimpleDateFormat("dd MMMM", Locale.US).format(compareDate);
            }
        } else {
            return  new SimpleDateFormat("dd MMMM, yyyy", Locale.US).format(compareDate);

        }
    }

    /*
    * If the date is less than 24 hours ago then only the time is displayed
    * If the date was yesterday then the time is prepended with 'Yesterday'
    * If date is within the week then the time is prepended with the day of the week
    * Otherwise the time is prepended with the date
    * */
    public static String formatDateWithTime(long time) {
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }
        long now = System.currentTimeMillis();

        Date compareDate = new Date(time);

        GregorianCalendar today = new GregorianCalendar();
        today.setTimeInMillis(now);

        GregorianCalendar dateToCompare = new GregorianCalendar();
        dateToCompare.setTimeInMillis(time);

        // Unlike formatTimeAgo, future times return null here as well as non-positive ones.
        if (time > now || time <= 0) {
            return null;
        } else if (today.get(Calendar.YEAR) == dateToCompare.get(Calendar.YEAR)) {
            if (now - time < (24 * 60 * 60 * 1000)) { // less than 24 hours ago
                // time/1000 turns milliseconds back into seconds because formatTimeAmPm multiplies
                // its argument by 1000.
                return DateUtils.formatTimeAmPm(time/1000);
            } else if (today.get(Calendar.DAY_OF_YEAR) == dateToCompare.get(Calendar.DAY_OF_YEAR) + 1) { // yesterday
                return "Yesterday " + DateUtils.formatTimeAmPm(time/1000);
            } else if (today.get(Calendar.DAY_OF_YEAR) > dateToCompare.get(Calendar.DAY_OF_YEAR) &&
                    today.get(Calendar.DAY_OF_YEAR) < dateToCompare.get(Calendar.DAY_OF_YEAR) + 7) { // greater than a day ago, less than a week ago
                return new SimpleDateFormat("EEEE", Locale.US).format(compareDate) + " " + DateUtils.formatTimeAmPm(time/1000);
            } else {
                return new SimpleDateFormat("dd MMMM", Locale.US).format(compareDate) + " " + DateUtils.formatTimeAmPm(time/1000);
            }
        } else {
            return new SimpleDateFormat("dd MMMM, yyyy", Locale.US).format(compareDate) + " " + DateUtils.formatTimeAmPm(time/1000);
        }
    }

    /*
    * If the date is less than 24 hours ago then the time is prepended with 'Today at'
    * If the date was yesterday then the time is prepended with 'Yesterday at'
    * If date is within the week then the time is prepended with the day of the week and 'at'
    * Otherwise the time is prepended with the date and 'at'
    * */
    public static String formatDateWithTimeAt(long time) {
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }
        long now = System.currentTimeMillis();

        Date compareDate = new Date(time);

        GregorianCalendar today = new GregorianCalendar();
        today.setTimeInMillis(now);

        GregorianCalendar dateToCompare = new GregorianCalendar();
        dateToCompare.setTimeInMillis(time);

        if (time > now || time <= 0) {
            return null;
        } else if (today.get(Calendar.YEAR) == dateToCompare.get(Calendar.YEAR)) {
            if (now - time < (24 * 60 * 60 * 1000)) { // less than 24 hours ago
                // The 24-hour test runs before the calendar-day tests, so a time 20 hours back
                // that falls on the previous date still reads "Today at".
                return "Today at " + DateUtils.formatTimeAmPm(time/1000);
            } else if (today.get(Calendar.DAY_OF_YEAR) == dateToCompare.get(Calendar.DAY_OF_YEAR) + 1) { // yesterday
                return "Yesterday at " + DateUtils.formatTimeAmPm(time/1000);
            } else if (today.get(Calendar.DAY_OF_YEAR) > dateToCompare.get(Calendar.DAY_OF_YEAR) &&
                    today.get(Calendar.DAY_OF_YEAR) < dateToCompare.get(Calendar.DAY_OF_YEAR) + 7) { // greater than a day ago, less than a week ago
                return new SimpleDateFormat("EEEE", Locale.US).format(compareDate) + " at " + DateUtils.formatTimeAmPm(time/1000);
            } else {
                return new SimpleDateFormat("dd MMMM", Locale.US).format(compareDate) + " at " + DateUtils.formatTimeAmPm(time/1000);
            }
        } else {
            return new SimpleDateFormat("dd MMMM, yyyy", Locale.US).format(compareDate) + " at " + DateUtils.formatTimeAmPm(time/1000);
        }
    }


    /*
    *Formats a provided time in milliseconds to format like 01:03:42 */
    public static String formatElapsed(long millis){
        // Example: 3723000 ms gives 3 s, 2 min and 1 h, so "01:02:03"; 62000 ms has no hours and
        // gives "01:02". Hours wrap at 24, so exactly one day gives "00:00".
        int seconds = (int) (millis / 1000) % 60;
        int minutes = (int) ((millis / (1000*60)) % 60);
        int hours   = (int) ((millis / (1000*60*60)) % 24);
        if(hours > 0){
            return String.format(Locale.US,"%02d:%02d:%02d", hours, minutes, seconds);
        }else{
           return String.format(Locale.US, "%02d:%02d", minutes, seconds);
        }

    }

    public static String formatCreatedOn(long time){
        // Input must be seconds, as no unit detection happens; the day is not zero-padded and the
        // zone is the formatter's default.
        Date date = new Date(time * 1000); // *1000 is to convert seconds to milliseconds
        return "Created on " + new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH).format(date);
    }

}
