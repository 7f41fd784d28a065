/*
 * Calendar-based date helpers in the default time zone, and most answer null for a null date.
 * handleDate tries its patterns in order with strict parsing and takes the first that consumes the
 * whole text. compare and timeDifferenceDay work on midnights, so 23:00 to 01:00 the next day
 * counts as one day.
 */
package kd.imc.bdm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Replacement of the base-data module (kd.imc.bdm): date arithmetic and formatting. */
public class DateUtils {
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd", "yyyy-MM", "yyyyMM"};

    private static Date add(Date d, int field, int n) {
        if (d == null) return null;
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(field, n);
        return c.getTime();
    }

    public static Date addDay(Date d, int n) { return add(d, Calendar.DATE, n); }

    public static Date addMinute(Date d, int n) { return add(d, Calendar.MINUTE, n); }

    public static Date addMonth(Date d, int n) { return add(d, Calendar.MONTH, n); }

    public static int compare(Date a, Date b) { return trunc(a).compareTo(trunc(b)); }

    public static String format(Date d) { return format(d, "yyyy-MM-dd"); }

    public static String format(Date d, String pattern) { return d == null ? null : new SimpleDateFormat(pattern).format(d); }

    public static String dateFormatStringToString(String s, String from, String to) { return format(stringToDate(s, from), to); }

    public static Date trunc(Date d) {
        if (d == null) return null;
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date getDayStart(Date d) { return trunc(d); }

    public static Date getFirstDateOfMonth(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(trunc(d));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Date getLastDateOfMonth(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(getFirstDateOfMonth(d));
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    /** The month n months before now, as yyyyMM. */
    public static String getminusMonths(int n) { return format(addMonth(new Date(), -n), "yyyyMM"); }

    /** Parses a date string in any of the usual layouts; null when blank or not a date. */
    public static Date handleDate(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        String t = s.trim();
        for (String p : PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(p);
            f.setLenient(false);
            java.text.ParsePosition pos = new java.text.ParsePosition(0);
            Date d = f.parse(t, pos);
            if (d != null && pos.getIndex() == t.length()) return d;
        }
        return null;
    }

    public static Date stringToDate(String s, String pattern) {
        if (s == null || s.isEmpty()) return null;
        try { return new SimpleDateFormat(pattern).parse(s); } catch (ParseException e) { throw new IllegalArgumentException(e); }
    }

    /** Milliseconds from a to b (positive when b is later). */
    public static long timeDifference(Date a, Date b) { return b.getTime() - a.getTime(); }

    /** Whole days from a to b. */
    public static int timeDifferenceDay(Date a, Date b) { return (int) ((trunc(b).getTime() - trunc(a).getTime()) / 86400000L); }
}
