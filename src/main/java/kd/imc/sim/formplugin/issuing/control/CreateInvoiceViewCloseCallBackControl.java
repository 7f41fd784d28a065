/*
 * Passes the close callback for the seller address and bank choice on to the static handler in
 * CreateInvoicePluginNew.
 */
package kd.imc.sim.formplugin.issuing.control;

import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.imc.sim.formplugin.issuing.CreateInvoicePluginNew;

/**
 * 开票类页面关闭回调的公共处理
 */
public class CreateInvoiceViewCloseCallBackControl {

    private CreateInvoiceViewCloseCallBackControl() {
    }

    /** 选择销方地址电话、开户行及账号后回填页面 */
    public static void handleChooseSaleAddress(ClosedCallBackEvent event, IFormView view) {
        CreateInvoicePluginNew.handleChooseSaleAddress(event, view);
    }
}
