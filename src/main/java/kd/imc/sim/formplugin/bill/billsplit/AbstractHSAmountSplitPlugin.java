/*
 * Shared base for the dialogs that split a bill by tax-inclusive amount. getEquipmentLimit finds
 * the per-invoice limit, and setLimitAmountToView stores it in the page cache as a plain string.
 * buildSplitRequestDTO reads that cached value back into the request, and
 * sendSplitDataToCustomView hands the split invoices to the parent page and closes the dialog.
 * setLimitAmountToView must therefore run before buildSplitRequestDTO on the same page, or the
 * request carries no limit.
 */
package kd.imc.sim.formplugin.bill.billsplit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;

/**
 * 按含税金额拆分弹窗的公共部分：设备限额、构造拆分请求、把拆分结果返回工作台
 */
public abstract class AbstractHSAmountSplitPlugin extends AbstractFormPlugin {

    /** 数电发票不受设备限额控制 */
    protected static final BigDecimal NO_LIMIT = new BigDecimal("99999999999999.99");

    /**
     * 单张发票不含税限额：数电发票不限；税控发票取开票设备（机器编号）上的限额，未设置时不限
     */
    protected BigDecimal getEquipmentLimit(JSONObject cacheBill) {
        String jqbh = cacheBill.getString("jqbh");
        // A missing or empty machine number also means no limit, since there is no device to look
        // up.
        if (InvoiceUtils.isAllEInvoice(cacheBill.getString("invoicetype")) || jqbh == null || jqbh.isEmpty()) {
            return NO_LIMIT;
        }
        DynamicObject equipment = EquipmentUtil.getEquipmentDynamicObject(cacheBill.getLong("orgid"), jqbh);
        BigDecimal limit = equipment == null ? null : equipment.getBigDecimal("limitamount");
        // A device without a positive limit counts as unlimited, so zero, negative or unset all
        // give NO_LIMIT.
        return limit == null || limit.signum() <= 0 ? NO_LIMIT : limit;
    }

    /** 缓存并显示限额（数电发票隐藏） */
    protected void setLimitAmountToView(AbstractFormPlugin plugin, String cacheBillStr, BigDecimal limitAmount) {
        // The limit is cached even when the field is hidden, so the split request still gets it
        // for all-electronic invoices.
        plugin.getPageCache().put("limitamount", limitAmount.toPlainString());
        boolean allE = InvoiceUtils.isAllEInvoice(JSON.parseObject(cacheBillStr).getString("invoicetype"));
        plugin.getView().setVisible(!allE, "limitamount");
        if (!allE) {
            plugin.getModel().setValue("limitamount", limitAmount);
        }
    }

    /**
     * 用缓存的单据构造拆分请求；单据编号按 billNoMap 换成处理中的单据编号
     */
    protected SplitRequestDTO buildSplitRequestDTO(String billStr, JSONObject requestJson, DynamicObject originBill, List<BigDecimal> amounts) {
        // The cached JSON is converted into originBill first, so the bill-number and
        // machine-number overrides below act on the converted values.
        BillProcessTabUtil.convertJsonToInvoiceOrRedInfo(JSON.parseObject(billStr), originBill);
        JSONObject billNoMap = requestJson.getJSONObject("billNoMap");
        // For example, billNoMap {"A1":"A1-2"} turns bill number A1 into A1-2; numbers absent from
        // the map stay as they are.
        if (billNoMap != null && billNoMap.containsKey(originBill.getString("billno"))) {
            originBill.set("billno", billNoMap.getString(originBill.getString("billno")));
        }
        if (requestJson.getString("jqbh") != null) {
            originBill.set("jqbh", requestJson.getString("jqbh"));
        }
        SplitRequestDTO request = new SplitRequestDTO();
        request.setBill(originBill);
        request.setAmounts(amounts);
        String limit = getPageCache().get("limitamount");
        if (limit != null) {
            request.setLimitAmount(new BigDecimal(limit));
        }
        return request;
    }

    /**
     * 把拆分出的发票返回给工作台（父页面回调）并关闭弹窗
     */
    protected void sendSplitDataToCustomView(JSONObject requestJson, DynamicObject originBill, SplitResponseDTO response) {
        Map<String, Object> returnData = new HashMap<>(8);
        returnData.put("id", requestJson.getString("id"));
        returnData.put("ruleCode", requestJson.getString("ruleCode"));
        returnData.put("ruleName", requestJson.getString("ruleName"));
        // jqbh and billno are read from originBill, so they carry the overrides made in
        // buildSplitRequestDTO when the same object is passed in.
        returnData.put("jqbh", originBill.getString("jqbh"));
        returnData.put("billno", originBill.getString("billno"));
        List<Map<String, Object>> invoices = new ArrayList<>(response.getInvoices().size());
        for (DynamicObject invoice : response.getInvoices()) {
            invoices.add(DynamicObjectUtil.dynamicObjectToMap(invoice));
        }
        returnData.put("invoices", invoices);
        // Each split invoice has already been flattened to a map, so the parent callback receives
        // plain data.
        getView().returnDataToParent(returnData);
        getView().close();
    }
}
