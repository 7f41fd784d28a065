/*
 * Handles closed callbacks for the red info page's invoice pickers and copies the chosen blue
 * invoice's code, number and issue date into the form. Both callbacks share two helpers: picked
 * loads the first selected row from the list that just closed, and fill writes the three
 * originalinvoice fields on the calling form's model.
 */
package kd.imc.sim.formplugin.redinfo.callback;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.CallBackEnum;

public class RedInfoDialogCallBack {

    /**
     * 选择销项蓝票：所选发票带出蓝票代码、号码与开票日期
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = "originalinvoiceno", callback = CallBackEnum.CLOSED)
    public void chooseVatInvoice(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // The output invoice list and the input special invoice list below use different field
        // names, so each callback passes its own entity and field list to picked.
        DynamicObject invoice = picked(event, "sim_vatinvoice", "invoicecode,invoiceno,issuetime");
        if (invoice != null) {
            fill(that.getModel(), invoice.get("invoicecode"), invoice.get("invoiceno"), invoice.get("issuetime"));
        }
    }

    /**
     * 选择进项专票：所选发票带出蓝票代码、号码与开票日期
     *
     * @param that
     * @param event
     */
    @CallBackAnnotation(value = "rim_inv_special", callback = CallBackEnum.CLOSED)
    public void chooseRimInvoice(AbstractFormPlugin that, ClosedCallBackEvent event) {
        DynamicObject invoice = picked(event, "rim_inv_special", "invoice_code,invoice_no,invoice_date");
        if (invoice != null) {
            fill(that.getModel(), invoice.get("invoice_code"), invoice.get("invoice_no"), invoice.get("invoice_date"));
        }
    }

    /**
     * 列表关闭时返回的选中行中的第一张发票；未选择即关闭时为 null
     */
    private DynamicObject picked(ClosedCallBackEvent event, String entity, String fields) {
        // The return data is cast to ListSelectedRowCollection, so the closed page must be a list
        // that returns selected rows. When several rows are selected, only the first is used.
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), entity, fields);
    }

    private void fill(IDataModel model, Object invoiceCode, Object invoiceNo, Object issueTime) {
        model.setValue("originalinvoicecode", invoiceCode);
        model.setValue("originalinvoiceno", invoiceNo);
        model.setValue("originalissuetime", issueTime);
    }
}
