/*
 * Matches negative bills against issued blue invoices. createMatchBillByOriginalBill turns a
 * merged negative bill into an unprocessed match bill. createMinusBillByMatchBill converts a match
 * bill into a MinusBillDTO holding only the amount still unmatched. match spreads that amount over
 * blue invoice rows and records each slice as a MatchInvoiceDTO, and updateMatchBill writes the
 * slices back as sub-entries and recomputes statuses and totals. Separately, saveCreateMatchBills
 * saves new match bills and relations and updates the source bills, and the last two methods
 * maintain occupy status and red confirmation details. usedItemAmount lives on the instance, so
 * calls to match on the same instance never hand out the same blue row amount twice.
 */
package kd.imc.sim.formplugin.match;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.minusbill.MatchBillRequest;
import kd.imc.sim.common.dto.minusbill.MatchInvoiceDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillItemDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;

/**
 * 负数单据匹配蓝票：构造负数信息、按匹配规则在蓝票明细中分摊金额、生成/更新匹配单并维护蓝票占用状态
 */
public class MinusBillMatchHelper {

    /** 可按蓝票匹配的特殊票种（普通发票） */
    public static final Set<String> normalSpecialTypeSet = new HashSet<>(Arrays.asList("00", ""));

    private static final String MATCH_BILL = "sim_match_bill";
    private static final String ITEM = "sim_original_bill_item";
    private static final String SUB = "subentryentity";

    /** 本次匹配中各蓝票明细已占用的金额（不含税），避免同一明细被重复分配 */
    private final Map<Long, BigDecimal> usedItemAmount = new HashMap<>(16);

