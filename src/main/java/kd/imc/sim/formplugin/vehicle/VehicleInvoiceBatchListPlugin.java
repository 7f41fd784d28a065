/*
 * Limits the pending vehicle-invoice list to records whose issue status is not the issued code.
 * When an "issue" operation succeeds, it re-validates every selected row and then hands the list
 * to VehicleIssueControl. All selected records are validated before the issue call, so one failing
 * record stops the whole batch before anything is issued.
 */
package kd.imc.sim.formplugin.vehicle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.formplugin.vehicle.control.VehicleIssueControl;
import kd.imc.sim.formplugin.vehicle.validator.VehicleInvoiceValidator;

/**
 * 待开机动车票list 插件
 *
 */
public class VehicleInvoiceBatchListPlugin extends AbstractVehicleInvoiceListPlugin {
    private static final Log LOGGER = LogFactory.getLog(VehicleInvoiceBatchListPlugin.class);

    public void setFilter(SetFilterEvent event) {
        // Issued records are hidden by excluding the issued status code; the filter is added to
        // the list's custom filters rather than replacing them.
        QFilter qFilter = new QFilter("issuestatus", "!=", IssueStatusEnum.ok.getCode());
        event.getCustomQFilters().add(qFilter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the "issue" operation is handled, and only when its own result succeeded; other
        // operations and failed ones pass through untouched.
        if("issue".equals(operateKey)){
            if(afterDoOperationEventArgs.getOperationResult().isSuccess()){
                BillList billList = getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Selected rows are reloaded by primary key with every property of the entity, so
                // the validator sees full records and not just the listed columns.
                DynamicObject[] invoiceArray = BusinessDataServiceHelper.load("sim_vatinvoice_vehicles",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice_vehicles", true),
                        new QFilter("id", "in", selectedRows.getPrimaryKeyValues()).toArray());
                for(DynamicObject invoice : invoiceArray) {
                    try {
                        // The first record that fails aborts the loop with an error naming its
                        // bill number. Message exceptions supply their error text; any other
                        // exception is logged and its plain message is used.
                        VehicleInvoiceValidator.checkVehicleInvoice(invoice, false);
                    } catch (MsgException msgException) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号为：%1$s的待开数据开票失败，失败原因：%2$s", "VehicleInvoiceBatchListPlugin_0", "imc-sim-formplugin"), invoice.getString("billno"), msgException.getErrorMsg()));
                    } catch (Exception exception) {
                        LOGGER.error(exception.getMessage(), exception);
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号为：%1$s的待开数据开票失败，失败原因：%2$s", "VehicleInvoiceBatchListPlugin_0", "imc-sim-formplugin"), invoice.getString("billno"), exception.getMessage()));
                    }
                }
                VehicleIssueControl.issue(this);
            }
        }
    }
}
