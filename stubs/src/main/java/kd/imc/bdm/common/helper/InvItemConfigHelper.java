package kd.imc.bdm.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Replacement of the base-data module (kd.imc.bdm): the org's goods-code settings (bdm_inv_item_setting: org, bustype, enable) as bustype -> enable. */
public class InvItemConfigHelper {
    public static Map<String, Object> getInvItemConfig(long orgId) {
        Map<String, Object> map = new HashMap<>();
        for (DynamicObject o : QueryServiceHelper.query("bdm_inv_item_setting", "bustype,enable", new QFilter("org", "=", orgId).toArray())) {
            map.put(o.getString("bustype"), o.getBoolean("enable"));
        }
        return map;
    }
}
