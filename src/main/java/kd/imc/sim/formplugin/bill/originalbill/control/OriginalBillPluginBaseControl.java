package kd.imc.sim.formplugin.bill.originalbill.control;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 原始单据编辑界面的公共判断与表头合计刷新
 */
public class OriginalBillPluginBaseControl {

    /** 差额征税（差额征税、差额征税-全额开票、差额征税-差额开票） */
    private static final Set<String> CE_TAX_STYLE = ImmutableSet.of("2", "4", "5");

    public static boolean isCETaxStyle(IFormView view) {
        Object style = view.getModel().getValue("taxationstyle");
        return style != null && CE_TAX_STYLE.contains(String.valueOf(style));
    }

    /** 按明细重算表头金额、税额、价税合计并刷新界面 */
    public static void updateBillTotalAmount(AbstractFormPlugin plugin) {
        OriginalBillPluginControl.countHeadAmount(plugin.getModel());
        plugin.getView().updateView("invoiceamount");
        plugin.getView().updateView("totaltax");
        plugin.getView().updateView("totalamount");
    }
}
