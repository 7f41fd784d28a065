/*
 * Records a failed automatic issue, keeping one row per order number in sim_issue_fail_record. An
 * existing row for the same orderno is loaded and overwritten with the latest invoice, device,
 * type and error, while failcount keeps counting across failures.
 */
package kd.imc.sim.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.GBKUtils;

/**
 * 自动开票失败记录（sim_issue_fail_record），同一流水号只保留一条最新记录
 */
public class IssueInvoiceFailHelper {

    private IssueInvoiceFailHelper() {
    }

    public static void createFailAutoIssueRecord(DynamicObject invoice, String errorMsg, String errorCode) {
        String orderNo = invoice.getString("orderno");
        // The field list must include failcount, since the increment below reads it from the
        // loaded row.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("sim_issue_fail_record",
                "orderno,invoiceid,salertaxno,jqbh,invoicetype,errorcode,errormsg,failtime,failcount",
                new QFilter("orderno", "=", orderNo).toArray());
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject("sim_issue_fail_record");
            record.set("orderno", orderNo);
        }
        record.set("invoiceid", invoice.getPkValue());
        record.set("salertaxno", invoice.getString("salertaxno"));
        record.set("jqbh", invoice.getString("jqbh"));
        record.set("invoicetype", invoice.getString("invoicetype"));
        record.set("errorcode", errorCode);
        // errorMsg is cut so the stored message never exceeds 255 GBK bytes.
        record.set("errormsg", GBKUtils.cutGBKString(errorMsg, 255));
        record.set("failtime", new Date());
        // Adds one to the stored count, so repeated failures of one order add up on a single row.
        record.set("failcount", record.getInt("failcount") + 1);
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
