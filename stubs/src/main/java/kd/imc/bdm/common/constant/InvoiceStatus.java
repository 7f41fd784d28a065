package kd.imc.bdm.common.constant;

import java.util.Arrays;

/** Replacement of the base-data module (kd.imc.bdm): invoice statuses ("0" normal, "1" fully red-flushed, "2" partly red-flushed). */
public class InvoiceStatus {
    public static final String NORMAL = "0";
    public static final String RED = "1";
    public static final String PART_RED = "2";
    /** Statuses in which an invoice still counts as normal (including partly red-flushed). */
    public static final String[] NormalStatusArray = {NORMAL, PART_RED};

    public static boolean isNormalInvIncludePartRed(String status) {
        return Arrays.asList(NormalStatusArray).contains(status);
    }
}
