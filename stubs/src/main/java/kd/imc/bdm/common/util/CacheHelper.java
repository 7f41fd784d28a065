/*
 * Expired entries (one hour by default) are removed only when next read, and get then answers
 * null.
 */
package kd.imc.bdm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Replacement of the base-data module (kd.imc.bdm): an in-process key/value cache with expiry (seconds). */
public class CacheHelper {
    private static final int DEFAULT_SECONDS = 3600;
    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

    public static void put(String key, String value) { put(key, value, DEFAULT_SECONDS); }

    public static void put(String key, String value, int seconds) { CACHE.put(key, new Object[]{value, System.currentTimeMillis() + seconds * 1000L}); }

    public static String get(String key) {
        Object[] e = CACHE.get(key);
        if (e == null) return null;
        if ((Long) e[1] < System.currentTimeMillis()) {
            CACHE.remove(key);
            return null;
        }
        return (String) e[0];
    }

    public static void remove(String key) { CACHE.remove(key); }
}
