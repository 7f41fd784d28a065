package kd.imc.sim.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * 日期工具
 */
public class DateUtils {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd", "yyyy-MM", "yyyyMM"};

    private DateUtils() {
    }

    /** yyyy-MM-dd 格式化，空日期返回空串 */
    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    public static String format(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /** 按格式解析日期，空串或格式不符返回 null */
    public static Date stringToDate(String str, String pattern) {
        if (StringUtils.isBlank(str)) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setLenient(false);
        try {
            return sdf.parse(str.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** 识别常见格式（yyyy-MM-dd HH:mm:ss、yyyy-MM-dd、yyyyMMdd、yyyy-MM ...）解析日期 */
    public static Date handleDate(String str) {
        if (StringUtils.isBlank(str)) {
            return null;
        }
        String s = str.trim();
        for (String pattern : PATTERNS) {
            if (pattern.replace("'", "").length() == s.length()) {
                Date date = stringToDate(s, pattern);
                if (date != null) {
                    return date;
                }
            }
        }
        return null;
    }

    /** 日期字符串由一种格式转为另一种，无法解析时原样返回 */
    public static String dateFormatStringToString(String str, String fromPattern, String toPattern) {
        Date date = stringToDate(str, fromPattern);
        return date == null ? str : format(date, toPattern);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addMinute(Date date, int minutes) {
        return add(date, Calendar.MINUTE, minutes);
    }

    /** 当天零点 */
    public static Date trunc(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date getDayStart(Date date) {
        return trunc(date);
    }

    /** 当月第一天零点 */
    public static Date getFirstDateOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(trunc(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** 当月最后一天零点 */
    public static Date getLastDateOfMonth(Date date) {
        return addDay(addMonth(getFirstDateOfMonth(date), 1), -1);
    }

    /** 当前月往前推 months 个月的月份，yyyy-MM */
    public static String getminusMonths(int months) {
        return format(addMonth(new Date(), -months), "yyyy-MM");
    }

    /** 按天比较两个日期（忽略时分秒）：小于 -1，等于 0，大于 1 */
    public static int compare(Date d1, Date d2) {
        return Integer.signum(trunc(d1).compareTo(trunc(d2)));
    }

    /** 两个日期相差的天数（按自然日，end - start） */
    public static int timeDifferenceDay(Date start, Date end) {
        long diff = trunc(end).getTime() - trunc(start).getTime();
        return (int) Math.round(diff / (24D * 3600 * 1000));
    }

    /** 两个时间相差的毫秒数（end - start） */
    public static long timeDifference(Date start, Date end) {
        return end.getTime() - start.getTime();
    }
}
