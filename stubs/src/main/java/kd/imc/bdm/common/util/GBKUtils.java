/*
 * Cuts whole code points, never splitting a character's GBK bytes.
 */
package kd.imc.bdm.common.util;

import java.nio.charset.Charset;

/** Replacement of the base-data module (kd.imc.bdm): lengths and cuts of text counted in GBK bytes. */
public class GBKUtils {
    private static final Charset GBK = Charset.forName("GBK");

    public static Integer getGBKLength(String s) { return s == null ? 0 : s.getBytes(GBK).length; }

    /** The longest prefix of s whose GBK form has at most max bytes. */
    public static String cutGBKString(String s, int max) {
        if (s == null) return null;
        int len = 0;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            String c = new String(Character.toChars(cp));
            len += c.getBytes(GBK).length;
            if (len > max) break;
            sb.append(c);
            i += c.length();
        }
        return sb.toString();
    }
}
