/*
 * Names are trimmed, and an all-blank array gives empty text.
 */
package kd.imc.bdm.common.util;

/** Replacement of the base-data module (kd.imc.bdm): helpers for query text. */
public class DBUtils {
    /** The field names joined by commas, blanks left out. */
    public static String getQueryFields(String[] fields) {
        StringBuilder sb = new StringBuilder();
        for (String f : fields) {
            if (f == null || f.trim().isEmpty()) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(f.trim());
        }
        return sb.toString();
    }
}
