/*
 * Withdraws the bills selected in a list view. It loads their confirmstate and collects the bills
 * that have non-cancelled invoice links. Unconfirmed, unlinked bills are deleted and their
 * workbench data cleared, then the count is shown and the list refreshed. The plugin's view must
 * be an IListView.
 */
package kd.imc.sim.common.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 开票申请单回撤：把未申请开票的单据退回给来源业务系统（从开票申请单中删除，来源系统可重新推送）
 */
public class OriginalBillWithdrawHelper {

    private OriginalBillWithdrawHelper() {
    }

    /**
     * 列表所选单据回撤：仍为“未申请”、未关联发票的单据删除并清理开票工作台数据，提示回撤条数后刷新列表
     */
    public static void notice2BusSys(AbstractListPlugin plugin) {
        IListView view = (IListView) plugin.getView();
        Object[] ids = view.getSelectedRows().getPrimaryKeyValues();
        // With nothing selected the method returns without any message or refresh.
        if (ids.length == 0) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "id,billno,confirmstate",
                new QFilter("id", "in", ids).toArray());
        Set<String> related = new HashSet<>();
        // sbillid is read as a string so it can be compared with String.valueOf of each bill's
        // primary key.
        for (DynamicObject relation : BusinessDataServiceHelper.load("sim_bill_inv_relation", "sbillid",
                new QFilter("sbillid", "in", ids).and(BillHelper.notCancelFilter()).toArray())) {
            related.add(relation.getString("sbillid"));
        }
        // A null, empty or "0" confirmstate counts as not yet applied. Any other state, or any
        // live relation, keeps the bill.
        Object[] withdrawIds = Arrays.stream(bills)
                .filter(bill -> StringUtils.isEmpty(bill.getString("confirmstate")) || "0".equals(bill.getString("confirmstate")))
                .filter(bill -> !related.contains(String.valueOf(bill.getPkValue())))
                .map(DynamicObject::getPkValue).toArray();
        if (withdrawIds.length > 0) {
            DeleteServiceHelper.delete("sim_original_bill", withdrawIds);
            BillHelper.clearWorkbench(withdrawIds);
        }
        // The message is shown even when no bill qualifies, reporting 0.
        plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功回撤%s条单据。", "OriginalBillWithdrawHelper_0", "imc-sim-common"),
                withdrawIds.length));
        view.refresh();
    }
}
