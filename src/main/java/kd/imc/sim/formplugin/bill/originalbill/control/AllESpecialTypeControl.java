/*
 * Shows or hides the special-type field and the special-business panels of an original bill,
 * according to the invoice type and special type in the model.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;

/**
 * 数电特定业务：特殊票种字段与特定业务区域的显示
 */
public class AllESpecialTypeControl {

    /** 特定业务的明细区域 */
    private static final String[] SPECIAL_ENTRIES = {"travelers", "freights", "estatesales", "vehichevesselships"};

    /**
     * 特殊票种仅数电票显示；lock 为 true 时特定业务信息只读（红字确认单的特定业务信息取自蓝票）
     */
    public static void showOrHideFields(AbstractFormPlugin plugin, boolean lock) {
        Object invoiceType = plugin.getModel().getValue("invoicetype");
        // An unset invoice type counts as all-electronic, so the field stays visible.
        boolean allE = invoiceType == null || InvoiceUtils.isAllEInvoice(String.valueOf(invoiceType));
        plugin.getView().setVisible(allE, "specialtype");
        plugin.getView().setEnable(!lock, "specialtype");
        plugin.getView().setEnable(!lock, SPECIAL_ENTRIES);
    }

    /** 只显示当前特殊票种对应的特定业务区域，非特定业务（00、税控特殊票种）全部隐藏 */
    public static void dealShowOrHideSpecailAreaMethod(AbstractFormPlugin plugin) {
        Object specialType = plugin.getModel().getValue("specialtype");
        String type = specialType == null ? "" : String.valueOf(specialType);
        // Any type not recognised as an all-electronic special type, including an unset one, is
        // passed on as an empty string.
        OriginalBillPluginControl.showSpecialPanels(plugin.getView(), InvoiceSpecialType.allEleSpecialType(type) ? type : "");
    }
}
