/*
 * Handles the "init" event of the void, red-flush and reopen workbench and passes every other
 * event to the parent workbench handler. On init it reads operateKey, keys and invoiceIds from the
 * form's custom parameters and stores them in the page cache under the three keys declared here.
 * It then reads the ids back to query the invoice and bill rows shown in the custom control.
 * BillReverseCustomEvent and BillReverseReIssueCustomEvent later read the same cache keys, so init
 * must run before their steps.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginSelectInvoiceControl;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillWorkbenchCacheHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillCommonCustomEvent;

/**
 * 作废/红冲/重开工作台的公共事件：init 按打开参数（operateKey、keys 单据、invoiceIds 发票）缓存并展示数据，其余同工作台公共事件
 */
public class BillReverseCommonCustomEvent extends BillCommonCustomEvent {

    /**
     * Page-cache keys shared within the package; the submit and reopen steps look up the
     * operation, the bills and the invoices through these names.
     */
    static final String OPERATE_KEY = "reverse_operateKey";
    static final String BILL_IDS = "reverse_billIds";
    static final String INVOICE_IDS = "reverse_invoiceIds";

    @Override
    public void handle(AbstractFormPlugin plugin, String event, JSONObject args) {
        if (!"init".equals(event)) {
            super.handle(plugin, event, args);
            return;
        }
        Map<String, Object> params = plugin.getView().getFormShowParameter().getCustomParams();
        // A missing parameter becomes the text "null" through String.valueOf, so the endsWith
        // check below does not fail but yields false.
        String operateKey = String.valueOf(params.get("operateKey"));
        putPageCache(plugin, OPERATE_KEY, operateKey);
        // Ids are cached as JSON text and read back through getCacheInvoiceIdList for both bills
        // and invoices, so the cached format must suit that helper.
        putPageCache(plugin, BILL_IDS, JSON.toJSONString(params.get("keys")));
        putPageCache(plugin, INVOICE_IDS, JSON.toJSONString(params.get("invoiceIds")));
        Map<String, Object> data = new HashMap<>(8);
        data.put("operateKey", operateKey);
        data.put("operateName", OriginSelectInvoiceControl.getReverseOperateName(operateKey));
        data.put("reopen", operateKey.endsWith("reopen"));
        data.put("invoices", rows("sim_vatinvoice", "id,billno,invoicecode,invoiceno,invoicetype,issuetime,totalamount,invoicestatus",
                AllEBillWorkbenchCacheHelper.getCacheInvoiceIdList(plugin, INVOICE_IDS)));
        data.put("bills", rows("sim_original_bill", "id,billno,buyername,totalamount,confirmamount,confirmstate",
                AllEBillWorkbenchCacheHelper.getCacheInvoiceIdList(plugin, BILL_IDS)));
        updateCustomControl(plugin, data, event);
    }

    /**
     * Runs a single query with an "in" filter on id and copies each listed field by name into a
     * map; the field list is split on commas without trimming, so it must not contain spaces.
     */
    private static List<Map<String, Object>> rows(String entity, String fields, List<Long> ids) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, new QFilter("id", "in", ids).toArray())) {
            Map<String, Object> map = new HashMap<>(16);
            for (String field : fields.split(",")) {
                map.put(field, row.get(field));
            }
            rows.add(map);
        }
        return rows;
    }
}
