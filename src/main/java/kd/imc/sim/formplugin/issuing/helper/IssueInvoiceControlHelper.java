/*
 * Turns a batch of application bills into saved pending invoices. The bills first go through
 * BillMergeHelper. Each merged bill is then split, or taken from the previewed map, and each
 * invoice is stamped by prepareInvoice. buildRelations ties every invoice line back to the source
 * bill details. For each merged bill, the invoices and relation rows are saved, and then
 * setOriginalBillByInvRelation deducts the occupied amounts from the source bills. Failures are
 * recorded per source bill id in the failedInfo map that the caller reads from the result. When
 * autoInvoice is 1, the saved invoices are queued and reloaded so that issue failures are added as
 * well. findRelateInvoice is a separate lookup of backfilled invoice records.
 */
package kd.imc.sim.formplugin.issuing.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;

/**
 * 开票申请单开票：单据（按需合并、合并明细）拆分为待开发票，写入单据与发票关系，占用单据可开余额；
 * 自动开票时提交开票队列，结果按单据返回（failedInfo：单据 id -> 失败原因）
 */
public class IssueInvoiceControlHelper {

    /**
     * Entry name of the bill detail collection; both buildRelations and
     * setOriginalBillByInvRelation read details through it.
     */
    private static final String ITEM = "sim_original_bill_item";

    private IssueInvoiceControlHelper() {
    }

    public static Map<String, Object> issueInvoice(DynamicObject[] bills, String jqbh, String terminalNo, String interfaceCode,
                                                   int autoInvoice, boolean mergeBill, Boolean mergeBillDetail) {
        // Passes an empty previewed map, so every merged bill is split by the default rules.
        return issueInvoice(bills, jqbh, terminalNo, interfaceCode, autoInvoice, mergeBill, mergeBillDetail, new HashMap<>(1));
    }

