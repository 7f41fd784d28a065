/*
 * Drives the positive preview and issue step. invoicePreview collects the split invoices cached
 * for every merge bill so the control can show them. issue optionally stores the chosen account
 * and calls positiveIssue. positiveIssue reloads the selected bills and keeps the non-negative
 * ones. It reapplies the workbench merge rule and passes the previewed split invoices, keyed by
 * merge bill number, to IssueInvoiceControlHelper. It then caches the resulting invoice ids for
 * the result panel.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;

/**
 * 数电工作台正数预览：查看拆分出的发票（preview/positive/invoicePreview）、开具（preview/positive/issue）
 */
public class AllEBillPreviewPositiveTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    @Override
    protected void handle(AbstractFormPlugin plugin, String event, JSONObject args) {
        switch (event) {
            case "preview/positive/invoicePreview": {
                List<Object> invoices = new ArrayList<>();
                // Merge bills with no cached split result add nothing, so the preview shows only
                // bills that have already been split.
                for (String id : AllEBillWorkbenchCacheHelper.getCacheMergeBillIdList(plugin)) {
                    JSONArray cached = AllEBillWorkbenchCacheHelper.getCacheSplitInvoices(plugin, id);
                    if (cached != null) {
                        invoices.addAll(cached);
                    }
                }
                Map<String, Object> data = new HashMap<>(2);
                data.put("invoices", invoices);
                updateCustomControl(plugin, data, event);
                break;
            }
            case "preview/positive/issue":
                // An account sent with the event replaces the cached one, and a missing account
                // keeps whatever was cached before.
                if (args.getString("account") != null) {
                    putPageCache(plugin, "account", args.getString("account"));
                }
                positiveIssue(plugin, true);
                break;
            default:
                unknown(plugin, event);
        }
    }

    /**
     * 由所选的正数单据生成待开发票（按工作台选的合并规则合并）并保存单据发票关系；issue 为 true 时同时提交开票，
     * 生成的发票 id 缓存在 invoiceIdPks，待查看开具结果
     */
    public void positiveIssue(AbstractFormPlugin plugin, boolean issue) {
        // Bills with totalamount zero or above are issued here, and negative ones are left to the
        // negative flow.
        DynamicObject[] bills = Arrays.stream(AllEBillTabCustomEvent.loadBills(plugin))
                .filter(b -> b.getBigDecimal("totalamount").signum() >= 0).toArray(DynamicObject[]::new);
        if (bills.length == 0) {
            throw new KDBizException(ResManager.loadKDString("没有需要开具的正数单据。", "AllEBillPreviewPositiveTabCustomEvent_0", "imc-sim-formplugin"));
        }
        // The merge flag is true only when a nonzero rule id is cached, and in that case every
        // bill gets that rule.
        boolean merge = AllEBillTabCustomEvent.applyMergeRule(plugin, bills);
        // 按预览的发票开具（合并单按编号对应，拆分结果缓存在 split_合并单id），未预览的合并单按默认规则拆分
        Map<String, List<DynamicObject>> previewed = new HashMap<>(4);
        // Only merge bills found in the cache that also have cached split invoices are included.
        // Each is keyed by billno, so the helper can use the previewed invoices for matching
        // bills.
        for (String id : AllEBillWorkbenchCacheHelper.getCacheMergeBillIdList(plugin)) {
            DynamicObject mergeBill = AllEBillWorkbenchCacheHelper.getCacheMergeBillById(plugin, Long.parseLong(id));
            JSONArray cached = AllEBillWorkbenchCacheHelper.getCacheSplitInvoices(plugin, id);
            if (mergeBill != null && cached != null) {
                previewed.put(mergeBill.getString("billno"), BillProcessTabUtil.toObjects(cached, "sim_vatinvoice"));
            }
        }
        // With issue true the mode argument is 1, and with issue false it is 0.
        Map<String, Object> result = IssueInvoiceControlHelper.issueInvoice(bills, "", "", getPageCacheVal(plugin, "account"),
                issue ? 1 : 0, merge, Boolean.FALSE, previewed);
        @SuppressWarnings("unchecked")
        List<DynamicObject> invoices = (List<DynamicObject>) result.get("invoices");
        List<Object> ids = invoices.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        AllEBillWorkbenchCacheHelper.putList(plugin, "invoiceIdPks", ids);
        // After a real issue the result is marked "0" (pending). Without issuing it is marked "1"
        // at once.
        putPageCache(plugin, "result/positive/showDetail", issue ? "0" : "1");
        // The merge bill id list is dropped after issuing, so the preview and processing queries
        // find no merge bills until the bill step runs again.
        plugin.getPageCache().remove(AllEBillWorkbenchCacheHelper.MERGE_BILL_PKS);
        Map<String, Object> data = new HashMap<>(4);
        data.put("invoiceIds", ids.stream().map(String::valueOf).collect(Collectors.toList()));
        data.put("failedInfo", result.get("failedInfo"));
        data.put("issue", issue);
        updateCustomControl(plugin, data, "preview/positive/issue");
    }
}
