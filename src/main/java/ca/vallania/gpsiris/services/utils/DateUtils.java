/*
 * Converts between Date and the text forms exchanged with the server. Dates are formatted with a
 * given pattern or the outgoing one. parseString accepts either a \/Date(...)\/ timestamp or a UTC
 * string in FromServerStringFormat, and returns null for null, empty, "null" or unparsable input.
 */
package ca.vallania.gpsiris.services.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    public static String SimpleStringFormat = "yyy-MM-dd, HH:mm";

    /**
     * The trailing 'Z' is quoted, so it is matched as a literal; the parser reads the time in UTC,
     * the zone that 'Z' designates.
     */
    public static String FromServerStringFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static String ToServerStringFormat = "yyyy-MM-dd HH:mm:ss";

    /**
     * The formatter gets no zone, so output uses the device's default time zone and locale; a null
     * date yields null.
     */
    public static String dateToString(Date date, String format) {
        if(date != null) {
            SimpleDateFormat formatter = new SimpleDateFormat(format);
            return formatter.format(date);
        }
        else {
            return null;
        }
    }

    public static String dateToString(Date date) {
        return dateToString(date, ToServerStringFormat);
    }

    public static Date parseString(String dateString) {
        return parseString(dateString, true);
    }

    public static Date parseString(String dateString, Boolean convertToLocalTimeZone) {
        if(dateString == null || dateString.isEmpty() || dateString.equals("null")) {
            return null;
        }
        else {
            // Try to detect the format:
            // \/Date(...)\/
            if(dateString.contains("Date")) {
                // Drops everything before the first digit and from ')' on, then cuts at the first
                // '+' or '-': "/Date(1500000000000+0100)/" gives 1500000000000, and the zone
                // suffix is discarded.
                String timestamp = dateString.replaceFirst("\\D+([^\\)]+).+", "$1").split("[\\-\\+]")[0];
                long result = Long.parseLong(timestamp);

                if(convertToLocalTimeZone) {
                    // Convert to local time zone:
                    TimeZone tz = TimeZone.getDefault();
                    // Offset of the default zone at that instant, daylight saving included; in a
                    // zone at UTC-5 it is -18000000 ms, so the resulting Date's UTC fields read as
                    // local clock time.
                    int offset = tz.getOffset(result);

                    result += offset;
                }

                return new Date(result);
            }
            else {
                // This branch ignores convertToLocalTimeZone, and the Date returned is the instant
                // the UTC string names.
                SimpleDateFormat dateFormat = new SimpleDateFormat(FromServerStringFormat);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                try {
                    return dateFormat.parse(dateString);
                } catch (ParseException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
    }
}
