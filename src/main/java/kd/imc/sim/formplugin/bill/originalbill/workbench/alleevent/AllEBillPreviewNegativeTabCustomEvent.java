/*
 * Issues the red invoices built by the negative processing step. It reads their ids from
 * redInvoiceIdPks and refuses when there are none. It then shares the tax-difference check with
 * the negative next step, but uses its own confirmation key, negativeBillDiffIssue. After that it
 * submits the invoices to the issuing queue, marks the negative result as not finished, and
 * returns the submitted ids as strings.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillIssueResultTabCustomEvent;

/**
 * 数电工作台负数预览：开具红字发票（preview/negative/issue），匹配单存在税差时先确认（negativeBillDiffIssue）
 */
public class AllEBillPreviewNegativeTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    @Override
    protected void handle(AbstractFormPlugin plugin, String event, JSONObject args) {
        if (!"preview/negative/issue".equals(event)) {
            unknown(plugin, event);
        }
        List<Long> redIds = AllEBillWorkbenchCacheHelper.getCacheInvoiceIdList(plugin, "redInvoiceIdPks");
        // An empty or never-filled red id list stops here with a business error, before any
        // confirmation is shown.
        if (redIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有需要开具的红字发票。", "AllEBillPreviewNegativeTabCustomEvent_0", "imc-sim-formplugin"));
        }
        String diffBills = AllEBillProcessNegativeTabCustomEvent.taxDiffBillNos(plugin);
        // Submission goes ahead only after the page cache holds "yes" under negativeBillDiffIssue.
        // Without it, the tax-difference question is shown and the method returns without
        // submitting anything.
        if (!diffBills.isEmpty() && !"yes".equals(getPageCacheVal(plugin, "negativeBillDiffIssue"))) {
            ViewUtil.openNormalConfirm(plugin, String.format(ResManager.loadKDString("单据%s与匹配的蓝票存在税额尾差，是否继续开具？",
                    "AllEBillPreviewNegativeTabCustomEvent_1", "imc-sim-formplugin"), diffBills), "negativeBillDiffIssue");
            return;
        }
        // The flag is cleared so that the next issue attempt asks again.
        plugin.getPageCache().remove("negativeBillDiffIssue");
        DynamicObject[] reds = BillIssueResultTabCustomEvent.getInvObjsByInvId(redIds);
        IssueInvoiceMqHelper.submitInvoice2MQ(reds);
        // Setting "0" marks the negative result as pending, and AllEBillIssueResultTabCustomEvent
        // later sets it to "1" when the detail reports finished.
        putPageCache(plugin, "result/negative/showDetail", "0");
        Map<String, Object> data = new HashMap<>(2);
        data.put("invoiceIds", redIds.stream().map(String::valueOf).collect(Collectors.toList()));
        updateCustomControl(plugin, data, event);
    }
}
