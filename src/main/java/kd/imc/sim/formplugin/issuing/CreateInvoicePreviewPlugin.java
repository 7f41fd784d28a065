/*
 * Preview page for an invoice PDF. It first hides a set of panels. If the custom param "page" is
 * "rim", it opens the rim_file_view form inside the flexpanelap container, passing pdfUrl as
 * "path" with fileType "1". Otherwise it shows flexpanelap11 and points iframeap at the URL built
 * by InvoiceQueryControl.getFileUrl from pdfUrl.
 */
package kd.imc.sim.formplugin.issuing;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;

/**
 * 开票预览页面
 */
public class CreateInvoicePreviewPlugin extends AbstractFormPlugin{

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // flexpanelap11 is hidden here along with the other panels and is shown again only in the
        // non-rim branch.
        this.getView().setVisible(Boolean.FALSE, "flexpanelap2","flexpanelap4", "items","flexpanelap12","flexpanelap41","flexpanelap113","flexpanelap11","operatepanel");
        if ("rim".equals(formShowParameter.getCustomParam("page"))) {
            FormShowParameter param = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>(8);
            customParams.put("fileType","1");
            customParams.put("path",formShowParameter.getCustomParam("pdfUrl"));
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.InContainer);
            param.getOpenStyle().setTargetKey("flexpanelap");
            param.setFormId("rim_file_view");
            // The close callback is registered on this plugin with the action id "rim_file_view".
            CloseCallBack closeCallBack = new CloseCallBack(this, "rim_file_view");
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        } else {
            this.getView().setVisible(Boolean.TRUE, "flexpanelap11");
            IFrame iframe = this.getView().getControl("iframeap");
            // The raw pdfUrl param is passed through getFileUrl before it becomes the iframe
            // source.
            iframe.setSrc(InvoiceQueryControl.getFileUrl((String) formShowParameter.getCustomParam("pdfUrl")));
        }
    }
}