    /** ISV 扩展字段：配置 sim_match_bill/isv_ext_field，逗号分隔，从蓝票带到匹配明细 */
    public List<String> getIsvExtFieldList() {
        // The setting is a comma-separated list of field names.
        String value = ImcConfigUtil.getValue(MATCH_BILL, "isv_ext_field");
        if (StringUtils.isBlank(value)) {
            return new ArrayList<>(1);
        }
        // Names are trimmed and blanks dropped; for example, " a, ,b " gives [a, b].
        return Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    public static Date getMatchTime() {
        // The current time is read here, and both creation and re-matching stamp match time
        // through this method.
        return new Date();
    }

    /** 合并单的单据编号为来源单据编号以逗号拼接，取第一个 */
    public static String getMergeBillNoFirst(String billNo) {
        if (billNo == null) {
            return null;
        }
        int index = billNo.indexOf(',');
        // For example, "B001,B002" gives "B001", a value without a comma comes back unchanged, and
        // null stays null.
        return index < 0 ? billNo : billNo.substring(0, index);
    }

    /** 按匹配字段取值构造扩展信息 json（基础资料取主键） */
    public static String getExtJson(Collection<String> fields, DynamicObject obj) {
        // Constructing the JSON object with true keeps insertion order, so keys follow the
        // configured field order.
        JSONObject json = new JSONObject(true);
        if (fields != null) {
            for (String field : fields) {
                // Base-data values are stored by primary key, matching the way sameItem compares
                // them against blue rows.
                json.put(field, value(obj.get(field)));
            }
        }
        return json.toJSONString();
    }

    private static Object value(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /**
     * 按负数单据创建匹配单（未处理状态，等待异步匹配）
     */
    public static DynamicObject createMatchBillByOriginalBill(DynamicObject mergeBill, String matchBatch) {
        DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject(MATCH_BILL);
        DynamicObjectUtil.copyDynamicObject(mergeBill, matchBill, false, true, true);
        // The match bill reuses the merged bill's id, so relation targets and later lookups by
        // source id line up with it.
        matchBill.set("id", mergeBill.getPkValue());
        // For a merged bill, only the first source bill number is kept.
        matchBill.set("billno", getMergeBillNoFirst(mergeBill.getString("billno")));
        matchBill.set("billstatus", BillStatusEnum.AUDIT_SUCCESS.getCode());
        // The creator is the current user; the user id must parse as a long.
        matchBill.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        matchBill.set("org", mergeBill.get("orgid"));
        matchBill.set("applyamount", mergeBill.get("invoiceamount"));
        matchBill.set("applytax", mergeBill.get("totaltax"));
        matchBill.set("applytotalamount", mergeBill.get("totalamount"));
        matchBill.set("remark", mergeBill.getString("invoiceremark"));
        matchBill.set("matchtype", "1");
        matchBill.set("matchbatch", matchBatch);
        matchBill.set("matchtime", getMatchTime());
        matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode());
        // All match totals start at zero and the status is unprocessed until match and
        // updateMatchBill fill them in.
        matchBill.set("pushdownstatus", "0");
        matchBill.set("matchamount", BigDecimal.ZERO);
        matchBill.set("matchtax", BigDecimal.ZERO);
        matchBill.set("matchtotalamount", BigDecimal.ZERO);
        matchBill.set("matchinvoicenum", 0);
        DynamicObjectCollection srcItems = mergeBill.getDynamicObjectCollection(ITEM);
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection(ITEM);
        // Rows are paired by position with the source rows, which assumes the copy produced the
        // same rows in the same order.
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            DynamicObject src = srcItems.get(i);
            // Item ids are taken from the source rows, and updateMatchBill later finds each item's
            // DTO by this id.
            item.set("id", src.getPkValue());
            item.set("seq", i + 1);
            // The amount is the remaining valid amount minus the remaining valid tax; for example,
            // 113 and 13 give 100.
            item.set("amount", src.getBigDecimal("remainvalidamount").subtract(src.getBigDecimal("remainvalidtax")));
            item.set("tax", src.getBigDecimal("remainvalidtax"));
            item.set("num", src.getBigDecimal("remainvalidnum"));
            item.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode());
        }
        return matchBill;
    }

    /**
     * 合并关系处理：目标为 0/空的关系指向匹配单（单张单据时源即目标），并补上目标单据编号；去掉不属于本次匹配单的关系
     */
    public void handleRelationZero(List<DynamicObject> matchBills, List<BillRelationDTO> relations) {
        // A null list is left alone; saveCreateMatchBills never passes null.
        if (relations == null) {
            return;
        }
        Map<Long, String> billNoMap = new HashMap<>(matchBills.size());
        matchBills.forEach(m -> billNoMap.put(m.getLong("id"), m.getString("billno")));
        for (BillRelationDTO relation : relations) {
            Long tBillId = relation.gettBillId();
            // A relation with no target whose source id is itself a match bill id (the single-bill
            // case) is pointed at that match bill.
            if ((tBillId == null || tBillId == 0L) && billNoMap.containsKey(relation.getsBillId())) {
                relation.settBillId(relation.getsBillId());
            }
        }
        // The caller's list is changed in place: relations whose target is not one of these match
        // bills are removed.
        relations.removeIf(r -> r.gettBillId() == null || !billNoMap.containsKey(r.gettBillId()));
        // Every remaining relation has a target in the map, so each one gets a bill number.
        relations.forEach(r -> r.settBillNo(billNoMap.get(r.gettBillId())));
    }

    /**
     * 由已有匹配单构造负数信息：待匹配金额为明细金额扣减已匹配金额
     */
    public MinusBillDTO createMinusBillByMatchBill(MinusBillMatchConfig matchConfig, DynamicObject matchBill) {
        // Bean fields are copied first, and the lines below override ids, amounts and status.
        MinusBillDTO minusBill = DynamicObjectUtil.dynamicObject2Bean(MinusBillDTO.class, matchBill);
        minusBill.setMergebillId(matchBill.getLong("id"));
        minusBill.setRedreason(matchBill.getString("redreason"));
        minusBill.setHeadExtJson(getExtJson(matchConfig.getHeadField(), matchBill));
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection(ITEM);
        List<MinusBillItemDTO> minusItems = new ArrayList<>(items.size());
        for (DynamicObject item : items) {
            MinusBillItemDTO minusItem = DynamicObjectUtil.dynamicObject2Bean(MinusBillItemDTO.class, item);
            BigDecimal matchedAmount = BigDecimal.ZERO, matchedTax = BigDecimal.ZERO;
            List<MatchInvoiceDTO> invoices = new ArrayList<>(4);
            // Amounts already matched on earlier runs are summed so that only the unmatched
            // remainder is matched again.
            for (DynamicObject sub : item.getDynamicObjectCollection(SUB)) {
                matchedAmount = matchedAmount.add(sub.getBigDecimal("oriitemamount"));
                matchedTax = matchedTax.add(sub.getBigDecimal("oriitemtax"));
            }
            minusItem.setMatchOrMergeItemId(item.getLong("id"));
            minusItem.setGoodsname(item.getString("goodsname"));
            minusItem.setItemExtJson(getExtJson(matchConfig.getItemField(), item));
            // For example, an item amount of -300 with 200 already matched leaves 100 to match.
            minusItem.setAmount(item.getBigDecimal("amount").abs().subtract(matchedAmount));
            minusItem.setTax(item.getBigDecimal("tax").abs().subtract(matchedTax));
            // The quantity is not reduced by earlier matches, only made positive.
            minusItem.setNum(item.getBigDecimal("num").abs());
            // The DTO starts with an empty invoice list, so updateMatchBill appends only the new
            // slices to the existing sub-entries.
            minusItem.setInvoiceList(invoices);
            // A fully matched or over-matched item is marked successful up front, so match skips
            // it.
            minusItem.setMatchStatus(minusItem.getAmount().signum() <= 0 ? MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode()
                    : MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode());
            minusItems.add(minusItem);
        }
        minusBill.setItems(minusItems);
        return minusBill;
    }

    /**
     * 按匹配规则为每条负数明细在可用蓝票（正常、正数、未占用、抬头字段一致）的明细中分摊金额
     */
    public void match(MinusBillDTO minusBill) {
        MinusBillMatchConfig config = minusBill.getConfig();
        // Matching goes by amount unless the config explicitly sets amountStandard to false, and a
        // missing config also means by amount.
        boolean byAmount = config == null || !Boolean.FALSE.equals(config.getAmountStandard());
        JSONObject head = parse(minusBill.getHeadExtJson());
        // Only blue invoices in a normal status, with a positive amount and not occupied, are
        // candidates.
        QFilter filter = new QFilter("invoicestatus", "in", InvoiceStatus.NormalStatusArray)
                .and("invoiceamount", ">", BigDecimal.ZERO).and("occupystatus", "!=", "1");
        // Each non-empty head extension field becomes an equality condition on the blue invoice,
        // so header fields must agree.
        for (Map.Entry<String, Object> entry : head.entrySet()) {
            if (entry.getValue() != null && !"".equals(entry.getValue())) {
                filter.and(entry.getKey(), "=", entry.getValue());
            }
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                "id,invoicecode,invoiceno,invoicetype,issuetime,items.goodsname,items.goodscode,items.spbm,items.specification,items.unit,"
                        + "items.taxrate,items.num,items.unitprice,items.amount,items.tax",
                filter.toArray(), "issuetime asc");
        for (MinusBillItemDTO item : minusBill.getItems()) {
            // Items that are already fully matched keep their state and get no new slices.
            if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(item.getMatchStatus())) {
                continue;
            }
            if (item.getInvoiceList() == null) {
                item.setInvoiceList(new ArrayList<>(4));
            }
            JSONObject itemExt = parse(item.getItemExtJson());
            // Signs are dropped and nulls count as zero, so negative bills are matched with
            // positive values.
            BigDecimal amount = nvl(item.getAmount()).abs(), tax = nvl(item.getTax()).abs(), num = nvl(item.getNum()).abs();
            // The remainder is an amount or a quantity depending on the mode, and is reduced by
            // each slice.
            BigDecimal remain = byAmount ? amount : num;
            for (DynamicObject invoice : invoices) {
                for (DynamicObject invItem : invoice.getDynamicObjectCollection("items")) {
                    // The break leaves only the row loop; the invoice loop keeps running, but each
                    // later invoice breaks at once.
                    if (remain.signum() <= 0) {
                        break;
                    }
                    // Rows whose extension fields differ from the item's non-empty ones are
                    // skipped.
                    if (!sameItem(itemExt, invItem)) {
                        continue;
                    }
                    Long invItemId = invItem.getLong("id");
                    BigDecimal invAmount = invItem.getBigDecimal("amount");
                    BigDecimal used = usedItemAmount.getOrDefault(invItemId, BigDecimal.ZERO);
                    // The available amount is the row amount minus what earlier items in this
                    // instance already took.
                    BigDecimal available = invAmount.subtract(used);
                    if (available.signum() <= 0) {
                        continue;
                    }
                    BigDecimal takeAmount;
                    if (byAmount) {
                        // For example, remaining 150 and available 100 take 100 and leave 50 for
                        // later rows.
                        takeAmount = remain.min(available);
                        remain = remain.subtract(takeAmount);
                    } else {
                        BigDecimal invNum = invItem.getBigDecimal("num");
                        BigDecimal availableNum = invNum.signum() == 0 ? BigDecimal.ZERO
                                : available.multiply(invNum).divide(invAmount, 8, RoundingMode.HALF_UP);
                        BigDecimal takeNum = remain.min(availableNum);
                        if (takeNum.signum() <= 0) {
                            continue;
                        }
                        // Taking all the available quantity takes exactly the available amount, so
                        // rounding cannot leave a remainder. Otherwise, taking 4 of quantity 10 on
                        // amount 100 gives 40.00.
                        takeAmount = takeNum.compareTo(availableNum) == 0 ? available
                                : invAmount.multiply(takeNum).divide(invNum, 2, RoundingMode.HALF_UP);
                        remain = remain.subtract(takeNum);
                    }
                    // Tax follows the taken share of the row; for example, tax 13 with 40 of 100
                    // taken gives 5.20.
                    BigDecimal takeTax = invAmount.signum() == 0 ? BigDecimal.ZERO
                            : invItem.getBigDecimal("tax").multiply(takeAmount).divide(invAmount, 2, RoundingMode.HALF_UP);
                    // Recording the taken amount makes later items in this instance see less
                    // available on this row.
                    usedItemAmount.put(invItemId, used.add(takeAmount));
                    MatchInvoiceDTO matchInvoice = new MatchInvoiceDTO();
                    matchInvoice.setInvoiceid(invoice.getLong("id"));
                    matchInvoice.setInvoicecode(invoice.getString("invoicecode"));
                    matchInvoice.setInvoiceno(invoice.getString("invoiceno"));
                    matchInvoice.setItemid(invItemId);
                    matchInvoice.setItemAmount(takeAmount);
                    matchInvoice.setItemTax(takeTax);
                    item.getInvoiceList().add(matchInvoice);
                }
            }
            // The result is success when nothing remains, partial when some slices were taken, and
            // failure when none were.
            if (remain.signum() <= 0) {
                item.setMatchStatus(MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
            } else if (!item.getInvoiceList().isEmpty()) {
                item.setMatchStatus(MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
            } else {
                item.setMatchStatus(MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
            }
            // An item with zero amount and zero tax counts as successful even in quantity mode
            // with quantity left over.
            if (tax.signum() == 0 && amount.signum() == 0) {
                item.setMatchStatus(MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
            }
        }
    }

    /**
     * Empty expected values are ignored, so an item with no extension fields matches every blue
     * row.
     */
    private static boolean sameItem(JSONObject itemExt, DynamicObject invItem) {
        for (Map.Entry<String, Object> entry : itemExt.entrySet()) {
            Object expect = entry.getValue();
            if (expect == null || "".equals(expect)) {
                continue;
            }
            Object actual = invItem.get(entry.getKey());
            // Base-data values on the blue row are compared by primary key.
            if (!sameValue(expect, actual instanceof DynamicObject ? ((DynamicObject) actual).getPkValue() : actual)) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameValue(Object a, Object b) {
        // A null on the blue row never matches a non-empty expected value.
        if (b == null) {
            return false;
        }
        String sa = String.valueOf(a).trim(), sb = String.valueOf(b).trim();
        try {
            // Numbers compare by value regardless of scale, so "13" equals "13.00". If either side
            // is not a number, the trimmed strings are compared instead.
            return new BigDecimal(sa).compareTo(new BigDecimal(sb)) == 0;
        } catch (NumberFormatException e) {
            return sa.equals(sb);
        }
    }

    private static JSONObject parse(String json) {
        // A blank string gives an empty object, which adds no filter conditions or item
        // conditions.
        return StringUtils.isBlank(json) ? new JSONObject() : JSONObject.parseObject(json);
    }

    private static BigDecimal nvl(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    /**
     * 在匹配明细下新增一行匹配到的蓝票信息（未推送）
     */
    public DynamicObject createOriInvoice(DynamicObjectCollection oriInvoices, MatchInvoiceDTO matchInvoice, MinusBillItemDTO minusBillItem) {
        // A new sub-entry is appended to the collection after the existing ones.
        DynamicObject oriInvoice = oriInvoices.addNew();
        oriInvoice.set("oriinvoiceid", matchInvoice.getInvoiceid());
        oriInvoice.set("oriinvoicecode", matchInvoice.getInvoicecode());
        oriInvoice.set("oriinvoiceno", matchInvoice.getInvoiceno());
        oriInvoice.set("oriitemid", matchInvoice.getItemid());
        oriInvoice.set("oriitemamount", matchInvoice.getItemAmount());
        oriInvoice.set("oriitemtax", matchInvoice.getItemTax());
        // The tax rate comes from the negative bill item, not from the blue row.
        oriInvoice.set("oritaxrate", minusBillItem.getTaxRate());
        // The sub-entry starts with push status "-1"; MatchBillRedHelper only treats "1" as
        // pushed, so this slice can be reversed later.
        oriInvoice.set("pushstatus", "-1");
        return oriInvoice;
    }

    /**
     * 把蓝票上的 ISV 扩展字段带到匹配明细；按蓝票 id 缓存查询结果（map 的大小即匹配到的蓝票张数）
     */
    public void setExtField(List<String> isvExtFieldList, DynamicObject oriInvoice, Map<Object, DynamicObjectCollection> oriInvoiceMap) {
        Object invoiceId = oriInvoice.get("oriinvoiceid");
        // Each blue invoice is queried once per map. With no extension fields, only id is
        // selected, and the entry still counts toward the matched invoice total.
        DynamicObjectCollection rows = oriInvoiceMap.computeIfAbsent(invoiceId, k -> QueryServiceHelper.query("sim_vatinvoice",
                isvExtFieldList.isEmpty() ? "id" : String.join(",", isvExtFieldList), new QFilter("id", "=", k).toArray()));
        // If the blue invoice is gone, the extension fields are left untouched.
        if (rows.isEmpty()) {
            return;
        }
        for (String field : isvExtFieldList) {
            oriInvoice.set(field, rows.get(0).get(field));
        }
    }

    /**
     * 用重新匹配的结果更新已有匹配单：追加匹配到的蓝票行，重算明细/表头的匹配状态与匹配金额
     */
    public void updateMatchBill(List<String> isvExtFieldList, MinusBillDTO minusBill, DynamicObject matchBill, Set<Long> oriInvoiceIdSet) {
        // DTO items are keyed by the item id that createMinusBillByMatchBill set from the match
        // bill row.
        Map<Long, MinusBillItemDTO> minusItemMap = new HashMap<>(16);
        for (MinusBillItemDTO minusItem : minusBill.getItems()) {
            minusItemMap.put(minusItem.getMatchOrMergeItemId(), minusItem);
        }
        Map<Object, DynamicObjectCollection> oriInvoiceMap = new HashMap<>(16);
        Set<String> statusSet = new HashSet<>(4);
        BigDecimal matchAmount = BigDecimal.ZERO, matchTax = BigDecimal.ZERO;
        int seq = 1;
        for (DynamicObject item : matchBill.getDynamicObjectCollection(ITEM)) {
            DynamicObjectCollection subs = item.getDynamicObjectCollection(SUB);
            MinusBillItemDTO minusItem = minusItemMap.get(item.getLong("id"));
            // New slices are appended to the item's existing sub-entries, and earlier matches are
            // kept.
            if (minusItem != null && minusItem.getInvoiceList() != null) {
                for (MatchInvoiceDTO matchInvoice : minusItem.getInvoiceList()) {
                    createOriInvoice(subs, matchInvoice, minusItem);
                }
            }
            BigDecimal itemMatched = BigDecimal.ZERO;
            for (DynamicObject sub : subs) {
                // Seq runs across the whole match bill and is not restarted for each item.
                sub.set("seq", seq++);
                Long invoiceId = sub.getLong("oriinvoiceid");
                // Sub-entries without a blue invoice are not counted as matched invoices, but
                // their amounts still add to the totals.
                if (invoiceId != 0L) {
                    oriInvoiceIdSet.add(invoiceId);
                    setExtField(isvExtFieldList, sub, oriInvoiceMap);
                }
                // The sums cover both old and newly added sub-entries.
                itemMatched = itemMatched.add(sub.getBigDecimal("oriitemamount"));
                matchAmount = matchAmount.add(sub.getBigDecimal("oriitemamount"));
                matchTax = matchTax.add(sub.getBigDecimal("oriitemtax"));
            }
            String status;
            // With no sub-entries, the item has failed. If the matched amount reaches the absolute
            // item amount, or the DTO marked it successful, it has succeeded. Otherwise it is
            // partial; for example, item -300 with 100 + 150 matched is partial.
            if (subs.isEmpty()) {
                status = MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode();
            } else if (itemMatched.compareTo(item.getBigDecimal("amount").abs()) >= 0
                    || (minusItem != null && MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(minusItem.getMatchStatus()))) {
                status = MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode();
            } else {
                status = MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode();
            }
            item.set("itemmatchstatus", status);
            statusSet.add(status);
        }
        // Header match totals are stored as negative values, for example 250 matched becomes -250.
        matchBill.set("matchamount", matchAmount.negate());
        matchBill.set("matchtax", matchTax.negate());
        matchBill.set("matchtotalamount", matchAmount.add(matchTax).negate());
        // The matched invoice count is the number of distinct blue invoices that setExtField
        // queried.
        matchBill.set("matchinvoicenum", oriInvoiceMap.size());
        matchBill.set("matchtime", getMatchTime());
        // A single shared status is used as is, and any mix, such as success plus failure, becomes
        // partial success.
        matchBill.set("matchstatus", statusSet.size() == 1 ? statusSet.iterator().next()
                : MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
        // This runs after the match totals are written, so it sees the updated amounts.
        NegativeBillMatchHelper.setTaxDeviation(matchBill);
    }

    /**
     * 保存新生成的匹配单与合并关系，并把匹配状态、综合状态写回未匹配过的原始单据（原始单据由调用方保存）
     */
    public void saveCreateMatchBills(List<DynamicObject> createMatchBills, MatchBillRequest matchBillRequest, Map<Long, String> matchBillStatus) {
        Map<Long, DynamicObject> matchBillMap = new HashMap<>(createMatchBills.size());
        createMatchBills.forEach(m -> matchBillMap.put(m.getLong("id"), m));
        // Without relations, no source bill maps to a match bill, and each one goes down the
        // no-match path below.
        List<BillRelationDTO> relations = matchBillRequest.getRelations() == null ? new ArrayList<>(1) : matchBillRequest.getRelations();
        // Relations are normalized first, so every target below is one of the new match bills and
        // has a bill number.
        handleRelationZero(createMatchBills, relations);
        Map<Long, Long> bill2Match = new HashMap<>(relations.size());
        List<DynamicObject> relationObjs = new ArrayList<>(relations.size());
        for (BillRelationDTO relation : relations) {
            // This maps each source bill to its match bill, and several sources can share one
            // match bill.
            bill2Match.put(relation.getsBillId(), relation.gettBillId());
            DynamicObject relationObj = BusinessDataServiceHelper.newDynamicObject("sim_matchbill_relation");
            DynamicObjectUtil.bean2DynamicObject(relation, relationObj);
            relationObjs.add(relationObj);
        }
        // Match bills are saved before the relations that reference them.
        ImcSaveServiceHelper.save(createMatchBills);
        ImcSaveServiceHelper.save(relationObjs);
        BillComprehensiveStatusHelper statusHelper = new BillComprehensiveStatusHelper();
        for (DynamicObject bill : matchBillRequest.getNoMatchOriginalBills()) {
            Long matchBillId = bill2Match.get(bill.getLong("id"));
            DynamicObject matchBill = matchBillMap.get(matchBillId);
            // The status is written before the null check, so a bill without a created match bill
            // still gets whatever the status map returns for that id.
            bill.set("matchstatus", matchBillStatus.get(matchBillId));
            if (matchBill == null) {
                continue;
            }
            bill.set("operatebatch", matchBill.getString("matchbatch"));
            bill.set("confirmstate", "2");
            // Bills with hsbz "1" take the total amount as the confirmed amount; others take the
            // invoice amount.
            bill.set("confirmamount", bill.get("1".equals(bill.getString("hsbz")) ? "totalamount" : "invoiceamount"));
            // The combined status is set in memory only; the caller saves these original bills.
            statusHelper.setBillsComprehensiveStatusByMatchBill(matchBill, new DynamicObject[]{bill});
            for (DynamicObject item : bill.getDynamicObjectCollection(ITEM)) {
                // The remaining valid values are zeroed because the whole remainder has now been
                // handed to the match bill.
                item.set("remainvalidamount", BigDecimal.ZERO);
                item.set("remainvalidtax", BigDecimal.ZERO);
                item.set("remainvalidnum", BigDecimal.ZERO);
            }
        }
    }

    /**
     * 更新发票占用状态（1 占用，0 释放）
     */
    public void updateInvoiceOccupyStatus(Set<Long> invoiceIds, String occupyStatus, String entity) {
        // With no ids, nothing is loaded or saved.
        if (invoiceIds == null || invoiceIds.isEmpty()) {
            return;
        }
        DynamicObject[] invoices = BusinessDataServiceHelper.load(entity, "id,occupystatus", new QFilter("id", "in", invoiceIds).toArray());
        for (DynamicObject invoice : invoices) {
            // Every loaded invoice gets the same status, so one call either occupies or releases
            // the whole set.
            invoice.set("occupystatus", occupyStatus);
        }
        ImcSaveServiceHelper.update(invoices);
    }

    /**
     * 红字确认单上传后回写匹配单上的确认单信息（确认单编号、状态），并重算来源单据综合状态
     */
    public void writebackMatchBillAndSetBillComprehensive(List<DynamicObject> redConfirmBills) {
        // With no confirmation bills, nothing is read or saved.
        if (redConfirmBills == null || redConfirmBills.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> confirmMap = new HashMap<>(redConfirmBills.size());
        redConfirmBills.forEach(c -> confirmMap.put(c.getLong("id"), c));
        // This finds match bills with a confirmation sub-entry that points at any of these
        // confirmation bills.
        DynamicObjectCollection rows = QueryServiceHelper.query(MATCH_BILL, "id",
                new QFilter("sim_original_bill_item.confirmsubentryentity.redconfirmpk", "in", confirmMap.keySet()).toArray());
        // A set is used so that each match bill appears once even when several of its sub-entries
        // match.
        Set<Object> matchIds = rows.stream().map(r -> r.get("id")).collect(Collectors.toSet());
        if (matchIds.isEmpty()) {
            return;
        }
        // Full match bills are loaded, because both the save and the status recompute need their
        // item and sub-entry collections.
        DynamicObject[] matchBills = BusinessDataServiceHelper.load(matchIds.toArray(),
                kd.bos.entity.EntityMetadataCache.getDataEntityType(MATCH_BILL));
        BillComprehensiveStatusHelper statusHelper = new BillComprehensiveStatusHelper();
        for (DynamicObject matchBill : matchBills) {
            for (DynamicObject item : matchBill.getDynamicObjectCollection(ITEM)) {
                for (DynamicObject sub : item.getDynamicObjectCollection("confirmsubentryentity")) {
                    DynamicObject confirm = confirmMap.get(sub.getLong("redconfirmpk"));
                    if (confirm != null) {
                        // Only sub-entries linked to one of these confirmation bills are updated;
                        // the number, confirm status and upload status are copied from it.
                        sub.set("infocode", confirm.getString("number"));
                        sub.set("confirmstatus", confirm.getString("confirmstatus"));
                        sub.set("uploadstatus", confirm.getString("uploadstatus"));
                    }
                }
            }
        }
        // Match bills are saved before the source bills are recomputed, and each recompute saves
        // its own source bills.
        ImcSaveServiceHelper.save(Arrays.asList(matchBills));
        for (DynamicObject matchBill : matchBills) {
            // For match targets "1" and "2", the recomputed status depends on the confirm
            // sub-entries just updated.
            statusHelper.setBillComprehensiveStatusByMatchBill(matchBill);
        }
    }
}
