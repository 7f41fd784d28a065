/*
 * Adds red confirmation creation to the matching handler. After super.handleMatchBills,
 * createRedConfirms groups each match bill's unpushed subentries by original invoice id and loads
 * those invoices. It skips any invoice for which InvoiceUtils.isAllEInvoice is false and reuses an
 * existing confirmation with the same bill number and original invoice number. Otherwise it builds
 * a confirmation with formatRedConfirm, trims it to the matched amounts with limitToMatched, and
 * saves it. handleRedConfirms receives the match bills and the resulting list; here it only logs.
 * withoutRedConfirm, ids and reload are static helpers over these lists.
 */
package kd.imc.sim.schedule.issue.autoissue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * 负数开票申请单自动处理（下推类型 10）：匹配蓝票后，对匹配到的数电蓝票按匹配金额生成红字确认单
 */
public class BillAutoCreateRedConfirmHandler extends BillAutoMatchHandler {

    /** 红字确认单来源：匹配单生成 */
    public static final String SOURCE_MATCH = "2";

    @Override
    protected void handleMatchBills(List<DynamicObject> matchBills) {
        // Matching runs first, so the subentries read below already hold their match results.
        super.handleMatchBills(matchBills);
        handleRedConfirms(matchBills, createRedConfirms(matchBills));
    }