    /** previewed：合并单编号 -> 已拆分好的待开发票（如工作台预览的发票），有则按其开具，否则按默认规则拆分 */
    public static Map<String, Object> issueInvoice(DynamicObject[] bills, String jqbh, String terminalNo, String interfaceCode,
                                                   int autoInvoice, boolean mergeBill, Boolean mergeBillDetail, Map<String, List<DynamicObject>> previewed) {
        // failedInfo is put into the result before any work, so the caller sees every failure
        // added later; its keys are source bill ids, not merged bill ids.
        Map<Long, String> failedInfo = new HashMap<>(4);
        Map<String, Object> result = new HashMap<>(4);
        result.put("failedInfo", failedInfo);
        List<DynamicObject> allInvoices = new ArrayList<>();
        // Empty or null input returns an empty invoice list and an empty failedInfo without
        // calling the merge.
        if (bills == null || bills.length == 0) {
            result.put("invoices", allInvoices);
            return result;
        }
        // Lookup of the original bills by id; a duplicate id keeps its first occurrence, and input
        // order is preserved.
        Map<Long, DynamicObject> billMap = Arrays.stream(bills).collect(Collectors.toMap(b -> b.getLong("id"), b -> b, (a, b) -> a, LinkedHashMap::new));
        MergeResponseDTO merged = new BillMergeHelper().mergeBill(new MergeRequestDTO.Builder().bills(bills).mergeBill(mergeBill)
                .mergeBillDetail(mergeBillDetail).build());
        // Inverts the merge relations into merged (target) bill id -> source bill ids, so that
        // failures and balance occupation can be charged back to the original bills.
        Map<Long, List<Long>> sourceIds = new HashMap<>();
        for (BillRelationDTO relation : merged.getRelations()) {
            sourceIds.computeIfAbsent(relation.gettBillId(), k -> new ArrayList<>()).add(relation.getsBillId());
        }
        for (DynamicObject mergeBillObj : merged.getBills()) {
            // A merged bill with no relation gets an empty list; then srcBills is empty,
            // prepareInvoice reads the account from the merged bill itself, and buildRelations
            // produces no rows.
            List<Long> srcIds = sourceIds.getOrDefault(mergeBillObj.getLong("id"), new ArrayList<>());
            try {
                SplitRequestDTO request = new SplitRequestDTO();
                request.setBill(mergeBillObj);
                // Previewed invoices are matched by the merged bill's billno; only when none is
                // found is BillSplitHelper called.
                List<DynamicObject> invoices = previewed.get(mergeBillObj.getString("billno"));
                invoices = invoices != null ? invoices : BillSplitHelper.splitBill(request).getInvoices();
                // Source ids that are not among the input bills are dropped.
                List<DynamicObject> srcBills = srcIds.stream().map(billMap::get).filter(b -> b != null).collect(Collectors.toList());
                List<BillRelationDTO> relations = new ArrayList<>();
                for (DynamicObject invoice : invoices) {
                    // When the caller gives no chosen account, the fallback account comes from the
                    // first source bill only.
                    prepareInvoice(invoice, srcBills.isEmpty() ? mergeBillObj : srcBills.get(0), jqbh, terminalNo, interfaceCode);
                    relations.addAll(buildRelations(invoice, srcBills, interfaceCode, Boolean.TRUE.equals(mergeBillDetail)));
                }
                // Order per merged bill: invoices, then relation rows, then balance occupation on
                // the source bills. A RuntimeException anywhere in this block marks all of its
                // source bills as failed and moves on to the next merged bill.
                ImcSaveServiceHelper.save(invoices);
                saveRelations(relations);
                setOriginalBillByInvRelation(srcBills, relations);
                allInvoices.addAll(invoices);
            } catch (RuntimeException e) {
                // Falls back to the exception's simple class name when the message is blank, so
                // failedInfo never holds an empty reason from this path.
                String msg = StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName());
                srcIds.forEach(id -> failedInfo.put(id, msg));
            }
        }
        // Only autoInvoice == 1 submits to the queue. collectIssueFailed runs right after the
        // submission, and its put can overwrite an earlier message for the same bill id.
        if (autoInvoice == 1 && !allInvoices.isEmpty()) {
            IssueInvoiceMqHelper.submitInvoice2MQ(allInvoices.toArray(new DynamicObject[0]));
            collectIssueFailed(allInvoices, failedInfo);
        }
        result.put("invoices", allInvoices);
        return result;
    }

    /** 待开发票补充开票设备、流水号、开票状态等 */
    private static void prepareInvoice(DynamicObject invoice, DynamicObject bill, String jqbh, String terminalNo, String account) {
        if (StringUtils.isNotBlank(jqbh)) {
            invoice.set("jqbh", jqbh);
        }
        if (StringUtils.isNotBlank(terminalNo)) {
            invoice.set("terminalno", terminalNo);
        }
        // 页面开票传所选电子税局账号，自动开票传接口编码（BILL_PUSH），此时取单据上的账号
        boolean chosen = StringUtils.isNotBlank(account) && !OpenApiInterfaceCodeEnum.BILL_PUSH.getCode().equals(account);
        invoice.set("account", chosen ? account : bill.getString("account"));
        // Every invoice gets its own order number and batch value from separate UUID calls.
        invoice.set("orderno", UUID.next());
        invoice.set("batchbelong", UUID.getBatchNumber());
        // A negative totalamount sets issuetype "1"; zero or a positive total sets "0".
        invoice.set("issuetype", invoice.getBigDecimal("totalamount").signum() < 0 ? "1" : "0");
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        // 来源为开票申请单
        invoice.set("buyertype", "4");
    }

    /**
     * 发票明细与单据明细的关系，按明细上的来源明细 id（billitemid）；合并明细时发票行对应各单据的同类明细，
     * 金额、税额、数量按来源明细金额比例分摊，尾差归最后一条
     */
    private static List<BillRelationDTO> buildRelations(DynamicObject invoice, List<DynamicObject> srcBills, String pushType, boolean mergeDetail) {
        // detailBill maps a detail id to its owning bill, and details maps it to the detail row,
        // in bill and row order. That order decides which part is "last" when the line is shared
        // out.
        Map<Long, DynamicObject> detailBill = new HashMap<>();
        Map<Long, DynamicObject> details = new LinkedHashMap<>();
        for (DynamicObject bill : srcBills) {
            for (DynamicObject item : bill.getDynamicObjectCollection(ITEM)) {
                detailBill.put(item.getLong("id"), bill);
                details.put(item.getLong("id"), item);
            }
        }
        List<BillRelationDTO> relations = new ArrayList<>();
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            // The invoice line's billitemid points to the source detail it was split from.
            DynamicObject src = details.get(item.getLong("billitemid"));
            if (src != null) {
                // Without mergeDetail, only the matching detail is used. With it, every source
                // detail whose BillMergeHelper.itemKey equals that detail's key takes a share of
                // the line.
                List<DynamicObject> parts = details.values().stream().filter(d -> d == src
                        || mergeDetail && BillMergeHelper.itemKey(d).equals(BillMergeHelper.itemKey(src))).collect(Collectors.toList());
                BigDecimal total = parts.stream().map(d -> d.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal[] left = {item.getBigDecimal("amount"), item.getBigDecimal("tax"), item.getBigDecimal("num")};
                for (int i = 0; i < parts.size(); i++) {
                    DynamicObject d = parts.get(i), bill = detailBill.get(d.getLong("id"));
                    // The ratio is the part's amount over the total, to 10 decimals. A zero total
                    // gives ratio 0, so every part but the last gets zero and the last takes the
                    // whole line.
                    BigDecimal r = total.signum() == 0 ? BigDecimal.ZERO : d.getBigDecimal("amount").divide(total, 10, RoundingMode.HALF_UP);
                    // Example: line amount 100.00 over parts of 30 and 70 gives r=0.3, so the
                    // first part gets 30.00 and the last gets what is left, 70.00. Tax is rounded
                    // to 2 decimals and num to 8. Because the last part takes the remainder, the
                    // shares always sum exactly to the line.
                    BigDecimal[] v = i == parts.size() - 1 ? left : new BigDecimal[]{item.getBigDecimal("amount").multiply(r).setScale(2, RoundingMode.HALF_UP),
                            item.getBigDecimal("tax").multiply(r).setScale(2, RoundingMode.HALF_UP), item.getBigDecimal("num").multiply(r).setScale(8, RoundingMode.HALF_UP)};
                    // left is reduced after every part; for the last part this leaves zero, which
                    // is not used again.
                    left = new BigDecimal[]{left[0].subtract(v[0]), left[1].subtract(v[1]), left[2].subtract(v[2])};
                    relations.add(new BillRelationDTO(bill.getLong("id"), bill.getString("billno"), d.getLong("id"), invoice.getLong("id"),
                            invoice.getString("billno"), item.getLong("id"), v[0], v[1], v[2], item.getBigDecimal("unitprice"), "sim_vatinvoice", pushType));
                }
                continue;
            }
            // A detail id that is not found is tied to the only source bill when there is exactly
            // one; otherwise the line gets no relation.
            DynamicObject bill = detailBill.get(item.getLong("billitemid"));
            if (bill == null && srcBills.size() == 1) {
                bill = srcBills.get(0);
            }
            if (bill == null) {
                continue;
            }
            // An unmatched line keeps its full amount, tax and num, with no sharing.
            relations.add(new BillRelationDTO(bill.getLong("id"), bill.getString("billno"), item.getLong("billitemid"), invoice.getLong("id"),
                    invoice.getString("billno"), item.getLong("id"), item.getBigDecimal("amount"), item.getBigDecimal("tax"),
                    item.getBigDecimal("num"), item.getBigDecimal("unitprice"), "sim_vatinvoice", pushType));
        }
        return relations;
    }

    private static void saveRelations(List<BillRelationDTO> relations) {
        List<DynamicObject> list = new ArrayList<>(relations.size());
        for (BillRelationDTO dto : relations) {
            // One sim_bill_inv_relation row per DTO, marked isdelete "N", all saved in a single
            // batch.
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_bill_inv_relation");
            relation.set("sbillid", dto.getsBillId());
            relation.set("sbillno", dto.getsBillNo());
            relation.set("sdetailid", dto.getsDetailId());
            relation.set("tbillid", dto.gettBillId());
            relation.set("tbillno", dto.gettBillNo());
            relation.set("tdetailid", dto.gettDetailId());
            relation.set("amount", dto.getAmount());
            relation.set("tax", dto.getTax());
            relation.set("num", dto.getNum());
            relation.set("price", dto.getPrice());
            relation.set("ttable", dto.gettTable());
            relation.set("pushtype", dto.getPushType());
            relation.set("isdelete", "N");
            list.add(relation);
        }
        ImcSaveServiceHelper.save(list);
    }

    /** 同步消费后仍未开票成功的发票，其来源单据记为失败 */
    private static void collectIssueFailed(List<DynamicObject> invoices, Map<Long, String> failedInfo) {
        // Reloads issuestatus and result for the just-queued invoices, so only failures already
        // recorded by the time of this read are picked up.
        Object[] ids = invoices.stream().map(DynamicObject::getPkValue).toArray();
        DynamicObject[] saved = BusinessDataServiceHelper.load("sim_vatinvoice", "issuestatus,result,originalbillid",
                new QFilter("id", "in", ids).toArray());
        for (DynamicObject invoice : saved) {
            if (IssueStatusEnum.failed.getCode().equals(invoice.getString("issuestatus"))) {
                // Source bills are found through the relation rows whose tbillid is the invoice
                // id. Each of them gets the invoice's result text, or an empty string when it is
                // null.
                DynamicObjectCollection relations = kd.bos.servicehelper.QueryServiceHelper.query("sim_bill_inv_relation", "sbillid",
                        new QFilter("tbillid", "=", invoice.getPkValue()).toArray());
                String msg = StringUtils.defaultString(invoice.getString("result"));
                relations.forEach(r -> failedInfo.put(r.getLong("sbillid"), msg));
            }
        }
    }

    /**
     * 按发票与单据明细关系占用单据可开余额：扣减明细剩余可开金额、税额、数量，累计已申请金额，
     * 全部占用时单据为已全部申请（confirmstate 2），否则部分申请（1）
     */
    public static void setOriginalBillByInvRelation(List<DynamicObject> originalBills, List<BillRelationDTO> relations) {
        // Null or empty bills, or null relations, return before any update is made.
        if (originalBills == null || originalBills.isEmpty() || relations == null) {
            return;
        }
        for (DynamicObject bill : originalBills) {
            long billId = bill.getLong("id");
            // When hsbz is "1", the occupied value is amount plus tax and is compared against
            // totalamount; otherwise it is amount only, compared against invoiceamount.
            boolean hsbz = "1".equals(bill.getString("hsbz"));
            BigDecimal confirm = bill.getBigDecimal("confirmamount");
            DynamicObjectCollection items = bill.getDynamicObjectCollection(ITEM);
            for (BillRelationDTO relation : relations) {
                // Only the relations of this bill count; a relation with a null source id is
                // ignored.
                if (relation.getsBillId() == null || relation.getsBillId() != billId) {
                    continue;
                }
                BigDecimal amount = nvl(relation.getAmount()), tax = nvl(relation.getTax());
                // Example: hsbz "1", amount 100, tax 13 gives occupy 113. It is added to
                // confirmamount and taken from remainvalidamount, while 13 is taken from
                // remainvalidtax.
                BigDecimal occupy = hsbz ? amount.add(tax) : amount;
                confirm = confirm.add(occupy);
                for (DynamicObject item : items) {
                    // A relation whose detail id is null or matches no row still raises
                    // confirmamount but reduces no detail.
                    if (relation.getsDetailId() != null && relation.getsDetailId() == item.getLong("id")) {
                        item.set("remainvalidamount", item.getBigDecimal("remainvalidamount").subtract(occupy));
                        item.set("remainvalidtax", item.getBigDecimal("remainvalidtax").subtract(tax));
                        item.set("remainvalidnum", item.getBigDecimal("remainvalidnum").subtract(nvl(relation.getNum())));
                    }
                }
            }
            bill.set("confirmamount", confirm);
            BigDecimal total = bill.getBigDecimal(hsbz ? "totalamount" : "invoiceamount");
            // Uses absolute values, so negative bills work too: confirm -50 against total -50
            // gives "2", and confirm -20 gives "1".
            bill.set("confirmstate", confirm.abs().compareTo(total.abs()) >= 0 ? "2" : "1");
        }
        // The caller's bill objects are changed in place and then persisted.
        ImcSaveServiceHelper.update(originalBills);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 查找单据的回填发票记录（未取消），并带出同一回填批次（serialno）的全部记录
     */
    public static DynamicObject[] findRelateInvoice(List<Long> billIds) {
        // Null or empty ids return an empty array without a query.
        if (billIds == null || billIds.isEmpty()) {
            return new DynamicObject[0];
        }
        String fields = "id,originalbillid,serialno,billdetailid,invoicecode,invoiceno";
        DynamicObject[] records = BusinessDataServiceHelper.load("sim_bill_add_invoice", fields,
                new QFilter("originalbillid", "in", billIds).and(BillHelper.notCancelFilter()).toArray());
        // Collects the backfill batch numbers found; blank ones are ignored.
        Set<String> serialNos = Arrays.stream(records).map(r -> r.getString("serialno")).filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        // With no batch number, only the directly found records are returned.
        if (serialNos.isEmpty()) {
            return records;
        }
        // The second query returns every non-cancelled record in those batches, including records
        // that belong to other bills.
        return BusinessDataServiceHelper.load("sim_bill_add_invoice", fields,
                new QFilter("serialno", "in", serialNos).and(BillHelper.notCancelFilter()).toArray());
    }
}
