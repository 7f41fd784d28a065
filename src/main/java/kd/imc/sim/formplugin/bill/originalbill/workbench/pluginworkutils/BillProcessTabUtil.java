/*
 * Converts workbench JSON into invoice, red-info and relation entity objects and saves them. It
 * also turns dialog close callbacks into replies to the workbench control.
 * convertJsonToInvoiceOrRedInfo is the shared converter that json2Array and toObjects build on.
 * The save callback is fed by json2Array and saveInvoiceData. Each close handler reads the
 * selected row or return data and replies through
 * AbstractBillWorkbenchCustomEvent.updateCustomControl under its own event key.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;

/**
 * 开票工作台处理步骤：前端 json 与发票/红字信息表对象互转、保存待开数据、各弹窗关闭后回写控件
 */
public class BillProcessTabUtil {

    /**
     * json 写入对象：数组写入同名分录，对象（基础资料）取其 id，其余按字段名写入
     */
    public static void convertJsonToInvoiceOrRedInfo(JSONObject json, DynamicObject target) {
        // Recursive: entry rows are filled by calling this method again on each new row, so nested
        // entries to any depth are copied.
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONArray) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(entry.getKey());
                // Existing rows are cleared first, so the entry ends up holding exactly the JSON
                // rows; an empty array leaves it empty.
                rows.clear();
                for (Object row : (JSONArray) value) {
                    // Array items that are not JSON objects are skipped.
                    if (row instanceof JSONObject) {
                        convertJsonToInvoiceOrRedInfo((JSONObject) row, rows.addNew());
                    }
                }
            } else if (value instanceof JSONObject) {
                // A nested object is taken as base data and only its id is set; its other fields
                // are ignored.
                target.set(entry.getKey(), ((JSONObject) value).get("id"));
            } else {
                // Plain values are set as they are, so a key that is not a property of the target
                // makes set fail.
                target.set(entry.getKey(), value);
            }
        }
    }

    /**
     * 待提交数据转对象：invoiceList -> 待开发票，redInfoList -> 红字信息表，invoiceRelationMap（单据 id -> 关系数组）-> 单据发票关系
     */
    public static Map<String, List<DynamicObject>> json2Array(AbstractFormPlugin plugin, JSONObject jsonArs) {
        // invoiceList and redInfoList are always present, as empty lists when their arrays are
        // missing.
        Map<String, List<DynamicObject>> result = new HashMap<>(4);
        result.put("invoiceList", toObjects(jsonArs.getJSONArray("invoiceList"), "sim_vatinvoice"));
        result.put("redInfoList", toObjects(jsonArs.getJSONArray("redInfoList"), "sim_red_info"));
        List<DynamicObject> relations = new ArrayList<>();
        JSONObject relationMap = jsonArs.getJSONObject("invoiceRelationMap");
        if (relationMap != null) {
            // Relations from every bill are flattened into one list; the bill-ID keys themselves
            // are not stored.
            for (String billId : relationMap.keySet()) {
                relations.addAll(toObjects(relationMap.getJSONArray(billId), "sim_bill_inv_relation"));
            }
        }
        result.put("relationList", relations);
        return result;
    }

    /** json 数组中的每个对象写入一个新建的 entity 对象 */
    public static List<DynamicObject> toObjects(JSONArray array, String entity) {
        List<DynamicObject> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (Object item : array) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
            // Each item is cast to JSONObject, so a non-object item throws ClassCastException.
            convertJsonToInvoiceOrRedInfo((JSONObject) item, obj);
            list.add(obj);
        }
        return list;
    }

    /** 保存待开发票、红字信息表和单据发票关系 */
    public static void saveInvoiceData(Map<String, List<DynamicObject>> data) {
        // Saves run in a fixed order (invoices, red-info forms, then relations), each as one
        // batch; missing or empty lists are skipped.
        for (String key : new String[]{"invoiceList", "redInfoList", "relationList"}) {
            List<DynamicObject> list = data.get(key);
            if (list != null && !list.isEmpty()) {
                ImcSaveServiceHelper.save(list);
            }
        }
    }

    /** 选择原蓝票后回写原蓝票代码、号码、开票日期、发票种类 */
    public static void handleCustomEventBlueCode(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        // Nothing is sent back when the dialog returns no selected row.
        Object pk = firstPk(event);
        if (pk == null) {
            return;
        }
        DynamicObject blue = QueryServiceHelper.queryOne("sim_vatinvoice", "invoicecode,invoiceno,issuetime,invoicetype,totalamount",
                new QFilter("id", "=", pk).toArray());
        // A selected invoice that no longer exists is ignored silently.
        if (blue == null) {
            return;
        }
        Map<String, Object> data = new HashMap<>(8);
        data.put("blueinvoicecode", blue.getString("invoicecode"));
        data.put("blueinvoiceno", blue.getString("invoiceno"));
        data.put("originalissuetime", blue.getDate("issuetime"));
        data.put("blueinvoicetype", blue.getString("invoicetype"));
        data.put("bluetotalamount", blue.getBigDecimal("totalamount"));
        // Replies under "process/blueinvoicecode" with the original blue invoice's code, number,
        // issue time, type and total amount.
        AbstractBillWorkbenchCustomEvent.updateCustomControl(plugin, data, "process/blueinvoicecode");
    }

    /** 选择红字信息表后回写信息表编号与原蓝票信息 */
    public static void handleRedInfoCallBack(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        Object pk = firstPk(event);
        if (pk == null) {
            return;
        }
        DynamicObject redInfo = QueryServiceHelper.queryOne("sim_red_info", "infocode,blueinvoicecode,blueinvoiceno,applicant",
                new QFilter("id", "=", pk).toArray());
        if (redInfo != null) {
            // The queried row is sent as a map of the four selected fields.
            AbstractBillWorkbenchCustomEvent.updateCustomControl(plugin, DynamicObjectUtil.dynamicObjectToMap(redInfo), "process/queryredinfo");
        }
    }

    /** 保存成功提示关闭：返回 "close" 时关闭工作台，否则通知控件保存完成 */
    public static void handleCustomEventSaveData(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        // Only the exact return value "close" closes the workbench view.
        if ("close".equals(event.getReturnData())) {
            plugin.getView().close();
            return;
        }
        // Null data makes bind send only eventkey and success=true.
        AbstractBillWorkbenchCustomEvent.updateCustomControl(plugin, null, "preview/save_data");
    }

    /** 选择销方地址/银行后回写 */
    @SuppressWarnings("unchecked")
    public static void handleCustomEventSelectSalerAddr(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        // Return data that is not a Map is ignored, so no reply is sent.
        if (event.getReturnData() instanceof Map) {
            AbstractBillWorkbenchCustomEvent.updateCustomControl(plugin, (Map<String, Object>) event.getReturnData(), "preview/change_saler_address");
        }
    }

    /** 通用确认框：确认时回写确认结果和发起确认时缓存的参数 */
    public static void handleCustomEventShowConfirm(AbstractFormPlugin plugin, MessageBoxClosedEvent event) {
        Map<String, Object> data = new HashMap<>(4);
        // These are the arguments cached under "common/show_confirm" when BillCommonCustomEvent
        // opened the box.
        String params = AbstractBillWorkbenchCustomEvent.getPageCacheVal(plugin, "common/show_confirm");
        if (params != null) {
            data.putAll(JSONObject.parseObject(params));
        }
        // Yes is a success reply with confirm=true; any other button is a failure reply with
        // confirm=false. Either way confirm overrides a cached key of the same name.
        if (event.getResult() == MessageBoxResult.Yes) {
            data.put("confirm", Boolean.TRUE);
            AbstractBillWorkbenchCustomEvent.updateCustomControl(plugin, data, "common/show_confirm");
        } else {
            data.put("confirm", Boolean.FALSE);
            AbstractBillWorkbenchCustomEvent.updateCustomControlError(plugin, data, "common/show_confirm");
        }
    }

    /** 选择经营地（列表）后回写名称、地址，并带上发起选择时缓存的参数 */
    public static void handleCustomEventopenQueryPlaceList(AbstractFormPlugin plugin, ClosedCallBackEvent event, String eventKey) {
        Object pk = firstPk(event);
        if (pk == null) {
            return;
        }
        Map<String, Object> data = new HashMap<>(8);
        // The parameters saved under this same event key when the selection was started are echoed
        // back.
        String cached = AbstractBillWorkbenchCustomEvent.getPageCacheVal(plugin, eventKey);
        if (cached != null) {
            data.putAll(JSONObject.parseObject(cached));
        }
        DynamicObject place = QueryServiceHelper.queryOne("bdm_business_place", "id,name,address", new QFilter("id", "=", pk).toArray());
        // If the place no longer exists, the cached parameters are still sent without the place
        // fields.
        if (place != null) {
            data.put("placeid", place.get("id"));
            data.put("placename", place.getString("name"));
            data.put("placeaddress", place.getString("address"));
        }
        AbstractBillWorkbenchCustomEvent.updateCustomControl(plugin, data, eventKey);
    }

    private static Object firstPk(ClosedCallBackEvent event) {
        Object data = event.getReturnData();
        // Only a non-empty list selection counts; the first row's primary key is used even when
        // several rows are chosen.
        if (data instanceof ListSelectedRowCollection && ((ListSelectedRowCollection) data).size() > 0) {
            return ((ListSelectedRowCollection) data).get(0).getPrimaryKeyValue();
        }
        return null;
    }
}
