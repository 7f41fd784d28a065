/*
 * Shared helpers for the original bill edit form. One checks whether the selected taxationstyle
 * counts as a difference-taxation style. The other recomputes header totals from the detail rows
 * and refreshes the three header amount controls so the screen shows the new sums.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.formplugin.issuing.control.CreateInvoicePropertyChangeNewControl;

/**
 * 原始单据编辑界面的公共判断与表头合计刷新
 */
public class OriginalBillPluginBaseControl {

    /** 差额征税（差额征税、差额征税-全额开票、差额征税-差额开票） */
    public static boolean isCETaxStyle(IFormView view) {
        return CreateInvoicePropertyChangeNewControl.isCEZS(String.valueOf(view.getModel().getValue("taxationstyle")));
    }

    /** 按明细重算表头金额、税额、价税合计并刷新界面 */
    public static void updateBillTotalAmount(AbstractFormPlugin plugin) {
        OriginalBillPluginControl.countHeadAmount(plugin.getModel());
        plugin.getView().updateView("invoiceamount");
        plugin.getView().updateView("totaltax");
        plugin.getView().updateView("totalamount");
    }
}
