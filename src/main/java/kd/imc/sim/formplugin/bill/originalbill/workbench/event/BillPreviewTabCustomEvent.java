/*
 * Handles the preview step's save request. It refuses the request while a save is pending or when
 * the arguments name no bills. Otherwise it marks a save as pending and caches the full payload
 * and the organisation. It then opens a confirm box whose callback ID is "data_save", and the
 * actual save runs in that callback.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 预览步骤事件：保存待开数据（preview/save_data，确认后由回调 data_save 保存）
 */
public class BillPreviewTabCustomEvent extends AbstractBillWorkbenchCustomEvent {

    @Override
    protected void handle(AbstractFormPlugin plugin, String event, JSONObject args) {
        // unknown throws, so no code below runs for other events.
        if (!"preview/save_data".equals(event)) {
            unknown(plugin, event);
        }
        // While this flag holds any non-blank value, a second save request is refused.
        if (StringUtils.isNotBlank(plugin.getPageCache().get("being_save_bill"))) {
            throw new KDBizException(ResManager.loadKDString("数据正在保存，请稍后。", "BillPreviewTabCustomEvent_0", "imc-sim-formplugin"));
        }
        if (getBillNoList(args).isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有需要保存的单据。", "BillPreviewTabCustomEvent_1", "imc-sim-formplugin"));
        }
        // The flag is set only after both checks pass, so a refused request never marks a save as
        // pending.
        plugin.getPageCache().put("being_save_bill", "1");
        // Stored as a big object, which getPageCacheVal also reads, because the payload can exceed
        // a normal cache entry.
        plugin.getPageCache().putBigObject("saveDataJsonArs", args.toJSONString());
        Object org = args.get("orgId");
        // If the arguments carry no orgId, the current user's organisation is used instead.
        putPageCache(plugin, "currentOrg", String.valueOf(org == null ? RequestContext.get().getOrgId() : org));
        ViewUtil.openNormalConfirm(plugin, ResManager.loadKDString("确认保存处理后的单据和发票？", "BillPreviewTabCustomEvent_2", "imc-sim-formplugin"),
                "data_save");
    }

    /**
     * 保存数据涉及的单据编号：处理中的单据（treatmentShowBillList）和开票关系中的来源单据
     */
    public static List<String> getBillNoList(JSONObject jsonArs) {
        // A LinkedHashSet removes duplicates but keeps first-seen order: bills A, B and relations
        // with sbillno B, C give [A, B, C].
        Set<String> billNos = new LinkedHashSet<>();
        JSONArray bills = jsonArs.getJSONArray("treatmentShowBillList");
        if (bills != null) {
            for (Object bill : bills) {
                // Each list item must be a JSON object; blank bill numbers are skipped.
                String billNo = ((JSONObject) bill).getString("billno");
                if (StringUtils.isNotBlank(billNo)) {
                    billNos.add(billNo);
                }
            }
        }
        JSONObject relationMap = jsonArs.getJSONObject("invoiceRelationMap");
        if (relationMap != null) {
            for (String key : relationMap.keySet()) {
                // Each relation map value is an array of relation objects, whose source bill
                // number is in sbillno.
                for (Object relation : relationMap.getJSONArray(key)) {
                    String billNo = ((JSONObject) relation).getString("sbillno");
                    if (StringUtils.isNotBlank(billNo)) {
                        billNos.add(billNo);
                    }
                }
            }
        }
        return new ArrayList<>(billNos);
    }
}
