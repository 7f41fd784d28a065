package kd.imc.bdm.common.constant.table;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Replacement of the base-data module (kd.imc.bdm): invoice request bill (sim_original_bill) constants. */
public class OriginalBillConstant {
    /** billsourcetype values of special bills: "B" red-flush, "C" invalidation, "D" re-issue ("A" is a normal bill). */
    public static final String[] SPECIAL_SOURCE_TYPES = {"B", "C", "D"};

    /** Special-type entries of the bill, and the special type (E..) that uses each. */
    private static final Map<String, String[]> SPECIAL_ENTRIES = new LinkedHashMap<>();

    static {
        SPECIAL_ENTRIES.put("travelers", new String[]{"E09"});
        SPECIAL_ENTRIES.put("estatesales", new String[]{"E05", "E06"});
        SPECIAL_ENTRIES.put("freights", new String[]{"E04"});
    }

    public static boolean isSpecialSourcType(Object billSourceType) {
        if (billSourceType == null) {
            return false;
        }
        for (String t : SPECIAL_SOURCE_TYPES) {
            if (t.equals(billSourceType.toString())) {
                return true;
            }
        }
        return false;
    }

    /** Entries that a bill of this special type does not use (left out when loading it). */
    public static String[] getSpecialRemoveKey(String specialType) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, String[]> e : SPECIAL_ENTRIES.entrySet()) {
            if (!java.util.Arrays.asList(e.getValue()).contains(specialType)) {
                keys.add(e.getKey());
            }
        }
        return keys.toArray(new String[0]);
    }
}
