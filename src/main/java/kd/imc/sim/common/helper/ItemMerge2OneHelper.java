/*
 * Handles invoices whose mergelable marks them as merged into one line by quantity.
 * checkRelateOriginalBillInvoicesIsWait crosses the sim_bill_inv_relation table twice: first from
 * the selected invoices to their source bills, then back to every invoice of those bills. It
 * reports whether any of those invoices lie outside the selection and whether any failed to issue.
 * dealOriginalBillNumDifference takes the same invoice-to-bill step for merged invoices only,
 * zeroes the leftover quantity on fully used bill items, and saves the bills. Both methods skip
 * cancelled relations through BillHelper.notCancelFilter.
 */
package kd.imc.sim.common.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.CheckBillRelateInvoiceVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 单据明细按数量合并为一行开票（发票 mergelable 为 1）：数量尾差处理、回退时关联待开记录的检查
 */
public class ItemMerge2OneHelper {

    /** 按数量合并为一行的标记 */
    public static final String MERGE_2_ONE_BY_NUM = "1";

    private static final String RELATION = "sim_bill_inv_relation";
    private static final String INVOICE = "sim_vatinvoice";

    private ItemMerge2OneHelper() {
    }

    /** 该发票是否按数量合并为一行生成，需要额外处理数量 */
    public static boolean isNeedNumExtraDeal(String mergeLable) {
        // The value is trimmed before comparing, so " 1 " also counts. Null gives false rather
        // than throwing.
        return mergeLable != null && MERGE_2_ONE_BY_NUM.equals(mergeLable.trim());
    }

    /**
     * 所选待开记录关联的单据，是否还关联了所选之外的待开记录，以及这些记录中是否有开票失败的
     */
    public static CheckBillRelateInvoiceVo checkRelateOriginalBillInvoicesIsWait(Object[] invoicePks) {
        CheckBillRelateInvoiceVo result = new CheckBillRelateInvoiceVo();
        // Ids are turned into strings so that they compare equal to the relation's tbillid values,
        // whatever boxed type those come back as; the check further down applies String.valueOf
        // the same way.
        Set<Object> selected = Arrays.stream(invoicePks).map(String::valueOf).collect(Collectors.toSet());
        Set<Object> billIds = QueryServiceHelper.query(RELATION, "sbillid", new QFilter("tbillid", "in", invoicePks)
                .and("ttable", "=", INVOICE).and(BillHelper.notCancelFilter()).toArray())
                .stream().map(r -> r.get("sbillid")).collect(Collectors.toSet());
        // With no linked bills there is nothing to report, and the result goes back with its
        // default flags.
        if (billIds.isEmpty()) {
            return result;
        }
        // Second hop: every non-cancelled invoice of those bills, which includes the selected
        // invoices themselves.
        Set<Object> invoiceIds = QueryServiceHelper.query(RELATION, "tbillid", new QFilter("sbillid", "in", billIds)
                .and("ttable", "=", INVOICE).and(BillHelper.notCancelFilter()).toArray())
                .stream().map(r -> r.get("tbillid")).collect(Collectors.toSet());
        // Example: the selection is {1,2} and the bills link to invoices {1,2,3}; 3 is not
        // selected, so the flag is true.
        result.setContainOtherInvoice(invoiceIds.stream().anyMatch(id -> !selected.contains(String.valueOf(id))));
        // Checks the issue status of every linked invoice, selected or not.
        result.setIssueFailedExist(!QueryServiceHelper.query(INVOICE, "id", new QFilter("id", "in", invoiceIds)
                .and("issuestatus", "=", IssueStatusEnum.failed.getCode()).toArray()).isEmpty());
        return result;
    }

    /**
     * 按数量合并为一行后，单据明细按比例分摊的数量会有尾差：金额已全部占用的明细，剩余可开数量归零
     */
    public static void dealOriginalBillNumDifference(DynamicObject[] invoices) {
        // Only invoices whose mergelable passes isNeedNumExtraDeal are handled; the others are
        // ignored.
        List<Object> mergeIds = Arrays.stream(invoices).filter(inv -> isNeedNumExtraDeal(inv.getString("mergelable")))
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
        if (mergeIds.isEmpty()) {
            return;
        }
        Set<Object> billIds = new HashSet<>();
        QueryServiceHelper.query(RELATION, "sbillid", new QFilter("tbillid", "in", mergeIds).and("ttable", "=", INVOICE)
                .and(BillHelper.notCancelFilter()).toArray()).forEach(r -> billIds.add(r.get("sbillid")));
        if (billIds.isEmpty()) {
            return;
        }
        // Loads only the two item fields that are read and written below.
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                "sim_original_bill_item.remainvalidamount,sim_original_bill_item.remainvalidnum", new QFilter("id", "in", billIds).toArray());
        for (DynamicObject bill : bills) {
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                // A zero remaining amount means the item's amount is fully used, so any remaining
                // quantity left over from proportional splitting is a rounding tail. For example,
                // amount 0 with quantity 0.0001 becomes amount 0 with quantity 0.
                if (item.getBigDecimal("remainvalidamount").signum() == 0) {
                    item.set("remainvalidnum", java.math.BigDecimal.ZERO);
                }
            }
        }
        // Saves every loaded bill, including bills where no item changed.
        ImcSaveServiceHelper.update(bills);
    }
}
