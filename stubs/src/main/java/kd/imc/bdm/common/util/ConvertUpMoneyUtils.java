/*
 * Rounds to cents half-up, then reads the yuan in four-digit groups from the right, each with its
 * 万/亿 suffix and 零 for inner zero gaps; 123.40 gives 壹佰贰拾叁圆肆角.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Replacement of the base-data module (kd.imc.bdm): amounts written in upper-case Chinese words (圆/角/分; callers add 整). */
public class ConvertUpMoneyUtils {
    private static final String DIGITS = "零壹贰叁肆伍陆柒捌玖";
    private static final String[] UNITS = {"", "拾", "佰", "仟"};
    private static final String[] SECTIONS = {"", "万", "亿", "万亿"};

    public static String toChinese(String amount) {
        BigDecimal v = new BigDecimal(amount.trim()).setScale(2, RoundingMode.HALF_UP);
        String sign = v.signum() < 0 ? "负" : "";
        v = v.abs();
        long yuan = v.longValue();
        int cents = v.subtract(BigDecimal.valueOf(yuan)).movePointRight(2).intValue();
        StringBuilder sb = new StringBuilder();
        if (yuan > 0) {
            int sec = 0;
            boolean zero = false;
            StringBuilder out = new StringBuilder();
            while (yuan > 0) {
                int part = (int) (yuan % 10000);
                yuan /= 10000;
                StringBuilder p = new StringBuilder();
                if (part > 0) {
                    boolean z = false;
                    for (int i = 3; i >= 0; i--) {
                        int d = part / (int) Math.pow(10, i) % 10;
                        if (d == 0) { z = p.length() > 0; continue; }
                        if (z) { p.append('零'); z = false; }
                        p.append(DIGITS.charAt(d)).append(UNITS[i]);
                    }
                    p.append(SECTIONS[sec]);
                    if (zero && out.length() > 0) p.append('零');
                    out.insert(0, p);
                    zero = part < 1000;
                } else if (out.length() > 0) {
                    zero = true;
                }
                sec++;
            }
            if (out.length() > 0 && out.charAt(out.length() - 1) == '零') out.setLength(out.length() - 1);
            sb.append(out).append('圆');
        }
        int jiao = cents / 10, fen = cents % 10;
        if (jiao == 0 && fen == 0) {
            if (sb.length() == 0) sb.append("零圆");
        } else {
            if (jiao > 0) sb.append(DIGITS.charAt(jiao)).append('角');
            else if (sb.length() > 0) sb.append('零');
            if (fen > 0) sb.append(DIGITS.charAt(fen)).append('分');
        }
        return sign + sb;
    }
}
