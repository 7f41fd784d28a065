/*
 * A reusable validator that rejects summary records whose month lies outside the previous and
 * current calendar months. Both the re-summary and the confirm operations use it. When the
 * bdm_lqpt flag sxcsbz is "1", every record passes.
 */
package kd.imc.sim.formplugin.lqpt.op;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;

public class SimLqptSummaryValidator extends AbstractValidator {

    @Override
    public void validate() {

        // The flag is checked once, before the loop, so when it is "1" no record is examined at
        // all.
        if ("1".equals(ImcConfigUtil.getValue("bdm_lqpt", "sxcsbz"))) return;
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(new Date());
        Date nextMonthFirstDay = DateUtils.addMonth(firstDateOfMonth, 1);
        Date preMonthFirstDay = DateUtils.addMonth(firstDateOfMonth, -1);
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject summary = dataEntity.getDataEntity();
            Date summaryMonth = summary.getDate("summarymonth");

            // summarymonth is compared as a full date. A value on the first day of the previous
            // month passes, while any value on or after the first day of the next month fails.
            if (summaryMonth.compareTo(nextMonthFirstDay) >= 0 || summaryMonth.compareTo(preMonthFirstDay) < 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("仅能操作本月和上个月的“汇总数据”。", "SimLqptSummaryValidator_0", "imc-sim-formplugin"));
            }
        }
    }

}
