/*
 * Validates changes to the differential-tax deduction amount against the item total, recalculates
 * item tax when the value is accepted, and keeps a generated deduction note at the start of the
 * remark. stripDeductionRemark is the shared primitive: setDeductionRemark removes the old note
 * before writing the new one, so repeated edits never stack notes.
 * clearDeductionRemarkOnZsfsChange uses the same primitive when the taxation style leaves
 * differential taxation.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.imc.sim.formplugin.issuing.CreateInvoicePluginNew;

/**
 * 差额征税：扣除额变化与征收方式切换
 */
public class CreateInvoiceNewChangeZSFSControl {

    /** 差额征税备注前缀 */
    public static final String DEDUCTION_REMARK_PREFIX = "差额征税：";

    private CreateInvoiceNewChangeZSFSControl() {
    }

    /**
     * 扣除额变化：不能为负、不能大于明细价税合计；通过时按新扣除额重算明细税额，返回是否需要刷新合计
     */
    public static boolean editDeduction(CreateInvoicePluginNew plugin, IFormView view, BigDecimal newValue, BigDecimal oldValue) {
        // A cleared field is treated as a zero deduction, which passes validation and removes the
        // remark note.
        BigDecimal deduction = newValue == null ? BigDecimal.ZERO : newValue;
        DynamicObjectCollection items = view.getModel().getEntryEntity("items");
        // total is the sum of each item's tax-inclusive amount.
        BigDecimal total = items.stream().map(i -> i.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        String tip = null;
        if (deduction.signum() < 0) {
            tip = ResManager.loadKDString("扣除额不能小于0。", "CreateInvoiceNewChangeZSFSControl_0", "imc-sim-formplugin");
        } else if (total.signum() != 0 && deduction.compareTo(total) >= 0) {
            tip = ResManager.loadKDString("扣除额必须小于价税合计。", "CreateInvoiceNewChangeZSFSControl_1", "imc-sim-formplugin");
        }
        if (tip != null) {
            view.showTipNotification(tip);
            // The rejected input is replaced by the previous value, and false tells the caller not
            // to refresh totals.
            CreateInvoicePropertyChangeNewControl.updateViewFiledValue(view, "deduction", oldValue);
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Rows with a zero tax-inclusive amount are skipped, so empty rows are not
            // recalculated.
            if (items.get(i).getBigDecimal("taxamount").signum() != 0) {
                CreateInvoicePropertyChangeNewControl.recalc(view, i, "taxamount");
            }
        }
        setDeductionRemark(view, deduction);
        return true;
    }

    private static void setDeductionRemark(IFormView view, BigDecimal deduction) {
        String remark = stripDeductionRemark((String) view.getModel().getValue("remark"));
        if (deduction.signum() > 0) {
            // The note is the prefix, the amount rounded half-up to two places (12.345 becomes
            // 12.35), a full-width stop, and then the rest of the remark.
            remark = DEDUCTION_REMARK_PREFIX + deduction.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString() + "。" + remark;
        }
        CreateInvoicePropertyChangeNewControl.updateViewFiledValue(view, "remark", remark);
    }

    private static String stripDeductionRemark(String remark) {
        // Everything up to and including the first full-width stop is removed. A remark that
        // starts with the prefix but has no stop becomes empty.
        if (StringUtils.startsWith(remark, DEDUCTION_REMARK_PREFIX)) {
            int end = remark.indexOf('。');
            return end < 0 ? "" : remark.substring(end + 1);
        }
        // A null remark becomes an empty string, so the caller never concatenates the text "null".
        return StringUtils.defaultString(remark);
    }

    /** 差额征税切换为非差额征税：去掉备注中的差额征税说明，清空差额扣除明细 */
    public static void clearDeductionRemarkOnZsfsChange(IFormView view) {
        CreateInvoicePropertyChangeNewControl.updateViewFiledValue(view, "remark", stripDeductionRemark((String) view.getModel().getValue("remark")));
        // Deduction detail rows only make sense under differential taxation, so they are dropped
        // with the note.
        view.getModel().deleteEntryData("deductions");
    }
}
