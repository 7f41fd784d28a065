/*
 * Each call queries imc_config. An enum lookup falls back to its default when no row exists, and
 * list values become ordered sets without blanks or duplicates.
 */
package kd.imc.bdm.common.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;

/**
 * Replacement of the base-data module (kd.imc.bdm): the configuration table of the invoicing apps, kept in the store
 * as imc_config records (configtype, configkey, configvalue).
 */
public class ImcConfigUtil {
    /** All keys of a config type. */
    public static Map<String, String> getValue(String type) {
        Map<String, String> map = new LinkedHashMap<>();
        for (DynamicObject o : QueryServiceHelper.query("imc_config", "configkey,configvalue", new QFilter("configtype", "=", type).toArray())) {
            map.put(o.getString("configkey"), o.getString("configvalue"));
        }
        return map;
    }

    public static String getValue(String type, String key) {
        DynamicObject o = QueryServiceHelper.queryOne("imc_config", "configvalue", new QFilter("configtype", "=", type).and("configkey", "=", key).toArray());
        return o == null ? null : o.getString("configvalue");
    }

    public static String getValue(CacheKeyEnum key) {
        String v = getValue(key.getConfigType(), key.getConfigKey());
        return v == null ? key.getDefaultValue() : v;
    }

    /** The first non-blank value in the map among the keys. */
    public static String getValue(Map<String, String> map, String... keys) {
        for (String k : keys) {
            if (map != null && StringUtils.isNotBlank(map.get(k))) return map.get(k);
        }
        return null;
    }

    /** A comma-separated config value as a set. */
    public static Set<String> getConfigStringArray(String type, String key) {
        String v = getValue(type, key);
        Set<String> set = new LinkedHashSet<>();
        if (StringUtils.isNotBlank(v)) Arrays.stream(v.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(set::add);
        return set;
    }
}
