/*
 * Dialog for choosing an invoice download format. Clicking btnok reads the filetypes field, raises
 * a business error if it is blank, and otherwise returns the value to the parent view and closes.
 * The click handler here acts only on btnok.
 */
package kd.imc.sim.formplugin.issuing;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ChooseInvoiceFileExtensionPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // 注册监听事件
        this.addClickListeners("btnok","btncancel");
        super.registerListener(e);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // The key is lower-cased before it is compared with the lowercase constant.
        String key = control.getKey().toLowerCase();

        //确定按钮
        if("btnok".equals(key)){
            String filetype = (String) this.getModel().getValue("filetypes"); // 发票下载格式
            if(StringUtils.isBlank(filetype)) {
                throw new KDBizException(ResManager.loadKDString("请选择发票下载格式。", "ChooseInvoiceFileExtensionPlugin_0", "imc-sim-formplugin", new Object[0]));
            }
            this.getView().returnDataToParent(filetype);
            this.getView().close();
        }
    }
}
