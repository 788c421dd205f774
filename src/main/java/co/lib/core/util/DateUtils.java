package co.lib.core.util;

// Date helpers: whether two date strings stand for the same instant.

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static boolean isUpToDate(String a, String b, String pattern) {
        if (a == null || b == null) {
            return false;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            Date first = format.parse(a);
            Date second = format.parse(b);
            return first.getTime() == second.getTime();
        } catch (ParseException | IllegalArgumentException e) {
            return a.equals(b);
        }
    }
}
