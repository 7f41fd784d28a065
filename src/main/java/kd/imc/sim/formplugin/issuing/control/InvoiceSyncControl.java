/*
 * Pulls one invoice by code and number from a tax device through the component service and writes
 * it into "sim_vatinvoice". codeSync posts an "fpcx" request for the device and checks the
 * returned seller tax number against the organization's. It then loads the invoice with the same
 * code and number, or creates a new one with a fresh global id, copies the listed header fields,
 * sets the identifying and status fields, and saves. Failures come back as the returned text
 * instead of exceptions.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.dto.ComponentRequest;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.service.IssueInvoiceService;

/**
 * 按发票代码号码从开票设备同步税控发票
 */
public class InvoiceSyncControl {

    /** 设备组件发票查询接口 */
    public static final String DEVICE_QUERY_CZLX = "fpcx";
    /**
     * Copied from the device response only when the key is present, so on an update a missing key
     * leaves the stored value as it was.
     */
    private static final String[] HEAD_FIELDS = {"invoicecode", "invoiceno", "checkcode", "buyername", "buyertaxno", "buyeraddr", "buyerbank",
            "salername", "salertaxno", "saleraddr", "salerbank", "invoiceamount", "totaltax", "totalamount", "remark", "drawer", "payee",
            "reviewer", "orderno", "issuetype"};

    private InvoiceSyncControl() {
    }

    /**
     * 查询设备上的发票并写入（已有同代码号码的发票则更新）；成功返回“发票同步成功”，否则返回失败原因
     */
    public static String codeSync(String equipmentNo, String terminalNo, String invoiceCode, String invoiceNo, String invoiceType, Long orgId) {
        Map<String, Object> data = new HashMap<>(4);
        data.put("invoicecode", invoiceCode);
        data.put("invoiceno", invoiceNo);
        data.put("invoicetype", invoiceType);
        ComponentResponse<JSONObject> response = ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(equipmentNo),
                JSON.toJSONString(new ComponentRequest(DEVICE_QUERY_CZLX, data, equipmentNo, terminalNo)), JSONObject.class);
        // A null response returns the no-response text; an unsuccessful response or one with an
        // empty body returns the response's own description.
        if (response == null || !response.isSucess() || response.getResponse() == null) {
            return response == null ? ResManager.loadKDString("设备无响应。", "InvoiceSyncControl_0", "imc-sim-formplugin") : response.getDescription();
        }
        JSONObject remote = response.getResponse();
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        // The tax-number check is skipped when the org has no sale info or the device omits
        // salertaxno.
        if (saleInfo != null && remote.getString("salertaxno") != null && !remote.getString("salertaxno").equals(saleInfo.getSaleTaxNo())) {
            return ResManager.loadKDString("发票销方税号与当前组织不一致。", "InvoiceSyncControl_1", "imc-sim-formplugin");
        }
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", InvoiceUtils.getInvoiceFilter(invoiceCode, invoiceNo).toArray());
        if (invoice == null) {
            invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            invoice.set("id", DBServiceHelper.genGlobalLongId());
        }
        for (String field : HEAD_FIELDS) {
            if (remote.containsKey(field)) {
                invoice.set(field, remote.get(field));
            }
        }
        // Set after the copy, so the caller's code, number and type win over response values, and
        // device, terminal and org tie the record to where it came from.
        invoice.set("invoicecode", invoiceCode);
        invoice.set("invoiceno", invoiceNo);
        invoice.set("invoicetype", invoiceType);
        invoice.set("jqbh", equipmentNo);
        invoice.set("terminalno", terminalNo);
        invoice.set("orgid", orgId);
        invoice.set("issuetime", IssueInvoiceService.handleIssueTime(remote.getString("issuetime")));
        // Always marked as issued OK. invoicestatus gets "0" only while it is still null, so an
        // updated invoice keeps its existing status.
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        if (invoice.get("invoicestatus") == null) {
            invoice.set("invoicestatus", "0");
        }
        SaveServiceHelper.save(new DynamicObject[]{invoice});
        return ResManager.loadKDString("发票同步成功", "InvoiceSyncControl_2", "imc-sim-formplugin");
    }
}
