/*
 * Runs the reopen step after a void or red flush. It requires the operation key cached by
 * BillReverseCommonCustomEvent's init to end with "reopen". It then loads the cached bills and
 * passes them, with the device, terminal, account and merge options from the event arguments, to
 * IssueInvoiceControlHelper.issueInvoice. The new invoice ids and any failure details go back to
 * the custom control.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbenchreverse.event;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillWorkbenchCacheHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;

/**
 * 重开步骤（reverseReIssue/issue）：作废/红冲后按单据剩余可开金额重新生成发票，issue 为 true 时同时提交开票
 */
public class BillReverseReIssueCustomEvent extends AbstractBillWorkbenchCustomEvent {

    @Override
    protected void handle(AbstractFormPlugin plugin, String event, JSONObject args) {
        // Only reverseReIssue/issue is expected; any other event is reported through unknown.
        if (!"reverseReIssue/issue".equals(event)) {
            unknown(plugin, event);
        }
        String operateKey = getPageCacheVal(plugin, BillReverseCommonCustomEvent.OPERATE_KEY);
        // A missing cache value, or an operation that is a plain void or red flush, stops here, so
        // invoices are regenerated only for reopen operations.
        if (operateKey == null || !operateKey.endsWith("reopen")) {
            throw new KDBizException(ResManager.loadKDString("当前操作不需要重开发票。", "BillReverseReIssueCustomEvent_0", "imc-sim-formplugin"));
        }
        List<Long> billIds = AllEBillWorkbenchCacheHelper.getCacheInvoiceIdList(plugin, BillReverseCommonCustomEvent.BILL_IDS);
        // Bills are loaded fresh from storage, so amounts that releaseBills returned in an earlier
        // submit step are visible here.
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
        // The issue argument becomes 1 only when it is true; null or false gives 0, and the two
        // merge flags likewise default to false.
        Map<String, Object> result = IssueInvoiceControlHelper.issueInvoice(bills, args.getString("jqbh"), args.getString("terminalNo"),
                args.getString("account"), Boolean.TRUE.equals(args.getBoolean("issue")) ? 1 : 0, Boolean.TRUE.equals(args.getBoolean("isMergeBill")),
                Boolean.TRUE.equals(args.getBoolean("isMergeBillDetail")));
        @SuppressWarnings("unchecked")
        List<DynamicObject> invoices = (List<DynamicObject>) result.get("invoices");
        Map<String, Object> data = new HashMap<>(4);
        // Ids are joined into one comma-separated string, for example "101,102".
        data.put("invoiceIds", invoices.stream().map(DynamicObject::getPkValue).map(String::valueOf).collect(Collectors.joining(",")));
        data.put("failedInfo", result.get("failedInfo"));
        updateCustomControl(plugin, data, event);
    }
}
