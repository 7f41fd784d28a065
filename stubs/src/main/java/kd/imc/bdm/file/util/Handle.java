package kd.imc.bdm.file.util;

import java.util.Collection;
import java.util.Map;

/** Replacement of the base-data module (kd.imc.bdm): emptiness checks for imported values. */
public class Handle {
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence) {
            return o.toString().trim().isEmpty();
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        return o.getClass().isArray() && java.lang.reflect.Array.getLength(o) == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
