/*
 * Stops the same action from being repeated on the same bills within a configured number of
 * minutes. riskControl looks for records that are still locked (lockstatus "1") for these bill
 * ids, form and action, and newer than now minus the interval. If any exist, it caches their
 * record ids in the page cache and opens a confirm dialog; otherwise it writes one new locked
 * record per bill. unlockRiskRecord reads that cache entry and sets those records to "0", so a
 * repeated call finds no locked record and writes fresh ones. Both calls must run on the same view
 * for the cache entry to link them.
 */
package kd.imc.sim.formplugin.risk.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.RiskControlRecordConstant.ExecuteActionEnum;

/**
 * 开票、红冲等操作的防重复执行风控：同一批单据在时间窗口内再次执行同一动作时先提示确认
 * 记录保存在 sim_risk_control_record（billid、formid、executeaction、executetime、userid、lockstatus 1 锁定/0 已确认）
 */
public class BillRiskControlService {

    private static final String RECORD = "sim_risk_control_record";
    private static final String PENDING_CACHE = "risk_control_pending_ids";

    /**
     * @return true 表示被拦截（已弹出确认框，确认后由回调 callbackId 重放操作）
     */
    public static boolean riskControl(Object[] pks, String formId, ExecuteActionEnum action, AbstractFormPlugin plugin, String callbackId) {
        // With nothing to check, the operation is never blocked.
        if (pks == null || pks.length == 0 || action == null) {
            return false;
        }
        // 未保存的单据（页面新建开票）还没有主键，不在防重范围内
        Set<Long> ids = Arrays.stream(pks).filter(pk -> pk != null).map(pk -> Long.valueOf(String.valueOf(pk))).filter(id -> id != 0L).collect(Collectors.toSet());
        if (ids.isEmpty()) {
            return false;
        }
        int interval = getIntervalMinutes();
        // The long literal keeps the multiplication in long arithmetic. For example, 5 minutes
        // gives 300000 ms.
        Date from = new Date(System.currentTimeMillis() - interval * 60_000L);
        DynamicObject[] records = BusinessDataServiceHelper.load(RECORD, "id,billid,lockstatus",
                new QFilter("billid", "in", ids).and("formid", "=", formId).and("executeaction", "=", action.getCode())
                        .and("executetime", ">=", from).and("lockstatus", "=", "1").toArray());
        if (records.length > 0) {
            // The cache holds record ids, not bill ids, because unlockRiskRecord updates the
            // records themselves.
            String pending = Arrays.stream(records).map(r -> String.valueOf(r.getPkValue())).collect(Collectors.joining(","));
            plugin.getView().getPageCache().put(PENDING_CACHE, pending);
            // The count in the message is the number of matching records, and the callbackId is
            // handed to the dialog.
            ViewUtil.openNormalConfirm(plugin, String.format(ResManager.loadKDString("所选%1$s条单据在%2$s分钟内已执行过“%3$s”，是否继续执行？",
                    "BillRiskControlService_0", "imc-sim-formplugin"), records.length, interval, action.getDesc()), callbackId);
            return true;
        }
        // Records are written only when nothing blocked, so a blocked call leaves the table
        // unchanged.
        List<DynamicObject> newRecords = new ArrayList<>(ids.size());
        for (Long id : ids) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
            record.set("billid", id);
            record.set("formid", formId);
            record.set("executeaction", action.getCode());
            // Each record gets the current time at creation; this time is what the window check
            // compares against.
            record.set("executetime", new Date());
            record.set("userid", RequestContext.get().getUserId());
            record.set("lockstatus", "1");
            newRecords.add(record);
        }
        ImcSaveServiceHelper.save(newRecords);
        return false;
    }

    public static boolean riskControl(List<DynamicObject> bills, String formId, ExecuteActionEnum action, AbstractFormPlugin plugin, String callbackId) {
        // Convenience overload that passes the bills' primary keys.
        return riskControl(bills.stream().map(DynamicObject::getPkValue).toArray(), formId, action, plugin, callbackId);
    }

    /**
     * 用户确认继续后解除拦截记录，重放的操作不再被拦截
     */
    public static void unlockRiskRecord(AbstractFormPlugin plugin) {
        String pending = plugin.getView().getPageCache().get(PENDING_CACHE);
        // With no cached ids, the method returns without doing anything.
        if (pending == null || pending.isEmpty()) {
            return;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load(RECORD, "id,lockstatus",
                new QFilter("id", "in", Arrays.stream(pending.split(",")).map(Long::valueOf).collect(Collectors.toList())).toArray());
        for (DynamicObject record : records) {
            record.set("lockstatus", "0");
        }
        ImcSaveServiceHelper.update(records);
        // The cache entry is removed after the update, so a second call does nothing.
        plugin.getView().getPageCache().remove(PENDING_CACHE);
    }

    /** 时间窗口（分钟）：配置 sim_risk_control/interval，默认 5 */
    private static int getIntervalMinutes() {
        String value = ImcConfigUtil.getValue("sim_risk_control", "interval");
        try {
            // A missing or blank value gives 5, and so does a value that cannot be parsed. " 10 "
            // gives 10. Zero or negative values are used as given; 0 makes the window start at the
            // current moment.
            return value == null || value.trim().isEmpty() ? 5 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 5;
        }
    }
}
