/*
 * Refreshes the issue result panels for blue and red invoices. The invoice ids are cached by the
 * preview handlers, under invoiceIdPks for positive issues and redInvoiceIdPks for red ones. Each
 * refresh loads those invoices and builds the detail rows. It then keeps only the invoices not yet
 * issued successfully, so polling shrinks the list. The finished flag is stored in the page cache
 * under the event name itself.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillIssueResultTabCustomEvent;

/**
 * 数电工作台开票结果：result/positive/showDetail（蓝票）、result/negative/showDetail（红票）；
 * 开具成功的发票移出待开列表，全部有结果后标记为已展示完（"1"）
 */
public class AllEBillIssueResultTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    @Override
    @SuppressWarnings("unchecked")
    protected void handle(AbstractFormPlugin plugin, String event, JSONObject args) {
        // The event name picks which cached id list is read and rewritten. Unknown events are
        // reported through unknown and nothing else happens.
        String key;
        if ("result/positive/showDetail".equals(event)) {
            key = "invoiceIdPks";
        } else if ("result/negative/showDetail".equals(event)) {
            key = "redInvoiceIdPks";
        } else {
            unknown(plugin, event);
            return;
        }
        List<Long> ids = AllEBillWorkbenchCacheHelper.getCacheInvoiceIdList(plugin, key);
        Map<String, Object> detail = BillIssueResultTabCustomEvent.showDetail(BillIssueResultTabCustomEvent.getInvObjsByInvId(ids));
        List<Long> pending = new ArrayList<>();
        // Every row whose issuestatus is not the ok code stays pending. For example, cached ids
        // 11, 12 and 13 with only 11 issued leave 12 and 13 for the next refresh.
        for (Map<String, Object> row : (List<Map<String, Object>>) detail.get("invoices")) {
            if (!IssueStatusEnum.ok.getCode().equals(row.get("issuestatus"))) {
                pending.add(Long.valueOf(String.valueOf(row.get("id"))));
            }
        }
        // The cache is overwritten with the pending ids only, so invoices already issued are not
        // queried again.
        AllEBillWorkbenchCacheHelper.putList(plugin, key, pending);
        // The flag is "1" only when the detail map holds Boolean TRUE under "finished". The
        // preview handlers reset it to "0" when they submit.
        putPageCache(plugin, event, Boolean.TRUE.equals(detail.get("finished")) ? "1" : "0");
        updateCustomControl(plugin, detail, event);
    }
}
