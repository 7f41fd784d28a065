/*
 * Permission check and batch issuing for vehicle invoices selected on a list page. issue drops
 * invoices that are already issued, underway or submitted, hands the rest to the issue queue in
 * one call, then reports the count and refreshes the list.
 */
package kd.imc.sim.formplugin.vehicle.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.vehicle.AbstractVehicleInvoiceListPlugin;
import kd.imc.sim.formplugin.vehicle.VehicleInvoiceBatchListPlugin;

/**
 * 机动车发票开具控制
 */
public class VehicleIssueControl {

    private VehicleIssueControl() {
    }

    /**
     * 勾选行所属组织须有该权限，无权限时抛出异常
     */
    public static void checkSelectedRowsPermission(AbstractVehicleInvoiceListPlugin plugin, ImcPermItemEnum permItem) {
        // Delegates to the org check with the vehicle entity and the selected invoices.
        CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(plugin, permItem, AbstractVehicleInvoiceListPlugin.VEHICLE_ENTITY,
                plugin.getSelectedVehicleInvoices());
    }

    /**
     * 勾选的待开机动车发票提交开票队列（消费者按流水号在机动车发票中查到后走机动车开票），开票成功、开票中、已提交的不再提交
     */
    public static void issue(VehicleInvoiceBatchListPlugin plugin) {
        DynamicObject[] invoices = plugin.getSelectedVehicleInvoices();
        List<DynamicObject> toIssue = new ArrayList<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            String status = invoice.getString("issuestatus");
            // Every other status, blank or failed included, counts as pending and is submitted
            // again. Example: 4 selected with 1 issued and 1 submitted submits 2.
            if (!IssueStatusEnum.ok.getCode().equals(status) && !IssueStatusEnum.underway.getCode().equals(status)
                    && !IssueStatusEnum.submit.getCode().equals(status)) {
                toIssue.add(invoice);
            }
        }
        // When all are filtered out, only a tip is shown; nothing is queued and the list is not
        // refreshed.
        if (toIssue.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有需要开具的机动车发票。", "VehicleIssueControl_0", "imc-sim-formplugin"));
            return;
        }
        IssueInvoiceMqHelper.submitInvoice2MQ(toIssue.toArray(new DynamicObject[0]));
        plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("已提交%s张机动车发票开具。",
                "VehicleIssueControl_1", "imc-sim-formplugin"), toIssue.size()));
        plugin.getView().invokeOperation("refresh");
    }
}
