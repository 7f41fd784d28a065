package kd.imc.bdm.common.helper;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.stub.OuterServers;

/**
 * Replacement of the base-data module (kd.imc.bdm): the credit line (授信额度) of a tax number and device, fetched from
 * the tax platform (the in-process OuterServers) into bdm_tax_quota (taxno, jqbh, totalquota, usedquota, remainquota,
 * synctime).
 */
public class SynchronizationQuotaHelper {
    private static DynamicObject stored(String taxNo, String jqbh) {
        return BusinessDataServiceHelper.loadSingle("bdm_tax_quota", "taxno,jqbh,totalquota,usedquota,remainquota,synctime",
                new QFilter("taxno", "=", taxNo).and("jqbh", "=", jqbh).toArray());
    }

    /** Fetches the quota and stores it; answers the stored record. */
    public static DynamicObject sync(String taxNo, String jqbh) {
        JSONObject q = OuterServers.creditQuota(taxNo);
        DynamicObject s = stored(taxNo, jqbh);
        if (s == null) {
            s = BusinessDataServiceHelper.newDynamicObject("bdm_tax_quota");
            s.set("taxno", taxNo);
            s.set("jqbh", jqbh);
        }
        s.set("totalquota", q.getBigDecimal("total"));
        s.set("usedquota", q.getBigDecimal("used"));
        s.set("remainquota", q.getBigDecimal("remaining"));
        s.set("synctime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{s});
        return s;
    }

    /** When the quota was not fetched today, asks whether to fetch it now (confirm CLOSED_QUOTA_CONFIRM). */
    public static void checkAndOpenSyncQuota(AbstractFormPlugin plugin, String taxNo, String jqbh) {
        DynamicObject s = stored(taxNo, jqbh);
        if (s != null && s.getDate("synctime") != null && !s.getDate("synctime").before(DateUtils.trunc(new Date()))) return;
        ViewUtil.openConfirm("CLOSED_QUOTA_CONFIRM", String.format("税号%s今日尚未同步授信额度，是否立即同步？", taxNo), plugin, "取消", "同步");
    }

    public static void closedCallBack(MessageBoxClosedEvent event, AbstractFormPlugin plugin, String taxNo, String jqbh) {
        if (event.getResult() != MessageBoxResult.Yes) return;
        DynamicObject s = sync(taxNo, jqbh);
        plugin.getView().showSuccessNotification(String.format("同步成功，剩余授信额度%s元。", s.getBigDecimal("remainquota").toPlainString()));
    }

    /** Fetches the quota of the current org's tax number for each of its devices (or without device). */
    public static void syncNowTaxQuotaNoByOrg() {
        SaleInfo info = TaxUtils.getSaleInfoByOrg();
        if (info.getDevNoList() == null) {
            sync(info.getSaleTaxNo(), "");
            return;
        }
        for (String dev : info.getDevNoList()) sync(info.getSaleTaxNo(), dev);
    }
}
