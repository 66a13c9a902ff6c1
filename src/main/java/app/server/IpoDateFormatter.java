/*
 * Turns slash-separated strings whose first fields are year, month and day into short display
 * labels: month-and-day, year-and-month, or a weekday name. The English branch takes month names
 * from a fixed three-letter table. Other languages join the numbers with localized unit strings
 * from the app resources. Weekday names always come from resources, through a Calendar lookup.
 */
package app.server;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;

import java.util.Calendar;

public class IpoDateFormatter {

    /**
     * Maps 1 to 12 onto English abbreviations. Any other value yields an empty string, so an
     * out-of-range month prints as just the day and a space.
     */
    private static String monthAbbreviation(int month) {
        switch (month) {
            case 1: return "Jan";
            case 2: return "Feb";
            case 3: return "Mar";
            case 4: return "Apr";
            case 5: return "May";
            case 6: return "Jun";
            case 7: return "Jul";
            case 8: return "Aug";
            case 9: return "Sep";
            case 10: return "Oct";
            case 11: return "Nov";
            case 12: return "Dec";
            default: return "";
        }
    }

    /** Convert "yyyy/MM/dd" to localized month+day string. */
    public static String formatIpoMonthDay(String dateString) {
        // Only the second and third fields are read, so "x/03/05" gives month 3 and day 5.
        // Integer.valueOf drops leading zeros, so the English result is "5 Mar". Fewer than three
        // fields throws ArrayIndexOutOfBoundsException, and a non-numeric field throws
        // NumberFormatException.
        String[] parts = dateString.split("/");
        int month = Integer.valueOf(parts[1]);
        int day = Integer.valueOf(parts[2]);
        if (MQS.isLanguage("en")) {
            return day + " " + monthAbbreviation(month);
        } else {
            return month + MQS.appResources.getString(R.string.ipo_month)
                    + day + MQS.appResources.getString(R.string.ipo_day);
        }
    }

    /** Convert "yyyy/MM/dd" to weekday string. */
    public static String weekdayName(String dateString) {
        String[] parts = dateString.split("/");
        int year = Integer.valueOf(parts[0]);
        int month = Integer.valueOf(parts[1]);
        int day = Integer.valueOf(parts[2]);
        // Calendar.getInstance starts from the current moment. Only year, month and day are
        // overwritten, and MONTH is zero-based, hence month - 1. DAY_OF_WEEK then runs from 1 for
        // Sunday to 7 for Saturday, matching the cases below.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case 1: return MQS.appResources.getString(R.string.weekday_sunday);
            case 2: return MQS.appResources.getString(R.string.weekday_monday);
            case 3: return MQS.appResources.getString(R.string.weekday_tuesday);
            case 4: return MQS.appResources.getString(R.string.weekday_wednesday);
            case 5: return MQS.appResources.getString(R.string.weekday_thurday);
            case 6: return MQS.appResources.getString(R.string.weekday_friday);
            case 7: return MQS.appResources.getString(R.string.weekday_saturday);
            default: return "";
        }
    }

    /** Convert "yyyy/MM/..." to localized year+month string. */
    public static String formatIpoYearMonth(String dateString) {
        // Only the first two fields are used, so the string may stop after the month. In English
        // the month abbreviation comes first, then a space and the year.
        String[] parts = dateString.split("/");
        int year = Integer.valueOf(parts[0]);
        int month = Integer.valueOf(parts[1]);
        if (MQS.isLanguage("en")) {
            return monthAbbreviation(month) + " " + year;
        } else {
            return year + MQS.appResources.getString(R.string.ipo_year)
                    + month + MQS.appResources.getString(R.string.ipo_month);
        }
    }
}
