/*
 * Supports the bill-split workbench. processNextStep rebuilds each bill from JSON, splits it with
 * the split mode chosen for that bill and collects every invoice as a map. It then adds preview
 * totals and replies under "process/nextstepcheck". json2Array reuses BillProcessTabUtil's
 * conversion but keeps only blue invoices, so nothing else is saved from this workbench.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;

/**
 * 选单/拆分工作台：下一步拆分预览、临时预览合计、待保存数据转换
 */
public class BillSplitWorkBenchUtil {

    /**
     * 拆分工作台的待保存数据：只允许蓝字发票（invoiceList），红字信息表不在本工作台保存
     */
    public static Map<String, List<DynamicObject>> json2Array(AbstractFormPlugin plugin, JSONObject jsonArs) {
        Map<String, List<DynamicObject>> data = BillProcessTabUtil.json2Array(plugin, jsonArs);
        // The list is never null here, because toObjects returns an empty list for a missing
        // array.
        if (data.get("invoiceList").isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有需要保存的发票。", "BillSplitWorkBenchUtil_0", "imc-sim-formplugin"));
        }
        // Any red-info forms in the payload are replaced by an empty list, so saveInvoiceData
        // skips them.
        data.put("redInfoList", new ArrayList<>(1));
        return data;
    }

    /**
     * 下一步：按每张单据选的拆分方式（amounts 自定义价税合计、num/fixednumber 按数量、否则按限额 limitamount）拆成发票，
     * 生成临时预览后回写 "process/nextstepcheck"
     */
    public static void processNextStep(AbstractFormPlugin plugin, String nextStepParam) {
        JSONObject param = JSONObject.parseObject(nextStepParam);
        JSONArray bills = param.getJSONArray("bills");
        List<Map<String, Object>> invoices = new ArrayList<>();
        if (bills != null) {
            for (Object item : bills) {
                // Each bill item must be a JSON object; it both fills the new sim_original_bill
                // and supplies its split settings.
                JSONObject billJson = (JSONObject) item;
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
                BillProcessTabUtil.convertJsonToInvoiceOrRedInfo(billJson, bill);
                SplitRequestDTO request = toSplitRequest(billJson);
                request.setBill(bill);
                // The limit amount is read per bill, so bills in one request can use different
                // limits.
                request.setLimitAmount(billJson.getBigDecimal("limitamount"));
                for (DynamicObject invoice : BillSplitHelper.splitBill(request).getInvoices()) {
                    invoices.add(DynamicObjectUtil.dynamicObjectToMap(invoice));
                }
            }
        }
        Map<String, Object> processMap = new HashMap<>(4);
        processMap.put("invoiceList", invoices);
        // Totals are added to processMap in place before it is sent.
        createInvoiceTempPreview(processMap);
        AbstractBillWorkbenchCustomEvent.updateCustomControl(plugin, processMap, "process/nextstepcheck");
    }

    /** 前端选的拆分方式：amounts 自定义价税合计，num/fixednumber 按数量 */
    public static SplitRequestDTO toSplitRequest(JSONObject json) {
        SplitRequestDTO request = new SplitRequestDTO();
        JSONArray amounts = json.getJSONArray("amounts");
        // Amounts are set only when present, so a request without them keeps the DTO's default.
        if (amounts != null) {
            request.setAmounts(amounts.toJavaList(BigDecimal.class));
        }
        // A missing num or fixednumber is passed on as null.
        request.setNum(json.getInteger("num"));
        request.setFixedNumber(json.getBoolean("fixednumber"));
        return request;
    }

    /**
     * 临时预览：每张发票按明细重算金额、税额、价税合计并编号，汇总张数与合计
     */
    @SuppressWarnings("unchecked")
    public static void createInvoiceTempPreview(Map<String, Object> processMap) {
        Object list = processMap.get("invoiceList");
        // Anything other than a list leaves the map unchanged, with no count or total added.
        if (!(list instanceof List)) {
            return;
        }
        BigDecimal total = BigDecimal.ZERO;
        int index = 1;
        for (Object obj : (List<Object>) list) {
            Map<String, Object> invoice = (Map<String, Object>) obj;
            // Amount and tax are recomputed from the item rows: items of 100 + 13 tax and 50 + 6.5
            // tax give invoiceamount 150, totaltax 19.5 and totalamount 169.5.
            BigDecimal amount = BigDecimal.ZERO, tax = BigDecimal.ZERO;
            Object items = invoice.get("items");
            // An invoice without items gets zero amount, tax and total.
            if (items instanceof List) {
                for (Object row : (List<Object>) items) {
                    Map<String, Object> item = (Map<String, Object>) row;
                    amount = amount.add(BigDecimalUtil.transDecimal(item.get("amount")));
                    tax = tax.add(BigDecimalUtil.transDecimal(item.get("tax")));
                }
            }
            invoice.put("invoiceamount", amount);
            invoice.put("totaltax", tax);
            invoice.put("totalamount", amount.add(tax));
            // Numbering starts at 1 and follows list order.
            invoice.put("previewindex", index++);
            total = total.add(amount.add(tax));
        }
        // index ends one past the last invoice, so three invoices leave it at 4 and the count is
        // 3.
        processMap.put("invoicecount", index - 1);
        processMap.put("totalamount", total);
        processMap.put("tempPreview", Boolean.TRUE);
    }
}
