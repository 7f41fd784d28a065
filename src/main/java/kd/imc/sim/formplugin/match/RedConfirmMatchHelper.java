/*
 * Picks red confirmation bills for a red original bill or match bill and spreads their amounts
 * onto the match bill's lines. matchRedConfirmBillFromOriginalBillOrMatchBill only selects
 * candidates and reports a status. updateMatchBillFromMatchDTO then drops unissued allocations and
 * frees confirmation bills that are no longer referenced. It writes new confirmsubentryentity
 * rows, marks the chosen bills occupied and calls countMatchBillAmountAndStatus to refresh the
 * header. matchRedConfirm chains the two for a batch and leaves saving the match bills to its
 * caller, while the confirmation bills' occupy flags are saved here straight away.
 */
package kd.imc.sim.formplugin.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmResponse;
import kd.imc.sim.formplugin.bill.matchbill.BillMatchDetailPlugin;

/**
 * 红字单据（原始单据或匹配单）匹配红字确认单：按匹配方案字段在已确认、未占用、未开具的确认单中凑足红字金额，
 * 匹配结果记在匹配单明细的确认单子分录（confirmsubentryentity）
 */
public class RedConfirmMatchHelper {

    private static final String ITEM = "sim_original_bill_item";
    private static final String CONFIRM_SUB = "confirmsubentryentity";
    /** 确认单子分录开具状态：0 已开具，1 未开具 */
    private static final String NOT_ISSUED = "1";
    /**
     * The same field list serves candidate selection, release and allocation. totalamount drives
     * selection, invoiceamount and totaltax drive allocation, and occupystatus is rewritten.
     */
    private static final String CONFIRM_FIELDS = "id,number,salertaxno,buyertaxno,invoiceamount,totaltax,totalamount,originalinvoiceno,"
            + "originalinvoicecode,confirmstatus,occupystatus,issuestatus";

    /**
     * 匹配方案 bdm_match_redconfirm 的 headfield（逗号分隔，单据与确认单同名字段须相同），默认按销方税号、购方税号匹配
     */
    public MatchRedConfirmResponse matchRedConfirmBillFromOriginalBillOrMatchBill(DynamicObject bill, DynamicObject config) {
        MatchRedConfirmResponse response = new MatchRedConfirmResponse();
        // Candidates need uploadstatus 1 and one of the two listed confirm statuses. They must
        // also not be occupied or issued, where 1 is the occupied or issued value.
        QFilter filter = new QFilter("uploadstatus", "=", "1")
                .and("confirmstatus", "in", new String[]{RedConfirmStatusEnum.NO_CONFIRM.getBillCode(), RedConfirmStatusEnum.ALL_CONFIRM.getBillCode()})
                .and("occupystatus", "!=", "1").and("issuestatus", "!=", "1");
        // With no config or a blank headfield, candidates are narrowed by seller and buyer tax
        // numbers only.
        String headField = config == null || StringUtils.isBlank(config.getString("headfield")) ? "salertaxno,buyertaxno" : config.getString("headfield");
        for (String field : headField.split(",")) {
            Object value = bill.get(field.trim());
            // Reference fields are matched on their primary key.
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            // A null or empty value adds no condition, so that field does not restrict the
            // candidates.
            if (value != null && !"".equals(value)) {
                filter.and(field.trim(), "=", value);
            }
        }
        // Loading oldest first means earlier confirmation bills are consumed before newer ones.
        DynamicObject[] confirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", CONFIRM_FIELDS, filter.toArray(), "createtime asc");
        BigDecimal remain = unmatchedTotal(bill);
        List<DynamicObject> chosen = new ArrayList<>(4);
        // This is a greedy fit: a bill is taken only if its absolute total fits in what is still
        // unmatched. Example: with 1000 remaining and candidates of 600, 500 and 300 in creation
        // order, it takes 600 (400 left), skips 500 and takes 300 (100 left), which gives partial
        // success.
        for (DynamicObject confirm : confirms) {
            BigDecimal total = confirm.getBigDecimal("totalamount").abs();
            // Zero-total bills are skipped. Once the remainder reaches zero, every later bill is
            // skipped but the loop keeps running.
            if (remain.signum() > 0 && total.signum() > 0 && total.compareTo(remain) <= 0) {
                chosen.add(confirm);
                remain = remain.subtract(total);
            }
        }
        response.getDto().setRedConfirmBills(chosen);
        String status;
        // Choosing no bill is reported as failure even when earlier subentries had already reduced
        // the remainder to zero.
        if (chosen.isEmpty()) {
            status = MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode();
        } else if (remain.signum() <= 0) {
            status = MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode();
        } else {
            status = MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode();
        }
        response.getDto().setMatchStatusCode(status);
        return response;
    }

