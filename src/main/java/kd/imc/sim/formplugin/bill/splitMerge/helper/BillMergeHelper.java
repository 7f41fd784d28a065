/*
 * Merges original bills into combined bills that are held in memory for invoice splitting.
 * mergeBill either groups the bills through BillMergeMethod's rules or leaves each bill on its
 * own. merge then builds one combined bill per group: it copies the first bill, sums the head
 * totals and rebuilds the entries, optionally folding together entries that share an itemKey. The
 * result holds the combined bills, the source-to-combined relations and a bill-number map.
 * getItemsMaxTaxDiff separately gives the cumulative tax rounding difference allowed for a bill.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 单据合并：按合并规则把多张原始单据合成一张合并单，可选合并相同明细；返回合并单与来源关系
 */
public class BillMergeHelper {

    private static final String ITEM = "sim_original_bill_item";
    /** 明细合并时需相同的字段 */
    private static final String[] ITEM_KEY = {"rowtype", "goodsname", "goodscode", "spbm", "specification", "unit", "taxrate", "unitprice"};
    /** 合并时累加的明细字段 */
    private static final String[] ITEM_SUM = {"num", "amount", "tax", "taxamount", "remainvalidnum", "remainvalidamount", "remainvalidtax",
            "discountamount"};
    /** 合并时累加的单据头字段 */
    private static final String[] HEAD_SUM = {"invoiceamount", "totaltax", "totalamount"};
    /** 单行税额尾差上限与单张发票累计上限 */
    private static final BigDecimal ITEM_TAX_DIFF = new BigDecimal("0.06");
    /**
     * Cap for the whole invoice, used when a tax device number is given.
     */
    private static final BigDecimal DEVICE_TAX_DIFF = new BigDecimal("1.27");

    public MergeResponseDTO mergeBill(MergeRequestDTO request) {
        DynamicObject[] bills = request.getBills();
        LinkedHashMap<String, List<DynamicObject>> groups;
        // With merging off, each bill becomes a one-element group keyed by its primary key, so the
        // rest of the method treats both cases alike.
        if (Boolean.TRUE.equals(request.getMergeBill())) {
            groups = BillMergeMethod.getMergeBillMap(bills, BillMergeMethod.loadMergeRules(bills));
        } else {
            groups = new LinkedHashMap<>(bills.length);
            for (DynamicObject bill : bills) {
                groups.put(String.valueOf(bill.getPkValue()), new ArrayList<>(Arrays.asList(bill)));
            }
        }
        boolean mergeDetail = Boolean.TRUE.equals(request.getMergeBillDetail());
        List<DynamicObject> mergeBills = new ArrayList<>(groups.size());
        List<BillRelationDTO> relations = new ArrayList<>(bills.length);
        Map<String, String> billNoMap = new HashMap<>(bills.length);
        for (List<DynamicObject> group : groups.values()) {
            DynamicObject merged = merge(group, mergeDetail);
            mergeBills.add(merged);
            // Every source bill gets a relation to its combined bill, including in one-bill
            // groups, so callers can always trace back.
            for (DynamicObject bill : group) {
                BillRelationDTO relation = new BillRelationDTO();
                relation.setsBillId(bill.getLong("id"));
                relation.setsBillNo(bill.getString("billno"));
                relation.settBillId(merged.getLong("id"));
                relation.settBillNo(merged.getString("billno"));
                relations.add(relation);
                // Maps each source bill number to the combined number, which is the comma-joined
                // list of source numbers; for example, both A and B map to "A,B".
                billNoMap.put(bill.getString("billno"), merged.getString("billno"));
            }
        }
        MergeResponseDTO response = new MergeResponseDTO();
        response.setBills(mergeBills);
        response.setRelations(relations);
        response.setBillNoMap(billNoMap);
        return response;
    }

    private DynamicObject merge(List<DynamicObject> group, boolean mergeDetail) {
        DynamicObject first = group.get(0);
        DynamicObject merged = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        DynamicObjectUtil.copyDynamicObject(first, merged, false, true, true);
        merged.set("id", DBServiceHelper.genGlobalLongId());
        merged.set("billno", group.stream().map(b -> b.getString("billno")).collect(Collectors.joining(",")));
        // "1" marks a real merge of two or more bills; a single bill keeps "0".
        merged.set("splitormergeflag", group.size() > 1 ? "1" : "0");
        for (String field : HEAD_SUM) {
            merged.set(field, group.stream().map(b -> b.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add));
        }
        // Distinct non-blank remarks are joined with spaces, in bill order.
        String remark = group.stream().map(b -> b.getString("invoiceremark")).filter(StringUtils::isNotBlank).distinct()
                .collect(Collectors.joining(" "));
        merged.set("invoiceremark", remark);
        DynamicObjectCollection items = merged.getDynamicObjectCollection(ITEM);
        // Entries copied from the first bill are cleared, so every bill's entries, including the
        // first bill's, are added exactly once by the loop below.
        items.clear();
        Map<String, DynamicObject> sameItems = new HashMap<>(16);
        for (DynamicObject bill : group) {
            for (DynamicObject src : bill.getDynamicObjectCollection(ITEM)) {
                String key = itemKey(src);
                // When detail merging is off, target is always null, so every source entry becomes
                // its own new entry.
                DynamicObject target = mergeDetail ? sameItems.get(key) : null;
                if (target == null) {
                    target = items.addNew();
                    DynamicObjectUtil.copyDynamicObject(src, target, false);
                    // 合并单不入库：明细保留来源明细 id，拆分出的发票明细据此关联回来源单据明细
                    target.set("id", src.getPkValue());
                    // seq is 1-based because it is read after addNew.
                    target.set("seq", items.size());
                    sameItems.put(key, target);
                    continue;
                }
                // Quantity, amounts, tax, remaining values and discount are added onto the first
                // matching entry; all other fields keep that entry's values.
                for (String field : ITEM_SUM) {
                    target.set(field, target.getBigDecimal(field).add(src.getBigDecimal(field)));
                }
                BigDecimal num = target.getBigDecimal("num");
                // Unit prices are recomputed to 8 decimals; for example, num 2+3 and amount 20+30
                // give 50/5 = 10.00000000. When the total quantity is zero, the copied prices
                // stay.
                if (num.signum() != 0) {
                    target.set("unitprice", target.getBigDecimal("amount").divide(num, 8, RoundingMode.HALF_UP));
                    target.set("taxunitprice", target.getBigDecimal("taxamount").divide(num, 8, RoundingMode.HALF_UP));
                }
            }
        }
        return merged;
    }

    /** 合并明细时同类明细的键 */
    public static String itemKey(DynamicObject item) {
        // Values are joined with "#" and a null field becomes "null", so two entries that both
        // lack a field still match.
        return Arrays.stream(ITEM_KEY).map(f -> String.valueOf(item.get(f))).collect(Collectors.joining("#"));
    }

    /**
     * 单据允许的明细税额累计尾差：每行 0.06；税控设备（有机器编号）开具时单张发票累计不超过 1.27
     */
    public BigDecimal getItemsMaxTaxDiff(DynamicObject bill, String jqbh) {
        // An empty bill counts as one row. For example, 10 rows give 0.60, and 30 rows give 1.80,
        // which drops to 1.27 when jqbh is non-blank.
        int size = Math.max(1, bill.getDynamicObjectCollection(ITEM).size());
        BigDecimal diff = ITEM_TAX_DIFF.multiply(BigDecimal.valueOf(size));
        return StringUtils.isNotBlank(jqbh) ? diff.min(DEVICE_TAX_DIFF) : diff;
    }
}
