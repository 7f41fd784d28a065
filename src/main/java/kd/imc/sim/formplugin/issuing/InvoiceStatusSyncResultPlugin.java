/*
 * Shows a sync result by putting the title and errorMsg custom parameters into the ftitle label
 * and fcontent HTML control.
 */
package kd.imc.sim.formplugin.issuing;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class InvoiceStatusSyncResultPlugin extends AbstractFormPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Label label = this.getControl("ftitle");
        label.setText((String)parameter.getCustomParam("title"));
        Html content = this.getControl("fcontent");
        // errorMsg is set as HTML, so its markup renders.
        content.setConent((String)parameter.getCustomParam("errorMsg"));
    }
}
