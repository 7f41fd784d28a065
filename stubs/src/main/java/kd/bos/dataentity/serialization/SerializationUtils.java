package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/** Stand-in of the host platform (kd.bos): JSON (de)serialization; records are written as their values. */
public class SerializationUtils {
    protected SerializationUtils() {
    }

    public static String toJsonString(Object o) {
        return JSON.toJSONString(plain(o), SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return json == null ? null : JSON.parseObject(json, type);
    }

    /** The value as it is written: a record as the map of its values, a stored reference as its id. */
    public static Object plain(Object o) {
        if (o instanceof DynamicObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            DynamicObject d = (DynamicObject) o;
            for (String k : d.values().keySet()) {
                Object v = d.values().get(k);
                m.put(k, v instanceof kd.bos.stub.MemStore.Ref ? ((kd.bos.stub.MemStore.Ref) v).id : plain(v));
            }
            return m;
        }
        if (o instanceof LocaleString) {
            return ((LocaleString) o).getLocaleValue();
        }
        if (o instanceof Collection || o instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            for (Object v : o instanceof Collection ? (Collection<?>) o : java.util.Arrays.asList((Object[]) o)) {
                l.add(plain(v));
            }
            return l;
        }
        if (o instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) o).forEach((k, v) -> m.put(k, plain(v)));
            return m;
        }
        return o;
    }
}
