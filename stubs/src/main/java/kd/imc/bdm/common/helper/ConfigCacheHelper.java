package kd.imc.bdm.common.helper;

import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;

/** Replacement of the base-data module (kd.imc.bdm): config values (imc_config type "config_cache") read through the in-process cache. */
public class ConfigCacheHelper {
    public static String getCacheValue(String key) {
        String cacheKey = "config_cache_" + key;
        String v = CacheHelper.get(cacheKey);
        if (v == null) {
            v = ImcConfigUtil.getValue("config_cache", key);
            if (v != null) CacheHelper.put(cacheKey, v, 300);
        }
        return v;
    }
}
