/*
 * Decides whether an invoice may be red-flushed or cancelled by looking for a relation from it to
 * an ar_finarbill record.
 */
package kd.imc.sim.common.helper;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 财务应收单关联校验
 */
public class FiArFinArBillHelper {

    private FiArFinArBillHelper() {
    }

    /**
     * 发票已被财务应收单引用（sim_bill_inv_relation 中 ttable 为 ar_finarbill 的关联）时不能红冲、作废，返回提示；可操作时返回空串
     *
     * @param operate 操作名称，为空时按“红冲或作废”提示
     */
    public static String isCanRedOrCancelNew(DynamicObject invoice, String operate) {
        // Matches relations whose source is this invoice's primary key and whose target table is
        // ar_finarbill, narrowed further by BillHelper.notCancelFilter().
        boolean referenced = QueryServiceHelper.exists("sim_bill_inv_relation", new QFilter("sbillid", "=", invoice.getPkValue())
                .and("ttable", "=", "ar_finarbill").and(BillHelper.notCancelFilter()).toArray());
        if (!referenced) {
            return "";
        }
        // A blank operate falls back to the generic wording; otherwise the caller's text goes into
        // the message as given.
        String op = StringUtils.isBlank(operate) ? ResManager.loadKDString("红冲或作废", "FiArFinArBillHelper_0", "imc-sim-common") : operate;
        return String.format(ResManager.loadKDString("发票“%1$s”已被财务应收单引用，不能%2$s。", "FiArFinArBillHelper_1", "imc-sim-common"),
                invoice.getString("invoiceno"), op);
    }
}
