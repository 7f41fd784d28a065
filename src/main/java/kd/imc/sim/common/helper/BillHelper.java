/*
 * Shared logic for original bills: describes async batch states, reads limits and approval
 * settings from configuration, derives bill and comprehensive statuses, and guards issuing and
 * closing. Links to downstream records are read from sim_bill_inv_relation, always through
 * notCancelFilter so that rows marked isdelete Y are ignored. checkRelation, nextQuery and
 * matchTrackDowm walk that table down by sbillid, and trackup walks it up by tbillid. Bill-to-bill
 * tracking uses sim_bill_relation instead. The UI helpers take the form plugin to show
 * notifications or open list pages and dialogs, and the class keeps no state beyond constants.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.google.common.collect.Sets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 开票申请单公共逻辑：异步处理状态、单据状态、上查下查、开票前校验
 */
public class BillHelper {

    /** 异步处理中（待处理、处理中）的状态，此时单据不能再操作 */
    public static final Set<String> dealBatchStatusSet = Sets.newHashSet("0", "1");

    /**
     * Relation table linking a source bill (sbillid, sdetailid) to a downstream record identified
     * by tbillid in table ttable.
     */
    private static final String RELATION = "sim_bill_inv_relation";

    private BillHelper() {
    }

    /** 异步处理状态说明 */
    public static String getBatchStatusDescription(String batchStatus) {
        // Null gives an empty string so the result can be shown directly; an unknown code falls to
        // default and is shown as is, so "5" displays as "5".
        if (batchStatus == null) {
            return "";
        }
        switch (batchStatus) {
            case "0":
                return ResManager.loadKDString("待处理", "BillHelper_0", "imc-sim-common");
            case "1":
                return ResManager.loadKDString("处理中", "BillHelper_1", "imc-sim-common");
            case "2":
                return ResManager.loadKDString("处理成功", "BillHelper_2", "imc-sim-common");
            case "3":
                return ResManager.loadKDString("部分成功", "BillHelper_3", "imc-sim-common");
            case "-1":
                return ResManager.loadKDString("处理失败", "BillHelper_4", "imc-sim-common");
            default:
                return batchStatus;
        }
    }

    /** 单次开票最多处理的单据数，参数 sim_original_bill.bill_limit_count，默认 500 */
    public static int getBillLimitCount() {
        return getIntConfig("bill_limit_count", 500);
    }

    /** 单次开票最多处理的单据明细行数，参数 sim_original_bill.bill_item_limit_count，默认 10000 */
    public static int getBillItemLimitCount() {
        return getIntConfig("bill_item_limit_count", 10000);
    }

