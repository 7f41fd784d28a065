/*
 * Formats dates and parses date text in a set of fixed patterns. handleDate picks the candidate
 * patterns by text length and passes each one to stringToDate, which parses strictly and returns
 * null on failure.
 */
package kd.imc.sim.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * 日期工具
 */
public class DateUtils {

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd", "yyyy-MM", "yyyyMM"};

    private DateUtils() {
    }

    /** 按格式格式化，空日期返回空串 */
    public static String format(Date date, String pattern) {
        // A new formatter is built on each call, so no formatter instance is shared between calls.
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /** 按格式解析日期，空串或格式不符返回 null */
    private static Date stringToDate(String str, String pattern) {
        if (StringUtils.isBlank(str)) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // Strict parsing rejects out-of-range fields, such as month 13, instead of rolling them
        // over.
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
            // Only patterns as long as the text are tried, in array order: ten-character text
            // tries yyyy-MM-dd before yyyy/MM/dd. Text that fits no pattern length returns null.
            if (pattern.length() == s.length()) {
                Date date = stringToDate(s, pattern);
                if (date != null) {
                    return date;
                }
            }
        }
        return null;
    }

    /** 当前月往前推 months 个月的月份，yyyy-MM */
    public static String getminusMonths(int months) {
        // Moves the current moment back by months through the bdm DateUtils and keeps only the
        // year and month.
        return format(kd.imc.bdm.common.util.DateUtils.addMonth(new Date(), -months), "yyyy-MM");
    }
}
