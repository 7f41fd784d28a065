/*
 * Turns matched match bills into pending red invoices. batchMatchBillRed skips match bills that
 * are not successfully matched, groups the unpushed match sub-entries by the blue invoice they
 * point at, and creates one red invoice per blue invoice through createRedInvoice. It marks those
 * sub-entries as pushed and records a relation from each sub-entry to its red invoice. Red
 * invoices, relations and match bills are saved at the end in that order, and then the combined
 * status of the source bills is recomputed. Errors are added to the OperationResult per match bill
 * and do not stop the batch.
 */
package kd.imc.sim.formplugin.match;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;
import kd.imc.sim.common.model.invoice.IssueTypeEnum;

/**
 * 匹配单红冲：按匹配到的蓝票逐张生成待开红票，回写匹配明细推送状态并记录匹配单-红票关系
 */
public class MatchBillRedHelper {

    /**
     * These are the fields the incoming match bills must carry, including the sub-entry blue
     * invoice and row ids, amounts, taxes and push status.
     */
    public static final String SELECT_FIELD = String.join(",", "id", "billno", "org", "matchstatus", "matchtarget", "redreason",
            "pushdownstatus", "jqbh", "sim_original_bill_item.id", "sim_original_bill_item.amount",
            "sim_original_bill_item.subentryentity.id", "sim_original_bill_item.subentryentity.oriinvoiceid",
            "sim_original_bill_item.subentryentity.oriitemid", "sim_original_bill_item.subentryentity.oriitemamount",
            "sim_original_bill_item.subentryentity.oriitemtax", "sim_original_bill_item.subentryentity.pushstatus",
            "sim_original_bill_item.subentryentity.infocode");

