/*
 * Supports the void, red-reversal and reissue flow on original bills. The is*Operation checks sort
 * operation keys, and geFilterInvoice finds the invoices a key may act on. initData fills the
 * selection dialog and caches the key and bill keys. opRedWorkbench returns the chosen invoice ids
 * with those cached values to the parent list, so initData must run before it.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceStatus;

/**
 * 原始单据作废/红冲/重开：操作键判断、可选发票过滤、选择发票弹窗的数据与返回
 */
public class OriginSelectInvoiceControl {

    private static final String ENTRY = "entryentity";
    private static final String[] ENTRY_FIELDS = {"invoicecode", "invoiceno", "invoicetype", "issuetime", "invoiceamount", "totaltax",
            "totalamount", "buyername", "invoicestatus", "orgid"};
    /** 作废 */
    private static final String VOID_STATUS = "6";

    public static boolean isInvalidOperation(String operateKey) {
        return "bill_invalid".equals(operateKey) || "bill_invalid_reopen".equals(operateKey);
    }

    public static boolean isRedOperation(String operateKey) {
        return "bill_red".equals(operateKey) || "bill_red_reopen".equals(operateKey);
    }

    public static boolean isReverseOperation(String operateKey) {
        // bill_reopen counts as a reverse operation but as neither a void nor a red operation.
        return isInvalidOperation(operateKey) || isRedOperation(operateKey) || "bill_reopen".equals(operateKey);
    }

    public static String getReverseOperateName(String operateKey) {
        String name;
        // A null key is mapped to "" so the switch does not throw, and it falls to the reissue
        // label like any unknown key.
        switch (operateKey == null ? "" : operateKey) {
            case "bill_invalid":
                name = ResManager.loadKDString("作废", "OriginSelectInvoiceControl_0", "imc-sim-formplugin");
                break;
            case "bill_invalid_reopen":
                name = ResManager.loadKDString("作废重开", "OriginSelectInvoiceControl_1", "imc-sim-formplugin");
                break;
            case "bill_red":
                name = ResManager.loadKDString("红冲", "OriginSelectInvoiceControl_2", "imc-sim-formplugin");
                break;
            case "bill_red_reopen":
                name = ResManager.loadKDString("红冲重开", "OriginSelectInvoiceControl_3", "imc-sim-formplugin");
                break;
            default:
                name = ResManager.loadKDString("重新开具", "OriginSelectInvoiceControl_4", "imc-sim-formplugin");
        }
        return name;
    }

    /**
     * 单据开出的蓝票中可执行该操作的发票：作废取正常的蓝票，红冲取正常或部分红冲的蓝票，重开取已作废或已全额红冲的发票
     */
    public static List<DynamicObject> geFilterInvoice(Object[] billIds, String operateKey) {
        DynamicObjectCollection relations = QueryServiceHelper.query("sim_bill_inv_relation", "tbillid",
                new QFilter("sbillid", "in", billIds).and("ttable", "=", "sim_vatinvoice").and("isdelete", "!=", "Y").toArray());
        // Ids are collected into a set, so an invoice linked to several bills appears once.
        Set<Object> invoiceIds = relations.stream().map(r -> r.get("tbillid")).collect(Collectors.toSet());
        if (invoiceIds.isEmpty()) {
            // With no linked invoices, an empty list is returned without loading anything.
            return new ArrayList<>(1);
        }
        String[] status;
        // Void takes normal invoices only, red takes the normal-status array, and any other key
        // takes voided or red invoices.
        if (isInvalidOperation(operateKey)) {
            status = new String[]{InvoiceStatus.NORMAL};
        } else if (isRedOperation(operateKey)) {
            status = InvoiceStatus.NormalStatusArray;
        } else {
            status = new String[]{VOID_STATUS, InvoiceStatus.RED};
        }
        // Only issuetype "0" invoices are loaded, with the entry fields plus id, billno and
        // issuetype.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", "id,billno," + String.join(",", ENTRY_FIELDS) + ",issuetype",
                new QFilter("id", "in", invoiceIds).and("invoicestatus", "in", status).and("issuetype", "=", "0").toArray());
        // The result is wrapped in an ArrayList, so callers may add or remove entries.
        return new ArrayList<>(Arrays.asList(invoices));
    }

    /** 弹窗打开时按传入的发票列表填充分录，并缓存操作键和单据主键 */
    @SuppressWarnings("unchecked")
    public static void initData(AbstractFormPlugin plugin) {
        Map<String, Object> params = plugin.getView().getFormShowParameter().getCustomParams();
        // String.valueOf stores "null" when no key was passed.
        plugin.getPageCache().put("operateKey", String.valueOf(params.get("operateKey")));
        // keys is stored as JSON and must serialise to an array, since opRedWorkbench reads it
        // back with JSON.parseArray.
        plugin.getPageCache().put("keys", JSON.toJSONString(params.get("keys")));
        Object list = params.get("invoiceList");
        // Without an invoice list, the entry is left untouched rather than cleared.
        if (!(list instanceof List)) {
            return;
        }
        IDataModel model = plugin.getModel();
        model.deleteEntryData(ENTRY);
        for (Object obj : (List<Object>) list) {
            int row = model.createNewEntryRow(ENTRY);
            model.setValue("invoiceid", value(obj, "id"), row);
            for (String field : ENTRY_FIELDS) {
                model.setValue(field, value(obj, field), row);
            }
        }
    }

    private static Object value(Object obj, String field) {
        if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).get(field);
        }
        Object v = obj instanceof Map ? ((Map<?, ?>) obj).get(field) : null;
        // A Map value that is itself a map, such as {"orgid":{"id":100}}, yields its id, 100;
        // anything that is neither a DynamicObject nor a Map gives null.
        return v instanceof Map ? ((Map<?, ?>) v).get("id") : v;
    }

    /** 确认所选发票：把操作键、单据主键和发票主键返回列表，由列表打开作废/红冲/重开工作台 */
    public static void opRedWorkbench(AbstractFormPlugin plugin) {
        // Selected indexes refer to positions in the entry collection read below.
        int[] rows = ((EntryGrid) plugin.getView().getControl(ENTRY)).getSelectRows();
        // With nothing selected, a tip is shown and the dialog stays open.
        if (rows.length == 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择发票。", "OriginSelectInvoiceControl_5", "imc-sim-formplugin"));
            return;
        }
        DynamicObjectCollection entries = plugin.getModel().getEntryEntity(ENTRY);
        List<Object> invoiceIds = new ArrayList<>(rows.length);
        for (int row : rows) {
            invoiceIds.add(entries.get(row).get("invoiceid"));
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("operateKey", plugin.getPageCache().get("operateKey"));
        // keys comes back as a parsed JSON array, not as the cached string.
        result.put("keys", JSON.parseArray(plugin.getPageCache().get("keys")));
        result.put("invoiceIds", invoiceIds);
        plugin.getView().returnDataToParent(result);
        plugin.getView().close();
    }
}
