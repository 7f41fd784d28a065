/*
 * Writes the amounts of a successfully issued invoice back to its source application bills.
 * Unwritten, non-cancelled relation rows are summed per source bill and flagged as written. Each
 * bill gets the sums added to its issued amount and tax, receives the invoice number and code, and
 * its state is set by whether the issued total reaches the bill amount.
 */
package kd.imc.sim.common.helper.issueinvoice.writeback;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.sim.common.helper.BillHelper;

/**
 * 发票开具后回写开票申请单：按关联关系累加已开金额、税额，全部开具时单据为已开票（综合状态 22），
 * 并写入发票号码
 */
public class IssuedInvoiceWriteBackHelper {

    private IssuedInvoiceWriteBackHelper() {
    }

    public static void writeBackIssueAmount2OriginBill(DynamicObject invoice) {
        // Only invoices whose issue status is ok are written back.
        if (!IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
            return;
        }
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_bill_inv_relation", "sbillid,amount,tax,writeback",
                new QFilter("tbillid", "=", invoice.getPkValue()).and(BillHelper.notCancelFilter()).toArray());
        Map<Object, BigDecimal[]> amounts = new HashMap<>();
        for (DynamicObject relation : relations) {
            // Rows already flagged are skipped, so calling this twice for one invoice does not add
            // its amounts again.
            if ("1".equals(relation.getString("writeback"))) {
                continue;
            }
            // Sums per source bill as [amount, tax], e.g. rows of 60/6 and 40/4 for one bill give
            // [100, 10].
            BigDecimal[] sum = amounts.computeIfAbsent(relation.get("sbillid"), k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            sum[0] = sum[0].add(relation.getBigDecimal("amount"));
            sum[1] = sum[1].add(relation.getBigDecimal("tax"));
            relation.set("writeback", "1");
        }
        // With nothing new to write back, nothing is loaded or saved and the relation flags stay
        // as they were.
        if (amounts.isEmpty()) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                "invoiceamount,totaltax,issuedamount,issuedtax,invoiceno,invoicecode,comprehensivestatus,confirmstate",
                new QFilter("id", "in", amounts.keySet()).toArray());
        for (DynamicObject bill : bills) {
            BigDecimal[] sum = amounts.get(bill.getPkValue());
            BigDecimal issued = bill.getBigDecimal("issuedamount").add(sum[0]);
            bill.set("issuedamount", issued);
            bill.set("issuedtax", bill.getBigDecimal("issuedtax").add(sum[1]));
            // Invoice number and code are overwritten with this invoice's, so a bill split over
            // several invoices keeps the latest one.
            bill.set("invoiceno", invoice.getString("invoiceno"));
            bill.set("invoicecode", invoice.getString("invoicecode"));
            // Compares absolute values so negative (red) bills work too, e.g. amount 100 with 60
            // issued gives confirmstate 1 and status 21, and 100 issued gives 2 and 22.
            boolean all = issued.abs().compareTo(bill.getBigDecimal("invoiceamount").abs()) >= 0;
            bill.set("confirmstate", all ? "2" : "1");
            bill.set("comprehensivestatus", all ? "22" : "21");
        }
        // Bills are saved before relations, and the writeback flags persist only with this second
        // save.
        SaveServiceHelper.save(bills);
        SaveServiceHelper.save(relations);
    }
}
