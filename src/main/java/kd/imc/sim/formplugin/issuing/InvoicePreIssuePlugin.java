/*
 * Renders invoice preview HTML into the "invoicepreview" control from this form's custom
 * parameters once data is bound. When "previewType" is absent, it shows an error and renders
 * nothing.
 */
package kd.imc.sim.formplugin.issuing;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.ViewUtil;

public class InvoicePreIssuePlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e){
        Map<String,Object> params = getView().getFormShowParameter().getCustomParams();
        if(params.get("previewType") == null){
            getView().showErrorNotification("unknow previewtype");
            return;
        }
        ViewUtil.bindDataToHtml(this ,params,"invoicepreview");
    }
}
