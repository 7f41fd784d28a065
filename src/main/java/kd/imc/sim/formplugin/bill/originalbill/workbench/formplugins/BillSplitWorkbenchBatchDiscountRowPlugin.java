/*
 * Dialog for applying one discount over a batch of selected rows. The parent passes rows,
 * canDiscountAmount and sumUnSpecifiedAmount as custom parameters. The user enters either a
 * discount amount or a discount rate, and propertyChanged recomputes the other field each time one
 * of them changes. Entered amounts are turned negative, and rates are amounts divided by
 * sumUnSpecifiedAmount, rounded to two places. Pressing btnok checks the entry against both limits
 * and returns the discount amount to the parent before closing.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.formplugins;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 批量指定折扣金额或折扣率
 */
public class BillSplitWorkbenchBatchDiscountRowPlugin extends AbstractFormPlugin {

    /**
     * Fills the form from the custom parameters; the starting rate is the discountable amount over
     * the unspecified sum, e.g. -30 and 120 give 0.25.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        IDataModel model = getModel();

        model.setValue("bediscountrow", formShowParameter.getCustomParam("rows"));
        BigDecimal canDiscountAmount = (BigDecimal) formShowParameter.getCustomParam("canDiscountAmount");
        model.setValue("discountamount", canDiscountAmount);

        BigDecimal sumUnSpecifiedAmount = (BigDecimal) formShowParameter.getCustomParam("sumUnSpecifiedAmount");
        model.setValue("sumunspecifiedamount", sumUnSpecifiedAmount);
        // A zero sumUnSpecifiedAmount makes BigDecimal.divide throw ArithmeticException.
        model.setValue("discountrate", canDiscountAmount.abs().divide(sumUnSpecifiedAmount, 2, RoundingMode.HALF_UP));
    }

    @Override
    public void registerListener(EventObject e) {
        // Only btnok is listened to; closing the form any other way returns no data.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();

        if ("btnok".equals(control.getKey())) {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            BigDecimal canDiscountAmount = (BigDecimal) formShowParameter.getCustomParam("canDiscountAmount");
            BigDecimal discountAmount = (BigDecimal) getModel().getValue("discountamount");
            // With no amount the rate must be non-zero, and the amount becomes canDiscountAmount
            // times the rate at two places, e.g. -50 and 0.1 give -5.00.
            if (MathUtils.isNullOrZero(discountAmount)) {
                BigDecimal discountRate = (BigDecimal) getModel().getValue("discountrate");
                if (discountRate.compareTo(BigDecimal.ZERO) == 0) {
                    getView().showTipNotification(ResManager.loadKDString("“折扣金额”、“折扣率”请至少填写一项。",
                            "BillSplitWorkbenchBatchDiscountRowPlugin_0", "imc-sim-formplugin", new Object[0]));
                    return;
                }
                discountAmount = canDiscountAmount.multiply(discountRate).setScale(2, RoundingMode.HALF_UP);
            } else if (discountAmount.abs().compareTo(canDiscountAmount.abs()) > 0) {
                getView().showTipNotification(ResManager.loadKDString("折扣金额不能大于可折扣金额。",
                        "BillSplitWorkbenchBatchDiscountRowPlugin_1", "imc-sim-formplugin", new Object[0]));
                return;
            }

            BigDecimal sumUnSpecifiedAmount = (BigDecimal) formShowParameter.getCustomParam("sumUnSpecifiedAmount");
            // The absolute amount is compared with sumUnSpecifiedAmount as passed, so that sum is
            // expected to be positive.
            if (discountAmount.abs().compareTo(sumUnSpecifiedAmount) > 0) {
                getView().showTipNotification(ResManager.loadKDString("折扣金额不能大于选中行剩余可指定金额。",
                        "BillSplitWorkbenchBatchDiscountRowPlugin_2", "imc-sim-formplugin", new Object[0]));
                return;
            }

            // The parent gets only the amount, not the rate.
            getView().returnDataToParent(discountAmount);
            getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = getModel();
        BigDecimal sumUnSpecifiedAmount = (BigDecimal) getView().getFormShowParameter().getCustomParam("sumUnSpecifiedAmount");
        // Only the first change in the set is read.
        ChangeData changeData = e.getChangeSet()[0];
        if ("discountamount".equals(e.getProperty().getName())) {
            BigDecimal newValue = (BigDecimal) changeData.getNewValue();
            // A cleared or zero amount leaves the rate unchanged.
            if (MathUtils.isNullOrZero(newValue)) {
                return;
            }
            if (newValue.compareTo(BigDecimal.ZERO) > 0) {
                // A positive entry is stored negated; that setValue is outside beginInit, so it
                // fires this handler again with the negative value.
                getModel().setValue("discountamount", newValue.negate());
            }

            // beginInit and endInit keep the rate update from firing this handler again;
            // updateView then shows the new rate.
            model.beginInit();
            // The rate uses the absolute amount, e.g. -60 over an unspecified sum of 300 gives
            // 0.20.
            model.setValue("discountrate", newValue.abs().divide(sumUnSpecifiedAmount, 2, RoundingMode.HALF_UP));
            model.endInit();

            getView().updateView("discountrate");
        } else if ("discountrate".equals(e.getProperty().getName())) {
            BigDecimal newValue = (BigDecimal) changeData.getNewValue();
            // A zero rate leaves the amount unchanged.
            if (newValue.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            BigDecimal canDiscountAmount = (BigDecimal) getView().getFormShowParameter().getCustomParam("canDiscountAmount");
            // Rate times the unspecified sum at two places, e.g. 0.2 and 300 give 60.00, stored as
            // -60.00.
            BigDecimal discountAmount = newValue.multiply(sumUnSpecifiedAmount).setScale(2, RoundingMode.HALF_UP).abs();
            model.beginInit();
            // If that exceeds the discountable amount, the current amount is kept and the rate
            // goes back to its old value.
            if (discountAmount.compareTo(canDiscountAmount.abs()) > 0) {
                discountAmount = ((BigDecimal) model.getValue("discountamount")).abs();
                model.setValue("discountrate", changeData.getOldValue());
            }
            model.setValue("discountamount", discountAmount.negate());
            model.endInit();
            getView().updateView("discountamount");
        }

    }
}
