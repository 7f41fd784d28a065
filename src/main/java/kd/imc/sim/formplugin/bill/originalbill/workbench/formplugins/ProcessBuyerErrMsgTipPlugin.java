package kd.imc.sim.formplugin.bill.originalbill.workbench.formplugins;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Shows the text passed in the data custom parameter in the errmsg label.
 */
public class ProcessBuyerErrMsgTipPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();

        // toString throws NullPointerException when no data parameter is passed.
        String data = customParams.get("data").toString();

        Label title = (Label) getControl("errmsg");
        title.setText(data);
    }
}
