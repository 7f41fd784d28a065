/*
 * Checks a password typed into a dialog against one passed in by the opener. Clicking the OK
 * button compares the two values. On a match it returns true to the parent view and closes;
 * otherwise it shows an error and the dialog stays open.
 */
package kd.imc.sim.formplugin.billpreview;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 密码校验 插件
 */
public class EnterPasswordPlugin extends AbstractFormPlugin {

    private static final String OK = "btnok";

    private static final String URL_CODE = "passwords";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{OK});
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if (control.getKey().equals(OK)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // The expected password arrives as the custom show parameter "password". It must be
            // present, because toString is called on it directly.
            String password = formShowParameter.getCustomParam("password").toString();
            String inputPassword = this.getView().getModel().getValue(URL_CODE).toString();
            if(password.equals(inputPassword)){
                this.getView().returnDataToParent(true);
                this.getView().close();
            }else{
                this.getView().showErrorNotification(ResManager.loadKDString("密码错误。", "InvoicingPreviewPlugin_5", "imc-sim-formplugin", new Object[0]));
            }
        }

    }
}
