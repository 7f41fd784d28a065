package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.CancelRedEum;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * Replacement of the base-data module (kd.imc.bdm): invoicing bills pushed (BOTP) from upstream apps, above all from
 * accounts receivable (systemsource AR_FINARBILL, AR_BUSBILL = provisional receivable; XMY; billsource "3" = pushed).
 * billcomplete "1" = an incomplete bill that may still be invoiced; closestatus "1" = closed; upstream receivables are
 * written off when their invoices are red-flushed (arwriteoff "1" on the bill, armark "1" on the invoice).
 */
public class BotpHelper {
    private static final String BILL = "sim_original_bill";
    private static final String AR_FIN = "AR_FINARBILL";
    private static final String AR_BUS = "AR_BUSBILL";

    public static boolean isFromAr(Object systemSource) { return systemSource != null && (AR_FIN.equals(systemSource.toString()) || AR_BUS.equals(systemSource.toString())); }

    public static boolean isFromArZANGU(Object systemSource) { return systemSource != null && AR_BUS.equals(systemSource.toString()); }

    public static boolean isFromXMY(String systemSource) { return "XMY".equals(systemSource); }

    /** Sources whose bills are pushed by BOTP: AR, sales (SM_*) and XMY. */
    public static boolean isBotpSystemSource(String systemSource) {
        return systemSource != null && (isFromAr(systemSource) || systemSource.startsWith("SM_") || isFromXMY(systemSource));
    }

    public static boolean isFromBotp(String billSource) { return "3".equals(billSource); }

    public static boolean isNotComplete(Object billComplete) { return billComplete != null && "1".equals(billComplete.toString()); }

    public static boolean isBillNotComplete(String billComplete) { return isNotComplete(billComplete); }

    public static boolean isArBotpCompleteBill(Object systemSource, Object billComplete) {
        return systemSource != null && isFromAr(systemSource) && !isNotComplete(billComplete);
    }

    /** An AR bill opened for editing. */
    public static boolean isArEdit(Object systemSource, OperationStatus status) {
        return systemSource != null && isFromAr(systemSource) && status == OperationStatus.EDIT;
    }

    /** A bill made by pushing: the page shows a bill with billsource "3". */
    public static boolean isBotpCreateBill(AbstractFormPlugin plugin) { return isFromBotp((String) plugin.getView().getModel().getValue("billsource")); }

    /** Pushed bills have their amounts checked on submit, not on save. */
    public static boolean onlySubmitCheck(DynamicObject bill) { return isFromBotp(bill.getString("billsource")) && isBotpSystemSource(bill.getString("systemsource")); }

    /** Goods matching is checked on save unless config sim_original_bill/forceGoodsMatch is "0". */
    public static Boolean isForceGoodsMatch() { return !"0".equals(ImcConfigUtil.getValue(BILL, "forceGoodsMatch")); }

