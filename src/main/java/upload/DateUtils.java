/*
 * Converts server timestamps into a display string or an age in seconds; both public methods go
 * through parse, which turns a null or unparsable string into null, so callers return "" or 0
 * instead of throwing.
 */
package upload;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the server sends them ("yyyy-MM-dd HH:mm:ss").
 */
public class DateUtils {

    private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // "dd.MM.yyyy HH:mm"; "" for no date
    public static String formatDate(String serverDate) {
        Date date = parse(serverDate);
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(date);
    }

    // seconds from the date until now; 0 for no date
    public static long secondsSince(String serverDate) {
        Date date = parse(serverDate);
        if (date == null) {
            return 0;
        }
        // A future date gives a negative value, and the division truncates, so 1999 ms gives 1.
        return (System.currentTimeMillis() - date.getTime()) / 1000;
    }

    private static Date parse(String serverDate) {
        if (serverDate == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(SERVER_FORMAT, Locale.US).parse(serverDate);
        } catch (ParseException e) {
            return null;
        }
    }
}
