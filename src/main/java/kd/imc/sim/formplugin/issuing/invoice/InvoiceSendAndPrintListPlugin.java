/*
 * Drives QR code delivery from the invoice list. Before the qrcodesend item runs, it insists on
 * exactly one selected row. After the qrcodesend operation succeeds, it opens the
 * sim_invoice_qrcode_send dialog for that invoice.
 */
package kd.imc.sim.formplugin.issuing.invoice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.issuing.AbstractVatInvoiceListPlugin;

public class InvoiceSendAndPrintListPlugin extends AbstractVatInvoiceListPlugin {

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("qrcodesend".equals(evt.getItemKey())) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Object[] ids = selectedRows.getPrimaryKeyValues();
            // Zero or several selected rows cancel the click with a tip, so the operation is not
            // started for them.
            if (ids.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一张“发票”进行“二维码交付”。", "InvoiceSendAndPrintListPlugin_0", "imc-sim-formplugin"));
                evt.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        if ("qrcodesend".equals(afterDoOperationEventArgs.getOperateKey())) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // An absent or failed result, e.g. an invoice rejected by the operation's validator,
            // opens no dialog.
            if (operationResult == null || !operationResult.isSuccess()) {
                return;
            }
            List<Object> invoiceIdList = operationResult.getSuccessPkIds();
            Map<String, Object> param = new HashMap<>(4);
            // Only the first successful id is used, which relies on the single-row check made
            // before the click.
            param.put("invoiceId", invoiceIdList.get(0));
            BillList billList = this.getControl("billlistap");
            // The list's entity name is passed so that the dialog loads the invoice from the same
            // entity, e.g. a vehicle invoice list instead of the default sim_vatinvoice.
            param.put("invoiceForm", billList.getEntityType().getName());
            ViewUtil.openDialog(this, param, "sim_invoice_qrcode_send", "sim_invoice_qrcode_send");
        }
    }

}