    /**
     * 每张匹配单、每张数电蓝票一张红字确认单，明细取匹配金额（取负）；已生成过的直接取回
     */
    protected List<DynamicObject> createRedConfirms(List<DynamicObject> matchBills) {
        List<DynamicObject> redConfirms = new ArrayList<>();
        for (DynamicObject matchBill : matchBills) {
            Map<Long, List<DynamicObject>> invoiceSubs = new LinkedHashMap<>();
            for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
                for (DynamicObject sub : item.getDynamicObjectCollection("subentryentity")) {
                    // Subentries with pushstatus "1" or without an original invoice id are
                    // skipped.
                    if (!"1".equals(sub.getString("pushstatus")) && sub.getLong("oriinvoiceid") != 0L) {
                        // The LinkedHashMap keeps invoices in first-seen order. Several subentries
                        // for the same invoice collect in one list.
                        invoiceSubs.computeIfAbsent(sub.getLong("oriinvoiceid"), k -> new ArrayList<>()).add(sub);
                    }
                }
            }
            if (invoiceSubs.isEmpty()) {
                // A match bill with no candidate subentries causes no invoice load.
                continue;
            }
            // All properties of each blue invoice are loaded before it is passed to
            // formatRedConfirm.
            DynamicObject[] blues = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                    new QFilter("id", "in", invoiceSubs.keySet()).toArray());
            for (DynamicObject blue : blues) {
                if (!InvoiceUtils.isAllEInvoice(blue.getString("invoicetype"))) {
                    continue;
                }
                DynamicObject exist = BusinessDataServiceHelper.loadSingle(RedConfirmBillHelper.ENTITY,
                        new QFilter("billno", "=", matchBill.getString("billno")).and("originalinvoiceno", "=", blue.getString("invoiceno")).toArray());
                if (exist != null) {
                    redConfirms.add(exist);
                    continue;
                }
                // A non-null getRedReason() takes priority; otherwise the match bill's own
                // redreason is used.
                String reason = getRedReason() == null ? matchBill.getString("redreason") : getRedReason();
                DynamicObject redConfirm = RedConfirmBillHelper.formatRedConfirm(matchBill.getString("billno"), UUID.next(), reason, blue, null);
                limitToMatched(redConfirm, invoiceSubs.get(blue.getLong("id")));
                redConfirm.set("source", SOURCE_MATCH);
                // A failed save is only logged. The confirmation is left out of the result, and
                // the loop goes on with the next invoice.
                OperationResult result = OperationServiceHelper.executeOperate("save", RedConfirmBillHelper.ENTITY, new DynamicObject[]{redConfirm}, null);
                if (result.isSuccess()) {
                    redConfirms.add(redConfirm);
                } else {
                    LOGGER.info(String.format("匹配单[%s]生成红字确认单失败：%s", matchBill.getString("billno"), OperationConstant.getErrorMsg(result)));
                }
            }
        }
        return redConfirms;
    }

    /** 确认单明细只保留匹配到的蓝票行，金额税额取匹配值（负数），数量按金额比例折算 */
    private static void limitToMatched(DynamicObject redConfirm, List<DynamicObject> subs) {
        // Sums matched amount and tax per original item id. For example, two subentries for item 7
        // with amounts 30 and 20 give 50.
        Map<Long, BigDecimal[]> matched = new HashMap<>();
        for (DynamicObject sub : subs) {
            BigDecimal[] v = matched.computeIfAbsent(sub.getLong("oriitemid"), k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            v[0] = v[0].add(sub.getBigDecimal("oriitemamount"));
            v[1] = v[1].add(sub.getBigDecimal("oriitemtax"));
        }
        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        // The loop runs over a copy, so removing items from the collection does not disturb
        // iteration.
        for (DynamicObject item : new ArrayList<>(items)) {
            BigDecimal[] v = matched.get(item.getLong("originalinvoiceitemid"));
            if (v == null) {
                // Items with no matched amount are removed from the confirmation.
                items.remove(item);
                continue;
            }
            BigDecimal fullAmount = item.getBigDecimal("amount");
            // Quantity is scaled by matched over full amount. For example, num 10, amount 200 and
            // matched 50 give 10 × −50 / 200 = −2.5, rounded HALF_UP to 8 places. The step is
            // skipped when amount or num is zero, which avoids dividing by zero and leaves num
            // unchanged.
            if (fullAmount.signum() != 0 && item.getBigDecimal("num").signum() != 0) {
                item.set("num", item.getBigDecimal("num").multiply(v[0].negate()).divide(fullAmount, 8, RoundingMode.HALF_UP));
            }
            // Matched values are negated, so amount 50 and tax 6.5 become −50, −6.5 and taxamount
            // −56.5.
            item.set("amount", v[0].negate());
            item.set("tax", v[1].negate());
            item.set("taxamount", v[0].add(v[1]).negate());
            amount = amount.add(v[0]);
            tax = tax.add(v[1]);
        }
        // Header totals are the negated sums of the items that were kept.
        redConfirm.set("invoiceamount", amount.negate());
        redConfirm.set("totaltax", tax.negate());
        redConfirm.set("totalamount", amount.add(tax).negate());
    }

    /** 确认单生成后的处理：本类型只生成，记录生成结果 */
    protected void handleRedConfirms(List<DynamicObject> matchBills, List<DynamicObject> redConfirms) {
        // Logs the orderno of every confirmation, including reused ones.
        LOGGER.info("自动开票生成红字确认单:" + redConfirms.stream().map(r -> r.getString("orderno")).collect(Collectors.joining(",")));
    }

    /** 未生成红字确认单（非数电蓝票）的匹配单 */
    protected static List<DynamicObject> withoutRedConfirm(List<DynamicObject> matchBills, List<DynamicObject> redConfirms) {
        // A match bill is kept when no confirmation carries its billno. This works because
        // createRedConfirms both creates and looks up confirmations by the match bill's number.
        List<String> billNos = redConfirms.stream().map(r -> r.getString("billno")).collect(Collectors.toList());
        return matchBills.stream().filter(m -> !billNos.contains(m.getString("billno"))).collect(Collectors.toList());
    }

    static Object[] ids(List<DynamicObject> objects) {
        return objects.stream().map(DynamicObject::getPkValue).toArray();
    }

    static List<DynamicObject> reload(String entity, List<DynamicObject> objects) {
        // An empty input returns a new list without querying. Otherwise the result of
        // Arrays.asList is fixed-size and holds all properties.
        return objects.isEmpty() ? new ArrayList<>() : Arrays.asList(BusinessDataServiceHelper.load(entity,
                PropertieUtil.getAllPropertiesSplitByComma(entity, true), new QFilter("id", "in", ids(objects)).toArray()));
    }
}
