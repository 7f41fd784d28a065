/*
 * Resolves drawer, payee and reviewer for a bill from the strategy tied to its machine number,
 * keeping the bill's own value wherever the strategy gives a blank.
 */
package kd.imc.sim.common.helper;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.model.DrawerInfo;

/**
 * 开票申请单切换机器编号时重新取开票人、收款人、复核人：按组织与设备的开票人策略，
 * 策略没有给出的沿用单据上的值
 */
public class DrawerStrategyWithFilterHelper {

    private DrawerStrategyWithFilterHelper() {
    }

    public static DrawerInfo getOriginalBillDrawerStrategy(Object jqbh, DynamicObject bill) {
        // jqbh is passed on as text, or null when absent. A null strategy result becomes an empty
        // DrawerInfo, so all three values then come from the bill.
        DrawerInfo info = DrawerStrategyHelper.getOriginalBillDrawerStrategy(jqbh == null ? null : jqbh.toString(), bill);
        if (info == null) {
            info = new DrawerInfo();
        }
        info.setDrawer(StringUtils.defaultIfBlank(info.getDrawer(), bill.getString("drawer")));
        info.setPayee(StringUtils.defaultIfBlank(info.getPayee(), bill.getString("payee")));
        info.setReviewer(StringUtils.defaultIfBlank(info.getReviewer(), bill.getString("reviewer")));
        return info;
    }
}