    /** 单据未被确认单匹配的价税合计（绝对值） */
    private BigDecimal unmatchedTotal(DynamicObject bill) {
        // Match bills are measured by applytotalamount and other bills by totalamount. Taking the
        // absolute value lets negative red totals compare with positive confirmation totals.
        // Example: a total of -1130 with existing subentries of 500 + 65 leaves 565 to match.
        BigDecimal total = bill.getBigDecimal("sim_match_bill".equals(bill.getDataEntityType().getName()) ? "applytotalamount" : "totalamount").abs();
        for (DynamicObject item : bill.getDynamicObjectCollection(ITEM)) {
            for (DynamicObject sub : item.getDynamicObjectCollection(CONFIRM_SUB)) {
                // Every existing subentry reduces the remainder, whether issued or not.
                total = total.subtract(sub.getBigDecimal("confirmoriitemamount").add(sub.getBigDecimal("confirmoriitemtax")));
            }
        }
        return total;
    }

    /** 由原始（合并）单据与确认单匹配结果生成匹配单 */
    public DynamicObject createMatchBillFromOriginalBill(DynamicObject bill, MatchRedConfirmResponse.MatchDTO dto) {
        // Builds the match bill from the original bill under a fresh match batch, then applies the
        // chosen confirmation bills to it.
        DynamicObject matchBill = MinusBillMatchHelper.createMatchBillByOriginalBill(bill, BillMatchDetailPlugin.createMatchBatch());
        updateMatchBillFromMatchDTO(matchBill, dto);
        return matchBill;
    }

    /**
     * 把匹配到的确认单金额依次分摊到匹配单明细（未开具的旧分摊先清掉），占用确认单并重算匹配金额与状态
     */
    public void updateMatchBillFromMatchDTO(DynamicObject matchBill, MatchRedConfirmResponse.MatchDTO dto) {
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection(ITEM);
        // Collects the confirmation bills behind unissued subentries, which are removed below.
        // Issued subentries ("0") are kept.
        Set<Long> released = new HashSet<>(4);
        for (DynamicObject item : items) {
            for (DynamicObject sub : item.getDynamicObjectCollection(CONFIRM_SUB)) {
                if (!"0".equals(sub.getString("confirmissuestatus"))) {
                    released.add(sub.getLong("redconfirmpk"));
                }
            }
            item.getDynamicObjectCollection(CONFIRM_SUB).removeIf(sub -> !"0".equals(sub.getString("confirmissuestatus")));
        }
        // A bill still referenced by a kept issued subentry stays occupied, so it is taken back
        // out of the release set.
        for (DynamicObject item : items) {
            item.getDynamicObjectCollection(CONFIRM_SUB).forEach(sub -> released.remove(sub.getLong("redconfirmpk")));
        }
        if (!released.isEmpty()) {
            DynamicObject[] olds = BusinessDataServiceHelper.load("sim_red_confirm_bill", CONFIRM_FIELDS, new QFilter("id", "in", released).toArray());
            for (DynamicObject old : olds) {
                old.set("occupystatus", "0");
            }
            // Released bills are saved at once with occupystatus 0.
            ImcSaveServiceHelper.update(olds);
        }
        // The row cursor is shared across all chosen bills, so each bill continues filling from
        // the row where the previous one stopped.
        int index = 0;
        for (DynamicObject confirm : dto.getRedConfirmBills()) {
            BigDecimal amount = confirm.getBigDecimal("invoiceamount").abs(), tax = confirm.getBigDecimal("totaltax").abs();
            while ((amount.signum() > 0 || tax.signum() > 0) && index < items.size()) {
                DynamicObject item = items.get(index);
                // A row's capacity is its absolute amount minus the amounts already allocated to
                // it, including subentries added earlier in this loop.
                BigDecimal itemRemain = item.getBigDecimal("amount").abs().subtract(sum(item, "confirmoriitemamount"));
                if (itemRemain.signum() <= 0) {
                    index++;
                    continue;
                }
                // The final row, or any row that can absorb the rest, takes all the remaining
                // amount and tax. Other rows take their capacity and a pro-rated tax. Example: a
                // bill of 150 / 19.5 over two empty rows of 100 gives row one 100 and 19.5*100/150
                // = 13.00, then row two 50 and 6.50.
                boolean last = index == items.size() - 1 || amount.compareTo(itemRemain) <= 0;
                BigDecimal takeAmount = last ? amount : itemRemain;
                // The division only runs when last is false, which needs amount above itemRemain,
                // so it never divides by zero.
                BigDecimal takeTax = last ? tax : tax.multiply(takeAmount).divide(amount, 2, java.math.RoundingMode.HALF_UP);
                DynamicObject sub = item.getDynamicObjectCollection(CONFIRM_SUB).addNew();
                sub.set("redconfirmpk", confirm.getPkValue());
                sub.set("infocode", confirm.getString("number"));
                sub.set("confirmoriitemamount", takeAmount);
                sub.set("confirmoriitemtax", takeTax);
                sub.set("confirmissuestatus", NOT_ISSUED);
                amount = amount.subtract(takeAmount);
                tax = tax.subtract(takeTax);
            }
            // The bill is marked occupied even if the rows ran out before its amount was fully
            // spread.
            confirm.set("occupystatus", "1");
        }
        if (!dto.getRedConfirmBills().isEmpty()) {
            ImcSaveServiceHelper.update(dto.getRedConfirmBills().toArray(new DynamicObject[0]));
        }
        // Totals and statuses are recomputed from all subentries, including kept issued ones.
        countMatchBillAmountAndStatus(matchBill);
        matchBill.set("matchtime", MinusBillMatchHelper.getMatchTime());
    }

