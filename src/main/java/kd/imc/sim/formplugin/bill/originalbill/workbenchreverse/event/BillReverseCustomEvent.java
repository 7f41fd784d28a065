/*
 * Carries out the submit step of the void or red-flush workbench. The operation key and invoice
 * ids come from the page cache that BillReverseCommonCustomEvent's init fills. A void marks every
 * chosen invoice as voided. A red flush uses createRedInvoice to build one negative pending
 * invoice per blue invoice, saves them and sends them for issuing. In both cases releaseBills then
 * retires the bill-to-invoice relations and returns their amounts to the source bills, and the ids
 * of any red invoices go back to the control.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.event;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginSelectInvoiceControl;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillWorkbenchCacheHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillIssueResultTabCustomEvent;

/**
 * 作废/红冲步骤（reverseBill/submit）：作废把发票置为作废，红冲为每张蓝票生成全额（部分红冲的取剩余）红字待开发票并提交开票；
 * 两者都撤销单据与原发票的关系并把金额退回单据可开余额
 */
public class BillReverseCustomEvent extends AbstractBillWorkbenchCustomEvent {

    /** 作废 */
    private static final String VOID_STATUS = "6";

    @Override
    protected void handle(AbstractFormPlugin plugin, String event, JSONObject args) {
        // Only reverseBill/submit is expected here; any other event is reported through unknown.
        if (!"reverseBill/submit".equals(event)) {
            unknown(plugin, event);
        }
        String operateKey = getPageCacheVal(plugin, BillReverseCommonCustomEvent.OPERATE_KEY);
        List<Long> invoiceIds = AllEBillWorkbenchCacheHelper.getCacheInvoiceIdList(plugin, BillReverseCommonCustomEvent.INVOICE_IDS);
        DynamicObject[] invoices = BillIssueResultTabCustomEvent.getInvObjsByInvId(invoiceIds);
        // An empty cached id list, or ids that load no invoices, stops the step before any data
        // changes.
        if (invoices.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择发票。", "BillReverseCustomEvent_0", "imc-sim-formplugin"));
        }
        List<Object> redIds = new ArrayList<>();
        // Every invoice is checked inside the loop and all are saved only afterwards, so one
        // invoice that is not normal aborts the void with nothing saved.
        if (OriginSelectInvoiceControl.isInvalidOperation(operateKey)) {
            for (DynamicObject invoice : invoices) {
                if (!InvoiceStatus.NORMAL.equals(invoice.getString("invoicestatus"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("发票“%s”不是正常状态，不能作废。", "BillReverseCustomEvent_1",
                            "imc-sim-formplugin"), invoice.getString("invoiceno")));
                }
                invoice.set("invoicestatus", VOID_STATUS);
                invoice.set("invalidtime", new Date());
            }
            ImcSaveServiceHelper.update(invoices);
        } else if (OriginSelectInvoiceControl.isRedOperation(operateKey)) {
            List<DynamicObject> reds = new ArrayList<>(invoices.length);
            for (DynamicObject invoice : invoices) {
                // Normal and partially flushed invoices may be flushed; a fully flushed one throws
                // before any red invoice is saved.
                if (!InvoiceStatus.isNormalInvIncludePartRed(invoice.getString("invoicestatus"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("发票“%s”已红冲，不能再红冲。", "BillReverseCustomEvent_2",
                            "imc-sim-formplugin"), invoice.getString("invoiceno")));
                }
                reds.add(createRedInvoice(invoice, args.getString("redreason")));
            }
            // Red invoices are saved before they are submitted to the queue, so the issuing side
            // can load them by id.
            ImcSaveServiceHelper.save(reds);
            IssueInvoiceMqHelper.submitInvoice2MQ(reds.toArray(new DynamicObject[0]));
            reds.forEach(red -> redIds.add(red.getPkValue()));
        } else {
            unknown(plugin, event + ":" + operateKey);
        }
        // Runs after both branches, so voided and red-flushed invoices alike free their bill
        // amounts for reissue.
        releaseBills(invoiceIds);
        Map<String, Object> data = new HashMap<>(4);
        data.put("operateKey", operateKey);
        // Stays empty for a void.
        data.put("redInvoiceIds", redIds);
        updateCustomControl(plugin, data, event);
    }

