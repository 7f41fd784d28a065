/*
 * Converts a bean to a map by writing it to fastjson text and parsing it back, so its serialised
 * properties become the keys.
 */
package kd.imc.sim.common.utils;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 对象转换
 */
public class BeanUtil {

    private BeanUtil() {
    }

    /** 按属性把对象转为 Map（嵌套对象转为 Map/List） */
    public static Map<String, Object> objectToMap(Object bean) {
        if (bean == null) {
            // A null bean yields an empty, modifiable JSONObject rather than null.
            return new JSONObject();
        }
        return JSON.parseObject(JSON.toJSONString(bean));
    }
}
