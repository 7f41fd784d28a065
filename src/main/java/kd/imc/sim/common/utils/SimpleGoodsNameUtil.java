/*
 * Removes a leading "*short name*" prefix from an invoice item's goods name, and keeps the short
 * name only when the item has none yet.
 */
package kd.imc.sim.common.utils;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 商品名称的简称前缀（形如“*简称*名称”）处理
 */
public class SimpleGoodsNameUtil {

    private SimpleGoodsNameUtil() {
    }

    /** 去掉商品名称前的“*简称*”，简称记入 goodssimplename（原为空时） */
    public static void handlerSimpleGoodsName(DynamicObject item) {
        String goodsName = item.getString("goodsname");
        if (StringUtils.isBlank(goodsName) || !goodsName.startsWith("*")) {
            return;
        }
        // The search starts after the opening star. Example: "*A*B" gives end 2, short name "A"
        // and goods name "B". Without a closing star, nothing changes.
        int end = goodsName.indexOf('*', 1);
        if (end < 0) {
            return;
        }
        if (StringUtils.isBlank(item.getString("goodssimplename"))) {
            item.set("goodssimplename", goodsName.substring(1, end));
        }
        item.set("goodsname", goodsName.substring(end + 1));
    }
}