    /** 全额红字待开发票：明细数量、金额、税额取负；部分红冲的蓝票只取剩余可红冲的金额、税额、数量 */
    private static DynamicObject createRedInvoice(DynamicObject blue, String redReason) {
        DynamicObject red = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        // The red invoice starts as a copy of the blue one. It then gets a fresh id, issue type
        // "1", no issue status, references to the blue code, number and issue time, and a blank
        // code, number and time of its own.
        DynamicObjectUtil.copyDynamicObject(blue, red, false, true, true);
        red.set("id", DBServiceHelper.genGlobalLongId());
        red.set("issuetype", "1");
        red.set("issuestatus", IssueStatusEnum.none.getCode());
        red.set("blueinvoicecode", blue.getString("invoicecode"));
        red.set("blueinvoiceno", blue.getString("invoiceno"));
        red.set("originalissuetime", blue.get("issuetime"));
        red.set("redreason", redReason);
        red.set("invoicecode", "");
        red.set("invoiceno", "");
        red.set("issuetime", null);
        boolean partRed = InvoiceStatus.PART_RED.equals(blue.getString("invoicestatus"));
        // Full-flush case: the head totals are the blue totals negated.
        for (String field : new String[]{"invoiceamount", "totaltax", "totalamount"}) {
            red.set(field, blue.getBigDecimal(field).negate());
        }
        // Partial case: the head totals come from the blue invoice's remaining flushable amount
        // and tax. For example, remainredamount 40 and canredtaxamount 5.2 give invoiceamount -40,
        // totaltax -5.2 and totalamount -45.2.
        if (partRed) {
            red.set("invoiceamount", blue.getBigDecimal("remainredamount").negate());
            red.set("totaltax", blue.getBigDecimal("canredtaxamount").negate());
            red.set("totalamount", red.getBigDecimal("invoiceamount").add(red.getBigDecimal("totaltax")));
            // Entries with nothing left to flush are dropped, so the red invoice carries only
            // lines that can still be reversed.
            red.getDynamicObjectCollection("items").removeIf(item -> item.getBigDecimal("itemremainredamount").signum() == 0);
        }
        for (DynamicObject item : red.getDynamicObjectCollection("items")) {
            // Every entry gets a new global id.
            item.set("id", DBServiceHelper.genGlobalLongId());
            if (partRed) {
                // Partial case: an entry with 2 units, 40 amount and 5.2 tax remaining gets
                // taxamount 45.2, and the loop below turns these into -2, -40, -5.2 and -45.2.
                item.set("num", item.getBigDecimal("itemremainrednum"));
                item.set("amount", item.getBigDecimal("itemremainredamount"));
                item.set("tax", item.getBigDecimal("itemremainredtax"));
                item.set("taxamount", item.getBigDecimal("amount").add(item.getBigDecimal("tax")));
            }
            // Negation comes last so that both cases share it; in the full case the blue entry
            // values are simply sign-flipped.
            for (String field : new String[]{"num", "amount", "tax", "taxamount"}) {
                item.set(field, item.getBigDecimal(field).negate());
            }
        }
        return red;
    }

    /**
     * 撤销单据与这些发票的关系，并把关系上的金额、税额、数量退回单据明细的可开余额，重算已申请金额与申请状态
     */
    static void releaseBills(List<Long> invoiceIds) {
        // Loads only relations that point to one of these invoices and are not yet deleted, so a
        // second call for the same invoices finds nothing and returns early.
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_bill_inv_relation", "sbillid,sdetailid,amount,tax,num,isdelete",
                new QFilter("tbillid", "in", invoiceIds).and("isdelete", "!=", "Y").toArray());
        if (relations.length == 0) {
            return;
        }
        List<Object> billIds = new ArrayList<>();
        for (DynamicObject relation : relations) {
            billIds.add(relation.get("sbillid"));
            // Relations are soft-deleted by flag rather than removed, and they are saved together
            // with the bills at the end.
            relation.set("isdelete", "Y");
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                "hsbz,totalamount,invoiceamount,confirmamount,confirmstate,sim_original_bill_item.remainvalidamount,"
                        + "sim_original_bill_item.remainvalidtax,sim_original_bill_item.remainvalidnum", new QFilter("id", "in", billIds).toArray());
        for (DynamicObject bill : bills) {
            // hsbz "1" marks a tax-inclusive bill, so the returned amount includes tax: amount 100
            // and tax 13 give back 113, and otherwise back is 100.
            boolean hs = "1".equals(bill.getString("hsbz"));
            BigDecimal confirm = bill.getBigDecimal("confirmamount");
            for (DynamicObject relation : relations) {
                // Each bill scans all loaded relations and handles only its own, so several
                // relations on one bill each subtract from confirm.
                if (relation.getLong("sbillid") != bill.getLong("id")) {
                    continue;
                }
                BigDecimal tax = relation.getBigDecimal("tax");
                BigDecimal back = hs ? relation.getBigDecimal("amount").add(tax) : relation.getBigDecimal("amount");
                confirm = confirm.subtract(back);
                for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                    // The returned amount, tax and quantity go back to the single bill entry that
                    // the relation points to.
                    if (item.getLong("id") == relation.getLong("sdetailid")) {
                        item.set("remainvalidamount", item.getBigDecimal("remainvalidamount").add(back));
                        item.set("remainvalidtax", item.getBigDecimal("remainvalidtax").add(tax));
                        item.set("remainvalidnum", item.getBigDecimal("remainvalidnum").add(relation.getBigDecimal("num")));
                    }
                }
            }
            bill.set("confirmamount", confirm);
            // Example: confirmamount 113 minus back 113 leaves 0, giving state "0"; any non-zero
            // remainder, including a negative one, gives "1".
            bill.set("confirmstate", confirm.signum() == 0 ? "0" : "1");
        }
        // Relations are saved before the bills.
        ImcSaveServiceHelper.update(relations);
        ImcSaveServiceHelper.update(bills);
    }
}