    public static HashMap<Object, String> queryBillsCloseStatus(DynamicObject[] bills) {
        HashMap<Object, String> map = new HashMap<>();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject b : bills) ids.add(b.getPkValue());
        for (DynamicObject b : BusinessDataServiceHelper.load(BILL, "closestatus", new QFilter("id", "in", ids).toArray())) {
            map.put(b.getPkValue(), b.getString("closestatus"));
        }
        return map;
    }

    /** Throws when the bill is closed (its stored close status, or the one on it); a null map is queried first. */
    public static HashMap<Object, String> checkCloseStatusClosed(DynamicObject[] bills, HashMap<Object, String> status, DynamicObject bill) {
        if (status == null) status = queryBillsCloseStatus(bills);
        String s = status.containsKey(bill.getPkValue()) ? status.get(bill.getPkValue()) : bill.getString("closestatus");
        if ("1".equals(s)) throw new KDBizException(String.format("单据“%s”已关闭，不能继续操作。", bill.getString("billno")));
        return status;
    }

    public static void closeBills(DynamicObject[] bills) {
        for (DynamicObject b : bills) b.set("closestatus", "1");
        SaveServiceHelper.update(bills);
    }

    /** Stored bills from AR without a completeness flag count as complete ("0"). */
    public static void dealHistoryData() {
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject b : BusinessDataServiceHelper.load(BILL, "systemsource,billcomplete", new QFilter("systemsource", "in", Arrays.asList(AR_FIN, AR_BUS)).toArray())) {
            if (StringUtils.isBlank(b.getString("billcomplete"))) {
                b.set("billcomplete", "0");
                changed.add(b);
            }
        }
        if (!changed.isEmpty()) SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
    }

    /** Marks bills from AR as needing write-back to their receivables (pushar "1"). */
    public static void dealPushArFields(DynamicObject[] bills) {
        for (DynamicObject b : bills) b.set("pushar", isFromAr(b.getString("systemsource")) ? "1" : "0");
    }

    /** Quantity before the unit change: num / rate, unitChangeInfo being {"rate": n} (JSON) or the rate itself. */
    public static BigDecimal calculateBeforeNumFromUnitChangeInfo(BigDecimal num, String unitChangeInfo) {
        if (num == null || StringUtils.isBlank(unitChangeInfo)) return num;
        String s = unitChangeInfo.trim();
        BigDecimal rate = s.startsWith("{") ? JSON.parseObject(s).getBigDecimal("rate") : new BigDecimal(s);
        return rate == null || rate.signum() == 0 ? num : num.divide(rate, 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    public static String getArFiTip() { return "所选发票关联的开票申请单来源于应收系统，红冲后将冲销对应的应收单。"; }

    public static String getRedFiTip() { return "红冲发票后，请到应收系统处理对应的应收单据。"; }

    private static boolean anyFromAr(DynamicObject[] bills) {
        for (DynamicObject b : bills) if (isFromAr(b.getString("systemsource"))) return true;
        return false;
    }

    public static boolean isArNeedShowTip(Set<Long> billPks) {
        return anyFromAr(BusinessDataServiceHelper.load(BILL, "systemsource", new QFilter("id", "in", new ArrayList<>(billPks)).toArray()));
    }

    private static DynamicObject blueInvoice(String code, String no) {
        if (StringUtils.isBlank(no)) return null;
        return BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id,invoicecode,invoiceno,totalamount", InvoiceUtils.getInvoiceFilter(code, no).toArray());
    }

    /** A red invoice whose blue invoice was issued for bills from AR. */
    public static boolean isRedNeedShowArTip(DynamicObject invoice) {
        DynamicObject blue = blueInvoice(invoice.getString("originalinvoicecode"), invoice.getString("originalinvoiceno"));
        return blue != null && anyFromAr(RelationHelper.getOriBillByInvoice(blue));
    }

    /** A red confirm bill (or red info table) whose blue invoice was issued for bills from AR. */
    public static boolean isRedConfirmOrInfoNeedShowArTip(DynamicObject red) { return isRedNeedShowArTip(red); }

    public static boolean isRedConfirmOrInfoNeedShowArTips(DynamicObject[] reds) {
        for (DynamicObject r : reds) if (isRedConfirmOrInfoNeedShowArTip(r)) return true;
        return false;
    }

    /** AR bills may only be red-flushed in full: the confirm bill's amount must equal its blue invoice's. */
    public static void checkRedConfirmPartRed(DynamicObject[] redConfirms) {
        for (DynamicObject r : redConfirms) {
            DynamicObject blue = blueInvoice(r.getString("originalinvoicecode"), r.getString("originalinvoiceno"));
            if (blue == null || !anyFromAr(RelationHelper.getOriBillByInvoice(blue))) continue;
            if (r.getBigDecimal("totalamount").abs().compareTo(blue.getBigDecimal("totalamount").abs()) != 0) {
                throw new MsgException(String.format("红字确认单%s的蓝票来源于应收单，不允许部分红冲。", r.getString("number")));
            }
        }
    }

    /** The AR bills behind the red-flushed objects, not yet written off: {type, billPks, billPksSize, objPks}. */
    public static JSONObject cancelOrRedArInvoice(DynamicObject[] objs, CancelRedEum type) {
        JSONArray billPks = new JSONArray(), objPks = new JSONArray();
        for (DynamicObject o : objs) {
            objPks.add(o.getPkValue());
            DynamicObject blue = "sim_vatinvoice".equals(o.getDataEntityType().getName()) && !"1".equals(o.getString("issuetype")) ? o
                    : blueInvoice(o.getString("originalinvoicecode"), o.getString("originalinvoiceno"));
            if (blue == null) continue;
            for (DynamicObject b : RelationHelper.getOriBillByInvoice(blue)) {
                if (isFromAr(b.getString("systemsource")) && !"1".equals(b.getString("arwriteoff")) && !billPks.contains(b.getPkValue())) billPks.add(b.getPkValue());
            }
        }
        JSONObject p = new JSONObject();
        p.put("type", type.getCode());
        p.put("billPks", billPks);
        p.put("billPksSize", billPks.size());
        p.put("objPks", objPks);
        return p;
    }

    /** Writes off the AR bills of the parameter and marks the red-flushed objects of the entity. */
    public static void writeOffArBillAndAddMark(String param, String entity) {
        if (StringUtils.isBlank(param)) return;
        JSONObject p = JSON.parseObject(param);
        manualWriteOffArBill(new java.util.HashSet<>(p.getJSONArray("billPks") == null ? new JSONArray() : p.getJSONArray("billPks")));
        JSONArray objPks = p.getJSONArray("objPks");
        if (objPks == null || objPks.isEmpty()) return;
        DynamicObject[] objs = BusinessDataServiceHelper.load(entity, "armark", new QFilter("id", "in", objPks).toArray());
        for (DynamicObject o : objs) o.set("armark", "1");
        SaveServiceHelper.update(objs);
    }

    public static void manualWriteOffArBill(Set<Object> billPks) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(BILL, "systemsource,arwriteoff", new QFilter("id", "in", new ArrayList<>(billPks)).toArray());
        List<DynamicObject> ar = new ArrayList<>();
        for (DynamicObject b : bills) {
            if (!isFromAr(b.getString("systemsource"))) continue;
            b.set("arwriteoff", "1");
            ar.add(b);
        }
        if (!ar.isEmpty()) SaveServiceHelper.update(ar.toArray(new DynamicObject[0]));
    }
}
