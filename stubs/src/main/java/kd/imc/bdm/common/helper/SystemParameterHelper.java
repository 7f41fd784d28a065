package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Replacement of the base-data module (kd.imc.bdm): application parameters per org, kept in the store as
 * imc_sys_param records (app "bdm"/"sim"/"invsm", org id, paramkey, paramvalue); an org without its own value
 * uses the record with org 0, then the built-in default.
 */
public class SystemParameterHelper {
    private static final Map<String, Object> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put("mail_attachement_size", 10);
        DEFAULTS.put("async_bill_count", 50);
        DEFAULTS.put("async_bill_item_count", 1000);
        DEFAULTS.put("negativebilldiff", BigDecimal.ZERO);
    }

    private static Object get(String app, long orgId, String key) {
        for (long org : new long[]{orgId, 0L}) {
            DynamicObject p = QueryServiceHelper.queryOne("imc_sys_param", "paramvalue",
                    new QFilter("app", "=", app).and("org", "=", org).and("paramkey", "=", key).toArray());
            if (p != null && p.get("paramvalue") != null) return p.get("paramvalue");
        }
        return DEFAULTS.get(key);
    }

    private static boolean bool(Object v) { return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString())); }

    public static String getBdmParameter(long orgId, String key) { Object v = get("bdm", orgId, key); return v == null ? null : v.toString(); }

    public static boolean getBdmParameterBoolean(long orgId, String key) { return bool(get("bdm", orgId, key)); }

    public static boolean getSimParameterBoolean(long orgId, String key) { return bool(get("sim", orgId, key)); }

    public static BigDecimal getSimParameterBigDecimal(long orgId, String key) {
        Object v = get("sim", orgId, key);
        return v == null || v.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
    }

    public static Integer getSimParameterInteger(long orgId, String key) {
        Object v = get("sim", orgId, key);
        return v == null || v.toString().trim().isEmpty() ? null : Integer.valueOf(v.toString().trim());
    }

    /** An invsm parameter; numeric text comes back as Integer. */
    public static Object getInvsmParameterValue(long orgId, String key) {
        Object v = get("invsm", orgId, key);
        if (v instanceof String && ((String) v).trim().matches("-?\\d+")) return Integer.valueOf(((String) v).trim());
        return v;
    }
}
