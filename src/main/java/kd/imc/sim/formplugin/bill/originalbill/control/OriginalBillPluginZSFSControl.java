/*
 * Handles the bill's taxation style and the deduction that belongs to difference taxation.
 * changeZSFS shows or hides the deduction and taxadjust fields. When detail rows exist, it asks
 * for confirmation under a callback name chosen by the new style and keeps the previous style in
 * the page cache key oldZSFS. editDeduction validates the deduction, recomputes tax on the first
 * detail row and keeps the invoice remark prefix in step through changeInvoiceRemarkByDeduction.
 * deleteBillOriginalItem clears rows, deduction, the cached style and the remark prefix, then
 * recalculates the header totals.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.OriginalBillHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.utils.TaxCalcUtil;

/**
 * 征收方式（taxationstyle）：切换确认、扣除额编辑、差额征税备注
 */
public class OriginalBillPluginZSFSControl {

    private static final String ITEM = "sim_original_bill_item";
    private static final String REMARK_PREFIX = "差额征税：";

    /**
     * 切换征收方式：已有明细时需确认清空明细（确认回调按新征收方式区分），无明细时直接生效
     */
    public static void changeZSFS(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue) {
        // A null new value counts as style "0".
        String style = newValue == null ? "0" : String.valueOf(newValue);
        boolean ce = OriginalBillPluginBaseControl.isCETaxStyle(view);
        view.setVisible(ce, "deduction");
        view.setEnable(!ce, "taxadjust");
        // No confirmation is needed when there are no rows, or when the new value equals the
        // cached oldZSFS, which is the form restoring the old style after a cancelled switch. E.g.
        // rows exist and the style goes from "0" to "1": oldZSFS becomes "0" and a confirm opens.
        // If the switch is cancelled and the form sets "0" again, "0" equals oldZSFS and the
        // method returns without asking.
        boolean direct = view.getModel().getEntryEntity(ITEM).isEmpty() || style.equals(view.getPageCache().get("oldZSFS"));
        // The deduction is zeroed here only when the new style is not difference taxation and no
        // confirmation is asked for.
        if (!ce && direct) {
            view.getModel().setValue("deduction", BigDecimal.ZERO);
        }
        // 取消切换时表单按缓存的原征收方式（oldZSFS）还原，还原不再确认
        if (direct) {
            return;
        }
        view.getPageCache().put("oldZSFS", oldValue == null ? "0" : String.valueOf(oldValue));
        String callBack;
        // Styles "1", "3" and "0" have their own callback names; every other value uses
        // ZSFS_DIFFERENCE_LEVY.
        switch (style) {
            case "1":
                callBack = "ZSFS_REDUCED_LEVY";
                break;
            case "3":
                callBack = "ZSFS_REDUCED_TAX";
                break;
            case "0":
                callBack = "ZSFS_NORMAL";
                break;
            default:
                callBack = "ZSFS_DIFFERENCE_LEVY";
        }
        ViewUtil.openNormalConfirm(plugin, ResManager.loadKDString("切换征收方式将清空商品明细，是否继续？", "OriginalBillPluginZSFSControl_0",
                "imc-sim-formplugin"), callBack);
    }

    /**
     * 扣除额：仅差额征税可填，不能为负且不能超过价税合计；有效时按扣除额重算首行税额，返回是否需要刷新表头合计
     */
    public static boolean editDeduction(AbstractFormPlugin plugin, IFormView view, BigDecimal newValue, BigDecimal oldValue) {
        IDataModel model = view.getModel();
        BigDecimal deduction = newValue == null ? BigDecimal.ZERO : newValue;
        String tip = null;
        // A nonzero deduction is refused outside difference taxation. Otherwise its absolute value
        // must not exceed the absolute price-and-tax total, so the sign of a red bill does not
        // matter.
        if (deduction.signum() != 0 && !OriginalBillPluginBaseControl.isCETaxStyle(view)) {
            tip = ResManager.loadKDString("只有差额征税才能填写扣除额。", "OriginalBillPluginZSFSControl_1", "imc-sim-formplugin");
        } else if (deduction.abs().compareTo(model.getDataEntity().getBigDecimal("totalamount").abs()) > 0) {
            tip = ResManager.loadKDString("扣除额不能大于价税合计。", "OriginalBillPluginZSFSControl_2", "imc-sim-formplugin");
        }
        if (tip != null) {
            view.showTipNotification(tip);
            // The old value is restored with change handling off so the reset does not run this
            // check again; false tells the caller no header refresh is needed.
            OriginalBillHelper.noReact(view);
            try {
                model.setValue("deduction", oldValue);
            } finally {
                OriginalBillHelper.react(view);
            }
            return false;
        }
        if (model.getEntryEntity(ITEM).isEmpty()) {
            return false;
        }
        // Only row 0 is recomputed: TaxCalcUtil.calTax gets that row's taxamount, the deduction
        // and the row's tax rate, and the row's amount becomes taxamount minus the new tax.
        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", 0);
        BigDecimal tax = TaxCalcUtil.calTax(taxAmount, deduction, String.valueOf(model.getValue("taxrate", 0)), true);
        OriginalBillHelper.noReact(view);
        try {
            model.setValue("tax", tax, 0);
            model.setValue("amount", taxAmount.subtract(tax), 0);
        } finally {
            OriginalBillHelper.react(view);
        }
        changeInvoiceRemarkByDeduction(view);
        return true;
    }

    /**
     * 差额征税时备注以“差额征税：扣除额。”开头，其他征收方式去掉该前缀
     */
    public static void changeInvoiceRemarkByDeduction(IFormView view) {
        IDataModel model = view.getModel();
        String remark = model.getValue("invoiceremark") == null ? "" : String.valueOf(model.getValue("invoiceremark"));
        if (remark.startsWith(REMARK_PREFIX)) {
            // An old prefix is removed up to and including the first '。'; if there is no '。', the
            // whole remark is dropped.
            int end = remark.indexOf('。');
            remark = end < 0 ? "" : remark.substring(end + 1);
        }
        BigDecimal deduction = model.getDataEntity().getBigDecimal("deduction");
        if (OriginalBillPluginBaseControl.isCETaxStyle(view) && deduction.signum() != 0) {
            // E.g. a deduction of 1200.50 gives the prefix 差额征税：1200.5。 because trailing zeros are
            // stripped; a negative deduction is shown by its absolute value.
            remark = REMARK_PREFIX + deduction.abs().stripTrailingZeros().toPlainString() + "。" + remark;
        }
        model.setValue("invoiceremark", remark);
    }

    /** 清空商品明细、扣除额（同步差额征税备注）并重算表头 */
    public static void deleteBillOriginalItem(IFormView view) {
        IDataModel model = view.getModel();
        // Removing oldZSFS stops a later style value from being taken for the restore of a
        // cancelled switch.
        view.getPageCache().remove("oldZSFS");
        model.deleteEntryData(ITEM);
        model.setValue("deduction", BigDecimal.ZERO);
        changeInvoiceRemarkByDeduction(view);
        OriginalBillPluginControl.countHeadAmount(model);
    }
}