    /**
     * Sums one field across a row's confirmation subentries; a row with none gives zero.
     */
    private static BigDecimal sum(DynamicObject item, String field) {
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject sub : item.getDynamicObjectCollection(CONFIRM_SUB)) {
            total = total.add(sub.getBigDecimal(field));
        }
        return total;
    }

    /**
     * 按确认单子分录重算匹配金额（取负）、匹配张数、明细与表头匹配状态
     */
    public void countMatchBillAmountAndStatus(DynamicObject matchBill) {
        BigDecimal amount = BigDecimal.ZERO, tax = BigDecimal.ZERO;
        Set<Long> confirmIds = new HashSet<>(4);
        Set<String> statusSet = new HashSet<>(4);
        for (DynamicObject item : matchBill.getDynamicObjectCollection(ITEM)) {
            BigDecimal itemAmount = sum(item, "confirmoriitemamount");
            amount = amount.add(itemAmount);
            tax = tax.add(sum(item, "confirmoriitemtax"));
            item.getDynamicObjectCollection(CONFIRM_SUB).forEach(sub -> confirmIds.add(sub.getLong("redconfirmpk")));
            String status;
            if (item.getDynamicObjectCollection(CONFIRM_SUB).isEmpty()) {
                status = MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode();
            } else if (itemAmount.compareTo(item.getBigDecimal("amount").abs()) >= 0) {
                status = MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode();
            } else {
                status = MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode();
            }
            item.set("itemmatchstatus", status);
            statusSet.add(status);
        }
        // Matched totals are stored negative, the sign of a red bill.
        matchBill.set("matchamount", amount.negate());
        matchBill.set("matchtax", tax.negate());
        matchBill.set("matchtotalamount", amount.add(tax).negate());
        // Counts distinct confirmation bills across all rows, not subentries.
        matchBill.set("matchinvoicenum", confirmIds.size());
        // When every row shares one status, the header takes it. Mixed statuses, or a bill with no
        // rows, give partial success.
        matchBill.set("matchstatus", statusSet.size() == 1 ? statusSet.iterator().next()
                : MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
    }

    /**
     * 异步任务：按匹配单上的确认单匹配方案匹配确认单，匹配到（全部或部分）时写入匹配单，目标记为确认单（1）；调用方保存匹配单
     */
    public void matchRedConfirm(List<DynamicObject> matchBills) {
        for (DynamicObject matchBill : matchBills) {
            Object configValue = matchBill.get("matchconfig");
            // matchconfig may hold a loaded object or just an id, and an id loads the
            // bdm_match_redconfirm record. A null config falls back to tax-number matching.
            DynamicObject config = configValue instanceof DynamicObject ? (DynamicObject) configValue
                    : configValue == null ? null : BusinessDataServiceHelper.loadSingle(DynamicObjectUtil.getDynamicObjectLongValue(configValue),
                    "bdm_match_redconfirm");
            MatchRedConfirmResponse response = matchRedConfirmBillFromOriginalBillOrMatchBill(matchBill, config);
            String status = response.getDto().getMatchStatusCode();
            if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(status)
                    || MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(status)) {
                updateMatchBillFromMatchDTO(matchBill, response.getDto());
                matchBill.set("matchtarget", "1");
            } else {
                matchBill.set("matchstatus", status);
            }
        }
    }
}
