/*
 * Loads the goods info records an organization may use whose name or number is in a given set, and
 * groups them by that field's value for bulk lookup.
 */
package kd.imc.sim.common.helper.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;

/**
 * 开票项（bdm_goods_info）按名称或编码批量查询
 */
public class GoodsInfoCacheHelper {

    /**
     * Only these fields are loaded, so the field passed in must be one of them for the grouping
     * below to read it.
     */
    private static final String FIELDS = "id,number,name,taxcode,specifications,unit,taxrate,simplename,policylogo,policycontants,zerotaxmark,unitprice,hsbz";

    private GoodsInfoCacheHelper() {
    }

    /**
     * @param field  匹配字段：name 或 number
     * @param values 要查的值
     * @return 值 -> 组织可用的开票项（同名可能多条）
     */
    public static Map<String, List<DynamicObject>> getGoodsInfoList(String field, long orgId, Set<String> values) {
        Map<String, List<DynamicObject>> result = new HashMap<>(values == null ? 0 : values.size());
        // A null or empty set returns an empty map without querying.
        if (values == null || values.isEmpty()) {
            return result;
        }
        DynamicObject[] goods = BusinessDataServiceHelper.load("bdm_goods_info", FIELDS,
                ImcBaseDataHelper.getGoodsInfoFilter(orgId).and(field, "in", values).toArray());
        for (DynamicObject good : goods) {
            // Groups by the loaded field value, so a value with no match has no key, and
            // same-named goods share a list, e.g. two goods named "A" give {"A": [g1, g2]}.
            result.computeIfAbsent(good.getString(field), k -> new ArrayList<>()).add(good);
        }
        return result;
    }
}
