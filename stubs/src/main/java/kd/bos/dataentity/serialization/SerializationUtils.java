package kd.bos.dataentity.serialization;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.BasedataProp;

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

    /** The value as it is written: a record or map as the JSON object of its values (a reference held as an id as
     * a JSON object of that id), lists and arrays as JSON arrays. */
    public static Object plain(Object o) {
        if (o instanceof DynamicObject) {
            Map<String, Object> m = new JSONObject(true);
            DynamicObject d = (DynamicObject) o;
            for (String k : d.values().keySet()) {
                Object v = d.values().get(k);
                boolean ref = v instanceof kd.bos.stub.MemStore.Ref;
                if (ref || v != null && !(v instanceof DynamicObject) && d.getDynamicObjectType().getProperty(k) instanceof BasedataProp) {
                    m.put(k, new JSONObject(true).fluentPut("id", ref ? ((kd.bos.stub.MemStore.Ref) v).id : v));
                } else {
                    m.put(k, plain(v));
                }
            }
            return m;
        }
        if (o instanceof LocaleString) {
            return ((LocaleString) o).getLocaleValue();
        }
        if (o instanceof Collection || o instanceof Object[]) {
            List<Object> l = new JSONArray();
            for (Object v : o instanceof Collection ? (Collection<?>) o : java.util.Arrays.asList((Object[]) o)) {
                l.add(plain(v));
            }
            return l;
        }
        if (o instanceof Map) {
            Map<String, Object> m = new JSONObject(true);
            ((Map<?, ?>) o).forEach((k, v) -> m.put(String.valueOf(k), plain(v)));
            return m;
        }
        return o;
    }
}