    /**
     * Falls back to def when the setting is blank or is not an integer; surrounding spaces are
     * trimmed first, so " 300 " gives 300 and "abc" gives the default.
     */
    private static int getIntConfig(String key, int def) {
        String value = ImcConfigUtil.getValue("sim_original_bill", key);
        try {
            return StringUtils.isBlank(value) ? def : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** 是否按业务字段路由单据状态（参数 sim_original_bill.field_condition 为 1） */
    public static boolean isOriginalBillFieldConditionConfigured() {
        // Only the exact string "1" counts; null, blank or any other value means false.
        return "1".equals(ImcConfigUtil.getValue("sim_original_bill", "field_condition"));
    }

    /**
     * Same as the four-argument form with no bill, so configuration alone decides the status.
     */
    public static String getBillStatusByTableName(String tableName, String type, long orgId) {
        return getBillStatusByTableName(tableName, type, orgId, null);
    }

    /**
     * 新生成单据的单据状态：组织（或全局）配置需要审批时为暂存，否则为无需审批。
     * 配置项：tableName 下 needapproval_组织id、needapproval；按业务字段路由时 bill 的 needapproval 字段优先。
     */
    public static String getBillStatusByTableName(String tableName, String type, long orgId, DynamicObject bill) {
        // Lookup order is the bill's own needapproval field, then the per-organization key, then
        // the global key, and the first non-blank value wins; for orgId 100 the second key is
        // needapproval_100.
        String need = null;
        // The field is read only when the bill's entity type declares a needapproval property.
        if (bill != null && bill.getDataEntityType() != null && bill.getDataEntityType().getProperties().containsKey("needapproval")) {
            need = bill.getString("needapproval");
        }
        if (StringUtils.isBlank(need)) {
            need = ImcConfigUtil.getValue(tableName, "needapproval_" + orgId);
        }
        if (StringUtils.isBlank(need)) {
            need = ImcConfigUtil.getValue(tableName, "needapproval");
        }
        // Only "1" means approval is needed, so a setting missing at every level gives the
        // no-approval status.
        return "1".equals(need) ? BillStatusEnum.TEMP_SAVE.getCode() : BillStatusEnum.NO_APPROVAL_REQUIRED.getCode();
    }

    /** 单据状态对应的综合状态：暂存 11，已提交 12，其余 01 */
    public static String getComprehensiveStatusByBillStatus(String billStatus) {
        if (BillStatusEnum.TEMP_SAVE.getCode().equals(billStatus)) {
            return "11";
        }
        if (BillStatusEnum.IN_AUDIT.getCode().equals(billStatus)) {
            return "12";
        }
        // Any other status, including null, falls through here, because the comparisons call
        // equals on the enum code.
        return "01";
    }

    /** 负数的非数电专票单据，需要红字信息表 */
    public static boolean isRedInfo(DynamicObject bill) {
        // All four conditions must hold: a negative invoiceamount, a special invoice type, a type
        // that is not all-e, and iselepaper not "1". A zero amount does not qualify because signum
        // must be below 0.
        String invoiceType = bill.getString("invoicetype");
        return bill.getBigDecimal("invoiceamount").signum() < 0 && InvoiceUtils.isSpecialInvoice(invoiceType)
                && !InvoiceUtils.isAllEInvoice(invoiceType) && !"1".equals(bill.getString("iselepaper"));
    }

    /** 已补充蓝票信息（数电只需蓝票号码） */
    public static boolean isFilledBlue(DynamicObject bill) {
        // Without a blue invoice number the bill is never filled, whatever its type.
        if (StringUtils.isBlank(bill.getString("blueinvoiceno"))) {
            return false;
        }
        // For all-e types or iselepaper "1" the number alone is enough; otherwise a non-blank blue
        // invoice code is also required.
        return InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) || "1".equals(bill.getString("iselepaper"))
                || StringUtils.isNotBlank(bill.getString("blueinvoicecode"));
    }

    /** 未删除的关联关系 */
    public static QFilter notCancelFilter() {
        // Every relation query in this class applies this filter, so soft-deleted links neither
        // block closing nor show up in tracking.
        return new QFilter("isdelete", "!=", "Y");
    }

    /**
     * 校验待关闭单据的下游：红字信息表、红字确认单、未开具成功的待开发票仍存在时不能关闭
     */
    public static void checkRelation(List<Object> redSpecialPks, List<Object> otherPks, List<Object> redConfirmPks) {
        // Each list is checked against its own target table, and the first offending relation
        // throws; the order only decides which table is reported first.
        checkRelation(redSpecialPks, "sim_red_info");
        checkRelation(redConfirmPks, "sim_red_confirm_bill");
        checkRelation(otherPks, "sim_invoice_wait");
    }

    private static void checkRelation(List<Object> pks, String table) {
        // A null or empty list skips the query entirely.
        if (pks == null || pks.isEmpty()) {
            return;
        }
        DynamicObject[] relations = BusinessDataServiceHelper.load(RELATION, "sbillid,sbillno,tbillid,ttable",
                new QFilter("sbillid", "in", pks).and(notCancelFilter()).toArray());
        for (DynamicObject relation : relations) {
            String tTable = relation.getString("ttable");
            // A relation counts when its target table is the one being checked, or, during the
            // sim_invoice_wait check, when it points at sim_vatinvoice.
            if (table.equals(tTable) || "sim_vatinvoice".equals(tTable) && "sim_invoice_wait".equals(table)) {
                DynamicObject target = QueryServiceHelper.queryOne(tTable, "id,issuestatus",
                        new QFilter("id", "=", relation.get("tbillid")).toArray());
                // Throws when the target still exists, except for a sim_vatinvoice whose
                // issuestatus is the ok code; a target that is gone (queryOne returns null) is
                // ignored. So an issued invoice does not block closing, but an unissued one does.
                if (target != null && !("sim_vatinvoice".equals(tTable)
                        && IssueStatusEnum.ok.getCode().equals(target.getString("issuestatus")))) {
                    // The message names the source bill's sbillno, and the exception ends the loop
                    // at the first hit.
                    throw new KDBizException(String.format(ResManager.loadKDString("单据“%s”存在关联的下游单据，请先处理下游单据。",
                            "BillHelper_5", "imc-sim-common"), relation.getString("sbillno")));
                }
            }
        }
    }

    /** 负数单据与红字确认单存在税额尾差时，返回单据编号列表 */
    public static StringBuilder getNegativeBillDiffError(DynamicObject[] bills) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject bill : bills) {
            // Only negative bills with a non-blank infocode are compared; null entries, zero and
            // positive bills are skipped.
            if (bill == null || StringUtils.isBlank(bill.getString("infocode"))
                    || bill.getBigDecimal("invoiceamount").signum() >= 0) {
                continue;
            }
            // The bill's infocode is matched against the confirmation's number, with one query per
            // bill; a missing confirmation skips the bill.
            DynamicObject confirm = QueryServiceHelper.queryOne("sim_red_confirm_bill", "totaltax",
                    new QFilter("number", "=", bill.getString("infocode")).toArray());
            if (confirm == null) {
                continue;
            }
            // Any nonzero difference counts: 10.01 against 10.00 lists the bill, while 10.00
            // against 10.0 gives signum 0 and does not.
            BigDecimal diff = bill.getBigDecimal("totaltax").subtract(confirm.getBigDecimal("totaltax"));
            if (diff.signum() != 0) {
                // Bill numbers are joined with '、', for example "B1、B2"; an empty builder means no
                // bill differs.
                if (sb.length() > 0) {
                    sb.append('、');
                }
                sb.append(bill.getString("billno"));
            }
        }
        return sb;
    }

    /**
     * 一键开票：单据的特定业务须一致，校验通过后打开设备选择页面（回调 btn_clickopeninvoice）
     */
    public static void checkIssuePushSpecialCodeRemark(AbstractFormPlugin plugin, DynamicObject[] bills, HashSet<Object> typeSet) {
        if (bills == null || bills.length == 0) {
            return;
        }
        Set<String> specialTypes = new HashSet<>();
        for (DynamicObject bill : bills) {
            // A blank specialtype is treated as "00", so blank and "00" count as the same
            // business.
            specialTypes.add(StringUtils.defaultIfBlank(bill.getString("specialtype"), "00"));
        }
        // Mixed special types stop with a tip, and no dialog opens.
        if (specialTypes.size() > 1) {
            plugin.getView().showTipNotification(ResManager.loadKDString("只有相同的“特定业务”才能批量开票。", "BillHelper_6", "imc-sim-common"));
            return;
        }
        Map<String, Object> params = new HashMap<>();
        // The dialog receives every primary key, the caller's typeSet and the drawer of the first
        // bill only.
        params.put("pks", Arrays.stream(bills).map(DynamicObject::getPkValue).toArray());
        params.put("typeSet", typeSet);
        params.put("drawer", bills[0].getString("drawer"));
        ViewUtil.openDialog(plugin, params, "sim_select_device", "btn_clickopeninvoice");
    }

    /** 清除单据在开票工作台的临时预览数据 */
    public static void clearWorkbench(ListSelectedRowCollection rows) {
        // A null selection does nothing.
        if (rows != null) {
            clearWorkbench(rows.getPrimaryKeyValues());
        }
    }

    public static void clearWorkbench(Object[] billIds) {
        if (billIds == null || billIds.length == 0) {
            return;
        }
        // Preview rows are matched on originbillseq as strings, so each id goes through
        // String.valueOf first; 123L becomes "123".
        DeleteServiceHelper.delete("sim_invoice_preview_data", new QFilter("originbillseq", "in",
                Arrays.stream(billIds).map(String::valueOf).toArray()).toArray());
    }

    /** 下查：单据关联的发票（已开、待开）、红字信息表、红字确认单 */
    public static void nextQuery(AbstractFormPlugin plugin, Object[] billIds) {
        // Relations for all given bills are loaded at once and grouped by target table, and one
        // track page opens per table with that table's ids.
        DynamicObject[] relations = BusinessDataServiceHelper.load(RELATION, "tbillid,ttable",
                new QFilter("sbillid", "in", billIds).and(notCancelFilter()).toArray());
        Map<String, Set<Object>> tableIds = new HashMap<>();
        for (DynamicObject relation : relations) {
            tableIds.computeIfAbsent(relation.getString("ttable"), k -> new HashSet<>()).add(relation.get("tbillid"));
        }
        // When no live relation exists, a tip is shown and no page opens.
        if (tableIds.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有下游单据。", "BillHelper_7", "imc-sim-common"));
            return;
        }
        tableIds.forEach((table, ids) -> ViewUtil.openTrackListPage(plugin, table, ids));
    }

    /** 匹配单下查：已开发票、待开发票、红字信息表、红字确认单 */
    public static void matchTrackDowm(DynamicObjectCollection matchBills, Set<Object> successInvIds, Set<Object> unSuccessInvIds,
            Set<Object> redInfoIds, Set<Object> redConfirmBillIds) {
        // Ids come from the match bills' id field, and an empty collection returns before any
        // query.
        List<Object> ids = new ArrayList<>();
        for (DynamicObject matchBill : matchBills) {
            ids.add(matchBill.get("id"));
        }
        if (ids.isEmpty()) {
            return;
        }
        // Results go into the four caller-owned sets, which are only added to, never cleared.
        DynamicObject[] relations = BusinessDataServiceHelper.load(RELATION, "tbillid,ttable",
                new QFilter("sbillid", "in", ids).and(notCancelFilter()).toArray());
        for (DynamicObject relation : relations) {
            Object tBillId = relation.get("tbillid");
            String table = relation.getString("ttable");
            if ("sim_red_info".equals(table)) {
                redInfoIds.add(tBillId);
            } else if ("sim_red_confirm_bill".equals(table)) {
                redConfirmBillIds.add(tBillId);
            } else {
                // Every other target table is looked up in sim_vatinvoice by id; a missing record
                // or a status other than ok puts the id in the unsuccessful set.
                DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice", "id,issuestatus",
                        new QFilter("id", "=", tBillId).toArray());
                if (invoice != null && IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
                    successInvIds.add(tBillId);
                } else {
                    unSuccessInvIds.add(tBillId);
                }
            }
        }
    }

    /** 上查：发票、红字确认单等的来源开票申请单 */
    public static void trackup(AbstractFormPlugin plugin, String entity, Object[] ids) {
        // Only links whose ttable equals entity are used, so equal ids from other tables are not
        // mixed in.
        DynamicObject[] relations = BusinessDataServiceHelper.load(RELATION, "sbillid",
                new QFilter("tbillid", "in", ids).and("ttable", "=", entity).and(notCancelFilter()).toArray());
        Set<Object> billIds = new HashSet<>();
        for (DynamicObject relation : relations) {
            billIds.add(relation.get("sbillid"));
        }
        // The result always opens the sim_original_bill list, whatever entity was queried.
        trackupOriginalBill(plugin, "sim_original_bill", billIds);
    }

    /** 打开上游单据列表，没有时提示 */
    public static void trackupOriginalBill(AbstractFormPlugin plugin, String entity, Set<Object> billIds) {
        // Null and 0L are dropped because they point to no source bill; this changes the caller's
        // set.
        billIds.remove(null);
        billIds.remove(0L);
        if (billIds.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有上游单据。", "BillHelper_8", "imc-sim-common"));
            return;
        }
        ViewUtil.openTrackListPage(plugin, entity, billIds);
    }

    /** 开票申请单列表上查：所选单据的来源开票申请单（单据间关联 sim_bill_relation） */
    public static void originalBillTrackup(AbstractFormPlugin plugin) {
        // Casts the view to a list view, so this method only works from a list plugin; any other
        // view throws.
        Object[] ids = ((kd.bos.list.IListView) plugin.getView()).getSelectedRows().getPrimaryKeyValues();
        originalBillTrackup(plugin, "sim_original_bill", ids);
    }

    /** 上查来源开票申请单，有来源时打开并返回 true */
    public static boolean originalBillTrackup(AbstractFormPlugin plugin, String entity, Object[] ids) {
        // Bill-to-bill links come from sim_bill_relation and are matched on target id alone.
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_bill_relation", "sbillid",
                new QFilter("tbillid", "in", ids).toArray());
        Set<Object> billIds = new HashSet<>();
        for (DynamicObject relation : relations) {
            billIds.add(relation.get("sbillid"));
        }
        trackupOriginalBill(plugin, entity, billIds);
        // Evaluated after trackupOriginalBill removed null and 0L, so a set holding only those
        // values gives false.
        return !billIds.isEmpty();
    }
}