    /**
     * @param matchBills     匹配单
     * @param redInvoiceList 收集生成的红票
     * @param redReason      红冲原因，为空取匹配单上的红冲原因
     * @param operationResult 记录失败信息
     * @param checkOnly      只校验不生成
     */
    public void batchMatchBillRed(DynamicObject[] matchBills, List<DynamicObject> redInvoiceList, String redReason,
                                  OperationResult operationResult, boolean checkOnly) {
        // This collects the match bills whose sub-entries were changed, which are saved later.
        List<DynamicObject> changed = new ArrayList<>(matchBills.length);
        // This collects the relation rows that link each pushed sub-entry to its red invoice.
        List<DynamicObject> relations = new ArrayList<>(16);
        for (DynamicObject matchBill : matchBills) {
            String status = matchBill.getString("matchstatus");
            // Only fully or partially successful matches can be reversed; other match bills get an
            // error and are skipped.
            if (!MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(status)
                    && !MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(status)) {
                addError(operationResult, matchBill, String.format(ResManager.loadKDString("匹配单“%s”未匹配到蓝票，不能红冲。",
                        "MatchBillRedHelper_0", "imc-sim-formplugin"), matchBill.getString("billno")));
                continue;
            }
            // 按蓝票分组未推送的匹配明细
            Map<Long, List<DynamicObject>> invoiceSubs = new LinkedHashMap<>(8);
            for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
                for (DynamicObject sub : item.getDynamicObjectCollection("subentryentity")) {
                    // Sub-entries that are already pushed, or that have no blue invoice id, are
                    // left out. The LinkedHashMap keeps first-seen order, so red invoices follow
                    // the item order.
                    if (!"1".equals(sub.getString("pushstatus")) && sub.getLong("oriinvoiceid") != 0L) {
                        invoiceSubs.computeIfAbsent(sub.getLong("oriinvoiceid"), k -> new ArrayList<>()).add(sub);
                    }
                }
            }
            // A match bill whose sub-entries are all pushed, or all lack a blue invoice, is
            // reported and skipped.
            if (invoiceSubs.isEmpty()) {
                addError(operationResult, matchBill, String.format(ResManager.loadKDString("匹配单“%s”没有待红冲的蓝票。",
                        "MatchBillRedHelper_1", "imc-sim-formplugin"), matchBill.getString("billno")));
                continue;
            }
            // In check-only mode, the errors above are recorded but nothing is loaded, created or
            // saved, and redInvoiceList is not touched.
            if (checkOnly) {
                continue;
            }
            // The blue invoices are loaded with every property, because createRedInvoice copies
            // the whole blue invoice into the red one.
            DynamicObject[] blues = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                    new QFilter("id", "in", invoiceSubs.keySet()).toArray());
            // Ids are primary keys, so toMap cannot hit a duplicate key here.
            Map<Long, DynamicObject> blueMap = Arrays.stream(blues).collect(Collectors.toMap(b -> b.getLong("id"), b -> b));
            // A red reason passed in applies to every match bill; otherwise each bill's own reason
            // is used.
            String reason = StringUtils.isBlank(redReason) ? matchBill.getString("redreason") : redReason;
            for (Map.Entry<Long, List<DynamicObject>> entry : invoiceSubs.entrySet()) {
                DynamicObject blue = blueMap.get(entry.getKey());
                // If the blue invoice no longer exists, its sub-entries stay unpushed, and the
                // other blue invoices of the same match bill are still processed.
                if (blue == null) {
                    addError(operationResult, matchBill, String.format(ResManager.loadKDString("匹配单“%s”匹配的蓝票已不存在。",
                            "MatchBillRedHelper_2", "imc-sim-formplugin"), matchBill.getString("billno")));
                    continue;
                }
                // One red invoice covers all the sub-entries that point at the same blue invoice,
                // even across different match bill items.
                DynamicObject red = createRedInvoice(blue, entry.getValue(), reason, matchBill);
                redInvoiceList.add(red);
                for (DynamicObject sub : entry.getValue()) {
                    // Marking the sub-entry as pushed means a later run's grouping skips it, which
                    // stops the same slice from being reversed twice.
                    sub.set("pushstatus", "1");
                    DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_match_inv_relation");
                    relation.set("sbillid", matchBill.getPkValue());
                    relation.set("ssubdetailid", sub.getPkValue());
                    relation.set("tbillid", red.getPkValue());
                    relation.set("ttable", "sim_vatinvoice");
                    relations.add(relation);
                }
            }
            // This is called only after this bill's sub-entries are marked, so it works on the
            // updated push statuses.
            NegativeBillMatchHelper.changePushStatus(matchBill);
            // A match bill counts as changed even if every blue invoice was missing, so it is
            // still saved and its status recomputed.
            changed.add(matchBill);
        }
        // This checks the whole list, including any entries the caller added before, so those are
        // saved together with the new red invoices.
        if (!redInvoiceList.isEmpty()) {
            ImcSaveServiceHelper.save(redInvoiceList);
            // Relations are saved after the red invoices they point to; their target ids were
            // fixed in createRedInvoice.
            ImcSaveServiceHelper.save(relations);
        }
        if (!changed.isEmpty()) {
            ImcSaveServiceHelper.save(changed);
            // Combined status is recomputed from the in-memory match bills, whose newly pushed
            // sub-entries can move the source bills to "21" or "22".
            BillComprehensiveStatusHelper statusHelper = new BillComprehensiveStatusHelper();
            changed.forEach(statusHelper::setBillComprehensiveStatusByMatchBill);
        }
    }

    /** 以蓝票为模板生成红票，明细取匹配到的金额（取负） */
    private DynamicObject createRedInvoice(DynamicObject blue, List<DynamicObject> subs, String reason, DynamicObject matchBill) {
        // A fresh sim_vatinvoice object is the target, into which the blue invoice is copied
        // before the red fields are set.
        DynamicObject red = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectUtil.copyDynamicObject(blue, red, false, true, true);
        // The new id is needed before the caller builds relations from the red invoice's primary
        // key.
        red.set("id", DBServiceHelper.genGlobalLongId());
        red.set("issuetype", String.valueOf(IssueTypeEnum.red.getValue()));
        // The blue code and number are stored both as the blue invoice and as the original
        // invoice.
        red.set("blueinvoicecode", blue.getString("invoicecode"));
        red.set("blueinvoiceno", blue.getString("invoiceno"));
        red.set("originalinvoicecode", blue.getString("invoicecode"));
        red.set("originalinvoiceno", blue.getString("invoiceno"));
        red.set("originalissuetime", blue.get("issuetime"));
        red.set("invoicecode", "");
        red.set("invoiceno", "");
        red.set("issuetime", null);
        red.set("orderno", UUID.next());
        red.set("issuestatus", IssueStatusEnum.none.getCode());
        // The red invoice starts with an empty invoice status and occupy status "0".
        red.set("invoicestatus", "");
        red.set("occupystatus", "0");
        red.set("redreason", reason);
        // The red invoice takes the match bill's number, so all red invoices from one match bill
        // share it.
        red.set("billno", matchBill.getString("billno"));
        // Blue rows are indexed by id; if ids repeat, the first row is kept.
        Map<Long, DynamicObject> blueItems = blue.getDynamicObjectCollection("items").stream()
                .collect(Collectors.toMap(i -> i.getLong("id"), i -> i, (a, b) -> a));
        DynamicObjectCollection items = red.getDynamicObjectCollection("items");
        // The copied blue rows are removed, so the red invoice holds only one row per matched
        // slice.
        items.clear();
        BigDecimal amount = BigDecimal.ZERO, tax = BigDecimal.ZERO;
        int seq = 1;
        for (DynamicObject sub : subs) {
            // If the sub-entry's row id is not on the blue invoice, the red row gets only seq and
            // the negated amounts, with no goods fields, quantity or link to the original row.
            DynamicObject blueItem = blueItems.get(sub.getLong("oriitemid"));
            DynamicObject item = items.addNew();
            if (blueItem != null) {
                for (String key : new String[]{"goodsname", "goodscode", "specification", "unit", "taxrate", "unitprice", "rowtype", "zzstsgl", "policylogo"}) {
                    item.set(key, blueItem.get(key));
                }
                BigDecimal blueAmount = blueItem.getBigDecimal("amount");
                // The quantity is scaled by the matched share of the row amount. For example, blue
                // quantity 10, amount 1000 and matched 250 give 10 × 250 / 1000 = 2.5, stored as
                // -2.50000000. A zero amount or quantity skips this step, which avoids dividing by
                // zero and leaves the quantity unset.
                if (blueAmount.signum() != 0 && blueItem.getBigDecimal("num").signum() != 0) {
                    item.set("num", blueItem.getBigDecimal("num").multiply(sub.getBigDecimal("oriitemamount"))
                            .divide(blueAmount, 8, RoundingMode.HALF_UP).negate());
                }
                item.set("originalinvoiceitemid", blueItem.getPkValue());
            }
            item.set("seq", seq++);
            // Red rows carry the matched amounts with the sign flipped, and the blue row amounts
            // are not used.
            item.set("amount", sub.getBigDecimal("oriitemamount").negate());
            item.set("tax", sub.getBigDecimal("oriitemtax").negate());
            // The tax-inclusive amount is the sum of the two, negated; for example, 250 and 32.50
            // give -282.50.
            item.set("taxamount", sub.getBigDecimal("oriitemamount").add(sub.getBigDecimal("oriitemtax")).negate());
            // The totals are summed while still positive and negated once below, so the header
            // equals the sum of the rows.
            amount = amount.add(sub.getBigDecimal("oriitemamount"));
            tax = tax.add(sub.getBigDecimal("oriitemtax"));
        }
        red.set("invoiceamount", amount.negate());
        red.set("totaltax", tax.negate());
        red.set("totalamount", amount.add(tax).negate());
        return red;
    }

    private static void addError(OperationResult result, DynamicObject bill, String msg) {
        // Without an OperationResult, errors are dropped and the batch goes on silently.
        if (result != null) {
            result.addErrorInfo(new ValidationErrorInfo("", bill.getPkValue(), 0, 0, "match_red", "imc", msg, ErrorLevel.Error));
        }
    }
}
