/*
 * Sends both the "issueinv" and "red" toolbar clicks to IssueInvoiceHelper.singleIssueInvoice with
 * this plugin and its view, passing null as the last argument. Any other item gets only the base
 * handling.
 */
package kd.imc.sim.formplugin.issuing;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceHelper;

/**
 * 开票页面（红冲后留在本页继续开蓝票）：开票按钮按页面数据开具
 */
public class CreateInvoicePlugin extends AbstractFormPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("issueinv".equals(evt.getItemKey()) || "red".equals(evt.getItemKey())) {
            new IssueInvoiceHelper().singleIssueInvoice(this, getView(), null);
        }
    }
}
