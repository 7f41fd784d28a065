/*
 * Shows and re-splits the positive merge bills that AllEBillTabCustomEvent.nextStep cached. The
 * query event returns a summary row for each merge bill with its invoices. It uses the split
 * result cached for that bill, or splits it with a default request when none is cached.
 * changeSplitRule re-splits one merge bill with a request built from the event arguments. Both
 * paths go through splitCacheAllEBill, one bill at a time.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillSplitWorkBenchUtil;

/**
 * 数电工作台正数处理：查询合并单及其拆分出的发票（process/positive/queryPositiveBill）、更换拆分方式（process/positive/changeSplitRule）
 */
public class AllEBillProcessPositiveTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    @Override
    protected void handle(AbstractFormPlugin plugin, String event, JSONObject args) {
        switch (event) {
            case "process/positive/queryPositiveBill": {
                List<Map<String, Object>> rows = new ArrayList<>();
                // Rows follow the order of the cached merge bill ids.
                for (String id : AllEBillWorkbenchCacheHelper.getCacheMergeBillIdList(plugin)) {
                    DynamicObject bill = AllEBillWorkbenchCacheHelper.getCacheMergeBillById(plugin, Long.parseLong(id));
                    JSONArray cached = AllEBillWorkbenchCacheHelper.getCacheSplitInvoices(plugin, id);
                    Map<String, Object> row = AllEBillTabCustomEvent.summary(bill);
                    // A cached split result is used as it is. Otherwise a default SplitRequestDTO
                    // is used, and splitCacheAllEBill runs the split.
                    row.put("invoices", cached != null ? cached : split(plugin, bill, new SplitRequestDTO()).get("invoices"));
                    rows.add(row);
                }
                Map<String, Object> data = new HashMap<>(2);
                data.put("bills", rows);
                updateCustomControl(plugin, data, event);
                break;
            }
            case "process/positive/changeSplitRule": {
                String id = args.getString("id");
                DynamicObject bill = AllEBillWorkbenchCacheHelper.getCacheMergeBillById(plugin, Long.parseLong(id));
                // A merge bill id that is no longer cached raises an error that names that id.
                if (bill == null) {
                    throw new KDBizException("单据不存在：" + id);
                }
                Map<String, Object> data = split(plugin, bill, BillSplitWorkBenchUtil.toSplitRequest(args));
                // The id and ruleCode are echoed back so the control can tell which row and rule
                // the new invoices belong to.
                data.put("id", id);
                data.put("ruleCode", args.getString("ruleCode"));
                updateCustomControl(plugin, data, event);
                break;
            }
            default:
                unknown(plugin, event);
        }
    }

    /**
     * Wraps a single bill as a merge result with an empty relation list, so the shared split
     * helper can work on one bill at a time.
     */
    private static Map<String, Object> split(AbstractFormPlugin plugin, DynamicObject bill, SplitRequestDTO request) {
        MergeResponseDTO single = new MergeResponseDTO();
        single.setBills(Collections.singletonList(bill));
        single.setRelations(new ArrayList<>(1));
        return splitCacheAllEBill(plugin, single, request);
    }
}
