/*
 * Lets a dialog show three options passed in by the form that opened it, and sends the edited
 * values back. afterBindData copies the custom params invoicedata, invoicestatus and invoicefile
 * into model fields of the same names. When btnok is clicked, click reads those fields into a map,
 * returns it to the parent and closes the dialog.
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description 我方发票同步配置
 */
public class HistoryInvoiceDataImportConfigPlugin extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(HistoryInvoiceDataImportConfigPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Registering btnok here is what routes its clicks to click below; without it the OK
        // button would not return anything.
        Button btnOk = this.getView().getControl("btnok");
        btnOk.addClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The casts expect the caller to pass Boolean values; a missing param comes back as null
        // and is written to the model as null.
        Boolean invoiceData = (Boolean) formShowParameter.getCustomParam("invoicedata");
        Boolean invoiceStatus = (Boolean) formShowParameter.getCustomParam("invoicestatus");
        Boolean invoiceFile = (Boolean) formShowParameter.getCustomParam("invoicefile");
        this.getModel().setValue("invoicedata", invoiceData);
        this.getModel().setValue("invoicestatus", invoiceStatus);
        this.getModel().setValue("invoicefile", invoiceFile);
        // The controls are refreshed after all three setValue calls so they show what was just
        // written to the model.
        this.getView().updateView("invoicedata");
        this.getView().updateView("invoicestatus");
        this.getView().updateView("invoicefile");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            Object invoiceData = this.getModel().getValue("invoicedata");
            Object invoiceStatus = this.getModel().getValue("invoicestatus");
            Object invoiceFile = this.getModel().getValue("invoicefile");
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("invoicedata", invoiceData);
            returnMap.put("invoicestatus", invoiceStatus);
            returnMap.put("invoicefile", invoiceFile);
            // The map keys match the custom param names, so the parent reads the result with the
            // same keys it used to open the dialog.
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }

}
