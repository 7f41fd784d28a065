package kd.imc.bdm.common.helper.statistic;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;

/** Replacement of the base-data module (kd.imc.bdm): daily statistics of automatic issuing (sim_bill_auto_statistic, one record per tax number, type and day). */
public class IssueStatisticHelper {
    /** Adds the counts to today's record of the tax number and type (run at once in this replacement). */
    public static void saveAutoIssueStatisticAsync(String taxNo, String taxName, String type, int total, int validated, int success) {
        Date today = DateUtils.trunc(new Date());
        DynamicObject s = BusinessDataServiceHelper.loadSingle("sim_bill_auto_statistic", "taxno,taxname,statistictype,createdate,totalsize,validatedsize,successsize",
                new QFilter("taxno", "=", taxNo).and("statistictype", "=", type).and("createdate", ">=", today).toArray());
        if (s == null) {
            s = BusinessDataServiceHelper.newDynamicObject("sim_bill_auto_statistic");
            s.set("taxno", taxNo);
            s.set("statistictype", type);
            s.set("createdate", new Date());
        }
        s.set("taxname", taxName);
        s.set("totalsize", s.getInt("totalsize") + total);
        s.set("validatedsize", s.getInt("validatedsize") + validated);
        s.set("successsize", s.getInt("successsize") + success);
        SaveServiceHelper.save(new DynamicObject[]{s});
    }
}
